/*
 * Builds the pages of a tabbed workflow pager. Each of the nine tabs gets a new WorkFlowFragment
 * whose arguments carry the tab's filter code plus the flow and work identifiers given to the
 * constructor. Titles and codes are matched by index in two parallel arrays, so both must keep the
 * same length and order.
 */
package net.pelvonia.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.main.WorkFlowFragment;

public class WorkFlowDataFragmentAdapter extends FragmentPagerAdapter {
	// 设置标题
	protected static final String[] TABNAME = new String[]{"待办", "急办", "阅办",
			"催办", "超时", "已办", "我的", "挂起", "被他人已办"};
	/**
	 * Filter code sent as "arg" for the tab at the same index in TABNAME; for example, position 3
	 * sends "7".
	 */
	protected static final String[] TABAGRS = new String[]{"0", "4", "5", "7",
			"8", "1", "3", "6", "2"};
	protected String workId;
	protected String flowName;
	protected String flowId;
	protected String flowNotifyId;

	public WorkFlowDataFragmentAdapter(FragmentManager fm,String flowId,String flowName,String workId,String flowNotifyId) {
		super(fm);
		this.flowId = flowId;
		this.flowName = flowName;
		this.workId = workId;
		this.flowNotifyId = flowNotifyId;
	}
	@Override
	public Fragment getItem(int position) {
		// 新建一个Fragment来展示ViewPager item的内容，并传递参数
		Fragment fragment = new WorkFlowFragment();
		Bundle args = new Bundle();
		// TABAGRS is indexed without wrapping, so position must stay below its length.
		args.putString("arg", TABAGRS[position]);	
		args.putString("flowId", flowId);
		args.putString("flowName", flowName);
		args.putString("flowNotifyId", flowNotifyId);
		args.putString("workId", workId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps any position inside the array; with nine titles, position 9 maps back
		// to the first title.
		return TABNAME[position % TABNAME.length];
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}
}
