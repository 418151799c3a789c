/*
 * Shows a list of maps as application rows with a date, a place, a reason and a submit date, each
 * text after a fixed label. It turns the approval-state string into a short label and a colour,
 * and shows the tv_isOver marker only when ISOVER is "0". Rows are inflated once, and their views
 * are cached in an Owork tag.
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

public class OverSeasListAdpter extends BaseAdapter {

	/**
	 * Each map needs non-null tv_sapprovestate and ISOVER values, because both are read through
	 * toString. The other four keys are cast to String.
	 */
	private List<Map<String, Object>> data;

	private Context context;

	private LayoutInflater layoutInflater;

	public OverSeasListAdpter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Map<String, Object> values = data.get(position);
		Owork owork = null;
		if (convertView == null) {
			owork = new Owork();
			// 获取组件布局
			convertView = layoutInflater.inflate(
					R.layout.app_overseas_list_item_new, null);

			owork.tv_smonthday = (TextView) convertView
					.findViewById(R.id.tv_smonthday);

			owork.tv_sapprovestate = (TextView) convertView
					.findViewById(R.id.tv_sapprovestate);

			owork.tv_overseasaddress = (TextView) convertView
					.findViewById(R.id.tv_overseasaddress);

			owork.tv_reasons = (TextView) convertView
					.findViewById(R.id.tv_reasons);

			owork.tv_submitDate = (TextView) convertView
					.findViewById(R.id.tv_submitDate);

			owork.tv_isOver = (TextView) convertView
					.findViewById(R.id.tv_isOver);

			// 缓存数据
			convertView.setTag(owork);
		} else {
			owork = (Owork) convertView.getTag();
		}

		// Both values are converted to strings, so the checks below compare text whatever type the
		// map holds.
		Object sapprovestate = values.get("tv_sapprovestate");

		String temp = sapprovestate.toString();

		Object isOver = values.get("ISOVER");

		String stringIsOver = isOver.toString();

		owork.tv_smonthday.setText((String) values.get("tv_smonthday"));

		// A missing value is concatenated as the text "null" after the label.
		owork.tv_overseasaddress.setText("地点："
				+ (String) values.get("tv_overseasaddress"));

		owork.tv_reasons.setText("事由：" + (String) values.get("tv_reasons"));

		owork.tv_submitDate.setText("申请日期："
				+ (String) values.get("tv_submitDate"));

		// Three known state strings each get a short label and a colour. Any other value,
		// including an unknown one, falls through to a fourth label with the badge colour.
		if (temp.equals("审批不通过")) {
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources().getColor(
							R.color.a_oa_round_color_leaveearly));

			owork.tv_sapprovestate.setText("驳回");

		} else if (temp.equals("审批中")) {
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources().getColor(R.color.a_oa_round_color_late));

			owork.tv_sapprovestate.setText("待审");
		} else if (temp.equals("审批通过")) {
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources()
					.getColor(R.color.a_oa_round_color_punctual));

			owork.tv_sapprovestate.setText("通过");
		} else {
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources().getColor(
							R.color.a_oa_main_badgeview_color_b));

			owork.tv_sapprovestate.setText("完结");
		}

		// Compared as text, so an Integer 0 and a String "0" both show the marker, while 1 or "1"
		// hide it.
		if (stringIsOver.equals("0")) {
			owork.tv_isOver.setVisibility(View.VISIBLE);
		} else {
			owork.tv_isOver.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches the six row TextViews between getView calls.
	 */
	static class Owork {

		/* 申请时间 */
		public TextView tv_smonthday;

		/* 申请状态 */
		public TextView tv_sapprovestate;

		/* 地点 */
		public TextView tv_overseasaddress;

		/* 事由 */
		public TextView tv_reasons;

		/* 申请时间 */
		public TextView tv_submitDate;

		/* 标记是否完结 */
		public TextView tv_isOver;

	}

}
