/*
 * Receives the outcome of LoadStrokesTask for BrowserFragment. StrokeHolder is cleared when the
 * load starts. On a result, the loaded file becomes the fragment's cacheFile, and the first page's
 * items fill drawState. A RefreshRunnable is then posted to lay out pages, and a StoreObserver is
 * registered so later StrokeHolder changes refresh the view. loadTask is cleared so a new load can
 * begin; cancellation does nothing here.
 */
package com.quadavex.notebook.browser;

import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.io.TaskCallback;
import com.quadavex.notebook.utils.StrokeHolder;

import android.support.v4.util.Pair;

import java.io.File;
import java.util.List;

final class LoadCallback implements TaskCallback {
    final BrowserFragment fragment;
    final File file;

    LoadCallback(BrowserFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onStart() {
        StrokeHolder.getInstance().clear();
    }

    @Override
    public void onResult(Object result) {
        fragment.cacheFile = file;
        List<Pair<?, List<WordItem>>> strokePages = (List<Pair<?, List<WordItem>>>) result;
        // Only the second element of the first pair is used; an empty list leaves drawState
        // unchanged.
        if (strokePages.size() > 0) {
            Pair<?, List<WordItem>> firstPage = strokePages.get(0);
            fragment.drawState.setItems(firstPage.second);
            fragment.curlView.post(new RefreshRunnable(LoadCallback.this));
        }
        // Registered even for an empty result; the fragment's onDestroy removes it.
        StrokeHolder.getInstance().addObserver(new StoreObserver(LoadCallback.this));
        fragment.loadTask = null;
    }

    @Override
    public void onCancel() {
    }
}
