/*
 * Robolectric tests of the payslip screens against the OaServer test server. Host logs a user in,
 * SalaryListActivity loads that user's months into mListDate, and a row click starts
 * SalaryDetailsActivity, whose WebView loads a local page with the payslip Key and month in its
 * query. The first test follows that path and then asks the server the same query; the second
 * checks the twelve-newest limit and the empty case.
 */
package net.pelvonia.android.work.salary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.testing.Host;
import net.pelvonia.android.work.Steps;
import oaserver.OaServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Payslips: the latest twelve from the server, one opened in its page. */
@RunWith(RobolectricTestRunner.class)
public class SalaryTest {
  private OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
  }

  /**
   * Keeps mListDate's order, so assertions on the result check the order as well as the months.
   */
  private static List<String> months(SalaryListActivity a) {
    List<String> out = new ArrayList<>();
    for (SalaryModel m : a.mListDate) out.add(m.F_Month);
    return out;
  }

  @Test
  public void myPayslipsOpenInTheirPage() throws Exception {
    Host.login("zhangsan");
    SalaryListActivity list = Robolectric.buildActivity(SalaryListActivity.class).setup().get();
    // The list fills only after the server answers, so the test waits for both rows before reading
    // them.
    Host.waitFor(() -> list.mListDate.size() == 2);
    assertEquals("[2026-11, 2026-10]", months(list).toString());
    ListView lv = list.mActualListView;
    Host.waitFor(() -> Host.texts(lv).contains("2026-11 工资条"));
    lv.performItemClick(lv.getChildAt(1), 1, 1); // row 0 is the pull-to-refresh header

    Intent open = shadowOf(list).getNextStartedActivity();
    SalaryDetailsActivity details = Robolectric.buildActivity(SalaryDetailsActivity.class, open).setup().get();
    WebView web = (WebView) details.getWindow().getDecorView().findViewById(100);
    Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
    String url = shadowOf(web).getLastLoadedUrl();
    assertEquals("file:///android_asset/www/androidgovoa/salaryDetails.html?Key=2&title=2026-11", url);
    // the page shows the items the stand-in answers for its Key
    JSONArray items = Host.ask("GET", "SalaryDetailsHandler.ashx", url.substring(url.indexOf('?'))).getJSONArray("Items");
    assertEquals(5, items.length());
    assertEquals("加班补贴 300.00", items.getJSONObject(2).getString("NAME") + " " + items.getJSONObject(2).getString("AMOUNT"));
  }

  @Test
  public void onlyTheLatestTwelveAndNoneForAUserWithout() throws Exception {
    // Adds 2025-01 to 2025-12 for UID 3, making fourteen with zhangsan's two; the newest twelve
    // run 2026-11, 2026-10, 2025-12 … 2025-03, so 2025-01 and 2025-02 drop out.
    for (int m = 1; m <= 12; m++) {
      server.state().getJSONArray("salaries").put(new JSONObject().put("ID", "x" + m).put("UID", "3")
          .put("MONTH", String.format("2025-%02d", m)));
    }
    Host.login("zhangsan");
    SalaryListActivity list = Robolectric.buildActivity(SalaryListActivity.class).setup().get();
    Host.waitFor(() -> list.mListDate.size() == 12);
    assertEquals("2026-11", months(list).get(0));
    assertEquals("2025-03", months(list).get(11));

    Host.login("wangwu");
    SalaryListActivity none = Robolectric.buildActivity(SalaryListActivity.class).setup().get();
    // wangwu has no payslips, so the list stays empty and the screen says so with a toast.
    Host.waitFor(() -> "无工资条数据".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, none.mListDate.size());
  }
}
