/*
 * Downloads a file through the system DownloadManager into the public Downloads folder, then
 * starts the package installer on it once the download succeeds. download must run first, because
 * it sets fileName, downloadManager and downloadId, which the receiver reads when the completion
 * broadcast arrives. A failed download shows a toast, and any other status is ignored.
 */
package com.quadavex.notebook.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;

import java.io.File;

public final class ApkDownloader {

    public Context context;
    public DownloadManager downloadManager;
    public String fileName;
    /**
     * Id returned by enqueue; a second call to download replaces both this id and fileName.
     */
    public long downloadId;

    public ApkDownloader(Context context) {
        this.context = context;
    }

    // 当下载完成消息来临时执行的动作
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Download task is complete (maybe it succeeded, maybe it failed, maybe it was cancelled)
            DownloadManager.Query query = new DownloadManager.Query();
            // The completion broadcast fires for every download, so the query is limited to this
            // instance's id.
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // An empty cursor, such as for a removed download, goes straight to close.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_FAILED: {
                        // Download Failure
                        Toast.makeText(ApkDownloader.this.context, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        // Download Successful
                        File downloadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        // Needed because the stored context may not be an activity.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // 兼容Android 7.0
                        Uri uriForFile;
                        // From Android 7.0 file URIs cannot be handed to other apps, so a
                        // FileProvider content URI is used instead. Its authority, the package
                        // name plus ".provider", must match the app's declared provider, and the
                        // read grant lets the installer open the file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uriForFile = FileProvider.getUriForFile(ApkDownloader.this.context, ApkDownloader.this.context.getPackageName() + ".provider", downloadedFile);
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            install.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                        } else {
                            install.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
                        }
                        ApkDownloader.this.context.startActivity(install);
                        break;
                    }
                }
            }
            cursor.close();
        }
    };

    // Hands the download to DownloadManager; downloadReceiver installs the file when it is done.
    public final void download(String url, String fileName) {
        this.fileName = fileName;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadId = downloadManager.enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered with the context again on every call.
        context.registerReceiver(downloadReceiver, filter);
    }

}
