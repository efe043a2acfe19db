/*
 * Presses each button on a note row of the main list under Robolectric. setUp resets and grants
 * storage through AppDriver. Each test writes notes with saved(), which also adds a preview and
 * the cache flag, then launches MainActivity and acts on a row found by row(). The open test
 * follows the started intent into BrowseOrEditActivity, while the two-pane test reads the side
 * container instead. The delete test checks the files, previews, database entry and list together.
 */
package com.quadavex.notebook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.browser.BrowserFragment;
import com.quadavex.notebook.db.NotebookDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A note row's actions - open (phone and two-pane), delete, info, export. */
@RunWith(RobolectricTestRunner.class)
public class NoteRowActionsTest {

    private static final String NOTE = "20240101090000", OTHER = "20231205080000";

    @Before
    public void setUp() throws Exception {
        AppDriver.freshStorage();
        AppDriver.grantStorage();
    }

    @Test
    public void tapOpensTheNoteInBrowseOrEditActivity() throws Exception {
        saved(NOTE, false);
        MainActivity activity = (MainActivity) AppDriver.launch();
        // Tapping the row's content view starts BrowseOrEditActivity with editor_type 7 and the
        // note's .bin name, even though the saved file is .bin.gzip.
        row(activity, 0).findViewById(R.id.smContentView).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseOrEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("editor_type", 0));
        File note = new File(StorageDirs.getDataDir(), NOTE + ".bin");
        assertEquals(note, started.getSerializableExtra("sf_load_file"));
        // Building the activity from that intent shows BrowserFragment with the same file, and the
        // seek bar's max of 1 is the note's single page.
        BrowseOrEditActivity browse = Robolectric.buildActivity(BrowseOrEditActivity.class, started).setup().get();
        AppDriver.settle();
        BrowserFragment browser = (BrowserFragment) browse.getSupportFragmentManager().findFragmentByTag(BrowserFragment.class.getName());
        assertEquals(note, browser.getArguments().getSerializable("sf_load_file"));
        assertTrue(browser.getView().isShown());
        assertEquals(1, ((SeekBar) browser.getView().findViewById(R.id.pageSeekBar)).getMax());   // its one page
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onALargeScreenTapOpensTheNoteInTheSidePane() throws Exception {
        saved(NOTE, false);
        MainActivity activity = (MainActivity) AppDriver.launch();
        // The list pane is wide enough for each of a row's buttons to show its word on one line.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) row(activity, 0)).getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            assertEquals(1, ((Button) buttons.getChildAt(i)).getLineCount());
        }
        row(activity, 0).findViewById(R.id.smContentView).performClick();
        AppDriver.settle();

        // The large-screen qualifier makes the tap place BrowserFragment inside twopane_container
        // rather than start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        BrowserFragment browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.twopane_container);
        assertEquals(new File(StorageDirs.getDataDir(), NOTE + ".bin"), browser.getArguments().getSerializable("sf_load_file"));
        assertEquals(activity.findViewById(R.id.twopane_container), browser.getView().getParent());
        assertTrue(browser.getView().isShown());
    }

    @Test
    public void deleteAsksThenRemovesTheNotesFilesPreviewsAndRow() throws Exception {
        saved(NOTE, false);
        saved(OTHER, true);
        File data = StorageDirs.getDataDir();
        // A folder named after the stamp sits beside the note, and delete must remove it together
        // with the note. The label mapping on NOTE must go as well.
        File pictures = new File(data, NOTE);
        pictures.mkdirs();
        new File(pictures, "picture.png").createNewFile();
        NotebookDao.updateFileMapper(NOTE + ".bin", "label_id", NotebookDao.loadLabels().keyAt(0));
        MainActivity activity = (MainActivity) AppDriver.launch();
        assertEquals(List.of(NOTE + ".bin", OTHER + ".bin"), MainScreenJobsTest.titles(activity));

        row(activity, 0).findViewById(R.id.del_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_warnning_msg), AppDriver.message(ask));
        // Cancel leaves both rows in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertEquals(2, MainScreenJobsTest.titles(activity).size());

        // Row 0 is NOTE, the newer stamp. Confirming removes its gzip file, its folder, its
        // file-details entry and its row.
        row(activity, 0).findViewById(R.id.del_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertFalse(new File(data, NOTE + ".bin.gzip").exists());
        assertFalse(pictures.exists());
        assertFalse(NotebookDao.loadFileDetails().containsKey(NOTE + ".bin"));
        assertEquals(List.of(OTHER + ".bin"), MainScreenJobsTest.titles(activity));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.note_items)).getChildCount());

        // A note kept in the older plain form goes the same way.
        row(activity, 0).findViewById(R.id.del_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Once both notes are deleted, both previews are gone from the cache folder.
        assertFalse(new File(data, OTHER + ".bin").exists());
        assertEquals(0, StorageDirs.getPreviewDir(activity).list().length);
        assertTrue(MainScreenJobsTest.titles(activity).isEmpty());
    }

    @Test
    public void infoShowsTimesLocationAndSize() throws Exception {
        saved(NOTE, false);
        MainActivity activity = (MainActivity) AppDriver.launch();
        row(activity, 0).findViewById(R.id.note_info).performClick();

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.note_detail), AppDriver.title(info));
        // The created time comes from the note's stamp and the modified time from the preview
        // name's suffix. The location is the gzip file's path and the size is its length in bytes,
        // and each line ends with a newline.
        File file = new File(StorageDirs.getDataDir(), NOTE + ".bin.gzip");
        assertEquals("Created:24年01月01日 09:00\nModified:24年01月02日 10:30\nLocation:" + file
                + "\nSize:" + file.length() + " B\n", AppDriver.message(info));
    }

    @Test
    public void exportLoadsTheNoteAndOpensTheExportDialog() throws Exception {
        saved(NOTE, false);
        MainActivity activity = (MainActivity) AppDriver.launch();
        row(activity, 0).findViewById(R.id.export_btn).performClick();
        AppDriver.settle();

        // The dialog is checked only after settle, once the export action has loaded the note.
        // Entry 2 of its format list is the PNG option.
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(export.isShowing());
        assertEquals(activity.getString(R.string.export_title), AppDriver.title(export));
        ListView formats = export.getListView();
        assertEquals(activity.getString(R.string.export_png), formats.getAdapter().getItem(2).toString());
    }

    /**
     * A note as the app keeps it after a save: its file in the data folder and its preview
     * "<note>.bin-<saved>.jpg" in cacheDir/preview; the app has started before (its cache was cleared once).
     */
    private static void saved(String stamp, boolean plain) throws Exception {
        MainScreenJobsTest.note(StorageDirs.getDataDir(), stamp, plain);
        Context context = RuntimeEnvironment.getApplication();
        // The preference is written with commit, so it is stored synchronously before any launch.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("clear_cache_201606301748", true).commit();
        // The preview is named with the note name, a dash and a fixed save stamp, which the info
        // test expects as the modified time. A blank 100 x 60 JPEG is enough because no test here
        // reads its pixels.
        File preview = new File(StorageDirs.getPreviewDir(context), stamp + ".bin-20240102103000.jpg");
        try (OutputStream out = new FileOutputStream(preview)) {
            Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Row views in list order, newest first.
     */
    private static View row(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.note_items)).getChildAt(index);
    }
}
