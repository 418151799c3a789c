/*
 * Robolectric tests of the news and study-material screens, run against Host's OaServer while
 * logged in as zhangsan. They use list menus, row clicks, the detail menu, the comments screen and
 * drag gestures, wait for background requests with Host.waitFor, and check both the activities'
 * model fields and the server's "articles" records. Each click that opens a screen is followed by
 * open, which turns the last started intent into that built activity.
 */
package net.pelvonia.android.work.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** News and study material: lists, favourites, mark read, conversion, comments. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
  private OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
    Host.login("zhangsan");
  }

  /**
   * Keeps list order, so a whole list can be compared as one bracketed string.
   */
  private static List<String> titles(List<ArticleModel> list) {
    List<String> out = new ArrayList<>();
    for (ArticleModel m : list) out.add(m.title);
    return out;
  }

  private JSONObject article(String id) {
    return server.find("articles", "ID", id);
  }

  /**
   * Takes the next started intent, asserts that it targets cls, and then builds and sets up that
   * activity with the same intent, as the system would.
   */
  private static <T extends Activity> T open(Activity from, Class<T> cls) {
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(cls, next).setup().get();
  }

  @Test
  public void newsListFavouritesMarkReadAndConversionToStudyMaterial() {
    NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
    // The list fills from a background request, so the test waits for both entries before reading
    // titles.
    Host.waitFor(() -> news.mListDate.size() == 2);
    assertEquals("[新规定明年实施, 行业会议在昆明召开]", titles(news.mListDate).toString());

    // The favourites entry narrows the list to one article, and the all-news entry brings back
    // both.
    Steps.menu(news, R.id.btn_myfavorate);
    Host.waitFor(() -> news.mListDate.size() == 1);
    assertEquals("新规定明年实施", news.mListDate.get(0).title);
    Steps.menu(news, R.id.btn_allNews);
    Host.waitFor(() -> news.mListDate.size() == 2);
    Steps.menu(news, R.id.btnSendPublicMessage);
    // Mark all read is confirmed by the second entry's readState turning to 1 and by user 3
    // joining article 1's READBY.
    Host.waitFor(() -> news.mListDate.get(1).readState == 1);
    assertEquals("[3]", article("1").optJSONArray("READBY").toString());
    assertEquals("[]", article("3").optJSONArray("READBY").toString()); // study material is another list

    news.mActualListView.performItemClick(null, 1, 1);
    // open also asserts that the row click targeted the detail screen.
    ArticleDetailActivity detail = open(news, ArticleDetailActivity.class);
    // The attachment line shows its name, size and download state once the model has loaded.
    Host.waitFor(() -> detail.article != null && Host.texts(detail.getWindow().getDecorView()).contains("会议纪要.txt [0.01K] (未下载)"));
    assertEquals("会议总结了全年工作。", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString().trim());
    Steps.menu(detail, R.id.btn_change);
    // Conversion asks for confirmation in an AlertDialog. Its positive button sends the request,
    // and the copy appears as a record with SOURCEID 1 and TYPE 2.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.waitFor(() -> server.find("articles", "SOURCEID", "1") != null);
    assertEquals(2, server.find("articles", "SOURCEID", "1").optInt("TYPE"));

    Intent studyIntent = new Intent().putExtra("type", 2);
    // The type extra 2 switches the same list activity to study material, where the converted news
    // now appears before the existing item.
    ArticleMainActivity study = Robolectric.buildActivity(NewsListActivity.class, studyIntent).setup().get();
    Host.waitFor(() -> study.mListDate.size() == 2);
    assertEquals("[行业会议在昆明召开, 业务学习手册]", titles(study.mListDate).toString());
  }

  @Test
  public void studyMaterialFavouriteAddedAndRemoved() {
    // ArticleID "3" with type 2 opens a study-material article directly. Loading it records user 3
    // as a reader.
    Intent intent = new Intent().putExtra("ArticleID", "3").putExtra("type", 2);
    ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
    Host.waitFor(() -> detail.article != null);
    Host.waitFor(() -> article("3").optJSONArray("READBY").toString().equals("[3]"));
    Steps.menu(detail, R.id.btn_favorate);
    Host.waitFor(() -> detail.article.isAddToFavorites);
    assertEquals("[3]", article("3").optJSONArray("FAVORITES").toString());
    Steps.menu(detail, R.id.btn_removeFromFavorate);
    Host.waitFor(() -> !detail.article.isAddToFavorites);
    assertEquals("[]", article("3").optJSONArray("FAVORITES").toString());
  }

  @Test
  public void commentsReadAndPosted() {
    Intent intent = new Intent().putExtra("ArticleID", "1").putExtra("type", 1);
    ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
    // The detail screen shows the comment count, here one before posting.
    Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("评论（1）"));
    detail.findViewById(R.id.tv_comments).performClick();
    ArticleCommentsListActivity comments = open(detail, ArticleCommentsListActivity.class);
    Host.waitFor(() -> Host.texts(comments.getWindow().getDecorView()).contains("很有收获"));

    ((EditText) comments.findViewById(R.id.et_content)).setText("学习了");
    comments.findViewById(R.id.bt_send).performClick();
    View list = comments.findViewById(R.id.listview);
    // The new comment appears in the list with the number #2 and is stored as the second COMMENTS
    // entry.
    Host.waitFor(() -> Host.texts(list).contains("学习了"));
    assertTrue(Host.texts(list).contains("#2"));
    assertEquals("学习了", article("1").optJSONArray("COMMENTS").optJSONObject(1).optString("CONTENT"));
    // The comments screen sets RESULT_OK. Feeding that result back to the detail screen makes it
    // reload and show the count as 2.
    assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
    shadowOf(detail).receiveResult(comments.getIntent(), Activity.RESULT_OK, null);
    Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("评论（2）"));
  }

  /** Drags the favourite mark of the list's first row the given distance to the right and lets go. */
  private static void drag(Activity a, ListView list, int distance) {
    // The row's favourite mark is found by the tag "0". Its window position anchors the gesture 5
    // px inside the mark.
    int[] at = new int[2];
    list.findViewWithTag("0").getLocationInWindow(at);
    for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, distance}, {MotionEvent.ACTION_UP, distance}}) {
      // Down at the start, then move and up shifted right by distance. With the mark at (100, 300)
      // and distance 200, the events land at (105, 305), (305, 305) and (305, 305).
      a.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], at[0] + 5 + step[1], at[1] + 5, 0));
    }
  }

  @Test
  public void aFavouriteDraggedOffTheListIsRemovedAndOneLetGoNearStays() throws Exception {
    NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
    Host.waitFor(() -> news.mActualListView.findViewWithTag("0") != null);
    drag(news, news.mActualListView, 10);
    // A 10 px drag lets go near the start, so the mark stays visible and the favourite is kept.
    assertEquals(View.VISIBLE, news.mActualListView.findViewWithTag("0").getVisibility());
    drag(news, news.mActualListView, 200);
    // A 200 px drag removes the favourite of article 2, the first row, on both the model and the
    // server.
    Host.waitFor(() -> !news.mListDate.get(0).isAddToFavorites);
    assertEquals("[]", article("2").optJSONArray("FAVORITES").toString());

    // the YnUFEOA edition: news and study material as pages, its menu on the page shown
    ConfigHelper.setIsYnUFEOA(RuntimeEnvironment.getApplication(), true);
    // Makes article 3 a favourite of user 3 so the study page's favourites list has a row to drag.
    article("3").put("FAVORITES", new JSONArray().put(3));
    ArticleMainSnotPager pager = Robolectric.buildActivity(ArticleMainSnotPager.class).setup().get();
    ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
    // The test waits until page 1, study material, is the selected page and its list has loaded,
    // so the menu acts on that page.
    Host.waitFor(() -> pager.selectedItem == 1 && pager.adapter.fragments[1].mListDate.size() == 1);
    Steps.menu(pager, R.id.btn_myfavorate);
    Host.waitFor(() -> !pager.getShowAllArticles());
    ListView study = pager.adapter.fragments[1].mActualListView;
    Host.waitFor(() -> study.findViewWithTag("0") != null);
    drag(pager, study, 200);
    Host.waitFor(() -> article("3").optJSONArray("FAVORITES").length() == 0);
  }

  @Test
  public void newsIsConvertedOnceOnly() {
    Intent intent = new Intent().putExtra("ArticleID", "2").putExtra("type", 1);
    // The same intent is used twice. The first conversion succeeds and the second is refused, and
    // the final count checks that the refused one added no record.
    for (String toast : new String[] {"转换成功！", "转换失败，该文章已在学习资料中！"}) {
      ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
      Steps.menu(detail, R.id.btn_change);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
    assertEquals(4, server.state().optJSONArray("articles").length());
  }
}
