/*
 * Plain callback taking an int code, a message and a byte array; TransportClient.register accepts
 * one per key.
 */
package app.transport;

public interface ResultCallback {
    void onResult(int code, String message, byte[] data);
}
