/*
 * A line segment given by its start and end points; both stay null after the no-argument
 * constructor.
 */
package com.quadavex.notebook.utils;

/**
 * 由两个点构成的线段
 */
public final class PointPair {
    public Point2D start;
    public Point2D end;

    public PointPair() {
    }

    public PointPair(Point2D start, Point2D end) {
        this.start = start;
        this.end = end;
    }
}
