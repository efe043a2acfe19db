// Stand-in for a RecyclerView divider library's decoration (descriptive name; the real library is
// unknown): a thin grey line under every row but the adapter's last, drawn across the row.
package com.github.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final float height;

    DividerDecoration(Context context) {
        paint.setColor(0x1F000000);
        height = Math.max(1, context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(row);
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
                continue;
            }
            float bottom = row.getBottom() + row.getTranslationY();
            canvas.drawRect(row.getLeft(), bottom - height, row.getRight(), bottom, paint);
        }
    }
}
