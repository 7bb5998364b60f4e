/*
 * Declares a static broadcast-sending method with an empty body.
 */
package receiver;

import android.content.Context;

public final class BroadcastSender {
    public static void sendBroadcast(final Context context, final String intentAction) {}
}
