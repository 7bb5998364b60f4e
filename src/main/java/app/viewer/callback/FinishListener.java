/*
 * One no-argument onFinished callback, the same shape as FinishedCallback.
 */
package app.viewer.callback;

public interface FinishListener {
    void onFinished();
}
