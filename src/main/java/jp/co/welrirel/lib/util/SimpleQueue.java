/*
 * Wraps a LinkedList as a FIFO queue: add appends at the tail and poll takes from the head,
 * returning null instead of throwing when the queue is empty.
 */
package jp.co.welrirel.lib.util;

import java.util.LinkedList;

/**
 * First-in first-out queue. It holds no lock of its own: callers synchronize on the queue and
 * use its wait and notify.
 */
public class SimpleQueue<T> {
    private final LinkedList<T> items = new LinkedList<T>();

    public void add(T item) {
        items.addLast(item);
    }

    /** Removes and returns the oldest item, or null when the queue is empty. */
    public T poll() {
        return items.pollFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
