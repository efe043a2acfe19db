package com.quadavex.notebook;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app as its launcher would, and reads what it shows. */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts a test as a first install: the database helper and the storage folders sit in statics
     * that outlive a test (the classes are reused), so the helper is closed and the app folder emptied.
     */
    public static void freshStorage() throws Exception {
        // NotebookDao keeps its helper in a private static; closing it first releases the database
        // before its folder is deleted.
        java.lang.reflect.Field helper = com.quadavex.notebook.db.NotebookDao.class.getDeclaredField("helper");
        helper.setAccessible(true);
        com.quadavex.notebook.db.DatabaseHelper open = (com.quadavex.notebook.db.DatabaseHelper) helper.get(null);
        if (open != null) {
            open.close();
        }
        helper.set(null, null);
        // Deleted only after the helper is closed, so no open database still points into the
        // folder.
        org.apache.commons.io.FileUtils.deleteDirectory(StorageDirs.getAppDir());
    }

    /** What a user's "allow" does for the storage permission. */
    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the manifest's launcher activity and lets its start-up work finish. */
    public static Activity launch() throws Exception {
        // View animations play as a device plays them, frame by frame as drawn (see settle).
        ShadowView.setUseRealViewAnimations(true);
        // Background tasks run one after another on the calling thread, so a test sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders it serves in a static, read by the first test; each test has its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        // Robolectric reports a memory class of 0; a phone reports at least 32 MB.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
        // The launch's update check asks this machine, where nothing answers, unless a test set a server.
        android.content.SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (!settings.contains("update_server")) {
            // Port 9 is the discard port. commit writes the value before the launch reads it.
            settings.edit().putString("update_server", "http://localhost:9/aw_version.php").commit();
        }
        // The same intent a launcher sends, with no extras.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper, giving worker threads a moment between rounds, until it stays idle, then plays
     * about 0.6 s of frames. Robolectric lays windows out but never draws them, and the support library's
     * animations (drawer slide, pull-to-refresh spinner) advance only when drawn: each frame draws every
     * window, at the frame's time, as a device does.
     */
    public static void settle() {
        // Set again so a settle that follows no launch still plays animations.
        ShadowView.setUseRealViewAnimations(true);
        // A worker thread may post to the main looper just after an idle round; the 20 ms pause
        // gives it that time.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            pause(20);
        }
        // 40 frames of 16 ms each come to 640 ms, the 0.6 s above.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                draw(window);
            }
            pause(5);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // sleep clears the interrupt flag, so it is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static void draw(View window) {
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        // A detached window has no attach info, and createBitmap rejects a zero width or height.
        if (attachInfo == null || window.getWidth() == 0 || window.getHeight() == 0) {
            return;
        }
        // Animations take their time from the drawing time, so it is set to now for each frame to
        // advance.
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The title a support library AlertDialog shows. */
    public static String title(Dialog dialog) {
        // The support AlertDialog uses its own title id, not the platform's.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The message a support library AlertDialog shows. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws root into a PNG file. */
    public static void screenshot(View root, File file) throws Exception {
        // A view not yet laid out is 0 wide or high; createBitmap needs at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screenshots on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
