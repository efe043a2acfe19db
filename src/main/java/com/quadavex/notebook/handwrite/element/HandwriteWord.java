/*
 * Holds one handwritten word as a prerecorded Picture plus its raw strokes, draws the Picture, and
 * serializes the strokes with a page id and an offset.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.SpannableString;

import com.quadavex.notebook.handwrite.io.FloatBuffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public final class HandwriteWord extends BaseWord {
    private ElementType type = ElementType.HANDWRITEWORD;
    private int pageId;
    int width, height;
    int offsetX, offsetY;
    Picture picture;
    List<float[]> strokes;
    SpannableString text;

    public HandwriteWord(int pageId) {
        this.pageId = pageId;
    }

    @Override
    public ElementType getType() {
        return type;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPicture(picture);
    }

    @Override
    public ByteBuffer toBytes() {
        byte[] code = type.code.getBytes();
        int allLength = 0;
        for (float[] stroke : strokes) {
            allLength += stroke.length;
        }
        // Reserves one 4-byte slot per stroke for its length prefix plus 4 bytes per float, so
        // strokes of 6 and 4 floats give (2 + 10) * 4 = 48 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate((strokes.size() + allLength) * 4);
        for (float[] stroke : strokes) {
            ByteBuffer buffer = FloatBuffers.toByteBuffer(stroke);
            byteBuffer.putInt(buffer.capacity());
            byteBuffer.put(buffer);
        }
        ((Buffer) byteBuffer).flip();
        // The 12 bytes hold pageId, offsetX and offsetY; the stroke block follows them and was
        // flipped above so it is copied from its start.
        ByteBuffer result = ByteBuffer.allocate(code.length + 12 + byteBuffer.capacity());
        result.put(code);
        result.putInt(pageId);
        result.putInt(offsetX);
        result.putInt(offsetY);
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
