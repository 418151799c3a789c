/*
 * Robolectric tests that drive the address book, custom group, friend-request and own-account
 * screens against a server object taken from Host, then check both that server's records and the
 * local DBManager tables. The screens do network work off the main thread, so nearly every step
 * ends in Host.waitFor polling a view, a toast or a finishing flag. Screens started for a result
 * are played in two calls: startedForResult only peeks the queued intent and builds the child from
 * it, the test fills the child in, and handBack then takes that same intent off the queue and
 * delivers the child's result to the parent. handBackWith skips the child and delivers a made-up
 * result instead.
 */
package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.model.FileInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import oaserver.OaServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import gov.melvono.dx.oa.demo.R;

/** Colleagues, custom groups, friends and my account. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ColleaguesTest {
  /**
   * The backend the screens call; tests read its records to check outcomes and sometimes change
   * them first to set up a case, as the refused rename does.
   */
  private OaServer server;
  private Application app;

  @Before
  public void setUp() {
    // Each test uses the fixture users admin, lisi and zhangsan and the group G100000 that this
    // server holds.
    server = Host.server();
    app = RuntimeEnvironment.getApplication();
    // the app makes its tables once at its start, before any screen reads them from a thread
    DBManager.getInstance(RuntimeEnvironment.getApplication()).queryAllColleague();
  }

  // ---- helpers: the screens' own ways of handing on ----

  private static <T extends Activity> T open(Class<T> c, Intent intent) {
    // setup() takes the activity through creation to a resumed, visible state, so anything
    // onCreate kicks off, such as a download, has already started when this returns.
    return Robolectric.buildActivity(c, intent).setup().get();
  }

  /** The address book as its callers open it, once its list is on screen. */
  private ColleagueInfoList addressBook(Intent intent) {
    // setClass changes and returns the caller's intent, so any extras the caller put on it reach
    // the screen.
    ColleagueInfoList a = open(ColleagueInfoList.class, intent.setClass(app, ColleagueInfoList.class));
    ListView list = a.findViewById(R.id.listColleagueInfo);
    // The list is filled by a background download, so this polls until an adapter with rows
    // exists; a test that expects the download to fail opens the screen directly instead.
    Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    return a;
  }

  /**
   * Linear search by name that skips items which are not ColleagueListItem and returns the first
   * match, or -1, which tests use to assert that someone is absent.
   */
  private static int row(Adapter adapter, String name) {
    for (int i = 0; i < adapter.getCount(); i++) {
      Object o = adapter.getItem(i);
      if (o instanceof ColleagueListItem && name.equals(((ColleagueListItem) o).getName())) return i;
    }
    return -1;
  }

  /** Clicks the row of the list's adapter (its own click listeners, as a tap on the row does). */
  private static void tapRow(ListView list, String name, int viewId) {
    // Asserting first gives a named failure instead of asking the adapter for position -1.
    int i = row(list.getAdapter(), name);
    assertTrue(name + " listed", i >= 0);
    // A null convertView makes the adapter build and bind a fresh row, and clicking a child view
    // fires the listener the adapter attached to it, not the ListView's item listener.
    View v = list.getAdapter().getView(i, null, list);
    v.findViewById(viewId).performClick();
  }

  /** Runs the screen the activity started for a result, lets the test fill it, and hands its result back. */
  private static <T extends Activity> T startedForResult(Activity from, Class<T> c) {
    // Peek leaves the intent queued, so handBack can take the same one later; nothing else may be
    // started for a result in between.
    Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
    assertEquals(c.getName(), started.getComponent().getClassName());
    // The child is built from the parent's own intent, so it sees the extras and request the
    // parent set up.
    return open(c, started);
  }

  private static void handBack(Activity from, Activity child) {
    // getNext removes the intent that startedForResult peeked, and receiveResult matches it to its
    // request code so the parent's onActivityResult runs with the child's result code and data.
    Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
    shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  private static void confirm() {
    // The most recently created alert dialog is used; asserting non-null makes a missing question
    // fail here rather than as a null dereference.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull("a question is asked", d);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private static String toast() {
    // Null until a toast is shown, so callers write the literal first ("x".equals(toast())) and a
    // poll simply keeps waiting.
    return ShadowToast.getTextOfLatestToast();
  }

  private JSONObject group(String id) throws Exception {
    // Returns null once the group is gone; the refused-rename test edits the returned object and
    // relies on the server seeing that edit.
    return server.find("customGroups", "id", id);
  }

  private boolean member(String groupId, int userId) throws Exception {
    // True when the server lists the user id as a member of the group id.
    return oaserver.ColleagueHandlers.isMember(server, groupId, userId);
  }

  /** The user's chat with a custom group, as the chat list sets it before opening GroupDetails. */
  private GroupDetails groupDetails(int notifyId, String name) {
    // Replays the add-group command first so the group and its members are in the local tables
    // before GroupDetails reads them, then sets the static CurrentChatToUser fields the screen
    // reads on create; they persist, so a later open of GroupDetails sees the same group.
    OfflineMsgHelper.execCommand(app, "AddNewCustomGroup#" + notifyId);
    CurrentChatToUser.setUserId(String.valueOf(notifyId));
    CurrentChatToUser.setUserRealName(name);
    CurrentChatToUser.setNotifyId(notifyId);
    return open(GroupDetails.class, new Intent(app, GroupDetails.class));
  }

  // ---- find a colleague ----

  @Test
  public void addressBookDownloadsListsByDepartmentSearchesAndOpensAProfile() {
    Host.login("admin");
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
    ColleagueInfoList book = addressBook(new Intent());
    // The table holds four rows while the title counts three people, so the title count is not the
    // table size.
    assertEquals(4, DBManager.getInstance(app).queryAllColleague().size());
    assertEquals("通讯录（3人）", ((TextView) book.findViewById(R.id.tv_title)).getText().toString());
    ListView list = book.findViewById(R.id.listColleagueInfo);
    int office = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (((ColleagueListItem) list.getAdapter().getItem(i)).getGroupName().startsWith("示范单位/办公室（共2人）")) office = i;
    assertTrue("办公室 heads its two people", office >= 0 && row(list.getAdapter(), "李四") > office);

    ((EditText) book.findViewById(R.id.et_search)).setText("张");
    // Filtering runs after the text change, so the test waits for the two-row result; 张三 at index
    // 1 means one row precedes him.
    Host.waitFor(() -> list.getAdapter().getCount() == 2);
    assertEquals(1, row(list.getAdapter(), "张三"));

    // User id 3 is 张三, as the next assertion checks.
    Intent profile = new Intent(app, UserDetails.class).putExtra("userId", 3).putExtra("isSendMsgFinish", false);
    UserDetails details = open(UserDetails.class, profile);
    assertEquals("张三", ((TextView) details.findViewById(R.id.tv_realName)).getText().toString());
    details.findViewById(R.id.btnCall).performClick();
    // getNextStartedActivity takes intents off the queue in order, so each tap's intent is checked
    // right after that tap.
    assertEquals("tel:13800000003", shadowOf(details).getNextStartedActivity().getData().toString());
    details.findViewById(R.id.btnSms).performClick();
    assertEquals("smsto:13800000003", shadowOf(details).getNextStartedActivity().getData().toString());
    details.findViewById(R.id.btnSendMessage).performClick();
    // started skips the intents of other classes until it reaches the chat screen.
    started(details, ChatMainActivity.class);
  }

  @Test
  public void callWithoutThePermissionAsksForItAndCallsNobody() {
    // No phone permission is granted here, unlike the test above.
    Host.login("admin");
    addressBook(new Intent());
    UserDetails details = open(UserDetails.class, new Intent(app, UserDetails.class).putExtra("userId", 3));
    details.findViewById(R.id.btnCall).performClick();
    assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
    // Drains every started intent and fails if any is a call; the loop ends when the queue is
    // empty.
    for (Intent i = shadowOf(details).getNextStartedActivity(); i != null; i = shadowOf(details).getNextStartedActivity())
      assertFalse("no call", Intent.ACTION_CALL.equals(i.getAction()));
  }

  @Test
  public void addressBookWithoutTheServerSaysSoAndKeepsNoTables() throws Exception {
    Host.login("admin");
    // Points the server root at a local port, so the download cannot reach the fixture server.
    ConfigHelper.setServerWebRoot(app, "http://127.0.0.1:1");
    // Opened directly because addressBook would wait for rows that never come.
    ColleagueInfoList book = open(ColleagueInfoList.class, new Intent(app, ColleagueInfoList.class));
    Host.waitFor(() -> "数据初始化失败".equals(toast()));
    // A failed download leaves no colleague rows and never sets the list's adapter.
    assertEquals(0, DBManager.getInstance(app).queryAllColleague().size());
    assertNull(((ListView) book.findViewById(R.id.listColleagueInfo)).getAdapter());
  }

  @Test
  public void profileOfAnUnknownUserSaysSo() {
    // User id 99 has no row, so the profile has nobody to show.
    Host.login("admin");
    // opened as a group chat opens a sender's profile
    UserDetails details = open(UserDetails.class, new Intent(app, UserDetails.class).putExtra("userId", 99)
        .putExtra("isSendMsgFinish", false).putExtra("isFromGroup", true));
    assertEquals("没有人员信息，请重新获取", toast());
    assertEquals(View.GONE, details.findViewById(R.id.btnCall).getVisibility());
    // Clearing the toast proves the next toast comes from the send-message tap and not from the
    // screen's start.
    ShadowToast.reset();
    details.findViewById(R.id.btnSendMessage).performClick();
    assertEquals("没有人员信息，请重新获取", toast());
    assertNull(shadowOf(details).getNextStartedActivity());
  }

  // ---- custom groups ----

  @Test
  public void chosenColleaguesMakeACustomGroupThatOtherMembersGet() throws Exception {
    Host.login("admin");
    ColleagueInfoList book = addressBook(new Intent());
    ListView list = book.findViewById(R.id.listColleagueInfo);
    tapRow(list, "张三", R.id.rl_ColleagueItem);
    tapRow(list, "王五", R.id.rl_ColleagueItem);
    // The confirm button's text counts the ticked people, two here.
    assertEquals("确定(2)", ((TextView) book.findViewById(R.id.btn_ok)).getText().toString());
    book.findViewById(R.id.btn_ok).performClick();

    // The name dialog was started for a result by the address book once people were chosen.
    InputCustomGroupNameDialog name = startedForResult(book, InputCustomGroupNameDialog.class);
    ((EditText) name.findViewById(R.id.et_groupname)).setText("技术小组");
    name.findViewById(R.id.btnOk).performClick();
    handBack(book, name);
    // The address book finishes once the named group has been made.
    Host.waitFor(() -> book.isFinishing());

    JSONObject g = server.find("customGroups", "groupName", "技术小组");
    // Logged in as admin (user 1), the creator becomes the group's manager.
    assertEquals(1, g.getInt("managerUserId"));
    // Members are the creator plus the two ticked people, users 3 and 4; lisi (user 2) was not
    // ticked.
    assertTrue(member(g.getString("id"), 1) && member(g.getString("id"), 3) && member(g.getString("id"), 4));
    assertFalse(member(g.getString("id"), 2));
    // The local tables hold the new group under its notifyId and its three people.
    assertEquals("技术小组", DBManager.getInstance(app).queryCustomGroupByNotifyId(g.getInt("notifyId")).groupName);
    assertEquals(3, DBManager.getInstance(app).queryCustomGroupPeopleByGroupId(g.getString("id")).size());
    started(book, ChatMainActivity.class);

    // another member's device: the command to add the group fetches it from the server into its tables
    Host.login("zhangsan");
    // Deleting this device's copies forces the add-group command below to fetch the group from the
    // server.
    DBManager.getInstance(app).delCustomGroupByNotifyId(String.valueOf(g.getInt("notifyId")));
    DBManager.getInstance(app).delCustomGroupPeopleByGroupId(g.getString("id"));
    OfflineMsgHelper.execCommand(app, "AddNewCustomGroup#" + g.getInt("notifyId"));
    assertEquals(3, DBManager.getInstance(app).queryCustomGroupPeopleByGroupId(g.getString("id")).size());
  }

  @Test
  public void aGroupNeedsSomeoneChosenAndAName() {
    Host.login("admin");
    ColleagueInfoList book = addressBook(new Intent());
    book.findViewById(R.id.btn_ok).performClick();
    assertEquals("请至少选择一个人", toast());
    assertNull(shadowOf(book).peekNextStartedActivityForResult());

    InputCustomGroupNameDialog name = open(InputCustomGroupNameDialog.class, new Intent(app, InputCustomGroupNameDialog.class));
    name.findViewById(R.id.btnOk).performClick();
    assertEquals("请输入群组名称", toast());
    assertFalse(name.isFinishing());
  }

  @Test
  public void theManagerRenamesAddsAndRemovesMembersAndDissolvesTheGroup() throws Exception {
    Host.login("lisi");
    addressBook(new Intent());
    // lisi manages the fixture group G100000, whose notifyId is 100000; its title counts three
    // members.
    GroupDetails details = groupDetails(100000, "项目组");
    assertEquals("接收消息成员(3人)", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());

    details.findViewById(R.id.rl_groupName).performClick();
    InputCustomGroupNameDialog name = startedForResult(details, InputCustomGroupNameDialog.class);
    // The rename dialog opens filled with the current name.
    assertEquals("项目组", ((EditText) name.findViewById(R.id.et_groupname)).getText().toString());
    ((EditText) name.findViewById(R.id.et_groupname)).setText("攻关组");
    name.findViewById(R.id.btnOk).performClick();
    handBack(details, name);
    TextView groupName = details.findViewById(R.id.tv_groupName);
    Host.waitFor(() -> groupName.getText().toString().equals("攻关组"));
    assertEquals("攻关组", group("G100000").getString("groupName"));

    AdapterView<?> grid = details.findViewById(R.id.gridview);
    int wangwu = -1;
    for (int i = 0; i < grid.getAdapter().getCount(); i++)
      if ("王五".equals(((net.pelvonia.android.domain.GroupPersonItem) grid.getAdapter().getItem(i)).getName())) wangwu = i;
    // The grid's long-click listener is called directly with a null view and 王五's position as both
    // position and id.
    grid.getOnItemLongClickListener().onItemLongClick(grid, null, wangwu, wangwu);
    // A long click opens a pop-up menu started for a result; its delete item removes that person.
    GroupDetailPopMenu menu = startedForResult(details, GroupDetailPopMenu.class);
    menu.findViewById(R.id.ll_delPerson).performClick();
    handBack(details, menu);
    TextView title = details.findViewById(R.id.tv_title);
    // Removing 王五 drops the count from three to two, on screen, on the server and in the local
    // table.
    Host.waitFor(() -> title.getText().toString().equals("接收消息成员(2人)"));
    assertFalse(member("G100000", 4));
    assertEquals(2, DBManager.getInstance(app).queryCustomGroupPeopleByGroupId("G100000").size());

    details.findViewById(R.id.right_btn).performClick();
    // The add button opens the address book for a result, listing only people who are not yet
    // members.
    ColleagueInfoList choose = startedForResult(details, ColleagueInfoList.class);
    ListView list = choose.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    assertEquals("the members are not offered again", -1, row(list.getAdapter(), "张三"));
    // 王五 is offered again because he was removed above.
    tapRow(list, "王五", R.id.rl_ColleagueItem);
    choose.findViewById(R.id.btn_ok).performClick();
    handBack(details, choose);
    Host.waitFor(() -> title.getText().toString().equals("接收消息成员(3人)"));
    assertTrue(member("G100000", 4));
    assertEquals(3, DBManager.getInstance(app).queryCustomGroupPeopleByGroupId("G100000").size());

    details.findViewById(R.id.btnQuitGroup).performClick();
    // For the manager, quitting asks whether to dissolve the group.
    assertEquals("是否确定解散该群？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    confirm();
    Host.waitFor(() -> details.isFinishing());
    // Dissolving deletes the group record and every membership, including the manager's.
    assertNull(group("G100000"));
    assertFalse(member("G100000", 2));
  }

  @Test
  public void theManagerLeftAloneRenamesTheGroup() throws Exception {
    Host.login("lisi");
    addressBook(new Intent());
    GroupDetails details = groupDetails(100000, "项目组");
    AdapterView<?> grid = details.findViewById(R.id.gridview);
    TextView title = details.findViewById(R.id.tv_title);
    String[] others = {"张三", "王五"};
    // Each pass removes one other member: pass 0 leaves 2 people, pass 1 leaves 1, matching the
    // title built from 2 - n.
    for (int n = 0; n < others.length; n++) {
      int at = -1;
      for (int i = 0; i < grid.getAdapter().getCount(); i++)
        if (others[n].equals(((net.pelvonia.android.domain.GroupPersonItem) grid.getAdapter().getItem(i)).getName())) at = i;
      grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
      GroupDetailPopMenu menu = startedForResult(details, GroupDetailPopMenu.class);
      menu.findViewById(R.id.ll_delPerson).performClick();
      handBack(details, menu);
      String left = "接收消息成员(" + (2 - n) + "人)";
      Host.waitFor(() -> title.getText().toString().equals(left));
    }
    details.findViewById(R.id.rl_groupName).performClick();
    // The manager, now alone, can still rename; the dialog's result is supplied directly instead
    // of running the dialog.
    handBackWith(details, Activity.RESULT_OK, new Intent().putExtra("groupName", "新名"));
    Host.waitFor(() -> ((TextView) details.findViewById(R.id.tv_groupName)).getText().toString().equals("新名"));
  }

  @Test
  public void aMemberQuitsButCannotRenameOrAdd() throws Exception {
    Host.login("zhangsan");
    addressBook(new Intent());
    GroupDetails details = groupDetails(100000, "项目组");
    // zhangsan is not the manager, so the add button is hidden and tapping the name starts
    // nothing.
    assertEquals(View.GONE, details.findViewById(R.id.right_btn).getVisibility());
    details.findViewById(R.id.rl_groupName).performClick();
    assertNull(shadowOf(details).peekNextStartedActivityForResult());

    details.findViewById(R.id.btnQuitGroup).performClick();
    // For a plain member, quitting asks whether to leave rather than dissolve.
    assertEquals("是否确定退出该群组？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    confirm();
    Host.waitFor(() -> details.isFinishing());
    assertFalse(member("G100000", 3));
    // Leaving removes only zhangsan's membership; the group stays.
    assertNotNull(group("G100000"));
  }

  @Test
  public void aMemberRemovedWhileTheChatIsOpenIsOfferedNoQuit() {
    Host.login("zhangsan");
    addressBook(new Intent());
    groupDetails(100000, "项目组");
    // Reopening uses the static chat fields set by groupDetails above, so the screen looks up a
    // group that is no longer stored.
    DBManager.getInstance(app).delCustomGroupByNotifyId("100000"); // the manager removed him, so the main frame dropped it
    GroupDetails details = open(GroupDetails.class, new Intent(app, GroupDetails.class));
    // With no stored group the screen counts nobody and hides the quit button.
    assertEquals("接收消息成员(0人)", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());
    assertEquals(View.GONE, details.findViewById(R.id.btnQuitGroup).getVisibility());
  }

  @Test
  public void aRenameTheServerRefusesKeepsTheOldName() throws Exception {
    Host.login("lisi");
    addressBook(new Intent());
    GroupDetails details = groupDetails(100000, "项目组");
    // Giving the group to user 3 on the server makes lisi's rename request fail.
    group("G100000").put("managerUserId", 3); // handed over on the server meanwhile
    details.findViewById(R.id.rl_groupName).performClick();
    handBackWith(details, Activity.RESULT_OK, new Intent().putExtra("groupName", "改名"));
    Host.waitFor(() -> "操作失败，请重试".equals(toast()));
    // A refused rename leaves the old name on screen and on the server.
    assertEquals("项目组", ((TextView) details.findViewById(R.id.tv_groupName)).getText().toString());
    assertEquals("项目组", group("G100000").getString("groupName"));
  }

  /**
   * Takes the next started-for-result intent and delivers the given code and data, for tests that
   * play the child screen's part themselves.
   */
  private static void handBackWith(Activity from, int code, Intent data) {
    Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
    shadowOf(from).receiveResult(started, code, data);
  }

  /** The next activity the screen started, of that class. */
  private static Intent started(Activity from, Class<?> c) {
    // Intents without a component, such as the tel: and smsto: ones, are skipped; every intent
    // read is consumed, and an AssertionError follows if the class never appears.
    for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity())
      if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
    throw new AssertionError(c.getSimpleName() + " not started");
  }

  // ---- friends ----

  @Test
  public void sendAFriendRequestAndAcceptOne() throws Exception {
    Host.login("lisi");
    // The friend screens run with this configuration flag on; it is set before they open.
    ConfigHelper.setIsYnUFEOA(app, true);
    addressBook(new Intent());
    FriendRequestView friends = open(FriendRequestView.class, new Intent(app, FriendRequestView.class));
    ListView list = friends.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    // lisi has one incoming request, from 王五.
    assertEquals("请求添加您为好友", ((ColleagueListItem) list.getAdapter().getItem(0)).getGroupName());
    // a search that finds nobody changes the list only as the list is told, so a layout meanwhile holds
    EditText search = friends.findViewById(R.id.et_search);
    search.setText("无此人");
    // The pool has one thread and runs tasks in order, so waiting on an empty task returns only
    // after the filter queued before it has run; the forced layout then makes the list pick up the
    // new count.
    MainActivity.singleThreadPool.submit(() -> { }).get();
    Host.layoutNow(list);
    Host.waitFor(() -> list.getAdapter().getCount() == 0);
    search.setText("");
    Host.waitFor(() -> list.getAdapter().getCount() == 1);
    tapRow(list, "王五", R.id.btnOp);
    confirm();
    Host.waitFor(() -> "成功添加为好友".equals(toast()));
    // After accepting, the server's state for users 2 and 4 reads 3 and the local row marks 王五 as
    // a friend.
    assertEquals(3, oaserver.ColleagueHandlers.friendState(server, 2, 4));
    assertEquals(1, DBManager.getInstance(app).queryColleagueByUserId(4).isMyFriend);

    search.setText("张三");
    Host.waitFor(() -> row(list.getAdapter(), "张三") >= 0 && list.getAdapter().getCount() == 1);
    tapRow(list, "张三", R.id.btnOp);
    confirm();
    Host.waitFor(() -> "发送成功".equals(toast()));
    // After sending a request, the state for users 2 and 3 reads 1, and the local row records the
    // same.
    assertEquals(1, oaserver.ColleagueHandlers.friendState(server, 2, 3));
    assertEquals(1, DBManager.getInstance(app).queryColleagueByUserId(3).friendRequestState);
  }

  @Test
  public void acceptingARequestNobodySentIsRefused() throws Exception {
    Host.login("zhangsan");
    ConfigHelper.setIsYnUFEOA(app, true);
    addressBook(new Intent());
    // Sets user 4's local request state to 2 while the server has no request, so the screen lists
    // a request the server rejects.
    DBManager.getInstance(app).updateColleague("FriendRequestState", 2, "4");
    FriendRequestView friends = open(FriendRequestView.class, new Intent(app, FriendRequestView.class));
    ListView list = friends.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    tapRow(list, "王五", R.id.btnOp);
    confirm();
    Host.waitFor(() -> "没有该好友请求".equals(toast()));
    // The refused accept leaves the server's state for users 3 and 4 at 0.
    assertEquals(0, oaserver.ColleagueHandlers.friendState(server, 3, 4));
  }

  // ---- my account ----

  private UserDetails myAccount() {
    // isAccount opens the logged-in user's own details.
    return open(UserDetails.class, new Intent(app, UserDetails.class).putExtra("isAccount", true));
  }

  private static void menuItem(Activity a, int id) {
    // The right button shows a pop-up window; the application shadow returns the latest one, whose
    // content view holds the menu items.
    a.findViewById(R.id.right_btn).performClick();
    PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    menu.getContentView().findViewById(id).performClick();
  }

  @Test
  public void changeMyPasswordAfterTheOldOneMatches() throws Exception {
    Host.login("lisi");
    UserDetails me = myAccount();
    menuItem(me, R.id.btnChangePwd);
    // The fixture password of lisi is 123456; the change goes through the dialog started for a
    // result.
    ChangePasswordDialog dialog = startedForResult(me, ChangePasswordDialog.class);
    ((EditText) dialog.findViewById(R.id.et_nowpd)).setText("123456");
    ((EditText) dialog.findViewById(R.id.et_newpd)).setText("654321");
    ((EditText) dialog.findViewById(R.id.et_confirmpd)).setText("654321");
    dialog.findViewById(R.id.btnOk).performClick();
    handBack(me, dialog);
    Host.waitFor(() -> "密码修改成功，请重新登录".equals(toast()));
    // The server stores the new password.
    assertEquals("654321", server.user("lisi").getString("password"));
  }

  @Test
  public void aWrongOldPasswordOrAMismatchChangesNothing() throws Exception {
    Host.login("lisi");
    ChangePasswordDialog dialog = open(ChangePasswordDialog.class, new Intent(app, ChangePasswordDialog.class));
    ((EditText) dialog.findViewById(R.id.et_nowpd)).setText("000000");
    ((EditText) dialog.findViewById(R.id.et_newpd)).setText("654321");
    ((EditText) dialog.findViewById(R.id.et_confirmpd)).setText("654321");
    dialog.findViewById(R.id.btnOk).performClick();
    // A wrong current password is rejected before the new ones are compared.
    assertEquals("现有密码输入错误，请重新输入", toast());
    ((EditText) dialog.findViewById(R.id.et_nowpd)).setText("123456");
    ((EditText) dialog.findViewById(R.id.et_newpd)).setText("654321");
    ((EditText) dialog.findViewById(R.id.et_confirmpd)).setText("654322");
    dialog.findViewById(R.id.btnOk).performClick();
    assertEquals("两次密码输入不一致，请重新输入", toast());
    // Both failures keep the dialog open and leave the server's password as it was.
    assertFalse(dialog.isFinishing());
    assertEquals("123456", server.user("lisi").getString("password"));
  }

  @Test
  public void takeANewPictureAndTheServerKeepsIt() throws Exception {
    UserDetails me = myAccountWithTheCameraOpen();
    Intent camera = shadowOf(me).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    shadowOf(me).receiveResult(camera, Activity.RESULT_OK, new Intent());
    // An OK result from the camera makes the screen ask for a crop next.
    Intent crop = shadowOf(me).getNextStartedActivityForResult().intent;
    assertEquals("com.android.camera.action.CROP", crop.getAction());
    // The crop output file must exist before the crop result is delivered, since the screen
    // uploads that file.
    String cache = writePicture(me, "tmpCameraTakeCropedPic.jpg");
    shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent());
    Host.waitFor(() -> "头像更新成功".equals(toast()));
    assertTrue(server.user("lisi").getString("headPic").length() > 0);
    // The uploaded picture is also kept in the head cache, named after the user id.
    assertTrue(new File(cache, CurrentUser.getUserId() + ".jpg").exists());
  }

  @Test
  public void aPictureTakenOnAPhoneThatCannotCropIsStillSent() throws Exception {
    UserDetails me = myAccountWithTheCameraOpen();
    Intent camera = shadowOf(me).getNextStartedActivityForResult().intent;
    // Here the camera's own file is written before the camera result, because no crop step
    // follows.
    writePicture(me, "tmpCameraTakePic.jpg");
    // With activity checking on, starting an intent that nothing resolves throws, so the crop
    // cannot start and the screen sends the camera picture itself.
    shadowOf(app).checkActivities(true); // no app on the phone answers the crop
    shadowOf(me).receiveResult(camera, Activity.RESULT_OK, new Intent());
    Host.waitFor(() -> "头像更新成功".equals(toast()));
    assertTrue(server.user("lisi").getString("headPic").length() > 0);
  }

  @Test
  public void aPictureChosenOnAPhoneThatCannotCropIsSentAndKept() throws Exception {
    Host.login("lisi");
    UserDetails me = myAccount();
    File chosen = new File(app.getFilesDir(), "相册.jpg");
    try (FileOutputStream out = new FileOutputStream(chosen)) {
      // A small blank 40 by 40 JPEG is enough for the upload.
      Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    menuItem(me, R.id.btnChoosePicture);
    Host.waitFor(() -> shadowOf(me).peekNextStartedActivity() != null);
    shadowOf(app).checkActivities(true); // no app on the phone answers the crop
    FileInfo info = new FileInfo();
    info.fileName = chosen.getName();
    info.filePath = chosen.getAbsolutePath();
    // The file chooser's static listener is called directly with the chosen file instead of going
    // through the chooser screen.
    FileChooserLaunch.listener.onFileChooserResult(Collections.singletonList(info));
    Host.waitFor(() -> "头像更新成功".equals(toast()));
    assertTrue(server.user("lisi").getString("headPic").length() > 0);
    // Sending a chosen picture does not delete the original file.
    assertTrue(chosen.exists());
  }

  /** lisi's own details, 拍照 tapped: the camera is asked for a picture. */
  private UserDetails myAccountWithTheCameraOpen() {
    Host.login("lisi");
    // Granting both permissions lets the take-picture item start the camera at once instead of
    // asking.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    UserDetails me = myAccount();
    menuItem(me, R.id.btnTakePicture);
    // The camera is started for a result, possibly after the tap returns, so this polls for it.
    Host.waitFor(() -> shadowOf(me).peekNextStartedActivityForResult() != null);
    return me;
  }

  /** Writes a picture where the camera or the crop puts it; returns the head cache folder. */
  private static String writePicture(UserDetails me, String name) throws Exception {
    // The head cache path is the app cache directory path joined with the configured head folder
    // name.
    String cache = ToolHelper.getAppCacheDirectoryPath(me) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
    try (FileOutputStream out = new FileOutputStream(new File(cache, name))) {
      Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return cache;
  }

  @Test
  public void anAdminUnbindsAnotherUsersDeviceAndOthersCannot() throws Exception {
    // lisi (user 2) gets a bound device on the server before either user looks at his profile.
    server.user("lisi").put("deviceId", "device-of-lisi");
    Host.login("zhangsan");
    addressBook(new Intent());
    UserDetails notAdmin = open(UserDetails.class, new Intent(app, UserDetails.class).putExtra("userId", 2));
    // zhangsan is not an admin, so the unbind button is hidden.
    assertEquals(View.GONE, notAdmin.findViewById(R.id.btnReBindUser).getVisibility());

    Host.login("admin");
    UserDetails details = open(UserDetails.class, new Intent(app, UserDetails.class).putExtra("userId", 2));
    details.findViewById(R.id.btnReBindUser).performClick();
    confirm();
    Host.waitFor(() -> "操作成功".equals(toast()));
    // The admin's confirmed unbind empties the server's device id for lisi.
    assertEquals("", server.user("lisi").getString("deviceId"));
  }
}
