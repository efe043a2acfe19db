// Stand-in for subsampling-scale-image-view's SubsamplingScaleImageView
// (com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView): an ImageView that shows the image
// decoded no larger than the screen (no zoom or tiles).
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class SubsamplingScaleImageView extends ImageView {

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setImage(ImageSource imageSource) {
        recycle();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(imageSource, o);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= metrics.widthPixels
                || o.outHeight / (o.inSampleSize * 2) >= metrics.heightPixels) {
            o.inSampleSize *= 2;
        }
        setImageBitmap(decode(imageSource, o));
    }

    private Bitmap decode(ImageSource imageSource, BitmapFactory.Options o) {
        if (imageSource.path != null) {
            return BitmapFactory.decodeFile(imageSource.path, o);
        }
        return BitmapFactory.decodeResource(getResources(), imageSource.resource, o);
    }

    // Drops the image shown and frees its bitmap.
    public void recycle() {
        Drawable drawable = getDrawable();
        setImageDrawable(null);
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }
}
