/*
 * Collects device, build and app details as strings, such as hashed phone and MAC identifiers, the
 * Android ID, OS and app versions, region, carrier and model. Each value comes straight from an
 * Android system service, the build constants, the package manager or a system property read
 * through SystemPropertyUtils. Most getters catch their own exceptions and return a fixed fallback
 * ("null", "unknown", "" or null) instead of throwing. The methods share no state, so they can be
 * called in any order.
 */
package com.xiaomi.ad.internal.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Locale;

public class DeviceUtils {
  /**
   * Returns the 32-character uppercase MD5 hex of the telephony device ID via
   * HashUtils.md5OfString. It returns the literal string "null" when the ID is empty or the lookup
   * throws, for example without the permission.
   */
  public static String getHashedDeviceId(Context context) {
    String deviceId = "null";
    try {
      // WARNING: require READ_PHONE_STATE permission
      TelephonyManager phoneManager =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = phoneManager.getDeviceId();
      if (!TextUtils.isEmpty(deviceId)) {
        deviceId = HashUtils.md5OfString(deviceId);
      } else {
        deviceId = "null";
      }
    } catch (Exception e) {
    }
    return deviceId;
  }

  /**
   * Returns a lowercase MD5 hex of the Wi-Fi MAC address, or the string "null" if there is no
   * address or hashing fails.
   */
  public static String getMacAddressHash(Context context) {
    String macAddressId = "null";
    try {
      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wifi.getConnectionInfo();
      String mac = info.getMacAddress();
      if (!TextUtils.isEmpty(mac)) {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(mac.getBytes("UTF-8"));
        StringBuffer md5_mac = new StringBuffer();
        for (byte dg : digest) {
          // Masking with 0xff turns a signed byte into 0..255. Values below 16 get a leading "0"
          // so every byte gives two digits; for example 0x0A becomes "0a" rather than "a", and the
          // result is 32 characters.
          int num = dg & 0xff;
          if (num < 16) {
            md5_mac.append("0");
          }
          md5_mac.append(Integer.toHexString(num));
        }
        macAddressId = md5_mac.toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return macAddressId;
  }

  /**
   * Starts as "" so a failed lookup returns an empty string, unlike the "null" fallback of the
   * hashing methods.
   */
  public static String getAndroidId(Context context) {
    String androidId = "";
    try {
      androidId =
          Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
    }
    return androidId;
  }

  /**
   * Has no try block, so service failures reach the caller. The result is true only when there is
   * an active network, it is Wi-Fi, and it is connected.
   */
  public static boolean isWifiConnected(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return networkInfo != null
        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
        && networkInfo.isConnected();
  }

  public static String getPackageName(Context context) {
    return context.getApplicationInfo().packageName;
  }

  public static String getOsVersion(Context context) {
    return android.os.Build.VERSION.RELEASE;
  }

  /**
   * Falls back to "unknown" when the package manager cannot resolve this app's own package.
   */
  public static String getVersionName(Context context) {
    String versionName = "unknown";
    try {
      versionName = context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
    } catch (Exception e) {
    }
    return versionName;
  }

  /**
   * SHA-1 gives 20 bytes, which URL-safe Base64 encodes as 28 characters. Only the first 16 are
   * kept, so the result always has 16 characters unless the ID is empty or hashing fails, in which
   * case it is "null".
   */
  public static String getDeviceIdSha1(Context context) {
    String deviceId = "null";
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceIdStr = tm.getDeviceId();
    if (TextUtils.isEmpty(deviceIdStr)) {
      deviceId = "null";
    } else {
      try {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] result = md.digest(deviceIdStr.getBytes("UTF-8"));
        deviceId = Base64.encodeToString(result, Base64.URL_SAFE).substring(0, 16);
      } catch (Exception e) {
      }
    }

    return deviceId;
  }

  public static String getIncrementalVersion() {
    return android.os.Build.VERSION.INCREMENTAL;
  }

  /**
   * Checks alpha first, then stable, then development, so the first matching build type wins. It
   * returns "" when none match.
   */
  public static String getReleaseType() {
    return BuildTypeUtils.isAlphaBuild() ? "A" : (BuildTypeUtils.isStableBuild() ? "S" : (BuildTypeUtils.isDevelopmentBuild() ? "D" : ""));
  }

  public static String getDevice() {
    return android.os.Build.DEVICE;
  }

  /**
   * Tries two system properties in turn and falls back to the default locale's country, which is
   * never null but may be "".
   */
  public static String getRegion() {
    String region = SystemPropertyUtils.get("ro.miui.region", "");
    if (TextUtils.isEmpty(region)) {
      region = SystemPropertyUtils.get("ro.product.locale.region", "");
    }
    if (TextUtils.isEmpty(region)) {
      region = Locale.getDefault().getCountry();
    }
    return region;
  }

  public static String getCarrierName() {
    String carrier = "";
    carrier = SystemPropertyUtils.get("ro.carrier.name", "");
    return carrier;
  }

  /**
   * Returns null instead of throwing when the package is not installed or the lookup fails, so
   * callers must null-check.
   */
  public static PackageInfo getPackageInfo(Context context, String pkgName, int flags) {
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(pkgName, flags);
    } catch (Exception e) {
    }
    return packageInfo;
  }

  public static String getAppVersionCode(Context context) {
    String versionCode = "unknown";
    try {
      versionCode = String.valueOf(context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode);
    } catch (Exception e) {
    }
    return versionCode;
  }

  public static String getLanguage() {
    return SystemPropertyUtils.get("persist.sys.language", "");
  }

  public static String getModel() {
    return android.os.Build.MODEL;
  }

  /**
   * Prefers the application context. It returns the argument unchanged when it is null or has no
   * application context.
   */
  public static Context getAppContext(Context context) {
    if (context != null && context.getApplicationContext() != null) {
      return context.getApplicationContext();
    }
    return context;
  }

  /**
   * Same as getAppVersionCode but for any package; "unknown" means the package could not be found.
   */
  public static String getVersionCodeByPackage(Context context, String pkgName) {
    String versionCode = "unknown";
    try {
      versionCode = String.valueOf(context.getPackageManager().getPackageInfo(pkgName, 0).versionCode);
    } catch (Exception e) {
    }
    return versionCode;
  }

  /**
   * An interruption only prints its stack trace and returns early; the caller is not told.
   */
  public static void sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
