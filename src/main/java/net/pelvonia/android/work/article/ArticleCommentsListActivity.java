/*
 * Shows a paged list of comments for the article named by the ArticleID intent extra, and lets the
 * user post a new comment. Every fetch or post creates an ArticleCommentsListDownTask, and its
 * onPostExecute applies the result to mListDate, the adapter and the paging fields. The pull
 * listeners, the task callback and getArticleParam all share currentPageIndex and canPullData. The
 * page index must therefore be set before a task is constructed, because both the JSON parameters
 * and loadsNextPage read it at that moment. A successful post sets RESULT_OK for the caller,
 * resets to page one and reloads.
 */
package net.pelvonia.android.work.article;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻评论
 */
public class ArticleCommentsListActivity extends Activity {
	private PullToRefreshListView lstData;
	/**
	 * The adapter is built on this same list instance, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<ArticleComment> mListDate;
	private ArticleCommentsListAdapter mAdapter;
	private ProgressDialog mainPd;
	private InputMethodManager imm;
	private EditText contentText;
	/**
	 * Holds whether the field was non-empty after the last edit, so the send button is only
	 * repainted when that state flips.
	 */
	private Boolean hasText;
	private Button sendButton;
	private TextView noComments;
	/**
	 * Total comment count from the last successful page load; it is also copied into the adapter's
	 * static field, which numbers the rows.
	 */
	private int commentCount;

	/**
	 * One-based page number sent as pageIndex; it is stepped back when a next-page load fails.
	 */
	private int currentPageIndex;
	/**
	 * Cleared once a page returns fewer than pageSize comments; while false, pull-up sends a
	 * handler message instead of fetching.
	 */
	private boolean canPullData = true;
	private final int pageSize = 10;

