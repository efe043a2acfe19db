/*
 * Checks a remote JSON document for a newer app version and offers to download it. doInBackground
 * fetches the body with OkHttp, and onPostExecute compares its version_code with the installed
 * one. It then shows a dialog whose buttons either start an ApkDownloader or store the never-show
 * choice. With manualCheck set, a loading dialog is shown during the fetch, and cancelling it
 * cancels the task. The user is also told when no update is offered, but nothing is shown if the
 * fetch or parsing fails.
 */
package com.quadavex.notebook.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.utils.ApkDownloader;
import com.quadavex.notebook.utils.CommonUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public final class UpdateChecker extends AsyncTask<Void, Void, String> {
    private AppCompatActivity activity;
    private String versionName;
    private String downloadUrl;
    private OkHttpClient httpClient = new OkHttpClient();
    private String apkFileName;
    private LoadingDialog progressDialog;
    private final boolean manualCheck;

    public UpdateChecker(AppCompatActivity activity, boolean manualCheck) {
        this.activity = activity;
        this.manualCheck = manualCheck;
    }

    private static final String UPDATE_SERVER = "https://updates.example/aw_version.php";

    private String fetchVersionInfo() {
        // A server URL stored under "update_server" in the settings preferences overrides the
        // built-in one.
        String url = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("update_server", UPDATE_SERVER);

        Request.Builder requestBuilder = new Request.Builder();
        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            url = "http:" + url.substring(3);
        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            url = "https:" + url.substring(4);
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        // parse returns null for a malformed URL or any other scheme, and this throws instead of
        // building a request.
        if (httpUrl == null) throw new IllegalArgumentException("unexpected url: " + url);

        requestBuilder.url(httpUrl);

        Request httpRequest = requestBuilder.build();

        try {
            Call httpCall = httpClient.newCall(httpRequest);
            // Blocks this background thread until the whole body is read; an IOException,
            // including one caused by cancel(true), gives null.
            return httpCall.execute().body().string();
        } catch (IOException e) {
            return null;
        }
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // downloadUrl and apkFileName are the values set by onPostExecute before this
                    // dialog was shown.
                    new ApkDownloader(activity).download(downloadUrl, apkFileName);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Stores false; isNeverCheckUpdate returns true until this is written, and
                    // false from then on.
                    activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("neverCheckUpdate", false).apply();
                    break;
            }
            // The dialog is dismissed after either button.
            dialog.dismiss();
        }
    };

    public static boolean isNeverCheckUpdate(Context context) {
        // Defaults to true when the key was never written.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("neverCheckUpdate", true);
    }

    @Override
    protected final String doInBackground(Void[] params) {
        return fetchVersionInfo();
    }

    @Override
    protected final void onPostExecute(String info) {
        super.onPostExecute(info);

        // The loading dialog exists only for manual checks; dismissIfShowing is called either way.
        CommonUtil.dismissIfShowing(progressDialog);

        try {
            PackageManager manager = AnotherWriter.appContext.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(AnotherWriter.appContext.getPackageName(), 0);

            // A null body from a failed fetch makes parsing fail, and the catch below ends the
            // method without any message.
            JSONObject json = new JSONObject(info);

            // A missing version_code counts as 0, which never exceeds a positive installed code,
            // so no update is offered.
            int versionCode =
                (json.has("version_code") ?
                json.getInt("version_code") :
                0);

            versionName = (json.has("version_name") ? json.getString("version_name") : "");

            downloadUrl = (json.has("download_url") ? json.getString("download_url") : "");

            String language = Locale.getDefault().getLanguage();
            // The update_tip format receives the installed version name first and the server's
            // second; a locale-specific change message is appended.
            String releaseNote = String.format(Locale.getDefault(), activity.getString(R.string.update_tip), packageInfo.versionName, versionName);
            // Both Chinese locales share the language "zh"; Taiwan's country picks the Traditional note.
            if (language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                    && !Locale.TRADITIONAL_CHINESE.getCountry().equals(Locale.getDefault().getCountry())) {
                releaseNote +=  (json.has("changed_msg_cn") ? json.getString("changed_msg_cn") : "");
            } else if (language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
                releaseNote +=  (json.has("changed_msg_tw") ? json.getString("changed_msg_tw") : "");
            } else {
                releaseNote +=  (json.has("changed_msg_en") ? json.getString("changed_msg_en") : "");
            }

            // The current time in milliseconds makes each download's file name distinct.
            apkFileName = activity.getString(R.string.app_name) + new Date().getTime() + ".apk";

            // The mere presence of a "debug" key suppresses the offer whatever the versions, and
            // is reported like being up to date.
            if (json.has("debug")) {
                if (manualCheck) {
                    Toast.makeText(activity, R.string.latest_version, Toast.LENGTH_SHORT).show();
                }
            } else if (packageInfo.versionCode < versionCode && !TextUtils.isEmpty(downloadUrl)) {
                // An update is offered only when the server's code is higher than the installed
                // one and a download URL was given.
                new android.support.v7.app.AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.app_name))
                    .setMessage(releaseNote)
                    .setNegativeButton(R.string.never_show, dialogClickListener)
                    .setPositiveButton(R.string.update, dialogClickListener)
                    .create().show();
            } else {
                if (manualCheck) {
                    Toast.makeText(activity, R.string.latest_version, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected final void onCancelled() {
        // Runs instead of onPostExecute after cancel, so the loading dialog is closed here.
        CommonUtil.dismissIfShowing(progressDialog);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        if (manualCheck) {
            progressDialog = LoadingDialog.obtain(
                activity.getString(R.string.info),
                activity.getString(R.string.check_new_version));

            // Cancelling the loading dialog cancels the task with interruption, which stops the
            // blocking fetch.
            progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            };
            progressDialog.show(activity.getSupportFragmentManager(), "");
        }
    }
}
