/*
 * Storage operations addressed by file and item name, implemented here by FileStorage and
 * ZipStorage.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import java.util.ArrayList;

public interface StorageBackend {

	public int open(String filename);

	public ArrayList<String> list(String extension);

	public int sync();
	
	public int close();

	public DataBlock read(String itemName);
	
	public void remove(String blobName);

	public DataBlock readAll();
	
	public DataBlock readRange(String filename, int offset, int len);
}
