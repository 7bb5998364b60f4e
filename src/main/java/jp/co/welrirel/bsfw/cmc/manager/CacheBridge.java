/*
 * Gives the rest of the package a Java entry point to the BvaNative class and collects the numeric
 * codes used with it. Static methods pass their arguments unchanged to static BvaNative methods.
 * Instance methods pass theirs to the single BvaNative object each bridge creates in its
 * constructor, so all instance calls on one bridge share that object's state. Most instance
 * methods are synchronized on the bridge, so two threads using one bridge run those calls one at a
 * time.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

public class CacheBridge {
	// error code
	public static final int RESULT_OK               =   0;
	public static final int CODE_5          =   5;
	public static final int CODE_6          =   6;
	public static final int CODE_7          =   7;
	public static final int CODE_8          =   8;
	public static final int CODE_9          =   9;
	public static final int CODE_10         =  10;
	public static final int CODE_11         =  11;
	public static final int CODE_12         =  12;
	public static final int CODE_13         =  13;
	/**
	 * Failure codes are negative. RESULT_NO_MEMORY is the value CacheManager stores with setError
	 * when allocating a read buffer throws OutOfMemoryError.
	 */
	public static final int RESULT_FAILED           =  -1;
	public static final int RESULT_NOT_OPEN         =  -2;
	public static final int RESULT_BAD_PARAM        =  -3;
	public static final int RESULT_NOT_FOUND        =  -4;
	public static final int RESULT_IO_ERROR         =  -5;
	public static final int RESULT_BAD_STATE        =  -6;
	public static final int RESULT_NO_MEMORY        = -17;
	public static final int RESULT_CODE_18  = -18;
	public static final int RESULT_CODE_19  = -19;
	public static final int RESULT_CODE_20  = -20;
	public static final int RESULT_CODE_21  = -21;
	public static final int RESULT_CODE_22  = -22;
	public static final int RESULT_CODE_23  = -23;
	public static final int RESULT_CODE_24  = -24;
	public static final int RESULT_CODE_25  = -25;
	public static final int RESULT_UNSUPPORTED      = -127;

	// BVA状態コード
	public static final int STATE_IDLE              =   0;
	public static final int STATE_BUSY              =  -1;
	public static final int STATE_UNKNOWN           = -99;

	// モードの定義
	public static final int MODE_NONE       = 0;
	/**
	 * CacheManager.lockEntryWith returns -1 for any mode of zero or below, so it refuses
	 * MODE_NONE. lockEntry passes the mode on unchecked.
	 */
	public static final int MODE_READ       = 1;
	public static final int MODE_WRITE      = 2;
	public static final int MODE_APPEND     = 3;
	public static final int MODE_CREATE     = 4;

	/**
	 * Created once per bridge and never replaced; every instance method below works through it.
	 */
	private BvaNative nativeCache;

	// Constructor
	public CacheBridge() {
		nativeCache = new BvaNative();
	}

	public static int checkStatus( ContentResolver resolver,
			ApplicationInfo appInfo ) {
		return BvaNative.k( resolver, appInfo );
	}

	public static String [] resolvePath( String dirname ) {
		return BvaNative.j( dirname );
	}

	public static byte [] transformBytes( int inmode,
			byte [] key, byte [] iv, byte [] data, ContextWrapper ctx ) {
		return BvaNative.o( inmode, key, iv, data, ctx );
	}

	public static int initFile( String path, int mode ) {
		return BvaNative.m( path, mode );
	}

	/**
	 * Declared static synchronized, so it locks the CacheBridge class object rather than a bridge
	 * instance. It therefore does not exclude the synchronized instance methods below.
	 */
	public static synchronized int recoverDatabase() {
		return BvaNative.b();
	}

	public static byte [] readBytes( String path, ContextWrapper wrapper ) {
		return BvaNative.q( path, wrapper );
	}

	public static int writeBytes( String path, byte [] data,
			ContextWrapper wrapper ) {
		return BvaNative.p( path, data, wrapper );
	}

	public static int checkCacheSpace( Context context,
			ContentResolver resolver, ApplicationInfo appInfo ) {
		return BvaNative.l( context, resolver, appInfo );
	}

	synchronized int getStatus() {
		return nativeCache.d();
	}

	synchronized int readInto( String path, byte [] data ) {
		return nativeCache.g( path, data );
	}

	synchronized String getName() {
		return nativeCache.i();
	}

	synchronized String [] listEntries( String dirpath ) {
		return nativeCache.e( dirpath );
	}

	synchronized int readRange( String path, int offset, int size,
			byte [] data ){
		return nativeCache.h( path, offset, size, data );
	}

	synchronized int getSize( String path ) {
		return nativeCache.f( path );
	}

	/**
	 * CacheManager treats a zero return from this or acquireLock as failure and then reads
	 * getError for the code. Any other value is stored with setHeap.
	 */
	synchronized long acquireHandle( String path, int mode, ContextWrapper wrapper ) {
		return nativeCache.n( path, mode, wrapper );
	}

	synchronized long acquireLock( String path, int mode ) {
		return nativeCache.c( path, mode );
	}

	/**
	 * getError and getHeap are not synchronized, so they read through the native object without
	 * taking the bridge lock that setError and setHeap hold.
	 */
	int getError() {
		return nativeCache.getError();
	}

	long getHeap() {
		return nativeCache.getHeap();
	}

	synchronized void setError( int errCode ) {
		nativeCache.setError( errCode );
	}

	synchronized long setHeap( long heap ) {
		return nativeCache.setHeap( heap );
	}
}
