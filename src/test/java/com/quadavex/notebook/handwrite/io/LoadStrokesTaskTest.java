/*
 * Tests LoadStrokesTask and SaveStrokesTask by calling doInBackground directly on the test thread,
 * with null constructor arguments. The note files are built with HandwriteFilesTest's helpers.
 * Each result pair holds a note file and its elements, and shown prints the file name with each
 * element's type and width so a whole result can be compared as one string.
 */
package com.quadavex.notebook.handwrite.io;

import android.support.v4.util.Pair;

import com.quadavex.notebook.handwrite.element.ElementFactory;
import com.quadavex.notebook.handwrite.element.WordItem;
import com.quadavex.notebook.handwrite.render.RenderThread.Priority;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quadavex.notebook.handwrite.export.HandwriteFilesTest.cut;
import static com.quadavex.notebook.handwrite.export.HandwriteFilesTest.word;
import static com.quadavex.notebook.handwrite.export.HandwriteFilesTest.write;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoadStrokesTaskTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    @SuppressWarnings("unchecked")
    public void aGzipSiblingIsReadInsteadAndABrokenEntryKeepsTheElementsBeforeIt() throws Exception {
        // a.bin itself holds word(20), but its a.bin.gzip sibling holds word(100), and the
        // expected result shows the gzip was read.
        File a = write(new File(dir.getRoot(), "a.bin"), false, word(20));
        // Unlike the preview loaders, this task keeps A3, as a 13-wide SPACE. The ZZ entry stops
        // loading, so word(60) is dropped.
        write(new File(dir.getRoot(), "a.bin.gzip"), true, word(100), "A3".getBytes(), "ZZ".getBytes(), word(60));
        // A plain file whose last entry is cut short.
        File b = write(new File(dir.getRoot(), "b.bin"), false, word(60), "A2".getBytes(), new byte[] {0, 0, 0, 99, 'A'});
        // doInBackground is called directly, and the result is cast to the list of file and
        // element pairs.
        List<Pair<File, List<WordItem>>> notes = (List<Pair<File, List<WordItem>>>)
                new LoadStrokesTask(null, null, null).doInBackground(new File[] {a, b});
        assertEquals("a.bin [HANDWRITEWORD 100, SPACE 13]; b.bin [HANDWRITEWORD 60, BREAKLINE 13]",
                shown(notes.get(0)) + "; " + shown(notes.get(1)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCancelledSaveKeepsTheSavedGzipAndAGzipEntryCutShortIsLeftOut() throws Exception {
        // Neither plain file exists; only the gzip siblings do.
        File a = new File(dir.getRoot(), "a.bin"), b = new File(dir.getRoot(), "b.bin");
        write(new File(dir.getRoot(), "a.bin.gzip"), true, word(20));
        cut(new File(dir.getRoot(), "b.bin.gzip"));
        // The task is cancelled before doInBackground runs. The save of word(60) must leave
        // a.bin.gzip's word(20) in place, as the expected result shows.
        SaveStrokesTask save = new SaveStrokesTask(null, null, null, null);
        save.cancel(true);
        save.doInBackground(new Pair[] {Pair.create(a, Arrays.asList(ElementFactory.decodeElement(word(60), Priority.FATEST, 0f)))});
        List<Pair<File, List<WordItem>>> notes = (List<Pair<File, List<WordItem>>>)
                new LoadStrokesTask(null, null, null).doInBackground(new File[] {a, b});
        // b.bin.gzip is the cut file, so only its complete word(100) is loaded.
        assertEquals("a.bin [HANDWRITEWORD 20]; b.bin [HANDWRITEWORD 100]", shown(notes.get(0)) + "; " + shown(notes.get(1)));
    }

    private static String shown(Pair<File, List<WordItem>> note) {
        List<String> words = new ArrayList<>();
        for (WordItem word : note.second) {
            words.add(word.getType() + " " + word.getWidth());
        }
        return note.first.getName() + " " + words;
    }
}
