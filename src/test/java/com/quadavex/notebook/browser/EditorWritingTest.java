/*
 * Robolectric tests feed synthetic pen strokes to the editor's writer view and check the words the
 * editor surface builds from them. The writer is the first child of writerContainer. Strokes
 * become words on a render thread once the writer's pause time has passed. So the tests first
 * advance the main looper clock past getWriteFinishTime, then poll words() with real sleeps. Other
 * tests press the key buttons, turn pages, use the panel popups and the settings dialog. They read
 * results back from the writer's getters and from the "settings" shared preferences. Preferences
 * written before openEditor take effect in the editor that opens.
 */
package com.quadavex.notebook.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.HandwriteWordA6;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.gesture.PatchGestureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Handwriting into words, editing, pages and the writing settings in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorWritingTest {

    /**
     * Replaced on each openEditor call, so a second call in a test moves every helper to the new
     * editor.
     */
    private Activity editor;
    private EditorFragment fragment;
    private PatchGestureView writer;

    /** Opens the editor as the main screen's new-note button does. */
    private void openEditor() throws Exception {
        Activity main = AppDriver.launch();
        main.findViewById(R.id.fab).performClick();
        editor = SaveOpenNoteTest.start(main).get();
        fragment = SaveOpenNoteTest.editorOf(editor);
        // The writer is taken as the container's first child; strokes and taps are sent straight
        // to it.
        writer = (PatchGestureView) ((ViewGroup) editor.findViewById(R.id.writerContainer)).getChildAt(0);
    }

    private List<WordItem> words() {
        // A live list that fills from the render thread, which is why callers poll its size.
        return fragment.editorSurface.getWords();
    }

    /** A pen stroke: down, ten moves, up, each a separate input event. */
    private void stroke(float x0, float y0, float x1, float y1) {
        // For example stroke(50, 60, 50, 300) keeps x at 50 and moves y by 24 per step, reaching
        // 300 on the tenth move.
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(t, t + 110, MotionEvent.ACTION_UP, x1, y1);
    }

    private void touch(long down, long at, int action, float x, float y) {
        writer.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
        // Idling after each event lets posted handlers run between events, as they would between
        // frames.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the writing pause pass, then waits (bounded) for the render thread's words. */
    private void pauseAndAwait(int count) throws Exception {
        // Moves the looper clock 50 ms past the writer's pause so its finish timer fires, whatever
        // pause the settings give.
        ShadowLooper.idleMainLooper(writer.getWriteFinishTime() + 50, TimeUnit.MILLISECONDS);
        awaitWords(count);
    }

    private void awaitWords(int count) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s; each round idles the main looper so results
        // posted back from the render thread are delivered.
        for (int i = 0; i < 500 && words().size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails with the actual count if the words did not arrive in time, or if more arrived than
        // expected.
        assertEquals(count, words().size());
    }

    private void hold(int id, long millis) {
        View button = editor.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Presses inside the button at (2, 2), then advances the clock by the hold time so the
        // button's key repeat runs while it is down.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 2, 2, 0));
        ShadowLooper.idleMainLooper();
    }

    private String pages() {
        // The handwriting panel's page label, not the scrawl panel's pages1.
        return ((TextView) editor.findViewById(R.id.pages)).getText().toString();
    }

    private static HandwriteWordA6 ink(WordItem word) {
        // Only handwritten words can be cast; any other word type throws ClassCastException.
        return (HandwriteWordA6) word;
    }

    private PopupWindow popupOf(int id) {
        editor.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void strokesBecomeWordsAfterThePauseOrBackInAUsedPatch() throws Exception {
        AppDriver.grantStorage();
        // Patch width on, 100 px: three patches side by side, each 106 px wide.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_width", true).putFloat("patch_width", 100f).commit();
        openEditor();
        assertTrue(writer.isShown());
        assertEquals("1/1", pages());

        // x 50 lies inside patch 0, which spans 0 to 105.
        stroke(50, 60, 50, 300);   // a vertical line in patch 0
        // x 120 to 200 stays inside patch 1.
        stroke(120, 180, 200, 180); // a horizontal line in patch 1
        // No pause has passed and no used patch has been re-entered, so nothing has become a word
        // yet.
        assertEquals(0, words().size());
        // Back in patch 0: the two patches become two words at once, in patch order.
        stroke(20, 180, 90, 180);
        awaitWords(2);
        // The vertical line is narrower than the horizontal one, so this order matches patch
        // order.
        assertTrue(words().get(0).getWidth() < words().get(1).getWidth());
        // The stroke that started the new word and the one after it make one word after the pause.
        stroke(55, 60, 55, 300);
        pauseAndAwait(3);
        assertEquals(ElementType.HANDWRITEWORD_A6, words().get(2).getType());
        // The strokes from x 20 to 90 and at x 55 make this word.
        assertEquals(2, ink(words().get(2)).strokes.size());
        // The cursor stands after the three words.
        assertEquals(3, fragment.editorSurface.getCurPosition());
        assertEquals("1/1", pages());
    }

    @Test
    @Config(shadows = NotePicturesTest.PageSurface.class)
    public void keysEditAtTheTappedCursor() throws Exception {
        AppDriver.grantStorage();
        // The page must paint into a bitmap for the renderer to lay out lines, which the tap below
        // needs.
        NotePicturesTest.PageSurface.page = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        openEditor();
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.spaceBtn).performClick();
        }
        AppDriver.settle();
        // Polls until the renderer has laid out at least one line, so a tap can be mapped to a
        // word.
        for (int i = 0; i < 100 && fragment.editorSurface.renderer.lineStarts.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // A tap on the second space's left half puts the cursor before it.
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 15, 20);
        touch(t, t + 50, MotionEvent.ACTION_UP, 15, 20);
        assertEquals(1, fragment.editorSurface.getCurPosition());
        editor.findViewById(R.id.enterBtn).performClick();
        // The break is inserted at the cursor, index 1, between the first and second spaces.
        assertEquals(ElementType.BREAKLINE, words().get(1).getType());
        editor.findViewById(R.id.delBtn).performClick();
        // Delete removes the break just typed, leaving the three spaces and the cursor back at 1.
        assertEquals(3, words().size());
        assertEquals(1, fragment.editorSurface.getCurPosition());
    }

    @Test
    public void heldKeysRepeatAndPagesTurn() throws Exception {
        AppDriver.grantStorage();
        openEditor();
        // Holding enter repeats it until the words run over several pages.
        hold(R.id.enterBtn, 600);
        int count = words().size();
        assertTrue(count > 30);
        // The size of lineBreaks is taken as the page count: with N entries the label reads "N/N"
        // on the last page.
        int last = fragment.editorSurface.getRichWordHelper().lineBreaks.size();
        assertTrue(last > 2);
        // Each repeated enter moved the cursor past itself, so it ends after the last word.
        assertEquals(count, fragment.editorSurface.getCurPosition());
        String lastPage = last + "/" + last;
        assertEquals(lastPage, pages());
        editor.findViewById(R.id.nextPageBtn).performClick();
        // Next on the last page leaves the label unchanged.
        assertEquals(lastPage, pages());
        editor.findViewById(R.id.prevPageBtn).performClick();
        editor.findViewById(R.id.prevPageBtn).performClick();
        assertEquals((last - 2) + "/" + last, pages());
        hold(R.id.delBtn, 600);
        // Holding delete for the same 600 ms removes more than ten words.
        assertTrue(words().size() < count - 10);
    }

    @Test
    public void panelsChangeTheNextWordsWritten() throws Exception {
        AppDriver.grantStorage();
        openEditor();
        SharedPreferences prefs = editor.getSharedPreferences("settings", Context.MODE_PRIVATE);
        View extra = editor.findViewById(R.id.handwritePanelExtra);
        // A diagonal stroke across most of the writer gives the default word for comparison.
        stroke(40, 60, 280, 300);
        pauseAndAwait(1);
        HandwriteWordA6 plain = ink(words().get(0));

        editor.findViewById(R.id.more).performClick();
        assertEquals(View.VISIBLE, extra.getVisibility());
        ((ViewGroup) popupOf(R.id.wordPaletteBtn).getContentView()).getChildAt(5).performClick();
        // Choosing a colour also closes the extra panel.
        assertEquals(View.GONE, extra.getVisibility());
        editor.findViewById(R.id.more).performClick();
        PopupWindow popup = popupOf(R.id.patchFontSize);
        LinearLayout size = (LinearLayout) popup.getContentView();
        assertEquals("Font size: 100%", ((TextView) size.getChildAt(0)).getText().toString());
        ((SeekBar) size.getChildAt(1)).setProgress(30);
        popup.dismiss();
        assertEquals(View.GONE, extra.getVisibility());
        editor.findViewById(R.id.more).performClick();
        popup = popupOf(R.id.patchFontStrokeWidth);
        LinearLayout weight = (LinearLayout) popup.getContentView();
        ((SeekBar) weight.getChildAt(1)).setProgress(4);
        assertEquals("Stroke width: 5", ((TextView) weight.getChildAt(0)).getText().toString());
        popup.dismiss();
        assertEquals(50, prefs.getInt("word_size", 0));
        assertEquals(5, prefs.getInt("word_stroke_size", 0));

        stroke(40, 60, 280, 300);
        pauseAndAwait(2);
        HandwriteWordA6 styled = ink(words().get(1));
        assertEquals(0xFFF44336, styled.color);
        assertEquals(5, styled.strokeWidth);
        // The smaller font size makes the word narrower, while its height stays the same.
        assertTrue(styled.width < plain.width);
        assertEquals(plain.height, styled.height);

        editor.findViewById(R.id.more).performClick();
        editor.findViewById(R.id.patchLinesEnableBtn).performClick();
        assertEquals(View.GONE, extra.getVisibility());
        stroke(40, 60, 280, 300);
        pauseAndAwait(3);
        // Multi-line words are as tall as the patch's lines (3 by default).
        assertEquals(3 * AnotherWriter.baseSize.intValue(), words().get(2).getHeight());
        editor.findViewById(R.id.more).performClick();
        // Two presses open and close the panel again, leaving it hidden.
        editor.findViewById(R.id.more).performClick();
        assertEquals(View.GONE, extra.getVisibility());
    }

    @Test
    public void aCancelledStrokeDoesNotShowAgainWithTheNext() throws Exception {
        AppDriver.grantStorage();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_width", true).putFloat("patch_width", 100f).commit();
        openEditor();
        // Cancelled in patch 0, then a stroke in patch 1: only the second shows on the writer.
        long t = SystemClock.uptimeMillis();
        // The cancelled path runs from x 20 to 90 at y 60, all inside patch 0.
        touch(t, t, MotionEvent.ACTION_DOWN, 20, 60);
        touch(t, t + 10, MotionEvent.ACTION_MOVE, 55, 60);
        touch(t, t + 20, MotionEvent.ACTION_MOVE, 90, 60);
        touch(t, t + 30, MotionEvent.ACTION_CANCEL, 90, 60);
        stroke(120, 60, 200, 60);
        // Renders the writer itself into a bitmap to see which strokes it still shows.
        Bitmap shown = Bitmap.createBitmap(writer.getWidth(), writer.getHeight(), Bitmap.Config.ARGB_8888);
        writer.draw(new Canvas(shown));
        // x 150 lies on the second stroke, drawn from 120 to 200.
        assertTrue(Color.alpha(shown.getPixel(150, 60)) > 0);
        // x 50 lies on the cancelled path, which must leave nothing drawn.
        assertEquals(0, Color.alpha(shown.getPixel(50, 60)));
    }

    @Test
    public void settingsApplyAtOnceAreStoredAndReadBack() throws Exception {
        AppDriver.grantStorage();
        openEditor();
        shadowOf(editor).clickMenuItem(R.id.setting);
        AppDriver.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        // The dialog opens with the patch height label at its 200 px value.
        assertTrue(AppDriver.texts(view).contains("Patch height: 200 px"));
        ((CompoundButton) view.findViewById(R.id.enableWidth)).setChecked(true);
        // The width controls show only once width is enabled.
        assertTrue(view.findViewById(R.id.adjustWidthContainer).isShown());
        ((SeekBar) view.findViewById(R.id.adjustWidth)).setProgress(40);
        ((SeekBar) view.findViewById(R.id.adjustHeight)).setProgress(40);
        ((SeekBar) view.findViewById(R.id.patchLines)).setProgress(2);
        ((SeekBar) view.findViewById(R.id.adjustTime)).setProgress(900);
        ((CompoundButton) view.findViewById(R.id.autoClear)).setChecked(true);
        ((CompoundButton) view.findViewById(R.id.enableAVG)).setChecked(true);
        ((RadioGroup) view.findViewById(R.id.posContainer)).check(R.id.rightBottom);
        // The writer already holds the new values before OK is pressed.
        assertSettings(writer);
        view.findViewById(R.id.ok).performClick();
        AppDriver.settle();
        assertFalse(dialog.isShowing());

        // The writer now waits 1000 ms: no word after 600 ms, one after 1000.
        stroke(280, 300, 300, 340);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A real 100 ms sleep gives the render thread time to deliver a word, if the 600 ms pause
        // had ended the writing.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(0, words().size());
        // pauseAndAwait advances by the full 1000 ms plus 50, so the word now comes.
        pauseAndAwait(1);

        SharedPreferences prefs = editor.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(100f, prefs.getFloat("patch_width", 0), 0);
        assertEquals(100f, prefs.getFloat("patch_height", 0), 0);
        assertEquals(4, prefs.getInt("patch_lines", 0));
        assertEquals(1000, prefs.getInt("adjust_time", 0));
        assertTrue(prefs.getBoolean("auto_clear", false) && prefs.getBoolean("enable_width", false)
                && prefs.getBoolean("enable_avg", false));
        // The rightBottom choice is stored as position 3.
        assertEquals(3, prefs.getInt("avg_pos", 0));
        // A second editor reads the values back from the stored preferences.
        openEditor();
        assertSettings(writer);
    }

    private static void assertSettings(PatchGestureView writer) {
        assertEquals(100f, writer.getPatchWidth(), 0);
        assertEquals(100f, writer.getPatchHeight(), 0);
        assertEquals(4, writer.getPatchLines());
        assertEquals(1000, writer.getWriteFinishTime());
        assertTrue(writer.isAutoClear() && writer.isEnableWidth() && writer.enableAverage);
        assertEquals(3, writer.getAvgPos());
    }
}
