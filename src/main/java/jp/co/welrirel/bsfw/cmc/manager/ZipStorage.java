/*
 * Extracts zip archives under EXDATA_DIR on open, then serves listing and reads from the extracted
 * files. The registry of open paths is static, so every instance shares it, and its order decides
 * which match read returns. list and read look in EXDATA_DIR plus each registered path, so
 * extracted files are found only when the entry names begin with that path.
 */
package jp.co.welrirel.bsfw.cmc.manager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.welrirel.bsfw.utils.ExternalStorage;

public class ZipStorage implements StorageBackend {
	
	// logcat filter name
	private static final String TAG = "e";

	public final static String EXDATA_DIR = ExternalStorage.getExternalStorageDirectory()+"/exdatas/";
	
	private String path = null;
	/**
	 * Each path appears at most once, because open removes a path it already holds before
	 * reinserting it.
	 */
	private static ArrayList<String> openArchives = new ArrayList<String>();
	private boolean prepend = false;
	
	@Override
	public int open(String filename) {
		path = filename;
		// New paths go to index 1 (or 0 when the list is empty) unless prepend is set.
		int idx = (prepend == false) ? Math.min(1, openArchives.size()) : 0;
		
		if (openArchives.contains(path)) {
			// An archive that is already open is not extracted again; its path is moved to idx.
			openArchives.remove(path);
			// idx was computed before the removal. For a list holding only this path, idx is 1
			// while the list is now empty, so Math.min clamps it to 0 to avoid
			// IndexOutOfBoundsException.
			openArchives.add(Math.min(idx, openArchives.size()), path);
			return 0;
		} else {
			try {

				// On an IOException the method returns -1 without registering the path, and files
				// extracted before the failure stay on disk.
				ZipFile zipFile = new ZipFile(path);
				Enumeration<? extends ZipEntry> e = zipFile.entries();
				
				while (e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)e.nextElement();
					
					if (entry.isDirectory()) {
						File dir = extractTarget(entry.getName());
						
						if (!dir.isDirectory() && !dir.mkdirs()) {
							throw new IOException(dir.getName() + " is not created.");
						}
					} else {
						File target = extractTarget(entry.getName());
						File dir = target.getParentFile();
						if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
							throw new IOException(dir + " is not created.");
						}

						FileOutputStream out = new FileOutputStream(target);
						InputStream inputStream = zipFile.getInputStream(entry);

						byte[] buf = new byte[1024];
						int len;
						while ((len = inputStream.read(buf)) != -1) {
							out.write(buf, 0, len);
						}

						out.close();
					}
				}
				
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				return -1;
			}
		}
		
		openArchives.add(idx, path);
			
		return 0;
	}

	private static File extractTarget(String entryName) throws IOException {
		// Canonical paths resolve .. segments, so an entry such as ../x is rejected. The separator
		// suffix stops a sibling such as exdatas2 from passing the prefix test.
		String basePath = new File(EXDATA_DIR).getCanonicalPath();
		File target = new File(EXDATA_DIR + entryName);
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException(entryName + " is outside of " + EXDATA_DIR);
		}
		return target;
	}

	@Override
	public ArrayList<String> list(String extension) {
		ArrayList<String> list = new ArrayList<String>();
		
		for (int idx = 0 ; idx < openArchives.size() ; idx ++) {
			File target = new File(EXDATA_DIR + openArchives.get(idx));
			
			if (target.exists() && target.isDirectory()) {
				for (File file : target.listFiles()) {
					if (extension == null) {
						list.add(file.getName());
					} else if (file.getName().endsWith(extension)) {
						list.add(file.getName());
					}
				}
			}
		}

		// Returns null rather than an empty list when nothing matched. A file name present in two
		// archives appears twice.
		return (list.size() == 0) ? null : list;
	}

	@Override
	public int sync() {
		return 0;
	}

	@Override
	public int close() {
		// Only the parent directory is scheduled for deletion at exit, and a directory is deleted
		// then only if it is empty. If the parent is not a directory, -1 is returned and the path
		// stays registered.
		File parent = new File(EXDATA_DIR + path).getParentFile();
		
		if (parent.isDirectory()) {
			parent.deleteOnExit();
			
			if (openArchives.contains(path)) {
				openArchives.remove(path);
			} else {
				return -1;
			}
		} else {
			return -1;
		}
		
		return 0;
	}

	@Override
	public DataBlock read(String itemName) {
		File theFile = null;
		DataBlock blob = null;
		
		// The break ends only the inner loop, so with [A, B] both holding x.dat, the file from B
		// is returned.
		for (int idx = 0 ; idx < openArchives.size() ; idx ++) {
			File target = new File(EXDATA_DIR + openArchives.get(idx));
			
			if (target.exists() && target.isDirectory()) {
				for (File file : target.listFiles()) {
					if (itemName.equals(file.getName())) {
						theFile = file;
						break;
					}
				}
			}
		}
		
		if (theFile != null) {
			File src = theFile;
			int size = (int) src.length();
			byte[] data = new byte[size];
			FileInputStream in = null;
			
			try {
				in = new FileInputStream(src);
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

		return blob;
	}

	@Override
	public void remove(String blobName) {
		

	}

	@Override
	public DataBlock readAll() {
		return null;
	}

	@Override
	public DataBlock readRange(String filename, int offset, int len) {
		return null;
	}

	/**
	 * The flag belongs to this instance, but the list it orders is shared. Once set, this instance
	 * puts newly opened paths at index 0.
	 */
	public void enablePrepend() {
		prepend = true;
	}
}
