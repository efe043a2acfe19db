// Stand-in for the support library's DrawerArrowDrawable (the drawer toggle's indicator): three bars
// that turn into a back arrow as the progress setProgress(float) goes from 0 to 1.
package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawerArrowDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float progress;

    public DrawerArrowDrawable(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the progress: 0 bars, 1 arrow. */
    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float unit = Math.min(bounds.width(), bounds.height()) / 24F;
        float p = progress;
        canvas.save();
        canvas.translate(bounds.left + (bounds.width() - 24 * unit) / 2, bounds.top + (bounds.height() - 24 * unit) / 2);
        canvas.scale(unit, unit);
        paint.setStrokeWidth(2);
        // Middle bar: the arrow's shaft.
        canvas.drawLine(3 + p, 12, 21 - p, 12, paint);
        // Top and bottom bars: from the ends of the shaft to the arrow's head.
        canvas.drawLine(3 + p, 6 + 6 * p, 21 - 10 * p, 6 - 2 * p, paint);
        canvas.drawLine(3 + p, 18 - 6 * p, 21 - 10 * p, 18 + 2 * p, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
