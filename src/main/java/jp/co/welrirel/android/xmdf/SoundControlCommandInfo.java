package jp.co.welrirel.android.xmdf;

/**
 * サウンドを制御するためのコマンド情報<br>
 *  <br>
 *  <h1>説明</h1><br>
 * 　再生させるサウンドのデータを表す文字列を保持する。<br>
 * <br>
 *  <h1>使い方</h1><br>
 * 　{@link SoundControlCommandInfo#getTarget()}を行うことで、対象を表す文字列の取得が行える。<br>
 */
public class SoundControlCommandInfo{
	private String mTarget;

	/**
	 *SoundControlCommandInfoの生成を行う<br>
	 *<br>
	 *対象を表す文字列はnullとなる<br>
	 *<br>
	 */
	public SoundControlCommandInfo(){
		mTarget = null;
	}

	/** コマンドの対象を表す文字列の値を取得する<br>
	 * <br>
	 * @return 再生させるコンテンツで使用されるサウンドデータを表す文字列。<br>
	 */
	public String getTarget(){
		return mTarget;
	}

	/** コマンドの対象を表す文字列の値をセットする<br>
	 * <br>
	 * @param target 対象を表す文字列<br>
	 *[再生させるコンテンツで使用されるサウンドデータを表す文字列]<br>
	 */
	public void setTarget(String target){
		mTarget = target;
	}

	/**
	 *SoundControlCommandInfoの生成を行う<br>
	 *<br>
	 * @param target	対象を表す文字列<br>
	 *[再生させるコンテンツで使用されるサウンドデータを表す文字列]<br>
	 */
	public SoundControlCommandInfo(String target){
		mTarget = target;
	}
}
