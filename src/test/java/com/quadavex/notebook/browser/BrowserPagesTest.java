/*
 * Follows one saved note from the main list into the browser and on to the editor and export,
 * under native graphics so that drawn pages can be read pixel by pixel. save() writes words built
 * by note() with the app's SaveStrokesTask. openFromList then pulls the list to refresh and taps
 * the single row. The test checks the page count, page turns through the seek bar, the footer text
 * and the handoff to the editor. hasFooter, drag, pixels and pullToRefresh turn views into pixels
 * and touches.
 */
package com.quadavex.notebook.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.AppConstants;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.activity.BrowseOrEditActivity;
import com.quadavex.notebook.handwrite.element.ElementFactory;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.HandwriteWordA6;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.io.SaveStrokesTask;
import com.quadavex.notebook.handwrite.render.RenderThread;
import com.quadavex.notebook.util.FileNameBuilder;
import com.quadavex.notebook.utils.CommonUtil;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import curl.CurlView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserPagesTest {

    @Test
    public void tappingSavedNoteShowsItsPagesMovesByTheSeekBarAndOpensEditorAndExport() throws Exception {
        AppDriver.grantStorage();
        AppDriver.freshStorage();
        Activity main = AppDriver.launch();
        // 24 lines of three words and a break give 96 items, all of which the browser's draw state
        // must hold.
        List<WordItem> words = note(24);
        File file = save(main, words);
        Activity browser = openFromList(main);
        assertEquals(file, browser.getIntent().getSerializableExtra("sf_load_file"));
        BrowserFragment fragment = (BrowserFragment) ((FragmentActivity) browser).getSupportFragmentManager().findFragmentByTag(BrowserFragment.class.getName());
        assertEquals(words.size(), fragment.drawState.getItems().size());

        // 24 lines of 40 px on a 374 px page: 9 lines a page, 3 pages; the seek bar runs 1..3.
        CurlView curl = fragment.curlView;
        DiscreteSeekBar seek = fragment.pageSeekBar;
        // The bar counts pages from 1 and the curl counts them from 0, so the bar's max is 3 while
        // the curl starts at index 0.
        assertEquals(3, seek.getMax());
        assertEquals(0, curl.getCurrentIndex());
        Bitmap first = pixels(curl);
        assertTrue(hasFooter(fragment, first, "1 / 3 "));
        assertFalse(hasFooter(fragment, first, "2 / 3 "));

        // Dragging the bar to 2 turns the curl to index 1.
        drag(seek, 2);
        assertEquals(1, curl.getCurrentIndex());
        // The page is drawn in the background; until then the white loading page shows.
        Bitmap loading = pixels(curl);
        assertEquals(Color.WHITE, loading.getPixel(2, 2));
        AppDriver.settle();
        Bitmap second = pixels(curl);
        assertEquals(AppConstants.lightColor, second.getPixel(2, 2));
        assertTrue(hasFooter(fragment, second, "2 / 3 "));
        assertFalse(hasFooter(fragment, second, "1 / 3 "));

        // The items are copied before editing starts and compared with the editor's words.
        // editor_type 5 opens the editor, whereas the list's tap uses 7.
        List<WordItem> shown = new ArrayList<>(fragment.drawState.getItems());
        fragment.getView().findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(browser).getNextStartedActivity();
        assertEquals(5, edit.getIntExtra("editor_type", 0));
        Activity editor = Robolectric.buildActivity(BrowseOrEditActivity.class, edit).setup().get();
        AppDriver.settle();
        EditorFragment editorFragment = (EditorFragment) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown.equals(editorFragment.editorSurface.getWords()));

        // Export is a menu item on the browser activity, and it opens the same export dialog as
        // the list row does.
        assertTrue(shadowOf(browser).clickMenuItem(R.id.broswerExport));
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(export.isShowing());
        assertEquals(browser.getString(R.string.export_title), AppDriver.title(export));
    }

    /** Taps the note the main list shows (after a pull to refresh) and starts what the tap asks for. */
    public static Activity openFromList(Activity main) {
        // The list is refreshed first so that the note saved after launch appears, and exactly one
        // row is required.
        pullToRefresh(main);
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.note_items);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.smContentView).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(7, browse.getIntExtra("editor_type", 0));
        Activity browser = Robolectric.buildActivity(BrowseOrEditActivity.class, browse).setup().get();
        AppDriver.settle();
        return browser;
    }

    /** Draws the text again with the page's footer paint where the footer goes: only a same text leaves it as it was. */
    private static boolean hasFooter(BrowserFragment fragment, Bitmap page, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(CommonUtil.getSecondaryTextColor(fragment.getActivity()));
        // The text size is two fifths of AnotherWriter.baseSize, the size at which this check
        // draws the footer.
        paint.setTextSize(AnotherWriter.baseSize * 2.0F / 5.0F);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap copy = page.copy(Bitmap.Config.ARGB_8888, true);
        // The text is centred horizontally, with its baseline one text height above the bottom.
        // bounds.top is negative, so the loops cover the glyph area around that baseline.
        int x = (page.getWidth() - bounds.width()) / 2;
        int y = page.getHeight() - bounds.height();
        new Canvas(copy).drawText(text, x, y, paint);
        int ink = 0;
        for (int i = x; i < x + bounds.width(); i++) {
            for (int j = y + bounds.top; j < y + bounds.bottom; j++) {
                int a = page.getPixel(i, j);
                int b = copy.getPixel(i, j);
                // A red shift of more than 60 means the drawn text differs from what the page
                // already has there. With "1 / 3 " on the page, drawing "2 / 3 " changes the
                // digit's pixels and returns false.
                if (Math.abs(Color.red(a) - Color.red(b)) > 60) {
                    return false;
                }
                ink += Color.red(a) < 160 ? 1 : 0;
            }
        }
        // More than 20 dark pixels (red below 160) are also required, so an area with almost no
        // ink does not count as a footer.
        return ink > 20;
    }

    private static void drag(View seek, float value) {
        DiscreteSeekBar bar = (DiscreteSeekBar) seek;
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Maps the value onto the track inside the padding. With the bar running 1..3, value 2
        // lands at paddingLeft + width / 2. A down and an up at that one point make a tap.
        float x = bar.getPaddingLeft() + width * (value - bar.getMin()) / (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap pixels(View view) {
        // Draws the view into an ARGB bitmap of its own size, so the bitmap's pixel coordinates
        // match the view's.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void pullToRefresh(Activity main) {
        View layout = main.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Drags from y 10 to 300 at mid-width, then settles before returning.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 300, 0));
        AppDriver.settle();
    }

    /** Lines of written words, each line ended by a line break, as the editor's keys insert them. */
    public static List<WordItem> note(int lines) {
        List<WordItem> words = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            for (int j = 0; j < 3; j++) {
                // Word sizes on each line are 24, 28 and 32.
                words.add(word(24 + 4 * j));
            }
            // A break element from ElementFactory ends each line, so n lines give 4n items.
            words.add(ElementFactory.getSharedElement(ElementType.BREAKLINE));
        }
        return words;
    }

    /** A written word as GestureRenderer makes it, read back by the app's own decoder. */
    private static WordItem word(int size) {
        HandwriteWordA6 word = new HandwriteWordA6();
        // One stroke through three points, (2, 2), (size - 2, size / 2) and (2, size - 2), inset 2
        // from the edges of the size square.
        word.strokes = Collections.singletonList(new float[]{2, 2, size - 2, size / 2f, 2, size - 2});
        word.matrixValues = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        word.color = Color.BLACK;
        word.sourceWidth = size;
        word.sourceHeight = size;
        word.strokeWidth = 2;
        // The word is encoded with toBytes and decoded back, so it is the same kind of item the
        // app reads from a file.
        return ElementFactory.decodeElement(word.toBytes().array(), RenderThread.Priority.FATEST, AnotherWriter.innerSize);
    }

    /** Saves the words as a new note with the app's writer, SaveStrokesTask, as the editor's save does. */
    public static File save(Activity activity, List<WordItem> words) {
        // FileNameBuilder names the new file in the data folder. The task writes the words to it,
        // and AppDriver.settle runs before the file is returned.
        File file = new File(StorageDirs.getDataDir(), FileNameBuilder.build(null, ".bin"));
        new SaveStrokesTask((FragmentActivity) activity, null, null, null)
                .execute((Object[]) new Pair[]{Pair.create(file, words)});
        AppDriver.settle();
        return file;
    }
}
