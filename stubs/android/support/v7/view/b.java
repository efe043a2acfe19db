// Stand-in for the support library's ActionMode (obfuscated name b, callback b.a_2): wraps the
// framework ActionMode that the activity started.
package android.support.v7.view;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class b {
    private final ActionMode mode;

    public b(ActionMode mode) {
        this.mode = mode;
    }

    public MenuInflater a() {
        return mode.getMenuInflater();
    }

    /** Finishes the mode. */
    public void c() {
        mode.finish();
    }

    /** Sets the title. */
    public void a(int resId) {
        mode.setTitle(resId);
    }

    public interface a_2 {
        /** The mode is created: fill the menu. */
        boolean a(b mode, Menu menu);

        /** The mode is about to show. */
        boolean b(b mode, Menu menu);

        boolean a(b mode, MenuItem item);

        /** The mode ended. */
        void a(b mode);
    }
}
