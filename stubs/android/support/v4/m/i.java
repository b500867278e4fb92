// Stand-in for the support library's LruCache (obfuscated i): hands on to android.util.LruCache.
package android.support.v4.m;

import android.util.LruCache;

public class i<K, V> extends LruCache<K, V> {
    public i(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(K key, V value) {
        return b(key, value);
    }

    /** sizeOf, for subclasses to override: each entry counts 1 by default. */
    protected int b(K key, V value) {
        return 1;
    }

    /** get */
    public final V a(K key) {
        return get(key);
    }

    /** put */
    public final V a(K key, V value) {
        return put(key, value);
    }

    /** remove */
    public final V b(K key) {
        return remove(key);
    }

    /** evictAll */
    public final void a() {
        evictAll();
    }
}
