/*
 * Rebuilds a handwritten word from bytes and can write it back out. loadFromBytes reads a colour,
 * the source size and a nine-float matrix, then turns each length-prefixed stroke into a smooth
 * path and merges the paths. It applies the matrix and then a uniform scale, and records the
 * result into a Picture that draw replays. toBytes writes the same fields back behind the type
 * code and a byte count, keeping the source size rather than the scaled size.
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

public final class HandwriteWordA4 extends BaseWord {

    private ElementType type = ElementType.HANDWRITEWORD_A4;
    private int color, width, height, sourceWidth, sourceHeight;
    private float[] matrixValues;
    private Picture picture;
    private List<float[]> strokes;


    public HandwriteWordA4() {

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
     * The bytes must start at the colour int; the type code and byte count that toBytes puts in
     * front are not read here.
     */
    public void loadFromBytes(byte[] bytes, float scaleWidth) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        color = buffer.getInt();
        sourceWidth = buffer.getInt();
        sourceHeight = buffer.getInt();
        // These 36 bytes are the nine floats that Matrix.setValues takes.
        byte[] matrixBytes = new byte[36];
        buffer.get(matrixBytes);
        matrixValues = FloatBuffers.toFloats(matrixBytes);
        // The scale makes the drawn height equal scaleWidth: scaleWidth 60 with a 200 by 100
        // source gives scale 0.6, width 120 and height 60. A zero or negative scaleWidth keeps the
        // source size.
        float scale = scaleWidth > 0 ? scaleWidth / sourceHeight : 1f;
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
            // A negative length, or one longer than the bytes left, ends parsing and drops the
            // rest.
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
        // postScale acts after the stored matrix. Because the path is scaled and not the canvas,
        // the line width stays defaultUnit at any scale.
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
        // The 52 bytes are the byte count 4, colour, width and height 12, and the matrix 36. The
        // byte count excludes the code and itself, so a 48-byte stroke block gives 96.
        int length = code.length + 52 + byteBuffer.capacity();
        ByteBuffer result = ByteBuffer.allocate(length);
        result.put(code);
        result.putInt(length - code.length - 4);
        result.putInt(color);
        result.putInt(sourceWidth);
        result.putInt(sourceHeight);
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
