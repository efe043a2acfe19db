/*
 * Paints translucent rectangles behind the layout's children, one list of rectangles per row,
 * supplied through setBGRects. Rows alternate between a green paint and a magenta paint by index.
 * When setPatchLines has set a positive count, each rectangle is instead cut into that many equal
 * horizontal bands that alternate green and magenta from the top. Both setters replace state and
 * call invalidate, so the next onDraw repaints from the stored rows.
 */
package com.quadavex.notebook.handwrite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BGFrameLayout extends FrameLayout {

	/**
	 * Outer list holds rows in drawing order; the inner lists are kept as given, not copied.
	 */
	private List<List<RectF>> rows = new ArrayList<List<RectF>>();
	/**
	 * Any value of zero or below draws each rectangle whole.
	 */
	private int patchLines = -1;// 不分割
	/**
	 * Reused for every band so that drawing allocates no rectangles.
	 */
	private RectF tempRect = new RectF();
	private float rowHeight;

	private int rowCount;
	private int rowIndex;
	private int segmentIndex;

	private Paint greenPaint;
	private Paint magentaPaint;
	private Paint lightGreenPaint;
	private Paint tealPaint;
	private Paint currentPaint;

	public BGFrameLayout(Context context) {
		super(context);
		initPaints();
	}

	public BGFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public BGFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public BGFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaints();
	}

	private void initPaints() {
		greenPaint = new Paint();
		magentaPaint = new Paint();
		lightGreenPaint = new Paint();
		tealPaint = new Paint();

		greenPaint.setColor(Color.parseColor("#10008800"));
		magentaPaint.setColor(Color.parseColor("#10880088"));
		lightGreenPaint.setColor(Color.parseColor("#10008800"));
		tealPaint.setColor(Color.parseColor("#10008888"));

		// A FrameLayout skips onDraw unless this flag is cleared, so without it no rectangles
		// would appear.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		rowCount = rows.size();
		for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			List<RectF> itemRects = rows.get(rowIndex);
			if (itemRects == null || itemRects.size() == 0) continue;

			// 如果是偶数行，使用绿色
			if (rowIndex % 2 == 0) {
				currentPaint = greenPaint;
			} else {
				currentPaint = magentaPaint;
			}

			// In band mode the row colour chosen above is overwritten by the band colours below.
			for (RectF rect : itemRects) {
				if (patchLines > 0) {
					// A rectangle 90 tall with 3 bands gives bands 30 tall, measured from
					// rect.top: 0 to 30 green, 30 to 60 magenta, 60 to 90 green.
					rowHeight = rect.height() / patchLines;
				} else {
					canvas.drawRect(rect, currentPaint);
					continue;
				}

				for (segmentIndex = 1; segmentIndex <= patchLines; segmentIndex++) {
					/** 在不同颜色之间交替 */
					if (segmentIndex % 2 == 0) {
						currentPaint = magentaPaint;
					} else {
						currentPaint = greenPaint;
					}
					tempRect.set(
							rect.left,
							rect.top + (segmentIndex - 1) * rowHeight,
							rect.right,
							rect.top + segmentIndex * rowHeight);
					canvas.drawRect(tempRect, currentPaint);
				}
			}
		}
	}

	/**
	 * Earlier rows are dropped first; the row lists themselves stay shared with the caller.
	 */
	public void setBGRects(List<List<RectF>> itemRects) {
		rows.clear();
		rows.addAll(itemRects);
		invalidate();
	}

	/**
	 * 设置背景要分成多少行，默认为不分割
	 * 
	 * @param lines
	 */
	public void setPatchLines(int lines) {
		patchLines = lines;
		invalidate();
	}

}
