/*
 * Shows colleagues built from the comma-separated ids in CurrentUser.getOverWorkApprovePersonIds()
 * and the local colleague database, filters them as the user types, and returns a colleague passed
 * to chooseColleague as the activity result. Loading and searching run on thread pools owned by
 * MainActivity. Each worker posts numbered messages to searchHandler, which makes every view
 * change on the main thread. mOrignalArrays keeps the full loaded list, while mDataArrays is the
 * list the adapter shows; each search or restore empties and refills it in place. Avatar downloads
 * write files into the app cache and report back with message 7.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.pelvonia.android.adapters.ListChooseColleagueApprovalPersonDataViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 选取审核人员
 * 
 * <br>
 * 注意：Activity需要动态传入的参数：<br>
 * 1.检查的人员编号列表：checkPerson；<br>
 * 2.回传的活动信息，选取的人员列表：chooseList；<br>
 * 
 */

public class ChooseApprovalPerson extends Activity {
	private static String TAG = "ChooseApprovalPerson"; // 设置tag
	private TextView mTitle; // 标题：可变换
	private ListView listColleagueInfo; // 员工信息列表
	private ConnectivityManager sockMan;
	protected ProgressDialog pd; // 进度条显示
	private EditText txtSearch; // 输入搜索

	/**
	 * Bound to the adapter by reference, so searches change its contents with clear and addAll
	 * rather than assigning a new list.
	 */
	private ArrayList<ColleagueListItem> mDataArrays; // 需要显示的数据数组
	/**
	 * Full list from the database load; searches and the empty-box restore read from it and never
	 * change it.
	 */
	private ArrayList<ColleagueListItem> mOrignalArrays; // 原始数据
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	/**
	 * Grows by one per chooseColleague call; the activity finishes right after, so a result
	 * normally carries one item.
	 */
	private ArrayList<ColleagueListItem> mChoosedColleague;

