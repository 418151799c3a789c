/*
 * Through MapListAdpter, each row map's "tv_monthAttendance" value fills the view with that id in
 * the history row layout, because the key is the id's resource name.
 */
package net.pelvonia.android.adapters;

import android.app.Activity;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

/**
 * 考勤历史：一年中每月的考勤汇总
 */
public class AttendanceHistoryListAdpter extends MapListAdpter {

	public AttendanceHistoryListAdpter(Activity context, List<Map<String, Object>> data) {
		super(context, data, R.layout.app_attendance_history_list_item, R.id.tv_monthAttendance);
	}
}
