/*
 * After login this screen shows three tab pages: conversations, colleagues grouped by department,
 * and work modules with pending counts. onCreate builds the views, then one pool thread loads
 * contacts (downloading them when the local database has none), the conversation list and the
 * module counts, and message 1 to initHandler finishes the UI update on the main thread. Broadcast
 * receivers and other screens then call the public methods to update chats, groups and counts. The
 * static instance points at the live frame, and the static helpers are also used by AppHome.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;


import net.pelvonia.android.adapters.ListChatDataViewAdapter;
import net.pelvonia.android.adapters.ListColleagueDataViewAdapter;
import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.broadcast.receiver.SendChatMessageReceiver;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.chat.ChatPopMenu;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ChatListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.general.GeneralBrowserActivity;
import net.pelvonia.android.menus.MessagesTopRightMenu;
import net.pelvonia.android.menus.ContactsTopRightMenu;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.QRCodeUtil;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

/**
 * 登录后的主框架：消息（会话列表）、联系人（按部门）、工作（各模块及其待办数）三个页签。
 */
public class AppMainFrame extends Activity {
	private static final String TAG = "AppMainFrame";
	/**
	 * Set in onCreate and cleared in onDestroy only by the frame that still owns it; a newly
	 * created frame finishes the previous one.
	 */
	public static AppMainFrame instance;
	/**
	 * Cleared once a new version has been announced, so later checks in this frame stay silent.
	 */
	public boolean needShowNewVersionDialog = true;

	/** 工作模块：类型号、名称、打开的界面（及公文的queryType）；类型号与updateWorkModuleNum/updateAttandenceModuleNum的moduleType一致 */
	static final Object[][] WORK_MODULES = {
			{1, "工作计划", "net.pelvonia.android.work.plan.WorkPlanList"},
			{2, "通知公告", "net.pelvonia.android.work.announce.AnnounceMainPager"},
			{3, "收文办理", "net.pelvonia.android.main.WorkFlowMain", "receive"},
			{5, "发文办理", "net.pelvonia.android.main.WorkFlowMain", "send"},
			{6, "其他流程", "net.pelvonia.android.main.WorkFlowMain", "other"},
			{4, "日程安排", "net.pelvonia.android.work.schedule.ScheduleMainActivity"},
			{7, "新朋友", "net.pelvonia.android.main.FriendRequestView"}};
	/**
	 * Same layout as WORK_MODULES; the type numbers index attendanceCount and attendanceNums and
	 * must stay below 10.
	 */
	static final Object[][] ATTENDANCE_MODULES = {
			{1, "加班审批", "net.pelvonia.android.main.UserOverWorkAuditList"},
			{4, "我的加班", "net.pelvonia.android.overwork.AppOverWorkList"},
			{3, "请假审批", "net.pelvonia.android.leave.UserLeaveAuditList"},
			{6, "我的请假", "net.pelvonia.android.leave.AppLeaveList"},
			{5, "外出审批", "net.pelvonia.android.overseas.UserOverSeasAuditList"},
			{2, "我的外出", "net.pelvonia.android.overseas.AppOverSeasList"},
			{8, "出差审批", "net.pelvonia.android.businesstrip.AppBusinessTripAuditList"},
			{9, "我的出差", "net.pelvonia.android.businesstrip.AppBusinesStripList"}};

