/*
 * Shows a loaded handwriting document as curling pages, with a seek bar for jumping between pages,
 * an export menu item and a button that hands the strokes to an editing activity. startLoad runs
 * when no view state was saved. It reads the file and directory id from the arguments and starts a
 * LoadStrokesTask, whose LoadCallback fills drawState and posts showPages. showPages breaks
 * drawState's items into pages sized to the curl view and installs a CurlPageProvider. The
 * provider serves cached page bitmaps, or shows a placeholder while each page renders on a
 * background task. drawState, cacheFile and loadTask are shared with the callbacks and observers
 * in this package.
 */
package com.quadavex.notebook.browser;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.LruCache;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.AppConstants;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.activity.BrowseOrEditActivity;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.draw.CanvasRenderer;
import com.quadavex.notebook.handwrite.element.LineBreaker;
import com.quadavex.notebook.handwrite.element.WordEditor;
import com.quadavex.notebook.handwrite.element.WordRange;
import com.quadavex.notebook.handwrite.export.ExportDialog;
import com.quadavex.notebook.handwrite.io.LoadStrokesTask;
import com.quadavex.notebook.handwrite.bitmap.BitmapLoader;
import com.quadavex.notebook.handwrite.bitmap.ResultCallback;
import com.quadavex.notebook.util.FileNameBuilder;
import com.quadavex.notebook.utils.CommonUtil;
import com.quadavex.notebook.utils.DeviceUtils;
import com.quadavex.notebook.utils.StrokeHolder;

import curl.CurlPage;
import curl.CurlView;

