/*
 * Takes no arguments and returns nothing, so the implementer keeps what it frees.
 */
package callback;

/** A page view built ahead of time beside the current one; closed when it is dropped. */
public interface PageView {
    void close();
}
