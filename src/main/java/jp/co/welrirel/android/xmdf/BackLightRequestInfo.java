package jp.co.welrirel.android.xmdf;

/**
 * Carries no fields; it is passed through to BackLightRequestListener calls.
 */
public class BackLightRequestInfo {

    /**
     * Constructor
     */
    public BackLightRequestInfo() {
    }
}
