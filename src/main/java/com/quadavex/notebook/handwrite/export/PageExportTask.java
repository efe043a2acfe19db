/*
 * Exports a WordEditor document as one tall PNG on a background AsyncTask, showing a progress
 * dialog before the work and a share dialog or failure toast after it. The constructor sizes the
 * image from the editor and builds a CanvasRenderer plus a BitmapLoader whose callback hands page
 * bitmaps to that renderer. exportPng renders the document one line-high strip at a time into a
 * reused bitmap. It copies each strip's pixels into the PngWriter row by row and pads the rest of
 * the image with white rows. validateSize, the constructor and onPostExecute share errorMessage.
 */
package com.quadavex.notebook.handwrite.export;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.AppConstants;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.dialog.ExportResultDialog;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.draw.CanvasRenderer;
import com.quadavex.notebook.handwrite.element.LineBreaker;
import com.quadavex.notebook.handwrite.element.WordEditor;
import com.quadavex.notebook.handwrite.element.WordRange;
import com.quadavex.notebook.handwrite.bitmap.BitmapLoader;
import com.quadavex.notebook.handwrite.bitmap.ResultCallback;
import com.quadavex.notebook.util.FileNameBuilder;

import java.io.File;

public final class PageExportTask extends AsyncTask {
    private final CanvasRenderer renderer;
    private final WordEditor document;
    private final BitmapLoader pageLoader;
    private final String baseName;
    private final float pageWidth;
    private final float pageHeight;
    private final float imageWidth;
    private final float margin;
    private final File sourceFile;
    private LoadingDialog progressDialog;
    private ExportResultDialog shareDialog;
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private int bitDepth;
    private String errorMessage;
    private int dpi;
    private FragmentActivity activity;
    /**
     * Counts the rows already written to the PNG across all strips; it caps output at the image
     * height and tells writeBlankRows where to start padding.
     */
    private int rowsWritten;
    File outputFile;
    private float lineHeight;
    String exportTitle;


