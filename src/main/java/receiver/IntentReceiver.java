/*
 * Declares an onReceive method for intents with an empty body.
 */
package receiver;

import android.content.Context;
import android.content.Intent;

public class IntentReceiver {
    public void onReceive(Context context, Intent intent) {}
}
