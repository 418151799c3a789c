/*
 * Supplies one TextView cell per Day from a list owned by the caller. The caller refills that
 * list, sets the highlighted index and calls notifyDataSetChanged. Days outside the displayed
 * month are drawn grey.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 日程月历Adapter：一格一天（含前后月补齐的日期），选中的一格高亮
 */
public class CalendarAdapter extends BaseAdapter {

    /** 月历中的一天 */
    public static class Day {
        private int date;
        /**
         * True when the day belongs to the month being displayed; padding days from neighbouring
         * months are false.
         */
        private boolean thisMonth;

        public Day(int date, boolean thisMonth) {
            this.date = date;
            this.thisMonth = thisMonth;
        }

        public int getDate() {
            return date;
        }

        public boolean isThisMonth() {
            return thisMonth;
        }
    }

    private Context context;
    private List<Day> days;
    /**
     * -1 highlights nothing until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public CalendarAdapter(Context context, List<Day> days) {
        this.context = context;
        this.days = days;
    }

    /**
     * Only stores the index; the grid redraws after notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Day getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            // The 90 passed to AbsListView.LayoutParams is a height in pixels, not dp.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 90));
        }
        Day day = days.get(position);
        cell.setText(String.valueOf(day.getDate()));
        cell.setTextColor(day.isThisMonth() ? Color.BLACK : Color.LTGRAY);
        // The background is reset on every bind, so a recycled cell that was selected loses its
        // highlight.
        cell.setBackgroundColor(position == selectedPosition ? Color.rgb(0x9c, 0xcc, 0xf5) : Color.TRANSPARENT);
        return cell;
    }
}
