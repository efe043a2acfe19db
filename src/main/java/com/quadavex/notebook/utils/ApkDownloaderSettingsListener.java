/*
 * Dialog button handler that closes the dialog and opens the system app details page for the
 * download provider package. When no activity handles that page it falls back to the list of all
 * applications. The downloader only supplies the context used to start either screen.
 */
package com.quadavex.notebook.utils;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class ApkDownloaderSettingsListener implements DialogInterface.OnClickListener {

    final ApkDownloader downloader;

    public ApkDownloaderSettingsListener(ApkDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" scheme names the app whose details page is shown.
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            downloader.context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // There is no application settings in cur device
            Intent downloadSettings = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            downloader.context.startActivity(downloadSettings);
        }
    }

}
