// Stand-in for Xiaomi's analytics SDK AnalyticsDelegate: the analytics implementation loaded from the
// analytics apk.
package com.xiaomi.analytics.updater.delegate;

public interface AnalyticsDelegate {
    void init();
}
