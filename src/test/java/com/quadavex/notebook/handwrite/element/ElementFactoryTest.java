/*
 * Builds note elements byte by byte and checks that ElementFactory decodes each format to the
 * right type and size, writes the same bytes back, and rejects picture paths that leave the notes
 * folder as well as unknown or cut-off data. element assembles handwriting elements from ints, an
 * optional matrix and strokes, and picture assembles A7 picture elements, so the expected bytes
 * come from the test rather than the factory. check decodes at a requested height and compares the
 * type, width, height and round-tripped bytes.
 */
package com.quadavex.notebook.handwrite.element;

import android.graphics.Color;

import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.handwrite.render.RenderThread.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Words as a note file holds them: a type code, for A4-A7 the length of the rest, then the word's data. */
@RunWith(RobolectricTestRunner.class)
public class ElementFactoryTest {

    /**
     * STROKE is three x, y points as six floats; IDENTITY is a 3x3 identity matrix as nine floats.
     */
    private static final float[] STROKE = {10, 10, 40, 30, 70, 60}, IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Test
    public void eachHandwritingFormatDecodesToItsSizeAndSavesBackByteForByte() {
        byte[] a1 = element("A1", false, new int[] {Color.BLACK, 100, 50}, null, STROKE, STROKE);
        byte[] a4 = element("A4", true, new int[] {Color.RED, 100, 150}, IDENTITY, STROKE);
        byte[] a5 = element("A5", true, new int[] {Color.BLUE, 20, 40, 2}, IDENTITY, STROKE);
        byte[] a6 = element("A6", true, new int[] {Color.GREEN, 70, 40, 0, 3}, IDENTITY, STROKE, STROKE);
        // A1 and A4 scale to the height asked for (not at all for 0), A5 to baseSize (40) times its unit, A6 not.
        check(a1, 25f, ElementType.HANDWRITEWORD, 50, 25);
        // Asked for height 25, a1's 100x50 halves to 50x25; height 0 leaves it at 100x50.
        check(a1, 0f, ElementType.HANDWRITEWORD, 100, 50);
        check(a4, 300f, ElementType.HANDWRITEWORD_A4, 200, 300);
        check(a4, 0f, ElementType.HANDWRITEWORD_A4, 100, 150);
        // a5's 20x40 scales to a height of 40 times its unit 2, 80, and its width keeps the ratio:
        // 40x80.
        check(a5, 300f, ElementType.HANDWRITEWORD_A5, 40, 80);
        check(a6, 300f, ElementType.HANDWRITEWORD_A6, 70, 40);
    }

    @Test
    public void aTextWordKeepsItsTextAndAPictureCountsOnlyTheBytesItWrites() {
        // A text word is the code A0 followed directly by its text, with no length field.
        assertArrayEquals("A0note".getBytes(), decode(new TextWord("note").toBytes().array(), 0f).toBytes().array());
        // Code, length, then width, height, name length and name: 12 + 7 bytes.
        ByteBuffer picture = decode(picture("n/a.png"), 0f).toBytes();
        // getInt(2) reads the length after the two-byte code: 12 + 7 for the 7-byte name; capacity
        // is 2 + 4 + 19 = 25.
        assertEquals(19, picture.getInt(2));
        assertEquals(25, picture.capacity());
    }

    @Test
    public void picturesOutsideTheNotesFolderAreRefusedAndUnknownOrCutElementsThrow() {
        // An absolute path, a leading backslash, a drive prefix, and ".." steps by either slash
        // all throw IllegalArgumentException.
        for (String name : new String[] {"/sdcard/x.png", "\\x.png", "C:x.png", "n/../../x.png", "n\\..\\x.png"}) {
            assertThrows(name, IllegalArgumentException.class, () -> decode(picture(name), 0f));
        }
        // "a..b" is one name containing dots, not a parent step, so it is kept and resolved under
        // the data directory.
        ImageWord kept = (ImageWord) decode(picture("n/a..b"), 0f);
        assertEquals(new File(StorageDirs.getDataDir(), "n/a..b"), kept.imageFile);
        assertThrows(RuntimeException.class, () -> decode("ZZ".getBytes(), 0f));
        byte[] a6 = element("A6", true, new int[] {Color.GREEN, 70, 40, 0, 3}, IDENTITY, STROKE);
        // The whole a6 is 2 + 4 + 20 + 36 + 28 = 90 bytes; cutting it to 30 stops four bytes into
        // the matrix.
        assertThrows(RuntimeException.class, () -> decode(Arrays.copyOf(a6, 30), 0f));
    }

    private static void check(byte[] data, float height, ElementType type, int width, int wordHeight) {
        WordItem word = decode(data, height);
        assertEquals(type, word.getType());
        assertEquals(width, word.getWidth());
        assertEquals(wordHeight, word.getHeight());
        // SaveStrokesTask writes the whole backing array.
        assertArrayEquals(data, word.toBytes().array());
    }

    private static WordItem decode(byte[] data, float height) {
        return ElementFactory.decodeElement(data, Priority.FATEST, height);
    }

    /** The code, the length of the rest when counted, the ints, the matrix, then each stroke as its byte length and floats. */
    static byte[] element(String code, boolean counted, int[] ints, float[] matrix, float[]... strokes) {
        // 1024 bytes is room enough for these elements; flip leaves remaining equal to what was
        // written.
        ByteBuffer body = ByteBuffer.allocate(1024);
        for (int i : ints) {
            body.putInt(i);
        }
        for (float f : matrix == null ? new float[0] : matrix) {
            body.putFloat(f);
        }
        for (float[] stroke : strokes) {
            // Each stroke starts with its byte length, four per float: 24 for STROKE.
            body.putInt(stroke.length * 4);
            for (float f : stroke) {
                body.putFloat(f);
            }
        }
        body.flip();
        // Sized exactly to the code, the optional length and the body, so array() returns the
        // element with no trailing bytes; the code must be two single-byte characters.
        ByteBuffer out = ByteBuffer.allocate(2 + (counted ? 4 : 0) + body.remaining()).put(code.getBytes());
        if (counted) {
            out.putInt(body.remaining());
        }
        return out.put(body).array();
    }

    private static byte[] picture(String name) {
        byte[] path = name.getBytes();
        // "A7", the length 12 + n, then the width, height and name length as ints and the n name
        // bytes: 18 = 2 + 4 + 12 bytes before the name.
        return ByteBuffer.allocate(18 + path.length).put("A7".getBytes()).putInt(12 + path.length)
                .putInt(162).putInt(120).putInt(path.length).put(path).array();
    }
}
