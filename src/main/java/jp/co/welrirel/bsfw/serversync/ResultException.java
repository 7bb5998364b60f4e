/*
 * Wraps a ServerResult in an IOException so a result code can pass through methods that declare
 * only IOException.
 */
package jp.co.welrirel.bsfw.serversync;

import java.io.IOException;

class ResultException extends IOException {
	private static final long serialVersionUID = 7740469408273094173L;

	private ServerResult result;

	private ResultException() {
	}

	public ResultException(ServerResult result) {
		this.result = result;
	}

	public ServerResult getResult() {
		return result;
	}
}
