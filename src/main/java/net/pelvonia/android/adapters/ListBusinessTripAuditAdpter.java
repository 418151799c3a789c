/*
 * Binds BusinessTripItem objects to rows of the audit list layout, which adds the applicant's name
 * to the trip details. getView uses the same recycle-and-tag scheme as the map-based trip adapter:
 * the first inflate stores a Unit of child views in the tag, and later binds reuse it. Each bind
 * rewrites every text, maps the approval state string to a label and colour, and toggles tv_isOver
 * from IsOver. getItemById lets callers find an entry by its ID field.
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

import net.pelvonia.android.domain.BusinessTripItem;

/**
 * 出差审批自定义Adapter适配器
 */
public class ListBusinessTripAuditAdpter extends BaseAdapter {

	private static final String TAG = "ListBusinessTripAuditAdpter";
	private Context ctx;
	private LayoutInflater mInflater;
	private List<BusinessTripItem> coll;

	/**
	 * Child views of one inflated audit row, cached in that row's tag.
	 */
	static class Unit {
		public TextView tv_UserName;
		public TextView tv_BusinessTripTime;
		public TextView tv_BusinessTripState;
		public TextView tv_BusinessTripAddress;
		public TextView tv_BusinessTripReasons;
		public TextView tv_TripMode;
		public TextView tv_MonthDay;
		public TextView tv_isOver;
	}

	/**
	 * Keeps the caller's list reference; getCount and getView always read its current contents.
	 */
	public ListBusinessTripAuditAdpter(Context ctx, List<BusinessTripItem> coll) {
		this.ctx = ctx;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public BusinessTripItem getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear scan that returns the first item whose ID equals the argument, or null when none
	 * matches; every item needs a non-null ID, since equals is called on it.
	 */
	public BusinessTripItem getItemById(String ID) {
		for (BusinessTripItem item : coll) {
			if (item.ID.equals(ID)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final BusinessTripItem businessTripEntity = coll.get(position);
		Unit unit = null;

		if (convertView == null) {
			unit = new Unit();
			// Inflates without a parent, and the result is tagged with a fresh Unit so later
			// recycles skip the lookups below.
			convertView = mInflater.inflate(R.layout.app_businesstrip_audit_list_item, null);
			unit.tv_UserName = (TextView) convertView.findViewById(R.id.tv_UserName);
			unit.tv_BusinessTripTime = (TextView) convertView.findViewById(R.id.tv_BusinessTripTime);
			unit.tv_BusinessTripState = (TextView) convertView.findViewById(R.id.tv_BusinessTripState);
			unit.tv_BusinessTripAddress = (TextView) convertView.findViewById(R.id.tv_BusinessTripAddress);
			unit.tv_BusinessTripReasons = (TextView) convertView.findViewById(R.id.tv_BusinessTripReasons);
			unit.tv_TripMode = (TextView) convertView.findViewById(R.id.tv_TripMode);
			unit.tv_MonthDay = (TextView) convertView.findViewById(R.id.tv_MonthDay);
			unit.tv_isOver = (TextView) convertView.findViewById(R.id.tv_isOver);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}

		// 数据加载
		String tripState = businessTripEntity.BusinessTripState;
		unit.tv_UserName.setText(businessTripEntity.UserName);
		unit.tv_BusinessTripTime.setText(businessTripEntity.BusinessTripTime);
		unit.tv_BusinessTripAddress.setText("地点：" + businessTripEntity.BusinessTripAddress);
		unit.tv_BusinessTripReasons.setText("事由：" + businessTripEntity.BusinessTripReasons);
		unit.tv_TripMode.setText("出行方式：" + businessTripEntity.TripMode);
		// Only the first ten characters of ApplySubmitTime are shown, so a "yyyy-MM-dd HH:mm:ss"
		// value is cut to its "yyyy-MM-dd" part; a value shorter than ten characters makes
		// substring throw.
		unit.tv_MonthDay.setText("申请日期：" + businessTripEntity.ApplySubmitTime.substring(0, 10));

		// 根据审核状态展示效果不同
		if (tripState.equals("审批不通过")) {
			// State strings are compared exactly; any text other than the three listed falls to
			// the final branch and shows as "通过".
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			unit.tv_BusinessTripState.setText("驳回");
		} else if (tripState.equals("审批中")) {
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			unit.tv_BusinessTripState.setText("待审");
		} else if (tripState.equals("已完结")) {
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_main_badgeview_color_b));
			unit.tv_BusinessTripState.setText("完结");
		} else {
			unit.tv_BusinessTripState.setBackgroundColor(convertView.getResources()
					.getColor(R.color.a_oa_round_color_punctual));
			unit.tv_BusinessTripState.setText("通过");
		}

		// String.valueOf turns IsOver into text whatever its type, so 0 or "0" makes tv_isOver
		// visible and anything else hides it; both branches are needed for recycled rows.
		boolean isOver = String.valueOf(businessTripEntity.IsOver).equals("0");

		if (isOver) {
			unit.tv_isOver.setVisibility(View.VISIBLE);
		} else {
			unit.tv_isOver.setVisibility(View.GONE);
		}

		return convertView;
	}

}
