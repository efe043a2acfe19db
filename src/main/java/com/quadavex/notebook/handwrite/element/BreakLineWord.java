/*
 * Builds a small filled arrow glyph that marks a line break. A fixed outline is drawn in local
 * units, fitted into a square a third of baseSize wide, flipped vertically, and filled light grey
 * on draw. It serializes to its type code alone.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quadavex.notebook.AnotherWriter;

import java.nio.ByteBuffer;

public final class BreakLineWord extends BaseWord {
    /**
     * Both sides are a third of baseSize; a baseSize of 30 would give a 10 by 10 box.
     */
    private Float scaledWidth = AnotherWriter.baseSize / 3.0f, scaledHeight = AnotherWriter.baseSize / 3.0f;
    private RectF bounds = new RectF(0, 0, scaledWidth, scaledHeight);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;

    public BreakLineWord() {
        fillPaint.setColor(Color.parseColor("#DEDEDE"));
        fillPaint.setStyle(Paint.Style.FILL);
        path = new Path();
        // Only the shape of these coordinates matters, because the matrix below refits the outline
        // to the box.
        path.moveTo(0.8f, 2);
        path.lineTo(2.3f, 0.5f);
        path.lineTo(2.3f, 1.5f);
        path.lineTo(3.5f, 1.5f);
        path.quadTo(4.5f, 1.5f, 4.5f, 2.5f);
        path.lineTo(4.5f, 4.0f);
        path.quadTo(3.75f, 4.5f, 3.5f, 4);
        path.lineTo(3.5f, 3.0f);
        path.quadTo(3.5f, 2.5f, 3, 2.5f);
        path.lineTo(2.3f, 2.5f);
        path.lineTo(2.3f, 3.5f);
        path.close();
        RectF pathBounds = new RectF();
        path.computeBounds(pathBounds, true);
        Matrix matrix = new Matrix();
        // CENTER scales the outline uniformly to fit the box and centres it; postScale(1, -1) then
        // mirrors it about y = 0, so the finished path sits at negative y.
        matrix.setRectToRect(pathBounds, bounds, Matrix.ScaleToFit.CENTER);
        matrix.postScale(1, -1);
        path.transform(matrix);
    }

    @Override
    public ElementType getType() {
        return ElementType.BREAKLINE;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, fillPaint);
    }

    @Override
    public ByteBuffer toBytes() {
        // No payload follows the code.
        byte[] code = ElementType.BREAKLINE.code.getBytes();
        return ByteBuffer.wrap(code);

    }

    @Override
    public int getWidth() {
        return scaledWidth.intValue();
    }

    @Override
    public int getHeight() {
        return scaledHeight.intValue();
    }
}
