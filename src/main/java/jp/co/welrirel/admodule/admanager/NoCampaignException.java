/*
 * A checked exception, so callers must catch or declare it; it carries only a message.
 */
package jp.co.welrirel.admodule.admanager;

/**
 * Thrown when no campaign is valid now for the requested media flag.
 */
public class NoCampaignException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoCampaignException(String message) {
        super(message);
    }
}
