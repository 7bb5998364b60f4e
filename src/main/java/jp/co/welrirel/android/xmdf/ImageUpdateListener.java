package jp.co.welrirel.android.xmdf;

/**
 * 画像表示更新コールバックメソッド用リスナインターフェイス<br>
 */

public interface ImageUpdateListener {
	/**
	 * コンテントの画像表示コールバックメソッド<br>
	 * 
	 * @return 実行結果
	 *
	 */
	int start();
	
	/**
	 * コンテントの画像表示終了コールバックメソッド<br>
	 * 
	 * @param eventID 入力イベントID<br>
	 *
	 */
	int completed(int eventID, boolean waitCursorFlag, boolean gaijiDrawFlag,
					boolean tmpDrawFlag, int startPosition, int endPosition,
						int drawColumnNumber, int drawRowNumber, int drawColumnCount, int drawRowCount);
}
