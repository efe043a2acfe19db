/*
 * Base for elements adding Observable change notices and a no-op attach.
 */
package com.quadavex.notebook.handwrite.element;

import android.content.Context;

import java.util.Observable;

public abstract class BaseWord extends Observable implements WordItem {
    @Override
    public void attach(Context context) {

    }
}
