/*
 * Hosts the announcement tabs: a ViewPager fed by AnnounceListFragmentPagerAdapter, with a
 * TabPageIndicator bound to it. A back button closes the activity and a top-right button opens an
 * ArticleTopRightMenu of kind LIST_ANNOUNCE. The public methods forward actions to the fragment on
 * the current tab, found through currentFragment.
 */
package net.pelvonia.android.work.announce;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.viewpagerindicator.TabPageIndicator;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.article.ArticleTopRightMenu;
import net.pelvonia.android.work.article.MenuKind;

public class AnnounceMainPager extends FragmentActivity {
	AnnounceListFragmentPagerAdapter adapter;
	ViewPager viewPager;
	protected TabPageIndicator mIndicator;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_announce_main_pager);
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {finish();}
		});
		
         adapter = new AnnounceListFragmentPagerAdapter(getSupportFragmentManager(),this);

         viewPager = (ViewPager) findViewById(R.id.pager);
         viewPager.setAdapter(adapter);

         mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
         // The indicator is bound after setAdapter because TabPageIndicator reads the pager's
         // adapter for tab titles and rejects a pager without one.
         mIndicator.setViewPager(viewPager);
         
         ImageButton btnRight = (ImageButton)findViewById(R.id.right_btn);
         btnRight.setOnTouchListener(ToolHelper.TouchDark);
         btnRight.setOnClickListener(new View.OnClickListener()
         {

             @Override
             public void onClick(View v)
             {
                 ArticleTopRightMenu menuRight = new ArticleTopRightMenu(AnnounceMainPager.this, MenuKind.LIST_ANNOUNCE);
                 menuRight.showAsDropDown(btnRight);
             }

         });
	}
	
	/**
	 * Prefers the adapter's cached fragment for the current position. When that slot is null, for
	 * example after the FragmentManager restored the fragment without getItem, instantiateItem
	 * returns the existing fragment or creates one.
	 */
	private AnnounceListFragment currentFragment(){
		int position = viewPager.getCurrentItem();
		AnnounceListFragment alf = adapter.fragments[position];
		if (alf == null) {
			alf = (AnnounceListFragment) adapter.instantiateItem(viewPager, position);
		}
		return alf;
	}

	public void setAllReaded(){
		AnnounceListFragment alf = currentFragment();
		alf.setAllReaded();
	}

	public boolean getShowAllArticles(){
		AnnounceListFragment alf = currentFragment();
		// Reads the fragment's showAllArticles field directly rather than through a method.
		return alf.showAllArticles;
	}
	
	public void showMyFavorites(){
		AnnounceListFragment alf = currentFragment();
		alf.showMyFavorites();
	}
	public void showAllNews(){
		AnnounceListFragment alf = currentFragment();
		alf.showAllNews();
	}
}
