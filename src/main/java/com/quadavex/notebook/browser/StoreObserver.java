/*
 * Reacts to StrokeHolder notifications by copying its current strokes into the fragment's
 * drawState and posting a page refresh to the curl view. Nothing happens while the fragment is
 * detached, since its views and resources are unavailable then.
 */
package com.quadavex.notebook.browser;

import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.utils.StrokeHolder;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

final class StoreObserver implements Observer {
    final LoadCallback loadCallback;

    StoreObserver(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (loadCallback.fragment.isAdded()) {
            List<WordItem> items = StrokeHolder.getInstance().strokes;
            loadCallback.fragment.drawState.setItems(items);
            loadCallback.fragment.curlView.post(new ObserverRefreshRunnable(StoreObserver.this));
        }
    }
}
