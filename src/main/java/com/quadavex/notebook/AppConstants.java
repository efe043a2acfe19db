/*
 * Holds app-wide constants: the byte tags "EWF" and "SWF", two grey colours, and the default
 * locale.
 */
package com.quadavex.notebook;

import android.graphics.Color;

import java.util.Locale;

public final class AppConstants {

    public static final byte[] ewfTag = "EWF".getBytes();
    public static final byte[] swfTag = "SWF".getBytes();
    /**
     * Read once when the class loads, so a later change to the default locale does not reach it.
     */
    public static final Locale locale = Locale.getDefault();

    public static final int hintColor = Color.parseColor("#aaaaaa");
    public static final int lightColor = Color.parseColor("#EEEEEE");

}
