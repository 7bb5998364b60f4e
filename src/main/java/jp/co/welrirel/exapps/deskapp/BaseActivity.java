/*
 * Shared base for the app's activities: each resume creates a CloudShelfApi once and, on API 35
 * and later, pads the decor view to the cutout and system bar insets. Each stop records whether
 * the task now on top belongs to this package. If it does not, the stop starts a cloud shelf sync
 * when the sync service is not running and the ServerSyncApi2 status is on. startCloudShelfSync
 * checks the BsfwClient login status and the network before it passes its three flags to
 * requestSync.
 */
package jp.co.welrirel.exapps.deskapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncApi2;
import jp.co.welrirel.exapps.tools.RestrictCommunication;
import app.log.Logger;

/**
 * アクティビティ共通処理のあるクラス。
 *
 */
public class BaseActivity extends Activity {
	
	/** logタグ変数 */
	private static final String TAG = "BaseActivity";
	
	/** スクリーンアプリの同期アクション */
	protected boolean mSyncActionFlag = false;
	/** スクリーンアプリの同期実行後の戻り */
	protected boolean mSyncBackFlag = false;
	/** MyAppへ遷移 */
	protected boolean mIsMoveToMyApp = false;
	
	/**
	 * Null until the first onResume or startCloudShelfSync creates it; after that the same
	 * instance is reused for every sync request.
	 */
	protected CloudShelfApi mSyncApi = null;   // CloudShelfApi
	
	private final boolean enableDrawOnGestureNavigation = true;
	
	private final boolean enableButtonNavigationTransparent = false;

	/**
	 * クラウドシェルフ設定状態チェック
	 * 
	 * @return true:有効, false:無効
	 */
	private boolean getSServerSyncSetting() {
		//クラウドのON/OFF判断
		ServerSyncApi2 ss = new ServerSyncApi2(this);
		// A new ServerSyncApi2 is built on every call, so the status is read fresh each time
		// rather than cached.
		return ss.getStatus();
	}

