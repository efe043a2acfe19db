/*
 * Lists the pen kinds: pencil, brush and dashed pencil.
 */
package com.quadavex.notebook.handwrite.pen;

public enum PenType {
    PENCIL,
    BRUSH,
    PENCIL_DASH;
}
