package com.quadavex.notebook.handwrite.bitmap;

/**
 * Receives the outcome of a loader or saver; it is called on whichever thread ran the task, not on
 * the UI thread.
 */
public interface ResultCallback<D> {

	/**
	 * 通知处理结果
	 * @param data 处理结果
	 */
	void onResult(final D data);
}
