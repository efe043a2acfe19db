/*
 * Reports a finished export and lets the user share, open or dismiss the exported file through
 * three dialog buttons. The constructor fixes the title, the buttons and the MIME type.
 * showExportedFile then supplies the file, which sets the message and becomes the file Uri that
 * both the share and the view actions send.
 */
package com.quadavex.notebook.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;

import java.io.File;

public final class ExportResultDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {
    private Context context;
    private final String mimeType;
    /**
     * Null until showExportedFile runs; the share and view buttons both build their Uri from it.
     */
    private File exportedFile;

    // 传入父activity和用于打开这些文件的MIME类型
    public ExportResultDialog(Context context, String mimeType) {
        super(context);
        this.context = context;
        setTitle(this.context.getString(R.string.export_success));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setButton(BUTTON_NEGATIVE, this.context.getString(R.string.share), this);
        setButton(BUTTON_NEUTRAL, this.context.getString(R.string.view), this);
        setButton(BUTTON_POSITIVE, this.context.getString(R.string.i_know), this);
        this.mimeType = mimeType;
    }

    /**
     * Call this before the share or view buttons can be pressed. The message is the
     * file_successed_exported format, with the file's path string as its one argument.
     */
    public void showExportedFile(File file) {
        exportedFile = file;
        String formatString = context.getString(R.string.file_successed_exported);
        String fileMessage = String.format(formatString, file.toString());
        setMessage(fileMessage);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Negative is share: the file goes as an EXTRA_STREAM typed with the dialog's MIME
            // type and is wrapped in a chooser.
            case BUTTON_NEGATIVE:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportedFile));
                Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.please_choose));
                // The chooser is checked for a handler, so a device with none shows a toast rather
                // than throwing.
                if (chooser.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(chooser);
                } else {
                    Toast.makeText(context, context.getString(R.string.activity_not_found),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case BUTTON_NEUTRAL:
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // Unlike share, view puts the file Uri in the intent data together with the MIME
                // type, so a viewer can be matched by type.
                viewIntent.setDataAndType(Uri.fromFile(exportedFile), mimeType);
                Intent chooseIntent = Intent.createChooser(viewIntent, context.getString(R.string.please_choose));
                if (chooseIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(chooseIntent);
                } else {
                    Toast.makeText(context, context.getString(R.string.activity_not_found),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case BUTTON_POSITIVE:
                dismiss();
                break;
        }
    }
}
