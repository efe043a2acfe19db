/*
 * Runs as a task that decides whether to start a download of "analytics.apk" into the apk
 * directory. With no active analytics instance it skips the time check and downloads at once.
 * Otherwise it downloads only when enough time has passed since the time stored by Updater. After
 * queueing Updater.downloadTask it records the current time as the last check. Any exception ends
 * the run silently.
 */
package com.xiaomi.analytics.updater;

import com.xiaomi.analytics.updater.util.Logger;
import com.xiaomi.analytics.updater.util.SystemUtils;

import java.io.File;
import java.util.Date;
import java.util.Random;

final class UpdateChecker implements Runnable {

    final Analytics analytics;

    UpdateChecker(Analytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public final void run() {

        try {
            boolean needUpdate = false;

            // With a null instance the check is skipped and execution falls through to the
            // download below.
            if (analytics.analyticsInstance != null) {
                Updater updater = Updater.getInstance(analytics.context);
                if (!SystemUtils.isUpdateDisabled()) {
                    long lastCheckTime = updater.getUpdateTime();
                    Logger.d("Analytics-Updater", "last update check time is " + new Date(lastCheckTime).toString());
                    // check once a day, shifted randomly by up to half a day either way
                    long random = new Random(System.currentTimeMillis()).nextLong();
                    // Adding 86400000 and taking the remainder again maps a negative remainder
                    // into 0..86399999; for example -1000 becomes 86399000.
                    long randomInc = ((random % 86400000L) + 86400000L) % 86400000L;
                    // After subtracting 12 hours the offset lies in -43200000..43199999, so the
                    // required gap runs from 12 hours to just under 36 hours; the example above
                    // needs about 129599000 ms.
                    randomInc += -12 * 3600 * 1000;
                    if (System.currentTimeMillis() - lastCheckTime >= 24 * 3600 * 1000 + randomInc) {
                        needUpdate = true;
                    }
                }
                if (!needUpdate) {
                    return;
                }
            }

            File apk = new File(analytics.getApkDir(), "analytics.apk");
            Updater updater = Updater.getInstance(analytics.context);
            String apkPath  = apk.getAbsolutePath();
            if (!SystemUtils.isUpdateDisabled()) {
                Logger.d("Analytics-Updater", "checkUpdate ");
                // apkPath must be set before downloadTask is queued, because the task reads it
                // from the shared Updater.
                updater.apkPath = apkPath;
                updater.executor.execute(updater.downloadTask);
                // The time is saved once the task is queued, not after it finishes, so a failed
                // download still delays the next check.
                updater.setUpdateTime(System.currentTimeMillis());
            }
        } catch (Exception e) {
        }
    }
}
