/*
 * Loads the native ExecSync library when the class initialises and forwards sync() to its JNI
 * function.
 */
package jp.co.welrirel.bsfw.serversync.service;

public class SCExecSync {
	static {
		System.loadLibrary("ExecSync");
	}
	/**
	 * Calling this empty method forces class initialisation, which runs the loadLibrary block
	 * above.
	 */
	public static void initialize() {}
	
	
	public static void sync() {
		syncJNI();
	}
	

	private static native void syncJNI();

}
