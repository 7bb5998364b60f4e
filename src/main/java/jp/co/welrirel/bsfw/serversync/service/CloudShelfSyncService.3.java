package jp.co.welrirel.bsfw.serversync.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import jp.co.welrirel.bsfw.cmc.provider.CloudShelfTable;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.HttpClient;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.LoginHandler;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.cloudshelf.BookmarkUploader;
import bsfw.client.BsfwClient;
import org.json.JSONObject;
import app.log.Logger;

/**
 * CloudShelf(本棚)のサービスを提供するクラス.
 */
public class CloudShelfSyncService extends ISCCloudShelfService.Stub implements
	ProgressListener {

	/**
	 * SC処理の状態：エラー.
	 */
	private static final int STATE_ERROR = 3;
	/**
	 * 全件の同期種別.
	 */
	private static final int ALL_SYNC_TYPE = 4;
	/**
	 * 期限切れコンテンツの同期種別 2:期限切れコンテンツ.
	 */
	private static final int EXPIRED_SYNC_TYPE = 2;
	/**
	 * キャンセルコンテンツの同期種別 3:キャンセルコンテンツ.
	 */
	static final int CANCELED_SYNC_TYPE = 3;
	/**
	 * 最終しおり情報の同期種別 6:しおり情報.
	 */
	private static final int BOOKMARK_SYNC_TYPE = 6;
	/**
	 * JSON解析種別：本棚情報の格納用.
	 */
	public static final int ACTION_STORE = 1;
	/**
	 * JSON解析種別：出版社ダウンロード情報用.
	 */
	public static final int ACTION_SUBSCRIPTION = 3;
	/**
	 * JSON解析種別：ダウンロード情報の更新用.
	 */
	public static final int ACTION_DL_INFO = 4;
	/**
	 * 最終同期日時の初期値.
	 */
	static final String EPOCH_TIMESTAMP = "19700101000000";
	/**
	 * 日時の書式.
	 */
	static final String DATE_FORMAT_PATTERN = "yyyyMMddHHmmss";

	/**
	 * JSON解析結果:成功.
	 */
	static final int RESULT_OK = 1;
	/**
	 * 注文済みコンテンツ一覧取得のURL.
	 */
	private static final String ORDER_DIFF_URL = "https://" + API_HOST
		+ "/api/orderdiff";
	/**
	 * ユーザデータ同期のURL.
	 */
	private static final String USER_DATA_SYNC_URL = "https://" + API_HOST
		+ "/api/userdatasync?dotbook_viewer=v";
	/**
	 * しおり本棚同期向けのアクション.
	 */
	public static final String BOOKMARK_ACTION = CloudShelfSyncService.class.getPackage().getName()+".BMARK";

	//
	// Data Members
	//

	/**
	 * Context.
	 */
	private Context context;

	/**
	 * サービス処理のスレッド用ハンドラ.
	 */
	private Handler handler2;

	/**
	 * Contents Resolver.
	 */
	private ContentResolver contentResolver;

	/**
	 * 同期処理のステータスを保持するクラス.
	 */
	private SCStatusMonitor statusMonitor;
	private NetworkInfo activeNetworkInfo;

	private static int RETRY_MODE = 1;
	private static int BACKOFF_SECONDS = 20;
	private static int DELAY_SECONDS = 40;
	private static int RETRY_LIMIT_1 = 5;
	private static int MAX_SYNC_RETRIES = 5;
	private static int MAX_DB_RETRIES = 5;
	private static int RETRY_LIMIT_4 = 5;
	private static int DATE_STRING_LENGTH = 19;

	/**
	 * SCサービスを所持する.
	 */
	private SCService service;
	/**
	 * 取得開始オフセット.
	 */
	private int contentOffset = 0;
	/**
	 * レスポンスのうちの全データ件数.
	 */
	private int contentTotal = 0;
	/**
	 * 同期済み件数.
	 */
	private int contentsSynced = 0;
	private int errorCode = 70021;

	/**
	 * しおり同期処理中かを示す.
	 */
	public boolean cancelled = false;

	/**
	 * キャンセル作品同期要求時に使用するメソッド.<br>
	 * JSONで同期を行う
	 * @param client HttpClient
	 * @param lastSyncStr 同期開始日時
	 * @param totalCount 再開時の取得開始オフセット
	 * @return 同期結果
	 */
	private int syncCanceledContents(HttpClient client, String lastSyncStr, int totalCount) {
		contentOffset = 0;
		contentTotal = 0;
		contentsSynced = 0;
		// A negative value other than -1 is treated like -1; only a positive saved offset resumes,
		// and it seeds both the request offset and the synced count so the progress percentage
		// continues where it stopped.
		if (totalCount != -1) {
			if(0 < totalCount) {
				contentOffset = totalCount;
				contentsSynced = totalCount;
			}
		}
		int loop = 0;

		ProgressState result = null;
		InputStream bis = null;
		try {
			// contentTotal is never assigned inside this loop, so the loop ends only by one of the
			// returns below or by an IOException.
			while (contentTotal != -1) {
				ErrorLogger.logError("SCCloudShelfService", "getSyncDataCanceled キャンセルコンテンツの取得 contentsTotal=" + contentTotal);

				if (client != null) {
					// ログインしているユーザのIDを取得
					String userid = BsfwClient.readPrimaryText(context);
					String url = ORDER_DIFF_URL + "?userid=" + userid;
					url += "&last_sync=" + lastSyncStr;
					url += "&type=all";
					url += "&offset=" + contentOffset;
					url += "&limit=400";
					url += "&info_status=canceled";

					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataCanceled start: "+loop);
					result = client.get(url, true);
					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataCanceled end: "+loop);

					// 進捗率を更新.
					int percent = buildProgressMessage(5,
							contentTotal, contentOffset, contentsSynced);
					reportProgress(percent);

					if (result != null) {
						if (result.status != 0) {
							ErrorLogger.logDebug(
									"SCCloudShelfService",
									"error canceled one request: " + result.subStatus
											+ ", " + result.progress);
						}
						// 取得結果より処理
						switch (result.status) {
						// 正常時
						case 0:
							bis = client.getResponseStream();
							break;

						// 再ログイン要求時
						case 111:
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataCanceled:auth error");
							break;

						// サーバエラー要求時
						case 250:
							if (result.subStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
									result.subStatus == HttpURLConnection.HTTP_FORBIDDEN) {
								errorCode = 10001;
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataCanceled:server error " + result.subStatus);
							} else {
								errorCode = result.progress;
							}
							break;

						// その他エラー時
						default:
							errorCode = result.progress;
							break;
						}
					}

					// bis is declared outside the loop and never reset, so on a later page a
					// failed request still finds the previous page's stream and passes it to
					// parseAndStore.
					if (bis == null) {
						// 注文済みコンテンツの更新は失敗
						return 4;
					}
					int ret = parseAndStore(bis, client.getContentLength(), CANCELED_SYNC_TYPE);
					if (ret != 0) {
						// parseAndStore returning 1 is passed through as is; any other nonzero
						// result is replaced by the last errorCode recorded from an HTTP failure.
						if (ret == 1) {
							return 1;
						}
						return errorCode;
					}
					// 次回取得位置の更新
					contentOffset += 400;
					contentsSynced += 400;
					saveLastSyncOffset(context, contentOffset);
					// 進捗率を更新.
					percent = buildProgressMessage(6,
							contentTotal, contentOffset, contentsSynced);
					reportProgress(percent);
					// Completion resets the saved offset to -1, meaning start from the beginning
					// next time, and records stage 4 as finished.
					if (contentsSynced >= contentTotal) {
						saveLastSyncOffset(context, -1);
						saveCanceledStatus(context, 4);
						return 0;
					}
				}
				loop++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * CloudShelfテーブルのステータス4の件数.
	 * @return 件数
	 */
	private synchronized int countCloudShelfCanceled() {
        int count = 0;
        String getColumn[] = {CloudShelfColumns.COLUMN_ID};
        String selection = CloudShelfColumns.COLUMN_STATUS + "='4'";

        Cursor cur = null;
    	try {
    		cur = contentResolver.query(
                	Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                			"cloudShelf"), getColumn, selection,
                			null, null);
    	} catch (Exception ex) {
    		ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
    				+ ex.getMessage());
    		// -1 marks a query failure, separate from a count of 0.
    		return -1;
    	}

        if (cur == null) {
        	// エラー
			ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
			return -1;
        }
        count = cur.getCount();
        cur.close();

        return count;
	}

	/**
	 * 期限期限切れコンテンツ同期要求時に使用するメソッド.<br>
	 * JSONで同期を行う
	 * @param client HttpClient
	 * @param lastSyncStr 同期開始日時
	 * @param totalCount 再開時の取得開始オフセット
	 * @return 同期結果
	 */
	private int syncExpiredContents(HttpClient client, String lastSyncStr, int totalCount) {
		contentOffset = 0;
		contentTotal = 0;
		contentsSynced = 0;
		if (totalCount != -1) {
			if(0 < totalCount) {
				contentOffset = totalCount;
				contentsSynced = totalCount;
			}
		}
		int loop = 0;

		ProgressState result = null;
		InputStream bis = null;
		try {
			while (contentTotal != -1) {
				ErrorLogger.logError("SCCloudShelfService", "getSyncDataExpired 期限切れコンテンツの取得 contentsTotal=" + contentTotal);

				if (client != null) {
					// ログインしているユーザのIDを取得
					String userid = BsfwClient.readPrimaryText(context);
					String url = ORDER_DIFF_URL + "?userid=" + userid;
					url += "&last_sync=" + lastSyncStr;
					url += "&type=all";
					url += "&offset=" + contentOffset;
					url += "&limit=1000";
					url += "&info_status=expired";

					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataExpired start: "+loop);
					result = client.get(url, true);
					ErrorLogger.logDebug("SCCloudShelfService", "http-get syncDataExpired end: "+loop);

					// 進捗率を更新.
					int percent = buildProgressMessage(3,
							contentTotal, contentOffset, contentsSynced);
					reportProgress(percent);
					if (result != null) {
						if (result.status != 0) {
							ErrorLogger.logDebug(
									"SCCloudShelfService",
									"error expired one request: " + result.subStatus
											+ ", " + result.progress);
						}
						// 取得結果より処理
						switch (result.status) {
						// 正常時
						case 0:
							bis = client.getResponseStream();
							break;

						// 再ログイン要求時
						case 111:
							errorCode = 10001;
							Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataExpired:auth error");
							break;

						// サーバエラー要求時
						case 250:
							if (result.subStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
									result.subStatus == HttpURLConnection.HTTP_FORBIDDEN) {
								errorCode = 10001;
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncDataExpired:server error " + result.subStatus);
							} else {
								errorCode = result.progress;
							}
							break;

						// その他エラー時
						default:
							errorCode = result.progress;
							break;
						}
					}

					if (bis == null) {
						// 注文済みコンテンツの更新は失敗
						return 4;
					}
					int ret = parseAndStore(bis, client.getContentLength(), EXPIRED_SYNC_TYPE);
					if (ret != 0) {
						if (ret == 1) {
							return 1;
						}
						return errorCode;
					}
					// 次回取得位置の更新
					contentOffset += 1000;
					contentsSynced += 1000;
					saveLastSyncOffset(context, contentOffset);
					// 進捗率を更新.
					percent = buildProgressMessage(4,
							contentTotal, contentOffset, contentsSynced);
					reportProgress(percent);
					// On completion the saved offset is reset to -1 and stage 3 is recorded, which
					// is the value the canceled-contents stage follows.
					if (contentsSynced >= contentTotal) {
						saveLastSyncOffset(context, -1);
						saveCanceledStatus(context, 3);
						return 0;
					}
				}
				loop++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * downloadsテーブルのステータス4の件数.
	 * @return 件数
	 */
	private synchronized int countDownloadsCanceled() {
        int count = 0;
        String getColumn[] = {DownloadColumns.COLUMN_ID};
        String selection = DownloadColumns.COLUMN_STATUS + "='4'";

        Cursor cur = null;
    	try {
    		cur = contentResolver.query(
                	Uri.withAppendedPath(ProviderContract.CONTENT_URI,
                			"downloads"), getColumn, selection,
                			null, null);
    	} catch (Exception ex) {
    		ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
    				+ ex.getMessage());
    		// -1 marks a query failure, separate from a count of 0.
    		return -1;
    	}

        if (cur == null) {
        	// エラー
			ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
			return -1;
        }
        count = cur.getCount();
        cur.close();

        return count;
	}

	/**
	 * しおり本棚同期要求時に使用するメソッド(JSON).
	 * @param client HttpClient
	 * @param lastSyncStr 同期開始日時
	 * @return 同期結果
	 */
	private int syncUserData(HttpClient client, String lastSyncStr) {
		ErrorLogger.logError("SCCloudShelfService", "getSyncUserData ユーザ付加情報の取得");

		ProgressState result = null;
		InputStream bis = null;
		try {
			if (client != null) {
				String url = USER_DATA_SYNC_URL;
				url += "&last_sync=" + lastSyncStr;
				String mSendStr = buildUserDataJson(lastSyncStr);
				// The body stream is kept so that retryPost can send the same bytes; the length
				// passed is the character count of mSendStr, which equals the byte count only for
				// single-byte text.
				InputStream is = new ByteArrayInputStream(mSendStr.getBytes());

				ErrorLogger.logDebug("SCCloudShelfService", "http-get syncUserData start");
				result = client.post(url, "text/javascript;charset=utf-8", is, mSendStr.length());
				ErrorLogger.logDebug("SCCloudShelfService", "http-get syncUserData end");

				// 進捗率を更新.
				int percent = buildProgressMessage(8, 0, 0, 0);
				reportProgress(percent);

				if (result != null) {
					if (result.status != 0) {
						ErrorLogger.logDebug(
								"SCCloudShelfService",
								"error userdatasync one request: " + result.subStatus
										+ ", " + result.progress);
					}
					// 取得結果より処理
					switch (result.status) {
					// 正常時
					case 0:
						bis = client.getResponseStream();
						break;

					// 再ログイン要求時
					case 111:
						errorCode = 10001;
						break;

					// サーバエラー要求時
					case 250:
						switch (result.subStatus) {
							case HttpURLConnection.HTTP_FORBIDDEN:
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncUserData:server error(403) ");
								errorCode = 10001;
								break;
							case HttpURLConnection.HTTP_UNAUTHORIZED:
								Logger.appendToLogFile("SCCloudShelfService.java:getSyncUserData:server error(401)");
								// 再ログインに成功した場合のみ再送する
								LoginHandler login = new LoginHandler(context);
								// The post is resent only after a successful re-login; if login
								// fails, result still holds the original 401 response, so the else
								// branch below sets errorCode 10001.
								if (login.login().status == 0) {
									result = client.retryPost(url,
											"text/javascript;charset=utf-8", is, mSendStr.length());
								}
								if (result.status == 0) {
									bis = client.getResponseStream();
								} else {
									Logger.appendToLogFile("SCCloudShelfService.java:getSyncUserData:server error at retry (401)");
									errorCode = 10001;
								}
								break;
							default:
								errorCode = result.progress;
								break;
						}
						break;

					// その他エラー時
					default:
						errorCode = result.progress;
						break;
					}
				}
			}
			if (bis != null) {
				// Only a received response is parsed; every failure path above falls through to
				// return 4, while an IOException returns 0.
				return parseUserData(bis);
			}
			return 4;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * しおり同期処理を実行するタスク.
	 */
	private class SyncBookMarkTask implements Runnable {

		/**
		 * 最終同期日時.
		 */
		private String lastSync;

		/**
		 * 処理種別.<br>
		 */
		private int type;
		/**
		 * Data Members.
		 */
		private String startDate;
		private int offset;

		/**
		 * コンストラクタ.
		 * @param type 処理種別
		 * @param startDate startDate
		 * @param lastSync lastSync
		 * @param offset offset
		 */
		public SyncBookMarkTask(int type, String startDate, String lastSync, int offset) {
			this.type = type;
			this.startDate = startDate;
			this.offset = offset;
			this.lastSync = lastSync;
		}

		/**
		 * スレッドの実行.<br>
		 */
		public void run() {
			// ハンドル登録.
			Thread.currentThread().setUncaughtExceptionHandler(LOG);

			// リクエスト.
			try {
				// HTTPClient生成.
				HttpClient client = new HttpClient(context);
				int result = syncUserData(client, lastSync);
				// 正常の場合は、最終しおり同期日時を保存
				if (result == 0) {
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat(
							DATE_FORMAT_PATTERN);
					String nowStr = formatter.format(now);
					saveBookmarkLastSync(context, nowStr);
					notifyContentsUpdated(true, false);
				} else {
					notifyContentsUpdated(false, false);
				}
				// Clearing the flag here reopens syncBookMarkData for new requests; an exception
				// thrown before this line skips it and leaves the flag set.
				cancelled = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * SCServiceを起動する.
	 */
	private void scheduleNextCheck() {
		service.startSCServiceSelf();
	}

	/**
	 * 本棚テーブルからサムネイル画像のURLを取得する.
	 *
	 * @param resolver ContentResolver
	 * @param filePath 検索するハンドルID
	 * @return サムネイル画像のURL
	 */
	public static String getThumbnailUrlFromCloudShelf(ContentResolver resolver, String filePath) {
		if(null == filePath) {
			ErrorLogger.logInfo("SCCloudShelfService",
					"Error: getThumbnailUrlFromKJFCloudShelfTable: detail = 71027");
			return null;
		}

        int count = 0;

        // CloudShelfテーブル向けのURIのセット
        Uri cloudShelfUri = Uri.withAppendedPath(
                ProviderContract.CONTENT_URI,
               	"cloudShelf");

        // 取得カラム
        final String getColumn[] = {CloudShelfTable.COLUMN_THUMB_URL};
        String selection = CloudShelfColumns.COLUMN_HANDLE_ID + "=?";
        String[] selectionArgs = {filePath};

        Cursor cur = null;
    	try {
    		cur = resolver.query(cloudShelfUri, getColumn, selection, selectionArgs, null);
    	} catch (Exception ex) {
    		ErrorLogger.logDebug("SCCloudShelfService", "Exception = "
    				+ ex.getMessage());
    		return null;
    	}

        if (cur == null) {
			ErrorLogger.logInfo("SCCloudShelfService", "cur == null");
        	return null;
        }

        count = cur.getCount();
        // The URL is returned only when exactly one row matches the handle ID; zero or several
        // matches give null.
        if (count == 1) {
         	if (cur.moveToFirst()) {
     			// DBから該当URLを取得.
     			String str = cur.getString(cur.getColumnIndex(CloudShelfTable.COLUMN_THUMB_URL));
             	cur.close();

     			return str;
             } else {
            	 cur.close();
 				ErrorLogger.logVerbose("SCCloudShelfService", "getThumbnailUrlFromKJFCloudShelfTable: Cursor is empty.");
 				return null;
             }
        }

        ErrorLogger.logVerbose("SCCloudShelfService",
        		"getThumbnailUrlFromKJFCloudShelfTable: detail = 71005");
        cur.close();

        return null;
	}

	/**
	 * SCServiceを停止する.
	 */
	private void resetSyncState() {
		service.stopSCServiceSelf();
	}

	/**
	 * 同期関連のステータスバーの削除.
	 */
	private void cancelSyncNotifications() {
		service.cancelSyncNotification();
		service.cancelDownloadingVersionUpNotification();
	}

	/**
	 * しおり本棚同期要求JSON組み立て.
	 * @param lastSyncStr 同期開始日時
	 * @return 組み立て済みJSON文字列
	 */
	private String buildUserDataJson(String lastSyncStr) {
		String sendString = "{\"extBookData\":[]}";

		try {
			String timeStr = convertTimeDisplay(lastSyncStr, DATE_FORMAT_PATTERN);
			BookmarkUploader up = new BookmarkUploader(context);
			JSONObject jsObj = up.buildCreateRequest(timeStr);
			// An empty or null request falls back to an empty extBookData array so the server
			// always receives valid JSON.
			if (jsObj == null || jsObj.length() <= 0) {
				return "{\"extBookData\":[]}";
			}
			sendString = jsObj.toString();
		} catch(Exception e) {
			ErrorLogger.logInfo("SCCloudShelfService",
				"Send JSON Exception : " + e);
		} catch (OutOfMemoryError outError) {
			ErrorLogger.logInfo("SCCloudShelfService",
				"Send JSON OutofMemoty Error : " + outError);
		}
		return sendString;
	}

	/**
	 * ダウンロード成功を通知する.
	 * @param status 同期ステータス
	 */
	private void broadcastDownloadSuccess(int status) {
		service.broadcastSuccessDownloadNotification();
	}

	/**
	 * サーバの日時文字列を表示用の書式に変換する.
	 * @param inDate 変換前の日時文字列
	 * @return 変換後の日時文字列
	 */
	public static String changeTimeDisplay(String inDate) {
		DateFormat inFormat = ServerConfig.SERVER_DATE_FORMAT;
		TimeZone zone = ServerConfig.SERVER_TIME_ZONE;
		// The shared format objects from ServerConfig are changed here and used unsynchronized;
		// calls from several threads can interfere.
		inFormat.setTimeZone(zone);
		DateFormat outFormat = ServerConfig.DISPLAY_DATE_FORMAT;
		outFormat.setTimeZone(zone);
		// Returns null both for null or empty input and for text that does not parse.
		if (inDate != null && !"".equals(inDate)) {
			ParsePosition pos = new ParsePosition(0);
			inFormat.setTimeZone(zone);
			Date date = inFormat.parse(inDate, pos);
			if (date == null) {
				ErrorLogger.logInfo("SCCloudShelfService",
						"changeTimeDisplay: Date format is wrong. inDate = " + inDate);
				return null;
			}
			outFormat.setTimeZone(zone);
			return outFormat.format(date);
		}
		ErrorLogger.logError("SCCloudShelfService", "changeTimeDisplay: Date info is null.");
		return null;
	}

	/**
	 * エラー発生時の処理.
	 *
	 * @param req ダウンロード要求
	 * @param result 結果
	 */
	private void handleError2(DownloadRequest req, ProgressState result) {
		int detail = result.progress;

		// キャンセルAllやキャンセル処理か否かをチェック
		if (statusMonitor.isSyncing()
				&& (statusMonitor.getStatus() == req.type)) {
			ErrorLogger.logInfo("SCCloudShelfService", "Cancel flag is ON result="
					+ result.status + " detail=" + result.progress);

			detail = 81001;
			result.status = 280;
			result.progress = detail;
		} else if (statusMonitor.isCancelAll()) {
			// 機内モード ONの場合
			if (statusMonitor.isAirplaneMode()) {
				detail = 30001;
				ErrorLogger.logInfo(
						"SCCloudShelfService",
						"getAirPlaneMode: ON: result=" + result.status
								+ " detail=" + result.progress);

				result.status = 130;
				result.progress = detail;
			} else {
				ErrorLogger.logInfo("SCCloudShelfService",
						"CancelAll flag is ON result=" + result.status
								+ " detail=" + result.progress);

				detail = 81001;
				result.status = 180;
				result.progress = detail;
			}

		}

		// 処理されるactionの種類をチェック
		if (!isDeleteAction(req.action)) {
			ErrorLogger.logInfo("SCCloudShelfService",
					"handleError(): false == checkAction(req.action): action = "
							+ req.action);

			// 特定のエラーの場合は同期処理を終了し、それ以外は本棚レコードを削除する.
			if (result.status == 110 ||
				result.status == 170 ||
				result.status == 130 ||
				result.status == 120 ||
				result.status == 180 ||
				result.status == 111) {
				finishSync2();
			} else {
				deleteCloudShelfRecord(req);
			}
			return;
		}

		//
		// 以下DownloadsテーブルのStatusに紐づく処理
		//
		// キャンセル中でない場合はネットワーク接続を確認する
		if ((!statusMonitor.isSyncing() || (statusMonitor.getStatus() != req.type))
				&& !statusMonitor.isCancelAll()) {
			if ((activeNetworkInfo == null)
					|| (!activeNetworkInfo.isConnected())) {
				// ネットワーク接続不可の場合.
				ErrorLogger.logInfo("SCCloudShelfService", "network unavailable.");
				// ステータスをエラーへ更新.
				req.setStatusAndDetail(2, 31001);
				boolean res = updateDb(req);
				if (!res) {
					ErrorLogger.logInfo("SCCloudShelfService",
							"handleError: Failed updateDB.");
				}
				// ステータス変更の通知.
				service.broadcastReceivedError(31001);
				service.broadcastStatusChanged(req.type, req.id);
				updateAllWaitingToInput(req.id, req.status);
				finishSync2();
				service.broadcastCloudShelfAllStatusChanged(req.id);
				return;
			}
		}

		// 結果の種類に応じて割り当て処理を変更
		ErrorLogger.logInfo("SCCloudShelfService", "Result = " + result.status
				+ "ErrorCode= " + result.progress);
		switch (result.status) {
		case 110:
		case 120:
		case 130:
		case 150:
			req.setStatusAndDetail(2, result.progress);
			boolean res = updateDb(req);
			if (!res) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			// ステータス変更の通知.
			service.broadcastReceivedError(result.progress);
			service.broadcastCloudShelfStatusChanged(req.type, req.id);
			updateAllWaitingToInput(req.id, req.status);
			finishSync2();
			// ダウンロードアクティビティなどの表示更新.
			service.broadcastCloudShelfAllStatusChanged(req.id);
			break;

		case 111:
			// DBのStatusを取得エラーに更新.
			req.setStatusAndDetail(2, result.progress);
			String url;
			ServerConfig config = new ServerConfig(context);
			url = config.getErrorUrl() + result.subStatus;
			service.broadcastLaunchLoginUrl(url);
			boolean res2 = updateDb(req);
			if (!res2) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			updateAllWaitingToInput(req.id, req.status);
			finishSync2();
			// ダウンロードアクティビティなどの表示更新.
			service.broadcastCloudShelfAllStatusChanged(req.id);
			break;

		case 180:
			req.setStatusAndDetail(3, result.progress);
			boolean res3 = updateDb(req);
			if (!res3) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			updateAllWaitingToInput(req.id, req.status);
			finishSync2();
			// ダウンロードアクティビティなどの表示更新.
			service.broadcastCloudShelfAllStatusChanged(3);
			break;

		case 220:
		case 230:
		case 240:
		case 250:
		case 260:
		case 270:
			// DBのStatusを更新.
			if (result.progress == 61001) {
				req.setStatusAndDetail(1,
						result.progress);
			} else {
				req.setStatusAndDetail(2, result.progress);
			}
			boolean res4 = updateDb(req);
			if (!res4) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
				// On a failed DB update this branch returns without broadcasting, unlike the other
				// branches, which only log the failure.
				return;
			}
			// ステータス変更の通知.
			service.broadcastCloudShelfStatusChanged(req.type, req.id);
			break;

		case 280:
			// DBのStatusを更新
			req.setStatusAndDetail(3, result.progress);
			boolean res5 = updateDb(req);
			if (!res5) {
				ErrorLogger.logVerbose("SCCloudShelfService",
						"handleError: Failed updateDB.");
			}
			// ステータス変更の通知.
			service.broadcastCloudShelfStatusChanged(req.type,
					3);
			// フラグを元に戻す
			if (statusMonitor.isSyncing()) {
				statusMonitor.setSyncing(false);
			}
			break;

		// 未対応のエラーの場合
		default:
			ErrorLogger.logVerbose("SCCloudShelfService", "Unknown error code code="
					+ result.status + " errCode=" + result.progress);

			req.setStatusAndDetail(2, result.progress);
			ErrorLogger.logVerbose("SCCloudShelfService", "Not Support Error[SCRequest]");

			/* Status,detailをデータベースに設定 */
			boolean res6 = updateDb(req);
			if (!res6) {
				ErrorLogger.logVerbose("SCCloudShelfService", "handleError: Failed updateDB.");
			}
			updateAllWaitingToInput(req.id, req.status);
			finishSync2();
			break;
		}
	}

	/**
	 * しおり本棚同期要求時に使用するメソッド.
	 *
	 *
	 * @param type 同期種別
	 * @param startDate 同期開始日時
	 * @param lastSync 最終しおり同期開始日時
	 * @param offset 最終同期オフセット
	 */
	private void syncBookMarkData(int type, String startDate, String lastSync,
			int offset) {
		// 同期処理中の場合は何もしない
		if (cancelled) {
			return;
		}

		// 同期中の制御.
		cancelled = true;

		ErrorLogger.logError("SCCloudShelfService",
				"指定された日時以降のユーザ付加情報の同期 syncBookMarkData");

		// SCServiceを起動する.
		scheduleNextCheck();

		// 同期タスクを生成する.
		SyncBookMarkTask task = new SyncBookMarkTask(type, startDate, lastSync, offset);
		// 同期タスクの開始.
		if (!handler2.post(task)) {
			// NG.
			resetSyncState();
		}
	}

}
