/*
 * Wraps one CacheBridge and adds argument checks, buffer allocation and a stored value kept
 * through the bridge's getHeap/setHeap pair. lockEntry or lockEntryWith must succeed first: each
 * stores the nonzero value returned by the bridge with setHeap. getSizeOf, readData and listNames
 * refuse to run while that value is 0, and getName requires it to be positive. takeResult reads
 * the status and then sets the value to -1. readData and readChunk return null instead of throwing
 * and record an allocation failure as RESULT_NO_MEMORY.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public class CacheManager {
	private CacheBridge mBridge = null;

	// コンストラクタ
	public CacheManager() {
		mBridge = new CacheBridge();
	}

	// アクセサメソッド
	public int takeResult() {
		if( mBridge.getHeap() == 0 ) {
			return -1;
		}
		
		int result = mBridge.getStatus();
		mBridge.setHeap(-1);
		return result;
	}
	
	/**
	 * Calls the static resolvePath, so it does not depend on a stored value. A null array from the
	 * bridge becomes null, not an empty list.
	 */
	public ArrayList<String> splitToList( String inpath ) {
		ArrayList<String> arrayList;
		String array[] = CacheBridge.resolvePath( inpath );
		if( array != null ) {
			arrayList = new ArrayList<String>( Arrays.asList(array) );
		} else {
			arrayList = null;
		}
		return arrayList;
	}
	
	public long getHeap() {
		return mBridge.getHeap();
	}
	
	public int getError() {
		return mBridge.getError();
	}
	
	public DataBlock getEntry() {
		return null;
	}

	/**
	 * The size comes from getSizeOf, so a zero stored value (-1) or an empty entry returns null
	 * before any buffer is allocated. The block is built with that full size even when readInto
	 * returns a smaller non-negative value.
	 */
	public DataBlock readData( String inpath ) {
		DataBlock block = null;
		int size = getSizeOf( inpath );
		if( size <= 0 ) {
			return null;
		}
		try {
			int result;
			byte buff[] = new byte[size];
			result = mBridge.readInto( inpath, buff );
			if( result >= 0 ){
				block = new DataBlock( size, buff );
			}
		} catch( OutOfMemoryError e ) {
			// The allocation failure is recorded for getError. Any other exception is swallowed,
			// and null is returned in both cases.
			mBridge.setError( CacheBridge.RESULT_NO_MEMORY );
		} catch( Exception e ) {
		}
		return block;
	}

	public ArrayList<String> listNames( String dirpath ) {
		ArrayList<String> stringList = null;
		String arrayList[];
		if( mBridge.getHeap() == 0 ) {
			return null;
		}
		arrayList = mBridge.listEntries( dirpath );
		if( arrayList != null ) {
			stringList = new ArrayList<String>( Arrays.asList(arrayList) );
		}
		return stringList;
	}

	public String getName() {
		String name = null;
		// Tests for a positive value, so this also returns null after takeResult has set the value
		// to -1.
		if( mBridge.getHeap() > 0 ) {
			name = mBridge.getName();
		}
		return name;
	}

	/**
	 * Calls readRange to fill the caller's buffer; the buffer must hold at least nSize bytes.
	 */
	public int readBytes( String inPath, int nOffset, int nSize, byte[] buffer ) {
		int nRet = -1;
		// Returns -1 without calling the bridge when nSize is not positive or the buffer is null
		// or shorter than nSize. nOffset is passed on unchecked.
		if( nSize > 0 && buffer != null && buffer.length >= nSize ) {
			nRet = mBridge.readRange( inPath, nOffset, nSize, buffer );
		}
		return nRet;
	}

	public DataBlock readChunk( String inPath, int nOffset, int nSize ) {
		DataBlock block = null;

		if( nSize <= 0 ) {
			return null;
		}

		try {
			int result;
			byte buff[] = new byte[nSize];
			result = mBridge.readRange( inPath, nOffset, nSize, buff );
			
			if( result >= 0 )
			{
				// The block length is the count readRange returned, not nSize. For example, asking
				// for 4096 bytes and getting 1000 yields a 1000-length block over a 4096-byte
				// buffer.
				block = new DataBlock( result, buff );
			}
		} catch( OutOfMemoryError e ) {
			mBridge.setError( CacheBridge.RESULT_NO_MEMORY );
		} catch( Exception e ) {
		}
		
		return block;
	}

	public int getSizeOf( String inpath ) {
		if( mBridge.getHeap() == 0 ) {
			return -1;
		}

		return mBridge.getSize( inpath );
	}

	public void release( String inpath ) {
		return;
	}

	public int lockEntry( String path, int mode ) {
		long result = mBridge.acquireLock( path, mode );
		// On failure the bridge's error code is returned and the previously stored value is left
		// unchanged.
		if( result == 0 ) {
			return mBridge.getError();
		} else {
			mBridge.setHeap( result );
			return CacheBridge.RESULT_OK;
		}
	}
	
	public int lockEntryWith( String path, int mode, ContextWrapper ctx ) {
		// Returns -1 before calling the bridge for a null path, a null context, or a mode of
		// MODE_NONE or below.
		if( path == null || mode <= 0 || ctx == null ) {
			return -1;
		}
		long result = mBridge.acquireHandle( path, mode, ctx );
		if( result == 0 ) {
			return mBridge.getError();
		} else {
			mBridge.setHeap( result );
			return CacheBridge.RESULT_OK;
		}
	}
}
