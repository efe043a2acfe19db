// Stand-in for the support library's AppCompatDelegate (what AppCompatActivity.getDelegate() gives):
// starts an action mode through the framework Activity.startActionMode.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** Starts an action mode; its events go to the callback. */
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode[] wrapper = new ActionMode[1];
        android.view.ActionMode mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper[0] = new ActionMode(mode);
                return callback.onCreateActionMode(wrapper[0], menu);
            }

            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(wrapper[0], menu);
            }

            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrapper[0], item);
            }

            public void onDestroyActionMode(android.view.ActionMode mode) {
                callback.onDestroyActionMode(wrapper[0]);
            }
        });
        return mode != null ? wrapper[0] : null;
    }
}
