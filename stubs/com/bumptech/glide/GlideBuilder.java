// Stand-in for Glide 3's GlideBuilder (com.bumptech.glide.GlideBuilder): holds the disk cache factory
// it is given (AnotherWriter never builds it).
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

public class GlideBuilder {
    private InternalCacheDiskCacheFactory diskCacheFactory;

    public GlideBuilder(Context context) {
    }

    // The real method takes any DiskCache.Factory.
    public GlideBuilder setDiskCache(InternalCacheDiskCacheFactory diskCacheFactory) {
        this.diskCacheFactory = diskCacheFactory;
        return this;
    }
}
