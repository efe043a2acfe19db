/*
 * Turns a flat x,y array into a smoothed Path in which each accepted point adds a quadratic curve,
 * with the previous point as control and the midpoint as end.
 */
package com.quadavex.notebook.handwrite.export;

import android.graphics.Path;

/**
 * 关于Path对象构建
 */
public final class PathBuilder {

    /**
     * points must hold x,y pairs; a point within 3 units of the last kept point on both axes adds
     * nothing.
     */
    public static Path buildSmoothPath(float[] points) {
        if (points == null || points.length == 0)
            throw new IllegalArgumentException("Array Points must not be empty!");
        Path path = null;
        float lastX = 0, lastY = 0;
        float lx, ly;
        int length=points.length;
        for (int position = 0; position < length; position += 2) {
            float currentX = points[position];
            float currentY = points[position + 1];
            if (path == null) {
                path = new Path();
                path.moveTo(currentX, currentY);
            } else {
                // Calculate midpoints
                float midX = currentX;
                float midY = currentY;
                lx = Math.abs(currentX - lastX);
                ly = Math.abs(currentY - lastY);
                if(lx >= 3 || ly >= 3) {
                    // From (0,0) to (10,4), this curves with control (0,0) and ends at (5,2).
                    midX = (currentX + lastX) / 2;
                    midY = (currentY + lastY) / 2;
                    path.quadTo(lastX, lastY, midX, midY);
                } else {
                    // too close to the last point, keep the last point
                    currentX = lastX;
                    currentY = lastY;
                }
            }
            // Update last point
            lastX = currentX;
            lastY = currentY;
        }
        if (length > 1)
            path.setLastPoint(points[length-2], points[length-1]);
        return path;
    }
}
