// Stand-in for the support library's LruCache under its public name; the same class as the
// obfuscated android.support.v4.f.f, so it can be passed where an f is expected.
package android.support.v4.util;

import android.support.v4.f.f;

public class LruCache<K, V> extends f<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
