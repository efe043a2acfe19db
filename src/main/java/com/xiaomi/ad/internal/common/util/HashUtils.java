/*
 * Holds small static helpers: stack-trace text, expiry checks, list-to-array copying, debug and
 * ad-disable flags read from system properties, and MD5 hashing to uppercase hex. md5OfString
 * feeds md5, and DeviceUtils uses md5OfString for the device ID hash.
 */
package com.xiaomi.ad.internal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class HashUtils {
  public static String getStackTraceString(Throwable t) {
    String result = "";
    if (t == null) {
      return result;
    }

    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    t.printStackTrace(printWriter);

    result = writer.toString();
    return result;
  }

  public static boolean isExpired(long lastTime, long expiredTime) {
    // Uses the absolute difference, so a lastTime in the future (clock moved back) also counts as
    // expired once it is more than expiredTime away.
    return Math.abs(System.currentTimeMillis() - lastTime) > expiredTime;
  }

  public static <T extends Object> T[] listToArray(List<T> list, Class<T> classz) {
    T[] array = null;
    // Returns null, not an empty array, for a null or empty list.
    if (list != null && list.size() > 0) {
      array = (T[]) Array.newInstance(classz, list.size());
      for (int i = 0; i < list.size(); i++) {
        array[i] = list.get(i);
      }
    }
    return array;
  }

  public static boolean isDebugMode() {
    return "true".equals(SystemPropertyUtils.get("sys.miui.ad.debug", ""));
  }

  public static boolean isAdDisabled() {
    // The status property is read only on alpha builds; all other builds report false.
    boolean result = false;
    if (BuildTypeUtils.isAlphaBuild()) {
      String status = SystemPropertyUtils.get("sys.miui.ad.status", "");
      result = "disable".equals(status);
    }
    return result;
  }

  static public String md5(final byte[] xs) {
    String result = "";
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(xs);
      // BigInteger(1, …) reads the digest as a positive number, so a leading byte of 0x80 or above
      // gives no minus sign. The width 032 restores the leading zeros BigInteger drops; a digest
      // starting 0x00 0x1F gives "001F…" with 32 characters.
      result = String.format("%1$032X", new BigInteger(1, md5.digest()));
    } catch (Exception e) {
    }
    return result;
  }

  static public String md5OfString(String s) {
    if (s == null) {
      s = "";
    }
    // Encodes with the platform default charset; a null input hashes as the empty string.
    byte[] xs = s.getBytes();
    return md5(xs);
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }
}
