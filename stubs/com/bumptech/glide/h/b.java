// Stand-in for Glide's StringSignature (obfuscated name h.b): the string key a request would be
// cached under (there is no cache here).
package com.bumptech.glide.h;

public class b {
    public b(String signature) {
    }
}
