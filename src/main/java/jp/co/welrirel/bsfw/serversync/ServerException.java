/*
 * Lets the HTTP code throw a failed transfer's ServerResult under its own exception type, passing
 * the result on to the parent unchanged.
 */
package jp.co.welrirel.bsfw.serversync;

/**
 * The {@link ResultException} under the name that the HTTP code throws: carries the ServerResult of
 * a failed transfer.
 */
public class ServerException extends ResultException {
	private static final long serialVersionUID = 4611706190467512135L;

	public ServerException(ServerResult result) {
		super(result);
	}
}
