/*
 * Declares native entry points from the BVA_gp library and keeps a long heap value and an int
 * error value behind getters and setters. The library is loaded once when the class is
 * initialized, so a missing library fails there rather than at a native call.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

/**
 * BVA-NDK C Wrapper
 */
public class BvaNative {

	private long mHeap = 0;
	private int mError = 0;
	
	static {
		System.loadLibrary("BVA_gp");
	}

	
	public int getError() {
		return mError;
	}
	
	public long getHeap() {
		return mHeap;
	}
	
	public void setError(int error) {
		mError = error;
	}
	
	/**
	 * Returns the value it stored, so the call can be used inside an expression.
	 */
	public long setHeap(long heap) {
		mHeap = heap;
		return heap;
	}
	
	public static native int b();
	
	
	/**
	 * The body is empty; calling it only triggers the static library load when the class is first
	 * used.
	 */
	public static void init() {
    }

	public static native String[] j(String itemName) ;
	
	public static native int l(Context context, ContentResolver resolver, ApplicationInfo info);
	
	public static native int k(ContentResolver resolver, ApplicationInfo info);
	
	public static native byte[] q(String itemName, ContextWrapper context);
	
	public static native int p(String itemName, byte[] data, ContextWrapper context) ;
	
	public static native byte[] o(int chunkId, byte[] key, byte[] start, byte[] end, ContextWrapper context);
	
	public static native int m(String itemName, int itemIndex);

    
    native String[] e(String itemName);
    
    native int h(String itemName, int itemIndex, int blockSize, byte[] block);
    
    native int f(String itemName);
    
    native long c(String itemName, int itemIndex);

    native String i();
    
    native long n(String itemName, int itemIndex, ContextWrapper context);
    
    native int d();
    
    native int g(String itemName, byte[] data);
}
