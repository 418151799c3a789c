/*
 * Robolectric tests that drive the work plan screens against the OaServer returned by Host.server
 * and then check the server's stored JSON. Plans are created through WorkPlanList and WorkPlanAdd,
 * with the ChoosePersonOrGroup result handed in by hand. They are then read, logged, completed,
 * edited and given attachments through WorkPlanDetails and WorkPlanEdit. Results between screens
 * are passed on explicitly with receiveResult, and users switch with Host.login, so one test can
 * act first as a plan's helper and then as its starter.
 */
package net.pelvonia.android.work.plan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.model.FileInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.testing.ItemViewSpinner;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both ItemViewSpinner shadows from the test package are installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ItemViewSpinner.class, ItemViewSpinner.OnSpinner.class})
public class WorkPlanTest {
    // Each test keeps the server it started, so assertions can read what the screens stored
    // through find and state().
    private OaServer server;

    @Before
    public void start() {
        server = Host.server();
    }

    // The list's title only contains "共" once the counts have loaded, so the returned list already
    // shows its in-progress and unread totals.
    private static WorkPlanList list() {
        WorkPlanList list = Robolectric.buildActivity(WorkPlanList.class).setup().get();
        Host.waitFor(() -> ((TextView) list.findViewById(R.id.tv_title)).getText().toString().contains("共"));
        return list;
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void createPlanShowsUnderItsTabWithCounts() throws Exception {
        Host.login("zhangsan");
        WorkPlanList list = list();
        // zhangsan starts with one plan in progress, and that one is unread.
        assertEquals("进行中（共1条，未读1条）", title(list));
        list.findViewById(R.id.right_btn).performClick();
        WorkPlanAdd add = Robolectric.buildActivity(WorkPlanAdd.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Spinner types = (Spinner) add.findViewById(R.id.Spinner_workType);
        // The work types load after the screen opens; once both entries are there, position 1 is
        // chosen, which the server stores as workType 2.
        Host.waitFor(() -> types.getCount() == 2);
        types.setSelection(1);
        ((EditText) add.findViewById(R.id.et_workname)).setText("迎检准备");
        ((EditText) add.findViewById(R.id.et_workcontent)).setText("准备检查材料");
        add.findViewById(R.id.btn_ok).performClick();
        // Submitting without an assistant is refused with a toast, and no plan reaches the server.
        assertEquals("请选择计划协助人", ShadowToast.getTextOfLatestToast());

        ColleagueListItem lisi = new ColleagueListItem();
        lisi.setUserId("2");
        lisi.setName("李四");
        // The chooser is the next activity the add screen started for a result; the reply is built
        // in the same "chooseList" Object[] shape that the picker returns.
        Intent choose = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(ChoosePersonOrGroup.class.getName(), choose.getComponent().getClassName());
        shadowOf(add).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] {lisi}));
        add.findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(add::isFinishing);
        JSONObject plan = server.find("workPlans", "title", "迎检准备");
        // The starter is zhangsan, stored as user 3; the assistants string is the userId "2" set
        // on 李四 above.
        assertEquals(3, plan.getInt("startUserId"));
        assertEquals("2", plan.getString("assistants"));
        assertEquals(2, plan.getInt("workType"));

