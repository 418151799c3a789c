/*
 * Walks the file chooser as a caller would: FileChooserLaunch.show starts the first screen, next
 * follows each started activity, clickRow picks rows, and confirming hands a list to the listener.
 * Files are written to the emulated external storage, and media rows come from a small provider
 * registered under the media store's authority. The tests cover the selection popup, the caller's
 * count limit and type filter, cancelling, the media lists and the album entry point.
 */
package com.garvetec.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;
import com.garvetec.filechooser.ui.LocaleFileActivity;
import com.garvetec.filechooser.ui.TypeSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * Stays null until a screen confirms, which the cancel test relies on.
     */
    private List<FileInfo> result;

    private final FileChooserResultListener listener = new FileChooserResultListener() {
        public void onFileChooserResult(List<FileInfo> fileInfos) {
            result = fileInfos;
        }
    };

    /** Files of the given names and sizes in the mounted storage's download folder. */
    static void makeDownloads(Object... nameAndSize) throws Exception {
        // The mounted state is set first, so external storage counts as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "download");
        dir.mkdirs();
        // Arguments come in name and size pairs; each file holds that many zero bytes.
        for (int i = 0; i < nameAndSize.length; i += 2) {
            FileOutputStream out = new FileOutputStream(new File(dir, (String) nameAndSize[i]));
            out.write(new byte[(Integer) nameAndSize[i + 1]]);
            out.close();
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the oldest started intent not yet read from that activity and builds the screen it
        // names, so navigation is followed one start at a time.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The type screen, opened as FileChooserLaunch.show opens it for the caller's Intent. */
    private TypeSelectActivity open(Intent intent) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FileChooserLaunch.show(caller, intent, listener);
        return next(caller, TypeSelectActivity.class);
    }

    private static void clickRow(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.file_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built straight from the adapter, and the matching position is clicked as
            // a tap would click it.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.fileName)).getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Thrown when no row carries the name.
        throw new AssertionError(name + " not listed");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseFilesSeeAndRemoveInPopupThenConfirm() throws Exception {
        makeDownloads("plan.doc", 2048, "photo.jpg", 100, "notes.txt", 10);
        TypeSelectActivity types = open(null);
        types.findViewById(R.id.localefile_download).performClick();
        LocaleFileActivity folder = next(types, LocaleFileActivity.class);
        // All three files are listed when the caller sets no types.
        assertEquals(3, ((ListView) folder.findViewById(R.id.file_list)).getCount());
        clickRow(folder, "plan.doc");
        clickRow(folder, "notes.txt");
        assertEquals("已选择(2)", text(folder, R.id.bottom_btn));

        folder.findViewById(R.id.bottom_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // 2048 + 10 bytes is 2058, and 2058 / 1024 ≈ 2.0098, shown as 2.01KB for two files.
        assertEquals("已选择(2.01KB，2个)", ((TextView) content.findViewById(R.id.tv_selected)).getText().toString());
        ListView selected = content.findViewById(R.id.lv_selected);
        // Row 1 is notes.txt, the second pick; removing it leaves 2048 bytes, exactly 2.00KB.
        selected.getAdapter().getView(1, null, selected).findViewById(R.id.delete).performClick();
        assertEquals("已选择(2.00KB，1个)", ((TextView) content.findViewById(R.id.tv_selected)).getText().toString());
        popup.dismiss();
        // Closing the popup brings the folder's count in line with the removal.
        assertEquals("已选择(1)", text(folder, R.id.bottom_btn));

        // Confirming hands one FileInfo with name, absolute path and size text to the listener and
        // finishes both chooser screens.
        folder.findViewById(R.id.finish_header).performClick();
        assertEquals(1, result.size());
        assertEquals("plan.doc", result.get(0).fileName);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download/plan.doc").getAbsolutePath(), result.get(0).filePath);
        assertEquals("2.00KB", result.get(0).fileSizeStr);
        assertTrue(folder.isFinishing() && types.isFinishing());
    }

    @Test
    public void limitAndTypesOfTheCallerAndOneMoreIsRefused() throws Exception {
        makeDownloads("a.jpg", 1, "b.png", 1, "c.txt", 1);
        Intent intent = new Intent();
        // FileCount caps the selection and CustomTypes filters the listing, so c.txt is not shown.
        intent.putExtra("FileCount", 1);
        intent.putExtra("CustomTypes", new String[]{"jpg", "png"});
        TypeSelectActivity types = open(intent);
        types.findViewById(R.id.localefile_download).performClick();
        LocaleFileActivity folder = next(types, LocaleFileActivity.class);
        assertEquals(2, ((ListView) folder.findViewById(R.id.file_list)).getCount());
        clickRow(folder, "a.jpg");
        clickRow(folder, "b.png");
        // The second pick would go past the cap of 1, so it is refused with a toast; with a cap
        // set the button shows selected and limit.
        assertEquals("已达到可选文件的数量上限", ShadowToast.getTextOfLatestToast());
        assertEquals("已选择(1/1)", text(folder, R.id.bottom_btn));
        folder.findViewById(R.id.finish_header).performClick();
        assertEquals("a.jpg", result.get(0).fileName);
    }

    @Test
    public void cancelHandsNothingAndTheNextCallStartsEmpty() throws Exception {
        makeDownloads("a.txt", 1);
        TypeSelectActivity types = open(null);
        types.findViewById(R.id.localefile_download).performClick();
        LocaleFileActivity folder = next(types, LocaleFileActivity.class);
        clickRow(folder, "a.txt");
        // Backing out of both screens finishes them without calling the listener.
        folder.findViewById(R.id.back_header).performClick();
        types.findViewById(R.id.back_header).performClick();
        assertTrue(types.isFinishing());
        assertNull(result);

        types = open(null);
        // A new launch starts with nothing selected and its button disabled, so selections are not
        // carried between calls.
        assertEquals("已选择(0)", text(types, R.id.bottom_btn));
        assertTrue(!types.findViewById(R.id.bottom_btn).isEnabled());
    }

    /** Media rows of the audio list, served as the media store would. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Static, so the test can fill it before setupContentProvider creates the provider
         * instance.
         */
        static final java.util.Map<Uri, String> paths = new java.util.HashMap<Uri, String>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor needs each row to be as long as the projection, so the single path
            // value fits only a one-column query; an unregistered URI gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (paths.containsKey(uri)) {
                cursor.addRow(new Object[]{paths.get(uri)});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mediaListsComeFromTheMediaStoreAndMayBeEmpty() throws Exception {
        TypeSelectActivity types = open(null);
        // With no provider registered the music count is zero and the list shows its empty view.
        assertEquals("(0)", text(types, R.id.localefile_music_cnt));
        types.findViewById(R.id.localefile_music).performClick();
        Activity music = next(types, com.garvetec.filechooser.ui.LocaleMediaFileActivity.class);
        assertEquals(View.VISIBLE, music.findViewById(R.id.file_empty).getVisibility());

        makeDownloads("song.mp3", 5);
        MediaStoreRows.paths.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new File(Environment.getExternalStorageDirectory(), "download/song.mp3").getAbsolutePath());
        // Registered under MediaStore.AUTHORITY, so the chooser's media-store queries reach
        // MediaStoreRows.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        types = open(null);
        assertEquals("(1)", text(types, R.id.localefile_music_cnt));
        // Only the audio URI has a row, so the video count stays at zero.
        assertEquals("(0)", text(types, R.id.localefile_video_cnt));
        types.findViewById(R.id.localefile_music).performClick();
        music = next(types, com.garvetec.filechooser.ui.LocaleMediaFileActivity.class);
        clickRow(music, "song.mp3");
        assertEquals("已选择(1)", text(music, R.id.bottom_btn));
        music.findViewById(R.id.finish_header).performClick();
        assertEquals("song.mp3", result.get(0).fileName);
    }

    @Test
    public void picturesOpenAtTheAlbumAboveTheTypeScreen() throws Exception {
        makeDownloads("a.png", 4);
        MediaStoreRows.paths.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new File(Environment.getExternalStorageDirectory(), "download/a.png").getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent();
        intent.putExtra("CustomTypes", new String[]{"png"});
        // With these extras show starts the album as well as the type screen.
        intent.putExtra("FilePathType", 0);
        FileChooserLaunch.show(caller, intent, listener);
        Activity album = next(caller, com.garvetec.filechooser.ui.LocalAlbumActivity.class);
        // The album is the first start read, and the type screen follows it.
        assertEquals(TypeSelectActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        assertEquals("图片", text(album, R.id.title_header));
        clickRow(album, "a.png");
        // The album's picks are held by the image helper singleton.
        assertEquals("a.png", com.garvetec.filechooser.util.LocalImageHelper.getInstance().getCheckedItems().get(0).getFileName());
        album.findViewById(R.id.finish_header).performClick();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download/a.png").getAbsolutePath(), result.get(0).filePath);
    }
}
