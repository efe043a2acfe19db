/*
 * Saves element lists back to disk on a background thread, one file per pair given to execute.
 * Each save writes gzip length-prefixed records, prunes unreferenced images in the note's data
 * folder, replaces the JPEG preview, may record a folder id and then removes the plain file. After
 * all pairs, the queued pendingActions run on the same thread. onPostExecute hands the per-file
 * success flags to the callback, or onCancelled reports cancellation instead.
 */
package com.quadavex.notebook.handwrite.io;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.db.NotebookDao;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.ImageWord;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.export.HandwriteFiles;
import com.quadavex.notebook.util.FileNameBuilder;
import com.quadavex.notebook.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * An asynchronous task for save note strokes
 */
public final class SaveStrokesTask extends AsyncTask {
    /**
     * Set in onPreExecute and cleared in onCancelled; saveStrokes stops when it is false.
     */
    private boolean running = true;
    private FragmentActivity fragment;
    private TaskCallback callback;
    public LoadingDialog loader = null;
    /**
     * Public so callers can queue work; all entries run after every file has been attempted,
     * whatever the results, in insertion order.
     */
    public Stack<Runnable> pendingActions;
    /**
     * When non-null, stored as folder_id for each file whose save reaches the preview step.
     */
    private String folderId;

    /*
     *
     * @param loader showing status
     * @param callback Caller
     */
    public SaveStrokesTask(FragmentActivity fragment, LoadingDialog loader, TaskCallback callback, String folderId) {
        this.fragment = fragment;
        this.loader = loader;
        this.callback = callback;
        this.pendingActions = new Stack<>();
        this.folderId = folderId;
    }

