// Stand-in for Glide's DiskCacheStrategy (obfuscated name load.b.b_2): which results a request may
// cache.
package com.bumptech.glide.load.b;

public enum b_2 {
    NONE,
    RESULT
}
