/*
 * Divides the view into rectangular patches and collects strokes per patch. Touches record the
 * patch indexes they cross in selected, and each finished gesture is cloned with those indexes
 * into a pending queue. A FlushRunnable posted on a Handler takes the oldest entry, sends a
 * HandwriteStroke built from the touched patch rectangles to the renderer's handler, and clears
 * the drawn gesture. Lifting a finger schedules a flush after writeFinishTime. Touching down again
 * drops the newest entry and that schedule, so quick strokes keep growing one gesture, unless the
 * new touch forces an immediate flush.
 */
package com.quadavex.notebook.handwrite.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.quadavex.notebook.handwrite.HandwriteStroke;
import com.quadavex.notebook.handwrite.render.BaseRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class PatchGestureBase extends GestureWriterBase {
    private static final String TAG = PatchGestureBase.class.getSimpleName();
    /**
     * Created in the constructor, so it posts to the constructing thread's looper.
     */
    private Handler handler;
    private Runnable flushTask;
    protected boolean autoClear;
    protected boolean enableWidth;
    protected int currentIndex;
    protected boolean multiLinesEnabled;
    protected int patchLines;
    /**
     * Empty until the subclass lays out patches, and patchIndexAt returns -1 while it is empty.
     */
    protected RectF[] patches;
    /**
     * Can contain -1 when a touch falls outside every patch; FlushRunnable drops out-of-range
     * indexes.
     */
    protected List<Integer> selected;
    protected float lastX, lastY;
    protected int lastIndex; // 上一个笔画的patchIndex
    protected ArrayDeque<PendingGesture> pendingGestures; // 待处理的笔画

    /**
     * A snapshot of one finished gesture and the patch indexes it touched, taken when it was
     * queued.
     */
    private final class PendingGesture {
        Gesture gesture;
        List<Integer> indexes;
    }

    private final class FlushRunnable implements Runnable {
        @Override
        public final void run() {
            PendingGesture p = pendingGestures.poll();
            if (p != null) {
                // 建立发送给解析器的笔画
                Gesture gesture = p.gesture;
                List<Integer> indexes = p.indexes;
                // An empty gesture sends nothing but is still reset.
                if(gesture.getStrokesCount() > 0) {
                    List<RectF> bounds = new ArrayList<>();
                    for (Integer index: indexes) {
                        if (index >= 0 && index < patches.length) {
                            bounds.add(patches[index]);
                        }
                    }
                    // When every index is out of range, for example selected is [-1] because the
                    // gesture was drawn outside all patches, this returns before resetGesture, so
                    // the drawn strokes stay.
                    if (bounds.size() == 0) {
                        return;
                    }
                    HandwriteStroke stroke = new HandwriteStroke();
                    stroke.gesture = (Gesture) gesture.clone();
                    stroke.bounds = bounds;
                    stroke.setSelected(multiLinesEnabled);
                    stroke.setOrder(patchLines);
                    stroke.setScale(fontScale);
                    stroke.setIndex(fontStrokeSize);

                    // The stroke goes to the renderer's Handler with what 101 and the stroke as
                    // obj.
                    parser.getHandler().obtainMessage(101, stroke).sendToTarget();
                }

                // 删除该笔画
                resetGesture();

            }
        }
    }


    public PatchGestureBase(Context context, Class<? extends BaseRenderer> clazz) {
        super(context, clazz);
        this.multiLinesEnabled = false;
        this.patches = new RectF[0];
        this.selected = new ArrayList<>();
        this.currentIndex = -1;
        this.handler = new Handler();
        this.flushTask = new FlushRunnable();
        this.lastIndex = -1;
        this.pendingGestures = new ArrayDeque<>();
        this.autoClear = false;
        this.enableWidth = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isInEditMode()) {
            if ((guideCoords != null)) {
                canvas.drawLines(guideCoords, redPaint);
            }
            if ((ruleCoords != null)) {
                canvas.drawLines(ruleCoords, dashedPaint);
            }
        }
    }


    private boolean enqueuePending(Gesture gesture, List<Integer> indexes) {
        PendingGesture p = new PendingGesture();
        p.gesture = gesture;
        p.indexes = indexes;
        return pendingGestures.add(p);
    }

    /**
     * Clears the patch selection, replaces the drawn gesture with an empty one and redraws, so the
     * view shows no strokes afterwards.
     */
    private void resetGesture() {
        selected.clear();
        this.setGesture(new Gesture());
        currentIndex = -1;
        // 清除笔画
        this.invalidate();
    }


    /**
     * 根据触摸坐标和布局信息，判断触摸点落在哪个格子
     * @param event MotionEvent
     * @return  格子索引, 不在任何格子内时为-1
     */
    private int patchIndexAt(MotionEvent event) {
        // Returns the first patch in array order that contains the point; RectF.contains includes
        // left and top but not right and bottom, so with patches [0,100) and [100,200) x = 100
        // gives index 1.
        float x = event.getX();
        float y = event.getY();
        int r = -1;
        for (int i = 0; i<patches.length; i++) {
            if (patches[i].contains(x, y)) {
                r = i;
                break;
            }
        }
        return r;
    }

    @Override
    protected final void onCancel() {}

    @Override
    protected final void onTouchDown(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();

        // Dropping the newest pending entry and its delayed flush is safe, because the view's
        // gesture still holds those strokes and the next lift queues them again with the new one.
        pendingGestures.pollLast();
        handler.removeCallbacks(flushTask);

        currentIndex = patchIndexAt(event);

        // The gesture is flushed at once when the touch lands in a different patch from where the
        // last one lifted and either autoClear is on or that patch was already used; lifting in
        // patch 0 then touching patch 1 flushes only with autoClear, unless patch 1 is in
        // selected.
        if ((autoClear && lastIndex != currentIndex) ||
                (selected.contains(currentIndex) && lastIndex != currentIndex)) {
            Gesture gesture = (Gesture) this.getGesture().clone();
            ArrayList<Integer> s = new ArrayList<>(selected);
            enqueuePending(gesture, s);
            // Posted rather than run inline, so the flush happens after this touch is handled,
            // while resetGesture below clears the view now.
            handler.post(this.flushTask);
            // 删除该笔画
            resetGesture();
            lastIndex = currentIndex;
        }

        // The patch under the finger joins the selection even right after a flush cleared it.
        if (!selected.contains(currentIndex)) {
            selected.add(currentIndex);
        }

    }

    @Override
    protected final void onTouchMove(MotionEvent event) {
        // Every move sample adds the patch under it, so a stroke crossing three patches selects
        // all three.
        currentIndex = patchIndexAt(event);
        if (!selected.contains(currentIndex)) {
            selected.add(currentIndex);
        }
    }

    @Override
    protected final void onTouchUp(MotionEvent event) {
        // 记录松开时所在的格子
        lastIndex = patchIndexAt(event);

        // 延时发送笔画
        Gesture gesture = (Gesture) this.getGesture().clone();
        enqueuePending(gesture, new ArrayList<>(selected));
        // The delay gives the writer writeFinishTime milliseconds to start another stroke before
        // the gesture is sent.
        handler.postDelayed(flushTask, this.writeFinishTime);
    }

    public final boolean isAutoClear() {
        return this.autoClear;
    }

    /**
     * 设置写字时自动删除上一次写的笔画
     * @param autoClear 写字是否自动删除上一次记录
     */
    public void setAutoClear(boolean autoClear){
        this.autoClear = autoClear;
    }

}
