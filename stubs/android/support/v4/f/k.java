// Stand-in for the support library's SparseArray (obfuscated name k): the framework's
// android.util.SparseArray under the obfuscated get a(key) and put a(key, value).
package android.support.v4.f;

import android.util.SparseArray;

public class k<E> extends SparseArray<E> {
    public final E a(int key) {
        return get(key);
    }

    public final void a(int key, E value) {
        put(key, value);
    }
}
