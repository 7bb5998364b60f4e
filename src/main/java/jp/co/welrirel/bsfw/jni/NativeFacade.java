/*
 * Wraps natives of E in descriptively named methods, each of which forwards its arguments and
 * returns the native's int unchanged. Static wrappers synchronize on NativeFacade.class and then
 * enter E's own class lock, so they are serialized at both levels. Instance wrappers lock the
 * facade and then its E. Each facade creates its own E in the constructor, so instance calls on
 * different facades never share a lock.
 */
package jp.co.welrirel.bsfw.jni;

import android.content.ContentResolver;

/**
 * Synchronized entry points to the natives of {@link E}.
 */
public class NativeFacade
{
    /**
     * Instance used for the non-static natives.
     */
    protected E mE;
    
    /**
     * Constructor.
     */
    public NativeFacade()
    {
        // Created eagerly so the instance wrappers never call a native on null; subclasses reach
        // it through this protected field.
        this.mE = new E();
    }
    
    /**
     * No argument checking happens on the Java side; whatever is passed goes straight to the
     * native.
     */
    public static synchronized int writeBytesToPath(String dummyData, String identifier, byte[] key)
    {
        return E.a0(dummyData, identifier, key);
    }

    public static synchronized int readBytesFromPath(String identifier, String key, byte[] buffer)
    {
        return E.a1(identifier, key, buffer);
    }

    public static synchronized int verifyBytes(String identifier, String key, byte[] dummyData)
    {
        return E.a2(identifier, key, dummyData);
    }
    
    public static synchronized int copyFile(String key, String value)
    {
        return E.a3(key, value);
    }

    public static synchronized int renameFile(String item, String oldName)
    {
        return E.a4(item, oldName);
    }

    public static synchronized int deleteFile(String dummyItem, String oldName)
    {
        return E.a5(dummyItem, oldName);
    }

    public static synchronized int encryptWithKey(String key, String value, String newName)
    {
        return E.a6(key, value, newName);
    }

    public static synchronized int decryptWithKey(String dummyValue, String newName, String dummyName)
    {
        return E.a7(dummyValue, newName, dummyName);
    }
    
    /**
     * Locks this facade object, which is the same monitor that a NativeFacadeExt's instance
     * wrappers use, so all instance calls on one object are serialized.
     */
    public synchronized int computeHash(byte[] pkg_data, byte[] sign_data)
    {
        return mE.a10(pkg_data, sign_data);
    }

    public synchronized int exchangeWithProvider(ContentResolver resolver, String query_uri, byte[] resp_data, byte[] req_data, byte[] query_param)
    {
        return mE.a9(resolver, query_uri, resp_data, req_data, query_param);
    }
}
