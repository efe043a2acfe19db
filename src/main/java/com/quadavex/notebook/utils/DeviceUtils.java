package com.quadavex.notebook.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.quadavex.notebook.AnotherWriter;

/**
 * Checks of the system level and the device, under the names the callers use.
 */
public final class DeviceUtils {

    /** AsyncTask.executeOnExecutor exists from API 11. */
    public static boolean canExecuteOnExecutor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Same API 11 test as canExecuteOnExecutor, under the name this caller uses.
     */
    public static boolean supportsExecutor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Same API 11 test, under the name this caller uses.
     */
    public static boolean supportsParallelTasks() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Looper.quitSafely exists from API 18. */
    public static boolean supportsQuitSafely() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** View.setLayerType exists from API 11. */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Hardware layers draw pictures (Canvas.drawPicture) from API 23. */
    public static boolean supportsHardwareDrawing() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Reads AnotherWriter.appContext, so that context must be set before the first call.
     */
    public static boolean isLowMemory() {
        ActivityManager am = (ActivityManager) AnotherWriter.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am.isLowRamDevice();
    }
}
