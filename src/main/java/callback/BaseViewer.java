/*
 * Takes no argument, so the implementer picks the direction from its own state.
 */
package callback;

/** The viewer's content view (BaseWebView): it shows or hides its call button on request. */
public interface BaseViewer {
    void toggleCallButton();
}
