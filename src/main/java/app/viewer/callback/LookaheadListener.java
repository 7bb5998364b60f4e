/*
 * Receives results as a string-keyed map of untyped values, then a done signal.
 */
package app.viewer.callback;

import java.util.HashMap;

public interface LookaheadListener {

    public abstract void onLookahead(HashMap<String, Object> map);

    public abstract void onLookaheadDone();
}
