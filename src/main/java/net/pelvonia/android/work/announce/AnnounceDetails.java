/*
 * Shows one announcement. DetailTask downloads its JSON in the background, fills the title,
 * publisher line and HTML body, and lists the attachments. For each attachment it marks whether a
 * local copy already exists. Tapping an attachment downloads it under the same "ID_fileName" name
 * that is used for that check. The favorite actions send getParam to the server through
 * FavoriteTask and flip the favorite flag on the announce field filled by DetailTask.
 */
package net.pelvonia.android.work.announce;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import net.pelvonia.android.adapters.ListAnnounceAttachItemViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.article.ArticleTopRightMenu;
import net.pelvonia.android.work.article.MenuKind;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知公告详情，extras "announceId" 和 "needUpdateRead"（为true时打开即标为已读）
 */
public class AnnounceDetails extends Activity {
	/**
	 * Stays null until DetailTask succeeds; FavoriteTask writes the favorite flag into it.
	 */
	public Announce announce;
	private String announceId;
	private TextView titleText, infoText, contentText;
	private ListView attachListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_announce_details);
		announceId = getIntent().getStringExtra("announceId");

		ArticleTopRightMenu.setTitleButtons(this, MenuKind.DETAIL_ANNOUNCE);
		titleText = (TextView) findViewById(R.id.tv_title);
		infoText = (TextView) findViewById(R.id.tv_info);
		contentText = (TextView) findViewById(R.id.tv_content);
		attachListView = (ListView) findViewById(R.id.lv_attach);
		attachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnnounceAttachItem item = (AnnounceAttachItem) parent.getItemAtPosition(position);
				// The saved name "ID_fileName" must match the local path built in
				// DetailTask.onPostExecute, or the attachment keeps showing as not downloaded.
				DownloadHelper.DownloadWebResource(AnnounceDetails.this,
						ConfigHelper.getServerWebRoot(AnnounceDetails.this) + item.vc_FileUrl,
						item.ID + "_" + item.vc_FileName, "附件下载");
			}
		});

		// needUpdateRead is sent as the NeedUpdateRead query value, so the server marks the item
		// read in the same request that loads it.
		new DetailTask(getIntent().getBooleanExtra("needUpdateRead", false)).execute();
	}

	private String getParam() {
		// JSONObject.quote escapes the id, so an id of abc gives {"AnnounceID":"abc"}, and a quote
		// inside the id cannot break the JSON.
		return "{\"AnnounceID\":" + JSONObject.quote(announceId) + "}";
	}

	public void add2MyFavorite() {
		new FavoriteTask("Add2MyFavorite");
	}

	public void removeFromMyFavority() {
		new FavoriteTask("DeleteFromMyFavorite");
	}

	class FavoriteTask extends AnnounceHttpTask {
		FavoriteTask(String kind) {
			super(AnnounceDetails.this, kind, getParam());
		}

		@Override
		protected void onPostExecute(ResultSet rs) {
			// Code 8 means added and code 9 means removed, as the toasts show; any other code
			// leaves the flag unchanged and shows the generic failure.
			if (rs.resultCode == 8 || rs.resultCode == 9) {
				announce.isAddToFavorites = rs.resultCode == 8;
				Toast.makeText(AnnounceDetails.this, rs.resultCode == 8 ? "收藏成功！" : "已取消收藏！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(AnnounceDetails.this, "操作失败，请稍后再试！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 下载公告内容和附件，需要时同时标为已读 */
	class DetailTask extends AsyncTask<Void, Void, JSONObject> {
		private final boolean needUpdateRead;

		DetailTask(boolean needUpdateRead) {
			this.needUpdateRead = needUpdateRead;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			InputStream is = null;
			try {
				String url = ConfigHelper.getServerWebRoot(AnnounceDetails.this)
						+ getString(R.string.server_download_announce_other_handler)
						+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
						+ "&uid=" + CurrentUser.getUserId()
						+ "&kind=AnnounceDetail&NeedUpdateRead=" + needUpdateRead
						+ "&AnnounceParam=" + URLEncoder.encode(getParam(), "UTF-8");
				is = new URL(url).openStream();
				// The "\A" delimiter makes the whole response one token. An empty body makes
				// next() throw, which the catch turns into null.
				JSONObject json = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
				// A false "Result" also gives null, so onPostExecute shows the same load-failure
				// toast as a network error.
				return json.getBoolean("Result") ? json : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on success and on every exception path, so the stream is closed before the
				// result is returned.
				DownloadHelper.safeClose(is);
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json == null) {
				Toast.makeText(AnnounceDetails.this, "公告加载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
				return;
			}
			announce = new Announce(json.optJSONObject("Announce"));
			titleText.setText(announce.vc_Title);
			infoText.setText("发布人：" + announce.AddUserName + "  " + announce.dt_AddTime);
			// The body is HTML and is rendered with Html.fromHtml; a null body becomes an empty
			// string.
			contentText.setText(Html.fromHtml(announce.vc_Info == null ? "" : announce.vc_Info));

			ArrayList<AnnounceAttachItem> attachList = new ArrayList<AnnounceAttachItem>();
			JSONArray array = json.optJSONArray("AttachList");
			// Attachments are looked up in the app cache's Download folder. For example, ID 12 and
			// name a.doc give ".../Download/12_a.doc".
			String folder = ToolHelper.getAppCacheDirectoryPath(AnnounceDetails.this) + "/Download/";
			// A missing "AttachList" leaves the list empty, and the adapter then shows no rows.
			for (int i = 0; array != null && i < array.length(); i++) {
				AnnounceAttachItem item = new AnnounceAttachItem(array.optJSONObject(i));
				item.localFileUrl = folder + item.ID + "_" + item.vc_FileName;
				item.downloadState = new File(item.localFileUrl).exists() ? "已下载" : "未下载";
				attachList.add(item);
			}
			attachListView.setAdapter(new ListAnnounceAttachItemViewAdapter(AnnounceDetails.this,
					R.layout.app_attach_item, attachList));
		}
	}
}
