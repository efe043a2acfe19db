/*
 * Base handwriting view that turns the inherited gesture events into the abstract onTouchDown,
 * onTouchMove, onTouchUp and onCancel hooks, and forwards its settings to a BaseRenderer built
 * from a caller-supplied class. The constructor creates that renderer, the paints for guide and
 * rule lines, and a TouchListener registered in the inherited listener list. Attaching to a window
 * starts the renderer and detaching releases it. When a SimpleOnGestureListener is set, a gesture
 * ending as one short stroke is reported to it as a tap and cancelled instead of reaching
 * onTouchUp.
 */
package com.quadavex.notebook.handwrite.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureStroke;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.utils.DeviceUtils;
import com.quadavex.notebook.handwrite.render.BaseRenderer;
import com.quadavex.notebook.handwrite.render.RenderThread;

import java.util.ArrayList;

public abstract class GestureWriterBase extends BaseGestureView {

    public BaseRenderer parser;// 公开给外部设置

    /**
     * Delay that subclasses wait after a finger lifts before flushing the gesture; 500 unless
     * changed.
     */
    protected int writeFinishTime;

    /**
     * Subclasses copy fontScale and fontStrokeSize onto every stroke they send; fontStrokeSize
     * starts at -1.
     */
    protected float fontScale;
    protected int fontStrokeSize;

    // 辅助线
    protected float[] guideCoords;
    /**
     * Both arrays hold x0, y0, x1, y1 groups as Canvas.drawLines expects; PatchGestureBase draws
     * guideCoords with redPaint and ruleCoords with dashedPaint.
     */
    protected float[] ruleCoords;

    protected Paint redPaint;
    protected Paint dashedPaint;
    protected PathEffect dashEffect;

    /**
     * Both sizes scale with AnotherWriter.unitScale, so a unitScale of 2 gives a 2.4px red line
     * and a 16px tap limit.
     */
    protected static float strokeWidth = 1.2f * AnotherWriter.unitScale;
    static float tapMaxLength = 8f * AnotherWriter.unitScale;

    /**
     * While this is null no tap detection happens, and every gesture end goes to onTouchUp.
     */
    GestureDetector.SimpleOnGestureListener gestureListener;

    private TouchListener touchListener;

