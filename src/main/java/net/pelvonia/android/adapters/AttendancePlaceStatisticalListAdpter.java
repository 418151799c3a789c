/*
 * Rows show the map values under "tv_userName" and "tv_sginInInfo"; MapListAdpter turns each view
 * id into its resource name to find the key.
 */
package net.pelvonia.android.adapters;

import android.app.Activity;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

/**
 * 考勤汇总明细：人员及其打卡情况
 */
public class AttendancePlaceStatisticalListAdpter extends MapListAdpter {

	public AttendancePlaceStatisticalListAdpter(Activity context, List<Map<String, Object>> data) {
		super(context, data, R.layout.app_attendance_statistic_list_item, R.id.tv_userName, R.id.tv_sginInInfo);
	}
}
