/*
 * Reads and shows handwritten word elements. Two loaders read length-prefixed element records and
 * decode each one, keeping only handwritten-word types up to a limit: one reads a plain file
 * through a memory map, the other reads a gzip stream. renderBitmap draws a list of elements onto
 * a white bitmap with a timestamp caption, and createSpan wraps a drawable in a text span. Both
 * loaders use one record layout: a 4-byte big-endian length followed by that many element bytes.
 * If a read or decode throws, both return the items collected so far.
 */
package com.quadavex.notebook.handwrite.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.handwrite.draw.CanvasRenderer;
import com.quadavex.notebook.handwrite.element.ElementFactory;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.io.OversizedStrokeException;
import com.quadavex.notebook.handwrite.render.BaseRenderer;
import com.quadavex.notebook.handwrite.render.RenderThread;
import com.quadavex.notebook.span.MetricsImageSpan;
import com.quadavex.notebook.utils.BitmapUtils;
import com.quadavex.notebook.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

public final class HandwriteFiles {
    /**
     * Draws every element from index 0 into the top width by height area, with no offset, line
     * spacing, guides or break marks, then writes the formatted title right-aligned in a strip
     * below it.
     */
    public static Bitmap renderBitmap(List<WordItem> elements, String title, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * AnotherWriter.unitScale);
        paint.setColor(Color.parseColor("#992E7D32"));

