/*
 * Enum whose single constant carries a pair of display names, English first and Chinese second.
 */
package com.quadavex.notebook;

import android.support.v4.util.Pair;

public enum NoteTag {

    List_Label(Pair.create("note tag", "笔记标签"));

    public Pair<String, String> names;

    NoteTag(Pair<String, String> names) {
        this.names = names;
    }

}