    public PageExportTask(FragmentActivity activity, WordEditor editor, File sourceFile, String fileName) {
        this.margin = activity.getResources().getDimension(R.dimen.margin);
        this.activity = activity;
        this.document = editor;
        this.bitDepth = 8;
        this.dpi = 96;
        this.pageWidth = editor.maxWidth;
        // Total image height is one line height per line break: 40-pixel lines and 25 breaks give
        // 1000 rows.
        this.pageHeight = editor.maxHeight * editor.lineBreaks.size();
        this.lineHeight = editor.maxHeight;
        // A 1000-pixel page with a 24-pixel margin gives a 1048-pixel-wide image.
        this.imageWidth = this.pageWidth + this.margin * 2.0F;
        this.progressDialog = LoadingDialog.obtain(activity.getString(R.string.action_export), activity.getString(R.string.task_running));
        // Cancelling the dialog also cancels the task, with interruption allowed.
        this.progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                PageExportTask.this.progressDialog.dismiss();
                PageExportTask.this.cancel(true);
            }
        };
        this.shareDialog = new ExportResultDialog(activity, "image/png");
        if (TextUtils.isEmpty(fileName)) {
            fileName = FileNameBuilder.build(null, ".png");
        }

        // baseName is the text before the first dot, so note.v2.png gives note; it is passed to
        // the page loader for every page.
        this.baseName = fileName.substring(0, fileName.indexOf("."));
        this.sourceFile = sourceFile;
        this.outputFile = new File(StorageDirs.getExportDir(), fileName);
        // Invalid sizes fail construction with the validation message, so the renderer and
        // pageLoader are only built for a non-empty image.
        if (!this.validateSize()) {
            throw new IllegalArgumentException(this.errorMessage);
        } else {
            this.renderer = new CanvasRenderer(editor.getItems());
            this.renderer.editable = true;
            this.renderer.drawBreakMarks = false;
            this.renderer.width = (int) this.pageWidth;
            // The renderer draws one line height at a time, shifted right by the margin so the
            // content sits inside the side margins.
            this.renderer.setHeight((int) this.lineHeight);
            this.renderer.offsetX = (int) this.margin;
            this.pageLoader = new BitmapLoader(new ResultCallback() {
                @Override
                public final void onResult(Object result) {
                    Bitmap bitmap = (Bitmap) result;
                    // Page bitmaps are cached on the shared renderer, which exportPng copies after
                    // each load.
                    PageExportTask.this.renderer.setCachedBitmap(bitmap);
                }
            }, null);
        }
    }

    private Boolean exportPng() {
        // Running the validation again also resets errorMessage to empty, so a later exception
        // reports only the export_failed prefix.
        if (!this.validateSize()) {
            return false;
        }
        // 10 is Android's background thread priority, so the export runs below UI work.
        Process.setThreadPriority(10);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(AppConstants.hintColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(AnotherWriter.unitScale + 1);
        PngWriter png = null;
        Bitmap bitmap = null;
        try {
            // The PNG is 8-bit RGB without alpha, so getPixel values lose their alpha when copied.
            ImageInfo imgInfo = new ImageInfo((int) this.imageWidth, (int) this.pageHeight, this.bitDepth, false);
            png = new PngWriter(this.outputFile, imgInfo);
            png.getMetadata().setDpi(this.dpi);
            png.getMetadata().setTimeNow(0);
            png.getMetadata().setText("Title", "Created By Another Writer!");
            ImageLineInt line = new ImageLineInt(imgInfo);
            // Only one line-high strip bitmap is allocated, so memory use does not grow with
            // document length.
            bitmap = Bitmap.createBitmap((int) this.imageWidth, (int) this.lineHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Line breaking is redone with the page width and line height; lineStart serves as the
            // strip count and indices as each strip's start.
            WordRange range = LineBreaker.breakLines(this.document.getItems(), this.pageWidth, this.lineHeight, WordEditor.getDefaultSpacing(), false);

            for (int pageIndex = 0; pageIndex < range.lineStart; ++pageIndex) {
                canvas.save();
                // Page numbers given to the loader are 1-based.
                this.pageLoader.setFile(this.sourceFile, this.baseName, String.valueOf(pageIndex + 1));
                this.pageLoader.run();
                int from = range.indices.get(pageIndex);
                // A stored start above 0 marks the preceding break, so drawing begins at the word
                // after it; the first strip starts at word 0.
                this.renderer.setWordRange(from > 0 ? from + 1 : 0, range.lineEnd, -1);
                this.renderer.canvas = canvas;
                // The loader runs before the copy is made, so a bitmap the callback stores during
                // run is part of the copy that draws.
                CanvasRenderer backup = this.renderer.copy();
                backup.run();
                canvas.restore();
                canvas.save();
                // A hint-coloured rule across the content width marks the top edge of each strip.
                canvas.drawLine(this.margin, 0.0F, this.margin + this.pageWidth, 0.0F, paint);
                canvas.restore();
                this.writeBitmapRows(png, imgInfo, line, bitmap);
            }

            // -1 is opaque white, so the reused line becomes a white row.
            for (int x = 0; x < imgInfo.cols; ++x) {
                ImageLineHelper.setPixelRGB8(line, x, -1);
            }

            // Pads from rowsWritten up to the image height; nothing is written if the strips
            // already filled it.
            writeBlankRows(png, line, this.rowsWritten);
            png.end();
            bitmap.recycle();
        } catch (Exception e) {
            // A write or render error fails the export; the writer and the line bitmap are released.
            if (png != null) png.close();
            if (bitmap != null) bitmap.recycle();
            return false;
        } finally {
            System.gc();
        }
        return true;
    }

    private static void writeBlankRows(PngWriter writer, IImageLine imageLine, int startRow) {
        // Writes the same line once per remaining row; a startRow equal to the row count writes
        // nothing.
        for (int remaining = startRow; remaining < writer.imgInfo.rows; ++remaining) {
            writer.writeRow(imageLine);
        }
    }

    /**
     * Copies a bitmap top to bottom; info.cols and the bitmap width both come from imageWidth, so
     * every getPixel column exists.
     */
    private void writeBitmapRows(PngWriter writer, ImageInfo info, ImageLineInt imageLine, Bitmap bitmap) {
        int height = bitmap.getHeight();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < info.cols; ++x) {
                ImageLineHelper.setPixelRGB8(imageLine, x, bitmap.getPixel(x, y));
            }
            // The cap check comes after the pixel copy, so a row copied past the image height is
            // dropped, not written.
            if (this.rowsWritten >= writer.imgInfo.rows) {
                break;
            }
            writer.writeRow(imageLine);
            ++this.rowsWritten;
        }

    }

    /**
     * Only the first failing check adds text, width before height; an empty message means the size
     * is valid.
     */
    private boolean validateSize() {
        this.errorMessage = new String();
        if (this.pageWidth < 1.0F) {
            this.errorMessage += "导出图片宽度太小！";
        } else if (this.pageHeight < 1.0F) {
            this.errorMessage += "导出图片高度太小！";
        }
        return TextUtils.isEmpty(this.errorMessage);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.exportPng();
    }

    @Override
    protected final void onPostExecute(Object params) {
        Boolean result = (Boolean) params;
        super.onPostExecute(result);
        this.progressDialog.dismiss();
        // A failure from validation shows its message after the prefix, while a failure from an
        // exception shows the prefix alone.
        if (!result) {
            String prefix = this.activity.getResources().getString(R.string.export_failed);
            Toast.makeText(this.activity, prefix + this.errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            this.shareDialog.showExportedFile(this.outputFile);
            this.shareDialog.show();
        }

    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown under the tag export before doInBackground runs.
        this.progressDialog.show(this.activity.getSupportFragmentManager(), "export");
    }
}
