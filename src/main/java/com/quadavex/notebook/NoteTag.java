package com.quadavex.notebook;

import android.support.v4.f.h;

/**
 * Each tag carries a pair of names, an English form first and a Chinese form second.
 */
public enum NoteTag {

    List_Label(h.a("note tag", "笔记标签"));

    public h<String, String> names;

    NoteTag(h<String, String> names) {
        this.names = names;
    }

}
