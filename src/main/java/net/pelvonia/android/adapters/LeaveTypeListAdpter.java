/*
 * Uses the platform one-line row: SimpleAdapter binds each map's "tv_leavetype" value to
 * android.R.id.text1, and a row map without that key shows empty text.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 请假类别列表：每行显示tv_leavetype
 */
public class LeaveTypeListAdpter extends SimpleAdapter {

	public LeaveTypeListAdpter(Context context, List<Map<String, Object>> data) {
		super(context, data, android.R.layout.simple_list_item_1, new String[] { "tv_leavetype" },
				new int[] { android.R.id.text1 });
	}
}
