/*
 * Turns one captured handwriting stroke into drawable word items. render clips the gesture to each
 * rectangle from the source and, when splitting is on, cuts each rectangle where horizontal gaps
 * between strokes exceed a threshold. It hands every piece to renderGesture. renderGesture fits
 * the piece into a target box derived from the thread's width and height, then records the
 * transformed path into a Picture sized to the ink plus padding. It stores the points, picture and
 * transform in a HandwriteWordA6. The static paint and matrix are reset before each use.
 */
package com.quadavex.notebook.handwrite.render;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.handwrite.HandwriteStroke;
import com.quadavex.notebook.handwrite.element.HandwriteWordA6;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.export.HandwriteFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GestureRenderer extends BaseRenderer {

	private static final String TAG = GestureRenderer.class.getSimpleName();
	/**
	 * All three limits scale with AnotherWriter.unitScale: minLength drops tiny lone strokes,
	 * padding widens each picture, and gapThreshold is the horizontal gap that splits a word.
	 */
	private static float minLength = AnotherWriter.unitScale * 5F;
	private static float padding = AnotherWriter.unitScale * 5F;
	private static float gapThreshold = AnotherWriter.unitScale * 10F;

	/**
	 * These are static, so every GestureRenderer instance and every render call reuses the same
	 * Paint and Matrix.
	 */
	private static final Paint paint = new Paint();
	private static final Matrix matrix = new Matrix();

	/**
	 * Builds one word from a clipped gesture. A strokeWidth of -1 selects
	 * AnotherWriter.defaultUnit; any other value is multiplied by unitScale.
	 */
	private WordItem renderGesture(RectF bounds, Gesture gesture, int order, float scale, int strokeWidth) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor(color));
		paint.setStrokeWidth(strokeWidth == -1 ? AnotherWriter.defaultUnit : strokeWidth * AnotherWriter.unitScale);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		/* fix height if order-selected */
		float height = this.height;
		// A selected order above 1 replaces the thread's height with baseSize times the order;
		// order 1 keeps this.height.
		if (order > 1) {
			height = AnotherWriter.baseSize * order;
		}
		// Width keeps the thread's aspect ratio, so after setHeight it is 0 and only the height
		// constrains the fit.
		float width = this.width / this.height * height;
		Float x = bounds.width(), y = bounds.height();
		Float h = height, w = width;
		// Fits the bounds into w by h while keeping the aspect ratio. For example, bounds 100x50
		// with w 0 and h 40 give x = 40/50*100 = 80 and y = 40. When both w and h are set, the
		// side that overflows more decides; when both are 0, the bounds size is kept.
		if (w == 0 && h > 0) {
			x = h / y * x;
			y = h;
		} else if (w > 0 && h == 0) {
			y = w / x * y;
			x = w;
		} else if (w > 0 && h > 0) {
			if (x / w > y / h) {
				y = w / x * y;
				x = w;
			} else {
				x = h / y * x;
				y = h;
			}
		}

		/* fall back to a square target for anomalous sizes */
		float side = Math.max(w, h);
		// Rejects sizes above five times the larger target side or below half of it. For example,
		// bounds 300x10 with h 40 fit to 1200x40, and since 1200 > 200 the target becomes a 40x40
		// square.
		if (x > 5 * side || y > 5 * side || (x < side / 2 || y < side / 2)) {
			x = y = side;
		}

		RectF target = new RectF(0, 0, x, y);

		matrix.reset();
		matrix.preTranslate(-bounds.left, -bounds.top);
		// CENTER maps bounds into the target uniformly and centered. Scaling about the origin and
		// then moving down by target.bottom*(1-scale) keeps shrunken ink on the target's bottom
		// edge; for example, height 40 with scale 0.5 shifts it down by 20.
		matrix.setRectToRect(bounds, target, Matrix.ScaleToFit.CENTER);
		matrix.postScale(scale, scale);
		matrix.postTranslate(0, target.bottom * (1 - scale));

		Path path = gesture.toPath();
		path.transform(matrix);

		RectF pathBounds = new RectF();
		path.computeBounds(pathBounds, false);

		/* draw to and store in a Picture */
		int pictureWidth = (int) (pathBounds.width() + padding);
		int pictureHeight = (int) target.height();

		/* shift the path so it starts after half the padding */
		matrix.reset();
		// Moves the ink's left edge to padding/2, leaving half the padding on each side.
		matrix.setTranslate(-pathBounds.left + padding / 2, 0);
		path.transform(matrix);

		// Rebuilds the same transform with the shift appended, so matrixValues maps gesture
		// coordinates directly to picture coordinates.
		matrix.reset();
		matrix.preTranslate(-bounds.left, -bounds.top);
		matrix.setRectToRect(bounds, target, Matrix.ScaleToFit.CENTER);
		matrix.postScale(scale, scale);
		matrix.postTranslate(0, target.bottom * (1 - scale));
		matrix.postTranslate(-pathBounds.left + padding / 2, 0);

		float[] values = new float[9];
		matrix.getValues(values);

		final Picture picture = new Picture();
		picture.beginRecording(pictureWidth, pictureHeight).drawPath(path, paint);
		picture.endRecording();

		// The stored strokes come from the gesture, not from the transformed path, so they stay in
		// input coordinates.
		final List<float[]> points = extractPoints(gesture);
		HandwriteWordA6 word = new HandwriteWordA6();
		word.strokes = points;
		word.picture = picture;
		word.width = pictureWidth;
		word.height = pictureHeight;
		word.matrixValues = values;
		word.sourceWidth = pictureWidth;
		word.sourceHeight = pictureHeight;
		word.strokeWidth = strokeWidth;
		word.color = paint.getColor();

		// The text span is built only when priority is NORMAL or higher; at FATEST the word
		// carries no text.
		if (priority.value >= Priority.NORMAL.value) {
			final PictureDrawable pictureDrawable = new PictureDrawable(picture);
			pictureDrawable.setBounds(0, 0, pictureWidth, pictureHeight);
			word.text = HandwriteFiles.createSpan(mode, pictureDrawable, fontMetrics);
		}
		return word;
	}

	/**
	 * Keeps each x,y pair that RectF.contains accepts, which excludes the right and bottom edges.
	 * Timestamps are the current nanoTime, not the captured ones.
	 */
	private static ArrayList<GesturePoint> filterPoints(RectF bounds, float[] points) {
		ArrayList<GesturePoint> list = new ArrayList<GesturePoint>();
		for (int i = 0; i < points.length; i += 2) {
			final float x = points[i];
			final float y = points[i + 1];
			if (bounds.contains(x, y)) {
				list.add(new GesturePoint(x, y, System.nanoTime()));
			}
		}
		return list;
	}

	/**
	 * Holds the horizontal extent of strokes; the constructor orders the ends so that start <=
	 * end.
	 */
	private final class Span {

		float start;
		float end;

		public Span(float start, float end) {
			this.start = Math.min(start, end);
			this.end = Math.max(start, end);
		}

	}

	/**
	 * merge strokes into spans
	 */
	private List<Span> mergeSpans(Gesture gesture) {
		ArrayList<GestureStroke> strokes = gesture.getStrokes();
		List<Span> spans = new ArrayList<Span>();
		for (GestureStroke stroke : strokes) {
			RectF bounds = stroke.boundingBox;
			Span span = new Span(bounds.left, bounds.right);

			// A stroke's span is widened into every existing span it overlaps or touches; if it
			// meets none, it is added as a new span.
			boolean merged = false;
			for (Span other : spans) {
				if (span.start >= other.start && span.start <= other.end || span.end >= other.start && span.end <= other.end
						|| other.start >= span.start && other.start <= span.end || other.end >= span.start && other.end <= span.end) {
					other.start = Math.min(other.start, span.start);
					other.end = Math.max(other.end, span.end);
					merged = true;
				}
			}
			if (!merged) {
				spans.add(span);
			}
		}

		// Sorting by start lets splitByGaps compare each span only with the one before it.
		Collections.sort(spans, new Comparator<Span>() {

			@Override
			public int compare(Span l, Span r) {
				if (l.start < r.start) {
					return -1;
				} else if (l.start > r.start) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		return spans;
	}

	/**
	 * split bounds if spans has gap size larger than threshold.
	 */
	private List<RectF> splitByGaps(RectF bounds, Gesture gesture) {
		List<RectF> list = new ArrayList<RectF>();

		final List<Span> spans = mergeSpans(gesture);

		// Each cut ends gapThreshold/2 past the left span's end, and the next rectangle starts
		// there. For example, with a threshold of 10, spans [0,20] and [40,60] in bounds 0..60
		// give the rectangles [0,25] and [25,60].
		float start = bounds.left;
		Float right = null;
		Span last = null;

		for (Span span : spans) {
			if (last != null && span.start - last.end > gapThreshold) {
				right = last.end + gapThreshold / 2;
				RectF rect = new RectF(start, bounds.top, right, bounds.bottom);

				list.add(rect);

				start = right;
			}
			last = span;
		}
		// The last piece always runs to bounds.right, so input with no wide gap, or no strokes,
		// yields one rectangle equal to bounds.
		list.add(new RectF(start, bounds.top, bounds.right, bounds.bottom));

		return list;
	}

	/**
	 * Strokes with no points inside bounds are dropped, so the result may have no strokes at all.
	 */
	private static Gesture clipGesture(RectF bounds, Gesture gesture) {
		ArrayList<GestureStroke> strokes = gesture.getStrokes();

		Gesture clipped = new Gesture();
		for (GestureStroke stroke : strokes) {
			ArrayList<GesturePoint> points = filterPoints(bounds, stroke.points);
			if (points.size() != 0) {
				clipped.addStroke(new GestureStroke(points));
			}
		}

		return clipped;
	}

	/**
	 * Each stroke's own points array is added, not a copy of it.
	 */
	private static List<float[]> extractPoints(Gesture gesture) {
		List<float[]> list = new ArrayList<float[]>();
		for (GestureStroke stroke : gesture.getStrokes()) {
			list.add(stroke.points);
		}
		return list;
	}

	@Override
	protected final List<WordItem> render(HandwriteStroke source) {
		final Gesture gesture = source.gesture;
		final List<RectF> bounds = source.bounds;
		// Unselected strokes render at order 1, which keeps the thread's height.
		int order = source.isSelected() ? source.getOrder() : 1;
		float scale = source.getScale();
		// The getIndex() value is passed on as the stroke width, where -1 selects the default
		// unit.
		int width = source.getIndex();

		// A lone stroke shorter than minLength yields null, which the worker handler treats as no
		// result, so nothing is sent.
		if (gesture.getStrokesCount() == 1 && gesture.getLength() < minLength) {
			return null;
		} else {
			ArrayList<WordItem> list = new ArrayList<WordItem>();
			for (RectF bound : bounds) {
				Gesture clip = clipGesture(bound, gesture);

				// Each gap-separated rectangle lies inside bound and becomes its own word.
				// Clipping the whole gesture to it keeps the same points as clipping clip would.
				if (splitStrokes) {
					List<RectF> rects = splitByGaps(bound, clip);
					for (RectF rect : rects) {
						clip = clipGesture(rect, gesture);
						list.add(renderGesture(rect, clip, order, scale, width));
					}
				} else {
					list.add(renderGesture(bound, clip, order, scale, width));
				}

			}
			return list;
		}
	}
}
