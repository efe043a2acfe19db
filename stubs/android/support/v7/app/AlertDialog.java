// Stand-in for the support library's AlertDialog (with its Builder): a framework AlertDialog; the
// builder sets title, message, view, buttons and an item list on it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** What the builder collects. */
    private static class AlertParams {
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
        CharSequence[] items;
        /** Listener of list item clicks. */
        DialogInterface.OnClickListener onClickListener;
        /** The list is single choice. */
        boolean isSingleChoice;
        /** Checked item of a single choice list, -1 for none. */
        int checkedItem = -1;

        AlertParams(Context context) {
            this.context = context;
        }
    }

    public static class Builder {
        private final AlertParams p;

        public Builder(Context context) {
            p = new AlertParams(context);
        }

        public Builder setTitle(int titleId) {
            p.title = p.context.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            p.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            p.message = p.context.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            p.message = message;
            return this;
        }

        /** Custom view. */
        public Builder setView(View view) {
            p.view = view;
            return this;
        }

        /** false: only its buttons close it. */
        public Builder setCancelable(boolean cancelable) {
            p.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            p.positiveText = p.context.getText(textId);
            p.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            p.negativeText = p.context.getText(textId);
            p.negativeListener = listener;
            return this;
        }

        /** A list; a click on an item closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            p.items = items;
            p.onClickListener = listener;
            return this;
        }

        /** A single choice list; checkedItem -1 checks none; a click does not close the dialog. */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            p.items = items;
            p.onClickListener = listener;
            p.checkedItem = checkedItem;
            p.isSingleChoice = true;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(p.context);
            if (p.title != null) {
                dialog.setTitle(p.title);
            }
            if (p.message != null) {
                dialog.setMessage(p.message);
            }
            if (p.positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, p.positiveText, p.positiveListener);
            }
            if (p.negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, p.negativeText, p.negativeListener);
            }
            View content = p.view;
            if (p.items != null) {
                final ListView list = new ListView(p.context);
                list.setAdapter(new ArrayAdapter<CharSequence>(p.context, p.isSingleChoice
                        ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_1, p.items));
                if (p.isSingleChoice) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (p.checkedItem >= 0) {
                        list.setItemChecked(p.checkedItem, true);
                    }
                }
                final DialogInterface.OnClickListener itemListener = p.onClickListener;
                final boolean singleChoice = p.isSingleChoice;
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
                    LinearLayout both = new LinearLayout(p.context);
                    both.setOrientation(LinearLayout.VERTICAL);
                    both.addView(list);
                    both.addView(content);
                    content = both;
                }
            }
            if (content != null) {
                dialog.setView(content);
            }
            dialog.setCancelable(p.cancelable);
            return dialog;
        }

        /** Creates and shows the dialog. */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
