/*
 * Intent extra key names and one flag value, 524288, a single bit (0x80000), passed alongside
 * them.
 */
package app.lea;

public class LeaExtraKeys {
    public static final int FLAG_VIEWER_OPTIONS = 524288;
    public static final String EXTRA_CONTENT_ID = "content id";
    public static final String EXTRA_SESSION_ID = "session id";
    public static final String EXTRA_AUTO_BOOKMARK = "auto bookmark";
    public static final String EXTRA_VIEWER_KIND = "viewer kind";
    public static final String EXTRA_URI = "uri";

    public LeaExtraKeys() {
    }
}
