/*
 * Builds a grid of colour swatches on the first show and reuses it, dropping it down below the
 * given anchor each time. Tapping a swatch closes the popup and passes that swatch's colour to
 * colorListener, which may be set at construction or later.
 */
package com.quadavex.notebook.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.PopupWindow;

import com.quadavex.notebook.utils.DensityUtil;

/**
 * A popup of colour swatches below an anchor view; a tap reports the colour and closes it.
 */
public class ColorPalettePopup {

    public interface ColorListener {
        void onColorSelected(int color);
    }

    /**
     * Eighteen colours at six per row make three rows; GridLayout fills row by row, so a swatch's
     * child index in the grid equals its index here.
     */
    private static final int[] COLORS = {
            0xFF000000, 0xFF616161, 0xFF9E9E9E, 0xFFFFFFFF, 0xFF795548, 0xFFF44336,
            0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFF8BC34A, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722
    };

    public ColorListener colorListener;
    private final Context context;
    private PopupWindow popup;

    public ColorPalettePopup(Context context) {
        this.context = context;
    }

    public ColorPalettePopup(Context context, ColorListener colorListener) {
        this(context);
        this.colorListener = colorListener;
    }

    public void show(View anchor) {
        // The grid and popup are made only once, so later calls just show the same popup below
        // whatever anchor is passed.
        if (popup == null) {
            // Each swatch is 32 dp square, with a 4 dp margin around it and 4 dp padding around
            // the grid.
            int size = (int) DensityUtil.dpToPx(context, 32f);
            int gap = (int) DensityUtil.dpToPx(context, 4f);
            GridLayout grid = new GridLayout(context);
            grid.setColumnCount(6);
            grid.setPadding(gap, gap, gap, gap);
            for (final int color : COLORS) {
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup field is read at click time, after it has been assigned below;
                        // the popup is closed before the listener runs.
                        popup.dismiss();
                        if (colorListener != null) {
                            colorListener.onColorSelected(color);
                        }
                    }
                });
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = size;
                params.height = size;
                params.setMargins(gap, gap, gap, gap);
                grid.addView(swatch, params);
            }
            // Focusable, so the popup takes input while it is shown.
            popup = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
            popup.setOutsideTouchable(true);
        }
        popup.showAsDropDown(anchor);
    }
}
