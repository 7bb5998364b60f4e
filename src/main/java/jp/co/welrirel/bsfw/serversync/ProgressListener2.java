package jp.co.welrirel.bsfw.serversync;

/**
 * 同期進捗通知インターフェース.<br>
 *
 */
public interface ProgressListener2 {

	/**
	 * 同期処理の進捗通知を受信する.<br>
	 *
	 * @param userAccountId
	 *            ログインユーザのアカウントID
	 * @param progress
	 *            同期処理の状態
	 * @param info
	 *            アイテムID
	 */
	public void onProgress(int userAccountId, int progress, int info);
}
