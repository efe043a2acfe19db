// Stand-in for Xiaomi's analytics SDK SystemUtils: there is no analytics update service here, so
// updates are always disabled.
package com.xiaomi.analytics.updater.util;

public class SystemUtils {
    public static boolean isUpdateDisabled() {
        return true;
    }
}
