/*
 * Dialog button handler that only dismisses the dialog; the stored downloader is not used.
 */
package com.quadavex.notebook.utils;

import android.content.DialogInterface;

public final class ApkDownloaderDismissListener implements DialogInterface.OnClickListener {

    final ApkDownloader downloader;

    public ApkDownloaderDismissListener(ApkDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
