package com.xiaomi.ad.internal.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Utils to get device screen metrics such as screen height, screen width, and the index of a
 * child in a ViewGroup.
 */
public class ScreenUtils {
  /**
   * A value of zero means not yet read. If the display reports zero, the metrics are read again on
   * every call.
   */
  private static int screenWidth;
  private static int screenHeight;

  private static void initScreenMetrics(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics outMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(outMetrics);
    // Both fields are filled together, so getting either one caches the other as well.
    screenHeight = outMetrics.heightPixels;
    screenWidth = outMetrics.widthPixels;
  }

  /** Returns the child count when the view is not a child of the parent. */
  public static int indexOfChild(View view, ViewGroup parent) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      if (parent.getChildAt(i) == view) {
        return i;
      }
    }
    // Getting back getChildCount() means the view is not a child. That value can also be used
    // directly as an append position.
    return parent.getChildCount();
  }

  public static int getScreenWidth(Context context) {
    if (screenWidth == 0) {
      initScreenMetrics(context);
    }
    return screenWidth;
  }

  public static int getScreenHeight(Context context) {
    if (screenHeight == 0) {
      initScreenMetrics(context);
    }
    return screenHeight;
  }
}
