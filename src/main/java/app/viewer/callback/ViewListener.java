/*
 * Notified with the view being attached or detached.
 */
package app.viewer.callback;

import android.view.View;

public interface ViewListener {
    public void onViewAttached(View attachedView);
    public void onViewDetached(View detachedView);
}
