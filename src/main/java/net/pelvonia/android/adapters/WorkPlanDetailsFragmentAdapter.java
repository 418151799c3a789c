/*
 * Supplies two pager pages for one work plan. Position 0 shows the plan details, and any other
 * position shows the attachment list. Both pages receive the same plan id under "planId".
 */
package net.pelvonia.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.work.plan.WorkPlanAttachFragment;
import net.pelvonia.android.work.plan.WorkPlanDetailsFragment;

public class WorkPlanDetailsFragmentAdapter extends FragmentPagerAdapter{
 // 设置标题
	protected static final String[] TABNAME = new String[]{"计划内容", "附件列表"};
	private int _planId;
	public  WorkPlanDetailsFragmentAdapter(FragmentManager fm,int planId) {
		super(fm);
		this._planId=planId;
	}
	@Override
	public Fragment getItem(int position) {
		// 新建一个Fragment来展示ViewPager item的内容，并传递参数
		Fragment fragment;
		if  (position==0) {
		       fragment=new WorkPlanDetailsFragment();
		}
		else {
			   fragment=new WorkPlanAttachFragment();
		}

		Bundle args = new Bundle();
		// Stored as an int, so it is read back with getInt; getString for this key would return
		// null.
		args.putInt("planId", this._planId);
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
