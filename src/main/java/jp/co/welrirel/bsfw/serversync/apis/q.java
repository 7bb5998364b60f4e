package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;

/**
 * The delivery timer switch under its obfuscated name (its callers log it as
 * SCDeliveryTimerApi.getDeliveryTimerStatus): the same as {@link DeliveryTimerApi}.
 */
public class q extends DeliveryTimerApi {

    public q(Context context) {
        super(context);
    }

    /** Whether timed delivery is on (getStatus). */
    public boolean a() {
        return getStatus();
    }
}
