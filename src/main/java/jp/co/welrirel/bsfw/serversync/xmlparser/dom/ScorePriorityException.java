/*
 * Checked exception that wraps the NumberFormatException thrown when a content score is not an
 * integer.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser.dom;

public class ScorePriorityException extends Exception {
	
	private static final long serialVersionUID = 8475588174161605123L;
	
	public ScorePriorityException(NumberFormatException e) {
		super(e);
	}

}
