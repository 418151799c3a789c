/*
 * Robolectric tests of the notes screens: writing and saving a note, attaching files, photos and
 * recordings, searching, sorting, changing the skin and deleting on the list screen, and turning a
 * note into a work plan. newNote drives the list screen's add button and the editor's save, then
 * returns the editor so a test can go on in it. Results are checked through DBManager's queries
 * and, for work plans, the OaServer state. Activities started for a result are launched from the
 * intents read off their shadows, and their results are handed back with receiveResult. The class
 * runs with the ItemViewSpinner shadows.
 */
package net.pelvonia.android.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.model.FileInfo;

import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.testing.ItemViewSpinner;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import oaserver.OaServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ItemViewSpinner.class, ItemViewSpinner.OnSpinner.class})
public class NotesTest {
    // The application context, fetched again for each test instance JUnit creates.
    private final Context ctx = RuntimeEnvironment.getApplication();

    // Opens the list screen, presses add, opens the editor from the intent that press started,
    // fills title and content and presses save once. The editor is returned even when the save is
    // refused, which the validation test relies on.
    private NoteAdd newNote(String title, String content) {
        NoteMainPage main = Robolectric.buildActivity(NoteMainPage.class).setup().get();
        main.findViewById(R.id.add_btn).performClick();
        NoteAdd add = Robolectric.buildActivity(NoteAdd.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.title_txt)).setText(title);
        ((EditText) add.findViewById(R.id.note_txt)).setText(content);
        add.findViewById(R.id.ll_save).performClick();
        return add;
    }

    private static ListView list(Activity main) {
        return (ListView) main.findViewById(R.id.notes_lis);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded as on the phone
    public void writeLockAttachSearchSkinSortAndDelete() throws Exception {
        Host.server(); // the phone as the host sets it up: it plays the recorder's start sound
        NoteAdd add = newNote("采购清单", "打印纸两箱");
        // Locking and saving again updates the same note: one row, now with locked set to 1.
        add.findViewById(R.id.lock_btn).performClick();
        add.findViewById(R.id.ll_save).performClick();
        assertEquals("记事已保存", ShadowToast.getTextOfLatestToast());
        List<NotesInfo> saved = DBManager.getInstance(ctx).queryAllNotes();
        assertEquals(1, saved.size());
        assertEquals("打印纸两箱", saved.get(0).noteContent);
        assertEquals(1, saved.get(0).locked);

        // a file chosen on the attachment screen is kept with the note
        add.findViewById(R.id.ll_more).performClick();
        // The more button opens the attachment screen for a result.
        Intent toAttach = shadowOf(add).getNextStartedActivityForResult().intent;
        NoteAttach attach = Robolectric.buildActivity(NoteAttach.class, toAttach).setup().get();
        attach.findViewById(R.id.add_attach).performClick();
        File chosen = new File(ctx.getFilesDir(), "报价单.txt");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            out.write("打印纸 120元".getBytes("UTF-8"));
        }
        FileInfo info = new FileInfo();
        info.fileName = chosen.getName();
        info.filePath = chosen.getAbsolutePath();
        // The chooser's result goes to its static listener, where a picked file would arrive.
        FileChooserLaunch.listener.onFileChooserResult(Collections.singletonList(info));
        // The note's id, taken from the first save, selects its attachments below.
        int noteId = saved.get(0)._id;
        // the batch's end reloads the list; only then is the back button's result set
        Host.waitFor(() -> ((ListView) attach.findViewById(R.id.listview)).getCount() == 1);
        // The stored size must equal the file's byte length exactly (delta 0).
        assertEquals(chosen.length(), DBManager.getInstance(ctx).queryAllNoteAttaches(noteId).get(0).fileSize, 0);
        // a picture that cannot be read is refused, and the screen is free again
        File broken = new File(ctx.getFilesDir(), "坏图.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("不是图片".getBytes("UTF-8"));
        }
        info.fileName = broken.getName();
        info.filePath = broken.getAbsolutePath();
        // The file ends in .jpg but holds text. The screen must refuse it with a toast, hide its
        // private progress dialog (read by reflection) and keep one attachment.
        FileChooserLaunch.listener.onFileChooserResult(Collections.singletonList(info));
        Host.waitFor(() -> "选取附件出错，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((android.app.Dialog) ReflectionHelpers.getField(attach, "mainPd")).isShowing());
        assertEquals(1, DBManager.getInstance(ctx).queryAllNoteAttaches(noteId).size());
        attach.findViewById(R.id.back_btn).performClick();
        // The back button's result comes with no data; the editor then shows one attachment.
        shadowOf(add).receiveResult(toAttach, shadowOf(attach).getResultCode(), null);
        assertEquals("[1]", ((TextView) add.findViewById(R.id.tv_attachCount)).getText().toString());
        // a picture from the camera and a voice note are kept with it too
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Empty body: each call removes one queued intent, so the loop drains the chooser's
        // request and the next one read is the camera's.
        while (shadowOf(add).getNextStartedActivityForResult() != null) { } // the file chooser opened above
        add.findViewById(R.id.ll_takePhoto).performClick();
        // The photo request can start after the tap returns, so the test waits until it is queued.
        Host.waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        // A small JPEG is written where the editor expects the camera's picture (its cacheDir plus
        // ".Pic.jpg"), then RESULT_OK is delivered so the editor stores it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(ReflectionHelpers.getField(add, "cacheDir") + ".Pic.jpg"));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Host.waitFor(() -> "照片已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The first tap opens the recording panel, the second starts recording into
        // attachFileFullName.
        add.findViewById(R.id.ll_recordAudio).performClick();
        add.findViewById(R.id.ll_btnRecordAudio).performClick();
        // Four bytes are written so the saved recording is not empty.
        try (FileOutputStream mic = new FileOutputStream((String) ReflectionHelpers.getField(add, "attachFileFullName"))) {
            mic.write(new byte[] {'O', 'g', 'g', 'S'});
        }
        // Held just over a second so the recording's duration reads 00:01.
        long held = System.currentTimeMillis() + 1100;
        Host.waitFor(() -> System.currentTimeMillis() > held);
        add.findViewById(R.id.ll_btnRecordAudio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // it stops a moment after the tap
        assertEquals("录音已保存", ShadowToast.getTextOfLatestToast());
        // Three attachments now: the text file, the photo and the recording.
        assertEquals("[3]", ((TextView) add.findViewById(R.id.tv_attachCount)).getText().toString());
        StringBuilder kinds = new StringBuilder();
        for (NotesAttachInfo a : DBManager.getInstance(ctx).queryAllNoteAttaches(noteId)) {
            kinds.append(a.fileExtension).append(a.timeDuration).append(a.fileSize > 0 ? " " : " empty ");
        }
        // Each entry is the extension, then the duration, then " " or " empty " when size is 0.
        // The check needs a non-empty jpg with an empty duration and a non-empty ogg lasting
        // 00:01.
        assertTrue(kinds.toString(), kinds.toString().contains("jpg ") && kinds.toString().contains("ogg00:01 "));

        NoteAdd second = newNote("会议纪要", "讨论预算");
        // its attachment screen searches its own attachments only
        second.findViewById(R.id.ll_more).performClick();
        NoteAttach none = Robolectric.buildActivity(NoteAttach.class, shadowOf(second).getNextStartedActivityForResult().intent).setup().get();
        ListView noneList = none.findViewById(R.id.listview);
        Host.waitFor(() -> noneList.getAdapter() != null);
        ((EditText) none.findViewById(R.id.et_search)).setText("报价");
        // The search runs on MainActivity.singleThreadPool; an empty task queued after it and
        // awaited means it has ended, and idling the main looper then shows its result.
        MainActivity.singleThreadPool.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, noneList.getCount());
        // the notes stay in the database: a new list screen reads them back
        NoteMainPage main = Robolectric.buildActivity(NoteMainPage.class).setup().get();
        // The list shows the later note first; the sort button puts the earlier one first.
        assertEquals(2, list(main).getCount());
        assertEquals("会议纪要", ((NotesInfo) list(main).getItemAtPosition(0)).title);
        main.findViewById(R.id.sort_btn).performClick();
        assertEquals("采购清单", ((NotesInfo) list(main).getItemAtPosition(0)).title);

        ((EditText) main.findViewById(R.id.et_search)).setText("预算");
        assertEquals(1, list(main).getCount());
        ((EditText) main.findViewById(R.id.et_search)).setText("差旅");
        assertEquals(0, list(main).getCount());
        ((EditText) main.findViewById(R.id.et_search)).setText("");

        main.findViewById(R.id.menu_btn).performClick();
        GridView skins = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // Item 1 of the skin grid stores the orange colour as the notes' skin.
        skins.performItemClick(null, 1, 1);
        assertEquals(ctx.getResources().getColor(R.color.nt_orange), ConfigHelper.getNotesSkinColor(ctx));

        // The meeting note's row is looked up from the list rather than assumed, and its index is
        // passed as both position and id.
        int meeting = list(main).getItemAtPosition(0) instanceof NotesInfo && ((NotesInfo) list(main).getItemAtPosition(0)).title.equals("会议纪要") ? 0 : 1;
        AdapterView.OnItemLongClickListener longClick = list(main).getOnItemLongClickListener();
        longClick.onItemLongClick(list(main), null, meeting, meeting);
        // Deleting from the long-press dialog removes that note from the list and the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete).performClick();
        assertEquals(1, list(main).getCount());
        assertEquals("采购清单", DBManager.getInstance(ctx).queryAllNotes().get(0).title);
    }

    @Test
    public void noteBecomesAWorkPlanAndUpdatesIt() throws Exception {
        OaServer server = Host.server();
        Host.login("lisi");
        NoteAdd add = newNote("设备巡检", "检查机房空调");
        NotesAttachInfo file = new NotesAttachInfo();
        // The attachment is written to the database directly, linked to the saved note by its id.
        file.noteId = DBManager.getInstance(ctx).queryAllNotes().get(0)._id;
        file.fileName = "#3机房.txt";
        file.fileUrl = new File(ctx.getFilesDir(), file.fileName).getPath();
        file.fileExtension = "txt";
        try (FileOutputStream out = new FileOutputStream(file.fileUrl)) {
            out.write("空调两台".getBytes("UTF-8"));
        }
        DBManager.getInstance(ctx).addNotesAttach(file);
        add.findViewById(R.id.ll_workPlan).performClick();
        Intent toPlan = shadowOf(add).getNextStartedActivityForResult().intent;
        // Two rounds through the plan screen from the same note: the first sends the note with its
        // file, the second changes only the title. The note ends up linked to plan 2, carrying the
        // new title.
        for (int round = 0; round < 2; round++) {
            NoteToWorkPlan plan = Robolectric.buildActivity(NoteToWorkPlan.class, toPlan).setup().get();
            Spinner types = (Spinner) plan.findViewById(R.id.Spinner_workType);
            // The screen is ready once the spinner has two work types and the name field has been
            // filled from the note.
            Host.waitFor(() -> types.getCount() == 2 && ((EditText) plan.findViewById(R.id.et_workname)).length() > 0);
            types.setSelection(1);
            if (round == 0) { // with the note's file
                ListView files = (ListView) plan.findViewById(R.id.listview);
                Host.waitFor(() -> files.getCount() == 1);
                // Ticks the checkbox on the note's one file so it goes with the plan.
                files.getAdapter().getView(0, null, files).findViewById(R.id.cb_choose).performClick();
            }
            if (round == 1) {
                ((EditText) plan.findViewById(R.id.et_workname)).setText("设备巡检（二季度）");
            }
            plan.findViewById(R.id.btnOk).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(plan::isFinishing);
            shadowOf(add).receiveResult(toPlan, shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
            add.findViewById(R.id.ll_workPlan).performClick();
            toPlan = shadowOf(add).getNextStartedActivityForResult().intent;
        }
        assertEquals(2, server.state().getJSONArray("workPlans").length());
        JSONObject made = server.find("workPlans", "id", 2);
        assertEquals("设备巡检（二季度）", made.getString("title"));
        assertEquals("检查机房空调", made.getString("content"));
        assertEquals("#3机房.txt", server.find("workPlanAttaches", "planId", 2).getString("fileName"));
        NotesInfo note = DBManager.getInstance(ctx).queryAllNotes().get(0);
        assertEquals(1, note.isGeneratedWorkPlan);
        assertEquals(2, note.generatedWorkPlanId);
        assertEquals("设备巡检（二季度）", note.title);
    }

    @Test
    public void noteNeedsTitleAndContent() {
        // An empty title is refused with a toast, then an empty content; nothing reaches the
        // database.
        NoteAdd add = newNote("", "内容");
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.title_txt)).setText("标题");
        ((EditText) add.findViewById(R.id.note_txt)).setText("");
        add.findViewById(R.id.ll_save).performClick();
        assertEquals("写点什么吧~", ShadowToast.getTextOfLatestToast());
        assertTrue(DBManager.getInstance(ctx).queryAllNotes().isEmpty());
    }
}
