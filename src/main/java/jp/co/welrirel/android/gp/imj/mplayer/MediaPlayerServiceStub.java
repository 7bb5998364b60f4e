/*
 * Declares create, start-command, bind and destroy callbacks with empty bodies. onBind returns
 * null, so callers receive no binder.
 */
package jp.co.welrirel.android.gp.imj.mplayer;

import android.content.Intent;
import android.os.IBinder;

public class MediaPlayerServiceStub {
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onStartCommand(Intent intent, int startId) {
    }

}