import java.io.File;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class BrowserFragment extends BaseFragment implements CurrentPageSource {
    private ViewGroup rootView;
    private FloatingActionButton editButton;
    private TextPaint textPaint;
    private Rect textBounds = new Rect();
    /**
     * Stroke items and layout limits for the document. LoadCallback and StoreObserver replace the
     * items; showPages, export and the edit button read them.
     */
    WordEditor drawState = new WordEditor();
    private ExportDialog exporter = new ExportDialog();
    /**
     * Export target, and source of the directory and file-name prefix used for per-page bitmaps. A
     * successful load sets it to the loaded file; otherwise ensureCacheFile gives it a generated
     * name.
     */
    File cacheFile;
    private File loadFile;
    private String fileDirId;
    CurlView curlView;
    DiscreteSeekBar pageSeekBar;
    /**
     * Current load, or null when none exists or after completion or cancellation. A null value
     * lets startLoad build a new task.
     */
    LoadStrokesTask loadTask;

    public static BrowserFragment newInstance() {
        BrowserFragment fragment = new BrowserFragment();
        return fragment;
    }

    /**
     * The name is generated only on first need, so later calls keep pointing at the same file.
     */
    final void ensureCacheFile() {
        if (cacheFile == null) {
            String fileName = FileNameBuilder.build(null, ".bin");
            cacheFile = new File(StorageDirs.getDataDir(), fileName);
        }
    }

    // Lays the strokes out into pages and binds them to the curl view and the page seek bar.
    static void showPages(BrowserFragment fragment, WordEditor state) {
        // Skipped when the fragment is detached, since resources and views are not available then.
        if (fragment.isAdded()) {
            float pad = fragment.getResources().getDimension(R.dimen.activity_horizontal_margin);
            // Drawing width is the view width minus the horizontal margin on both sides; e.g. a
            // 1080-pixel view with 48-pixel margins gives 984, and the renderer is shifted right
            // by 48.
            int width = (int) (fragment.curlView.getWidth() - 2 * pad);
            int height = fragment.curlView.getHeight();
            CanvasRenderer drawer = new CanvasRenderer(state.getItems());
            drawer.editable = true;
            drawer.width = width;
            drawer.setHeight(height);
            drawer.offsetX = (int) pad;
            // The returned WordRange supplies the page count in lineStart and one boundary item
            // index per page in indices; CurlPageProvider reads both.
            WordRange pageLayout = LineBreaker.breakLines(state.getItems(), width, height, WordEditor.getDefaultSpacing(), false);
            CurlView view = fragment.curlView;
            fragment.ensureCacheFile();
            File dir = fragment.cacheFile.getParentFile();
            fragment.ensureCacheFile();
            String name = fragment.cacheFile.getName();
            // Strips the last extension: "notes.bin" gives "notes", and a name without a dot is
            // used whole. BitmapLoader combines this prefix with the directory and a page number.
            String filePrefix = name.substring(0, name.lastIndexOf(".") == -1 ? name.length() : name.lastIndexOf("."));
            view.setPageProvider(fragment.new CurlPageProvider(pageLayout, drawer, dir, filePrefix));
            // The seek bar is one-based while curl indices start at 0; PageSeekListener subtracts
            // one. Progress ends at 1, the first page.
            fragment.pageSeekBar.setMin(1);
            fragment.pageSeekBar.setMax(pageLayout.lineStart);
            fragment.pageSeekBar.setProgress(1);
            fragment.pageSeekBar.setProgress(pageLayout.lineStart);
            fragment.pageSeekBar.setProgress(1);
            // Each call installs a fresh listener, replacing the previous one.
            fragment.pageSeekBar.setOnProgressChangeListener(new PageSeekListener(fragment));
        }
    }

    /**
     * Strokes reach the editor through the StrokeHolder singleton rather than the intent; only the
     * source file, directory id and editor type 5 travel as extras. StoreObserver, registered on
     * StrokeHolder after a load, pulls its strokes back in when notified.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit:
                    Intent intent = new Intent(getActivity(), BrowseOrEditActivity.class);
                    StrokeHolder.getInstance().setStrokes(drawState.getItems());
                    intent.putExtra("sf_load_file", loadFile);
                    intent.putExtra("use_words_cache", true);
                    intent.putExtra("file_dir_id", fileDirId);
                    intent.putExtra("editor_type", 5);
                    BrowserFragment fragment = BrowserFragment.this;
                    if (fragment.getActivity() == null) {
                        throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                    }
                    // A request code of -1 asks for no result to be delivered back.
                    fragment.getActivity().startActivityFromFragment(fragment, intent, -1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared with every page provider's BitmapLoader. It uses the default size of one per entry,
     * so its limit counts bitmaps, not bytes.
     */
    private LruCache<String, Bitmap> bitmapCache;

    @Override
    public final int getCurrentPage() {
        // -1 before the view exists.
        return curlView == null ? -1 : curlView.getCurrentIndex();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browser, null);
        editButton = (FloatingActionButton) rootView.findViewById(R.id.edit);
        editButton.setOnClickListener(editClickListener);
        curlView = (CurlView) rootView.findViewById(R.id.curl);
        curlView.setViewMode(CurlView.SHOW_ONE_PAGE);
        curlView.setBackgroundColor(AppConstants.lightColor);
        curlView.setViewMode(CurlView.SHOW_ONE_PAGE);
        // Pages are shown one at a time, and the last page cannot be curled away.
        curlView.setAllowLastPageCurl(false);
        pageSeekBar = (DiscreteSeekBar) rootView.findViewById(R.id.pageSeekBar);
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(CommonUtil.getSecondaryTextColor(getContext()));
        textPaint.setStyle(Paint.Style.FILL);
        // Page-number labels use two fifths of AnotherWriter's base size.
        textPaint.setTextSize(AnotherWriter.baseSize * 2.0F / 5.0F);
        textPaint.setStrokeWidth(AnotherWriter.unitScale);
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Three percent of the memory class as an entry count; e.g. a 256 MB class gives
        // round(7.68) = 8 cached bitmaps.
        int cacheSize = Math.round(am.getMemoryClass() * 0.03F);
        bitmapCache = new LruCache<>(cacheSize);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browser, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.broswerExport:
                // Export uses the curl view's size as the page size and rebuilds the line index
                // from item 0 before handing the state to the dialog. ensureCacheFile guarantees a
                // target when nothing was loaded.
                ensureCacheFile();
                drawState.maxWidth = curlView.getWidth();
                drawState.maxHeight = curlView.getHeight();
                drawState.computeLineIndex(0);
                exporter.showExportDialog(getActivity(), drawState, cacheFile);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected final void onRestoreViewState(Bundle state) {
        super.onRestoreViewState(state);
        // Posted to the view's queue so showPages reads the curl view's size once it has been laid
        // out, not during onActivityCreated.
        curlView.post(new Runnable() {
            @Override
            public final void run() {
                showPages(BrowserFragment.this, drawState);
            }
        });
    }

    @Override
    protected final void onSaveViewState(Bundle out) {
        super.onSaveViewState(out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onResume() {
        super.onResume();
        LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("showLoad");
        // After recreation, reattaches a still-existing load task to the loading dialog the
        // fragment manager kept under "showLoad". Cancelling it then reaches this fragment's
        // listener, and the task's loader refers to the live dialog.
        if (loadTask != null && loadingDialog != null) {
            loadingDialog.cancelListener = cancelListener;
            loadTask.loader = loadingDialog;
        }
    }

    /**
     * Cancels the task with interruption and clears loadTask, so the next startLoad builds a new
     * task.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    };

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes the StoreObserver registered after loading, along with any other observers of
        // StrokeHolder.
        StrokeHolder.getInstance().deleteObservers();
    }

    @Override
    protected final void startLoad() {
        super.startLoad();
        Bundle data = getArguments();
        LoadingDialog loader;
        loadFile = (File) data.getSerializable("sf_load_file");
        fileDirId = data.getString("file_dir_id");
        // With no file in the arguments nothing loads, and no pages are installed.
        if (loadFile != null) {
            final File file = loadFile;
            // An AsyncTask runs only once, so a new one is built when none exists or the last one
            // has finished.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                loader = LoadingDialog.obtain(getString(com.quadavex.noqrqebook.R.string.load_file), getString(com.quadavex.noqrqebook.R.string.loading));
                loader.cancelListener = cancelListener;
                // The callback keeps the file so it can become cacheFile when the load succeeds.
                loadTask = new LoadStrokesTask(getActivity(), loader, new LoadCallback(this, file));
            }
            // A running task only produces a toast; a pending one is started on the thread pool
            // where parallel tasks are supported, otherwise on the default serial executor.
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            } else if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
                if (DeviceUtils.supportsParallelTasks()) {
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
                } else {
                    loadTask.execute(new File[]{file});
                }
            }
        }
    }

    /**
     * Supplies page bitmaps to the curl view. Rendered pages are held in an LRU cache keyed by
     * page index, and missing pages render on one AsyncTask per index.
     */
    private class CurlPageProvider implements CurlView.PageProvider {
        private final String simpleName = CurlPageProvider.class.getSimpleName();
        private final WordRange pageData;
        private CanvasRenderer drawer;
        private String title;
        private final File dir;
        int cacheSize;
        private BitmapLoader bitmapLoader;
        /**
         * Placeholder built once, at the size of the first uncached request, and reused for every
         * page not yet rendered.
         */
        private Bitmap blankPage;

        private LruCache<Integer, Bitmap> pageCache;
        private SparseArrayCompat<AsyncTask<Object, Object, Bitmap>> renderTasks;

        CurlPageProvider(WordRange pageData, CanvasRenderer drawer, File dir, String filePrefix) {
            // The page cache holds at most a tenth of the memory class, counted in kilobytes of
            // bitmap data, so large full-screen pages take up more of it than small ones.
            cacheSize = Math.round(
                    ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 0.1F);
            pageCache = new LruCache<Integer, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Integer index, Bitmap page) {
                    // Sized in kilobytes to match cacheSize; e.g. a 1080x1920 ARGB_8888 page is
                    // 8,294,400 bytes, or 8,100 KB. With a 192 MB class the 19,661 KB limit holds
                    // two such pages.
                    return page.getByteCount() / 1024;
                }
            };
            renderTasks = new SparseArrayCompat<>();
            this.pageData = pageData;
            this.drawer = drawer;
            title = filePrefix;
            this.dir = dir;
            // Each loaded bitmap is handed to the renderer as its cached bitmap. renderPage
            // triggers the load for each page.
            bitmapLoader = new BitmapLoader(new ResultCallback() {
                @Override
                public final void onResult(Object result) {
                    Bitmap bitmap = (Bitmap) result;
                    CurlPageProvider.this.drawer.setCachedBitmap(bitmap);
                }
            }, bitmapCache);
        }

        /**
         * Synchronized because render tasks may run in parallel on the thread pool, and all of
         * them share drawer and bitmapLoader. The page's stored bitmap is loaded first, then its
         * strokes are drawn, then the page label.
         */
        private synchronized Bitmap renderPage(int width, int height, int index) {
            List<Integer> lineIndices = pageData.indices;
            Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pageBitmap);
            canvas.save();
            // Stored page files are numbered from 1, so index 0 loads "1".
            bitmapLoader.setFile(dir, title, String.valueOf(index + 1));
            // Runs on this worker thread, so the cached bitmap reaches the drawer before drawing
            // starts.
            bitmapLoader.run();
            int start = lineIndices.get(index);
            // A positive stored index is advanced by one so drawing begins after that item (e.g.
            // 41 becomes 42); zero or a negative value starts at item 0.
            if (start > 0) {
                start += 1;
            }
            else {
                start = 0;
            }
            drawer.setWordRange(start, pageData.lineEnd, -1);
            drawer.canvas = canvas;
            drawer = drawer.copy();
            drawer.run();
            canvas.restore();
            // For index 2 of 12 pages the label reads "3 / 12 ". It is centred horizontally and
            // placed one text height above the bottom edge.
            String pageString = String.format("%d / %d ", index + 1, pageData.lineStart);
            textPaint.getTextBounds(pageString, 0, pageString.length(), textBounds);
            canvas.drawText(pageString,  (width - textBounds.width())/2, height - textBounds.height(), textPaint);
            return pageBitmap;
        }

        @Override
        public int getPageCount() {
            return pageData.lineStart;
        }

        @Override
        public void updatePage(final CurlPage page, final int width, final int height, final int index) {
            Bitmap cachedPage = pageCache.get(index);
            if (cachedPage != null && !cachedPage.isRecycled()) {
                // The page gets a copy, so the cached bitmap stays owned by the cache.
                cachedPage = cachedPage.copy(cachedPage.getConfig(), true);
                page.setTexture(cachedPage, CurlPage.SIDE_BOTH);
                curlView.requestRender();
                } else {
                // The placeholder is a white RGB_565 page with the loading drawable centred on it;
                // the decoded drawable is recycled once drawn.
                if (blankPage == null) {
                    Bitmap grayPage = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
                    blankPage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(blankPage);
                    canvas.drawColor(Color.WHITE);
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(
                            (blankPage.getWidth() - grayPage.getWidth()) / 2,
                            (blankPage.getHeight() - grayPage.getHeight()) / 2);
                    canvas.drawBitmap(grayPage, matrix, null);
                    grayPage.recycle();
                }
                // A repeat request for this index before rendering finishes finds the placeholder
                // in the cache, takes the first branch and starts no second task.
                pageCache.put(index, blankPage);
                Bitmap placeholder = blankPage.copy(blankPage.getConfig(), true);
                page.setTexture(placeholder, CurlPage.SIDE_BOTH);
                curlView.requestRender();
                AsyncTask<Object, Object, Bitmap> renderTask = renderTasks.get(index);
                // One task is kept per index; a finished one is replaced because it cannot execute
                // again.
                if (renderTask == null || renderTask.getStatus() == AsyncTask.Status.FINISHED) {
                    renderTask = new AsyncTask<Object, Object, Bitmap>() {
                        @Override
                        protected final Bitmap doInBackground(Object[] params) {
                            return renderPage(width, height, index);
                        }

                        @Override
                        protected final void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // The rendered page replaces the placeholder in the cache. A redraw is
                            // requested only when this page is the one on screen.
                            pageCache.put(index, bitmap);
                            page.setTexture(bitmap.copy(bitmap.getConfig(), true), CurlPage.SIDE_BOTH);
                            if (curlView.getCurrentIndex() == index) {
                                curlView.requestRender();
                            }
                        }
                    };
                    renderTasks.put(index, renderTask);
                }
                // A task already running for this index is not started again.
                if (renderTask.getStatus() != AsyncTask.Status.RUNNING) {
                    if (renderTask.getStatus() == AsyncTask.Status.PENDING || renderTask.getStatus() == AsyncTask.Status.FINISHED) {
                        if (DeviceUtils.supportsParallelTasks()) {
                            renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            renderTask.execute();
                        }
                    }
                }
            }
        }
    }
}
