/*
 * Declares activity-style lifecycle and key callbacks whose bodies do nothing. The class extends
 * nothing, so these run only when other code calls them, and onKeyDown and onKeyUp both return
 * false.
 */
package jp.co.welrirel.android.gp.imj.mplayer;

import android.os.Bundle;
import android.view.KeyEvent;

public class MediaPlayerActivity {

    /** Constructor */
    public MediaPlayerActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onStop() {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onPause() {
    }

    public void onResume() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public boolean onKeyUp(KeyEvent event) {
        return false;
    }
}
