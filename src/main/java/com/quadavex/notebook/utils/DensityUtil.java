package com.quadavex.notebook.utils;

import android.content.Context;

public final class DensityUtil {
    /**
     * dp转px
     *
     * @param context
     * @param dpValue      dp
     * @return px
     */
    public static final float
    dpToPx(Context context, float dpValue) {

        // At density 2.0, 8dp gives 16px. The result is not rounded.
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }
}
