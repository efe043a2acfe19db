// Stand-in for Xiaomi's analytics SDK CheckTask (the task that checks for a new analytics apk):
// there is no analytics service here, so it does nothing.
package com.xiaomi.analytics.updater;

final class CheckTask implements Runnable {
    CheckTask(Updater updater) {
    }

    @Override
    public void run() {
    }
}
