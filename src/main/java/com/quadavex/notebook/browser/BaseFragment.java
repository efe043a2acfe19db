/*
 * Keeps a fragment's view state inside its arguments bundle so it outlives view destruction, and
 * uses it to choose between restoring and loading fresh. On activity creation a nested bundle is
 * read from the arguments. If it is present, subclasses restore from it. Otherwise startLoad runs.
 * The fragment must have arguments set before it is attached.
 */
package com.quadavex.notebook.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Last captured view state; stays null until a bundle is read from the arguments or saved by
     * saveViewState.
     */
    Bundle savedViewState;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean restored = false;
        // The key must match the one saveViewState writes under, or saved state is never found.
        savedViewState = getArguments()
                .getBundle("internalSavedViewState8954201239547");
        if (savedViewState != null) {
            if (savedViewState != null) {
                onRestoreViewState(savedViewState);
            }
            restored = true;
        }
        // A recreated view with saved state skips startLoad and reuses what the fragment already
        // holds.
        if (!restored) {
            startLoad();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        saveViewState();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        saveViewState();
        super.onDestroyView();
    }

    protected void onRestoreViewState(Bundle state) {
    }

    protected void onSaveViewState(Bundle out) {
    }

    protected void startLoad() {
    }

    /**
     * A new bundle is captured only while a view exists; otherwise the last one is written back. A
     * later onSaveInstanceState after onDestroyView therefore keeps the earlier state.
     */
    private void saveViewState() {
        if (getView() != null) {
            Bundle viewState = new Bundle();
            onSaveViewState(viewState);
            savedViewState = viewState;
        }
        if (savedViewState != null)
            getArguments().putBundle(
                    "internalSavedViewState8954201239547",
                    savedViewState);
    }
}
