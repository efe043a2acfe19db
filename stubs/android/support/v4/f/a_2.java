// Stand-in for the support library's ArrayMap (obfuscated name a_2): a Map with access by index,
// backed by the framework's android.util.ArrayMap.
package android.support.v4.f;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Set;

public class a_2<K, V> extends AbstractMap<K, V> {
    private final ArrayMap<K, V> map = new ArrayMap<K, V>();

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    // keyAt
    public K b(int index) {
        return map.keyAt(index);
    }

    // valueAt
    public V c(int index) {
        return map.valueAt(index);
    }

    // removeAt
    public V d(int index) {
        return map.removeAt(index);
    }

    // setValueAt
    public V a(int index, V value) {
        return map.setValueAt(index, value);
    }
}
