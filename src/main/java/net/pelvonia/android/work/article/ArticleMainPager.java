/*
 * Two-tab pager of article lists, with tab 1 for news and tab 2 for study material. Each tab is an
 * ArticleListFragment with its own ArticleList and mode. The adapter records the live fragment for
 * each tab, and the menu actions apply to the tab in selectedItem. selectedItem follows page
 * changes and survives recreation through saved state.
 */
package net.pelvonia.android.work.article;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.viewpagerindicator.TabPageIndicator;

import gov.melvono.dx.oa.demo.R;

import java.util.List;


/**
 * 行业新闻和学习资料两页的文章列表
 */
public class ArticleMainPager extends FragmentActivity {
	protected ArticlePagerAdapter adapter;
	/**
	 * Index into adapter.fragments; updated on every page change and restored in onCreate.
	 */
	protected int selectedItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_article_main_pager);
		if (savedInstanceState != null) {
			selectedItem = savedInstanceState.getInt("selectedItem", 0);
		}

		adapter = new ArticlePagerAdapter(getSupportFragmentManager());
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		// The listener is set on the indicator because the indicator is the one attached to the
		// pager; it passes page changes on.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectedItem = position;
			}
		});
		// 两页的菜单相同
		ArticleTopRightMenu.setTitleButtons(this, MenuKind.LIST_HYXW);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedItem", selectedItem);
	}

	public boolean getShowAllArticles() {
		// Assumes the selected tab's fragment was already created; otherwise the array slot is
		// still null.
		return adapter.fragments[selectedItem].showAllArticles;
	}

	public void setAllReaded() {
		ArticleListFragment f = adapter.fragments[selectedItem];
		f.articleList.setAllReaded(f.showAllArticles);
	}

	public void showAllNews() {
		ArticleListFragment f = adapter.fragments[selectedItem];
		f.showAllArticles = true;
		f.articleList.load(true);
	}

	public void showMyFavorites() {
		ArticleListFragment f = adapter.fragments[selectedItem];
		f.showAllArticles = false;
		f.articleList.load(false);
	}

	static class ArticlePagerAdapter extends FragmentPagerAdapter {
		private static final String[] TABNAME = {"行业新闻", "学习资料"};
		/**
		 * Filled by getItem and instantiateItem with the live instance for each tab.
		 */
		ArticleListFragment[] fragments = new ArticleListFragment[TABNAME.length];

		ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ArticleListFragment fragment = new ArticleListFragment();
			Bundle args = new Bundle();
			// Position 0 gives kind 1 (news) and position 1 gives kind 2 (study material).
			args.putInt("kind", position + 1);
			fragment.setArguments(args);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation FragmentPagerAdapter reuses fragments restored by the
			// FragmentManager without calling getItem. Recording the result here keeps the array
			// pointing at the instances on screen.
			ArticleListFragment fragment = (ArticleListFragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			return TABNAME.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TABNAME[position];
		}
	}

	public static class ArticleListFragment extends Fragment {
		boolean showAllArticles = true;
		int kind;
		ListView mActualListView;
		List<ArticleModel> mListDate;
		ArticleList articleList;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Must run before onResume, which uses the ArticleList created here.
			kind = getArguments().getInt("kind");
			mActualListView = (ListView) inflater.inflate(R.layout.app_article_list, container, false);
			articleList = new ArticleList(getActivity(), mActualListView, kind);
			mListDate = articleList.data;
			return mActualListView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reloads in the tab's own mode each time it resumes.
			articleList.load(showAllArticles);
		}
	}
}
