/*
 * Binder-facing result sink, an IInterface, that receives a key, an int status and a byte payload
 * per result.
 */
package app.transport;

import android.os.IInterface;

public interface ResultInterface extends IInterface {
    void sendResult(String key, int status, byte[] payload);
}
