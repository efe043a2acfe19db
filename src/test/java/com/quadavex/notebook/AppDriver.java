package com.quadavex.notebook;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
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
        java.lang.reflect.Field helper = com.quadavex.notebook.db.NotebookDao.class.getDeclaredField("helper");
        helper.setAccessible(true);
        com.quadavex.notebook.db.DatabaseHelper open = (com.quadavex.notebook.db.DatabaseHelper) helper.get(null);
        if (open != null) {
            open.close();
        }
        helper.set(null, null);
        org.apache.commons.io.FileUtils.deleteDirectory(StorageDirs.getAppDir());
    }

    /** What a user's "allow" does for the storage permission. */
    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the manifest's launcher activity and lets its start-up work finish. */
    public static Activity launch() throws Exception {
        // Background tasks run one after another on the calling thread, so a test sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports a memory class of 0; a phone reports at least 32 MB.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
        // The launch's update check asks this machine, where nothing answers, unless a test set a server.
        android.content.SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (!settings.contains("update_server")) {
            settings.edit().putString("update_server", "http://localhost:9/aw_version.php").commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper, giving worker threads a moment between rounds, until it stays idle. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
