/*
 * Drives parts of the PDF editor inside a real editor activity and watches the internal events
 * they send. Recorder joins an editor's session as a view and logs every event it receives, so a
 * test can press a button, answer a dialog or drag the floating button and then read the events in
 * order. Each startEditor call creates a new session id, which lets a test check that events stay
 * inside one session. The stamp tests answer password dialogs through helpers that find the newest
 * dialog, type into its first text field and run the main looper.
 */
package com.evtania.app.pdfkit.viewer;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evtania.app.R;
import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.pdf.PDFStampCorrectionInfo;
import com.evtania.app.pdf.PDFStampData;
import com.evtania.app.pdf.mod.AssistiveTouchButtonSpecification;
import com.evtania.app.pdf.mod.PDFUISpecification;
import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.creator.PDFUIFloatingActionButtonCreator;
import com.evtania.app.pdfkit.viewer.internal.event.PDFDocumentMarkSelectionEvent;
import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.pdfkit.viewer.internal.event.PDFViewStatusChanged;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewContentModeResponse;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewReadModeEvent;
import com.evtania.app.pdfkit.viewer.internal.event.outline.PDFPageOutlineResponseEvent;
import com.evtania.app.pdfkit.viewer.internal.event.stamp.PDFStampContentEditEvent;
import com.evtania.app.pdfkit.viewer.internal.fragment.PDFNavEditTabFragment;
import com.evtania.app.pdfkit.viewer.internal.fragment.button.PDFNavTabButton;
import com.evtania.app.pdfkit.viewer.internal.views.PDFUIView;
import com.evtania.app.pdfkit.viewer.internal.views.fab.DraggableFloatingActionButton;
import com.evtania.app.pdfkit.viewer.internal.views.search.PDFContentSearchActivity;
import com.evtania.app.pdfkit.viewer.internal.views.stamps.StampPropertiesActivity;
import com.evtania.app.support.Params;
import com.evtania.app.support.appcompat.SerializableSessionId;
import com.evtania.app.utils.ScreenMetrics;
import com.evtania.app.vm.SelectionMarkup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDFEditorPartsTest {

    /**
     * Keeps the events of its editor's session.
     */
    static class Recorder extends PDFUIView {
        /**
         * Parallel lists: the event at index i arrived with the argument at the same index of
         * args.
         */
        final List<PDFSDKInternalEvent> events = new ArrayList<>();
        final List<Parcelable> args = new ArrayList<>();

        Recorder(PDFUIEditor editor) {
            // Passing the editor attaches this view to that editor's session, so it receives the
            // session's broadcasts from then on.
            super(editor);
        }

        @Override
        protected void handleInternalMessage(PDFSDKInternalEvent event, Parcelable eventArgs) {
            events.add(event);
            args.add(eventArgs);
        }

        Parcelable last(PDFSDKInternalEvent event) {
            // Argument of the most recent event of that kind; if the event never arrived,
            // lastIndexOf gives -1 and get throws.
            return args.get(events.lastIndexOf(event));
        }

        @Override
        public View getView() {
            // The recorder has no view of its own; the parts under test never need one from it.
            return null;
        }

        @Override
        public void hide() {
        }

        @Override
        public void show() {
        }

        @Override
        public View findView(int id) {
            return null;
        }
    }

    private static PDFEditorMainActivity startEditor(PDFSettings settings) {
        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocumentLocalAddress("/sdcard/contract.pdf");
        // A new SerializableSessionId per call gives each editor its own session.
        Intent intent = new Intent().putExtra("params", (Parcelable) params)
                .putExtra("settings", settings).putExtra("SessionId", new SerializableSessionId());
        return Robolectric.buildActivity(PDFEditorMainActivity.class, intent).setup().get();
    }

    private static PDFNavEditTabFragment addNavEditTab(PDFEditorMainActivity editor) {
        PDFNavEditTabFragment fragment = new PDFNavEditTabFragment();
        // commitNow attaches the fragment at once, so its buttons can be found and its first
        // request has been sent by the time this returns.
        editor.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void navEditTabButtonsBroadcastTheirEventsToTheirSessionOnly() {
        PDFEditorMainActivity editor = startEditor(new PDFSettings());
        Recorder recorder = new Recorder(editor);
        Recorder otherSession = new Recorder(startEditor(new PDFSettings()));
        addNavEditTab(editor);
        // Attaching the tab first asks for the current content mode.
        assertEquals(PDFSDKInternalEvent.CONTENT_MODE_REQUEST, recorder.events.get(0));

        PDFNavTabButton select = editor.findViewById(R.id.content_select);
        PDFNavTabButton highlight = editor.findViewById(R.id.format_highlight);
        PDFNavTabButton thumbnails = editor.findViewById(R.id.page_thumbnails);
        assertFalse(highlight.isEnabled());
        // Entering text mode sends, in this order, a status change, the stamp mode and then the
        // content mode.
        select.performClick();
        assertEquals(PDFSDKInternalEvent.PDF_STATUS_CHANGED, recorder.events.get(1));
        assertEquals("文本模式", ((PDFViewStatusChanged) recorder.args.get(1)).getStatus());
        assertEquals(PDFSDKInternalEvent.SET_STAMP_MODE, recorder.events.get(2));
        assertEquals(PDFSDKInternalEvent.SET_CONTENT_MODE, recorder.events.get(3));
        // In text mode highlight turns on and thumbnails turn off, and the select button's label
        // switches to the one for leaving text mode.
        assertTrue(highlight.isEnabled());
        assertFalse(thumbnails.isEnabled());
        assertEquals("退出文本模式", select.getText().toString());

        highlight.performClick();
        // The markup is read from the latest selection-mark event, because other kinds of events
        // are logged between them.
        assertEquals(SelectionMarkup.HIGHLIGHT,
                ((PDFDocumentMarkSelectionEvent) recorder.last(PDFSDKInternalEvent.ANNOTATION_SELECTION_MARK)).getMarkup());
        select.performClick();
        // A second click on select leaves text mode: the read-mode request is the last event and
        // highlight is off again.
        assertEquals(PDFSDKInternalEvent.SET_READ_MODE, recorder.events.get(recorder.events.size() - 1));
        assertFalse(highlight.isEnabled());
        // The second editor's recorder saw nothing, so button events do not cross sessions.
        assertTrue(otherSession.events.isEmpty());
    }

    @Test
    public void navEditTabFollowsModeAndOutlineEventsAndOpensTheSearch() {
        PDFEditorMainActivity editor = startEditor(new PDFSettings());
        Recorder recorder = new Recorder(editor);
        addNavEditTab(editor);
        PDFNavTabButton select = editor.findViewById(R.id.content_select);
        PDFNavTabButton copy = editor.findViewById(R.id.content_copy);
        PDFNavTabButton thumbnails = editor.findViewById(R.id.page_thumbnails);
        PDFNavTabButton outline = editor.findViewById(R.id.page_outline);

        // Before any mode response the copy button sends nothing.
        copy.performClick();
        assertFalse(recorder.events.contains(PDFSDKInternalEvent.ANNOTATION_SELECTION_COPY));
        // Broadcasting from the recorder plays the viewer's answer to the tab's mode request.
        recorder.broadcastEvent(PDFSDKInternalEvent.CONTENT_MODE_RESPONSE,
                new PDFViewContentModeResponse(PDFViewContentModeResponse.PDFReaderMode.Selecting));
        assertTrue(copy.isEnabled());
        assertFalse(thumbnails.isEnabled());
        copy.performClick();
        assertTrue(recorder.events.contains(PDFSDKInternalEvent.ANNOTATION_SELECTION_COPY));
        recorder.broadcastEvent(PDFSDKInternalEvent.CONTENT_MODE_RESPONSE,
                new PDFViewContentModeResponse(PDFViewContentModeResponse.PDFReaderMode.Drawing));
        // In drawing mode copy is off and thumbnails stay off.
        assertFalse(copy.isEnabled());
        assertFalse(thumbnails.isEnabled());
        recorder.broadcastEvent(PDFSDKInternalEvent.SET_CONTENT_MODE, null);
        // Counted after the content-mode event, so only what the read-mode broadcast causes is
        // measured.
        int sent = recorder.events.size();
        recorder.broadcastEvent(PDFSDKInternalEvent.SET_READ_MODE, new PDFViewReadModeEvent());
        // The one new entry is the recorder's own read-mode event, so the tab returns to read mode
        // without sending another.
        assertEquals("a mode event is not echoed", sent + 1, recorder.events.size());
        assertTrue(thumbnails.isEnabled());
        assertEquals("文本模式", select.getText().toString());

        // The outline button follows the flag in each outline response: on for true, off for
        // false.
        recorder.broadcastEvent(PDFSDKInternalEvent.PDF_OUTLINE_RESPONSE, new PDFPageOutlineResponseEvent(true));
        assertTrue(outline.isEnabled());
        recorder.broadcastEvent(PDFSDKInternalEvent.PDF_OUTLINE_RESPONSE, new PDFPageOutlineResponseEvent(false));
        assertFalse(outline.isEnabled());

        ((PDFNavTabButton) editor.findViewById(R.id.content_search)).performClick();
        Intent search = shadowOf(editor).getNextStartedActivity();
        assertEquals(PDFContentSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen gets the path from the startEditor params and the editor's session id,
        // which ties its results to this session.
        assertEquals("/sdcard/contract.pdf", search.getStringExtra("FilePath"));
        assertEquals(editor.getSessionId(), search.getParcelableExtra("SessionId"));
    }

    @Test
    public void floatingActionButtonShowsReportsStatusAndIsDragged() {
        PDFSettings settings = new PDFSettings();
        // The specification's first number becomes the button width, as checked below; the
        // drawable is its icon.
        settings.setUiSpecification(new PDFUISpecification(new AssistiveTouchButtonSpecification(120, 90, R.drawable.ic_rhmo_highlight)));
        PDFEditorMainActivity editor = startEditor(settings);
        DraggableFloatingActionButton fab = new DraggableFloatingActionButton(editor);
        // The creator looks the button up by the name content_copy, so the button must carry that
        // id.
        fab.setId(R.id.content_copy);
        FrameLayout root = new FrameLayout(editor);
        root.addView(fab, new FrameLayout.LayoutParams(56, 56));
        editor.setContentView(root);
        Recorder recorder = new Recorder(editor);

        // The creator finds the button already in the activity's content instead of making one, so
        // getView returns fab.
        PDFUIView view = new PDFUIFloatingActionButtonCreator("content_copy").create(editor);
        assertEquals(fab, view.getView());
        assertEquals(120, fab.getLayoutParams().width);
        // The button starts hidden until show is called.
        assertFalse(view.isVisible());
        view.show();
        assertTrue(view.isVisible());
        // statusChanged broadcasts the text as a status-change event in the button's session.
        view.statusChanged("批注模式");
        assertEquals("批注模式", ((PDFViewStatusChanged) recorder.last(PDFSDKInternalEvent.PDF_STATUS_CHANGED)).getStatus());

        // An array, so the anonymous listener can count into it.
        final int[] clicks = {0};
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // A fixed starting position lets the drag offsets give exact numbers.
        fab.setX(100);
        fab.setY(100);
        long t = SystemClock.uptimeMillis();
        fab.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger moves 50 right and 30 down from where it went down, so the button moves from
        // (100, 100) to (150, 130).
        fab.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        assertEquals(150f, fab.getX(), 0.01f);
        assertEquals(130f, fab.getY(), 0.01f);
        fab.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 40, 0));
        // Lets a second of main-looper time pass, so any movement started on release finishes
        // before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After release the button's x ends within the screen width.
        assertTrue(fab.getX() >= 0 && fab.getX() <= ScreenMetrics.getScreenWidth());
        fab.performClick();
        assertEquals("the click ending a drag is swallowed", 0, clicks[0]);
        fab.performClick();
        // Only the click after the swallowed one reaches the listener.
        assertEquals(1, clicks[0]);
    }

    /**
     * Bundle as the stamp properties dialog reads it; the two correction entries show as an edit
     * count of two, and the two query strings as key and value rows.
     */
    private static Bundle stamp(PDFEditorMainActivity editor, String password, boolean editable) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SessionId", editor.getSessionId());
        bundle.putParcelable("StampData", new PDFStampData("张三", -1, password, 1, null,
                new PDFStampCorrectionInfo[2], "docId=42&opinion=%E5%90%8C%E6%84%8F", "opinion=%E6%84%8F%E8%A7%81"));
        bundle.putString("ImageId", "img-1");
        bundle.putInt("PageIndex", 2);
        // Editable false hides the delete and password buttons, as the read-only case checks.
        bundle.putBoolean("Editable", editable);
        return bundle;
    }

    /**
     * Depth-first walk that appends the text of every TextView, buttons and edit fields included,
     * to into and returns the same list.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * First EditText in depth-first order, or null when the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The latest of this screen's dialogs: other tests' background work may still show platform dialogs.
     */
    private static AlertDialog latestAlert() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
    }

    /**
     * Answers the password dialog now in front.
     */
    private static void answerPassword(String password, int button) {
        AlertDialog dialog = latestAlert();
        // Types into the first text field of the dialog, then presses the chosen button.
        editText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(button).performClick();
        // Runs posted work, so any dialog or event the answer triggers exists before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stampPropertiesShowTheStampAndDeleteItWithItsPassword() {
        PDFEditorMainActivity editor = startEditor(new PDFSettings());
        Recorder recorder = new Recorder(editor);
        StampPropertiesActivity properties = new StampPropertiesActivity(editor, stamp(editor, "secret", true));
        properties.show();
        List<String> texts = texts(properties.getWindow().getDecorView(), new ArrayList<String>());
        // The percent-encoded query strings are expected decoded into key and value rows, next to
        // the signer, the edit count and the texts shown for missing data.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("张三", "用户原笔迹批注数据",
                "批注时间未知", "批注共被编辑了2次", "未提供", "意见", "同意", "docId", "42")));
        // The edit button stays hidden even for an editable stamp.
        assertEquals(View.GONE, properties.findViewById(R.id.rhmo_edit_btn).getVisibility());

        properties.findViewById(R.id.rhmo_delete_btn).performClick();
        answerPassword("secret", AlertDialog.BUTTON_POSITIVE);
        // The correct password sends a delete event carrying the bundle's page index and image id,
        // then closes the properties dialog.
        PDFStampContentEditEvent event = (PDFStampContentEditEvent) recorder.last(PDFSDKInternalEvent.CONTENT_STAMP_DELETE);
        assertEquals(PDFStampContentEditEvent.Type.DELETE, event.getType());
        assertEquals(2, event.getPageIndex());
        assertEquals("img-1", event.getImageId());
        assertFalse(properties.isShowing());
    }

    @Test
    public void stampPasswordsAreCheckedCancelledAndChanged() {
        PDFEditorMainActivity editor = startEditor(new PDFSettings());
        Recorder recorder = new Recorder(editor);
        StampPropertiesActivity properties = new StampPropertiesActivity(editor, stamp(editor, "secret", true));
        properties.show();
        View delete = properties.findViewById(R.id.rhmo_delete_btn);
        View password = properties.findViewById(R.id.rhmo_password_btn);

        delete.performClick();
        answerPassword("wrong", AlertDialog.BUTTON_POSITIVE);
        // A wrong password opens an error dialog instead; nothing is sent and delete can be
        // pressed again.
        assertEquals("输入的密码错误，无法删除当前的批注！",
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(delete.isEnabled());
        assertTrue(recorder.events.isEmpty());

        password.performClick();
        // The password button is disabled while its dialog is open and enabled again on cancel.
        assertFalse(password.isEnabled());
        answerPassword("", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(password.isEnabled());

        password.performClick();
        // The old password comes first, then an empty new one through the neutral button.
        answerPassword("secret", AlertDialog.BUTTON_POSITIVE);
        answerPassword("", AlertDialog.BUTTON_NEUTRAL);
        PDFStampContentEditEvent event = (PDFStampContentEditEvent) recorder.last(PDFSDKInternalEvent.CONTENT_STAMP_UPDATE);
        // The update event carries the stamp data with the new, empty password, and the properties
        // dialog closes.
        assertEquals("", event.getData().getPassword());
        assertFalse(properties.isShowing());

        Dialog readOnly = new StampPropertiesActivity(editor, stamp(editor, null, false));
        readOnly.show();
        assertEquals(View.GONE, readOnly.findViewById(R.id.rhmo_delete_btn).getVisibility());
        assertEquals(View.GONE, readOnly.findViewById(R.id.rhmo_password_btn).getVisibility());
        // A null bundle leaves no stamp data.
        assertNull(new StampPropertiesActivity(editor, null).getStampData());
    }
}
