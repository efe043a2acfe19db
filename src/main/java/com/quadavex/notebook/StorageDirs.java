/*
 * Builds fixed paths under the external storage root once, when the class loads, and hands them
 * out through getters. Each getter creates its directory on demand if it is missing and then
 * returns it. The preview directory sits under the app cache instead. buildFile and joinPaths
 * chain path segments into a File.
 */
package com.quadavex.notebook;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StorageDirs {

    private static final String externalRoot;
    private static File appDir;
    private static File dataDir;
    private static File exportDir;
    private static File emailDir;
    private static File logDir;

    static {
        externalRoot = Environment.getExternalStorageDirectory().getPath();
        appDir = joinPaths(externalRoot, "AnotherWriter");
        dataDir = joinPaths(externalRoot, "AnotherWriter", "data");
        exportDir = joinPaths(externalRoot, "AnotherWriter", "export");
        emailDir = joinPaths(externalRoot, "AnotherWriter", "email");
        logDir = joinPaths(externalRoot, "AnotherWriter", "log");
    }

    /**
     * Checks and creates the directory on every call, so a directory deleted while the app runs
     * comes back on the next call.
     */
    public static File getAppDir() {
        if (!appDir.isDirectory()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    public static File getPreviewDir(Context context) {
        File previewDir = new File(context.getCacheDir(), "preview");
        if (!previewDir.isDirectory()) {
            // mkdir creates only the last level, which depends on the cache directory already
            // existing.
            previewDir.mkdir();
        }
        return previewDir;
    }

    /**
     * Appends each segment under base, so no segments returns base itself; buildFile(dir, "a",
     * "b") gives dir/a/b.
     */
    public static File buildFile(File base, String... paths) {
        File file = base;
        for (String path : paths) {
            file = new File(file, path);
        }
        return file;
    }

    /**
     * The first segment becomes the root; with no arguments the result is null.
     */
    public static File joinPaths(String... paths) {
        File file = null;
        for (String path : paths) {
            file = (file == null ? new File(path) : new File(file, path));
        }
        return file;
    }

    public static File getDataDir() {
        if (!dataDir.isDirectory()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    public static File getExportDir() {
        if (!exportDir.isDirectory()) {
            exportDir.mkdirs();
        }
        return exportDir;
    }

    public static File getEmailDir() {
        if (!emailDir.isDirectory()) {
            emailDir.mkdirs();
        }
        return emailDir;
    }

}
