/*
 * Small helpers that format a compact timestamp string, dismiss a dialog fragment and read a
 * colour from the theme.
 */
package com.quadavex.notebook.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;

public final class CommonUtil {

    /**
     * Drops the first two characters and reads the next ten as year, month, day, hour and minute,
     * so "12345678901234" gives "34年56月78日 90:12". A null string, or one shorter than 12
     * characters, fails inside the try and is returned unchanged.
     */
    public static final String formatTimestamp(String timestamp) {
        try {
            String result = timestamp.substring(2, 4) + "年" + timestamp.substring(4, 6) + "月" + timestamp.substring(6, 8) + "日 " + timestamp.substring(8, 10) + ":" + timestamp.substring(10, 12);
            return result;
        } catch (Exception e) {
            return timestamp;
        }
    }

    public static void dismissIfShowing(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            // Allowing state loss avoids the exception a plain dismiss throws after the host has
            // saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }

    /** The theme's secondary text colour. */
    public static int getSecondaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // Gray is returned when the theme does not resolve the attribute, and the array is
        // recycled once read.
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        return color;
    }
}
