/*
 * Holds the four points of a cubic Bézier curve and estimates its length by sampling.
 * approximateLength evaluates the curve at t = 0, 0.1, …, 1 and sums the 10 straight chords
 * between those samples. Because chords cut across curved parts, the result is at most the true
 * arc length.
 */
package com.quadavex.notebook.utils;

/**
 * 三阶贝塞尔曲线的描述类
 */
public final class BezierCurve {

    public BezierCurve() {
    }

    public BezierCurve(Point2D start, Point2D control1, Point2D control2, Point2D end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }

    public Point2D start;
    public Point2D control1;
    public Point2D control2;
    public Point2D end;

    /**
     * Evaluates one coordinate of the curve at t in Bernstein form; t = 0 gives start and t = 1
     * gives end.
     */
    private static double cubicBezier(float t, float start, float control1, float control2,
                                      float end) {
        return start * (1.0 - t) * (1.0 - t) * (1.0 - t) + 3.0 * control1 * (1.0 - t)
                * (1.0 - t) * t + 3.0 * control2 * (1.0 - t) * t * t + end * t * t * t;
    }

    public final float approximateLength() {
        double prevX = 0;
        double prevY = 0;

        float length = 0f;
        // With start (0,0), controls (10,0) and (20,0), and end (30,0), the samples are evenly
        // spaced and the sum is exactly 30.
        for (int i = 0; i <= 10; i++) {
            float t = i / 10f;
            double x = cubicBezier(t, start.x, control1.x, control2.x, end.x);
            double y = cubicBezier(t, start.y, control1.y, control2.y, end.y);
            if (i > 0) {
                double dx = x - prevX, dy = y - prevY;
                length = (float) (Math.sqrt(dx * dx + dy * dy) + length);
            }
            prevX = x;
            prevY = y;
        }

        return length;
    }

}
