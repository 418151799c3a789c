/*
 * Binds a list of work flow data items to the rows of a list view. getView inflates a row only
 * when the list view offers no recycled one, caches the row's child views in a ViewHolder stored
 * as the view's tag, and records the item's current list position on the item.
 * setValueToViewHolder then writes the item's fields and its waiting badge into the cached views.
 * getItemByWorkId searches the same list the rows are built from.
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

import net.pelvonia.android.controls.BadgeView;
import net.pelvonia.android.domain.WorkFlowDataItem;

public class ListWorkDataItemViewAdapter extends BaseAdapter {
	private static final String TAG = "ListWorkDataItemViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * Held as passed in, not copied, so the count and items follow the caller's list; positions
	 * handed to getItem and getView must be in range of it.
	 */
	private List<WorkFlowDataItem> coll;

	public ListWorkDataItemViewAdapter(Context context, List<WorkFlowDataItem> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return coll.size();
	}
	
	@Override
	public WorkFlowDataItem getItem(int position) {
		return coll.get(position);
	}
	
	/**
	 * Linear scan that returns the first item whose work id equals the argument, or null when none
	 * matches.
	 */
	public WorkFlowDataItem getItemByWorkId(String workId){
		for(WorkFlowDataItem wfi : coll){
			if(wfi.getWorkId().equals(workId)){
				return wfi;
			}
		}
		return null;
	}
	
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an item if the list is
		// reordered.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkFlowDataItem entity = coll.get(position);
		ViewHolder viewHolder = null;
		// With no view to recycle, the layout is inflated and its children are looked up once and
		// kept in the tag; a recycled row skips the lookups and reuses its holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu3_workflow_data_list_item, parent, false);
			viewHolder = new ViewHolder();
			entity.setListViewPosition(position);
			viewHolder.rl_workflowItem = (RelativeLayout) convertView.findViewById(R.id.rl_workflowItem);
			viewHolder.workId = (TextView) convertView.findViewById(R.id.workid);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(com.evtania.app.R.id.time);
			viewHolder.currentNodeName = (TextView) convertView.findViewById(R.id.currentNodeName);
			viewHolder.currentStatus = (TextView) convertView.findViewById(R.id.currentStatus);
			viewHolder.badge = new BadgeView(ctx,viewHolder.name);
			viewHolder.badge.setBadgePosition(1);
			viewHolder.badge.setBackgroundResource(R.drawable.reddot_small);						
			viewHolder.badge.setTextSize(1);
			viewHolder.badge.setBadgeMargin(0, 0);
			convertView.setTag(viewHolder);
		}
		else {
			entity.setListViewPosition(position);
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setValueToViewHolder(viewHolder,entity);
		return convertView;
	}
	

	private void setValueToViewHolder(ViewHolder viewHolder,WorkFlowDataItem entity) {
		viewHolder.workId.setText(entity.getWorkId());
		viewHolder.name.setText(entity.getName());
		viewHolder.time.setText(entity.getDate());
		viewHolder.currentNodeName.setText("当前步骤："+entity.getCurrentNodeName());
		viewHolder.currentStatus.setText("状态："+entity.getCurrentStatus());
		
		// Hide first because a recycled row may still show the badge of the item it displayed
		// before; only items waiting on the current user get it shown again.
		viewHolder.badge.hide();	        		
		if(entity.getIsWaitForMe()){
			viewHolder.badge.show();	        		
		}
	}

	
	
	
	static class ViewHolder {
		RelativeLayout rl_workflowItem;
		TextView workId;
		TextView name;
		TextView time;
		TextView currentNodeName;
		TextView currentStatus;
		BadgeView badge;
	}
	

}
