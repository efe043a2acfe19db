// Stand-in for the support library's DrawerLayout: a FrameLayout whose child with a start/left
// layout_gravity is the drawer, hidden until opened and laid over the content when open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    // What the drawer toggle listens for.
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<DrawerListener>();
    private View drawer;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
            if (gravity != -1 && (gravity & Gravity.LEFT) == Gravity.LEFT) {
                drawer = child;
                drawer.setVisibility(View.GONE);
            }
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    // Closes the one drawer, whatever the gravity asked for.
    public void closeDrawer(int gravity) {
        if (isDrawerOpen(gravity)) {
            drawer.setVisibility(View.GONE);
            for (DrawerListener listener : listeners) {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    // The one drawer, whatever the gravity asked for.
    public boolean isDrawerOpen(int drawerGravity) {
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    // Opens the one drawer, whatever the gravity asked for.
    public void openDrawer(int gravity) {
        if (drawer != null && !isDrawerOpen(gravity)) {
            drawer.setVisibility(View.VISIBLE);
            drawer.bringToFront();
            for (DrawerListener listener : listeners) {
                listener.onDrawerOpened(drawer);
            }
        }
    }

    // A touch on the content beside the open drawer closes it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isDrawerOpen(Gravity.START)
                && (ev.getX() < drawer.getLeft() || ev.getX() >= drawer.getRight())) {
            closeDrawer(Gravity.START);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
