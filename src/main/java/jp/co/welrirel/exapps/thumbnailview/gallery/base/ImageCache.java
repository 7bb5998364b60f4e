/*
 * Caches values in two tiers: a strongly held, access-ordered map capped at maxSize, and weak
 * references to every value put. A value evicted from the strong map can still be returned by get
 * while other code holds it. Once it is collected, its weak entry is removed through the reference
 * queue on the next get or put. All public methods are synchronized.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.base;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache<K, V> {

    private final HashMap<K, V> strongCache;
    private final HashMap<K, WeakValue<K, V>> weakRefs = new HashMap<K, WeakValue<K, V>>();
    private ReferenceQueue<V> queue = new ReferenceQueue<V>();

    @SuppressWarnings("serial")
    public ImageCache(final int maxSize) {
        // Access order plus removeEldestEntry make this an LRU map: a put that takes it past
        // maxSize drops the least recently used entry.
        strongCache = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    private void expungeStale() {
        WeakValue<K, V> reference;
        while ((reference = (WeakValue<K, V>) queue.poll()) != null) {
            weakRefs.remove(reference.key);
        }
    }

    public synchronized void clear() {
        strongCache.clear();
        weakRefs.clear();
        // A fresh queue keeps references cleared after this point from removing keys put later.
        queue = new ReferenceQueue<V>();
    }

    public synchronized V get(final K key) {
        expungeStale();
        V result = strongCache.get(key);
        if (result != null) {
            return result;
        }

        WeakValue<K, V> value = weakRefs.get(key);
        if (value == null) {
            return null;
        }
        return value.get();
    }

    public synchronized V put(final K key, final V value) {
        expungeStale();
        strongCache.put(key, value);
        WeakValue<K, V> prev = weakRefs.put(key, new WeakValue<K, V>(key, value, queue));
        // Returns the previous value only if it has not yet been collected.
        return (prev == null) ? (V) null : prev.get();
    }

    private static class WeakValue<K, V> extends WeakReference<V> {
        K key;

        public WeakValue(final K key1, final V value1, final ReferenceQueue queue1) {
            super(value1, queue1);
            this.key = key1;
        }
    }
}
