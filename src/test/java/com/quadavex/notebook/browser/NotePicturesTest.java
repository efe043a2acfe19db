/*
 * Robolectric tests insert a picture into a note through the editor's picture button. They follow
 * it through the page drawing, the size dialog, the full-screen viewer, saving and reopening.
 * PageSurface replaces SurfaceView's holder so every lockCanvas draws into one static bitmap,
 * which redWidth scans for the picture's red pixels. setUp gives each test fresh storage and a new
 * 320x470 page bitmap. The picture is handed over with receiveResult as the picker's reply to the
 * editor's chooser intent.
 */
package com.quadavex.notebook.browser;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.dialog.ThumbSettingDialog;
import com.quadavex.notebook.handwrite.element.ImageWord;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NotePicturesTest.PageSurface.class)
public class NotePicturesTest {

    /** The page surface draws into a bitmap, so the editor lays out and paints its page as on a device. */
    @Implements(SurfaceView.class)
    public static class PageSurface extends ShadowSurfaceView {
        /**
         * Static, so every shadowed surface in the process paints into it; tests must set it
         * before the editor draws.
         */
        static Bitmap page;
        /**
         * Both lockCanvas overloads cover the whole bitmap and ignore the dirty rectangle, so
         * partial redraws land at the same page coordinates.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(page);
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(page);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from empty storage, so the saved note is the main list's first row.
        AppDriver.freshStorage();
        AppDriver.grantStorage();
        PageSurface.page = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void insertResizeViewSaveAndReopenAPicture() throws Exception {
        Activity main = AppDriver.launch();
        main.findViewById(R.id.fab).performClick();
        ActivityController<?> editorScreen = SaveOpenNoteTest.start(main);
        Activity editor = editorScreen.get();
        EditorFragment fragment = SaveOpenNoteTest.editorOf(editor);
        // Writes one narrow handwritten word, so the picture becomes the second word and
        // tapPicture can find it.
        SaveOpenNoteTest.write(fragment);

        File picked = insertPicture(editor);

        // Copied under the data folder, into the note's folder, and inserted at the cursor, after the word.
        ImageWord picture = (ImageWord) fragment.editorSurface.getWords().get(1);
        assertEquals(2, fragment.editorSurface.getCurPosition());
        // The word stores a path relative to the data folder.
        File copy = new File(StorageDirs.getDataDir(), picture.imagePath);
        assertEquals(fragment.getFileBaseName(), copy.getParentFile().getName());
        // The copy must match the picked file byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(picked), FileUtils.readFileToByteArray(copy));
        int drawn = redWidth();
        assertTrue(drawn > 0);

        // The size dialog opens at once; its slider sets the width and the page redraws.
        ThumbSettingDialog sizeDialog = (ThumbSettingDialog) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("picEdit");
        int width = picture.getWidth();
        SeekBar slider = (SeekBar) sizeDialog.getDialog().findViewById(R.id.thumbSeekBar);
        // Dragging the slider from its midpoint to its right end widens the picture.
        drag(slider, slider.getWidth() / 2, slider.getWidth() - 1);
        assertTrue(picture.getWidth() > width);
        sizeDialog.getDialog().findViewById(R.id.confirm).performClick();
        AppDriver.settle();
        // The page is scanned again after the redraw, and the red rows must now be wider.
        assertTrue(redWidth() > drawn);

        // A tap on the picture opens the viewer; its edit button opens the size dialog, close closes it.
        View viewer = tapPicture(editor, fragment);
        viewer.findViewById(R.id.pic_edit).performClick();
        AppDriver.settle();
        sizeDialog = (ThumbSettingDialog) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("picEdit");
        assertTrue(sizeDialog.getDialog().isShowing());
        sizeDialog.getDialog().findViewById(R.id.confirm).performClick();
        viewer.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, viewer.getVisibility());

        // Saved and opened again (main list, browser, its edit button), the picture is found where it was copied.
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        AppDriver.settle();
        // Tearing the editor down and resuming the main screen refreshes its note list.
        editorScreen.pause().stop().destroy();
        new Instrumentation().callActivityOnResume(main);
        AppDriver.settle();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.note_items);
        rows.getChildAt(0).findViewById(R.id.smContentView).performClick();
        Activity browser = SaveOpenNoteTest.start(main).get();
        browser.findViewById(R.id.edit).performClick();
        Activity again = SaveOpenNoteTest.start(browser).get();
        viewer = tapPicture(again, SaveOpenNoteTest.editorOf(again));
        // The viewer reports the source image width, the PNG's 60 px, whatever size the page
        // shows.
        assertEquals(60, shownWidth(viewer));

        // Closing the size dialog without moving the slider leaves the opened note unchanged.
        viewer.findViewById(R.id.pic_edit).performClick();
        AppDriver.settle();
        ((ThumbSettingDialog) ((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("picEdit")).getDialog().findViewById(R.id.confirm).performClick();
        AppDriver.settle();
        assertTrue(SaveOpenNoteTest.editorOf(again).modified);
    }

    @Test
    public void aPictureInANoteOfAnEmailFolderIsFound() throws Exception {
        // A note as an e-mail folder receives it: one space.
        File note = new File(StorageDirs.getEmailDir(), "me@example.com/20240101120000.bin");
        FileUtils.writeByteArrayToFile(note, new byte[] {0, 0, 0, 2, 'A', '3'});
        Activity main = AppDriver.launch();
        SaveOpenNoteTest.openFolder(main, 1, "me@example.com");
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.note_items);
        rows.getChildAt(0).findViewById(R.id.smContentView).performClick();
        Activity browser = SaveOpenNoteTest.start(main).get();
        browser.findViewById(R.id.edit).performClick();
        Activity editor = SaveOpenNoteTest.start(browser).get();

        // Inserting a picture also opens the size dialog, which is confirmed before tapping.
        insertPicture(editor);
        ((ThumbSettingDialog) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("picEdit")).getDialog().findViewById(R.id.confirm).performClick();
        View viewer = tapPicture(editor, SaveOpenNoteTest.editorOf(editor));
        // The copy is found again although the note lives under the e-mail folder.
        assertEquals(60, shownWidth(viewer));
    }

    /** Picks a 60x40 red PNG through the editor's picture button, as a picture app would hand it over. */
    private static File insertPicture(Activity editor) throws Exception {
        editor.findViewById(R.id.more).performClick();
        editor.findViewById(R.id.patchInsertPic).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        // The support library keeps fragment request codes in the low 16 bits, so the mask
        // recovers the editor's 101.
        assertEquals(101, chooser.requestCode & 0xffff);
        // The chooser wraps the GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File file = new File(editor.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // A solid red picture makes its pixels easy to tell from everything else on the page.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The reply carries a file Uri to the picked PNG.
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.settle();
        return file;
    }

