// Stand-in for the AndroidX ArrayMap, under the obfuscated name the files use; AndroidX is served
// only by Google's repository, not reachable here. It hands on to the platform's ArrayMap, which
// is final.
package a.d;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Set;

public class a_2<K, V> extends AbstractMap<K, V> {
    private final ArrayMap<K, V> map;

    public a_2(int capacity) {
        map = new ArrayMap<>(capacity);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
