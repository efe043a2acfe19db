// Stand-in for Xiaomi's analytics SDK InitTask (the task that prepares the updater):
// there is no analytics service here, so it does nothing.
package com.xiaomi.analytics.updater;

final class InitTask implements Runnable {
    InitTask(Updater updater) {
    }

    @Override
    public void run() {
    }
}
