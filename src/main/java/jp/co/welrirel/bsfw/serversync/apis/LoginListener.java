/*
 * Receives what LoginApi reports: connection and disconnection, numeric state codes, cancellation,
 * login and activation results, loaded URLs, and a mail address with its status.
 */
package jp.co.welrirel.bsfw.serversync.apis;

public interface LoginListener {
	public void onMailAddress(String mailAddress, int status);
	public void onActivateFinished();
	public void onLoginUrlLoaded(String url);
	public void onStateChanged(int state);
	public void onLoginFinished();
	public void onConnected();
	public void onLoginFinishedUrl(String url);
	public void onDisconnected();
	public void onCancel();
	public void onPasswordLogin(String password);
}
