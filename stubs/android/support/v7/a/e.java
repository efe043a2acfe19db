// Stand-in for the support library's AlertDialog (obfuscated name e, builder e.a_2): a framework
// AlertDialog; the builder sets title, message, view, buttons and an item list on it.
package android.support.v7.a;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class e extends android.app.AlertDialog {
    /** The controller: b(message) sets the message. */
    public final AlertController a;

    protected e(Context context) {
        super(context);
        a = new AlertController(this);
    }

    /** Sets a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL). */
    public void a(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(whichButton, text, listener);
    }

    public static class AlertController {
        private final e dialog;

        AlertController(e dialog) {
            this.dialog = dialog;
        }

        public void b(CharSequence message) {
            dialog.setMessage(message);
        }
    }

    /** What the builder collects; s, u, E and F are set by callers directly. */
    public static class AlertParams {
        final Context context;
        CharSequence title;
        CharSequence message;
        View view;
        boolean cancelable = true;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        /** List items. */
        public CharSequence[] s;
        /** Listener of list item clicks. */
        public DialogInterface.OnClickListener u;
        /** The list is single choice. */
        public boolean E;
        /** Checked item of a single choice list, -1 for none. */
        public int F = -1;

        AlertParams(Context context) {
            this.context = context;
        }
    }

    public static class a_2 {
        public final AlertParams a;

        public a_2(Context context) {
            a = new AlertParams(context);
        }

        /** Title. */
        public a_2 a(int titleId) {
            a.title = a.context.getText(titleId);
            return this;
        }

        /** Title. */
        public a_2 a(CharSequence title) {
            a.title = title;
            return this;
        }

        /** Message. */
        public a_2 b(int messageId) {
            a.message = a.context.getText(messageId);
            return this;
        }

        /** Message. */
        public a_2 b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Custom view. */
        public a_2 a(View view) {
            a.view = view;
            return this;
        }

        /** Not cancelable: only its buttons close it. */
        public a_2 a() {
            a.cancelable = false;
            return this;
        }

        /** Positive button. */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            a.positiveText = a.context.getText(textId);
            a.positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            a.negativeText = a.context.getText(textId);
            a.negativeListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public e b() {
            final e dialog = new e(a.context);
            if (a.title != null) {
                dialog.setTitle(a.title);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, a.positiveText, a.positiveListener);
            }
            if (a.negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.negativeText, a.negativeListener);
            }
            View content = a.view;
            if (a.s != null) {
                final ListView list = new ListView(a.context);
                list.setAdapter(new ArrayAdapter<CharSequence>(a.context, a.E
                        ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_1, a.s));
                if (a.E) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (a.F >= 0) {
                        list.setItemChecked(a.F, true);
                    }
                }
                final DialogInterface.OnClickListener itemListener = a.u;
                final boolean singleChoice = a.E;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (itemListener != null) {
                            itemListener.onClick(dialog, position);
                        }
                        if (!singleChoice) {
                            dialog.dismiss();
                        }
                    }
                });
                if (content == null) {
                    content = list;
                } else {
                    LinearLayout both = new LinearLayout(a.context);
                    both.setOrientation(LinearLayout.VERTICAL);
                    both.addView(list);
                    both.addView(content);
                    content = both;
                }
            }
            if (content != null) {
                dialog.setView(content);
            }
            dialog.setCancelable(a.cancelable);
            return dialog;
        }

        /** Creates and shows the dialog. */
        public e c() {
            e dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
