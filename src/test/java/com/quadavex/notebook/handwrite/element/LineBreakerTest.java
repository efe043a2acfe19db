package com.quadavex.notebook.handwrite.element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.quadavex.notebook.handwrite.element.WordEditorTest.word;
import static org.junit.Assert.assertEquals;

/** A line opens a new page once 3/4 of the spacing (40) below its top (from padding 5) reaches the page height. */
@RunWith(RobolectricTestRunner.class)
public class LineBreakerTest {

    /**
     * A page's last line is the one whose top plus 3/4 of the spacing reaches the page height; a
     * break line also ends the line it is on.
     */
    @Test
    public void aBreakLineEndsItsOwnPageAndATallWordMakesItsLineTaller() {
        // A 60 high word, a break line (13 wide), then 60 + 30 wide words overrunning the 100 wide line.
        List<WordItem> words = Arrays.asList(word(30, 60), new BreakLineWord(), word(60, 40), word(30, 40));
        // The second line starts at 5 + 60: 65 + 30 reaches a 95 high page, which ends at the break line.
        WordRange range = LineBreaker.breakLines(words, 100, 95, 40, false);
        // After the leading 0, each entry is the index of a page's last word: page one ends at the
        // break line, index 1.
        assertEquals(Arrays.asList(0, 1), range.indices);
        // The first word past that page end.
        assertEquals(2, range.lineStart);
        // One more pixel: the third line (at 105) ends the page after the last word that fits.
        assertEquals(Arrays.asList(0, 2), LineBreaker.breakLines(words, 100, 96, 40, false).indices);
    }
}
