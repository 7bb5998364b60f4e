/*
 * Offers an onReceive callback taking a context and an intent, and performs no action when called.
 */
package jp.co.welrirel.android.gp.imj.mplayer;

import android.content.Context;
import android.content.Intent;

public class MediaPlayerEventReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
