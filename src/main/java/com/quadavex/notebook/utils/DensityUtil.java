package com.quadavex.notebook.utils;

import android.content.Context;

public final class DensityUtil {
    /**
     * dp转px
     *
     * @param mContext
     * @param dpValue      dp
     * @return px
     */
    public static final float
    dpToPx(Context mContext, float dpValue) {

        final float scale = mContext.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }
}
