/*
 * Lets the user add, rename, recolor and delete tags, each a name and a "#RRGGBB" color keyed by a
 * random UUID, and saves the full set through NotebookDao on confirm. onAttach loads the map
 * before onCreateView builds the list, and the adapter reads entries by index with valueAt. The
 * add button uses the name field together with the color last picked in the shared palette popup.
 * Tapping a row opens an edit dialog with its own color choice. Every change edits the in-memory
 * map and redraws the whole adapter, and only a successful save calls the listener and dismisses.
 */
package com.quadavex.notebook.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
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
import com.quadavex.notebook.views.ColorPalettePopup;

import java.util.UUID;

public final class TagDialog extends DialogFragment {

  private TextView tagNameInput;
  private TextView tagColorView;

  TagAdapter tagAdapter;
  /**
   * Keyed by UUID with (name, color) values; ArrayMap keeps entries sorted by key hash, so a row's
   * index follows its key rather than the order in which it was added.
   */
  ArrayMap<String, Pair<String, String>> tags;
  /**
   * Created on first use and shared by the add-color button and every edit dialog; whichever of
   * them opened it last owns colorListener.
   */
  ColorPalettePopup colorPicker;
  TagDialogListener listener;


  Context context;
  /**
   * Color for the next added tag; it is reset to the primary color in onCreateView and changed by
   * the picker.
   */
  private String selectedColor;
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public final void onClick(View view) {
      switch (view.getId()) {
        case R.id.tagColor:
          if (colorPicker == null) {
            colorPicker = new ColorPalettePopup(getContext());
          }
          colorPicker.colorListener = new ColorPalettePopup.ColorListener() {
            @Override public void onColorSelected(int rgb) {
              // Alpha is masked off and six hex digits are kept: rgb 0xFF3366CC becomes "#3366CC",
              // which parseColor accepts.
              selectedColor = String.format("#%06X", (0xFFFFFF & rgb));
              tagColorView.setBackgroundColor(Color.parseColor(selectedColor));
            }
          };
          colorPicker.show(view);
          break;
        case R.id.cancel:
          dismiss();
          break;
        case R.id.addTag:
          if ("".equals(tagNameInput.getText().toString().trim())) {
            Toast.makeText(context, R.string.empty_not_allowed, Toast.LENGTH_SHORT).show();
          } else {
            String tagName = tagNameInput.getText().toString().trim();
            // The tag takes the currently selected color, and that color is not reset afterwards,
            // so the next added tag reuses it.
            tags.put(UUID.randomUUID().toString(), Pair.create(tagName, selectedColor));
            tagNameInput.setText("");
            tagAdapter.notifyDataSetChanged();
          }

          break;
        case R.id.confirm:
          // On failure the dialog stays open and keeps its edits.
          if (NotebookDao.saveLabels(tags)) {
            if (listener != null) listener.onConfirm();
            dismiss();
          } else {
            Toast.makeText(context, R.string.save_tags_failed, Toast.LENGTH_SHORT).show();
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
    // Runs before onCreateView, so tags is filled by the time the adapter first counts it; each
    // attach reloads the map from storage.
    tags = NotebookDao.loadLabels();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // SET NO TITLE
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View view = inflater.inflate(R.layout.dialog_local_tag, container, false);

    tagNameInput = (TextView) view.findViewById(R.id.tagName);
    tagColorView = (TextView) view.findViewById(R.id.tagColor);
    // Starts from colorPrimary so a tag added without touching the picker still gets a color
    // string that parseColor can read.
    selectedColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.colorPrimary)));

