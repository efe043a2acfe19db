package com.quadavex.notebook.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

/**
 * Image span that can place its drawable with its own font metrics instead of those of the
 * surrounding line.
 */
public class MetricsImageSpan extends ImageSpan {

    private static final String TAG = MetricsImageSpan.class.getSimpleName();


    private Paint.FontMetricsInt fontMetrics;

    public MetricsImageSpan(Drawable drawable, Paint.FontMetricsInt fontMetrics) {
        super(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        this.fontMetrics = fontMetrics;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The caller's metrics receive the image size, so the line makes room for it; the span's
        // own metrics are left as given and only shift the image in draw.
        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(
                canvas,
                text,
                start,
                end,
                x,
                top,
                y,
                (this.fontMetrics != null) ? bottom - fontMetrics.bottom : bottom,
                paint);
    }

}
