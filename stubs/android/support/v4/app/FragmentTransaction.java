// Stand-in for the support library's FragmentTransaction (android.support.v4.app.FragmentTransaction):
// collects adds and replaces and runs them on the fragment manager when committed.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds a fragment with no container, found later by tag. */
    public FragmentTransaction add(final Fragment fragment, final String tag) {
        ops.add(new Runnable() {
            public void run() {
                manager.add(fragment, 0, tag);
            }
        });
        return this;
    }

    /** Adds a fragment whose view goes into the container with this id. */
    public FragmentTransaction add(final int containerId, final Fragment fragment, final String tag) {
        ops.add(new Runnable() {
            public void run() {
                manager.add(fragment, containerId, tag);
            }
        });
        return this;
    }

    /** Replaces the fragments in the container with this id by the given one. */
    public FragmentTransaction replace(final int containerId, final Fragment fragment) {
        ops.add(new Runnable() {
            public void run() {
                manager.replace(containerId, fragment, null);
            }
        });
        return this;
    }

    /** Commits: runs the collected operations now. */
    public void commit() {
        for (Runnable op : ops) {
            op.run();
        }
        ops.clear();
    }
}
