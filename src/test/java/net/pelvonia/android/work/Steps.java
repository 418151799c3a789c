package net.pelvonia.android.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import gov.melvono.dx.oa.demo.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.pelvonia.android.utilities.ConfigHelper;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Steps the announcement, news, going-out report, payslip and workflow tests share. */
public final class Steps {
  private Steps() {}

  /** Opens the screen's top right menu and clicks the entry. */
  public static void menu(Activity a, int entry) {
    a.findViewById(R.id.right_btn).performClick();
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
  }

  /** What a Cordova page asks of the stand-in (Robolectric runs no JavaScript): the answer of the handler to the
   *  request the page sends, its query that of the page's own URL and what the page adds. */
  public static JSONObject page(String method, String handler, String query) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(ConfigHelper.getServerWebRoot(RuntimeEnvironment.getApplication())
        + "/MobileClientAjaxServices/" + handler + query).openConnection();
    c.setRequestMethod(method);
    try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return new JSONObject(sc.next());
    }
  }
}
