// Stand-in for the support library's LruCache (obfuscated name f): the framework's
// android.util.LruCache under the obfuscated get a(k) and put a(k, v).
package android.support.v4.f;

import android.util.LruCache;

public class f<K, V> extends LruCache<K, V> {
    public f(int maxSize) {
        super(maxSize);
    }

    public final V a(K key) {
        return get(key);
    }

    public final V a(K key, V value) {
        return put(key, value);
    }
}
