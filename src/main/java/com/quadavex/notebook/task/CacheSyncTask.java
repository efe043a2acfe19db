/*
 * Prepares on-disk handwriting data and its JPEG previews on an AsyncTask background thread,
 * telling the listener on the UI thread before and after. prepareCache runs the steps in a fixed
 * order. First it does a one-time wipe of the app's cache and files directories, then a one-time
 * copy of bundled default files. It then moves handwriting files from the app directory into the
 * data directory and prunes duplicate and orphaned data. Last, convertBinFiles renders missing
 * previews, first for each email-named subdirectory and then for the data directory itself. Every
 * failure is swallowed, so onFinish is reached however far the work got.
 */
package com.quadavex.notebook.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;

import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.activity.MainActivity;
import com.quadavex.notebook.db.NotebookDao;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.export.HandwriteFiles;
import com.quadavex.notebook.util.FileNameBuilder;
import com.quadavex.notebook.utils.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class CacheSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = CacheSyncTask.class.getSimpleName();

    private Context context;
    private final CacheSyncListener listener;

    /**
     * Each filter accepts regular files only, by name suffix; passed to FileUtils.listFiles with a
     * null directory filter, they match the top level of a directory only.
     */
    private IOFileFilter binFilter = FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".bin"), FileFileFilter.FILE);
    private IOFileFilter jpgFilter = FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".jpg"), FileFileFilter.FILE);
    private IOFileFilter gzipFilter = FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".gzip"), FileFileFilter.FILE);
    /**
     * binOrJpgFilter selects leftovers to delete from the app directory; binOrGzipFilter selects
     * the plain and compressed handwriting sources that previews are rendered from.
     */
    private IOFileFilter binOrJpgFilter = FileFilterUtils.or(binFilter, jpgFilter);
    private IOFileFilter binOrGzipFilter = FileFilterUtils.or(binFilter, gzipFilter);

    public interface CacheSyncListener {
        void onStart();

        void onFinish();
    }

    public CacheSyncTask(MainActivity context, CacheSyncListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Runs the whole sync and always returns null; the outer catch ends the remaining steps at the
     * first unexpected exception, including the IllegalArgumentException that convertBinFiles can
     * throw.
     */
    private Void prepareCache() {
        try {
            // Lowers this worker thread's priority so disk and render work competes less with the
            // UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences data = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // The marker key makes this wipe of getCacheDir and getFilesDir run once per install;
            // it is written only after both deletions are attempted.
            if (!data.contains("clear_cache_201606301748")) {
                FileUtils.deleteQuietly(context.getCacheDir());
                FileUtils.deleteQuietly(context.getFilesDir());
                data.edit().putBoolean("clear_cache_201606301748", true).apply();
            }

            SharedPreferences shared = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // 第一次打开应用，复制默认手写文件
            if (!shared.contains("first_open_201608041244")) {
                OutputStream os = null;
                InputStream is = null;
                try {
                    String[] childrenFileNames = context.getAssets().list("defaultfiles");
                    // The marker is stored only after every asset copied without an IOException,
                    // so a failed copy is retried on the next run; an empty or missing asset list
                    // also leaves the marker unset.
                    if (childrenFileNames != null && childrenFileNames.length != 0) {
                        Collection<File> previewFiles = FileUtils.listFiles(StorageDirs.getPreviewDir(context), jpgFilter, null);
                        for (String childFileName : childrenFileNames) {
                            is = context.getAssets().open("defaultfiles" + File.separator + childFileName);
                            os = new FileOutputStream(new File(StorageDirs.getDataDir(), childFileName));
                            IOUtils.copy(is, os);

                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(os);

                            // A preview whose name starts with the copied file's name would show
                            // the old content, so it is deleted and the render pass below
                            // regenerates it.
                            for (File previewFile : previewFiles) {
                                if (previewFile.getName().startsWith(childFileName))
                                    FileUtils.deleteQuietly(previewFile);
                            }
                        }
                        shared.edit().putBoolean("first_open_201608041244", true).apply();
                    }
                } catch (IOException e) {
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                }
            }

            // 迁移手写文件到数据目录
            migrateDirectory();
            // Opens the notebook database before stale data is pruned.
            NotebookDao.getHelper().getReadableDatabase();
            // 清除无用的手写数据
            cleanStaleFiles();

            // 邮箱目录预览jpg生成
            File[] emailDirs = StorageDirs.getEmailDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only subdirectories whose names pass the email check get a preview
                    // directory; plain files and other names are skipped.
                    return FileNameUtils.isValidEmail(name) && new File(dir, name).isDirectory();
                }
            });

            // listFiles returns null when the email directory is missing or unreadable, so an
            // empty array stands in and the loop does nothing.
            for (File emailDir : emailDirs != null ? emailDirs : new File[0]) {
                String emailDirName = emailDir.getName();

                File emailDataDir = new File(StorageDirs.getEmailDir(), emailDirName);
                File emailPreviewDir = new File(StorageDirs.getPreviewDir(context), emailDirName);
                // The preview directory must exist before convertBinFiles lists it and writes
                // JPEGs into it.
                if (!emailPreviewDir.exists()) emailPreviewDir.mkdirs();

                convertBinFiles(emailDataDir, emailPreviewDir);
            }

            // 笔记目录预览jpg生成
            convertBinFiles(StorageDirs.getDataDir(), StorageDirs.getPreviewDir(context));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Pairs each preview JPEG with its source in binDir, deletes surplus previews, then renders a
     * JPEG for each source left without one. Both the .bin and .gzip sources and the previews are
     * looked up at the top level of their directories only.
     */
    private void convertBinFiles(final File binDir, File previewDir) {
        Collection<File> binFiles = FileUtils.listFiles(binDir, binOrGzipFilter, null);
        Collection<File> previewFileCollection = FileUtils.listFiles(previewDir, jpgFilter, null);
        // A separate copy of the listed sources, because binFiles is trimmed below while this set
        // must keep every listed file.
        Collection<File> allBinFiles = new HashSet<>(binFiles);
        Map<File, File> validJpgFileMap = new HashMap<>();
        for (File jpgFile : previewFileCollection) {
            String previewFileName = jpgFile.getName();
            // Preview names carry the source name up to ".bin"; for "note1.bin-x.jpg", binPos is
            // 5, giving the candidates "note1.bin" and "note1.bin.gzip".
            int binPos = previewFileName.indexOf(".bin");
            if (binPos != -1) {
                File binFile = new File(binDir, previewFileName.substring(0, binPos) + ".bin");
                File gzipFile = new File(binDir, previewFileName.substring(0, binPos) + ".bin.gzip");
                // A source that already has a preview keeps the first one met, and each later
                // preview for it is deleted.
                if (validJpgFileMap.containsKey(gzipFile) || validJpgFileMap.containsKey(binFile)) {
                    FileUtils.deleteQuietly(jpgFile);
                } else {
                    // The compressed copy wins when both exist, so a preview is keyed by the file
                    // the render step would also read.
                    if (gzipFile.exists() && gzipFile.isFile()) {
                        validJpgFileMap.put(gzipFile, jpgFile);
                    } else if (binFile.exists() && binFile.isFile()) {
                        validJpgFileMap.put(binFile, jpgFile);
                    }
                }
            }
        }

        // 无效的bin文件
        Collection<File> invalidBinFiles = validJpgFileMap.keySet();
        // binFiles keeps only sources with no matched preview, which are the ones to render.
        binFiles.removeAll(invalidBinFiles);
        // Removing from the keySet view also removes those entries from the map, so only keys
        // absent from the listed sources stay paired with their JPEGs.
        invalidBinFiles.removeAll(allBinFiles);

        // 无效的jpg文件
        for (File oldBinFile : invalidBinFiles) {
            // The JPEGs still paired with leftover keys are deleted.
            File oldJpgFile = validJpgFileMap.get(oldBinFile);
            FileUtils.deleteQuietly(oldJpgFile);
        }

        // 生成bin文件对应的预览jpg
        for (File binFile : binFiles) {
            List<WordItem> wordItems;
            int start = 0;
            int end = AnotherWriter.maxNoteLength;
            // A non-positive maximum note length aborts the whole render pass; the exception
            // escapes to prepareCache, which swallows it.
            if (end <= 0) {
                throw new IllegalArgumentException(String.format("end %d must great than start %d !", end, start));
            }

            File gzipBinFile = new File(binFile.getPath() + ".gzip");
            // A listed .gzip is read compressed; a plain .bin is read from its ".gzip" sibling
            // when one exists, else read as is, limited to end items.
            if (binFile.getPath().endsWith(".gzip")) {
                wordItems = HandwriteFiles.loadCompressedHandwrites(binFile, end);
            } else if (gzipBinFile.exists() && gzipBinFile.isFile()) {
                wordItems = HandwriteFiles.loadCompressedHandwrites(gzipBinFile, end);
            } else {
                wordItems = HandwriteFiles.loadHandwrites(binFile, end);
            }

            int contentWidth = AnotherWriter.contentWidth.intValue();
            int margin = AnotherWriter.margin.intValue();

            // Both "note1.bin" and "note1.bin.gzip" give the name "note1.bin", which is passed to
            // the renderer and prefixes the preview name so the pairing above can find it later.
            int binPos = binFile.getName().indexOf(".bin");
            if (binPos != -1) {
                String binFileName = binFile.getName().substring(0, binPos) + ".bin";
                Bitmap bitmap = HandwriteFiles.renderBitmap(wordItems, binFileName, contentWidth, margin);
                FileOutputStream fos = null;
                try {
                    // FileNameBuilder builds the preview name from the "<source>.bin-" prefix and
                    // the ".jpg" suffix.
                    String previewName = FileNameBuilder.build(binFileName + "-", ".jpg");
                    File outFile = new File(previewDir, previewName);

                    fos = new FileOutputStream(outFile);
                    // A preview that was not written whole is removed, so the next sync renders it again.
                    if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                        // The stream is closed before deleting so the partial file is no longer
                        // held open.
                        IOUtils.closeQuietly(fos);
                        FileUtils.deleteQuietly(outFile);
                    }
                } catch (Exception e) {
                } finally {
                    IOUtils.closeQuietly(fos);
                    // Recycling frees the bitmap's pixel memory right away, which matters when
                    // many notes are rendered in one pass.
                    if (bitmap != null) bitmap.recycle();
                }
            }
        }
    }

    /**
     * Prunes the data directory: a plain .bin is dropped when another source shares its base name,
     * and subdirectories that match no source are removed.
     */
    private void cleanStaleFiles() {
        Collection<File> binJpgFiles = FileUtils.listFiles(StorageDirs.getDataDir(), binOrGzipFilter, null);
        Collection<String> binFiles = new HashSet<>();
        Collection<String> staleFiles = new ArrayList<>();
        for (File binJpgFile : binJpgFiles) {
            String binFileName = binJpgFile.getName();
            try {
                // The base name is everything before the first dot, so "a.bin" and "a.bin.gzip"
                // both give "a"; the second one seen marks "a" as stale.
                int endPos = binFileName.indexOf(".");
                binFileName = binFileName.substring(0, endPos);
                if (binFiles.contains(binFileName)) {
                    staleFiles.add(binFileName);
                }
                binFiles.add(binFileName);
            } catch (Exception e) {
            }
        }

        // Only the plain "<base>.bin" is deleted, so for a stale pair the ".bin.gzip" copy
        // survives.
        for (String staleFile : staleFiles) {
            FileUtils.deleteQuietly(new File(StorageDirs.getDataDir(), staleFile + ".bin"));
        }

        String[] dataDirs = StorageDirs.getDataDir().list(DirectoryFileFilter.DIRECTORY);
        if (dataDirs != null) {
            String dataDirPath = StorageDirs.getDataDir().getPath();
            for (String dataDir : dataDirs) {
                // A subdirectory is kept only when its name equals a source's base name; for
                // example "a" survives while "a.bin" or "a.bin.gzip" exists, and any other
                // subdirectory is deleted with its contents.
                if (!binFiles.contains(dataDir)) {
                    try {
                        FileUtils.deleteDirectory(new File(dataDirPath + File.separator + dataDir));
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Moves handwriting out of the app directory. Because the filter rejects directories, only
     * top-level .bin files are copied. The deletions run only if the copy threw no IOException, so
     * the originals stay if the copy fails.
     */
    private void migrateDirectory() {
        try {
            // 把应用目录中的手写文件拷贝到数据目录
            FileUtils.copyDirectory(StorageDirs.getAppDir(), StorageDirs.getDataDir(), binFilter);

            // 删除应用目录中的手写文件和jpg，以及数据目录中的jpg
            Collection<File> oldJpgs = FileUtils.listFiles(StorageDirs.getAppDir(), binOrJpgFilter, null);
            Collection<File> previewJpgs = FileUtils.listFiles(StorageDirs.getDataDir(), jpgFilter, null);
            // Stale JPEGs directly in the data directory are deleted too; previews are generated
            // in the separate preview directory.
            oldJpgs.addAll(previewJpgs);
            for (File oldJpg : oldJpgs) {
                FileUtils.deleteQuietly(oldJpg);
            }
        } catch (IOException e) {
            // NOP
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return prepareCache();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs on the UI thread after prepareCache returns, even when a step failed, because every
        // exception was swallowed in the background.
        if (listener != null)
            listener.onFinish();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts.
        if (listener != null)
            listener.onStart();
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        super.onProgressUpdate(values);
    }
}
