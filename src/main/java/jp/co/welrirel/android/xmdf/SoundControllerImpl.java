package jp.co.welrirel.android.xmdf;

/**
 * サウンドを制御する<br>
 */
public class SoundControllerImpl implements SoundController {

	/* ヒーププール  */
	private long heapPtr;



	/**
	 * コンストラクタ<br>
	 *
	 *<br>
	 * @param heapPool	ヒーププール<br>
	 */
	public SoundControllerImpl(long heapPool){
		// The pool handle is only stored; none of the methods shown here read it.
		heapPtr = heapPool;
	}

	/**
	 * サウンドミュートを取得<br>
	 * <br>
	 * @return サウンドミュート設定<br>
	 *         <ul>
	 *         <li>trueであれば、{@link #setSoundMute(boolean)}<br>
	 *         にてソフトウェア的にミュートされている。<br>
	 * falseであれば、setSoundMuteにてソフトウェア的に<br>
	 * ミュートされていない</li>
	 *         </ul>
	 */
	@Override
	public boolean getSoundMute() throws IllegalStateException, RuntimeException{
		// Every operation goes straight to native code, which decides the state and range errors
		// listed in the throws clause.
		return JNI_getSoundMute();
	}

	/**
	 * サウンドミュートの設定<br>
	 * <br>
	 * @param mute サウンドのミュート変更<br>
	 *         <ul>
	 *             <li>true:サウンドのミュートを行う</li>
	 *             <li>false:サウンドのミュートを解除する</li>
	 *         </ul>
	 */
	@Override
	public void setSoundMute(boolean mute) throws IllegalStateException, IllegalArgumentException, RuntimeException{
		JNI_setSoundMute(mute);
	}

	/**
	 * サウンド音量設定取得<br>
	 * <br>
	 * @return サウンド音量設定のレベル<br>
	 */
	@Override
	public int getSoundInfo() throws IllegalStateException, RuntimeException{
		return JNI_getSoundInfo();
	}

	/**
	 * サウンド音量設定<br>
	 * <br>
	 * @param level サウンド音量設定を行う音量レベル<br>
	 */
	@Override
	public void setSoundInfo(int level) throws IllegalStateException, IllegalArgumentException, RuntimeException{
		JNI_setSoundInfo(level);
	}

	private native boolean   JNI_getSoundMute();
	private native void  JNI_setSoundMute(boolean inflag);
	private native int    JNI_getSoundInfo();
	private native void  JNI_setSoundInfo(int level);

	// JNIロードライブラリ
	static {
		// Runs when the class is first loaded, before any native method can be called; without it
		// the JNI_ calls would have no implementation to bind to.
		LoadLibraryHelper.xmdfLoadLibrary();
	}

}
