/*
 * Drives the main frame and chat screens end to end under Robolectric against the in-process OA
 * server from Host, and checks what reaches the web page, the local database, notifications and
 * server state. start() logs in as lisi, grants permissions and builds MainActivity, whose Cordova
 * web view holds the plugins that plugin() reaches. Tests open AppMainFrame with openFrame() and
 * move by visible text with click(). Sent messages are captured by handing the SendSignalRMessage
 * plugin a fake CallbackContext, so connectPage() must run before a send for pageReceived to fill.
 * Tests fetch offline messages by calling tick().
 */
package net.pelvonia.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.attendance.AttendanceTest;
import net.pelvonia.android.broadcast.receiver.TimeTickerReceiver;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.main.ViewKembQrCode;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.testing.ShadowGifMovie;
import net.pelvonia.android.testing.ShadowReceiverContext;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import oaserver.OaServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;


/** Main frame and chat: logged in as 李四 (lisi), the stand-in's seed has a message from 张三 and one in 项目组 waiting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverContext.class, ShadowGifMovie.class}, qualifiers = "w360dp-h1200dp")
public class ChatTest {
  private Application app;
  private OaServer server;
  private MainActivity main;
  private AppMainFrame frame;
  // Every message the fake page callback receives, in arrival order. The tests expect one entry
  // before the first chat message they send and read that message at index 1, so indexes count
  // from the most recent connectPage().
  private final List<Object> pageReceived = new ArrayList<>();

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    ShadowReceiverContext.track(app);
    server = Host.server();
    // Every media source is reported as 500 ms long with no preparation delay, so audio the chat
    // plays finishes inside the shadow player instead of failing for lack of media info.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    Host.login("lisi");
    // Granted up front so the picture, camera and voice-note paths run straight through instead of
    // stopping at a runtime permission request.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    // not the first start: the guide stays closed
    ConfigHelper.setAppNeedFirstNav(app, false);
    ConfigHelper.setCurrentAppVersionName(app, ToolHelper.getAppVersionName(app));
    // Built before any test body because plugin() reads the plugin manager from this activity's
    // Cordova web view.
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void openFrame() {
    frame = Robolectric.buildActivity(AppMainFrame.class, new Intent(app, AppMainFrame.class)).setup().get();
    // The frame keeps its loading dialog in the private field pd; waiting for it to close means
    // the conversation and contact lists have loaded before a test reads them.
    android.app.Dialog loading = ReflectionHelpers.getField(frame, "pd");
    Host.waitFor(() -> !loading.isShowing());
  }

  /** Fetches the offline messages as the minute tick does. */
  private void tick() {
    // Calls the receiver directly with a time-tick intent, so the fetch happens exactly when a
    // test asks rather than on the system clock.
    new TimeTickerReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
  }

  /** The page connects to SendSignalRMessage as it does on start; what the plugin hands it lands in pageReceived. */
  private CordovaPlugin plugin(String name) throws Exception {
    // appView is private to CordovaActivity, which MainActivity extends, so it is read by
    // reflection on the declaring class.
    Field f = CordovaActivity.class.getDeclaredField("appView");
    f.setAccessible(true);
    return ((CordovaWebView) f.get(main)).getPluginManager().getPlugin(name);
  }

  private CallbackContext page() throws Exception {
    // A context with callback id page and no web view; instead of delivering results to a page it
    // records each result's message in pageReceived.
    return new CallbackContext("page", null) {
      @Override
      public void sendPluginResult(PluginResult r) {
        pageReceived.add(r.getMessage());
      }
    };
  }

  private void connectPage() throws Exception {
    // Calling sendSignalRMessage with no arguments registers this fake context as the page, after
    // which the plugin forwards outgoing chat messages to it.
    plugin("SendSignalRMessage").execute("sendSignalRMessage", new JSONArray(), page());
  }

  static boolean shows(Activity a, String text) {
    // True when any text collected under the window's decor view equals the given string.
    return Host.texts(a.getWindow().getDecorView()).contains(text);
  }

  static View find(View v, String text) {
    // Depth-first search returning the first shown TextView whose whole text equals the string;
    // hidden matches are skipped so collapsed or off-tab rows are never chosen.
    if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** Clicks (or long-clicks) the nearest view around the text that listens. */
  static void click(View root, String text, boolean longClick) {
    // Lists fill asynchronously, so the text is awaited before it is looked up.
    Host.waitFor(() -> find(root, text) != null);
    View v = find(root, text);
    while (!(longClick ? v.isLongClickable() : v.hasOnClickListeners())) v = (View) v.getParent();
    if (longClick) v.performLongClick();
    else v.performClick();
    Host.waitFor(() -> true);
  }

  static void click(Activity a, String text) {
    click(a.getWindow().getDecorView(), text, false);
  }

  // Asserts that the next activity the source started is of the expected class and builds it from
  // that very intent, keeping its extras; reading the intent consumes it, so the following call
  // sees the next one.
  private <T extends Activity> T next(Activity from, Class<T> cls) {
    Intent i = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(cls, i).setup().get();
  }

  // Switches to the contacts tab, clicks the colleague, and waits until the chat screen's mainPd
  // loading dialog closes so its history is shown.
  private ChatMainActivity openChatWith(String name) {
    click(frame, "联系人");
    click(frame, name);
    ChatMainActivity chat = next(frame, ChatMainActivity.class);
    Host.waitFor(() -> !chat.mainPd.isShowing());
    return chat;
  }

  private void send(ChatMainActivity chat, String text) {
    ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
    // Fills the input and presses send; nothing is awaited here, so callers wait on pageReceived
    // or the screen.
    chat.findViewById(R.id.btn_send).performClick();
  }

  private int pending(String msgId) {
    // Number of recipients the server still holds the seeded message for; 0 means the client's
    // fetch cleared it.
    return server.find("messages", "msgId", msgId).optJSONArray("pending").length();
  }

  @Test
  public void mainFrameListsConversationsColleaguesAndModuleCounts() throws Exception {
    tick();
    // The tick fetches both seeded messages; waiting for seed-msg-2 in the local database means
    // both conversations exist before the frame opens.
    Host.waitFor(() -> DBManager.getInstance(app).existMsg("seed-msg-2"));
    openFrame();
    Host.waitFor(() -> shows(frame, "张三") && shows(frame, "项目组"));
    assertTrue(shows(frame, "李主任，材料已经放您桌上了"));
    // The chat tab badge totals the unread messages: one from 张三 and one in 项目组 gives 2.
    assertEquals("2", ((TextView) frame.findViewById(R.id.tv_chat_num)).getText().toString());

    click(frame, "联系人");
    // The department header counts its two members; 折叠列表 in the menu then collapses the groups so
    // 王五 disappears from the frame.
    Host.waitFor(() -> shows(frame, "示范单位/办公室（共2人）") && shows(frame, "王五"));
    frame.findViewById(R.id.btn_menu).performClick();
    PopupWindow menu = shadowOf(app).getLatestPopupWindow();
    click(menu.getContentView(), "折叠列表", false);
    Host.waitFor(() -> !shows(frame, "王五"));

    click(frame, "工作");
    View work = frame.findViewById(R.id.ll_work_modules);
    // Each work module's count sits in tv_module_num beside its label, so it is read from the
    // label's parent row.
    assertEquals("1", ((TextView) ((ViewGroup) find(work, "收文办理").getParent()).findViewById(R.id.tv_module_num)).getText());
    assertEquals("1", ((TextView) ((ViewGroup) find(work, "新朋友").getParent()).findViewById(R.id.tv_module_num)).getText());
    assertEquals("1", ((TextView) ((ViewGroup) find(work, "通知公告").getParent()).findViewById(R.id.tv_module_num)).getText());
    click(frame, "收文办理");
    Intent flows = shadowOf(frame).getNextStartedActivity();
    assertEquals("net.pelvonia.android.main.WorkFlowMain", flows.getComponent().getClassName());
    // 收文办理 opens the workflow list with queryType receive.
    assertEquals("receive", flows.getStringExtra("queryType"));

    click(frame, "消息");
    frame.findViewById(R.id.btn_menu).performClick();
    menu = shadowOf(app).getLatestPopupWindow();
    click(menu.getContentView(), "发起聊天", false);
    assertEquals("net.pelvonia.android.main.ColleagueInfoList", shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void sendTextAndEmoticonToAColleague() throws Exception {
    connectPage();
    openFrame();
    ChatMainActivity chat = openChatWith("张三");
    send(chat, "下午开会");
    // The sent message is the second captured entry; SendToUserId 3 is 张三, the id the leave tests
    // also give zhangsan.
    Host.waitFor(() -> pageReceived.size() > 1);
    JSONObject m = new JSONObject((String) pageReceived.get(1));
    assertEquals("IMCT_TEXT", m.getString("MsgContentType"));
    assertEquals("下午开会", m.getString("MsgContent"));
    assertEquals("3", m.getString("SendToUserId"));
    // The local chat table holds exactly one message for user 3 after the text send and two after
    // the emoticon.
    assertEquals(1, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("3").size());
    Host.waitFor(() -> shows(chat, "下午开会"));
    click(frame, "消息");
    Host.waitFor(() -> shows(frame, "下午开会"));

    // Opens the extra-functions panel and moves its pager to page 1, where the emoticon grid
    // lives; clicking the first cell sends an image message whose resource path lies under
    // emotion/basic/.
    chat.findViewById(R.id.btnChooseMore).performClick();
    ((android.support.v4.view.ViewPager) chat.findViewById(R.id.otherfunction_viewpager)).setCurrentItem(1);
    Host.waitFor(() -> chat.findViewById(R.id.gridview) != null && ((android.widget.GridView) chat.findViewById(R.id.gridview)).getCount() > 0);
    android.widget.GridView grid = chat.findViewById(R.id.gridview);
    grid.performItemClick(grid, 0, 0);
    Host.waitFor(() -> pageReceived.size() > 2);
    JSONObject e = new JSONObject((String) pageReceived.get(2));
    assertEquals("IMCT_IMG", e.getString("MsgContentType"));
    assertTrue(e.getString("ResourceUrl").startsWith("emotion/basic/"));
    assertEquals(2, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("3").size());
  }

  @Test
  public void receiveOfflineMessagesNotifyMsgAndCommands() throws Exception {
    // 张三 wrote twice: his conversation and the notification show the later message
    JSONObject later = new JSONObject(server.find("messages", "msgId", "seed-msg-1").toString());
    server.state().getJSONArray("messages").put(later.put("msgId", "seed-msg-3").put("content", "另一份在秘书处").put("sendDate", "2026年12月16日 09:40:00"));
    openFrame();
    tick();
    Host.waitFor(() -> shows(frame, "另一份在秘书处"));
    // The conversation row shows only the newest message, so the earlier text is no longer on
    // screen.
    assertFalse(shows(frame, "李主任，材料已经放您桌上了"));
    NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    // The newest notification's text is the later message too.
    assertEquals("另一份在秘书处", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    // After the fetch the server's pending list for the seeded message is empty.
    Host.waitFor(() -> pending("seed-msg-1") == 0);

    // the page hands over a message pushed to it (WebNotify.notifyMsg): 王五 writes to 李四
    JSONArray args = new JSONArray().put("web-msg-1").put("4").put("2").put(4).put("王五").put("").put("").put("")
        .put(0).put("2026年12月17日 09:00:00").put("设备到了").put("").put("IMCT_TEXT").put(false);
    // notifyMsg reads its arguments by position: message id, sender id 4 (王五), receiver id 2 (李四),
    // sender name, then the send date, content and content type further on, so the order of the
    // puts matters.
    plugin("WebNotify").execute("notifyMsg", args, page());
    Host.waitFor(() -> shows(frame, "设备到了"));
    assertTrue(shows(frame, "王五"));
    assertTrue(DBManager.getInstance(app).existMsg("web-msg-1"));

    // a command the page hands over: the group (come with the offline commands) is renamed
    Host.waitFor(() -> shows(frame, "项目组") && server.state().optJSONArray("offlineCommands").length() == 2);
    // The command is one string split on #: the command name, the group id 100000, and the new
    // name.
    plugin("WebNotify").execute("notifyCommand", new JSONArray().put("UpdateCustomGroupName#100000#项目二组"), page());
    Host.waitFor(() -> shows(frame, "项目二组"));
  }

  @Test
  public void copyForwardDeleteAMessageAndPinAConversation() throws Exception {
    tick();
    Host.waitFor(() -> DBManager.getInstance(app).existMsg("seed-msg-2"));
    openFrame();
    Host.waitFor(() -> shows(frame, "项目组"));
    // pin 张三's conversation, the older one
    click(frame.findViewById(R.id.lv_chat), "张三", true);
    ChatPopMenu pop = next(frame, ChatPopMenu.class);
    click(pop, "置顶此聊天");
    shadowOf(frame).receiveResult(shadowOf(frame).getNextStartedActivityForResult().intent, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
    // The stored pin entry begins with 张三's user id 3 followed by #.
    assertTrue(ConfigHelper.getChatDataTopParam(app).iterator().next().startsWith("3#"));
    TextView first = ((ViewGroup) ((android.widget.ListView) frame.findViewById(R.id.lv_chat)).getChildAt(0)).findViewById(R.id.name);
    // 张三's conversation is older than 项目组's, so reaching the first row proves the pin reorders the
    // list.
    Host.waitFor(() -> "张三".equals(first.getText().toString()));

    click(frame.findViewById(R.id.lv_chat), "张三", false);
    ChatMainActivity chat = next(frame, ChatMainActivity.class);
    Host.waitFor(() -> shows(chat, "李主任，材料已经放您桌上了"));
    click(chat.findViewById(R.id.listview), "李主任，材料已经放您桌上了", true);
    ChatItemPopMenu item = next(chat, ChatItemPopMenu.class);
    click(item, "复制");
    // The copy choice travels back to the chat as the pop menu's result, after which the clipboard
    // holds the message text.
    shadowOf(chat).receiveResult(new Intent(app, ChatItemPopMenu.class), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
    ClipboardManager clip = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    assertEquals("李主任，材料已经放您桌上了", clip.getPrimaryClip().getItemAt(0).getText().toString());

    // forward it to 王五: 转发, pick him, confirm; the chat with 王五 sends it
    connectPage();
    click(chat.findViewById(R.id.listview), "李主任，材料已经放您桌上了", true);
    item = next(chat, ChatItemPopMenu.class);
    click(item, "转发");
    shadowOf(chat).receiveResult(new Intent(app, ChatItemPopMenu.class), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
    Intent pickIntent = shadowOf(chat).getNextStartedActivity();
    assertTrue(pickIntent.getBooleanExtra("isSingleChoose", false));
    Activity pick = Robolectric.buildActivity(net.pelvonia.android.main.ColleagueInfoList.class, pickIntent).setup().get();
    click(pick, "王五");
    shadowOf(chat).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    // Confirms the forward by pressing the positive button of any showing alert dialog whose label
    // is 是.
    for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
      android.widget.Button yes = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE) : null;
      if (yes != null && d.isShowing() && "是".equals(yes.getText().toString())) yes.performClick();
    }
    // After the confirmation the chat starts a new chat screen with 王五, and that screen sends the
    // forwarded text.
    Host.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
    ChatMainActivity toWang = next(chat, ChatMainActivity.class);
    Host.waitFor(() -> pageReceived.size() > 1);
    JSONObject forwarded = new JSONObject((String) pageReceived.get(1));
    // The forward goes to user 4, 王五, with the original text unchanged.
    assertEquals("4", forwarded.getString("SendToUserId"));
    assertEquals("李主任，材料已经放您桌上了", forwarded.getString("MsgContent"));

    // delete it in the chat with 王五: the conversation leaves the main frame
    Host.waitFor(() -> shows(toWang, "李主任，材料已经放您桌上了") && shows(frame, "王五"));
    click(toWang.findViewById(R.id.listview), "李主任，材料已经放您桌上了", true);
    item = next(toWang, ChatItemPopMenu.class);
    click(item, "删除");
    shadowOf(toWang).receiveResult(new Intent(app, ChatItemPopMenu.class), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
    // Deleting the only message by its MsgId removes it locally, and with nothing left the 王五
    // conversation leaves the main frame.
    assertFalse(DBManager.getInstance(app).existMsg(forwarded.getString("MsgId")));
    Host.waitFor(() -> !shows(frame, "王五"));
  }

  @Test
  public void sendAPictureFromTheFileChooserAndAVoiceNote() throws Exception {
    connectPage();
    openFrame();
    ChatMainActivity chat = openChatWith("张三");
    // a picture: 图片 opens the file chooser, which hands back the file picked
    java.io.File photo = new java.io.File(app.getExternalFilesDir(null), "photo.jpg");
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
      android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
    }
    chat.findViewById(R.id.btnChooseMore).performClick();
    Host.waitFor(() -> chat.findViewById(R.id.btn_choosePic) != null);
    chat.findViewById(R.id.btn_choosePic).performClick();
    com.garvetec.filechooser.model.FileInfo picked = new com.garvetec.filechooser.model.FileInfo();
    picked.filePath = photo.getPath();
    // Calls the chooser's static result listener directly, as the chooser does after the user
    // picks a file.
    com.garvetec.filechooser.controller.FileChooserLaunch.listener.onFileChooserResult(java.util.Collections.singletonList(picked));
    Host.waitFor(() -> pageReceived.size() > 1);
    JSONObject m = new JSONObject((String) pageReceived.get(1));
    assertEquals("IMCT_IMG", m.getString("MsgContentType"));
    // The file name is the value after name= in the resource URL; finding it in the server's
    // chatFiles shows the upload reached the server.
    String name = m.getString("ResourceUrl").replaceFirst(".*name=", "");
    assertTrue(server.state().getJSONObject("chatFiles").has(name));

    // a voice note: hold 按住 说话, the recorder writes the file, let go after two seconds
    chat.findViewById(R.id.ivPopUp).performClick();
    Host.waitFor(() -> chat.findViewById(R.id.btn_rcd).isShown());
    int[] at = new int[2];
    chat.findViewById(R.id.btn_rcd).getLocationInWindow(at);
    // The press lands 5 pixels inside the button's window position and goes to the activity's own
    // touch handler, which starts recording.
    chat.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
    // Writes three bytes into the file the screen records to, named in its voiceName field, so
    // there is something to upload.
    java.nio.file.Files.write(java.nio.file.Paths.get((String) ReflectionHelpers.getField(chat, "voiceName")), new byte[] {1, 2, 3});
    Thread.sleep(2100); // the screen times the note by the wall clock
    // Advances the main looper by the same two seconds so timers posted during recording run.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    chat.onTouchEvent(android.view.MotionEvent.obtain(0, 2000, android.view.MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
    Host.waitFor(() -> pageReceived.size() > 2);
    JSONObject v = new JSONObject((String) pageReceived.get(2));
    assertEquals("IMCT_AUDIO", v.getString("MsgContentType"));
    // About 2.1 seconds of wall clock become an audio time of 2 followed by a double quote.
    assertEquals("2\"", v.getString("AudioTime"));
    assertTrue(server.state().getJSONObject("chatFiles").has(v.getString("ResourceUrl").replaceFirst(".*name=", "")));
    assertEquals(2, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("3").size());
  }

  @Test
  public void showTheAppQrCodesAndScanOne() {
    // The scan screen shows and returns whatever this system property holds; it is cleared at the
    // end of the test.
    System.setProperty("oa.scan.text", "http://127.0.0.1:18080/download/app.apk");
    openFrame();
    frame.findViewById(R.id.btn_qrcode).performClick();
    ViewKembQrCode qr = next(frame, ViewKembQrCode.class);
    assertTrue(shows(qr, "<<扫描下载Android版"));
    qr.findViewById(R.id.btnScanQrCode).performClick();
    Activity scan = next(qr, com.google.zxing.client.android.CaptureActivity.class);
    assertTrue(shows(scan, "http://127.0.0.1:18080/download/app.apk"));
    // The scan screen finishes with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    System.clearProperty("oa.scan.text");
  }

  // ---- rules and error paths ----

  @Test
  public void sendingWithoutThePageConnectedFailsAndKeepsNothing() throws Exception {
    // The signal-R status is set to disconnected and the page is never connected, so the send has
    // nowhere to go.
    ConfigHelper.setSignalRStatus(app, false);
    openFrame();
    ChatMainActivity chat = openChatWith("张三");
    send(chat, "没有连上");
    // the clock runs meanwhile: the refusal comes a second after the send's worker asks for it
    AttendanceTest.waitFor(() -> "即时通讯服务异常，请稍后再试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    // A refused send leaves no local message and nothing reaches the page.
    assertEquals(0, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("3").size());
    assertTrue(pageReceived.isEmpty());
  }

  @Test
  public void nothingPendingBringsNoConversationAndMyOwnEchoIsIgnored() throws Exception {
    JSONArray messages = server.state().getJSONArray("messages");
    // Empties every seeded message's pending list, so the fetch finds nothing to deliver.
    for (int i = 0; i < messages.length(); i++) messages.getJSONObject(i).put("pending", new JSONArray());
    openFrame();
    tick();
    // Both offline commands arriving shows the fetch ran, so the missing conversation is not a
    // matter of timing.
    Host.waitFor(() -> server.state().optJSONArray("offlineCommands").length() == 2);
    assertFalse(shows(frame, "张三"));
    // Sender id 2 is 李四, the logged-in user, writing to user 3; the client drops this echo without
    // storing it or notifying.
    JSONArray args = new JSONArray().put("web-msg-2").put("2").put("3").put(2).put("李四").put("").put("").put("")
        .put(0).put("2026年12月17日 09:00:00").put("自己发的").put("").put("IMCT_TEXT").put(false);
    plugin("WebNotify").execute("notifyMsg", args, page());
    Host.waitFor(() -> true);
    assertFalse(DBManager.getInstance(app).existMsg("web-msg-2"));
    NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
  }

  @Test
  public void aNewerVersionOnTheServerIsOfferedOnce() throws Exception {
    // A server version name newer than the app's makes the frame start NewVersionDialog for a
    // result as it opens.
    server.state().getJSONObject("appVersion").put("name", "1.3.0101.1").put("info", "聊天支持表情");
    openFrame();
    Host.waitFor(() -> shadowOf(frame).peekNextStartedActivityForResult() != null);
    Intent offer = shadowOf(frame).getNextStartedActivityForResult().intent;
    assertEquals("net.pelvonia.android.main.NewVersionDialog", offer.getComponent().getClassName());
    assertEquals("1.3.0101.1", offer.getStringExtra("newVerName"));
    // A second check while the first offer is pending starts nothing new.
    frame.checkUpdateOnline();
    Host.waitFor(() -> true);
    assertEquals(null, shadowOf(frame).getNextStartedActivityForResult());
  }

  @Test
  public void moduleCountsFollowTheServerAndTheScreensUpdates() throws Exception {
    openFrame();
    click(frame, "工作");
    // The assertions watch only the count beside 新朋友; each updateWorkModuleNum call refreshes the
    // counts as the named screens do.
    View friends = find(frame.findViewById(R.id.ll_work_modules), "新朋友");
    TextView num = ((ViewGroup) friends.getParent()).findViewById(R.id.tv_module_num);
    Host.waitFor(() -> num.isShown());
    OfflineMsgHelper.updateWorkModuleNum(app, 7, 1);
    Host.waitFor(() -> !num.isShown());
    OfflineMsgHelper.updateWorkModuleNum(app, 8, 3);
    Host.waitFor(() -> num.isShown() && "1".equals(num.getText().toString()));
    // Marking the friend request to user 2 as accepted leaves none pending, so the next refresh
    // hides the count.
    server.find("friendRequests", "to", 2).put("accepted", true);
    OfflineMsgHelper.updateWorkModuleNum(app, 7, 3);
    Host.waitFor(() -> !num.isShown());
  }
}
