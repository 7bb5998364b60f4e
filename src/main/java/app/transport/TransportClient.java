/*
 * Client-side entry point built from an Android Context that exposes registration, record and
 * entry queries, per-target settings, and queue counters. Every int-returning method gives 0,
 * every object or array query gives null, and the void methods addListener and flush do nothing.
 * The constructor keeps nothing from the Context, so instances share no state and calls may come
 * in any order.
 */
package app.transport;

import android.content.Context;

public class TransportClient {

    /**
     * The Context argument is neither stored nor used, so passing null here does not fail in the
     * shown body.
     */
    public TransportClient(Context context) {}

    /**
     * Returns 0 for any key and callback, with no check for null or duplicate keys.
     */
    public int register(String key, ResultCallback callback) {
        return 0;
    }

    /**
     * Returns null rather than an empty array, whatever the target, order or filter, so callers
     * iterating the result must guard against null.
     */
    public EventRecord[] getRecords(String target, SortOrder order, SecretFilter secret) {
        return null;
    }

    public Entry[] getEntries(String target, SortOrder order) {
        return null;
    }

    public Entry getHandle(String target) {
        return null;
    }

    public EventRecord getRecord(String target) {
        return null;
    }

    public int getFlagFor(String target, int flag) {
        return 0;
    }

    public int getStatusOf(String target) {
        return 0;
    }

    public int getLengthOf(String target) {
        return 0;
    }

    public int getOwnerOf(String target) {
        return 0;
    }

    public int getIndexFor(String target, int index) {
        return 0;
    }

    public int updateFlag(String key, boolean enabled) {
        return 0;
    }

    public int getCountFor(String target) {
        return 0;
    }

    public int unregister(String target) {
        return 0;
    }

    public int getLimit() {
        return 0;
    }

    /**
     * Ignores defaultVal and returns 0; for example, getSetting("limit", 5) yields 0, not 5.
     */
    public int getSetting(String key, int defaultVal) {
        return 0;
    }

    public void addListener(StatusListener listener) {}

    public int remove(String key) {
        return 0;
    }

    public int getState() {
        return 0;
    }

    public int getCapacity() {
        return 0;
    }

    public int getBuild() {
        return 0;
    }

    public int getQueueSize() {
        return 0;
    }

    public int getErrorCount() {
        return 0;
    }

    public int setPriority(String target, int priority) {
        return 0;
    }

    /**
     * Returns 0 for any array, empty or null included, so it cannot tell one input from another.
     */
    public int computeChecksum(byte[] data) {
        return 0;
    }

    public void flush() {}

    public int getPending() {
        return 0;
    }
}
