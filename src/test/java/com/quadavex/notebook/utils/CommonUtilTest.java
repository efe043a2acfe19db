package com.quadavex.notebook.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CommonUtilTest {

    @Test
    public void aNameTooShortForADateIsShownAsItIs() {
        assertEquals("note.bin", CommonUtil.formatTimestamp("note.bin"));
        assertNull(CommonUtil.formatTimestamp(null));
    }
}
