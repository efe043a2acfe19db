// Stand-in for the support library's DialogFragment (obfuscated name j): a fragment that shows its
// b() dialog, holding its created view if it makes one, while it is added and started.
package android.support.v4.b;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

public class j extends k implements DialogInterface.OnDismissListener {
    /** Style: 0 normal, 1 no title, 2 no frame, 3 no input. */
    public int a = 0;
    /** Theme of the dialog, 0 for the default one. */
    public int b_3 = 0;
    /** Cancelable. */
    public boolean c_3 = true;
    /** The dialog, while the fragment is added. */
    public Dialog f_3;

    /** Creates the dialog. */
    public Dialog b() {
        return new Dialog(g(), b_3);
    }

    /** Shows this dialog fragment: adds it to the manager under the tag. */
    public void a(FragmentManager manager, String tag) {
        manager.a().a(this, tag).a();
    }

    /** Dismisses the dialog and removes the fragment. */
    public void a(boolean allowStateLoss) {
        if (f_3 != null) {
            f_3.dismiss();
        }
        if (B != null) {
            B.remove(this);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Dismissed by the user (back key, touch outside): the fragment goes too.
        if (dialog == f_3 && B != null) {
            B.remove(this);
        }
    }

    @Override
    void performCreateView() {
        f_3 = b();
        if (a == 1 || a == 2 || a == 3) {
            f_3.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        S = a(f_3.getLayoutInflater(), null);
        if (S != null) {
            f_3.setContentView(S);
        }
        f_3.setOwnerActivity(C);
        f_3.setCancelable(c_3);
        f_3.setOnDismissListener(this);
    }

    @Override
    void performStart() {
        super.performStart();
        if (f_3 != null) {
            f_3.show();
        }
    }

    @Override
    void performStop() {
        if (f_3 != null) {
            f_3.hide();
        }
    }

    @Override
    void performDestroyView() {
        e();
        if (f_3 != null) {
            Dialog dialog = f_3;
            f_3 = null;
            dialog.dismiss();
        }
        S = null;
    }
}
