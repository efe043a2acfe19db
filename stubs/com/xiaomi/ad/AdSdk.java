// Stand-in for Xiaomi's ad SDK entry AdSdk: there is no ad service here, initialize does nothing.
package com.xiaomi.ad;

import android.content.Context;

public class AdSdk {
    public static void initialize(Context context, String appId) {
    }
}
