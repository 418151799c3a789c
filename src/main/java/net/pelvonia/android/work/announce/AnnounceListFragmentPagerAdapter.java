/*
 * Supplies one AnnounceListFragment per tab, taking tab count and titles from the announce string
 * array. Each fragment gets its tab index as the "page" argument and is remembered in fragments,
 * so the hosting activity can reach it.
 */
package net.pelvonia.android.work.announce;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import gov.melvono.dx.oa.demo.R;

public class AnnounceListFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Static, so both arrays are shared by all instances and reassigned each time an adapter is
     * built.
     */
    protected static String[] TABNAME = null;
    protected static String[] TABNAME_BAK= null;
    protected AnnounceListFragment[] fragments;

    public AnnounceListFragmentPagerAdapter(FragmentManager fm,Context context) {
        super(fm);
        TABNAME=context.getResources().getStringArray(R.array.announce);
        TABNAME_BAK=context.getResources().getStringArray(R.array.announce);
        fragments = new AnnounceListFragment[TABNAME.length];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = new AnnounceListFragment();
        Bundle args = new Bundle();
        args.putInt("page",position);
        result.setArguments(args);
        // getItem runs only when the FragmentManager has no fragment for the position, so a slot
        // stays null for a fragment the manager restored itself.
        fragments[position]= (AnnounceListFragment) result;  //用于存放生成的fragments
        return result;
    }

    @Override
    public int getCount() {
        return TABNAME.length;
    }
    
    @Override  
    public CharSequence getPageTitle(int position) {
    	// The modulo keeps the index inside the array even for a position past the last tab.
    	return TABNAME[position % TABNAME.length];
    }
}
