/*
 * Robolectric tests drive the editor's free-drawing layer through real views. openScrawl opens a
 * new note from the main screen and switches to the scrawl panel. draw then sends synthetic
 * strokes to the editor layout, and ink, gaps and thickness read the results back by scanning the
 * scrawl bitmap's alpha. Page saves and loads run on the fragment's handler thread, so after every
 * page change the tests post a latch to that handler and wait for it. The last test runs
 * BitmapSaver directly, with no editor.
 */
package com.quadavex.notebook.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.handwrite.bitmap.BitmapSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scrawl (free drawing) layer of the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScrawlTest {

    /**
     * Set by openScrawl, which every UI test calls first; the helpers below read these fields and
     * fail with a null if it was not called.
     */
    private Activity editor;
    private EditorFragment fragment;

    /** Opens the editor from the new-note button and swaps to the scrawl panel. */
    private void openScrawl() throws Exception {
        // Storage access is granted before launch because the page tests later read the PNG files
        // the editor writes under the note's folder.
        AppDriver.grantStorage();
        Activity main = AppDriver.launch();
        main.findViewById(R.id.fab).performClick();
        editor = SaveOpenNoteTest.start(main).get();
        fragment = SaveOpenNoteTest.editorOf(editor);
        click(R.id.handwrite);
        // Waits for any page work the switch posted to the scrawl thread before the first stroke
        // is drawn.
        awaitScrawlThread();
    }

    /** Clicks a button and lets the panel animations (250 ms) play to their end. */
    private void click(int id) {
        editor.findViewById(id).performClick();
        AppDriver.settle();
    }

    private boolean shown(int id) {
        // Checks only this view's own visibility flag, unlike isShown, which also needs every
        // parent to be visible.
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A horizontal stroke on the page, through the editor's layout. */
    private void draw(float x0, float x1, float y) {
        // Events go to the editor layout rather than to the scrawl view, so the layout's own touch
        // routing decides which child draws.
        View page = editor.findViewById(R.id.editorLayout);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves at 10 ms steps: draw(20, 200, 40) moves x by 18 each time (38, 56, … 200),
        // then lifts at t + 110 on the end point.
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
        // Runs whatever the touch handling posted to the main looper before the caller reads the
        // bitmap.
        ShadowLooper.idleMainLooper();
    }

    private Bitmap scrawl() {
        return fragment.editorSurface.getScrawl();
    }

    /**
     * Counts every pixel whose alpha byte is nonzero across the whole scrawl bitmap, so 0 means a
     * fully transparent page.
     */
    private int ink() {
        Bitmap b = scrawl();
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // The unsigned shift by 24 leaves just the alpha byte, whatever the colour
                // channels hold.
                n += b.getPixel(x, y) >>> 24 == 0 ? 0 : 1;
            }
        }
        return n;
    }

    /** Waits (bounded) until the scrawl thread has run what was posted to it: page saves and loads. */
    private void awaitScrawlThread() throws Exception {
        // The handler runs messages in order, so countDown runs only after every save or load
        // posted before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        fragment.handler.post(done::countDown);
        // The 5 s bound makes a stalled thread fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private File scrawlFile(int page) {
        return new File(new File(fragment.getFileDir(), fragment.getFileBaseName()), page + ".png");
    }

    private String pages() {
        // The scrawl panel's own page label, read as "current/total".
        return ((TextView) editor.findViewById(R.id.pages1)).getText().toString();
    }

    @Test
    public void eachPageKeepsItsScrawlAcrossPageChanges() throws Exception {
        openScrawl();
        assertTrue(shown(R.id.scrawlPanel));
        assertFalse(shown(R.id.handwritePanel));
        // The handwriting writer, the container's first child, is hidden while the scrawl panel is
        // up, so strokes do not go to it.
        assertFalse(((ViewGroup) editor.findViewById(R.id.writerContainer)).getChildAt(0).isShown());
        draw(20, 200, 40);
        int first = ink();
        assertTrue(first > 0);

        click(R.id.scrawl);
        assertTrue(shown(R.id.handwritePanel));
        assertFalse(shown(R.id.scrawlPanel));
        // Twelve line breaks run the words onto a second page, as the later "2/2" check confirms,
        // and the editor then moves to it.
        for (int i = 0; i < 12; i++) {
            editor.findViewById(R.id.enterBtn).performClick();
        }
        // Page 2 opens empty; page 1's scrawl went to <note>/1.png.
        awaitScrawlThread();
        assertTrue(scrawlFile(1).isFile());
        // ink reads the current page's scrawl, which is now page 2's empty bitmap.
        assertEquals(0, ink());
        click(R.id.handwrite);
        assertEquals("2/2", pages());
        draw(40, 300, 120);
        int second = ink();
        // This stroke is 260 px long against the first one's 180 px, so a different count shows it
        // is not page 1's scrawl.
        assertTrue(second > 0 && second != first);

        // Going back saves page 2 and loads page 1's file on the scrawl thread, which is why the
        // checks wait for it.
        editor.findViewById(R.id.prevPageBtn1).performClick();
        assertEquals("1/2", pages());
        awaitScrawlThread();
        assertTrue(scrawlFile(2).isFile());
        // An equal pixel count is taken as page 1's scrawl being restored.
        assertEquals(first, ink());
        editor.findViewById(R.id.nextPageBtn1).performClick();
        awaitScrawlThread();
        assertEquals(second, ink());
    }

    @Test
    public void penTypeWidthColourEraserAndClearChangeTheScrawl() throws Exception {
        openScrawl();
        choosePen(2); // PENCIL_DASH: dots with gaps between them
        draw(20, 300, 60);
        // A dashed stroke leaves transparent pixels between its dots along y 60.
        assertTrue(gaps(60) > 0);
        choosePen(0); // PENCIL: a solid line
        draw(20, 300, 120);
        assertEquals(0, gaps(120));
        // The solid pencil's width at its default setting, compared with the wider stroke below.
        int thin = thickness(120);

        click(R.id.more1);
        assertTrue(shown(R.id.scrawlPanelExtra));
        editor.findViewById(R.id.strokeWidthBtn).performClick();
        // Robolectric hands back the most recently shown popup, which here is the stroke-width
        // slider.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((SeekBar) popup.getContentView()).setProgress(9);
        popup.dismiss();
        editor.findViewById(R.id.paletteBtn).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(5).performClick();
        draw(20, 300, 200);
        // (150, 200) lies on the stroke just drawn from x 20 to 300 along y 200.
        int red = scrawl().getPixel(150, 200);
        assertTrue(Color.alpha(red) == 255 && Color.red(red) > 200 && Color.green(red) < 100);
        assertTrue(thickness(200) > thin);

        click(R.id.eraseBtn);
        draw(20, 300, 200);
        // Erasing the same path leaves that point with every ARGB channel at 0.
        assertEquals(0, scrawl().getPixel(150, 200));
        // The strokes at y 60 and 120 survive the eraser pass.
        assertTrue(ink() > 0);
        click(R.id.clearBtn);
        assertEquals(0, ink());
    }

    @Test
    @Config(shadows = NotePicturesTest.PageSurface.class)
    public void drawingAfterAClearOrAReattachIsKeptAndShown() throws Exception {
        // The shadow surface paints into this 320x470 bitmap, so what the page shows can be read
        // pixel by pixel.
        NotePicturesTest.PageSurface.page = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        openScrawl();
        draw(20, 300, 40);
        // As the scrawl thread clears after a page's save: the page then shows only what is drawn next.
        fragment.editorSurface.clear();
        draw(20, 300, 120);
        // Polls up to 100 times at 10 ms, as the page is painted off the main thread.
        for (int i = 0; i < 100 && NotePicturesTest.PageSurface.page.getPixel(150, 120) != Color.BLACK; i++) {
            Thread.sleep(10);
        }
        assertEquals(Color.BLACK, NotePicturesTest.PageSurface.page.getPixel(150, 120));
        // The stroke at y 40 came before the clear, so the page no longer shows it.
        assertTrue(NotePicturesTest.PageSurface.page.getPixel(150, 40) != Color.BLACK);

        // Detached and attached again, the surface takes new strokes.
        ViewGroup layout = (ViewGroup) fragment.editorSurface.getParent();
        layout.removeView(fragment.editorSurface);
        // Put back at index 0, the surface stays the layout's first child, after a full detach and
        // reattach.
        layout.addView(fragment.editorSurface, 0);
        draw(20, 300, 200);
        assertTrue(ink() > 0);
    }

    @Test
    public void savingAClearedPageDeletesItsFileAndReportsIt() {
        File root = RuntimeEnvironment.getApplication().getCacheDir();
        // Writes a 4x4 bitmap for page "1" of note "n", with no callback.
        new BitmapSaver(root, "n", "1", true, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).run();
        List<Object> results = new ArrayList<>();
        // A null bitmap stands for a cleared page: the saver deletes the earlier file and reports
        // true to the callback.
        new BitmapSaver(root, "n", "1", true, results::add, null).run();
        assertEquals(Arrays.asList(true), results);
        assertFalse(new File(root, "n/1.png").exists());
    }

    private void choosePen(int index) {
        // Indexes follow the popup list's order; the callers use 2 for dashed and 0 for solid
        // pencil.
        editor.findViewById(R.id.penType).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ListView) popup.getContentView()).performItemClick(null, index, index);
        // Picking an item also closes the popup.
        assertFalse(popup.isShowing());
    }

    /** Unpainted pixels along the middle of a drawn line. */
    private int gaps(int y) {
        int n = 0;
        for (int x = 60; x < 260; x++) {
            n += scrawl().getPixel(x, y) >>> 24 == 0 ? 1 : 0;
        }
        return n;
    }

    /** Painted pixels across a drawn line. */
    private int thickness(int y) {
        int n = 0;
        for (int dy = -20; dy <= 20; dy++) {
            n += scrawl().getPixel(150, y + dy) >>> 24 == 0 ? 0 : 1;
        }
        return n;
    }
}
