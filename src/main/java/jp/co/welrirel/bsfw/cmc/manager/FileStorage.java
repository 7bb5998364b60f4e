/*
 * Exposes one plain file as a storage backend. open records the path and reports whether the file
 * exists, and readAll or read(null) returns the whole file as one DataBlock. Listing and ranged
 * reads return null, sync and close return 0, and remove does nothing.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FileStorage implements StorageBackend {
	
	// logcat filter name
	private static final String TAG = "d";

	private String path = null;
	private DataBlock blob = null;

	@Override
	public int open(String filename) {
		// The path is kept even when the file is missing. Clearing blob here is what lets a reopen
		// see new file contents.
		path = filename;
		blob = null;
		File file = new File(path);
		
		return file.exists() ? 0 : -1;
	}

	@Override
	public ArrayList<String> list(String extension) {
		return null;
	}

	@Override
	public int sync() {
		return 0;
	}

	@Override
	public int close() {
		path = null;
		
		return 0;
	}

	@Override
	public DataBlock read(String itemName) {
		// Any non-null item name returns null; only null asks for the whole file.
		return (itemName == null) ? readAll() : null;
	}

	@Override
	public void remove(String blobName) {
	}

	@Override
	public DataBlock readAll() {
		if (path != null) {
			// The first successful read is cached until the next open(); later calls return it even if the file changed
			// or close() was called.
			if (blob == null) {
				File src = new File(path);
				
				if (src.exists() && src.isFile()) {
					int size = (int) src.length();
					byte[] data = new byte[size];
					FileInputStream in = null;
					
					try {
						in = new FileInputStream(src);
						// If opening or reading throws, blob stays null and the next readAll tries
						// again.
						in.read(data);
						blob = new DataBlock(size, data);
					} catch (FileNotFoundException e) {
						Log.e(TAG, e.getMessage());
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								Log.e(TAG, e.getMessage());
							}
						}
					}
				}
			}
			
			return blob;
		} else {
			return null;
		}
	}

	@Override
	public DataBlock readRange(String filename, int offset, int len) {
		return null;
	}
}