	/**
	 * 機内モードかどうかを調べる。
	 * @param context コンテキスト
	 * @return true:機内モード ON、false:機内モード OFF。
	 */
    private boolean isAirPlaneModeOn(Context context) {
        // Reads through this activity's own resolver rather than the context argument; a missing
        // setting falls back to 0 and counts as off.
        return Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
	
	private boolean isGestureMode() {
		// True only when the secure setting reads exactly 2; a missing setting yields the default
		// 0 and therefore false.
		if (2 != Settings.Secure.getInt(getContentResolver(), "navigation_mode",0)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * ネットワークが使用可能かチェック
	 * 
	 * @return true:可能, false:不可能
	 */
	private boolean isNetworkActive() {
		// ログインチェック
		if (BsfwClient.queryStatus(this) != 0) {
			// Any non-zero value from queryStatus counts as not logged in, and the network check
			// ends with false.
			Logger.logInfo(TAG, "not login yet");
			return false;
		}
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		info = cm.getActiveNetworkInfo();
		// With an available active network the result is true. Without one, airplane mode on gives
		// false, getRestricted returning false gives false, and otherwise the result is still
		// true.
		if (info == null || !info.isAvailable()) {
			// 機内モード確認
	        if (isAirPlaneModeOn(this)) {
	            return false;
	        }
			if (RestrictCommunication.getRestricted(this) == false) {
				return false;
			}
		}
		return true;
	}

	private void showRealDisplaySize() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point realSize = new Point();
		display.getRealSize(realSize);
		int realWidth = realSize.x;
		int realHeight = realSize.y;
		Point size = getViewSize(this);
		int curWidth = size.x;
		int curHeight = size.y;
		Log.d("LAYOUT", "showRealDisplaySize: Real size = (" + realWidth + ", " + realHeight
				+"), Current size = ("+curWidth+", "+curHeight+")");
	}

	/**
	 * Cloud shelfの同期サービス停止チェック・処理を行う。
	 */
	protected void doCheckSyncAppStop() {
		// 同期サービス状態チェック
		if (!CloudShelfApi.isSyncServiceRunning(this)) {
			
			// クラウドシェルフONの場合、同期を実行する。
			if (getSServerSyncSetting()) {
				// 同期実行
				startCloudShelfSync(false, false, true);
			}
				
		}
	}

	/**
	 * 画面サイズ取得
	 * @param context コンテキスト
	 * @return Point 画面サイズ
	 */
	public Point getViewSize(Context context) {
		// A null context returns (0, 0) from the freshly made Point.
		Point point = new Point();
		if (context == null) {
			return point;
		}
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Up to API 30 the size comes from Display.getSize; later versions take the width and
		// height of the current window metrics bounds.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			display.getSize(point);
		} else {
			Rect bounds = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics().getBounds();
			point.x = bounds.width();
			point.y = bounds.height();
		}
		return point;
	}

	/**
	 * マイアプリへ遷移する際の判定メソッド
	 * @return true:マイアプリへ遷移,false:違う
	 */
	protected boolean isMoveToMyApp() {
		boolean result = false;
		ActivityManager am = (ActivityManager)this.getSystemService(this.ACTIVITY_SERVICE);
		try {
			// Only the single top task is requested. An empty list makes get(0) throw, and the
			// catch below then leaves the result false.
			List<ActivityManager.RunningTaskInfo> rninfo = am.getRunningTasks(1);
			if(rninfo != null){
				ComponentName compName = rninfo.get(0).baseActivity;
				String topActivity = compName.getPackageName();
				Logger.logInfo(TAG, "onStop : topActivity=" + topActivity + ", packageName=" + this.getApplicationInfo().packageName);
				if(topActivity != null){
					// A suffix match, so the top task counts as this app whenever its base package
					// name ends with this application's package name.
					if(topActivity.endsWith(this.getApplicationInfo().packageName)){
						result = true;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo(TAG, "onPause : function is called!!!");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set again on every resume, which replaces the one set before, so only
		// the newest listener is active.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			setWindowInsetsListener((ViewGroup)getWindow().getDecorView());
		}
		// Kept across resumes, so later syncs reuse this instance.
		if(mSyncApi == null){
			mSyncApi = new CloudShelfApi(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// マイアプリへの遷移かを保持
		mIsMoveToMyApp = isMoveToMyApp();
		
		if (!isMoveToMyApp()) {
			// スクリーンアプリの同期実行後の戻り
			mSyncBackFlag = false;
			Logger.logInfo(TAG, "onStop : doCheckSyncAppStop!!!");
			doCheckSyncAppStop();
		}
	}

	/**
	 * Padding per side is cutout plus system bar insets. For example, a top cutout of 80 and a top
	 * bar of 60 give a top padding of 140, and a bottom bar of 48 gives a bottom padding of 48.
	 */
	public void setWindowInsetsListener(ViewGroup layout) {
		if (layout != null) {
			//ボトムバーの表示制御
			ViewCompat.setOnApplyWindowInsetsListener(layout, (v, windowInsets) -> {
				Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
				Insets barsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets navigationBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
				Log.v("LAYOUT", "displayCutout  :" + cutoutInsets);
				Log.v("LAYOUT", "systemBar      :" + barsInsets);
				Log.v("LAYOUT", "navigationBars :" + navigationBarsInsets);
				Insets paddingInsets = Insets.add(cutoutInsets, barsInsets);
				Log.v("LAYOUT", "padding        :" + paddingInsets);

				boolean gestureMode = isGestureMode();
				boolean isMultiWindow = isInMultiWindowMode();

				int buildVer = Build.VERSION.SDK_INT;
				boolean xmdfEng = false;
				// Below API 28 the class name test is skipped, so only the plain padding branch
				// can run.
				if (buildVer >= 28) {
					xmdfEng = getComponentName().getClassName().contains("XmdfUIActivity") ? true : false;
				}

				// In gesture mode inside an activity whose class name contains XmdfUIActivity, the
				// bottom padding is dropped to 0, and from API 30 the navigation bars are also
				// hidden.
				if(gestureMode && xmdfEng ) {
					v.setPadding(paddingInsets.left, paddingInsets.top, paddingInsets.right, 0);
					if (buildVer >= Build.VERSION_CODES.R) {
						getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
					}
				} else{
					v.setPadding(paddingInsets.left, paddingInsets.top, paddingInsets.right, paddingInsets.bottom);
				}

				// The insets are returned unchanged rather than consumed.
				return windowInsets;
			});
		}
	}

	/**
	 * クラウドシェルフの同期実行
	 */
	protected void startCloudShelfSync(boolean bAgent, boolean bDesk, boolean bScreen) {
		// ログインチェック
		if (BsfwClient.queryStatus(this) != 0) {
			// Returns with no sync request when the login status is non-zero.
			Logger.logInfo(TAG, "not login yet");
			return;
		}
		// ネットワーク環境
		if (!isNetworkActive()) {
			Logger.logInfo(TAG, "network error");
			return;
		}
		// Covers calls made before the first onResume has created the API.
		if (mSyncApi == null) {
			mSyncApi = new CloudShelfApi(this);
		}

		
		mSyncApi.requestSync(bAgent, bDesk, bScreen);
	}

}
