// Stand-in for the support library's ContextCompat (android.support.v4.content.ContextCompat):
// permission check, and the text colour the fragments paint page numbers with, taken from the
// context's theme (getSecondaryTextColor has no twin in the real ContextCompat).
package android.support.v4.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class ContextCompat {

    /** Checks a permission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** The theme's secondary text colour. */
    public static int getSecondaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        return color;
    }
}
