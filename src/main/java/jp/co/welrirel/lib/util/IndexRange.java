/*
 * Stores two int bounds and returns them through several pairs of getters that differ only in
 * name.
 */
package jp.co.welrirel.lib.util;

/** A range of item indices from start to end, both included. */
public class IndexRange {

    private int start;
    private int end;

    public IndexRange() {
        this(0, 0);
    }

    public IndexRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Keeps the bounds exactly as given, with no ordering check, so set(5, 3) is stored unchanged.
     */
    public void set(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int first() {
        return start;
    }

    public int last() {
        return end;
    }

    public int getFirst() {
        return start;
    }

    public int getLast() {
        return end;
    }

    public int getMin() {
        return start;
    }

    public int getMax() {
        return end;
    }
    /** The number of indices in the range. */
    public int size() {
        // Example: start 3 and end 5 give 3, and the default 0, 0 gives 1, because both ends
        // count. An end below the start gives 0 or less, for instance 5, 3 gives -1.
        return end - start + 1;
    }
}
