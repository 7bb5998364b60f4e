package jp.co.welrirel.lib.display;

/**
 * A ValueListener is notified when the value it is monitoring changes.
 */
public interface ValueListener {
    /**
     * This method is invoked right after the monitored value changes.
     *
     * @param index         The index of the changed value.
     * @param valueObserved The new value object.
     */
    public void onValueChanged(int index, Object valueObserved);
}
