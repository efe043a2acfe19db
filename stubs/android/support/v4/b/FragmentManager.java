// Stand-in for the support library's fragment manager (what l.e() and k.B give): holds the added
// fragments of one activity and moves them along with the activity's lifecycle.
package android.support.v4.b;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public class FragmentManager {
    private final l activity;
    private final ArrayList<k> fragments = new ArrayList<>();
    private int state = k.ACTIVITY_CREATED;

    FragmentManager(l activity) {
        this.activity = activity;
    }

    /** Finds an added fragment by tag. */
    public k a(String tag) {
        for (k fragment : fragments) {
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    /** Finds the fragment added last into the container with this id. */
    public k a(int id) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).containerId == id) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /** Begins a transaction. */
    public u a() {
        return new u(this);
    }

    void add(k fragment, int containerId, String tag) {
        if (fragment.added) {
            return;
        }
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragment.added = true;
        fragments.add(fragment);
        moveTo(fragment, state);
    }

    void remove(k fragment) {
        if (!fragments.remove(fragment)) {
            return;
        }
        moveTo(fragment, k.INITIALIZING);
        fragment.added = false;
        if (fragment.L) {
            activity.invalidateOptionsMenu();
        }
    }

    void replace(int containerId, k fragment, String tag) {
        for (k old : new ArrayList<>(fragments)) {
            if (old.containerId == containerId) {
                remove(old);
            }
        }
        add(fragment, containerId, tag);
    }

    private void moveTo(k f, int target) {
        if (f.state < k.CREATED && target >= k.CREATED) {
            f.C = activity;
            f.B = this;
            f.state = k.CREATED;
            f.a((android.content.Context) activity);
            f.a((Bundle) null);
        }
        if (f.state < k.ACTIVITY_CREATED && target >= k.ACTIVITY_CREATED) {
            f.state = k.ACTIVITY_CREATED;
            f.performCreateView();
            f.c((Bundle) null);
        }
        if (f.state < k.STARTED && target >= k.STARTED) {
            f.state = k.STARTED;
            f.performStart();
        }
        if (f.state < k.RESUMED && target >= k.RESUMED) {
            f.state = k.RESUMED;
            f.r();
        }
        if (f.state > k.STARTED && target <= k.STARTED) {
            f.state = k.STARTED;
            f.s();
        }
        if (f.state > k.ACTIVITY_CREATED && target <= k.ACTIVITY_CREATED) {
            f.state = k.ACTIVITY_CREATED;
            f.performStop();
        }
        if (f.state > k.CREATED && target <= k.CREATED) {
            f.state = k.CREATED;
            f.performDestroyView();
        }
        if (f.state > k.INITIALIZING && target <= k.INITIALIZING) {
            f.state = k.INITIALIZING;
            f.t();
            f.C = null;
            f.B = null;
        }
    }

    /** Moves every added fragment to the activity's new state. */
    void dispatch(int newState) {
        state = newState;
        for (k fragment : new ArrayList<>(fragments)) {
            if (fragments.contains(fragment)) {
                moveTo(fragment, newState);
            }
        }
        if (newState == k.INITIALIZING) {
            for (k fragment : fragments) {
                fragment.added = false;
            }
            fragments.clear();
        }
    }

    void dispatchSaveState() {
        for (k fragment : new ArrayList<>(fragments)) {
            fragment.d(new Bundle());
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (k fragment : new ArrayList<>(fragments)) {
            if (fragment.L) {
                fragment.a(menu, inflater);
                show = true;
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (k fragment : new ArrayList<>(fragments)) {
            if (fragment.L && fragment.a(item)) {
                return true;
            }
        }
        return false;
    }

    void dispatchConfigurationChanged(Configuration newConfig) {
        for (k fragment : new ArrayList<>(fragments)) {
            fragment.onConfigurationChanged(newConfig);
        }
    }
}
