// Stand-in for the support library's ActivityCompat (obfuscated name a_2): runtime permission
// helpers handed on to android.app.Activity.
package android.support.v4.b;

import android.app.Activity;

public class a_2 {

    /** Should the activity show why it needs this permission. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks for permissions; the answer comes to onRequestPermissionsResult with requestCode. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
