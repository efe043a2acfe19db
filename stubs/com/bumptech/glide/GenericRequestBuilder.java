// Stand-in for Glide 3's request builders (com.bumptech.glide.GenericRequestBuilder and the
// DrawableTypeRequest / BitmapRequestBuilder subclasses whose methods the app chains): decodes a File
// or a drawable resource with BitmapFactory, on the caller's thread, into an ImageView, a target or a
// future.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class GenericRequestBuilder {
    private final Context context;
    private Object model;

    GenericRequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public GenericRequestBuilder load(Object model) {
        this.model = model;
        return this;
    }

    // Results here are always Bitmaps.
    public GenericRequestBuilder asBitmap() {
        return this;
    }

    // Results here are always fitted to the size asked for.
    public GenericRequestBuilder fitCenter() {
        return this;
    }

    // There is no cache here, every load decodes the model again. (The real method takes any Key.)
    public GenericRequestBuilder signature(StringSignature signature) {
        return this;
    }

    // There is no cache here.
    public GenericRequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    // Shows the image, decoded no larger than needed for the view (or the screen while the view has
    // no size yet); shows nothing if it can't be decoded.
    public void into(ImageView view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        view.setImageBitmap(decode(width, height));
    }

    // Hands the image, fitted into the target's size, to the target.
    public <Y extends SimpleTarget<Bitmap>> Y into(Y target) {
        Bitmap bitmap = fit(decode(target.width, target.height), target.width, target.height);
        if (bitmap != null) {
            target.onResourceReady(bitmap, null);
        }
        return target;
    }

    // The image fitted into that size; get() throws if it can't be decoded. (The real method gives a
    // FutureTarget, a Future that is also a target.)
    public Future<Bitmap> into(final int width, final int height) {
        FutureTask<Bitmap> task = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Bitmap bitmap = fit(decode(width, height), width, height);
                if (bitmap == null) {
                    throw new IllegalStateException("cannot decode " + model);
                }
                return bitmap;
            }
        });
        task.run();
        return task;
    }

    // Decodes the model, subsampled by a power of two while it stays at least width x height.
    private Bitmap decode(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be > 0");
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) {
            o.inSampleSize *= 2;
        }
        return decode(o);
    }

    private Bitmap decode(BitmapFactory.Options o) {
        if (model instanceof File) {
            return BitmapFactory.decodeFile(((File) model).getPath(), o);
        } else if (model instanceof Integer) {
            return BitmapFactory.decodeResource(context.getResources(), (Integer) model, o);
        }
        return null;
    }

    // Scales the bitmap, keeping its aspect ratio, to the largest size that fits width x height.
    private static Bitmap fit(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
