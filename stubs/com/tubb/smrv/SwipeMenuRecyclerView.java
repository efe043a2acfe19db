// Stand-in for the SwipeMenuRecyclerView library: a RecyclerView whose rows slide their view with id
// smContentView sideways to uncover the row's menu (a sibling laid behind it, e.g. in a FrameLayout).
// setActionMode(true) closes any open menu and stops the sliding;
// notifyDataSetChanged and a new adapter close it too.
// Built on the real support RecyclerView, whose children are the rows.
package com.tubb.smrv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.quadavex.noqrqebook.R;

public class SwipeMenuRecyclerView extends RecyclerView {
    private final int touchSlop;
    private boolean actionMode;
    private View touchedContent;
    private View openContent;
    private boolean swiping;
    private float downX;
    private float downY;
    private float startTranslation;

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
        closeMenu();
    }

    private void closeMenu() {
        if (openContent != null) {
            openContent.setTranslationX(0);
            openContent = null;
        }
    }

    private final AdapterDataObserver closeOnChange = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            closeMenu();
        }
    };

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(closeOnChange);
        }
        closeMenu();
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(closeOnChange);
        }
    }

    // A row leaving the list (to be recycled for another item) takes its open menu with it.
    @Override
    public void onChildDetachedFromWindow(View child) {
        if (openContent != null && child.findViewById(R.id.smContentView) == openContent) {
            closeMenu();
        }
    }

    // The smContentView of the row under (x, y), in this view's coordinates.
    private View contentAt(float x, float y) {
        View row = findChildViewUnder(x, y);
        return row == null ? null : row.findViewById(R.id.smContentView);
    }

    // The widest of the row's other children that lie behind the content: the menu. A row with no
    // child behind its content does not slide.
    private float menuWidth(View content) {
        ViewGroup row = (ViewGroup) content.getParent();
        int width = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child != content && child.getTop() < content.getBottom() && child.getBottom() > content.getTop()
                    && child.getWidth() > width) {
                width = child.getWidth();
            }
        }
        return width;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                touchedContent = actionMode ? null : contentAt(ev.getX(), ev.getY());
                if (openContent != null && openContent != touchedContent) {
                    closeMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (touchedContent != null && !swiping && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(dy) && menuWidth(touchedContent) > 0) {
                    swiping = true;
                    startTranslation = touchedContent.getTranslationX();
                    downX = ev.getX();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        float menuWidth = menuWidth(touchedContent);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float translation = startTranslation + ev.getX() - downX;
                touchedContent.setTranslationX(Math.max(-menuWidth, Math.min(0, translation)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                if (touchedContent.getTranslationX() < -menuWidth / 2) {
                    touchedContent.setTranslationX(-menuWidth);
                    openContent = touchedContent;
                } else {
                    touchedContent.setTranslationX(0);
                    if (openContent == touchedContent) {
                        openContent = null;
                    }
                }
                break;
        }
        return true;
    }
}
