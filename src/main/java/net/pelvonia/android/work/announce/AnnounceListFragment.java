/*
 * Shows one tab of announcements; the "page" argument picks which list the server returns. The
 * list is reloaded on every resume, so changes made in AnnounceDetails show up when the user comes
 * back. Tapping a row opens AnnounceDetails and asks it to mark the item read only if the row is
 * not BLACK. The owning screen switches between the page and the favorites, or marks everything
 * read, through the public methods.
 */
package net.pelvonia.android.work.announce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.adapters.ListAnnounceDataItemViewAdapter;

/**
 * 通知公告的一页，参数 "page"：0 全部，1 未读，2 我的收藏
 */
public class AnnounceListFragment extends Fragment {
	// 本页内容或只看我的收藏
	boolean showAllArticles = true;
	private int page;
	/**
	 * Shared with the adapter by reference; the loaders refill it in place and then notify the
	 * adapter.
	 */
	private List<AnnounceListItem> listData = new ArrayList<AnnounceListItem>();
	private ListAnnounceDataItemViewAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment must be created with a "page" argument; without one getInt returns 0.
		page = getArguments().getInt("page");
		ListView listView = (ListView) inflater.inflate(R.layout.menu3_announce_list, container, false);
		adapter = new ListAnnounceDataItemViewAdapter(getActivity(), R.layout.menu3_announce_list_item, listData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnnounceListItem item = listData.get(position);
				Intent intent = new Intent(getActivity(), AnnounceDetails.class);
				intent.putExtra("announceId", item.id);
				// A color other than BLACK is treated as unread, so only those rows ask the
				// details screen to mark them read.
				intent.putExtra("needUpdateRead", !item.color.equalsIgnoreCase("BLACK"));
				startActivity(intent);
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从详情返回时已读状态和收藏可能已变
		load();
	}

	private void load() {
		// The request kind is always "MyFavoritesList"; the mode picks the page. In favorites mode
		// page 2 is sent whatever tab this is.
		new AnnounceHttpTask(getActivity(), "MyFavoritesList", "", showAllArticles ? page : 2) {
			@Override
			protected void onPostExecute(ResultSet rs) {
				// Code 10 is success; the list is replaced, not appended to.
				if (rs.resultCode == 10) {
					listData.clear();
					listData.addAll(rs.lstData);
					adapter.notifyDataSetChanged();
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), "通知公告加载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	public void setAllReaded() {
		new AnnounceHttpTask(getActivity(), "AllReadState", "", page) {
			@Override
			protected void onPostExecute(ResultSet rs) {
				// Code 4 means all were marked read; the list is reloaded so the read colors
				// update.
				if (rs.resultCode == 4) {
					load();
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), "操作失败，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	public void showAllNews() {
		showAllArticles = true;
		load();
	}

	public void showMyFavorites() {
		showAllArticles = false;
		load();
	}
}
