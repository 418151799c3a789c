/*
 * Shows one article, either industry news or study material. It fires separate DetailTasks for the
 * body, the attachments and the read update. Each reply is told apart only by its resultCode in
 * the shared onPostExecute. The menu actions for favorites and for converting to study material go
 * through the same task with other kinds. The comment count is refreshed when the comments screen
 * returns RESULT_OK.
 */
package net.pelvonia.android.work.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情，extras "ArticleID" 和 "type"（1 行业新闻，2 学习资料）；打开即标为已读
 */
public class ArticleDetailActivity extends Activity {
	ArticleModel article;
	private String articleId;
	private int type;
	private TextView titleText, infoText, contentText, commentsText;
	private ListView attachListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_article_detail);
		articleId = getIntent().getStringExtra("ArticleID");
		// Without a "type" extra the article is treated as industry news.
		type = getIntent().getIntExtra("type", 1);

		ArticleTopRightMenu.setTitleButtons(this, type == 2 ? MenuKind.DETAIL_XXZL : MenuKind.DETAIL_DWYW);

		titleText = (TextView) findViewById(R.id.tv_title);
		infoText = (TextView) findViewById(R.id.tv_info);
		contentText = (TextView) findViewById(R.id.tv_content);
		commentsText = (TextView) findViewById(R.id.tv_comments);
		commentsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ArticleDetailActivity.this, ArticleCommentsListActivity.class);
				intent.putExtra("ArticleID", articleId);
				// Request code 1001 is the one onActivityResult checks to reload the comment
				// count.
				startActivityForResult(intent, 1001);
			}
		});
		attachListView = (ListView) findViewById(R.id.lv_attach);
		attachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArticleAttachItem item = (ArticleAttachItem) parent.getItemAtPosition(position);
				// Absolute links, matched without regard to case, are used as is. Relative ones
				// get the server web root, so "/upload/a.doc" becomes the root followed by
				// "/upload/a.doc".
				String url = item.vc_FileUrl.toLowerCase().contains("http://")
						|| item.vc_FileUrl.toLowerCase().contains("https://") ? item.vc_FileUrl
						: ConfigHelper.getServerWebRoot(ArticleDetailActivity.this) + item.vc_FileUrl;
				DownloadHelper.DownloadWebResource(ArticleDetailActivity.this, url, item.ID + "_" + item.vc_FileName, "附件下载");
			}
		});

		// The three tasks finish in any order; each result updates only its own views.
		new DetailTask("detail");
		new DetailTask("attach");
		new DetailTask("update");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			new DetailTask("detail"); // 评论数已变
		}
	}

	public void add2MyFavorite() {
		new DetailTask("Add2MyFavorite");
	}

	public void removeFromMyFavority() {
		new DetailTask("DeleteFromMyFavorite");
	}

	public void convertToLearningMaterials() {
		new DetailTask("ConvertToLearningMaterials");
	}

	private String getParam() {
		// For example, ArticleID "42" with type 1 gives {"ArticleID":"42","type":1}.
		JSONObject json = new JSONObject();
		try {
			json.put("ArticleID", articleId);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	class DetailTask extends ArticleDownTask {
		DetailTask(String kind) {
			super(ArticleDetailActivity.this, kind, getParam());
		}

		@Override
		protected void onPostExecute(ArticleResultSet result) {
			// Code -1 or 0 shows the network or server error. 1 fills the body and comment count,
			// 3 fills the attachments, 7 or -7 reports the conversion, and 8 or 9 records the
			// favorite state. Codes not listed are ignored.
			switch (result.resultCode) {
			case -1:
			case 0:
				ArticleList.showError(ArticleDetailActivity.this, result.resultCode);
				break;
			case 1:
				article = result.articleDetail;
				titleText.setText(article.title);
				infoText.setText("发布人：" + article.addUsername + "  " + article.updateTime);
				contentText.setText(Html.fromHtml(article.content == null ? "" : article.content));
				commentsText.setText("评论（" + result.commentCount + "）");
				break;
			case 3:
				attachListView.setAdapter(new ArticleAttachAdapter(ArticleDetailActivity.this,
						R.layout.app_attach_item, result.attachList));
				break;
			case 7:
				Toast.makeText(ArticleDetailActivity.this, "转换成功！", Toast.LENGTH_SHORT).show();
				break;
			case -7:
				Toast.makeText(ArticleDetailActivity.this, "转换失败，该文章已在学习资料中！", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				article.isAddToFavorites = true;
				Toast.makeText(ArticleDetailActivity.this, "收藏成功！", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				article.isAddToFavorites = false;
				Toast.makeText(ArticleDetailActivity.this, "已取消收藏！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
