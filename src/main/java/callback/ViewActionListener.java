/*
 * No arguments or result; each view decides what its action does.
 */
package callback;

/** A content view that runs its own action when the viewer's action key is pressed. */
public interface ViewActionListener {
    void runAction();
}
