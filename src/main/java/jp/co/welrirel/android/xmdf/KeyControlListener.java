package jp.co.welrirel.android.xmdf;

/**
 * 本文画面の決定キー対策用リスナインターフェイス
 */

public interface KeyControlListener {
	/**
	 * 決定キーが押されたことを制御クラスに最優先で通達する<br>
	 * 
	 * @param info EventExecInfoクラス<br>
	 *
	 * @return 相当するAPIの実行結果<br>
	 *
	 */
	int enterKeyPressed(EventExecInfo info);
}
