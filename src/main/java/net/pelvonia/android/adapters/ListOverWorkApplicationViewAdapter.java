/*
 * Lists overtime applications with applicant, overtime time text, sign-out place, remark and
 * application date, plus a state badge. The badge comes from approveState. Only "审批不通过" and "审批中"
 * get their own badges; every other value shows as approved. getItemById gives a linear lookup by
 * id over the same backing list.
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

import net.pelvonia.android.domain.OverWorkApplicationItem;

public class ListOverWorkApplicationViewAdapter extends BaseAdapter {
	private static final String TAG = "ListOverWorkApplicationViewAdapter";

	private List<OverWorkApplicationItem> coll;

	private Context ctx;

	private LayoutInflater mInflater;

	public ListOverWorkApplicationViewAdapter(Context context,
			List<OverWorkApplicationItem> coll) {

		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public OverWorkApplicationItem getItem(int position) {
		return coll.get(position);
	}

	/**
	 * Returns the first item whose id equals the argument, or null. Each item id must be non-null.
	 */
	public OverWorkApplicationItem getItemById(String id) {
		for (OverWorkApplicationItem item : this.coll) {
			if (item.id.equals(id)) {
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
		TextView applyDes;
		TextView location;
		TextView applyUser;
		TextView applyState;
		TextView remark;

		TextView applyDate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		OverWorkApplicationItem entity = coll.get(position);
		ViewHolder holder = null;
		// A new view gets its holder stored in the tag, and recycled views reuse it.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(
					R.layout.app_overwork_audit_info_list_item_new, parent,
					false);
			holder.applyDes = (TextView) convertView
					.findViewById(R.id.tv_overworkTimeDes);
			holder.location = (TextView) convertView
					.findViewById(R.id.tv_location);
			holder.applyUser = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.applyState = (TextView) convertView
					.findViewById(R.id.tv_applyState);
			holder.remark = (TextView) convertView.findViewById(R.id.tv_remark);

			holder.applyDate = (TextView) convertView
					.findViewById(R.id.tv_applyDate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String approveState = entity.approveState;
		holder.applyUser.setText(entity.applyUserName);
		holder.applyDes.setText(entity.overWorkTime);
		holder.location.setText("地点：" + entity.signOutPlace);
		holder.remark.setText("备注：" + entity.Remark);
		// Keeps the first ten characters of signInDate, so a value such as "yyyy-MM-dd HH:mm:ss"
		// shows only its date part. A value shorter than ten characters throws
		// StringIndexOutOfBoundsException.
		holder.applyDate.setText("申请日期：" + entity.signInDate.substring(0, 10));

		// Rejected and pending states get the leave-early and late colours. Any other value,
		// including unexpected text, is shown as "通过".
		if (approveState.equals("审批不通过")) {
			holder.applyState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_leaveearly));
			holder.applyState.setText("驳回");
		} else if (approveState.equals("审批中")) {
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
