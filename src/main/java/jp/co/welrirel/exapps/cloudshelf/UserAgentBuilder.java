/*
 * Assembles the user agent as CShelf/version followed by, in parentheses, model, SDK level, height
 * x width and dpi. When BsfwClient.queryStatus is nonzero, it adds a galapagos-user=guest marker
 * before the closing parenthesis.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import bsfw.client.BsfwClient;
import config.ApiConfig;

public class UserAgentBuilder {

	public static final boolean DEBUG_ENABLED = false;
	static final String PROFILING_TAG = "profiling";

	public static String buildUserAgent(Context context) {
	    // "CShelf/" + "バージョン" 
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Without a window manager the size and density parts stay empty, leaving adjacent
		// semicolons.
		String xy = "";
		String dpi = "";
		if(null != wm) {
			wm.getDefaultDisplay().getMetrics(metrics);
			xy = Integer.toString(metrics.heightPixels)+"x"+Integer.toString(metrics.widthPixels);
			dpi = Integer.toString(metrics.densityDpi);
		}

		String userAgent =  "CShelf/" + 
					 ApiConfig.getVersion(context) + 
					 " ("+ android.os.Build.MODEL+ ";"
					 + + android.os.Build.VERSION.SDK_INT + ";"
					 + xy + ";"
					 + dpi;
		
		if(BsfwClient.queryStatus(context) != 0) { 
			userAgent += ";galapagos-user=guest)";
		}
		else { 
			userAgent += ")";
		}
		return userAgent;
	}

}
