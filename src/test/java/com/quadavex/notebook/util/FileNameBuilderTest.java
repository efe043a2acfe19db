/*
 * Checks that FileNameBuilder.build joins a prefix (none when null), the local time as 14 digits
 * yyyyMMddHHmmss, and the extension. Stamps taken before and after the call bracket it, so a
 * second ticking over during the call still passes.
 */
package com.quadavex.notebook.util;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertTrue;

public class FileNameBuilderTest {

    @Test
    public void aNameIsThePrefixTheLocalTimeToTheSecondAndTheExtension() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String before = format.format(new Date());
        String note = FileNameBuilder.build(null, ".bin"), preview = FileNameBuilder.build("n.bin-", ".jpg");
        String after = format.format(new Date());
        // Math.min keeps substring from throwing on a name shorter than 14 characters, so the
        // assertion reports the name instead.
        String stamp = note.substring(0, Math.min(14, note.length()));
        assertTrue(note, note.equals(stamp + ".bin") && Arrays.asList(before, after).contains(stamp));
        assertTrue(preview, preview.matches("n\\.bin-\\d{14}\\.jpg"));
    }
}
