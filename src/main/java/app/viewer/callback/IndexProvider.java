/*
 * Supplies an int index together with a readiness check for it.
 */
package app.viewer.callback;

public interface IndexProvider {
    public int getIndex();
    public boolean isIndexReady();
}
