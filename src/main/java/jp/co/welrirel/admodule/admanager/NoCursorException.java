/*
 * A checked exception carrying only a message; callers must catch or declare it.
 */
package jp.co.welrirel.admodule.admanager;

/**
 * Thrown when a campaign query gives no cursor.
 */
public class NoCursorException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoCursorException(String message) {
        super(message);
    }
}
