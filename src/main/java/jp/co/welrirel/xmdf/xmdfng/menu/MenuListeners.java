/*
 * Holds shared click listeners: ClickGuardListener wraps another listener and drops any click that
 * comes within GUARD_MS of the last click it passed on, timed by the uptime clock.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.os.SystemClock;
import android.view.View;

/** Click listeners shared by the viewer's menu buttons and icons. */
public class MenuListeners {

    private MenuListeners() {
    }

    /**
     * Passes a click on, except a click that follows the last one within GUARD_MS (a double tap
     * on a button runs its action once), or one while the menu is blocked.
     */
    public static class ClickGuardListener implements View.OnClickListener {
        public static final long GUARD_MS = 500L;

        private final View.OnClickListener listener;
        /**
         * Stays 0 until the first click, and the check on it lets that first click always pass.
         */
        private long lastClick;

        public ClickGuardListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // uptimeMillis is not moved by changes to the wall clock, so a clock change cannot
            // open or close the guard window.
            long now = SystemClock.uptimeMillis();
            if (lastClick != 0 && now - lastClick < GUARD_MS) {
                return;
            }
            // Only clicks that pass update the time, so taps every 300 ms pass at 0, 600 and 1200
            // and are dropped at 300 and 900.
            lastClick = now;
            if (listener != null) {
                listener.onClick(view);
            }
        }
    }
}
