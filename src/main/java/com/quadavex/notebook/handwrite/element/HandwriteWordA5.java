/*
 * Follows the same load, draw and save cycle as the A4 word, but the target height comes from a
 * stored scaleUnit instead of a caller argument. The record therefore carries one extra int
 * between the source size and the matrix. loadFromBytes fills the Picture that draw replays and
 * the stroke list that toBytes writes.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.handwrite.export.PathBuilder;
import com.quadavex.notebook.handwrite.io.FloatBuffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class HandwriteWordA5 extends BaseWord {

    private ElementType type = ElementType.HANDWRITEWORD_A5;
    /**
     * scaleUnit stays 1 until loadFromBytes reads it.
     */
    private int color, width, height, sourceWidth, sourceHeight, scaleUnit = 1;
    private float[] matrixValues;
    private Picture picture;
    private List<float[]> strokes;


    public HandwriteWordA5() {
    }

    @Override
    public ElementType getType() {
        return type;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPicture(picture);
    }

    /**
     * Reads colour, source width, source height and scaleUnit as ints, then nine matrix floats,
     * then length-prefixed strokes until fewer than four bytes remain or a length is invalid.
     */
    public void loadFromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        color = buffer.getInt();
        sourceWidth = buffer.getInt();
        sourceHeight = buffer.getInt();
        scaleUnit = buffer.getInt();
        byte[] matrixBytes = new byte[36];
        buffer.get(matrixBytes);
        matrixValues = FloatBuffers.toFloats(matrixBytes);
        // The scale is baseSize times scaleUnit over sourceHeight, so scaleUnit multiplies the
        // target height; the width uses the same factor to keep the aspect ratio.
        float scale = (AnotherWriter.baseSize * scaleUnit) / sourceHeight;
        this.width = Float.valueOf(sourceWidth * scale).intValue();
        this.height = Float.valueOf(sourceHeight * scale).intValue();
        Paint handwritePaint = new Paint();
        handwritePaint.setAntiAlias(true);
        handwritePaint.setStrokeWidth(AnotherWriter.defaultUnit);
        handwritePaint.setStyle(Paint.Style.STROKE);
        handwritePaint.setColor(color);
        handwritePaint.setStrokeCap(Paint.Cap.ROUND);
        handwritePaint.setStrokeJoin(Paint.Join.ROUND);
        picture = new Picture();
        Canvas canvas = picture.beginRecording(this.width, this.height);
        strokes = new ArrayList<>();
        Path mainPath = new Path();
        while (buffer.remaining() >= 4) {
            int v = buffer.getInt();
            // An implausibly large length is skipped instead of being allocated
            if (v > 50000000)
                continue;
            // After the size check, a negative length or one past the remaining bytes stops the
            // loop.
            if (v < 0 || v > buffer.remaining())
                break;
            byte[] piece = new byte[v];
            buffer.get(piece);
            float[] ds = FloatBuffers.toFloats(piece);
            Path path = PathBuilder.buildSmoothPath(ds);
            mainPath.addPath(path);
            strokes.add(ds);
        }
        Matrix matrix = new Matrix();
        matrix.setValues(matrixValues);
        // The stored matrix applies first and the scale after it. Scaling the path rather than the
        // canvas keeps the stroke width at defaultUnit.
        matrix.postScale(scale, scale);
        mainPath.transform(matrix);
        canvas.drawPath(mainPath, handwritePaint);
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
        // The 56 bytes are the byte count 4, colour, width, height and scaleUnit 16, and the
        // matrix 36. The byte count excludes the code and itself, so 40 bytes of strokes give 92.
        int length = code.length + 56 + byteBuffer.capacity();
        ByteBuffer result = ByteBuffer.allocate(length);
        result.put(code);
        result.putInt(length - code.length - 4);
        result.putInt(color);
        result.putInt(sourceWidth);
        result.putInt(sourceHeight);
        result.putInt(scaleUnit);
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
