/*
 * Binds a list of string-keyed maps, one per business trip, to rows inflated from a fixed item
 * layout. getView reads each field by key and adds a label prefix. It maps the approval state text
 * to a short label and a background colour, and shows tv_isOver only when the ISOVER value's text
 * is "0". Rows are recycled: the first bind caches the child TextViews in a Unit stored as the
 * view's tag, and later binds read them back, so every field is rewritten on every bind.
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

/**
 * 我的出差自定义Adapter适配器
 * */
public class ListBusinessTripAdpter extends BaseAdapter{
	/**
	 * Backing rows; each map must hold every key read in getView with a non-null value, because
	 * each value is read through toString().
	 */
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;
	private Context context;
	
	/**
	 * Keeps the caller's list reference, so later changes to that list show up after
	 * notifyDataSetChanged.
	 */
	public ListBusinessTripAdpter(Context context,List<Map<String, Object>> data){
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
		// The position doubles as the id, so ids follow list order rather than the trip itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> tempData=data.get(position);
		Unit unit = null;
		// A null convertView means no recycled row is available: inflate one and cache its
		// children in a Unit tag; otherwise reuse the cached Unit.
		if (convertView == null) {
			unit =new Unit();
			convertView = layoutInflater.inflate(R.layout.app_businesstrip_info_list_item,null);
			unit.tv_BusinessTripTime = (TextView) convertView.findViewById(R.id.tv_BusinessTripTime);
			unit.tv_BusinessTripState = (TextView) convertView.findViewById(R.id.tv_BusinessTripState);
			unit.tv_BusinessTripAddress = (TextView) convertView.findViewById(R.id.tv_BusinessTripAddress);
			unit.tv_BusinessTripReasons = (TextView) convertView.findViewById(R.id.tv_BusinessTripReasons);
			unit.tv_TripMode = (TextView) convertView.findViewById(R.id.tv_TripMode);
			unit.tv_MonthDay = (TextView) convertView.findViewById(R.id.tv_MonthDay);			
			unit.tv_isOver = (TextView) convertView.findViewById(R.id.tv_isOver);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		
		// 数据加载
		String tripState = tempData.get("tv_BusinessTripState").toString();
		unit.tv_BusinessTripTime.setText(tempData.get("tv_BusinessTripTime").toString());
		unit.tv_BusinessTripAddress.setText("地点：" + tempData.get("tv_BusinessTripAddress").toString());			
		unit.tv_BusinessTripReasons.setText("事由：" + tempData.get("tv_BusinessTripReasons").toString());
		unit.tv_TripMode.setText("出行方式：" + tempData.get("tv_TripMode").toString());
		unit.tv_MonthDay.setText("申请日期：" + tempData.get("tv_MonthDay").toString());
	
		// 根据审核状态展示效果不同
		if (tripState.equals("审批不通过")) {
			// "审批不通过" is shown as "驳回" on the leave-early colour; the comparisons are exact, so
			// differing whitespace or text falls through to the last branch.
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			unit.tv_BusinessTripState.setText("驳回");
		} else if (tripState.equals("审批中")) {
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			unit.tv_BusinessTripState.setText("待审");
		} else if(tripState.equals("已完结")){
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
			unit.tv_BusinessTripState.setText("完结");
		} else {
			// Any state not matched above, including unknown text, is shown as "通过" on the
			// punctual colour.
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			unit.tv_BusinessTripState.setText("通过");
		}
		
		// Both branches set visibility because a recycled row may still carry the previous item's
		// setting; for example, ISOVER "0" shows tv_isOver and "1" hides it.
		boolean isOver = tempData.get("ISOVER").toString().equals("0");			
		if(isOver){
			unit.tv_isOver.setVisibility(View.VISIBLE);
		} else {
			unit.tv_isOver.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Child views of one inflated row, so findViewById runs only once per row.
	 */
	static class Unit {
		public TextView tv_BusinessTripTime;
		public TextView tv_BusinessTripState;
		public TextView tv_BusinessTripAddress;
		public TextView tv_BusinessTripReasons;
		public TextView tv_TripMode;
		public TextView tv_MonthDay;
		public TextView tv_isOver;
	}

}