    /**
     * Save the given strokes, return false if save error.
     *
     * @param file target file
     * @return true if success, otherwise false
     */
    private boolean saveStrokes(File file, List<WordItem> elements) {
        // Writes elements as gzip with 4-byte length prefixes to a ".gzip.tmp" file that then
        // replaces the ".gzip" sibling, prunes unreferenced images, renders a JPEG preview, then
        // deletes the plain file.
        FileOutputStream fout = null;
        FileOutputStream jpegOut = null;
        Bitmap page = null;
        List<String> imagePaths = new ArrayList<>();
        GzipCompressorOutputStream goutput = null;
        // For "notes/a" this is "notes/a.gzip.tmp", renamed to "notes/a.gzip" once complete.
        File tmpFile = new File(file.getPath() + ".gzip.tmp");
        try {
            fout = new FileOutputStream(tmpFile);
            WritableByteChannel channel = Channels.newChannel(fout);
            OutputStream out = Channels.newOutputStream(channel);
            goutput = new GzipCompressorOutputStream(out);

            List<WordItem> renderElements = new ArrayList<>(AnotherWriter.maxNoteLength);

            for (int i = 0, size = elements.size(); i < size; i++) {
                // A cancel stops saving between elements and reports failure; onCancelled runs
                // only after this returns.
                if (!running || isCancelled()) {
                    return false;
                }
                WordItem element = elements.get(i);
                ByteBuffer buffer = element.toBytes();
                // The buffer's whole capacity is the record length, written as a 4-byte big-endian
                // prefix that LoadStrokesTask reads back with getInt.
                int length = buffer.capacity();
                ByteBuffer info = ByteBuffer.allocate(4).putInt(length);
                ((Buffer) info).clear();
                if (buffer.hasArray() && info.hasArray()) {
                    byte[] infoByte = info.array();
                    byte[] array = buffer.array();
                    goutput.write(infoByte);
                    goutput.write(array);
                }
                // Four handwriting types count as renderable; other types are saved but not drawn
                // into the preview.
                boolean needAdd2Render = ElementType.HANDWRITEWORD_A4 == element.getType() || ElementType.HANDWRITEWORD == element.getType()
                        || ElementType.HANDWRITEWORD_A5 == element.getType() || ElementType.HANDWRITEWORD_A6 == element.getType();
                // Only handwriting types go into the preview, at most maxNoteLength of them.
                if (needAdd2Render && renderElements.size() < AnotherWriter.maxNoteLength) {
                    renderElements.add(element);
                }
                if (element.getType() == ElementType.PIC_WORD) {
                    // Only the picture's file name is kept, for matching against the data folder
                    // listing below.
                    ImageWord pic = (ImageWord) element;
                    File picFile = new File(pic.imagePath);
                    imagePaths.add(picFile.getName());
                }
            }
            // finish writes the gzip trailer without closing the stream, so the data is complete
            // before the rename; closing happens in finally.
            goutput.finish();
            // Only complete data replaces the old gzip copy, so a save that stops earlier keeps it.
            if (!tmpFile.renameTo(new File(file.getPath() + ".gzip"))) {
                return false;
            }
            String filename = file.getName();
            // Strips the last extension: "note1.txt" gives "note1", and a name with no dot is kept
            // whole.
            int end = filename.lastIndexOf(".") == -1 ? filename.length() : filename.lastIndexOf(".");
            File dataDir = StorageDirs.buildFile(StorageDirs.getDataDir(), filename.substring(0, end));
            // remove stored images that are no longer referenced by the note
            String[] fileNames = dataDir.list(new FilenameFilter() {

                @Override
                public boolean accept(File file, String s) {
                    // Only names in the 8-4-4-4-12 word-character pattern are candidates, so other
                    // files in the folder are never deleted here.
                    return !imagePaths.contains(s) && s.matches("\\w{8}(-\\w{4}){3}-\\w{12}");
                }
            });
            deleteFiles(dataDir, fileNames);
            page = HandwriteFiles.renderBitmap(renderElements, file.getName(), AnotherWriter.contentWidth.intValue(), AnotherWriter.margin.intValue());
            final String fileName = file.getName();
            final String folder = file.getParentFile().getName();
            String name;
            File previewDir;
            // A note directly in "data" keeps its preview at the preview root; a note in folder
            // "work" puts it under preview/work.
            if ("data".equals(folder)) {
                previewDir = StorageDirs.getPreviewDir(fragment);
            } else {
                previewDir = StorageDirs.buildFile(StorageDirs.getPreviewDir(fragment), folder);
            }
            File[] olds = previewDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    // Matches earlier previews of this note, named with the note's name and "-"
                    // and ending in ".jpg".
                    return s.startsWith(fileName + "-") && s.endsWith(".jpg");
                }
            });
            for (File old : olds) {
                FileUtils.deleteQuietly(old);
            }
            // The new name keeps the same prefix and suffix, so the filter above finds it on the
            // next save.
            name = FileNameBuilder.build(fileName + "-", ".jpg");
            File imgFile = new File(previewDir, name);
            jpegOut = new FileOutputStream(imgFile);
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpegOut);
            if (this.folderId != null) {
                NotebookDao.updateFileMapper(file.getName(), "folder_id", folderId);
            }
            // The plain file goes last, after the gzip copy and preview exist, so the loader,
            // which prefers the gzip copy, finds the new data.
            FileUtils.deleteQuietly(file);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(goutput);
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(jpegOut);
            // After a successful rename the temporary file no longer exists; after an early return
            // this discards the partial data.
            FileUtils.deleteQuietly(tmpFile);
            if (page != null) {
                page.recycle();
            }
        }
    }

    @Override
    protected final Object doInBackground(Object[] strings) {
        // The array passed to execute must be a Pair[] at run time; a null list makes that save
        // return false.
        Pair<File, List<WordItem>>[] pairs = (Pair<File, List<WordItem>>[]) strings;
        if (pairs == null) {
            return null;
        }
        android.os.Process.setThreadPriority(10);
        List<Pair<File, Boolean>> results = new ArrayList<>();
        for (Pair<File, List<WordItem>> pair : pairs) {
            System.nanoTime();
            // Each file is saved on its own, so one failure does not stop the rest.
            Boolean result = saveStrokes(pair.first, pair.second);
            results.add(Pair.create(pair.first, result));
        }
        // Runs on this background thread, not the main thread, after all saves, even failed ones.
        for (Runnable r : pendingActions) {
            r.run();
        }

        return results;
    }

    @Override
    protected final void onCancelled(Object o) {
        if (callback != null) {
            callback.onCancel();
        }
        running = false;
        // The editor may be gone by now (a save on leaving it): only a loader still added is dismissed.
        CommonUtil.dismissIfShowing(loader);
    }

    @Override
    protected final void onPostExecute(Object o) {
        List<Pair<File, Boolean>> results = (List<Pair<File, Boolean>>) o;
        super.onPostExecute(o);
        if (callback != null) {
            callback.onResult(results);
        }
        // The editor may be gone by now (a save on leaving it): only a loader still added is dismissed.
        CommonUtil.dismissIfShowing(loader);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onStart();
        }
        running = true;
        if (loader != null) {
            if (!loader.isAdded()) {
                loader.show(fragment.getSupportFragmentManager(), "dataSaver");
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        String[] progresses = (String[]) values;
        super.onProgressUpdate(progresses);
    }

    /**
     * Deletes each listed entry under dataDir and ignores failures; FileUtils.deleteQuietly
     * removes a directory together with its contents.
     */
    private static void deleteFiles(File dataDir, String[] fileNames) {
        File file;
        for (String s : fileNames) {
            file = new File(dataDir, s);
            FileUtils.deleteQuietly(file);
        }
    }
}
