/*
 * Back and forward navigation with matching capability checks.
 */
package app.viewer.callback;

public interface NavigationListener {
    public void goBack();
    public void goForward();
    public boolean canGoBack();
    public boolean canGoForward();
}
