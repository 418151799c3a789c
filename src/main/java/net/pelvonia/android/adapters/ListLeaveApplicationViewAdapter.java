/*
 * Lists leave applications in one row layout. Each row shows the applicant, leave type, time,
 * reasons, chosen approvers and submit date, plus a coloured state badge. The badge is derived
 * from the item's leaveState text. The lookup helpers search the same list that backs the rows.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

import net.pelvonia.android.domain.LeaveApplicationItem;

public class ListLeaveApplicationViewAdapter extends BaseAdapter {

	private static final String TAG = "ListLeaveApplicationViewAdapter";

	private List<LeaveApplicationItem> coll;

	private Context ctx;

	private LayoutInflater mInflater;

	public ListLeaveApplicationViewAdapter(Context context,
			List<LeaveApplicationItem> coll) {

		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public LeaveApplicationItem getItem(int position) {
		return coll.get(position);
	}

	/**
	 * Returns the first item whose id equals the argument, or null if none matches. Each item's id
	 * must be non-null, because equals is called on it.
	 */
	public LeaveApplicationItem getItemById(String id) {
		for (LeaveApplicationItem leaveApplicationItem : this.coll) {
			if (leaveApplicationItem.id.equals(id)) {
				return leaveApplicationItem;
			}
		}

		return null;
	}

	/**
	 * Returns the first item in list order with the given state, for example the first one still
	 * "审批中", or null if none has it.
	 */
	public LeaveApplicationItem getItemByState(String leaveState) {
		for (LeaveApplicationItem leaveApplicationItem : this.coll) {
			if (leaveApplicationItem.leaveState.equals(leaveState)) {
				return leaveApplicationItem;
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView userName;
		TextView leaveType;
		TextView leaveTime;
		TextView applyState;
		TextView leaveReasons;

		TextView approvalGroup;
		TextView monthDay;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The holder is created once per inflated view and kept in its tag, so recycled rows skip
		// findViewById.
		LeaveApplicationItem entity = coll.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(
					R.layout.app_leave_audit_info_list_item_new, parent, false);

			holder.userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.leaveType = (TextView) convertView
					.findViewById(R.id.tv_leavetype);

			holder.leaveTime = (TextView) convertView
					.findViewById(R.id.tv_leavetime);
			holder.applyState = (TextView) convertView
					.findViewById(R.id.tv_lapprovestate);
			holder.leaveReasons = (TextView) convertView
					.findViewById(R.id.tv_reasons);

			holder.approvalGroup = (TextView) convertView
					.findViewById(R.id.tv_approvalGroup);
			holder.monthDay = (TextView) convertView
					.findViewById(R.id.tv_lmonthday);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String leaveState = entity.leaveState;

		holder.userName.setText(entity.applyUserName);
		holder.leaveType.setText(entity.leaveType);
		holder.leaveTime.setText(entity.leaveTime);
		holder.leaveReasons.setText("事由：" + entity.leaveReasons);
		holder.approvalGroup.setText("所选审批人：" + entity.approvalGroup);
		holder.monthDay.setText("申请日期：" + entity.applySubmitTime);

		// "审批不通过" shows a "驳回" badge in the leave-early colour, and "审批中" shows "待审" in the late
		// colour. Any other state, including unexpected text, falls into the last branch and shows
		// "通过" in the punctual colour. leaveState must be non-null.
		if (leaveState.equals("审批不通过")) {
			holder.applyState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_leaveearly));
			holder.applyState.setText("驳回");
		} else if (leaveState.equals("审批中")) {
			holder.applyState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_late));
			holder.applyState.setText("待审");
		} else {
			holder.applyState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_punctual));
			holder.applyState.setText("通过");
		}
		return convertView;
	}
}
