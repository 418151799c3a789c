/*
 * Shows a list of maps as attendance rows: each row displays an index and info text, and its state
 * label is coloured by the state value. Each row view is inflated once, and its TextViews are
 * cached in a Unit tag for reuse.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

public class MyAttendanceListAdpter extends BaseAdapter {

	/**
	 * Each map needs String values under tv_sginInIndex and tv_sginInInfo and a non-null
	 * tv_sginInState. The state is read through toString, so a missing state throws.
	 */
	private List<Map<String, Object>> data;

	private Context context;

	private LayoutInflater layoutInflater;

	public MyAttendanceListAdpter(Context context,
			List<Map<String, Object>> data) {

		this.context = context;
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

		Map<String, Object> values = data.get(position);

		Unit unit = null;

		if (convertView == null) {
			unit = new Unit();
			// 获取组件布局
			convertView = layoutInflater.inflate(
					R.layout.app_myattendance_info_list_item, null);
			// Views are looked up only on first inflation. Recycled rows reuse the cached
			// references.
			unit.tv_sginInIndex = (TextView) convertView
					.findViewById(R.id.tv_sginInIndex);
			unit.tv_sginInState = (TextView) convertView
					.findViewById(R.id.tv_sginInState);
			unit.tv_sginInInfo = (TextView) convertView
					.findViewById(R.id.tv_sginInInfo);
			convertView.setTag(unit);
		} else {

			unit = (Unit) convertView.getTag();
		}

		unit.tv_sginInIndex.setText((String) values.get("tv_sginInIndex"));

		// The state label's colour is chosen by exact string match below: one state value gets the
		// leave-early colour, another the late colour, and every other value the punctual colour.
		// Only the label's background colour is set here, never its text.
		unit.tv_sginInInfo.setText((String) values.get("tv_sginInInfo"));

		/* 判断签到状态 */
		if (values.get("tv_sginInState").toString().equals("早退")) {
			unit.tv_sginInState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_leaveearly));
		}
		else if (values.get("tv_sginInState").toString().equals("迟到")) {
			unit.tv_sginInState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_late));
		}
		else {
			unit.tv_sginInState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_punctual));
		}

		return convertView;
	}

	/**
	 * Holds the three TextViews of a row so that getView skips findViewById on recycled rows.
	 */
	static class Unit {

		/* 顺序 */
		public TextView tv_sginInIndex;

		/* 签到信息 */
		public TextView tv_sginInInfo;

		/* 签到状态 */
		public TextView tv_sginInState;
	}
}
