// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager, what
// FragmentActivity.getSupportFragmentManager() and Fragment.getFragmentManager() give): holds the
// added fragments of one activity and moves them along with the activity's lifecycle.
package android.support.v4.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity activity;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private int state = Fragment.ACTIVITY_CREATED;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Finds an added fragment by tag. */
    public Fragment findFragmentByTag(String tag) {
        for (Fragment fragment : fragments) {
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    /** Finds the fragment added last into the container with this id. */
    public Fragment findFragmentById(int id) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).containerId == id) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /** Begins a transaction. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(Fragment fragment, int containerId, String tag) {
        if (fragment.added) {
            return;
        }
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragment.added = true;
        fragments.add(fragment);
        moveTo(fragment, state);
    }

    void remove(Fragment fragment) {
        if (!fragments.remove(fragment)) {
            return;
        }
        moveTo(fragment, Fragment.INITIALIZING);
        fragment.added = false;
        if (fragment.hasMenu) {
            activity.invalidateOptionsMenu();
        }
    }

    void replace(int containerId, Fragment fragment, String tag) {
        for (Fragment old : new ArrayList<>(fragments)) {
            if (old.containerId == containerId) {
                remove(old);
            }
        }
        add(fragment, containerId, tag);
    }

    private void moveTo(Fragment f, int target) {
        if (f.state < Fragment.CREATED && target >= Fragment.CREATED) {
            f.host = activity;
            f.manager = this;
            f.state = Fragment.CREATED;
            f.onAttach(activity);
            f.onCreate(null);
        }
        if (f.state < Fragment.ACTIVITY_CREATED && target >= Fragment.ACTIVITY_CREATED) {
            f.state = Fragment.ACTIVITY_CREATED;
            f.performCreateView();
            f.onActivityCreated(null);
        }
        if (f.state < Fragment.STARTED && target >= Fragment.STARTED) {
            f.state = Fragment.STARTED;
            f.performStart();
        }
        if (f.state < Fragment.RESUMED && target >= Fragment.RESUMED) {
            f.state = Fragment.RESUMED;
            f.onResume();
        }
        if (f.state > Fragment.STARTED && target <= Fragment.STARTED) {
            f.state = Fragment.STARTED;
            f.onPause();
        }
        if (f.state > Fragment.ACTIVITY_CREATED && target <= Fragment.ACTIVITY_CREATED) {
            f.state = Fragment.ACTIVITY_CREATED;
            f.performStop();
        }
        if (f.state > Fragment.CREATED && target <= Fragment.CREATED) {
            f.state = Fragment.CREATED;
            f.performDestroyView();
        }
        if (f.state > Fragment.INITIALIZING && target <= Fragment.INITIALIZING) {
            f.state = Fragment.INITIALIZING;
            f.onDestroy();
            f.host = null;
            f.manager = null;
        }
    }

    /** Moves every added fragment to the activity's new state. */
    void dispatch(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragments.contains(fragment)) {
                moveTo(fragment, newState);
            }
        }
        if (newState == Fragment.INITIALIZING) {
            for (Fragment fragment : fragments) {
                fragment.added = false;
            }
            fragments.clear();
        }
    }

    void dispatchSaveState() {
        for (Fragment fragment : new ArrayList<>(fragments)) {
            fragment.onSaveInstanceState(new Bundle());
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragment.hasMenu) {
                fragment.onCreateOptionsMenu(menu, inflater);
                show = true;
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragment.hasMenu && fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    void dispatchConfigurationChanged(Configuration newConfig) {
        for (Fragment fragment : new ArrayList<>(fragments)) {
            fragment.onConfigurationChanged(newConfig);
        }
    }
}
