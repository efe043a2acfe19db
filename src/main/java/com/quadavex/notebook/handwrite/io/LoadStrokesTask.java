/*
 * Loads element lists for an array of files on a background thread, preferring a gzip copy named
 * after each file and otherwise reading the plain file through a memory map. Both formats are
 * sequences of 4-byte big-endian lengths, each followed by that many element bytes decoded by
 * ElementFactory. onPreExecute reports the start and shows the loader, and doInBackground pairs
 * each file with its elements. onPostExecute then hands that list to the callback, or onCancelled
 * reports cancellation instead; both dismiss the loader.
 */
package com.quadavex.notebook.handwrite.io;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.element.ElementFactory;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.render.RenderThread.Priority;
import com.quadavex.notebook.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * is an asynchronous task to load strokes from given file
 */
public final class LoadStrokesTask extends AsyncTask {

    /**
     * Used only to reach the fragment manager that shows the loader.
     */
    private final FragmentActivity fragment;
    /**
     * The callback and the loader may each be null; every use checks first.
     */
    private TaskCallback callback;
    public LoadingDialog loader = null;

    /**
     * Task
     *
     * @param fragment  owned fragment
     * @param loader    status indicator
     * @param callback  receiver of the task events
     */
    public LoadStrokesTask(FragmentActivity fragment, LoadingDialog loader, TaskCallback callback) {
        this.fragment = fragment;
        this.loader = loader;
        this.callback = callback;
    }

    /**
     * Read strokes from GZip file
     *
     * @param file compressed by gzip
     * @return strokes list, or null if the task was cancelled
     */
    private List<WordItem> readGzipStrokes(File file) {
        FileInputStream fin = null;
        GzipCompressorInputStream cin = null;
        List<WordItem> strokes = new ArrayList<>();
        try {
            fin = new FileInputStream(file);
            cin = new GzipCompressorInputStream(Channels.newInputStream(fin.getChannel()));
            byte[] sizeBuffer = new byte[4];
            // Each length prefix and element is read in full; a stream that ends inside one ends
            // reading.
            while (IOUtils.read(cin, sizeBuffer) == sizeBuffer.length) {
                if (isCancelled()) {
                    return null;
                }
                ByteBuffer byteBuffer = ByteBuffer.wrap(sizeBuffer);
                // ByteBuffer reads big-endian by default, matching the prefix SaveStrokesTask
                // writes with putInt.
                int size = byteBuffer.getInt();
                // The exception is caught below, so an oversized prefix returns the elements
                // decoded so far; a negative prefix fails the same way at the array allocation.
                if (size > 50000000) {
                    throw new OversizedStrokeException();
                }
                byte[] wordBuffer = new byte[size];
                // An element cut short by the end of the stream is skipped.
                int len = IOUtils.read(cin, wordBuffer);
                if (len < size) {
                    continue;
                }
                strokes.add(ElementFactory.decodeElement(wordBuffer, Priority.FATEST, AnotherWriter.innerSize));
            }
            return strokes;
        } catch (Exception e) {
            return strokes;
        } finally {
            IOUtils.closeQuietly(cin);
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Reads strokes from an uncompressed file through a memory-mapped buffer.
     *
     * @param file uncompressed strokes file
     * @return strokes list, or null if the task was cancelled
     */
    private List<WordItem> readRawStrokes(File file) {
        FileInputStream fin = null;
        FileChannel fChan;

        List<WordItem> strokes = new ArrayList<>();
        try {
            fin = new FileInputStream(file);
            fChan = fin.getChannel();

            long fSize = fChan.size();
            MappedByteBuffer mBuf;
            // The whole file is mapped read-only; a file larger than Integer.MAX_VALUE bytes
            // cannot be mapped and ends in the catch.
            mBuf = fChan.map(FileChannel.MapMode.READ_ONLY, 0, fSize);
            ((Buffer) mBuf).flip();
            int lim = mBuf.capacity();
            ((Buffer) mBuf).limit(lim);

            // The position advances by the prefix plus the element, so a 10-byte element moves it
            // 14 bytes.
            for (long i = mBuf.position(); i < fSize; i = mBuf.position()) {
                int size = mBuf.getInt();
                if (size > 50000000) {
                    throw new OversizedStrokeException();
                }
                // Checked only after a prefix is read, so a cancel mid-file returns null instead
                // of a partial list.
                if (isCancelled()) {
                    IOUtils.closeQuietly(fChan);
                    return null;
                }
                byte[] bytes = new byte[size];
                // An element running past the mapped end throws BufferUnderflowException, which
                // the catch turns into the partial list.
                mBuf.get(bytes);

                strokes.add(ElementFactory.decodeElement(bytes, Priority.FATEST, AnotherWriter.innerSize));
            }
            return strokes;
        } catch (Exception e) {
            return strokes;
        } finally {
            IOUtils.closeQuietly(fin);

        }

    }

    @Override
    protected final Object doInBackground(Object[] strings) {
        // The array passed to execute must be a File[] at run time for this cast to succeed.
        File[] files = (File[]) strings;
        if (files == null) {
            return null;
        }
        // A positive nice value of 10 lowers this worker below the UI thread.
        android.os.Process.setThreadPriority(10);
        List<Pair<File, List<WordItem>>> fileStrokes = new ArrayList<>();
        for (File file : files) {
            // For "notes/a" the copy looked for is "notes/a.gzip"; the pair still records the
            // plain file.
            File gzFile = new File(file.getPath() + ".gzip");
            if (gzFile.exists() && gzFile.isFile()) {
                System.nanoTime();
                List<WordItem> strokes = readGzipStrokes(gzFile);
                // A null list here means the read was cancelled.
                fileStrokes.add(Pair.create(file, strokes));
            } else {
                System.nanoTime();
                List<WordItem> strokes = readRawStrokes(file);
                fileStrokes.add(Pair.create(file, strokes));
            }
        }
        return fileStrokes;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCancel();
        }
        CommonUtil.dismissIfShowing(loader);
    }

    @Override
    protected final void onPostExecute(Object o) {
        List<Pair<File, List<WordItem>>> fileStrokes = (List<Pair<File, List<WordItem>>>) o;
        super.onPostExecute(fileStrokes);
        if (callback != null) {
            callback.onResult(fileStrokes);
        }
        CommonUtil.dismissIfShowing(loader);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onStart();
        }
        // Shown only if not already added, so a dialog still open from another task is not shown
        // twice.
        if (loader != null) {
            if (!loader.isAdded()) {
                loader.show(fragment.getSupportFragmentManager(), "showLoad");
            }
        }

    }


    @Override
    protected final void onProgressUpdate(Object[] values) {
        Pair[] pairs = (Pair[]) values;
        super.onProgressUpdate(pairs);
    }
}
