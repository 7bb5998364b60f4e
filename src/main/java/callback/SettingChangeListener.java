/*
 * The changed view is passed in, so one listener can serve several views.
 */
package callback;

import android.view.View;

/** Told when a view's display settings change (and with them its page count). */
public interface SettingChangeListener {
    void onSettingChanged(View view);
}
