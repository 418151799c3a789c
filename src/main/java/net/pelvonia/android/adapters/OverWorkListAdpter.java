/*
 * Shows a list of maps as rows with a duration, an address, a remark and a time, each text after a
 * fixed label. It turns the approval-state string into a short label and a background colour. Rows
 * are inflated once, and their TextViews are cached in an Owork tag for reuse.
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

public class OverWorkListAdpter extends BaseAdapter {
	
	/**
	 * Each map needs a non-null tv_sapprovestate value, which is read through toString. The other
	 * four keys are cast to String.
	 */
	private List<Map<String, Object>> data;

	private Context context;

	private LayoutInflater layoutInflater;

	public OverWorkListAdpter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

    
	public int getCount() 
	{
		
		return data.size();
	}

	public Object getItem(int position) 
	{
		
		return data.get(position);
	}

	public long getItemId(int position) 
	{
		
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Map<String, Object> values = data.get(position);
		
		Owork owork = null;
		
		if (convertView == null) 
		{
			owork = new Owork();
			// 获取组件布局
			convertView = layoutInflater.inflate(R.layout.app_overwork_list_item_new, null);
			// The field tv_soverworktime is bound to the view tv_owpending and filled from the map
			// key tv_owpending.
			owork.tv_soverworktime = (TextView) convertView.findViewById(R.id.tv_owpending);
			owork.tv_sapprovestate = (TextView) convertView.findViewById(R.id.tv_sapprovestate);
			owork.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			owork.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
			owork.tv_smonthday = (TextView) convertView.findViewById(R.id.tv_smonthday);
			
			// 缓存数据
		    convertView.setTag(owork);
		    
		} 
		else 
		{
			owork = (Owork) convertView.getTag();
		}
		
		Object sapprovestate = values.get("tv_sapprovestate");
		
		String temp = sapprovestate.toString();
		
		owork.tv_soverworktime.setText((String ) values.get("tv_owpending"));
		// A missing value is concatenated as the text "null" after its label.
		owork.tv_address.setText("地址：" + (String)values.get("tv_address"));
		owork.tv_remark.setText("备注：" + (String)values.get("tv_remark"));
		owork.tv_smonthday.setText("时间：" + (String)values.get("tv_smonthday"));
		
		// Three known state strings each map to a label and a colour. Any other value shows a
		// fourth label with the badge colour.
		if (temp.equals("审批不通过")) 
		{
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources()
					.getColor(R.color.a_oa_round_color_leaveearly));

			owork.tv_sapprovestate.setText("驳回");

		} 
		else if (temp.equals("审批中")) 
		{
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources().getColor(R.color.a_oa_round_color_late));

			owork.tv_sapprovestate.setText("待审");
		} 
		else if (temp.equals("审批通过")) 
		{
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources()
					.getColor(R.color.a_oa_round_color_punctual));

			owork.tv_sapprovestate.setText("通过");
		} 
		else 
		{
			// 设置状态颜色
			owork.tv_sapprovestate.setBackgroundColor(convertView
					.getResources().getColor(R.color.a_oa_main_badgeview_color_b));

			owork.tv_sapprovestate.setText("完结");
		}
		
		return convertView;
	}

	/**
	 * An inner class that is not static, so each instance keeps a reference to its adapter.
	 */
	public final class Owork 
	{
		
		/* 加班时长 */
		public TextView tv_soverworktime;
		
		/* 申请状态 */
		public TextView tv_sapprovestate;
	
		/* 加班地点 */
		public TextView tv_address;
		
		/* 加班备注 */
		public TextView tv_remark;
		
		/* 申请时间 */
		public TextView tv_smonthday;
		
	}

}
