package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;
import android.content.Intent;

/**
 * a timer exclusive service intent sender
 *
 */
public class ServiceTimerLauncher {
    private Context                          mContext;

	static final private String TIMER_PACKAGE = "jp.co.welrirel.exapps";
	static final private String TIMER_ACTION = "jp.co.welrirel.bsfw.serversync.SCSERVICE";
	static final private String DELIVERY_TYPE = "delivery";
    static final private String URL_TYPE = "url";


	/**
	 * constructor.
	 */
	public ServiceTimerLauncher(Context context) {
		mContext = context;
	}


	/**
	 * send the intent to the content timer exclusive service
	 */
	static public void sendServiceIntent(Context context, String delivery, String url) {
		Intent intent = new Intent(TIMER_ACTION);
		intent.setPackage(TIMER_PACKAGE);

		intent.putExtra(DELIVERY_TYPE, delivery).putExtra(URL_TYPE,url);

		context.startService(intent);
	}

	// ========================================
	// Service Timer Interface Methods
	// ========================================

    // ---------------------------------------
    // Public
    // ---------------------------------------
	static public final String SHELF_TIMER_TYPE = "TIMER_TYPE_SHELF";

    /**
     * does nothing.
     */
    public void onResume() {
    }

    /**
     * start shelf timer
     */
    public void startShelfTimer() {
		// A null url extra is sent; the type alone selects the shelf timer.
		sendServiceIntent(mContext, SHELF_TIMER_TYPE, null);
    }

    /**
     * does nothing.
     */
    public void onPause() {
    }
}
