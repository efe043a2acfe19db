/*
 * Re-lays out the pages from the fragment's drawState after StoreObserver posts it to the curl
 * view.
 */
package com.quadavex.notebook.browser;

final class ObserverRefreshRunnable implements Runnable {
    final StoreObserver observer;

    ObserverRefreshRunnable(StoreObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        BrowserFragment.showPages(observer.loadCallback.fragment, observer.loadCallback.fragment.drawState);
    }
}
