package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;

/**
 * The delivery API under its obfuscated name (its callers log it as SCDeliveryApi.startDelivery):
 * the same as {@link ServiceTimerLauncher}, which asks SCService to start the shelf delivery.
 */
public class p extends ServiceTimerLauncher {

    public p(Context context) {
        super(context);
    }

    /** Starts the delivery (startShelfTimer). */
    public void a() {
        startShelfTimer();
    }

    /** Starts the delivery for a timer that fired with the given action. */
    public static void a(Context context, String action) {
        new p(context).a();
    }
}
