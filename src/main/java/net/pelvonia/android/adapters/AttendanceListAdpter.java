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
 * 我的考勤：当月每天一行(日期、星期)
 */
public class AttendanceListAdpter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendanceListAdpter(Activity context, List<Map<String, Object>> data) {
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
			convertView = layoutInflater.inflate(R.layout.app_attendance_list_item, null);
			unit.tv_smonth = (TextView) convertView.findViewById(R.id.tv_smonth);
			unit.tv_weekday = (TextView) convertView.findViewById(R.id.tv_weekday);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		unit.tv_smonth.setText(String.valueOf(map.get("tv_smonth")));
		unit.tv_weekday.setText(String.valueOf(map.get("tv_weekday")));
		return convertView;
	}

	static class Unit {
		public TextView tv_smonth;
		public TextView tv_weekday;
	}
}
