/*
 * Callback pair with no arguments, one for start and one for stop.
 */
package app.viewer.callback;

public interface ActionListener {
    public void onStop();
    public void onStart();
}
