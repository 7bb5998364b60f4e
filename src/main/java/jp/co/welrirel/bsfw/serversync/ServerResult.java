/*
 * Extends ProgressState with an error field that every constructor with a status, and setResult,
 * keeps equal to that status, so callers can test either one.
 */
package jp.co.welrirel.bsfw.serversync;

/**
 * Result of a server request of the sync code: the status (0 is success), the detail code (kept in
 * progress, as the callers read it) and the server's response code (subStatus).
 */
public class ServerResult extends ProgressState {

	/** The status of the result as an error flag: 0 when the request succeeded. */
	public int error;

	/**
	 * The no-argument form leaves error at 0, whatever status ProgressState starts with.
	 */
	public ServerResult() {
		super();
	}

	public ServerResult(int status) {
		super(status);
		this.error = status;
	}

	public ServerResult(int status, int detail) {
		super(status, detail);
		this.error = status;
	}

	public ServerResult(int status, int detail, int responseCode) {
		super(status, detail, responseCode);
		this.error = status;
	}

	/** Sets the status and detail code of the result. */
	public void setResult(int status, int detail) {
		// The detail goes through setStatusAndProgress, so callers read it back as the progress
		// value.
		setStatusAndProgress(status, detail);
		this.error = status;
	}
}
