/*
 * Drives the main screen under Robolectric and checks what a user sees: the storage permission
 * prompts, the note list built from previews, the folder drawer, pull to refresh with its file
 * sync, and the back key. Each test starts after AppDriver.freshStorage, writes notes with note(),
 * grants storage when it needs the screen built, then launches MainActivity. It calls
 * AppDriver.settle after each action before reading views or noteAdapter. The helpers titles,
 * openDrawer, shownDirs and tapDir read the list and the drawer the way a user would.
 * NoteRowActionsTest also calls note and titles, so those two are package-visible.
 */
package com.quadavex.notebook.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.adapter.NoteAdapter;
import com.quadavex.notebook.db.NotebookDao;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen - storage permission, note list, pull to refresh, folder drawer, back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Note stamps named for their order: as strings, OLD sorts before MID and MID before NEW, so a
     * newest-first list reads NEW, MID, OLD. Each note file is named with its stamp plus ".bin" or
     * ".bin.gzip".
     */
    private static final String OLD = "20240101090000", MID = "20240215100000", NEW = "20240320110000";

    /**
     * Each test begins with AppDriver.freshStorage, and the counts asserted below assume only the
     * notes the test itself writes.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.freshStorage();
    }

    @Test
    public void permissionRationaleCancelComesBackAndAllowBuildsTheScreen() throws Exception {
        // Storage is not granted here, so the launch stops at the rationale dialog and no adapter
        // is made.
        MainActivity activity = (MainActivity) AppDriver.launch();
        assertNull(activity.noteAdapter);

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_storage_permission), AppDriver.message(rationale));
        // Cancel does not give up: a new dialog must be showing, and no permission request has
        // gone out yet.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(rationale, again);
        assertTrue(again.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Only the positive button sends the request, with code 8 and the write-storage
        // permission. Storage is granted in AppDriver before the result is fed back, and the
        // screen then shows the default folder as its title and the add button.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        AppDriver.grantStorage();
        activity.onRequestPermissionsResult(8, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.settle();
        assertEquals(activity.getString(R.string.default_dir), activity.getTitle().toString());
        assertTrue(activity.noteAdapter != null && activity.findViewById(R.id.fab).isShown());
    }

    @Test
    public void rationaleDueAsksAtOnceAndOnlyAGrantWithCode8BuildsTheScreen() throws Exception {
        // With a rationale due, the activity skips its own dialog and requests the permission at
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = (MainActivity) AppDriver.launch();
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);

        // Three answers that must each be ignored: a denial under code 8, a grant under another
        // code (7), and code 8 with an empty result array. After all three the adapter is still
        // null.
        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[0]);
        assertNull(activity.noteAdapter);
    }

    @Test
    public void listShowsPreviewsNewestFirstWithLabelsAndDrawerFiltersByFolder() throws Exception {
        // The notes are written out of order to show that the list sorts by stamp, not by write
        // order. The mailbox note sits under the email folder and must show only in its own
        // folder.
        note(StorageDirs.getDataDir(), OLD, false);
        note(StorageDirs.getDataDir(), NEW, false);
        note(StorageDirs.getDataDir(), MID, false);
        File mailbox = new File(StorageDirs.getEmailDir(), "me@example.com");
        mailbox.mkdirs();
        note(mailbox, "20240401120000", false);
        AppDriver.grantStorage();
        // The label and the folder as the label dialog and the editor's save record them.
        String labelId = NotebookDao.loadLabels().keyAt(0);
        String labelName = NotebookDao.loadLabels().valueAt(0).first;
        // NEW gets the first label, so its row, row 0, must show a chip with that label's name.
        NotebookDao.updateFileMapper(NEW + ".bin", "label_id", labelId);
        // Finds the _id of the folder whose cKey is Study. MID is moved there, so the Study folder
        // lists it alone.
        String studyId = null;
        for (Map<String, String> folder : NotebookDao.loadFolders()) {
            if ("Study".equals(folder.get("cKey"))) {
                studyId = folder.get("_id");
            }
        }
        NotebookDao.updateFileMapper(MID + ".bin", "folder_id", studyId);

        MainActivity activity = (MainActivity) AppDriver.launch();
        // The start's sync rendered one preview per note into cacheDir/preview.
        assertEquals(List.of(NEW + ".bin", MID + ".bin", OLD + ".bin"), titles(activity));
        // Row views follow list order: row 0 is NEW with its label chip, and row 1 is MID with
        // none.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.note_items);
        assertEquals(3, rows.getChildCount());
        TextView chip = (TextView) rows.getChildAt(0).findViewById(R.id.labelView);
        assertTrue(chip.isShown());
        assertEquals(labelName, chip.getText().toString());
        assertFalse(rows.getChildAt(1).findViewById(R.id.labelView).isShown());

        ExpandableListView dirs = openDrawer(activity);
        // Group 0 holds the four fixed folders and group 1 holds one entry per mailbox folder.
        assertEquals(List.of("Default", "Diary", "Study", "Work", "me@example.com"), shownDirs(dirs));

        // Tapping a folder filters the list, retitles the screen and closes the drawer.
        tapDir(activity, dirs, "Study");
        assertEquals("Study", activity.getTitle().toString());
        assertEquals(List.of(MID + ".bin"), titles(activity));
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        // A mailbox note is loaded from the mailbox folder, not the data folder, and the add
        // button is hidden while that folder is shown.
        tapDir(activity, openDrawer(activity), "me@example.com");
        assertEquals("me@example.com", activity.getTitle().toString());
        assertEquals(List.of("20240401120000.bin"), titles(activity));
        assertEquals(new File(mailbox, "20240401120000.bin"), activity.noteAdapter.notes.get(0).storageFile);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        // Back in Default, the add button returns and the list again holds the three data-folder
        // notes, without the mailbox one.
        tapDir(activity, openDrawer(activity), "Default");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(3, titles(activity).size());
    }

    /**
     * Native graphics are used so that the preview decoded below holds real pixels for hasInk.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshSyncsFilesWithSpinnerAndWatchersReloadTheList() throws Exception {
        AppDriver.grantStorage();
        MainActivity activity = (MainActivity) AppDriver.launch();
        // The screen is launched with no notes, and every file below is written after launch, so
        // only the pull can pick them up.
        assertTrue(titles(activity).isEmpty());
        File data = StorageDirs.getDataDir();
        note(StorageDirs.getAppDir(), OLD, true);                 // an old note beside the data folder
        note(data, MID, false);
        note(data, MID, true);                                    // a stale plain copy of a gzip note
        File orphan = new File(data, NEW);                        // a note folder without its note
        orphan.mkdirs();

        // A drag from y 20 down to 220 and a release, as four events sharing one down time, must
        // start a refresh.
        View swipe = activity.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 120, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 220, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 220, 0));
        // The layout's second child is taken as the spinner: it shows while the sync runs and is
        // hidden once AppDriver.settle returns.
        View spinner = ((ViewGroup) swipe).getChildAt(1);
        assertTrue(spinner.isShown());
        AppDriver.settle();
        assertFalse(spinner.isShown());

        // The sync's results: the old plain note is moved into the data folder in its plain form,
        // the stale plain MID copy is dropped beside its gzip twin, and the folder without a note
        // is removed. The list then reads MID, OLD.
        assertTrue(new File(data, OLD + ".bin").isFile());
        assertFalse(new File(StorageDirs.getAppDir(), OLD + ".bin").exists());
        assertFalse(new File(data, MID + ".bin").exists());
        assertTrue(new File(data, MID + ".bin.gzip").isFile());
        assertFalse(orphan.exists());
        assertEquals(List.of(MID + ".bin", OLD + ".bin"), titles(activity));
        // notes.get(1) is OLD, and its item file is its preview image, which must show the word's
        // dark stroke.
        assertTrue(hasInk(BitmapFactory.decodeFile(activity.noteAdapter.notes.get(1).file.getPath())));

        // A preview written into the watched folder (as a save in the editor does) reloads the list.
        File preview = new File(StorageDirs.getPreviewDir(activity), NEW + ".bin-" + NEW + ".jpg");
        FileUtils.copyFile(new File(StorageDirs.getPreviewDir(activity),
                StorageDirs.getPreviewDir(activity).list()[0]), preview);
        // The reload is not immediate, so the test polls up to 100 rounds of 50 ms, about 5 s,
        // until a third title appears.
        for (int i = 0; i < 100 && titles(activity).size() < 3; i++) {
            Thread.sleep(50);
            AppDriver.settle();
        }
        // Once its copied preview is listed, NEW sorts first by its stamp.
        assertEquals(NEW + ".bin", titles(activity).get(0));
    }

    @Test
    public void previewsWithoutATimestampSortLastAndOnesWithoutADashAreSkipped() throws Exception {
        AppDriver.grantStorage();
        MainActivity activity = (MainActivity) AppDriver.launch();
        File previews = StorageDirs.getPreviewDir(activity);
        // Four names whose part before the dash is not a stamp, one name with no dash, and three
        // note previews whose suffix order (1, 2, 3) differs from their stamp order.
        for (String name : new String[] {"scan-a.jpg", OLD + ".bin-1.jpg", "notes-b.jpg", "cover.jpg",
                NEW + ".bin-2.jpg", "page-c.jpg", MID + ".bin-3.jpg", "draft-d.jpg"}) {
            assertTrue(new File(previews, name).createNewFile());
        }
        // After reload, cover.jpg is skipped, which leaves 7 titles. The three stamped notes come
        // first, newest first and regardless of suffix, then the four others in any order, so
        // those are compared as a set.
        activity.noteAdapter.reload();
        List<String> titles = titles(activity);
        assertEquals(List.of(NEW + ".bin", MID + ".bin", OLD + ".bin"), titles.subList(0, 3));
        assertEquals(Set.of("scan", "notes", "page", "draft"), new HashSet<>(titles.subList(3, titles.size())));
    }

    @Test
    public void anEmailFolderThatCannotBeListedLeavesItsGroupEmptyAndTheSyncGoesOn() throws Exception {
        note(StorageDirs.getDataDir(), OLD, false);
        assertTrue(new File(StorageDirs.getAppDir(), "email").createNewFile()); // a file where the folder belongs
        AppDriver.grantStorage();
        MainActivity activity = (MainActivity) AppDriver.launch();
        assertEquals(List.of(OLD + ".bin"), titles(activity));
        // Group 1 is the mailbox group. A file standing where the email folder belongs leaves it
        // with no children, while the data note is still listed.
        assertEquals(0, openDrawer(activity).getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void backClosesTheDrawerThenWarnsThenExits() throws Exception {
        AppDriver.grantStorage();
        MainActivity activity = (MainActivity) AppDriver.launch();
        // Back with the drawer open only closes it: no toast is shown and the activity does not
        // finish.
        openDrawer(activity);
        activity.onBackPressed();
        AppDriver.settle();
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertNull(ShadowToast.getLatestToast());

        // The second back warns with a toast and keeps the activity; the third back, right after
        // it, finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Writes a note with one handwritten word, laid out as the editor saves it (gzip) or as older versions did. */
    static void note(File dir, String stamp, boolean plain) throws IOException {
        float[] stroke = {10, 10, 40, 30, 70, 60, 90, 20};
        // Byte size of the word: a 2-byte tag, three ints, the stroke byte length as an int, then
        // 8 floats, so 2 + 12 + 4 + 32 = 50.
        ByteBuffer word = ByteBuffer.allocate(2 + 12 + 4 + stroke.length * 4);
        word.put("A1".getBytes()).putInt(Color.BLACK).putInt(100).putInt(100).putInt(stroke.length * 4);
        for (float f : stroke) {
            word.putFloat(f);
        }
        File file = new File(dir, stamp + (plain ? ".bin" : ".bin.gzip"));
        // plain chooses both the suffix and whether the bytes go through gzip; the contents are
        // the same word in either case.
        try (OutputStream out = plain ? new FileOutputStream(file) : new GZIPOutputStream(new FileOutputStream(file))) {
            // A 4-byte big-endian length prefix (50) comes before the word bytes, so the
            // uncompressed content is 54 bytes.
            out.write(ByteBuffer.allocate(4).putInt(word.capacity()).array());
            out.write(word.array());
        }
    }

    /** The preview shows the word: some dark pixels on white. */
    private static boolean hasInk(Bitmap preview) {
        for (int x = 0; x < preview.getWidth(); x++) {
            for (int y = 0; y < preview.getHeight(); y++) {
                // A red value below 100 counts as ink. With only a black stroke on white, any
                // stroke pixel passes, and a blank preview scans every pixel and returns false.
                if (Color.red(preview.getPixel(x, y)) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Titles in list order, the form in which these tests and NoteRowActionsTest compare lists.
     */
    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (NoteAdapter.NoteItem note : activity.noteAdapter.notes) {
            titles.add(note.title);
        }
        return titles;
    }

    /**
     * Opens the drawer and expands both groups. tapDir needs both groups expanded so that a
     * mailbox child has a flat list position.
     */
    private static ExpandableListView openDrawer(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        ExpandableListView dirs = (ExpandableListView) activity.findViewById(R.id.notesDir);
        dirs.expandGroup(0);
        dirs.expandGroup(1);
        AppDriver.settle();
        return dirs;
    }

    /**
     * Flattens the drawer's children, group 0 first, reading the cKey of each child map. tapDir
     * relies on this same order to convert a name back.
     */
    private static List<String> shownDirs(ExpandableListView dirs) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < dirs.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < dirs.getExpandableListAdapter().getChildrenCount(g); c++) {
                names.add((String) ((Map<?, ?>) dirs.getExpandableListAdapter().getChild(g, c)).get("cKey"));
            }
        }
        return names;
    }

    /** Scrolls the folder into view and taps it. */
    private static void tapDir(Activity activity, ExpandableListView dirs, String name) {
        List<String> names = shownDirs(dirs);
        // Turns a flat index back into a group and a child. With four folders in group 0, the
        // mailbox entry at index 4 gives group 1, child 4 - 4 = 0.
        int group = names.indexOf(name) < dirs.getExpandableListAdapter().getChildrenCount(0) ? 0 : 1;
        int child = group == 0 ? names.indexOf(name) : names.indexOf(name) - dirs.getExpandableListAdapter().getChildrenCount(0);
        int position = dirs.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The selection scrolls the row into view. getChildAt takes an index among the visible
        // rows, which is why the first visible position is subtracted.
        dirs.setSelection(position);
        AppDriver.settle();
        View row = dirs.getChildAt(position - dirs.getFirstVisiblePosition());
        assertEquals(name, ((TextView) row).getText().toString());
        dirs.performItemClick(row, position, dirs.getItemIdAtPosition(position));
        AppDriver.settle();
    }
}
