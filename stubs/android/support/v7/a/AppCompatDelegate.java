// Stand-in for the support library's AppCompatDelegate (what f.f() gives): starts an action mode
// through the framework Activity.startActionMode.
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.view.b;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /** Starts an action mode; its events go to the callback. */
    public b a(final b.a_2 callback) {
        final b[] wrapper = new b[1];
        ActionMode mode = activity.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                wrapper[0] = new b(mode);
                return callback.a(wrapper[0], menu);
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.b(wrapper[0], menu);
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.a(wrapper[0], item);
            }

            public void onDestroyActionMode(ActionMode mode) {
                callback.a(wrapper[0]);
            }
        });
        return mode != null ? wrapper[0] : null;
    }
}
