package jp.co.welrirel.android.xmdf;

/**
 * XMDFライブラリ共通のデータ、処理を提供するクラス<br>
 */
public class XmdfApp {

	/** フラグ:正常終了 */
	private static final int JNI_FINALIZEALL_NORMAL = 0;
	/** フラグ:自身の登録削除禁止 */
	private static final int JNI_FINALIZEALL_DO_NOT_UNREGISTER_MYSELF = 1;

	/** 初期化済であるか */
	private static boolean isInitialize = false;

	/**
	 * ヒーププールサイズの指定なしの初期化<br>
	 *
	 * 　何も処理を行わない。<br>
	 *
	 *<br>
	 * @throws RuntimeException
	 *          ライブラリ内のエラーが発生<br>
	 * @throws IllegalStateException
	 *          不当な状態で処理を実行した場合<br>
	 */
	public static void initializeAll()
			throws RuntimeException, IllegalStateException{
	}

	/**
	 * ヒーププールサイズの指定ありでライブラリの初期化を行う<br>
	 * <br>
	 * 初期化済の場合は何も行わない<br>
	 * <br>
	 * @param heapsize	ヒーププールサイズ<br>
	 * @param maxmessage	管理メッセージ数<br>
	 *<br>
	 * @throws RuntimeException
	 *          ライブラリ内のエラーが発生<br>
	 * @throws IllegalStateException
	 *          不当な状態で処理を実行した場合<br>
	 */
	public static void initializeAll(int heapsize, int maxmessage)
			throws RuntimeException, IllegalStateException {

		// A second call is a no-op, so heapsize and maxmessage from later calls are ignored until
		// destroyAll runs.
		if(isInitialize){
			return;
		}

		JNI_InitializeAll(heapsize, maxmessage);
		// The flag is set only after the native call returns, so if initialization throws, the
		// library is still treated as not initialized and a retry will run it again.
		isInitialize = true;
	}

	/**
	 * XMDFライブラリ共通のデータ、処理を提供するクラスを<br>
	 * 終了する<br>
	 * <br>
	 * <h1>説明</h1><br>
	 * 初期化済でない場合は何も行わない。<br>
	 *<br>
	 * @throws RuntimeException
	 *          ライブラリ内のエラーが発生<br>
	 * @throws IllegalStateException
	 *          不当な状態で処理を実行した場合<br>
	 */
	public static void destroyAll()
			throws RuntimeException, IllegalStateException {
		if(!isInitialize){
			return;
		}

		// Finalizes with the DO_NOT_UNREGISTER_MYSELF kind; the NORMAL constant is not passed
		// anywhere in this class.
		JNI_finalizeAll(JNI_FINALIZEALL_DO_NOT_UNREGISTER_MYSELF);
		// Clearing the flag lets a later initializeAll call initialize the library again.
		isInitialize = false;
	}

	private static native void JNI_InitializeAll(int hpsz, int maxmessage);
	private static native void JNI_finalizeAll(int kind);

	// JNIロードライブラリ
	static {
		LoadLibraryHelper.xmdfLoadLibrary();
	}

}
