// Stand-in for Glide 3's GlideAnimation (com.bumptech.glide.request.animation.GlideAnimation): the
// animation a target may run on a new resource (none here: targets get null).
package com.bumptech.glide.request.animation;

public interface GlideAnimation<R> {
}
