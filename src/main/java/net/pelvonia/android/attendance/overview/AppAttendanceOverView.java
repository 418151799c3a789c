/*
 * Shows one day's attendance summary for the current user. onCreate hides the headquarters area,
 * shows a blocking spinner and runs initAttendanceO on the shared MainActivity.cachedThreadPool.
 * That worker sends a multipart POST, parses the JSON reply into the count fields and signals
 * searchAttendanceListHandler. The handler copies the fields into the TextViews on the main
 * thread, dismisses the spinner and requests a location update. Tapping the date opens a picker
 * whose choice reruns the same load for that day, and the click handlers open per-category list
 * screens with the server-supplied nowWeekDay and nowDate.
 */
package net.pelvonia.android.attendance.overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

public class AppAttendanceOverView extends Activity {

	private static final String TAG = "AppAttendanceOverView";

	/**
	 * initAttendanceO writes these on a worker thread, and the handler and click handlers read
	 * them on the main thread. The views only refresh after a load posts success, so the screen
	 * shows the initial "0/0" and 0 until then, and a failed load leaves the last good values in
	 * place.
	 */
	private String nowWeekDay = "", nowDate = "", headquartersCount = "0/0",
			noHeadquartersCount = "0/0";
	private int noSignInCount = 0, leaveCount = 0, overSeasCount = 0,
			businessTripCount = 0, overWorkCount = 0;
	private TextView tv_nowWeekDay, tv_nowDate, tv_headquartersCount,
			tv_noHeadquartersCount, tv_noSignInCount, tv_overSeasCount,
			tv_leaveCount, tv_businessTripCount, tv_overworkCount;

	private ProgressDialog pdg;

