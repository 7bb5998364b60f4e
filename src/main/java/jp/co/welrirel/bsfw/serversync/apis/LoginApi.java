/*
 * Binds to a remote login service, forwards login requests to it and passes its events on to one
 * LoginListener. bind only starts the binding. When the connection arrives, the service interface
 * and a cookie obtained from it are stored, a callback stub is registered, and the listener is
 * told it is connected. Each request method sends that cookie, and when the service is absent or a
 * remote call fails it reports a numeric code through onStateChanged. Incoming events go to the
 * listener, and all but onCode must also pass the optional FilterHolder for state 1.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.ISCLoginCallback;
import jp.co.welrirel.bsfw.serversync.ISCLoginService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class LoginApi {
	private static final String TAG = "SCLoginApi";

	private Context context = null;

	/**
	 * Handle issued by the service on connection and sent with each request; it stays 0 if
	 * getCookie never succeeded.
	 */
	private int cookie;
	private ISCLoginService loginService = null;
	private LoginListener listener = null;
	/**
	 * Optional event filter; when null, every event passes.
	 */
	private FilterHolder checker;
	/**
	 * True from onServiceConnected until onServiceDisconnected, which lets setListener announce
	 * the connection to a listener that is attached late.
	 */
	private boolean bound = false;

	public LoginApi(Context context) {
		this.context = context;
	}

	/**
	 * With no checker there is no filtering, so every state is allowed; otherwise the checker
	 * decides.
	 */
	private boolean isAllowed(int state) {
		if (checker == null) {
			return true;
		}
		return checker.isAllowed(state);
	}

	/**
	 * Codes are dropped silently when no listener is set.
	 */
	private void reportError(int errorNum) {
		if (listener != null)
			listener.onStateChanged(errorNum);
	}

	/**
	 * Binding is asynchronous, so a true result only means the request was accepted. loginService
	 * stays null until onServiceConnected runs, and request methods called before then report
	 * 70036.
	 */
	public void bind() {
		Intent it = new Intent(ISCLoginService.class.getName());
		it.setPackage("jp.co.welrirel.exapps");

		if (context.bindService(it, connection, Context.BIND_AUTO_CREATE)) {
			ErrorLogger.logInfo(TAG, "bindService OK");
		} else {
			ErrorLogger.logInfo(TAG, "bindService NG");
		}


	}

	/**
	 * Unregisters the callback before unbinding so the service stops calling into this object.
	 * Without a service it reports 70036 and unbinds nothing. Both steps share one try block, so a
	 * RemoteException from unregistering also skips unbindService.
	 */
	public void unbind() {
		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return;
		}
		try {
			loginService.unregisterCallback(callback);
			context.unbindService(connection);
		} catch (RemoteException e) {
			e.printStackTrace();
			ErrorLogger.logDebug(TAG, "RemoteException");
		}

	}

	/**
	 * Purely local: no service call is made, and onCancel runs only if a listener exists and the
	 * filter allows state 1.
	 */
	public void notifyCancel() {
		if (listener == null) {
			ErrorLogger.logDebug(TAG, "mListener == null");
			return;
		}
		if (isAllowed(1)) {
			listener.onCancel();
		}
	}

	/**
	 * The path depends on BsfwClient.queryStatus. Status 0 stores the primary text as user id with
	 * the password, then starts the login. The composed code (8, 0) starts the login without
	 * storing an account. Any other status reports 10006. setUserAccount reports its own failure
	 * first, so a remote error there yields 70006 and then 10006, and the login call is skipped.
	 */
	public void passwordLogin(String password) {

		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return;
		}


		int ret = BsfwClient.queryStatus(context);
		if (ret == 0) {
			//activated
			String userId = BsfwClient.readPrimaryText(context);
			boolean bRet = setUserAccount(userId, password);
			if (bRet == false) {
				ErrorLogger.logVerbose(TAG, "Error: passwordLogin: setUserAccount");
				reportError(10006);
				return;
			}

			try {
				loginService.passwordLogin(cookie);
			} catch (RemoteException e) {
				ErrorLogger.logDebug(TAG, "RemoteException");
				reportError(70006);
				return;
			}

		} else if (ret == ResultCodes.composeCode(8, 0)) {
			//guest mode
			ErrorLogger.logInfo(TAG, "passwordLogin: guest mode: ret:" + ret);
			try {
				loginService.passwordLogin(cookie);
			} catch (RemoteException e) {
				ErrorLogger.logDebug(TAG, "RemoteException");
				reportError(70006);
				return;
			}

		} else {
			//some error occured. this is not error of passwordLogin api, but checkactivation.
			ErrorLogger.logVerbose(TAG, "Error: passwordLogin: checkActivation: ret:" + ret);
			reportError(10006);
			return;
		}
	}


	/**
	 * If the connection is already up, onConnected is delivered at once, so the listener can be
	 * attached before or after bind.
	 */
	public void setListener(LoginListener listener) {
		this.listener = listener;
		if (bound) {
			listener.onConnected();
		}
	}

	public void setChecker(FilterHolder checker) {
		this.checker = checker;
	}

	/**
	 * Only sends the request; the address comes back later through onProgress as onMailAddress.
	 * Unlike the other requests, a missing service or a remote failure is not reported to the
	 * listener.
	 */
	public void getMailAddress() {
		ErrorLogger.logInfo(TAG, "getMailAdress");
		if (loginService == null) {
			return;
		}
		try {
			loginService.getMailAdress();
		} catch (RemoteException e) {

		}
	}

	/**
	 * Returns the service's answer, or false when unbound (after reporting 70036) or when the
	 * remote call fails (after reporting 70006).
	 */
	public boolean setUserAccount(String userId, String password) {
		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return false;
		}
		try {
			return loginService.setUserAccount(cookie, userId, password);
		} catch (RemoteException e) {
			ErrorLogger.logDebug(TAG, "Error: RemoteException");
			reportError(70006);
			return false;
		}
	}

	/**
	 * Returns null both when unbound and when the remote call fails, after reporting 70036 or
	 * 70006 respectively.
	 */
	public String getUserId() {
		String userId = null;
		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return userId;
		}

		try {
			userId = loginService.getUserId();

		} catch (RemoteException e) {
			ErrorLogger.logDebug(TAG, "Error: getUserId: RemoteException");
			reportError(70006);
			return null;
		}

		return userId;
	}

	/**
	 * Incoming binder calls, so they may arrive on a thread other than the main one. Each event
	 * maps to a differently named listener method: onMessage to onLoginUrlLoaded, onFailure to
	 * onLoginFinishedUrl, onStart to onActivateFinished, onProgress to onMailAddress, and onFinish
	 * to onLoginFinished.
	 */
	private ISCLoginCallback callback = new ISCLoginCallback.Stub() {

		// Goes to onStateChanged without consulting the filter, unlike the other events.
		@Override
		public void onCode(int errorNum) throws RemoteException {
			ErrorLogger.logInfo(TAG, "onReceivedError check. errorNum = " + errorNum);
			if (listener != null)
				listener.onStateChanged(errorNum);
		}

		@Override
		public void onMessage(String url) throws RemoteException {
			ErrorLogger.logInfo(TAG, "loadLoginUrl check. url = " + url);
			if (listener != null && isAllowed(1)) {
				listener.onLoginUrlLoaded(url);
			}
		}

		@Override
		public void onFailure(String url) throws RemoteException {
			ErrorLogger.logInfo(TAG, "onLoginFinishedUrl check. url = " + url);
			if (listener != null && isAllowed(1)) {
				listener.onLoginFinishedUrl(url);
			}
		}

		@Override
		public void onStart() throws RemoteException {
			ErrorLogger.logInfo(TAG, "onActivateFinished check.");
			if (listener != null && isAllowed(1)) {
				listener.onActivateFinished();
			}
		}

		@Override
		public void onProgress(String address, int status) {
			ErrorLogger.logInfo(TAG, "getMailAdress check. adress = " + address);
			if (listener != null && isAllowed(1)) {
				listener.onMailAddress(address, status);
			}
		}

		@Override
		public void onFinish() throws RemoteException {
			ErrorLogger.logInfo(TAG, "onLoginFinished check.");
			if (listener != null && isAllowed(1)) {
				listener.onLoginFinished();
			}
		}

	};

	/**
	 * Same as reLogin, but passes the given url to the service instead of null.
	 */
	public void reLoginWithUrl(String url) {
		ErrorLogger.logInfo(TAG, "reLogin with url");
		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return;
		}
		try {
			loginService.reLogin(cookie, url);
		} catch (RemoteException e) {
			ErrorLogger.logDebug(TAG, "RemoteException");
			reportError(70006);
		}
	}

	public void activate(String userId, String msg) {
		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return;
		}
		try {
			loginService.activate(cookie, userId, msg);
		} catch (RemoteException e) {
			ErrorLogger.logDebug(TAG, "RemoteException");
			reportError(70006);
		}
	}


	public void reLogin() {
		ErrorLogger.logInfo(TAG, "reLogin");
		if (loginService == null) {
			ErrorLogger.logDebug(TAG, "mLoginService == null");
			reportError(70036);
			return;
		}
		try {
			loginService.reLogin(cookie, null);
		} catch (RemoteException e) {
			ErrorLogger.logDebug(TAG, "RemoteException");
			reportError(70006);
		}
	}


	/**
	 * bound is set even if no interface can be obtained from the binder. The cookie is fetched
	 * before registerCallback because registration sends it; if getCookie fails, registration goes
	 * ahead with the previous value, which is 0 on the first connection.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bound = true;

			loginService = ISCLoginService.LoginServiceStub.asInterface(service);

			if (loginService == null) {
				ErrorLogger.logDebug(TAG, "mLoginService == null");
				return;
			}
			ErrorLogger.logInfo(TAG, "mLoginConnection is created.");
			try {
				cookie = loginService.getCookie();
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logDebug(TAG, "RemoteException");
			}
			try {
				loginService.registerCallback(cookie, callback);
			} catch (RemoteException e) {
				e.printStackTrace();
				ErrorLogger.logDebug(TAG, "RemoteException");
			}
			if (listener != null) {
				listener.onConnected();
			} else {
				ErrorLogger.logVerbose(TAG, "call setListener befor bind");
			}
		}

		// Clears bound but keeps loginService; onDisconnected is sent only if a service had been
		// obtained and a listener is set.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;

			if (loginService == null) {
				ErrorLogger.logDebug(TAG, "mLoginService == null");
				return;
			}
			if (listener != null)
				listener.onDisconnected();
		}

	};
}
