package jp.co.welrirel.android.xmdf;

/**
 * The int results are returned as they are; their meaning is not defined here.
 */
public interface BackLightRequestListener {
    public int start(int waitTime, int hour, int minute, BackLightRequestInfo info);

    public int stop(BackLightRequestInfo info);
}
