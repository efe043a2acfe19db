/*
 * Holds the shared Version constants 1.2.0 and 1.3.0, built once when the class loads.
 */
package com.xiaomi.analytics.updater;

final class Versions {
  static final Version VERSION_1_2_0 = new Version("1.2.0");
  static final Version VERSION_1_3_0 = new Version("1.3.0");
}
