// Stand-in for the support library's AppCompatActivity (obfuscated name f): a FragmentActivity
// whose toolbar becomes the framework action bar.
package android.support.v7.a;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class f extends FragmentActivity {
    private AppCompatDelegate delegate;

    /** Sets the toolbar as the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action-mode starter. */
    public AppCompatDelegate f() {
        if (delegate == null) {
            delegate = new AppCompatDelegate(this);
        }
        return delegate;
    }
}
