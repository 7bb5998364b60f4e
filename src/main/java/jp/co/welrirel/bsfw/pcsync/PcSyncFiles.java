/*
 * Maintains small marker files under the external storage SND/Device directory and runs an update
 * handshake through shared storage. runSync writes device facts: a 16-byte version/model record, a
 * hashed identifier, the OS release, the protocol version and a notify file. checkStatus reads the
 * one-byte cks/cke flags and then zeroes them. Every content write goes through writeBytes, which
 * first makes sure the device directory exists. VerupHelper compares an update file in the storage
 * root with a timestamp line in a notify file, deletes them as needed, and starts an update
 * activity chosen by the device-type flag. showErrorNotification posts or cancels one error
 * notification under a fixed id.
 */
package jp.co.welrirel.bsfw.pcsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.service.ServiceNotification;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;

public class PcSyncFiles {
	private final static String logTag = "c";
	private final static String notifyName = "notify";
	private static final String slash = "/";
	/**
	 * Relative path with a leading and a trailing separator, reused by getNotifyPath for the
	 * device-type 3 notify location.
	 */
	private static final String deviceSubdir = slash + "SND" + slash + "Device" + slash;
	
	/**
	 * Written as its text bytes into proto.txt by writeProtoVersion.
	 */
	private final static String protoVersion = "2";

	/**
	 * Shared by notify and cancel in showErrorNotification, so a call with false removes the
	 * notification an earlier call posted.
	 */
	private final static int notifyId = 0x1f5;

	/**
	 * Computed once when the class loads, so every later path built from it uses that storage
	 * directory.
	 */
	private final static String deviceDir = ExternalStorage.getExternalStorageDirectory() +deviceSubdir;
	/**Storage SND DIR
	 * 
	 */
	private final static String sndDir = ExternalStorage.getExternalStorageDirectory() + slash + "SND" + slash;
	private final static String csFile = deviceDir + "cs.dat";
	private final static String verFile = deviceDir + "ver.txt";
	private final static String uidFile = deviceDir + "uid2.dat";
	private final static String protoFile = deviceDir + "proto.txt";
	private final static String cksFile = deviceDir + "cks.dat";
	private final static String ckeFile = deviceDir + "cke.dat";

	private final static String alertClassName = SyncAlert.class.getName();
	/**
	 * Check cks.dat / cke.dat file status, then resets both files to 0.
	 * @return 
	 * <br/>-1 : both files were read and not both are 0.
	 * <br/>0  : neither file could be read.
	 * <br/>1  : both are 0, or only one of them could be read.
	 */
	static int checkStatus(){
		byte cks, cke;
		int result;
		cks = readFirstByte(cksFile);
		cke = readFirstByte(ckeFile);
		ErrorLogger.logInfo(logTag, "cke=" + cke + " cks=" + cks);
		// readFirstByte gives -1 for a file it cannot read. Traced cases for cks and cke: 0 and 0
		// gives 1; -1 and 5 gives 1; -1 and -1 gives 0 through the inner check; 3 and 0 gives -1.
		if( (cks == 0 && cke == 0) || (cks == -1) || (cke == -1) || (cks == -1 && cke == -1)){
			result = 1;
			if(cks == -1 && cke == -1){
				result=0;
			}
		} 
		else{
			result = -1;
		}
		
		// Runs whatever the result, so a following call sees 0 and 0 and returns 1 unless the flag
		// files are rewritten in between.
		resetChecks();
		return result;
		
	}

	private static boolean resetChecks(){
		byte[] buf = new byte[1];
		buf[0] = 0;
		// Writes one zero byte to each file; with && the cke file is not written when the cks
		// write fails.
		return writeBytes(cksFile, buf) && writeBytes(ckeFile, buf);
	}
	
