/*
 * Robolectric tests of the file-transfer screens against Host's OaServer. A sender picks a file it
 * wrote to emulated external storage, chooses a recipient and sends. The recipient opens and
 * downloads the file, and the sender sends it again from the sent list. Inbox filtering, search,
 * the form's checks and offline behaviour are also covered. next asserts and builds the next
 * started activity, list and rows reach and count the data rows of page 0 (received) or page 1
 * (sent), and menu clicks one of the two send entries in the latest popup.
 */
package net.pelvonia.android.work.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetec.filechooser.ui.LocaleFileActivity;
import com.garvetec.filechooser.ui.TypeSelectActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;

import net.pelvonia.android.leave.Screens;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ToolHelper;

import oaserver.OaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ListView list(FileTransferMain main, int page) {
        // The fragment manager's fragment list is indexed by page, so 0 is the received tab and 1
        // is the sent tab.
        View v = main.getSupportFragmentManager().getFragments().get(page).getView();
        return ((PullToRefreshListView) v.findViewById(R.id.listview)).getRefreshableView();
    }

    private static int rows(ListView list) {
        // A list without an adapter counts as 0 rows, so waits can start before the first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void menu(String id) {
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // "send" picks btnSend. Any other id picks btnSend2.
        menu.findViewById(id.equals("send") ? R.id.btnSend : R.id.btnSend2).performClick();
    }

    @Test
    public void sendFilesThenTheRecipientOpensAndDownloadsAndTheSenderSendsAgain() throws Exception {
        OaServer s = Host.server();
        Host.login("zhangsan");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "download");
        dir.mkdirs();
        // The '#' in the name checks that it survives upload and download. The text is 4 CJK
        // characters of 3 UTF-8 bytes each, so the file is 12 bytes, which is checked after
        // download.
        FileOutputStream out = new FileOutputStream(new File(dir, "周报#2.txt"));
        out.write("本周完成".getBytes("UTF-8"));
        out.close();

        final FileTransferMain main = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        // The tab label shows its counts once the received list has loaded.
        Host.waitFor(() -> ((TextView) main.findViewById(R.id.tv_tab1)).getText().toString().equals("收文件(1/1)"));
        // opened while 仅显示未读 is ticked, a received file leaves the list as read
        Host.waitFor(() -> rows(list(main, 0)) == 1);
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        // a search that finds nothing changes the list only as the list is told, so a layout meanwhile holds
        EditText search = page.getView().findViewById(R.id.et_search);
        search.setText("无此文件");
        // The pool runs one task at a time in order, so waiting on an empty task lets every
        // earlier task, including the search, finish first.
        MainActivity.singleThreadPool.submit(() -> { }).get();
        ListView shown = list(main, 0);
        Host.layoutNow(shown);
        // The search is done once the list shows no rows and the fragment's isSearching flag is
        // false.
        Host.waitFor(() -> rows(list(main, 0)) == 0 && !(Boolean) ReflectionHelpers.getField(page, "isSearching"));
        search.setText("");
        // Clearing the search brings the one received file back.
        Host.waitFor(() -> rows(list(main, 0)) == 1 && !(Boolean) ReflectionHelpers.getField(page, "isSearching"));
        page.getView().findViewById(R.id.cb_onlyUnRead).performClick();
        Host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(page, "isSearching"));
        // Position 1 is the first data row, just past the list's header.
        list(main, 0).performItemClick(null, 1, 1);
        next(main, FileTransferDetail.class);
        JSONObject first = s.find("fileTransfers", "ID", "1");
        // Opening the detail screen records the reader on the server.
        Host.waitFor(() -> first.optJSONArray("readBy").length() == 1);
        main.findViewById(R.id.right_btn).performClick();
        final FileTransferAdd add = next(main, FileTransferAdd.class);
        ((TextView) add.findViewById(R.id.tv_filetransfer_title)).setText("本周工作");
        ((TextView) add.findViewById(R.id.tv_content)).setText("请查收");
        add.findViewById(R.id.tv_files).performClick();
        TypeSelectActivity types = next(add, TypeSelectActivity.class);
        types.findViewById(com.garvetec.filechooser.R.id.localefile_download).performClick();
        LocaleFileActivity folder = next(types, LocaleFileActivity.class);
        ListView files = folder.findViewById(com.garvetec.filechooser.R.id.file_list);
        files.performItemClick(null, 0, 0);
        folder.findViewById(com.garvetec.filechooser.R.id.finish_header).performClick();
        // The chooser returns the picked file, so the form lists one attachment.
        assertEquals(1, ((ListView) add.findViewById(R.id.lv_files)).getCount());

        add.findViewById(R.id.tv_persons).performClick();
        Screens.chooseApprover(add, "李四");
        add.findViewById(R.id.right_btn).performClick();
        menu("send");
        Host.waitFor(add::isFinishing);
        JSONObject sent = s.find("fileTransfers", "Title", "本周工作");
        // The recipient 李四 is stored as user id 2, and the file keeps its original name.
        assertEquals(2, sent.getJSONArray("toUserIds").getInt(0));
        assertEquals("周报#2.txt", sent.getJSONArray("files").getJSONObject(0).getString("name"));

        // the recipient
        Host.login("lisi");
        final FileTransferMain inbox = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        Host.waitFor(() -> rows(list(inbox, 0)) == 1);
        ListView received = list(inbox, 0);
        View row = received.getAdapter().getView(1, null, received);
        assertEquals("本周工作", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // The row shows the server's SendTime with the 'T' separator replaced by a space.
        assertEquals(sent.getString("SendTime").replace('T', ' '), ((TextView) row.findViewById(R.id.tv_lastTime)).getText().toString());
        received.performItemClick(null, 1, 1);
        final FileTransferDetail detail = next(inbox, FileTransferDetail.class);
        Host.waitFor(() -> sent.optJSONArray("readBy").length() == 1);
        final ListView detailFiles = detail.findViewById(R.id.lv_files);
        Host.waitFor(() -> detailFiles.getCount() == 1);
        detailFiles.performItemClick(null, 0, 0);
        // The download goes to the app cache's Download folder, named by the transfer id, an
        // underscore and the file name.
        final File downloaded = new File(ToolHelper.getAppCacheDirectoryPath(detail) + "/Download/" + sent.getString("ID") + "_周报#2.txt");
        Host.waitFor(() -> downloaded.length() == 12);

        // the sender sends it again
        Host.login("zhangsan");
        final FileTransferMain outbox = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        // The sender's own transfer appears on page 1, the sent list.
        Host.waitFor(() -> rows(list(outbox, 1)) == 1);
        list(outbox, 1).performItemClick(null, 1, 1);
        final FileTransferDetail mine = next(outbox, FileTransferDetail.class);
        ((TextView) mine.findViewById(R.id.tv_filetransfer_title)).setText(""); // the server refuses it
        mine.findViewById(R.id.right_btn).performClick();
        menu("send2");
        // The refused resend shows this toast and leaves the screen open for another try.
        Host.waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mine.isFinishing());
        ((TextView) mine.findViewById(R.id.tv_filetransfer_title)).setText("本周工作");
        mine.findViewById(R.id.right_btn).performClick();
        menu("send2");
        Host.waitFor(mine::isFinishing);
        // A successful resend empties the transfer's readBy array.
        assertEquals(0, sent.getJSONArray("readBy").length());
    }

    @Test
    public void aFullPageOfReceivedFilesIsFilteredAsAShorterOneIs() throws Exception {
        OaServer s = Host.server();
        JSONArray all = s.state().getJSONArray("fileTransfers");
        // Copies record 0 under ids 2 to 15, which makes 15 received transfers.
        for (int i = 2; i <= 15; i++) {
            all.put(new JSONObject(all.getJSONObject(0).toString()).put("ID", String.valueOf(i)));
        }
        Host.login("zhangsan");
        FileTransferMain main = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        Host.waitFor(() -> rows(list(main, 0)) == 15);
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        // Toggling the unread-only box reloads the list, which must still show all 15 rows.
        page.getView().findViewById(R.id.cb_onlyUnRead).performClick();
        Host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(page, "isSearching"));
        assertEquals(15, rows(list(main, 0)));
    }

    @Test
    public void aTransferNeedsATitleAndRecipientsAndListsNeedTheNetwork() throws Exception {
        OaServer s = Host.server();
        Host.login("zhangsan");
        FileTransferMain main = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        main.findViewById(R.id.right_btn).performClick();
        FileTransferAdd add = next(main, FileTransferAdd.class);
        // Both checks act on the screen without a request, so the toasts are asserted at once and
        // the server still holds one transfer.
        add.send();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.tv_filetransfer_title)).setText("无人接收");
        add.save();
        assertEquals("请选择文件接收人", ShadowToast.getTextOfLatestToast());
        assertEquals(1, s.state().getJSONArray("fileTransfers").length());

        // the sent list of one who sent nothing is empty; without a network the lists say so
        final FileTransferMain mine = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        Host.waitFor(() -> list(mine, 1).getAdapter() != null);
        assertEquals(0, rows(list(mine, 1)));
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        FileTransferMain offline = Robolectric.buildActivity(FileTransferMain.class).setup().get();
        Host.waitFor(() -> "网络连接不可用，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // a search typed offline says so too; once the network is back, the next one lists what it finds
        TextView search = offline.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.et_search);
        // Reset so the next wait sees a new toast and not the one shown just before.
        ShadowToast.reset();
        search.setText("年度");
        Host.waitFor(() -> "网络连接不可用，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // With the network back, the next search gets a reply and lists its one match.
        network.setActiveNetworkInfo(connected);
        search.setText("年度工作");
        Host.waitFor(() -> rows(list(offline, 0)) == 1);
    }
}
