// Stand-in for Glide 3's InternalCacheDiskCacheFactory
// (com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory): the factory of a disk cache in
// the app's cache folder, handed to the GlideBuilder; there is no cache here, so it keeps nothing.
package com.bumptech.glide.load.engine.cache;

import android.content.Context;

public class InternalCacheDiskCacheFactory {
    public InternalCacheDiskCacheFactory(Context context) {
    }
}
