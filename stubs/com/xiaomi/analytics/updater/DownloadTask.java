// Stand-in for Xiaomi's analytics SDK DownloadTask (the task that downloads the analytics apk):
// there is no analytics service here, so it does nothing.
package com.xiaomi.analytics.updater;

final class DownloadTask implements Runnable {
    DownloadTask(Updater updater) {
    }

    @Override
    public void run() {
    }
}
