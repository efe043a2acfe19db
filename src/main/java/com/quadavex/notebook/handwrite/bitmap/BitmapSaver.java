package com.quadavex.notebook.handwrite.bitmap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes a copy of a page bitmap as PNG; a null bitmap means the page is cleared, so the file is
 * deleted.
 */
public class BitmapSaver implements Runnable {

	/**
	 * 当前类的TAG
	 */
	private static final String TAG = BitmapSaver.class.getSimpleName();

	/**
	 * 要保存的bitmap
	 */
	private final Bitmap bitmap;

	/**
	 * 图片保存的路径
	 */
	private final File file;

	/**
	 * 回调函数
	 * 在执行run的线程中调用
	 */
	private final ResultCallback callback;

	/**
	 * 是否允许保存，如果不允许，不会执行具体的保存
	 */
	private final boolean shouldSave;

	/**
	 * 构造一个BitmapSaver
	 * @param root 根目录
	 * @param name 作品名
	 * @param page 页码
	 * @param allow 是否允许保存
	 * @param cb 回调函数
	 * @param bitmap bitmap
	 */
	public BitmapSaver(final File root, final String name, final String page,
					   final boolean allow, final ResultCallback cb, final Bitmap bitmap) {
		File dir = new File(root, name);
		dir.mkdirs();
		// The copy is taken here so that later changes or recycling of the caller's bitmap do not
		// affect what gets written.
		this.bitmap = null == bitmap ? null : Bitmap.createBitmap(bitmap);
		this.file = new File(dir, page + ".png");
		this.callback = cb;
		this.shouldSave = allow;
	}

	@Override
	public void run() {
		if (!this.shouldSave) {
			// Skipping still reports success, so callers treat a disallowed save as done.
			if (this.callback != null) this.callback.onResult(true);
			return;
		}
		if (null == this.bitmap) {
			// A cleared page is saved by deleting its file; done when no file is left.
			this.file.delete();
			if (this.callback != null) this.callback.onResult(!this.file.exists());
		} else {
			Boolean ret = false;
			if (!this.bitmap.isRecycled()) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(this.file);
					// The quality value 90 has no effect on PNG, which is lossless.
					ret = this.bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				} catch (FileNotFoundException ignore) {
				} finally {
					IOUtils.closeQuietly(fos);
				}
			}
			if (this.callback != null) this.callback.onResult(ret);
		}
	}
}
