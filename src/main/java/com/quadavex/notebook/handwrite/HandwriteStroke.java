/*
 * Holds a gesture and its bounding rectangles together with plain order, selection, scale and
 * index state, each read and written through its own accessor with no checks.
 */
package com.quadavex.notebook.handwrite;

import android.gesture.Gesture;
import android.graphics.RectF;

import java.util.List;

public final class HandwriteStroke {
    public Gesture gesture;
    public List<RectF> bounds;
    protected int order;
    protected boolean selected = false;
    /**
     * Defaults to 1, meaning unscaled.
     */
    protected float scale = 1f;
    /**
     * Stays -1 until setIndex is called.
     */
    protected int index = -1;

    public final int getIndex() {
        return this.index;
    }

    public final void setScale(float scaleFactor) {
        this.scale = scaleFactor;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public final float getScale() {
        return this.scale;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final int getOrder() {
        return this.order;
    }
}
