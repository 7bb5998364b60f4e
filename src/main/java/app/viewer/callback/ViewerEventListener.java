/*
 * Exception and int status callbacks, the same pair that opens ViewerListener.
 */
package app.viewer.callback;

public interface ViewerEventListener {
    void onException(Exception ex);

    void onStatusChanged(int status);
}
