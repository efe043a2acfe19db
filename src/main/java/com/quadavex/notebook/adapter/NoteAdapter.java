/*
 * RecyclerView adapter that lists the .jpg thumbnails found in the given directories, newest first
 * by the timestamp in the file name. loadNotes joins each file with its label and folder details
 * from NotebookDao and can keep only the notes of one folder id. It writes the result into the
 * shared notes list, which the view holders read by adapter position. Row taps go to clickListener
 * together with their NoteItem. Long presses go to longPressListener, and checkboxes appear while
 * selectionMode is true. setSource and reload rebuild the list from disk and database.
 */
package com.quadavex.notebook.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppConstants;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.db.NotebookDao;
import com.quadavex.notebook.views.LabelView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The names serve as keys in the filters map, and loadNotes reads only dir.
     */
    public static enum FilterKey {
        label,
        dir,
        create_time,
        modify_time,
        size
    }

    public static abstract interface OnItemClickListener {
        public abstract void onItemClick(View view, int position, NoteItem item);
    }

    /**
     * Holds one thumbnail file together with the title, storage file and note directory derived
     * from its name and folder.
     */
    public final class NoteItem {
        public final File file;
        public final File storageFile;
        public final File noteDir;
        public String title;

        public String labelName;
        public int labelColor;
        public String folderId;

        public boolean checked = false;

        public String fileName;
        public File parentDir;

        public NoteItem(String folderId, File file, Pair<String, String> label) {
            this.folderId = folderId;
            this.file = file;
            fileName = this.file.getName();
            parentDir = this.file.getParentFile();
            // The title is the name up to the last "-", or the whole name when there is none:
            // "name-x.jpg" gives "name".
            int titleEnd = fileName.lastIndexOf("-") == -1 ? fileName.length() : fileName.lastIndexOf("-");
            title = fileName.substring(0, titleEnd);

            String parentFolderName = this.file.getParentFile().getName();
            // A thumbnail in a folder named preview maps to title inside the data dir; any other
            // thumbnail maps to email dir/parent folder name/title. Both getters create their
            // directory as a side effect.
            if ("preview".equals(parentFolderName)) {
                storageFile = StorageDirs.buildFile(StorageDirs.getDataDir(), title);
            } else {
                storageFile = StorageDirs.buildFile(StorageDirs.getEmailDir(), parentFolderName, title);
            }

            String absPath = storageFile.toString();
            // Cuts the path at its last ".bin", so ".../abc.bin" gives ".../abc"; a path without
            // ".bin" stays whole.
            int dirEnd = absPath.lastIndexOf(".bin") == -1 ? absPath.length() : absPath.lastIndexOf(".bin");
            noteDir = new File(absPath.substring(0, dirEnd));

            // A null label leaves labelName null, which hides the label view at bind time; an
            // unparsable colour string falls back to "#FF4081".
            if (label != null) {
                labelName = label.first;
                try {
                    labelColor = Color.parseColor(label.second);
                } catch (Exception e) {
                    labelColor = Color.parseColor("#FF4081");
                }
            }
        }
    }

    /**
     * Every button in the row shares one onClick; a touch listener on the content view gives press
     * feedback and passes events to the long-press detector.
     */
    public final class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView thumbView;
        private final LabelView labelView;
        private final View contentView;
        private final View labelButton;
        private final CheckBox selectBox;
        private final int highlightColor;
        private final int normalColor;

        private final GestureDetector gestureDetector;

        public NoteViewHolder(View itemView) {
            super(itemView);
            // Field initializers run before the constructor body, so gestureListener is already
            // set here.
            gestureDetector = new GestureDetector(gestureListener);

            thumbView = (ImageView) itemView.findViewById(R.id.img);
            labelView = (LabelView) itemView.findViewById(R.id.labelView);
            contentView = itemView.findViewById(R.id.smContentView);
            selectBox = (CheckBox) itemView.findViewById(R.id.itemSelect);

            contentView.setOnClickListener(this);
            itemView.findViewById(R.id.export_btn).setOnClickListener(this);
            itemView.findViewById(R.id.del_btn).setOnClickListener(this);
            itemView.findViewById(R.id.note_info).setOnClickListener(this);
            itemView.findViewById(R.id.note_email).setOnClickListener(this);
            labelButton = itemView.findViewById(R.id.note_label);
            labelButton.setOnClickListener(this);

            highlightColor = activity.getResources().getColor(R.color.color_600_alpha);
            normalColor = activity.getResources().getColor(R.color.white);
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector sees every event first; only when it consumes one is the
                    // highlight logic skipped.
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if (thumbView.getDrawable() != null) {
                                thumbView.getDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
                                thumbView.invalidate();
                            }
                            contentView.setBackgroundColor(highlightColor);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_BUTTON_RELEASE: {
                            if (thumbView.getDrawable() != null) {
                                thumbView.getDrawable().clearColorFilter();
                                thumbView.invalidate();
                            }
                            contentView.setBackgroundColor(normalColor);
                            break;
                        }
                    }
                    // Returning false lets the view keep handling the touch, so its click listener
                    // still fires and onClick runs.
                    return false;
                }
            });

        }

        @Override
        public final void onClick(View v) {
            NoteItem item;
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or rebound,
            // and get then throws; the toast replaces the click.
            try {
                item = notes.get(getAdapterPosition());
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.handle_file_faild), Toast.LENGTH_SHORT).show();
                return;
            }

            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition(), item);
            }
        }

        private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                int position = getAdapterPosition();
                // Reads selectionMode before the listener runs, so the check below can detect that
                // this press switched selection on.
                boolean wasSelecting = selectionMode;
                if (longPressListener != null) {
                    longPressListener.onLongPress(selectionMode);
                }
                // Starting the selection rebinds every row, which cancels this press and the tap
                // its release would make: the pressed row is checked here instead.
                if (!wasSelecting && selectionMode && position != RecyclerView.NO_POSITION) {
                    notes.get(position).checked = true;
                }
                super.onLongPress(e);
            }
        };
    }


    protected static final String TAG = NoteAdapter.class.getSimpleName();
    /**
     * notes is public and holders index it by adapter position; filters stays null until
     * setSource, which means no folder filter.
     */
    private AppCompatActivity activity;
    public List<NoteItem> notes = new ArrayList<>();

    public boolean batchMode = false;
    public boolean selectionMode;
    public boolean allSelected;
    public File[] dirs;

    private Map<String, Pair<String, String>> labelStyles;
    private Map<String, String> folders;
    private Map<String, String> filters;

    public OnItemClickListener clickListener;
    public OnLongPressListener longPressListener;

    /**
     * filters is still null here, so the first load shows every note from every dir.
     */
    public NoteAdapter(AppCompatActivity activity, File... dirs) {
        this.activity = activity;
        this.dirs = dirs;

        folders = NotebookDao.loadFileLabels();
        labelStyles = NotebookDao.loadLabels();

        replaceNotes(loadNotes(filters, dirs));
    }


    /**
     * Refills the same list object instead of replacing it, so outside references to notes stay
     * valid; notifyDataSetChanged rebinds every row.
     */
    private void replaceNotes(List<NoteItem> notes) {
        this.notes.clear();
        this.notes.addAll(notes);
        notifyDataSetChanged();
    }

    /**
     * Reloads folders and label styles on each call, so later database changes show up on reload.
     */
    private List<NoteItem> loadNotes(Map<String, String> filters, File... dirs) {
        folders = NotebookDao.loadFileLabels();
        labelStyles = NotebookDao.loadLabels();

        List<NoteItem> allNotes = new ArrayList<>();
        List<File> files = new ArrayList<>();

        for (File dir : dirs) {
            File[] jpgFiles = dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".jpg");
                }

            });
            // listFiles returns null for a missing or unreadable directory, and that directory is
            // then skipped.
            if (jpgFiles != null) {
                files.addAll(Arrays.asList(jpgFiles));
            }
        }

        File[] sortedFiles = new File[files.size()];
        files.toArray(sortedFiles);
        // Newest first, by the timestamp before the first "-" in the file name
        Arrays.sort(sortedFiles, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFiles((File) lhs, (File) rhs);
            }

            private int compareFiles(File file1, File file2) {
                String filename1 = file1.getName();
                String filename2 = file2.getName();

                // A name without "-" gives an empty prefix. A name with no valid timestamp parses to
                // null and counts as the oldest, so such files sort last and the order stays consistent.
                String s1 = filename1.substring(0, Math.max(0, filename1.indexOf("-")));
                String s2 = filename2.substring(0, Math.max(0, filename2.indexOf("-")));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", AppConstants.locale);
                Date d1 = sdf.parse(s1, new ParsePosition(0));
                Date d2 = sdf.parse(s2, new ParsePosition(0));

                Calendar c1 = Calendar.getInstance();
                c1.setTime(d1 != null ? d1 : new Date(0));

                Calendar c2 = Calendar.getInstance();
                c2.setTime(d2 != null ? d2 : new Date(0));

                int comparison = c1.compareTo(c2);
                // Calendar.compareTo gives -1, 0 or 1; swapping them puts later times first.
                return comparison == 1 ? -1 : (comparison == -1 ? 1 : 0);
            }
        });

        // Details are keyed by the file name up to its first "-".
        Map<String, Map<String, String>> infoMap = NotebookDao.loadFileDetails();
        String expectDirId = null;
        if (filters != null) {
            expectDirId = filters.get(FilterKey.dir.name());

        }
        for (File file : sortedFiles) {
            // Any exception for one file, such as a name without "-" making substring throw, drops
            // only that file.
            try {
                String filename = file.getName();
                Map<String, String> info = infoMap.get(filename.substring(0, filename.indexOf("-")));
                Pair<String, String> label = null;
                if (info != null) {
                    String labelName = info.get("label_name");
                    String labelColor = info.get("label_color");
                    String dirId = info.get("folder_id");
                    // A label is built only when both name and colour are present.
                    if (labelName != null && labelColor != null) {
                        label = Pair.create(labelName, labelColor);
                    }
                }
                // With no folder filter every file is kept with a null folderId; with one, only
                // files whose details carry that folder_id are kept, and files without details are
                // dropped.
                if (expectDirId == null) {
                    allNotes.add(new NoteItem(null, file, label));
                } else if (info != null && expectDirId.equals(info.get("folder_id"))) {
                    allNotes.add(new NoteItem(info.get("folder_id"), file, label));
                }

            } catch (Exception ignored) {
            }
        }
        return allNotes;
    }

    @Override
    public final int getItemCount() {
        return notes.size();
    }

    /**
     * Ids equal positions, so they do not follow a note when the list changes.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_img, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoteViewHolder holder = (NoteViewHolder) viewHolder;
        try {
            NoteItem item = notes.get(position);
            RequestManager requestManager = Glide.with(activity);
            File file = item.file;
            // The cache signature joins name and modification time, so a rewritten thumbnail gets
            // a new cache key and reloads instead of showing the cached image.
            requestManager.from(File.class).load(file).signature(new StringSignature(item.fileName + item.file.lastModified()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.thumbView);

            if (item.labelName != null) {
                holder.labelView.setText(item.labelName);
                holder.labelView.setBgColor(item.labelColor);
                holder.labelView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's space in the layout, while the hidden checkbox uses
                // GONE and frees its space.
                holder.labelView.setVisibility(View.INVISIBLE);
            }

            holder.selectBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The checked state lives on the item, so it survives scrolling and rebinding.
            holder.selectBox.setChecked(item.checked);
        } catch (Exception ex) {
        }
    }


    /**
     * A null filters map shows all notes from dirs.
     */
    public final void setSource(Map<String, String> filters, File... dirs) {
        this.dirs = dirs;
        this.filters = filters;
        reload();
    }

    public final void reload() {
        this.replaceNotes(loadNotes(filters, dirs));
    }

    public final List<NoteItem> getSelectedNotes() {
        // Items come from the latest load, so after reload every checked flag is false again.
        List<NoteItem> selected = new ArrayList<>();
        for (NoteItem item : notes) {
            if (item.checked) {
                selected.add(item);
            }
        }
        return selected;
    }

    public static abstract interface OnLongPressListener {
        /**
         * Receives the adapter's selectionMode as it is at the moment of the press.
         */
        public abstract void onLongPress(boolean isBatchMode);
    }

}