	private static boolean writeCsFile(){
		String browserVer;
		String iD, product, model;
		
		iD = Build.ID;
		browserVer = ServerConfig.getSystemVersion();
		product = Build.PRODUCT;
		model = Build.MODEL;
		
		ErrorLogger.logInfo(logTag, "iD=" + iD + " Ver=" + browserVer + " Product=" + product + " Model=" + model);
		
		//16 bytes: up to 8 bytes of the system version, then the model name.
		byte[] buf = new byte[16];
		byte[] versionBytes;
		byte[] modelBytes;
		String str;
		// getBytes uses the platform default charset, so a multibyte character can be split at the
		// 8-byte cut.
		versionBytes = ServerConfig.getSystemVersion().getBytes();
		modelBytes = model.getBytes();

		// Version bytes fill indexes 0-7 and model bytes 8-15, each cut to 8 bytes and padded with
		// zeros. A version "4.1" and a model "ABC" give bytes 0-2, five zeros, bytes 8-10, then
		// five zeros.
		for(int i=0;i<16;i++){
			if(i < 8 && i < versionBytes.length){
				buf[i] = versionBytes[i];
			}
			else if(i >= 8 && i < 8+modelBytes.length){
				buf[i] = modelBytes[i-8];
			}
			else{
				buf[i] = 0;
			}
		}
		str = new String(buf);
		ErrorLogger.logInfo(logTag, "Cs File: " + str);
		
		return writeBytes(csFile, buf);
	}
	
	/**
	 * @return
	 * <br>true : directory exists or had made it
	 * <br>false : can't make directory
	 */
	private static boolean ensureDeviceDir(){
		File f = new File(deviceDir);
		// exists is checked first because mkdirs returns false for a directory that is already
		// there; mkdirs also creates the SND parent.
		if(!f.exists() && !f.mkdirs()){
			ErrorLogger.logInfo(logTag, "can't mkdir");
			return false;
		}
		return true;
	}

	private static boolean writeProtoVersion(){
		return writeBytes(protoFile, protoVersion.getBytes());
	}

	static void runSync(Context c){
		// Return values are ignored, so one failed write does not stop the later ones; each write
		// makes sure the device directory exists first.
		writeCsFile(); 

		writeUidFile(c);
		writeVersion();
		writeProtoVersion();
		writeNotifyFile(c);
	}
	/** Writes the notify file into the SND directory if it does not exist yet. */
	static void writeNotifyFile(Context c){
		String path = sndDir +"/"+ c.getText(ResourceIds.StringIds.notifyFileName);
		String content = (String) c.getText(ResourceIds.StringIds.notifyFileContent);
		File f = new File(path);
		// An existing notify file is left as it is, so its content is written only when the file
		// is first created.
		if(!f.exists()){
			try {
				// createNewFile must succeed before writeBytes fills the file with the resource
				// text.
				if(!f.createNewFile() || !writeBytes(f.getAbsolutePath(), content.getBytes())) { 
					ErrorLogger.logVerbose(logTag, "can't write notify file on " + sndDir );
				}
			} catch(IOException e) {
				ErrorLogger.logInfo(logTag, "can't create notice file!" + path);
				e.printStackTrace();
			}
		}
		
	}
	private static boolean writeUidFile(Context c){
		String uid;
		uid = readUid(c);
		byte[] prefix = "GALAPAGOS".getBytes();
		
		
		ErrorLogger.logInfo(logTag, "uid=" + uid);

		byte[] nouid = new byte[1];
		nouid[0] = 0 ;
		// Without an identifier, any earlier hash is deleted and replaced by a single zero byte.
		if(uid == null){
			File f = new File(uidFile);
			if(f.exists()){
				f.delete();
			}
			return writeBytes(uidFile, nouid);
		}
		byte[] b = readUid(c).getBytes();
		byte[] sha_source = new byte[32];
		byte[] sha_digest;
		// Builds a 32-byte hash input: the 9 prefix bytes at indexes 0-8 and zeros up to 15, then
		// the first 8 identifier bytes at 16-23 and zeros after. A shorter identifier leaves its
		// unused slots zero.
		for(int i=0; i<32 ; i++){
			if(i<prefix.length && i < 15){
				sha_source[i] = prefix[i];
			}
			else{
				sha_source[i] = 0;
			}
		}
		for(int i=0 ; i<8 ; i++){
			if(i < b.length){
				sha_source[i+16] = b[i];
			}
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			ErrorLogger.logDebug(logTag, "SHA-256 not supported...");
			return false;
		}
		// The 32-byte SHA-256 digest, not the identifier itself, is what goes into uid2.dat.
		sha_digest = md.digest(sha_source);
		ErrorLogger.logInfo(logTag, "data=" + toHex(sha_source));
		ErrorLogger.logInfo(logTag, "digest=" + toHex(sha_digest));
		if(writeBytes(uidFile, sha_digest)){
			return true;
		}
		return false;
		
	}
	private static boolean writeVersion(){
		String release;

		release = Build.VERSION.RELEASE;
	
		ErrorLogger.logInfo(logTag, "ver=" + release);
		return writeBytes(verFile, release.getBytes());
	}
	
