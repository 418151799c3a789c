/*
 * Shows a dialog with a date picker above a 24-hour time picker, both seeded from initDateTime. On
 * the positive button it writes the chosen value back into the given TextView as "yyyy-MM-dd
 * HH:mm". The pickers are kept in fields so the button handler can read them, and each call to
 * dateTimePicKDialog replaces them.
 */
package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框：以 initDateTime（"yyyy-MM-dd HH:mm"，月日可不补零）为初值，
 * 确定后把 "yyyy-MM-dd HH:mm" 写入传入的 TextView。
 */
public class DateTimePickDialogUtil {
	private Activity activity;
	private String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final Calendar calendar = Calendar.getInstance();
		if (initDateTime != null && !initDateTime.equals("")) {
			// Parsing with a ParsePosition returns null instead of throwing, so a value that
			// cannot be parsed leaves the calendar at the current time. Text after the minutes is
			// ignored.
			Date date = sdf.parse(initDateTime, new ParsePosition(0));
			if (date != null) {
				calendar.setTime(date);
			}
		}

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(activity);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);

		return new AlertDialog.Builder(activity)
				.setTitle(initDateTime)
				.setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Seconds and milliseconds keep their values from the initial calendar,
						// but the format drops them, so only minutes reach the TextView.
						calendar.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());
						inputDate.setText(sdf.format(calendar.getTime()));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
