/*
 * Binds each SalaryModel from the ArrayAdapter's list to a row showing its F_Month followed by the
 * payslip label.
 */
package net.pelvonia.android.work.salary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;

/**
 * 工资条列表，每行显示工资条的月份
 */
public class SalaryListAdapter extends ArrayAdapter<SalaryModel> {
	/**
	 * Kept because getView inflates the layout itself rather than using ArrayAdapter's default
	 * view.
	 */
	private int resourceId;

	public SalaryListAdapter(Activity activity, int resourceId, List<SalaryModel> salaryList) {
		super(activity, resourceId, salaryList);
		this.resourceId = resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent when no view is recycled.
			convertView = View.inflate(getContext(), resourceId, null);
		}
		((TextView) convertView.findViewById(R.id.tv_month)).setText(getItem(position).F_Month + " 工资条");
		return convertView;
	}
}
