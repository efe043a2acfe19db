// Stand-in for the support library's fragment transaction (obfuscated name u): collects adds and
// replaces and runs them on the fragment manager when committed with a().
package android.support.v4.b;

import java.util.ArrayList;

public class u {
    private final FragmentManager manager;
    private final ArrayList<Runnable> ops = new ArrayList<>();

    u(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds a fragment with no container, found later by tag. */
    public u a(final k fragment, final String tag) {
        ops.add(new Runnable() {
            public void run() {
                manager.add(fragment, 0, tag);
            }
        });
        return this;
    }

    /** Adds a fragment whose view goes into the container with this id. */
    public u a(final int containerId, final k fragment, final String tag) {
        ops.add(new Runnable() {
            public void run() {
                manager.add(fragment, containerId, tag);
            }
        });
        return this;
    }

    /** Replaces the fragments in the container with this id by the given one. */
    public u b(final int containerId, final k fragment) {
        ops.add(new Runnable() {
            public void run() {
                manager.replace(containerId, fragment, null);
            }
        });
        return this;
    }

    /** Commits: runs the collected operations now. */
    public void a() {
        for (Runnable op : ops) {
            op.run();
        }
        ops.clear();
    }
}
