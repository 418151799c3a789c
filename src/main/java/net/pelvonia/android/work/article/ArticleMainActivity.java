/*
 * Full-screen article list for one type. It delegates loading, marking read and row taps to an
 * ArticleList. The activity keeps only whether favorites or all articles are shown, and reloads in
 * that mode on every resume.
 */
package net.pelvonia.android.work.article;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.List;


/**
 * 文章列表界面，extra "type"：1 行业新闻（默认），2 学习资料
 */
public class ArticleMainActivity extends Activity {
	// 全部文章或只看我的收藏
	public boolean showAllArticles = true;
	protected ListView mActualListView;
	/**
	 * Same object as articleList.data, not a copy.
	 */
	protected List<ArticleModel> mListDate;
	private ArticleList articleList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_article_main);
		final int type = getIntent().getIntExtra("type", 1);
		((TextView) findViewById(R.id.tv_title)).setText(type == 2 ? "学习资料" : "行业新闻");

		ArticleTopRightMenu.setTitleButtons(this, type == 2 ? MenuKind.LIST_XXZL : MenuKind.LIST_HYXW);

		mActualListView = (ListView) findViewById(R.id.listview);
		articleList = new ArticleList(this, mActualListView, type);
		mListDate = articleList.data;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从详情返回时已读状态和收藏可能已变
		articleList.load(showAllArticles);
	}

	public void setAllReaded() {
		// Uses the current mode so the reload after marking read keeps the favorites filter.
		articleList.setAllReaded(showAllArticles);
	}

	public void showAllNews() {
		showAllArticles = true;
		articleList.load(true);
	}

	public void showMyFavorites() {
		showAllArticles = false;
		articleList.load(false);
	}
}
