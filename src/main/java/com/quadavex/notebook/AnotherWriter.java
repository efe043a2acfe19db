/*
 * Application subclass whose onCreate derives shared drawing and layout sizes from the display
 * density and screen size and stores them in public static fields. It also decodes a brush bitmap
 * and starts the analytics, image loading and ad libraries. These static fields stay null or zero
 * until onCreate runs, so other code should read them only after the application has started. The
 * sizes form a chain: unitScale feeds baseSize, and baseSize feeds innerSize, lineWidth, padding
 * and margin.
 */
package com.quadavex.notebook;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.utils.DensityUtil;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.ad.AdSdk;

public class AnotherWriter extends Application {


    /**
     * Holds two screen layout constants; screenMode starts at LAYOUT_XLARGE and onCreate leaves it
     * unchanged.
     */
    public static final class ScreenLayout {

        protected ScreenLayout() {
        }

        public static final int LAYOUT_LARGE = 1;
        public static final int LAYOUT_XLARGE = 2;

        private static final int VALUES[] = new int[]{LAYOUT_LARGE, LAYOUT_XLARGE};
    }

    private static final String TAG = AnotherWriter.class.getSimpleName();

    public static Float unitScale;
    public static Float baseSize;
    public static Float innerSize;
    public static Float padding;
    public static Float margin;
    public static Float defaultUnit;
    public static Float lineWidth;

    public static Float contentWidth;

    public static int maxNoteLength;
    public static Bitmap brushBitmap;
    public static float densityScale;
    public static Context appContext;

    public static int baseFactor = 40;
    public static float sizeRatio = 0.8f;
    public static int screenMode = ScreenLayout.LAYOUT_XLARGE;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        // One dp in pixels, given to both fields. At density 2.0 this gives unitScale 2, baseSize
        // 80, innerSize 64, padding 10 and margin 80*2 + 2*2*2 = 168.
        defaultUnit = unitScale = DensityUtil.dpToPx(this, 1.0F);
        baseSize = unitScale * baseFactor;
        innerSize = baseSize * sizeRatio;
        // Height of a written word, the same as words read back from a file.
        lineWidth = innerSize;

        padding = baseSize / 8;
        margin = baseSize * 2 + unitScale * (1 + 1) * 2;
        
        Configuration configuration = getResources().getConfiguration();
        // Both flags compare only the size bits of screenLayout, so any other size sets both to
        // false.
        boolean large = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean xlarge = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        // Large and xlarge screens get a quarter of the width, other screens the full width, each
        // minus two horizontal margins: a 1080 px phone with a 32 px margin gets 1016.
        contentWidth = (large || xlarge) ? getResources().getDisplayMetrics().widthPixels * 0.25F - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2 : getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        maxNoteLength = 500;

        brushBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.brush_a3);
        // Pixels per 1/72 inch; for example, 320 dpi gives about 4.44.
        densityScale = getResources().getDisplayMetrics().densityDpi / 72.0F;

        MobclickAgent.setDebugMode(false);
        new GlideBuilder(this).setDiskCache(new InternalCacheDiskCacheFactory(this));

        AdSdk.initialize(this, "XIAOMI_APP_ID_PLACEHOLDER");
    }
}
