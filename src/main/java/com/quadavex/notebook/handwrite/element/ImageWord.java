/*
 * Shows a picture file from the data directory as a page element. computeSize works out the
 * display size from the image bounds, with a normal mode and a fit-width mode. draw loads the
 * bitmap through Glide, either by blocking or by posting a load to the main thread that caches a
 * weak bitmap and notifies observers when it arrives. attach opens a shared full-screen overlay
 * with close and edit buttons, and toBytes stores the size and path.
 */
package com.quadavex.notebook.handwrite.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.activity.BrowseOrEditActivity;
import com.quadavex.notebook.browser.EditorFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageWord extends BaseWord {
    private final float zoomRatio = AnotherWriter.densityScale;
    private ElementType type = ElementType.PIC_WORD;
    private float scaledWidth, scaledHeight;
    /**
     * This is the size used when fitWidth is set: it is capped and scaled by zoomRatio, with the
     * same aspect ratio.
     */
    private float fitScaledWidth, fitScaledHeight;
    /**
     * Glide requests are posted here because Glide's target-based loads must start on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean fitWidth;
    File imageFile;
    /**
     * The reference is weak, so the bitmap may be collected at any time, and draw then requests it
     * again.
     */
    private WeakReference<Bitmap> cachedBitmap;
    private final float padding = AnotherWriter.unitScale * 5;
    /**
     * This is the inset of the bitmap from the element's top-left corner; setFitWidth changes it.
     */
    private float drawOffset = padding;
    public int imageWidth;
    int imageHeight;
    public String imagePath;

    public boolean useCache;

    private View overlayView;

    public ImageWord() {
    }

    public ImageWord(String path) {
        this();
        imagePath = path;
        imageFile = StorageDirs.buildFile(StorageDirs.getDataDir(), imagePath);
        // The factor acts as the target width: computeSize derives the height from it and the
        // image's aspect ratio.
        computeSize((int) ((AnotherWriter.baseFactor * 3) * 1.35f));
    }

    private SubsamplingScaleImageView getBigImageView() {
        return (SubsamplingScaleImageView) overlayView.findViewById(R.id.bigImageView);
    }

    @Override
    public ElementType getType() {
        return type;
    }

    public final void computeSize(int factor) {
        // The old bitmap is recycled first so that draw reloads one at the new size.
        if (cachedBitmap != null && cachedBitmap.get() != null)
            try {
                cachedBitmap.get().recycle();
            } catch (Exception ignore) {
            } finally {
                cachedBitmap.clear();
            }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, which fills outWidth and outHeight without allocating
        // pixels.
        o.inJustDecodeBounds = true;
        o.outWidth = (int) ((AnotherWriter.baseSize * 3) * 1.35f);
        o.outHeight = (int) (AnotherWriter.baseSize * 3);
        BitmapFactory.decodeFile(imageFile.getPath(), o);
        // Height is factor times the aspect ratio, with integer division done first, rounded up to
        // a multiple of baseFactor. For example, a 1000 by 500 image with factor 162 and
        // baseFactor 20 gives 81, then ceil(4.05) * 20 = 100, and the width is 100 * 1000 / 500 =
        // 200.
        imageHeight = (int) Math.ceil((float) (o.outHeight * factor / o.outWidth) / AnotherWriter.baseFactor) * AnotherWriter.baseFactor;
        imageWidth = (int) ((float) imageHeight * o.outWidth / o.outHeight);
        scaledWidth = imageWidth * AnotherWriter.unitScale;
        scaledHeight = imageHeight * AnotherWriter.unitScale;
        // Fit width is the smaller of 531 and scaledWidth - 64, times zoomRatio. For example,
        // scaledWidth 400 and zoomRatio 2 give 336 * 2 = 672, and the height keeps the aspect
        // ratio.
        fitScaledWidth = Math.min(531, scaledWidth - 64) * zoomRatio;
        fitScaledHeight = fitScaledWidth / scaledWidth * scaledHeight;
    }


    @Override
    public final void attach(Context context) {
        super.attach(context);
        // Only a BrowseOrEditActivity context gets the overlay; any other context returns without
        // change.
        if (!(context instanceof BrowseOrEditActivity))
            return;
        BrowseOrEditActivity activity = (BrowseOrEditActivity) context;
        ViewGroup parentRoot = (ViewGroup) activity.getWindow().getDecorView();
        String TAG = ImageWord.class.getSimpleName();
        // The overlay is found by tag on the decor view, so repeated attaches reuse one view
        // instead of adding another.
        overlayView = parentRoot.findViewWithTag(TAG);
        if (overlayView == null) {
            overlayView = LayoutInflater.from(context).inflate(R.layout.big_image_view, null, false);
            overlayView.setTag(TAG);
            parentRoot.addView(overlayView);
        }
        overlayView.setVisibility(View.VISIBLE);
        // A missing path or file shows a placeholder resource instead.
        if (imageFile != null && imageFile.exists() && imageFile.isFile())
            getBigImageView().setImage(ImageSource.uri(imageFile.getPath()));
        else
            getBigImageView().setImage(ImageSource.resource(R.drawable.oops_not_found));
        // Both listeners are set again on each attach, so the shared buttons act on whichever
        // element attached last.
        overlayView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayView.setVisibility(View.GONE);
                getBigImageView().recycle();
            }
        });
        overlayView.findViewById(R.id.pic_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is looked up by its class-name tag; if it is absent, the tap does
                // nothing.
                EditorFragment editorFragment = (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EditorFragment.class.getName());
                if (editorFragment != null)
                    editorFragment.showPicEditDialog(ImageWord.this);
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        if (useCache) {
            // get() blocks until Glide delivers a bitmap sized to the element minus the padding on
            // each side. The signature joins the path and the modification time, so a changed file
            // is not served from cache, and fit-width loads skip the disk cache. Any exception is
            // swallowed and nothing is drawn.
            try {
                Bitmap bitmap = Glide.with(AnotherWriter.appContext)
                        .load(imageFile != null && imageFile.exists() && imageFile.isFile() ? imageFile : Integer.valueOf(R.drawable.oops_not_found))
                        .asBitmap()
                        .signature(new StringSignature(imageFile.getPath() + imageFile.lastModified()))
                        .diskCacheStrategy(fitWidth ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESULT)
                        .fitCenter()
                        .into((int) (getWidth() - 2 * drawOffset), (int) (getHeight() - 2 * drawOffset))
                        .get();
                canvas.drawBitmap(bitmap, drawOffset, drawOffset, null);
            } catch (Exception ignore) {
            }
        } else {
            // A live cached bitmap is drawn at once; otherwise a load is posted and this call
            // draws nothing.
            if (cachedBitmap != null && cachedBitmap.get() != null)
                canvas.drawBitmap(cachedBitmap.get(), drawOffset, drawOffset, null);
            else if (imagePath != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Glide.with(AnotherWriter.appContext)
                                    .load(imageFile != null && imageFile.exists() && imageFile.isFile() ? imageFile : Integer.valueOf(R.drawable.oops_not_found))
                                    .asBitmap()
                                    .signature(new StringSignature(imageFile.getPath() + imageFile.lastModified()))
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .fitCenter()
                                    .into(new SimpleTarget<Bitmap>((int) (getWidth() - 2 * drawOffset), (int) (getHeight() - 2 * drawOffset)) {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            cachedBitmap = new WeakReference<>(resource);
                                            // setChanged must come before notifyObservers, or
                                            // Observable sends nothing; observers then learn that
                                            // the bitmap is ready and can redraw.
                                            setChanged();
                                            notifyObservers();
                                        }
                                    });
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        }
    }


    public void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
        // Fit mode enlarges the inset by zoomRatio, so padding 10 with zoomRatio 2 gives an offset
        // of 20.
        this.drawOffset = this.fitWidth ? padding * zoomRatio : padding;
    }

    @Override
    public ByteBuffer toBytes() {
        byte[] code = type.code.getBytes();
        // 16 = total-length int 4 + width, height and path length 12. The path bytes use the
        // platform default charset.
        int length = code.length + 16 + imagePath.getBytes().length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(code);
        buffer.putInt(length - code.length - 4);
        buffer.putInt(imageWidth);
        buffer.putInt(imageHeight);
        // The path length comes before the path bytes so that a reader knows where the path ends.
        buffer.putInt(imagePath.getBytes().length);
        buffer.put(imagePath.getBytes());
        ((Buffer) buffer).flip();
        return buffer;
    }

    @Override
    public int getWidth() {
        return (int) (fitWidth ? fitScaledWidth : scaledWidth);
    }

    @Override
    public int getHeight() {
        return (int) (fitWidth ? fitScaledHeight : scaledHeight);
    }

}
