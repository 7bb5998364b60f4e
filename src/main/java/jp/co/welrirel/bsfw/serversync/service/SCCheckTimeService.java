/*
 * Bound service that exposes ServerTimeChecker to clients through the AIDL TimeCheckCallback
 * interface. onBind hands every client the same stub. Each verifyTime or checkTime call builds a
 * fresh ServerTimeChecker around the service's context, while truncateToSecond goes straight to
 * the static helper.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import jp.co.welrirel.bsfw.serversync.TimeCheckCallback;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class SCCheckTimeService extends Service {

    final static String TAG = "SCCheckTimeService";

    Context context = null;

    public SCCheckTimeService() {
        // The service itself serves as the Context passed to every ServerTimeChecker the binder
        // creates.
        context = this;
        ErrorLogger.logInfo(TAG, "SCCheckTimeService is created");
    }

    /*
     * Binder object of AIDL type
     */
    TimeCheckCallback.Stub binder = new TimeCheckCallback.Stub() {

        @Override
        public int verifyTime() throws RemoteException {
            // A new checker is created on every call, so no checker state carries over between
            // calls or clients.
            ServerTimeChecker mChecker = new ServerTimeChecker(context);
            return mChecker.verifyTime();
        }

        @Override
        public int checkTime() throws RemoteException {
            ServerTimeChecker mChecker = new ServerTimeChecker(context);
            return mChecker.checkTime();
        }

        @Override
        public int truncateToSecond(int inTime) throws RemoteException {
            return ServerTimeChecker.truncateToSecond(inTime);
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        ErrorLogger.logInfo(TAG, "SCCheckTimeService onBind");
        return binder;
    }
}
