// Stand-in for Glide's InternalCacheDiskCacheFactory (obfuscated name load.b.b.f): a disk cache in
// the app's cache folder.
package com.bumptech.glide.load.b.b;

import android.content.Context;

import java.io.File;

public class f {
    final File dir;

    public f(Context context, byte unused) {
        dir = new File(context.getCacheDir(), "image_manager_disk_cache");
    }
}
