/*
 * Drives the main screen under Robolectric through AppDriver, from emptied storage, and checks
 * both what the views show and what NotebookDao stored. One test edits local folders from the
 * drawer's long-press dialog, one sets, clears and edits labels through a row's label button, one
 * uses long-press selection to move notes and delete one. Notes are written as files before launch
 * by note(). The helpers find rows and views by their shown text, scrolling a RecyclerView when a
 * row is not laid out, and every click is followed by AppDriver.settle so dialogs, toasts and
 * lists are current.
 */
package com.quadavex.notebook.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.db.NotebookDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folders, labels and multi-select on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // room for the three action-mode items
public class FoldersLabelsTest {

    /**
     * Closes the database helper and empties the app folder before each test, so each test starts
     * with the default folders and labels and no notes.
     */
    @Before
    public void freshStorage() throws Exception {
        AppDriver.freshStorage();
    }

    @Test
    public void drawerLongPressEditsLocalFolders() throws Exception {
        // Granted before launch, so the start-up work already has storage access.
        AppDriver.grantStorage();
        // A directory under the e-mail folder root, made before launch, is what the drawer lists
        // under E-mail folders at the end of this test.
        new File(StorageDirs.getEmailDir(), "me@example.com").mkdirs();
        MainActivity activity = (MainActivity) AppDriver.launch();
        ExpandableListView drawer = openDrawer(activity);
        expand(drawer, "Local folders");
        find(drawer, "Diary").performLongClick();
        AppDriver.settle();
        Dialog dirs = ShadowDialog.getLatestDialog();
        View root = dirs.getWindow().getDecorView();
        root.findViewById(R.id.addTag).performClick();
        // Adding while the name field is still empty is refused with a toast.
        assertEquals(activity.getString(R.string.empty_not_allowed), ShadowToast.getTextOfLatestToast());
        ((TextView) root.findViewById(R.id.tagName)).setText("Trips");
        root.findViewById(R.id.addTag).performClick();
        AppDriver.settle();
        // Tapping a folder row opens a rename dialog; row() finds the row by its shown text.
        row(root, "Diary").performClick();
        AppDriver.settle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.editDir)).setText("Journal");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Study is only marked for deletion here; the edits are written when confirm is pressed,
        // as the cancel case below shows.
        row(root, "Study").findViewById(R.id.delTag).performClick();
        root.findViewById(R.id.confirm).performClick();
        AppDriver.settle();

        assertFalse(dirs.isShowing());
        // The stored folders, read by the key cKey, do not include Default; the expected order has
        // the added folder first and the renamed one last.
        assertEquals(Arrays.asList("Trips", "Work", "Journal"), folderNames());
        List<String> shown = AppDriver.texts(drawer);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Default", "Trips", "Work", "Journal")));
        // Neither the old name of the renamed folder nor the deleted folder may still be shown in
        // the drawer.
        assertFalse(shown.contains("Diary") || shown.contains("Study"));

        // Cancel drops the edits.
        find(drawer, "Work").performLongClick();
        AppDriver.settle();
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        row(root, "Work").findViewById(R.id.delTag).performClick();
        root.findViewById(R.id.cancel).performClick();
        AppDriver.settle();
        // The same list as before, so the pending deletion of Work was never written.
        assertEquals(Arrays.asList("Trips", "Work", "Journal"), folderNames());
        assertTrue(AppDriver.texts(drawer).contains("Work"));

        // E-mail folders cannot be edited.
        Dialog before = ShadowDialog.getLatestDialog();
        // before holds the last dialog shown, so assertSame below proves that the long press on an
        // e-mail folder opened no new dialog, only the toast.
        expand(drawer, "E-mail folders");
        find(drawer, "me@example.com").performLongClick();
        AppDriver.settle();
        assertEquals(activity.getString(R.string.net_dir_edit_not_allowed), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void labelButtonSetsClearsAndEditsLabels() throws Exception {
        AppDriver.grantStorage();
        // One note on disk before launch gives the list exactly one row.
        note("20240101100000");
        MainActivity activity = (MainActivity) AppDriver.launch();
        View noteRow = rows(activity).getChildAt(0);
        TextView chip = (TextView) noteRow.findViewById(R.id.labelView);
        // An unlabelled note's chip is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, chip.getVisibility());

        noteRow.findViewById(R.id.note_label).performClick();
        AppDriver.settle();
        // Picking a label in the dialog opened from the row's label button sets it on the note and
        // shows its name on the chip.
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Work").performClick();
        AppDriver.settle();
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertEquals("Work", chip.getText().toString());

        noteRow.findViewById(R.id.note_label).performClick();
        AppDriver.settle();
        // cancelTag clears the note's label, which hides the chip again.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTag).performClick();
        AppDriver.settle();
        assertEquals(View.INVISIBLE, chip.getVisibility());

        noteRow.findViewById(R.id.note_label).performClick();
        AppDriver.settle();
        Dialog labels = ShadowDialog.getLatestDialog();
        // editTag opens the label editor over the label list; labels stays open behind it and is
        // read again once the editor closes.
        labels.findViewById(R.id.editTag).performClick();
        AppDriver.settle();
        Dialog tags = ShadowDialog.getLatestDialog();
        View root = tags.getWindow().getDecorView();
        ((TextView) root.findViewById(R.id.tagName)).setText("Urgent");
        pickColour(root.findViewById(R.id.tagColor), 5); // 0xFFF44336
        // Adds Urgent with the swatch just picked.
        root.findViewById(R.id.addTag).performClick();
        AppDriver.settle();
        // Tapping an existing label opens its own edit dialog, with a name field and a colour
        // button.
        row(root, "Important").performClick();
        AppDriver.settle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.editTag)).setText("Key");
        pickColour(edit.findViewById(R.id.tagColor), 12); // 0xFF4CAF50
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Ideas is marked for deletion; confirm then writes the add, the rename and the delete,
        // and closes the editor.
        row(root, "Ideas").findViewById(R.id.delTag).performClick();
        root.findViewById(R.id.confirm).performClick();
        AppDriver.settle();

        assertFalse(tags.isShowing());
        List<String> stored = new ArrayList<>();
        for (Pair<String, String> label : NotebookDao.loadLabels().values()) {
            // Each stored label is a name and a colour string, so an entry reads like "Urgent
            // #F44336".
            stored.add(label.first + " " + label.second);
        }
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("Urgent #F44336", "Key #4CAF50")));
        assertEquals(4, stored.size());
        // The label list still open behind the editor has been refreshed with the new and renamed
        // labels.
        List<String> listed = AppDriver.texts(labels.getWindow().getDecorView());
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("Urgent", "Key", "Work", "Personal")));
        assertFalse(listed.contains("Ideas") || listed.contains("Important"));

        row(labels.getWindow().getDecorView(), "Urgent").performClick();
        AppDriver.settle();
        assertEquals("Urgent", chip.getText().toString());
        // The chip's background is the colour picked for Urgent, read back from its ColorDrawable.
        assertEquals(0xFFF44336, ((ColorDrawable) chip.getBackground()).getColor());
    }

    @Test
    public void longPressSelectsNotesToMoveAndDelete() throws Exception {
        AppDriver.grantStorage();
        // Three notes with distinct times; the files are kept so the end of the test can check on
        // disk which one was deleted.
        File oldest = note("20240101100000");
        File middle = note("20240102100000");
        File newest = note("20240103100000");
        MainActivity activity = (MainActivity) AppDriver.launch();
        ViewGroup rows = rows(activity);
        assertEquals(3, rows.getChildCount());
        // A labelled note moves with its label.
        rows.getChildAt(1).findViewById(R.id.note_label).performClick();
        AppDriver.settle();
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Work").performClick();
        AppDriver.settle();

        // A long press on a row's content starts selection mode with only that row checked and
        // every row's checkbox shown.
        longPress(rows.getChildAt(0).findViewById(R.id.smContentView));
        AppDriver.settle();
        assertEquals(Arrays.asList(true, false, false), checks(rows));
        // All toggles: the first press checks every row, the second unchecks them all, the third
        // checks them again.
        actionItem(activity, "All").performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList(true, true, true), checks(rows));
        actionItem(activity, "All").performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList(false, false, false), checks(rows));
        actionItem(activity, "All").performClick();
        AppDriver.settle();
        // In selection mode a tap on a row toggles its checkbox.
        rows.getChildAt(0).findViewById(R.id.smContentView).performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList(false, true, true), checks(rows));

        // Move lists every local folder, Default included, in a dialog; choosing Study moves the
        // two checked notes and ends selection mode.
        actionItem(activity, "Move").performClick();
        AppDriver.settle();
        ListView choices = (ListView) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                ListView.class::isInstance);
        assertEquals(Arrays.asList("Default", "Diary", "Study", "Work"), AppDriver.texts(choices));
        View study = find(choices, "Study");
        // performItemClick needs the row's adapter position, taken here from the row view.
        choices.performItemClick(study, choices.getPositionForView(study), 0);
        AppDriver.settle();
        assertFalse(activity.noteAdapter.selectionMode);

        ExpandableListView drawer = openDrawer(activity);
        expand(drawer, "Local folders");
        // Tapping a folder in the drawer shows its notes and sets the activity title to the folder
        // name.
        drawer.performItemClick(find(drawer, "Study"), drawer.getPositionForView(find(drawer, "Study")), 0);
        AppDriver.settle();
        assertEquals("Study", activity.getTitle().toString());
        assertEquals(2, rows.getChildCount());
        // The labelled note kept its label after the move and is the first row in Study.
        assertEquals("Work", ((TextView) rows.getChildAt(0).findViewById(R.id.labelView)).getText().toString());

        longPress(rows.getChildAt(0).findViewById(R.id.smContentView));
        AppDriver.settle();
        // A new selection's first "All" checks every row, however often the last one pressed it.
        actionItem(activity, "All").performClick();
        AppDriver.settle();
        assertEquals(Arrays.asList(true, true), checks(rows));
        // Unchecks the second row, leaving only the labelled note selected for the delete.
        rows.getChildAt(1).findViewById(R.id.smContentView).performClick();
        actionItem(activity, activity.getString(R.string.delete)).performClick();
        AppDriver.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(1, rows.getChildCount());
        // Only the middle file is gone, so the labelled row was the middle note; the other two
        // stay on disk.
        assertFalse(middle.exists());
        assertTrue(oldest.exists() && newest.exists());
    }

    // --- helpers ---

    private static List<String> folderNames() {
        // Names of the stored local folders, read by the key cKey, in the order NotebookDao
        // returns them.
        List<String> names = new ArrayList<>();
        for (Map<String, String> folder : NotebookDao.loadFolders()) {
            names.add(folder.get("cKey"));
        }
        return names;
    }

    private static ViewGroup rows(MainActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.note_items);
    }

    private static List<Boolean> checks(ViewGroup rows) {
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox box = (CheckBox) rows.getChildAt(i).findViewById(R.id.itemSelect);
            // Each row's checkbox must be visible, so this also asserts that the list is in
            // selection mode.
            assertEquals(View.VISIBLE, box.getVisibility());
            checks.add(box.isChecked());
        }
        return checks;
    }

    private static ExpandableListView openDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Settles so the drawer's slide finishes and its list is laid out before it is read.
        AppDriver.settle();
        // The drawer's folder list, with groups for local and e-mail folders.
        return (ExpandableListView) activity.findViewById(R.id.notesDir);
    }

    /** Taps a group header to open it. */
    private static void expand(ExpandableListView drawer, String group) {
        View header = find(drawer, group);
        // Clicking a group header toggles it, so calling this on a group that is already open
        // would close it.
        drawer.performItemClick(header, drawer.getPositionForView(header), 0);
        AppDriver.settle();
    }

    /** The direct child of the list (its row) that shows the text. */
    private static View find(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches any visible text inside the row, not only its first.
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the texts that were found, to show what the list held.
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    /** The row (parent of the text view) that shows the text; a list lays out only the rows in view, so it is scrolled to it. */
    private static View row(View root, String text) {
        RecyclerView list = (RecyclerView) first(root, RecyclerView.class::isInstance);
        // Scrolls one position at a time until the text appears or the adapter has no more items;
        // with no RecyclerView under root it looks only once.
        for (int i = 0; list != null && first(root, shows(text)) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppDriver.settle();
        }
        // The text view's parent is the row that the tests click or search for delTag.
        return (View) text(root, text).getParent();
    }

    private static Predicate<View> shows(String text) {
        // Exact match of the whole text.
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    private static TextView text(View root, String text) {
        View found = first(root, shows(text));
        if (found == null) {
            throw new AssertionError("no " + text + " in " + AppDriver.texts(root));
        }
        return (TextView) found;
    }

    private static View first(View view, Predicate<View> test) {
        // Depth-first, checking a view before its children, so the first match in layout order
        // wins; null when nothing matches.
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The action mode's menu item with this title (its menu comes before the toolbar's). */
    private static View actionItem(MainActivity activity, String title) {
        // first() reaches the action mode's ActionMenuView before the toolbar's; text() then finds
        // the item by its title.
        return text(first(activity.getWindow().getDecorView(), ActionMenuView.class::isInstance), title);
    }

    private static void pickColour(View swatchButton, int index) {
        swatchButton.performClick();
        AppDriver.settle();
        // The content of the popup the click opened; its children are the swatches in grid order,
        // so index picks one swatch, as the colours noted at the call sites show.
        ViewGroup palette = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        palette.getChildAt(index).performClick();
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // Presses at (5, 5) inside the view; the release reuses the same down time, so both events
        // form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Runs the main looper past the long-press timeout plus the tap timeout, with 50 ms to
        // spare, so the long-press callback fires while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50,
                TimeUnit.MILLISECONDS);
        AppDriver.settle(); // frames pass while the finger rests: the list shows the selection mode
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A saved note as SaveStrokesTask leaves it: data/<name>.bin.gzip and a preview <name>.bin-<time>.jpg. */
    private static File note(String time) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Not a first start: the start-up sync keeps the cache (the previews) as it is.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("clear_cache_201606301748", true).commit();
        // The time string names the note, so each call with a new time adds a separate note.
        File data = new File(StorageDirs.getDataDir(), time + ".bin.gzip");
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(new byte[] {31, -117, 8, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        File preview = new File(StorageDirs.getPreviewDir(context), time + ".bin-" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(preview)) {
            // A blank 40 by 20 image, compressed as JPEG at quality 90, is the preview picture.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the data file so a test can check whether the note was deleted.
        return data;
    }
}
