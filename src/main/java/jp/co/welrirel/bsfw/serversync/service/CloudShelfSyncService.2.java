package jp.co.welrirel.bsfw.serversync.service;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;
import bsfw.client.BsfwClient;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.HttpClient;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.DownloadContentInfo;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.util.ResourceIds;
import org.json.JSONException;
import org.json.JSONObject;
import app.log.Logger;

// Runs cloud shelf syncing and keeps its saved sync state.
public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements ProgressListener {

	static final int CANCELED_SYNC_TYPE = 3;
	private static final int PARSE_INDEX_0 = 0;
	private static final int ACTION_ADD = 1;
	private static final int PARSE_INDEX_2 = 2;
	private static final int PARSE_INDEX_3 = 3;
	private static final int PARSE_INDEX_4 = 4;

	private static final int PARSE_INDEX_5 = 5;
	private static final int PARSE_INDEX_6 = 6;
	private static final int MAX_COVER_PATH_INDEX = 7;
	private static final int PARSE_INDEX_8 = 8;
	private static final int PARSE_INDEX_9 = 9;

	private static final int PARSE_INDEX_10 = 10;
	private static final int EXPIRED_SYNC_TYPE = 2;
	private static final int  STATE_ERROR = 3;
	private static final int ALL_SYNC_TYPE = 4;
	public static final int ACTION_SUBSCRIPTION = 3;
	static final String EPOCH_TIMESTAMP = "19700101000000";
	private static final int BOOKMARK_SYNC_TYPE = 6;

	private static final String KEY_NAME_KANA = "nameKana";
	private static final String GENDER_KEY = "gender";
	private static final String ORDER_DIFF_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/orderdiff";
	private static final String ORDER_URL = "https://" + CloudShelfSyncService.API_HOST + "/api/order";
	public static final String BOOKMARK_ACTION =
			CloudShelfSyncService.class.getPackage().getName() + ".BMARK";
	private static int DELAY_SECONDS = 40;
	private static int DATE_STRING_LENGTH = 19;
	private SCStatusMonitor statusMonitor;
	private int syncState;
	private boolean cancelledByUser;
	private int contentOffset = 0;
	private int contentTotal = 0;
	private int contentsSynced = 0;
	private int errorCode = 70021;
	private ArrayList<ContentsInfoHolder> entries = new ArrayList<ContentsInfoHolder>();
	private ArrayList<DownloadContentInfo> downloadInfos = new ArrayList<DownloadContentInfo>();
	ArrayList<ContentsInfoUpdateRunnable> contentsQueue = new ArrayList<ContentsInfoUpdateRunnable>();
	public ContentValues contentValues = new ContentValues();

	public String syncToken = "";
	public int retryCount = 0;
	/**
	 * The text and duration go into shared fields that the posted runnable reads later, so a
	 * second call before the first toast shows will replace both values.
	 */
	private void showToast(String token, int count ) {
		syncToken = token;
		retryCount = count;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Toast.makeText must run on a looper thread, so the work is posted to
				// mainHandler, which is bound to the thread that built this object.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The second argument is a Toast duration constant, because every caller
						// passes Toast.LENGTH_SHORT as the count.
						Toast.makeText(context, syncToken,
								retryCount).show();
					}
				});
			}
		}).start();
	}

	/**
	 * 同期状態保留用settingsを取得する。
	 * @param　context
	 * @return SharedPreferences
	 */
	private static SharedPreferences getSettings(Context context){
		SharedPreferences settings;
		if(context == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return null;
		}
		settings = context.getSharedPreferences("SCCloudShelfApi", Context.MODE_PRIVATE);
		if(settings == null){
			ErrorLogger.logDebug("SCCloudShelfService", "settings is null.");
		}
		return settings;
	}

	/**
	 * 同期状態保留用editorを取得する。
	 * @param　context
	 * @return Editor
	 */
	private static SharedPreferences.Editor openPrefsEditor(Context context){
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSettings(context);
		if(settings == null){
			ErrorLogger.logDebug("SCCloudShelfService", "setting is null.");
			return null;
		}
		editor = settings.edit();
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return null;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit data.");
		return editor;
	}

	/**
	 * ブックマークの前回同期時間を保存する。
	 * @param　context
	 * @param　String(dateTime)
	 * @return void
	 */
	private static synchronized void saveBookmarkLastSync(Context context, String time){
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit BookMark last sync time = " + time);
		editor.putString("bookmarklastsync", time);
		editor.commit();
	}

	/**
	 * JSONから文字列を取得する。値が無い場合、空文字の場合はnullを返す。
	 * @param JSONObject
	 * @param String key
	 * @return String
	 */
	private String getJsonString(JSONObject object, String key){
		if(object == null){
			return null;
		}
		if(object.isNull(key)){
			return null;
		}
		String value;
		try {
			value = object.getString(key);
		} catch (JSONException e) {
			return null;
		}
		if(value.length() == 0){
			return null;
		}
		return value;
	}

	/**
	 * 前回同期時間を取得する。
	 * @param　context
	 * @return String(dateTime)
	 */
	private static synchronized String getLastSync(Context context, String defalt){
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getString("lastsync", defalt);
	}

	/**
	 * 前回同期時間を保存する。
	 * @param　context
	 * @param　String(dateTime)
	 * @return void
	 */
	private static synchronized void saveLastSync(Context context, String time){
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync time = " + time);
		editor.putString("lastsync", time);
		editor.commit();
	}

	/**
	 * 前回同期作業時間を取得する。
	 * @param　context
	 * @return String
	 */
	private static synchronized String getLastSyncWorking(Context context, String defalt){
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getString("lastsync_working", defalt);
	}

	/**
	 * 前回同期作業時間を保存する。
	 * @param　context
	 * @param　String(dateTime)
	 * @return void
	 */
	private static synchronized void saveLastSyncWorking(Context context, String time){
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync working time = " + time);
		editor.putString("lastsync_working", time);
		editor.commit();
	}

	/**
	 * 前回同期時のオフセットを取得する。
	 * @param　context
	 * @return int
	 */
	private static synchronized int getLastSyncOffset(Context context, int defalt){
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getInt("lastsync_offset", defalt);
	}

	/**
	 * 前回同期時のオフセットを保存する。
	 * @param　context
	 * @param　int
	 */
	private static synchronized void saveLastSyncOffset(Context context, int offset){
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync offset = " + offset);
		editor.putInt("lastsync_offset", offset);
		editor.commit();
	}

	/**
	 * 前回同期のmodeを取得する。
	 * @param　context
	 * @return int
	 */
	private static synchronized int getLastSyncMode(Context context, int defalt){
		SharedPreferences settings = getSettings(context);
		if(settings == null){
			return defalt;
		}
		return settings.getInt("lastsync_mode", defalt);
	}

	/**
	 * 前回同期のmodeを保存する。
	 * @param　context
	 * @param　int
	 */
	private static synchronized void saveCanceledStatus(Context context, int mode){
		SharedPreferences.Editor editor = openPrefsEditor(context);
		if(editor == null){
			ErrorLogger.logDebug("SCCloudShelfService", "editor is null.");
			return;
		}
		ErrorLogger.logInfo("SCCloudShelfService", "edit last sync mode = " + mode);
		editor.putInt("lastsync_mode", mode);
		editor.commit();
	}

	/**
	 * 同期状態取得
	 * @return int  同期状態
	 */
	private int getSyncStatus(){
		return completedCount;
	}

	/**
	 * モバイルネットワーク設定を切り替える。
	 * @param　int
	 * @return boolean
	 */
	private boolean disableMobileDataForMode(int mode) {
		if (mode == 1) {
			try {
				if (powerService.set3GData(false) > 0) {
					return true;
				}
				ErrorLogger.logInfo("SCCloudShelfService", "failed set3GData");
			} catch (RemoteException e) {
				ErrorLogger.logVerbose("SCCloudShelfService", "RemoteException."+e.getMessage());
			}
			return false;
		} else {
			return true;
		}
	}

	private NotificationManager notificationManager;
	private ContentResolver contentResolver;
	private Context context;
	private PowerService powerService;
	private Handler handler;
	private Handler handler2;
	private final Handler mainHandler = new Handler();
	private int totalCount;
	private int completedCount = 0;
	private CloudShelfDownloader downloadClient;
	private SCService service;

	/**
	 * ストレージパスを外部ストレージパスへ変換する。
	 * @param String
	 * @return String
	 */
	public static String toExternalStoragePath(String pathBeforeConvert){
		final String STORAGE_SND = "/SND";
		if (pathBeforeConvert == null){
			return null;
		} else if(pathBeforeConvert.indexOf(STORAGE_SND) > 0) {
			String tempPath =  pathBeforeConvert.substring(pathBeforeConvert
							.indexOf(STORAGE_SND));
			return ExternalStorage.getExternalStorageDirectory().toString()
					+ tempPath;
		} else return pathBeforeConvert;
	}

	/**
	 * ストレージパスを/sdcard配下のパスへ変換する。
	 * @param String
	 * @return String
	 */
	public static String toSdcardPath(String pathBeforeConvert){
		if (pathBeforeConvert == null){
			return null;
		}
		return pathBeforeConvert.indexOf("/SND") > 0
				? "/sdcard" + pathBeforeConvert.substring(pathBeforeConvert.indexOf("/SND"))
				: pathBeforeConvert;
	}

	/**
	 * フラグが'4'の最新のダウンロード情報を取得する。
	 * @param　void
	 * @return DownloadRequest
	 */
	private synchronized DownloadRequest loadPendingDownloadRecord() {
		Cursor cursor = null;
		DownloadRequest downloadRequest = null;
		Uri uri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "cloudShelf");
		String[] as = {
				CloudShelfColumns.COLUMN_DOWNLOAD_ID,
				CloudShelfColumns.COLUMN_CONTENT_ID,
				CloudShelfColumns.COLUMN_CATEGORY,
				CloudShelfColumns.COLUMN_PATH,
				CloudShelfColumns.COLUMN_FILE_NAME,
				CloudShelfColumns.COLUMN_MIME_TYPE,
				CloudShelfColumns.COLUMN_TITLE,
				CloudShelfColumns.COLUMN_AUTHOR,
				CloudShelfColumns.COLUMN_DATE,
				CloudShelfColumns.COLUMN_STATUS,
				CloudShelfColumns.COLUMN_URL,
				CloudShelfColumns.COLUMN_HASH,
				CloudShelfColumns.COLUMN_SIZE,
				CloudShelfColumns.COLUMN_FLAG,
				CloudShelfColumns.COLUMN_EXTRA,
				CloudShelfColumns.COLUMN_NAME,
				CloudShelfColumns.COLUMN_KIND,
				CloudShelfColumns.COLUMN_COVER,
				CloudShelfColumns.COLUMN_SCORE,
				CloudShelfColumns.COLUMN_LANGUAGE,
				CloudShelfColumns.COLUMN_SUBTITLE,
				CloudShelfColumns.COLUMN_VOLUME,
				CloudShelfColumns.COLUMN_EDITION,
				CloudShelfColumns.COLUMN_PAGES,
				CloudShelfColumns.COLUMN_NOTE,
				CloudShelfColumns.COLUMN_PRICE,
				CloudShelfColumns.COLUMN_GROUP,
				CloudShelfColumns.COLUMN_UPDATED,
				CloudShelfColumns.COLUMN_VERSION
		};
		// ORDER BY and LIMIT are appended to the selection string because query() has no separate
		// limit argument, and the sort argument below is left null.
		String s = (new StringBuilder())
				.append(CloudShelfColumns.COLUMN_FLAG)
				.append("='4' ORDER BY ")
				.append(CloudShelfColumns.COLUMN_DOWNLOAD_ID)
				.append(" DESC LIMIT 1").toString();
		try {
			cursor = contentResolver.query(uri, as, s, null, null); } catch(Exception e) {
				ErrorLogger.logDebug("SCCloudShelfService","Exception = " + e.getMessage());
				return downloadRequest;
			}
		if(cursor == null){
			ErrorLogger.logVerbose("SCCloudShelfService", "Error: getRequest: DB query: cursor == null");
			return downloadRequest;
		}
		// Exactly one row is required. Zero rows means there is nothing pending. The cursor is
		// closed on this path before returning.
		if(cursor.getCount() != 1)
		{
			ErrorLogger.logVerbose("SCCloudShelfService", "getRequest: DB query: cursor.getCount() != 1 :count = "
						+ cursor.getCount());
			cursor.close();
			return downloadRequest;
		}
		int downloadIdIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_DOWNLOAD_ID);
		int contentIdIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_CONTENT_ID);
		int categoryIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_CATEGORY);
		int pathIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_PATH);
		int fileNameIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_FILE_NAME);
		int mimeTypeIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_MIME_TYPE);
		int titleIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_TITLE);
		int authorIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_AUTHOR);
		int dateIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_DATE);
		int statusIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_STATUS);
		int urlIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_URL);
		int hashIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_HASH);
		int sizeIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_SIZE);
		int flagIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_FLAG);
		int extraIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_EXTRA);
		int nameIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_NAME);
		int kindIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_KIND);
		int coverIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_COVER);
		int scoreIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_SCORE);
		int languageIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_LANGUAGE);
		int subtitleIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_SUBTITLE);
		int volumeIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_VOLUME);
		int editionIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_EDITION);
		int pagesIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_PAGES);
		int noteIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_NOTE);
		int priceIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_PRICE);
		int groupIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_GROUP);
		// getColumnIndex is evaluated only for columns that are read below, so the projection and
		// these lookups must stay in step when columns are added.
		int versionIndex = cursor.getColumnIndex(CloudShelfColumns.COLUMN_VERSION);
		if(cursor.moveToFirst()){
			downloadRequest = new DownloadRequest();
			downloadRequest.downloadId = cursor.getInt(downloadIdIndex);
			downloadRequest.contentId = cursor.getString(contentIdIndex);
			downloadRequest.category = cursor.getInt(categoryIndex);
			downloadRequest.path = cursor.getString(pathIndex);
			downloadRequest.fileName = cursor.getString(fileNameIndex);
			downloadRequest.mimeType = cursor.getString(mimeTypeIndex);
			downloadRequest.title = cursor.getString(titleIndex);
			downloadRequest.author = cursor.getString(authorIndex);
			downloadRequest.date = cursor.getString(dateIndex);
			downloadRequest.status = cursor.getInt(statusIndex);
			downloadRequest.url = cursor.getString(urlIndex);
			downloadRequest.hash = cursor.getString(hashIndex);
			downloadRequest.size = cursor.getInt(sizeIndex);
			downloadRequest.flag = cursor.getInt(flagIndex);
			downloadRequest.extra = cursor.getInt(extraIndex);
			downloadRequest.name = cursor.getString(nameIndex);
			downloadRequest.kind = cursor.getString(kindIndex);
			downloadRequest.cover = cursor.getString(coverIndex);
			downloadRequest.score = cursor.getInt(scoreIndex);
			downloadRequest.language = cursor.getString(languageIndex);
			downloadRequest.subtitle = cursor.getString(subtitleIndex);
			downloadRequest.volume = cursor.getString(volumeIndex);
			downloadRequest.edition = cursor.getString(editionIndex);
			downloadRequest.pages = cursor.getString(pagesIndex);
			downloadRequest.note = cursor.getString(noteIndex);
			downloadRequest.price = cursor.getString(priceIndex);
			downloadRequest.group = cursor.getString(groupIndex);
			downloadRequest.setVersion(cursor.getInt(versionIndex));
		}
		cursor.close();
		ErrorLogger.logInfo("SCCloudShelfService", "downloadid -> " + downloadRequest.downloadId);
		return downloadRequest;
	}
	private void showSyncDoneToast()
	{
	    showToast(context.getString(ResourceIds.StringIds.sync_done_message), Toast.LENGTH_SHORT);
	    cancelSyncNotifications();
	}
	private void showServerErrorToast()
	{
	    String errorMessage = context.getString(ResourceIds.StringIds.server_error_message);
	    showToast(errorMessage, Toast.LENGTH_SHORT);
	}
	private void showSyncNoticeToast()
	{
	    showToast(context.getString(ResourceIds.StringIds.sync_notice_message), Toast.LENGTH_SHORT);
	}

	/**
	 * トーストを表示し、通知を消去する。
	 * @return void
	 */
	private void finishSync(){
		showToast(context.getString(ResourceIds.StringIds.sync_finished_message), Toast.LENGTH_SHORT);
		cancelSyncNotifications();
	}

	/**
	 * コンテンツIDを指定して注文情報を取得し、DBへ書き込む。
	 * @param httpclient
	 * @param contentsId
	 * @return 処理結果
	 */
	private int fetchSyncContentInfo(HttpClient httpclient, String contentsId)
	{
		if (httpclient != null) {
			try {
				InputStream is = null;
				String url = ORDER_URL + "?contents_id=" + contentsId;
				ProgressState req = httpclient.get(url, true);
				if (req != null) {
					switch(req.status) {
					case 0:
						is = httpclient.openStream();
						break;
					// The server statuses 401 and 403 are both mapped to the authentication error
					// 10001. Any other sub-status keeps the progress value as the error code.
					case 250:
						if ((req.subStatus == 401) || (req.subStatus == 403)) {
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncContentInfo:server error "
									+ String.valueOf(req.subStatus));
						} else {
							errorCode = req.progress;
						}
						break;
					case 111:
						errorCode = 10001;
						Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataExpired:auth error");
						break;
					default:
						errorCode = req.progress;
						break;
					}
				}

				if(is != null){
					// Mode 4 is passed to parseAndStore here, while the paged available-contents
					// sync passes 1.
					int result = parseAndStore(is, httpclient.getLength(), 4);
					if(result == 0){
						return 0;
					} else if(result == 1){
						return 1;
					} else
					{
						return errorCode;
					}
				}
				return 4;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	/**
	 * 有効なコンテンツの差分情報を400件ずつ取得し、DBへ書き込む。
	 * @param httpclient
	 * @param lastSync 前回同期時間
	 * @param lastOffset 前回同期時のオフセット
	 * @return 処理結果
	 */
	private int syncAvailableContents(HttpClient httpclient, String lastSync, int lastOffset){
		contentOffset = 0;
		contentTotal = 0;
		contentsSynced = 0;
		// Both -1 and 0 start from the beginning. For example, lastOffset 800 makes the first
		// request use offset=800 and counts 800 as already synced.
		if(lastOffset != -1){
			if(lastOffset >0){
				contentsSynced = contentOffset = lastOffset;
			}
		}
		InputStream is = null;
		long time = 0;
		int requestCount = 0;

		try {
			// Every pass either continues after a successfully stored page or returns, so the loop
			// ends through a return rather than through this condition.
			while(contentTotal != -1){
				ErrorLogger.logError("SCCloudShelfService",
							"getSyncDataAvailable \u8cfc\u5165\u30b3\u30f3\u30c6\u30f3\u30c4\u306e\u53d6\u5f97 offset / contentsTotal = "
							+ contentOffset
							+ " / " + contentTotal );
				ErrorLogger.logDebug("SCCloudShelfService", "available one request(limit=400) start: " + requestCount);
				if(httpclient != null){
					String userid = BsfwClient.readPrimaryText(context);

					// The query keeps the same last_sync value and changes only the offset from
					// page to page, which keeps the pages of one diff consistent.
					String url = ORDER_DIFF_URL + "?userid=" + userid;
					url += "&last_sync=" + lastSync;
					url += "&type=all";
					url += "&offset=" + contentOffset;
					url += "&limit=400";
					url += "&info_status=available";

					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataAvailable start: " + requestCount);
					long startTime = System.nanoTime();
					ProgressState req = httpclient.get(url, true);
					// Only the time spent waiting on HTTP is added up, and it is logged in
					// nanoseconds on every exit path.
					time += System.nanoTime() - startTime;
					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataAvailable end: " + requestCount);
					reportProgress(buildProgressMessage(1,
							contentTotal,
							contentOffset,
							contentsSynced));

					if (req != null) {
						switch (req.status) {
						case 0:
							is = httpclient.openStream();
							break;
						case 250:
							ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " error server: " + req.subStatus);
							if ((req.subStatus == 401) || (req.subStatus == 403)) {
								errorCode = 10001;
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataAvailable:server error "
										+ String.valueOf(req.subStatus));
							} else
							{
								errorCode = req.progress;
							}
							break;
						case 111:
							ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " 403");
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataAvailable:auth error");
							break;
						default:
							ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " " + req.subStatus +", "+ req.progress);
							errorCode = req.progress;
							break;
						}
					}
				}

				if(is != null){
					ErrorLogger.logInfo("SCCloudShelfService", "  IN doParseAndWriteDB");
					ErrorLogger.logDebug("SCCloudShelfService", "doParseAndWriteDB start: " + requestCount);
					int returnCode = parseAndStore(is, httpclient.getLength(), 1);
					ErrorLogger.logDebug("SCCloudShelfService", "doParseAndWriteDB end: " + requestCount);
					ErrorLogger.logInfo("SCCloudShelfService", "  OUT doParseAndWriteDB");
					if(returnCode == 0){
						// The offset moves by the page limit, not by the number of rows parsed.
						// Saving it right away means a crash on the next page resumes after this
						// page.
						contentOffset += 400;
						contentsSynced += 400;
						saveLastSyncOffset(context, contentOffset);
						reportProgress(buildProgressMessage(2,
								contentTotal,
								contentOffset,
								contentsSynced));
						// When done, the offset is reset to -1 so the next run starts fresh, and
						// mode 2 is recorded.
						if(contentsSynced >= contentTotal){
							saveLastSyncOffset(context, -1);
							saveCanceledStatus(context, EXPIRED_SYNC_TYPE);
							ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");
							return 0;
						}
						requestCount++;
						continue;
					} else if(returnCode == 1){
						ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");
						return 1;
					}
					ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");
					return returnCode;
				}
				ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " is is null");
				// No stream means the request failed or the client was null. The error code set in
				// the switch above holds the reason, and 4 is returned.
				return 4;
			}
		} catch (IOException e){
		    ErrorLogger.logDebug("SCCloudShelfService", "error available one request: " + requestCount + " IOException");
			e.printStackTrace();
		}

		ErrorLogger.logDebug("SCCloudShelfService", "http-get totalTime: " + time + " nsec");

		// Reached after an IOException, which is reported as 0 in the same way as a completed
		// sync.
		return 0;
    }

}
