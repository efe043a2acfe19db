/*
 * Records touch strokes as an android.gesture Gesture while drawing a smoothed,
 * speed-dependent-width ink trail into an offscreen bitmap shown over the FrameLayout's children.
 * dispatchTouchEvent drives the flow: each point goes to addSmoothPoint, which keeps a short
 * window of points, fits a cubic Bezier between the middle two and stamps a brush bitmap along it,
 * while a distance-filtered copy goes to currentPoints and the listeners. On UP or CANCEL,
 * finishStroke stores a GestureStroke and calls clearOrFade, which may post FadeRunnable to drop
 * the gesture later. draw shows the bitmap only while currentGesture is non-null. Width and speed
 * state is static, so all instances share it.
 */
package com.quadavex.notebook.handwrite.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.utils.BezierCurve;
import com.quadavex.notebook.utils.PointPair;
import com.quadavex.notebook.utils.Point2D;

import java.util.ArrayList;
import java.util.List;

public class BaseGestureView extends FrameLayout {
    private static final String TAG = BaseGestureView.class.getSimpleName();

    // ---- Fading Related ----
    private long fadeDelay  = 150L;
    /**
     * Delay in ms before fadeTask first runs after a stroke; fadeDelay is how far past
     * fadeStartTime a run must come before the gesture is dropped, so with defaults ink stays
     * about 420 + 150 ms.
     */
    private long fadeOffset = 420L;
    private boolean fadeEnabled = true;
    /**
     * Only the value 1 is tested, in clearOrFade, where it defers clearing to the next touch.
     */
    private int fadeMode = 1;
    /**
     * True while FadeRunnable is reposting itself; a new DOWN then discards the old gesture.
     */
    private boolean isFading;
    /**
     * True from when a fade is scheduled until it finishes or a DOWN cancels it.
     */
    private boolean isFadingOut = false;
    private final FadeRunnable fadeTask = new FadeRunnable();
    /**
     * Set to now plus fadeOffset, so the span measured on the first run starts near zero.
     */
    private long fadeStartTime;
    /**
     * Set by FadeRunnable and setGesture; the next DOWN then drops currentGesture and starts a new
     * one.
     */
    private boolean needsClear;

    // ---- Gesture recording / display ----
    private int orientation = 1;
    boolean            isDrawing;      // 是否是画线状态
    Gesture currentGesture;  // 记录笔画的点等相关信息
    boolean         inGestureMode  = false;
    boolean         strokeWasActive = false;
    /**
     * Raw points of the stroke in progress; made into a GestureStroke and cleared in finishStroke.
     */
    final ArrayList<GesturePoint>    currentPoints = new ArrayList(100);
    final ArrayList<GestureListener> listeners = new ArrayList();
    private final ArrayList<Object> pendingCallbacks = new ArrayList();
    final ArrayList<Object> endCallbacks = new ArrayList();
    private boolean            showCache = true;
    private boolean            interceptEnabled = true;
    /**
     * Last point accepted by addMovePoint; reset to the DOWN point on each ACTION_DOWN.
     */
    private float lastX;
    private float lastY;
    /**
     * When set and it consumes an event, all drawing and recording for that event is skipped.
     */
    private GestureDetector gestureDetector;

    // ---- Paint that clears the stroke canvas ----
    Paint         paint  = new Paint();

    /** Minimum and maximum brush width in pixels */
    private static int minWidth ;
    /**
     * Static, so constructing any instance rewrites both widths for all instances.
     */
    private static int maxWidth ;

    /**
     * Sliding window of at most four points; created by resetCanvas on the first layout pass.
     */
    private List<Point2D> recentPoints;
    /**
     * Width reached at the end of the last drawn segment, used as the next segment's start width.
     */
    private static float currentWidth;
    private static float previousSpeed;
    /**
     * DOWN position; updateDirtyRect always spans from here.
     */
    private float startX;
    private float startY;
    /**
     * Weight of the new speed when blended with previousSpeed.
     */
    private float smoothingFactor;

    /**
     * Recycled Point2D objects so touch handling does not allocate a point per event.
     */
    private List<Point2D> pointPool = new ArrayList<>();
    /**
     * Shared result of computeControlPoints; callers must read start and end before the next call
     * overwrites them.
     */
    private PointPair resultPair = new PointPair();
    private BezierCurve bezier = new BezierCurve();

