/*
 * Lets the user give a file one of the stored labels, remove its label, or open the label editor,
 * all from a dialog fragment. The file comes from the "binName" argument, and the labels are
 * loaded into labelMap when the fragment attaches. The inner dialog lists the labels through
 * LabelAdapter; tapping a row writes that label id for the file and dismisses. Every dismissal,
 * after a choice, a cancel or an outside tap, notifies listener so the caller can refresh.
 */
package com.quadavex.notebook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.db.NotebookDao;

public final class LabelSettingFragment extends DialogFragment { //提供让用户能够选择提供的标签或取消标签,编辑已存在的标签的接口
    /**
     * Set by the caller before showing; if it stays null, dismissal notifies no one.
     */
    public LabelChangeListener listener;

    /**
     * Identifies the file whose label_id is updated. It is read once in onCreate from the
     * "binName" argument, which the caller must supply.
     */
    private String binName;
    private ArrayMap<String, Pair<String, String>> labelMap;//以标签id为key,值为标签名和标签颜色的Pair的Map

    @Override
    public final void onAttach(Context context) {
        // Loading in onAttach, before onCreate and before the dialog exists, means getItemCount
        // already has a map when the list first binds.
        super.onAttach(context);
        //加载标签数据
        labelMap = NotebookDao.loadLabels();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        binName = args.getString("binName");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new LabelSettingDialog(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal path, so listener fires even when nothing changed.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public interface LabelChangeListener {
        void onChanged();
    }

    private class LabelSettingDialog extends AppCompatDialog implements View.OnClickListener {
        private LabelAdapter adapter;

        public LabelSettingDialog(Context context) {
            super(context);
            setTitle(LabelSettingFragment.this.getString(R.string.label_setting));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancelTag:
                    // 清除该文件的标签
                    NotebookDao.updateFileMapper(binName, "label_id", "");
                // cancelTag has no break and falls through to this case, so clearing the label
                // ends with the same dismissal as the OK button.
                case R.id.i_know:
                    LabelSettingFragment.this.dismiss();
                    break;
                case R.id.editTag:
                    TagDialog dialog = new TagDialog();
                    // 标签对话框确认后重新加载标签并刷新列表
                    dialog.listener = new TagDialog.TagDialogListener() {
                        @Override
                        public void onConfirm() {
                            // The adapter reads labelMap from the fragment on every call, so
                            // replacing the field and notifying is enough; no new adapter is
                            // needed.
                            labelMap = NotebookDao.loadLabels();
                            adapter.notifyDataSetChanged();
                        }
                    };
                    dialog.show(LabelSettingFragment.this.getActivity().getSupportFragmentManager(), "tagEdit");
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_label_setting);
            findViewById(R.id.cancelTag).setOnClickListener(this);
            findViewById(R.id.editTag).setOnClickListener(this);
            findViewById(R.id.i_know).setOnClickListener(this);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.labelsRecyclerView);
            adapter = new LabelAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(com.github.divider.DividerBuilder.with(getContext()).option().build());
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * One row per label. The position indexes labelMap in the same way in binding and in clicks,
     * so the key and the value at one index belong to the same label.
     */
    private final class LabelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView labelText;
        private final TextView labelColor;

        public LabelViewHolder(View itemView) {
            super(itemView);
            labelText = (TextView) itemView.findViewById(R.id.labelText);
            labelColor = (TextView) itemView.findViewById(R.id.labelColor);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only a click whose view id is labelRow acts, so the row layout's root must carry
                // that id for taps to register.
                case R.id.labelRow:
                    String labelId = labelMap.keyAt(getAdapterPosition());
                    //为文件设置所点击的标签id
                    NotebookDao.updateFileMapper(binName, "label_id", labelId);
                    // Dismissing here also runs onDismiss, which notifies listener.
                    LabelSettingFragment.this.dismiss();
                    break;
            }
        }
    }

    private final class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(LabelSettingFragment.this.getContext())
                    .inflate(R.layout.item_label_setting_dialog, parent, false);
            return new LabelViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
            labelViewHolder.labelText.setText(labelMap.valueAt(position).first);
            // The second value must be a colour string that Color.parseColor accepts, such as
            // "#RRGGBB", or binding this row throws IllegalArgumentException.
            labelViewHolder.labelColor.setBackgroundColor(Color.parseColor(labelMap.valueAt(position).second));
        }

        @Override
        public final int getItemCount() {
            // An empty map shows an empty list; the cancel, edit and OK buttons still work.
            return labelMap.size();
        }
    }
}
