/*
 * Three int flag constants, all declared as 0, which makes them equal to one another.
 */
package app.transport;

public class StatusFlags {
    public static final int FLAG_FIRST = 0;
    public static final int FLAG_SECOND = 0;
    public static final int FLAG_THIRD = 0;
}
