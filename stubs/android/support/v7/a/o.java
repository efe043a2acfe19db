// Stand-in for the support library's AppCompatDialog (obfuscated name o): a framework Dialog.
package android.support.v7.a;

import android.app.Dialog;
import android.content.Context;

public class o extends Dialog {

    public o(Context context) {
        super(context);
    }

    public o(Context context, int theme) {
        super(context, theme);
    }
}
