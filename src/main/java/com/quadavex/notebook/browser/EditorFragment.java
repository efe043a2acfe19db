/*
 * Runs the note editor screen, which has two layers. A word surface is fed by a handwriting writer
 * overlay, and a separate scrawl bitmap layer is kept per page. Panels and popups set pen, color,
 * font size and stroke. Recognised words arrive through onResult and are inserted at the surface
 * cursor. When writerCallback reports a page change, the scrawl of the page left is saved and the
 * page entered is loaded, both posted in order to one background handler thread started in
 * onCreate and quit in onDestroy. Words go to a .bin file through SaveStrokesTask and
 * LoadStrokesTask, with scrawl bitmaps named by its base name and a page number from 1. The shared
 * flags modified and contentChanged decide when onPause, export and new file save first.
 */
package com.quadavex.notebook.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.dialog.PatchSizeFragment;
import com.quadavex.notebook.dialog.ThumbSettingDialog;
import com.quadavex.notebook.handwrite.HandwriteListener;
import com.quadavex.notebook.handwrite.bitmap.BitmapLoader;
import com.quadavex.notebook.handwrite.bitmap.BitmapSaver;
import com.quadavex.notebook.handwrite.bitmap.ResultCallback;
import com.quadavex.notebook.handwrite.draw.CanvasRenderer;
import com.quadavex.notebook.handwrite.draw.EditorSurfaceView;
import com.quadavex.notebook.handwrite.draw.PositionedPoint;
import com.quadavex.notebook.handwrite.element.ElementFactory;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.ImageWord;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.export.ExportDialog;
import com.quadavex.notebook.handwrite.gesture.GestureWriterBase;
import com.quadavex.notebook.handwrite.gesture.PatchGestureView;
import com.quadavex.notebook.handwrite.io.LoadStrokesTask;
import com.quadavex.notebook.handwrite.io.SaveStrokesTask;
import com.quadavex.notebook.handwrite.io.TaskCallback;
import com.quadavex.notebook.handwrite.pen.PenType;
import com.quadavex.notebook.handwrite.render.GestureRenderer;
import com.quadavex.notebook.handwrite.render.RenderThread;
import com.quadavex.notebook.handwrite.view.BGFrameLayout;
import com.quadavex.notebook.util.FileNameBuilder;
import com.quadavex.notebook.utils.CommonUtil;
import com.quadavex.notebook.utils.DensityUtil;
import com.quadavex.notebook.utils.DeviceUtils;
import com.quadavex.notebook.utils.RepeatTouchListener;
import com.quadavex.notebook.utils.StrokeHolder;
import com.quadavex.notebook.utils.UriInput;
import com.quadavex.notebook.views.ColorPalettePopup;
import com.quadavex.notebook.views.PenTypePopup;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class EditorFragment extends BaseFragment implements View.OnClickListener, RenderThread.ResultListener {
    /**
     * Used as the log tag and as the name of the background handler thread.
     */
    static final String TAG = EditorFragment.class.getSimpleName();

    /**
     * The .bin file that words are saved to. Its name without extension and its folder also name
     * the scrawl page bitmaps and picture copies, so changing it moves where later loads and saves
     * go. Null means a new name is made on next use.
     */
    File currentFile;
    /**
     * Set true after a successful save or load. Set false by word-count changes in onPoint,
     * recognition results, picture edits, cancels and resets. hasUnsavedContent reads it.
     */
    public boolean modified;
    /**
     * Handwriting overlay built in onCreateView; its parse results reach onResult(List) because
     * this fragment is registered as its finish listener.
     */
    GestureWriterBase writer;
    EditorSurfaceView editorSurface;

    /**
     * Runs scrawl loads and saves on handlerThread's looper, so they execute one at a time in post
     * order; null after onDestroy.
     */
    Handler handler;
    /**
     * Marks the scrawl layer as differing from what was last loaded. Set by the clear button and
     * the writer callback's onClear. Reset when a page's scrawl finishes loading and after the
     * save done before export. It goes to each BitmapSaver and forces a save in onPause.
     */
    boolean contentChanged;
    private HandlerThread handlerThread;
    /**
     * A single loader reused for every page, so a newer loadScrawl can drop a still-queued older
     * request with removeCallbacks.
     */
    private BitmapLoader scrawlTask;
    /**
     * Shared with the scrawl loader; its capacity is computed from the memory class in onCreate.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Filled in onSaveViewState and read back in onRestoreViewState; it lives on the fragment
     * instance, not in the Bundle.
     */
    private Snapshot savedState;
    private RepeatTouchListener repeatTouchListener;

    /**
     * Word count at the time the document was loaded; onPoint compares the current total with it
     * to decide whether to clear modified.
     */
    private int wordCount = 0;
    /**
     * True when the inflated layout contains R.id.inTable; that layout is treated as having no
     * more buttons, so their listeners are not set.
     */
    private boolean isTableLayout = false;

    public EditorFragment() {
    }

    private ColorPalettePopup palettePopup;
    private PopupWindow strokeWidthPopup;
    private ViewGroup rootView;
    private View editorLayout;
    private TextView pagesText;
    private TextView pagesTextExtra;
    private Paint textPaint;

    private View handwritePanelExtra;
    private View scrawlPanelExtra;

    private ColorPalettePopup wordPalettePopup;
    private PopupWindow fontSizePopup;
    private PopupWindow fontStrokeWidthPopup;
    /**
     * Page label format, read from resources on first use by updatePageText; it takes the current
     * and total page numbers.
     */
    private String pagesFormat;

    /**
     * Created once on the first settings click and reused afterwards.
     */
    private PatchSizeFragment settingsDialog;
    /**
     * Created lazily; its list popup is also built lazily, in onClick.
     */
    private PenTypePopup penTypeMenu;

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Acts only when onSaveViewState ran earlier on this instance: it puts back the words and
     * cursor position, then reloads the scrawl of the current page.
     */
    @Override
    protected final void onRestoreViewState(Bundle savedInstanceState) {
        super.onRestoreViewState(savedInstanceState);
        if (savedState != null) {
            editorSurface.setWords(savedState.words);
            editorSurface.setCurPosition(savedState.position);
            // Scrawl files are numbered from 1, while lineIndex starts at 0.
            loadScrawl(editorSurface.getRichWordHelper().lineIndex + 1);
        }
    }

    /**
     * Snapshots words and cursor, then posts a save of the current page's scrawl. The saver's
     * callback clears the surface once it reports back, so the scrawl returns from disk on
     * restore.
     */
    @Override
    protected final void onSaveViewState(Bundle outState) {
        super.onSaveViewState(outState);
        savedState = new Snapshot();
        savedState.position = editorSurface.getCurPosition();
        savedState.words = editorSurface.getWords();
        saveScrawl(editorSurface.getRichWordHelper().lineIndex + 1);
    }

    /**
     * Inflates the editor, wires the buttons, builds the writer overlay and installs
     * tap-to-place-cursor handling. repeatTouchListener must already exist here, so onCreate has
     * to have run; arrows, space, enter and delete get it so that holding them repeats the click.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_editor, null);
        // The layout variant is detected only by whether this view exists.
        if(rootView.findViewById(R.id.inTable) != null){
            isTableLayout = true;
        }
        pagesText = (TextView) rootView.findViewById(R.id.pages);
        pagesTextExtra = (TextView) rootView.findViewById(R.id.pages1);
        editorLayout = rootView.findViewById(R.id.editorLayout);
        handwritePanelExtra = rootView.findViewById(R.id.handwritePanelExtra);
        scrawlPanelExtra = rootView.findViewById(R.id.scrawlPanelExtra);

        rootView.findViewById(R.id.enterBtn).setOnClickListener(this);
        rootView.findViewById(R.id.enterBtn).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.delBtn).setOnClickListener(this);
        rootView.findViewById(R.id.delBtn).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.spaceBtn).setOnClickListener(this);
        rootView.findViewById(R.id.spaceBtn).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.handwrite).setOnClickListener(this);
        rootView.findViewById(R.id.nextPageBtn).setOnClickListener(this);
        rootView.findViewById(R.id.nextPageBtn).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.prevPageBtn).setOnClickListener(this);
        rootView.findViewById(R.id.prevPageBtn).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.patchInsertPic).setOnClickListener(this);
        ((ToggleButton)rootView.findViewById(R.id.patchLinesEnableBtn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (writer instanceof PatchGestureView) {
                    ((PatchGestureView) writer).setMultiLinesEnabled(isChecked);
                    hideExtraPanels();
                }
            }
        });
        rootView.findViewById(R.id.wordPaletteBtn).setOnClickListener(this);
        rootView.findViewById(R.id.patchFontSize).setOnClickListener(this);
        rootView.findViewById(R.id.patchFontStrokeWidth).setOnClickListener(this);

        rootView.findViewById(R.id.clearBtn).setOnClickListener(this);
        rootView.findViewById(R.id.strokeWidthBtn).setOnClickListener(this);
        rootView.findViewById(R.id.paletteBtn).setOnClickListener(this);
        rootView.findViewById(R.id.scrawl).setOnClickListener(this);
        rootView.findViewById(R.id.nextPageBtn1).setOnClickListener(this);
        rootView.findViewById(R.id.nextPageBtn1).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.prevPageBtn1).setOnClickListener(this);
        rootView.findViewById(R.id.prevPageBtn1).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.eraseBtn).setOnClickListener(this);
        rootView.findViewById(R.id.penType).setOnClickListener(this);
        rootView.findViewById(R.id.strokeType).setOnClickListener(this);
        if(!isTableLayout){
            rootView.findViewById(R.id.more).setOnClickListener(this);
            rootView.findViewById(R.id.more1).setOnClickListener(this);
        }

        editorSurface = (EditorSurfaceView) rootView.findViewById(R.id.editorSurfaceView);
        // Shows page 1 of 1 until the surface reports real numbers through writerCallback.
        updatePageText(pagesText, 1, 1);
        updatePageText(pagesTextExtra, 1, 1);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.writerContainer);
        // The writer is created in code rather than inflated, fills writerContainer, and is given
        // GestureRenderer as its renderer class.
        writer = new PatchGestureView(getContext(), GestureRenderer.class);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(writer, params);
        BGFrameLayout bgFrameLayout = (BGFrameLayout) rootView.findViewById(R.id.bg);
        // Recognised words come back to onResult(List<WordItem>) on this fragment.
        writer.setOnParseFinishListener(this);
        writer.setParseLevel(RenderThread.Priority.FATEST);
        float baseLineWidth = AnotherWriter.lineWidth;
        // Parsing runs at the fastest priority, and the parser height comes from the app-wide line
        // width.
        writer.parser.setHeight(baseLineWidth);

        // Stored font preferences are not read here. They are applied only when the matching popup
        // is first built and its seek bar is set, and until then these start values stay.
        writer.setFontScale(1.0f);
        writer.setFontStrokeSize(1);

        // A patch writer also gets the background frame and lays out its patches at its current
        // size.
        if (writer instanceof PatchGestureView) {
            PatchGestureView patchGestureView = (PatchGestureView) writer;
            patchGestureView.setBGFrameLayout(bgFrameLayout);
            patchGestureView.layoutPatches(patchGestureView.getPatchWidth(), patchGestureView.getPatchHeight());
        }
        // A confirmed single tap moves the cursor. The tap point is turned into content
        // coordinates by removing the horizontal offset and adding the scroll, then lines and
        // words are hit-tested.
        writer.setSimpleOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                EditorSurfaceView surface = editorSurface;
                CanvasRenderer renderer = surface.renderer;
                int lineCount = renderer.lineStarts.size();
                float x = e.getX() - renderer.offsetX;
                float y = e.getY() + renderer.scrollY;
                // end starts as the last word index; if no line claims the tap, the cursor goes
                // there.
                int end = renderer.endWord;
                int lineIndex = 0;
                Pair<Integer, Integer> hit;
                // Find the tapped line, then the word under the tap; the first value is the new cursor, the second the tapped word
                search:
                while (true) {
                    if (lineIndex >= lineCount) {
                        hit = Pair.create(end, end);
                        break;
                    }
                    PositionedPoint line = renderer.lineStarts.get(lineIndex);
                    PointF origin = line.point;
                    // A line reaches down to the next line's top, and the last line reaches to the
                    // renderer height. Example: tops at 0 and 48 give the first line y from 0 up
                    // to but not including 48.
                    float lineHeight = lineIndex + 1 < renderer.lineStarts.size()
                            ? renderer.lineStarts.get(lineIndex + 1).point.y - origin.y
                            : renderer.height - origin.y;
                    if (y >= origin.y && y < lineHeight + origin.y) {
                        int wordIndex = line.index;
                        // end becomes the first word index of the next line, or endWord on the
                        // last line, bounding the word scan.
                        if (lineIndex + 1 >= lineCount) {
                            end = renderer.endWord;
                        } else {
                            end = renderer.lineStarts.get(lineIndex + 1).index;
                        }
                        float left = origin.x;
                        // Words are laid out left to right from the line origin. Example: origin x
                        // 10 and a word 40 wide. A tap at x 25 is in its left half (under 10 +
                        // 20), so the cursor goes before the word. A tap at x 45 is in its right
                        // half, so the cursor goes after it, with the same word reported as
                        // tapped.
                        while (wordIndex < end) {
                            WordItem word = renderer.words.get(wordIndex);
                            // A word wider than the view counts as the view width, and the half
                            // below is taken with integer division.
                            int width = Math.min(word.getWidth(), renderer.width);
                            // A line break matches at any x it is reached at, placing the cursor
                            // before it.
                            if (x >= left && x < width / 2 + left || word.getType() == ElementType.BREAKLINE) {
                                hit = Pair.create(wordIndex, wordIndex);
                                break search;
                            }
                            if (x >= left && x < width + left || word.getType() == ElementType.BREAKLINE) {
                                hit = Pair.create(wordIndex + 1, wordIndex);
                                break search;
                            }
                            wordIndex++;
                            left = width + left;
                        }
                    }
                    // When the tap is right of a matched line's last word, end keeps that line's
                    // bound. Unless a later line also matches, the cursor then lands at the end of
                    // that line.
                    lineIndex++;
                }
                // The tapped word, when getItem returns one, is attached to the surface context
                // before the cursor moves.
                WordItem tapped = surface.richWordHelper.getItem(hit.second);
                if (tapped != null) {
                    tapped.attach(surface.getContext());
                }
                surface.richWordHelper.selectItem(hit.first);
                return true;
            }
        });
        // From here on, clear and page events from the surface go to writerCallback.
        editorSurface.setCallBack(writerCallback);
        return rootView;
    }

    /**
     * Switches between the two input setups. ACTIVE shows the surface; only when coming from
     * INACTIVE does it slide the writer and background back in and swap the scrawl panel for the
     * handwriting panel. Each INACTIVE call slides the writer and background out and shows the
     * scrawl panel. NONE, used while a file loads, changes nothing.
     */
    private void applyMode(int mode, int lastMode) {
        if (mode == EditorMode.ACTIVE) {
            editorSurface.setVisibility(View.VISIBLE);
            editorLayout.setVisibility(View.VISIBLE);
            if (lastMode == EditorMode.INACTIVE) {
                swapPanels(writer, null);
                swapPanels(rootView.findViewById(R.id.bg), null);
                swapPanels(rootView.findViewById(R.id.handwritePanel), rootView.findViewById(R.id.scrawlPanel));
            }
        } else if (mode == EditorMode.INACTIVE) {
            editorSurface.setVisibility(View.VISIBLE);
            editorLayout.setVisibility(View.VISIBLE);
                swapPanels(null, writer);
                swapPanels(null, rootView.findViewById(R.id.bg));
                swapPanels(rootView.findViewById(R.id.scrawlPanel), rootView.findViewById(R.id.handwritePanel));
        }
    }

    /**
     * Animates one view in from the bottom and another out toward the top; either may be null. The
     * shown view is set VISIBLE when its animation ends. The hidden view is forced VISIBLE as its
     * animation starts, so it is seen leaving, and set GONE at the end.
     */
    private void swapPanels(final View show, final View hide) {
        if (show != null) {
            Animation animationShow = AnimationUtils.loadAnimation(getContext(), R.anim.anim_bottom2normal_show);
            animationShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    show.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            show.startAnimation(animationShow);
        }

        if (hide != null) {
            Animation animationHide = AnimationUtils.loadAnimation(getContext(), R.anim.anim_normal2top_hide);
            animationHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    hide.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hide.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hide.startAnimation(animationHide);
        }
    }

    /**
     * Handles every button wired in onCreateView plus repeat ticks from repeatTouchListener. The
     * first switch performs the action, and the second closes the extra panels for plain buttons.
     * Popup buttons are left out of the second switch and close the panels from their own
     * selection or dismiss callbacks, so a panel stays up while its popup is in use.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Notebook mode panel
            case R.id.spaceBtn:
                // Space and line break are shared elements inserted at the cursor; a held key
                // repeats the insert.
                editorSurface.richWordHelper.insertItem(editorSurface.richWordHelper.cursor, ElementFactory.getSharedElement(ElementType.SPACE));
                break;
            case R.id.enterBtn:
                editorSurface.richWordHelper.insertItem(editorSurface.richWordHelper.cursor, ElementFactory.getSharedElement(ElementType.BREAKLINE));
                break;

            case R.id.delBtn:
                editorSurface.richWordHelper.removeCurrent();
                break;
            case R.id.edit:
                applyMode(EditorMode.ACTIVE, EditorMode.NONE);
                break;
            case R.id.handwrite:
                applyMode(EditorMode.INACTIVE, EditorMode.ACTIVE);
                break;

            // Each panel has its own arrow pair, and both pairs step lines on the same helper.
            case R.id.prevPageBtn:
            case R.id.prevPageBtn1:
                editorSurface.richWordHelper.previousLine();
                break;
            case R.id.nextPageBtn:
            case R.id.nextPageBtn1:
                editorSurface.richWordHelper.nextLine();
                break;

            // Toggles the extra row of the handwriting panel; more1 does the same for the scrawl
            // panel.
            case R.id.more:
                handwritePanelExtra.setVisibility(handwritePanelExtra.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.more1:
                scrawlPanelExtra.setVisibility(scrawlPanelExtra.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.wordPaletteBtn:
                // Built on the first click and reused.
                if (wordPalettePopup == null) {
                    wordPalettePopup = new ColorPalettePopup(getContext(), new ColorPalettePopup.ColorListener() {
                        @Override
                        public void onColorSelected(int color) {
                            // Alpha is dropped and the color goes to the writer as a six-digit hex
                            // string; e.g. 0xFF336699 becomes #336699.
                            String wordColor = String.format("#%06X", (0xFFFFFF & color));
                            writer.setStrokeColor(wordColor);
                            hideExtraPanels();
                        }
                    });
                }
                wordPalettePopup.show(v);
                break;
            // Builds, once, a popup with a label and a seek bar for the writer's font scale; later
            // clicks toggle it open or closed.
            case R.id.patchFontSize: {
                Context context = getActivity();

                // Font size and stroke choices persist in the private settings preferences.
                final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

                if (fontSizePopup == null) {
                    final TextView textView = new TextView(context);
                    textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setGravity(Gravity.CENTER);
                    final String label = getString(R.string.fontSizeSet);
                    AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
                    // Max 180 with an offset of 20 gives sizes from 20 to 200 percent.
                    seekBar.setMax(180);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Example: progress 80 gives 100 percent, so scale 1.0, label 100 and
                            // a stored word_size of 100.
                            final float size = (20 + progress) / 100f;
                            writer.setFontScale(size);
                            textView.setText(String.format(label, 20 + progress));
                            prefs.edit().putInt("word_size", progress + 20).apply();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // Uses the stored percent, or else the writer's current scale in percent.
                    // Setting a non-zero progress fires the listener, which applies the scale and
                    // writes it back; a stored 100 gives progress 80.
                    int defFontSize = prefs.getInt("word_size", (int) (writer.getFontScale() * 100));
                    seekBar.setProgress(defFontSize - 20);
                    seekBar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    final int width = (int) DensityUtil.dpToPx(context, 260f);
                    final int height = (int) DensityUtil.dpToPx(context, 60f);
                    LinearLayout layout = new LinearLayout(context);
                    layout.setGravity(Gravity.CENTER);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(textView);
                    layout.addView(seekBar);
                    // A focusable popup with a background drawable, so outside touches dismiss it;
                    // dismissing also closes the extra panels.
                    fontSizePopup = new PopupWindow(layout, width, height, true);
                    fontSizePopup.setBackgroundDrawable(new BitmapDrawable());
                    fontSizePopup.setOutsideTouchable(true);
                    fontSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            hideExtraPanels();
                        }
                    });
                }

                if (fontSizePopup.isShowing()) {
                    fontSizePopup.dismiss();
                } else {
                    fontSizePopup.showAsDropDown(v);
                }
            }
            break;
            // Opens a chooser for any image type; the result returns in onActivityResult under
            // request code 101. A detached fragment throws instead of starting the chooser.
            case R.id.patchInsertPic: {
                Intent pictureChoosingIntent = new Intent();
                pictureChoosingIntent.setType("image/*");
                pictureChoosingIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent wrapperIntent = Intent.createChooser(pictureChoosingIntent, getString(R.string.select_picture));
                if (getActivity() == null) {
                    throw new IllegalStateException("Fragment " + this + " not attached to Activity");
                }
                getActivity().startActivityFromFragment(this, wrapperIntent, 101);
                hideExtraPanels();
            }
            break;
            // Builds, once, a label-and-seek-bar popup for the writer's font stroke size; later
            // clicks toggle it.
            case R.id.patchFontStrokeWidth: {
                Context context = getActivity();
                final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                final String label = getString(R.string.fontStrokeSet);
                if (fontStrokeWidthPopup == null) {
                    final TextView textView = new TextView(context);
                    textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setGravity(Gravity.CENTER);

                    AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
                    // Max 10 with an offset of 1 gives stroke sizes 1 to 11; e.g. progress 2 gives
                    // 3.
                    seekBar.setMax(10);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            int strokeSize = 1 + progress;
                            writer.setFontStrokeSize(strokeSize);
                            textView.setText(String.format(label, strokeSize));
                            prefs.edit().putInt("word_stroke_size", strokeSize).apply();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // Uses the stored size, or else the writer's current size.
                    int defStrokeWidth = prefs.getInt("word_stroke_size", writer.getFontStrokeSize());
                    // A seek bar's listener fires only when its progress changes, and a new bar
                    // starts at 0. So for a size of 1 or less the progress is moved to 1 and back
                    // to 0, making the listener set the label, apply size 1 and store it.
                    if ((defStrokeWidth - 1) <= 0) {
                        seekBar.setProgress(1);
                        seekBar.setProgress(0);
                    } else {
                        // Example: a stored 4 gives progress 3.
                        seekBar.setProgress(defStrokeWidth - 1);
                    }

                    seekBar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    final int width = (int) DensityUtil.dpToPx(context, 260f);
                    final int height = (int) DensityUtil.dpToPx(context, 60f);
                    LinearLayout layout = new LinearLayout(context);
                    layout.setGravity(Gravity.CENTER);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(textView);
                    layout.addView(seekBar);
                    fontStrokeWidthPopup = new PopupWindow(layout, width, height, true);
                    fontStrokeWidthPopup.setBackgroundDrawable(new BitmapDrawable());
                    fontStrokeWidthPopup.setOutsideTouchable(true);
                    fontStrokeWidthPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            hideExtraPanels();
                        }
                    });
                }

                if (fontStrokeWidthPopup.isShowing()) {
                    fontStrokeWidthPopup.dismiss();
                } else {
                    fontStrokeWidthPopup.showAsDropDown(v);
                }
            }
            break;
            // Scrawl panel

            case R.id.penType: {
                // The pen type popup is made once; choosing a type sets it on the scrawl layer and
                // closes the extra panels.
                if (penTypeMenu == null) {
                    penTypeMenu = new PenTypePopup(getContext(), new PenTypePopup.PenTypeListener() {
                        @Override
                        public void onPenTypeSelected(PenType penType) {
                            editorSurface.setScrawlPenType(penType);
                            hideExtraPanels();
                        }
                    });
                }
                PenTypePopup menu = penTypeMenu;
                // The list popup is built here once and anchored to the view first clicked;
                // PenTypePopup handles item clicks itself. Each row shows the item's label entry
                // in the penType text view of the row layout.
                if (menu.listPopup == null) {
                    menu.listPopup = new ListPopupWindow(menu.context);
                    menu.listPopup.setBackgroundDrawable(new ColorDrawable(menu.context.getResources().getColor(R.color.colorPrimary)));
                    menu.listPopup.setWidth((int) DensityUtil.dpToPx(menu.context, 160f));
                    menu.listPopup.setHeight((int) DensityUtil.dpToPx(menu.context, 120f));
                    menu.listPopup.setAdapter(new SimpleAdapter(menu.context, menu.items, R.layout.item_view_pen_type,
                            new String[]{"label"}, new int[]{R.id.penType}));
                    menu.listPopup.setAnchorView(v);
                    menu.listPopup.setOnItemClickListener(menu);
                }
                if (menu.listPopup.isShowing()) {
                    menu.listPopup.dismiss();
                } else {
                    menu.listPopup.show();
                }
            }
            break;

            // Clears the scrawl layer and marks it changed; the next scrawl save receives that
            // flag, and onPause treats it as needing a save.
            case R.id.clearBtn:
                editorSurface.clear();
                editorSurface.submitRender();
                contentChanged = true;
                break;
            // Builds, once, a seek-bar popup for the scrawl pen width; later clicks toggle it.
            case R.id.strokeWidthBtn:
                Context context = getActivity();
                if (strokeWidthPopup == null) {
                    AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
                    seekBar.setMax(20);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Progress 0 to 20 gives width 1 to 21, used as the minimum width,
                            // with twice it as the maximum; e.g. progress 3 gives 4 and 8.
                            float size = progress + 1;
                            editorSurface.setScrawlWidth(size);
                            editorSurface.setMinWidth(size);
                            editorSurface.setMaxWidth(size * 2);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    seekBar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    int width = (int) DensityUtil.dpToPx(context, 260f);
                    int height = (int) DensityUtil.dpToPx(context, 50f);
                    strokeWidthPopup = new PopupWindow(seekBar, width, height, true);
                    strokeWidthPopup.setBackgroundDrawable(new BitmapDrawable());
                    strokeWidthPopup.setOutsideTouchable(true);
                }

                if (strokeWidthPopup.isShowing()) {
                    strokeWidthPopup.dismiss();
                } else {
                    // Before each show, progress is recomputed as the surface's minimum width
                    // divided by screen density, minus 1; e.g. 6 at density 2 gives 3, so progress
                    // 2.
                    AppCompatSeekBar seekBar = (AppCompatSeekBar) strokeWidthPopup.getContentView();
                    int strokeWidthDp = (int) (editorSurface.getMinWidth() / context.getResources().getDisplayMetrics().density);
                    seekBar.setProgress(strokeWidthDp - 1);
                    strokeWidthPopup.showAsDropDown(v);
                }
                break;
            // Turns the scrawl pen into an eraser: the CLEAR transfer mode makes strokes clear
            // pixels instead of painting, and the pencil pen type is used.
            case R.id.eraseBtn: {
                EditorSurfaceView surface = editorSurface;
                PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
                surface.strokePaint.setXfermode(xfermode);
                surface.penType = PenType.PENCIL;
            }
            break;
            case R.id.paletteBtn:
                // Scrawl color popup, made once; its listener does not close the panels, because
                // this button's entry in the second switch does that on click.
                if (palettePopup == null) {
                    palettePopup = new ColorPalettePopup(getContext(), new ColorPalettePopup.ColorListener() {
                        @Override
                        public void onColorSelected(int color) {
                            editorSurface.setScrawlPenColor(color);
                        }
                    });
                }
                palettePopup.show(v);
                break;
            // Returns from INACTIVE to the handwriting setup.
            case R.id.scrawl:
                applyMode(EditorMode.ACTIVE, EditorMode.INACTIVE);
                break;
        }

        // Buttons that need no popup close both extra panels once their action is done.
        switch (v.getId()) {
            case R.id.delBtn:
            case R.id.spaceBtn:
            case R.id.enterBtn:
            case R.id.handwrite:
            case R.id.prevPageBtn:
            case R.id.nextPageBtn:
            case R.id.prevPageBtn1:
            case R.id.nextPageBtn1:
            case R.id.clearBtn:
            case R.id.strokeWidthBtn:
            case R.id.eraseBtn:
            case R.id.paletteBtn:
            case R.id.scrawl:
                hideExtraPanels();
                break;
        }
    }

    /**
     * Hides both extra rows; the null checks cover calls made before onCreateView has found them.
     */
    final void hideExtraPanels() {
        if (handwritePanelExtra != null) {
            handwritePanelExtra.setVisibility(View.GONE);
        }
        if (scrawlPanelExtra != null) {
            scrawlPanelExtra.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a load of one page's scrawl bitmap on the handler thread. A load of the same loader
     * still queued and not yet running is dropped first, so fast page flips end with only the last
     * page loaded.
     */
    private void loadScrawl(int page) {
        if (scrawlTask == null) {
            scrawlTask = new BitmapLoader(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    // A null bitmap means the page has no scrawl, so the layer is cleared. Either
                    // way the layer now matches storage, which is why contentChanged is reset.
                    Bitmap bitmap = (Bitmap) result;
                    EditorSurfaceView surface = editorSurface;
                    if (bitmap != null) {
                        surface.setScrawlBitmap(bitmap);
                    } else {
                        surface.clear();
                    }
                    surface.submitRender();
                    contentChanged = false;
                }
            }, bitmapCache);
        }
        handler.removeCallbacks(scrawlTask);
        // The bitmap is located by the note's folder, its base name and the page number as a
        // string; e.g. page 3 of note abc.
        scrawlTask.setFile(getFileDir(), getFileBaseName(), String.valueOf(page));
        handler.post(scrawlTask);
    }

    /**
     * Posts a save of the surface's current scrawl as the given page. It runs on the same thread
     * as loads, so a save posted before a load finishes first; onPoint depends on this when it
     * saves the old page and then loads the new one. The bitmap is fetched now, on the calling
     * thread.
     */
    private void saveScrawl(int page) {
        BitmapSaver bitmapSaver = new BitmapSaver(
                getFileDir(),
                getFileBaseName(),
                String.valueOf(page),
                contentChanged,
                new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // Clears the layer once the saver reports back.
                        editorSurface.clear();
                    }
                },editorSurface.getTransparentSignatureBitmap());
        handler.post(bitmapSaver);
    }

    private void ensureCurrentFile() {
        // The file is created lazily in the data folder with a ".bin" name. Once set, it is
        // kept until it is cleared back to null.
        if (currentFile == null) {
            String fileName = FileNameBuilder.build(null, ".bin");
            currentFile = new File(StorageDirs.getDataDir(), fileName);
        }
    }

    /**
     * Returns the name without its last extension: abc.bin gives abc, and a name with no dot is
     * returned whole. A file name is created first if none exists.
     */
    final String getFileBaseName() {
        ensureCurrentFile();
        String fileName = currentFile.getName();
        fileName = fileName.substring(0, fileName.lastIndexOf(".") == -1 ? fileName.length() : fileName.lastIndexOf("."));
        return fileName;
    }

    /**
     * Returns the folder holding the .bin file, where scrawl bitmaps are written too.
     */
    final File getFileDir() {
        ensureCurrentFile();
        return currentFile.getParentFile();
    }

    /**
     * Set from the use_words_cache argument. When set, words are read from StrokeHolder in
     * startLoad and also handed to it on each save.
     */
    private boolean useWordsCache = false;

    /**
     * Sets up what onCreateView and the scrawl methods rely on: the bitmap cache, the repeat
     * listener, a text paint and the background handler.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The memory class is in megabytes, and LruCache counts entries by default; e.g. a class
        // of 64 gives round(1.92) = 2 bitmaps.
        int memClass = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int cacheSize = Math.round(0.03f * memClass);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize);

        // While a button is held, each repeat tick re-runs onClick for that view, at the given
        // interval.
        repeatTouchListener = new RepeatTouchListener() {
            {
                repeatInterval = 5L;
            }

            @Override
            public void onRepeat(View v) {
                onClick(v);
            }
        };

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(CommonUtil.getSecondaryTextColor(getContext()));
        textPaint.setStyle(Paint.Style.FILL);
        // Text size is two fifths of the app's base size, e.g. 50 gives 20, and the stroke is 1 dp
        // converted to pixels.
        textPaint.setTextSize((AnotherWriter.baseSize * 2.0F) / 5.0F);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        textPaint.setStrokeWidth(strokeWidth);

        if (handlerThread == null) {
            // The handler is bound to the new thread's looper here, on the UI thread: getLooper
            // waits until the thread has prepared it, so loadScrawl and saveScrawl can post at once.
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor, menu);
    }

    /**
     * One export dialog helper reused for every export.
     */
    final ExportDialog exporter = new ExportDialog();

    /**
     * True when modified is set or the document holds no words and no scrawl. onPause saves when
     * this is false. Export skips its save when this is true and the scrawl is unchanged, and new
     * file resets without asking when it is true.
     */
    public final boolean hasUnsavedContent() {
        return modified || isContentEmpty();
    }

    /**
     * Empty means zero items on the helper and no scrawl flag on the surface; saveFile and export
     * only show a toast on it.
     */
    private boolean isContentEmpty() {
        return editorSurface.getRichWordHelper().getItemCount() == 0 && !editorSurface.hasScrawl;
    }

    /**
     * Opens the thumbnail dialog on this image word; when it reports a change, modified is cleared
     * and the item is reselected on the helper.
     */
    public final void showPicEditDialog(ImageWord imageWord) {
        ThumbSettingDialog settingDialog = new ThumbSettingDialog();
        settingDialog.settings = imageWord;
        settingDialog.resultListener = new ThumbSettingDialog.ResultListener() {
            @Override
            public void onResult(boolean changed) {
                if (changed) {
                    modified = false;
                    editorSurface.richWordHelper.reselectItem();
                }
            }
        };
        settingDialog.show(getFragmentManager(), "picEdit");
    }

    /**
     * Receives clear and page events from the surface. It is the same object each time it is
     * reattached, so lastPosition survives setCallBack(null), and a page reported later is
     * compared with the last page seen before detaching.
     */
    private HandwriteListener writerCallback = new HandwriteListener() {

        // Page whose scrawl is saved on a change: the previous page, or the current page on the
        // first event.
        public int fromPosition = -1;

        // Stays -1 until the first page event arrives.
        private int lastPosition = -1;

        @Override
        public final void onClear() {
            contentChanged = true;
        }

        @Override
        public final void onPoint(int totalWords, int totalPages, int nowPage) {
            // A total that differs from the count at load clears modified.
            if (wordCount != totalWords) {
                modified = false;
            }
            updatePageText(pagesText, nowPage, totalPages);
            updatePageText(pagesTextExtra, nowPage, totalPages);

            // Example: last page 2 and now page 3 saves page 2 and loads page 3. On the first
            // event last is -1, so the current page is saved and then loaded again.
            fromPosition = lastPosition == -1 ? nowPage : lastPosition;
            if (lastPosition != nowPage) {
                saveScrawl(fromPosition);
                loadScrawl(nowPage);
            }
            lastPosition = nowPage;
        }
    };

    /**
     * Recognition results from the writer are inserted at the cursor as one block; a null list is
     * ignored.
     */
    @Override
    public final void onResult(List<WordItem> list) {
        if (list != null) {
            editorSurface.richWordHelper.insertItems(editorSurface.richWordHelper.cursor, list);
            modified = false;
        }
    }

    /**
     * Holds the cursor position and word list between onSaveViewState and onRestoreViewState.
     */
    private final class Snapshot {
        public int position;
        public List<WordItem> words;
    }

    /**
     * Int constants for the new-file dialog; values() returns a copy, so callers cannot change the
     * shared array.
     */
    public static final class LoadMode {
        public final static int LOAD = 0x0001;
        public final static int CREATE = 0x0002;
        private final static int[] VALUES = {LOAD, CREATE};

        public static int[] values() {
            return VALUES.clone();
        }

        protected LoadMode() {
        }
    }

    /**
     * Cancelling the save dialog cancels the task with interruption and drops the reference, so
     * the next saveFile builds a fresh task; an AsyncTask can be executed only once.
     */
    DialogInterface.OnCancelListener saveCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            modified = false;
            dialog.dismiss();
            if (saveTask != null) {
                saveTask.cancel(true);
                saveTask = null;
            }
        }
    };



    /**
     * Writes the words and the current page's scrawl in the background. Empty content only shows a
     * toast, and the callback never runs. A task is built only when none exists or the last one
     * finished; while one is still running, this call does nothing and its callback goes unused.
     * With no callback, a default one sets modified and drops the task.
     */
    public final void saveFile(TaskCallback callback) {
        if (isContentEmpty()) {
            Toast.makeText(getActivity(), R.string.content_is_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (saveTask == null || saveTask.getStatus() == AsyncTask.Status.FINISHED) {
            LoadingDialog loader = LoadingDialog.obtain(getString(R.string.save_file), getString(R.string.saving));
            loader.cancelListener = saveCancelListener;

            if (callback == null) {
                callback = new TaskCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(Object result) {
                        modified = true;
                        saveTask = null;
                    }

                    @Override
                    public void onCancel() {
                        modified = false;
                    }
                };
            }

            saveTask = new SaveStrokesTask(getActivity(), loader, callback, fileDirId);
        }

        // Makes sure a file exists before its name and folder are read below.
        ensureCurrentFile();

        if (saveTask.getStatus() == AsyncTask.Status.PENDING) {
            int pageIndex = editorSurface.getRichWordHelper().lineIndex;
            // The current page's scrawl is queued on the save task, so it is written together with
            // the words. Scrawl page numbers start at 1, while lineIndex starts at 0.
            saveTask.pendingActions.add(new BitmapSaver(getFileDir(), getFileBaseName(), String.valueOf(pageIndex + 1), contentChanged, null,editorSurface.getTransparentSignatureBitmap()));
            // The helper's item list goes to the task together with the file; with useWordsCache
            // the same list is handed to StrokeHolder too.
            List<WordItem> words = editorSurface.getRichWordHelper().getItems();
            Pair<File, List<WordItem>> param = Pair.create(currentFile, words);
            if (useWordsCache) {
                StrokeHolder.getInstance().setStrokes(words);
            }
            // Where supported, the thread pool lets the save run alongside other tasks instead of
            // on the default serial queue.
            if (DeviceUtils.supportsExecutor()) {
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair[]{param});
            } else {
                saveTask.execute(new Pair[]{param});
            }
        }
    }

    /**
     * Clamps before formatting: the current page becomes at least 1 and the total at least the
     * current. So (0, 0) shows 1 of 1 and (3, 2) shows 3 of 3. A null view is skipped.
     */
    private void updatePageText(TextView textView, int currentPage, int totalPage) {
        if (textView != null) {
            if (pagesFormat == null) {
                pagesFormat = getString(R.string.pages);
            }

            if (currentPage <= 0) {
                currentPage = 1;
            }

            if (totalPage < currentPage) {
                totalPage = currentPage;
            }

            textView.setText(String.format(pagesFormat, currentPage, totalPage));
        }
    }

    /**
     * The file named in the sf_load_file argument; null means a new, empty document.
     */
    private File loadFile;
    private LoadStrokesTask loadTask;
    /**
     * Folder id from the arguments, passed on to each save task.
     */
    private String fileDirId;
    private SaveStrokesTask saveTask;

    /**
     * Reads the arguments and fills the editor from one of two sources. With use_words_cache, the
     * words come from StrokeHolder, the cursor moves to the end by selecting Integer.MAX_VALUE,
     * and their count becomes the wordCount baseline. Otherwise a given file is loaded in the
     * background, or with no file the editor opens empty in the ACTIVE setup.
     */
    @Override
    protected final void startLoad() {
        super.startLoad();
        Bundle bundle = getArguments();
        fileDirId = bundle.getString("file_dir_id");
        loadFile = (File) bundle.getSerializable("sf_load_file");
        useWordsCache = bundle.getBoolean("use_words_cache");
        if (useWordsCache) {
            // Detached while the cached words are set, as in loadFile, so no page change is
            // reported until the document is in place.
            editorSurface.setCallBack(null);
            currentFile = loadFile;
            editorSurface.setWords(StrokeHolder.getInstance().strokes);
            editorSurface.getRichWordHelper().selectItem(Integer.MAX_VALUE);
            modified = true;
            wordCount = editorSurface.getWords().size();
            editorSurface.setCallBack(writerCallback);
            loadScrawl(editorSurface.getRichWordHelper().lineIndex + 1);
            // On an extra-large screen layout the holder is emptied once its words are taken.
            if (AnotherWriter.screenMode == AnotherWriter.ScreenLayout.LAYOUT_XLARGE) {
                StrokeHolder.getInstance().clear();
            }
        } else {
            if (loadFile != null) {
                // NONE leaves the panels as they are while the file loads.
                applyMode(EditorMode.NONE, EditorMode.NONE);
                loadFile(loadFile);
            } else {
                applyMode(EditorMode.ACTIVE, EditorMode.NONE);
            }
        }
    }

    /**
     * Cancelling the load dialog cancels the task with interruption and drops the reference, so a
     * later loadFile builds a new task.
     */
    DialogInterface.OnCancelListener loadCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            modified = false;
            dialog.dismiss();
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    };

    /**
     * Loads a .bin file in the background. While a load is running, another call only shows a
     * toast; a finished or absent task is replaced by a new one.
     */
    private void loadFile(final File file) {

        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            LoadingDialog loader = LoadingDialog.obtain(getString(R.string.load_file), getString(R.string.loading));
            loader.cancelListener = loadCancelListener;

            loadTask = new LoadStrokesTask(getActivity(), loader, new TaskCallback() {
                @Override
                public void onStart() {
                    modified = false;
                }

                @Override
                public void onResult(Object result) {
                    currentFile = file;
                    // Only the first page entry is used; its words replace the document and their
                    // count becomes the wordCount baseline. With no entries the old words stay,
                    // though currentFile already points at the new file.
                    List<Pair<Integer, List<WordItem>>> strokePages = (List<Pair<Integer, List<WordItem>>>) result;
                    if (strokePages.size() > 0) {
                        Pair<Integer, List<WordItem>> item = strokePages.get(0);
                        // The callback is detached while the loaded words are set, so the page
                        // change does not save the old scrawl under the new file's name.
                        editorSurface.setCallBack(null);
                        editorSurface.setWords(item.second);
                        wordCount = item.second.size();
                        editorSurface.setCallBack(writerCallback);
                    }
                    // The scrawl of the page holding the cursor is loaded, then the cursor moves
                    // to the end and modified is set.
                    loadScrawl(editorSurface.getRichWordHelper().lineIndex + 1);
                    editorSurface.getRichWordHelper().selectItem(Integer.MAX_VALUE);
                    modified = true;
                    loadTask = null;
                }

                @Override
                public void onCancel() {
                    modified = false;
                }
            });
        }

        // A new task is PENDING and is started; a running one is left alone.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
        } else if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
            if (DeviceUtils.supportsExecutor()) {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);  // 指定线程池
            } else {
                loadTask.execute(file);
            }
        }
    }

    public static EditorFragment newInstance() {
        return new EditorFragment();
    }

    /**
     * Acts on the EditorFragment found in R.id.container for export, patch settings, new file and
     * save. Each of these four items also logs an analytics event.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final EditorFragment fragment = ((EditorFragment) getFragmentManager().findFragmentById(R.id.container));
        switch (item.getItemId()) {
            case R.id.broswerExport:
            case R.id.editorExport:
                // Empty content only shows a toast. When hasUnsavedContent is true and the scrawl
                // is unchanged, the export dialog opens at once. Otherwise the file is saved
                // first, and the dialog opens from the save callback, which also sets modified and
                // resets contentChanged.
                if (fragment.isContentEmpty()) {
                    Toast.makeText(fragment.getActivity(), R.string.content_is_empty, Toast.LENGTH_SHORT).show();
                } else if (fragment.hasUnsavedContent() && !fragment.contentChanged) {
                    fragment.exporter.showExportDialog(fragment.getActivity(), fragment.editorSurface.getRichWordHelper(), fragment.currentFile);
                } else {
                    fragment.saveFile(new TaskCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(Object result) {
                            fragment.modified = true;
                            fragment.contentChanged = false;
                            fragment.exporter.showExportDialog(fragment.getActivity(), fragment.editorSurface.getRichWordHelper(), fragment.currentFile);
                        }

                        @Override
                        public void onCancel() {
                            fragment.modified = false;
                        }
                    });
                }
                MobclickAgent.onEvent(getActivity(), "export");
                return true;
            case R.id.setting:
                // The dialog is made once. Only a patch writer gets it, and each opening passes
                // the writer's current patch size, finish time, line count, switches and averaging
                // values as arguments, plus the writer itself so the dialog can change it.
                if (settingsDialog == null) {
                    settingsDialog = new PatchSizeFragment();
                }
                if (writer instanceof PatchGestureView) {
                    PatchGestureView patchWriter = (PatchGestureView) writer;
                    Bundle bundle = new Bundle();
                    bundle.putFloat("curWidth", patchWriter.getPatchWidth());
                    bundle.putFloat("curHeight", patchWriter.getPatchHeight());
                    bundle.putInt("adjustTime", patchWriter.getWriteFinishTime());
                    bundle.putInt("patchLines", patchWriter.getPatchLines());
                    bundle.putBoolean("autoClear", patchWriter.isAutoClear());
                    bundle.putBoolean("enableWidth", patchWriter.isEnableWidth());
                    bundle.putInt("avgPos", patchWriter.getAvgPos());
                    bundle.putBoolean("enable_avg", patchWriter.enableAverage);
                    settingsDialog.setArguments(bundle);
                    settingsDialog.patchView = patchWriter;
                    settingsDialog.show(getFragmentManager(), "");
                }
                MobclickAgent.onEvent(getActivity(), "setting");
                return true;
            case R.id.newFile:
                // When hasUnsavedContent is true the editor resets at once: scrawl and words are
                // cleared and currentFile is dropped, so the next save gets a new name. Otherwise
                // a dialog asks whether to save first.
                if (fragment.hasUnsavedContent()) {
                    fragment.modified = false;
                    fragment.currentFile = null;
                    fragment.editorSurface.clear();
                    fragment.editorSurface.submitRender();
                    fragment.editorSurface.getRichWordHelper().clear();
                } else {
                    int mode = LoadMode.CREATE;

                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setTitle(R.string.save_file).setMessage(R.string.forget_save);

                    switch (mode) {
                        case LoadMode.CREATE:
                            // Save then reset. The reset runs in the save callback, so it waits
                            // for the save; on empty content saveFile returns early and no reset
                            // follows.
                            builder.setPositiveButton(R.string.create_and_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    fragment.saveFile(new TaskCallback() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onResult(Object result) {
                                            fragment.modified = true;
                                            fragment.editorSurface.clear();
                                            fragment.editorSurface.submitRender();
                                            fragment.editorSurface.getRichWordHelper().clear();
                                            fragment.currentFile = null;
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onCancel() {
                                            fragment.modified = false;
                                        }
                                    });
                                }
                            });

                            // Resets the same way as above, without saving.
                            builder.setNeutralButton(R.string.create_and_donot_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.modified = false;
                                    fragment.editorSurface.clear();
                                    fragment.editorSurface.submitRender();
                                    fragment.editorSurface.getRichWordHelper().clear();
                                    fragment.currentFile = null;
                                    dialog.dismiss();
                                }
                            });
                            break;
                        case LoadMode.LOAD:
                            builder.setPositiveButton(R.string.load_and_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    fragment.saveFile(new TaskCallback() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onResult(Object result) {

                                            dialog.dismiss();
                                            fragment.loadFile(null);
                                        }

                                        @Override
                                        public void onCancel() {
                                            fragment.modified = false;
                                        }
                                    });
                                }
                            });
                            builder.setNeutralButton(R.string.load_and_donot_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    fragment.loadFile(null);
                                }
                            });

                            break;
                    }
                    builder.create().show();
                }
                MobclickAgent.onEvent(getActivity(), "newFile");
                return true;
            case R.id.saveFile:
                // Saves with the default callback.
                fragment.saveFile(null);
                MobclickAgent.onEvent(getActivity(), "saveFile");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Only a successful result from the picture chooser, code 101, starts a picture load.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            new PictureLoadTask(this, dataIntent).execute();
        }
    }

    /**
     * Copies a chosen picture into note storage off the UI thread while a cancelable loading
     * dialog shows. It then inserts the picture as an image word at the cursor and opens its edit
     * dialog.
     */
    private static class PictureLoadTask extends AsyncTask {

        final EditorFragment fragment;
        final Intent intent;

        public LoadingDialog loadingDialog;

        private PictureLoadTask(EditorFragment fragment, Intent dataIntent) {
            this.fragment = fragment;
            intent = dataIntent;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadImage();
        }

        /**
         * A null word, from a failed copy, inserts nothing, and the loading dialog is dismissed
         * either way. After a cancel, AsyncTask calls onCancelled instead, so this method does not
         * run.
         */
        @Override
        protected void onPostExecute(Object result) {
            ImageWord imageWord = (ImageWord) result;
            super.onPostExecute(imageWord);
            if (imageWord != null) {
                EditorSurfaceView surface = fragment.editorSurface;
                surface.richWordHelper.insertItem(surface.richWordHelper.cursor, imageWord);
                fragment.showPicEditDialog(imageWord);
            }
            CommonUtil.dismissIfShowing(loadingDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = LoadingDialog.obtain(
                    fragment.getString(R.string.process_picture),
                    fragment.getString(R.string.process_pic_ing)
            );
            // Cancelling the dialog cancels the task with interruption and closes the dialog.
            loadingDialog.cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PictureLoadTask.this.cancel(true);
                    CommonUtil.dismissIfShowing(loadingDialog);
                }
            };
            loadingDialog.show(fragment.getFragmentManager(), "processSelectedPicture");
        }

        /**
         * Runs on the background thread; any exception, from opening the stream through copying,
         * is logged and gives null.
         */
        private ImageWord loadImage() {
            Uri pictureUri = intent.getData();
            ImageWord word = null;
            try {
                UriInput input = new UriInput(pictureUri, fragment.getActivity().getContentResolver());
                InputStream inputStream = input.resolver.openInputStream(input.uri);
                // Each picture is copied to a new file named by a random UUID, in the note's
                // folder under the data folder. The word stores the path relative to the data
                // folder, base name/uuid, where ImageWord and ElementFactory look it up.
                String uuid = UUID.randomUUID().toString();
                FileUtils.copyInputStreamToFile(
                        inputStream,
                        StorageDirs.buildFile(StorageDirs.getDataDir(), fragment.getFileBaseName(), uuid)
                );
                word = new ImageWord(StorageDirs.joinPaths(fragment.getFileBaseName(), uuid).getPath());
            } catch (Exception e) {
                Log.e(EditorFragment.TAG, "Failed to load image", e);
            }
            return word;
        }
    }

    /**
     * After a configuration change the patch writer lays out its patches again at their current
     * size and re-applies its line count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (writer instanceof PatchGestureView) {
            PatchGestureView patchWriter = (PatchGestureView) writer;
            patchWriter.layoutPatches(patchWriter.getPatchWidth(), patchWriter.getPatchHeight());
            patchWriter.setPatchLines(patchWriter.getPatchLines());
        }
    }

    /**
     * Dialogs still found by tag in the fragment manager, as after recreation, are hooked back to
     * a still-held save or load task. The cancel listener is set again and the task is pointed at
     * that dialog instance.
     */
    @Override
    public final void onResume() {
        super.onResume();
        LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("dataSaver");
        if (saveTask != null && loadingDialog != null) {
            loadingDialog.cancelListener = saveCancelListener;
            saveTask.loader = loadingDialog;
        }

        loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("showLoad");
        if (loadTask != null && loadingDialog != null) {
            loadingDialog.cancelListener = loadCancelListener;
            loadTask.loader = loadingDialog;
        }
    }

    /**
     * Saves when hasUnsavedContent is false or the scrawl changed; saveFile itself shows a toast
     * and stops on empty content.
     */
    @Override
    public final void onPause() {
        if (!hasUnsavedContent() || contentChanged) {
            saveFile(null);
        }
        super.onPause();
    }

    /**
     * Stops the surface render thread, then ends the handler thread. quitSafely, from API 18,
     * still runs messages already due, such as a posted scrawl save; quit on older versions
     * discards all pending messages.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        editorSurface.stopRenderThread();
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }
            // The fields are cleared so that a later onCreate(Bundle) starts a new thread and handler.
            handlerThread = null;
            handler = null;
        }
    }
}
