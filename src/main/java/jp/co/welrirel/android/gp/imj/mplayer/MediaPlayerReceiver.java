/*
 * Accepts a MediaPlayerServiceStub at construction without storing it, and offers an onReceive
 * callback that performs no action.
 */
package jp.co.welrirel.android.gp.imj.mplayer;

import android.content.Context;
import android.content.Intent;

public class MediaPlayerReceiver {
    /**
     * Constructor
     * 
     * @param msstub
     */
    public MediaPlayerReceiver(MediaPlayerServiceStub msstub) {
    }

    public void onReceive(Context context, Intent intent) {
    }

}
