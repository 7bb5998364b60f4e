/*
 * Adds forwarding wrappers for E's natives b0 to b3. Its static methods synchronize on
 * NativeFacadeExt.class, a different lock from NativeFacade's static methods, and its instance
 * methods reuse the inherited E.
 */
package jp.co.welrirel.bsfw.jni;

/**
 * Extends {@link NativeFacade} with further synchronized entry points to {@link E}.
 */
public class NativeFacadeExt extends NativeFacade
{
    
    public static synchronized int setRange(String value, String newName, long pkg_data, long offset)
    {
        return E.b0(value, newName, pkg_data, offset);
    }

    public static synchronized int removeEntry(String pkg_data)
    {
        return E.b1(pkg_data);
    }

    /**
     * Forwards to the inherited E, so it shares that E's instance lock with computeHash and
     * exchangeWithProvider.
     */
    public synchronized int writeSegment(String in_item, String out_item, byte[] offset, long segment, long offset_slot)
    {
        return mE.b2(in_item, out_item, offset, segment, offset_slot);
    }

    public synchronized int updateSegment(byte[] segment_data, long offset2, byte[] slot_data)
    {
        return mE.b3(segment_data, offset2, slot_data);
    }
}
