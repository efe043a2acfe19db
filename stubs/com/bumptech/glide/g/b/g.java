// Stand-in for Glide's SimpleTarget (obfuscated name g.b.g): receives the loaded resource, fitted
// into the given size.
package com.bumptech.glide.g.b;

import com.bumptech.glide.g.a.c;

public abstract class g {
    public final int width;
    public final int height;

    public g(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // onResourceReady(resource, animation)
    public abstract void a(Object resource, c glideAnimation);
}
