/*
 * Fills the "tv_smonth" and "tv_weekday" views of each daily row from the map keys of the same
 * names, using MapListAdpter's lookup by resource entry name.
 */
package net.pelvonia.android.adapters;

import android.app.Activity;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

/**
 * 我的考勤：当月每天一行(日期、星期)
 */
public class AttendanceListAdpter extends MapListAdpter {

	public AttendanceListAdpter(Activity context, List<Map<String, Object>> data) {
		super(context, data, R.layout.app_attendance_list_item, R.id.tv_smonth, R.id.tv_weekday);
	}
}
