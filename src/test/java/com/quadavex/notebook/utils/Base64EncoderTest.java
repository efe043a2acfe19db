/*
 * Compares Base64Encoder.encode with java.util.Base64 for random inputs of 0 to 50 bytes from a
 * fixed seed, once spaces are removed.
 */
package com.quadavex.notebook.utils;

import org.junit.Test;

import java.util.Base64;
import java.util.Random;

import static org.junit.Assert.assertEquals;

public class Base64EncoderTest {

    @Test
    public void encodesAsStandardBase64WithPaddingAndASpaceAfterEvery60Characters() {
        Random random = new Random(7);
        for (int size = 0; size <= 50; size++) {
            byte[] data = new byte[size];
            random.nextBytes(data);
            String encoded = Base64Encoder.encode(data);
            assertEquals(Base64.getEncoder().encodeToString(data), encoded.replace(" ", ""));
            // Size 44 also encodes to 60 characters, the last being padding, yet it must have no
            // space. From 45 bytes on, a space follows the 60th character, even when nothing comes
            // after it.
            assertEquals(size >= 45 ? 60 : -1, encoded.indexOf(' '));
        }
    }
}
