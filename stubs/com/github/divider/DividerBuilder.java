// Stand-in for a RecyclerView divider library's builder. The real library is unknown (its package
// and class names were obfuscated), so package and names here are descriptive: with(context) starts
// it, option() is a setting the app takes with no arguments (which one is unknown; the stand-in keeps
// its defaults), build() makes the divider decoration DividerDecoration.
package com.github.divider;

import android.content.Context;

public class DividerBuilder {
    private final Context context;

    private DividerBuilder(Context context) {
        this.context = context;
    }

    public static DividerBuilder with(Context context) {
        return new DividerBuilder(context);
    }

    public DividerBuilder option() {
        return this;
    }

    public DividerDecoration build() {
        return new DividerDecoration(context);
    }
}
