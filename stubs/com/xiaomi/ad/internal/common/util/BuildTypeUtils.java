// Stand-in for the Xiaomi ad SDK's BuildTypeUtils (MIUI build type): this is no MIUI build, so it is
// none of alpha, stable or development.
package com.xiaomi.ad.internal.common.util;

public class BuildTypeUtils {
    public static boolean isAlphaBuild() {
        return false;
    }

    public static boolean isStableBuild() {
        return false;
    }

    public static boolean isDevelopmentBuild() {
        return false;
    }
}
