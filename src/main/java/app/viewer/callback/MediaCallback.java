/*
 * Its one method's flag sets or clears the view's click lock.
 */
package app.viewer.callback;

/** The bookmark manager as a page view sees it: the view locks its clicks while it works. */
public interface MediaCallback {
    void setClickLocked(boolean lock);
}
