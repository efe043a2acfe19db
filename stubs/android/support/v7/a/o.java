// Stand-in for the support library's AppCompatDialog (obfuscated name o): a framework Dialog, under a
// dialog theme with a title unless it is given a theme, so a title it is set shows as in the library.
package android.support.v7.a;

import android.app.Dialog;
import android.content.Context;

public class o extends Dialog {

    public o(Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog);
    }

    public o(Context context, int theme) {
        super(context, theme);
    }
}
