/*
 * Opens the About dialog from the drawer and checks its title, its version line and where each of
 * its buttons leads. A local HTTP update server is started on a temporary folder and its address
 * written into the settings before launch, so the update check talks to it and finds no newer
 * version. The five-star button is clicked twice: first with nothing able to open a market link,
 * then after a matching activity is registered on the shadow package manager. The server is
 * stopped in finally whatever the outcome.
 */
package com.quadavex.notebook.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.activity.StandardNewsFeedListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {
    /**
     * Holds the update server's files; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aboutFromTheDrawerShowsNameAndVersionAndRoutesItsButtons() throws Exception {
        // The update server holds the installed version (1): no check finds anything newer.
        java.nio.file.Files.write(folder.newFile("r.properties").toPath(), "version_code=1\nversion_name=1.2\nfile=n.apk\n".getBytes());
        // Port 0 binds any free port, which is read back from the server's address to build the
        // settings entry.
        HttpServer server = updateserver.UpdateServer.start(0, folder.getRoot());
        try {
            Context app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the setting is stored before the app launches and
            // reads it.
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("update_server", "http://localhost:" + server.getAddress().getPort() + "/aw_version.php").commit();
            AppDriver.grantStorage();
            // A version other than AboutDialog's placeholder "1.0", so the test sees the package's own.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
            Activity activity = AppDriver.launch();

            activity.findViewById(R.id.action_settings).performClick();
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about instanceof AboutDialog && about.isShowing());
            // The title is found by appcompat's title id, as the dialog lays it out.
            TextView title = about.findViewById(android.support.v7.appcompat.R.id.title);
            assertTrue(title != null && title.isShown());
            assertEquals("About AnotherWriter", title.getText().toString());
            assertTrue(((TextView) about.findViewById(R.id.p1)).getText().toString().startsWith("AnotherWriter, version 1.2."));

            about.findViewById(R.id.feedback).performClick();
            // Feedback is handed to whatever views its link, as an ACTION_VIEW intent.
            Intent feedback = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, feedback.getAction());
            assertEquals("http://notebook.example/plan/", feedback.getDataString());

            about.findViewById(R.id.fiveStar).performClick();
            // With nothing registered for market links, the button shows the not-found toast and
            // starts nothing.
            assertEquals(activity.getString(R.string.intent_not_found), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // A VIEW filter with the market scheme and DEFAULT category, attached to a made-up
            // activity, lets the market intent resolve.
            IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
            market.addDataScheme("market");
            market.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
            about.findViewById(R.id.fiveStar).performClick();
            // Now the button opens the details page for this app's own package.
            assertEquals("market://details?id=" + activity.getPackageName(),
                    shadowOf(activity).getNextStartedActivity().getDataString());

            about.findViewById(R.id.clickAd).performClick();
            assertEquals(StandardNewsFeedListActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // The check goes over HTTP to the local server; settling lets it complete, and as the
            // server's version code equals the installed one it reports the latest version.
            about.findViewById(R.id.checkUpdate).performClick();
            AppDriver.settle();
            assertEquals(activity.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog

            // OK closes the dialog, and the drawer's exit item finishes the activity.
            about.findViewById(R.id.ok).performClick();
            assertFalse(about.isShowing());
            activity.findViewById(R.id.action_exit).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            server.stop(0);
        }
    }
}