        int margin = 14;
        // The bitmap is taller than the content by margin times unitScale, which leaves room for
        // the caption; with unitScale 3, a height of 800 gives an 842-pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height + Float.valueOf(AnotherWriter.unitScale * margin).intValue(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        CanvasRenderer renderer = new CanvasRenderer(elements, null, canvas,
                width, height, Color.WHITE, -1f);
        renderer.drawBreakMarks = false;
        renderer.offsetX = 0;
        renderer.offsetY = 0;
        renderer.lineSpacing = 0f;
        renderer.setWordRange(0, elements.size(), -1);
        renderer.backgroundColor = Color.WHITE;
        renderer.drawGuides = false;
        // The elements are rendered before the caption, so the caption is drawn over the finished
        // content.
        renderer.run();
        canvas.restore();

        title = CommonUtil.formatTimestamp(title);
        Rect textRect = new Rect();
        paint.getTextBounds(title, 0, title.length(), textRect);
        // x right-aligns the caption with a gap of twice unitScale: width 1080, text width 200 and
        // unitScale 3 give x = 874, and the baseline sits one text height below the content area.
        canvas.drawText(title,  width - textRect.width() - AnotherWriter.unitScale.intValue() * 2,
                height + textRect.height(), paint);
        return bitmap;
    }

    /**
     * mode is 1-based: the value 1 selects the first BaseRenderer.Mode constant. In every branch
     * one MetricsImageSpan covers the whole text; FILL uses an svg-prefixed timestamp name as the
     * text and other modes use the single character p.
     */
    public static SpannableString createSpan(int mode, Drawable drawable, Paint.FontMetricsInt fm) {
        SpannableString spannableString;
        switch (BaseRenderer.Mode.values()[mode - 1]) {
            case BaseRenderer.Mode.FILL:
                Long tsLong = System.currentTimeMillis();
                // The pattern runs down to milliseconds, so texts from separate calls differ
                // unless both calls fall in the same millisecond.
                String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS",
                        Locale.getDefault()).format(new Date(tsLong));
                ts = "svg-" + ts + ".svg";
                spannableString = new SpannableString(ts);
                spannableString.setSpan(new MetricsImageSpan(drawable, fm), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case BaseRenderer.Mode.STRETCH:
                spannableString = new SpannableString("p");
                spannableString.setSpan(new MetricsImageSpan(drawable, fm), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                spannableString = new SpannableString("p");
                spannableString.setSpan(new MetricsImageSpan(drawable, fm), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
        return spannableString;
    }

    /**
     * Maps the whole file read-only and walks its records in order; limit is the number of
     * handwritten words to return, so a limit of 0 returns an empty list.
     */
    public static List<WordItem> loadHandwrites(File file, int limit) {
        FileInputStream fis = null;
        List<WordItem> items = new ArrayList<>();
        try {
            fis = new FileInputStream(file);
            FileChannel fileChannel = fis.getChannel();
            long size = fileChannel.size();
            MappedByteBuffer buffer  = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            // flip on a fresh mapping sets the limit to position 0, so the limit is put back to
            // capacity before any read.
            buffer.flip();
            buffer.limit(buffer.capacity());
            long pos = buffer.position();
            int count = -1;
            while (pos < size) {
                int length = buffer.getInt();
                // entry too long, stop reading
                if (length > 50000000) {
                    break;
                }
                if (++count < 0) {
                    buffer.position((int) (pos + length));
                } else {
                    // Here count equals the number of words kept before this record, so the loop
                    // stops once limit words are kept; with limit 2, the record after the second
                    // kept word is never decoded.
                    if (count >= limit)
                        break;
                    byte[] data = new byte[length];
                    buffer.get(data);
                    // Each record is fully decoded before its type is checked, including records
                    // that are then dropped.
                    WordItem item = ElementFactory.decodeElement(data, RenderThread.Priority.FATEST, AnotherWriter.innerSize);
                    // only handwritten words are kept and counted
                    if (item.getType() != ElementType.HANDWRITEWORD && item.getType() != ElementType.HANDWRITEWORD_A4
                            && item.getType() != ElementType.HANDWRITEWORD_A5 && item.getType() != ElementType.HANDWRITEWORD_A6) {
                        // Undoes the increment so that skipped records do not use up the limit.
                        count --;
                    } else {
                        items.add(item);
                    }
                }
                // pos follows the buffer, so the loop ends at the file size; a truncated record
                // throws inside get and leaves through the empty catch with the items gathered so
                // far.
                pos = buffer.position();
            }
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return items;
    }

    /**
     * Walks the same records as loadHandwrites, but in sequence through a gzip-decompressed
     * stream; an oversized length throws OversizedStrokeException, which the catch turns into
     * returning the items read so far.
     */
    public static List<WordItem> loadCompressedHandwrites(File inFile, int limit) {
        FileInputStream fis = null;
        GzipCompressorInputStream input = null;
        List<WordItem> items = new ArrayList<>();
        try {
            fis = new FileInputStream(inFile);
            FileChannel fc = fis.getChannel();
            input = new GzipCompressorInputStream(Channels.newInputStream(fc));
            byte[] _head_ = new byte[4];
            int count = -1;
            // Each header and entry is read in full; a stream that ends inside one ends loading.
            while (IOUtils.read(input, _head_) == _head_.length) {
                // get data-buffer size.
                int length = ByteBuffer.wrap(_head_).getInt();
                // entry too long
                if (length > 50000000) {
                    throw new OversizedStrokeException();
                }
                byte[] data = new byte[length];
                // If the stream ends inside the data, the entry is skipped and the next header read
                // ends the loop.
                if (IOUtils.read(input, data) < length) {
                    continue;
                }
                // Unlike loadHandwrites, this checks the limit only after the record bytes are
                // read; count again equals the words kept before this record.
                if (++count >= limit) {
                    break;
                }
                if (count < 0) {
                    continue;
                }
                WordItem item = ElementFactory.decodeElement(data, RenderThread.Priority.FATEST, AnotherWriter.innerSize);
                // only handwritten words are kept and counted
                if (item.getType() != ElementType.HANDWRITEWORD && item.getType() != ElementType.HANDWRITEWORD_A4
                        && item.getType() != ElementType.HANDWRITEWORD_A5 && item.getType() != ElementType.HANDWRITEWORD_A6) {
                    // Restores count so that only handwritten words count against the limit.
                    count --;
                    continue;
                }
                items.add(item);
            }
        } catch (Exception e) {
        } finally {
            // The gzip stream is closed before the file stream under it.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(fis);
        }
        return items;
    }
}
