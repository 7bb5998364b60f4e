/*
 * Declares an intent handling method whose body does nothing.
 */
package receiver;

import android.content.Context;
import android.content.Intent;

public class IntentHandler {
    public void handleIntent(Context context, Intent intent) {}
}
