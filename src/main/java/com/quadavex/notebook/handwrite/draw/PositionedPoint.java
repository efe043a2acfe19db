/*
 * Pairs a word index with a point; CanvasRenderer records row starts this way.
 */
package com.quadavex.notebook.handwrite.draw;

import android.graphics.PointF;

public final class PositionedPoint {
    public int index;
    public PointF point;

    public PositionedPoint(int i, PointF pointF) {
        index = i;
        point = pointF;
    }
}