        // Starter and assistant now both count two plans in progress, while the unread count stays
        // 1 for each.
        assertEquals("进行中（共2条，未读1条）", title(list()));
        Host.login("lisi");
        assertEquals("进行中（共2条，未读1条）", title(list()));
    }

    @Test
    public void followPlanReadLogAndComplete() throws Exception {
        Host.login("zhangsan");
        // needUpdateRead makes opening the plan mark it read, which shows up as user 3 in the
        // plan's readBy array.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkPlanDetails.class).putExtra("planId", 1).putExtra("needUpdateRead", true);
        WorkPlanDetails helper = Robolectric.buildActivity(WorkPlanDetails.class, open).setup().get();
        Host.waitFor(() -> server.find("workPlans", "id", 1).optJSONArray("readBy").toString().contains("3"));
        EditText say = (EditText) helper.findViewById(R.id.et_sendmessage);
        ListView log = ((PullToRefreshListView) helper.findViewById(R.id.listview)).getRefreshableView();
        // The check walks every adapter row until the seeded log entry "已完成一半" appears; the loop
        // condition guards against an adapter that is not set yet.
        Host.waitFor(() -> {
            for (int i = 0; log.getAdapter() != null && i < log.getAdapter().getCount(); i++) {
                Object item = log.getAdapter().getItem(i);
                if (item instanceof WorkPlanDetailsLogItem && "已完成一半".equals(((WorkPlanDetailsLogItem) item).htmlContent)) return true;
            }
            return false;
        });
        // a plan that did not load takes no log
        WorkPlanDetails none = Robolectric.buildActivity(WorkPlanDetails.class, new Intent(open).putExtra("planId", 99)).setup().get();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        ((EditText) none.findViewById(R.id.et_sendmessage)).setText("目录已编好");
        none.findViewById(R.id.btn_send).performClick();
        assertEquals("加载数据失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        say.setText("目录已编好");
        helper.findViewById(R.id.btn_send).performClick();
        // The seeded log is index 0, so the new entry is index 1, stored with zhangsan's userId 3.
        Host.waitFor(() -> server.state().optJSONArray("workPlanLogs").length() == 2);
        JSONArray logs = server.state().getJSONArray("workPlanLogs");
        assertEquals("目录已编好", logs.getJSONObject(1).getString("html"));
        assertEquals(3, logs.getJSONObject(1).getInt("userId"));
        // a helper may not complete the plan
        Host.waitFor(() -> helper.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        helper.findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null && !"操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.find("workPlans", "id", 1).getInt("completed"));

        Host.login("lisi");
        // lisi, the plan's starter, opens the same intent and can complete it; after that,
        // zhangsan's in-progress list counts zero.
        WorkPlanDetails owner = Robolectric.buildActivity(WorkPlanDetails.class, open).setup().get();
        Host.waitFor(() -> owner.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        owner.findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.find("workPlans", "id", 1).getInt("completed"));
        Host.login("zhangsan");
        WorkPlanList list = list();
        assertEquals("进行中（共0条，未读0条）", title(list));
    }

    @Test
    public void starterEditsPlanAndAttachesAFile() throws Exception {
        Host.login("lisi");
        // the address book fills the local tables, where the edit screen finds the helpers' names
        ColleagueInfoList book = Robolectric.buildActivity(ColleagueInfoList.class).setup().get();
        Host.waitFor(() -> ((ListView) book.findViewById(R.id.listColleagueInfo)).getAdapter() != null);
        WorkPlanList plans = list();
        String counts = title(plans);
        ListView rows = ((PullToRefreshListView) plans.findViewById(R.id.listview)).getRefreshableView();
        Host.waitFor(() -> Host.texts(rows).contains("年度档案整理"));
        // Position 1 is the first plan row; position 0 belongs to the pull-to-refresh header.
        rows.performItemClick(null, 1, 0);
        // Details is opened for a result, so the edit's result can be passed back up through
        // details to the list at the end.
        Intent open = shadowOf(plans).getNextStartedActivityForResult().intent;
        WorkPlanDetails details = Robolectric.buildActivity(WorkPlanDetails.class, open).setup().get();
        Host.waitFor(() -> details.findViewById(R.id.btn_edit).getVisibility() == android.view.View.VISIBLE);
        details.findViewById(R.id.btn_edit).performClick();
        Intent toEdit = shadowOf(details).getNextStartedActivityForResult().intent;
        WorkPlanEdit edit = Robolectric.buildActivity(WorkPlanEdit.class, toEdit).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.et_workname);
        Host.waitFor(() -> edit.findViewById(R.id.btnOk).getVisibility() == android.view.View.VISIBLE);
        assertEquals("年度档案整理", name.getText().toString());
        // The helper's name 张三 is shown, looked up in the tables the address book filled.
        assertEquals("张三", ((TextView) edit.findViewById(R.id.tv_choosedperson)).getText().toString());
        ((Spinner) edit.findViewById(R.id.Spinner_workType)).setSelection(1);
        name.setText("年度档案整理与归档");
        edit.findViewById(R.id.btnOk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(edit::isFinishing);
        JSONObject plan = server.find("workPlans", "id", 1);
        assertEquals("年度档案整理与归档", plan.getString("title"));
        // Only the title and type were changed, so the assistants stay as "3".
        assertEquals("3", plan.getString("assistants"));
        // back on the list the plan shows edited and is still counted as in progress
        shadowOf(details).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(plans).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        Host.waitFor(() -> Host.texts(rows).contains("年度档案整理与归档"));
        assertEquals(counts, title(plans));

        // The upload button sets up the file chooser, whose static listener is then called
        // directly with one file; the "#" in the name must reach the server unchanged.
        details.findViewById(R.id.btn_uploadFile).performClick();
        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "清单#2.txt");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            out.write("2026 files".getBytes("UTF-8"));
        }
        FileInfo info = new FileInfo();
        info.fileName = chosen.getName();
        info.filePath = chosen.getAbsolutePath();
        FileChooserLaunch.listener.onFileChooserResult(Collections.singletonList(info));
        // One attachment is seeded, so the upload is the second entry, tied to plan 1.
        Host.waitFor(() -> server.state().optJSONArray("workPlanAttaches").length() == 2);
        JSONObject attached = server.state().getJSONArray("workPlanAttaches").getJSONObject(1);
        assertEquals("清单#2.txt", attached.getString("fileName"));
        assertEquals(1, attached.getInt("planId"));
    }

    @Test
    public void helperLogsPictureAndVoicePinsAndDownloads() throws Exception {
        Host.login("zhangsan");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkPlanDetails.class).putExtra("planId", 1);
        WorkPlanDetails details = Robolectric.buildActivity(WorkPlanDetails.class, open).setup().get();
        // Fragment 0 is the log fragment; its private logCache and voiceName fields give the paths
        // the screen reads the picture and the recording from.
        WorkPlanDetailsFragment logs = (WorkPlanDetailsFragment) details.getSupportFragmentManager().getFragments().get(0);
        ListView log = ((PullToRefreshListView) details.findViewById(R.id.listview)).getRefreshableView();
        Host.waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() > 2);
        // a picture: the camera writes it where the screen asked
        details.findViewById(R.id.btnChooseMore).performClick();
        Host.waitFor(() -> details.findViewById(R.id.btn_takePic) != null);
        details.findViewById(R.id.btn_takePic).performClick();
        Host.waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40×30 JPEG is written at logCache + ".Pic.jpg" before the camera result arrives; the
        // upload then stores a log with contentType 2 and a ".jpg" fileName.
        String dir = ReflectionHelpers.getField(logs, "logCache");
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(dir + ".Pic.jpg"));
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Host.waitFor(() -> server.state().optJSONArray("workPlanLogs").length() == 2);
        assertEquals(2, server.state().getJSONArray("workPlanLogs").getJSONObject(1).getInt("contentType"));
        assertEquals(true, server.state().getJSONArray("workPlanLogs").getJSONObject(1).getString("fileName").endsWith(".jpg"));
        // the picture just sent opens large
        Host.waitFor(() -> log.getAdapter().getCount() > log.getHeaderViewsCount() + log.getFooterViewsCount() + 1);
        int sent = log.getHeaderViewsCount();
        while (((WorkPlanDetailsLogItem) log.getAdapter().getItem(sent)).contentType != 2) sent++;
        log.getAdapter().getView(sent, null, log).findViewById(R.id.tv_content).performClick();
        String picture = server.state().getJSONArray("workPlanLogs").getJSONObject(1).getString("fileName");
        // The viewer is started with a file named after the server's fileName, placed under
        // logCache.
        assertEquals(new File(dir, picture).getPath(), shadowOf(details).getNextStartedActivity().getData().getPath());
        // a voice note: hold 说话 for two seconds while the microphone fills the file
        details.findViewById(R.id.ivPopUp).performClick();
        android.view.View talk = details.findViewById(R.id.btn_rcd);
        // The talk button has no size until laid out, and the touch at (100,30) must land inside
        // its 200×60 bounds.
        talk.layout(0, 0, 200, 60);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 30, 0));
        // Bytes are written to the recording file between press and release, so the upload has
        // content to send.
        try (FileOutputStream mic = new FileOutputStream((String) ReflectionHelpers.getField(logs, "voiceName"))) {
            mic.write(new byte[] {'O', 'g', 'g', 'S'});
        }
        // About 2.1 s of real time is held before release, which the server records as audioTime
        // "2\"".
        long held = System.currentTimeMillis() + 2100;
        Host.waitFor(() -> System.currentTimeMillis() > held);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 3000, android.view.MotionEvent.ACTION_UP, 100, 30, 0));
        Host.waitFor(() -> server.state().optJSONArray("workPlanLogs").length() == 3);
        JSONObject voice = server.state().getJSONArray("workPlanLogs").getJSONObject(2);
        assertEquals(3, voice.getInt("contentType"));
        assertEquals("2\"", voice.getString("audioTime"));
        // pin the starter's entry through its menu, then unpin it
        int first = log.getHeaderViewsCount();
        Host.waitFor(() -> log.getAdapter().getCount() > first + 2);
        int pos = first;
        while (!"已完成一半".equals(((WorkPlanDetailsLogItem) log.getAdapter().getItem(pos)).htmlContent)) pos++;
        // First pass: the menu offers pinning, and the pinned entry moves to the first data row
        // with isTop true and topTime above 0 on the server. Second pass: from that row the menu
        // offers unpinning, which clears isTop and topTime.
        for (String item : new String[] {"置顶此执行情况", "取消置顶"}) {
            assertEquals("已完成一半", ((WorkPlanDetailsLogItem) log.getAdapter().getItem(pos)).htmlContent);
            log.getAdapter().getView(pos, null, log).findViewById(R.id.rl_WorkPlanItem).performLongClick();
            Intent menu = shadowOf(details).getNextStartedActivityForResult().intent;
            WorkPlanLogPopMenu pop = Robolectric.buildActivity(WorkPlanLogPopMenu.class, menu).setup().get();
            assertEquals(item, ((TextView) pop.findViewById(R.id.tv_topC)).getText().toString());
            pop.findViewById(R.id.ll_topConversation).performClick();
            shadowOf(details).receiveResult(menu, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
            Host.waitFor(() -> ((WorkPlanDetailsLogItem) log.getAdapter().getItem(first)).isTop == item.startsWith("置顶"));
            assertEquals(item.startsWith("置顶"), server.find("workPlanLogs", "id", 1).getLong("topTime") > 0);
            // The pinned entry now sits at the first data row, so the next pass opens its menu
            // from there.
            pos = first;
        }
        // download the seeded attachment
        ListView files = ((PullToRefreshListView) details.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listview)).getRefreshableView();
        Host.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > files.getHeaderViewsCount() + files.getFooterViewsCount());
        files.performItemClick(null, 1, 0);
        File got = new File(net.pelvonia.android.utilities.ToolHelper.getAppCacheDirectoryPath(details) + "/Download/plan.txt");
        // "档案清单" is four CJK characters of three UTF-8 bytes each, so the download is complete at
        // 12 bytes.
        Host.waitFor(() -> got.length() == 12);
        assertEquals("档案清单", new String(java.nio.file.Files.readAllBytes(got.toPath()), "UTF-8"));
    }
}
