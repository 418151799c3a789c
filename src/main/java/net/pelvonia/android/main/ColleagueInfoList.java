/*
 * Shows the company address book as one flat list of department headers and their people. The list
 * is built from the local database, after a first download from the server when no departments are
 * stored. Pool threads query, download and filter, while searchHandler on the main thread drives
 * the progress dialog, adapter, title and row refreshes by message code, and postGroupHander
 * finishes group creation. mOrignalArrays keeps every built row and mDataArrays holds what the
 * list shows. Depending on intent extras, confirming opens a chat with one person, creates a
 * custom group on the server and opens its chat, or returns the ticked rows to the caller.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListChooseColleagueViewAdapter;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * Rows use displayMode 1 for headers, 2 for people, and 0 for the extra public, department and
 * custom-group targets added in single-choose mode. A header's userId and its children's parentId
 * hold the same string, which is how every grouping loop below pairs them.
 */
public class ColleagueInfoList extends Activity {

	private static String TAG = "ColleagueInfoList";
	private ListView listColleagueInfo;

	/**
	 * Rows the adapter is bound to. The list is only cleared and refilled in place, never
	 * reassigned, so the adapter created by message 1 keeps seeing the current contents.
	 */
	private ArrayList<ColleagueListItem> mDataArrays;
	/**
	 * Every row built by addDataForAdapter, in display order. Search, the empty-text restore,
	 * select-all and the all-ticked test read from this list, so they are not limited to the
	 * filtered view.
	 */
	private ArrayList<ColleagueListItem> mOrignalArrays;
	/**
	 * Scratch list of headers already emitted during one searchData pass; it is cleared at the end
	 * of each pass.
	 */
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	/**
	 * Person rows the user has ticked, in tick order; its size sets the OK button label and
	 * decides which confirm branch runs.
	 */
	private ArrayList<ColleagueListItem> mChoosedColleague;
	private ListChooseColleagueViewAdapter mAdapter;
	/**
	 * One spinner dialog is reused for both loading and group creation; only its message text
	 * changes between uses.
	 */
	protected ProgressDialog pd;
	private ConnectivityManager sockMan;
	private EditText txtSearch;
	private TextView mTitle;
	private Button btnOk;

	/**
	 * Local folder for head pictures; each person's file path is this prefix plus the userId plus
	 * the head extension resource.
	 */
	private String userHeadPicCache;
	/**
	 * Person count shown in the title. It is incremented for each person row while building, and
	 * overwritten by applyData with the count of matching people.
	 */
	private int personTotleNum = 0;

	/**
	 * Set from the chooseMore extra; when true, confirming returns the ticked rows as the activity
	 * result instead of opening a chat or creating a group.
	 */
	private boolean isChooseMore = false;
	/**
	 * Custom group looked up by the chooseMoreGourpId notify id; when non-null, people are loaded
	 * through the choose-more query with this group's id.
	 */
	private CustomGroupInfo chooseMoreGroup = null;
	private String showTitle = "";

	/**
	 * Single-choose mode hides the OK button and binds the adapter in mode 3 instead of 0.
	 * Together with singleContainCommon it also adds the extra target rows at the top.
	 */
	private boolean isSingleChoose;
	private boolean singleContainCommon;
	/**
	 * Result intent for single-choose mode, created in initView; chooseResendColleague adds the
	 * chosen row to it, so it exists only when isSingleChoose was set.
	 */
	private Intent resendRes;

	/**
	 * Name typed in the group name dialog; postGroupHander reuses it when it opens the chat and
	 * broadcasts the new group.
	 */
	private String groupName;
	/**
	 * Filled from the server reply by postNewCustomGroupToServer, then read by
	 * createNewCustomGroup and postGroupHander, so these fields hold meaningful values only after
	 * a successful post.
	 */
	private String newGroupId;
	private String newGroupCreateTime;
	private int newGroupNotifyId;
	/**
	 * Raw chooseMoreGourpId extra; it is parsed as an int only when chooseMore is set and the
	 * string is not empty.
	 */
	private String currentChooseMoreGroupId;

