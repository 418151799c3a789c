/*
 * Lists overseas applications, one row each for applicant, location, reasons, submit date and a
 * state badge. Rows also carry a marker that is visible only when the item's IsOver value is 0.
 * Unlike the leave list, this adapter has four badge outcomes: rejected, pending, approved and a
 * fallback "完结" for any other state. getItemById and getItemByState search the backing list
 * linearly and return the first match, or null.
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

import net.pelvonia.android.domain.OverSeasApplicationItem;

public class ListOverSeasApplicationViewAdapter extends BaseAdapter {

	private static final String TAG = "ListOverSeasApplicationViewAdapter";

	private List<OverSeasApplicationItem> coll;

	private Context ctx;

	private LayoutInflater mInflater;

	public ListOverSeasApplicationViewAdapter(Context context,
			List<OverSeasApplicationItem> coll) {

		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public OverSeasApplicationItem getItem(int position) {
		return coll.get(position);
	}

	public OverSeasApplicationItem getItemById(String id) {
		for (OverSeasApplicationItem item : this.coll) {
			if (item.id.equals(id)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Matches on the exact state text, such as "审批中", and returns only the first item found. The
	 * state of each item must be non-null.
	 */
	public OverSeasApplicationItem getItemByState(String overSeasState) {
		for (OverSeasApplicationItem item : this.coll) {
			if (item.overSeasState.equals(overSeasState)) {
				return item;
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView applyUser;
		TextView applySate;
		TextView location;
		TextView reasons;
		TextView applyDate;
		TextView tv_isOver;

		RelativeLayout rl_OverSeasApplicationItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		OverSeasApplicationItem entity = coll.get(position);
		ViewHolder holder = null;
		// The view and its holder are built once and reused through the tag on later binds.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(
					R.layout.app_overseas_audit_info_list_item_new, parent,
					false);

			holder.applyUser = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.applySate = (TextView) convertView
					.findViewById(R.id.tv_applyState);
			holder.location = (TextView) convertView
					.findViewById(R.id.tv_overseasaddress);
			holder.reasons = (TextView) convertView
					.findViewById(R.id.tv_reasons);

			holder.applyDate = (TextView) convertView
					.findViewById(R.id.tv_submitDate);
			holder.tv_isOver = (TextView) convertView
					.findViewById(R.id.tv_isOver);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String overSeasState = entity.overSeasState;

		holder.applyUser.setText(entity.applyUserName);
		holder.location.setText("地点：" + entity.overSeasAddress);
		holder.reasons.setText("事由：" + entity.overSeasReasons);
		holder.applyDate.setText("申请日期：" + entity.applyDate);

		if (overSeasState.equals("审批不通过")) {
			holder.applySate.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_leaveearly));
			holder.applySate.setText("驳回");
		} else if (overSeasState.equals("审批中")) {
			holder.applySate.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_late));
			holder.applySate.setText("待审");
		} else if (overSeasState.equals("审批通过")) {
			holder.applySate.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_punctual));
			holder.applySate.setText("通过");
		} else {
			holder.applySate.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_main_badgeview_color_b));
			holder.applySate.setText("完结");
		}
		
		// String.valueOf makes the check work for a numeric or a text field. For example, 0 or "0"
		// shows the marker, while 1 or null hides it with GONE, so it takes no space.
		if (String.valueOf(entity.IsOver).equals("0")) {
			holder.tv_isOver.setVisibility(View.VISIBLE);
		}else{
			holder.tv_isOver.setVisibility(View.GONE);
		}

		return convertView;
	}
}
