package jp.co.welrirel.bsfw.serversync;

/**
 * @brief ServerSyncからの進捗通知(コールバック)用内部インターフェース
 */
public interface ProgressListener {
	/**
	 * ServerSyncからの進捗通知
	 * 
	 * @param id
	 *            リクエストID
	 * @param now
	 *            進捗ステータス
	 * @param max
	 *            進捗ステータス最大値
	 */
	void onProgress(int id, int now, int max);
}
