/*
 * Watches removable SD card media events through one static BroadcastReceiver and keeps shared
 * static state for every caller: the dialog, a changed flag, a suppress flag and an unmounting
 * flag. On each eject or checking broadcast it first notifies the receiving context if it is a
 * listener, then shows a single reused dialog when that context is in front. Eject also cancels
 * copying and closes the SD database off the main thread; checking cancels copying and clears the
 * unmounting flag. Callers pair registerSdCardReceiver with unregisterSdCardReceiver on the same
 * context.
 */
package jp.co.welrirel.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.provider.ContentManagerConnectorProviderImpl;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;

public class SdCardStateMonitor {

	private static final String TAG = "SdCardStateMonitor";

	// SDCARDダイアログ表示
	private static AlertDialog sSdCardDialog;
	/**
	 * Set true just before the dialog is requested; cleared by the dialog button, by dismissal and
	 * by reset().
	 */
	private static boolean sSdCardStateChanged = false;
	// SDCARDステータス変更抑制フラグ
	private static boolean suppressDialog = false;
	/**
	 * Set on eject and cleared on checking; isUnmounting() combines it with the current storage
	 * state.
	 */
	public static boolean unmounting = false;
	
	// SDCARDの状態変化をコンテキストに通知する
	public interface SdCardStateListener{
		/**
		 * Called for every received event, before the front-activity check and whether or not a
		 * dialog appears.
		 */
		public void onSdCardStateChanged();
	}

