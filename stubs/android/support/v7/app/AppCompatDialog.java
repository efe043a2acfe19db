// Stand-in for the support library's AppCompatDialog: a framework Dialog, under a dialog theme with a
// title unless it is given a theme, so a title it is set shows as in the library.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;

public class AppCompatDialog extends Dialog {

    public AppCompatDialog(Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog);
    }

    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }
}
