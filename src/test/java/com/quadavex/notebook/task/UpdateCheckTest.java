/*
 * Tests the update check against a real local HTTP server, started by updateserver.UpdateServer
 * over a folder that holds one release. The tests cover three flows: the launch prompt with
 * release notes, followed by a DownloadManager download and an install view intent; the prompt's
 * negative button; and a manual check from the about dialog that fails or is cancelled. serve must
 * run before launch because it writes the server URL into the "settings" preferences. Each test
 * calls serve, so the stop method after it has a server to shut down.
 */
package com.quadavex.notebook.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by serve and shut down after each test.
     */
    private HttpServer server;

    /** Serves one release (the app itself is version 1, "1.0") and points the app's settings at the server. */
    private void serve(int versionCode) throws Exception {
        // Each call gets a new folder holding a 3-byte APK and the r.properties file that
        // describes it.
        File dir = folder.newFolder();
        Files.write(new File(dir, "notebook.apk").toPath(), new byte[] {1, 2, 3});
        // version_name is derived from the code, for example "2.0" for 2. The changed_msg_en text
        // is appended to the prompt.
        Files.write(new File(dir, "r.properties").toPath(), ("version_code=" + versionCode + "\nversion_name="
                + versionCode + ".0\nfile=notebook.apk\nchanged_msg_en=Fixes the pen.\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = updateserver.UpdateServer.start(0, dir);
        // commit writes synchronously, so the URL is stored before the app launches and checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("update_server", "http://localhost:" + server.getAddress().getPort() + "/aw_version.php").commit();
        AppDriver.grantStorage();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void newerVersionAtLaunchShowsNotesAndUpdateInstallsTheDownloadThroughFileProvider() throws Exception {
        // Version 2 is newer than the app's version 1, so launch shows the prompt.
        serve(2);
        // As on a device, the public Download folder lies in the external storage that the FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Activity activity = AppDriver.launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is update_tip with "1.0" and "2.0", followed directly by the release notes.
        assertEquals(activity.getString(R.string.update_tip, "1.0", "2.0") + "Fixes the pen.",
                AppDriver.message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = manager.query(new DownloadManager.Query());
        // Exactly one download must be queued; its id is read from the cursor.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        c.close();
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // The download URL is the server's /download/ path plus the file named in r.properties.
        assertEquals("http://localhost:" + server.getAddress().getPort() + "/download/notebook.apk",
                shadowOf(request).getUri().toString());
        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE with its id
        // stands in for DownloadManager finishing.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.settle();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-URI grant lets the installer open the FileProvider URI of the download.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void neverShowStoresThePreferenceSoTheNextLaunchDoesNotCheck() throws Exception {
        // A newer version is served so the prompt appears; its negative button is pressed.
        serve(2);
        Activity activity = AppDriver.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertFalse(UpdateChecker.isNeverCheckUpdate(activity));

        // This counts dialogs before the second launch, which must add none and must start no
        // activity.
        int shown = ShadowDialog.getShownDialogs().size();
        AppDriver.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedOrCancelledManualCheckClosesTheLoadingDialog() throws Exception {
        // The served version equals the app's, so launch shows no prompt. The server is then
        // stopped, so the manual check's request fails.
        serve(1);
        Activity activity = AppDriver.launch();
        server.stop(0); // nothing listens on the port any more
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the loading dialog can be checked before
        // the check runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        activity.findViewById(R.id.action_settings).performClick();
        Dialog about = ShadowDialog.getLatestDialog();

        about.findViewById(R.id.checkUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the loading dialog's fragment is added
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Runs the queued check. The connection fails, and settling delivers the result, which
        // closes the loading dialog without a toast or finishing the activity.
        tasks.remove(0).run();
        AppDriver.settle();
        assertFalse(loading.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The second check is queued but never run; the dialog's cancel button alone must close
        // it.
        about.findViewById(R.id.checkUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the loading dialog's fragment is added
        loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        loading.findViewById(R.id.cancel).performClick();
        AppDriver.settle();
        assertFalse(loading.isShowing());
    }
}
