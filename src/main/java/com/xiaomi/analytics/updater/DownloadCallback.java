/*
 * Receives the update result from Updater. On the first finish, when no analytics delegate is
 * active yet, it loads the local one, initializes it, stores it and loads it. When a delegate
 * already exists and the file changed, it kills the current process while the app is in the
 * background.
 */
package com.xiaomi.analytics.updater;

import android.os.Process;

import com.xiaomi.analytics.updater.delegate.AnalyticsDelegate;
import com.xiaomi.analytics.updater.util.AndroidUtils;
import com.xiaomi.analytics.updater.util.Logger;

final class DownloadCallback implements Updater.Callback {
    final Analytics analytics;

    DownloadCallback(Analytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public final void onFinished(boolean fileChanged) {
        // A null instance means nothing is running yet, so the downloaded copy can be used at once
        // without a restart.
        if (analytics.analyticsInstance == null) {
            Logger.d("Analytics-sdk", "download finished, use new analytics.");
            AnalyticsDelegate localAnalytics = analytics.getLocalAnalytics();
            if (localAnalytics != null) {
                // init runs before the delegate is stored in analyticsInstance and passed to
                // loadAnalytics. A null delegate is still stored and passed on.
                localAnalytics.init();
            }
            analytics.analyticsInstance = localAnalytics;
            Analytics.loadAnalytics(analytics, analytics.analyticsInstance);
        } else {
            // restart the process so the downloaded file is picked up
            if (fileChanged && !AndroidUtils.isForeground(analytics.context)) {
                Process.killProcess(Process.myPid());
            }
        }
    }
}
