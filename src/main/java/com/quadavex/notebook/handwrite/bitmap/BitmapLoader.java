/*
 * Loads one page image from disk on the calling thread and hands the decoded bitmap, or null, to
 * the callback. A caller builds it with an optional LruCache, must call setFile before run, and
 * may set options to control decoding. The cache is keyed by path plus modification time.
 */
package com.quadavex.notebook.handwrite.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.quadavex.notebook.StorageDirs;

import java.io.File;

public class BitmapLoader implements Runnable {

	/**
	 * 当前类的TAG
	 */
	private static final String TAG = BitmapLoader.class.getSimpleName();

	/**
	 * 回调函数(在执行run的线程中调用)
	 */
	private final ResultCallback callback;

	/**
	 * 图片所在的文件
	 */
	private File file;

	/**
	 * 缓存的bitmap
	 */
	private LruCache<String, Bitmap> cache;

	/**
	 * bitmap读取配置，可为null
	 */
	public BitmapFactory.Options options;

	/**
	 * 构造一个bitmap载入器
	 * @param cb 回调函数，图片读取完毕之后会被调用
	 * @param c bitmap缓存，可为null
	 */
	public BitmapLoader(final ResultCallback cb, final LruCache<String, Bitmap> c) {
		this.callback = cb;
		this.cache = c;
	}

	/**
	 * 设置图片路径
	 * @param base 根路径
	 * @param name 作品名
	 * @param page 页码
	 */
	public final void setFile(final File base, final String name, final String page) {
		// The file name is the page string plus ".png", so page "3" reads 3.png under base and
		// name.
		this.file = StorageDirs.buildFile(base, name, page + ".png");
	}

	@Override
	public void run() {
		Bitmap cached = null;
		if (file.exists() && file.isFile()) {
			// Adding lastModified to the key means a rewritten file gets a new key, so it is
			// decoded again instead of being served from the cache.
			final String fileKey = file.getPath() + file.lastModified();
			if (cache != null) {
				cached = cache.get(fileKey);
			}
			if (null == cached) {
				if (options != null) {
					cached = BitmapFactory.decodeFile(file.getPath(), options);
				} else {
					cached = BitmapFactory.decodeFile(file.getPath());
				}
				// Only successful decodes are cached, so a failed decode is tried again on the
				// next run.
				if (cache != null && cached != null) {
					cache.put(fileKey, cached);
				}
			}
		}
		// The callback gets null when the file is missing, is not a regular file, or fails to
		// decode.
		if (callback != null) callback.onResult(cached);
	}
}
