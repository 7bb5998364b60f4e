/*
 * Fans out download events to every DownloadCallback registered in an Android RemoteCallbackList,
 * which also drops callbacks whose hosting process dies. Each non-empty broadcast method is
 * synchronized and follows one shape: beginBroadcast takes a snapshot count, each item is called
 * in index order, and finishBroadcast closes the pass. The lock matters because a second
 * beginBroadcast before finishBroadcast throws IllegalStateException. The void broadcasts log a
 * RemoteException and go on, while the boolean ones stop at the first RemoteException and return
 * false. The Sample methods reach only callbacks whose registration cookie equals the given int.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class DownloadCallbackList {
	public static final String TAG = "SCDownloadCallbackList";
	/**
	 * Holds every registration made by registerCallback, with the int id kept as that callback's
	 * cookie; it is created once in the constructor and never replaced.
	 */
	private RemoteCallbackList<DownloadCallback> callbacks;

	/**
	 * Each instance has its own list, so callbacks registered on one instance never receive
	 * another instance's broadcasts.
	 */
	public DownloadCallbackList() {
		callbacks = new RemoteCallbackList<DownloadCallback>();
	}

	/**
	 * ダウンロードステータス変更を通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 */
	public synchronized void broadcastDownloadStatus(int downloadId) {
		// The count is fixed for this pass, so a callback registered or unregistered during the
		// loop takes effect only on the next broadcast.
		final int count = callbacks.beginBroadcast();
		// A failing callback does not stop the loop: with three callbacks where the second throws,
		// the first and third still receive the status.
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onDownloadStatus(downloadId);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "RemoteException");
			}
		}
		// Must run exactly once for each beginBroadcast, also when count is 0, or the next
		// broadcast on this list throws.
		callbacks.finishBroadcast();
	}

	/**
	 * ダウンロードエラーを通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 */
	public synchronized void broadcastDownloadError(int downloadId) {
		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onDownloadError(downloadId);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "RemoteException");
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * アイテムが追加された通知を行う.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 */
	public synchronized boolean broadcastItemAdded(int downloadId) {
		ErrorLogger.logInfo(TAG, "postOnItemAddedForBroadcast downloadId= " + downloadId);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onItemAdded(downloadId);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "postOnItemAddedForBroadcast: RemoteException: ");
				// Closing the broadcast before the early return keeps begin and finish paired;
				// callbacks after the failing index receive nothing for this event.
				callbacks.finishBroadcast();
				return false;
			}
		}
		callbacks.finishBroadcast();
		// Also true when no callback is registered, so true means no callback failed, not that one
		// was reached.
		return true;
	}

	/**
	 * ダウンロード進捗状態を通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 * @param progress
	 *            進捗
	 */
	public synchronized void broadcastDownloadProgress(int downloadId, int progress) {
		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onDownloadProgress(downloadId, progress);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "RemoteException");
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * ダウンロードトータルサイズを通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 * @param totalBytes
	 *            ダウンロードトータルバイト数
	 */
	public synchronized void broadcastDownloadSize(int downloadId, int totalBytes) {
		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onDownloadSize(downloadId, totalBytes);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "RemoteException");
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * 何もしない.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 */
	public synchronized void broadcastEmpty(int downloadId) {
	}

	/**
	 * サムネイル変更を通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 */
	public synchronized boolean broadcastCloudShelfThumbnailChanged(int downloadId) {
		ErrorLogger.logInfo(TAG, "broadcastCloudShelfThumbnailChanged downloadId= " + downloadId);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onCloudShelfThumbnailChanged(downloadId);
			} catch (RemoteException e) {
				// エラー
				e.printStackTrace();
				ErrorLogger.logError(TAG, "postOnItemAddedForBroadcast: RemoteException: ");
				callbacks.finishBroadcast();
				// Callbacks before the failing one were already notified, so false does not mean
				// that nobody received the change.
				return false;
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * コンテンツ情報更新完了を通知する.<br>
	 *
	 * @param contentsId
	 *            コンテンツID
	 * @param successFlag
	 *            true 通信成功フラグ false 通信失敗
	 * @param retCode
	 *            通信ステータスコード
	 * @return true 成功 false 失敗
	 */
	public synchronized boolean broadcastContentsInfoUpdateCompleted(String contentsId, boolean successFlag, int retCode) {
		// The log line records the contents id, flag and code exactly as given, so a later failure
		// can be matched to the call that sent them.
		ErrorLogger.logInfo(TAG, "broadcastContentsInfoUpdateCompleted: contentsId = " + contentsId + " success = "
				+ successFlag + " retCode = " + retCode);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				// The flag and code come from the caller and are passed through unchanged; this
				// class does not check them.
				callbacks.getBroadcastItem(i).onContentsInfoUpdateCompleted(contentsId, successFlag, retCode);
			} catch (RemoteException e) {
				// エラー
				e.printStackTrace();
				ErrorLogger.logError(TAG, "Error: broadcastContentsInfoUpdateCompleted: RemoteException");
				callbacks.finishBroadcast();
				return false;
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * ダウンロード開始を通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 */
	public synchronized boolean broadcastItemStarted(int downloadId) {
		ErrorLogger.logInfo(TAG, "postOnItemAddedForBroadcast downloadId= " + downloadId);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onItemStarted(downloadId);
			} catch (RemoteException e) {
				// エラー
				e.printStackTrace();
				ErrorLogger.logError(TAG, "postOnItemAddedForBroadcast: RemoteException: ");
				callbacks.finishBroadcast();
				return false;
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * ログインURLを通知.<br>
	 *
	 * @param loginUrl
	 *            ログインURL文字列
	 */
	public synchronized boolean broadcastLaunchLoginUrl(String loginUrl) {
		ErrorLogger.logInfo(TAG, "postLaunchLoginUrlForBroadcast: " + loginUrl);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onLaunchLoginUrl(loginUrl);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "Error: postLaunchLoginUrlForBroadcast: RemoteException");
				callbacks.finishBroadcast();
				return false;
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * ダウンロードステータス変更を通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 * @param status
	 *            ステータス
	 */
	public synchronized void broadcastStatusChanged(int downloadId, int status) {
		// Unlike the boolean methods, a failure here is only logged, and the caller gets no sign
		// of it.
		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onStatusChanged(downloadId, status);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "RemoteException");
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * エラーの通知を行う.<br>
	 *
	 * @param errorCode
	 *            エラーコード
	 * @return true 成功、false 失敗
	 */
	public synchronized boolean broadcastError(int errorCode) {
		ErrorLogger.logInfo(TAG, "postError(onReceivedError) detail= " + errorCode);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				// The error code goes to every callback with no cookie filter, in contrast to
				// broadcastSampleError.
				callbacks.getBroadcastItem(i).onReceivedError(errorCode);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "Error: postOnReceivedErrorForBroadcast: RemoteException");
				callbacks.finishBroadcast();
				return false;
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * ダウンロードキャンセルをクッキー別に通知する.<br>
	 *
	 * @param cookie
	 *            クッキー
	 * @return true：正常、false:異常
	 */
	public synchronized boolean broadcastSampleCanceled(final int cookie) {
		ErrorLogger.logInfo(TAG, "postOnSampleDownloadCanceledForCookie cookie= " + cookie);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			// The cookie is the id passed to registerCallback. getBroadcastCookie returns it as an
			// Object, and boxing both sides lets equals compare values. With callbacks registered
			// under ids 5, 7 and 5, a call with 5 reaches the first and third only.
			if (((Integer) cookie).equals((Integer) callbacks.getBroadcastCookie(i))) {
				try {
					callbacks.getBroadcastItem(i).onSampleDownloadCanceled();
				} catch (RemoteException e) {
					e.printStackTrace();
					ErrorLogger.logError(TAG, "Error: postOnSampleDownloadCanceledForCookie: RemoteException");
					callbacks.finishBroadcast();
					// A failure among the matching callbacks stops the pass, and any later matches
					// are skipped.
					return false;
				}
			}
		}
		callbacks.finishBroadcast();
		// Returns true when no cookie matches, since nothing was called and nothing failed.
		return true;
	}

	/**
	 * ダウンロードエラーをクッキー別に通知する.<br>
	 *
	 * @param cookie
	 *            クッキー
	 * @param errorCode
	 *            エラーコード
	 * @return true：正常、false:異常
	 */
	public synchronized boolean broadcastSampleError(final int cookie, final int errorCode) {
		ErrorLogger.logInfo(TAG, "postOnSampleDownloadCanceledForCookie cookie= " + cookie);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			// Same cookie filter as broadcastSampleCanceled; only matching callbacks get the error
			// code.
			if (((Integer) cookie).equals((Integer) callbacks.getBroadcastCookie(i))) {
				try {
					callbacks.getBroadcastItem(i).onSampleDownloadError(errorCode);
				} catch (RemoteException e) {
					e.printStackTrace();
					ErrorLogger.logError(TAG, "Error: postOnSampleDownloadErrorForCookie: RemoteException");
					callbacks.finishBroadcast();
					return false;
				}
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * ダウンロード完了をクッキー別に通知.<br>
	 *
	 * @param cookie
	 *            クッキー
	 * @param destFile
	 *            ファイル
	 * @return true 成功 false 失敗
	 */
	public synchronized boolean broadcastSampleFinished(final int cookie, final String destFile) {
		ErrorLogger.logInfo(TAG, "postOnSampleDownloadFinishedForCookie cookie= " + cookie);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			if (((Integer) cookie).equals((Integer) callbacks.getBroadcastCookie(i))) {
				try {
					// destFile is passed as given, with no check for null or for the file's
					// existence.
					callbacks.getBroadcastItem(i).onSampleDownloadFinished(destFile);
				} catch (RemoteException e) {
					e.printStackTrace();
					ErrorLogger.logError(TAG, "Error: postOnSampleDownloadFinishedForCookie: RemoteException");
					callbacks.finishBroadcast();
					return false;
				}
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * ダウンロード開始をクッキー別に通知.<br>
	 *
	 * @param cookie
	 *            クッキー
	 * @return true 成功 false 失敗
	 */
	public synchronized boolean broadcastSampleStarted(final int cookie) {
		ErrorLogger.logInfo(TAG, "postOnSampleDownloadStartedForCookie cookie= " + cookie);

		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			if (((Integer) cookie).equals((Integer) callbacks.getBroadcastCookie(i))) {
				try {
					callbacks.getBroadcastItem(i).onSampleDownloadStarted();
				} catch (RemoteException e) {
					e.printStackTrace();
					ErrorLogger.logError(TAG, "Error: postOnSampleDownloadStartedForCookie: RemoteException");
					callbacks.finishBroadcast();
					return false;
				}
			}
		}
		callbacks.finishBroadcast();
		return true;
	}

	/**
	 * データの変更を通知.<br>
	 *
	 * @param downloadId
	 *            ダウンロードアイテムID
	 * @param kind
	 *            データの種類
	 */
	public synchronized void broadcastChanged(int downloadId, int kind) {
		final int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				// kind is forwarded unchanged; this class gives it no meaning.
				callbacks.getBroadcastItem(i).onChanged(downloadId, kind);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logError(TAG, "RemoteException");
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * コールバックを登録する.<br>
	 *
	 * @param id
	 *            クッキー
	 * @param cb
	 *            コールバック
	 * @throws RemoteException .
	 */
	public synchronized void registerCallback(int id, DownloadCallback cb) throws RemoteException {
		// Logged on every call, even when cb is null and nothing gets registered.
		ErrorLogger.logInfo(TAG, "registerCallback");

		if (cb != null) {
			// The id becomes this callback's cookie, which the Sample broadcasts compare against;
			// several callbacks may share one id.
			callbacks.register(cb, id);
		} else {
			// A null callback is logged and ignored, so the caller gets no exception for it.
			ErrorLogger.logError(TAG, "cb == null");
		}
	}

	/**
	 * コールバックの登録を解除する.<br>
	 *
	 * @param cb
	 *            コールバック
	 * @throws RemoteException .
	 */
	public synchronized void unregisterCallback(DownloadCallback cb) throws RemoteException {
		ErrorLogger.logInfo(TAG, "unregisterCallback");

		if (cb != null) {
			// RemoteCallbackList matches the entry by the callback's binder, so the object passed
			// here must wrap the same binder that was registered.
			callbacks.unregister(cb);
		} else {
			ErrorLogger.logError(TAG, "cb == null");
		}
	}
}