    view.findViewById(R.id.addTag).setOnClickListener(clickListener);
    view.findViewById(R.id.tagColor).setOnClickListener(clickListener);
    view.findViewById(R.id.confirm).setOnClickListener(clickListener);
    view.findViewById(R.id.cancel).setOnClickListener(clickListener);

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dirRecyclerView);
    recyclerView.addItemDecoration(com.github.divider.DividerBuilder.with(getContext())
                                      .option()
                                      .build());
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setHasFixedSize(true);
    tagAdapter = new TagAdapter();
    recyclerView.setAdapter(tagAdapter);

    return view;
  }


  public interface TagDialogListener {
    void onConfirm();
  }

  final class TagAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(context)
                             .inflate(R.layout.item_local_tags, parent, false);
      return new TagHolder(v);
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      TagHolder tagHolder = (TagHolder) holder;
      // The index follows ArrayMap order; tag.second must be a string parseColor accepts, or
      // binding throws.
      Pair<String, String> tag = tags.valueAt(position);
      tagHolder.tagText.setText(tag.first);
      tagHolder.tagColorView.setBackgroundColor(Color.parseColor(tag.second));
    }

    @Override public final int getItemCount() {
      return tags.size();
    }
  }

  /**
   * Both the delete button and the row body route to onClick, told apart by id.
   */
  private final class TagHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener {

    private final TextView tagText;
    private final TextView tagColorView;

    public TagHolder(View root) {
      super(root);

      tagText = (TextView) root.findViewById(R.id.tagText);
      tagColorView = (TextView) root.findViewById(R.id.tagColor);

      root.findViewById(R.id.delTag)
          .setOnClickListener(this);

      root.findViewById(R.id.tagRow)
          .setOnClickListener(this);
    }

    @Override public final void onClick(View v) {
      switch (v.getId()) {
        case R.id.delTag:
          try {
            // Removes by index, which matches the valueAt index the adapter bound; if removal
            // throws, the list is still redrawn in finally.
            tags.removeAt(getAdapterPosition());
          } catch (Exception ignore) {
          } finally {
            tagAdapter.notifyDataSetChanged();
          }
          break;

        case R.id.tagRow:
          // The position and the pair are captured now and used when OK is pressed in the edit
          // dialog.
          final int position = getAdapterPosition();
          final Pair<String, String> tag = tags.valueAt(position);

          View view = LayoutInflater.from(context)
                                    .inflate(R.layout.dialog_edit_tag, null, false);
          final EditText tagInput = (EditText) view.findViewById(R.id.editTag);
          final View colorView = view.findViewById(R.id.tagColor);

          tagInput.setText(tag.first);
          colorView.setBackgroundColor(Color.parseColor(tag.second));

          // one-element holder so the popup listener can update the chosen color
          final String[] colorHolder = new String[]{tag.second};

          // This swatch belongs to the edit dialog; picks update only colorHolder, so the stored
          // tag keeps its old color until OK is pressed.
          colorView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              if (colorPicker == null) {
                colorPicker = new ColorPalettePopup(TagDialog.this.getContext());
              }
              // Replacing the shared listener means picks now go to this edit dialog instead of
              // the add-tag swatch.
              colorPicker.colorListener = new ColorPalettePopup.ColorListener() {
                @Override public void onColorSelected(int rgb) {
                  colorHolder[0] = String.format("#%06X", (0xFFFFFF & rgb));
                  colorView.setBackgroundColor(Color.parseColor(colorHolder[0]));
                }
              };
              colorPicker.show(view);
            }
          });

          new android.support.v7.app.AlertDialog.Builder(context).setTitle(R.string.info)
                            .setView(view)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                              @Override public void onClick(DialogInterface dialog, int which) {
                                String tagInputText = tagInput.getText().toString().trim();
                                if (!"".equals(tagInputText)) {
                                  try {
                                    // setValueAt keeps the key and the index, so unlike a new tag,
                                    // an edited tag stays in its row.
                                    tags.setValueAt(position, Pair.create(tagInputText,
                                      colorHolder[0]));
                                    dialog.dismiss();
                                  } catch (Exception e) {
                                  } finally {
                                    // Redraws whether or not the update threw.
                                    tagAdapter.notifyDataSetChanged();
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
        default:
          break;
      }
    }
  }
}
