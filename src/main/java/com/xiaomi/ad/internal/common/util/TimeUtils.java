/*
 * Defines millisecond constants for common durations and formats timestamps as "yyyy-MM-dd
 * HH:mm:ss" in the default time zone.
 */
package com.xiaomi.ad.internal.common.util;

import java.text.SimpleDateFormat;

public class TimeUtils {
  /**
   * 604,800,000 fits in an int (max about 2.1 billion), so this product does not overflow.
   */
  public static int weekMillis = 7 * 24 * 3600 * 1000;
  public static int dayMillis = 24 * 3600 * 1000;
  public static int halfDayMillis = 12 * 3600 * 1000;
  public static int hourMillis = 3600 * 1000;
  public static int minuteMillis = 60 * 1000;
  public static int secondMillis = 1000;

  public static String getCurrentTime() {
    return formatTime(System.currentTimeMillis());
  }

  public static String formatTime(long timestamp) {
    // A new formatter per call means no SimpleDateFormat instance is shared between threads.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String date = simpleDateFormat.format(new java.util.Date(timestamp));
    return date;
  }
}
