/*
 * Renders leave applications from string-keyed maps as rows with type, time, reason, approver and
 * application date. It also shows a coloured state badge. getView recycles rows through an Owork
 * tag that caches the child views. It maps the raw approval-state string to a short badge label
 * and colour.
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

public class LeaveListAdpter extends BaseAdapter {
	
	 private Context context;
	 private List<Map<String, Object>> data;
	 private LayoutInflater layoutInflater;
	 
	 public LeaveListAdpter(Context context,List<Map<String, Object>> data){
		 this.context=context;
		 this.data=data;
		 layoutInflater=LayoutInflater.from(context);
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
		// The map for this position must contain "tv_lapprovestate", because its value is
		// converted with toString() and a missing key throws NullPointerException.
		Map<String, Object> map = data.get(position);
		Owork owork = null;
		// Inflate and cache the child views only for a new row; a recycled row returns its cache
		// from the tag.
		if (convertView == null) {
			owork = new Owork();
			convertView = layoutInflater.inflate(R.layout.app_leave_list_item_new, null);
			owork.tv_leavetype=((TextView)convertView.findViewById(R.id.tv_leavetype));
			owork.tv_leavetime=((TextView)convertView.findViewById(R.id.tv_leavetime));
			owork.tv_lapprovestate=((TextView)convertView.findViewById(R.id.tv_lapprovestate));
			owork.tv_reasons=((TextView)convertView.findViewById(R.id.tv_reasons));
			owork.tv_approvalGroup=((TextView)convertView.findViewById(R.id.tv_approvalGroup));
			owork.tv_lmonthday=((TextView)convertView.findViewById(R.id.tv_lmonthday));
			convertView.setTag(owork);
		} else {
			owork = (Owork) convertView.getTag();
		}

		
		String approveState=map.get("tv_lapprovestate").toString();
		owork.tv_leavetype.setText((String) map.get("tv_leavetype"));
		owork.tv_leavetime.setText((String) map.get("tv_leavetime"));
		// Labels are joined to the raw values, so a missing value appears as the text "null" after
		// the label.
		owork.tv_reasons.setText("事由："+(String) map.get("tv_reasons"));
		owork.tv_approvalGroup.setText("所选审批人："+(String) map.get("tv_approvalGroup"));
		owork.tv_lmonthday.setText("申请日期："+(String) map.get("tv_lmonthday"));
		// Exact string matching decides the badge. "审批不通过" gives 驳回 and "审批中" gives 待审, while
		// every other value, for example "已完结", falls through to the green 通过 badge.
		if(approveState.equals("审批不通过")){
			owork.tv_lapprovestate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			owork.tv_lapprovestate.setText("驳回");
		}else if(approveState.equals("审批中")){
			owork.tv_lapprovestate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			owork.tv_lapprovestate.setText("待审");
		}
		else{
			owork.tv_lapprovestate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			owork.tv_lapprovestate.setText("通过");
		}
		return convertView;
	}
	
	/**
	 * View cache for one leave row, attached to the row as its tag.
	 */
	static class Owork{
		public TextView tv_number;
		public TextView tv_leavetype;
		public TextView tv_leavetime;
		public TextView tv_lapprovestate;
		public TextView tv_reasons;
		public TextView tv_approvalGroup;
		public TextView tv_lmonthday;
	}

}
