// Stand-in for Xiaomi's analytics SDK Analytics (the loader of the analytics apk): there is no
// analytics apk here, so none is found or loaded.
package com.xiaomi.analytics.updater;

import android.content.Context;

import com.xiaomi.analytics.updater.delegate.AnalyticsDelegate;

import java.io.File;

public class Analytics {
    Context context;
    AnalyticsDelegate analyticsInstance;

    AnalyticsDelegate getLocalAnalytics() {
        return null;
    }

    static void loadAnalytics(Analytics analytics, AnalyticsDelegate delegate) {
    }

    File getApkDir() {
        return context.getDir("analytics", Context.MODE_PRIVATE);
    }
}
