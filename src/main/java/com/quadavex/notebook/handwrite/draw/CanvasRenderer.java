/*
 * Draws one page: a background colour, horizontal guide lines, a cached stroke bitmap, and then a
 * range of word items laid out in wrapped rows, with a cursor drawable at the cursor index. The
 * constructor sizes the guide lines from the page height and the row height. run() paints either
 * onto a canvas locked from the SurfaceHolder or onto a supplied canvas, so an instance can be
 * posted as a task to a render thread. copy() takes a snapshot of the settings, so each posted
 * task keeps the values it was posted with, while the words list, holder and bitmap stay shared
 * references.
 */
package com.quadavex.notebook.handwrite.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.AppConstants;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.ImageWord;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class CanvasRenderer implements Runnable {
    private static final String TAG = CanvasRenderer.class.getSimpleName();
    /**
     * Stroke width of the guide lines; a negative argument falls back to AnotherWriter.unitScale.
     */
    private final float lineGap;
    public Canvas canvas;
    /**
     * Index of the word the cursor is drawn in front of; it may equal endWord, so a cursor after
     * the last drawn word is still shown.
     */
    public int cursorIndex;
    /**
     * Exclusive upper bound of the words drawn; drawWords lowers it to the word at which the page
     * runs out of room.
     */
    public int endWord;
    public int height;
    /**
     * Rebuilt by every drawWords call, with one entry per row holding the index of the row's first
     * word and the row's top at x 0.
     */
    public List<PositionedPoint> lineStarts = new ArrayList<>();
    public List<WordItem> words;
    public int width;
    /**
     * Four floats per guide line (x0, y0, x1, y1), the layout Canvas.drawLines expects.
     */
    float[] linePoints;
    public float horizontalMargin;
    Drawable cursorDrawable;
    Paint paint;
    /**
     * When set, run() locks only this region of the surface, then clears it after drawing.
     */
    Rect clipRect;
    public boolean drawBreakMarks = true;
    public boolean drawGuides = true;
    public int backgroundColor = AppConstants.lightColor;
    public float lineSpacing = AnotherWriter.padding; //行间距
    public int offsetX;
    public int offsetY;
    public int scrollY; // the page does not scroll, so this stays 0
    public boolean editable;
    public boolean showPicFrame;
    /**
     * Volatile because setCachedBitmap writes it on the caller's thread while run() reads it on
     * the render thread.
     */
    private volatile Bitmap cachedBitmap;
    private SurfaceHolder holder;
    /**
     * Row height and guide spacing, taken from the lineHeight argument, or from
     * AnotherWriter.baseSize when that argument is negative.
     */
    private int lineMaxWidth;
    private RectF rectTmp = new RectF();
    private Paint linePaint = new Paint();
    private Matrix matrix = new Matrix();
    private PointF tmpPoint = new PointF();
    /**
     * Index of the first word laid out; it becomes the first entry of lineStarts.
     */
    private int startWord;

    public CanvasRenderer(List<WordItem> words) {
        this(words, null, null, 0, 0, -1, -1f);
    }

    public CanvasRenderer(List<WordItem> words, SurfaceHolder holder, int lineHeight) {
        this(words, holder, null, 0, 0, lineHeight, -1f);
    }

    public CanvasRenderer(List<WordItem> words, SurfaceHolder surfaceHolder, Canvas canvas, int width, int height,
                          int lineHeight, float lineGap) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.words = words;
        this.holder = surfaceHolder;
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        this.lineMaxWidth = lineHeight < 0 ? AnotherWriter.baseSize.intValue() : lineHeight;
        this.lineGap = lineGap < 0f ? AnotherWriter.unitScale.floatValue() : lineGap;
        this.linePaint.reset();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setColor(AppConstants.hintColor);
        this.linePaint.setStyle(Paint.Style.FILL);
        this.linePaint.setStrokeWidth(this.lineGap);
        // buildGrid reads width and height, so both must be assigned before this call.
        buildGrid();
        rectTmp.set(0, 0, width, height);
        horizontalMargin = AnotherWriter.appContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    }

    // lays the words out in rows, wrapping at the width; stops once the next row would not fit
    private void drawWords(Canvas canvas) {
        // The first row's top starts at lineSpacing rather than 0.
        float top = this.lineSpacing;
        this.lineStarts.clear();
        this.lineStarts.add(new PositionedPoint(startWord, new PointF(0, 0)));
        int rowHeight = this.lineMaxWidth;
        int i = startWord;
        float left = 0;
        for (; i <= endWord; i++) {
            // The cursor is drawn at the current pen position before word i is placed; left and
            // top are read back from tmpPoint, which holds the same values, so the cursor does not
            // shift the layout.
            if (cursorIndex == i) {
                tmpPoint.set(left, top);
                PointF cursorPoint;
                if (cursorDrawable == null) {
                    cursorPoint = tmpPoint;
                } else {
                    canvas.save();
                    matrix.reset();
                    // Offsets go through the matrix because run() restored the canvas, removing
                    // its own translate, before calling drawWords.
                    matrix.setTranslate(offsetX, offsetY);
                    matrix.postTranslate(left, top);
                    canvas.concat(matrix);
                    cursorDrawable.draw(canvas);
                    canvas.restore();
                    cursorPoint = tmpPoint;
                }
                left = cursorPoint.x;
                top = cursorPoint.y;
            }
            // This test comes after the cursor step, so a cursor at endWord is drawn but no word
            // at endWord is.
            if (i == endWord) {
                break;
            }
            // Out-of-range indexes draw nothing but still pass through the cursor check above.
            if (i < words.size() && i >= 0) {
                WordItem word = words.get(i);
                if (word.getType() == ElementType.PIC_WORD) {
                    ((ImageWord) word).useCache = this.editable;
                    ((ImageWord) word).setFitWidth(this.showPicFrame);
                }
                canvas.save();
                if (ElementType.BREAKLINE == word.getType()) {
                    matrix.reset();
                    matrix.setTranslate(offsetX, offsetY);
                    // Break marks are bottom-aligned in the row: y = top + lineMaxWidth - mark
                    // height.
                    matrix.postTranslate(left, this.lineMaxWidth + top - word.getHeight());
                    canvas.concat(matrix);
                    if (drawBreakMarks) {
                        word.draw(canvas);
                    }
                    // The row advances by rowHeight, the tallest item in the row just ended, and
                    // is then reset for the next row.
                    top += rowHeight;
                    rowHeight = this.lineMaxWidth;
                    // Example: lineMaxWidth 60 gives 60*3/4 = 45; with height 500, a row at top
                    // 440 is kept (485 < 500), and a row at top 460 ends the layout (505 >= 500)
                    // with endWord left at this index.
                    if (this.lineMaxWidth * 3 / 4 + top >= height) {
                        this.endWord = i;
                        canvas.restore();
                        return;
                    }
                    // After a break, the next row begins with the following word, i + 1.
                    lineStarts.add(new PositionedPoint(i + 1, new PointF(0, top)));
                    left = 0;
                } else {
                    // The width is capped at the page width; with the >= test, a word that ends
                    // exactly at the right edge wraps, and so does a capped word even when left is
                    // 0.
                    if (Math.min(word.getWidth(), width) + left >= width) {
                        top += rowHeight;
                        rowHeight = this.lineMaxWidth;
                        if (this.lineMaxWidth * 3 / 4 + top >= height) {
                            this.endWord = i;
                            canvas.restore();
                            return;
                        }
                        // A wrapped row begins with word i itself, unlike the row after a break.
                        lineStarts.add(new PositionedPoint(i, new PointF(0, top)));
                        left = 0;
                    }
                    // rowHeight grows to the tallest word placed, so the next row clears it.
                    rowHeight = Math.max(rowHeight, word.getHeight());
                    matrix.reset();
                    matrix.setTranslate(offsetX, offsetY);
                    // Picture words are raised by lineSpacing relative to text words.
                    matrix.postTranslate(left, word.getType() == ElementType.PIC_WORD ? top - lineSpacing : top);
                    canvas.concat(matrix);
                    word.draw(canvas);
                    // left advances by the same capped width used in the wrap test.
                    left = Math.min(word.getWidth(), width) + left;
                }
                canvas.restore();
            }
        }
    }

    private void buildGrid() {
        // Draws floor(height / lineMaxWidth) lines. Example: height 500 and lineMaxWidth 60 give 8
        // lines in 32 floats, at y = 60 up to 480. The short constructors pass height 0, which
        // leaves the array empty until setHeight.
        this.linePoints = new float[Math.abs((((int) Math.floor((float) this.height / this.lineMaxWidth)) * 4))];
        float y = this.lineMaxWidth;
        for (int i = 0; i < this.linePoints.length; i += 4) {
            this.linePoints[i] = 0;
            this.linePoints[i + 1] = y;
            this.linePoints[i + 2] = this.width;
            this.linePoints[i + 3] = y;
            y += this.lineMaxWidth;
        }
    }

    public final CanvasRenderer copy() {
        // The constructor rebuilds the grid and starts an empty lineStarts list; scrollY is not
        // carried over, and horizontalMargin is read again from resources.
        CanvasRenderer canvasRenderer = new CanvasRenderer(words, holder, canvas, width, height, lineMaxWidth, lineGap);
        canvasRenderer.setWordRange(startWord, endWord, cursorIndex);
        canvasRenderer.setCachedBitmap(cachedBitmap);
        canvasRenderer.lineSpacing = lineSpacing;
        canvasRenderer.canvas = this.canvas;
        canvasRenderer.backgroundColor = backgroundColor;
        canvasRenderer.drawGuides = drawGuides;
        canvasRenderer.cursorDrawable = cursorDrawable;
        canvasRenderer.offsetX = offsetX;
        canvasRenderer.offsetY = offsetY;
        canvasRenderer.clipRect = clipRect;
        canvasRenderer.drawBreakMarks = drawBreakMarks;
        canvasRenderer.editable = editable;
        canvasRenderer.showPicFrame = showPicFrame;
        return canvasRenderer;
    }

    /**
     * Only height triggers buildGrid; width is a plain field, so it must be assigned before this
     * call for the guide lines to span the new width.
     */
    public final void setHeight(int height) {
        this.height = height;
        buildGrid();
    }

    /**
     * No bounds are checked here; drawWords skips indexes outside the list.
     */
    public final void setWordRange(int startWord, int endWord, int cursorIndex) {
        this.startWord = startWord;
        this.endWord = endWord;
        this.cursorIndex = cursorIndex;
    }

    public final void setCachedBitmap(Bitmap cachedBitmap) {
        // The old bitmap is recycled when it is replaced, after a render thread's draw of it ends.
        Bitmap old = this.cachedBitmap;
        // Passing the current bitmap again leaves it intact; on a low-memory device the old bitmap
        // is left to the garbage collector instead of being recycled.
        if (old != null && old != cachedBitmap && !DeviceUtils.isLowMemory()) {
            synchronized (old) {
                if (!old.isRecycled()) old.recycle();
            }
        }
        this.cachedBitmap = cachedBitmap;
    }

    @Override
    public Object clone() {
        // Returns a new renderer built by copy() rather than a field-by-field super.clone().
        return copy();
    }

    @Override
    public void run() {
        Canvas lockCanvas;
        // Without a holder, the canvas field is used; the short constructors leave it null, and
        // then nothing is drawn. A null lock from a surface that is not ready also skips the whole
        // draw.
        if (this.holder != null) {
            if (this.clipRect == null) {
                lockCanvas = this.holder.lockCanvas();
            } else {
                lockCanvas = this.holder.lockCanvas(this.clipRect);
            }
        } else {
            lockCanvas = this.canvas;
        }
        if (lockCanvas != null) {
            System.nanoTime();

            lockCanvas.save();
            // The translate covers the background, guides and bitmap; it is undone before
            // drawWords, which applies offsetX and offsetY through its own matrix.
            lockCanvas.translate(offsetX, offsetY);
            lockCanvas.drawColor(backgroundColor);
            if (drawGuides) lockCanvas.drawLines(linePoints, linePaint);
            // An already recycled bitmap is skipped instead of being drawn; recycling waits for the draw.
            Bitmap bitmap = cachedBitmap;
            if (bitmap != null) {
                synchronized (bitmap) {
                    // The bitmap is stretched to the renderer's width and height, whatever its own
                    // size.
                    if (!bitmap.isRecycled()) lockCanvas.drawBitmap(bitmap, null, new RectF(0, 0, width, height), null);
                }
            }
            lockCanvas.restore();
            if (words != null) {
                try {
                    drawWords(lockCanvas);
                } catch (Exception e) {
                }
            }
            if (this.holder != null) {
                // Only a canvas locked from the holder is posted back; a supplied canvas is left
                // to its owner.
                holder.unlockCanvasAndPost(lockCanvas);
            }
            System.nanoTime();
            // Clearing clipRect lets the next run of this same instance redraw the whole surface.
            this.clipRect = null;
        }
    }
}
