/*
 * Stand-in for the QuataRen push notification SDK (biz.quataren.push.android.sdk.QuataRenPush),
 * which can't be had. A plain stand-in: it keeps what the app sets and creates the notification
 * channel, but registers with no push server and so never delivers a push.
 */
package biz.quataren.push.android.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class QuataRenPush {

    private static QuataRenPush instance;

    private Context context;
    private String apiKey;
    private boolean receiveEnabled = false;

    private QuataRenPush() {
    }

    public static synchronized QuataRenPush sharedInstance() {
        if (instance == null) {
            instance = new QuataRenPush();
        }
        return instance;
    }

    public void setAppInfor(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
    }

    /** Creates the channel that push notifications would be posted in. */
    public void setNotificationChannel(String channelId, String channelName, int importance) {
        if (context == null) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }

    /** The real SDK registers with the push server here; the stand-in has none. */
    public void startPush(String senderId, int smallIcon, int largeIcon, Class<? extends Activity> launchActivity,
            String title) {
    }

    /** The real SDK reports the opening of a push to its server; the stand-in has none. */
    public void trackPushWithActivity(Activity activity) {
    }

    public void changePushReceiveStatus(boolean enabled) {
        receiveEnabled = enabled;
    }
}
