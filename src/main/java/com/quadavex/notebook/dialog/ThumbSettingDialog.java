/*
 * Shows a slider for a thumbnail width in dp, applies the width to the ImageWord in settings, and
 * reports on dismissal whether the user moved the slider. onCreateDialog reads the horizontal
 * margin and returns the inner ThumbSizeDialog. Its onCreate sizes the slider from the screen and
 * starts it at settings.imageWidth. Each finished drag calls settings.computeSize with the new
 * width, and both buttons simply dismiss. settings must be assigned before the dialog is created,
 * since onCreate reads it.
 */
package com.quadavex.notebook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.handwrite.element.ImageWord;

import java.util.Locale;

public class ThumbSettingDialog extends DialogFragment {
  private static final String TAG = ThumbSettingDialog.class.getSimpleName();

  /**
   * Set only by user drags and passed to resultListener when the dialog is dismissed.
   */
  private boolean changed = false;

  public ResultListener resultListener;

  public ImageWord settings;
  private float horizontalMargin;

  public ThumbSettingDialog() { }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Resources resources = AnotherWriter.appContext.getResources();
    // Kept in pixels; it is converted to dp in the slider maximum.
    horizontalMargin = resources.getDimension(R.dimen.activity_horizontal_margin);
    return new ThumbSizeDialog(getActivity());
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Runs on each dismissal, whether from a button or otherwise, and reports whether the width
    // was changed.
    if (resultListener != null)
      resultListener.onResult(changed);
  }

  public interface ResultListener {
    void onResult(boolean changed);
  }

  private final class ThumbSizeDialog
    extends AppCompatDialog
    implements View.OnClickListener {

    private TextView widthValue;
    private SeekBar thumbSeekBar;

    public ThumbSizeDialog(Context context) {
      super(context, R.style.DialogNoWindowFrame);
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dialog_pic_setting);

      findViewById(R.id.confirm).setOnClickListener(this);
      findViewById(R.id.i_know).setOnClickListener(this);

      thumbSeekBar = (SeekBar) findViewById(R.id.thumbSeekBar);

      widthValue = (TextView) findViewById(R.id.thumbWidthValue);

      DisplayMetrics displayMetrics = AnotherWriter.appContext.getResources().getDisplayMetrics();
      // Slider values are the width minus a 30 dp floor; the maximum is the screen width in dp
      // minus 30 minus both margins (pixels, turned into dp).
      thumbSeekBar.setMax(
        (int) (displayMetrics.widthPixels / displayMetrics.density - 30 - horizontalMargin * 2 / displayMetrics.density));
      thumbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // The label shows the real width, which is progress plus the 30 dp floor.
          widthValue.setText(String.format(Locale.getDefault(), "%d dp", progress + 30));
          // Only the user's moves set the flag, not the setProgress below.
          if (fromUser) changed = true;
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
          int width = seekBar.getProgress() + 30;
          // The size is applied once, when the drag ends, rather than on every step; the width is
          // in dp, as the label shows.
          settings.computeSize(width);
        }
      });
      // Set after the listener is attached so the label gets filled; fromUser is false here, so
      // changed stays false. For example, imageWidth 120 gives progress 90.
      thumbSeekBar.setProgress(settings.imageWidth - 30);
    }

    @Override public final void onClick(View view) {
      switch (view.getId()) {
        case R.id.confirm:
        case R.id.i_know:
          // Both buttons dismiss the fragment, which triggers onDismiss and the result listener.
          ThumbSettingDialog.this.dismiss();
          break;
        default:
          break;
      }
    }
  }
}
