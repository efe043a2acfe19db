/*
 * Drives ExportDialog on a one-page editor that holds only a break line. A file name the dialog
 * refuses shows the invalid-file toast and writes nothing to the export folder. Two later dialogs
 * on the same ExportDialog instance each name their PNG after their own note file. choosePng picks
 * the PNG format through ExportTest.choose and then lets queued work run.
 */
package com.quadavex.notebook.handwrite.export;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.handwrite.element.ElementFactory;
import com.quadavex.notebook.handwrite.element.ElementType;
import com.quadavex.notebook.handwrite.element.WordEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

    @Test
    public void eachCallExportsItsOwnNoteAndARefusedNameExportsNothing() throws Exception {
        // Storage is granted before launch so the export folder can be written.
        AppDriver.grantStorage();
        FragmentActivity main = (FragmentActivity) AppDriver.launch();
        WordEditor page = new WordEditor();
        page.setItems(Arrays.asList(ElementFactory.getSharedElement(ElementType.BREAKLINE)));
        page.maxWidth = 200;
        page.maxHeight = 100;
        // The page size must be set before computeLineIndex(0), which lays out the page that is
        // exported.
        page.computeLineIndex(0);
        File exports = StorageDirs.getExportDir();
        // This is the file count before exporting, so the test can show that a refused name adds
        // no file.
        int files = exports.list().length;
        ExportDialog exporter = new ExportDialog();

        exporter.showExportDialog(main, page, new File(StorageDirs.getDataDir(), "first.bin"));
        // A name containing a path separator is refused with a toast.
        choosePng("a/b");
        assertEquals(main.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        assertEquals(files, exports.list().length);
        exporter.showExportDialog(main, page, new File(StorageDirs.getDataDir(), "first.bin"));
        // An empty name falls back to the note file's base name, giving first.png.
        choosePng("");
        // Reusing the exporter for another note must produce second.png, not a second first.png.
        exporter.showExportDialog(main, page, new File(StorageDirs.getDataDir(), "second.bin"));
        choosePng("");
        assertTrue(new File(exports, "first.png").isFile());
        assertTrue(new File(exports, "second.png").isFile());
    }

    private static void choosePng(String name) {
        // Index 2 is PNG in the dialog's format list, as checked in choose.
        ExportTest.choose(2, name);
        AppDriver.settle();
    }
}
