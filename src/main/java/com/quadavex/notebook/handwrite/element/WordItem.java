/*
 * Contract for page elements: type, context attach, drawing, serialization to bytes, and reported
 * width and height.
 */
package com.quadavex.notebook.handwrite.element;

import android.content.Context;
import android.graphics.Canvas;

import java.nio.ByteBuffer;

public interface WordItem {

    ElementType getType();

    void attach(Context context);

    void draw(Canvas canvas);

    ByteBuffer toBytes();

    int getWidth();

    int getHeight();

}
