/*
 * Turns the skins in NotesSkins into list rows. The count, items and text all come from
 * NotesSkins.names, and the backgrounds come from NotesSkins.colors at the same index, so colors
 * must be at least as long as names.
 */
package net.pelvonia.android.note;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 记事皮肤颜色列表：每项以皮肤颜色为底色显示皮肤名称（NotesSkins.names/colors）
 */
public class NotesSkinColorViewAdapter extends BaseAdapter {
	private Context ctx;

	public NotesSkinColorViewAdapter(Context context) {
		this.ctx = context;
	}

	@Override
	public int getCount() {
		return NotesSkins.names.length;
	}

	@Override
	public Object getItem(int position) {
		return NotesSkins.names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its last text and colour, so both are set on every call, not only
		// when the TextView is created. The cast relies on every convertView being a TextView made
		// here.
		TextView item = (TextView) convertView;
		if (item == null) {
			item = new TextView(ctx);
			item.setGravity(Gravity.CENTER);
			item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		}
		item.setText(NotesSkins.names[position]);
		item.setBackgroundResource(NotesSkins.colors[position]);
		return item;
	}
}
