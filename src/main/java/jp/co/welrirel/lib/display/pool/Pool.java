/*
 * Caches items by key in a LinkedHashMap kept in access order, so every get or put moves that item
 * to the newest end. Only put trims: it sums every weight, then walks from the oldest item,
 * recycling items that are neither pinned nor loading until the total is at or under capacity. All
 * public methods lock on the pool, and trim runs only inside put's lock.
 */
package jp.co.welrirel.lib.display.pool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps items by key in least-recently-used order and recycles the oldest ones that are neither
 * pinned nor loading once their total weight passes the capacity.
 */
public class Pool<T extends Pool.PoolItem> {

    /** An item a pool can hold: a texture, for example. */
    public interface PoolItem {
        String getKey();

        int getWeight();

        void setWeight(int weight);

        void recycle();

        boolean isPinned();

        void setPinned(boolean pin);

        boolean isLoading();
    }

    /**
     * The true access-order flag makes iteration run from least to most recently used, which is
     * the order trim evicts in.
     */
    private final LinkedHashMap<String, T> items = new LinkedHashMap<String, T>(16, 0.75f, true);
    private final int capacity;

    public Pool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized T get(String key) {
        return items.get(key);
    }

    /** Adds the item (or marks it as just used) and trims the pool. */
    public synchronized void put(T item) {
        items.put(item.getKey(), item);
        trim();
    }

    public synchronized void remove(T item) {
        items.remove(item.getKey());
    }

    public synchronized int getTotalWeight() {
        int total = 0;
        for (T item : items.values()) {
            total += item.getWeight();
        }
        return total;
    }

    private void trim() {
        int total = getTotalWeight();
        Iterator<T> it = items.values().iterator();
        // Stops once the total fits or the items run out, so pinned or loading items can leave it
        // above capacity. Example: capacity 10 with free weights 4, 4, 4 drops only the oldest,
        // leaving 8. The item just put is newest, so it goes only if all older items are gone or
        // held.
        while (total > capacity && it.hasNext()) {
            T item = it.next();
            if (!item.isPinned() && !item.isLoading()) {
                it.remove();
                total -= item.getWeight();
                item.recycle();
            }
        }
    }

    /** Recycles and drops every item. */
    public synchronized void clear() {
        // Copies the items before clearing so that every recycle runs after the map is already
        // empty.
        ArrayList<T> all = new ArrayList<T>(items.values());
        items.clear();
        for (T item : all) {
            item.recycle();
        }
    }
}