	private static String readUid(Context c){
		return BsfwClient.readPrimaryText(c);
	}
	/**
	 * Bytes to a lowercase hex string.
	 */
	private static String toHex(byte[] buf){
		StringBuffer strbuf = new StringBuffer();
		
		for(int i=0;i< buf.length;i++){
			// Masking with 0xFF makes a negative byte such as -1 read as 255. Values below 0x10
			// get a leading zero so each byte takes two digits; bytes 0x0a and 0xff become "0aff".
			if((buf[i] & 0xFF) < 0x10){
				strbuf.append("0" + Integer.toHexString(buf[i] & 0xFF));
			}else{
				strbuf.append(Integer.toHexString(buf[i] & 0xFF));
			}
		}
		return strbuf.toString();
	}

    static void launchAlert(Context c){
		ErrorLogger.logInfo(logTag, "packagename=" + c.getPackageName() + "class=" + alertClassName);
		// FLAG_ACTIVITY_NEW_TASK is needed because the Context passed in may not be an Activity.
		c.startActivity(new Intent().setClassName(c.getPackageName(), alertClassName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

        /**
	 * @param fileName
	 * @return first byte of specified file, or -1 when it can't be read
	 */
	static byte readFirstByte(String fileName){
		File f = new File(fileName);
		FileInputStream fis = null;
		int len = 0;
		byte[] buf = new byte[1];
		
		// A missing, unreadable or empty file leaves len at 0, so the method returns -1;
		// exceptions are printed, not thrown.
		if(f.exists() && f.canRead()){
			try{
				try{
					fis = new FileInputStream(f);
					len = fis.read(buf, 0, 1);
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(IOException e2){
					e2.printStackTrace();
				}
			}finally {
				if(fis != null){
					try{
					fis.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		if(len == 1){
			return buf[0];
		}
		
		return -1;
		
	}

	/**
	 * @param context Context for the notification.
	 * @param stat true is put notification, false is remove it.
	 * 
	 */
	static void showErrorNotification(Context context, boolean stat){
		CharSequence ticker;
		Date now;
		Notification note;
		SimpleDateFormat sdf;
		Intent i;
		PendingIntent notifyIntent; 
		CharSequence titleHead;

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title gets the current month/day and hour:minute in parentheses. Tapping the
		// notification opens SyncAlert in a new task.
		if(stat){
			now = new Date();
			sdf = new SimpleDateFormat("MM/dd HH:mm");
			
			i = new Intent();
			i.setClass(context, SyncAlert.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent = DeskAppUtil.getActivityPendingIntent(context, 0, i, 0);
			titleHead = context.getText(ResourceIds.StringIds.syncErrorTitle);
			ticker = context.getText(ResourceIds.StringIds.syncErrorMessage);
			note = ServiceNotification.createNotificationWithTitle(context, android.R.drawable.stat_notify_error,
			                                                         titleHead + "(" + sdf.format(now) + ")", ticker,
			                                                         System.currentTimeMillis(),notifyIntent);
		
			nm.notify(notifyId, note);
		}
		else{
			nm.cancel(notifyId);
		}
	}
	
	/**
	 * @param fileName With absolute path
	 * @return true when operation was completed.
	 * <br>
	 * false when SD Card has no space, or can't create directory,file.
	 */
	static boolean writeBytes(String fileName, byte[] b){
		// The device directory is ensured for every target, even for files placed elsewhere such
		// as the notify files.
		if(!ensureDeviceDir()){
			return false;
		}
		// A null array fails only after the directory step, so the directory may still be created.
		if(b == null){
			return false;
		}
		File f = new File(fileName);
		// An exception from createNewFile ends the call with false. The FileOutputStream below
		// truncates an existing file, so the new bytes replace earlier content rather than being
		// appended.
		if(!f.exists()){
			try{
				f.createNewFile();
			}catch(IOException e){
				ErrorLogger.logInfo(logTag, "can't create file. " + fileName);
				e.printStackTrace();
				f.delete();
				return false;
			}
		}	
		FileOutputStream fos = null;
		try{
			try {
				fos = new FileOutputStream(f);
				fos.write(b);
			} catch (FileNotFoundException e) {
				ErrorLogger.logInfo(logTag, "file not found. " + fileName);
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				ErrorLogger.logInfo(logTag, "can't write. " + fileName);
				e.printStackTrace();
				return false;
			}
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Groups the update-file checks and the update launcher. The file layout and the target app
	 * follow AppConstants.getDefaultFlag, and only values 2 and 3 are handled.
	 */
	static class VerupHelper{
		private final static String verupPackage = "jp.co.welrirel.apps.verupapp";
		private final static String verupActivity = "jp.co.welrirel.apps.verupapp.VerupStart";
		private final static String verup2Package = "jp.co.welrirel.apps.verupapp2";
		private final static String verup2Activity = "jp.co.welrirel.apps.verupapp2.VerupStart";
		private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		static void writeVerupNotify(Context c) {
			// Only device type 2 gets this notify file; other types return without writing
			// anything.
			if(AppConstants.getDefaultFlag() != 2){
				return;
			}
			// Unlike writeNotifyFile, this puts the file in the storage root and fills it with the
			// update-notice resource text.
			String path = getBaseDir() +"/" +c.getText(ResourceIds.StringIds.notifyFileName);
			String content = (String) c.getText(ResourceIds.StringIds.verupNotifyContent);
			File f = new File(path);
			if(!f.exists()){
				try {
					if(!f.createNewFile() || !writeBytes(f.getAbsolutePath(), content.getBytes())) { 
						ErrorLogger.logVerbose(logTag, "can't write notify file on " + getBaseDir() );
					}
				} catch(IOException e) {
					ErrorLogger.logInfo(logTag, "can't create notice file!" + path);
					e.printStackTrace();
				}
			}
		}

		static String getBaseDir(){
			return ServerConfig.getStorageRoot();
		}
		/**
		 * @return
		 * <br>device type 2 : base dir + /notify
		 * <br>device type 3 : base dir + /SND/Device/notify
		 * <br>other : null
		 */
		private static String getNotifyPath(){
			if(AppConstants.getDefaultFlag() == 2){
				return getBaseDir() + "/" + "notify";
			}
			if(AppConstants.getDefaultFlag() == 3){
				return getBaseDir() + deviceSubdir + notifyName;
			}
			return null;
		}
		
		/**
		 * @return
		 * path of the update file in the base directory
		 */
		private static String getUpdatePath(){
			return getBaseDir() + "/" + ServerConfig.getFirmwareFileName();
		}

		/**
		 * @return
		 * Return path of Update area without a trailing separator
		 */
		static String getStoragePath(){			
			String usbms = ServerConfig.getUsbRootDir();
			// Drops one trailing separator, so "/mnt/usb/" becomes "/mnt/usb"; a path without one
			// is returned unchanged.
			if(usbms.lastIndexOf(File.separatorChar) == usbms.length()-1){
				usbms = (String) usbms.subSequence(0, usbms.length()-1);
			}
			return usbms;
		}
	
		/**
		 * @return
		 * <br>true when the base directory exists and is writable
		 */
		static boolean hasUpdateArea(){
			String bd = getBaseDir();
			if(bd == null){
				return false;
			}
			File f = new File(getBaseDir());
			if(f.exists() && f.isDirectory() && f.canWrite()){
				return true;
			}
			return false;
		}
		
		/**
		 * @return
		 * <br>true when the notify file's time matches the update file. this method will remove check files.
		 */
		static boolean hasUpdate(){
			if(hasUpdateArea()){
				// getUpdatePath is built by concatenation and is never null, so in practice this
				// catches a device type other than 2 or 3.
				if(getUpdatePath() == null || getNotifyPath() == null){
					ErrorLogger.logVerbose(PcSyncFiles.logTag, "can't get update or notify file. " +
							"hasUpdateArea=" + hasUpdateArea() + " " +
							"update=" + getUpdatePath() + " " +
							"notify=" + getNotifyPath());
					return false;
				}
				File fup = new File(getUpdatePath());
				File fnfy = new File(getNotifyPath());
				TimeZone tz = TimeZone.getDefault();
				long modDate = fup.lastModified();
				String notifyDate="";
				ErrorLogger.logInfo(PcSyncFiles.logTag, "modified=" + modDate);

				ErrorLogger.logInfo(PcSyncFiles.logTag, "TZ offset=" + tz.getRawOffset());
				if(fnfy.exists() && fnfy.canRead()){
					try {
						FileReader fr = new FileReader(getNotifyPath());
						BufferedReader br = new BufferedReader(fr);
						// Only the first line is used; an empty file makes readLine return null,
						// which ends with false below.
						notifyDate = br.readLine();
						br.close();
						fr.close();
					} catch (java.io.FileNotFoundException e) {
						e.printStackTrace();
						return false;
					} catch (java.io.IOException e){
						e.printStackTrace();
						return false;
					}
				}
				else{
					notifyDate = null;
				}
				// A missing or empty notify file returns false here before any deletion, so the
				// update file is kept.
				if(notifyDate == null){
					return false;
				}
				ErrorLogger.logInfo(PcSyncFiles.logTag, "time=" + notifyDate);
				boolean result = false; 
				Date date;
				// With a raw offset of 9 hours (32400000 ms), a line that parses to T matches only
				// when lastModified is exactly T + 32400000. The text holds whole seconds, so a
				// modification time with leftover milliseconds never matches.
				try {
					// The format uses HH, a 24-hour hour, so an hour in the file is read as
					// written; parse also accepts a line that has extra text after the date.
					date = dateFormat.parse(notifyDate);
					ErrorLogger.logInfo(PcSyncFiles.logTag, "time=" + date.getTime());
					//compared against the modification time shifted by the raw time zone offset
					if(date.getTime() == modDate - tz.getRawOffset()){
						result = true;
					}
				} catch(ParseException pe) {
					ErrorLogger.logInfo(PcSyncFiles.logTag, "Unknown Date format" + fnfy.getName());
					pe.printStackTrace();
				}
				// On a mismatch or an unparsable line the update file is deleted. The notify file
				// is deleted whatever the result, so each notice is checked only once.
				if(!result && fup.exists()){
					fup.delete();
				}
				if(fnfy.exists()){
					fnfy.delete();
				}
				return result;
			}
			ErrorLogger.logVerbose(PcSyncFiles.logTag, "can't get update or notify file. " +
					"hasUpdateArea=" + hasUpdateArea() + " " +
					"update=" + getUpdatePath() + " " +
					"notify=" + getNotifyPath());
			return false;
		}

	

	    static void launchVerup(Context context) {
			ErrorLogger.logInfo(PcSyncFiles.logTag, "packagename=" + context.getPackageName() + "class=" + verupActivity);
			try {
			    if(AppConstants.getDefaultFlag() == 2){
				// Device type 2 starts the first update app and type 3 the second. A missing app
				// raises ActivityNotFoundException, which is caught and logged.
				context.startActivity(new Intent().setClassName(verupPackage, verupActivity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			    }else if(AppConstants.getDefaultFlag() == 3){
				context.startActivity(new Intent().setClassName(verup2Package, verup2Activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			    }else{
				ErrorLogger.logDebug(PcSyncFiles.logTag,"invalid devicde type:" + AppConstants.getDefaultFlag());
			    }
			} catch (ActivityNotFoundException e) {
				ErrorLogger.logDebug(PcSyncFiles.logTag, "Version up activity Not found!");
			}
		}
	}



}
