/*
 * Lists work plans in a list view, each row showing a colored title, the last updater and the last
 * update time. getView inflates or recycles a row, records the item's list position on the item,
 * sets the row view's id to the item id, and binds values through setValueToViewHolder.
 * updateItemRead marks an item as read by turning its title black, both in the item and in a row
 * that still shows it.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

import net.pelvonia.android.domain.WorkPlanListItem;

public class ListWorkPlanDataItemViewAdapter extends BaseAdapter {
	private static final String TAG = "ListWorkPlanDataItemViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<WorkPlanListItem> coll;
	
	public ListWorkPlanDataItemViewAdapter(Context context, List<WorkPlanListItem> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public WorkPlanListItem getItem(int position) {
		return coll.get(position);
	}
	
	/**
	 * Compares ids numerically and returns the first match, or null when none matches.
	 */
	public WorkPlanListItem getItemById(int id){
		for(WorkPlanListItem wpi : coll){
			if(wpi.id==id){
				return wpi;
			}
		}
		return null;
	}
	
	
	public void updateItemRead(View convertView, WorkPlanListItem wpitem) {
		try {
    		ViewHolder h = (ViewHolder) convertView.getTag();
    		// The row is recolored only while it still shows this item's title; inside that match
    		// colorType is also set to 1, so the black survives the next rebind.
    		if(h!=null && h.title.getText().equals(wpitem.title))
    		{
    			//set color to black
    			wpitem.colorType=1;
    			h.title.setTextColor(Color.BLACK);
    		}
	    }
		catch (Exception e) {
	         e.printStackTrace();
	    }
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int listViewPosition, View convertView, ViewGroup parent) {
		final WorkPlanListItem entity = coll.get(listViewPosition);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu3_workplan_list_data_item, parent, false);
			viewHolder = new ViewHolder();
			entity.listViewPosition = listViewPosition;
			viewHolder.rl_WorkPlanItem = (RelativeLayout) convertView.findViewById(R.id.rl_WorkPlanItem);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.lastUser = (TextView) convertView.findViewById(R.id.tv_lastuser);
			viewHolder.lastTime = (TextView) convertView.findViewById(R.id.tv_lastTime);
			convertView.setTag(viewHolder);
			// The view id is reset on every bind, because a recycled row would otherwise keep the
			// id of the item it showed before.
			convertView.setId(entity.id);
		}
		else {
			entity.listViewPosition = listViewPosition;
			convertView.setId(entity.id);
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setValueToViewHolder(viewHolder,entity);
		return convertView;
	}
	

	private void setValueToViewHolder(ViewHolder viewHolder,WorkPlanListItem entity) {
		// Any colorType other than 0, 1 or 2 leaves the title color the view already had, which on
		// a recycled row is the previous item's color.
		switch(entity.colorType){
		//new create color to red
		case 0:
			viewHolder.title.setTextColor(Color.RED);
			break;
		//regular color to black
		case 1:
			viewHolder.title.setTextColor(Color.BLACK);
			break;
		//update color to blue
		case 2:
			viewHolder.title.setTextColor(Color.BLUE);
			break;
		}
		viewHolder.title.setText(entity.title);
		viewHolder.lastUser.setText("最后更新人员："+entity.lastUser);
		viewHolder.lastTime.setText(entity.lastTime);
	}
	
	static class ViewHolder {
		RelativeLayout rl_WorkPlanItem;
		TextView title;
		TextView lastUser;
		TextView lastTime;
	}

}
