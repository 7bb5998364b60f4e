/*
 * Checked exception that the parser's override hooks may throw to stop parsing.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

public class XmlParseException extends Exception {
	private static final long serialVersionUID = -39947814107393797L;

	XmlParseException(String msg) {
		super(msg);
	}
}