	private TextView tvTitle, tvChatNum, tvWorkNum;
	private TextView[] tabs;
	/**
	 * pages[i] is shown for tabs[i]; index 0 is chat, 1 colleagues, 2 work.
	 */
	private View[] pages;
	private int currentTab = 0;
	private EditText etSearch;
	private ListView lvChat, lvColleague;
	private ListChatDataViewAdapter chatAdapter;
	private ListColleagueDataViewAdapter colleagueAdapter;
	/**
	 * Backing list of the chat adapter; colleagueList backs the colleague adapter, while
	 * allColleagues holds every contact row built on a pool thread and is read and replaced only
	 * under its own lock.
	 */
	private final ArrayList<ChatListItem> chatList = new ArrayList<ChatListItem>();
	private final ArrayList<ColleagueListItem> colleagueList = new ArrayList<ColleagueListItem>();
	private final ArrayList<ColleagueListItem> allColleagues = new ArrayList<ColleagueListItem>();
	/**
	 * Indexed by module type number; slots without a row stay null.
	 */
	private final TextView[] workNums = new TextView[10], attendanceNums = new TextView[10];
	/**
	 * Server counts indexed by type number, shown by renderModuleNum.
	 */
	private final int[] workCount = new int[10], attendanceCount = new int[10];
	/**
	 * Directory prefix for cached head pictures; each file name is the user or conversation id
	 * plus the head extension.
	 */
	private String userHeadPicCache;
	private ProgressDialog pd;
	private ReceiveChatMessageReceiver receiveReceiver;
	private SendChatMessageReceiver sendReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_main_frame);
		if (instance != null && instance != this)
			instance.finish();
		instance = this;
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvChatNum = (TextView) findViewById(R.id.tv_chat_num);
		tvWorkNum = (TextView) findViewById(R.id.tv_work_num);
		tabs = new TextView[]{(TextView) findViewById(R.id.tab_chat), (TextView) findViewById(R.id.tab_colleague), (TextView) findViewById(R.id.tab_work)};
		pages = new View[]{findViewById(R.id.lv_chat), findViewById(R.id.ll_colleague), findViewById(R.id.sv_work)};
		// index is copied into a final local so each listener keeps its own tab number.
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(index);
				}
			});
		}

		ImageButton btnMenu = (ImageButton) findViewById(R.id.btn_menu);
		btnMenu.setOnTouchListener(ToolHelper.TouchDark);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the chat and colleague tabs have a drop-down menu; showTab hides the button
				// on the work tab.
				if (currentTab == 0)
					new MessagesTopRightMenu(AppMainFrame.this).showAsDropDown(v);
				else if (currentTab == 1)
					new ContactsTopRightMenu(AppMainFrame.this).showAsDropDown(v);
			}
		});
		ImageButton btnQrCode = (ImageButton) findViewById(R.id.btn_qrcode);
		btnQrCode.setOnTouchListener(ToolHelper.TouchDark);
		btnQrCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AppMainFrame.this, ViewKembQrCode.class));
			}
		});
		ImageButton btnExit = (ImageButton) findViewById(R.id.btn_exit);
		btnExit.setOnTouchListener(ToolHelper.TouchDark);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AppMainFrame.this, ExitDialog.class));
			}
		});

		lvChat = (ListView) findViewById(R.id.lv_chat);
		chatAdapter = new ListChatDataViewAdapter(this, chatList);
		lvChat.setAdapter(chatAdapter);
		lvColleague = (ListView) findViewById(R.id.lv_colleague);
		colleagueAdapter = new ListColleagueDataViewAdapter(this, colleagueList);
		lvColleague.setAdapter(colleagueAdapter);
		etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every edit rebuilds colleagueList from allColleagues.
				searchColleague(s.toString().trim());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		initModules(this, (LinearLayout) findViewById(R.id.ll_work_modules), WORK_MODULES, workNums);
		initModules(this, (LinearLayout) findViewById(R.id.ll_attendance_modules), ATTENDANCE_MODULES, attendanceNums);
		showTab(0);

		pd = new ProgressDialog(this);
		pd.setMessage("正在加载数据，请稍候...");
		// Not cancelable: the dialog stays until message 1 arrives after the background load.
		pd.setCancelable(false);
		pd.show();

		registerBroadcastReceiver();
		ConfigHelper.setCurrentUserLoginStatus(this, true);
		// Contacts, chats and counts load in this order on one pool thread; the runnables posted
		// by the two loads reach the main queue before message 1, so the lists already hold the
		// new data when it is handled.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initColleagueData();
				initChatData();
				downloadModuleNum();
				initHandler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * One receiver takes all incoming actions meant for this frame, and a second one the send
	 * action; both are unregistered in onDestroy.
	 */
	private void registerBroadcastReceiver() {
		receiveReceiver = new ReceiveChatMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.CHECK_UPDATE_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
		filter.addAction(ChatMsgEntity.REQUEST_MY_CURRENT_LOCATION_ACTION);
		filter.addAction(ChatMsgEntity.SEND_MESSAGE_ONLINEUSER_RESULT_ACTION);
		registerReceiver(receiveReceiver, filter);
		sendReceiver = new SendChatMessageReceiver();
		registerReceiver(sendReceiver, new IntentFilter(ChatMsgEntity.SEND_MESSAGE_ONMAINFRAME_ACTION));
	}

	private void showTab(int index) {
		currentTab = index;
		for (int i = 0; i < tabs.length; i++) {
			pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabs[i].setSelected(i == index);
		}
		// The title follows the selected tab's label.
		tvTitle.setText(tabs[index].getText());
		findViewById(R.id.btn_menu).setVisibility(index == 2 ? View.GONE : View.VISIBLE);
	}

	private Handler initHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// End of the first load: close the dialog, refresh both lists, unread counts and
				// module badges, then start the version check.
				case 1:
					pd.dismiss();
					chatAdapter.notifyDataSetChanged();
					colleagueAdapter.notifyDataSetChanged();
					setMessageReadNum();
					renderModuleNum();
					checkUpdateOnline();
					break;
				// Counts were reloaded after updateModuleNum with opType 3.
				case 2:
					renderModuleNum();
					break;
				case 3:
					Bundle data = msg.getData();
					Intent intent = new Intent(AppMainFrame.this, NewVersionDialog.class);
					intent.putExtra("newVerName", data.getString("newVerName"));
					intent.putExtra("newVerInfo", data.getString("newVerInfo"));
					// The URL is kept until the dialog returns with request code 1003 in
					// onActivityResult.
					newVersionUrl = data.getString("newVerUrl");
					startActivityForResult(intent, 1003);
					break;
			}
			super.handleMessage(msg);
		}
	};
	private String newVersionUrl;

	//-----------------------联系人-----------------------
	private void initColleagueData() {
		// Runs on a pool thread: it reads the database and may call the server, and touches views
		// only through runOnUiThread at the end.
		DBManager db = DBManager.getInstance(this);
		ArrayList<DepartmentInfo> deps = db.queryCompanyDepartment(false);
		if (deps.size() == 0) {
			// 本地没有通讯录时从服务器下载部门和人员
			String groups = postToServer(this, R.string.server_download_group_info_handler, "", "downloadGroupInfo", "IWantToGroupInfo");
			// A reply counts only when it starts with "true#", and the text between the first and
			// second # is parsed. The colleague table is cleared only after the departments were
			// stored, so a failed group download leaves it unchanged.
			if (groups != null && groups.startsWith("true#") && db.addDepartmentFromJsonString(groups.split("#")[1])) {
				db.clearColleagueTable();
				String colleagues = postToServer(this, R.string.server_download_colleague_info_handler,
						"&mapuid=" + CurrentUser.getMapUserId() + "&maporgid=" + CurrentUser.getMapOrgId(), "downloadColleagueInfo", "IWantToColleagueInfo");
				if (colleagues != null && colleagues.startsWith("true#"))
					db.addColleaguesFromJsonString(colleagues.split("#")[1]);
			}
			// Read again so the loop below sees what was just stored; the list stays empty when
			// the download failed.
			deps = db.queryCompanyDepartment(false);
		}
		ArrayList<ColleagueListItem> items = new ArrayList<ColleagueListItem>();
		// 系统消息、所在部门和我的群组
		ColleagueListItem commonGroup = new ColleagueListItem();
		commonGroup.setDisplayMode(1);
		commonGroup.setIsShow(true);
		// Header rows use their userId as the key child rows name in parentId; the common entries
		// below name "hamletCommon", so showAndHideGroup on this header toggles them.
		commonGroup.setUserId("hamletCommon");
		commonGroup.setGroupName("常用");
		items.add(commonGroup);
		// Public message entry, then the user's department and custom groups, all as mode 0 rows
		// under the common header.
		items.add(publicItem(getString(R.string.app_public_message_id), getString(R.string.app_public_message_name), null));
		DepartmentInfo myDep = db.queryDepartmentByGroupId(CurrentUser.getUserDepId());
		if (myDep != null)
			items.add(publicItem(String.valueOf(myDep.notifyId), myDep.groupName, null));
		for (CustomGroupInfo group : db.queryMyCustomGroup())
			items.add(publicItem(String.valueOf(group.notifyId), group.groupName, group.managerUserName));
		ColleagueListItem addUser = new ColleagueListItem();
		addUser.setDisplayMode(3);
		addUser.setIsShow(true);
		// The add-friend row (mode 3) carries the friend-request count in its post field.
		addUser.setPost(String.valueOf(db.queryMyFriendRequest()));
		items.add(addUser);
		for (DepartmentInfo dep : deps)
			addDepartment(db, dep, items);
		// Replaced under the lock because searchColleague reads this list on the UI thread while
		// this method runs on a pool thread.
		synchronized (allColleagues) {
			allColleagues.clear();
			allColleagues.addAll(items);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// Re-applies the current search text so the visible rows match the new data.
				searchColleague(etSearch.getText().toString().trim());
			}
		});
	}

	private ColleagueListItem publicItem(String id, String name, String createUser) {
		ColleagueListItem item = new ColleagueListItem();
		item.setDisplayMode(0);
		item.setIsShow(true);
		item.setUserId(id);
		item.setParentId("hamletCommon");
		item.setName(name);
		item.setCreateGroupUser(createUser);
		// id must be a decimal integer, or parseInt throws.
		item.setNotifyId(Integer.parseInt(id));
		return item;
	}

	/**
	 * Appends one department depth first: a mode 1 header with the head count when it has people,
	 * then one mode 2 row per colleague, then each child department the same way. Example: a
	 * department with 3 people and one child adds its header, 3 rows, then the child's rows.
	 */
	private void addDepartment(DBManager db, DepartmentInfo dep, ArrayList<ColleagueListItem> items) {
		ArrayList<ColleagueInfo> colleagues = db.queryColleagueByGroupId(dep.groupId);
		if (colleagues.size() > 0) {
			ColleagueListItem groupItem = new ColleagueListItem();
			groupItem.setDisplayMode(1);
			groupItem.setGroupId(dep.groupId);
			groupItem.setIsShow(true);
			// Colleague rows of this department name this id in parentId.
			groupItem.setUserId(String.valueOf(dep.groupId));
			groupItem.setGroupName(dep.groupFullName + "（共" + colleagues.size() + "人）");
			items.add(groupItem);
		}
		for (ColleagueInfo colleague : colleagues) {
			ColleagueListItem item = new ColleagueListItem();
			item.setDisplayMode(2);
			item.setGroupName(dep.groupFullName);
			item.setGroupId(dep.groupId);
			item.setIsShow(true);
			item.setParentId(String.valueOf(dep.groupId));
			item.setUserId(String.valueOf(colleague.userId));
			item.setMapUserId(colleague.mapUserId);
			item.setPhone(colleague.cellPhone);
			item.setUserLoginName(colleague.userLoginName);
			// The head picture path is built from the user id, so it matches the chat rows' head
			// files for the same id.
			item.setLocalHeadFile(userHeadPicCache + colleague.userId + getString(R.string.user_head_extension));
			item.setHeadCacheUrl(userHeadPicCache);
			item.setName(colleague.realName);
			item.setPost(colleague.post);
			item.setNotifyId(colleague.userId);
			items.add(item);
		}
		// childGroupCount decides whether the database is asked for children at all.
		if (dep.childGroupCount > 0) {
			for (DepartmentInfo child : db.queryDepartmentByParentId(dep.groupId))
				addDepartment(db, child, items);
		}
	}

	private void searchColleague(String text) {
		colleagueList.clear();
		synchronized (allColleagues) {
			for (ColleagueListItem item : allColleagues) {
				// Empty text keeps every row, headers included; otherwise only colleague rows
				// whose real name or login name contains the text, case-sensitively, so headers
				// and group rows drop out. Example: "bc" matches login name "abcd".
				if (text.equals("") || (item.getDisplayMode() == 2 && (item.getName().contains(text) || item.getUserLoginName().contains(text))))
					colleagueList.add(item);
			}
		}
		colleagueAdapter.notifyDataSetChanged();
	}

	public void cleanSearchContent() {
		etSearch.setText("");
	}

	/**
	 * Flips entity's state and sets the same state on rows whose parentId equals its userId;
	 * sub-department headers set no parentId and keep their state.
	 */
	public void showAndHideGroup(ColleagueListItem entity) {
		boolean show = !entity.getIsShow();
		for (ColleagueListItem item : colleagueList) {
			if (item == entity || entity.getUserId().equals(item.getParentId()))
				item.setIsShow(show);
		}
		colleagueAdapter.notifyDataSetChanged();
	}

	public void collapseAndOpen(boolean collapse) {
		for (ColleagueListItem item : colleagueList) {
			// The add-friend row stays visible.
			if (item.getDisplayMode() != 3)
				item.setIsShow(!collapse);
		}
		colleagueAdapter.notifyDataSetChanged();
	}

	/**
	 * The argument is not read: the whole contact list is rebuilt from the database on a pool
	 * thread.
	 */
	public void addNewCustomGroup(CustomGroupInfo group) {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initColleagueData();
			}
		});
	}

	public void updateCustomGroupName(String newGroupName, String groupNotifyId) {
		// Renames the group in the database and in its chat row, then rebuilds the contacts.
		DBManager.getInstance(this).updateCustomGroupName(newGroupName, groupNotifyId);
		ChatListItem chatItem = chatAdapter.getItemByUserId(groupNotifyId);
		if (chatItem != null)
			chatItem.setName(newGroupName);
		chatAdapter.notifyDataSetChanged();
		addNewCustomGroup(null);
	}

	public void delCustomGroup(String groupNotifyId, String groupId) {
		DBManager db = DBManager.getInstance(this);
		// Removes the group, its members and its chat history from the database, then its chat
		// row, then refreshes unread counts and the contact list.
		db.delCustomGroupByNotifyId(groupNotifyId);
		db.delCustomGroupPeopleByGroupId(groupId);
		db.delChatByUserId(groupNotifyId);
		ChatListItem chatItem = chatAdapter.getItemByUserId(groupNotifyId);
		if (chatItem != null)
			chatList.remove(chatItem);
		chatAdapter.notifyDataSetChanged();
		setMessageReadNum();
		addNewCustomGroup(null);
	}

	public void renderOnlineUserResult(String onlineUserIds) {
		// Commas around both sides stop partial matches. Example: "3,12" becomes ",3,12,", which
		// holds ",12," but not ",1,".
		String ids = "," + onlineUserIds + ",";
		for (ColleagueListItem item : colleagueList) {
			// Colleague rows are shown only when online; other row kinds keep their state.
			if (item.getDisplayMode() == 2)
				item.setIsShow(ids.contains("," + item.getUserId() + ","));
		}
		colleagueAdapter.notifyDataSetChanged();
	}

	//-----------------------会话-----------------------
	private void initChatData() {
		// Runs on a pool thread and builds a local list; chatList is replaced only inside
		// runOnUiThread.
		DBManager db = DBManager.getInstance(this);
		ArrayList<ChatHistoryInfo> histories = db.queryAllMyChatList();
		// The leading "0" keeps the id list non-empty even without direct chats, giving "0" or,
		// say, "0,5,9".
		StringBuilder userIds = new StringBuilder("0");
		for (ChatHistoryInfo history : histories) {
			// A receiver below the public message id marks a direct chat; its sender id goes into
			// the list passed to the second query.
			if (history.sendToUserId < Integer.parseInt(getString(R.string.app_public_message_id)))
				userIds.append(",").append(history.userId);
		}
		histories.addAll(db.queryAllMySendChatListExceptUserIds(userIds.toString()));
		final ArrayList<ChatListItem> items = new ArrayList<ChatListItem>();
		for (ChatHistoryInfo history : histories) {
			String id = conversationId(String.valueOf(history.userId), String.valueOf(history.sendToUserId));
			boolean exists = false;
			// Histories that map to one conversation id collapse to the first one seen, so the
			// order of the two queries decides which message shows as last.
			for (ChatListItem item : items)
				exists |= item.getUserId().equals(id);
			if (exists)
				continue;
			ChatListItem item = newChatItem(id);
			String text = lastContent(history.msgContentType, history.msgContent);
			// Public, department and group conversations show the sender name before the text.
			item.setLastContent(history.sendToUserId >= Integer.parseInt(getString(R.string.app_public_message_id)) ? history.userName + ":" + text : text);
			item.setLastTime(history.sendDate + " " + history.sendTime);
			item.setLastDateTime(history.sendDateTime);
			items.add(item);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				chatList.clear();
				chatList.addAll(items);
				sortChatList();
			}
		});
	}

	/** 会话号：单聊为对方用户id，其余为接收方（全体、部门、群组）的id */
	private String conversationId(String userId, String sendToUserId) {
		// Receivers at or above the public message id are shared conversations keyed by the
		// receiver; a direct chat is keyed by the other party, the receiver when the current user
		// sent it and the sender otherwise. Example: with the current user as 5, both 5 to 9 and 9
		// to 5 give 9.
		if (Integer.parseInt(sendToUserId) >= Integer.parseInt(getString(R.string.app_public_message_id)))
			return sendToUserId;
		return userId.equals(CurrentUser.getUserId()) ? sendToUserId : userId;
	}

	private ChatListItem newChatItem(String id) {
		DBManager db = DBManager.getInstance(this);
		int notifyId = Integer.parseInt(id);
		int publicId = Integer.parseInt(getString(R.string.app_public_message_id));
		String name;
		// Id ranges choose the name source: below the public id a colleague (the id text when
		// unknown), the public id itself, below the team start id a department, otherwise a custom
		// group.
		if (notifyId < publicId) {
			ColleagueInfo colleague = db.queryColleagueByUserId(notifyId);
			name = colleague != null ? colleague.realName : id;
		} else if (notifyId == publicId)
			name = getString(R.string.app_public_message_name);
		else if (notifyId < Integer.parseInt(getString(R.string.app_team_message_start_id)))
			name = db.queryDepartmentNameByNotifyId(notifyId);
		else
			name = db.queryCustomGroupNameByNotifyId(notifyId);
		ChatListItem item = new ChatListItem();
		item.setUserId(id);
		item.setName(name);
		item.setNotifyId(notifyId);
		item.setHeadCacheUrl(userHeadPicCache);
		item.setLocalHeadFile(userHeadPicCache + id + getString(R.string.user_head_extension));
		item.setMsgNum(db.queryMyUnReadMsgCountOnSpecifyUser(id, notifyId));
		// Pins are stored as id#pinTime; the # keeps id 4 from matching an entry for 42. Example:
		// entry 42#5000 pins conversation 42 with pin time 5000.
		for (String top : ConfigHelper.getChatDataTopParam(this)) {
			if (top.startsWith(id + "#")) {
				item.setIsTop(true);
				item.setTopDateTime(Long.parseLong(top.substring(id.length() + 1)));
			}
		}
		return item;
	}

	private String lastContent(int msgContentType, String text) {
		// Any type other than 0, 1 or 2 is labelled as video.
		switch (msgContentType) {
			case 0:
				return text;
			case 1:
				return "[图片]";
			case 2:
				return "[语音]";
			default:
				return "[视频]";
		}
	}

	/** 置顶的在前（后置顶的更前），其余按最后消息时间倒序 */
	private void sortChatList() {
		Collections.sort(chatList, new Comparator<ChatListItem>() {
			// Pinned rows come first, newest pin first; the rest follow by comparing their
			// lastTime strings in descending order.
			public int compare(ChatListItem a, ChatListItem b) {
				if (a.getIsTop() != b.getIsTop())
					return a.getIsTop() ? -1 : 1;
				if (a.getIsTop())
					return Long.compare(b.getTopDateTime(), a.getTopDateTime());
				return b.getLastTime().compareTo(a.getLastTime());
			}
		});
		chatAdapter.notifyDataSetChanged();
	}

	public void updateChatListOnReceiveMsg(ChatMsgEntity entity) {
		updateChatList(conversationId(entity.getUserId(), entity.getSendToUserId()), entity);
	}

	public void updateChatListOnSendMsg(ChatMsgEntity entity) {
		// When the current user sends, the receiver id is the conversation key.
		updateChatList(entity.getSendToUserId(), entity);
	}

	private void updateChatList(String id, ChatMsgEntity entity) {
		ChatListItem item = chatAdapter.getItemByUserId(id);
		// A message for an unknown conversation adds a new row.
		if (item == null) {
			item = newChatItem(id);
			chatList.add(item);
		}
		// Type 1 with a time value is labelled as an emoticon rather than a picture.
		String text = entity.getMsgContentType() == 1 && entity.getTime() != null ? "[表情]" : lastContent(entity.getMsgContentType(), entity.getText());
		item.setLastContent(Integer.parseInt(entity.getSendToUserId()) >= Integer.parseInt(getString(R.string.app_public_message_id))
				? entity.getName() + ":" + text : text);
		// lastTime is rebuilt from sendDate: characters 0-3, 5-6 and 8-9 joined by dashes, a
		// space, then everything from index 12; sendDate must be at least 12 characters long or
		// substring throws.
		item.setLastTime(entity.getSendDate().substring(0, 4) + "-" + entity.getSendDate().substring(5, 7) + "-"
				+ entity.getSendDate().substring(8, 10) + " " + entity.getSendDate().substring(12));
		sortChatList();
		setMessageReadNum();
	}

	/**
	 * Uses the same key as conversationId, so the row found matches the one
	 * updateChatListOnReceiveMsg created.
	 */
	public void removeChatListOnSpecifyUser(String userId, int sendToUserId) {
		ChatListItem item = chatAdapter.getItemByUserId(conversationId(userId, String.valueOf(sendToUserId)));
		if (item != null)
			chatList.remove(item);
		chatAdapter.notifyDataSetChanged();
		setMessageReadNum();
	}

	/** 刷新各会话及消息页签上的未读数 */
	public void setMessageReadNum() {
		DBManager db = DBManager.getInstance(this);
		// Each row's count is queried again from the database; the chat tab badge shows the
		// overall total.
		for (ChatListItem item : chatList)
			item.setMsgNum(db.queryMyUnReadMsgCountOnSpecifyUser(item.getUserId(), item.getNotifyId()));
		chatAdapter.notifyDataSetChanged();
		showNum(tvChatNum, db.queryMyAllUnReadMsgCount());
	}

	public void showChatPopMenu(ChatListItem entity) {
		Intent intent = new Intent(this, ChatPopMenu.class);
		intent.putExtra("popMenuEntity", entity);
		// Returns to onActivityResult with request code 1001 and the chosen menuIndex.
		startActivityForResult(intent, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1003 is the new-version dialog; OK opens the in-app browser on the URL stored by
		// initHandler.
		if (requestCode == 1003) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, GeneralBrowserActivity.class);
				intent.putExtra("title", "新版本下载");
				intent.putExtra("url", newVersionUrl);
				startActivity(intent);
			}
			return;
		}
		if (requestCode != 1001 || resultCode != RESULT_OK)
			return;
		// The entity comes back serialized, so the live row is looked up again by userId.
		ChatListItem entity = (ChatListItem) data.getSerializableExtra("popMenuEntity");
		ChatListItem item = chatAdapter.getItemByUserId(entity.getUserId());
		DBManager db = DBManager.getInstance(this);
		// 1 opens user details, 2 deletes the conversation, 3 marks it read, 4 toggles its pin;
		// other values only resort and refresh.
		switch (data.getIntExtra("menuIndex", 0)) {
			case 1:
				Intent intent = new Intent(this, UserDetails.class);
				intent.putExtra("userId", Integer.parseInt(entity.getUserId()));
				startActivity(intent);
				break;
			case 2:
				// Deletes the history, drops any pin entry and removes the row.
				db.delChatByUserId(entity.getUserId());
				removeTop(entity.getUserId());
				chatList.remove(item);
				break;
			case 3:
				db.updateChatHistoryReadStatusOnSpecifyUser(entity.getUserId());
				break;
			case 4:
				// The pin entry is removed first; when the row was not pinned, a new entry with
				// the current time is added and saved, so a second toggle unpins. isTop flips
				// last.
				Set<String> tops = removeTop(entity.getUserId());
				if (!item.getIsTop()) {
					item.setTopDateTime(System.currentTimeMillis());
					tops.add(entity.getUserId() + "#" + item.getTopDateTime());
					ConfigHelper.setChatDataTopParam(this, tops);
				}
				item.setIsTop(!item.getIsTop());
				break;
		}
		// Every branch ends with a resort and fresh unread counts.
		sortChatList();
		setMessageReadNum();
	}

	/**
	 * Saves the pin set without id's entry and returns that set for the caller to extend.
	 */
	private Set<String> removeTop(String id) {
		Set<String> tops = new HashSet<String>();
		for (String top : ConfigHelper.getChatDataTopParam(this)) {
			if (!top.startsWith(id + "#"))
				tops.add(top);
		}
		ConfigHelper.setChatDataTopParam(this, tops);
		return tops;
	}

	//-----------------------工作模块-----------------------
	/** 每个模块一行：名称和待办数，点击打开该模块的界面 */
	static void initModules(final Activity activity, LinearLayout container, Object[][] modules, TextView[] nums) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (final Object[] module : modules) {
			// Inflated against the container without attaching, then added at the end of the loop.
			View row = inflater.inflate(R.layout.app_main_frame_module_item, container, false);
			((TextView) row.findViewById(R.id.tv_module_name)).setText((String) module[1]);
			// The type number is the slot in nums; type 7 in WORK_MODULES fills workNums[7].
			nums[(Integer) module[0]] = (TextView) row.findViewById(R.id.tv_module_num);
			row.setOnTouchListener(ToolHelper.TouchDark);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClassName(activity, (String) module[2]);
					// Only workflow rows carry a fourth element, the queryType.
					if (module.length > 3)
						intent.putExtra("queryType", (String) module[3]);
					activity.startActivity(intent);
				}
			});
			container.addView(row);
		}
	}

	/** 从服务器读取各模块的待办数 */
	private void downloadModuleNum() {
		downloadModuleNum(this, workCount, attendanceCount);
	}

	/**
	 * Expects JSON with a boolean Result plus Work and Attendance objects keyed "0" to "9"; a
	 * missing key becomes 0 through optInt. A null reply, unparsable JSON or Result false leaves
	 * both arrays as they were.
	 */
	static void downloadModuleNum(Context context, int[] workCount, int[] attendanceCount) {
		String result = postToServer(context, R.string.server_get_module_num_handler, "&uid=" + CurrentUser.getUserId(), "getModuleNum", "IWantToGetModuleNum");
		try {
			JSONObject json = new JSONObject(result);
			if (!json.getBoolean("Result"))
				return;
			for (int i = 0; i < 10; i++) {
				workCount[i] = json.getJSONObject("Work").optInt(String.valueOf(i));
				attendanceCount[i] = json.getJSONObject("Attendance").optInt(String.valueOf(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void renderModuleNum() {
		int total = 0;
		for (int i = 0; i < 10; i++) {
			showNum(workNums[i], workCount[i]);
			showNum(attendanceNums[i], attendanceCount[i]);
			// Only slots with a row count toward the work tab total; workCount[8] is never added
			// because no work module has type 8.
			total += (workNums[i] != null ? workCount[i] : 0) + (attendanceNums[i] != null ? attendanceCount[i] : 0);
		}
		showNum(tvWorkNum, total);
	}

	static void showNum(TextView tv, int num) {
		if (tv == null)
			return;
		// Example: 150 shows "99+"; 0 or less hides the badge.
		tv.setText(num > 99 ? "99+" : String.valueOf(num));
		tv.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
	}

	/** opType：1 减去factor，2 加上factor，3 从服务器重新读取 */
	public void updateWorkModuleNum(int moduleType, int factor, int opType) {
		// Type 8 is counted in slot 7, the new-friends row.
		updateModuleNum(workCount, moduleType == 8 ? 7 : moduleType, factor, opType);
	}

	public void updateAttandenceModuleNum(int moduleType, int factor, int opType) {
		updateModuleNum(attendanceCount, moduleType, factor, opType);
	}

	/**
	 * opType 3 reloads both arrays on a pool thread and redraws through message 2; 1 subtracts
	 * factor, any other value adds it, never below 0. Example: count 2, factor 5, opType 1 gives
	 * 0.
	 */
	private void updateModuleNum(int[] counts, int moduleType, int factor, int opType) {
		if (opType == 3) {
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					downloadModuleNum();
					initHandler.sendEmptyMessage(2);
				}
			});
			return;
		}
		counts[moduleType] = Math.max(0, counts[moduleType] + (opType == 1 ? -factor : factor));
		renderModuleNum();
	}

	//-----------------------菜单-----------------------
	public void chooseCustomPerson() {
		startActivity(new Intent(this, ColleagueInfoList.class));
	}

	public void configWorkDay() {
		startActivity(new Intent(this, WorkDayConfig.class));
	}

	public void scanQrCode() {
		QRCodeUtil.startQRCodeActivity(this);
	}

	/** 应请求定位一次，结果记在myLocation中（没有上传位置的服务器接口） */
	public void requestMyLocation() {
		// A new client per request; the listener stops it after the first result.
		final LocationClient client = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll");
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				myLocation = location;
				client.stop();
			}
		});
		client.start();
	}
	private BDLocation myLocation;

	/** 检查新版本，有新版本且未被暂缓时提示更新 */
	public void checkUpdateOnline() {
		if (!needShowNewVersionDialog)
			return;
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				// Sends the installed version name as the field value; the reply is read as
				// true#name#info#url.
				String result = postToServer(AppMainFrame.this, R.string.server_check_new_version_handler, "", "checkNewVersion", ToolHelper.getAppVersionName(AppMainFrame.this));
				if (result == null || !result.startsWith("true#"))
					return;
				// The limit -1 keeps empty fields, so an empty info part still leaves the URL at
				// index 3.
				String[] arr = result.split("#", -1);
				// A reply naming the installed version means no prompt.
				if (arr[1].equals(ToolHelper.getAppVersionName(AppMainFrame.this)))
					return;
				// Cleared on the pool thread before the message is posted, so a later check in
				// this frame does not prompt again.
				needShowNewVersionDialog = false;
				Message msg = initHandler.obtainMessage(3);
				Bundle data = new Bundle();
				data.putString("newVerName", arr[1]);
				data.putString("newVerInfo", arr[2]);
				data.putString("newVerUrl", arr[3]);
				msg.setData(data);
				msg.sendToTarget();
			}
		});
	}

	/** 以multipart表单POST一个字段到服务器，返回应答文本，失败时返回null */
	static String postToServer(Context context, int handler, String params, String tag, String value) {
		try {
			// The URL is server root, handler path, "?key=" and the access key, then params, which
			// start with "&" when present.
			HttpURLConnection conn = DownloadHelper.openConnection(context, ConfigHelper.getServerWebRoot(context)
					+ context.getString(handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + params);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				// One multipart part named tag holding value, followed by the closing boundary.
				// Example: tag "checkNewVersion" and value "abc" send one part named
				// checkNewVersion containing abc.
				out.write(("--+++++\r\nContent-Disposition: form-data; name=\"" + tag + "\";\r\n\r\n" + value + "\r\n--+++++--\r\n").getBytes("UTF-8"));
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			// A status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = null;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Reads until the stream reports its end, then decodes the bytes as UTF-8.
				for (int n; (n = in.read(buf)) > 0; )
					buffer.write(buf, 0, n);
				return buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
		} catch (Exception e) {
			// Any exception, connection failures included, ends in null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog instead of closing the frame.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, ExitDialog.class));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerBroadcastReceiver in onCreate.
		unregisterReceiver(receiveReceiver);
		unregisterReceiver(sendReceiver);
		pd.dismiss();
		// A newer frame may already own instance; it is cleared only while it is still this one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
