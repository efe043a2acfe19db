/*
 * Holds the drawing settings shared by handwriting renderers: color, layout mode and priority. It
 * also fixes the render signature, which turns one stroke into word items, and lets callers stop
 * the worker through its handler.
 */
package com.quadavex.notebook.handwrite.render;

import com.quadavex.notebook.handwrite.HandwriteStroke;
import com.quadavex.notebook.handwrite.element.WordItem;

import java.util.List;

public abstract class BaseRenderer extends RenderThread<HandwriteStroke> {

	public static final class Mode {
		public static final int FIT = 1;
		public static final int FILL = FIT + 1;
		public static final int STRETCH = FILL + 1;
		private static final int[] VALUES = { FIT, FILL, STRETCH };

		/**
		 * Returns a copy, so a caller that edits the array leaves the FIT, FILL, STRETCH table (1,
		 * 2, 3) unchanged.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		protected Mode() {
		}
	}

	/**
	 * GestureRenderer passes this to Color.parseColor on every render, so it must stay a parseable
	 * color string.
	 */
	protected String color = "#000000";
	protected int mode = Mode.FIT;
	protected Priority priority;
	protected int quality = 2;

	public final void setColor(String color) {
		this.color = color;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public final void setPriority(Priority priority) {
		this.priority = priority;
	}

	@Override
	protected abstract List<WordItem> render(HandwriteStroke source);

	/** Ends the render thread after the messages already queued (message 102). */
	public final void release() {
		getHandler().sendEmptyMessage(102);
	}
}
