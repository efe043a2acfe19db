/*
 * Holds a start line, an end line and a list of integer indices.
 */
package com.quadavex.notebook.handwrite.element;

import java.util.List;

public final class WordRange {
    public int lineStart;
    public int lineEnd;
    public List<Integer> indices;
}
