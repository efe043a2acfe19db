// Stand-in for the support library's ActionBarDrawerToggle (obfuscated name b): puts a drawer
// indicator on the toolbar's navigation button, opens/closes the drawer from it and follows the
// drawer's state.
package android.support.v7.a;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {
    /** Sets the indicator on the toolbar. */
    public final ToolbarDelegate a;
    public final DrawerLayout b;
    /** The indicator; its progress is 0 closed, 1 open. */
    public final DrawerArrowDrawable c_3;
    /** The indicator is shown. */
    public boolean d = true;
    /** Description of the button while the drawer is closed (opens it). */
    public int e;
    /** Description of the button while the drawer is open (closes it). */
    public int f;
    /** The warning about a hidden navigation icon was logged. */
    public boolean h;

    public b(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        a = new ToolbarDelegate(toolbar);
        b = drawerLayout;
        c_3 = new DrawerArrowDrawable(toolbar.getContext());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (b.b()) {
                    b.a();
                } else {
                    b.openDrawer();
                }
            }
        });
    }

    public void onDrawerOpened(View drawerView) {
        c_3.a(1.0F);
        if (d) {
            a.a(c_3, f);
        }
    }

    public void onDrawerClosed(View drawerView) {
        c_3.a(0.0F);
        if (d) {
            a.a(c_3, e);
        }
    }

    public static class ToolbarDelegate {
        private final Toolbar toolbar;

        ToolbarDelegate(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        /** The navigation icon can show: always, on a toolbar. */
        public boolean c() {
            return true;
        }

        /** Sets the navigation icon and its description. */
        public void a(Drawable indicator, int descriptionRes) {
            toolbar.setNavigationIcon(indicator);
            toolbar.setNavigationContentDescription(descriptionRes);
        }
    }
}
