/*
 * Handles taps on calendar grid cells. A tap on a cell outside the shown month is ignored.
 * Otherwise the handler shows progress, marks the cell as selected in the adapter, stores the
 * cell's date in the static ScheduleMainActivity.lastSelected, and reloads that day's list on the
 * shared single-thread pool.
 */
package net.pelvonia.android.work.schedule;

import android.view.View;
import android.widget.AdapterView;

import net.pelvonia.android.main.MainActivity;

/**
 * 实现事件Item单击接口
 */
public class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
    private CalendarAdapter adapter = null;
    private ScheduleMainActivity activity = null;

    public OnItemClickListenerImpl(CalendarAdapter adapter, ScheduleMainActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes activity.currList, so that list must be in the same order as the
        // adapter's cells.
        if (activity.currList.get(position).isThisMonth() == false)
        {
            return;
        }
        // 影响Selected Item之前需要更新adapter的Selected Position
        activity.showProgress();
        // The selection must be set before invalidating, so that the redraw highlights the new
        // cell.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetInvalidated();
        // ScheduleAdapter later compares this static value with each item's day of month when it
        // builds the time labels.
        ScheduleMainActivity.lastSelected = activity.currList.get(position).getDate();
        MainActivity.singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // This runs off the UI thread. Because the pool has a single thread, fast repeated
                // taps reload one at a time in tap order.
                activity.initDayList(1, activity.currPager);
            }
        });
    }
}
