/*
 * Holds two ints through IndexRange and adds only its two constructors, with no behavior of its
 * own.
 */
package jp.co.welrirel.lib.util;

/**
 * A pair of ints kept as an IndexRange: a start and an end, or a width and a height.
 */
public class Point2 extends IndexRange {
    public Point2() {
    }

    public Point2(int start, int end) {
        super(start, end);
    }
}
