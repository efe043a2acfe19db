// Stand-in for the support library's ActivityCompat (android.support.v4.app.ActivityCompat): runtime
// permission helpers handed on to android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /** Should the activity show why it needs this permission. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks for permissions; the answer comes to onRequestPermissionsResult with requestCode. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
