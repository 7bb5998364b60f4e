/*
 * Local listener, not an IInterface, that TransportClient.addListener accepts. Alongside onStart
 * and onFinish, it carries StatusCallback's notifications, with onTick in place of onTime.
 */
package app.transport;

public interface StatusListener {
    void onStart();
    void onCode(int code);
    void onFinish();
    void onTick(long time);
    void onNames(String[] names);
    void onEvent(String name, int status);
    void onBatch(String[] names, int[] priorities, int[] states, int[] codes);
}
