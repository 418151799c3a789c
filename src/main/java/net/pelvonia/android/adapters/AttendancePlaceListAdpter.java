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
 * 考勤汇总：每个上班地点的打卡人数
 */
public class AttendancePlaceListAdpter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendancePlaceListAdpter(Activity context, List<Map<String, Object>> data) {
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
			convertView = layoutInflater.inflate(R.layout.app_attendance_place_list_item, null);
			unit.tv_workPlace = (TextView) convertView.findViewById(R.id.tv_workPlace);
			unit.tv_workPlaceCount = (TextView) convertView.findViewById(R.id.tv_workPlaceCount);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		unit.tv_workPlace.setText(String.valueOf(map.get("tv_workPlace")));
		unit.tv_workPlaceCount.setText(String.valueOf(map.get("tv_workPlaceCount")));
		return convertView;
	}

	static class Unit {
		public TextView tv_workPlace;
		public TextView tv_workPlaceCount;
	}
}
