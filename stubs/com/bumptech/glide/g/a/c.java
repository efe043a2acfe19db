// Stand-in for Glide's GlideAnimation (obfuscated name g.a.c): the animation a target may run on a
// new resource (none here: targets get null).
package com.bumptech.glide.g.a;

public interface c {
}
