// Stand-in for the support library's ActionBarDrawerToggle: puts a drawer indicator on the toolbar's
// navigation button, opens/closes the drawer from it and follows the drawer's state.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    /** Sets the indicator on the toolbar. */
    private final ToolbarDelegate activityImpl;
    private final DrawerLayout drawerLayout;
    /** The indicator; its progress is 0 closed, 1 open. */
    private final DrawerArrowDrawable slider;
    /** The indicator is shown. */
    private boolean drawerIndicatorEnabled = true;
    /** Description of the button while the drawer is closed (opens it). */
    private final int openDrawerContentDescRes;
    /** Description of the button while the drawer is open (closes it). */
    private final int closeDrawerContentDescRes;
    /** The warning about a hidden navigation icon was logged. */
    private boolean warnedForDisplayHomeAsUp;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        activityImpl = new ToolbarDelegate(toolbar);
        this.drawerLayout = drawerLayout;
        slider = new DrawerArrowDrawable(toolbar.getContext());
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    /** Sets the indicator's progress and description from the drawer's state. */
    public void syncState() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            slider.setProgress(1.0F);
        } else {
            slider.setProgress(0.0F);
        }
        if (drawerIndicatorEnabled) {
            int descriptionRes = drawerLayout.isDrawerOpen(Gravity.START)
                    ? closeDrawerContentDescRes : openDrawerContentDescRes;
            if (!warnedForDisplayHomeAsUp && !activityImpl.isNavigationVisible()) {
                Log.w("ActionBarDrawerToggle",
                        "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                warnedForDisplayHomeAsUp = true;
            }
            activityImpl.setActionBarUpIndicator(slider, descriptionRes);
        }
    }

    public void onDrawerOpened(View drawerView) {
        slider.setProgress(1.0F);
        if (drawerIndicatorEnabled) {
            activityImpl.setActionBarUpIndicator(slider, closeDrawerContentDescRes);
        }
    }

    public void onDrawerClosed(View drawerView) {
        slider.setProgress(0.0F);
        if (drawerIndicatorEnabled) {
            activityImpl.setActionBarUpIndicator(slider, openDrawerContentDescRes);
        }
    }

    private static class ToolbarDelegate {
        private final Toolbar toolbar;

        ToolbarDelegate(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        /** The navigation icon can show: always, on a toolbar. */
        boolean isNavigationVisible() {
            return true;
        }

        /** Sets the navigation icon and its description. */
        void setActionBarUpIndicator(Drawable indicator, int descriptionRes) {
            toolbar.setNavigationIcon(indicator);
            toolbar.setNavigationContentDescription(descriptionRes);
        }
    }
}
