/*
 * Feeds a list of work flow entries to a list view, each row showing an icon, a name and an
 * unread-count badge. getView inflates or recycles a row, caches its views in a ViewHolder tag,
 * binds values through setValueToViewHolder and attaches a click listener. A click cancels the
 * entry's notification, starts WorkFlowData with the flow's name, id and notify id as extras, and
 * saves the selection through ConfigHelper. updateItemIcon redraws a single row's icon from the
 * entry's local icon file without rebinding the row.
 */
package net.pelvonia.android.adapters;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.List;

import net.pelvonia.android.controls.BadgeView;
import net.pelvonia.android.domain.WorkFlowListItem;
import net.pelvonia.android.main.WorkFlowData;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class ListWorkFlowDataViewAdapter extends BaseAdapter {
	private static final String TAG = "ListWorkFlowDataViewAdapter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<WorkFlowListItem> coll;
	
	public ListWorkFlowDataViewAdapter(Context context, List<WorkFlowListItem> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	
	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public WorkFlowListItem getItem(int position) {
		return coll.get(position);
	}
	
	/**
	 * First entry whose flow id equals the argument, or null if none does.
	 */
	public WorkFlowListItem getItemByFlowId(String flowId){
		for(WorkFlowListItem wfi : coll){
			if(wfi.getFlowId().equals(flowId)){
				return wfi;
			}
		}
		return null;
	}
	
	public void updateItemIcon(View convertView, WorkFlowListItem wfitem) {
		try {
    		ViewHolder h = (ViewHolder) convertView.getTag();
    		// A recycled row may by now show another entry, so the icon is replaced only while the
    		// row's displayed name still matches this entry's name.
    		if(h!=null && h.name.getText().equals(wfitem.getName()))
    		{
    			h.pic.setImageBitmap(null);
                h.pic.setImageBitmap(BitmapFactory.decodeFile(wfitem.getLocaIconFile()));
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final WorkFlowListItem entity = coll.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu3_workflow_item, parent, false);
			viewHolder = new ViewHolder();
			entity.setListViewPosition(position);
			viewHolder.ll_workflowitem=(LinearLayout)convertView.findViewById(R.id.ll_workFlowItem);
			viewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.badge = new BadgeView(this.ctx,viewHolder.ll_workflowitem);
			//设置未读信息字体大小
			viewHolder.badge.setTextSize(Integer.parseInt(ctx.getString(R.string.app_menus_func_unread_text_size)));
			viewHolder.badge.getPaint().setFakeBoldText(true);
			viewHolder.badge.setBadgePosition(2);
						
			// Both margins are parsed as floats from string resources and passed through
			// ToolHelper.dp2px; a resource value that does not parse throws NumberFormatException
			// here.
			viewHolder.badge.setBadgeMargin(ToolHelper.dp2px(this.ctx, Float.parseFloat(ctx.getString(R.string.app_menus_func_unread_text_horizontal_margin))),
					ToolHelper.dp2px(this.ctx, Float.parseFloat(ctx.getString(R.string.app_menus_func_unread_text_vertical_margin))));
					
			viewHolder.badge.setBadgeBackgroundColor(Color.RED);

			convertView.setTag(viewHolder);
		}
		else {
			entity.setListViewPosition(position);
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setValueToViewHolder(viewHolder,entity);
		// The listener is set on every bind, not only on inflation, so a recycled row opens the
		// entry it currently shows rather than the one it was created for.
		viewHolder.ll_workflowitem.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// 清除通知栏的通知
				NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(entity.getNotifyId());
				
				Intent intent = new Intent(ctx, WorkFlowData.class);
				intent.putExtra("workFlowName",entity.getName());
				intent.putExtra("flowId",entity.getFlowId());
				intent.putExtra("flowNotifyId",String.valueOf(entity.getNotifyId()));
				intent.putExtra("workId","");
				//保存用户选中的流程名称
				ConfigHelper.setCurrentSelectedFlow(ctx,entity.getName()+"#"+entity.getFlowId()+"#"+String.valueOf(entity.getNotifyId()));
				// The selection saved just above joins name, flow id and notify id with '#'; for
				// example name "Leave", flow id "12" and notify id 3 give "Leave#12#3".
				ctx.startActivity(intent);
			}
		});
		return convertView;
	}
	

	private void setValueToViewHolder(ViewHolder holder,WorkFlowListItem entity) {
		// When the entry's local icon file is absent the default drawable is shown, otherwise the
		// file is decoded into the image view; either way the old image is cleared first so a
		// recycled row drops its previous icon.
		File f = new File(entity.getLocaIconFile());  
		if(!f.exists())
		{
			//加入默认显示的图片
            holder.pic.setImageResource(0);// 先清空
            holder.pic.setImageResource(R.drawable.workplan);
		}
		else
		{
			holder.pic.setImageBitmap(null);
            holder.pic.setImageBitmap(BitmapFactory.decodeFile(entity.getLocaIconFile()));
		} 
		holder.name.setText(entity.getName());
		
		//显示流程待办信息数量
		if(holder.badge.isShown()){
			holder.badge.hide();
		}
		if(entity.getMsgNum()!=0){
			// Counts above 99 are capped in the text, so 150 shows "99+" while 7 shows "7".
			if(entity.getMsgNum()>99){
				holder.badge.setText("99+");
			}
			else {
				holder.badge.setText(String.valueOf(entity.getMsgNum()));
			}
			if(!holder.badge.isShown()){
				holder.badge.show();
			}
		}
	}


	static class ViewHolder {
		ImageView pic;
		TextView name;
		LinearLayout ll_workflowitem;
		BadgeView badge;
	}
	
}
