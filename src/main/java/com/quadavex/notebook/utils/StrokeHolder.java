/*
 * Shares one list of word items across the app and notifies observers whenever that list is
 * replaced or emptied.
 */
package com.quadavex.notebook.utils;

import com.quadavex.notebook.handwrite.element.WordItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public final class StrokeHolder extends Observable {

    public List<WordItem> strokes = new ArrayList<WordItem>();
    private static StrokeHolder mInstance;

    /**
     * Created lazily on the first call.
     */
    public static StrokeHolder getInstance() {
        if (mInstance == null) {
            mInstance = new StrokeHolder();
        }
        return mInstance;
    }

    public final void setStrokes(List<WordItem> newStrokes) {
        strokes.clear();
        // Copies the elements into the existing list, so outside references to strokes stay valid.
        strokes.addAll(newStrokes);
        // Observable only notifies observers while the changed flag is set, so this must come
        // before notifyObservers.
        setChanged();
        notifyObservers();
    }

    public final void clear() {
        strokes.clear();
        setChanged();
        notifyObservers();
    }

}
