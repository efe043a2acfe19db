// Stand-in for Glide's InternalCacheDiskCacheFactory (obfuscated name load.b.b.f): the factory of a
// disk cache in the app's cache folder, handed to the GlideBuilder; there is no cache here, so it
// keeps nothing.
package com.bumptech.glide.load.b.b;

import android.content.Context;

public class f {
    public f(Context context, byte unused) {
    }
}
