/*
 * Holds a touch point's coordinates and, when built from x and y, the wall-clock time it was made;
 * distanceTo returns the straight-line distance between two points.
 */
package com.quadavex.notebook.utils;

/**
 * A touch point with the time it was taken.
 */
public final class Point2D {
    public float x;
    public float y;
    public long time;

    public Point2D() {
    }

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
        this.time = System.currentTimeMillis();
    }

    public final float distanceTo(Point2D other) {
        float dx = other.x - x;
        float dy = other.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
