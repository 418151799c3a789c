/*
 * Each row map supplies "tv_workPlace" and "tv_workPlaceCount", written through MapListAdpter into
 * the views whose resource names match those keys.
 */
package net.pelvonia.android.adapters;

import android.app.Activity;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

/**
 * 考勤汇总：每个上班地点的打卡人数
 */
public class AttendancePlaceListAdpter extends MapListAdpter {

	public AttendancePlaceListAdpter(Activity context, List<Map<String, Object>> data) {
		super(context, data, R.layout.app_attendance_place_list_item, R.id.tv_workPlace, R.id.tv_workPlaceCount);
	}
}
