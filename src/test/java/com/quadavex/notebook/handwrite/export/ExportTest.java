/*
 * Exercises all three export paths end to end. The browser menu exports a PDF at the page view's
 * size, the editor menu exports an A4 PDF under a typed name, and a list row's button exports one
 * PNG that stacks the pages. The test also checks that a PNG which cannot be written fails. It
 * first saves a note and writes red-square scrawl bitmaps for its pages with BitmapSaver. It
 * registers a system chooser so that share and view intents resolve. Each output is then checked
 * for PDF page count and MediaBox sizes (read from the file bytes), rendered pages through
 * PdfPages.pages, and PNG size and pixels. choose drives the dialog, export waits for the loading
 * and result dialogs, and started presses a result button and unwraps the chooser intent.
 */
package com.quadavex.notebook.handwrite.export;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AppDriver;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.activity.BrowseOrEditActivity;
import com.quadavex.notebook.dialog.ExportResultDialog;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.bitmap.BitmapSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdfengine.PdfPages;

import static com.quadavex.notebook.browser.BrowserPagesTest.note;
import static com.quadavex.notebook.browser.BrowserPagesTest.openFromList;
import static com.quadavex.notebook.browser.BrowserPagesTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    @Test
    public void exportsNoteAsPdfFromBrowserPdfA4FromEditorAndPngFromList() throws Exception {
        AppDriver.grantStorage();
        AppDriver.freshStorage();
        Activity main = AppDriver.launch();
        // Saves a note through the BrowserPagesTest helper and returns its file.
        File note = save(main, note(20));
        // The base is the file name up to its first dot. Scrawl files and default export names use
        // it; for example, "x.bin" gives "x".
        String base = note.getName().substring(0, note.getName().indexOf('.'));
        // Each scrawl page is a 320-wide transparent bitmap with one 40x40 red square, saved as
        // that page's scrawl file.
        scrawl(base, 1, 374);
        scrawl(base, 2, 374);
        scrawl(base, 3, 374);
        // Only A4 exports use these: one that does not fit beside 1-3, one taller than an A4 page.
        scrawl(base, 4, 374);
        scrawl(base, 5, 1700);
        // The system's chooser, which share and view start.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Registers the chooser activity with an ACTION_CHOOSER filter in the DEFAULT category, so
        // the chooser intents that share and view start resolve to an activity.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chooser, chooses);
        // Opens the saved note from the main list in the page browser.
        Activity browser = openFromList(main);

        // Browser: PDF at the page view's size, 3 pages with 32 px sides and 60 px top and bottom margins.
        View curl = browser.findViewById(R.id.curl);
        assertTrue(shadowOf(browser).clickMenuItem(R.id.broswerExport));
        // Format 0 is PDF with no name. The loading dialog's fragment is tagged "pdfExport".
        AlertDialog result = export(browser, 0, "", "pdfExport");
        File pdf = new File(StorageDirs.getExportDir(), base + ".pdf");
        // The expected sizes add 32 px to each side (+64) and 60 px to the top and bottom (+120).
        // assertPdf allows a difference of 1.
        assertPdf(pdf, 3, curl.getWidth() + 64, curl.getHeight() + 120);
        // bandHeight 0 makes scrawled search each whole rendered page, and all three must contain
        // red.
        assertEquals(Arrays.asList(true, true, true), scrawled(PdfPages.pages, 0));
        // The result dialog's negative button shares the file as an ACTION_SEND with the PDF as
        // its stream.
        Intent send = started(browser, result, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Editor: PDF A4 under a given name, the text on 1 page, the scrawl pages on the next two:
        // 1-3 in a row, 4 in the next row, 5 on its own page.
        browser.findViewById(R.id.edit).performClick();
        // The editor is built from the intent the browser started, because Robolectric records
        // started activities rather than creating them.
        Activity editor = Robolectric.buildActivity(BrowseOrEditActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        AppDriver.settle();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.editorExport));
        // Format 1 is PDF A4. The typed name gets an "_A4" suffix, giving Trip_A4.pdf.
        result = export(editor, 1, "Trip", "pdfExport");
        pdf = new File(StorageDirs.getExportDir(), "Trip_A4.pdf");
        // The expected page size is 595x842, within assertPdf's tolerance of 1.
        assertPdf(pdf, 3, 595, 842);
        // Page 0 holds the text and has no red; the two scrawl pages do.
        assertEquals(Arrays.asList(false, true, true), scrawled(PdfPages.pages, 0));
        // A fixed point on the second page must fall inside a red square, which pins where the
        // scrawls are placed and how they are scaled.
        assertEquals(Color.RED, PdfPages.pages.get(1).getPixel(86, 305));
        // The neutral button opens a viewer: an ACTION_VIEW with the file URI as data and the PDF
        // type.
        Intent view = started(editor, result, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());

        // List: PNG, the editor's pages one under another, each with its own scrawl.
        int pageHeight = editor.findViewById(R.id.editorSurfaceView).getHeight();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.note_items);
        rows.getChildAt(0).findViewById(R.id.export_btn).performClick();
        AppDriver.settle();
        // Format 2 is PNG with no name. The loading fragment here is tagged "export".
        result = export(main, 2, "", "export");
        Bitmap png = BitmapFactory.decodeFile(new File(StorageDirs.getExportDir(), base + ".png").getPath());
        // The expected width is the 320-wide scrawl page plus the margin dimension on both sides.
        assertEquals(320 + 2 * main.getResources().getDimensionPixelSize(R.dimen.margin), png.getWidth());
        assertEquals(3 * pageHeight, png.getHeight());
        // The same bitmap is passed three times, so band i covers rows pageHeight*i up to
        // pageHeight*(i+1) and each stacked page is checked for its own scrawl.
        assertEquals(Arrays.asList(true, true, true), scrawled(Arrays.asList(png, png, png), pageHeight));
        assertEquals("image/png", started(main, result, DialogInterface.BUTTON_NEGATIVE).getType());

        // A PNG that cannot be written fails the export.
        new File(StorageDirs.getExportDir(), "Busy.png").mkdirs();
        rows.getChildAt(0).findViewById(R.id.export_btn).performClick();
        AppDriver.settle();
        // This calls choose rather than export, because a failed export is reported by a toast,
        // not a result dialog.
        choose(2, "Busy");
        AppDriver.settle();
        assertEquals(main.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a format (PDF, PDF A4, PNG) and a name in the export dialog and presses OK. */
    static void choose(int format, String name) {
        // The latest dialog must be the export dialog and must be showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(R.id.exportFileName);
        ListView formats = dialog.getListView();
        // The list must offer exactly PDF, PDF A4 and PNG in that order, so the indexes 0, 1 and 2
        // that callers pass mean those formats.
        int[] offered = {R.string.export_pdf, R.string.export_pdf_a4, R.string.export_png};
        assertEquals(offered.length, formats.getCount());
        for (int i = 0; i < offered.length; i++) {
            assertEquals(dialog.getContext().getString(offered[i]), formats.getItemAtPosition(i).toString());
        }
        // Clicks the row view at that position, with the position also used as the id.
        formats.performItemClick(formats.getChildAt(format), format, format);
        edit.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Exports as chosen; the loading dialog shows while the export runs, then the result dialog. */
    private static AlertDialog export(Activity activity, int format, String name, String loadingTag) {
        choose(format, name);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 100, until the loading fragment appears.
        // This lets the test see the loading dialog while the export is still pending instead of
        // after settle finishes it.
        for (int i = 0; i < 100 && ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(loadingTag) == null; i++) {
            looper.runOneTask();
        }
        assertTrue(((LoadingDialog) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(loadingTag)).getDialog().isShowing());
        // Settling runs the export to completion, after which the loading fragment must be removed
        // and the result dialog shown.
        AppDriver.settle();
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(loadingTag));
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result instanceof ExportResultDialog && result.isShowing());
        return result;
    }

    private static Intent started(Activity activity, AlertDialog result, int button) {
        // Pressing the button starts a chooser. The intent the chooser wraps (EXTRA_INTENT) is the
        // one carrying the action, type and file.
        result.getButton(button).performClick();
        AppDriver.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The PDF's page count and page sizes, to the point (A4 pages come out a point short of 595 x 842). */
    private static void assertPdf(File file, int pages, int width, int height) throws IOException {
        // ISO-8859-1 maps every byte to one character, so binary streams inside the PDF cannot
        // break the text search.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The space after the count stops a "/Count 3" check from matching "/Count 30".
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count " + pages + " "));
        // Only whole-number MediaBox sizes match this pattern. The loop then requires the first
        // `pages` boxes each to be within 1 of the expected size.
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)]").matcher(pdf);
        for (int i = 0; i < pages; i++) {
            assertTrue(box.find());
            assertEquals(width, Integer.parseInt(box.group(1)), 1);
            assertEquals(height, Integer.parseInt(box.group(2)), 1);
        }
    }

    /** Whether each page (or each band of bandHeight rows) shows red scrawl. */
    private static List<Boolean> scrawled(List<Bitmap> pages, int bandHeight) {
        List<Boolean> found = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            // With bandHeight 0 the whole page is searched. Otherwise band i spans top =
            // bandHeight*i to top + bandHeight; for example, with 500, band 1 covers rows 500 to
            // 999.
            int top = bandHeight * i;
            int bottom = bandHeight == 0 ? page.getHeight() : top + bandHeight;
            boolean red = false;
            for (int y = top; y < bottom && !red; y++) {
                for (int x = 0; x < page.getWidth() && !red; x++) {
                    // Only an exact Color.RED pixel counts. Both loops stop at the first match.
                    red = page.getPixel(x, y) == Color.RED;
                }
            }
            found.add(red);
        }
        return found;
    }

    /** A page's scrawl as the editor keeps it: a transparent bitmap of the page, written by BitmapSaver. */
    private static void scrawl(String base, int page, int height) {
        Bitmap bitmap = Bitmap.createBitmap(320, height, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The square covers x 100–140 and y 150–190 on an otherwise transparent bitmap.
        new Canvas(bitmap).drawRect(100, 150, 140, 190, red);
        // Calling run() directly writes the scrawl file on the test thread before the app reads
        // it.
        new BitmapSaver(StorageDirs.getDataDir(), base, String.valueOf(page), true, null, bitmap).run();
    }
}
