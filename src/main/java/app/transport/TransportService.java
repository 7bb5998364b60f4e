/*
 * Binder service interface, an IInterface, whose operations act on string targets or keys, or take
 * no argument and return ints. It ties in the other binder types: subscribe takes a
 * StatusCallback, and registerCallback takes a ResultInterface.
 */
package app.transport;

import android.os.IInterface;

public interface TransportService extends IInterface {
    int setTier(String target, int tier);
    int getTotal();
    int getRetries(String target);
    int getCode();
    void cancel(String target);
    int deleteItem(String target);
    int queryFeature(String feature);
    int setOption(String key, int option);
    int removeEntry(String key);
    int lookup(String key);
    int updateOption(String key, int option);
    void subscribe(String key, StatusCallback callback);
    int getStatus();
    int getCount();
    int getDepth();
    int getPendingCount();
    int registerCallback(String key, ResultInterface callback);
    int setLimit(String key, int limit);
    int setActive(String target, boolean active);
}
