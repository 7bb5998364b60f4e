/*
 * Contract for objects that free their held resources through one release call.
 */
package app.release;

public interface Releasable {

    void release();
}
