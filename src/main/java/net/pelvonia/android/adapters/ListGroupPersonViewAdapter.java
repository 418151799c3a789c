/*
 * Group members are shown as grid cells, each with the member's name and a head picture read from
 * a local file. getView reuses recycled cells through a ViewHolder kept in the view tag. When the
 * head file is absent, or decoding and scaling it throws, the cell falls back to the default head
 * drawable.
 */
package net.pelvonia.android.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.ArrayList;

import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 群组人员网格：头像与姓名
 */
public class ListGroupPersonViewAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so changes the caller makes to this list show after notifyDataSetChanged.
	 */
	private ArrayList<GroupPersonItem> coll;

	private LayoutInflater mInflater;

	public ListGroupPersonViewAdapter(Activity context, ArrayList<GroupPersonItem> coll) {
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public GroupPersonItem getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView pic;
		TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupPersonItem entity = coll.get(position);
		ViewHolder holder;
		// Inflated against the parent without attaching, so the grid's layout params apply; the
		// holder goes into the tag so recycled cells skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chat_group_user_item, parent, false);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(entity.getName());
		// getLocaHeadFile must not return null, since new File(null) throws before the existence
		// check.
		File f = new File(entity.getLocaHeadFile());
		if (!f.exists()) {
			holder.pic.setImageResource(R.drawable.defaulthead);
		} else {
			try {
				// The decoded bitmap is scaled to 75 by 75 by zoomImg and given a corner radius of
				// 10 by toRoundCorner; any exception from decoding or these helpers ends in the
				// catch below.
				holder.pic.setImageBitmap(ToolHelper.toRoundCorner(
						ToolHelper.zoomImg(BitmapFactory.decodeFile(entity.getLocaHeadFile()), 75, 75), 10));
			} catch (Exception e) {
				e.printStackTrace();
				// A file that exists but cannot be shown gets the same default picture as a
				// missing one.
				holder.pic.setImageResource(R.drawable.defaulthead);
			}
		}
		return convertView;
	}
}
