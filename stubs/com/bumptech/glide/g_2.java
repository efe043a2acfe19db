// Stand-in for Glide's entry point (obfuscated name g_2, Glide.with): gives a request manager for a
// context.
package com.bumptech.glide;

import android.content.Context;

public class g_2 {
    public static j a(Context context) {
        return new j(context);
    }

    public static j b(Context context) {
        return new j(context);
    }
}
