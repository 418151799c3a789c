/*
 * Binds a list of maps to rows of one layout. getView inflates the layout only when there is no
 * recycled row, then for each view id given to the constructor takes the id's resource entry name
 * as the map key and writes the value as text. The attendance adapters only pass a layout and a
 * set of ids.
 */
package net.pelvonia.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 列表适配器：每行一个Map，按控件id的名称取值填入同名的TextView
 */
public class MapListAdpter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;
	private int layout;
	private int[] ids;

	public MapListAdpter(Activity context, List<Map<String, Object>> data, int layout, int... ids) {
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
		this.layout = layout;
		// Every id must name a TextView in the layout, or the cast in getView fails.
		this.ids = ids;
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
		if (convertView == null) {
			convertView = layoutInflater.inflate(layout, null);
		}
		for (int id : ids) {
			// Example: an id declared as tv_userName reads key "tv_userName"; a key the map lacks
			// yields null, which String.valueOf shows as the text "null".
			String key = convertView.getResources().getResourceEntryName(id);
			((TextView) convertView.findViewById(id)).setText(String.valueOf(data.get(position).get(key)));
		}
		return convertView;
	}
}
