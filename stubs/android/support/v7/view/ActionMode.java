// Stand-in for the support library's ActionMode (with its Callback): wraps the framework ActionMode
// that the activity started.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionMode {
    private final android.view.ActionMode mode;

    public ActionMode(android.view.ActionMode mode) {
        this.mode = mode;
    }

    public MenuInflater getMenuInflater() {
        return mode.getMenuInflater();
    }

    /** Finishes the mode. */
    public void finish() {
        mode.finish();
    }

    /** Sets the title. */
    public void setTitle(int resId) {
        mode.setTitle(resId);
    }

    public interface Callback {
        /** The mode is created: fill the menu. */
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        /** The mode is about to show. */
        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        /** The mode ended. */
        void onDestroyActionMode(ActionMode mode);
    }
}
