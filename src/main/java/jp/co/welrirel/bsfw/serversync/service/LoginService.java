/*
 * Exposes login, activation and mail-address lookup to bound clients as a binder stub, running the
 * network work as Runnables posted to the service's login Handler. The status monitor's online
 * flag acts as a busy marker: activate and reLogin refuse to start while it is set, set it before
 * posting, and the login and activate tasks clear it when they finish. Each posted request is
 * bracketed by startSCServiceSelf before posting and stopSCServiceSelf in the task's finally
 * block, or at once when the post fails. Results reach clients through the callback list, and a
 * successful activation also sends a package-scoped broadcast.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;

import account.TidProvider;
import jp.co.welrirel.bsfw.serversync.ISCLoginCallback;
import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import jp.co.welrirel.bsfw.serversync.LoginCallbackList;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.LoginHandler;
import jp.co.welrirel.bsfw.serversync.CrashHandler;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Methods run on binder threads, so network work is posted to loginHandler; setUserAccount is the
 * exception and calls serverClient.setLoginInfo directly on the calling thread.
 */
public class LoginService extends ISCLoginService.Stub {
    //log tag
    private static final String LOG_TAG = "SCLoginService";

    /**
     * 復帰処理完了
     */
    public static final String ACTION_ACTIVATE_COMPLETED = "jp.co.welrirel.bsfw.ACTIVATE_COMPLETED";

    /**
     * Uncaught-exception handlers installed on the handler thread while a task runs: this one for
     * activation, basicLoginHandler for login and mail lookup; being static, every instance shares
     * them.
     */
    private static final CrashHandler activateRunHandler =
            new CrashHandler("ActivateRun");

    private static final CrashHandler basicLoginHandler =
            new CrashHandler("BasicLoginRun");

    private ServerConfig accountHelper;
    private LoginHandler serverClient;
    /**
     * Shared with the service; its online flag is the busy marker checked by activate, reLogin and
     * setUserAccount.
     */
    private SCStatusMonitor statusMonitor;
    /**
     * The service's Handler; all three tasks run on its looper thread, one after another in post
     * order.
     */
    private Handler loginHandler;

    /**
     * Registered client callbacks; every result and error of the tasks is broadcast through this
     * list.
     */
    private LoginCallbackList loginCallbacks = new LoginCallbackList();

    private SCService service;

    private Context context;

    public LoginService(final SCService service) {
        this.accountHelper = new ServerConfig(service);
        this.serverClient = new LoginHandler(service);
        this.statusMonitor = service.getStatusMonitor();
        this.loginHandler = service.getLoginHandler();
        this.service = service;
        this.context = service;

        ErrorLogger.logInfo(LOG_TAG, LOG_TAG + " is created");
    }

    @Override
    public void activate(int passCode, String passWd, String mailPassWd) throws RemoteException {
        // Already busy: returns silently with no callback, unlike reLogin, which reports 10007.
        if(this.statusMonitor.isOnline()) {
            ErrorLogger.logInfo(LOG_TAG, "Login_in_processing");
            return;
        }

        // Set before posting so a second call arriving before the task starts is turned away.
        this.statusMonitor.setOnline(true);

        // passWd and mailPassWd are passed on to serverClient.activate in that order.
        Runnable runnable = new ActivateTask(passCode, passWd, mailPassWd);

        // Started before posting so the service stays alive until the task's finally block stops
        // it; if post returns false the task will never run, so the start is undone at once.
        this.service.startSCServiceSelf();
        boolean result = this.loginHandler.post(runnable);
        if (!result) {
            this.service.stopSCServiceSelf();
        }
    }

    @Override
    public int getCookie() throws RemoteException {
        // Hands out an id from the status monitor; clients pass it back to registerCallback and
        // the login calls.
        int cookie = this.statusMonitor.generateId();
        return cookie;
    }

    @Override
    public void getMailAdress() throws RemoteException {
        // No busy check and no online flag here, so this can be queued while a login runs; it then
        // runs after it on the same thread.
        Runnable runnable = new MailAddressTask();

        this.service.startSCServiceSelf();
        boolean result = this.loginHandler.post(runnable);
        if (!result) {
            this.service.stopSCServiceSelf();
        }
    }

    @Override
    public String getUserId() throws RemoteException {
        String returnID = null;
        // Returns whatever serverClient has stored, with no network call; null is logged and
        // passed to the caller unchanged.
        returnID = serverClient.getStoredDeviceInfo();
        if (returnID == null) {
            ErrorLogger.logInfo(LOG_TAG, "return UserId == null");
        }
        return returnID;
    }

