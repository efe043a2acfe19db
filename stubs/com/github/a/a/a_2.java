// Stand-in for a RecyclerView divider library's builder (obfuscated name a_2): a(context) starts it,
// a() is a setting the app takes with no arguments (the stand-in keeps its defaults), b() builds the
// divider decoration b.
package com.github.a.a;

import android.content.Context;

public class a_2 {
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public a_2 a() {
        return this;
    }

    public b b() {
        return new b(context);
    }
}
