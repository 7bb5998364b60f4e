/*
 * Two read-only boolean state queries, locked and active.
 */
package app.viewer.callback;

public interface ToggleListener {
    public boolean isLocked();
    public boolean isActive();
}
