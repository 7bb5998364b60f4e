package jp.co.welrirel.exapps.deskapp.engine.common;

import java.util.ArrayList;

/**
 * A simple ring buffer class to hold the latest data elements.
 *
 * @param <T>
 *            base class of the elements
 */
public class RingBuffer<T> {
    private ArrayList<T> items = new ArrayList<T>();
    private int capacity;
    private int position = -1;

    /**
     * Size of the synchronized ring buffer.
     *
     * @param capacity
     *            number of elements the buffer holds
     */
    public RingBuffer(final int capacity) {
        this.capacity = capacity;
    }

    /**
     * put the given element into the ring buffer.
     *
     * @param item
     *            element to be put
     */
    public synchronized void put(final T item) {
        if (item == null) {
            return;
        }
        // Advances cyclically: with capacity 3, position goes 0, 1, 2, 0 and so on. A capacity of
        // zero throws ArithmeticException.
        position = ++position % this.capacity;
        // The list grows until it reaches capacity; after that, slots are overwritten.
        if (position >= this.items.size()) {
            this.items.add(item);
        } else {
            this.items.set(position, item);
        }
    }

    /**
     * obtain an element from the ring buffer.
     *
     * @return element that has been obtained
     */
    public synchronized T take() {
        T item = null;
        // Returns the newest element first (LIFO) and steps back one slot. A slot already emptied
        // by an earlier take returns null.
        if (position != -1 && position < this.items.size()) {
            item = this.items.get(position);
            this.items.set(position, null);
            // Adding capacity keeps the index non-negative: 0 wraps to capacity-1.
            position = (--position + capacity) % capacity;
        }
        return item;
    }
}
