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
        // The text bytes are written with no type code or length prefix. This is a fresh wrap, so
        // flip makes the limit 0 and the returned buffer has no readable bytes.
        ByteBuffer buffer = ByteBuffer.wrap(text.getBytes());
        ((Buffer) buffer).flip();
        return buffer;
    }

    @Override
    public int getWidth() {
        // Text words take up no space in the layout and draw nothing.
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

}
