// Stand-in for Glide's GlideBuilder (obfuscated name h_2): holds the disk cache factory it is given
// (AnotherWriter never builds it).
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.b.b.f;

public class h_2 {
    public f h;

    public h_2(Context context) {
    }
}