	private ListView mActualListView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_article_comments_list);
		init();
	}

	private void init() {
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		// Shown only during init; every task result dismisses it.
		mainPd.show();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		contentText = (EditText) findViewById(R.id.et_content);
		// The cursor stays hidden until the field is touched; the listener returns false, so the
		// EditText still handles the touch itself.
		contentText.setCursorVisible(false);
		contentText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				contentText.setCursorVisible(true);
				return false;
			}
		});
		hasText = false;
		noComments = (TextView) findViewById(R.id.tv_none);

		contentText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: typing the first character flips hasText from false to true and paints
				// the button green; deleting the last character paints it gray. sendButton is
				// assigned below, but this watcher only runs on later edits.
				if (contentText.getText().toString().equals("")) {
					if (hasText)
						sendButton.setBackgroundColor(Color.GRAY);
					hasText = false;
				} else {
					if (!hasText)
						sendButton.setBackgroundColor(Color.GREEN);
					hasText = true;
				}
			}
		});
		sendButton = (Button) findViewById(R.id.bt_send);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored, while whitespace-only text is still posted.
				if (!contentText.getText().toString().equals("")) {
					String param = getAddCommentParam();
					new ArticleCommentsListDownTask(
							ArticleCommentsListActivity.this, "AddComments",
							param);
				}
			}
		});

		lstData = (PullToRefreshListView) findViewById(R.id.listview);
		// The arguments (false, true) select only the pull-up end labels, not the pull-down ones.
		ILoadingLayout endLabels = lstData.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉查看更多记录...");
		endLabels.setRefreshingLabel("正在加载，请稍后...");
		endLabels.setReleaseLabel("放开加载更多...");

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArticleCommentsListActivity.this.finish();
			}
		});

		// BOTH enables pull-down, which reloads page one, and pull-up, which requests the next
		// page.
		lstData.setMode(Mode.BOTH);

		lstData.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (contentText.hasFocus()) {
					contentText.clearFocus();
					imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
				}
				currentPageIndex = 1;
				canPullData = true;
				String param = getArticleParam();
				new ArticleCommentsListDownTask(
						ArticleCommentsListActivity.this, "comments", param);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// When no more pages exist, the handler still calls onRefreshComplete; without it
				// the pull-up indicator would keep spinning.
				if (canPullData) {
					currentPageIndex++;
					String param = getArticleParam();
					new ArticleCommentsListDownTask(
							ArticleCommentsListActivity.this, "comments",
							param);
				} else {
					handler.sendEmptyMessage(1);
				}
			}

		});

		mActualListView = lstData.getRefreshableView();
		mListDate = new ArrayList<ArticleComment>();
		mAdapter = new ArticleCommentsListAdapter(this,
				R.layout.app_article_comments_item, mListDate);
		mActualListView.setAdapter(mAdapter);
		mActualListView.setCacheColorHint(0);

		// Initial load of page one.
		currentPageIndex = 1;
		canPullData = true;
		new ArticleCommentsListDownTask(this, "comments", getArticleParam());
	}

	class ArticleCommentsListDownTask extends ArticleDownTask {
		private final boolean loadsNextPage;

		public ArticleCommentsListDownTask(Context context, String type,
				String input) {
			super(context, type, input);
			// Evaluated once, at construction: it is true only for a "comments" request beyond
			// page one, such as a pull-up that raised the index from 1 to 2.
			loadsNextPage = "comments".equals(type) && currentPageIndex > 1;
		}

		/**
		 * Empty override: pull refreshes rely on the list's own indicator, and only the first load
		 * shows mainPd.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(ArticleResultSet result) {
			mainPd.dismiss();
			lstData.onRefreshComplete();
			// Rolls back the pull-up increment on a failure, so the next pull-up asks for the same
			// page again. Example: the index is 2 and the result code is -1, so the index returns
			// to 1 and the next pull-up requests page 2 again.
			if (loadsNextPage && currentPageIndex > 1
					&& (result.resultCode == -1 || result.resultCode == 0)) {
				currentPageIndex--;
			}
			switch (result.resultCode) {
			// 网络连接不可用
			case -1:
				Toast.makeText(ArticleCommentsListActivity.this, "网络连接不可用，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				break;
			// 服务器异常，操作失败
			case 0:
				Toast.makeText(ArticleCommentsListActivity.this, "服务器异常，操作失败！",
						Toast.LENGTH_SHORT).show();
				break;
			// 成功获取数据
			case 5:
				// Page one replaces the list; later pages are appended.
				if (currentPageIndex == 1) {
					mListDate.clear();
				}
				mListDate.addAll(result.commentList);
				mAdapter.notifyDataSetChanged();
				commentCount = result.commentCount;
				ArticleCommentsListAdapter.commentCount = commentCount;

				if (mAdapter.getCount() <= 0)
					noComments.setVisibility(View.VISIBLE);
				else
					noComments.setVisibility(View.GONE);
				ILoadingLayout endLabels = lstData.getLoadingLayoutProxy(
						false, true);
				// 当前页小于分页尺寸时
				if (result.commentList.size() == 0
						|| (result.commentList.size() < pageSize)) {
					endLabels.setLastUpdatedLabel("评论已全部加载");
					// 数据已全部加载。
					if (!canPullData || currentPageIndex > 1) {
						Toast.makeText(ArticleCommentsListActivity.this,
								"评论已全部加载", Toast.LENGTH_SHORT).show();
					}
					canPullData = false;
				} else {
					// getRefreshLabel reads the last list item, so it needs a non-empty list.
					if (mListDate.size() > 0) {
						endLabels.setLastUpdatedLabel(getRefreshLabel());
					}
				}
				break;
			case 6:
				// 评论发表成功
				Toast.makeText(ArticleCommentsListActivity.this, "评论发表成功",
						Toast.LENGTH_SHORT).show();
				imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
				contentText.clearFocus();
				contentText.setText("");
				// Resets paging and reloads page one so the new comment, the count and the row
				// numbers appear.
				currentPageIndex = 1;
				canPullData = true;
				setResult(RESULT_OK);
				new ArticleCommentsListDownTask(
						ArticleCommentsListActivity.this, "comments",
						getArticleParam());
				break;
			}
		}
	}

	/**
	 * Receives the message sent by onPullUpToRefresh when canPullData is false; msg.what is not
	 * checked.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				lstData.onRefreshComplete();
				Toast.makeText(ArticleCommentsListActivity.this, "评论已全部加载",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds the pull-up label from the addTime of the last loaded comment, using the minute
	 * formatter from ToolHelper. If parsing fails, it falls back to the current time.
	 */
	private String getRefreshLabel() {
		Date addDate = null;
		try {
			addDate = ToolHelper.minuteFormater.get().parse(
					mListDate.get(mListDate.size() - 1).addTime);
		} catch (ParseException e) {
			e.printStackTrace();
			addDate = null;
		}
		long refreshTime = addDate == null ? System.currentTimeMillis() : addDate
				.getTime();
		return "查看早于："
				+ DateUtils.formatDateTime(this, refreshTime,
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_SHOW_TIME) + "的评论";
	}

	/**
	 * Request body for one page of comments, using the current index; it returns an empty string
	 * if building the JSON throws.
	 */
	private String getArticleParam() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("pageIndex", currentPageIndex);
			obj.put("pageSize", pageSize);
			obj.put("ArticleID", getIntent().getStringExtra("ArticleID"));
			return obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Body for posting the current input text against the same ArticleID.
	 */
	private String getAddCommentParam() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("Comment", contentText.getText().toString());
			obj.put("ArticleID", getIntent().getStringExtra("ArticleID"));
			return obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
