/*
 * An activity that, on resume, shows a horizontal progress dialog and starts one worker thread.
 * The worker calls ContentQueries.moveThumbnailToCover for each entry of a URL map, writes a
 * .nomedia marker in the SND folder, asks the media scanner to scan all of external storage, then
 * starts the main activity and finishes. needsUpdate decides whether this work is due: a missing
 * marker under an existing SND folder means it has not been done. The worker and the UI thread
 * share progressDialog, cancelled and workerThread. The static lock guards the check-and-start of
 * workerThread in onResume against its clearing in shutdown.
 */
package jp.co.welrirel.exapps.updatedb;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

public class UpdateDB extends BaseActivity implements Runnable {
	private static final String LOG_TAG = "UpdateDB";
	/**
	 * All paths hang off the external storage root: SND, SND/0001/covers, and a .nomedia file in
	 * each of those two folders.
	 */
	private static final File externalDir = ExternalStorage
			.getExternalStorageDirectory();
	private static final String sndDir = externalDir + "/SND";
	private static final String coversDir = sndDir + "/0001/covers";
	private static final String coversNoMediaFile = coversDir + "/.nomedia";
	private static final String sndNoMediaFile = sndDir + "/.nomedia";
	/**
	 * Progress runs 0 to 100: it is 5 after folder setup, rises to 95 across the map entries, and
	 * reaches 100 at shutdown.
	 */
	private static final int PROGRESS_START = 5;
	private static final int PROGRESS_SCAN_END = 95;
	private static final int PROGRESS_MAX = 100;
	/**
	 * The whole update lasts at least this long, because shutdown sleeps out any remainder.
	 */
	private static final long SHUTDOWN_DELAY_MS = 3000;
	private long startTime;
	private long endTime;
	/**
	 * Static, so the lock and the finished flag are shared by every instance of this activity in
	 * the process.
	 */
	private static Object lock = new Object();
	private static boolean updateFinished = false;
	private IntentFilter mediaFilter = null;
	private ProgressDialog progressDialog = null;
	private Thread workerThread = null;
	/**
	 * Set by the dialog's cancel button and polled by the worker loop before each entry.
	 */
	private boolean cancelled = false;

	private static boolean sndNoMediaExists() {
		return new File(sndNoMediaFile).exists();
	}