	private static final BroadcastReceiver sdCardStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logDebug(TAG, "sdCardStateReceiver:" + intent+"Context: "+context);
			// Runs before the flag changes below, so a listener calling isUnmounting() during an
			// eject still sees the previous value.
			handleSdCardEvent(context, intent);
			if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
				unmounting = true;
				ContentManagerConnectorProviderImpl.cancelCopy(true);
				// Closing the database runs on its own thread so onReceive returns without waiting
				// for it.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						DeskAppUtil.closeSdcardDb(context);
					}
				}, "CloseDBThread") {
				};
				thread.start();
			} else if(Intent.ACTION_MEDIA_CHECKING.equals(intent.getAction())){
				ContentManagerConnectorProviderImpl.cancelCopy(false);
				SdCardStateMonitor.unmounting = false;
			}
		}
	};

	/**
	 * SDCARDのダイアログを消す
	 */
	public static void dismissDialog(){
		// Neither overload uses the context.
		dismissDialog(null);
	}
	public static void dismissDialog(Context context) {
		Logger.logDebug(TAG,"SdCardStateMonitor dissmiss Dialog!");
		// Dismissing fires the listener set in showSdCardDialog, which nulls this field and clears
		// the changed flag.
		if (sSdCardDialog != null){
			sSdCardDialog.dismiss();
		}
	}

	/**
	 * SDCARD状態監視抑制フラグを返す
	 * @return
	 */
	public static boolean isSuppressDialog() {
		return suppressDialog;
	}

	/**
	 * SDCARDの状態が変化したかどうかのフラグを返す
	 * @return
	 */
	public static boolean isSdCardStateChanged() {
		Logger.logDebug(TAG,"mIsSdCardStateChanged: "+sSdCardStateChanged);
		return sSdCardStateChanged;
	}

	/** ｺﾝﾃｷｽﾄが一番上に出ているアプリか？
	 * ｺﾝﾃｷｽﾄ名とタスク名で調べているため、ｺﾝﾃｷｽﾄ名が被るアプリで使うとバグります
	 * @param context
	 * @return		(true:ﾄｯﾌﾟにいる false:ﾄｯﾌﾟにいない)
	 */
	@SuppressWarnings("deprecation")
	private static boolean isContextTopActivity(Context context) {
		if (null == context) {
			return false;
		}
		// At most two tasks, most recent first; this deprecated call returns only the caller's own
		// tasks on recent Android versions.
		List<ActivityManager.RunningTaskInfo> appProcess =
				((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2);

			// An empty list gives "", which matches neither "Launcher" nor a non-empty class name.
			String afterTopActivityName =
					(null != appProcess && appProcess.size() > 0) ?
					appProcess.get(0).topActivity.getShortClassName() : "";
			Logger.logDebug(TAG, "topActivity: ", afterTopActivityName);
			Logger.logDebug(TAG, "context name: ", context.getClass().getSimpleName());
			// LaunchrがTopなら即答
			if (null == afterTopActivityName || afterTopActivityName.contains("Launcher")) {
				return false;
			} else if (afterTopActivityName.contains(context.getClass().getSimpleName())) {
				return true;
			} else {
				// A match on the second task covers an activity that is still switching to the
				// front.
				String afterSecondActivityName =
						(null != appProcess && appProcess.size() > 1) ?
						appProcess.get(1).topActivity.getShortClassName() : "";
				Logger.logDebug(TAG, "secondActivity: ", afterSecondActivityName);
				if (afterSecondActivityName.contains(context.getClass().getSimpleName())) {
					return true;	// 2番目の名前とｺﾝﾃｷｽﾄ名が等しいならactivityは切り替わり途中なので
				}
				return false;
			}
	}

	/**
	 * SDカードのステータスを返す
	 * @return trueなら取り外し処理中。falseならそれ以外
	 */
	public static boolean isUnmounting(){
		String state = ExternalStorage.getExternalStorageState();
		if (unmounting) {
			Logger.logDebug(TAG, "isUnmounting: "+(!state.equals(android.os.Environment.MEDIA_SHARED) && !state.equals(android.os.Environment.MEDIA_UNMOUNTED)));
			// True only while the flag is set and the state is none of these five; with the flag
			// set, MEDIA_MOUNTED gives true and MEDIA_UNMOUNTED gives false.
			return (!state.equals(android.os.Environment.MEDIA_SHARED) && !state.equals(android.os.Environment.MEDIA_CHECKING) && !state.equals(android.os.Environment.MEDIA_UNMOUNTED) && !state.equals(android.os.Environment.MEDIA_REMOVED) && !state.equals(android.os.Environment.MEDIA_BAD_REMOVAL));
		}
		Logger.logDebug(TAG, "isUnmounting: false");
		return false;
	}

	/**
	 * When the top-activity check fails, the context is cast to Activity to ask about window
	 * focus, so callers pass an Activity.
	 */
	static public void handleSdCardEvent(Context context, Intent intent) {
		// コンテキストがリスナーなら状態変化を通知する
		if(context instanceof SdCardStateListener)
			((SdCardStateListener)context).onSdCardStateChanged();
		// ｺﾝﾃｷｽﾄがﾄｯﾌﾟでLauncher以外のActivityならｵｯｹ
		if (isContextTopActivity(context) || ((android.app.Activity)context).hasWindowFocus()) {
			// The flag is set even when showSdCardDialog then returns early because the dialog is
			// suppressed.
			sSdCardStateChanged = true;
			Logger.logDebug(TAG,"hasWindowFocus()->showSdcardDialog Context: "+context);
			showSdCardDialog(context);
		}
	}

	/**
	 * SDCARD状態監視の受信インテントを登録する
	 * @param context
	 */
	public static void registerSdCardReceiver(Context context) {
		if (ExternalStorage.isExternalStorageRemovable()) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_CHECKING);
			// Media broadcasts carry a file: data URI, and a filter without a data scheme would
			// not match intents that have data.
			filter.addDataScheme("file");
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				// The flag overload is used from API 26 on; older versions fall back to the
				// two-argument call.
				context.registerReceiver(sdCardStateReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				context.registerReceiver(sdCardStateReceiver, filter);
			}
		}
	}

	/**
	 * フラグ情報をリセットする
	 */
	public static void reset() {
		// Neither the unmounting flag nor an open dialog is touched.
		sSdCardStateChanged = false;
		suppressDialog = false;
	}

	/**
	 * SDCARDステータスの監視を抑制するフラグをセットする
	 * @param isSuppressDialog
	 */
	public static void setSuppressDialog(boolean isSuppressDialog) {
		suppressDialog = isSuppressDialog;
	}

	/**
	 * SDCARD状態変化に応じてダイアログを表示する
	 * @param context
	 */
	public static void showSdCardDialog(final Context context) {
		Logger.logDebug(TAG, "showSdcardDialog(): mSupressDialogFlag=" + suppressDialog);
		if (suppressDialog) {
			return;
		}
		// Only one dialog exists at a time: it is built when the field is null and shown when it
		// is not already showing.
		if ((sSdCardDialog == null) || !sSdCardDialog.isShowing()) {
			if (sSdCardDialog == null) {
				// The builder and the button handler capture the context of the first caller;
				// later calls reuse this dialog until it is dismissed.
				sSdCardDialog = new CommonDialogs.CommonDialogBuilder(context).setMessage(R.string.sdcard_dialog_message)
						.setPositiveButton(R.string.sdcard_dialog_button, new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								// An explicit component in the package returned by AppConstants,
								// with the "Sdcard" extra set to "on".
								intent.setClassName(AppConstants.getExappsPackage(), "jp.co.welrirel.exapps.deskapp.DeskApp");
								intent.putExtra("Initial", "");
								intent.putExtra("ShelfName", "");
								intent.putExtra("RegistDialog", "on");
								intent.putExtra("Sdcard", "on");
								intent.putExtra("SetDefaultHome", false);
								context.startActivity(intent);
								sSdCardStateChanged = false;
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();

				// Clearing the field makes the next event build a new dialog with that event's
				// context.
				sSdCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						sSdCardDialog = null;
						sSdCardStateChanged = false;
					}
				});
			}

			sSdCardDialog.show();
		}
	}

	/**
	 * SDCARD状態監視の受信インテントを解除する
	 * @param context
	 */
	public static void unregisterSdCardReceiver(Context context) {
		if (ExternalStorage.isExternalStorageRemovable()) {
			// Uses the same removability check as registration, so a receiver that was never
			// registered is not unregistered.
			context.unregisterReceiver(sdCardStateReceiver);
		}
		// Suppression is cleared even when no receiver was registered.
		suppressDialog = false;
	}
}
