/*
 * Creates a CacheManager on open and forwards reads, listings and size queries to it by entry
 * name. Until an open call passes its argument checks there is no backend, and each forwarding
 * method returns -1 for numbers or null for objects. BvaInputStream reads through readBytes and
 * getEntrySize and treats their -1 as end of stream or an error.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import android.content.ContentResolver;
import android.content.ContextWrapper;

import java.util.ArrayList;

/**
 * BVAチャンクストリーム用のI/Oクラス
 */
public class BvaArchive {
	private static final String TAG = "c";
	
	public static final int STATE_CLOSED = -1;
	public static final int STATE_OPEN = 1;
	
	private CacheManager backend = null;
	private int state = STATE_CLOSED;
	private String path = null;
    private ContentResolver resolver = null;
    
	public BvaArchive(ContentResolver resolver) {
		super();
		
		this.resolver = resolver;
	}
	
	public int getMode() {
		return (backend == null) ? STATE_CLOSED : backend.takeResult();
	}
	
	/**
	 * With no backend the offset is STATE_CLOSED widened to a long, which is -1L.
	 */
	public long getOffset() {
		return (backend == null) ? STATE_CLOSED : backend.getHeap();
	}
	
	public int getState() {
		return state;
	}
	
	public int getFlags() {
		return (backend == null) ? STATE_CLOSED : backend.getError();   
	}
	
	public DataBlock readAll() {
		return (backend == null) ? null : backend.getEntry();
	}
	
	public DataBlock readEntry(String itemName) {
		return (backend == null) ? null : backend.readData(itemName);
	}
	
	public ArrayList<String> listEntries(String name) {
        return (backend == null) ? null : backend.listNames(name);
	}
	
	public int readBytes(String name, int offset, int len, byte[] buffer) {
        return (backend == null) ? -1 : backend.readBytes(name, offset, len, buffer);
	}
	
	public DataBlock readBlock(String name, int offset, int len) {
        return (backend == null) ? null : backend.readChunk(name, offset, len);
	}

	public int getEntrySize(String name) {
        return (backend == null) ? -1 : backend.getSizeOf(name);
	}
	
	public String getFileName() {
		int i = 0;
		if (path != null) {
			// Takes the part after the last slash, so /a/b/c.bva gives c.bva. A path with no slash
			// gives start 0 and the whole path.
			i = path.lastIndexOf('/') + 1;
			return path.substring(i, path.length());
		}
	
		return null;
	}

	public String getPath() {
		return path;
	}
	
	/**
	 * A null path or flags of zero or less return -1 and leave any previous backend in place.
	 * Otherwise each call replaces the backend and marks the state open before lockEntry runs, so
	 * the state is open whatever lockEntry returns.
	 */
	public int open(String path, int flags) {
		if (path == null || flags <= 0) {
			return -1;
		}
		
		this.path = path;
		backend = new CacheManager();
		state = STATE_OPEN;
		
		return backend.lockEntry(path, flags);
	}
	
	/**
	 * Follows the same sequence as open, but also requires a context, which is passed to
	 * lockEntryWith.
	 */
	public int openWithContext(String path, int flags, ContextWrapper context) {
		if (path == null || flags <= 0 || context == null) {
			return -1;
		}
		
		this.path = path;
		backend = new CacheManager();
		state = STATE_OPEN;
		
		return backend.lockEntryWith(path, flags, context);
	}
	
	public void removeEntry(String item) {
		if (backend != null) {
			backend.release(item);
		}
	}
}