	/**
	 * The field is cleared only when the dialog was showing, so a dialog that was built but not
	 * shown is kept for reuse by showProgressDialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Returns false if the folder or its .nomedia marker cannot be created. A folder or marker
	 * that already exists counts as success, so repeated calls succeed.
	 */
	private static boolean createCoversFolder() {
		File coversFolder = new File(coversDir);
		if (!coversFolder.exists()) {
			try {
				if (!coversFolder.mkdirs()) {
					return false;
				}
			} catch (SecurityException e) {
				return false;
			}
		}
		File nomedia = new File(coversNoMediaFile);
		if (!nomedia.exists()) {
			try {
				if (!nomedia.createNewFile()) {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	public static boolean isUpdateFinished() {
		return updateFinished;
	}

	/**
	 * True only when storage is mounted, SND exists and its marker is missing. A missing SND is
	 * created together with both markers, so a fresh folder yields false.
	 */
	public static boolean needsUpdate() {
		boolean update = false;
		if (!isStorageMounted()) {
		} else {
			if (new File(sndDir).exists()) {
				if (!sndNoMediaExists()) {
					update = true;
				}
			} else {
				createSndFolder();
			}
		}

		return update;
	}

	private static boolean isStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(ExternalStorage
				.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * This marker is the completion flag that needsUpdate checks; a marker that already exists
	 * counts as success.
	 */
	private static boolean locateFinishFile() {
		File sndNoMedia = new File(sndNoMediaFile);
		if (!sndNoMedia.exists()) {
			try {
				if (!sndNoMedia.createNewFile()) {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		}
		Logger.logDebug(LOG_TAG, "locateFinishFile() succeed.");
		return true;
	}

	private static void createSndFolder() {
		File sndFolder = new File(sndDir);
		try {
			// If SND cannot be made, neither marker is written.
			if (!sndFolder.mkdir()) {
				return;
			}
		} catch (SecurityException e) {
			return;
		}

		// .nomediaファイルの作成
		createCoversFolder();
		locateFinishFile();
	}

	private void scanSdCard() {
		String logHead = "scanSDCard().";
		Logger.logDebug(LOG_TAG, logHead);
		// 外部ストレージ全体をメディアスキャンする
		String[] targetRoot = { externalDir.getAbsolutePath() };
		// The scan is requested with no completion callback, so shutdown follows without waiting
		// for the scan to finish.
		MediaScannerConnection.scanFile(
				this.getApplicationContext(),
				targetRoot,
				new String[] { "*/*" },
				null);

		shutdown();
	}

	// 更新完了フラグの設定
	public static void setUpdateFinished(boolean flag) {
		updateFinished = flag;
	}

	/**
	 * Pads the run to three seconds; for example, if the work took 1200 ms, it sleeps 1800 ms. It
	 * then clears workerThread under the lock and resets cancelled so a later resume can start a
	 * new worker. Next it sets progress to 100, starts the main activity as a new task with a
	 * RegistDialog extra, marks the update finished and finishes this activity.
	 */
	private void shutdown() {
		Logger.logDebug(LOG_TAG, "shutdown()");
		endTime = System.currentTimeMillis();
		long loopTime = endTime - startTime;
		if (loopTime <= SHUTDOWN_DELAY_MS) {
			try {
				Thread.sleep(SHUTDOWN_DELAY_MS - loopTime);
			} catch (InterruptedException e) {
				Logger.logError(LOG_TAG, "Thread.sleep() fails.");
			}
		}
		synchronized (lock) {
			workerThread = null;
		}
		cancelled = false;
		ProgressDialog dialog = progressDialog;
		if (dialog != null) {
			dialog.setProgress(PROGRESS_MAX);
		}

		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(this.getApplicationContext(),
				"jp.co.welrirel.exapps.deskapp.DeskApp");
		intent.putExtra("RegistDialog", "on");
		this.getApplicationContext().startActivity(intent);

		setUpdateFinished(true);
		finish();
	}

	private void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new CommonDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			// Non-cancelable, so the back key is blocked and the negative button is the only way
			// to cancel.
			progressDialog.setCancelable(false);
			// キャンセルボタンがクリックされた時の処理
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					// Cancelling only sets the flag. The worker stops before the next entry, skips
					// the finish marker, but still scans and shuts down.
					cancelled = true;
				}

			};
			// キャンセルボタンの追加
			String title = this.getString(ResourceIds.StringIds.cancel);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, title,
					listener);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(PROGRESS_MAX);
			progressDialog.incrementSecondaryProgressBy(0);
		}
		// ダイアログ表示
		if (progressDialog != null && !progressDialog.isShowing()
				&& !isFinishing()) {
			// isFinishing keeps the dialog from being shown on an activity that is closing.
			progressDialog.show();
		}
	}

	public void startThread() {
		// If start throws, shutdown runs on the calling thread. startTime is then still unset, so
		// no padding sleep occurs.
		workerThread = new Thread(this);
		try {
			workerThread.setName(LOG_TAG);
			workerThread.start();
		} catch (SecurityException e) {
			Logger.logError(LOG_TAG, "SecurityException found : ", e);
			shutdown();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug(LOG_TAG, "onCreate().");
		mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		mediaFilter.addDataScheme("file");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logDebug(LOG_TAG, "onDestroy().");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebug(LOG_TAG, "onPause().");
		dismissProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(LOG_TAG, "onResume().");
		Logger.logDebug(LOG_TAG, "start process.");
		showProgressDialog(getString(ResourceIds.StringIds.updateDbProgressMessage));
		// スレッドの起動
		synchronized (lock) {
			if (workerThread == null) {
				Logger.logDebug(LOG_TAG, "start thread.");
				startThread();
			} else {
				Logger.logDebug(LOG_TAG, "not start thread.");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.logDebug(LOG_TAG, "onStart().");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.logDebug(LOG_TAG, "onStop().");
	}

	public void run() {
		// Marks the start of the minimum-duration window that shutdown measures.
		startTime = System.currentTimeMillis();
		if (!createCoversFolder()) {
			Logger.logError(LOG_TAG, "createCoversFolder() fails.");
			shutdown();
			return;
		}
		// The dialog is read into a local variable each time because onPause can clear the field
		// from the UI thread.
		ProgressDialog dialog = progressDialog;
		if (dialog != null) {
			dialog.setProgress(PROGRESS_START);
		}
		HashMap<String, String> urlMap = ContentQueries
				.getUrlMap(getApplicationContext());
		int urlCnt = urlMap.size();
		String logMsg = "HashMap size = " + urlCnt;
		Logger.logDebug(LOG_TAG, logMsg);
		Iterator<Map.Entry<String, String>> it = urlMap.entrySet().iterator();
		int progressStep = 0;
		while (cancelled == false && it.hasNext()) {
			Map.Entry<String, String> mapEntry = it.next();
			ContentQueries.moveThumbnailToCover(getApplicationContext(),
					mapEntry.getKey(), mapEntry.getValue());

			progressStep++;

			// Maps entries done onto the 5 to 95 band. With 4 entries, after the first,
			// stepPercent = 25 and progress = 25 × 0.9 + 5 = 27.5, which shows as 27.
			double stepPercent = (double) progressStep / (double) urlCnt * 100;
			double progress = stepPercent
					* ((PROGRESS_SCAN_END - PROGRESS_START)
					/ (double) PROGRESS_MAX) + PROGRESS_START;
			dialog = progressDialog;
			if (dialog != null) {
				dialog.setProgress((int) progress);
			}
		}
		// With an empty map the loop never runs, so progress jumps straight to 95.
		if (urlCnt == 0) {
			dialog = progressDialog;
			if (dialog != null) {
				dialog.setProgress(PROGRESS_SCAN_END);
			}
		}
		// A failed marker write ends the run without scanning. A cancelled run skips the marker,
		// so needsUpdate returns true again on the next check.
		if (cancelled == false && !locateFinishFile()) {
			Logger.logError(LOG_TAG, "locateFinishFile() fails.");
			shutdown();
			return;
		}
		// SDカードスキャン
		scanSdCard();
	}
}
