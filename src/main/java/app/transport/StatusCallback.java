/*
 * Binder callback interface for time, code, named-event, name-list and batch notifications;
 * TransportService.subscribe accepts one per key.
 */
package app.transport;

import android.os.IInterface;

public interface StatusCallback extends IInterface {
    void onTime(long time);
    void onCode(int code);
    void onEvent(String name, int status);
    void onNames(String[] names);
    void onBatch(String[] names, int[] priorities, int[] states, int[] codes);
}
