// Stand-in for Glide 3's SimpleTarget (com.bumptech.glide.request.target.SimpleTarget): receives the
// loaded resource, fitted into the given size.
package com.bumptech.glide.request.target;

import com.bumptech.glide.request.animation.GlideAnimation;

public abstract class SimpleTarget<Z> {
    public final int width;
    public final int height;

    public SimpleTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation);
}
