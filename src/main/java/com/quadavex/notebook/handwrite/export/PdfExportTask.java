/*
 * Renders a handwritten document into a PDF file in the background, then shows the file or a
 * failure toast. generatePdf splits the editor's items into pages with LineBreaker and draws each
 * page with a copied CanvasRenderer plus a footer with the page number. Outside A4 mode, each
 * page's saved N.png is loaded as the renderer's cached bitmap. In A4 mode, every numbered PNG in
 * the work folder is tiled onto extra pages after the text instead. onPreExecute shows the
 * progress dialog, doInBackground builds the file, and onPostExecute reports the result.
 * setOutputName must be called before execute to take effect.
 */
package com.quadavex.notebook.handwrite.export;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.dialog.ExportResultDialog;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.bitmap.BitmapLoader;
import com.quadavex.notebook.handwrite.bitmap.ResultCallback;
import com.quadavex.notebook.handwrite.draw.CanvasRenderer;
import com.quadavex.notebook.handwrite.element.LineBreaker;
import com.quadavex.notebook.handwrite.element.WordEditor;
import com.quadavex.notebook.handwrite.element.WordRange;
import com.quadavex.notebook.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * 导出PDF任务
 */
@TargetApi(19)
public final class PdfExportTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * 主界面ACT
	 */
	private final FragmentActivity activity;

	/**
	 * 待返回结果显示窗口
	 */
	private final ExportResultDialog resultDialog;
	/**
	 * 进度条对话框
	 */
	private final LoadingDialog progressDialog;

	/**
	 * 绘图用的矩阵
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * 页面(元素)的宽
	 */
	private final int pageWidth;
	/**
	 * 页面(元素)的高
	 */
	private final int pageHeight;
	/**
	 * 要导出的源文件名
	 */
	private final String sourceName;
	/**
	 * 当前工作目录
	 */
	private final File directory;
	/**
	 * 源文件的不带后缀的文件名
	 */
	private final String baseName;

	/**
	 * 用来绘制文字的
	 */
	private Paint paint;
	/**
	 * 左右边距
	 */
	private int horizontalMargin = 32;
	/**
	 * 上边距
	 */
	private int topMargin = 60;
	/**
	 * 下边距
	 */
	private int bottomMargin = 60;
	/**
	 * 要导出到的pdf文件
	 */
	private File outputFile;
	/**
	 * 页面元素
	 */
	private final WordEditor editor;
	/**
	 * 是否是A4尺寸
	 */
	private final boolean a4;
	/**
	 * 缩放倍数
	 */
	private float scale = 1.0F;
	/**
	 * 界面元素解码配置
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * 导出目的文件名
	 */
	private String outputName;

	/**
	 * 构造一个导出PDF任务
	 * @param activity 主界面ACT
	 * @param editor 页面元素
	 * @param width pdf单页宽
	 * @param height 纸张高度
	 * @param directory 工作目录
	 * @param sourceName 源文件名
	 */
	public PdfExportTask(final FragmentActivity activity, final WordEditor editor, final int width, final int height, final File directory, final String sourceName) {
		this(activity, editor, width, height, directory, sourceName, false);
	}

	/**
	 * 构造一个导出PDF任务
	 * @param activity 主界面ACT
	 * @param editor 页面元素
	 * @param width pdf单页宽
	 * @param height 纸张高度
	 * @param directory 工作目录
	 * @param sourceName 源文件名
	 * @param a4 是否导出为 A4 尺寸
	 */
	public PdfExportTask(final FragmentActivity activity, final WordEditor editor, final int width, final int height, final File directory, final String sourceName, final boolean a4) {
		super();
		this.activity = activity;
		this.editor = editor;
		this.a4 = a4;
		this.sourceName = sourceName;
		this.directory = directory;
		if (a4) {
			scale = AnotherWriter.densityScale;
			// In A4 mode the width and height are PDF points, converted to drawing pixels by
			// densityScale with the margins taken out. With scale 2, (595 - 64) * 2 gives 1062 px
			// and (842 - 120) * 2 gives 1444 px. The margins are scaled only after this step,
			// because these sizes need the unscaled margins.
			this.pageWidth = (int) ((width - this.horizontalMargin * 2) * scale);
			this.pageHeight = (int) ((height - this.topMargin - this.bottomMargin) * scale);
			this.horizontalMargin *= scale;
			this.topMargin *= scale;
			this.bottomMargin *= scale;
			// A4 source names look like base_A4.pdf, so the base name is cut at the last underscore.
			this.baseName = this.sourceName.substring(0, this.sourceName.lastIndexOf("_"));
		} else {
			this.pageWidth = width;
			this.pageHeight = height;
			// Outside A4 mode the base name is cut at the first dot, so "note.pdf" gives "note".
			this.baseName = this.sourceName.substring(0, this.sourceName.indexOf("."));
		}
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(Color.DKGRAY);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setTextSize(AnotherWriter.baseSize * 2.0F / 5.0F);
		this.paint.setStrokeWidth(AnotherWriter.unitScale);
		// This is the default output, exportDir/sourceName; setOutputName can replace it.
		this.outputFile = new File(StorageDirs.getExportDir(), this.sourceName);
		this.progressDialog = LoadingDialog.obtain(this.activity.getString(R.string.action_export), this.activity.getString(R.string.task_running));
		// Cancelling the progress dialog closes it and cancels the task, allowing the worker
		// thread to be interrupted.
		this.progressDialog.cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
				PdfExportTask.this.cancel(true);
			}
		};

		this.resultDialog = new ExportResultDialog(this.activity, "application/pdf");
		// Decoded page images are requested as mutable bitmaps.
		this.decodeOptions.inMutable = true;
	}


	/**
	 * @param canvas      目标canvas
	 * @param bound       绘制图片的矩形区域
	 * @param imageNumber 保存图片编号的SparseIntArray
	 */
	private SparseIntArray drawBitmapsOnPage(final Canvas canvas, final Rect bound, final SparseIntArray imageNumber) {
		// Lays images left to right, wrapping into rows, until one no longer fits vertically;
		// returns the images still left to draw, which go on the next page. pos holds x, y and
		// the height of the current row.
		final SparseIntArray after = imageNumber.clone();
		final int[] pos = new int[]{bound.left, bound.top, 0};
		final int size = imageNumber.size();
		final boolean[] stop = new boolean[]{false};
		// The image is drawn at (p + margin) / scale. With scale 2 and a scaled margin of 64 px,
		// pixel 0 lands at point 32, so pixel layout maps into PDF points.
		this.matrix.reset();
		this.matrix.setTranslate(this.horizontalMargin, this.topMargin);
		this.matrix.postScale(1.0F / this.scale, 1.0F / this.scale);
		canvas.setMatrix(this.matrix);
		// BitmapLoader.run calls back synchronously, so a stop set by the callback ends the loop
		// before the next image is read.
		for (int i = 0; i < size && !stop[0]; i++) {
			final int index = i;
			BitmapLoader loader = new BitmapLoader(new ResultCallback() {
				@Override
				public void onResult(final Object data) {
					Bitmap read = (Bitmap) data;
					if (null != read) {
						//确定当前这张图片在目标图片中的位置
						// An image wider than the rest of the row starts the next row.
						if (pos[0] > bound.left && pos[0] + read.getWidth() > bound.right) {
							pos[0] = bound.left;
							pos[1] += pos[2];
							pos[2] = 0;
						}
						//如果当前这张图片不能放在同一页里，则直接开始下一页
						// At the top of a page it is drawn anyway, as no page would fit it better.
						if (pos[1] + read.getHeight() > bound.bottom && pos[1] > bound.top) {
							stop[0] = true;
						} else {
							canvas.drawBitmap(read, pos[0], pos[1], null);
							// keyAt uses the original array, which is left unchanged, so index
							// stays valid while after shrinks.
							after.delete(imageNumber.keyAt(index));
							pos[0] += read.getWidth();
							pos[2] = Math.max(pos[2], read.getHeight());
							BitmapUtils.recycle(read);
						}
					} else {
						// An image that cannot be decoded is left out.
						after.delete(imageNumber.keyAt(index));
					}
				}
			}, null);
			loader.options = this.decodeOptions;
			// The file name comes from the array value; listPageNumbers stores each number as both
			// key and value.
			loader.setFile(this.directory, this.baseName, "" + imageNumber.valueAt(i));
			loader.run();
		}
		return after;
	}

	/**
	 * Collects the numbers of the PNG files in directory/baseName. "12.png" is stored as key 12
	 * with value 12, while a name such as "cover.png" fails to parse and is skipped.
	 * SparseIntArray keeps its keys sorted, so images are laid out in ascending number order.
	 */
	private static SparseIntArray listPageNumbers(final File directory, final String baseName) {
		final SparseIntArray list = new SparseIntArray();
		File dir = new File(directory, baseName);
		if (dir.exists() && dir.isDirectory()) {
			// A null directory filter makes listFiles skip subfolders, so only files directly in
			// the work folder count.
			final Collection<File> files = FileUtils.listFiles(dir, FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".png"), FileFileFilter.FILE), null);
			for (File file : files) {
				try {
					String name = file.getName();
					int num = Integer.valueOf(name.substring(0, name.indexOf(".")));
					list.put(num, num);
				} catch (Exception ignore) {
				}
			}
		}
		return list;
	}

	/**
	 * 生成PDF文件
	 * @return 处理结果
	 */
	private Boolean generatePdf() {
		// 本次要使用的CanvasRenderer
		final CanvasRenderer renderer = new CanvasRenderer(this.editor.getItems());
		renderer.editable = true;
		renderer.drawBreakMarks = false;
		renderer.width = this.pageWidth;
		renderer.setHeight(this.pageHeight);
		renderer.offsetX = this.horizontalMargin;
		renderer.offsetY = this.topMargin;
		renderer.showPicFrame = this.a4;
		if (this.a4) renderer.drawGuides = false;
		// One loader is reused for every page. Each run replaces the renderer's cached bitmap with
		// that page's image, or with null when the file is missing.
		final BitmapLoader loader = new BitmapLoader(new ResultCallback() {
			@Override
			public void onResult(final Object data) {
				Bitmap read = (Bitmap) data;
				renderer.setCachedBitmap(read);
			}
		}, null);
		// The result's indices give each page's start anchor and lineStart is used as the page
		// count, while every page is drawn up to lineEnd.
		WordRange result = LineBreaker.breakLines(this.editor.getItems(), this.pageWidth, this.pageHeight, WordEditor.getDefaultSpacing(), this.a4);
		List<Integer> anchor = result.indices;
		final int lineNumber = result.lineStart;
		// These are full pixel page sizes including margins, and dividing by scale gives PDF
		// points: (1062 + 128) / 2 gives 595.
		final int pageWidth = this.pageWidth + this.horizontalMargin * 2;
		final int pageHeight = this.pageHeight + this.topMargin + this.bottomMargin;
		final int pdfPageWidth = (int) (pageWidth / this.scale);
		final int pdfPageHeight = (int) (pageHeight / this.scale);
		// 字符串的边框
		final Rect textBoundRect = new Rect();
		final PdfDocument pdfDocument = new PdfDocument();
		// 写文字
		for (int i = 0; i < lineNumber; ++i) {
			// Text pages are numbered from 0 in the document.
			final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfPageWidth, pdfPageHeight, i).create();
			final PdfDocument.Page page = pdfDocument.startPage(pageInfo);
			final Canvas canvas = page.getCanvas();
			if (!this.a4) {
				loader.options = this.decodeOptions;
				// Page image files start at 1, so text page i uses (i + 1).png.
				loader.setFile(this.directory, this.baseName, String.valueOf(i + 1));
				loader.run();
			}
			this.matrix.reset();
			// Only the scale goes into the matrix here; the margins reach the drawing through the
			// renderer's offsetX and offsetY.
			this.matrix.setScale(1.0F / this.scale, 1.0F / this.scale);
			canvas.setMatrix(this.matrix);
			canvas.save();
			// A positive anchor is advanced by one so the page starts after the break item; for
			// example, anchor 17 starts at 18. Zero or a negative anchor starts at 0.
			int startPos = anchor.get(i);
			if (startPos > 0) {
				startPos++;
			} else {
				startPos = 0;
			}
			renderer.setWordRange(startPos, result.lineEnd, -1);
			renderer.backgroundColor = Color.TRANSPARENT;
			renderer.canvas = canvas;
			renderer.copy().run();
			canvas.restore();
			canvas.save();
			// The footer is centred across the pixel page width, with its baseline at pageHeight -
			// (bottomMargin + textHeight) / 2. For example, 1564 - (120 + 20) / 2 gives 1494.
			String pageString = String.format("%d / %d页", (i + 1), lineNumber);
			this.paint.getTextBounds(pageString, 0, pageString.length(), textBoundRect);
			canvas.drawText(pageString, (pageWidth - textBoundRect.width()) / 2, pageHeight - (this.bottomMargin + textBoundRect.height()) / 2, this.paint);
			canvas.restore();
			pdfDocument.finishPage(page);
		}
		//写其余图片
		if (this.a4) {
			// A4 image pages are numbered after the text pages: lineNumber + 1, then lineNumber +
			// 2, and so on.
			SparseIntArray imageNumber = listPageNumbers(this.directory, this.baseName);
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfPageWidth, pdfPageHeight, lineNumber + 1).create();
			PdfDocument.Page page = pdfDocument.startPage(pageInfo);
			final Canvas canvas = page.getCanvas();
			final Rect bound = new Rect(0, 0, this.pageWidth, this.pageHeight);
			imageNumber = drawBitmapsOnPage(canvas, bound, imageNumber);
			int cur_page = 2;
			// Keeps adding pages as long as images are left; each page takes at least one.
			while (imageNumber.size() > 0) {
				// PdfDocument allows one open page at a time, so the current page is finished
				// before the next one starts.
				pdfDocument.finishPage(page);
				page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(pdfPageWidth, pdfPageHeight, lineNumber + cur_page++).create());
				imageNumber = drawBitmapsOnPage(page.getCanvas(), bound, imageNumber);
			}
			pdfDocument.finishPage(page);
		}
		// If writing fails, the document is closed and false is returned. Either way, finally
		// closes the stream and requests a garbage collection.
		FileOutputStream ou = null;
		try {
			ou = new FileOutputStream(this.outputFile);
			pdfDocument.writeTo(ou);
		} catch (IOException ignore) {
			pdfDocument.close();
			return false;
		} finally {
			IOUtils.closeQuietly(ou);
			System.gc();
		}
		pdfDocument.close();
		return true;
	}

	/**
	 * An empty name keeps the default file. Otherwise A4 mode adds "_A4", so "trip" gives
	 * exportDir/trip_A4.pdf.
	 */
	public final void setOutputName(final String name) {
		this.outputName = name;
		if (!TextUtils.isEmpty(this.outputName)) {
			this.outputFile = new File(StorageDirs.getExportDir(), this.outputName + (this.a4 ? "_A4.pdf" : ".pdf"));
		}
	}

	@Override
	protected final Boolean doInBackground(final Void... objects) {
		return generatePdf();
	}

	@Override
	protected final void onPostExecute(Boolean aBoolean) {
		super.onPostExecute(aBoolean);
		this.progressDialog.dismiss();
		// False shows a failure toast; true lists the written file in the result dialog.
		if (!aBoolean) {
			Resources resources = this.activity.getResources();
			String notify = resources.getString(R.string.export_failed);
			Toast.makeText(this.activity, notify, Toast.LENGTH_SHORT).show();
		} else {
			this.resultDialog.showExportedFile(this.outputFile);
			this.resultDialog.show();
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// This runs on the UI thread before doInBackground, so the dialog is visible while the PDF
		// is built.
		this.progressDialog.show(this.activity.getSupportFragmentManager(), "pdfExport");
	}
}
