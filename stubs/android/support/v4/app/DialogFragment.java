// Stand-in for the support library's DialogFragment (android.support.v4.app.DialogFragment): a
// fragment that shows its onCreateDialog dialog, holding its created view if it makes one, while
// it is added and started.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;
    public static final int STYLE_NO_FRAME = 2;
    public static final int STYLE_NO_INPUT = 3;

    /** Style: one of the STYLE_ constants. */
    int style = STYLE_NORMAL;
    /** Theme of the dialog, 0 for the default one. */
    int theme = 0;
    /** Cancelable. */
    boolean cancelable = true;
    /** The dialog, while the fragment is added. */
    Dialog dialog;

    /** Sets the style and, if not 0, the theme; a frameless style takes the panel theme. */
    public void setStyle(int style, int theme) {
        this.style = style;
        if (this.style == STYLE_NO_FRAME || this.style == STYLE_NO_INPUT) {
            this.theme = android.R.style.Theme_Panel;
        }
        if (theme != 0) {
            this.theme = theme;
        }
    }

    public int getTheme() {
        return theme;
    }

    /** Cancelable or not, the shown dialog too. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    /** The dialog, while the fragment is added. */
    public Dialog getDialog() {
        return dialog;
    }

    /** Creates the dialog. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme());
    }

    /** Shows this dialog fragment: adds it to the manager under the tag. */
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    /** Dismisses the dialog and removes the fragment. */
    public void dismiss() {
        dismissInternal(false);
    }

    /** Dismisses the dialog and removes the fragment, even after the state is saved. */
    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    void dismissInternal(boolean allowStateLoss) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (manager != null) {
            manager.remove(this);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Dismissed by the user (back key, touch outside): the fragment goes too.
        if (dialog == this.dialog && manager != null) {
            manager.remove(this);
        }
    }

    @Override
    void performCreateView() {
        dialog = onCreateDialog(null);
        if (style == STYLE_NO_TITLE || style == STYLE_NO_FRAME || style == STYLE_NO_INPUT) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        view = onCreateView(dialog.getLayoutInflater(), null, null);
        if (view != null) {
            dialog.setContentView(view);
        }
        dialog.setOwnerActivity(host);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(this);
    }

    @Override
    void performStart() {
        super.performStart();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    void performStop() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    @Override
    void performDestroyView() {
        onDestroyView();
        if (dialog != null) {
            Dialog dialog = this.dialog;
            this.dialog = null;
            dialog.dismiss();
        }
        view = null;
    }
}
