/*
 * Backs a list of FileTransferModel items, each row showing the title, the other party's name and
 * a time. getView reuses rows through a ViewHolder stored as the view tag. setValueToViewHolder
 * then colours and fills each row from its model. getItemById and updateItemRead search the same
 * list by id; updateItemRead changes the model in place and does not call notifyDataSetChanged
 * itself.
 */
package net.pelvonia.android.work.filetransfer;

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

public class FileTransferListAdapter extends BaseAdapter {
	private static final String TAG = "FileTransferListAdapter";
	private List<FileTransferModel> coll;
	private LayoutInflater mInflater;
	private Context ctx;

	public FileTransferListAdapter(Context context, List<FileTransferModel> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public FileTransferModel getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	// 通过id获取item对象
	public FileTransferModel getItemById(String id) {
		// Returns the first item whose id equals the argument, or null when none does.
		for (FileTransferModel plan : coll) {
			if (plan.id.equals(id)) {
				return plan;
			}
		}
		return null;
	}

	// 标记为已读
	public void updateItemRead(FileTransferModel theplan) {
		try {
			for (FileTransferModel plan : coll) {
				// Only the first matching item is marked; an item with a null id never matches.
				if (plan.id != null && plan.id.equals(theplan.id)) {
					plan.readState = true;
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FileTransferModel fileModel = coll.get(position);
		// Each row is inflated once, and its child views are cached in a ViewHolder tag that is
		// reused when the list recycles convertView.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_file_transfer_list_item, parent, false);
			holder = new ViewHolder();
			holder.rl_WorkPlanItem = (RelativeLayout) convertView.findViewById(R.id.rl_WorkPlanItem);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);			
			holder.lastUser =  (TextView) convertView.findViewById(R.id.tv_lastuser);
			holder.lastTime = (TextView) convertView.findViewById(R.id.tv_lastTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setValueToViewHolder(holder, fileModel);

		return convertView;
	}

	private void setValueToViewHolder(ViewHolder holder, FileTransferModel fm) {
		
		// 未读和未发送设置标题色
		if (fm.type.equals("2") && fm.readState == false) {
			// Received items (type 2) not yet read show red, sent items (type 1) not yet sent show
			// blue, and everything else is black; every branch sets a colour, so a recycled row
			// never keeps an old one.
			holder.title.setTextColor(Color.RED);  
		} else if (fm.type.equals("1") && fm.sendState == false) {
			holder.title.setTextColor(Color.BLUE);	
		} else{
			holder.title.setTextColor(Color.BLACK);	
		}
		
		holder.title.setText(fm.title); 			
		
		// 收件人 发件人
		if (fm.type.equals("1"))
			holder.lastUser.setText("接收人：" + fm.receiveUserRealName);
		else
			holder.lastUser.setText("发送人：" + fm.sendUserRealName);

		// 显示接收时间、发送时间还是创建时间
		holder.lastTime.setText(fm.shownTime());
	}

	/**
	 * Caches a row's child views so recycling needs no repeated findViewById.
	 */
	static class ViewHolder {
		RelativeLayout rl_WorkPlanItem;
		TextView title;	
		TextView lastUser;
		TextView lastTime;	
	}
}
