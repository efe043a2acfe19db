package com.quadavex.notebook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A note's label: its name on the label colour.
 */
public class LabelView extends TextView {

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets a ColorDrawable background, which is how the label colour is read back.
     */
    public void setBgColor(int color) {
        setBackgroundColor(color);
    }
}
