/*
 * Shows an editable list of folder names in a dialog and writes the whole list back through
 * NotebookDao only when the user confirms. onAttach loads the list before onCreateView builds the
 * RecyclerView, and the adapter reads that list by position. The add button, a tap on a row to
 * rename it and a row's delete button each change the in-memory list and then redraw the whole
 * adapter. Confirm saves the list and, on success, calls the listener before dismissing. Cancel
 * dismisses without saving anything.
 */
package com.quadavex.notebook.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.db.NotebookDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DirDialog extends DialogFragment {
  Context context;
  /**
   * Each entry holds an "_id" and a "cKey", the name that is shown; the list order is both the
   * display order and the order handed to saveFolders.
   */
  List<Map<String, String>> dirs;
  DirAdapter dirAdapter;
  private TextView tagNameInput;
  /**
   * Set by the caller; it is called only after saveFolders reports success.
   */
  public DirDialogListener listener;

  /**
   * One handler serves the add, confirm and cancel buttons, told apart by view id.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public final void onClick(View view) {
      switch (view.getId()) {
        case R.id.cancel:
          dismiss();
          break;
        case R.id.addTag:
          // Blank or whitespace-only names are refused with a toast, and the list is left
          // unchanged.
          if ("".equals(tagNameInput.getText().toString().trim())) {
            Toast.makeText(context, R.string.empty_not_allowed, Toast.LENGTH_SHORT).show();
          } else {
            final String tagName = tagNameInput.getText().toString().trim();
            // New folders go in at index 0 so they show at the top, each with a fresh random UUID
            // as "_id"; the name is trimmed, so "  Work " is stored as "Work".
            dirs.add(0, new HashMap<String, String>(1) {
              {
                put("_id", UUID.randomUUID().toString());
                put("cKey", tagName);
              }
            });
            tagNameInput.setText("");
            // The whole list is redrawn because inserting at 0 shifts every existing position by
            // one.
            dirAdapter.notifyDataSetChanged();
          }

          break;
        case R.id.confirm:
          // On failure the dialog stays open with its edits intact, so confirm can be pressed
          // again.
          if (NotebookDao.saveFolders(dirs)) {
            if (listener != null) listener.onConfirm();
            dismiss();
          } else {
            Toast.makeText(context, R.string.save_dirs_failed, Toast.LENGTH_SHORT).show();
          }
          break;
        default:
          break;
      }
    }
  };

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // Loading here, before onCreateView, gives the adapter a list from its first bind; each attach
    // replaces the list with stored data, so unsaved edits in the old list are dropped.
    dirs = NotebookDao.loadFolders();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // SET NO TITLE
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.dialog_local_dir, container, false);

    tagNameInput = (TextView) view.findViewById(R.id.tagName);
    view.findViewById(R.id.addTag).setOnClickListener(clickListener);
    view.findViewById(R.id.confirm).setOnClickListener(clickListener);
    view.findViewById(R.id.cancel).setOnClickListener(clickListener);

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dirRecyclerView);
    recyclerView.addItemDecoration(com.github.divider.DividerBuilder.with(getContext())
                                     .option()
                                     .build());
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setHasFixedSize(true);
    dirAdapter = new DirAdapter();
    recyclerView.setAdapter(dirAdapter);

    return view;
  }

  public interface DirDialogListener {
    void onConfirm();
  }

  /**
   * Reads dirs directly, so every change to dirs has to be followed by a notify call before the
   * next bind.
   */
  final class DirAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(context)
                             .inflate(R.layout.item_local_dir, parent, false);
      return new DirHolder(v);
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      DirHolder dirHolder = (DirHolder) holder;
      Map<String, String> item = dirs.get(position);
      // Rows show only "cKey"; "_id" is never displayed.
      dirHolder.itemText.setText(item.get("cKey"));
    }

    @Override public final int getItemCount() {
      return dirs.size();
    }
  }

  /**
   * Clicks on the row itself and on its delete button both arrive in onClick and are matched by
   * id.
   */
  private final class DirHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener {

    private final TextView itemText;

    public DirHolder(View root) {
      super(root);
      // Row taps are matched in onClick by the itemLayout id.
      root.setOnClickListener(this);

      itemText = (TextView) root.findViewById(R.id.itemText);

      root.findViewById(R.id.delTag)
          .setOnClickListener(this);
    }

    @Override public final void onClick(View v) {
      switch (v.getId()) {
        case R.id.itemLayout:
          // The position and the map are captured now and used later, when OK is pressed in the
          // nested edit dialog.
          final int position = getAdapterPosition();
          final Map<String, String> dirItem = dirs.get(position);

          View view = LayoutInflater.from(context)
                                    .inflate(R.layout.dialog_edit_dir, null, false);
          final EditText dirInput = (EditText) view.findViewById(R.id.editDir);
          dirInput.setText(dirItem.get("cKey"));

          new android.support.v7.app.AlertDialog.Builder(context).setTitle(R.string.info)
                            .setView(view)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                              @Override public void onClick(DialogInterface dialog, int which) {
                                String dirText = dirInput.getText().toString().trim();
                                if (!"".equals(dirText)) {
                                  try {
                                    // The renamed entry is removed and then appended, so it moves
                                    // to the end: with [A, B, C], renaming A to D gives [B, C, D].
                                    dirs.remove(position);
                                    dirItem.put("cKey", dirText);
                                    dirs.add(dirItem);
                                    dirAdapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                  } catch (Exception e) {
                                  }
                                } else {
                                  Toast.makeText(context, R.string.empty_not_allowed,
                                    Toast.LENGTH_SHORT).show();
                                }
                              }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                              @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                              }
                            })
                            .show();

          break;
        case R.id.delTag:
          try {
            // The row's map is looked up by position and removed by equality; if the lookup
            // throws, the exception is dropped and finally still redraws the list.
            Map<String, String> dirToDelete = dirs.get(getAdapterPosition());
            dirs.remove(dirToDelete);
          } catch (Exception ignore) {
          } finally {
            dirAdapter.notifyDataSetChanged();
          }
          break;
        default:
          break;
      }
    }
  }
}
