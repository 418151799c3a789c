/*
 * Renders schedule items into list rows with time, title, place and kind text. Rows are reused
 * through a ViewHolder kept as the view's tag. The time label depends on the item's start and end
 * and on the day held in ScheduleMainActivity's static lastSelected, month and year. It shows a
 * start time, a same-day range, a start or end marker for items spanning several days, or an
 * all-day label. Titles of items started by another user are drawn in red.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 日程正文Adapter
 */
public class ScheduleAdapter extends ArrayAdapter<ScheduleModel> {

    /**
     * Layout resource that is inflated for each new row.
     */
    private int resourceId;

    public ScheduleAdapter(Context context, int textViewResourceId, List<ScheduleModel> obj) {
        super(context, textViewResourceId, obj);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleModel schedule = getItem(position);
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.timeText = (TextView) view.findViewById(R.id.tv_endtime);
            viewHolder.titleText = (TextView) view.findViewById(R.id.tv_title);
            viewHolder.placeText = (TextView) view.findViewById(R.id.tv_place);
            viewHolder.kindText = (TextView) view.findViewById(R.id.tv_kind);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // A missing date-time, or one shorter than 5 characters, leaves the time label blank.
        if (schedule.getScheduleDateTime() == null || schedule.getScheduleDateTime().length() < 5)
        {
            viewHolder.timeText.setText("");
        }
        else {
            String strBegin = "";
            // Keeps the first 5 characters, e.g. "09:30:00" becomes "09:30".
            if (schedule.getScheduleTime().length() > 5) {
                strBegin = schedule.getScheduleTime().substring(0, 5);
            } else {
                strBegin = schedule.getScheduleTime();
            }

            if (schedule.getEndTime() == null || schedule.getEndTime().isEmpty()) {
                viewHolder.timeText.setText(strBegin);
            } else {
                try {
                    // minuteFormater is fetched per thread through get(). A parse failure of
                    // either value falls back to the start time alone.
                    Date dateBegin = ToolHelper.minuteFormater.get().parse(schedule.getScheduleDateTime());
                    Date dateEnd = ToolHelper.minuteFormater.get().parse(schedule.getEndTime());

                    // An end equal to or earlier than the start shows only the start time.
                    if (dateEnd.after(dateBegin)) {
                        // Both calendars use GMT+8, so day and year are compared in that zone.
                        Calendar calendarBegin = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                        Calendar calendarEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                        calendarBegin.setTime(dateBegin);
                        calendarEnd.setTime(dateEnd);
                        // When start and end fall on the same day of the same year, the label is
                        // the start time, a dash and a line break, then the end string from index
                        // 11 on.
                        if (calendarEnd.get(Calendar.DAY_OF_YEAR) == calendarBegin.get(Calendar.DAY_OF_YEAR)
                                && calendarEnd.get(Calendar.YEAR) == calendarBegin.get(Calendar.YEAR)) {
                            viewHolder.timeText.setText(strBegin + "-\n" + schedule.getEndTime().substring(11));
                        } else if (calendarBegin.get(Calendar.DAY_OF_MONTH) == ScheduleMainActivity.lastSelected
                                && calendarBegin.get(Calendar.MONTH) + 1 == ScheduleMainActivity.month
                                && calendarBegin.get(Calendar.YEAR) == ScheduleMainActivity.year
                                ) {
                            // The item starts on the selected day. MONTH is 0-based, hence the +1.
                            // The label is the start time with the start marker.
                            viewHolder.timeText.setText(strBegin + "\n开始");
                        } else if (calendarEnd.get(Calendar.DAY_OF_MONTH) == ScheduleMainActivity.lastSelected
                                && calendarEnd.get(Calendar.MONTH) + 1 == ScheduleMainActivity.month
                                && calendarEnd.get(Calendar.YEAR) == ScheduleMainActivity.year
                                ) {
                            // The item ends on the selected day, so the label is the end time with
                            // the end marker.
                            viewHolder.timeText.setText(schedule.getEndTime().substring(11) + "\n结束");
                        } else {
                            // The selected day lies strictly inside a multi-day item, so the label
                            // is the all-day marker.
                            viewHolder.timeText.setText("全天");
                        }
                    } else {
                        viewHolder.timeText.setText(strBegin);
                    }
                } catch (ParseException e) {
                    viewHolder.timeText.setText(strBegin);
                    e.printStackTrace();
                }
            }
        }

        viewHolder.titleText.setText(schedule.getTitile());
        // The title is red only when the start user id is non-empty and differs from both the
        // current user id and the mapped id. Black is set explicitly because a recycled row keeps
        // its previous color.
        if ((schedule.getStartUserId() != null && !schedule.getStartUserId().isEmpty()) && !schedule.getStartUserId().equals(CurrentUser.getUserId()) && !schedule.getStartUserId().equals(CurrentUser.getMapUserId())) {
            viewHolder.titleText.setTextColor(Color.RED);
        } else {
            viewHolder.titleText.setTextColor(Color.BLACK);
        }

        if (schedule.getAddress() != null && !schedule.getAddress().equals(""))
        {
            viewHolder.placeText.setText(schedule.getAddress());
        }
        else
        {
            // Empty text is set explicitly so that a recycled row does not show the previous
            // item's place.
            viewHolder.placeText.setText("");
        }
        if (schedule.getKind() != null && !schedule.getKind().equals(""))
        {
            viewHolder.kindText.setText(schedule.getKind());
        }
        else
        {
            // Cleared for the same reuse reason as the place text.
            viewHolder.kindText.setText("");
        }
        return view;
    }

    /**
     * Caches the four view lookups so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView timeText;
        TextView titleText;
        TextView placeText;
        TextView kindText;
    }
}
