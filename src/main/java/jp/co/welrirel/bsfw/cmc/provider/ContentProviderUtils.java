/*
 * Holds the provider's authority and content URIs, plus static helpers for storage and time. The
 * low-storage helpers share one marker file under the external storage directory. createMarkerFile
 * fills it with a marker prefix and zero padding, checkMarkerAndDelete removes it only when that
 * prefix is found, and checkSpace throws SQLiteFullException when free space drops below the
 * minimum. The remaining helpers format the current time as quoted GMT strings and map paths
 * starting with "/sdcard" onto the external storage directory.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.utils.ExternalStorage;

/**
 * プロバイダ関連ユーティリティ
 */
public final class ContentProviderUtils {

	private static final String LOG_TAG = "a";

	public static final String AUTHORITY = "jp.co.welrirel.bsfw.cmc.provider.contentmanagerconnectorprovider";
	public static final String APP_PATH = "app";
	public static final String MW_PATH = "mw";
	public static final String PRE_PATH = "pre";
	public static final String PREMW_PATH = "premw";
	public static final String TRANSACTION_PATH = "transaction";
	public static final String COMMIT_PATH = "commit";
	public static final String ROLLBACK_PATH = "rollback";
	public static final String RELEASE_PATH = "release";
	public static final String FILE_DELETE_PATH = "file_delete";
	private static final String NOTIFY_PATH = "notify";
	public static final String BACKUP_DATABASE_PATH = "backup_database";
	public static final String CORRUPT_DATABASE_ACTION = "jp.co.welrirel.bsfw.cmc.provider.intent.currupt_database";

	public static final Uri APP_URI = Uri.parse("content://" + AUTHORITY + "/" + APP_PATH + "/");
	public static final Uri MW_URI = Uri.parse("content://" + AUTHORITY + "/" + MW_PATH + "/");
	public static final Uri PRE_URI = Uri.parse("content://" + AUTHORITY + "/" + PRE_PATH + "/");
	public static final Uri PREMW_URI = Uri.parse("content://" + AUTHORITY + "/" + PREMW_PATH + "/");

