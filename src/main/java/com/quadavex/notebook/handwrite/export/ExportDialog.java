/*
 * Lets the user pick an export format for a handwritten page and starts a background task for it.
 * The choices are a PDF at the editor's own size, a PDF at A4 size, or a PNG. showExportDialog
 * takes a base name from the source file. On API 19 and above it shows a single-choice dialog
 * whose one listener handles list taps, OK and the negative button. Below API 19 it goes straight
 * to a PNG export. Every task runs on the thread-pool executor when DeviceUtils reports support,
 * and otherwise through plain execute.
 */
package com.quadavex.notebook.handwrite.export;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.handwrite.element.WordEditor;
import com.quadavex.notebook.utils.DeviceUtils;
import com.quadavex.notebook.utils.FileNameUtils;

import java.io.File;

/**
 * 导出对话框
 */
public final class ExportDialog {

	/**
	 * 对话框句柄
	 */
	private android.support.v7.app.AlertDialog dialog;

	/**
	 * A non-empty taskName redirects the output to exportDir/taskName.png; otherwise the task
	 * keeps the output it was built with from name + ".png".
	 */
	static void exportPng(final FragmentActivity act, final WordEditor pageLines, final File parent, final String name, final String taskName) {
		PageExportTask task = new PageExportTask(act, pageLines, parent, name + ".png");
		task.exportTitle = taskName;
		if (!TextUtils.isEmpty(taskName)) {
			task.outputFile = new File(StorageDirs.getExportDir(), taskName + ".png");
		}
		if (DeviceUtils.supportsExecutor()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * 显示导出对话框
	 * @param act 上下文
	 * @param pageLines 页面行
	 * @param file 要导出的源文件
	 */
	public final void showExportDialog(final FragmentActivity act, final WordEditor pageLines, final File file) {
		final String file_name = file.getName();
		final File parent = file.getParentFile();
		if ((TextUtils.isEmpty(file_name))) {
			Toast.makeText(act, R.string.invalid_file, Toast.LENGTH_SHORT).show();
			return;
		}
		// The base name is the text before the first dot, so "note.v2.png" gives "note".
		String file_base_name = file_name.substring(0, file_name.indexOf("."));
		final String base_name = file_base_name;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The dialog is built on every call, so the listener exports the file and page lines
			// of this call.
			{
				final View view = LayoutInflater.from(act).inflate(R.layout.dialog_export_filename, null, false);
				final EditText editName = ((EditText) view.findViewById(R.id.exportFileName));
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					// selected remembers the last list item tapped, because the OK button arrives
					// here with which = -1 and carries no item index.
					int selected = -1;

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// List taps arrive with which >= 0, while the buttons use negative values.
						if (which >= 0) selected = which;
						final String name = editName.getText().toString();
						// An empty name is accepted and leaves the task's default output file in
						// place. A non-empty name must pass FileNameUtils; otherwise a toast is
						// shown and the dialog is not dismissed.
						if (TextUtils.isEmpty(name) || FileNameUtils.isValidFileName(name)) {
							// Only OK (-1) starts an export. The negative button (-2) only
							// dismisses, and OK with no item selected starts nothing.
							if (-1 == which) {
								switch (selected) {
									case 0:
										// The first choice uses the editor's maxWidth and
										// maxHeight, truncated to int, as the page size.
										int savedWidth = (int) pageLines.maxWidth;
										int savedHeight = (int) pageLines.maxHeight;
										PdfExportTask task = new PdfExportTask(act, pageLines, savedWidth, savedHeight, parent, base_name + ".pdf");
										task.setOutputName(name);
										if (DeviceUtils.supportsExecutor()) {
											task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
										} else {
											task.execute((Void) null);
										}
										break;
									// The second choice passes a 595 x 842 page with the A4 flag,
									// which makes the task scale by densityScale and name its file
									// with "_A4".
									case 1:
										/**
										 * A4尺寸(595 x 842)
										 */
										PdfExportTask task_A4 = new PdfExportTask(act, pageLines, 595, 842, parent, base_name + "_A4.pdf", true);
										task_A4.setOutputName(name);
										if (DeviceUtils.supportsExecutor()) {
											task_A4.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
										} else {
											task_A4.execute((Void) null);
										}
										break;
									case 2:
										exportPng(act, pageLines, parent, base_name, name);
										break;
								}
							}
							// Only button presses close the dialog, so a list tap leaves it open
							// for the user to press OK.
							if (which < 0) dialog.dismiss();
						} else {
							Toast.makeText(act, R.string.invalid_file, Toast.LENGTH_SHORT).show();
						}
					}
				};
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(act)
						.setTitle(R.string.export_title).setView(view);
				// 单选列表，初始不选中任何项
				// -1 starts the single choice list with nothing checked, so OK does nothing until
				// the user picks a format.
				builder.setSingleChoiceItems(new String[]{act.getString(R.string.export_pdf), act.getString(R.string.export_pdf_a4), act.getString(R.string.export_png)},
						-1, listener);
				dialog = builder.setNegativeButton(R.string.i_know, listener).setPositiveButton(R.string.ok, listener)
						.create();
			}
			dialog.show();
		} else {
			// Without the dialog, the PNG export gets a null name, so its output file is not
			// redirected.
			exportPng(act, pageLines, parent, base_name, null);
		}
	}

}
