/*
 * Base adapter for article lists. It counts and returns rows from the list it was given, and it
 * holds the row view fields that subclasses fill in their getView.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 文章列表适配器的基类，子类负责生成每一行
 */
public abstract class ArticleListAdapter extends BaseAdapter {
	protected Context context;
	protected List<ArticleModel> articleList;

	public ArticleListAdapter(Context context, List<ArticleModel> articleList) {
		this.context = context;
		// The list is held by reference, so changes the caller makes appear after
		// notifyDataSetChanged.
		this.articleList = articleList;
	}

	@Override
	public int getCount() {
		return articleList.size();
	}

	@Override
	public Object getItem(int position) {
		return articleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever the list is reloaded.
		return position;
	}

	class ViewHolder {
		TextView title;
		TextView lastUser;
		TextView lastTime;
		ImageView newsBackground;
		TextView favoriteTextView;
	}
}
