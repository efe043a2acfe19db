/*
 * Drives the app end to end under Robolectric with native graphics: it launches the main screen,
 * turns each intent the app fires into a real editor or browser activity, writes words and scrawls
 * by dispatching synthetic touch strokes, saves, and checks the note file, page picture, preview
 * and database row that result. The first test then reopens the saved note from the list in the
 * browser and edits it again from there. The second test checks when the "New" menu item asks
 * before clearing and which notes leaving the editor saves. The static helpers carry no state of
 * their own, apart from the shared PageSurface bitmap used by the second test.
 */
package com.quadavex.notebook.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.activity.BrowseOrEditActivity;
import com.quadavex.notebook.db.NotebookDao;
import com.quadavex.notebook.handwrite.element.WordItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveOpenNoteTest {

    /**
     * Runs before every test, so the file and row counts asserted below start from storage as
     * freshStorage leaves it, with the storage permission already granted.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.freshStorage();
        AppDriver.grantStorage();
    }

    @Test
    public void saveNoteInFolderThenOpenItAndEditItFromTheBrowser() throws Exception {
        Activity main = AppDriver.launch();
        // The returned id is what the saved note's details row must carry as folder_id, so the
        // editor has to be opened while this folder is showing.
        String folderId = openFolder(main, 0, "Diary");
        // The click only records the started intent on the activity's shadow; start turns that
        // intent into a running editor.
        main.findViewById(R.id.fab).performClick();
        ActivityController<BrowseOrEditActivity> editorScreen = start(main);
        Activity editor = editorScreen.get();
        EditorFragment fragment = editorOf(editor);

        // Saving with no content must show the empty-content toast and write no .gzip file at all.
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        assertEquals(editor.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StorageDirs.getDataDir().list((dir, name) -> name.endsWith(".gzip")).length);

        // Two pages: a word, a space, enough line breaks to fill the first page, a word and a scrawl on the second.
        write(fragment);
        editor.findViewById(R.id.spaceBtn).performClick();
        for (int i = 0; i < 10; i++) {
            editor.findViewById(R.id.enterBtn).performClick();
        }
        write(fragment);
        // Handwrite mode is switched on so the stroke below goes to the editor surface itself, not
        // to the writer that write uses.
        editor.findViewById(R.id.handwrite).performClick();
        stroke(fragment.editorSurface);
        // Lets the scrawl and the layout work finish before the line breaks and words are read.
        AppDriver.settle();
        assertEquals(2, fragment.editorSurface.getRichWordHelper().lineBreaks.size());
        // The page's words as type-and-size strings; the browser and the reopened editor must both
        // reproduce exactly this list.
        List<String> written = words(fragment.editorSurface.getWords());

        shadowOf(editor).clickMenuItem(R.id.saveFile);
        AppDriver.settle();
        // The base name exists only after saving; the note is stored as base.bin.gzip, with a
        // directory of that name holding 2.png.
        String base = fragment.getFileBaseName();
        assertTrue(new File(StorageDirs.getDataDir(), base + ".bin.gzip").isFile());
        assertTrue(new File(StorageDirs.getDataDir(), base + "/2.png").isFile());
        // Exactly one preview file, named after base.bin plus a dash suffix, and it must decode as
        // a bitmap.
        File[] previews = StorageDirs.getPreviewDir(editor).listFiles();
        assertEquals(1, previews.length);
        assertTrue(previews[0].getName().startsWith(base + ".bin-"));
        assertNotNull(BitmapFactory.decodeFile(previews[0].getPath()));
        // Details are keyed by the note name without the .gzip suffix.
        Map<String, String> details = NotebookDao.loadFileDetails().get(base + ".bin");
        assertEquals(folderId, details.get("folder_id"));

        // The editor is torn down and main resumed by hand so its list reloads and shows the new
        // note as its only row.
        editorScreen.pause().stop().destroy();
        new Instrumentation().callActivityOnResume(main);
        AppDriver.settle();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.note_items);
        assertEquals(1, rows.getChildCount());

        // Opening the note from the list browses it page by page.
        rows.getChildAt(0).findViewById(R.id.smContentView).performClick();
        // The row click fired the browse intent from main; the browser fragment is looked up by
        // its class name as tag.
        ActivityController<BrowseOrEditActivity> browserScreen = start(main);
        BrowserFragment browser = (BrowserFragment) ((FragmentActivity) browserScreen.get()).getSupportFragmentManager().findFragmentByTag(BrowserFragment.class.getName());
        assertEquals(written, words(browser.drawState.getItems()));
        // A seek bar maximum of 2 for the two pages written above.
        assertEquals(2, browser.pageSeekBar.getMax());

        // Its edit button opens the same words in the editor; saving there updates the browser.
        browserScreen.get().findViewById(R.id.edit).performClick();
        // This time the edit intent was fired by the browser activity, so the intent is taken from
        // it rather than from main.
        ActivityController<BrowseOrEditActivity> editAgain = start(browserScreen.get());
        fragment = editorOf(editAgain.get());
        assertEquals(written, words(fragment.editorSurface.getWords()));
        // Because stroke replays the same coordinates each time, the extra word has the same type
        // and size as the first one, which is why written gets its first entry appended before
        // comparing with the browser.
        write(fragment);
        shadowOf(editAgain.get()).clickMenuItem(R.id.saveFile);
        AppDriver.settle();
        written.add(written.get(0));
        assertEquals(written, words(browser.drawState.getItems()));
        // Re-saving keeps the base name, so the edit overwrites the existing note instead of
        // creating a second one.
        assertEquals(base, fragment.getFileBaseName());
    }

    @Test
    @Config(shadows = NotePicturesTest.PageSurface.class)
    public void newNoteAsksOnlyWhenWordsAreUnsavedStartsBlankAndNeverReusesTheOldFile() throws Exception {
        // Set before launch; once the editor is up, a copy of it becomes the blank reference that
        // assertBlank compares the page against.
        NotePicturesTest.PageSurface.page = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        Activity main = AppDriver.launch();
        main.findViewById(R.id.fab).performClick();
        ActivityController<BrowseOrEditActivity> editorScreen = start(main);
        Activity editor = editorScreen.get();
        EditorFragment fragment = editorOf(editor);
        // An immutable copy taken right after the editor opened, before anything is written or
        // drawn.
        Bitmap blank = NotePicturesTest.PageSurface.page.copy(Bitmap.Config.ARGB_8888, false);
        editor.findViewById(R.id.handwrite).performClick();

        // Unsaved words and drawing: "New" asks; "create and don't save" drops them and leaves the saved note as it was.
        write(fragment);
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        AppDriver.settle();
        // The only note saved so far; the last assertion checks that this file survives both "New"
        // actions.
        String first = fragment.getFileBaseName();
        write(fragment);
        stroke(fragment.editorSurface);
        shadowOf(editor).clickMenuItem(R.id.newFile);
        // The neutral button discards the new word and scrawl without touching the note saved
        // above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertBlank(fragment, blank);

        // "Create and save" saves them as a new note first; with all saved, "New" clears at once.
        write(fragment);
        stroke(fragment.editorSurface);
        // New notes are named by the second, so waiting here gives the note saved by "create and
        // save" a different name from first.
        nextSecond();
        shadowOf(editor).clickMenuItem(R.id.newFile);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBlank(fragment, blank);
        // A scrawl alone counts as nothing unsaved: "New" shows no dialog, so the latest dialog is
        // still the one answered above, and the page is cleared anyway.
        stroke(fragment.editorSurface);
        shadowOf(editor).clickMenuItem(R.id.newFile);
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertBlank(fragment, blank);

        // Leaving the new, empty note saves nothing; leaving a new editor saves what was written there.
        nextSecond();
        editorScreen.pause().stop().destroy();
        AppDriver.settle();
        // Two notes: first and the one saved by "create and save"; leaving the blank editor added
        // none.
        assertEquals(2, StorageDirs.getDataDir().list((dir, name) -> name.endsWith(".bin.gzip")).length);
        main.findViewById(R.id.fab).performClick();
        editorScreen = start(main);
        write(editorOf(editorScreen.get()));
        editorScreen.pause().stop().destroy();
        AppDriver.settle();
        // The fresh editor's single word is saved on destroy, making a third note.
        List<String> notes = Arrays.asList(StorageDirs.getDataDir().list((dir, name) -> name.endsWith(".bin.gzip")));
        assertEquals(3, notes.size());
        assertTrue(notes.contains(first + ".bin.gzip"));
    }

    /** No words, no drawing, and the page on screen as the editor first showed it. */
    private static void assertBlank(EditorFragment fragment, Bitmap blank) throws InterruptedException {
        // Settling first lets the clearing work posted by the menu action run before words and
        // scrawl are checked.
        AppDriver.settle();
        assertEquals(0, fragment.editorSurface.getWords().size());
        assertFalse(fragment.editorSurface.hasScrawl);
        // Polls up to 100 times, 10 ms apart (about one second), for the page to match blank; the
        // assertion after the loop fails if it never does.
        for (int i = 0; i < 100 && !NotePicturesTest.PageSurface.page.sameAs(blank); i++) {
            Thread.sleep(10);
        }
        assertTrue(NotePicturesTest.PageSurface.page.sameAs(blank));
    }

    /** New notes are named by the wall clock's second. */
    private static void nextSecond() throws InterruptedException {
        // Sleeps until 10 ms past the next whole second of the real clock: at 12.340 s the
        // remainder is 340, so it sleeps 1000 - 340 + 10 = 670 ms and wakes at 13.010 s.
        Thread.sleep(1000 - Calendar.getInstance().getTimeInMillis() % 1000 + 10);
    }

    /** Opens the drawer's folder with this name in this group (0 local, 1 e-mail); gives its id. */
    static String openFolder(Activity main, int group, String name) {
        ExpandableListView dirs = (ExpandableListView) main.findViewById(R.id.notesDir);
        // The group must be expanded for its children to have flat positions, which
        // performItemClick takes in place of a group and child index.
        dirs.expandGroup(group);
        for (int i = 0; i < dirs.getExpandableListAdapter().getChildrenCount(group); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> dir = (Map<String, String>) dirs.getExpandableListAdapter().getChild(group, i);
            if (name.equals(dir.get("cKey"))) {
                // Converts the group and child index into a packed position, then into that
                // child's flat position in the expanded list.
                int flat = dirs.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i));
                dirs.performItemClick(null, flat, 0);
                AppDriver.settle(); // the list lays out the folder's notes
                // Opening a folder sets the activity title to its name.
                assertEquals(name, main.getTitle().toString());
                return dir.get("_id");
            }
        }
        // Reached only when no child in the group has this name; the name becomes the failure
        // message.
        throw new AssertionError(name);
    }

    static ActivityController<BrowseOrEditActivity> start(Activity from) {
        // getNextStartedActivity takes the oldest intent the activity started and not yet read, so
        // every click that starts a screen must be followed by one call here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup runs the activity through create, start and resume before the pending work is
        // settled.
        ActivityController<BrowseOrEditActivity> controller = Robolectric.buildActivity(BrowseOrEditActivity.class, intent).setup();
        AppDriver.settle();
        return controller;
    }

    static EditorFragment editorOf(Activity activity) {
        // Relies on the activity having added the fragment with its class name as tag.
        return (EditorFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(EditorFragment.class.getName());
    }

    /** Writes one word on the patch writer and waits for it to reach the page. */
    static void write(EditorFragment fragment) {
        // The word count before the stroke; exactly one more word is expected afterwards.
        int count = fragment.editorSurface.getWords().size();
        stroke(fragment.writer);
        // Moves Robolectric's clock a second forward so work scheduled with a delay after the
        // stroke becomes due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // Settles up to 50 times, stopping as soon as the word count changes.
        for (int i = 0; i < 50 && fragment.editorSurface.getWords().size() == count; i++) {
            AppDriver.settle();
        }
        assertEquals(count + 1, fragment.editorSurface.getWords().size());
    }

    static void stroke(View view) {
        // One gesture sharing a single down time: down at (50, 50), then 19 moves 10 ms apart each
        // stepping 5 right and 3 down, the last at (145, 107), then up at (150, 110) 200 ms in.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i < 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50 + i * 5, 50 + i * 3, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 150, 110, 0));
    }

    /** Each word's type and size. */
    static List<String> words(List<WordItem> words) {
        // Strings such as type then width x height, so whole pages can be compared with a list
        // equals.
        List<String> found = new ArrayList<>();
        for (WordItem word : words) {
            found.add(word.getType() + " " + word.getWidth() + "x" + word.getHeight());
        }
        return found;
    }
}
