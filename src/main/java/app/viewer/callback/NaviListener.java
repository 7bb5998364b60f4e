/*
 * One no-argument callback with no result, run after the jump completes.
 */
package app.viewer.callback;

/** Told by the viewer when a jump from the navigation palette has finished. */
public interface NaviListener {
    void onJumpDone();
}