	/**
	 * Formats dates picked in chooseTimeClick as yyyy-MM-dd for tv_nowDate; strToDate builds its
	 * own local formatter instead of using this one.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_attendance_overview);

		tv_nowWeekDay = (TextView) this.findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView) this.findViewById(R.id.tv_nowDate);
		tv_headquartersCount = (TextView) this
				.findViewById(R.id.tv_headquartersCount);
		tv_noHeadquartersCount = (TextView) this
				.findViewById(R.id.tv_noHeadquartersCount);
		tv_noSignInCount = (TextView) this.findViewById(R.id.tv_noSignInCount);

		tv_overSeasCount = (TextView) this.findViewById(R.id.tv_overSeasCount);
		tv_leaveCount = (TextView) this.findViewById(R.id.tv_leaveCount);
		tv_businessTripCount = (TextView) this
				.findViewById(R.id.tv_businessTripCount);

		RelativeLayout rl_headquarter = (RelativeLayout) this
				.findViewById(R.id.rl_headquarter);

		TextView tv_dv1 = (TextView) this.findViewById(R.id.tv_dv1);

		TextView tv_outsideplace = (TextView) this
				.findViewById(R.id.tv_outsideplace);

		// 隐藏公司单位考勤区域
		rl_headquarter.setVisibility(View.GONE);
		tv_dv1.setVisibility(View.GONE);
		tv_outsideplace.setText("本单位上班");

		// The dialog cannot be cancelled, so the screen stays blocked until the handler dismisses
		// it on what 1 (success) or what 2 (failure); initAttendanceO sends one of the two on
		// either outcome.
		pdg = new ProgressDialog(AppAttendanceOverView.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Tapping the date label is the only way to load another day; see chooseTimeClick.
		tv_nowDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseTimeClick(v);
			}
		});

		// The network call has to run off the main thread. The "init" argument makes the request
		// carry no nowdate parameter, and the day shown then comes back from the server in
		// nowDate.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				initAttendanceO("init");
			}
		};
		MainActivity.cachedThreadPool.execute(runnable);
	}

	/**
	 * Created as a field while the activity is built, so its messages are handled on the main
	 * thread, where views may be touched.
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Case 0 has no break: after re-showing the spinner it falls straight into the
				// case 1 view refresh.
				case 0:
					pdg.show();
					// 继续刷新界面
				case 1:
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					tv_headquartersCount.setText(headquartersCount);
					tv_noHeadquartersCount.setText(noHeadquartersCount);
					tv_noSignInCount.setText(String.valueOf(noSignInCount));
					tv_leaveCount.setText(String.valueOf(leaveCount));
					tv_overSeasCount.setText(String.valueOf(overSeasCount));
					tv_businessTripCount.setText(String
							.valueOf(businessTripCount));
					// 加入定位请求
					pdg.dismiss();
					// Runs after every successful load, so each date change also asks for a fresh
					// location.
					OfflineMsgHelper.requestMyCurrentLocation(AppAttendanceOverView.this);

					break;
				// On failure no view is updated; only the spinner is removed and a toast appears.
				case 2:
					pdg.dismiss();
					Toast.makeText(AppAttendanceOverView.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Runs on a worker thread. The URL always carries the access key and user id. When the
	 * argument is anything but the literal "init", it also appends nowdate, taken from
	 * tv_nowDate's text rather than from the argument, so callers must set that label first, as
	 * chooseTimeClick's listener does.
	 */
	private void initAttendanceO(String nowdate) {
		Boolean getResult = false;
		try {
			URL url = null;
			if (!nowdate.equals("init")) {
				url = new URL(ConfigHelper.getServerWebRoot(AppAttendanceOverView.this)
						+ getResources().getString(
								R.string.server_attendance_overview_count_handler)
						+ "?key="
						+ ConfigHelper.getAppClientAccessServerKey()
						+ "&uid="
						+ CurrentUser.getUserId()
						+ "&nowdate="
						+ tv_nowDate.getText().toString());
			} else {
				url = new URL(
						ConfigHelper.getServerWebRoot(AppAttendanceOverView.this)
								+ getResources()
										.getString(
												R.string.server_attendance_overview_count_handler)
								+ "?key="
								+ ConfigHelper
										.getAppClientAccessServerKey()
								+ "&uid=" + CurrentUser.getUserId());
			}
			HttpURLConnection conn = null;

			// HTTPS or plain HTTP comes from ConfigHelper. When the server_real_https resource is
			// not "true", ToolHelper.trustAllHosts runs before the connection opens and the
			// DO_NOT_VERIFY hostname verifier is set on it.
			if (ConfigHelper.getUseHttps(AppAttendanceOverView.this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY); // 不进行主机名确认
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// The timeout resources hold seconds, and multiplying by 1000 gives the milliseconds
			// URLConnection expects, e.g. 30 becomes 30000. A non-numeric value throws
			// NumberFormatException, which ends in the failure message.
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The body is a single multipart field named getAttandenceOverViewCount with a fixed
			// value. The boundary "+++++" declared here must match the "--+++++" lines written
			// below, and the closing line adds the trailing "--" that ends the form.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			StringBuilder builder = new StringBuilder();
			builder.append("--");
			builder.append("+++++");
			builder.append("\r\n");
			builder.append("Content-Disposition: form-data; name=\"");
			builder.append("getAttandenceOverViewCount");
			builder.append("\";");
			builder.append("\r\n");
			builder.append("\r\n");
			builder.append("IWantToGetAttandenceOverViewCount");

			byte[] first = builder.toString().getBytes("UTF-8");
			byte[] last = "\r\n--+++++--\r\n".getBytes("UTF-8");

			conn.connect();
			OutputStream out = null;
			InputStream in = null;
			JSONObject clientInfo = null;
			try {
				out = conn.getOutputStream();
				out.write(first);
				out.write(last);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			// getResponseCode completes the exchange. For a status of 400 or above, getInputStream
			// throws, and the outer catch turns that into the failure message.
			final int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String respStr = null;
			try {
				in = conn.getInputStream();
				// The buffer starts at the Content-Length when that is larger than 1024.
				// getContentLength returns -1 when the length is unknown, so the buffer then
				// starts at 1024 and grows as needed.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.max(1024,
						conn.getContentLength()));
				byte[] b = new byte[1024];
				int c;
				// read returns -1 at the end of the stream, which ends the loop. The body is
				// decoded as UTF-8 only once it is complete, so multi-byte characters split across
				// 1024-byte chunks stay intact.
				while ((c = in.read(b)) > 0) {
					bout.write(b, 0, c);
				}
				respStr = bout.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			// Logs at most 256 characters, e.g. a 1000-character reply is cut to 256 while a
			// 40-character one is logged whole.
			Log.d(TAG,
					respStr.substring(0,
							Math.min(256, respStr.length())));

			clientInfo = new JSONObject(respStr);

			// Both the HTTP status and the JSON Result flag must hold. A missing key makes
			// getString or getInt throw JSONException, which is caught below, so getResult stays
			// false.
			if (code == 200 && clientInfo.getBoolean("Result")) {
				nowWeekDay = clientInfo.getString("nowWeekDay");
				nowDate = clientInfo.getString("nowDate");
				headquartersCount = clientInfo.getString("headquartersCount");
				noHeadquartersCount = clientInfo
						.getString("NoHeadquartersCount");
				noSignInCount = clientInfo.getInt("noSignInCount");
				leaveCount = clientInfo.getInt("leaveCount");
				overSeasCount = clientInfo.getInt("overSeasCount");
				businessTripCount = clientInfo.getInt("businessTripCount");
				getResult = true;
			} else {
				getResult = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Exactly one message is sent per call, and the handler relies on that to dismiss the
		// spinner.
		if (getResult) {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		} else {
			searchAttendanceListHandler.sendEmptyMessage(2); // 加载失败
		}
	}

	// 调用签到公司方法
	public void chooseHeadquartersClick(View view) {
		// typeId 1 selects the headquarters variant of AttendancePlaceList, and
		// chooseNoHeadquartersClick sends 0 for the other. Both pass the day from the last
		// successful load rather than the label text.
		Intent intent = new Intent();
		intent.setClass(this, AttendancePlaceList.class);
		intent.putExtra("nowWeekDay", nowWeekDay);
		intent.putExtra("nowDate", nowDate);
		intent.putExtra("typeId", 1);
		startActivity(intent);
	}

	// 调用签到外地单位方法
	public void chooseNoHeadquartersClick(View view) {
		Intent intent = new Intent();
		intent.setClass(this, AttendancePlaceList.class);
		intent.putExtra("nowWeekDay", nowWeekDay);
		intent.putExtra("nowDate", nowDate);
		intent.putExtra("typeId", 0);
		startActivity(intent);
	}

	// 调用未签到方法
	public void chooseNoSignInClick(View view) {
		// The label holds String.valueOf of the count, so "0" means there is nothing to list and
		// the tap is ignored.
		if (!tv_noSignInCount.getText().toString().equals("0")) {
			Intent intent = new Intent();
			intent.setClass(this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", -1);
			intent.putExtra("tjId", 2);
			intent.putExtra("placeID", "0");
			intent.putExtra("placeName", "未打卡");
			intent.putExtra("stateId", -1);
			intent.putExtra("funcid", 1);
			startActivity(intent);
		}
	}

	// 调用请假方法
	public void chooseLeaveClick(View view) {
		// Uses the same zero guard as chooseNoSignInClick; the leave list receives only the day.
		if (!tv_leaveCount.getText().toString().equals("0")) {
			Intent intent = new Intent();
			intent.setClass(this, AttendanceLeaveList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}

	// 调用外出方法
	public void chooseOverSeasClick(View view) {
		// Uses the same zero guard; the out-of-office list receives only the day.
		if (!tv_overSeasCount.getText().toString().equals("0")) {
			Intent intent = new Intent();
			intent.setClass(this, AttendanceOverSeasList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}

	// 调用出差方法
	public void chooseBusinessTripClick(View view) {
		// Uses the same zero guard; AttendanceBusinessTripList reads these two extras in its
		// onCreate.
		if (!tv_businessTripCount.getText().toString().equals("0")) {
			Intent intent = new Intent();
			intent.setClass(this, AttendanceBusinessTripList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}

	// 时间选择器
	@SuppressLint("SimpleDateFormat")
	public void chooseTimeClick(View view) {
		// 获取Calendar对象
		final Calendar c = Calendar.getInstance();
		// With an empty label the calendar stays at today. Otherwise the shown text, which may
		// carry 年/月/日 markers, is rewritten with hyphens so strToDate can read it and the picker
		// opens on the displayed day.
		if (!tv_nowDate.getText().toString().equals("")) {
			c.setTime(strToDate(tv_nowDate.getText().toString()
					.replace("年", "-").replace("月", "-").replace("日", "")));
		}

		DatePickerDialog.OnDateSetListener listenerd = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year, int month,
					int dayOfMonth) {
				// 修改日历控件的年，月，日
				// 这里的月份会比对应的月份小1
				c.set(year, month, dayOfMonth);
				// Calendar.set above takes the picker's zero-based month unchanged because
				// Calendar uses the same base. Only CaculateWeekDay below is given month + 1.
				String dateStr = sdf.format(c.getTime());

				// The label is set before the reload starts because initAttendanceO reads the
				// query date from tv_nowDate.
				tv_nowDate.setText(dateStr);
				tv_nowWeekDay.setText(ToolHelper.CaculateWeekDay(year,
						month + 1, dayOfMonth));

				Toast.makeText(
						AppAttendanceOverView.this,
						"当前选择了 " + tv_nowDate.getText().toString(),
						Toast.LENGTH_SHORT).show();

				// Any argument other than "init" makes the request include the label date;
				// "choose" has no further meaning.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						initAttendanceO("choose");
					}
				};
				MainActivity.cachedThreadPool.execute(runnable);
			}
		};
		DatePickerDialog pickerDialog = new DatePickerDialog(this, listenerd,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		pickerDialog.show();
	}

	// 转换时间格式
	@SuppressLint("SimpleDateFormat")
	public Date strToDate(String strDate) {
		// The ParsePosition form of parse does not throw. On text it cannot read, it returns null
		// and records the error in pos.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = sdf.parse(strDate, pos);
		return strtodate;
	}
}
