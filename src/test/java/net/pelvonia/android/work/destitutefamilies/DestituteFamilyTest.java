/*
 * Robolectric tests of the poor-household screens, run against Host's OaServer: lists by type with
 * search, the detail form's checks and saving, pictures picked through a file chooser, editing,
 * and opening a signed form's web page. Results are checked in the server's "poorHouses" records.
 * Setup turns on real spinner selection and takes the server. next skips started intents until one
 * for the wanted class. choose lays spinners out before selecting, so the listeners get a selected
 * view. rows and count read the pull-to-refresh list without its header and footer rows.
 */
package net.pelvonia.android.work.destitutefamilies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvetec.filechooser.ui.LocaleFileActivity;
import com.garvetec.filechooser.ui.TypeSelectActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;

import net.pelvonia.android.leave.Screens;
import net.pelvonia.android.testing.Host;

import oaserver.OaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DestituteFamilyTest {
    private OaServer server;

    @Before
    public void start() {
        // a spinner's selection reaches its listener after layout, with the selected view, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = Host.server();
    }

    /**
     * A screen may start other activities first, so intents are taken from the queue until one
     * targets cls.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (!cls.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Selects items as taps do on laid-out spinners (the screen colours the selected view). */
    private static void choose(Spinner[] spinners, int position) {
        // Measuring and laying out each spinner at exactly 400×100 gives it a selected view. All
        // are laid out before any is selected.
        for (Spinner spinner : spinners) {
            spinner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            spinner.layout(0, 0, 400, 100);
        }
        for (Spinner spinner : spinners) {
            spinner.setSelection(position, false);
        }
        // Runs the selection callbacks posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView rows(Activity list) {
        return ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
    }

    private static int count(ListView l) {
        // Only data rows are counted. For example, an adapter of 4 with one header and one footer
        // gives 2 households.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    private static DestituteFamilyListActivity list(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestituteFamilyListActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(DestituteFamilyListActivity.class, intent).setup().get();
    }

    @Test
    public void listsOfAllAndOfMineByType() {
        Host.login("zhangsan");
        final DestituteFamilyListActivity all = list(DestituteFamiliyListType.FAMILY_INFO_VIEW);
        // The view type lists all households (2), while the edit type lists only zhangsan's (1).
        Host.waitFor(() -> count(rows(all)) == 2);
        assertEquals("贫困户信息", ((TextView) all.findViewById(R.id.tv_title)).getText().toString());
        final DestituteFamilyListActivity mine = list(DestituteFamiliyListType.FAMILY_INFO_EDITE);
        Host.waitFor(() -> count(rows(mine)) == 1);
        // The first data row sits right after the header rows.
        TextView name = rows(mine).getAdapter().getView(rows(mine).getHeaderViewsCount(), null, rows(mine)).findViewById(R.id.tv_name);
        assertEquals("赵大（A001）", name.getText().toString());
        ((TextView) all.findViewById(R.id.et_search)).setText("西河");
        // The search box filters the list as it changes: "西河" leaves one household, and "无此户"
        // leaves none.
        Host.waitFor(() -> count(rows(all)) == 1);
        ((TextView) all.findViewById(R.id.et_search)).setText("无此户");
        Host.waitFor(() -> count(rows(all)) == 0);
    }

    @Test
    public void aHouseholdNeedsItsFieldsAndTheServerRefusesOneWithoutHelpers() {
        Host.login("lisi");
        // Built without an intent, the screen is an empty new-household form.
        final DestituteFamilyDetailActivity detail = Robolectric.buildActivity(DestituteFamilyDetailActivity.class).setup().get();
        ((TextView) detail.findViewById(R.id.tv_number)).setText("D004");
        ((TextView) detail.findViewById(R.id.tv_name)).setText("李五");
        ((TextView) detail.findViewById(R.id.tv_phone)).setText("13900000004");
        detail.findViewById(R.id.right_btn).performClick();
        // Checked with no wait: a missing helper is refused on the screen before any request is
        // sent.
        assertEquals("请填写帮扶人员！", ShadowToast.getTextOfLatestToast());
        // a helper's name typed but nobody chosen: the server refuses a household without helpers
        ((TextView) detail.findViewById(R.id.tv_persons)).setText("李四");
        detail.findViewById(R.id.right_btn).performClick();
        Host.waitFor(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
        // The server refused the household, so the record count stays at 2.
        assertEquals(2, server.state().optJSONArray("poorHouses").length());
    }

    @Test
    public void registerAHouseholdWithPicturesHelpersCommunityAndAttributeUpdateItAndOpenASignedForm() throws Exception {
        Host.login("lisi");
        // Mounted external storage with a three-byte house.jpg in its download folder gives the
        // file chooser one file to pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "download");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "house.jpg"));
        out.write(new byte[]{1, 2, 3});
        out.close();

        final DestituteFamilyListActivity mine = list(DestituteFamiliyListType.FAMILY_INFO_EDITE);
        Host.waitFor(() -> count(rows(mine)) == 2);
        mine.findViewById(R.id.right_btn).performClick();
        // Peeking leaves the intent queued for next. The same intent is used later to deliver the
        // result to the list.
        Intent newIntent = shadowOf(mine).peekNextStartedActivity();
        final DestituteFamilyDetailActivity detail = next(mine, DestituteFamilyDetailActivity.class);
        final Spinner community = detail.findViewById(R.id.sp_community);
        final Spinner attr = detail.findViewById(R.id.sp_attr);
        // The spinners' adapters arrive from the server, so the test waits for both before
        // selecting.
        Host.waitFor(() -> community.getAdapter() != null && attr.getAdapter() != null);
        ((TextView) detail.findViewById(R.id.tv_number)).setText("C003");
        ((TextView) detail.findViewById(R.id.tv_name)).setText("孙三");
        ((TextView) detail.findViewById(R.id.tv_phone)).setText("13900000003");
        // Position 1 in both spinners is saved as "西河社区" and "低保贫困户".
        choose(new Spinner[]{community, attr}, 1);

        detail.findViewById(R.id.tv_persons).performClick();
        // The chosen helper 张三 is saved as UID "3".
        Screens.chooseApprover(detail, "张三");

        GridView pictures = detail.findViewById(R.id.gv_tables_pictures);
        // Item 0 of the picture grid starts the chooser: type selection, then the local download
        // folder, then the first file, then finish.
        pictures.performItemClick(null, 0, 0);
        TypeSelectActivity types = next(detail, TypeSelectActivity.class);
        types.findViewById(com.garvetec.filechooser.R.id.localefile_download).performClick();
        LocaleFileActivity folder = next(types, LocaleFileActivity.class);
        ((ListView) folder.findViewById(com.garvetec.filechooser.R.id.file_list)).performItemClick(null, 0, 0);
        folder.findViewById(com.garvetec.filechooser.R.id.finish_header).performClick();
        // Afterwards the grid has two items, while the saved record holds one image URL.
        assertEquals(2, pictures.getAdapter().getCount());

        detail.findViewById(R.id.right_btn).performClick();
        Host.waitFor(detail::isFinishing);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // saved is the server's own record object, so the assertions after the edit see the
        // updated values.
        JSONObject saved = server.find("poorHouses", "HouseHolder", "孙三");
        assertEquals("西河社区", saved.getString("CommunityName"));
        assertEquals("低保贫困户", saved.getString("HoseAttr"));
        assertEquals("3", saved.getString("UID"));
        assertEquals(1, saved.getJSONArray("ImgUrls").length());

        // Sending RESULT_OK for the add request makes the list reload, which shows the new third
        // household.
        shadowOf(mine).receiveResult(newIntent, Activity.RESULT_OK, null);
        Host.waitFor(() -> count(rows(mine)) == 3);
        // The first data row is the new household, opened in edit mode.
        rows(mine).performItemClick(null, rows(mine).getHeaderViewsCount(), 0);
        DestituteFamilyDetailActivity edit = next(mine, DestituteFamilyDetailActivity.class);
        assertEquals("编辑贫困户信息", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(0, ((GridView) edit.findViewById(R.id.gv_tables)).getAdapter().getCount()); // nobody has signed a form for it

        // update: the edit screen keeps community and attribute (chosen by name) and saves the new phone under the same ID
        final Spinner editCommunity = edit.findViewById(R.id.sp_community);
        final Spinner editAttr = edit.findViewById(R.id.sp_attr);
        // The spinners must load and select the stored community and attribute again before
        // saving, or the update would change them.
        Host.waitFor(() -> editCommunity.getAdapter() != null && editAttr.getAdapter() != null);
        ((TextView) edit.findViewById(R.id.tv_phone)).setText("13900000009");
        edit.findViewById(R.id.right_btn).performClick();
        Host.waitFor(edit::isFinishing);
        assertEquals("13900000009", saved.getString("Phone"));
        assertEquals("西河社区", saved.getString("CommunityName"));
        // Still three records: the edit updated the household in place.
        assertEquals(3, server.state().getJSONArray("poorHouses").length());

        // 钱二's signed form opens its page
        rows(mine).performItemClick(null, rows(mine).getHeaderViewsCount() + 1, 0);
        DestituteFamilyDetailActivity signed = next(mine, DestituteFamilyDetailActivity.class);
        GridView forms = signed.findViewById(R.id.gv_tables);
        // The form grid lists the signed form by name, and its first item opens the form page.
        assertEquals("入户调查表", ((TextView) forms.getAdapter().getView(0, null, forms)).getText().toString());
        forms.performItemClick(null, 0, 0);
        Intent form = shadowOf(signed).getNextStartedActivity();
        assertEquals(DestituteFamiliesForms.class.getName(), form.getComponent().getClassName());
        DestituteFamiliesForms page = Robolectric.buildActivity(DestituteFamiliesForms.class, form).setup().get();
        // The page loads the bundled form HTML with the work id, form id, form name, user id and
        // isSee=1 in its query.
        assertEquals("file:///android_asset/www/androidgovoa/destitutefamiliesForms.html?workId=2&formId=F1&formName=入户调查表&uid=2&isSee=1",
                shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Depth-first search of the view tree. It returns the first WebView found, or null if there is
     * none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