	// お気に入り変更通知のURI
	public static final Uri FAVORITE_CHANGED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "FAVORITE_CHANGED");
	// 最近読んだ本変更通知のURI
	public static final Uri RECENT_CHANGED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "RECENT_CHANGED");
	// 全ての本棚変更通知のURI
	public static final Uri ALLSHELF_CHANGED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "ALLSHELF_CHANGED");
	// 通知ダウンロードを実行する通知のURI
	public static final Uri NOTIFICATION_DOWNLOADED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "NOTIFICATION_DOWNLOADED");
	// 定期刊行物ダウンロードを実行する通知のURI
	public static final Uri PERIODICAL_DOWNLOADED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "PERIODICAL_DOWNLOADED");
	// バージョンアップダウンロードを実行する通知のURI
	public static final Uri VERSION_UP_DOWNLOADED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "VERSION_UP_DOWNLOADED");
	// サンプル定期刊行物ダウンロードを実行する通知のURI
	public static final Uri RECOMMEND_DOWNLOADED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "RECOMMEND_DOWNLOADED");
	// 購入済みコンテンツダウンロードを実行する通知のURI
	public static final Uri BOOK_DOWNLOADED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "BOOK_DOWNLOADED");
	// 試し読みに関する情報のダウンロードを実行する通知のURI
	public static final Uri TRY_DOWNLOADED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "TRY_DOWNLOADED");
	// お知らせ書籍情報更新通知のURI
	public static final Uri INFORMATION_RECENT_CHANGED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "INFORMATION_RECENT_CHANGED");
	// お知らせ書籍情報削除通知のURI
	public static final Uri INFORMATION_DELETED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "INFORMATION_DELETED");
	// サンプル書籍削除通知のURI
	public static Uri RECOMMEND_DELETED_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "RECOMMEND_DELETED");
	// 全ての本棚強制更新URI
	public static final Uri FORCE_REFRESH_ALL_SHELF_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTIFY_PATH + "/" + "FORCE_REFRESH_ALL_SHELF");

	// ********** 空き容量無し動作対応関連 ************//
	// ダミーファイル
	private static final String DUMMY_FILE_PATH = ExternalStorage.getExternalStorageDirectory() + "/SND/0001/dummy";
	/** マーカーbyte配列 */
	private static final byte[] MARKER_BYTES = new byte[] { 'G', 'A', 'L', 'A', 'P', 'A', 'G', 'O', 'S', '_',
			'D', 'U', 'M', 'M', 'Y' };
	/** 空き容量が100KBあればよい */
	private static final long MIN_FREE_SPACE_BYTES = 100 * 1024;
	/** マーカーbyte配列以外の残り部分のbyte数 */
	private static final int MARKER_SIZE = 10 * 1024 - MARKER_BYTES.length;
	// ********** ここまで ************//

	/**
	 * 1時間前を表すオフセット(ミリ秒)
	 */
	private static final long MINUS_ONE_HOUR_MILLIS = -1000 * 60 * 60;

	/**
	 * sdcardの空き容量(byte)を取得する
	 */
	private static final long getFreeSpace() {
		// Returns -1 when storage is not mounted or its directory is null. The block size is cast
		// to long before multiplying, so 4096-byte blocks times 1,000,000 (4,096,000,000 bytes) do
		// not overflow int.
		long availableSpace = -1L;
		if (ExternalStorage.getExternalStorageState().equals("mounted")) {
			File extFile = ExternalStorage.getExternalStorageDirectory();
			if (extFile != null) {
				StatFs stat = new StatFs(extFile.getPath());
				availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			}
		}
		return availableSpace;
	}

	/**
	 * マーカーファイルが存在する場合はファイルの先頭をチェックし、マーカーファイルならファイルを削除する
	 * 
	 * @return true=成功 false=失敗
	 */
	public static boolean checkMarkerAndDelete() {
		File file = new File(DUMMY_FILE_PATH);
		if (file.exists()) {
			// Only the first MARKER_BYTES.length bytes are compared. If the open or read fails,
			// the buffer stays zero-filled, does not match, and the file is kept.
			byte[] readData = new byte[MARKER_BYTES.length];
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				fis.read(readData, 0, readData.length);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, e.getMessage());
					}
				}
			}

			// A file whose prefix differs is left in place; the method returns true either way.
			if (new String(readData).equals(new String(MARKER_BYTES))) {
				file.delete();
			}
		}
		return true;
	}

	/**
	 * データベースファイルを取得する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param name
	 *            データベース名
	 * @return データベースファイル
	 */
	public static File getDatabaseFile(Context context, String name) {
		return context.getDatabasePath(name);
	}

	/**
	 * 日時文字列を取得する
	 * 
	 * @param mills
	 *            日時(ミリ秒)
	 * 
	 * @return 変換された日時文字列
	 */
	private static final String formatDateWithOffset(long mills) {
		// A negative offset gives a past time: MINUS_ONE_HOUR_MILLIS, -3,600,000 ms, yields the
		// time one hour ago.
		long millis = new Date().getTime() + mills;
		return formatDate(new Date(millis));
	}

	/**
	 * 日時文字列を取得する
	 * 
	 * @param date
	 *            日時
	 * @return 変換された日時文字列
	 */
	private static final String formatDate(Date date) {
		// The doubled quotes in the pattern emit a literal single quote at each end, so the result
		// is the timestamp wrapped in quotes. A new formatter is built and set to GMT on each
		// call.
		DateFormat ft = new SimpleDateFormat("''yyyy/MM/dd HH:mm:ss''");
		ft.setTimeZone(TimeZone.getTimeZone("Etc/GMT"));
		return ft.format(date);
	}

	/**
	 * 1時間前の日時文字列を取得する
	 * 
	 * @return 1時間前の日時文字列
	 */
	public static final String getHourAgoDate() {
		return formatDateWithOffset(MINUS_ONE_HOUR_MILLIS);
	}

	/**
	 * 現在時刻文字列を取得する
	 * 
	 * @return 現在時刻文字列
	 */
	public static final String getCurrentDate() {
		return formatDate(new Date());
	}

	/**
	 * SDカードの空き容量を確認し、容量不足の場合は例外を投げる。
	 * 
	 * @throws SQLiteFullException
	 *             空き容量が不足している場合
	 */
	public static final void checkSpace() throws SQLiteFullException {
		// -1 means storage is not mounted, and that case returns without a check. Otherwise, less
		// than 102,400 free bytes throws.
		long freeSpace = getFreeSpace();
		// sdがマウントされていない場合、-1が返される。
		if (freeSpace == -1) {
			return;
		}
		if (freeSpace < MIN_FREE_SPACE_BYTES) {
			// 容量が不足している場合
			throw new SQLiteFullException("sdcard is full");
		}
		return;
	}

	/**
	 * マーカーファイルを作成する
	 * 
	 * @return 正常に作成できればtrue、そうでなければfalse
	 */
	public static boolean createMarkerFile() {
		File file = new File(DUMMY_FILE_PATH);
		if (file.exists()) {
			// A complete file is the marker bytes plus MARKER_SIZE padding, 10,240 bytes in all,
			// so any file at least MARKER_SIZE long counts as present. A shorter file is deleted
			// only when it starts with the marker.
			if (file.length() >= MARKER_SIZE) {
				return true;
			} else {
				// マーカーファイルが正規のサイズでない場合は削除して作成し直す
				checkMarkerAndDelete();
			}
		}

		// An unmounted card is treated as success without writing anything.
		long freeSpace = getFreeSpace();
		// sdがマウントされていない場合、-1が返される。
		if (freeSpace == -1) {
			return true;
		}
		// Padding is capped by free space. With 5,000 bytes free, the file gets the marker plus
		// 5,000 zero bytes; with 0 free, only the marker is written.
		long fileSize = freeSpace > MARKER_SIZE ? MARKER_SIZE : freeSpace;
		byte[] writeData = new byte[(int) fileSize];

		boolean ret = false;
		FileOutputStream fos = null;

		try {
			// Opening the stream truncates any existing file, including a short one kept above
			// because it lacked the marker. ret becomes true only after both writes finish.
			fos = new FileOutputStream(file);
			fos.write(MARKER_BYTES);
			fos.write(writeData);
			ret = true;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage());
				}
			}
		}
		return ret;
	}

	/**
	 * /sdcard($1) の置換。
	 * 
	 * @param path
	 *            path文字列。 前段が"/sdcard"で始まる場合は、
	 *            /sdcardを 独自メソッドで位置情報を取得した結果の文字列に置き換えをする。
	 * @return 置換後のpath文字列
	 */
	public static String resolveSdcardPath(String path) {
		String outPath = path;

		if (path == null) {
			// path文字列が存在しない場合何もしない。
			return null;
		}
		// An empty path is returned unchanged. "/sdcard" is seven characters, so
		// "/sdcard/books/a.epub" becomes the storage directory followed by "/books/a.epub".
		if (path.length() != 0 && !path.equals("")) {
			// sdcardのみ変換する。
			if (path.startsWith("/sdcard")) {
				outPath = ExternalStorage.getExternalStorageDirectory() + path.substring(7);
			}
		}
		return outPath;
	}

	/**
	 * サムネイル画像のパスを取得する。
	 * 
	 * @param contentPath
	 *            コンテンツのパス
	 * @return コンテンツのパスの拡張子を".jpg"に置き換えたパス
	 */
	public static String getThumbnailPath(String contentPath) {
		// contentPath must not be null: a null passes through resolveSdcardPath, and lastIndexOf
		// then throws NullPointerException.
		String path = resolveSdcardPath(contentPath);
		int dot = path.lastIndexOf('.');
		// The extension is dropped only when the last dot comes after the last slash. So
		// "/a/b.epub" gives "/a/b.jpg", while "/a.d/b" gives "/a.d/b.jpg".
		if (dot > path.lastIndexOf('/')) {
			path = path.substring(0, dot);
		}
		return path + ".jpg";
	}
}
