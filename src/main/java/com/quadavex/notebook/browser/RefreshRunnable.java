/*
 * Runs showPages for the fragment after a load, posted by LoadCallback to the curl view's queue.
 */
package com.quadavex.notebook.browser;

final class RefreshRunnable implements Runnable {
    final LoadCallback loadCallback;

    RefreshRunnable(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void run() {
        BrowserFragment.showPages(loadCallback.fragment, loadCallback.fragment.drawState);
    }
}
