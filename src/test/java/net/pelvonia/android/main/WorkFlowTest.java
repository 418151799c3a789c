/*
 * Robolectric tests of the workflow screens against the OaServer returned by Host.server(), whose
 * JSON state the tests edit directly and read back afterwards. The screens are the dashboard
 * WorkFlowMain, which lists categories with waiting counts; WorkFlowData, whose pager holds tabs
 * of items; WorkAuditDetails, an item's page; and WorkFlowFormSend, which sends an item to a next
 * step or ends it. Helpers open each screen from the intent the previous one started, read from
 * the shadows, and wait for the lists that background work fills. Some tests swap the static
 * MainActivity.cachedThreadPool, which the screens load on, and restore it in a finally block so
 * later tests get the original.
 */
package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.google.common.util.concurrent.MoreExecutors;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.WorkFlowListItem;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.work.audit.WorkAuditDetails;
import net.pelvonia.android.work.audit.WorkAuditNew;
import oaserver.OaServer;
import org.json.JSONArray;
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

/** Workflow: the dashboard, a category's tabs, sending an item on, starting one. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WorkFlowTest {
  private OaServer server;
  private Application app;

  @Before
  public void setUp() {
    server = Host.server();
    app = RuntimeEnvironment.getApplication();
    // the app makes its tables once at its start, before any screen reads them from a thread
    DBManager.getInstance(RuntimeEnvironment.getApplication()).queryAllColleague();
  }

  /**
   * setup() takes the activity through create, start, resume and visible, so its views exist and
   * its loading has begun.
   */
  private static <T extends Activity> T open(Class<T> c, Intent intent) {
    return Robolectric.buildActivity(c, intent).setup().get();
  }

  /**
   * Opens the dashboard for one query type and waits until its list has an adapter; when the
   * server cannot be reached, that adapter stays null.
   */
  private WorkFlowMain dashboard(String queryType) {
    WorkFlowMain main = open(WorkFlowMain.class, new Intent(app, WorkFlowMain.class).putExtra("queryType", queryType));
    ListView list = main.findViewById(R.id.listWorkFlowData);
    Host.waitFor(() -> list.getAdapter() != null);
    return main;
  }

  private static WorkFlowListItem category(WorkFlowMain main, int i) {
    return (WorkFlowListItem) ((ListView) main.findViewById(R.id.listWorkFlowData)).getAdapter().getItem(i);
  }

  /** The category as the dashboard opens it, tapping its row. */
  private WorkFlowData openCategory(WorkFlowMain main, int i) {
    ListView list = main.findViewById(R.id.listWorkFlowData);
    // getView with no recycled view builds a fresh row, and clicking its item layout fires the
    // handler the adapter attached to it, without laying the list out.
    list.getAdapter().getView(i, null, list).findViewById(R.id.ll_workFlowItem).performClick();
    // The intent the dashboard started is read from its shadow and launched by hand, because
    // Robolectric does not start the next activity itself.
    return open(WorkFlowData.class, shadowOf(main).getNextStartedActivity());
  }

  /** The list of one tab (its fragment's argument), once loaded. */
  private static ListView tab(WorkFlowData data, String arg) {
    // One-element array so the lambda can store the fragment it finds.
    Fragment[] tab = new Fragment[1];
    Host.waitFor(() -> {
      // Tabs are matched by their "arg" argument. The pager creates fragments as it goes, so the
      // loop repeats until that tab's fragment exists and has a view.
      for (Fragment f : data.getSupportFragmentManager().getFragments())
        if (arg.equals(f.getArguments().getString("arg"))) tab[0] = f;
      return tab[0] != null && tab[0].getView() != null;
    });
    View root = tab[0].getView();
    ListView list = ((PullToRefreshListView) root.findViewById(R.id.listview)).getRefreshableView();
    // The list counts as loaded when the initial progress view is gone and an adapter is set;
    // waiting on only one of them can read a list that is not filled yet.
    Host.waitFor(() -> root.findViewById(R.id.ini_progress).getVisibility() == View.GONE && list.getAdapter() != null);
    return list;
  }

  /** Items of a tab as the list shows them, without the pull layouts. */
  private static int items(ListView list) {
    // The pull-to-refresh list adds header and footer views that the adapter count includes, so
    // they are subtracted: a count of 17 with one header and one footer gives 15 items.
    return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
  }

  /**
   * The new item belongs to flow "1" and waits at node n1 for the one handler id given; "2" is the
   * id the tests log in as lisi. processDate also serves as its creation date.
   */
  private void addWork(String id, String handler, String processDate) throws Exception {
    server.state().getJSONArray("works").put(new JSONObject().put("workId", id).put("flowId", "1").put("name", "来文" + id)
        .put("cdate", processDate).put("processDate", processDate).put("startUser", "3").put("node", "n1").put("signId", "S" + id)
        .put("state", "running").put("handlers", new JSONArray().put(handler)).put("readers", new JSONArray())
        .put("done", new JSONArray()).put("doneByOthers", new JSONArray()));
  }

  private static String loadedUrl(Activity a) {
    WebView web = find(a.getWindow().getDecorView());
    return shadowOf(web).getLastLoadedUrl();
  }

  private static WebView find(View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        WebView w = find(((ViewGroup) v).getChildAt(i));
        if (w != null) return w;
      }
    return null;
  }

  /**
   * Presses the positive button of the latest AlertDialog, the confirmation the send form shows
   * before it sends or ends an item.
   */
  private static void confirm() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** Opens W1 from lisi's to-do tab: its page, then the send form that page opens. */
  private WorkFlowFormSend sendForm() {
    Host.login("lisi");
    // The address book is opened before the category because the form later chooses people from
    // what it loads.
    ColleagueInfoList book = open(ColleagueInfoList.class, new Intent(app, ColleagueInfoList.class));
    ListView people = book.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> people.getAdapter() != null); // the address book fills the local tables
    // the category as the dashboard opens it (the dashboard itself is left out: Robolectric hands its broadcast
    // receiver the base context where Android hands the activity)
    WorkFlowData data = open(WorkFlowData.class, new Intent(app, WorkFlowData.class).putExtra("workFlowName", "收文流程")
        .putExtra("flowId", "1").putExtra("flowNotifyId", "9001").putExtra("workId", ""));
    ListView todo = tab(data, "0");
    // Position 1 is the first item, because position 0 of the adapter is the list's header view.
    todo.getOnItemClickListener().onItemClick(todo, null, 1, 0);
    // The details page is started for a result, so it is read from the for-result queue.
    Intent page = shadowOf(data).getNextStartedActivityForResult().intent;
    open(WorkAuditDetails.class, page);
    // The form gets no extras; it works from what opening the details page stored, such as the
    // audit parameter holding the current node and its steps.
    return open(WorkFlowFormSend.class, new Intent(app, WorkFlowFormSend.class));
  }

  /**
   * Clicks the first radio button whose label starts with the text, since labels can carry more
   * after the step name, and fails the test when no label matches.
   */
  private static void step(WorkFlowFormSend form, String text) {
    RadioGroup steps = form.findViewById(R.id.rio_steps);
    for (int i = 0; i < steps.getChildCount(); i++) {
      RadioButton b = (RadioButton) steps.getChildAt(i);
      if (b.getText().toString().startsWith(text)) {
        b.performClick();
        return;
      }
    }
    throw new AssertionError("no step " + text);
  }

  @Test
  public void dashboardShowsTheCategoriesWithTheServersCounts() throws Exception {
    Host.login("lisi");
    WorkFlowMain main = dashboard("receive");
    assertEquals(1, ((ListView) main.findViewById(R.id.listWorkFlowData)).getAdapter().getCount());
    assertEquals("收文流程", category(main, 0).getName());
    assertEquals(1, category(main, 0).getMsgNum());

    // W9 also waits for lisi, so after a refresh the receive count should go from 1 to 2.
    addWork("W9", "2", "2026-12-05 09:00:00");
    ListView list = main.findViewById(R.id.listWorkFlowData);
    // The adapter shown before the refresh, kept so the wait can tell when a new one replaces it.
    Object loaded = list.getAdapter();
    // The right button opens the popup menu that holds the refresh button.
    main.findViewById(R.id.right_btn).performClick();
    ExecutorService pool = MainActivity.cachedThreadPool;
    MainActivity.cachedThreadPool = MoreExecutors.newDirectExecutorService(); // the refresh's work ends before the list is told
    try {
      shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnRefreshWorkFlow).performClick();
    } finally {
      MainActivity.cachedThreadPool = pool;
    }
    Host.layoutNow(list); // the shown list holds meanwhile
    Host.waitFor(() -> list.getAdapter() != loaded); // the refresh fills a new list, then shows it
    assertEquals(2, category(main, 0).getMsgNum());

    // The send dashboard reports 0 because its one item is suspended; the attendance query lists
    // no categories at all.
    assertEquals("a suspended item waits for nobody", 0, category(dashboard("send"), 0).getMsgNum());
    assertEquals(0, ((ListView) dashboard("attendance").findViewById(R.id.listWorkFlowData)).getAdapter().getCount());
  }

  /** The receiver a dashboard registers for the workflow tasks that arrive while it shows, or null. */
  private android.content.BroadcastReceiver taskReceiver() {
    for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
      if (w.intentFilter.hasAction(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION)) return w.broadcastReceiver;
    return null;
  }

  @Test
  public void aDashboardListensOnceLoadedAndNotWhenClosedWhileLoading() throws Exception {
    Host.login("lisi");
    dashboard("receive");
    Host.waitFor(() -> taskReceiver() != null);
    // Clears the registrations, so a receiver left by the first dashboard cannot be taken for one
    // registered by the second.
    shadowOf(app).clearRegisteredReceivers();

    ExecutorService pool = MainActivity.cachedThreadPool;
    // A single-thread executor whose one thread is first blocked on the latch. The load queued
    // behind it cannot run until the dashboard has been destroyed.
    ExecutorService held = Executors.newSingleThreadExecutor();
    CountDownLatch closed = new CountDownLatch(1);
    held.execute(() -> {
      try {
        closed.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    MainActivity.cachedThreadPool = held; // the load waits until the dashboard is gone
    try {
      Robolectric.buildActivity(WorkFlowMain.class, new Intent(app, WorkFlowMain.class).putExtra("queryType", "receive"))
          .setup().destroy(); // e.g. the phone is turned while it loads
    } finally {
      MainActivity.cachedThreadPool = pool;
    }
    // Releases the blocked thread. The empty task is queued after the load, so waiting on it means
    // the load has finished, and idling the main looper runs whatever the load posted back.
    closed.countDown();
    held.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
    // A load that ends after the screen was destroyed must not register the task receiver.
    assertNull(taskReceiver());
  }

  @Test
  public void dashboardWithoutTheServerShowsTheError() {
    Host.login("lisi");
    // Nothing listens on port 1 of the loopback address, so the load fails and shows a toast
    // instead of setting a list.
    ConfigHelper.setServerWebRoot(app, "http://127.0.0.1:1");
    WorkFlowMain main = open(WorkFlowMain.class, new Intent(app, WorkFlowMain.class).putExtra("queryType", "receive"));
    Host.waitFor(() -> toast() != null);
    assertNull(((ListView) main.findViewById(R.id.listWorkFlowData)).getAdapter());
    // a task that arrives meanwhile finds no list to count it in
    Host.waitFor(() -> taskReceiver() != null);
    // The receiver is called with the activity as context, as Android would call it, and the list
    // must still have no adapter afterwards.
    taskReceiver().onReceive(main, new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION).putExtra("flowId", "1"));
    assertNull(((ListView) main.findViewById(R.id.listWorkFlowData)).getAdapter());
  }

  @Test
  public void browseTheTabsPageByPageAndOpenAnItem() throws Exception {
    // Adds W10 to W25 for lisi. With W1 that makes 17 to-do items, so the first load shows 15 and
    // the next page brings the last 2.
    for (int i = 10; i < 26; i++) addWork("W" + i, "2", "2026-11-" + i + " 08:00:00");
    Host.login("lisi");
    WorkFlowData data = openCategory(dashboard("receive"), 0);
    ListView todo = tab(data, "0");
    assertEquals(15, items(todo));
    PullToRefreshListView pull = (PullToRefreshListView) todo.getParent().getParent();
    // The refresh listener is a private field of PullToRefreshBase, so it is read by reflection
    // and called directly instead of simulating a drag.
    Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
    f.setAccessible(true);
    ((PullToRefreshBase.OnRefreshListener<ListView>) f.get(pull)).onRefresh(pull);
    Host.waitFor(() -> items(todo) == 17);
    // After the second page has loaded, the first row still holds W1's name.
    assertEquals("关于年度工作安排的通知", ((net.pelvonia.android.domain.WorkFlowDataItem) todo.getAdapter().getItem(1)).getName());

    // Pager positions are not tab ids: position 6 holds tab "3", as position 2 holds "5" and
    // position 5 holds "1" in the tests below.
    data.<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(6);
    ListView mine = tab(data, "3");
    assertEquals("lisi started W2 and W3", 2, items(mine));

    todo.getOnItemClickListener().onItemClick(todo, null, 1, 0);
    Intent page = shadowOf(data).getNextStartedActivityForResult().intent;
    WorkAuditDetails details = open(WorkAuditDetails.class, page);
    String url = loadedUrl(details);
    // The page gets the item's workId and the user id 2 in its query string.
    assertEquals("file:///android_asset/www/androidgovoa/workAuditDetails.html?workId=W1&uid=2", url);
    // what the page shows: the item as the stand-in holds it for lisi
    JSONObject w1 = Host.ask("GET", "WorkDetailsHandler.ashx", url.substring(url.indexOf('?'))).getJSONObject("Work");
    assertEquals("关于年度工作安排的通知 收文流程 收文登记 办理中 办理", w1.getString("WORKNAME") + " " + w1.getString("FLOWNAME")
        + " " + w1.getString("CURRENTNODENAME") + " " + w1.getString("WORKSTATE") + " " + w1.getString("CURRENTOPSTATE"));
    assertEquals("市政府办公室", w1.getJSONObject("FORM").getString("来文单位"));
    // Opening the page stored the audit parameter as JSON; its steps string holds entries such as
    // "n2&领导批示&0", with node id, step name and a number joined by ampersands.
    JSONObject param = new JSONObject(ConfigHelper.getWorkAuditParam(app));
    assertEquals("n1", param.getString("currentNodeId"));
    assertTrue(param.getString("steps").contains("n2&领导批示&0"));
  }

  @Test
  public void emptyTabsSayEverythingIsLoaded() {
    Host.login("zhangsan");
    WorkFlowData data = openCategory(dashboard("receive"), 0);
    assertEquals(0, items(tab(data, "0")));
    data.<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(2);
    // zhangsan has nothing to do but one item to read, on the tab at pager position 2.
    assertEquals("zhangsan has W2 to read", 1, items(tab(data, "5")));
  }

  @Test
  public void sendAnItemToTheNextStepWithACopyAndTheTabsFollow() throws Exception {
    // A copy of zhangsan's record is turned into a new user with id 5 and mapUserId "34"; copies
    // are later checked by that "34", not by the user id.
    server.state().getJSONArray("users").put(new JSONObject(server.user("zhangsan").toString()).put("userId", 5)
        .put("userLoginName", "zhaoliu").put("realName", "赵六").put("mapUserId", "34"));
    WorkFlowFormSend form = sendForm();
    step(form, "领导批示");
    android.widget.GridView chosen = form.findViewById(R.id.gv_senduser);
    // Picking this step puts one handler in the chosen grid without opening the chooser.
    Host.waitFor(() -> chosen.getAdapter().getCount() == 1);

    // The copy checkbox is tagged with its node id, n4; checking it opens the person chooser for a
    // result.
    CheckBox copy = ((ViewGroup) form.findViewById(R.id.ll_copyStep)).findViewWithTag("n4");
    copy.setChecked(true);
    Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
    ChooseSendWorkPerson people = open(ChooseSendWorkPerson.class, chooser);
    ListView list = people.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> list.getAdapter() != null);
    // Rows are clicked through fresh views from the adapter, as with the dashboard, and only the
    // row with that name is clicked.
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if ("赵六".equals(((ColleagueListItem) list.getAdapter().getItem(i)).getName()))
        list.getAdapter().getView(i, null, list).findViewById(R.id.rl_ColleagueItem).performClick();
    people.findViewById(R.id.btn_ok).performClick();
    // The chooser's result is handed to the form by hand, because Robolectric does not pass
    // results between activities.
    shadowOf(form).receiveResult(chooser, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
    assertTrue(copy.getText().toString().contains("抄送：赵六"));
    // 选择 opens the chooser again with 赵六 (34) ticked, and not 张三 (3) or 王五 (4)
    ((ViewGroup) copy.getParent()).getChildAt(1).performClick();
    chooser = shadowOf(form).getNextStartedActivityForResult().intent;
    people = open(ChooseSendWorkPerson.class, chooser);
    ListView again = people.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> again.getAdapter() != null);
    // The OK label counts the people ticked when the chooser opens: one.
    assertEquals("确定(1)", ((android.widget.Button) people.findViewById(R.id.btn_ok)).getText().toString());
    people.findViewById(R.id.btn_ok).performClick();
    shadowOf(form).receiveResult(chooser, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());

    form.findViewById(R.id.btn_ok).performClick();
    confirm();
    Host.waitFor(() -> "工作发送成功".equals(toast()));
    JSONObject w1 = server.find("works", "workId", "W1");
    assertEquals("n2", w1.getString("node"));
    // After the send, W1 sits at n2, waits for handler "1" and lists "34" as a reader.
    assertEquals("[\"1\"]", w1.getJSONArray("handlers").toString());
    assertEquals("[\"34\"]", w1.getJSONArray("readers").toString());
    assertTrue(form.isFinishing());
    // The form finishes and returns the server's reply as the returnValue extra.
    assertEquals("{\"Result\": true}", shadowOf(form).getResultIntent().getStringExtra("returnValue"));

    // lisi's count drops to 0, the done tab at pager position 5 gains W1, and admin's count reads
    // 2.
    assertEquals(0, category(dashboard("receive"), 0).getMsgNum());
    WorkFlowData done = openCategory(dashboard("receive"), 0);
    done.<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(5);
    assertEquals("W1 joins W2 and W3 in done", 3, items(tab(done, "1")));
    Host.login("admin");
    assertEquals(2, category(dashboard("receive"), 0).getMsgNum());
  }

  @Test
  public void endAnItem() throws Exception {
    WorkFlowFormSend form = sendForm();
    step(form, "办结");
    // The end step changes the OK button's label and hides the person chooser, since ending needs
    // no handler.
    assertEquals("结束", ((android.widget.Button) form.findViewById(R.id.btn_ok)).getText().toString());
    assertEquals(View.GONE, form.findViewById(R.id.btnChoosePerson).getVisibility());
    form.findViewById(R.id.btn_ok).performClick();
    assertEquals("是否确定结束此工作？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    confirm();
    Host.waitFor(() -> "工作已成功结束".equals(toast()));
    JSONObject w1 = server.find("works", "workId", "W1");
    assertEquals("finished", w1.getString("state"));
    assertEquals(0, w1.getJSONArray("handlers").length());
  }

  @Test
  public void sendingNeedsAStepAndSomeoneToHandleIt() throws Exception {
    WorkFlowFormSend form = sendForm();
    // With no step chosen, a toast stops the send; with a step that needs people but none chosen,
    // another toast stops it, and the server's node stays n1.
    form.findViewById(R.id.btn_ok).performClick();
    assertEquals("请选择要发送的步骤", toast());
    step(form, "科室办理");
    assertEquals(View.VISIBLE, form.findViewById(R.id.btnChoosePerson).getVisibility());
    form.findViewById(R.id.btn_ok).performClick();
    assertEquals("请选择处理人员", toast());
    assertEquals("n1", server.find("works", "workId", "W1").getString("node"));
  }

  @Test
  public void anItemNoLongerWaitingIsRefusedByTheServer() throws Exception {
    WorkFlowFormSend form = sendForm();
    step(form, "办结");
    // The handlers are changed on the server after the form loaded, so the server refuses to end
    // the item; the form stays open and the item keeps running.
    server.find("works", "workId", "W1").put("handlers", new JSONArray().put("4"));
    form.findViewById(R.id.btn_ok).performClick();
    confirm();
    Host.waitFor(() -> "该工作已不在您的待办中".equals(toast()));
    assertFalse(form.isFinishing());
    assertEquals("running", server.find("works", "workId", "W1").getString("state"));
  }

  @Test
  public void startANewItemThroughItsPage() throws Exception {
    Host.login("lisi");
    WorkFlowMain main = dashboard("receive");
    // The right button's popup menu also holds the button that starts a new item.
    main.findViewById(R.id.right_btn).performClick();
    PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    menu.getContentView().findViewById(R.id.btnAddNewWork).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(WorkAuditNew.class.getName(), started.getComponent().getClassName());
    String url = loadedUrl(open(WorkAuditNew.class, started));
    assertEquals("file:///android_asset/www/androidgovoa/workAuditNew.html?uid=2", url);
    // the page offers the flows lisi may start and starts the one chosen with its title
    String query = url.substring(url.indexOf('?'));
    assertEquals("收文流程", Host.ask("GET", "StartFlowListHandler.ashx", query).getJSONArray("Flows").getJSONObject(0).getString("NAME"));
    // The flow and title are added to the page's own query string, the title URL-encoded as UTF-8.
    assertTrue(Host.ask("POST", "StartWorkHandler.ashx", query + "&flowId=1&title=" + URLEncoder.encode("新来文", "UTF-8")).getBoolean("Result"));

    // The started item raises lisi's count to 2 and shows as the first row of the to-do tab.
    assertEquals(2, category(dashboard("receive"), 0).getMsgNum());
    ListView todo = tab(openCategory(dashboard("receive"), 0), "0");
    assertEquals(2, items(todo));
    assertEquals("新来文", ((net.pelvonia.android.domain.WorkFlowDataItem) todo.getAdapter().getItem(1)).getName());
  }
}
