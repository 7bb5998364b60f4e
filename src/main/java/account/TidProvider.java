/*
 * Looks up the terminal id by passing the Context straight to DeviceInfo.getDeviceId, with no
 * caching or checks of its own.
 */
package account;

import android.content.Context;

import jp.co.welrirel.bsfw.serversync.DeviceInfo;

/**
 * The terminal id that the account is bound to: the device id of {@link DeviceInfo}.
 */
public final class TidProvider {

    private TidProvider() {
    }

    /** @return the terminal id, or null when the device has none */
    public static String getTid(Context context) {
        return DeviceInfo.getDeviceId(context);
    }
}
