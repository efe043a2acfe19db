/*
 * Tests HandwriteFiles' preview loaders on plain and gzip note files built from raw entries. Each
 * entry is a 4-byte big-endian length followed by the element bytes. load writes the same entries
 * both ways and joins the widths each loader returns, so one expected string checks both loaders.
 * word builds a 34-byte "A1" word entry and cut builds a gzip file whose second entry is cut
 * short. LoadStrokesTaskTest reuses write, word and cut.
 */
package com.quadavex.notebook.handwrite.export;

import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;

import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.render.BaseRenderer;
import com.quadavex.notebook.span.MetricsImageSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;

/** The preview loaders, for a plain and a gzip note file (entries: a 4-byte length, then the element). */
@RunWith(RobolectricTestRunner.class)
public class HandwriteFilesTest {

    /**
     * Gives each test fresh files under a folder deleted afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void theLimitCountsOnlyHandwrittenWordsAndOtherElementsAreLeftOut() throws Exception {
        // With a limit of 2, words 100 and 60 are kept. The A3 and A2 entries are dropped without
        // counting, and word 20 is past the limit.
        assertEquals("[100, 60] [100, 60]", load(2, word(100), "A3".getBytes(), "A2".getBytes(), word(60), word(20)));
    }

    @Test
    public void anElementThatCannotBeReadEndsLoadingWithTheWordsBeforeIt() throws Exception {
        // The ZZ entry stops loading, so word 60 after it is lost even with a limit of 9.
        assertEquals("[100] [100]", load(9, word(100), "ZZ".getBytes(), word(60)));
    }

    @Test
    public void aGzipEntryCutShortIsLeftOutAndEverySpanModeGivesOneImageSpan() throws Exception {
        // Only the complete first entry (width 100) survives the cut gzip file.
        assertEquals("[100]", widths(HandwriteFiles.loadCompressedHandwrites(cut(dir.newFile()), 9)));
        // Each BaseRenderer.Mode value must give a span with exactly one MetricsImageSpan.
        for (int mode : BaseRenderer.Mode.values()) {
            SpannableString span = HandwriteFiles.createSpan(mode, new ColorDrawable(), null);
            assertEquals(1, span.getSpans(0, span.length(), MetricsImageSpan.class).length);
        }
    }

    /** A gzip file of word(100), then a length of 34 with only 18 bytes of word(60) after it. */
    public static File cut(File file) throws IOException {
        // Closing the gzip stream writes its trailer, which the file needs to be complete gzip.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            // The buffer is 4 + 34 + 4 + 18 = 60 bytes. The second length claims 34 bytes, but
            // only the first 18 bytes of word(60) follow.
            out.write(ByteBuffer.allocate(60).putInt(34).put(word(100)).putInt(34).put(word(60), 0, 18).array());
        }
        return file;
    }

    /** The widths of the words loadHandwrites and loadCompressedHandwrites read. */
    private String load(int limit, byte[]... entries) throws IOException {
        // Both files get the same entries, one plain and one gzip.
        File plain = write(dir.newFile(), false, entries), gzip = write(dir.newFile(), true, entries);
        return widths(HandwriteFiles.loadHandwrites(plain, limit)) + " "
                + widths(HandwriteFiles.loadCompressedHandwrites(gzip, limit));
    }

    public static File write(File file, boolean gzip, byte[]... entries) throws IOException {
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            for (byte[] entry : entries) {
                // ByteBuffer writes big-endian by default, so the length goes most significant
                // byte first.
                out.write(ByteBuffer.allocate(4).putInt(entry.length).array());
                out.write(entry);
            }
        }
        return file;
    }

    /** A plain handwritten word (A1) 32 high, the height (innerSize) loaders scale to, so it keeps its width. */
    public static byte[] word(int width) {
        // The entry is 2 bytes of "A1", 4 ints and 4 floats: 2 + 16 + 16 = 34 bytes, the length
        // that cut and the loaders expect.
        return ByteBuffer.allocate(34).put("A1".getBytes()).putInt(0xFF000000).putInt(width).putInt(32)
                .putInt(16).putFloat(1).putFloat(2).putFloat(30).putFloat(40).array();
    }

    /**
     * The widths are joined as a list string, for example "[100, 60]".
     */
    private static String widths(List<WordItem> words) {
        List<Integer> widths = new ArrayList<>();
        for (WordItem word : words) {
            widths.add(word.getWidth());
        }
        return widths.toString();
    }
}
