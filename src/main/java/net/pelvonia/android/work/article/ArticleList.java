/*
 * Drives one article list of a given kind, 1 for news or 2 for study material. It binds a ListView
 * to the shared data list and loads either all articles or only favorites from the server. It also
 * marks everything read and then reloads, and opens ArticleDetailActivity with the article id and
 * kind when a row is tapped. Errors from any request go through showError, which
 * ArticleDetailActivity also uses.
 */
package net.pelvonia.android.work.article;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一种文章的列表（1：行业新闻，2：学习资料）：全部或我的收藏、全部标为已读、点击查看详情。
 * ArticleMainActivity和ArticleMainPager的每一页各用一个
 */
class ArticleList {
	/**
	 * Package-visible so the owning screen can hold the same list; the adapter reads it directly.
	 */
	final List<ArticleModel> data = new ArrayList<ArticleModel>();
	private final Activity activity;
	private final int kind;
	private final ArticleNewsListAdapter adapter;

	ArticleList(final Activity activity, ListView listView, final int kind) {
		this.activity = activity;
		this.kind = kind;
		adapter = new ArticleNewsListAdapter(activity, data);
		listView.setAdapter(adapter);
		// Scroll events go to the activity only if it implements the listener.
		if (activity instanceof AbsListView.OnScrollListener) {
			listView.setOnScrollListener((AbsListView.OnScrollListener) activity);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, ArticleDetailActivity.class);
				intent.putExtra("ArticleID", data.get(position).ID);
				intent.putExtra("type", kind);
				activity.startActivity(intent);
			}
		});
	}

	private String getParam() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", kind);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// For kind 2 this gives {"type":2}.
		return json.toString();
	}

	/** 加载全部文章或只加载我的收藏 */
	void load(boolean showAllArticles) {
		new ArticleDownTask(activity, showAllArticles ? "list" : "MyFavoritesList", getParam()) {
			@Override
			protected void onPostExecute(ArticleResultSet result) {
				// Either 1 or 10 counts as success; the old rows are cleared before the new ones
				// are added.
				if (result.resultCode == 1 || result.resultCode == 10) {
					data.clear();
					data.addAll(result.articleList);
					adapter.notifyDataSetChanged();
				} else {
					showError(activity, result.resultCode);
				}
			}
		};
	}

	void setAllReaded(final boolean showAllArticles) {
		new ArticleDownTask(activity, "AllReadState", getParam()) {
			@Override
			protected void onPostExecute(ArticleResultSet result) {
				if (result.resultCode == 4) {
					// After marking all read, the list reloads in the mode the caller passed, so
					// favorites stay filtered.
					load(showAllArticles);
				} else {
					showError(activity, result.resultCode);
				}
			}
		};
	}

	static void showError(Activity activity, int resultCode) {
		// Code -1 shows the no-network message; every other code shows the server-failure message.
		Toast.makeText(activity, resultCode == -1 ? "网络连接不可用，请稍后再试！" : "服务器异常，操作失败！",
				Toast.LENGTH_SHORT).show();
	}
}
