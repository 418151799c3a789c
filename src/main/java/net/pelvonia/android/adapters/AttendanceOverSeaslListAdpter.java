/*
 * Adapts a list of string-keyed maps into rows that describe overseas attendance applications,
 * each showing applicant details, times, reasons and an approval-progress section. getView
 * inflates a row once, caches its child views in a Unit held as the row's tag, and rebinds that
 * cached Unit on every call. The apply-state string in each map decides the badge colour and text
 * and which approval lines are visible. Every visibility that any branch changes is set again on
 * each bind, because a recycled row still carries the visibility from whatever item it showed
 * before.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.Map;

public class AttendanceOverSeaslListAdpter extends BaseAdapter {
	
	 private Context context;
	 private List<Map<String, Object>> data;
	 private LayoutInflater layoutInflater;
	 
	 /**
	  * Keeps the caller's list by reference, so getCount and getView reflect later changes to that
	  * list; the inflater is created once here and reused for every row.
	  */
	 public AttendanceOverSeaslListAdpter(Context context,List<Map<String, Object>> data){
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
		// The map for this position supplies every displayed value; keys are the "tv_..." names
		// plus "ISOVER".
		Map<String, Object> map = data.get(position);
		Unit unit = null;
		// Inflate and look up the children only when there is no row to recycle; a recycled row
		// gets its Unit back from the tag, which avoids repeated findViewById calls.
		if (convertView == null) {
			unit = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_overseas_list_item, null);
			unit.tv_userName=((TextView)convertView.findViewById(R.id.tv_userName));
			unit.tv_startTime=((TextView)convertView.findViewById(R.id.tv_startTime));
			unit.tv_userGroup=((TextView)convertView.findViewById(R.id.tv_userGroup));
			unit.tv_reasons=((TextView)convertView.findViewById(R.id.tv_reasons));
			unit.tv_overSeasAddress=((TextView)convertView.findViewById(R.id.tv_overSeasAddress));
			unit.tv_applyState=((TextView)convertView.findViewById(R.id.tv_applyState));
			unit.tv_overSeasExpectEndTime=((TextView)convertView.findViewById(R.id.tv_overSeasExpectEndTime));
			unit.tv_overseasEndTime=((TextView)convertView.findViewById(R.id.tv_overseasEndTime));
			unit.tv_bottomtime=((TextView)convertView.findViewById(R.id.tv_bottomtime));
			unit.rl_overSeasEndTime=((RelativeLayout)convertView.findViewById(R.id.rl_overSeasEndTime));
			unit.tv_approvalGroupName=((TextView)convertView.findViewById(R.id.tv_approvalGroupName));
			unit.tv_approvalName=((TextView)convertView.findViewById(R.id.tv_approvalName));
			unit.tv_boottom=((TextView)convertView.findViewById(R.id.tv_boottom));
			unit.tv_approvalNamePass=((TextView)convertView.findViewById(R.id.tv_approvalNamePass));
			unit.tv_boottomPass=((TextView)convertView.findViewById(R.id.tv_boottomPass));
			unit.tv_approvalNameNoPass=((TextView)convertView.findViewById(R.id.tv_approvalNameNoPass));
			unit.tv_boottomNoPass=((TextView)convertView.findViewById(R.id.tv_boottomNoPass));
			unit.tv_boottomlast=((TextView)convertView.findViewById(R.id.tv_boottomlast));
			unit.tv_isOver=((TextView)convertView.findViewById(R.id.tv_isOver));
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}

		
		// These three values go through toString(), so the map must contain all three keys, or a
		// NullPointerException is thrown during binding.
		final String applyState=map.get("tv_applyState").toString();
		final String approvalGroupName=map.get("tv_approvalGroupName").toString();
		final String approvalName=map.get("tv_approvalName").toString();
		unit.tv_userName.setText((String) map.get("tv_userName"));
		unit.tv_startTime.setText((String) map.get("tv_startTime"));
		unit.tv_userGroup.setText((String) map.get("tv_userGroup"));
		unit.tv_reasons.setText((String) map.get("tv_reasons"));
		unit.tv_overSeasAddress.setText((String) map.get("tv_overSeasAddress"));
		unit.tv_overSeasExpectEndTime.setText((String) map.get("tv_overSeasExpectEndTime"));
		unit.tv_overseasEndTime.setText((String) map.get("tv_overseasEndTime"));
		// Concatenating a label with a null value produces the text "null", unlike
		// setText((String) null) above, which leaves the view empty.
		unit.tv_approvalGroupName.setText("所选审批人："+approvalGroupName);
		unit.tv_approvalName.setText("已审批人："+approvalName);
		unit.tv_approvalNamePass.setText("已通过审批："+(String) map.get("tv_approvalNamePass"));
		unit.tv_approvalNameNoPass.setText("已驳回审批："+(String) map.get("tv_approvalNamNoPass"));		
		
		// The state string is matched exactly. For example, "审批不通过" gives a 驳回 badge and shows the
		// selected-approver line plus both passed and rejected lines, while hiding the
		// already-approved line.
		if(applyState.equals("审批不通过")){
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			unit.tv_applyState.setText("驳回");
			unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			unit.tv_approvalNameNoPass.setVisibility(View.VISIBLE);
			unit.tv_boottomNoPass.setVisibility(View.VISIBLE);
			unit.tv_approvalNamePass.setVisibility(View.VISIBLE);
			unit.tv_boottomPass.setVisibility(View.VISIBLE);
			unit.tv_approvalName.setVisibility(View.GONE);
			unit.tv_boottomlast.setVisibility(View.GONE);
		}else if(applyState.equals("审批中")){
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			unit.tv_applyState.setText("待审");
			unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			unit.tv_approvalNameNoPass.setVisibility(View.GONE);
			unit.tv_boottomNoPass.setVisibility(View.GONE);
			unit.tv_approvalNamePass.setVisibility(View.GONE);
			unit.tv_boottomPass.setVisibility(View.GONE);
			unit.tv_approvalName.setVisibility(View.VISIBLE);
			unit.tv_boottomlast.setVisibility(View.VISIBLE);
		}else{
			if(applyState.equals("审批通过")){
				unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
				unit.tv_applyState.setText("通过");
			}else if(applyState.equals("已完结")){
				unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
				unit.tv_applyState.setText("完结");
			}
			
			unit.tv_approvalGroupName.setVisibility(View.GONE);
			unit.tv_boottom.setVisibility(View.GONE);
			unit.tv_approvalNameNoPass.setVisibility(View.GONE);
			unit.tv_boottomNoPass.setVisibility(View.GONE);
			unit.tv_approvalNamePass.setVisibility(View.GONE);
			unit.tv_boottomPass.setVisibility(View.GONE);
			unit.tv_approvalName.setVisibility(View.VISIBLE);
			unit.tv_boottomlast.setVisibility(View.VISIBLE);
			String str=unit.tv_approvalGroupName.getText().toString().substring(1);
			unit.tv_approvalGroupName.setText(str);
		}
		
		// String.valueOf turns a missing key into "null", so tv_isOver is shown only when ISOVER
		// is literally "0" (or a value whose string form is "0").
		if(String.valueOf(map.get("ISOVER")).equals("0")){
			unit.tv_isOver.setVisibility(View.VISIBLE);
		}else{
			unit.tv_isOver.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Holds the child views looked up when a row is first inflated, so binding can reach them
	 * through the row's tag.
	 */
	static class Unit{
		public TextView tv_userName;
		public TextView tv_startTime;
		public TextView tv_userGroup;
		public TextView tv_reasons;
		public TextView tv_overSeasAddress;
		public TextView tv_applyState;
		public TextView tv_overSeasExpectEndTime;
		public TextView tv_overseasEndTime;
		public TextView tv_bottomtime;
		public RelativeLayout rl_overSeasEndTime;
		public TextView tv_approvalGroupName;
		public TextView tv_approvalName;
		public TextView tv_boottom;
		public TextView tv_approvalNamePass;
		public TextView tv_boottomPass;
		public TextView tv_approvalNameNoPass;
		public TextView tv_boottomNoPass;
		public TextView tv_boottomlast;
		public TextView tv_isOver;
	}

}
