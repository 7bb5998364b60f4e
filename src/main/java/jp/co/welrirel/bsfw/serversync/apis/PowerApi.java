/*
 * Binds to a remote power service and forwards boolean switch requests to it. bind only starts the
 * asynchronous binding. The connection callback stores the service proxy on connect and clears it
 * on disconnect, and each set method checks that field first. The set methods return -1 when no
 * service is held and 0 otherwise; a RemoteException is logged and does not change the result.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import jp.co.welrirel.bsfw.serversync.ISCPowerService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class PowerApi {
	private static final String TAG = "SCPowerApi";

	private Context context;
	/**
	 * Package-private and written only by the connection callback; null before connecting, after a
	 * disconnect, or if the binder cannot be converted.
	 */
	ISCPowerService service = null;

	public PowerApi(Context context) {
		this.context = context;
	}

	public void bind() {
		Intent it = new Intent(ISCPowerService.class.getName());
		it.setPackage("jp.co.welrirel.exapps");

		if (context.bindService(it, connection, Context.BIND_AUTO_CREATE)) {
			ErrorLogger.logInfo(TAG, "bindService OK");
		} else {
			ErrorLogger.logInfo(TAG, "bindService NG");
		}

	}

	/**
	 * Does not set service to null; only onServiceDisconnected clears it.
	 */
	public void unbind() {
		context.unbindService(connection);
		ErrorLogger.logInfo(TAG, "unbindService OK");
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ErrorLogger.logInfo(TAG, "onServiceConnected");
			PowerApi.this.service = ISCPowerService.PowerServiceStub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			PowerApi.this.service = null;
			ErrorLogger.logInfo(TAG, "onServiceDisconnected");
		}
	};

	/**
	 * Returns -1 only while no service is held; once the call is attempted the result is 0, even
	 * if it threw.
	 */
	public int set3GData(boolean state) {

		if (service == null) {
			ErrorLogger.logInfo(TAG, "set3GData:mPowerService == null");
			return -1;
		}
		try {
			service.set3GData(state);
		} catch (RemoteException e) {
			ErrorLogger.logInfo(TAG, "Error: RemoteException.");
			e.printStackTrace();
		}

		return 0;
	}

	public int set3GPower(boolean state) {
		if (service == null) {
			ErrorLogger.logError(TAG, "set3GPower:mPowerService == null");
			return -1;
		}
		try {
			service.set3GPower(state);
		} catch (RemoteException e) {
			ErrorLogger.logInfo(TAG, "Error: RemoteException.");
			e.printStackTrace();
		}

		return 0;
	}

	public int setWifiPower(boolean state) {
		if (service == null) {
			ErrorLogger.logInfo(TAG, "setWifiPower:mPowerService == null");
			return -1;
		}
		try {
			service.setWifiPower(state);
		} catch (RemoteException e) {
			ErrorLogger.logInfo(TAG, "Error: RemoteException.");
			e.printStackTrace();
		}

		return 0;
	}

}
