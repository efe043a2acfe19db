/*
 * Turns touch input into Bezier-smoothed strokes painted into an offscreen bitmap, and has a
 * CanvasRenderer draw that bitmap together with the editor's word list on a LooperThread. Each
 * touch sample goes through addPoint, which keeps a window of up to four samples, fits a cubic
 * curve between the middle two and stamps points along it; then a renderer copy, clipped to the
 * area the stroke touched, is posted. WordEditor changes arrive through ModelObserver, which
 * updates the renderer's word range and posts a full redraw. The scrawl bitmap is shared with the
 * render thread, and drawing and recycling it both lock on the bitmap.
 */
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

public class EditorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = EditorSurfaceView.class.getSimpleName();
    /**
     * Width reached at the end of the last segment; the next segment interpolates from it.
     */
    private float currentWidth;
    /**
     * Where the current stroke started; updateDirtyArea measures the dirty box from here.
     */
    private float downX, downY;
    private Bitmap brushBitmap;
    private Rect brushSrcRect;
    private RectF brushDstRect;
    private HandwriteListener callBack;
    /**
     * Minimum distance in pixels between dots for PENCIL_DASH.
     */
    private float dashSpacing;
    /**
     * Box touched by the current stroke; onTouchEvent pads it by maxWidthPx to form the clip rect.
     */
    private RectF dirtyArea;
    private RectF dirtyRect;
    private LooperThread renderThread;
    /**
     * When true, surfaceDestroyed stops the render thread.
     */
    private boolean destroyThreadOnDestroy = false;
    private Observer observer;
    /**
     * Offscreen ARGB bitmap holding the strokes; created lazily at the view's size and handed to
     * the renderer as its cached bitmap.
     */
    private Bitmap scrawlBitmap;
    private Canvas scrawlCanvas;
    private int maxWidthPx;
    private int minWidthPx;
    /**
     * Sliding window of the latest touch samples, at most four while a segment is drawn.
     */
    private List<Point2D> touchPoints;
    public boolean hasScrawl;
    public CanvasRenderer renderer;
    //共享参数: 触笔
    public PenType penType = PenType.PENCIL;
    /**
     * Position of the last dash dot; clear() does not reset it, so the first dot of a new stroke
     * is measured from the previous stroke.
     */
    float lastDashX = 0, lastDashY = 0;
    /**
     * Smoothed segment length carried into the next segment's average; clear() resets it to 0.
     */
    private float smoothedWidth;
    /**
     * Share given to the new segment length against the carried value; 0.6 by default.
     */
    private float velocityWeight;
    //共享参数：编辑器
    public WordEditor richWordHelper;

    private Paint bitmapPaint = new Paint();
    public Paint strokePaint = new Paint();
    private Path strokePath = new Path();

    public EditorSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.observer = new ModelObserver();
        this.velocityWeight = 0.6f;
        this.touchPoints = new ArrayList<>();
        this.brushSrcRect = new Rect();
        this.brushDstRect = new RectF();
        this.scrawlBitmap = null;
        this.scrawlCanvas = null;
        this.dirtyRect = new RectF();

        // Widths and spacing are given in units that toPixels scales by screen density.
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
        // cHeight sets the cursor drawable's width; lineHeight sets its height and the renderer's
        // row height.
        int cHeight = WordEditor.getMaxSpacing().intValue();
        int lineHeight = WordEditor.getDefaultSpacing().intValue();
        // The thread is started here so observer updates and touches can post to it at once.
        ensureRenderThread();

        // The renderer has width and height 0 until onLayout sets them.
        this.renderer = new CanvasRenderer(this.richWordHelper.getItems(), getHolder(), lineHeight);
        Drawable drawable = context.getResources().getDrawable(R.drawable.color_cursor);
        drawable.setBounds(0, 0, cHeight, lineHeight);
        this.renderer.cursorDrawable = drawable;
        // scrawlBitmap is still null here, so clear() resets only the stroke state.
        clear();
    }

    private int toPixels(float value) {
        // Uses horizontal dpi over 160. Example: xdpi 320 and value 5 give 10 px.
        return Math.round(getResources().getDisplayMetrics().xdpi / 160.0f * value);
    }

    /**
     * Returns the two Bezier control points on either side of current. Example: (0,0), (10,0),
     * (20,0) give midpoints (5,0) and (15,0) and lengths 10 and 10, so weight 0.5; the split point
     * is (10,0), the shift is zero, and the controls are (5,0) and (15,0).
     */
    private static PointPair computeControlPoints(Point2D previous, Point2D current, Point2D next) {
        float dx = previous.x - current.x;
        float dy = previous.y - current.y;
        float nextDx = current.x - next.x;
        float nextDy = current.y - next.y;
        Point2D firstMid = new Point2D((previous.x + current.x) / 2, (previous.y + current.y) / 2);
        Point2D secondMid = new Point2D((current.x + next.x) / 2, (current.y + next.y) / 2);
        float firstLength = (float) Math.sqrt((dx * dx) + (dy * dy));
        float secondLength = (float) Math.sqrt((nextDx * nextDx) + (nextDy * nextDy));
        dx = firstMid.x - secondMid.x;
        dy = firstMid.y - secondMid.y;
        float ratio = secondLength / (secondLength + firstLength);
        // When both lengths are 0, the ratio is 0/0 = NaN and the weight falls back to 0.
        float weight = !Float.isNaN(ratio) ? ratio : 0.0f;
        // The split point divides the line between the midpoints in proportion to the two segment
        // lengths; both midpoints are then shifted so that point lands on current.
        Point2D splitPoint = new Point2D(secondMid.x + (dx * weight), secondMid.y + (weight * dy));
        dx = current.x - splitPoint.x;
        dy = current.y - splitPoint.y;
        return new PointPair(new Point2D(firstMid.x + dx, firstMid.y + dy), new Point2D(secondMid.x + dx, secondMid.y + dy));
    }

    /**
     * Resets the dirty area to the box between the down point and (x, y); later samples only grow
     * it.
     */
    private void updateDirtyArea(float x, float y) {
        this.dirtyArea.left = Math.min(this.downX, x);
        this.dirtyArea.right = Math.max(this.downX, x);
        this.dirtyArea.top = Math.min(this.downY, y);
        this.dirtyArea.bottom = Math.max(this.downY, y);
    }

    /**
     * Grows the box to include a point, padded by padding on the side that moved; with padding = 0 the edge
     * lands exactly on the point.
     */
    private void expandDirtyArea(float x, float y, float padding) {
        if (x < this.dirtyArea.left) {
            this.dirtyArea.left = x - padding;
        } else if (x > this.dirtyArea.right) {
            this.dirtyArea.right = x + padding;
        }
        if (y < this.dirtyArea.top) {
            this.dirtyArea.top = y - padding;
        } else if (y > this.dirtyArea.bottom) {
            this.dirtyArea.bottom = y + padding;
        }
    }

    private void addPoint(Point2D point) {
        // The listener's onClear is called on every sample, not just at stroke start.
        if (this.callBack != null) this.callBack.onClear();
        setHasScrawl(true);
        this.touchPoints.add(point);
        if (this.touchPoints.size() > 2) {
            // The first curve lacks a point before it, so the oldest sample is duplicated to make
            // four. Example: samples A, B, C become A, A, B, C, and the curve runs A to B.
            if (this.touchPoints.size() == 3) this.touchPoints.add(0, this.touchPoints.get(0));
            PointPair controls = computeControlPoints(this.touchPoints.get(0), this.touchPoints.get(1), this.touchPoints.get(2));
            PointPair nextControls = computeControlPoints(this.touchPoints.get(1), this.touchPoints.get(2), this.touchPoints.get(3));
            // The curve runs from window point 1 to point 2, using the control after point 1 and
            // the one before point 2.
            BezierCurve bezierCurve = new BezierCurve(this.touchPoints.get(1), controls.end, nextControls.start, this.touchPoints.get(2));
            float distanceTo = bezierCurve.end.distanceTo(bezierCurve.start);
            if (Float.isNaN(distanceTo)) distanceTo = 0f;
            // smoothed speed of the pen; the faster, the thinner the stroke
            distanceTo = ((distanceTo * this.velocityWeight) + ((1 - this.velocityWeight) * this.smoothedWidth)) / 2.0f;
            // Example: maxWidthPx 24 with a smoothed length of 3 gives 24 / 4 = 6 px, raised to
            // minWidthPx if smaller.
            float width = this.maxWidthPx / (1.0f + distanceTo);
            float clampedWidth = Math.max(width, minWidthPx);
            // A large jump is eased by taking the root mean square. Example: current 20 and
            // clamped 10 give sqrt(400 - 100) = 17.3; if that exceeds three units, the width
            // becomes sqrt((100 + 400) / 2) = 15.8.
            if ((currentWidth > minWidthPx) && (Math.sqrt(Math.abs((clampedWidth * clampedWidth) - (currentWidth * currentWidth))) > (AnotherWriter.unitScale * 3))) {
                width = (float) Math.sqrt(((clampedWidth * clampedWidth) + (currentWidth * currentWidth)) / 2.0f);
            } else {
                // This is the same value as clampedWidth.
                width = Math.max(maxWidthPx / (1.0f + distanceTo), minWidthPx);
            }
            float oldWidth = currentWidth;
            ensureScrawlCanvas();
            float strokeWidth = strokePaint.getStrokeWidth();
            // One sample per whole unit of length, so a segment shorter than 1 draws nothing; t
            // stops short of 1, leaving the end point to the next segment's t = 0.
            float steps = (float) Math.floor(bezierCurve.approximateLength());
            float widthChange = width - oldWidth;
            // sample the cubic Bezier curve, one point per unit of length
            for (int i = 0; i < steps; i++) {
                float t = i / steps;
                float t2 = t * t;
                float t3 = t2 * t;
                float u = 1 - t;
                float u2 = u * u;
                float u3 = u2 * u;
                float x = bezierCurve.start.x * u3 + 3 * u2 * t * bezierCurve.control1.x + 3 * u * t2 * bezierCurve.control2.x + bezierCurve.end.x * t3;
                float startY = u3 * bezierCurve.start.y;
                // The same cubic Bezier formula as x, with its terms reordered.
                float y = t * (u2 * 3) * bezierCurve.control1.y + startY + t2 * (u * 3) * bezierCurve.control2.y + bezierCurve.end.y * t3;
                // Half width interpolated from the old width toward the new one along t cubed,
                // with widthChange = width - oldWidth.
                float halfWidth = ((oldWidth + (t3 * widthChange)) / 2);
                switch (penType) {
                    case BRUSH:
                        loadBrush();
                        this.brushDstRect.set(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth);
                        // The brush image is stamped as a square 2 * halfWidth across and tinted
                        // by bitmapPaint's colour filter.
                        this.scrawlCanvas.drawBitmap(this.brushBitmap, this.brushSrcRect, this.brushDstRect, this.bitmapPaint);
                        expandDirtyArea(x, y, halfWidth);
                        break;
                    case PENCIL_DASH:
                        strokePaint.setStrokeWidth(strokeWidth);
                        // A dot is drawn only once the curve is at least dashSpacing from the last
                        // dot, which leaves gaps.
                        if (((float) Math.sqrt(Math.pow(this.lastDashX - x, 2.0d) + Math.pow(this.lastDashY - y, 2.0d))) >= this.dashSpacing) {
                            this.scrawlCanvas.drawPoint(x, y, this.strokePaint);
                            this.lastDashX = x;
                            this.lastDashY = y;
                        }
                        break;
                    default:
                        // Other pens draw at the paint's fixed stroke width; halfWidth does not
                        // apply to them.
                        strokePaint.setStrokeWidth(strokeWidth);
                        this.scrawlCanvas.drawPoint(x, y, this.strokePaint);
                        break;
                }
                expandDirtyArea(x, u3, 0.0f);
            }
            strokePaint.setStrokeWidth(strokeWidth);
            // The length and width are carried over so the next segment continues smoothly from
            // this one.
            this.smoothedWidth = distanceTo;
            this.currentWidth = width;
            try {
                // Dropping the oldest sample shrinks the window back to three for the next sample.
                // Example: A, B, C, D becomes B, C, D, and the next curve runs C to D.
                if (this.touchPoints.size() > 0) this.touchPoints.remove(0);
            } catch (Exception ignored) {
            }
        }
    }

    private void ensureRenderThread() {
        // A new thread is started when there is none, for example after stopRenderThread, or when
        // the old one has ended.
        if (renderThread == null || !renderThread.isAlive()) {
            renderThread = new LooperThread();
            renderThread.start();
        }
    }

    private void loadBrush() {
        if (this.brushBitmap == null) {
            // Decoded once; the source rect covers the whole brush image.
            this.brushBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.brush_a6);
            this.brushSrcRect.set(0, 0, this.brushBitmap.getWidth(), this.brushBitmap.getHeight());
        }
    }

    private boolean ensureScrawlCanvas() {
        if (this.scrawlBitmap == null) {
            // Clamped to at least 1x1, because Bitmap.createBitmap rejects a size of 0, as it is
            // before layout.
            this.scrawlBitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            this.scrawlCanvas = new Canvas(this.scrawlBitmap);
            // true only when a bitmap was just created, so the caller can hand it to the renderer.
            return true;
        }
        return false;
    }

    private void setHasScrawl(boolean hasScrawl) {
        this.hasScrawl = hasScrawl;
    }

    public final void stopRenderThread() {
        if (this.renderThread != null) {
            Looper looper = this.renderThread.getHandler().getLooper();
            if (DeviceUtils.supportsQuitSafely()) {
                // quitSafely still runs messages that are already due; quit drops every pending
                // message.
                looper.quitSafely();
            } else {
                looper.quit();
            }
            // Nulled so the next ensureRenderThread starts a fresh thread.
            this.renderThread = null;
        }
    }

    public final synchronized void clear() {
        setHasScrawl(false);
        this.touchPoints.clear();
        this.smoothedWidth = 0;
        // Integer midpoint. Example: 10 and 24 give 17.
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
        // The bitmap is set before copy() so the posted copy carries it.
        this.renderer.setCachedBitmap(this.scrawlBitmap);
        // Posting a copy fixes the values at this moment for the render thread.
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
        // A recycled bitmap is dropped, so the next stroke creates a new one; recycling waits for a
        // render thread still drawing it.
        if (this.scrawlBitmap != null && !this.scrawlBitmap.isRecycled() && !DeviceUtils.isLowMemory()) {
            synchronized (this.scrawlBitmap) {
                this.scrawlBitmap.recycle();
            }
            this.scrawlBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // width is assigned before setHeight because setHeight rebuilds the guide lines from
            // both values.
            this.renderer.width = right - left;
            this.renderer.setHeight(bottom - top);
            this.richWordHelper.maxWidth = right - left;
            this.richWordHelper.maxHeight = bottom - top;
            // Called after the new maximum sizes are in place so the selection is recomputed
            // against them.
            this.richWordHelper.reselectItem();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) return false;
        // The first touch creates the bitmap, and the renderer must then be given the new
        // instance.
        if (ensureScrawlCanvas()) this.renderer.setCachedBitmap(this.scrawlBitmap);
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views from taking over the gesture while a stroke is drawn.
                getParent().requestDisallowInterceptTouchEvent(true);
                this.touchPoints.clear();
                this.strokePath.moveTo(x, y);
                this.downX = x;
                this.downY = y;
                // There is no break, so MOVE runs too and the down point enters the window twice:
                // P, P. A first move Q gives P, P, P, Q, whose curve P to P has length 0 and draws
                // nothing; the next move R draws P to Q.
                addPoint(new Point2D(x, y));
            case MotionEvent.ACTION_MOVE:
                updateDirtyArea(x, y);
                addPoint(new Point2D(x, y));
                break;
            case MotionEvent.ACTION_UP:
                updateDirtyArea(x, y);
                addPoint(new Point2D(x, y));
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            // Other actions, such as cancel, are not consumed and post no redraw.
            default:
                return false;
        }
        CanvasRenderer copy = this.renderer.copy();
        // The dirty box is padded by maxWidthPx on each side so a wide stroke is not clipped.
        // Example: box 100..140 with maxWidthPx 24 gives 76..164.
        copy.clipRect = new Rect((int) (this.dirtyArea.left - this.maxWidthPx), (int) (this.dirtyArea.top - this.maxWidthPx), (int) (this.dirtyArea.right + this.maxWidthPx), (int) (this.dirtyArea.bottom + this.maxWidthPx));
        // Each post gets its own copy, so its clipRect does not leak into other draws.
        this.renderThread.postTask(copy);
        return true;
    }

    public void setCallBack(HandwriteListener handwriteListener) {
        this.callBack = handwriteListener;
    }

    public void setCurPosition(int position) {
        this.richWordHelper.cursor = position;
    }

    public void setDestoryThreadWhenViewDestory(boolean destroy) {
        this.destroyThreadOnDestroy = destroy;
    }

    public void setMaxWidth(float width) {
        this.maxWidthPx = toPixels(width);
    }

    public void setMinWidth(float width) {
        this.minWidthPx = toPixels(width);
    }

    public void setScrawlBitmap(Bitmap bitmap) {
        // clear() resets the stroke state and replaces any existing bitmap with a blank one.
        clear();
        ensureScrawlCanvas();
        setHasScrawl(true);
        Canvas canvas = new Canvas(this.scrawlBitmap);
        if (bitmap != null) {
            RectF srcRect = new RectF();
            RectF dstRect = new RectF();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            srcRect.set(0.0f, 0.0f, (float) width, (float) height);
            dstRect.set(0.0f, 0.0f, (float) viewWidth, (float) viewHeight);
            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio. Example: 200x100 into a 400x400 view scales by 2 to
            // 400x200, placed at y 100.
            matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    public void setScrawlPenColor(int color) {
        loadBrush();
        // SRC_IN keeps each pixel's alpha and replaces its colour, for both stroke dots and brush
        // stamps.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        this.strokePaint.setColorFilter(porterDuffColorFilter);
        this.bitmapPaint.setColorFilter(porterDuffColorFilter);
    }

    public void setScrawlPenType(PenType penType) {
        // Removes any transfer mode, including the SRC_OVER that clear() sets.
        this.strokePaint.setXfermode(null);
        this.penType = penType;
    }

    public void setScrawlWidth(float width) {
        int toPixels = toPixels(width);
        this.strokePaint.setStrokeWidth(toPixels);
        // Example: at xdpi 320, width 4 gives an 8 px stroke and 12 px dash spacing.
        this.dashSpacing = toPixels * 1.5f;
    }

    public void setVelocityFilterWeight(float width) {
        this.velocityWeight = width;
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
        // Posts the renderer itself rather than a copy, for a full unclipped draw.
        this.renderThread.postTask(this.renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Otherwise the thread outlives the surface and is reused when it returns.
        if (this.destroyThreadOnDestroy) stopRenderThread();
    }

    private final class ModelObserver implements Observer {

        @Override
        public final void update(Observable observable, Object obj) {
            WordEditor.EditorState editorState = (WordEditor.EditorState) obj;
            // lineStart becomes the first word drawn and itemCount the exclusive end.
            renderer.setWordRange(editorState.lineStart, editorState.itemCount, editorState.cursor);
            ensureRenderThread();
            // The shared renderer is posted, so it draws with whatever its fields hold when the
            // task runs.
            if (renderThread != null && renderThread.isAlive()) renderThread.postTask(renderer);
            if (callBack != null)
                callBack.onPoint(editorState.totalCount, editorState.lineCount, editorState.lineNumber);
        }
    }
}
