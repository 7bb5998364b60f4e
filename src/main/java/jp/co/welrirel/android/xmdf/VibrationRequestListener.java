package jp.co.welrirel.android.xmdf;

/**
 * バイブレーションリクエストイベントのリスナー<br>
 *<br>
 * バイブレーションリクエストイベント発行の際にコールされる<br>
 *<br>
 * 注：両方のメソッドを実装しなくてはならない<br>
 */
public interface VibrationRequestListener {
	/**
	 * バイブレーションの開始時に呼び出される<br>
	 *<br>
	 * @param vibrationData		振動させる情報<br>
	 * @param info				詳細な情報が設定された情報クラス<br>
	 *<br>
	 * @return	処理の結果<br>
	 */
	public int start(int vibrationData, VibrationRequestInfo info);

	/**
	 * バイブレーションの停止時に呼び出される<br>
	 *<br>
	 * @param info				詳細な情報が設定された情報クラス<br>
	 *<br>
	 * @return	処理の結果<br>
	 */
	public int stop(VibrationRequestInfo info);
}
