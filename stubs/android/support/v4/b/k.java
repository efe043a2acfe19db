// Stand-in for the support library's Fragment (obfuscated name k): a plain object whose lifecycle
// the FragmentManager of its activity (l) drives; the view it creates is put into its container.
package android.support.v4.b;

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

public class k {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    /** Arguments. */
    public Bundle r;
    /** The view made by a(LayoutInflater, ViewGroup). */
    public View S;
    /** The host activity, while attached. */
    public l C;
    /** The manager that holds this fragment, while attached. */
    public FragmentManager B;
    /** Has an options menu. */
    public boolean L;

    int state = INITIALIZING;
    boolean added;
    int containerId;
    String tag;

    /** Attached to its activity. */
    public void a(Context context) {
    }

    /** Created. */
    public void a(Bundle savedInstanceState) {
    }

    /** Creates the view. */
    public View a(LayoutInflater inflater, ViewGroup container) {
        return onCreateView(inflater, container);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** The view is made and the activity created. */
    public void c(Bundle savedInstanceState) {
    }

    /** Started. */
    public void d() {
    }

    /** Resumed. */
    public void r() {
    }

    /** Paused. */
    public void s() {
    }

    /** Saves its state. */
    public void d(Bundle outState) {
    }

    /** The view is about to be taken down. */
    public void e() {
    }

    /** Destroyed. */
    public void t() {
    }

    public void a(Menu menu, MenuInflater inflater) {
        onCreateOptionsMenu(menu, inflater);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean a(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public Context f() {
        return C;
    }

    public l g() {
        return C;
    }

    public Resources h() {
        return C.getResources();
    }

    public String a(int resId) {
        return C.getString(resId);
    }

    /** Sets the arguments. */
    public void e(Bundle args) {
        r = args;
    }

    /** Is added to an activity. */
    public boolean j() {
        return C != null && added;
    }

    public FragmentManager i() {
        return B;
    }

    /** The options menu changed: the activity builds it again. */
    public void l() {
        if (j()) {
            C.invalidateOptionsMenu();
        }
    }

    void performCreateView() {
        ViewGroup container = containerId != 0 ? (ViewGroup) C.findViewById(containerId) : null;
        S = a(C.getLayoutInflater(), container);
        if (S != null && container != null) {
            container.addView(S);
        }
    }

    void performStart() {
        d();
    }

    void performStop() {
    }

    void performDestroyView() {
        e();
        if (S != null && S.getParent() instanceof ViewGroup) {
            ((ViewGroup) S.getParent()).removeView(S);
        }
        S = null;
    }
}
