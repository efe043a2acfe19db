/*
 * A fixed-size blank element, one third of baseSize wide and baseSize tall. Drawing fills its
 * bounds with transparent paint, so nothing shows. Serialization writes only the two-byte SPACE
 * code, which matches the code-only case in the factory's decoder.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quadavex.notebook.AnotherWriter;

import java.nio.ByteBuffer;

public final class SpaceElement extends BaseWord {
	private Float spaceWidth = AnotherWriter.baseSize / 3;
	private Float spaceHeight = AnotherWriter.baseSize;
	private RectF bounds = new RectF(0, 0,
			spaceWidth.floatValue(), spaceHeight.floatValue());
	private Paint paint = new Paint();

	{
		paint.setColor(Color.TRANSPARENT);
	}

	@Override
	public final ElementType getType() { return ElementType.SPACE; }

	@Override
	public final void draw(Canvas canvas) {
		canvas.drawRect(bounds, paint);
	}

	@Override
	public final ByteBuffer toBytes() {
		String code = ElementType.SPACE.code;
		ByteBuffer buffer = ByteBuffer.wrap(code.getBytes());
		buffer.clear();
		return buffer;
	}

	@Override
	public final int getWidth() { return spaceWidth.intValue(); }

	@Override
	public final int getHeight() { return spaceHeight.intValue(); }
}
