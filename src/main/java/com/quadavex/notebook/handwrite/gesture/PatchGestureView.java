/*
 * Builds the patch grid for PatchGestureBase from saved settings and the view size. The
 * constructor reads patch size, line count, finish delay, auto-clear, width mode, average mode and
 * position from the "settings" SharedPreferences. onSizeChanged stores the size and calls
 * layoutPatches, which rebuilds patches, the guide lines and the per-row rectangles handed to an
 * optional BGFrameLayout. The average-mode and position setters rerun the layout at once, and
 * setEnableWidth first rereads the saved patch width.
 */
package com.quadavex.notebook.handwrite.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;

import com.quadavex.notebook.handwrite.render.BaseRenderer;
import com.quadavex.notebook.handwrite.view.BGFrameLayout;
import com.quadavex.notebook.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class PatchGestureView extends PatchGestureBase {
    private static final String TAG = PatchGestureView.class.getSimpleName();

    private Context context;
    private float patchWidth;
    private float patchHeight;
    private int avgPos;

    private int viewWidth;
    private int viewHeight;

    /**
     * Assigning this field directly does not relayout; setEnableAVG does.
     */
    public boolean enableAverage;
    private float minPatchRatio;

    private BGFrameLayout frameLayout;

    public PatchGestureView(Context context, Class<? extends BaseRenderer> clazz) {
        super(context, clazz);
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.minPatchRatio = 0.15F;
        this.avgPos = 0;

        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A key stored with another type throws ClassCastException: values read before it are kept
        // and the rest keep their defaults, so a bad patch_height leaves both patch sizes at 0 and
        // layoutPatches returns early.
        try {
            patchHeight = prefs.getFloat("patch_height", DensityUtil.dpToPx(context, 200f));

            patchWidth = prefs.getFloat("patch_width", DensityUtil.dpToPx(context, 200F));

            patchLines = prefs.getInt("patch_lines", 3);

            writeFinishTime = prefs.getInt("adjust_time", 500);

            autoClear = prefs.getBoolean("auto_clear", false);

            enableWidth = prefs.getBoolean("enable_width", false);

            enableAverage = prefs.getBoolean("enable_avg", false);

            avgPos = prefs.getInt("avg_pos", 0);

            // Stroke auto-splitting is on only while width-based patches are off.
            setAutoSplit(!enableWidth);
        } catch (ClassCastException e) {
        }
    }

    /**
     * @param layoutWidth 单个patch的布局宽
     * @param layoutHeight 单个patch的布局高
     */
    public final void layoutPatches(float layoutWidth, float layoutHeight) {
        int viewWidth = this.viewWidth;
        int viewHeight = this.viewHeight;
        int posIndex = this.avgPos;
        // Sizes below 1 only redraw, leaving the previous patches, an empty array at first.
        if (layoutWidth < 1f || layoutHeight < 1) {
            this.invalidate();
            return;
        }

        patchWidth = layoutWidth;
        patchHeight = layoutHeight;

        // The division is in float; with viewWidth 1080 and layoutWidth 400, 2.7 becomes 3 columns
        // in average mode and 2 otherwise.
        int horCnt = (int) ((this.enableAverage) ? Math.ceil(viewWidth / layoutWidth) : Math.floor(viewWidth / layoutWidth));
        int verCnt = (int) ((this.enableAverage) ? Math.ceil(viewHeight / layoutHeight) : Math.floor(viewHeight / layoutHeight));

        // Without width mode each row is a single full-width patch.
        if (horCnt == 0 || !this.enableWidth) {
            horCnt = 1;
        }

        if (verCnt == 0) {
            verCnt = 1;
        }

        // In average mode a patch keeps the layout size, so ceil counts can overhang: viewHeight
        // 1000 and layoutHeight 400 give 3 rows reaching 1200; otherwise the view is split evenly
        // by integer division, e.g. 1080 / 2 = 540.
        int patchWidth = (this.enableWidth && enableAverage) ? (int) layoutWidth : viewWidth / horCnt;
        int patchHeight = enableAverage ? (int) layoutHeight : viewHeight / verCnt;

        int dstIdx = 0;
        // 按行保存每个格子的区域
        List<List<RectF>> bounds = new ArrayList<>();
        // 格子的左上和右下坐标
        this.patches = new RectF[horCnt * verCnt];
        for (int verPos = 0; verPos < verCnt; verPos++) {
            List<RectF> dstRects = new ArrayList<>();
            for (int horPos = 0; horPos < horCnt; horPos++) {
                // Mirroring anchors the grid to the right or bottom edge, so index 0 starts in
                // that corner and any overhang falls off the opposite edge; with viewWidth 1080
                // and patchWidth 540, case 1 puts horPos 0 at 540 to 1080.
                switch (posIndex) {
                    case 1:
                        // 左右反转, 上下保持
                        this.patches[dstIdx] = new RectF(viewWidth - (horPos + 1) * patchWidth, verPos * patchHeight,
                                viewWidth - horPos * patchWidth, (verPos + 1) * patchHeight);
                        break;
                    case 2:
                        // 上下反转, 左右保持
                        this.patches[dstIdx] = new RectF(horPos * patchWidth, viewHeight - (verPos + 1) * patchHeight,
                                (horPos + 1) * patchWidth, viewHeight - verPos * patchHeight);
                        break;
                    case 3:
                        // 左右反转, 上下反转
                        this.patches[dstIdx] = new RectF(viewWidth - (horPos + 1) * patchWidth, viewHeight - (verPos + 1) * patchHeight,
                                viewWidth - horPos * patchWidth, viewHeight - verPos * patchHeight);
                        break;
                    default:
                        // 不反转
                        this.patches[dstIdx] = new RectF(horPos * patchWidth, verPos * patchHeight,
                                (horPos + 1) * patchWidth, (verPos + 1) * patchHeight);
                        break;
                }
                dstRects.add(this.patches[dstIdx]);
                dstIdx++;
            }
            bounds.add(dstRects);
        }

        // Vertical lines are written for the horCnt - 1 inner column boundaries and horizontal
        // lines for each row's far edge, four floats each; 2 columns and 3 rows fill 16 of the 28
        // slots.
        this.guideCoords = new float[4 * (horCnt+1 + verCnt+1)];// 边框也要画辅助线
        // Starts at -1 because every write pre-increments.
        int coordIndex = -1;
        for (int horPos = 1; horPos<horCnt; horPos++) {
            float posX;
            switch (posIndex) {
                case 1:
                case 3:
                    // 左右反转时竖线从右边算起
                    posX = viewWidth - horPos * patchWidth;
                    break;
                default:
                    posX = horPos * patchWidth;
                    break;

            }
            guideCoords[++coordIndex] = posX;
            guideCoords[++coordIndex] = 0;
            guideCoords[++coordIndex] = posX;
            guideCoords[++coordIndex] = viewHeight;
        }

        // An empty array means no dashed rule lines are drawn after a layout.
        ruleCoords = new float[0];
        // Running verPos up to verCnt includes the far edge of the last row.
        for (int verPos = 1; verPos < verCnt+1; verPos ++) {
            float posY;
            switch (posIndex) {
                case 2:
                case 3:
                    posY = viewHeight - verPos * patchHeight;
                    break;
                default:
                    posY = verPos * patchHeight;
                    break;
            }
            guideCoords[++coordIndex] = 0;
            guideCoords[++coordIndex] = posY;
            guideCoords[++coordIndex] = viewWidth;
            guideCoords[++coordIndex] = posY;
        }

        // The frame only receives rectangles from a layout run after setBGFrameLayout.
        if (frameLayout != null) {
            frameLayout.setBGRects(bounds);
        }
        this.invalidate();
    }

    /**
     * The frame receives the line count only while multi-line mode is on, otherwise -1.
     */
    public final void setPatchLines(int patchLines) {
        // 行数从布局上处理

        this.patchLines = patchLines;
        if (this.multiLinesEnabled && frameLayout != null) {
            frameLayout.setPatchLines(patchLines);
        } else if (frameLayout != null) {
            frameLayout.setPatchLines(-1);
        }
    }

    public final boolean isEnableWidth() {
        return enableWidth;
    }

    public int getAvgPos() {
        return avgPos;
    }

    public float getPatchHeight() {
        return patchHeight;
    }

    public int getPatchLines() {
        return patchLines;
    }

    public float getPatchWidth() {
        return patchWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        // Every size change rebuilds the grid from the stored patch size.
        this.layoutPatches(this.patchWidth, this.patchHeight);

    }

    public void setAVGPos(int pos) {
        this.avgPos = pos;
        this.layoutPatches(this.getPatchWidth(), this.getPatchHeight());
    }

    /**
     * Setting the frame does not relayout, so it gets rectangles at the next layoutPatches.
     */
    public void setBGFrameLayout(BGFrameLayout layout) {
        this.frameLayout = layout;
    }

    public void setEnableAVG(boolean enable) {
        this.enableAverage = enable;
        this.layoutPatches(this.getPatchWidth(), this.getPatchHeight());
    }

    public void setEnableWidth(boolean enableWidth) {
        this.enableWidth = enableWidth;
        this.setAutoSplit(!this.enableWidth);
        // The saved width replaces whatever width the last layout used, while the height stays as
        // it was.
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        patchWidth = prefs.getFloat("patch_width", DensityUtil.dpToPx(context, 200F));
        this.layoutPatches(this.getPatchWidth(), this.getPatchHeight());
    }

    public void setMultiLinesEnabled(boolean multiLinesEnabled) {

        this.multiLinesEnabled = multiLinesEnabled;
        // Reapplies the current line count so the frame switches between it and -1.
        this.setPatchLines(this.patchLines);
    }
}