	private ListChooseColleagueApprovalPersonDataViewAdapter mAdapter; // 适配器
	/**
	 * Number shown in the title; set by the load loop and replaced by each search's match count.
	 */
	private int personTotleNum = 0; // 统计员工人数
	private String checkPerson; // 读取检查的人员编号列表
	/**
	 * Each avatar file path is this folder path plus the user id plus the head extension string.
	 */
	private String userHeadPicCache; // 应用头像缓存目录（应用目录内绝对路径）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list_approval_person);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.sockMan = ((ConnectivityManager) getApplicationContext()
				.getSystemService("connectivity"));
		this.userHeadPicCache = (ToolHelper
				.getAppCacheDirectoryPath(ChooseApprovalPerson.this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME);
		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();
		pd = new ProgressDialog(ChooseApprovalPerson.this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载人员数据，请稍候...");
		pd.setCancelable(false);
		// Shown before the worker starts; message 1 from initData dismisses it.
		pd.show();
		initView();
		// Loading queries the database, so it runs off the main thread; initView must run first
		// because message 1 uses listColleagueInfo and mTitle.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initData(false);
			}
		});
	}

	/**
	 * 初始化视图、控件
	 */
	private void initView() {
		listColleagueInfo = ((ListView) findViewById(R.id.listColleagueAppPersonInfo));
		mTitle = ((TextView) findViewById(R.id.tv_title));
		ImageButton btnSysConfig = (ImageButton) findViewById(R.id.btn_back);
		btnSysConfig.setOnTouchListener(ToolHelper.TouchDark);
		btnSysConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChooseApprovalPerson.this.finish();
			}
		});
		// 获取检查的人员编号
		Intent intent = getIntent();
		checkPerson = intent.getStringExtra("checkPerson");

		txtSearch = ((EditText) findViewById(R.id.et_search));
		// The cursor stays hidden until the box is touched (see the touch listener below) and is
		// hidden again in chooseColleague.
		txtSearch.setCursorVisible(false);
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// An empty box restores the full list. Restores and searches both go to the
				// single-thread pool, so successive keystrokes are handled one at a time, in order.
				if (txtSearch.getText().toString().equals("")) {
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							initData(true);
						}
					});
				} else {
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							searchData(txtSearch.getText().toString());
						}
					});
				}
			}

		});
		txtSearch.setOnTouchListener(new View.OnTouchListener() { // edittext 点击事件弹出系统键盘
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						txtSearch.setCursorVisible(true);
						// Returning false lets the EditText still handle the touch itself, so
						// focus and the keyboard work as usual.
						return false;
					}
				});
	}

	/**
	 * 初始化人员数据
	 * 
	 * @param isSearch
	 *            true：搜索触发；false：正常
	 */
	private void initData(boolean isSearch) {
		// Message 0 re-shows the progress dialog; the message 1 sent at the end dismisses it.
		this.searchHandler.sendEmptyMessage(0);
		Bundle data = new Bundle();
		data.putBoolean("isSearch", isSearch);
		ArrayList<ColleagueListItem> restored = null;
		int restoredNum = 0;
		if (!isSearch) {
			// 添加数据
			addDataForAdapter();
		} else {
			// A restore copies every original item and counts those in display mode 2; that count
			// becomes the title number.
			restored = new ArrayList<ColleagueListItem>();
			for (ColleagueListItem item : this.mOrignalArrays) {
				restored.add(item);
				if (item.getDisplayMode() == 2) { // 员工统计
					restoredNum++;
				}
			}
		}
		// For a normal load obj is null and arg1 is 0; the handler ignores both when isSearch is
		// false and uses the personTotleNum set by addDataForAdapter.
		Message message = this.searchHandler.obtainMessage();
		message.what = 1;
		message.obj = restored;
		message.arg1 = restoredNum;
		message.setData(data);
		message.sendToTarget();
	}

	/**
	 * 添加数据到适配器用户显示
	 */
	private void addDataForAdapter() {
		try {
			// Example: ids "12,34,56" with current user id "34" adds the colleagues 12 and 56, so
			// personTotleNum becomes 2. Each item goes into both lists so later searches can
			// filter against it.
			String[] approPerson = CurrentUser.getOverWorkApprovePersonIds()
					.split(",");
			for (String userId : approPerson) {
				if (userId.equals(CurrentUser.getUserId())) {
					continue;
				}
				ColleagueInfo colleagueInfo = DBManager.getInstance(
						ChooseApprovalPerson.this).queryColleagueByUserId(
						Integer.parseInt(userId));
				ColleagueListItem item = new ColleagueListItem();
				item.setDisplayMode(2);
				item.setUserId(String.valueOf(colleagueInfo.userId));
				item.setPhone(colleagueInfo.cellPhone);
				item.setUserLoginName(colleagueInfo.userLoginName);
				item.setLocalHeadFile(this.userHeadPicCache
						+ item.getUserId()
						+ this.getString(R.string.user_head_extension));
				item.setHeadCacheUrl(this.userHeadPicCache);
				item.setName(colleagueInfo.realName);
				item.setPost(colleagueInfo.post);
				item.setNotifyId(colleagueInfo.userId);
				mDataArrays.add(item);
				mOrignalArrays.add(item);
				personTotleNum++;
			}
			// This message has no bundle, so the handler reads isSearch as false and builds the
			// adapter; initData then sends a second message 1 that builds it again over the same
			// list.
			this.searchHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a non-numeric id or a missing colleague row, ends the loop
			// early. Items added before it stay in the list. Message 8 tells the user the load
			// failed; initData's later message 1 still shows the items added.
			this.searchHandler.sendEmptyMessage(8);
		}
	}

	/**
	 * 查询数据
	 * 
	 * @param searchKey
	 */
	private void searchData(String searchKey) {
		this.searchHandler.sendEmptyMessage(0);
		ArrayList<ColleagueListItem> found = new ArrayList<ColleagueListItem>();
		int foundNum = 0;
		// Only display mode 2 items can match. Name and phone use case-sensitive substring checks,
		// and the login name check is case-insensitive. Example: key "li" matches login "LiMing"
		// but not the name "Li Ming".
		for (ColleagueListItem item : this.mOrignalArrays) {
			if ((item.getDisplayMode() == 2)
					&& ((item.getName().contains(searchKey))
							|| (item.getUserLoginName().toLowerCase()
									.contains(searchKey.toLowerCase())) || (item
								.getPhone().contains(searchKey)))) {
				found.add(item);
				// foundNum always equals found.size(); the handler shows it in the title.
				foundNum++;
			}
		}
		this.mDataSearchGroupArrays.clear();
		Message message = this.searchHandler.obtainMessage();
		message.what = 1;
		message.obj = found;
		message.arg1 = foundNum;
		Bundle data = new Bundle();
		data.putBoolean("isSearch", true);
		message.setData(data);
		message.sendToTarget();
	}

	/**
	 * 根据组ID判断是否已经添加该组数据
	 * 
	 * @param items
	 * @param groupID
	 * @return true：已经添加； false：未添加
	 */
	private boolean isGroupAdded(ArrayList<ColleagueListItem> items, int groupID) {
		// Returns on the first match; an empty list gives false.
		for (ColleagueListItem item : items) {
			if (item.getGroupId() == groupID) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 下载头像
	 */
	private void downloadUserHeadPic(){
		// Queues one task per item on the fixed pool, iterating mDataArrays as it is at call time;
		// the display mode check runs inside each task.
		for(final ColleagueListItem colleague : mDataArrays){
			MainActivity.fixedThreadPool.execute(new Runnable() {
				public void run() {
					if(colleague.getDisplayMode() == 2){
						downloadUserHeadFromServer(colleague);
					}
				}
			});
			
		}
	}
	/**
	 * 下载头像文件
	 * 
	 * @param item
	 */
	private void downloadUserHeadFromServer(ColleagueListItem item) {
		FileOutputStream fos = null;
		InputStream is = null;
		boolean downloadResult = false;
		try {
			// The server path follows the same pattern as the local file: web root, avatar folder
			// string, user id, extension.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ this.getString(R.string.user_head_server_root)
					+ item.getUserId()
					+ this.getString(R.string.user_head_extension));
			is = url.openStream();
			File downloadFile = new File(item.getLocaHeadFile());
			// Opening the stream overwrites any cached file already stored for this user.
			fos = new FileOutputStream(downloadFile);
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			byte read[] = new byte[1024];
			int len = 0;
			while ((len = is.read(read)) != -1) {
				fos.write(read, 0, len);
			}
			is.close();
			fos.close();
			downloadResult = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// These closes also cover the failure paths; after a success both streams were already
			// closed above.
			DownloadHelper.safeClose(is);
			DownloadHelper.safeClose(fos);
		}
		// Any exception leaves downloadResult false, so no refresh message is sent for this user.
		if (!downloadResult) {
			return;
		}
		Message message = this.searchHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("userId", item.getUserId());
		message.setData(data);
		message.what = 7;
		message.sendToTarget();
	}

	public void chooseColleague(ColleagueListItem item) {
		txtSearch.setCursorVisible(false);
		mChoosedColleague.add(item);
		Intent intent = new Intent();
		// toArray yields Object[], which matches putExtra's Serializable overload, so the caller
		// reads chooseList as a Serializable.
		intent.putExtra("chooseList", mChoosedColleague.toArray());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Built as a field with the no-argument Handler constructor while the activity is created on
	 * the main thread, so every message, including those from pool threads, is handled there.
	 * Codes: 0 and 2 show the dialog, 1 shows data, 3 and 4 report failures and clear the
	 * department and colleague tables, 5 changes the dialog text, 7 refreshes one avatar, 8
	 * reports a load failure.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case 0:
				pd.show();
				break;
			case 1:
				boolean isSearch = msg.getData().getBoolean("isSearch");
				// A non-search load builds a new adapter over mDataArrays. A search replaces the
				// list contents and notifies the existing adapter, so a non-search message 1 must be handled before any
				// search result arrives.
				if (!isSearch) {
					mAdapter = new ListChooseColleagueApprovalPersonDataViewAdapter(
							ChooseApprovalPerson.this, mDataArrays,
							2);
					listColleagueInfo.setAdapter(mAdapter);
					listColleagueInfo.setCacheColorHint(0);
					// 是否第一次从服务器加载数据
					if(msg.getData().getBoolean("isFirstDownloadFromServer")){
						downloadUserHeadPic();
					}
				} else {
					if (msg.obj != null) {
						mDataArrays.clear();
						mDataArrays.addAll((ArrayList<ColleagueListItem>) msg.obj);
						personTotleNum = msg.arg1;
					}
					mAdapter.notifyDataSetChanged();
				}
				// Runs for both loads and searches, so the title always shows the latest count.
				mTitle.setText("可选审核人员（" + personTotleNum + "人）");
				pd.dismiss();
				break;
			case 2:
				pd.show();
				break;
			case 3:
				pd.dismiss();
				Toast.makeText(ChooseApprovalPerson.this, "网络连接不可用，请稍后再试",
						Toast.LENGTH_LONG).show();
				DBManager.getInstance(ChooseApprovalPerson.this)
						.clearDepartmentTable();
				DBManager.getInstance(ChooseApprovalPerson.this)
						.clearColleagueTable();
				break;
			case 4:
				pd.dismiss();
				Toast.makeText(ChooseApprovalPerson.this, "数据初始化失败",
						Toast.LENGTH_LONG).show();
				DBManager.getInstance(ChooseApprovalPerson.this)
						.clearDepartmentTable();
				DBManager.getInstance(ChooseApprovalPerson.this)
						.clearColleagueTable();
				break;
			case 5:
				pd.setMessage("正在更新人员数据，请稍候...");
				break;
			case 7: // adapter内部图片更新
				Bundle data = msg.getData();
				String userId = data.getString("userId");
				ColleagueListItem item = mAdapter.getItemByUserId(userId);
				if(item != null){
					// getChildAt takes an index among the visible rows, so the list position is
					// shifted by the first visible position. Example: an item at position 12 with
					// first visible position 10 gives child 2. An off-screen row gives null and is
					// skipped.
					View editChild = (View) listColleagueInfo
							.getChildAt(item.getListViewPosition() - listColleagueInfo.getFirstVisiblePosition());
					if(editChild != null){
						mAdapter.updateItemHead(editChild, item);
					}
				}
				break;
			case 8:
				Toast.makeText(ChooseApprovalPerson.this, "数据加载失败，请重试",
						Toast.LENGTH_LONG).show();
				pd.dismiss();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * 更新程序回收销毁资源
	 */
	@Override
	protected void onDestroy() {
		// Dismissing the dialog before super.onDestroy keeps its window from outliving the
		// activity.
		System.gc();
		if (this.pd != null)
			this.pd.dismiss();
		super.onDestroy();
	}
}
