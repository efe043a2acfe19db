/*
 * Walks the words once, wrapping them into lines by width and stacking line heights down from the
 * padding; each time the stack nears the container height it records a break index and starts
 * again from the padding.
 */
package com.quadavex.notebook.handwrite.element;

import com.quadavex.notebook.AnotherWriter;

import java.util.ArrayList;
import java.util.List;

public final class LineBreaker {
	/**
	 * Compute line breaks
	 */
	public static final WordRange breakLines(List<WordItem> words, float containerWidth, float containerHeight, float spacing, boolean isRender) {
		List<Integer> lineBreaks = new ArrayList<Integer>();
		float minBound = AnotherWriter.padding;
		float currentLineWidth = 0;
		float currentLineHeight = spacing;

		int count = words.size();
		lineBreaks.clear();
		lineBreaks.add(0);	//add zero at starter
		for (int i = 0; i < count; i++) {
			WordItem word = words.get(i);

			if (ElementType.PIC_WORD == word.getType()) {
				((ImageWord) word).setFitWidth(isRender);
			}

			// A word opens a new line when it is a break-line word or when its width, capped at
			// containerWidth, would reach that width: with containerWidth 100 and 80 already used,
			// a 30-wide word wraps.
			if (ElementType.BREAKLINE == word.getType()//line breaks
					|| currentLineWidth // or enough to break
						+ Math.min(word.getWidth(), containerWidth)
							>= containerWidth) {
				minBound += currentLineHeight;
				currentLineHeight = Math.max(spacing, word.getHeight());
				currentLineWidth = 0;
				// The check keeps three quarters of a spacing free at the bottom; a break-line
				// word records its own index, a wrapped word the index before it.
				if (3 * spacing / 4 + minBound >= containerHeight) {
					//exceed line-bottom
					if (ElementType.BREAKLINE == word.getType())
						lineBreaks.add(i);
					else
						lineBreaks.add(i - 1);
					minBound = AnotherWriter.padding;
				}
			} else {
				currentLineHeight = Math.max(currentLineHeight, word.getHeight());
			}

			currentLineWidth += Math.min(word.getWidth(), containerWidth);
		}

		WordRange space = new WordRange();
		space.lineEnd = words.size();
		space.lineStart = lineBreaks.size() > 0 ? lineBreaks.size() : 1;
		space.indices = lineBreaks;
		return space;
	}
}