	/**
	 * The lists and the dialog are created before initView, because initView's listeners and both
	 * handlers use them. The data then loads on a pool thread, and results reach the screen only
	 * through searchHandler messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list);
		// 点击搜索时候，不要出现键盘弹出
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Kept for the network checks in onActivityResult and getGroupInfoFromServer.
		sockMan = (ConnectivityManager) this.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;

		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在获取数据，请稍候...");
		// Not cancelable, so the dialog stays up until a handler message dismisses it.
		pd.setCancelable(false);

		initView();

		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initData(false);
			}
		});
	}

	/**
	 * Reads the intent extras that select the mode, then wires the back button, the OK button and
	 * the search box. The mode flags are set here, before initData runs and before any handler
	 * message reads them.
	 */
	private void initView() {
		listColleagueInfo = (ListView) this.findViewById(R.id.listColleagueInfo);
		mTitle = (TextView) this.findViewById(R.id.tv_title);
		// 返回按钮
		ImageButton goBackButton = (ImageButton) this.findViewById(R.id.btn_back);
		goBackButton.setOnTouchListener(ToolHelper.TouchDark);
		goBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ColleagueInfoList.this.finish();
			}
		});

		// Callers that set chooseMore must also pass chooseMoreGourpId as an integer string; an
		// empty string means no group filter.
		isChooseMore = this.getIntent().getBooleanExtra("chooseMore", false);
		currentChooseMoreGroupId = this.getIntent().getStringExtra("chooseMoreGourpId");

		isSingleChoose = this.getIntent().getBooleanExtra("isSingleChoose", false);
		singleContainCommon = this.getIntent().getBooleanExtra("singleContainCommon", true);
		showTitle = this.getIntent().getStringExtra("showTitle");
		if (showTitle == null)
			showTitle = "";
		if (isSingleChoose) {
			resendRes = new Intent();
			// With singleContainCommon, the message passed in as resendEntity is copied into the
			// result, so the caller gets it back together with the chosen target.
			if (singleContainCommon) {
				ChatMsgEntity resendEntity = (ChatMsgEntity) this.getIntent()
						.getSerializableExtra("resendEntity");
				Bundle data = new Bundle();
				data.putSerializable("resendEntity", resendEntity);
				resendRes.putExtras(data);
			}
		}

		if (isChooseMore && !this.currentChooseMoreGroupId.equals("")) {
			chooseMoreGroup = DBManager.getInstance(this)
					.queryCustomGroupByNotifyId(
							Integer.parseInt(this.currentChooseMoreGroupId));
		}

		btnOk = (Button) this.findViewById(R.id.btn_ok);
		// Confirm branches: with nothing ticked, a toast is shown. Without chooseMore, one person
		// opens a chat directly and more than one asks for a group name through request 1001. With
		// chooseMore, the ticked rows are returned.
		if (!isSingleChoose) {
			btnOk.setOnTouchListener(ToolHelper.TouchDark);

			btnOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					txtSearch.setCursorVisible(false);
					if (mChoosedColleague.size() == 0) {
						Toast.makeText(ColleagueInfoList.this, "请至少选择一个人",
								Toast.LENGTH_LONG).show();
					} else {
						if (!isChooseMore) {
							// For one person, the static CurrentChatToUser is filled before
							// ChatMainActivity starts. The head URL is web root + head folder
							// resource + userId + extension.
							if (mChoosedColleague.size() == 1) {
								ColleagueListItem selectPerson = mChoosedColleague.get(0);
								CurrentChatToUser.setUserId(selectPerson.getUserId());
								CurrentChatToUser.setUserRealName(selectPerson.getName());
								CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(ColleagueInfoList.this)
												+ ColleagueInfoList.this.getString(R.string.user_head_server_root)
												+ selectPerson.getUserId()
												+ ColleagueInfoList.this.getString(R.string.user_head_extension));
								CurrentChatToUser.setLocalHeadFile(selectPerson.getLocaHeadFile());
								CurrentChatToUser.setNotifyId(selectPerson.getNotifyId());

								// 删除Notification通知
								NotificationManager notMarg = (NotificationManager) ColleagueInfoList.this
										.getSystemService(Service.NOTIFICATION_SERVICE);
								// Clears any pending notification for this person; for people rows
								// the notify id is the userId.
								notMarg.cancel(selectPerson.getNotifyId());

								Intent intent = new Intent(
										ColleagueInfoList.this,
										ChatMainActivity.class);
								ColleagueInfoList.this.startActivity(intent);
								ColleagueInfoList.this.finish();
							} else {
								// The name dialog's answer comes back in onActivityResult under
								// request code 1001.
								Intent dialogIntent = new Intent(
										ColleagueInfoList.this,
										InputCustomGroupNameDialog.class);
								ColleagueInfoList.this.startActivityForResult(
										dialogIntent, 1001);
							}
						} else {
							Intent result = new Intent();
							// toArray gives an Object array, which is Serializable, so the caller
							// receives an array rather than the list.
							result.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
							ColleagueInfoList.this.setResult(RESULT_OK, result);
							ColleagueInfoList.this.finish();
						}
					}
				}
			});
		} else {
			// In single-choose mode the result is delivered by chooseResendColleague, which
			// finishes the activity at once, so there is no confirm step.
			btnOk.setVisibility(View.GONE);
		}

		txtSearch = (EditText) this.findViewById(R.id.et_search);
		txtSearch.setCursorVisible(false);
		// Each edit queues one task on the single-thread pool, so searches run one at a time in
		// edit order. Empty text restores the full list from mOrignalArrays instead of searching.
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (txtSearch.getText().toString().equals("")) {
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							initData(true);
						}
					});
				} else {
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							// The text is read when the task runs, not when it was queued, so a
							// queued search uses the latest text.
							searchData(txtSearch.getText().toString());
						}
					});
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// The cursor appears only after the box is touched; returning false lets the EditText
		// still handle the touch as usual.
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				txtSearch.setCursorVisible(true);
				return false;
			}
		});
	}

	/**
	 * Handles only the group name dialog (request 1001 with RESULT_OK); a cancelled dialog leaves
	 * the selection as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			// 获取群组名称
			groupName = data.getStringExtra("groupName");

			// The network counts as available only when it is connected and its lowercased type
			// name is wifi, mobile or cellular. Anything else shows the toast and returns before
			// the dialog is shown.
			boolean isNetworkAvailable = true;
			NetworkInfo info = sockMan.getActiveNetworkInfo();
			if (info == null) {
				Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试",	Toast.LENGTH_LONG).show();
				isNetworkAvailable = false;
			} else {
				String strNetworkType = info.getTypeName();
				if (info.isConnected()
						&& (strNetworkType.toLowerCase().equals("wifi")
						|| strNetworkType.toLowerCase().equals("mobile")
						|| strNetworkType.toLowerCase().equals("cellular"))) {
					isNetworkAvailable = true;
				} else {
					isNetworkAvailable = false;
					Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
				}
			}

			if (isNetworkAvailable == false) {
				return;
			}

			pd.setMessage("正在创建新的群组，请稍候...");
			pd.show();
			// The post and the local insert run on a pool thread, and createNewCustomGroup runs
			// only after the server returned true. A failure ends in postGroupHander message 0 and
			// a success in message 1; both dismiss the dialog.
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					boolean result = postNewCustomGroupToServer(groupName);
					if (result) {
						createNewCustomGroup(groupName);
					}
				}
			});
		}
	}

	/**
	 * Runs on a worker thread. With isSearch false it loads the tree from the database, first
	 * downloading departments and then colleagues when no departments are stored. With isSearch
	 * true it restores mOrignalArrays into the view. It ends with message 1 carrying isSearch and
	 * isFirstDownloadFromServer, except when the department step fails, in which case message 3 or
	 * 4 has already dismissed the dialog and no list is bound.
	 */
	private void initData(boolean isSearch) {
		// Message 0 shows the dialog; the worker reaches the UI only through this handler.
		searchHandler.sendEmptyMessage(0);

		Bundle res = new Bundle();
		res.putBoolean("isSearch", isSearch);

		if (!isSearch) {
			ArrayList<DepartmentInfo> lstTreeNodes = DBManager.getInstance(
					this).queryCompanyDepartment(false);
			// An empty department table is the signal for a first download; message 2 shows the
			// dialog again while the download runs.
			if (lstTreeNodes.size() == 0) {
				// 从服务器获取数据
				searchHandler.sendEmptyMessage(2);
				boolean isDownload = getGroupInfoFromServer();
				if (!isDownload)
					return;
				// 首先清空联系人数据表
				DBManager.getInstance(this).clearColleagueTable();
				boolean isFirstDownloadFromServer = downloadColleagueData();
				res.putBoolean("isFirstDownloadFromServer",	isFirstDownloadFromServer);
				// Rows are built only after a successful colleague download. On failure, message 4
				// has cleared both tables, and message 1 still binds an empty list without
				// starting head downloads.
				if (isFirstDownloadFromServer) {
					lstTreeNodes = DBManager.getInstance(this).queryCompanyDepartment(false);
					this.addDataForAdapter(lstTreeNodes);
				}
			} else {
				this.addDataForAdapter(lstTreeNodes);
				res.putBoolean("isFirstDownloadFromServer", false);
			}
		} else {
			// Copies every stored row back and counts the people (mode 2) for the title; applyData
			// swaps them into mDataArrays on the main thread. Example: 3 headers and 40 people
			// give 43 rows and a total of 40.
			ArrayList<ColleagueListItem> items = new ArrayList<ColleagueListItem>();
			int total = 0;
			for (ColleagueListItem temp : mOrignalArrays) {
				items.add(temp);
				if (temp.getDisplayMode() == 2) {
					total++;
				}
			}
			applyData(items, total);
		}

		// Sent after applyData's post from this same thread, so the handler replaces mDataArrays
		// before message 1 refreshes the adapter.
		Message mes = searchHandler.obtainMessage();
		mes.what = 1;
		mes.setData(res);
		mes.sendToTarget();
	}

	/**
	 * Appends rows to both lists in display order, from the worker thread, before message 1
	 * creates the adapter. In single-choose mode with singleContainCommon it first adds target
	 * sections: public message (unless getIsYnUFEOA), the user's department, and the user's custom
	 * groups. After that, each department gets a header with its member count, then its people,
	 * then its subdepartments through populateSubGroup.
	 */
	private void addDataForAdapter(ArrayList<DepartmentInfo> lstTreeNodes) {
		if (isSingleChoose) {
			if (singleContainCommon) {
				// 添加公共系统信息
				if (!ConfigHelper.getIsYnUFEOA(ColleagueInfoList.this)) {
					ColleagueListItem publicMessGroup = new ColleagueListItem();
					publicMessGroup.setDisplayMode(1);
					// The public-message header and its single entry share app_public_message_id
					// as userId and parentId, which pairs them like any header and child. The
					// resource must parse as an int, because it is also used as the group id and
					// the notify id.
					publicMessGroup.setGroupId(Integer.parseInt(getString(R.string.app_public_message_id)));
					publicMessGroup.setUserId(this.getString(R.string.app_public_message_id));
					publicMessGroup.setGroupName("系统（选择发送公共消息）");
					mDataArrays.add(publicMessGroup);
					mOrignalArrays.add(publicMessGroup);

					ColleagueListItem publicMessage = new ColleagueListItem();
					publicMessage.setDisplayMode(0);
					publicMessage.setUserId(this.getString(R.string.app_public_message_id));
					publicMessage.setParentId(this.getString(R.string.app_public_message_id));
					publicMessage.setName(this.getString(R.string.app_public_message_name));
					publicMessage.setNotifyId(Integer.parseInt(getString(R.string.app_public_message_id)));
					mDataArrays.add(publicMessage);
					mOrignalArrays.add(publicMessage);
				}

				// 添加自己所在部门消息
				int countInDep = DBManager.getInstance(this).queryColleagueCountByGroupId(CurrentUser.getUserDepId());
				// The department section appears only when the user's department has at least two
				// colleagues in the table. Its entry uses the department's notify id as userId and
				// notify id, under the hamletDepartment header.
				if (countInDep > 1) {
					ColleagueListItem myDepartment = new ColleagueListItem();
					myDepartment.setDisplayMode(1);
					myDepartment.setUserId("hamletDepartment");
					myDepartment.setGroupName("部门（选择发送所在部门消息）");
					mDataArrays.add(myDepartment);
					mOrignalArrays.add(myDepartment);

					ColleagueListItem myDepartmentInfo = new ColleagueListItem();
					myDepartmentInfo.setDisplayMode(0);
					DepartmentInfo myDepart = DBManager.getInstance(this).queryDepartmentByGroupId(CurrentUser.getUserDepId());
					myDepartmentInfo.setUserId(String.valueOf(myDepart.notifyId));
					myDepartmentInfo.setParentId("hamletDepartment");
					myDepartmentInfo.setName(myDepart.groupName);
					myDepartmentInfo.setNotifyId(myDepart.notifyId);
					mDataArrays.add(myDepartmentInfo);
					mOrignalArrays.add(myDepartmentInfo);
				}

				// 添加自己所在群组消息
				ArrayList<CustomGroupInfo> myGroup = DBManager.getInstance(this).queryMyCustomGroup();
				if (myGroup.size() > 0) {
					ColleagueListItem myGroupInfo = new ColleagueListItem();
					myGroupInfo.setDisplayMode(1);
					myGroupInfo.setUserId("hamletCustomGroup");
					myGroupInfo.setGroupName("我的群组（选择发送群组消息）");
					mDataArrays.add(myGroupInfo);
					mOrignalArrays.add(myGroupInfo);

					// One mode-0 row per custom group, keyed by the group's notify id under the
					// hamletCustomGroup header; the manager name goes into createGroupUser.
					for (CustomGroupInfo group : myGroup) {
						ColleagueListItem groupInfo = new ColleagueListItem();
						groupInfo.setDisplayMode(0);
						groupInfo.setUserId(String.valueOf(group.notifyId));
						groupInfo.setParentId("hamletCustomGroup");
						groupInfo.setName(group.groupName);
						groupInfo.setCreateGroupUser(group.managerUserName);
						groupInfo.setNotifyId(group.notifyId);
						mDataArrays.add(groupInfo);
						mOrignalArrays.add(groupInfo);
					}
				}
			}
		}

		for (DepartmentInfo temp : lstTreeNodes) {
			ArrayList<ColleagueInfo> lstNodes = null;

			// With a choose-more group, the choose-more query is used instead, passing both the
			// department id and the custom group id.
			if (chooseMoreGroup == null) {
				lstNodes = DBManager.getInstance(this).queryColleagueByGroupId(temp.groupId);
			} else {
				lstNodes = DBManager.getInstance(this).queryColleagueByGroupIdForChooseMore(temp.groupId, chooseMoreGroup.groupId);
			}

			// A department with no people gets no header but is still descended into, so an empty
			// parent can sit above filled subdepartments. The header text is the full name plus
			// the count; for example, a department of 5 ends with （共5人）.
			if (lstNodes.size() > 0) {
				ColleagueListItem groupItem = new ColleagueListItem();
				groupItem.setDisplayMode(1);
				groupItem.setGroupId(temp.groupId);
				groupItem.setIsShow(true);
				groupItem.setUserId(String.valueOf(temp.groupId));
				groupItem.setGroupName(temp.groupFullName + "（共" + lstNodes.size() + "人）");
				mDataArrays.add(groupItem);
				mOrignalArrays.add(groupItem);
			}

			for (ColleagueInfo tempNode : lstNodes) {
				ColleagueListItem item = new ColleagueListItem();
				item.setDisplayMode(2);
				item.setGroupName(temp.groupFullName);
				item.setGroupId(temp.groupId);
				item.setIsShow(true);
				item.setParentId(String.valueOf(temp.groupId));
				item.setUserId(String.valueOf(tempNode.userId));
				item.setMapUserId(tempNode.mapUserId);
				item.setPhone(tempNode.cellPhone);
				item.setUserLoginName(tempNode.userLoginName);
				// Head file path example: for userId 37, the path is the cache folder + "37" + the
				// extension; downloadUserHeadFromServer writes to this path.
				item.setLocalHeadFile(userHeadPicCache + item.getUserId() + this.getString(R.string.user_head_extension));
				item.setHeadCacheUrl(userHeadPicCache);
				item.setName(tempNode.realName);
				item.setPost(tempNode.post);
				item.setNotifyId(tempNode.userId);
				mDataArrays.add(item);
				mOrignalArrays.add(item);
				this.personTotleNum++;
			}

			// Depth-first: a subdepartment's rows follow its parent's people, so the whole list is
			// a preorder walk of the department tree.
			if (temp.childGroupCount > 0) {
				populateSubGroup(temp);
			}
		}
	}

	/**
	 * Builds rows for the children of dep the same way the department loop in addDataForAdapter
	 * does, recursing while childGroupCount > 0; the recursion depth follows the depth of the
	 * department tree.
	 */
	private void populateSubGroup(DepartmentInfo dep) {
		ArrayList<DepartmentInfo> lstTreeNodes = DBManager.getInstance(this).queryDepartmentByParentId(dep.groupId);
		for (DepartmentInfo temp : lstTreeNodes) {
			ArrayList<ColleagueInfo> lstNodes = null;
			if (chooseMoreGroup == null) {
				lstNodes = DBManager.getInstance(this).queryColleagueByGroupId(temp.groupId);
			} else {
				lstNodes = DBManager.getInstance(this).queryColleagueByGroupIdForChooseMore(temp.groupId, chooseMoreGroup.groupId);
			}

			if (lstNodes.size() > 0) {
				ColleagueListItem groupItem = new ColleagueListItem();
				groupItem.setDisplayMode(1);
				groupItem.setGroupId(temp.groupId);
				groupItem.setIsShow(true);
				groupItem.setUserId(String.valueOf(temp.groupId));
				groupItem.setGroupName(temp.groupFullName + "（共" + lstNodes.size() + "人）");
				mDataArrays.add(groupItem);
				mOrignalArrays.add(groupItem);
			}

			for (ColleagueInfo tempNode : lstNodes) {
				ColleagueListItem item = new ColleagueListItem();
				item.setDisplayMode(2);
				item.setGroupName(tempNode.groupFullName);
				item.setGroupId(temp.groupId);
				item.setIsShow(true);
				item.setParentId(String.valueOf(temp.groupId));
				item.setUserId(String.valueOf(tempNode.userId));
				item.setMapUserId(tempNode.mapUserId);
				item.setPhone(tempNode.cellPhone);
				item.setUserLoginName(tempNode.userLoginName);
				item.setLocalHeadFile(userHeadPicCache + item.getUserId() + this.getString(R.string.user_head_extension));
				item.setHeadCacheUrl(userHeadPicCache);
				item.setName(tempNode.realName);
				item.setPost(tempNode.post);
				item.setNotifyId(tempNode.userId);
				mDataArrays.add(item);
				mOrignalArrays.add(item);
				this.personTotleNum++;
			}

			if (temp.childGroupCount > 0) {
				populateSubGroup(temp);
			}
		}
	}

	/**
	 * Gate for the first download. Without an active network, or with one that is not connected or
	 * not of type wifi, mobile or cellular, it sends message 3 and returns false. Message 3
	 * dismisses the dialog and clears both tables. Otherwise the result is downloadGroupData's.
	 */
	private boolean getGroupInfoFromServer() {
		NetworkInfo info = sockMan.getActiveNetworkInfo();

		Message getDataMes = searchHandler.obtainMessage();
		getDataMes.what = 3;
		if (info == null) {
			getDataMes.sendToTarget();
			return false;
		}

		String strNetworkType = info.getTypeName();
		if (!info.isConnected()
				|| !(strNetworkType.toLowerCase().equals("wifi")
				|| strNetworkType.toLowerCase().equals("mobile")
				|| strNetworkType.toLowerCase().equals("cellular"))) {
			getDataMes.sendToTarget();
			return false;
		}

		boolean isDownload = this.downloadGroupData();
		return isDownload;
	}

	/**
	 * POSTs a one-part multipart form to the group handler URL, with the access key in the query,
	 * and expects a reply of the form flag#payload. The payload is stored through
	 * addDepartmentFromJsonString. An exception, a non-200 code or a false flag leaves result
	 * false and sends message 4; success sends message 5, which only changes the dialog text.
	 */
	private boolean downloadGroupData() {
		Boolean result = false;

		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ this.getResources().getString(R.string.server_download_group_info_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey());

			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this
						.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(this
						.getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// 设置连接超时时间
			int timeoutConnection = Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000;
			// 设置读取超时时间
			int timeoutSocket = Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000;

			// The timeout resources are in seconds and are multiplied by 1000 for the millisecond
			// setters; for example, 30 becomes 30000 ms. A non-numeric resource throws and lands
			// in the catch as a failure.
			conn.setConnectTimeout(timeoutConnection);
			conn.setReadTimeout(timeoutSocket);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","multipart/form-data; boundary=+++++");

			// The body is one part named downloadGroupInfo with the fixed value IWantToGroupInfo.
			// The boundary +++++ matches the Content-Type header, and end adds the closing
			// delimiter.
			StringBuilder bodyBuild = new StringBuilder();
			bodyBuild.append("--").append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("downloadGroupInfo").append("\";").append("\r\n")
					.append("\r\n")
					.append("IWantToGroupInfo");
			byte[] body = bodyBuild.toString().getBytes("UTF-8");
			byte[] end = "\r\n--+++++--\r\n".getBytes("UTF-8");

			// The body is written and the stream closed before getResponseCode reads the reply.
			conn.connect();
			InputStream in = null;
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(body);
				out.write(end);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;
			try {
				in = conn.getInputStream();
				// getContentLength returns -1 when the server sends no length, so the buffer
				// starts at no less than 1024 bytes and grows as needed.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int bytesRead;
				// read returns -1 at end of stream, and the > 0 test also stops the loop there.
				while ((bytesRead = in.read(buf)) > 0) {
					buffer.write(buf, 0, bytesRead);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			// Example: the reply true#[...] splits into "true" and "[...]"; parseBoolean ignores
			// case, and any first field other than true counts as false.
			String[] returnResult = response.split("#");
			if (responseCode == HttpURLConnection.HTTP_OK
					&& Boolean.parseBoolean(returnResult[0])) {
				result = DBManager.getInstance(this).addDepartmentFromJsonString(returnResult[1]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Message getDataMes = searchHandler.obtainMessage();
		if (!result) {
			getDataMes.what = 4;
			getDataMes.sendToTarget();
			return false;
		}

		getDataMes.what = 5;
		getDataMes.sendToTarget();
		return true;
	}
	
	/**
	 * Same request shape as downloadGroupData, sent to the colleague handler, with the current
	 * user's mapuid and maporgid added to the query. The payload goes to
	 * addColleaguesFromJsonString. Failure sends message 4; success sends message 6.
	 */
	private boolean downloadColleagueData() {
		Boolean result = false;

		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ this.getResources().getString(R.string.server_download_colleague_info_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&mapuid="
					+ CurrentUser.getMapUserId()
					+ "&maporgid="
					+ CurrentUser.getMapOrgId() );

			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this
						.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(this
						.getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// 设置连接超时时间
			int timeoutConnection = Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000;
			// 设置读取超时时间
			int timeoutSocket = Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000;

			conn.setConnectTimeout(timeoutConnection);
			conn.setReadTimeout(timeoutSocket);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","multipart/form-data; boundary=+++++");

			StringBuilder bodyBuild = new StringBuilder();
			bodyBuild.append("--").append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("downloadColleagueInfo").append("\";").append("\r\n")
					.append("\r\n")
					.append("IWantToColleagueInfo");
			byte[] body = bodyBuild.toString().getBytes("UTF-8");
			byte[] end = "\r\n--+++++--\r\n".getBytes("UTF-8");

			conn.connect();
			InputStream in = null;
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(body);
				out.write(end);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int bytesRead;
				while ((bytesRead = in.read(buf)) > 0) {
					buffer.write(buf, 0, bytesRead);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			String[] returnResult = response.split("#");
			if (responseCode == HttpURLConnection.HTTP_OK
					&& Boolean.parseBoolean(returnResult[0])) {
				result = DBManager.getInstance(this).addColleaguesFromJsonString(returnResult[1]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Message getDataMes = searchHandler.obtainMessage();
		if (!result) {
			getDataMes.what = 4;
			getDataMes.sendToTarget();
			return false;
		}

		getDataMes.what = 6;
		getDataMes.sendToTarget();
		return true;
	}
	
	/**
	 * Posts the new group's name, the creator's real name and the ticked user ids. On a reply of
	 * true#groupId#createTime#notifyId, it stores those three values in the newGroup fields. On
	 * failure, the reply's second field goes into errorInfo for postGroupHander message 0. On
	 * success nothing is sent here, because createNewCustomGroup sends message 1 after the local
	 * insert.
	 */
	private boolean postNewCustomGroupToServer(String groupName) {
		Boolean result = false;

		Bundle data = new Bundle();
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ this.getResources().getString(R.string.server_upload_new_custom_group_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid="
					+ CurrentUser.getUserId() );

			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this
						.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(this
						.getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// 设置连接超时时间
			int timeoutConnection = Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000;
			// 设置读取超时时间
			int timeoutSocket = Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000;

			conn.setConnectTimeout(timeoutConnection);
			conn.setReadTimeout(timeoutSocket);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","multipart/form-data; boundary=+++++");

			StringBuilder bodyBuild = new StringBuilder();
			StringBuilder userIds = new StringBuilder();
			// The ids are joined with a trailing comma, e.g. 12,15, and the substring below drops
			// that last comma. This path starts only after more than one row was ticked, so the
			// builder is not empty here.
			for (ColleagueListItem info : this.mChoosedColleague) {
				userIds.append(info.getUserId()).append(",");
			}
			
			// Example part value: Team#Name#12,15, which is group name, creator name and ids
			// separated by #.
			bodyBuild.append("--").append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("newCustomGroupParam").append("\";").append("\r\n")
					.append("\r\n")
					.append(groupName)
					.append("#")
					.append(CurrentUser.getUserRealName())
					.append("#")
					.append(userIds.toString().substring(0, userIds.length()-1));
			byte[] body = bodyBuild.toString().getBytes("UTF-8");
			byte[] end = "\r\n--+++++--\r\n".getBytes("UTF-8");

			conn.connect();
			InputStream in = null;
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(body);
				out.write(end);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int bytesRead;
				while ((bytesRead = in.read(buf)) > 0) {
					buffer.write(buf, 0, bytesRead);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			String[] returnResult = response.split("#");
			if (responseCode == HttpURLConnection.HTTP_OK
					&& Boolean.parseBoolean(returnResult[0])) {
				result = true;
				this.newGroupId = returnResult[1];
				this.newGroupCreateTime = returnResult[2];
				this.newGroupNotifyId = Integer.parseInt(returnResult[3]);
			} else {
				// On a non-200 code or a false flag, the server's second field becomes the toast
				// text shown by message 0.
				data.putString("errorInfo", returnResult[1]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Message createGroupMes = postGroupHander.obtainMessage();
		if (!result) {
			createGroupMes.what = 0;
			createGroupMes.setData(data);
			createGroupMes.sendToTarget();
			return false;
		}

		return true;
	}
	
	/**
	 * Mirrors the new server group locally. It adds one CustomGroupInfo with the ids from the
	 * reply and the current user as manager. Then it adds a member row for each ticked colleague
	 * plus one for the creator, all with the current time as join time. It ends with message 1,
	 * which opens the group chat.
	 */
	private void createNewCustomGroup(String groupName) {
		ArrayList<CustomGroupInfo> newGroup = new ArrayList<CustomGroupInfo>();
		CustomGroupInfo info = new CustomGroupInfo();
		info.groupId = this.newGroupId;
		info.groupName = groupName;
		info.managerUserId = Integer.parseInt(CurrentUser.getUserId());
		info.managerUserName = CurrentUser.getUserRealName();
		info.createTime = this.newGroupCreateTime;
		info.notifyId = this.newGroupNotifyId;
		newGroup.add(info);
		DBManager.getInstance(this).addCustomGroup(newGroup);
		
		ArrayList<CustomGroupPeopleInfo> groupPeople = new ArrayList<CustomGroupPeopleInfo>();
		for (ColleagueListItem people : this.mChoosedColleague) {
			CustomGroupPeopleInfo peopleInfo = new CustomGroupPeopleInfo();
			peopleInfo.userId = Integer.parseInt(people.getUserId());
			peopleInfo.groupId = this.newGroupId;
			peopleInfo.joinTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
			groupPeople.add(peopleInfo);
		}
		
		// The creator is added after the loop, so the local member list includes the current user
		// even though only the ticked ids were posted.
		CustomGroupPeopleInfo creater = new CustomGroupPeopleInfo();
		creater.userId = Integer.parseInt(CurrentUser.getUserId());
		creater.groupId = this.newGroupId;
		creater.joinTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
		groupPeople.add(creater);
		DBManager.getInstance(this).addCustomGroupPeople(groupPeople);
		
		postGroupHander.sendEmptyMessage(1);
	}

	/**
	 * Matches people (mode 2) whose name or phone contains the text, or whose login name contains
	 * it ignoring case. Each match's header is emitted once, before its first match. group holds
	 * the most recent header seen, which works because headers come before their people in
	 * mOrignalArrays. Example: searching 13 over A, a1 (phone 1380), a2, B, b1 (phone 1301) gives
	 * A, a1, B, b1 and a total of 2.
	 */
	private void searchData(String strSearch) {
		ArrayList<ColleagueListItem> result = new ArrayList<ColleagueListItem>();
		int total = 0;
		ColleagueListItem group = null;
		for (ColleagueListItem temp : mOrignalArrays) {
			if (temp.getDisplayMode() == 1) {
				group = temp;
			}
			if (temp.getDisplayMode() == 2
					&& (temp.getName().contains(strSearch)
							|| temp.getUserLoginName().toLowerCase().contains(strSearch.toLowerCase()) 
							|| temp.getPhone().contains(strSearch))) {
				// The contains check on the scratch list keeps a header from being emitted twice
				// when a department has several matches.
				if (!mDataSearchGroupArrays.contains(group)) {
					mDataSearchGroupArrays.add(group);
					result.add(group);
				}
				result.add(temp);
				total++;
			}
		}

		// Cleared after the pass so the next search starts with no headers marked.
		mDataSearchGroupArrays.clear();
		applyData(result, total);
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		Bundle data = new Bundle();
		data.putBoolean("isSearch", true);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Posts the swap to the main thread, so mDataArrays changes only on the thread where the
	 * adapter reads it. Messages sent afterwards from the same thread are handled after this
	 * runnable.
	 */
	private void applyData(final ArrayList<ColleagueListItem> items, final int total) {
		searchHandler.post(new Runnable() {
			public void run() {
				mDataArrays.clear();
				mDataArrays.addAll(items);
				personTotleNum = total;
			}
		});
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there. Codes: 0 and 2 show the dialog; 1 binds or refreshes the list and
	 * title; 3 and 4 report failure and clear both tables; 5 changes the dialog text; 7 redraws
	 * one head picture; 8 refreshes the list; 9 refreshes it and relabels OK.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					// A search result reuses the existing adapter. The first load, or a search
					// that arrives before any adapter exists, creates one over mDataArrays. Only a
					// first server download starts the head picture downloads.
					if (msg.getData().getBoolean("isSearch") && mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter = new ListChooseColleagueViewAdapter(ColleagueInfoList.this, mDataArrays, isSingleChoose ? 3 : 0);
						listColleagueInfo.setAdapter(mAdapter);
						listColleagueInfo.setCacheColorHint(0);
						if (msg.getData().getBoolean("isFirstDownloadFromServer"))
							ColleagueInfoList.this.downloadUserHeadPic();
					}
					// In normal mode the title shows the person count, so 40 people give a count
					// of 40. In single-choose mode it shows a fixed prompt, or the caller's
					// showTitle when singleContainCommon is false.
					if (!isSingleChoose)
						mTitle.setText("通讯录（" + personTotleNum + "人）");
					else
						if (singleContainCommon)
							mTitle.setText("选择转发人员或群组");
						else
							mTitle.setText(showTitle);
					pd.dismiss();
					break;
				case 2:
					pd.show();
					break;
				case 3:
					pd.dismiss();
					Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试",Toast.LENGTH_LONG).show();
					// 删除所有部门表
					DBManager.getInstance(ColleagueInfoList.this).clearDepartmentTable();
					// 删除所有联系人表
					DBManager.getInstance(ColleagueInfoList.this).clearColleagueTable();
					break;
				case 4:
					pd.dismiss();
					Toast.makeText(ColleagueInfoList.this, "数据初始化失败",	Toast.LENGTH_LONG).show();
					// 删除所有部门表
					DBManager.getInstance(ColleagueInfoList.this).clearDepartmentTable();
					// 删除所有联系人表
					DBManager.getInstance(ColleagueInfoList.this).clearColleagueTable();
					break;
				case 5:
					pd.setMessage("正在更新人员数据，请稍候...");
					break;
				case 7:
					// Updates only the visible row. The child index is listViewPosition minus the
					// first visible position, e.g. 12 - 10 = child 2; getChildAt gives null for
					// rows scrolled out of view, and those are skipped.
					ColleagueListItem tempItem = mAdapter.getItemByUserId(msg.getData().getString("userId"));
					if (tempItem != null) {
						View updatedView = listColleagueInfo.getChildAt(tempItem.getListViewPosition() - listColleagueInfo.getFirstVisiblePosition());
						if (updatedView != null) {
							mAdapter.updateItemHead(updatedView,tempItem);
						}
					}
					break;
				case 8:
					mAdapter.notifyDataSetChanged();
					break;
				case 9:
					mAdapter.notifyDataSetChanged();
					// Message 9 comes from chooseAllSubColleague and sets the OK label from the
					// ticked count; for example, three ticked give 确定(3).
					txtSearch.setCursorVisible(false);
					if (mChoosedColleague.size() == 0) {
						btnOk.setText("确定");
					} else {
						btnOk.setText("确定(" + mChoosedColleague.size() + ")");
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Flips a header's expanded flag and its people's isShow on the main thread, then sends
	 * message 8. It walks mDataArrays skipping headers, and after the first child of this header
	 * is flipped, the first non-child row ends the walk. So it relies on a header's people being
	 * contiguous. Example: with A holding a1 and a2, then B holding b1, collapsing A hides a1 and
	 * a2 and stops at b1.
	 */
	public void showAndHideGroup(final ColleagueListItem entity) {
		searchHandler.post(new Runnable() {
			public void run() {
				boolean tempIsShow = entity.getIsShow();
				entity.setIsShow(!tempIsShow);

				int totleNum = 0;
				for (ColleagueListItem item : mDataArrays) {
					if (item.getDisplayMode() == 1) {
						continue;
					}
					// Before any match, rows under other headers are passed over; only after one
					// match does a foreign row stop the loop.
					if (totleNum == 1 && !item.getParentId().equals(entity.getUserId())) {
						break;
					}
					// Only children still in the old state are flipped, so rows already in the new
					// state are left as they are.
					if (item.getIsShow() == tempIsShow && item.getParentId().equals(entity.getUserId())) {
						item.setIsShow(!tempIsShow);
						if (totleNum == 0)
							totleNum = 1;
					}
				}

				searchHandler.sendEmptyMessage(8);
			}
		});
	}

	/**
	 * Toggles a header's tick and sets every child in mOrignalArrays to the same new state,
	 * including children hidden by a search. Newly ticked rows are added to mChoosedColleague
	 * without duplicates, and unticked rows are removed. Message 9 then refreshes the list and the
	 * OK label.
	 */
	public void chooseAllSubColleague(final ColleagueListItem entity) {
		searchHandler.post(new Runnable() {
			public void run() {
				boolean tempCheck = entity.getIsChecked();
				entity.setIsChecked(!tempCheck);
				for (ColleagueListItem item : mOrignalArrays) {
					if (item.getDisplayMode() == 1) {
						continue;
					}
					if (item.getParentId().equals(entity.getUserId())) {
						item.setIsChecked(!tempCheck);
						if (!tempCheck) {
							if (!mChoosedColleague.contains(item))
								mChoosedColleague.add(item);
						} else {
							mChoosedColleague.remove(item);
						}
					}
				}

				searchHandler.sendEmptyMessage(9);
			}
		});
	}

	/**
	 * Submits one task per row to the fixed pool; each task skips non-person rows, so only people
	 * trigger a download. It is called from message 1 after a first server download.
	 */
	private void downloadUserHeadPic() {
		for (final ColleagueListItem thread : mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {
				public void run() {
					if (thread.getDisplayMode() == 2) {
						ColleagueInfoList.this.downloadUserHeadFromServer(thread);
					}
				}
			});
		}
	}

	/**
	 * Streams the head picture from web root + head folder + userId + extension into the row's
	 * local head file. Any exception leaves isFinish false and nothing is sent; otherwise message
	 * 7 carries the userId so that row is redrawn.
	 */
	private void downloadUserHeadFromServer(ColleagueListItem entity) {
		URL url;
		InputStream is = null;
		FileOutputStream outStream = null;
		boolean isFinish = false;
		try {
			url = new URL(ConfigHelper.getServerWebRoot(this)
					+ this.getString(R.string.user_head_server_root)
					+ entity.getUserId()
					+ this.getString(R.string.user_head_extension));
			is = url.openStream();
			File file1 = new File(entity.getLocaHeadFile());
			outStream = new FileOutputStream(file1);
			byte[] b = new byte[1024];
			int end = -1;
			while ((end = is.read(b)) != -1) {
				outStream.write(b, 0, end);
			}
			// Closing here, before isFinish is set, makes a failed close count as a failed
			// download; safeClose in finally covers the error paths.
			is.close();
			outStream.close();
			isFinish = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DownloadHelper.safeClose(is);
			DownloadHelper.safeClose(outStream);
		}

		if (!isFinish)
			return;

		Message msg = searchHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("userId", entity.getUserId());
		msg.setData(data);
		msg.what = 7;
		msg.sendToTarget();
	}

	/**
	 * Called with a person row and its new state. It updates mChoosedColleague, recomputes the
	 * header's tick from each row's isChecked flag, and relabels OK.
	 */
	public void chooseColleague(ColleagueListItem item, boolean isChoose) {
		this.txtSearch.setCursorVisible(false);

		boolean needRefresh = false;
		if (isChoose) {
			mChoosedColleague.add(item);
			needRefresh = this.addRootChooseState(item.getParentId());
		} else {
			needRefresh = this.removeRootChooseState(item.getParentId());
			mChoosedColleague.remove(item);
		}

		// The list is refreshed only when the helper reports that the header was ticked or
		// unticked.
		if (needRefresh) {
			mAdapter.notifyDataSetChanged();
		}

		// For example, three ticked rows give the label 确定(3); with none, the plain label returns.
		if (mChoosedColleague.size() == 0) {
			btnOk.setText("确定");
		} else {
			btnOk.setText("确定(" + mChoosedColleague.size() + ")");
		}
	}

	/**
	 * Tests whether every child of header posId in mOrignalArrays is ticked. The first unticked
	 * child unticks the header and returns false; if all are ticked, the header is ticked and true
	 * is returned. A header with no children returns false. The header is found before its
	 * children because it comes first in the list. Example: header 7 with 7a ticked and 7b
	 * unticked returns false at 7b.
	 */
	private boolean addRootChooseState(String posId) {
		boolean needRefresh = false;
		boolean isAllSelect = false;
		ColleagueListItem group = null;
		for (ColleagueListItem temp : mOrignalArrays) {
			if (temp.getDisplayMode() == 1) {
				if (temp.getUserId().equals(posId))
					group = temp;
				continue;
			}

			if (!temp.getParentId().equals(posId))
				continue;

			if (temp.getIsChecked()) {
				if (group != null)
					group.setIsChecked(true);
				isAllSelect = true;
			} else {
				if (group != null)
					group.setIsChecked(false);
				return false;
			}
		}

		if (isAllSelect)
			needRefresh = true;
		return needRefresh;
	}

	/**
	 * Unticks the header whose userId is posId in mDataArrays, returning true only if it was
	 * ticked, and stops at that header. During a search it sees only the headers in the filtered
	 * view.
	 */
	private boolean removeRootChooseState(String posId) {
		boolean needRefresh = false;
		for (ColleagueListItem temp : mDataArrays) {
			if (temp.getDisplayMode() == 1) {
				if (temp.getUserId().equals(posId)) {
					if (temp.getIsChecked()) {
						temp.setIsChecked(false);
						needRefresh = true;
					}
					break;
				}
			}
		}

		return needRefresh;
	}

	/**
	 * Ends single-choose mode by adding the row as chooseEntity to resendRes, which already
	 * carries resendEntity when singleContainCommon was set.
	 */
	public void chooseResendColleague(ColleagueListItem entity) {
		Bundle data = new Bundle();
		data.putSerializable("chooseEntity", entity);
		resendRes.putExtras(data);

		this.setResult(RESULT_OK, resendRes);
		this.finish();
	}

	/**
	 * The dialog is dismissed before super.onDestroy, so it is not left attached to a finishing
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		System.gc();
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Main-thread end of group creation. Code 0 shows the server's error text. Code 1 makes the
	 * new group the current chat partner, using its notify id as the user id, then opens the chat
	 * and broadcasts the new group. When app_use_signalr is not true, it also sends an
	 * AddNewCustomGroup command with the notify id to every member except the current user.
	 */
	private Handler postGroupHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.dismiss();
					Toast.makeText(ColleagueInfoList.this, msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
					break;
				case 1:
					pd.dismiss();

					CurrentChatToUser.setUserId(String.valueOf(newGroupNotifyId));
					CurrentChatToUser.setUserRealName(groupName);
					CurrentChatToUser.setNotifyId(newGroupNotifyId);

					// 删除Notification通知
					NotificationManager notMarg = (NotificationManager) ColleagueInfoList.this
							.getSystemService(Service.NOTIFICATION_SERVICE);
					notMarg.cancel(newGroupNotifyId);

					Intent intent = new Intent(ColleagueInfoList.this, ChatMainActivity.class);
					ColleagueInfoList.this.startActivity(intent);

					// The broadcast carries a CustomGroupInfo with only the notify id, name and
					// manager name set.
					Intent addGroupIntent = new Intent(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
					Bundle data = new Bundle();
					CustomGroupInfo info = new CustomGroupInfo();
					info.notifyId = newGroupNotifyId;
					info.groupName = groupName;
					info.managerUserName = CurrentUser.getUserRealName();
					data.putSerializable("customGroupEntity", info);
					addGroupIntent.putExtras(data);

					ColleagueInfoList.this.sendBroadcast(addGroupIntent);
					
					if (!Boolean.parseBoolean(getString(R.string.app_use_signalr))) {
						ArrayList<CustomGroupPeopleInfo> groupPeoples =
								DBManager.getInstance(ColleagueInfoList.this).queryCustomGroupPeopleByGroupId(newGroupId);
						if (groupPeoples.size() > 0) {
							// Member ids are joined with commas and the trailing comma is removed,
							// e.g. 12,15, becomes 12,15; the current user's row is skipped.
							StringBuilder peopleUserIds = new StringBuilder();
							for (CustomGroupPeopleInfo people : groupPeoples) {
								if (String.valueOf(people.userId).equals(CurrentUser.getUserId()))
									continue;
								peopleUserIds.append(people.userId).append(","); 
							}
							int builderLength = peopleUserIds.length();
							OfflineMsgHelper.sendCmdBroadCast(ColleagueInfoList.this, 
									peopleUserIds.toString().substring(0, builderLength-1), 
									"AddNewCustomGroup#" + newGroupNotifyId);
						}
					}
					// Finishing here leaves the chat on top, without this picker beneath it in the
					// back stack.
					ColleagueInfoList.this.finish();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

}
