// Stand-in for Xiaomi's analytics SDK Logger: debug messages go to android.util.Log.
package com.xiaomi.analytics.updater.util;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
