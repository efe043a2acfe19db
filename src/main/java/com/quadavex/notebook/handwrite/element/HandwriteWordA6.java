/*
 * Loads a handwritten word at its stored source size with no extra scaling and an optional stroke
 * width of its own. It records the word into a Picture for draw and writes the same record back
 * out. Its fields are public, so they can be read or set directly.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.text.SpannableString;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.handwrite.export.PathBuilder;
import com.quadavex.notebook.handwrite.io.FloatBuffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class HandwriteWordA6 extends BaseWord {

    private ElementType type = ElementType.HANDWRITEWORD_A6;
    /**
     * A strokeWidth of -1 means none was stored, and the default unit width is used.
     */
    public int color, width, height, sourceWidth, sourceHeight, strokeWidth = -1;
    public float[] matrixValues;
    public Picture picture;
    public List<float[]> strokes;
    public SpannableString text;


    public HandwriteWordA6() {
    }

    @Override
    public ElementType getType() {
        return type;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPicture(picture);
    }

    public void loadFromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        color = buffer.getInt();
        // Width and height are the source size; unlike the A4 and A5 loaders, nothing rescales it
        // here.
        width = sourceWidth = buffer.getInt();
        height = sourceHeight = buffer.getInt();
        // This int is read and discarded; toBytes writes 0 in its place, so the record layout
        // keeps the same shape.
        buffer.getInt();
        strokeWidth = buffer.getInt();
        byte[] matrixBytes = new byte[36];
        buffer.get(matrixBytes);
        matrixValues = FloatBuffers.toFloats(matrixBytes);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A stored 3 draws at 3 * unitScale, while -1 falls back to defaultUnit.
        paint.setStrokeWidth(strokeWidth == -1 ? AnotherWriter.defaultUnit : strokeWidth * AnotherWriter.unitScale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        picture = new Picture();
        Canvas canvas = picture.beginRecording(sourceWidth, sourceHeight);
        strokes = new ArrayList<>();
        Path path = new Path();
        while (buffer.remaining() >= 4) {
            int v = buffer.getInt();
            // Parsing stops at a negative length or one longer than what remains.
            if (v < 0 || v > buffer.remaining())
                break;
            byte[] piece = new byte[v];
            buffer.get(piece);
            float[] ds = FloatBuffers.toFloats(piece);
            Path cubicPath = PathBuilder.buildSmoothPath(ds);
            path.addPath(cubicPath);
            strokes.add(ds);
        }
        Matrix matrix = new Matrix();
        matrix.setValues(matrixValues);
        // Only the stored matrix transforms the merged path before it is drawn.
        path.transform(matrix);
        canvas.drawPath(path, paint);
        picture.endRecording();

    }

    @Override
    public ByteBuffer toBytes() {
        byte[] code = type.code.getBytes();
        int allLength = 0;
        for (float[] stroke : strokes) {
            allLength += stroke.length;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate((strokes.size() + allLength) * 4);
        for (float[] stroke : strokes) {
            ByteBuffer buffer = FloatBuffers.toByteBuffer(stroke);
            byteBuffer.putInt(buffer.capacity());
            byteBuffer.put(buffer);
        }
        ((Buffer) byteBuffer).flip();
        // The 60 bytes are the byte count 4, five ints 20, and the matrix 36; a 48-byte stroke
        // block gives a byte count of 104.
        int length = code.length + 60 + byteBuffer.capacity();
        ByteBuffer result = ByteBuffer.allocate(length);
        result.put(code);
        result.putInt(length - code.length - 4);
        result.putInt(color);
        result.putInt(sourceWidth);
        result.putInt(sourceHeight);
        result.putInt(0);
        result.putInt(strokeWidth);
        result.put(FloatBuffers.toByteBuffer(matrixValues));
        result.put(byteBuffer);
        ((Buffer) result).flip();
        return result;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
