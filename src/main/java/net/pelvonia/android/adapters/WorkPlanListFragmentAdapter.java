/*
 * Builds five pager pages of work plan lists. Each page is a new WorkPlanFragment that gets its
 * own filter code, plus the plan id and notified user id passed to the constructor. The page count
 * and titles come from TABNAME and the codes from TABAGRS, so both arrays must stay the same
 * length.
 */
package net.pelvonia.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.work.plan.WorkPlanFragment;

public class WorkPlanListFragmentAdapter extends FragmentPagerAdapter {
	// 设置标题
	protected static final String[] TABNAME = new String[]{"","", "","","",};

	/**
	 * Codes are powers of two by position: position 0 passes "2" and position 4 passes "16".
	 */
	public final String[] TABAGRS = new String[]{"2","4", "8","1","16"};
	private int _planId;
	private int _notifyUserId;
	public WorkPlanListFragmentAdapter(FragmentManager fm,int planId,int notifyUserId) {
		super(fm);
		this._planId=planId;
		this._notifyUserId=notifyUserId;
	}
	@Override
	public Fragment getItem(int position) {
		// 新建一个Fragment来展示ViewPager item的内容，并传递参数
		Fragment fragment = new WorkPlanFragment();
		Bundle args = new Bundle();
		args.putString("arg", TABAGRS[position]);	
		args.putInt("planId", this._planId);
		args.putInt("notifyUserId", this._notifyUserId);
		fragment.setArguments(args);
		return fragment;
	
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TABNAME[position % TABNAME.length];
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}
}