    @Override
    public void passwordLogin(int cookie) throws RemoteException {
        // Same as reLogin with a null user id, which makes a successful LoginTask broadcast
        // session-expired rather than user-id-changed.
        reLogin(cookie, null);
    }

    @Override
    public void reLogin(int cookie, String userId) throws RemoteException {
        //通信中はログイン処理をさせない
        if(this.statusMonitor.isOnline()) {
            // Unlike activate, a busy login reports error 10007 to the callbacks. The online flag
            // of the running request is left as it is.
            this.loginCallbacks.broadcastLoginError(10007);
            ErrorLogger.logInfo(LOG_TAG, "Login_in_processing");
            return;
        }

        this.statusMonitor.setOnline(true);

        // LoginTask keeps only the user id; the cookie is not stored.
        Runnable runnable = new LoginTask(cookie, userId);

        this.service.startSCServiceSelf();
        boolean result = this.loginHandler.post(runnable);
        if (!result) {
            this.service.stopSCServiceSelf();
        }
    }

    @Override
    public void registerCallback(int cookie, ISCLoginCallback func)  throws RemoteException {
        this.loginCallbacks.registerCallback(cookie, func);
    }

    @Override
    public boolean setUserAccount(int cookie, String userId, String password) throws RemoteException {
        // Without a tid from TidProvider it returns false before touching the online flag.
        if (TidProvider.getTid(this.context) == null) {
            ErrorLogger.logVerbose(LOG_TAG, "tid == null");
            return false;
        }
        if(this.statusMonitor.isOnline()) {
            ErrorLogger.logError(LOG_TAG, "Login_in_processing");
            return false;
        }

        // Set around the synchronous setLoginInfo call so activate and reLogin are refused
        // meanwhile; it is cleared before the status check, so a failed status still frees it.
        this.statusMonitor.setOnline(true);

        ProgressState state = this.serverClient.setLoginInfo(userId, password);

        this.statusMonitor.setOnline(false);

        // Only status 0 counts as success.
        if(0 != state.status){
            ErrorLogger.logError(LOG_TAG, "Error: setUserAccount");
            return false;
        }

        return true;
    }

    @Override
    public void unregisterCallback(ISCLoginCallback func) throws RemoteException {
        this.loginCallbacks.unregisterCallback(func);
    }

    /**
     * Used by all three tasks. On failure it reports through handleResult, which broadcasts a
     * login error and clears the online flag, and it removes the thread's uncaught-exception
     * handler because the caller returns early and skips its own cleanup.
     */
    private boolean checkNetwork(Context context) {
        if(this.statusMonitor.isActiveNetworkConnected(context)) {
            return true;
        } else {
            ErrorLogger.logInfo(LOG_TAG, "network unavailable.");
            // handleResult checks the network again; if it is still down the reported detail
            // becomes 30001, unless this state's progress is 10007.
            handleResult(new ProgressState(130, 30001),
                    context
            );
            Thread.currentThread().setUncaughtExceptionHandler(null);
            return false;
        }
    }

    private void handleResult(ProgressState state, Context context) {
        ErrorLogger.logInfo(LOG_TAG,
                "result = " + state.status + " detail = " + state.progress + " responseCode = " + state.subStatus
        );

        // Detail sent to callbacks is the state's progress, replaced by 30001 when the network is
        // down, while 10007 is always kept. Example: progress 500 with no network reports 30001;
        // with network it reports 500.
        int detail = state.progress;
        if(detail != 10007) {
            if(!this.statusMonitor.isActiveNetworkConnected(context)) {
                ErrorLogger.logInfo(LOG_TAG, "network unavailable.");
                detail = 30001;
            }
        }

        finishLogin(
                detail
        );
    }

    /**
     * Ends a failed request: every registered callback gets the error code, then the busy flag is
     * released.
     */
    private void finishLogin(int result) {
        this.loginCallbacks.broadcastLoginError(result);
        this.statusMonitor.setOnline(false);
    }

    /**
     * 復帰処理完了の通知を発行する
     * @param context Context
     */
    public static void sendActivateBroadcast(final Context context) {
        // setPackage limits delivery to receivers in the named package.
        Intent i =  new Intent(ACTION_ACTIVATE_COMPLETED);
        i.setPackage("jp.co.welrirel.exapps");
        context.sendBroadcast(i);
    }

    /**
     * パスワードによるログイン処理<br>
     * パスワードによるログインを行う
     */
    private class LoginTask implements Runnable {

        /**
         * User id given to reLogin, null from passwordLogin; it decides which success callback is
         * sent.
         */
        private String mPasswd;

        public LoginTask(int cookie, String passWd) {
            mPasswd = passWd;
        }

