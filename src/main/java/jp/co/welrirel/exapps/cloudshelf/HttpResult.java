/*
 * Immutable outcome of one HTTP request. getResult and getBody return the same fields as isSuccess
 * and getContent under second names.
 */
package jp.co.welrirel.exapps.cloudshelf;

/**
 * Result of one request made by BMHttpConnection: whether it succeeded, the app error code
 * (null on success) and the response body (null when nothing was read).
 */
public class HttpResult {
	private final boolean success;
	private final String errorCode;
	private final String content;

	public HttpResult(boolean success, String errorCode, String content) {
		this.success = success;
		this.errorCode = errorCode;
		this.content = content;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean getResult() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getContent() {
		return content;
	}

	public String getBody() {
		return content;
	}
}
