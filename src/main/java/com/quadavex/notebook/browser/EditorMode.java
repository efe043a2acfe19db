package com.quadavex.notebook.browser;

/**
 * Editor modes: ACTIVE shows the handwriting panel, INACTIVE the scrawl panel; NONE (0) is neither.
 */
public final class EditorMode {
    /**
     * Callers compare these as plain ints, so the three values must stay distinct.
     */
    public static final int NONE = 0;
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 2;

    private EditorMode() {
    }
}
