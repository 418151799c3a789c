/*
 * Shows the member grid of a department or custom chat group and lets a custom group's manager
 * rename it, add or remove members, and lets any member dissolve or leave it. The group is chosen
 * by CurrentChatToUser's notify id: ids below the app_team_message_start_id resource are
 * department groups, the others are custom groups loaded into cgi. Each server change follows the
 * same path: a dialog or activity result triggers a network check, a background task on
 * MainActivity.cachedThreadPool posts a multipart request, and processHandler receives a numbered
 * message on the UI thread. Handler cases 0 to 3 refresh the views, send broadcasts and push
 * command strings to the other members through customGroupUserIds; case 4 reports failure.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListGroupPersonViewAdapter;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.switchbutton.SwitchButton;

public class GroupDetails extends Activity
{
	private static String TAG = "GroupDetails";

	/**
	 * Folder for cached head pictures, built once in onCreate; each member's head file is this
	 * path plus the user id plus the user_head_extension resource.
	 */
	private String userHeadPicCache;
	private GridView lstGrid;
	private TextView title;
	private ListGroupPersonViewAdapter mAdapter;
	/**
	 * Backing list of the grid adapter, so every add or remove here must be followed by
	 * notifyDataSetChanged on mAdapter.
	 */
	private ArrayList<GroupPersonItem> mDataArrays;

	/**
	 * Custom group loaded in onCreate; it stays null for department groups and when no custom
	 * group row matches the notify id, and the manager-only actions are wired only when it is
	 * non-null.
	 */
	private CustomGroupInfo cgi;
	private TextView groupName;
	/**
	 * Notify id string of the group, copied from CurrentChatToUser in onCreate; it is used as the
	 * group's key in broadcasts, the mute list and command strings.
	 */
	private String currentChatToUserId;

	/**
	 * Shared spinner that cannot be cancelled; it is shown before each background request and
	 * dismissed in every handler case and in exitDialog.
	 */
	private ProgressDialog pd;
	private ConnectivityManager sockMan;

	/**
	 * Member count shown in the title; iniPersons, addPersonToGroup and handler case 3 keep it in
	 * step with mDataArrays.
	 */
	private int personNum = 0;
	/**
	 * Comma-terminated ids of custom group members, e.g. "7,12,34,"; the handler strips the last
	 * comma to get the recipient list for member commands, so it must not be empty when a command
	 * is sent.
	 */
	private StringBuilder customGroupUserIds = new StringBuilder();

	/**
	 * Member picked by the last long click; removePersonToGroup and handler case 3 both read it,
	 * so it names the member being removed until case 3 runs.
	 */
	private GroupPersonItem longClickEntity;

	/**
	 * Colleagues picked in the chooser, stored in onActivityResult and read again by the worker
	 * and handler case 2 after the request.
	 */
	private Object[] cobjs;
	/**
	 * Name entered in the rename dialog; updateGroupName sends it and handler case 1 shows it once
	 * the server accepts it.
	 */
	private String newGroupName;

	/**
	 * Created during construction on the UI thread, so it is bound to the main looper. Background
	 * tasks talk to the views only through it: 0 dissolve or leave done, 1 rename done, 2 members
	 * added, 3 member removed, 4 request failed.
	 */
	private Handler processHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case 0:// delete and quit group success
					{
						// Closes the open chat screen for this group before the group is dropped.
						if (ChatMainActivity.instance != null)
						{
							ChatMainActivity.instance.cleanAndExit();
						}

						// send broadcast to MainAty
						Intent deleteAndQuitBroadIntent = new Intent(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION);
						// The main screen receiver needs both the notify id and the group id to
						// drop the entry.
						deleteAndQuitBroadIntent.putExtra("groupNotifyId", currentChatToUserId);
						deleteAndQuitBroadIntent.putExtra("groupId", cgi.groupId);
						sendBroadcast(deleteAndQuitBroadIntent);

						// send delete status command to other group members
						String delOrQuitString = "";
						// "true" marks a dissolve by the manager and "false" marks a member
						// leaving; deleteAndQuit sends the server the same flag.
						if ((cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId())))
						{
							delOrQuitString = "true";
						}
						else
						{
							delOrQuitString = "false";
						}

						// Command format is QuitCustomGroup#notifyId#flag#userId#groupId, sent to
						// every stored member id; the list keeps the current user, who was added
						// by iniPersons.
						OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this, customGroupUserIds.toString()
								.substring(0, customGroupUserIds.length() - 1), "QuitCustomGroup#"
								+ currentChatToUserId + "#" + delOrQuitString + "#" + CurrentUser.getUserId() + "#"
								+ cgi.groupId);

						/* 如果不使用signalr，提交离组消息请求 */
						if (!Boolean.parseBoolean(getString(R.string.app_use_signalr)))
						{
							// quit group not do delete
							if (delOrQuitString.equals("false"))
							{
								// send quit team send msg
								Intent quitTeamSendOfflineMessage = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
								// Sent only when the app_use_signalr resource is false and the
								// user is leaving rather than dissolving.
								quitTeamSendOfflineMessage.putExtra("quitCustomGroupId", cgi.groupId);
								sendBroadcast(quitTeamSendOfflineMessage);
							}
						}

						// clean
						pd.dismiss();

						// exit to group list aty
						exitDialog();

						break;
					}
					case 1:// update custom group name success
					{
						// clean
						pd.dismiss();

						// refresh 2 textview textContent
						groupName.setText(newGroupName);

						// The open chat title is renamed only when the current chat target is this
						// group; the empty check skips the case where no chat target is set.
						if (!CurrentChatToUser.getUserId().equals("")
								&& CurrentChatToUser.getUserId().equals(currentChatToUserId))
						{
							CurrentChatToUser.setUserRealName(newGroupName);

							if (ChatMainActivity.instance != null)
							{
								ChatMainActivity.instance.mTitle.setText(newGroupName);
							}
						}

						// send broadcast update group's name on mianfram
						Intent updGroupBroadIntent = new Intent(
								ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION);
						// The main screen finds the entry by notify id and shows the new name.
						updGroupBroadIntent.putExtra("newGroupName", newGroupName);
						updGroupBroadIntent.putExtra("groupNotifyId", currentChatToUserId);
						sendBroadcast(updGroupBroadIntent);

						// send update group's name status command to other group members
						OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this, customGroupUserIds.toString().substring(0,
								customGroupUserIds.length() - 1), "UpdateCustomGroupName#" + currentChatToUserId + "#"
								+ newGroupName);

						break;
					}
					case 2:// add person 2 group success
					{
						// clean
						pd.dismiss();

						// refresh
						mAdapter.notifyDataSetChanged();

						// refresh title number
						title.setText("接收消息成员(" + String.valueOf(personNum) + "人)");

						// The new rows were already put in mDataArrays and counted by
						// addPersonToGroup, so this case only refreshes the views and sends
						// commands.
						StringBuilder personIds = new StringBuilder();
						for (int i = 0; i < cobjs.length; i++)
						{
							ColleagueListItem clitm = (ColleagueListItem) cobjs[i];
							personIds.append(clitm.getUserId()).append(",");

							// New ids are appended before the broadcast, so the added members also
							// get the AddCustomGroupPerson command. The command carries the group
							// id, the added ids without the trailing comma, and the notify id.
							customGroupUserIds.append(clitm.getUserId()).append(",");
						}

						// send add person status command to other group members
						OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this, customGroupUserIds.toString().substring(0,
								customGroupUserIds.length() - 1), "AddCustomGroupPerson#" + cgi.groupId + "#"
								+ personIds.toString().substring(0, personIds.length() - 1) + "#" + cgi.notifyId);

						break;
					}
					case 3:// delete one person success
					{
						// clean
						pd.dismiss();

						// refresh
						// remove current selected GroupPersonItem 2 group list
						mDataArrays.remove(longClickEntity);
						// reduce current group's person num
						personNum--;
						// Refreshes the grid after longClickEntity was taken out of the adapter's
						// list and personNum was lowered.
						mAdapter.notifyDataSetChanged();

						// refresh title number
						title.setText("接收消息成员(" + String.valueOf(personNum) + "人)");

						// send remove person status command to other group members
						String newString = ("," + customGroupUserIds).replace("," + CurrentUser.getUserId() + ",", ",").substring(1);

						// Recipients are every member except the current user, the removed member
						// included. Example: with "7,12,34,", user 7 and 34 removed, the text
						// ",7,12,34," becomes ",12,34,", then "12,34," and "12,34" after trimming.
						OfflineMsgHelper.sendCmdBroadCast(GroupDetails.this, newString.substring(0,
								newString.length() - 1), "RemoveCustomGroupPerson#" + cgi.groupId + "#"
								+ longClickEntity.getUserId() + "#" + currentChatToUserId);

						// remove deleted Id from customGroupUserIds
						newString = ("," + customGroupUserIds).replace("," + longClickEntity.getUserId() + ",", ",").substring(1);
						// The same comma trick drops the removed id for later commands, so
						// "7,12,34," becomes "7,12,".
						customGroupUserIds = new StringBuilder();
						customGroupUserIds.append(newString);

						break;
					}
					case 4:// failed with some error
					{
						// Only the spinner and a toast; no local state changed before a failure
						// message is sent.
						pd.dismiss();
						Toast.makeText(GroupDetails.this, "操作失败，请重试", Toast.LENGTH_LONG).show();
						break;
					}
				}
			}
			// Runs for every message, including one sent after the thread was interrupted.
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds the views, loads the members for a department or custom group, and attaches
	 * manager-only, member and back actions. Everything that reads cgi's fields runs only when cgi
	 * was found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_group_user_details);

		// Kept for the network check done before each request.
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		mDataArrays = new ArrayList<GroupPersonItem>();
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(GroupDetails.this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		// Read once, so later changes to CurrentChatToUser do not affect this screen.
		currentChatToUserId = CurrentChatToUser.getUserId();

		// Made not cancelable so the user cannot dismiss it while a request is running; only the
		// handler and exitDialog close it.
		pd = new ProgressDialog(GroupDetails.this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);

		lstGrid = (GridView) findViewById(R.id.gridview);
		// set listener 2 gridview
		lstGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position maps straight to mDataArrays because the adapter was built on that
				// list.
				GroupPersonItem gpi = mDataArrays.get(position);

				viewPersonDetails(gpi);
			}
		});

		title = (TextView) findViewById(R.id.tv_title);

		RelativeLayout rl_groupName = (RelativeLayout) findViewById(R.id.rl_groupName);
		groupName = (TextView) findViewById(R.id.tv_groupName);

		TextView groupPeople = (TextView) findViewById(R.id.tv_createUser);
		TextView groupCreateTime = (TextView) findViewById(R.id.tv_createTime);

		SwitchButton groupSoundControl = (SwitchButton) findViewById(R.id.sb_sound);
		// The switch shows whether this group's id is in the stored mute list of notify ids.
		groupSoundControl.setChecked(OfflineMsgHelper.groupNotifyMuted(
				ConfigHelper.getUserGroupNotifyParam(GroupDetails.this), currentChatToUserId));
		groupSoundControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Save this to local preferences
				String noNotifyUserIds = ConfigHelper.getUserGroupNotifyParam(GroupDetails.this);

				// Turning it on appends "id," to the list and turning it off removes it. Both
				// append branches give the same result when the stored list is empty.
				if (isChecked)
				{
					if (noNotifyUserIds.equals(""))
					{
						ConfigHelper.setUserGroupNotifyParam(GroupDetails.this, currentChatToUserId + ",");
					}
					else
					{
						ConfigHelper.setUserGroupNotifyParam(GroupDetails.this, noNotifyUserIds + currentChatToUserId
								+ ",");
					}
				}
				else
				{
					// Same comma trick as for member ids: for list "5,9," and id 9, ",5,9,"
					// becomes ",5," and then "5,".
					String remaining = ("," + noNotifyUserIds).replace("," + currentChatToUserId + ",", ",").substring(1);
					ConfigHelper.setUserGroupNotifyParam(GroupDetails.this, remaining);
				}
			}
		});

		// ini custom group persons
		if (CurrentChatToUser.getNotifyId() < Integer.parseInt(getString(R.string.app_team_message_start_id)))
		{
			// query current group id
			DepartmentInfo dpti = DBManager.getInstance(GroupDetails.this).queryDepartmentByNotifyId(
					CurrentChatToUser.getNotifyId());
			// With no department row the grid gets no adapter and the title shows zero members.
			if (dpti != null)
			{
				// query group person
				ArrayList<ColleagueInfo> cltionForGroup = DBManager.getInstance(GroupDetails.this)
						.queryColleagueByGroupIdContainSelf(dpti.groupId, false);
				iniPersons(cltionForGroup, 1);
			}
		}
		else
		{
			// At or above the threshold the notify id belongs to a custom group; a null result
			// means the group is not stored locally, and the actions below stay hidden.
			cgi = DBManager.getInstance(GroupDetails.this).queryCustomGroupByNotifyId(
					CurrentChatToUser.getNotifyId());

			if (cgi != null)
			{
				// query group person
				ArrayList<ColleagueInfo> cltionForGroup = DBManager.getInstance(GroupDetails.this)
						.queryColleagueByCustomGroupIdContainSelf(cgi.groupId);
				iniPersons(cltionForGroup, 2);
			}
		}

		// personNum was counted by iniPersons just above, so the title count matches the loaded
		// list.
		title.setText("接收消息成员(" + String.valueOf(personNum) + "人)");

		// if current group exists and current user is identified as the manager, then he can remove members and rename this group
		if ((CurrentChatToUser.getNotifyId() >= Integer.parseInt(getString(R.string.app_team_message_start_id)))
				&& cgi != null && (cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId())))
		{
			// set listener 2 gridview
			lstGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Stored in the field so the pop menu result and the removal task use this
					// member.
					longClickEntity = mDataArrays.get(position);

					// if currentUser long clicked himself, nothing should be done
					if (String.valueOf(longClickEntity.getUserId()).equals(CurrentUser.getUserId()))
					{
						// Returning true consumes the event, so a long click on oneself opens no
						// menu and no details.
						return true;
					}

					// show pop menu for viewing details and deleting users from custom group
					Intent popMenuIntent = new Intent(GroupDetails.this, GroupDetailPopMenu.class);

					Bundle bundle = new Bundle();
					// The pop menu returns this entity in its result under the same key, together
					// with a menuIndex.
					bundle.putSerializable("popMenuEntity", longClickEntity);
					popMenuIntent.putExtras(bundle);

					// Request code 1001 is handled in onActivityResult as view details (index 1)
					// or remove (index 2).
					startActivityForResult(popMenuIntent, 1001);

					return true;
				}
			});

			// set listener 2 groupname layout
			rl_groupName.setClickable(true);
			rl_groupName.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// go 2 InputCustomGroupNameDialog
					Intent inputCGNDialogIntent = new Intent(GroupDetails.this, InputCustomGroupNameDialog.class);
					// The current name is passed in; the result comes back under request code
					// 1003.
					inputCGNDialogIntent.putExtra("oldGroupName", groupName.getText().toString());
					startActivityForResult(inputCGNDialogIntent, 1003);
				}
			});
		}

		// return event
		ImageButton btnReturn = (ImageButton) findViewById(R.id.btn_back);
		btnReturn.setOnTouchListener(ToolHelper.TouchDark);
		btnReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				exitDialog();
			}
		});

		// The group name is taken from the chat target, not from cgi, so department groups also
		// show a name.
		groupName.setText(CurrentChatToUser.getUserRealName());

		// Delete and quit buttons
		Button deleteAndQuitBtn = (Button) findViewById(R.id.btnQuitGroup);
		ImageButton addPersonBtn = (ImageButton) findViewById(R.id.right_btn);
		RelativeLayout rl_createPeople = (RelativeLayout) findViewById(R.id.rl_createUser);
		RelativeLayout rl_createTime = (RelativeLayout) findViewById(R.id.rl_createTime);

		// a custom group no longer kept here (its member was removed meanwhile) has no actions
		if (CurrentChatToUser.getNotifyId() < Integer.parseInt(getString(R.string.app_team_message_start_id)) || cgi == null)
		{
			// Department groups and custom groups not found locally show no dissolve/leave button,
			// add button, creator or create time.
			deleteAndQuitBtn.setVisibility(View.GONE);
			addPersonBtn.setVisibility(View.GONE);
			rl_createPeople.setVisibility(View.GONE);
			rl_createTime.setVisibility(View.GONE);
		}
		else
		{
			deleteAndQuitBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetails.this);
					builder.setIcon(R.drawable.warning);
					builder.setTitle("警告");
					String warningMessage = "";
					// The warning text depends on whether the current user manages the group,
					// matching the dissolve or leave flag that deleteAndQuit sends.
					if (cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId()))
					{
						warningMessage = "是否确定解散该群？";
					}
					else
					{
						warningMessage = "是否确定退出该群组？";
					}
					builder.setMessage(warningMessage);
					builder.setPositiveButton("是", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// make sure network available
							boolean isOnline = false;
							// Only a connected network whose type name is wifi, mobile or
							// cellular, ignoring case, counts as online; otherwise a toast is
							// shown and nothing is sent.
							NetworkInfo cmobile = sockMan.getActiveNetworkInfo();
							if (cmobile == null)
							{
								Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
							}
							else
							{
								String netType = cmobile.getTypeName();
								// make sure wifi or mobile available
								if (!(cmobile.isConnected() && (netType.toLowerCase().equals("wifi")
										|| netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals(
										"cellular"))))
								{
									Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
								}
								else
								{
									isOnline = true;
								}
							}

							// if network available
							if (isOnline)
							{
								pd.setMessage("正在处理，请稍候...");
								pd.show();

								// The request runs off the UI thread; deleteAndQuit reports back
								// through processHandler with message 0 or 4.
								MainActivity.cachedThreadPool.execute(new Runnable()
								{
									public void run()
									{
										deleteAndQuit();
									}
								});
							}
						}
					});

					builder.setNegativeButton("否", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});
					builder.show();
				}
			});

			// Always true in this branch, because the enclosing condition already requires cgi to
			// be non-null.
			if (cgi != null)
			{
				groupPeople.setText(cgi.managerUserName);
				groupCreateTime.setText(cgi.createTime);

				// if current user is group's creator, then he could add people by this button
				if (cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId()))
				{
					// Only the manager gets the add button; other members have it hidden.
					addPersonBtn.setOnTouchListener(ToolHelper.TouchDark);
					addPersonBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// open another activity ,viwer choose colleague
							Intent colleagueInfoListIntent = new Intent(GroupDetails.this, ColleagueInfoList.class);
							// Clears CurrentUser.showAll before the chooser opens when
							// ConfigHelper.getIsYnUFEOA is true.
							if(ConfigHelper.getIsYnUFEOA(GroupDetails.this))
							{
								CurrentUser.showAll=false;
							}
							// Turns on multiple choice in the chooser; the picked colleagues come
							// back as "chooseList" under request code 1002.
							colleagueInfoListIntent.putExtra("chooseMore", true);
							colleagueInfoListIntent.putExtra("chooseMoreGourpId", currentChatToUserId);
							startActivityForResult(colleagueInfoListIntent, 1002);
						}
					});
				}
				else
				{
					addPersonBtn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Fills mDataArrays and personNum from the queried colleagues and binds the grid adapter.
	 * roomType 2 (custom group) also records each id in customGroupUserIds; roomType 1
	 * (department) does not, because member commands exist only for custom groups.
	 */
	private void iniPersons(ArrayList<ColleagueInfo> cio, int roomType)
	{
		for (ColleagueInfo ci : cio)
		{
			if (roomType == 2)
			{
				// Each id is followed by a comma, e.g. ids 7 and 12 give "7,12,".
				customGroupUserIds.append(ci.userId).append(",");
			}

			GroupPersonItem tmpEntity = new GroupPersonItem();
			tmpEntity.setUserId((ci.userId));
			tmpEntity.setName(ci.realName);
			// Points at the cached head picture file for this user in userHeadPicCache.
			tmpEntity.setLocalHeadFile(this.userHeadPicCache + ci.userId
					+ getString(R.string.user_head_extension));

			mDataArrays.add(tmpEntity);
			personNum++;
		}

		// Called at most once from onCreate, so a single adapter is built on mDataArrays.
		mAdapter = new ListGroupPersonViewAdapter(GroupDetails.this, mDataArrays);
		lstGrid.setAdapter(mAdapter);
	}

	/**
	 * Opens UserDetails for a grid member, from a click or from the pop menu.
	 */
	private void viewPersonDetails(GroupPersonItem gpi)
	{
		// view Colleague details
		Intent userDetailsIntent = new Intent(GroupDetails.this, UserDetails.class);

		// if (if click self head icon, userId will not be passed 2 UserDetails,
		// otherwise, userId will be passed 2 UserDetails
		if (String.valueOf(gpi.getUserId()).equals(CurrentUser.getUserId()))
		{
			// For oneself only isAccount is sent, and no user id.
			userDetailsIntent.putExtra("isAccount", true);
		}
		else
		{
			// For other members the extras show that the details were opened from a group.
			userDetailsIntent.putExtra("userId", gpi.getUserId());
			userDetailsIntent.putExtra("isSendMsgFinish", false);
			userDetailsIntent.putExtra("isFromGroup", true);
			userDetailsIntent.putExtra("isFromGroupDetails", true);
		}

		startActivity(userDetailsIntent);
	}

	/**
	 * Handles the results of the pop menu (1001), the colleague chooser (1002) and the rename
	 * dialog (1003). Each server action is started only after the same network check as the
	 * dissolve button, and then runs on the thread pool.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// pop menu result: view GroupPersonItem details or remove person
		if (requestCode == 1001)
		{
			if (resultCode == RESULT_OK)
			{
				// A missing menuIndex defaults to 1, which opens the details view.
				int index = data.getIntExtra("menuIndex", 1);
				GroupPersonItem gpi = (GroupPersonItem) data.getSerializableExtra("popMenuEntity");

				switch (index)
				{
					case 1:
					{
						viewPersonDetails(gpi);
						break;
					}
					case 2:
					{
						// make sure network available
						boolean isOnline = false;
						// Removal runs on longClickEntity, which is set by the long click that
						// opened this menu, not on gpi.
						NetworkInfo cmobile = sockMan.getActiveNetworkInfo();
						if (cmobile == null)
						{
							Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
						}
						else
						{
							String netType = cmobile.getTypeName();
							// make sure wifi or mobile available
							if (!(cmobile.isConnected() && (netType.toLowerCase().equals("wifi")
									|| netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals(
									"cellular"))))
							{
								Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
							}
							else
							{
								isOnline = true;
							}
						}

						// if network available
						if (isOnline)
						{
							pd.setMessage("正在处理，请稍候...");
							pd.show();

							// removePersonToGroup reports back with message 3 or 4.
							MainActivity.cachedThreadPool.execute(new Runnable()
							{
								public void run()
								{
									removePersonToGroup();
								}
							});
						}

						break;
					}
				}
			}
		}
		// add person to group
		else if (requestCode == 1002)
		{
			if (resultCode == RESULT_OK)
			{
				// make sure network available
				boolean isOnline = false;
				NetworkInfo cmobile = sockMan.getActiveNetworkInfo();
				if (cmobile == null)
				{
					Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
				}
				else
				{
					String netType = cmobile.getTypeName();
					// make sure wifi or mobile available
					if (!(cmobile.isConnected() && (netType.toLowerCase().equals("wifi")
							|| netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))))
					{
						Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
					}
					else
					{
						isOnline = true;
					}
				}

				// if network available
				if (isOnline)
				{
					pd.setMessage("正在处理，请稍候...");
					pd.show();

					// get Selected Colleague
					Serializable s = data.getSerializableExtra("chooseList");
					// The chooser returns an Object[] of ColleagueListItem; it is stored in cobjs
					// because handler case 2 reads it again.
					cobjs = (Object[]) s;

					MainActivity.cachedThreadPool.execute(new Runnable()
					{
						public void run()
						{
							addPersonToGroup(cobjs);
						}
					});
				}
			}
		}
		// refresh group's name
		else if (requestCode == 1003)
		{
			if (resultCode == RESULT_OK)
			{
				// Stored in the field before the request so handler case 1 can show it once the
				// server accepts it.
				newGroupName = data.getStringExtra("groupName");

				// if new group name equals old group name, then do nothing
				if (newGroupName.equals(groupName.getText()))
				{
					// Returns before the network check, so no spinner is shown and no request is
					// sent.
					return;
				}

				// make sure network available
				boolean isOnline = false;
				NetworkInfo cmobile = sockMan.getActiveNetworkInfo();
				if (cmobile == null)
				{
					Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
				}
				else
				{
					String netType = cmobile.getTypeName();
					// make sure wifi or mobile available
					if (!(cmobile.isConnected() && (netType.toLowerCase().equals("wifi")
							|| netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))))
					{
						Toast.makeText(GroupDetails.this, "网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
					}
					else
					{
						isOnline = true;
					}
				}

				// if network available
				if (isOnline)
				{
					pd.setMessage("正在更新群组名称，请稍候...");
					pd.show();

					MainActivity.cachedThreadPool.execute(new Runnable()
					{
						public void run()
						{
							updateGroupName();
						}
					});
				}
			}
		}
	}

	/**
	 * Posts the dissolve or leave request for cgi and sends message 0 to processHandler only when
	 * the HTTP code is 200 and the first "#" field of the body reads true. Any exception, such as
	 * a timeout or a bad resource number, is caught and turned into message 4.
	 */
	private void deleteAndQuit()
	{
		Boolean requestResult = false;
		try
		{
			// The server key and current user id go in the query string; the group data goes in
			// the multipart body.
			URL url = new URL(ConfigHelper.getServerWebRoot(GroupDetails.this)
					+ this.getResources().getString(R.string.server_del_custom_group_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn;
			// ssl
			if (ConfigHelper.getUseHttps(GroupDetails.this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn;
				httpsConn = (HttpsURLConnection) url.openConnection();

				conn = httpsConn;

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}
			// non-ssl
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			// Timeout resources are given in seconds and multiplied by 1000 because the connection
			// takes milliseconds.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");

			String BOUNDARY = "+++++";
			// The body is a single form-data part closed by end_data, so the same BOUNDARY must be
			// used in the header and in both markers.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append("delCustomGroupParam").append("\";");
			sb.append("\r\n");
			sb.append("\r\n");

			String delOrQuit = "";// true delete, false quit
			if (cgi.managerUserId == Integer.parseInt(CurrentUser.getUserId()))
			{
				delOrQuit = "true";
			}
			else
			{
				delOrQuit = "false";
			}

			// Part value is groupId#true for a dissolve or groupId#false for a leave.
			sb.append(cgi.groupId).append("#").append(delOrQuit);

			// The UTF-8 encoding here matches how the response is decoded below.
			byte[] data = sb.toString().getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");// 数据结束标志

			// connect to server
			conn.connect();

			OutputStream dos = null;
			try
			{
				dos = conn.getOutputStream();
				dos.write(data);
				dos.write(end_data);
				dos.flush();
			}
			finally
			{
				DownloadHelper.safeClose(dos);
			}

			// For error status codes HttpURLConnection.getInputStream throws, so such responses
			// reach the catch block and count as failures.
			int responseCode = conn.getResponseCode();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			// ************process result****************
			InputStream is = null;
			String serverResultContent;
			try
			{
				is = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes.
				ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] bufferDW = new byte[1024];
				int current = 0;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((current = is.read(bufferDW)) > 0)
				{
					bo.write(bufferDW, 0, current);
				}
				serverResultContent = bo.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, serverResultContent.substring(0, Math.min(256, serverResultContent.length())));

			// Boolean.parseBoolean is true only for "true" in any case, so any other first field
			// counts as failure.
			String[] results = serverResultContent.split("#");

			if ((responseCode == 200) && (Boolean.parseBoolean(results[0])))
			{
				requestResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Success or failure is reported only through the handler, so the UI changes happen on the
		// main thread.
		if (!requestResult)
		{
			processHandler.sendEmptyMessage(4);
		}
		else
		{
			processHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Sends newGroupName for cgi to the rename handler and reports message 1 on success or 4 on
	 * failure, with the same connection, body framing and success rule as deleteAndQuit.
	 */
	private void updateGroupName()
	{
		Boolean requestResult = false;
		try
		{
			URL url = new URL(ConfigHelper.getServerWebRoot(GroupDetails.this)
					+ this.getResources().getString(R.string.server_update_custom_group_name_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn;
			// ssl
			if (ConfigHelper.getUseHttps(GroupDetails.this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn;
				httpsConn = (HttpsURLConnection) url.openConnection();

				conn = httpsConn;

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}
			// non-ssl
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");

			String BOUNDARY = "+++++";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append("updateCustomGroupParam").append("\";");
			sb.append("\r\n");
			sb.append("\r\n");

			// Part value is newName#groupId; a name that contains "#" would add a field.
			sb.append(newGroupName).append("#").append(cgi.groupId);

			byte[] data = sb.toString().getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");// 数据结束标志

			// connect to server
			conn.connect();

			OutputStream dos = null;
			try
			{
				dos = conn.getOutputStream();
				dos.write(data);
				dos.write(end_data);
				dos.flush();
			}
			finally
			{
				DownloadHelper.safeClose(dos);
			}

			int responseCode = conn.getResponseCode();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			// ************process result****************
			InputStream is = null;
			String serverResultContent;
			try
			{
				is = conn.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] bufferDW = new byte[1024];
				int current = 0;
				while ((current = is.read(bufferDW)) > 0)
				{
					bo.write(bufferDW, 0, current);
				}
				serverResultContent = bo.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, serverResultContent.substring(0, Math.min(256, serverResultContent.length())));

			String[] results = serverResultContent.split("#");

			if ((responseCode == 200) && (Boolean.parseBoolean(results[0])))
			{
				requestResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!requestResult)
		{
			processHandler.sendEmptyMessage(4);
		}
		else
		{
			processHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Sends the chosen colleagues, minus the current user, to the add-member handler. On success
	 * it adds every chosen colleague to mDataArrays and personNum and stores a local membership
	 * row with the current time for each, before message 2 tells the handler to refresh and send
	 * the commands.
	 */
	private void addPersonToGroup(Object[] cobjs)
	{
		Boolean requestResult = false;
		try
		{
			URL url = new URL(ConfigHelper.getServerWebRoot(GroupDetails.this)
					+ this.getResources().getString(R.string.server_add_custom_group_person_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn;
			// ssl
			if (ConfigHelper.getUseHttps(GroupDetails.this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn;
				httpsConn = (HttpsURLConnection) url.openConnection();

				conn = httpsConn;

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}
			// non-ssl
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");

			String BOUNDARY = "+++++";// 边界标识
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append("addCustomGroupPersonParam").append("\";");
			sb.append("\r\n");
			sb.append("\r\n");

			StringBuilder ids = new StringBuilder();
			StringBuilder names = new StringBuilder();
			// Ids and names are built in the same order, so the nth id matches the nth name.
			for (int i = 0; i < cobjs.length; i++)
			{
				ColleagueListItem clitm = (ColleagueListItem) cobjs[i];
				// while current user choosing himself into group, then he should not do it
				if (!clitm.getUserId().equals(CurrentUser.getUserId()))
				{
					ids.append(clitm.getUserId());
					ids.append(",");

					names.append(clitm.getName());
					names.append(",");
				}
			}

			// Part value is groupId#id1,id2#name1,name2. If every chosen colleague is the current
			// user, ids is empty, substring(0, -1) throws, and the catch turns this into message
			// 4.
			sb.append(this.cgi.groupId).append("#").append(ids.toString().substring(0, ids.length() - 1))
					.append("#").append(names.toString().substring(0, names.length() - 1));

			byte[] data = sb.toString().getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");// 数据结束标志

			// connect to server
			conn.connect();

			OutputStream dos = null;
			try
			{
				dos = conn.getOutputStream();
				dos.write(data);
				dos.write(end_data);
				dos.flush();
			}
			finally
			{
				DownloadHelper.safeClose(dos);
			}

			int responseCode = conn.getResponseCode();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			// ************process result****************
			InputStream is = null;
			String serverResultContent;
			try
			{
				is = conn.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] bufferDW = new byte[1024];
				int current = 0;
				while ((current = is.read(bufferDW)) > 0)
				{
					bo.write(bufferDW, 0, current);
				}
				serverResultContent = bo.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, serverResultContent.substring(0, Math.min(256, serverResultContent.length())));

			String[] results = serverResultContent.split("#");

			if ((responseCode == 200) && (Boolean.parseBoolean(results[0])))
			{
				requestResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!requestResult)
		{
			processHandler.sendEmptyMessage(4);
		}
		else
		{
			// The local rows are only written after the server confirmed the add.
			ArrayList<CustomGroupPeopleInfo> cgPersonDS = new ArrayList<CustomGroupPeopleInfo>();

			// add person to group's entity & local custom group people
			for (int i = 0; i < cobjs.length; i++)
			{
				ColleagueListItem clitm = (ColleagueListItem) cobjs[i];

				// add person to group's entity
				GroupPersonItem tmpEntity = new GroupPersonItem();
				// Chooser ids are strings and are parsed to the int user id that GroupPersonItem
				// uses.
				tmpEntity.setUserId(Integer.parseInt(clitm.getUserId()));
				tmpEntity.setName(clitm.getName());
				tmpEntity.setLocalHeadFile(this.userHeadPicCache + clitm.getUserId()
						+ getString(R.string.user_head_extension));
				mDataArrays.add(tmpEntity);
				personNum++;

				// add person to CustomGroupPeople
				CustomGroupPeopleInfo cgPersonInfo = new CustomGroupPeopleInfo();
				cgPersonInfo.userId = tmpEntity.getUserId();
				cgPersonInfo.groupId = this.cgi.groupId;
				// joinTime is the local time of the successful add, formatted with
				// ToolHelper.dateTimeFormater.
				cgPersonInfo.joinTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
				cgPersonDS.add(cgPersonInfo);
			}

			// bulk add person to group
			DBManager.getInstance(GroupDetails.this).addCustomGroupPeople(cgPersonDS);

			// Sent after the local rows are written, so handler case 2 works on data that is
			// already stored.
			processHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * remove current selected GroupPersonItem 2 group list
	 */
	private void removePersonToGroup()
	{
		// Sends groupId#userId for longClickEntity to the remove handler, with the same connection
		// and success rule as the other requests.
		Boolean requestResult = false;
		try
		{
			URL url = new URL(ConfigHelper.getServerWebRoot(GroupDetails.this)
					+ this.getResources().getString(R.string.server_remove_custom_group_person_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn;
			// ssl
			if (ConfigHelper.getUseHttps(GroupDetails.this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn;
				httpsConn = (HttpsURLConnection) url.openConnection();

				conn = httpsConn;

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}
			// non-ssl
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");

			String BOUNDARY = "+++++";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append("removeCustomGroupPersonParam").append("\";");
			sb.append("\r\n");
			sb.append("\r\n");

			// Reads the longClickEntity field, not the entity returned by the pop menu.
			sb.append(this.cgi.groupId).append("#").append(this.longClickEntity.getUserId());

			byte[] data = sb.toString().getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");// 数据结束标志

			// connect to server
			conn.connect();

			OutputStream dos = null;
			try
			{
				dos = conn.getOutputStream();
				dos.write(data);
				dos.write(end_data);
				dos.flush();
			}
			finally
			{
				DownloadHelper.safeClose(dos);
			}

			int responseCode = conn.getResponseCode();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			// ************process result****************
			InputStream is = null;
			String serverResultContent;
			try
			{
				is = conn.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] bufferDW = new byte[1024];
				int current = 0;
				while ((current = is.read(bufferDW)) > 0)
				{
					bo.write(bufferDW, 0, current);
				}
				serverResultContent = bo.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, serverResultContent.substring(0, Math.min(256, serverResultContent.length())));

			String[] results = serverResultContent.split("#");

			if ((responseCode == 200) && (Boolean.parseBoolean(results[0])))
			{
				requestResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!requestResult)
		{
			processHandler.sendEmptyMessage(4);
		}
		else
		{
			// remove person from local custom group people
			DBManager.getInstance(GroupDetails.this).delCustomGroupPeople(this.cgi.groupId,
					this.longClickEntity.getUserId());

			// delete person to group's chat table
			DBManager.getInstance(GroupDetails.this).delCustomGroupUserChat(
					String.valueOf(this.longClickEntity.getUserId()), this.currentChatToUserId);

			// Sent after the membership row and that user's chat rows in this group are deleted
			// from the local database; handler case 3 then updates the grid and the id list.
			processHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Sends the back key through exitDialog and returns true for it so the default back handling
	 * is skipped; other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 4 is KeyEvent.KEYCODE_BACK.
		if (keyCode == 4)
		{
			exitDialog();
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Shared exit path for the back button, the back key and a finished dissolve or leave.
	 */
	private void exitDialog()
	{
		System.gc();

		// Sets ChatMsgEntity.ifRelease and clears ChatTakePictureParentActivity before closing.
		ChatMsgEntity.ifRelease = true;
		ChatMsgEntity.ChatTakePictureParentActivity=null;

		if (pd != null)
		{
			pd.dismiss();
		}

		// Dismissing the spinner first avoids leaving a shown dialog attached to a finished
		// activity.
		finish();
	}
}
