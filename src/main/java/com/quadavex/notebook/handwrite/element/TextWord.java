/*
 * Wraps a string as an element that draws nothing and has zero size. It serializes as its type
 * code followed by the text bytes in the platform default charset.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class TextWord extends BaseWord {
    private String text;

    public TextWord(String text) {
        super();
        this.text = text;
    }


    @Override
    public ElementType getType() {
        return ElementType.TEXTWORD;
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public ByteBuffer toBytes() {
        // The type code, then the text bytes; the entry's length tells where the text ends.
        byte[] code = ElementType.TEXTWORD.code.getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(code.length + text.getBytes().length);
        buffer.put(code);
        buffer.put(text.getBytes());
        ((Buffer) buffer).flip();
        return buffer;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

}
