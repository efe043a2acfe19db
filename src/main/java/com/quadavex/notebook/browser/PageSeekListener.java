/*
 * Moves the curl view to the page picked on the seek bar once the user lets go. onProgressChanged
 * records the zero-based target, so seek value 1 becomes index 0, and whether the user caused the
 * change. onStopTrackingTouch applies the target only for user changes, so progress set by
 * showPages does not turn pages.
 */
package com.quadavex.notebook.browser;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

final class PageSeekListener implements DiscreteSeekBar.OnProgressChangeListener {

    final BrowserFragment fragment;
    private int pendingIndex = 1;
    private boolean fromUser = false;

    PageSeekListener(BrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        this.pendingIndex = value - 1;
        this.fromUser = fromUser;
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        if (fromUser) {
            fragment.curlView.setCurrentIndex(pendingIndex);
        }
    }
}
