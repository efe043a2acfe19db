/*
 * Adjusts a PatchGestureView from a dialog: patch width and height, line count, finish time, auto
 * clear, the width switch, and the AVG switch with a corner position. onCreate reads the starting
 * values from the arguments and works out the slider ranges from the screen size. onCreateView
 * wires the controls, and onResume pushes the values into them. Each change goes straight to
 * patchView and is also written to the "settings" preferences, so patchView must be set before the
 * controls fire.
 */
package com.quadavex.notebook.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.handwrite.gesture.PatchGestureView;
import com.quadavex.notebook.utils.DensityUtil;

public final class PatchSizeFragment extends DialogFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Set by the caller before the controls are used; slider changes skip all work while it is
     * null.
     */
    public PatchGestureView patchView;
    /**
     * Held in slider units, already reduced by margin in onCreate.
     */
    private float currentWidth = 0;
    private float currentHeight = 0;
    /**
     * The smallest patch size in pixels. The width and height sliders start at zero, so a progress
     * of p stands for p + margin pixels.
     */
    private float margin;
    /**
     * Each maximum is the screen size less margin, so the largest patch that can be chosen equals
     * the full screen dimension.
     */
    private int maxWidth;
    private int maxHeight;
    private SeekBar widthSeekBar;
    private SeekBar heightSeekBar;
    private TextView widthLabel;
    private TextView heightLabel;
    private SeekBar linesSeekBar;
    private SeekBar timeSeekBar;
    private TextView linesLabel;
    private TextView timeLabel;
    private int patchLines = 0;
    private boolean autoClear = false;
    private boolean widthEnabled = false;
    private SwitchCompat autoClearSwitch;
    private SwitchCompat widthSwitch;
    private View widthContainer;
    /**
     * Finish time in ms, taken from the arguments; the slider holds it less 100.
     */
    private int adjustTime;
    private SwitchCompat avgSwitch;
    private RadioGroup posGroup;
    /**
     * Corner index from 0 to 3: left top, right top, left bottom, right bottom. It matches the
     * radio ids in both directions.
     */
    private int avgPos = 0;
    private boolean avgEnabled = false;
    private View avgContainer;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_adjust_patch_size, container);
        avgContainer = view.findViewById(R.id.enableAVGContainer);
        avgSwitch = (SwitchCompat) view.findViewById(R.id.enableAVG);
        autoClearSwitch = (SwitchCompat) view.findViewById(R.id.autoClear);
        widthSwitch = (SwitchCompat) view.findViewById(R.id.enableWidth);
        widthSeekBar = (SeekBar) view.findViewById(R.id.adjustWidth);
        heightSeekBar = (SeekBar) view.findViewById(R.id.adjustHeight);
        linesSeekBar = (SeekBar) view.findViewById(R.id.patchLines);
        timeSeekBar = (SeekBar) view.findViewById(R.id.adjustTime);
        widthContainer = view.findViewById(R.id.adjustWidthContainer);
        posGroup = (RadioGroup) view.findViewById(R.id.posContainer);
        linesLabel = (TextView) view.findViewById(R.id.labelPatchLines);
        heightLabel = (TextView) view.findViewById(R.id.labelHeight);
        widthLabel = (TextView) view.findViewById(R.id.labelWidth);
        timeLabel = (TextView) view.findViewById(R.id.labelTime);
        view.findViewById(R.id.ok).setOnClickListener(this);
        widthSeekBar.setOnSeekBarChangeListener(this);
        heightSeekBar.setOnSeekBarChangeListener(this);
        linesSeekBar.setOnSeekBarChangeListener(this);
        timeSeekBar.setOnSeekBarChangeListener(this);
        posGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the four corners, such as the -1 that clearCheck reports, keeps
                // pos at 0, so left top is stored.
                int pos = 0;
                switch (checkedId) {
                    case R.id.leftTop:
                        pos = 0;
                        break;
                    case R.id.rightTop:
                        pos = 1;
                        break;
                    case R.id.leftBottom:
                        pos = 2;
                        break;
                    case R.id.rightBottom:
                        pos = 3;
                        break;
                }
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("avg_pos", pos).apply();
                patchView.setAVGPos(pos);
            }
        });
        avgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("enable_avg", isChecked).apply();
                // The corner choices are shown only while the AVG switch is on; the width slider's
                // container follows its own switch the same way.
                avgContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                patchView.setEnableAVG(isChecked);
            }
        });
        widthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("enable_width", isChecked).apply();
                widthContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                patchView.setEnableWidth(isChecked);
            }
        });
        autoClearSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("auto_clear", isChecked).apply();
                patchView.setAutoClear(isChecked);
            }
        });
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        margin = DensityUtil.dpToPx(getActivity(), 60.0F);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // With margin 120 and a 1080 by 1920 screen, the maxima become 960 and 1800.
        maxWidth = (int) (displayMetrics.widthPixels - margin);
        maxHeight = (int) (displayMetrics.heightPixels - margin);
        Bundle args = getArguments();
        // Without arguments the fields keep their declared defaults of zero and false.
        if (args != null) {
            // The arguments hold full pixel sizes, so margin is subtracted to get slider progress:
            // a curWidth of 800 with margin 120 gives 680. The default is the whole screen, which
            // is the slider's maximum.
            currentWidth = args.getFloat("curWidth", (float) displayMetrics.widthPixels) - margin;
            currentHeight = args.getFloat("curHeight", (float) displayMetrics.heightPixels) - margin;
            patchLines = args.getInt("patchLines", 3);
            adjustTime = args.getInt("adjustTime", 400);
            autoClear = args.getBoolean("autoClear", false);
            widthEnabled = args.getBoolean("enableWidth", false);
            // Callers must use these exact keys, including the underscore form "enable_avg".
            avgEnabled = args.getBoolean("enable_avg", false);
            avgPos = args.getInt("avgPos", 0);
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Called both for user drags and for the setProgress calls in onResume, so opening the dialog
     * re-applies and re-saves any value whose slider position changes.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (patchView != null) {
            // One editor collects the value for whichever slider moved and is applied once after
            // the switch.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            switch (seekBar.getId()) {
                case R.id.patchLines:
                    // Progress 0 maps to 2 lines; onResume() subtracts the same 2 when restoring.
                    int lineCount = progress + 2;
                    patchView.setPatchLines(lineCount);
                    linesLabel.setText(String.format(getString(R.string.patch_lines), String.valueOf(lineCount)));
                    editor.putInt("patch_lines", lineCount);
                    break;
                case R.id.adjustHeight:
                    // A progress of 680 with margin 120 gives 800 px; the width is read back from
                    // patchView, so only the height changes.
                    int height = (int) (progress + margin);
                    patchView.layoutPatches(patchView.getPatchWidth(), height);
                    editor.putFloat("patch_height", height);
                    heightLabel.setText(String.format(getString(R.string.patch_height), String.valueOf(height)));
                    break;
                case R.id.adjustWidth:
                    int width = (int) (progress + margin);
                    patchView.layoutPatches(width, patchView.getPatchHeight());
                    editor.putFloat("patch_width", width);
                    widthLabel.setText(String.format(getString(R.string.patchWidth), String.valueOf(width)));
                    break;
                case R.id.adjustTime:
                    // Time range is 100..5000 ms, matching the max of 5000 - 100 set in onResume().
                    int time = progress + 100;
                    patchView.setWriteFinishTime(time);
                    timeLabel.setText(String.format(getString(R.string.patch_time), String.valueOf(time)));
                    editor.putInt("adjust_time", time);
                    break;
            }
            // apply() writes in the background, so a quick run of drags does not wait on disk on
            // the UI thread.
            editor.apply();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.getProgress();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The maxima are set before the progress so the restored values are not clipped to the
        // layout's default range.
        widthSeekBar.setMax(maxWidth);
        heightSeekBar.setMax(maxHeight);
        timeSeekBar.setMax(5000 - 100);
        widthSeekBar.setProgress((int) currentWidth);
        heightSeekBar.setProgress((int) currentHeight);
        linesSeekBar.setProgress(patchLines - 2);
        timeSeekBar.setProgress(adjustTime - 100);
        // setChecked fires a switch's listener when the state differs, so restoring also writes
        // preferences, toggles the containers and updates patchView.
        avgSwitch.setChecked(avgEnabled);
        autoClearSwitch.setChecked(autoClear);
        widthSwitch.setChecked(widthEnabled);
        // Clearing first makes the following check() a real change, so the radio listener
        // re-applies avgPos to patchView and preferences. An avgPos outside 0 to 3 leaves no
        // corner checked.
        posGroup.clearCheck();
        switch (avgPos) {
            case 0:
                posGroup.check(R.id.leftTop);
                break;
            case 1:
                posGroup.check(R.id.rightTop);
                break;
            case 2:
                posGroup.check(R.id.leftBottom);
                break;
            case 3:
                posGroup.check(R.id.rightBottom);
                break;
        }
    }
}
