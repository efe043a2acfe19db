// Stand-in for the support library's Fragment (android.support.v4.app.Fragment): a plain object
// whose lifecycle the FragmentManager of its FragmentActivity drives; the view it creates is put
// into its container.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    /** Arguments. */
    Bundle arguments;
    /** The view made by onCreateView. */
    View view;
    /** The host activity, while attached. */
    FragmentActivity host;
    /** The manager that holds this fragment, while attached. */
    FragmentManager manager;
    /** Has an options menu. */
    boolean hasMenu;

    int state = INITIALIZING;
    boolean added;
    int containerId;
    String tag;

    /** Attached to its activity. */
    public void onAttach(Context context) {
    }

    /** Created. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Creates the view. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** The view is made and the activity created. */
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    /** Started. */
    public void onStart() {
    }

    /** Resumed. */
    public void onResume() {
    }

    /** Paused. */
    public void onPause() {
    }

    /** Saves its state. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** The view is about to be taken down. */
    public void onDestroyView() {
    }

    /** Destroyed. */
    public void onDestroy() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public Context getContext() {
        return host;
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    /** Sets the arguments. */
    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /** The view made by onCreateView, while there is one. */
    public View getView() {
        return view;
    }

    /** Is added to an activity. */
    public final boolean isAdded() {
        return host != null && added;
    }

    public final FragmentManager getFragmentManager() {
        return manager;
    }

    /** Has an options menu or not; the activity builds its options menu again. */
    public void setHasOptionsMenu(boolean hasMenu) {
        this.hasMenu = hasMenu;
        if (isAdded()) {
            host.invalidateOptionsMenu();
        }
    }

    void performCreateView() {
        ViewGroup container = containerId != 0 ? (ViewGroup) host.findViewById(containerId) : null;
        view = onCreateView(host.getLayoutInflater(), container, null);
        if (view != null && container != null) {
            container.addView(view);
        }
    }

    void performStart() {
        onStart();
    }

    void performStop() {
    }

    void performDestroyView() {
        onDestroyView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