    /** The width of the red picture on the editor's page, once it is drawn. */
    private static int redWidth() throws InterruptedException {
        int found = 0;
        // Settles up to 50 times until some row holds a red pixel; for each settle it keeps the
        // widest row's count of exactly red pixels.
        for (int i = 0; i < 50 && found == 0; i++) {
            AppDriver.settle();
            Bitmap page = PageSurface.page;
            for (int y = 0; y < page.getHeight(); y++) {
                int row = 0;
                for (int x = 0; x < page.getWidth(); x++) {
                    row += page.getPixel(x, y) == Color.RED ? 1 : 0;
                }
                found = Math.max(found, row);
            }
        }
        return found;
    }

    private static void drag(View view, int fromX, int toX) {
        // The three events are sent without idling the looper between them, with the pointer held
        // at the view's vertical middle.
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Taps the picture (the page's second word, after a narrow handwritten one) and gives the viewer it opens. */
    private static View tapPicture(Activity activity, EditorFragment fragment) {
        // Waits for the renderer to lay out lines, so the tap can be mapped to a word.
        for (int i = 0; i < 50 && fragment.editorSurface.renderer.lineStarts.isEmpty(); i++) {
            AppDriver.settle();
        }
        // 5 px past the first word's width lands on the picture, the second word; the tap is at y
        // 30.
        int x = fragment.editorSurface.getWords().get(0).getWidth() + 5;
        long t = SystemClock.uptimeMillis();
        fragment.writer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
        fragment.writer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 30, 0));
        // The clock moves 400 ms before settling, so tap handling the up event delayed can run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        AppDriver.settle();
        // The viewer is found by a tag set to the ImageWord class's simple name.
        View viewer = activity.getWindow().getDecorView().findViewWithTag(ImageWord.class.getSimpleName());
        assertNotNull(viewer);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        return viewer;
    }

    /** The width of the picture the full-screen view shows, once it has read the picture. */
    private static int shownWidth(View viewer) {
        SubsamplingScaleImageView image = viewer.findViewById(R.id.bigImageView);
        // getSWidth stays 0 until the image has been read, so this settles up to 20 times.
        for (int i = 0; i < 20 && image.getSWidth() == 0; i++) {
            AppDriver.settle();
        }
        return image.getSWidth();
    }
}
