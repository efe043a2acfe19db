// Stand-in for a RecyclerView divider library's decoration (descriptive name; the real library is
// unknown): a thin grey line under every row but the last.
package com.github.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final float height;

    DividerDecoration(Context context) {
        paint.setColor(0x1F000000);
        height = Math.max(1, context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        ViewGroup rows = (ViewGroup) parent.getChildAt(0);
        for (int i = 0; i < rows.getChildCount() - 1; i++) {
            View row = rows.getChildAt(i);
            float bottom = rows.getTop() + row.getBottom();
            canvas.drawRect(rows.getLeft() + row.getLeft(), bottom - height,
                    rows.getLeft() + row.getRight(), bottom, paint);
        }
    }
}
