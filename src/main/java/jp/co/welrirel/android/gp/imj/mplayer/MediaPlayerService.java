/*
 * Declares service-style callbacks whose bodies do nothing. onBind returns null, so no binder is
 * handed out, and onUnbind returns false.
 */
package jp.co.welrirel.android.gp.imj.mplayer;

import android.content.Intent;
import android.os.IBinder;

public class MediaPlayerService {
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
    }

    public void onStart(Intent intent, int startId) {
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }
}
