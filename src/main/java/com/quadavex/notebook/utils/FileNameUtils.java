package com.quadavex.notebook.utils;

import android.util.Patterns;

public final class FileNameUtils {

    /** A name without path separators, characters file systems reject, or control characters. */
    public static boolean isValidFileName(String name) {
        // The + needs at least one character, so null and the empty name are rejected, and "." and
        // ".." are refused as directory names.
        return name != null && name.matches("[^\\\\/:*?\"<>|\\p{Cntrl}]+") && !name.equals(".") && !name.equals("..");
    }

    /**
     * Null gives false instead of reaching the matcher.
     */
    public static boolean isValidEmail(String name) {
        return name != null && Patterns.EMAIL_ADDRESS.matcher(name).matches();
    }
}
