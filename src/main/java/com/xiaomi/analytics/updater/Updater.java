/*
 * Manages a process-wide updater that holds the download state, the tasks and the listener used to
 * fetch the analytics package. getInstance creates a single instance lazily, and its constructor
 * starts initTask in the background. UpdateChecker sets apkPath and queues downloadTask on
 * executor. notifyListener reports the result to a Callback such as DownloadCallback, using
 * downloadState. The last check time is kept in the "updater" shared preferences, and the nested
 * verifier and trust manager delegate to the platform defaults.
 */
package com.xiaomi.analytics.updater;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.analytics.updater.util.AndroidUtils;
import com.xiaomi.analytics.updater.util.DigestHelper;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class Updater {
    private static Updater instance;
    /**
     * Runs downloadTask when UpdateChecker queues it; cached threads are created on demand and
     * reused.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    public Runnable downloadTask = new DownloadTask(this);
    public Runnable checkTask = new CheckTask(this);
    private Runnable initTask = new InitTask(this);
    String apkPath;

    String sourceTag = "";
    String sourceId = "";
    /**
     * notifyListener treats 1 as meaning the file changed; any other value reports no change.
     */
    int downloadState = 0;

    interface Callback {
        void onFinished(boolean changed);
    }

    Callback listener = null;
    Context context;

    private Updater(Context context) {
        // The application context is kept, so the instance does not hold on to the caller's
        // context. The context passed on the first call is the one used.
        this.context = AndroidUtils.getApplicationContext(context);
        // initTask runs on a newly created cached pool, not on executor.
        Executors.newCachedThreadPool().execute(initTask);
    }

    public static Updater getInstance(Context context) {
        // Locking on the class keeps two threads from each creating an instance; later calls
        // return the first one.
        synchronized (Updater.class) {
            if (instance == null) {
                instance = new Updater(context);
            }
        }
        return instance;
    }

    /**
     * Takes the number after the first "-", so "x-1700" gives 1700. A missing part or a
     * non-numeric value returns the current time instead.
     */
    static long parseTimeFromSuffix(String suffix) {
        long result;
        try {
            result = Long.parseLong(suffix.split("-")[1]);
        } catch (Exception e) {
            result = System.currentTimeMillis();
        }
        return result;
    }

    final String createSessionId() {
        // Seeding from nanoTime makes each session ID differ between calls.
        Random random = new Random(System.nanoTime());
        try {
            return DigestHelper.digest(context.getPackageName() + ":" + random.nextLong());
        } catch (Exception e) {
            // If reading the package name fails, only the random number is digested.
            return DigestHelper.digest("" + random.nextLong());
        }
    }

    static void resetUpdateTime(Updater updater) {
        // Zero makes the next UpdateChecker run treat the last check as long past.
        updater.setUpdateTime(0L);
    }

    static void notifyListener(Updater updater) {
        if (updater.listener != null) {
            updater.listener.onFinished(updater.downloadState == 1);
        }
    }

    /**
     * Synchronized on the instance so reads and writes of updateTime do not interleave; 0 is
     * returned when nothing was saved.
     */
    final synchronized long getUpdateTime() {
        SharedPreferences preferences = context.getSharedPreferences("updater", 0);
        return preferences.getLong("updateTime", 0);
    }


    final synchronized void setUpdateTime(long time) {
        SharedPreferences preferences = context.getSharedPreferences("updater", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("updateTime", time);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for getUpdateTime.
        editor.apply();
    }

    final class SystemHostnameVerifier implements HostnameVerifier {
        private SystemHostnameVerifier() {
        }

        @Override
        public final boolean verify(String s, SSLSession sslSession) {
            // Defers every check to the default HttpsURLConnection verifier.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }

    final class SystemTrustManager implements X509TrustManager {
        private SystemTrustManager() {
        }

        // the platform's default trust manager, backed by the system key store
        private X509TrustManager systemTrustManager() throws CertificateException {
            try {
                // Passing a null KeyStore makes the factory use the platform's default
                // certificates. The first X509 manager found is used.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No system X509TrustManager");
        }

        @Override
        public final void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // The system manager is looked up again on each call; any failure in that lookup
            // surfaces as a CertificateException.
            systemTrustManager().checkClientTrusted(x509Certificates, s);
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            systemTrustManager().checkServerTrusted(x509Certificates, s);
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            try {
                return systemTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // Returns an empty array instead of throwing when the system manager cannot be
                // obtained.
                return new X509Certificate[0];
            }
        }
    }

}
