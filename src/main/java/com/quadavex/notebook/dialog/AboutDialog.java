/*
 * Shows an about dialog whose title and first paragraph come from the installed package's label
 * and version name. onCreate fills in the text and routes all five buttons to the one onClick.
 * onClick sends each press, by view id, to a web page, a news feed activity, an update check, the
 * store listing or dismissal. The activity passed to the constructor supplies the package manager,
 * the resources and the context for every intent started here.
 */
package com.quadavex.notebook.dialog;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.activity.StandardNewsFeedListActivity;
import com.quadavex.notebook.task.UpdateChecker;

public final class AboutDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * These defaults stay on screen only when a lookup in onCreate fails; otherwise onCreate
     * overwrites them.
     */
    String appName = "Example App";
    String versionName = "1.0";
    /**
     * Kept past the constructor because onClick starts activities and reads the package name
     * through it.
     */
    private android.support.v7.app.AppCompatActivity activity;

    public AboutDialog(android.support.v7.app.AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_about);
        PackageManager packageManager = activity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and versionName keeps "1.0", so the dialog
            // still opens.
            e.printStackTrace();
        }
        appName = String.valueOf(packageManager.getApplicationLabel(activity.getApplicationInfo()));
        Resources resources = activity.getResources();
        // R.string.title takes the label as its one format argument, and p1 takes the label and
        // then the version, in that order.
        setTitle(String.format(resources.getString(R.string.title), appName));
        TextView p1TextView = (TextView) findViewById(R.id.p1);
        p1TextView.setText(String.format(resources.getString(R.string.p1), appName, versionName));
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.fiveStar).setOnClickListener(this);
        findViewById(R.id.checkUpdate).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.clickAd).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback:
                Intent feedbackIntent = new Intent();
                feedbackIntent.setAction(Intent.ACTION_VIEW);
                feedbackIntent.setData(Uri.parse("http://notebook.example/plan/"));
                activity.startActivity(feedbackIntent);
                break;
            case R.id.clickAd:
                activity.startActivity(new Intent(activity, StandardNewsFeedListActivity.class));
                break;
            case R.id.checkUpdate:
                UpdateChecker updateChecker = new UpdateChecker(activity, true);
                updateChecker.execute();
                break;
            case R.id.ok:
                dismiss();
                break;
            case R.id.fiveStar:
                // The store URI names this app's own package, so it opens the listing for
                // whichever package is installed.
                String url = "market://details?id=" + activity.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Checking for a handler first means a device with no app for this scheme shows a
                // short toast instead of startActivity throwing.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, R.string.intent_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