    public GestureWriterBase(Context context, Class<? extends BaseRenderer> rendererClass) {
        super(context);
        this.writeFinishTime = 500;
        this.fontScale = 1.0f;
        this.fontStrokeSize = -1;
        // In the layout editor everything below is skipped, so paints, parser and touch listener
        // stay null there.
        if (!isInEditMode()) {
            // Without hardware drawing support the view uses a software layer, called directly on
            // Honeycomb and later, and through reflection on older releases where failures are
            // ignored.
            if (! DeviceUtils.supportsHardwareDrawing()) {
                if (DeviceUtils.isHoneycombOrLater()) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // 旧系统上通过反射设置软件绘制
                    try {
                        getClass().getMethod("setLayerType", int.class, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, null);
                    } catch (Exception e) {
                    }
                }
            }
            setFadeOffset(600000);
            // Starts with an empty Gesture so getGesture has a value before the first stroke.
            this.setGesture((new Gesture()));


            redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Dashes of 3 on and 3 off, starting 1 unit into the pattern.
            dashEffect = new DashPathEffect(new float[] {3, 3}, 1);
            redPaint.setStrokeWidth(strokeWidth);
            redPaint.setColor(0xffff0000);
            dashedPaint.setColor(0xff000000);
            dashedPaint.setPathEffect(dashEffect);

            // parser is null if the renderer class cannot be instantiated, and every
            // parser-forwarding getter and setter below then throws.
            parser = createParser(rendererClass);
            touchListener = new TouchListener();
            // Registering in the inherited listener list is what routes the base view's gesture
            // events to the hooks below.
            listeners.add(touchListener);
        }
    }

    /**
     * Uses the class's public no-argument constructor; on InstantiationException or
     * IllegalAccessException it prints the trace and returns null.
     */
    private static BaseRenderer createParser(Class<? extends BaseRenderer> clazz) {
        BaseRenderer parser = null;
        try {
            parser = clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return parser;
    }

    public Paint.FontMetricsInt getFmi() {
        return parser.fontMetrics;
    }

    public float getFontScale() {
        return fontScale;
    }

    public int getFontStrokeSize() {
        return fontStrokeSize;
    }

    public RectF getReqBitmapSize() {
        return parser.getBounds();
    }

    public int getWriteFinishTime() {
        return writeFinishTime;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parser is started and released with the window attachment, so it exists only while
        // the view is attached; in edit mode there is none.
        if (parser != null) parser.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (parser != null) parser.release();
    }

    /**
     * PatchGestureView turns splitting off whenever width-based patches are enabled.
     */
    public void setAutoSplit(boolean autoSplit) {
        parser.setSplitStrokes(autoSplit);
    }

    public void setFmi(Paint.FontMetricsInt fmi) {
        parser.fontMetrics = fmi;
    }

    public void setFontScale(float scale) {
        fontScale = scale;
    }

    public void setFontStrokeSize(int size) {
        this.fontStrokeSize = size;
    }

    public void setOnParseFinishListener(RenderThread.ResultListener listener) {
        parser.listener = listener;
    }

    public void setParseLevel(RenderThread.Priority level) {
        parser.setPriority(level);
    }

    /**
     * Redraws at once so the new rule lines appear.
     */
    public void setRuleCoords(float[] coords) {
        this.ruleCoords = coords;
        invalidate();
    }

    protected abstract void onCancel();

    protected abstract void onTouchDown(MotionEvent event);

    protected abstract void onTouchMove(MotionEvent event);

    protected abstract void onTouchUp(MotionEvent event);

    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureListener = listener;
    }

    public void setSpanStrType(int strType) {
        parser.setMode(strType);
    }

    public void setStrokeColor(String color) {
        parser.setColor(color);
    }

    public void setWriteFinishTime(int delay) {
        writeFinishTime = delay;
    }

    private final class TouchListener implements BaseGestureView.GestureListener {
        @Override
        public final void onGestureCancelled() {
            GestureWriterBase.this.onCancel();
        }

        @Override
        public final void onGestureStart(MotionEvent event) {
            // Each gesture start hides any soft keyboard open for this window before the down hook
            // runs.
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
            GestureWriterBase.this.onTouchDown(event);
        }

        @Override
        public final void onGestureEnd(BaseGestureView v, MotionEvent event) {
            GestureWriterBase self = GestureWriterBase.this;
            boolean tapGesture = false;
            Gesture g = v.getGesture();
            // A tap needs a listener, a gesture, exactly one stroke and a length under
            // tapMaxLength; with unitScale 1, a single 5px dab is a tap, while two strokes or an
            // 8px line go to onTouchUp.
            if (self.gestureListener == null || g == null) {
                tapGesture = false;
            } else if (g.getStrokesCount() == 1 && g.getLength() < tapMaxLength) {
                tapGesture = true;
            }

            if (tapGesture) {
                // 单击: 取消当前笔画
                self.gestureListener.onSingleTapConfirmed(event);
                self.isDrawing = false;
                self.currentGesture.addStroke(new GestureStroke(self.currentPoints));
                long now = SystemClock.uptimeMillis();
                event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                ArrayList<GestureListener> listeners = self.listeners;

                int i = 0;
                for (int n = listeners.size(); i < n; ++i) {
                    // Every registered listener hears the cancel, including this one, which routes
                    // it to onCancel.
                    listeners.get(i).onGestureCancelled();
                }
                event.recycle();
                self.clearOrFade(false, false, true);
                // Gesture state is reset after clearing so the next touch starts a fresh stroke.
                self.inGestureMode = false;
                self.strokeWasActive = false;
                self.currentPoints.clear();
                ArrayList<Object> endCallbacks = self.endCallbacks;
                int j = 0;
                for (int m = endCallbacks.size(); j < m; j++) {
                    endCallbacks.get(j);
                }
            } else {
                self.onTouchUp(event);
            }

        }

        @Override
        public final void onGestureMove(MotionEvent event) {
            GestureWriterBase.this.onTouchMove(event);
        }
    }
}
