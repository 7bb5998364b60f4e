/*
 * Fans out login events to every ISCLoginCallback registered in an Android RemoteCallbackList.
 * Each broadcast method is synchronized and takes a snapshot with beginBroadcast. It calls every
 * callback in turn, logs a RemoteException at info level and carries on, then ends with
 * finishBroadcast, so no method reports a failure to the caller. The broadcast names do not match
 * the callback names: each one forwards through a single, differently named callback method, noted
 * at its call.
 */
package jp.co.welrirel.bsfw.serversync;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class LoginCallbackList {
    private static final String TAG = "SCLoginCallbackList";
    /**
     * The id passed at registration is stored as each callback's cookie, but nothing here reads
     * it, so every broadcast reaches every callback.
     */
    private RemoteCallbackList<ISCLoginCallback> callbacks;

    public LoginCallbackList() {
        callbacks = new RemoteCallbackList<>();
    }

    /**
     * ログイン完了を通知.<br>
     *
     * @param uid 文字列UID
     * @param status ログイン結果
     */
    public synchronized void broadcastLoginResult(String uid, int status) {
        // finishBroadcast must follow every beginBroadcast, even when there are zero callbacks, or
        // the next broadcast throws.
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // The login result reaches callbacks as onProgress(uid, status).
                callbacks.getBroadcastItem(i).onProgress(uid, status);
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logInfo(TAG, "RemoteException");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * ログアウトを通知.<br>
     */
    public synchronized void broadcastLogout() {
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // Logout is delivered as onStart, with no arguments.
                callbacks.getBroadcastItem(i).onStart();
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logInfo(TAG, "RemoteException");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * ログインURLを通知.<br>
     *
     * @param targetUrl ログインに使用されるURL
     */
    public synchronized void broadcastLoginUrl(String targetUrl) {
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // The login URL goes out through onMessage.
                callbacks.getBroadcastItem(i).onMessage(targetUrl);
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logInfo(TAG, "RemoteException");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * セッション失効を通知.<br>
     */
    public synchronized void broadcastSessionExpired() {
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // Session expiry is delivered as onFinish.
                callbacks.getBroadcastItem(i).onFinish();
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logInfo(TAG, "RemoteException");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * ユーザIDの変更を通知.<br>
     *
     * @param userId 文字列UID
     */
    public synchronized void broadcastUserIdChanged(String userId) {
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // The new user id goes out through onFailure.
                callbacks.getBroadcastItem(i).onFailure(userId);
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logInfo(TAG, "RemoteException");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * サーバエラーを通知.<br>
     *
     * @param httpCode HTTPコード
     */
    public synchronized void broadcastLoginError(int httpCode) {
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // The HTTP code is forwarded unchanged through onCode.
                callbacks.getBroadcastItem(i).onCode(httpCode);
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorLogger.logInfo(TAG, "RemoteException");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * コールバックを登録する.<br>
     *
     * @param id クッキー
     * @param cb コールバック
     */
    public synchronized void registerCallback(int id, ISCLoginCallback cb) throws RemoteException {
        // A null callback is only logged; no exception reaches the caller.
        if (cb != null) {
            callbacks.register(cb, id);
        } else {
            ErrorLogger.logInfo(TAG, "cb == null");
        }
    }

    /**
     * コールバックの登録を解除する.<br>
     *
     * @param cb コールバック
     */
    public synchronized void unregisterCallback(ISCLoginCallback cb) throws RemoteException {
        if (cb != null) {
            // Entries are matched by the callback's binder, so the object must wrap the binder
            // that was registered.
            callbacks.unregister(cb);
        } else {
            ErrorLogger.logInfo(TAG, "cb == null");
        }
    }
}
