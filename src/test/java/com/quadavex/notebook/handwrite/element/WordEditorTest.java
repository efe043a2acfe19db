/*
 * Tests WordEditor's page breaking, cursor movement and index clamping by reading the EditorState
 * the editor publishes to its observers. The editor helper builds an editor with a page size and
 * stores each notified state in the shared field, so assertions always see the most recent one.
 * The word helper makes fixed-size WordItem stubs, which LineBreakerTest also uses.
 */
package com.quadavex.notebook.handwrite.element;

import android.content.Context;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Page breaking and the cursor (spacing 40, padding 5 at the default mdpi). */
@RunWith(RobolectricTestRunner.class)
public class WordEditorTest {

    /**
     * Holds the last EditorState the observer received. Each notification overwrites it, so it
     * reflects only the editor's latest change.
     */
    private WordEditor.EditorState state;

    private WordEditor editor(float width, float height) {
        WordEditor editor = new WordEditor();
        editor.maxWidth = width;
        editor.maxHeight = height;
        // The cast assumes every notification carries an EditorState; any other argument would
        // throw inside the observer.
        editor.addObserver((o, arg) -> state = (WordEditor.EditorState) arg);
        return editor;
    }

    /** On a 100x150 page three 30x40 words fill a line and three lines fill a page. */
    @Test
    public void aPageEndsAtItsLastFittingWordAndACursorAtAPageStartIsOnThatPage() {
        // Ten 30x40 words fill three rows of three on the first page, and the tenth starts the
        // second page. With padding 5 and spacing 40, the rows begin at 5, 45 and 85. A fourth row
        // at 125 has 125 + 30 = 155 ≥ 150, so it opens a new page.
        WordEditor editor = editor(100, 150);
        for (int i = 0; i < 10; i++) {
            editor.insertItem(editor.cursor, word(30, 40));
        }
        assertEquals(Arrays.asList(0, 8), editor.lineBreaks);
        // After ten inserts the cursor sits past the last word (10), at index 9 on the second
        // page. The lineNumber of 2 shows the number is 1-based.
        assertEquals(Arrays.asList(9, 10, 10, 2, 2),
                Arrays.asList(state.lineStart, state.itemCount, state.cursor, state.lineNumber, state.lineCount));
        // A cursor on word 9, the first word of page 1, belongs to that page. Word 8, the last
        // word that fits on page 0, belongs to page 0.
        editor.selectItem(9);
        assertEquals(1, editor.lineIndex);
        assertEquals(9, state.lineStart);
        editor.selectItem(8);
        assertEquals(0, editor.lineIndex);
        assertEquals(0, state.lineStart);
        // On the first page, previousLine keeps page 0 and moves the cursor to 0.
        editor.previousLine();
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(editor.lineIndex, editor.cursor, state.lineNumber));
    }

    @Test
    public void insertClampsItsIndexAndDeleteAtTheStartDoesNothing() {
        // A 1000x1000 page keeps every word on one line, so no breaks interfere.
        WordEditor editor = editor(1000, 1000);
        WordItem a = word(30, 40), b = word(30, 40);
        // An index of -5 clamps to 0. An index of 99 clamps to the end (1 at that point), so b
        // lands after a and the cursor ends at 2.
        editor.insertItem(-5, a);
        editor.insertItem(99, b);
        assertEquals(Arrays.asList(a, b), editor.getItems());
        assertEquals(2, state.cursor);
        // selectItem(-1) clamps to 0. With nothing before the cursor, removeCurrent leaves both
        // items in place.
        editor.selectItem(-1);
        editor.removeCurrent();
        assertEquals(Arrays.asList(a, b), editor.getItems());
        assertEquals(0, editor.cursor);
    }

    /**
     * The stub has a fixed size and a type, and toBytes returns null. It serves layout tests only,
     * not saving.
     */
    static WordItem word(int width, int height) {
        return new WordItem() {
            public ElementType getType() { return ElementType.HANDWRITEWORD_A6; }
            public void attach(Context context) { }
            public void draw(Canvas canvas) { }
            public ByteBuffer toBytes() { return null; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
        };
    }
}
