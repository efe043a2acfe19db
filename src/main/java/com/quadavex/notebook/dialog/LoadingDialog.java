/*
 * Provides a progress dialog with a title, a message and a cancel button, handed out by obtain
 * from a static cache of instances keyed on the text. obtain stores both strings as fragment
 * arguments, and onCreateView reads them back to fill the layout. The cancel button only forwards
 * the current dialog to cancelListener and does not dismiss it itself.
 */
package com.quadavex.notebook.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;

public class LoadingDialog extends DialogFragment {


  private static final String TAG = LoadingDialog.class.getSimpleName();

  /**
   * Cached by title and msg (the title's length keeps pairs apart), so repeated calls with the same
   * text return the same instance.
   */
  private static LruCache<String, LoadingDialog> cache = new LruCache<>(10000);

  /**
   * Set by the caller; the cancel button passes it this fragment's dialog.
   */
  public DialogInterface.OnCancelListener cancelListener;

  public LoadingDialog() {
  }

  public static LoadingDialog obtain(String title, String msg) {
	  // title must be non-null because its length is read; for example, title "Saving" and msg
	  // "Wait" give the key "6:SavingWait".
	  String key = title.length() + ":" + title + msg;
	  LoadingDialog dialog = cache.get(key);
    if (dialog == null) {
  	  dialog = new LoadingDialog();
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("msg", msg);
      dialog.setArguments(args);
      // Arguments are set only when the instance is created, so a cached instance keeps the text
      // it was built with.
      cache.put(key, dialog);
	  }
		return dialog;
  }


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 设置无标题
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.progress_layout, container);
    view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (cancelListener != null) {
						cancelListener.onCancel(getDialog());
				}
			}
		});
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView msg = (TextView) view.findViewById(R.id.msg);

		// Text comes from the arguments set in obtain, not from fields.
		title.setText(getArguments().getString("title"));
		msg.setText(getArguments().getString("msg"));
		return view;
  }
}
