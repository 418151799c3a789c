/*
 * Turns a list of NotesInfo into rows for a list or cells for a grid, choosing the layout once per
 * adapter from the flag passed in. Each view caches its child views in a ViewHolder kept as its
 * tag, and every bind resets the attachment icon and title colour so recycled views carry nothing
 * over.
 */
package net.pelvonia.android.note;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;

import net.pelvonia.android.domain.NotesInfo;

public class NotesListItemViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<NotesInfo> coll;
	private Context ctx;
	private boolean isListLayout;

	private static final String TAG = "NotesListItemViewAdapter";

	public NotesListItemViewAdapter(Context context,
			ArrayList<NotesInfo> mDataArrays, boolean listSelected) {
		ctx = context;
		coll = mDataArrays;
		isListLayout = listSelected;
		mInflater = LayoutInflater.from(context);
	}

	public NotesInfo getItem(int position) {
		return coll.get(position);
	}

	public int getCount() {
		return coll.size();
	}

	/**
	 * Returns the position, not the note's _id; the note id is set on the view itself instead.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NotesInfo entity = coll.get(position);
		ViewHolder holder;

		View itemView = null;
		// A new view is inflated with the layout chosen by isListLayout; a recycled one already
		// has its holder in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			if (isListLayout) {
				itemView = mInflater.inflate(R.layout.note_dis_list, parent, false);
			} else {
				itemView = mInflater.inflate(R.layout.note_dis_grid, parent, false);
			}
			holder.llIcon = (LinearLayout) itemView
					.findViewById(R.id.ll_attachIcon);
			holder.attachCount = (TextView) itemView
					.findViewById(R.id.attachCount);
			holder.name = (TextView) itemView
					.findViewById(com.evtania.app.R.id.title);
			holder.date = (TextView) itemView.findViewById(R.id.postdate);
			itemView.setTag(holder);
			itemView.setId(entity._id);
		} else {
			convertView.setId(entity._id);
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}
		// 附件不可见
		holder.llIcon.setVisibility(View.GONE);
		if (entity.attachCount > 0) {
			holder.llIcon.setVisibility(View.VISIBLE);
			holder.attachCount.setText("[" + String.valueOf(entity.attachCount)
					+ "]");
		}
		 

		int color = ctx.getResources().getColor(R.color.nt_darkgray);
		holder.name.setTextColor(color);
		if(isListLayout){
			holder.name.setText(entity.title);		
		}else{
			if (entity.attachCount > 0) {
				// In the grid the attachment count is prefixed in colour and the title is
				// HTML-escaped first, so a title a<b with two attachments shows as [2]a<b instead
				// of being read as markup.
				holder.name.setText(Html.fromHtml("<font color=\"#00bbff\">[" + entity.attachCount + "]</font>" + TextUtils.htmlEncode(String.valueOf(entity.title))));
			} else {
				holder.name.setText(entity.title);
			}
		}
		
			
		// 已生成工作计划的记事以蓝色显示
		if (entity.isGeneratedWorkPlan == 1) {
			// The colour is reset to dark grey above on every bind, so only flagged notes stay
			// blue.
			holder.name.setTextColor(Color.BLUE);
		}
		holder.date.setText(entity.friendlyPostDate);
		return itemView;
	}

	static class ViewHolder {
		LinearLayout llIcon; // 附件图标
		TextView attachCount; // 附件数量
		TextView name;
		TextView date;
	}
}
