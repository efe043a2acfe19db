package com.quadavex.notebook.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BezierCurveTest {

    /** A curve along a straight line measures the line's length, however unevenly its points are spread. */
    @Test
    public void aStraightCurveMeasuresItsChord() {
        Point2D start = new Point2D(0, 0);
        BezierCurve curve = new BezierCurve(start, start, start, new Point2D(30, 40));
        assertEquals(50f, curve.approximateLength(), 1e-3f);
    }
}
