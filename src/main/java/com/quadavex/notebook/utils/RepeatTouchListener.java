package com.quadavex.notebook.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calls onRepeat every repeatInterval ms while a view is held, after the key repeat timeout. The
 * touch is not consumed, so the view still gets its click.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {
    protected long repeatInterval = ViewConfiguration.getKeyRepeatDelay();
    private View heldView;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            onRepeat(heldView);
            // The runnable reposts itself, so repeats go on until UP or CANCEL removes it.
            heldView.postDelayed(this, repeatInterval);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A second DOWN before any UP first stops the earlier view's repeats, so only one
                // repeater is ever pending.
                if (heldView != null) {
                    heldView.removeCallbacks(repeater);
                }
                heldView = v;
                v.postDelayed(repeater, ViewConfiguration.getKeyRepeatTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.removeCallbacks(repeater);
                break;
        }
        // Returning false leaves the touch to the view, which still gets its click.
        return false;
    }

    public abstract void onRepeat(View v);
}
