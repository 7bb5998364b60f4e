/*
 * Static pass-throughs to the unsynchronized natives E.d0 and E.d1, returning their int results
 * unchanged.
 */
package jp.co.welrirel.bsfw.jni;

public class NativeCalls
{
    
    public static int runCommand(String value)
    {
        return E.d0(value);
    }
    
    public static int runCommandWithArgs(String value, String arg_1, String arg_2)
    {
        return E.d1(value, arg_1, arg_2);
    }
    
}
