/*
 * Robolectric tests of the announcement screens, run against the OaServer from Host while logged
 * in as zhangsan. Each test drives the tabbed list, the detail screen or the publish screen
 * through clicks and menus. It waits with Host.waitFor for the background loads, then checks both
 * the visible text and the server's "announces" records.
 */
package net.pelvonia.android.work.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.leave.Screens;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.work.Steps;
import oaserver.OaServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Announcements: the tabs, reading one, favourites, mark all read, publishing. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceTest {
  /**
   * Kept so tests can read and edit the records the app requests.
   */
  private OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
    Host.login("zhangsan");
  }

  /**
   * Gives an announcement's READBY array as JSON text, such as "[2,3]", so assertions compare one
   * string.
   */
  private String readers(String id) {
    return server.find("announces", "ID", id).optJSONArray("READBY").toString();
  }

  @Test
  public void readByTabOpenMarksReadFavouriteAndMarkAllRead() throws Exception {
    AnnounceMainPager pager = Robolectric.buildActivity(AnnounceMainPager.class).setup().get();
    // Tab fragments and their lists fill in asynchronously, so the test waits until the second tab
    // exists, holds one row and its title is on screen.
    Host.waitFor(() -> pager.adapter.fragments[1] != null && ((ListView) pager.adapter.fragments[1].getView()).getCount() == 1
        && Host.texts(pager.getWindow().getDecorView()).contains("关于元旦放假的通知"));
    assertFalse(Host.texts(pager.getWindow().getDecorView()).contains("技术科设备检查")); // for 技术科 only

    ListView all = (ListView) pager.adapter.fragments[0].getView();
    // The first row of the first tab must start the detail screen with announceId "1" and
    // needUpdateRead true. That intent is then used to build the real detail activity.
    all.performItemClick(all.getChildAt(0), 0, 0);
    Intent open = shadowOf(pager).getNextStartedActivity();
    assertEquals("1", open.getStringExtra("announceId"));
    assertTrue(open.getBooleanExtra("needUpdateRead", false));
    AnnounceDetails details = Robolectric.buildActivity(AnnounceDetails.class, open).setup().get();
    Host.waitFor(() -> details.announce != null);
    assertTrue(Host.texts(details.getWindow().getDecorView()).contains("元旦放假一天。"));
    // Opening the announcement adds the logged-in user's id 3 after the existing reader 2.
    assertEquals("[2,3]", readers("1"));

    Steps.menu(details, R.id.btn_favorate);
    // Each menu click is followed by a wait on the model flag before the server's FAVORITES array
    // is compared.
    Host.waitFor(() -> details.announce.isAddToFavorites);
    assertEquals("[3]", server.find("announces", "ID", "1").getJSONArray("FAVORITES").toString());
    Steps.menu(details, R.id.btn_removeFromFavorate);
    Host.waitFor(() -> !details.announce.isAddToFavorites);
    assertEquals("[]", server.find("announces", "ID", "1").getJSONArray("FAVORITES").toString());

    // 全部标为已读 is the list menu's entry in the YnUFEOA edition
    ConfigHelper.setIsYnUFEOA(RuntimeEnvironment.getApplication(), true);
    // READBY is emptied first, so the wait below proves the menu entry wrote reader 3 again.
    server.find("announces", "ID", "1").put("READBY", new org.json.JSONArray());
    Steps.menu(pager, R.id.btnSendPublicMessage);
    Host.waitFor(() -> readers("1").equals("[3]"));
  }

  @Test
  public void anAnnouncementForOthersIsRefusedAndAFailedRequestSaysSo() {
    Intent other = new Intent().putExtra("announceId", "2").putExtra("needUpdateRead", true); // for 技术科 only
    AnnounceDetails details = Robolectric.buildActivity(AnnounceDetails.class, other).setup().get();
    // Announcement 2 belongs to another department, so the load fails with this toast and nobody
    // is recorded as a reader.
    Host.waitFor(() -> "公告加载失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("[]", readers("2"));

    // With no active network, the pager's load fails with its own toast and the first tab stays
    // empty.
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    AnnounceMainPager pager = Robolectric.buildActivity(AnnounceMainPager.class).setup().get();
    Host.waitFor(() -> "通知公告加载失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, ((ListView) pager.adapter.fragments[0].getView()).getCount());
  }

  @Test
  public void publishedWithoutATypeWhenTheServerOffersNone() throws Exception {
    // An empty announceKinds list still gives the spinner an adapter. Submitting without a type
    // must still finish the screen.
    server.state().put("announceKinds", new JSONArray());
    AnnounceAdd add = Robolectric.buildActivity(AnnounceAdd.class).setup().get();
    Host.waitFor(() -> ((Spinner) add.findViewById(com.evtania.app.R.id.spinner)).getAdapter() != null);
    ((EditText) add.findViewById(R.id.et_announce_title)).setText("技术科周会");
    ((EditText) add.findViewById(R.id.et_announce_info)).setText("周五下午开会。");
    add.findViewById(R.id.tv_submit).performClick();
    Screens.confirm();
    Host.waitFor(add::isFinishing);
  }

  @Test
  public void publishedWithItsTypeToTheChosenRecipientsOnly() {
    AnnounceAdd add = Robolectric.buildActivity(AnnounceAdd.class).setup().get();
    Spinner type = (Spinner) add.findViewById(com.evtania.app.R.id.spinner);
    // A selected view exists only after the spinner is laid out, so the test waits before
    // selecting.
    Host.waitFor(() -> type.getSelectedView() != null);
    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // chosen as a tap does, after the layout pass
    type.setSelection(1); // 公告
    // Cleared right away so later spinners in the run keep the default behaviour.
    System.clearProperty("robolectric.useRealSpinnerSelection");
    ((EditText) add.findViewById(R.id.et_announce_title)).setText("技术科周会");
    ((EditText) add.findViewById(R.id.et_announce_info)).setText("周五下午开会。");
    add.findViewById(R.id.tv_share).performClick();
    Screens.chooseApprover(add, "李四");
    // The chooser writes the chosen person's name into tv_share.
    assertEquals("李四", ((EditText) add.findViewById(R.id.tv_share)).getText().toString());
    add.findViewById(R.id.tv_submit).performClick();
    Screens.confirm();
    Host.waitFor(add::isFinishing);
    JSONObject a = server.find("announces", "TITLE", "技术科周会");
    // Spinner position 1 is stored as TYPE 2, and the recipient is stored by user id "2".
    assertEquals(2, a.optInt("TYPE"));
    assertEquals("2", a.optString("SHAREMAN"));

    // Each user logs in and opens the list. Only lisi, the chosen recipient, sees the new title,
    // while wangwu's list has rows but not this one.
    for (String user : new String[] {"lisi", "wangwu"}) {
      Host.login(user);
      AnnounceMainPager pager = Robolectric.buildActivity(AnnounceMainPager.class).setup().get();
      Host.waitFor(() -> ((ListView) pager.adapter.fragments[0].getView()).getCount() > 0);
      assertEquals(user.equals("lisi"), Host.texts(pager.getWindow().getDecorView()).contains("技术科周会"));
    }
  }
}
