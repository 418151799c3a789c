/*
 * Binds each family record to a reused row view. The row shows the householder with the serial
 * number in full-width parentheses, the community followed by the household attribute, and the
 * update time.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

/**
 * 贫困户列表：户主、门牌号、社区、户属性和登记日期。
 */
public class DestituteFamilyListAdapter extends BaseAdapter {
	private Activity context;
	/**
	 * Held by reference, not copied, so changes to the caller's list show after
	 * notifyDataSetChanged.
	 */
	private List<DestituteFamilyModel> coll;

	public DestituteFamilyListAdapter(Activity context, List<DestituteFamilyModel> coll) {
		this.context = context;
		this.coll = coll;
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the parent for layout params but not attached; the list view attaches
			// it.
			convertView = LayoutInflater.from(context).inflate(R.layout.app_destitute_families_list_item, parent, false);
		}
		DestituteFamilyModel family = coll.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(family.houseHolder + "（" + family.serialNum + "）");
		((TextView) convertView.findViewById(R.id.tv_community)).setText(family.communityName + "  " + family.hoseAttr);
		((TextView) convertView.findViewById(R.id.tv_time)).setText(family.updateTime);
		return convertView;
	}
}
