package jp.co.welrirel.android.xmdf;

/**
 * サウンド制御する<br>
 */
public interface SoundController {

	/**
	 * サウンドミュートを取得<br>
	 * <br>
	 * <h1>説明</h1><br>
	 * 現在サウンドをミュートしているかの設定状態を<br>
	 * 取得<br>
	 * <br>
	 * @return サウンドミュート設定<br>
	 *         <ul>
	 *         <li>trueであれば、{@link #setSoundMute(boolean)}<br>
	 *         にてソフトウェア的にミュートされている。<br>
	 * falseであれば、setSoundMuteにてソフトウェア的に<br>
	 * ミュートされていない</li>
	 *         </ul>
	 */
	public boolean getSoundMute() throws IllegalStateException, RuntimeException;

	/**
	 * サウンドミュートの設定<br>
	 * <br>
	 * <h1>説明</h1><br>
	 * サウンドの再生時のミュートをソフトウェア的に行うための<br>
	 * 設定を行う<br>
	 * <br>
	 * @param mute サウンドのミュート変更<br>
	 *         <ul>
	 *             <li>true:サウンドのミュートを行う</li>
	 *             <li>false:サウンドのミュートを解除する</li>
	 *         </ul>
	 */
	public void setSoundMute(boolean mute) throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * サウンド音量設定取得<br>
	 * <br>
	 * <h1>説明</h1><br>
	 * サウンドの音量設定を取得する<br>
	 * <br>
	 * @return サウンド音量設定のレベル<br>
	 */
	public int getSoundInfo() throws IllegalStateException, RuntimeException;

	/**
	 * サウンド音量設定<br>
	 * <br>
	 * <h1>説明</h1><br>
	 * サウンドの音量設定を行う<br>
	 * <br>
	 * @param level サウンド音量設定を行う音量レベル<br>
	 */
	public void setSoundInfo(int level) throws IllegalStateException, IllegalArgumentException, RuntimeException;

}
