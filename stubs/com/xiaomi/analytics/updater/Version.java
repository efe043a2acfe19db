// Stand-in for Xiaomi's analytics SDK Version: made from a version name such as "1.2.0"; nothing
// here compares versions, so it keeps nothing.
package com.xiaomi.analytics.updater;

public class Version {
    public Version(String name) {
    }
}
