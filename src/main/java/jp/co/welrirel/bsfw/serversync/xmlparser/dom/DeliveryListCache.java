/*
 * Caches a downloaded delivery list as one XML file under the app's private files directory and
 * reads it back as a RecommendParser. saveDeliveryList makes sure the delivery directory exists,
 * then writes the given bytes over the whole file. loadDeliveryList opens that same file, parses
 * it into a DOM Document and wraps it. Both public methods are static synchronized, so they share
 * the class lock and a load never runs while a save from the same process is writing.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser.dom;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

import org.w3c.dom.Document;

public class DeliveryListCache {
	private static final String LOG_TAG = "b";
	
	private static final String DELIVERY_DIR = "/delivery/";
	private static final String LIST_FILE_NAME = "dllist.xml";
	
	/**
	 * Returns true when the path can be used as a directory: false for null, the mkdirs result
	 * when nothing exists there yet, and false when a regular file already holds the name.
	 */
	private static boolean ensureDirectory(String name){
		if(name == null){
			return false;
		}
		File dir = new File(name);
		if(!dir.exists()){
			// 存在しない
			ErrorLogger.logInfo(LOG_TAG, "creating directory!");
			return dir.mkdirs();
		}
		return dir.isDirectory();
	}
	private static String getDeliveryDirPath(Context context){
		return context.getFilesDir().getAbsolutePath().toString() + DELIVERY_DIR;
	}
	private static String getListFilePath(Context context){
		// Example: with a files directory of /data/x/files this yields
		// /data/x/files/delivery/dllist.xml; loading and saving both build the path here, so they
		// always use the same file.
		return getDeliveryDirPath(context) + LIST_FILE_NAME;
	}

	/**
	 * Returns null when the file is missing or unreadable, when reading fails, or when parsing
	 * fails, so a caller cannot tell these cases apart.
	 */
	public static synchronized RecommendParser loadDeliveryList(Context context){
		RecommendParser recommendParser = null;
		
		FileInputStream inStream = null;
		try{
			inStream = openListFile(context, getListFilePath(context));
			if(inStream == null){
				// キャッシュなし
				ErrorLogger.logError(LOG_TAG, "no cache");
				return null;
			}
			DocumentBuilder builder = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを展開しない
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(inStream);
			if(document != null){
				recommendParser = new RecommendParser(document);
			}
			
			
		}catch(IOException e){
			ErrorLogger.logDebug(LOG_TAG, "IOException on " + getListFilePath(context));
			recommendParser = null;
		}catch(Exception e){
			// どうにもならない
			ErrorLogger.logVerbose(LOG_TAG, "Exception=" + e.toString());
			recommendParser = null;
		}finally{
			// Closing runs on every path; on the early no-cache return the stream is null and
			// closing is skipped.
			if(inStream != null){
				try{
					inStream.close();
				}catch(IOException e){
					ErrorLogger.logDebug(LOG_TAG, "Can't close" + getListFilePath(context));
				}
			}
		}
		return recommendParser;
	}

	private static FileInputStream openListFile(Context context, String fileName) throws FileNotFoundException {
		File file = new File(fileName);
		// Returns null instead of throwing for a missing path, a directory or an unreadable file,
		// and loadDeliveryList treats that as no cache.
		if(!file.exists() || file.isFile()==false ||  !file.canRead()){
			// 存在しない
			ErrorLogger.logDebug(LOG_TAG, "error no such file!" + fileName);
			return null;
		}
		return new FileInputStream(file);
	}
	private static FileOutputStream openOutputFile(Context context, String fileName) throws IOException {
		File file = new File(fileName);
		if(!file.exists()){
			// 存在しない
			if(file.createNewFile() == false){
				// 作れない
				if(file.isFile()==false){
					// FILEでない
					ErrorLogger.logDebug(LOG_TAG, "error can't create new file! name=" + file);
					return null;
				}
			}
		}
		// FileOutputStream opens without append, so an existing list is truncated and fully
		// replaced by the new data.
		return new FileOutputStream(file);
	}
	
	public static synchronized boolean saveDeliveryList(Context context, byte[] listData){
		// ディレクトリ存在の生成
		if (!ensureDirectory(getDeliveryDirPath(context))) {
			// 存在しない!!
			ErrorLogger.logDebug(
					LOG_TAG,
					"error can't create dir! name="
							+ getDeliveryDirPath(context));
			return false;
		}
		
		FileOutputStream savestream = null;
		try {
			savestream = openOutputFile(context, getListFilePath(context));
			savestream.write(listData);
			// True only after the whole byte array was written; the finally block then closes the
			// stream.
			return true;
		} catch (FileNotFoundException e) {
			ErrorLogger.logDebug(LOG_TAG,
					"save file not found: " + getListFilePath(context));
		} catch (IOException e) {
			ErrorLogger.logDebug(LOG_TAG,
					"IOException on " + getListFilePath(context));
		} finally {
			if(null != savestream){
				try {
					savestream.close();
				} catch (IOException e) {
					ErrorLogger.logDebug(LOG_TAG, "Fail to close " + getListFilePath(context));
				}
			}
		}
		return false;
	}
}
