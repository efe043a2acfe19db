/*
 * Frees a bitmap's pixels, doing nothing for null or already recycled bitmaps.
 */
package com.quadavex.notebook.utils;

import android.graphics.Bitmap;

public final class BitmapUtils {

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
