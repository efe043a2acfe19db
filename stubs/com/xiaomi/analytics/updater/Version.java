// Stand-in for Xiaomi's analytics SDK Version: a version name such as "1.2.0".
package com.xiaomi.analytics.updater;

public class Version {
    final String name;

    public Version(String name) {
        this.name = name;
    }
}
