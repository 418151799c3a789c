package net.pelvonia.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

/**
 * 考勤历史：一年中每月的考勤汇总
 */
public class AttendanceHistoryListAdpter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendanceHistoryListAdpter(Activity context, List<Map<String, Object>> data) {
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		Unit unit;
		if (convertView == null) {
			unit = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_history_list_item, null);
			unit.tv_monthAttendance = (TextView) convertView.findViewById(R.id.tv_monthAttendance);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		unit.tv_monthAttendance.setText(String.valueOf(map.get("tv_monthAttendance")));
		return convertView;
	}

	static class Unit {
		public TextView tv_monthAttendance;
	}
}
