// Stand-in for the Xiaomi ad SDK's SystemPropertyUtils: reads a system property through
// android.os.SystemProperties, or gives the default.
package com.xiaomi.ad.internal.common.util;

public class SystemPropertyUtils {
    public static String get(String key, String defaultValue) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
