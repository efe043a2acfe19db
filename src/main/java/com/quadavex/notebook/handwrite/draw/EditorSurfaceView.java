package com.quadavex.notebook.handwrite.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.handwrite.HandwriteListener;
import com.quadavex.notebook.handwrite.element.WordEditor;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.pen.PenType;
import com.quadavex.notebook.utils.BezierCurve;
import com.quadavex.notebook.utils.DeviceUtils;
import com.quadavex.notebook.utils.PointPair;
import com.quadavex.notebook.utils.Point2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Handwriting surface: touch strokes are rasterized into an off-screen bitmap, and every redraw is
 * a CanvasRenderer copy posted to a background looper thread.
 */
public class EditorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = EditorSurfaceView.class.getSimpleName();
    private float currentWidth;
    private float downX, downY;
    private Bitmap brushBitmap;
    private Rect brushSrcRect;
    private RectF brushDstRect;
    private HandwriteListener callBack;
    private float dashSpacing;
    private RectF dirtyArea;
    private RectF dirtyRect;
    private LooperThread renderThread;
    private boolean destroyThreadOnDestroy = false;
    private Observer observer;
    private Bitmap scrawlBitmap;
    private Canvas scrawlCanvas;
    private int maxWidthPx;
    private int minWidthPx;
    private List<Point2D> touchPoints;
    public boolean hasScrawl;
    public CanvasRenderer renderer;
    //共享参数: 触笔
    public PenType penType = PenType.PENCIL;
    /**
     * Position of the last dot drawn in PENCIL_DASH mode; it is never reset, so a new stroke keeps
     * the spacing from the previous one.
     */
    float lastDashX = 0, lastDashY = 0;
    private float smoothedWidth;
    private float velocityWeight;
    //共享参数：编辑器
    public WordEditor richWordHelper;

    private Paint bitmapPaint = new Paint();
    public Paint strokePaint = new Paint();
    private Path strokePath = new Path();

    public EditorSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.observer = new ModelObserver();
        // Weight given to the newest segment length when smoothing; the remainder goes to the
        // previous smoothed value.
        this.velocityWeight = 0.6f;
        this.touchPoints = new ArrayList<>();
        this.brushSrcRect = new Rect();
        this.brushDstRect = new RectF();
        this.scrawlBitmap = null;
        this.scrawlCanvas = null;
        this.dirtyRect = new RectF();

        this.minWidthPx = toPixels(5);
        this.maxWidthPx = toPixels(12);
        this.dashSpacing = toPixels(10);

        this.strokePaint.setColor(Color.BLACK);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeWidth(toPixels(6));
        this.dirtyArea = new RectF();

        getHolder().addCallback(this);

        //编辑器
        this.richWordHelper = new WordEditor();
        this.richWordHelper.addObserver(this.observer);
        int cHeight = WordEditor.getMaxSpacing().intValue();
        int lineHeight = WordEditor.getDefaultSpacing().intValue();
        // The render thread must exist before the renderer is built, because the observer may post
        // to it as soon as the editor changes.
        ensureRenderThread();

        this.renderer = new CanvasRenderer(this.richWordHelper.getItems(), getHolder(), lineHeight);
        Drawable drawable = context.getResources().getDrawable(R.drawable.color_cursor);
        // The cursor drawable is cHeight wide and one line tall.
        drawable.setBounds(0, 0, cHeight, lineHeight);
        this.renderer.cursorDrawable = drawable;
        clear();
    }

    private int toPixels(float f) {
        // Converts dp-like units using xdpi rather than density, so the result follows the
        // physical horizontal dpi; at xdpi 320, 5 becomes 10 px.
        return Math.round(getResources().getDisplayMetrics().xdpi / 160.0f * f);
    }

    /**
     * Returns two control points around the middle point so that neighbouring cubic segments meet
     * smoothly; the split is weighted by the lengths of the two adjacent chords.
     */
    private static PointPair computeControlPoints(Point2D point2D, Point2D point2D2, Point2D point2D3) {
        float distance = point2D.x - point2D2.x;
        float distance2 = point2D.y - point2D2.y;
        float distance3 = point2D2.x - point2D3.x;
        float distance4 = point2D2.y - point2D3.y;
        Point2D point2D4 = new Point2D((point2D.x + point2D2.x) / 2, (point2D.y + point2D2.y) / 2);
        Point2D point2D5 = new Point2D((point2D2.x + point2D3.x) / 2, (point2D2.y + point2D3.y) / 2);
        float sqrt = (float) Math.sqrt((distance * distance) + (distance2 * distance2));
        float sqrt2 = (float) Math.sqrt((distance3 * distance3) + (distance4 * distance4));
        distance = point2D4.x - point2D5.x;
        distance2 = point2D4.y - point2D5.y;
        float f3 = sqrt2 / (sqrt2 + sqrt);
        // Both chords are zero when all three points coincide, giving 0/0; NaN then falls back to
        // 0 so no NaN coordinates are produced.
        float f4 = !Float.isNaN(f3) ? f3 : 0.0f;
        Point2D point2D7 = new Point2D(point2D5.x + (distance * f4), point2D5.y + (f4 * distance2));
        distance = point2D2.x - point2D7.x;
        distance2 = point2D2.y - point2D7.y;
        return new PointPair(new Point2D(point2D4.x + distance, point2D4.y + distance2), new Point2D(point2D5.x + distance, point2D5.y + distance2));
    }

    /**
     * Resets the dirty area to the box between the down point and (f, f2); later samples only grow
     * it.
     */
    private void updateDirtyArea(float f, float f2) {
        this.dirtyArea.left = Math.min(this.downX, f);
        this.dirtyArea.right = Math.max(this.downX, f);
        this.dirtyArea.top = Math.min(this.downY, f2);
        this.dirtyArea.bottom = Math.max(this.downY, f2);
    }

    /**
     * Grows the box to include a point, padded by f3 on the side that moved; with f3 = 0 the edge
     * lands exactly on the point.
     */
    private void expandDirtyArea(float f, float f2, float f3) {
        if (f < this.dirtyArea.left) {
            this.dirtyArea.left = f - f3;
        } else if (f > this.dirtyArea.right) {
            this.dirtyArea.right = f + f3;
        }
        if (f2 < this.dirtyArea.top) {
            this.dirtyArea.top = f2 - f3;
        } else if (f2 > this.dirtyArea.bottom) {
            this.dirtyArea.bottom = f2 + f3;
        }
    }

    private void addPoint(Point2D point2D) {
        if (this.callBack != null) this.callBack.onClear();
        setHasScrawl(true);
        this.touchPoints.add(point2D);
        if (this.touchPoints.size() > 2) {
            // On the third point the first is duplicated so the first segment has a predecessor;
            // from then on the list holds four points and the oldest is dropped after each
            // segment.
            if (this.touchPoints.size() == 3) this.touchPoints.add(0, this.touchPoints.get(0));
            PointPair computeControlPoints = computeControlPoints(this.touchPoints.get(0), this.touchPoints.get(1), this.touchPoints.get(2));
            PointPair computeControlPoints2 = computeControlPoints(this.touchPoints.get(1), this.touchPoints.get(2), this.touchPoints.get(3));
            // Draws the segment between points 1 and 2 only; points 0 and 3 only shape its
            // tangents.
            BezierCurve bezierCurve = new BezierCurve(this.touchPoints.get(1), computeControlPoints.end, computeControlPoints2.start, this.touchPoints.get(2));
            float distanceTo = bezierCurve.end.distanceTo(bezierCurve.start);
            if (Float.isNaN(distanceTo)) distanceTo = 0f;
            // smoothed speed of the pen; the faster, the thinner the stroke
            distanceTo = ((distanceTo * this.velocityWeight) + ((1 - this.velocityWeight) * this.smoothedWidth)) / 2.0f;
            // Longer segments give thinner strokes: with maxWidthPx 24 and a smoothed length of 3,
            // the width is 24 / 4 = 6, then clamped to at least minWidthPx.
            float f2 = this.maxWidthPx / (1.0f + distanceTo);
            float max = Math.max(f2, minWidthPx);
            // When the jump from the current width is large, the new width moves to the root mean
            // square of old and target, for example 20 and 10 give about 15.8, which limits abrupt
            // thickness changes.
            if ((currentWidth > minWidthPx) && (Math.sqrt(Math.abs((max * max) - (currentWidth * currentWidth))) > (AnotherWriter.unitScale * 3))) {
                f2 = (float) Math.sqrt(((max * max) + (currentWidth * currentWidth)) / 2.0f);
            } else {
                f2 = Math.max(maxWidthPx / (1.0f + distanceTo), minWidthPx);
            }
            float f3 = currentWidth;
            ensureScrawlCanvas();
            float strokeWidth = strokePaint.getStrokeWidth();
            // The floor of the length sets the number of samples; a segment shorter than 1 draws
            // nothing but still advances the width and the point list.
            float f4 = (float) Math.floor(bezierCurve.approximateLength());
            float f5 = f2 - f3;
            // sample the cubic Bezier curve, one point per unit of length
            for (int i = 0; i < f4; i++) {
                float f6 = i / f4;
                float f7 = f6 * f6;
                float f8 = f7 * f6;
                float f9 = 1 - f6;
                float f10 = f9 * f9;
                float f11 = f10 * f9;
                float f12 = bezierCurve.start.x * f11 + 3 * f10 * f6 * bezierCurve.control1.x + 3 * f9 * f7 * bezierCurve.control2.x + bezierCurve.end.x * f8;
                float f13 = f11 * bezierCurve.start.y;
                f11 = f6 * (f10 * 3) * bezierCurve.control1.y + f13 + f7 * (f9 * 3) * bezierCurve.control2.y + bezierCurve.end.y * f8;
                // Half width interpolated from the old width toward the new one along t cubed,
                // with f5 = f2 - f3.
                float f14 = ((f3 + (f8 * f5)) / 2);
                switch (penType) {
                    case BRUSH:
                        loadBrush();
                        this.brushDstRect.set(f12 - f14, f11 - f14, f12 + f14, f11 + f14);
                        this.scrawlCanvas.drawBitmap(this.brushBitmap, this.brushSrcRect, this.brushDstRect, this.bitmapPaint);
                        expandDirtyArea(f12, f11, f14);
                        break;
                    case PENCIL_DASH:
                        // Other modes may change the stroke width, so the saved width is restored
                        // before each dot.
                        strokePaint.setStrokeWidth(strokeWidth);
                        if (((float) Math.sqrt(Math.pow(this.lastDashX - f12, 2.0d) + Math.pow(this.lastDashY - f11, 2.0d))) >= this.dashSpacing) {
                            this.scrawlCanvas.drawPoint(f12, f11, this.strokePaint);
                            this.lastDashX = f12;
                            this.lastDashY = f11;
                        }
                        break;
                    default:
                        strokePaint.setStrokeWidth(strokeWidth);
                        this.scrawlCanvas.drawPoint(f12, f11, this.strokePaint);
                        break;
                }
                expandDirtyArea(f12, f11, 0.0f);
            }
            strokePaint.setStrokeWidth(strokeWidth);
            this.smoothedWidth = distanceTo;
            this.currentWidth = f2;
            try {
                // Drops the oldest point so the next call again sees a window of four points.
                if (this.touchPoints.size() > 0) this.touchPoints.remove(0);
            } catch (Exception ignored) {
            }
        }
    }

    private void ensureRenderThread() {
        // A thread that has quit is replaced, because posting to a dead looper would fail.
        if (renderThread == null || !renderThread.isAlive()) {
            renderThread = new LooperThread();
            renderThread.start();
        }
    }

    private void loadBrush() {
        if (this.brushBitmap == null) {
            this.brushBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.brush_a6);
            this.brushSrcRect.set(0, 0, this.brushBitmap.getWidth(), this.brushBitmap.getHeight());
        }
    }

    private boolean ensureScrawlCanvas() {
        if (this.scrawlBitmap == null) {
            // Falls back to 1x1 before layout, because createBitmap rejects a size of zero.
            this.scrawlBitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            this.scrawlCanvas = new Canvas(this.scrawlBitmap);
            // Returns true only when a new bitmap was created, so callers know to hand it to the
            // renderer again.
            return true;
        }
        return false;
    }

    private void setHasScrawl(boolean z) {
        this.hasScrawl = z;
    }

    public final void stopRenderThread() {
        if (this.renderThread != null) {
            // getHandler returns null once the thread has died, so this line then throws.
            Looper looper = this.renderThread.getHandler().getLooper();
            if (DeviceUtils.supportsQuitSafely()) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
            this.renderThread = null;
        }
    }

    public final synchronized void clear() {
        setHasScrawl(false);
        this.touchPoints.clear();
        this.smoothedWidth = 0;
        // Each new stroke starts at the midpoint of the width range.
        this.currentWidth = (this.minWidthPx + this.maxWidthPx) / 2;
        this.strokePath.reset();
        if (this.scrawlBitmap != null) {
            // The bitmap is only dropped and recreated, which clears the drawing; if it was never
            // allocated it stays null until first needed. The renderer draws from its own
            // reference, so it is handed the new bitmap.
            this.scrawlBitmap = null;
            ensureScrawlCanvas();
            this.renderer.setCachedBitmap(this.scrawlBitmap);
        }
        this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    public final void submitRender() {
        ensureRenderThread();
        // setCachedBitmap recycles the bitmap the renderer held before if it differs from this
        // one.
        this.renderer.setCachedBitmap(this.scrawlBitmap);
        this.renderThread.postTask(this.renderer.copy());
    }

    public int getCurPosition() {
        return this.richWordHelper.cursor;
    }

    public float getMinWidth() {
        return (float) this.minWidthPx;
    }

    public WordEditor getRichWordHelper() {
        return this.richWordHelper;
    }

    public Bitmap getScrawl() {
        return this.scrawlBitmap;
    }

    public Bitmap getTransparentSignatureBitmap() {
        return this.scrawlBitmap;
    }

    public List<WordItem> getWords() {
        return this.richWordHelper.getItems();
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        // Synchronized with clear(), which the scrawl thread calls after a page's save.
        // On low-memory devices the bitmap is not recycled and is left to the garbage collector.
        // A recycled bitmap is dropped, so the next stroke creates a new one.
        if (this.scrawlBitmap != null && !this.scrawlBitmap.isRecycled() && !DeviceUtils.isLowMemory()) {
            this.scrawlBitmap.recycle();
            this.scrawlBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        if (z) {
            this.renderer.width = i3 - i;
            this.renderer.setHeight(i4 - i2);
            this.richWordHelper.maxWidth = i3 - i;
            this.richWordHelper.maxHeight = i4 - i2;
            this.richWordHelper.reselectItem();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) return false;
        // The renderer must receive the new bitmap, since it draws from its own reference.
        if (ensureScrawlCanvas()) this.renderer.setCachedBitmap(this.scrawlBitmap);
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getAction()) {
            // ACTION_DOWN falls through into ACTION_MOVE on purpose, so the down point is added
            // twice and the curve window fills faster.
            case 0:
                getParent().requestDisallowInterceptTouchEvent(true);
                this.touchPoints.clear();
                this.strokePath.moveTo(x, y);
                this.downX = x;
                this.downY = y;
                addPoint(new Point2D(x, y));
            case 2:
                updateDirtyArea(x, y);
                addPoint(new Point2D(x, y));
                break;
            case 1:
                updateDirtyArea(x, y);
                addPoint(new Point2D(x, y));
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            default:
                return false;
        }
        CanvasRenderer copy = this.renderer.copy();
        // The clip is widened by the maximum stroke width so that brush stamps near the edge are
        // repainted too.
        copy.clipRect = new Rect((int) (this.dirtyArea.left - this.maxWidthPx), (int) (this.dirtyArea.top - this.maxWidthPx), (int) (this.dirtyArea.right + this.maxWidthPx), (int) (this.dirtyArea.bottom + this.maxWidthPx));
        // Posting copies lets the UI thread keep mutating the renderer while a frame is being
        // drawn.
        this.renderThread.postTask(copy);
        return true;
    }

    public void setCallBack(HandwriteListener handwriteListener) {
        this.callBack = handwriteListener;
    }

    public void setCurPosition(int i) {
        this.richWordHelper.cursor = i;
    }

    public void setDestoryThreadWhenViewDestory(boolean z) {
        this.destroyThreadOnDestroy = z;
    }

    public void setMaxWidth(float f) {
        this.maxWidthPx = toPixels(f);
    }

    public void setMinWidth(float f) {
        this.minWidthPx = toPixels(f);
    }

    public void setScrawlBitmap(Bitmap bitmap) {
        clear();
        ensureScrawlCanvas();
        setHasScrawl(true);
        Canvas canvas = new Canvas(this.scrawlBitmap);
        if (bitmap != null) {
            RectF rectF = new RectF();
            RectF rectF2 = new RectF();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int width2 = getWidth();
            int height2 = getHeight();
            rectF.set(0.0f, 0.0f, (float) width, (float) height);
            rectF2.set(0.0f, 0.0f, (float) width2, (float) height2);
            Matrix matrix = new Matrix();
            matrix.setRectToRect(rectF, rectF2, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    public void setScrawlPenColor(int i) {
        loadBrush();
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(i, PorterDuff.Mode.SRC_IN);
        this.strokePaint.setColorFilter(porterDuffColorFilter);
        this.bitmapPaint.setColorFilter(porterDuffColorFilter);
    }

    public void setScrawlPenType(PenType penType) {
        this.strokePaint.setXfermode(null);
        this.penType = penType;
    }

    public void setScrawlWidth(float f) {
        // Dash spacing follows the new width at 1.5 times; for example a width of 8 px gives dots
        // 12 px apart.
        int toPixels = toPixels(f);
        this.strokePaint.setStrokeWidth(toPixels);
        this.dashSpacing = toPixels * 1.5f;
    }

    public void setVelocityFilterWeight(float f) {
        this.velocityWeight = f;
    }

    public void setWords(List<WordItem> list) {
        this.richWordHelper.setItems(list);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        ensureRenderThread();
        this.renderThread.postTask(this.renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (this.destroyThreadOnDestroy) stopRenderThread();
    }

    /**
     * Redraws the text and reports counts whenever the word editor changes state.
     */
    private final class ModelObserver implements Observer {

        @Override
        public final void update(Observable observable, Object obj) {
            WordEditor.EditorState editorState = (WordEditor.EditorState) obj;
            renderer.setWordRange(editorState.lineStart, editorState.itemCount, editorState.cursor);
            ensureRenderThread();
            if (renderThread != null && renderThread.isAlive()) renderThread.postTask(renderer);
            if (callBack != null)
                callBack.onPoint(editorState.totalCount, editorState.lineCount, editorState.lineNumber);
        }
    }
}
