/*
 * One no-argument onFinished callback, matching FinishListener; NaviPaletController.naviFinished
 * takes this type.
 */
package app.viewer.callback;

public interface FinishedCallback {
	public abstract void onFinished();
}