        @Override
        public void run() {
            try {
                // A crash on the handler thread during the run goes to basicLoginHandler; the
                // normal exit paths remove it again.
                Thread.currentThread().setUncaughtExceptionHandler(
                        LoginService.basicLoginHandler
                );
                if (!checkNetwork(context)) {
                    LoginService.this.statusMonitor.setOnline(false);
                    return;
                }

                ProgressState result = serverClient.login();

                if (0 == result.status) {
                    ErrorLogger.logInfo(LOG_TAG, "Success: Login");

                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // getSystemService may return null, so the notification posted by
                    // ServiceNotification.showReauthNotification under REAUTH_ID is cancelled only
                    // when a manager is available.
                    if (null != notificationManager) {
                        notificationManager.cancel(ServiceNotification.REAUTH_ID);
                    }

                    if (null == mPasswd) {
                        LoginService.this.loginCallbacks.broadcastSessionExpired();

                    } else {
                        LoginService.this.loginCallbacks.broadcastUserIdChanged(mPasswd);
                    }
                } else {
                    ErrorLogger.logInfo(LOG_TAG, "Error: Login");
                    handleResult(result, context);
                }
                // Cleared on success and failure alike; on failure handleResult has already
                // cleared it.
                LoginService.this.statusMonitor.setOnline(false);
                Thread.currentThread().setUncaughtExceptionHandler(null);
            } finally {
                // Pairs with startSCServiceSelf in reLogin and runs even if login throws.
                LoginService.this.service.stopSCServiceSelf();
            }
        }

    }

    /**
     * メールアドレスの取得<br>
     * 取得結果をコールバックに通知する
     */
    private class MailAddressTask implements Runnable {

        public MailAddressTask() {
        }

        @Override
        public void run() {
            try {
                Thread.currentThread().setUncaughtExceptionHandler(
                        LoginService.basicLoginHandler
                );
                // With no network, clients get both the login error sent by checkNetwork and this
                // empty result with code 30001.
                if (!checkNetwork(context)) {
                    LoginService.this.loginCallbacks.broadcastLoginResult(
                            "", 30001);
                    return;
                }

                // メールアドレスを取得する。
                ProgressState result = serverClient.fetchMailAddress();

                if(0 == result.status) {
                    ErrorLogger.logInfo(LOG_TAG, "Success: GetMailAdress");
                    // On success the address is read from serverClient's mail field after the
                    // fetch.
                    LoginService.this.loginCallbacks.broadcastLoginResult(
                            LoginService.this.serverClient.mail, 0);
                } else {
                    ErrorLogger.logInfo(LOG_TAG, "Error: GetMailAdress");
                    // Failure sends an empty address with the state's progress value as the code.
                    LoginService.this.loginCallbacks.broadcastLoginResult("", result.progress);
                }
                Thread.currentThread().setUncaughtExceptionHandler(null);
            } finally {
                // Pairs with startSCServiceSelf in getMailAdress.
                LoginService.this.service.stopSCServiceSelf();
            }


        }

    }

    /**
     * 復帰処理<br>
     * 成功時に復帰処理完了の通知を発行する
     */
    @SuppressWarnings("static-access")
    private class ActivateTask implements Runnable {

        String userAuth;
        String pwd;

        /**
         * userAuth and pwd are the second and third arguments of activate; the cookie is not kept.
         */
        public ActivateTask(int cookie, String userAuth, String pwd) {
            this.userAuth = userAuth;
            this.pwd = pwd;
        }

         @Override
        public void run() {
             try {
                 Thread.currentThread().setUncaughtExceptionHandler(
                         LoginService.activateRunHandler
                 );
                 if (!checkNetwork(context)) {
                     LoginService.this.statusMonitor.setOnline(false);
                     return;
                 } else {
                     ProgressState result = serverClient.activate(this.userAuth, this.pwd);

                     if (0 == result.status) {
                         ErrorLogger.logInfo(LOG_TAG, "Success: Activate");
                         // Success notifies clients through broadcastLogout, then broadcasts
                         // ACTION_ACTIVATE_COMPLETED.
                         LoginService.this.loginCallbacks.broadcastLogout();
                         sendActivateBroadcast(context);
                     } else {
                         ErrorLogger.logInfo(LOG_TAG, "Error: Activate");
                         handleResult(result, context);
                     }
                         // Reached after success or failure; when checkNetwork fails the flag is
                         // cleared in the branch above instead.
                         LoginService.this.statusMonitor.setOnline(false);
                         Thread.currentThread().setUncaughtExceptionHandler(null);
                 }
             } finally {
                 LoginService.this.service.stopSCServiceSelf();
             }
        }

    }
}
