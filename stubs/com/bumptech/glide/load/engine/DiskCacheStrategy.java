// Stand-in for Glide 3's DiskCacheStrategy (com.bumptech.glide.load.engine.DiskCacheStrategy): which
// results a request may cache.
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    NONE,
    RESULT
}