    // ---- Optimized stroke rendering ----
    private Bitmap strokeBitmap = null;
    private Canvas strokeCanvas = null;
    /**
     * Whole brush bitmap, used as the source rectangle for every stamp.
     */
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Bitmap brushBitmap;

    /**
     * Area repainted after each event; dispatchTouchEvent pads it by maxWidth so stamp edges are
     * covered.
     */
    private RectF dirtyRect;

    public BaseGestureView(Context context) {
        super(context);
        // A ViewGroup skips its own drawing by default; without this, draw would not run and no
        // ink would show.
        setWillNotDraw(false);
        // CLEAR mode makes strokeCanvas.drawPaint(paint) erase the stroke bitmap to transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        brushBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.brush_a6);
        srcRect.set(0, 0, brushBitmap.getWidth(), brushBitmap.getHeight());
        // At density 2 this gives 12 px minimum and 20 px maximum.
        minWidth = dpToPx(6.0f);
        maxWidth = dpToPx(10.0f);
        smoothingFactor = 0.6f; // 可以根据需求调整平滑系数
        dirtyRect = new RectF();
        // Fires on every layout pass, including the first, so the bitmap is wiped and the
        // smoothing state reset whenever layout changes.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                resetCanvas();
            }
        });
    }

    /**
     * Rounds density times dp, e.g. 6 dp at density 2.625 is 15.75, giving 16.
     */
    private int dpToPx(float dp) {
        return Math.round(getContext().getResources().getDisplayMetrics().density * dp);
    }
    /**
     * Finds the midpoints of k0k1 and k1k2, picks a point between them weighted by the segment
     * lengths, then shifts both midpoints so that point lands on k1. Example: k0 (0,0), k1 (4,0),
     * k2 (4,2) give midpoints (2,0) and (4,1), lengths 4 and 2, offset 1/3, mid (3.33,0.67), shift
     * (0.67,-0.67), controls (2.67,-0.67) and (4.67,0.33).
     */
    private PointPair computeControlPoints(Point2D k0, Point2D k1, Point2D k2) {
        float xc1 = (k0.x + k1.x) / 2.0f;
        float yc1 = (k0.y + k1.y) / 2.0f;
        float xc2 = (k1.x + k2.x) / 2.0f;
        float yc2 = (k1.y + k2.y) / 2.0f;

        // Calculate distances
        float len1 = (float) Math.sqrt((k0.x - k1.x) * (k0.x - k1.x)
                + (k0.y - k1.y) * (k0.y - k1.y));
        float len2 = (float) Math.sqrt((k1.x - k2.x) * (k1.x - k2.x)
                + (k1.y - k2.y) * (k1.y - k2.y));
        float k1Offset = len2 / (len1 + len2);
        // Both lengths zero (all three points equal) gives 0/0; the offset 0 then uses the second
        // midpoint.
        k1Offset = Float.isNaN(k1Offset) ? 0 : k1Offset;

        float xMid = xc2 + (xc1 - xc2) * k1Offset;
        float yMid = yc2 + (yc1 - yc2) * k1Offset;

        // Final control points
        float dx = k1.x - xMid;
        float dy = k1.y - yMid;

        resultPair.start = obtainPoint( xc1 + dx, yc1 + dy);
        resultPair.end   = obtainPoint( xc2 + dx, yc2 + dy);

        return resultPair;
    }
    /**
     * Reuses the most recently pooled point, or allocates when the pool is empty.
     */
    private Point2D obtainPoint(float x, float y) {
        Point2D p;
        int count = pointPool.size();
        if (count == 0) {
            p = new Point2D();
        } else {
            p = pointPool.remove(count - 1);
        }

        p.x = x;
        p.y = y;
        p.time = System.currentTimeMillis();
        return p;
    }
    /**
     * Stops any pending fade and drops the gesture, which hides the bitmap in draw.
     */
    private void resetState() {
        isFadingOut = false;
        isFading = false;
        removeCallbacks(fadeTask);
        currentGesture = null;
    }
    /**
     * Skips a point only when both moves are under 3 px: (100,100) to (102,110) is kept since dy
     * is 10. This filter affects only recorded points and onGestureMove; the ink uses every point.
     */
    private void addMovePoint(MotionEvent event) {
        // short-circuit if the new point is too close to the last one
        float x = event.getX();
        float y = event.getY();
        float deltaX = Math.abs(x - lastX);
        float deltaY = Math.abs(y - lastY);
        if (deltaX < 3 && deltaY < 3) {
            return; // too close
        }
        lastX = x;
        lastY = y;

        currentPoints.add(new GesturePoint(x, y, event.getEventTime()));
        final ArrayList<GestureListener> listeners = this.listeners;
        final int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onGestureMove(event);
        }
    }
    /**
     * The stroke is added to the gesture even when cancelled; with no gesture the listeners just
     * get onGestureCancelled.
     */
    private void finishStroke(MotionEvent event, boolean cancelled) {
        isDrawing = false;
        if (currentGesture != null) {
            GestureStroke stroke = new GestureStroke(currentPoints);
            currentGesture.addStroke(stroke);

            if (cancelled) {
                cancelStroke();
            } else {
                final ArrayList<GestureListener> listeners = this.listeners;
                final int count = listeners.size();
                for (int i = 0; i < count; i++) {
                    listeners.get(i).onGestureEnd(this, event);
                }
                clearOrFade(fadeEnabled, inGestureMode, false);
            }
        } else {
            cancelStroke();
        }
        // Cleared after the stroke is built so the next DOWN starts a fresh point list.
        currentPoints.clear();
        strokeWasActive = inGestureMode;
        inGestureMode = false;

        final ArrayList<Object> actions = endCallbacks;
        final int count = actions.size();
        for (int i = 0; i < count; i++) {
            actions.get(i);
        }
    }
    /**
     * A pooled point may be handed out again, so callers must not keep using it.
     */
    private void recyclePoint(Point2D p) {
        pointPool.add(p);
    }
    /**
     * notify=true takes clearOrFade's immediate path: the gesture is dropped at once with no fade.
     */
    private void cancelStroke() {
        final ArrayList<GestureListener> listeners = this.listeners;
        final int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onGestureCancelled();
        }
        clearOrFade(false, false, true);
    }
    /**
     * Resets the box to span the DOWN point and (x,y); addSmoothPoint then grows it to cover
     * stamps.
     */
    private void updateDirtyRect(float x, float y) {
        dirtyRect.left   = Math.min(startX, x);
        dirtyRect.right  = Math.max(startX, x);
        dirtyRect.top    = Math.min(startY, y);
        dirtyRect.bottom = Math.max(startY, y);
    }

    /**
     * With a window p0..p3 it draws the segment p1 to p2, taking control1 from (p0,p1,p2) and
     * control2 from (p1,p2,p3), then drops p0, so ink lags one point behind the finger. On DOWN
     * the first point is duplicated and added again by the fall-through, giving three copies; the
     * first MOVE draws a zero-length segment and the next one draws from the DOWN point.
     */
    private void addSmoothPoint(Point2D targetPoint) {
        recentPoints.add(targetPoint);
        int pointCount = recentPoints.size();

        if (pointCount > 3) {
            // 1. Compute segment1 control
            PointPair pp1 = computeControlPoints(
                    recentPoints.get(0),
                    recentPoints.get(1),
                    recentPoints.get(2)
            );
            // Taken before the second call because both calls return the same shared pair.
            Point2D controlA = pp1.end;
            recyclePoint(pp1.start);

            // 2. Compute segment2 control
            PointPair pp2 = computeControlPoints(
                    recentPoints.get(1),
                    recentPoints.get(2),
                    recentPoints.get(3)
            );
            Point2D controlB = pp2.start;
            recyclePoint(pp2.end);

            // 3. Create the Bezier curve
            BezierCurve curve = bezier;
            Point2D start = recentPoints.get(1);
            Point2D end   = recentPoints.get(2);
            curve.start   = start;
            curve.control1 = controlA;
            curve.control2 = controlB;
            curve.end      = end;

            // 4. Compute speed-based smoothing
            float prevSpeed = previousSpeed;
            // Distance between the segment ends, used as speed per event rather than per unit of
            // time.
            float speed = curve.end.distanceTo(curve.start);
            if (Float.isNaN(speed)) {
                speed = 0f;
            }
            // Blends then halves, e.g. previous 0.6, distance 10, factor 0.6: (0.24 + 6) / 2 =
            // 3.12.
            speed = (prevSpeed * (1 - smoothingFactor) + speed * smoothingFactor) / 2;

            // 5. Compute dynamic width
            float targetWidth;
            // Base width is maxWidth/(1+speed) clamped to minWidth: 20/4.12 = 4.85 becomes 12.
            // When width is above minimum and the square root of the gap between squared widths
            // exceeds 3 * AnotherWriter.unitScale, the root mean square is used to ease the
            // change: 16 toward 12 gives sqrt(112) = 10.6, then sqrt(200) = 14.1 if the threshold
            // is smaller.
            if (currentWidth > minWidth) {
                float newWidth = Math.max(maxWidth / (1 + speed), minWidth);
                float targetSize = newWidth * newWidth;
                float currentSize = currentWidth * currentWidth;
                if (Math.sqrt(Math.abs(targetSize - currentSize)) > (3 * AnotherWriter.unitScale)) {
                    targetWidth = (float) Math.sqrt((targetSize + currentSize) / 2);
                } else {
                    targetWidth = Math.max(maxWidth / (1 + speed), minWidth);
                }
            } else {
                targetWidth = Math.max(maxWidth / (1 + speed), minWidth);
            }
            float startWidth = currentWidth;

            // 6. Ensure our stroke bitmap/canvas is created
            ensureCanvas();

            // 7. Approximate curve length for drawing steps
            float dWidth = targetWidth - startWidth;
            // About one stamp per pixel of curve; a segment shorter than 1 px draws nothing.
            float curveLength = (float) Math.floor(curve.approximateLength());

            // 8. Draw interpolated points along the curve
            for (int i = 0; i < curveLength; i++) {
                // t stays below 1, so the end point is stamped first by the next segment, not
                // here.
                float t = i / curveLength;
                float t2 = t * t;
                float t3 = t * t * t;
                float oneMinusT = 1 - t;
                float oneMinusT2 = oneMinusT * oneMinusT;
                float oneMinusT3 = oneMinusT2 * oneMinusT;

                // Cubic Bezier position at t from the four curve points.
                float dx = oneMinusT3 * curve.start.x
                        + 3 * oneMinusT2 * t * curve.control1.x
                        + 3 * oneMinusT * t2 * curve.control2.x
                        + t3 * curve.end.x;

                float dy = oneMinusT3 * curve.start.y
                        + 3 * oneMinusT2 * t * curve.control1.y
                        + 3 * oneMinusT * t2 * curve.control2.y
                        + t3 * curve.end.y;

                // Shadows the static field; width follows t cubed, so it stays near the start
                // width until late in the segment, and the halving gives a radius. Start 16,
                // target 12, t 0.5: 16 - 0.5 = 15.5, radius 7.75.
                float currentWidth = (float) (startWidth + (t3 * dWidth)) / 2f;

                // Compute bounding box for this drawn bitmap
                dstRect.set(dx - currentWidth,
                        dy - currentWidth,
                        dx + currentWidth,
                        dy + currentWidth);

                // Paint the brush bitmap to the strokeCanvas
                strokeCanvas.drawBitmap(brushBitmap, srcRect, dstRect, null);

                // Expand dirty rect as needed
                if (dx < dirtyRect.left) {
                    // The rect grows only when a centre is outside it, so the maxWidth padding on
                    // invalidate covers stamp edges.
                    dirtyRect.left = dx - currentWidth;
                } else if (dx > dirtyRect.right) {
                    dirtyRect.right = dx + currentWidth;
                }

                if (dy < dirtyRect.top) {
                    dirtyRect.top = dy - currentWidth;
                } else if (dy > dirtyRect.bottom) {
                    dirtyRect.bottom = dy + currentWidth;
                }
            }

            // 9. Remember speed and width for the next segment
            previousSpeed = speed;
            // Written through the class name because the loop's local currentWidth shadows the
            // field.
            BaseGestureView.currentWidth = targetWidth;

            // 10. Recycle points that are no longer needed
            recyclePoint(recentPoints.remove(0));
            recyclePoint(controlA);
            recyclePoint(controlB);
        } else if (pointCount == 1) {
            // If only one point so far, store a duplicate
            Point2D p = recentPoints.get(0);
            // Duplicate so the window fills and the first segment starts at the first touch point.
            recentPoints.add(obtainPoint(p.x, p.y));
        }
    }
    /**
     * Created once at the view's size; skipped while width or height is zero. A later size change
     * keeps the first bitmap.
     */
    private void ensureCanvas() {
        if (strokeBitmap == null && getWidth() > 0 && getHeight() > 0) {
            strokeBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            strokeCanvas = new Canvas(strokeBitmap);
        }
    }
    /**
     * Fading: posts fadeTask after fadeOffset; it reposts every 16 ms until fadeDelay passes, then
     * drops the gesture. Without fading, clear posts a task that drops it later; fadeMode 1 posts
     * one that only sets needsClear, leaving the ink until the next DOWN; notify or another mode
     * drops it now.
     */
    final void clearOrFade(boolean shouldFade, boolean clear, boolean notify) {
        // Removed first so at most one fadeTask is pending.
        removeCallbacks(fadeTask);
        needsClear = false;

        fadeTask.flushOnEnd = clear;
        fadeTask.clearOnEnd = false;

        if (shouldFade && currentGesture != null) {
            isFadingOut = true;
            isFading = false;
            fadeStartTime = AnimationUtils.currentAnimationTimeMillis() + fadeOffset;
            postDelayed(fadeTask, fadeOffset);
        } else {
            isFadingOut = false;
            isFading = false;

            if (!notify) {
                if (clear) {
                    postDelayed(fadeTask, fadeOffset);
                    return;
                }
                if (fadeMode == 1) {
                    // let the fade task mark the gesture for clearing
                    fadeTask.clearOnEnd = true;
                    postDelayed(fadeTask, fadeOffset);
                    return;
                }
            }

            currentGesture = null;
            invalidate();
        }
    }
    /**
     * Start width is max((min+max)/3, min) in integer division: 12 and 20 give 10, so 12.
     */
    public final void resetCanvas() {
        if(recentPoints == null) {
            recentPoints = new ArrayList();
        } else {
            recentPoints.clear();
        }
        previousSpeed = 0.6f;
        currentWidth  = Math.max((minWidth + maxWidth) / 3, minWidth);

        ensureCanvas();
        if (strokeBitmap != null) {
            strokeCanvas.drawPaint(paint);
        }
        invalidate();
    }
    /**
     * Always returns true so this view keeps getting the rest of the touch stream.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.dispatchTouchEvent(event);
        }
        boolean intercept = false;
        // Evaluated before this event changes any state.
        if ((inGestureMode || (currentGesture != null && currentGesture.getStrokesCount() > 0 && strokeWasActive))
                && interceptEnabled) {
            intercept = true;
        }

        ensureCanvas();
        handleTouch:
        if (gestureDetector == null || !gestureDetector.onTouchEvent(event)) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isDrawing = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    inGestureMode = false;

                    // A gesture set by setGesture or marked by FadeRunnable is dropped rather than
                    // appended to.
                    if(needsClear) {
                        needsClear = false;
                        currentGesture = null;
                    }
                    // If the fade is already running the old gesture goes; if only scheduled, the
                    // timer stops and the new stroke joins the same gesture.
                    if (isFading) {
                        resetState();
                    } else if (isFadingOut) {
                        isFadingOut = false;
                        isFading = false;
                        removeCallbacks(fadeTask);
                    }
                    if (currentGesture == null) {
                        currentGesture = new Gesture();
                        // Strokes of a faded, cancelled or dropped gesture are wiped so they do
                        // not show again with the new one.
                        if (strokeBitmap != null) strokeCanvas.drawPaint(paint);
                    }
                    currentPoints.add(new GesturePoint(lastX, lastY, event.getEventTime()));

                    final ArrayList<GestureListener> listeners = this.listeners;
                    final int countDown = listeners.size();
                    for (int i = 0; i < countDown; i++) {
                        listeners.get(i).onGestureStart(event);
                    }

                    // Keeps ancestors from intercepting the rest of the stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    recentPoints.clear();

                    startX = x;
                    startY = y;
                    // Falls through, so MOVE handling adds the same point again and addMovePoint
                    // filters it out.
                    addSmoothPoint(obtainPoint(x,y));
                    // falls through to the move handling
                case MotionEvent.ACTION_MOVE:
                    updateDirtyRect(x, y);
                    addSmoothPoint(obtainPoint(x,y));
                    if (isDrawing) {
                        addMovePoint(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    updateDirtyRect(x, y);
                    addSmoothPoint(obtainPoint(x,y));
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (isDrawing) {
                        finishStroke(event, false);
                    }
                    break;
                // No point is drawn for a cancel; the stroke is just closed.
                case MotionEvent.ACTION_CANCEL:
                    if (isDrawing) {
                        finishStroke(event, true);
                    }
                    break;
                // Other actions skip the invalidate below through the labelled break.
                default:
                    break handleTouch;
            }

            invalidate(
                    (int) (dirtyRect.left - maxWidth),
                    (int) (dirtyRect.top - maxWidth),
                    (int) (dirtyRect.right + maxWidth),
                    (int) (dirtyRect.bottom + maxWidth)
            );
        }

        // Children still get the event, but as a cancel while a gesture is being captured.
        if (intercept) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(event);
        return true;
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The bitmap is shown only while a gesture exists, so setting currentGesture to null hides
        // strokes; they are erased when the next gesture starts.
        if (currentGesture != null && showCache && strokeBitmap != null) {
            canvas.drawBitmap(strokeBitmap, 0, 0, null);
        }
    }
    /**
     * Null before the first touch, after a cancel, and after a fade completes.
     */
    public Gesture getGesture() {
        return currentGesture;
    }
    public int getOrientation() {
        return orientation;
    }
    /**
     * Stops a posted fadeTask so it does not run after detachment.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resetState();
    }
    /**
     * Applies to fades scheduled after this call; an already-posted task keeps its delay.
     */
    public void setFadeOffset(long v) {
        fadeOffset = v;
    }
    /**
     * The new gesture's strokes are not drawn into the wiped bitmap, and needsClear makes the next
     * DOWN replace it.
     */
    public void setGesture(Gesture gesture) {
        if (currentGesture != null) {
            clearOrFade(false, false, true);
        }
        resetCanvas();
        currentGesture = gesture;
        needsClear = true;
        invalidate();
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }


    /**
     * Runs in fade mode while isFadingOut is set; otherwise it is a single delayed clear.
     */
    private final class FadeRunnable implements Runnable {
        boolean flushOnEnd;
        boolean clearOnEnd;

        @Override
        public final void run() {
            if (isFadingOut) {
                final long span =
                        AnimationUtils.currentAnimationTimeMillis() - fadeStartTime;
                // Past fadeDelay the gesture is dropped; before that isFading is set and the task
                // reposts itself after 16 ms.
                if (span > fadeDelay) {
                    if (flushOnEnd) {
                        ArrayList<Object> actions = pendingCallbacks;
                        int count = actions.size();
                        for(int i = 0 ; i < count ; i++) {
                            actions.get(i);
                        }
                    }
                    // mark as gone
                    strokeWasActive = false;
                    isFadingOut = false;
                    isFading    = false;
                    currentGesture = null;
                } else {
                    // continue fading
                    isFading = true;
                    postDelayed(this, 0x10);
                }
            } else {
                // Only marks the gesture; it stays visible until the next DOWN clears it.
                if (clearOnEnd) {
                    needsClear = true;
                } else {
                    ArrayList<Object> actions = pendingCallbacks;
                    int count = actions.size();
                    for(int i = 0 ; i < count ; i++) {
                        actions.get(i);
                    }
                    isFading = false;
                    currentGesture = null;
                    strokeWasActive = false;
                }
            }
            invalidate();
        }
    }


    /**
     * onGestureStart comes on DOWN, then onGestureMove for each point passing the 3 px filter (the
     * DOWN point never does), then onGestureEnd on UP or onGestureCancelled on CANCEL.
     */
    public interface GestureListener{

        void onGestureCancelled();
        void onGestureEnd(BaseGestureView view, MotionEvent event);
        void onGestureStart(MotionEvent event);
        void onGestureMove(MotionEvent event);
    }
}
