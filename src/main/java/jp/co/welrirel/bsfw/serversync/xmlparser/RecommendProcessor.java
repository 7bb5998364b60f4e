/*
 * Turns one parsed recommend XML element into local database rows for a recommended item. The
 * parser callbacks enforce nesting (handleStartTag, onEndTag) and check each attribute value
 * (validateAttribute), and initFields registers the two attribute maps that the parse fills.
 * isEnabled then rejects an expired not_after and hands every attribute to addDownloadList. That
 * method checks the mandatory fields and builds a single ContentValues set. It writes that set to
 * the cloud shelf table, purges expired shelf rows, and adds the item to the downloads table only
 * if the contents table and the downloads table do not already hold its ID.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.webkit.URLUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncUtils;

import org.xmlpull.v1.XmlPullParser;

public class RecommendProcessor extends XmlParser {

	// attributes of "recommend" and "content"
	/** 配信期限 */
	public static final String NOT_AFTER = "not_after";
	/** 推薦コンテンツID */
	public static final String CONTENT_ID = "content_id";
	/** 推薦コンテンツのカテゴリ */
	public static final String CONTENT_CATEGORY = "content_category";
	/** チケット購入用URL */
	public static final String TICKET_URL = "ticket_url";
	/** サムネイルのURL */
	public static final String THUMBNAIL_URL = "thumbnail_url";
	/** サムネイルのURL (高解像度) */
	public static final String THUMBNAIL2_URL = "thumbnail2_url";
	/** 解説HTLMのURL */
	public static final String BOOKINFO_URL = "bookinfo_url";
	/** リンク先の種類 */
	public static final String CONTROL = "control";
	/** 解説 */
	public static final String ALT = "alt";
	/** 実体のチェックサム */
	public static final String CHECKSUM = "checksum";
	/** ダウンロード許可する接続環境 */
	public static final String NETWORK = "network";
	/** ACKのURL */
	public static final String ACK_URL = "ack_url";
	/** リンク先のURL */
	public static final String CONTENT_URL = "content_url";
	/** オンデマンド配信用フォントタイプID */
	public static final String FONT_ID = "font_id";
	/** オンデマンド配信用フォントURL */
	public static final String FONT_URL = "font_url";
	/** レコメンドコンテンツの得点 */
	public static final String SCORE = "score";
	
	// value of "content_category"
	public static final String CATEGORY = "content_category";
	/**
	 * The category strings map to CATEGORY_BOOK, CATEGORY_MAGAZINE and CATEGORY_PAPER in both
	 * validateAttribute and addDownloadList; any other string is rejected.
	 */
	public static final String BOOK_VALUE = "book";
	public static final String MAGAZINE_VALUE = "mgzn";
	public static final String PAPER_VALUE = "papr";
	public static final int CATEGORY_BOOK = 1;
	public static final int CATEGORY_MAGAZINE = 2;
	public static final int CATEGORY_PAPER = 3;

	// value of "control" 
	public static final String CONTROL_ENTITY = "entity";
	/**
	 * validateAttribute stores CONTROL_ENTITY_ID or CONTROL_REFERENCE_ID in controlType;
	 * addDownloadList instead branches on the raw strings to decide which extra fields are
	 * mandatory.
	 */
	public static final String CONTROL_REFERENCE = "reference";
	public static final int CONTROL_ENTITY_ID = 1;
	public static final int CONTROL_REFERENCE_ID = 2;
	
	// value of "network"
	public static final String NETWORK_ANY = "any";
	/**
	 * validateAttribute sets networkType to NETWORK_ANY_ID or NETWORK_LAN_ID_VALUE, while
	 * addDownloadList writes 0 for "any" and 1 for "lan" into the download NETWORK column.
	 */
	public static final String NETWORK_LAN_ID = "lan";
	public static final int NETWORK_ANY_ID = 1;
	public static final int NETWORK_LAN_ID_VALUE = 2;
	
	
	/**
	 * CONTENT_TAG also serves as the key of contentAttributes in sections, and RECOMMEND_NAME is
	 * the key of recommendAttributes.
	 */
	private static final String CONTENT_TAG = "content";
	private static final String RECOMMEND_TAG = "recommend";
	private static final String RECOMMEND_NAME = "recommend";
	private static final String LOG_TAG = "SCRecommendProcessor";

	/**
	 * True between a recommend start tag and its end tag; a second start tag while it is set, or
	 * an end tag while it is clear, raises XmlParseException.
	 */
	private boolean inRecommend;
	
	/**
	 * Keyed by attribute name; initFields seeds every known key with null, so a key that is absent
	 * from the XML reads back as null.
	 */
	private HashMap<String, String> recommendAttributes = new HashMap<String, String>();
	private HashMap<String, String> contentAttributes = new HashMap<String, String>();
	/**
	 * These three start at -1 and are set only by validateAttribute; clear does not reset them.
	 */
	private int contentCategory = -1;
	private int controlType = -1;
	private int networkType = -1;
	/**
	 * Section name to attribute map, returned as-is by getAttributeMap, so callers see the live
	 * maps.
	 */
	private HashMap<String, HashMap<String, String>> sections =
		new HashMap<String, HashMap<String, String>>();




	/**
	 * クラウド書棚内のコンテンツがある場合、クラウド書棚内の配信期限切れのコンテンツを削除します。
	 * @param contentResolver コンテントリゾルバ
	 */
	private void clearCloudShelfEntries(ContentResolver contentResolver) {
		// Uses the same cloudShelf URI as insertOrUpdateCloudShelf, so rows just upserted there
		// are also subject to this purge.
		Uri shelves = Uri.withAppendedPath( jp.co.welrirel.bsfw.serversync.provider.ProviderContract.CONTENT_URI, "cloudShelf" );

		String[] projection = new String[] { 
				jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.CONTENTS_ID,
				jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.CATEGORY,
				jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.LAST_UPDATED };
		String nowTime = jp.co.welrirel.bsfw.serversync.SyncUtils.currentTimestamp();
		// Selects rows whose not_after is before the current timestamp, written into the clause as
		// a quoted literal.
		String where = jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.NOT_AFTER + "<'" + nowTime + "'";

		final String TAG = "SCRecommendProcessor";
		
		Cursor cur = null;
		try {
			// This query only counts matching rows; a failed query or a null cursor ends the
			// method silently, leaving expired rows in place.
			cur = contentResolver.query(shelves, projection, where, null, null);
		} catch (Exception e) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( TAG, "Exception = "+e.getMessage() );
			return;
		}
		if (null == cur) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( TAG, "cur_dl == null" );
			return;
		}

		int count = cur.getCount();
		cur.close();
		// The delete runs only when at least one expired row was found, reusing the same cutoff so
		// both steps agree on which rows are expired.
		if (0 < count) {
			String cwhere = jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.NOT_AFTER + "<'" + nowTime + "'";
			try {
				contentResolver.delete(shelves, cwhere, null);
			} catch (Exception e) {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( TAG, "Exception = "+e.getMessage() );
			}
		}
		return;
	}


	private boolean isValidHttpUrl(String url) {
		if (false == URLUtil.isHttpsUrl(url) && false == URLUtil.isHttpUrl(url)) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "url is wrong.");
			return false;
		}
		return true;
	}

	private boolean isNotEmpty(String value) {
		// Null and "" both count as empty; a string of spaces such as " " counts as not empty.
		if ((null == value) || (false != "".equals(value))) {
			return false;
		}
		return true;
	}
	/**
	 * Order matters: the first failing mandatory check returns false before anything is written,
	 * so a bad record never touches either table. The same values object is later passed to both
	 * the cloud shelf and the downloads write.
	 */
	private boolean addDownloadList(
		ContentResolver contentResolver,
		String sNotAfter,
		String sContentsId,
		String sCategory,
		String sTicketUrl,
		String sThumbUrl,
		String sThumb2Url,
		String sLinkUrl,
		String sControl,
		String sAlt,
		String sCheckSum,
		String sNetwork,
		String sAckUrl,
		String sContentsUrl,
		String sFontID,
		String sFontUrl
		) {

		ContentValues values = new ContentValues(); 	
		
		
		// control : Ｍ
		if (isNotEmpty(sControl)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values, 
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CONTROL,
					sControl);
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: control = null.");
			return false;
		}

		// not_after : Ｍ
		if (isNotEmpty(sNotAfter)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.NOT_AFTER,
					convertTimeDisplay(sNotAfter));
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: not_after = null.");
			return false;
		}

		// content_id : Ｍ
		if (isNotEmpty(sContentsId)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CONTENTS_ID,
					sContentsId);
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: contentsId = null.");
			return false;
		}

		// content_category : Ｍ
		// category        : book/mgzn/papr
		if (isNotEmpty(sCategory)) {
			if (BOOK_VALUE.equals(sCategory)) {
				jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue(values,
						jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CATEGORY,
						CATEGORY_BOOK);
			} else if (MAGAZINE_VALUE.equals(sCategory)) {
				jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue(values,
						jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CATEGORY,
						CATEGORY_MAGAZINE);
			} else if (PAPER_VALUE.equals(sCategory)) {
				jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue(values,
						jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CATEGORY,
						CATEGORY_PAPER);
			} else {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: Not support category.");
				return false;
			}
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: category = null.");
			return false;
		}

		// thumbnail2_url : Ｏ    higher priority
		// thumbnail_url  : Ｏ
		if (isNotEmpty(sThumb2Url) && isValidHttpUrl(sThumb2Url)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.THUMBNAIL_URL,
					sThumb2Url);
		} else if (isNotEmpty(sThumbUrl) && isValidHttpUrl(sThumbUrl)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.THUMBNAIL_URL,
					sThumbUrl);
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: thumbnailUrl and thumbnail2Url = null.");
			return false;
		}

		// bookinfo_url   : Ｍ
		if (isNotEmpty(sLinkUrl) && isValidHttpUrl(sLinkUrl)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.BOOKINFO_URL,
					sLinkUrl);
		}else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: bookinfoUrl = null.");
			return false;
		}

		// alt : Ｍ
		if (isNotEmpty(sAlt)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.ALT,
					sAlt);
		}else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: alt = null.");
			return false;
		}

		// content_url : Ｍ
		if (isNotEmpty(sContentsUrl) && isValidHttpUrl(sContentsUrl)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CONTENT_URL,
					sContentsUrl);
		}else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: contentUrl = null.");
			return false;
		}


		//  control   : Ｍ   control = (entity | reference) 
		// # control = entity
		if (CONTROL_ENTITY.equals(sControl)) {

			// checksum  : Ｍ
			if (isNotEmpty(sCheckSum)) {
				jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
						jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CHECKSUM,
						sCheckSum);
			}else {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: checksum = null.");
				return false;
			}

			// network   : Ｍ  (any | lan)
			if (isNotEmpty(sNetwork)) {
				if (NETWORK_ANY.equals(sNetwork)) {
					jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue(values,
							jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.NETWORK,
							0);
				} else if (NETWORK_LAN_ID.equals(sNetwork)) {
					jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue(values,
							jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.NETWORK,
							1);
				} else {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: Not support category.");
					return false;
				}
			}else {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: network = null.");
				return false;
			}

			// ack_url   : Ｍ
			if (isNotEmpty(sAckUrl) && isValidHttpUrl(sAckUrl)) {
				jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
						jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.ACK_URL,
						sAckUrl);
			}else {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: ack_url = null.");
				return false;
			}
		// control = reference
		}else if (CONTROL_REFERENCE.equals(sControl)) {
			// 処理なし
		}else {
			// その他の場合は処理を終了をする
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "Not Support Control.");
			return false;
		}


		// ticket_url : Ｏ
		if (isNotEmpty(sTicketUrl)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.TICKET_URL,
					sTicketUrl);
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: ticketUrl = null.");
			values.putNull( jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.TICKET_URL );
		}

		// font_id : Ｏ （空の場合値をnullを登録）
		if (isNotEmpty(sFontID)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.FONT_ID,
					sFontID);
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: fontId = null.");
			values.putNull( jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.FONT_ID );
		}

		// font_url : Ｏ （空の場合値をnullを登録）
		if (isNotEmpty(sFontUrl)) {
			jp.co.welrirel.bsfw.serversync.SyncUtils.putEscapedString(values,
					jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.FONT_URL,
					sFontUrl);
		} else {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "addDownloadList: fontUrl = null.");
			values.putNull( jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.FONT_URL );
		}




		
		// status : 推薦待ちを設定
		jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue( values,
				jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.STATUS,
				6 );		
		// priority : レコメンドの優先度(4)を設定
		jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue( values,
				jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.PRIORITY,
				4 );
		// flag : レコメンドからの登録を示す(8)を設定
		jp.co.welrirel.bsfw.serversync.SyncUtils.putIntValue(values,
				jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.FLAGS,
				8 );
	
		/** クラウド書棚に対してINSERT/UPDATE */
		if (false == insertOrUpdateCloudShelf(contentResolver, sContentsId, values)) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "NOT INSERT or UPDATE KJFCloudShelfTable..");
			return false;
		}
		
		/** 推薦処理を行った場合のみ配信期限切れのコンテンツを削除します。*/
		clearCloudShelfEntries(contentResolver); 
		
		/** ダウンロードテーブルに対する取得とINSERT */
		
		boolean insert = checkContentsNotRegistered(contentResolver,sContentsId);
		if(!insert){
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "NOT INSERT or UPDATE KJFDownloadsTable." );
			return false;
		}else{
			// Its result becomes the result of addDownloadList and of isEnabled.
			return insertDownloadIfAbsent(contentResolver, sContentsId, values);
		}
	}
	
	//changing  the time format
	private String convertTimeDisplay(String dateTime){
		
		DateFormat dateFormat = ServerConfig.ISO_DATE_TIME_FORMAT;
		// Both formats are set to the GMT zone before use, so parse and format agree on the zone
		// and the displayed time is not shifted into the device zone.
		dateFormat.setTimeZone(ServerConfig.GMT_ZONE);
		DateFormat editFormat = ServerConfig.SLASH_DATE_TIME_FORMAT;
		editFormat.setTimeZone(ServerConfig.GMT_ZONE);
		
		ParsePosition pos = new ParsePosition(0);
		Date parsedDate;
		
		if(dateTime == null){
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "Error: changeTimeDisplay: Date info is null.");
			return null;
		}
		
		// The ParsePosition overload returns null instead of throwing on failure, and it does not
		// require the whole string to be consumed, so trailing text after a valid date is ignored.
		parsedDate = dateFormat.parse(dateTime, pos);
		if(parsedDate == null){
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "Error: changeTimeDisplay: Date format is wrong. inDate = "+dateTime);
			return null;
		}
		return editFormat.format(parsedDate);
	}
	
	/**
	 * クラウド書棚テーブルに対してINSERT/UPDATEを実行します。
	 * @param contentResolver コンテントリゾルバ
	 * @param contentsId コンテンツID
	 * @param values コントンテーブルに登録する情報
	 * @return true:成功 false:失敗
	 */
	private boolean insertOrUpdateCloudShelf(ContentResolver contentResolver, String contentsId, ContentValues values) {
		// Every exit path returns a boolean and no exception escapes; an empty ID is rejected
		// before any query.
		if (SyncUtils.isEmpty(contentsId)) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "KJFContentsTable.CONTENTS_ID : invalid data" );
			return false; 
		}
		
		Uri shelves = Uri.withAppendedPath(jp.co.welrirel.bsfw.serversync.provider.ProviderContract.CONTENT_URI, "cloudShelf");
		
		String[] projection = new String[] {
			jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.CONTENTS_ID,
			jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.CATEGORY,
			jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.LAST_UPDATED 
			};
		// The ID is passed through escapeQuotes before it is embedded between single quotes in the
		// selection.
		String where = jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.CONTENTS_ID + "='" + jp.co.welrirel.bsfw.serversync.SyncUtils.escapeQuotes( contentsId ) + "'";
			
		final String TAG = "SCRecommendProcessor";
		Cursor cur = null;
		try {
			cur = contentResolver.query(shelves, projection, where, null, null);
		} catch (Exception e) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( TAG, "Exception = "+e.getMessage() );
			return false;
		}
		if (null == cur) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( TAG, "cur_dl == null" );
			return false;
		}
		
		int count = cur.getCount();
		// One matching row is updated in place with all collected columns; the cursor is closed
		// first because only its count is used.
		if (1 == count) {
			cur.close();
			String cwhere = jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns.CONTENTS_ID + "='" + jp.co.welrirel.bsfw.serversync.SyncUtils.escapeQuotes( contentsId ) + "'";
			try {
				contentResolver.update( shelves, values, cwhere, null );
				return true;
			} catch (Exception e) {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( TAG, "Exception = "+e.getMessage() );
				return false;
			}

		}
		// No matching row: insert a new one. The row comes from the provider, with contents_id
		// taken from values.
		if (0 == count) {
			cur.close();
			try {
				contentResolver.insert( shelves, values );
				return true;
			} catch (Exception e) {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( TAG, "Exception = "+e.getMessage() );
				return false;
			}
		}
		// Two or more rows with the same ID are not touched and the whole recommendation is
		// rejected.
		cur.close();
		jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "count_dl != 1, count_dl != 0" );
		return false;
	}

	/**
	 * 推薦書籍＆内容書籍リストへの登録可否判定（登録重複判断）
	 * @param  contentResolver コンテントリゾルバ
	 * @param  contentsId コンテンツID
	 * @return True：登録可　　　False：登録不可
	 */
	private boolean checkContentsNotRegistered(ContentResolver contentResolver, String contentsId){

		if (SyncUtils.isEmpty(contentsId)) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "KJFContentsTable.CONTENTS_ID : invalid data" );
			return false; 
		}
		
		Uri shelves = Uri.withAppendedPath( jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils.MW_URI, "contents" );
		String[] projection = new String[] {
				jp.co.welrirel.bsfw.cmc.provider.ContentsColumns.CONTENTS_ID,
				jp.co.welrirel.bsfw.cmc.provider.ContentsColumns.STATUS };
		String where = jp.co.welrirel.bsfw.cmc.provider.ContentsColumns.CONTENTS_ID + "='"
				+ jp.co.welrirel.bsfw.serversync.SyncUtils.escapeQuotes(contentsId) + "'";

		Cursor cur = null;
		try {
			// The query runs against a different provider URI (MW_URI) from the cloud shelf and
			// downloads tables used elsewhere in this class.
			cur = contentResolver.query( shelves, projection, where, null, null );
		} catch (SQLiteFullException e) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LOG_TAG, "SQLiteFullException = " +e.getMessage());
			return true;
        }catch (Exception e) {
            jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( LOG_TAG, "Exception = " +e.getMessage() );
            return true;
		}

		if (null == cur) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo(LOG_TAG, "cur == null");
			return true;
		}

		int count = cur.getCount();
		cur.close();
		// For example, contents ID "A1" already present once: log and return false, so nothing is
		// added to downloads.
		if (1 == count) {
			// 処理を続行しない。
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "Recommend (KJFDownloadsTable): Same contentsID exist. contentsID = " +contentsId);
			return false;
		}
		if (0 == count) {
			// 登録可
			return true;
		}
		
		jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "count != 1, count != 0");
		return true;
	}
	
	/**
	 * ダウンロードテーブルに対しINSERTを実行します。
	 * ダウンロードテーブル内の「"contents_id"（コンテンツID）」と 登録するコンテンツIDが同一ではない場合のみINSERT
	 * @param contentResolver コンテントリゾルバ
	 * @param contentsId コンテンツID
	 * @param values コントンテーブルに登録する情報 
	 * @return false:コンテンツIDが不正または同一コンテンツIDが存在 true:それ以外
	 */
	private boolean insertDownloadIfAbsent( ContentResolver contentResolver, String contentsId, ContentValues values) {
		if (SyncUtils.isEmpty(contentsId)) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "KJFContentsTable.CONTENTS_ID : invalid data" );
			return false; 
		}
		
		final String TAG = "SCRecommendProcessor";
		Uri shelves = Uri.withAppendedPath( jp.co.welrirel.bsfw.serversync.provider.ProviderContract.CONTENT_URI, "downloads" );
		String[] projection = new String[] {
				jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CONTENTS_ID,
				jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.STATUS };
		String where = jp.co.welrirel.bsfw.serversync.provider.DownloadColumns.CONTENTS_ID + "='" + jp.co.welrirel.bsfw.serversync.SyncUtils.escapeQuotes(contentsId) + "'";
			
		Cursor cur = null;
		try {
			cur = contentResolver.query( shelves, projection, where, null, null );
		} catch (Exception e) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logDebug( TAG, "Exception = "+e.getMessage() );
			return true;
		}
		if (null == cur) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "cur_dl == null" );
			return true;
		}
		
		int count_dl = cur.getCount();
		cur.close();
		// An existing download row for the ID is left as it is: the row is not updated and the
		// recommendation reports false.
		if (1 == count_dl) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "Recommend (KJFDownloadsTable): Same contentsID exist. contentsID = " +contentsId);
			// INSERTしない
			return false;
		}
		if (0 == count_dl) {
			try {
				// Inserts the same values already written to the cloud shelf, including the
				// status, priority and flag columns.
				contentResolver.insert( shelves, values );
				return true;
			} catch (Exception e) {
				jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "Exception = "+e.getMessage() );
				return true;
			}
		}
		jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose( LOG_TAG, "count_dl != 1, count_dl != 0" );
		return true;
	}

	/**
	 * notAfterがFutureか判定する
	 * @param time 配信期限
	 * @return True：未来　　　False：null 不正データ過去
	 */
	private boolean isNotAfterFuture(String time){
		
		DateFormat dateFormat = ServerConfig.ISO_DATE_TIME_FORMAT;
		dateFormat.setTimeZone(ServerConfig.GMT_ZONE);
		
		if(time == null){
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "inDate == null");
			return false;
		}
		
		Date nowDate = new Date();
		ParsePosition preNotAfter = new ParsePosition(0);
		Date notAfterDate = dateFormat.parse(time, preNotAfter);
		if(notAfterDate == null){
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "changeTimeDisplay: Date format is wrong. inDate = "+time);
			return false;
		}
		// For example, a not_after one second in the past returns false and isEnabled stops before
		// any database work.
		return notAfterDate.after(nowDate);
	}
	
	/**
	 * Reads the live map; keys that initFields seeded but the XML lacked return null.
	 */
	public String getContentAttribute(String key) {
		return contentAttributes.get(key);
	}
	
	public int getContentCategory() {
		return contentCategory;
	}
	
	public int getControl() {
		return controlType;
	}
	
	public int getNetwork() {
		return networkType;
	}
	
	/**
	 * Returns the raw ISO string as received, not the slash form stored by addDownloadList.
	 */
	public String getNotAfter() {
		return recommendAttributes.get(NOT_AFTER);
	}
	
	@Override
	public void clear() {
		// resetMap is applied to both attribute maps; sections still refers to the same two map
		// objects afterwards.
		resetMap(recommendAttributes);
		resetMap(contentAttributes);
	}
	
	@Override
	public HashMap<String, HashMap<String, String>> getAttributeMap() {
		return sections;
	}
	
	@Override
	public String getTagName() {
		return "recommend";
	}
	
	@Override
	public int getType() {
		return 16;
	}

	@Override
	public void initFields() {
		// Links recommendAttributes under "recommend" and contentAttributes under "content" in
		// sections, and pre-creates every expected attribute key with a null value.
		sections.put(RECOMMEND_NAME, recommendAttributes);
		recommendAttributes.put(NOT_AFTER, null);

		contentAttributes.put(CONTENT_ID, null);
		contentAttributes.put(CONTENT_CATEGORY, null);
		contentAttributes.put(TICKET_URL, null);
		contentAttributes.put(THUMBNAIL_URL, null);
		contentAttributes.put(THUMBNAIL2_URL, null);
		contentAttributes.put(BOOKINFO_URL, null);
		contentAttributes.put(CONTROL, null);
		contentAttributes.put(ALT, null);
		contentAttributes.put(CHECKSUM, null);
		contentAttributes.put(NETWORK, null);
		contentAttributes.put(ACK_URL, null);
		contentAttributes.put(CONTENT_URL, null);
		contentAttributes.put(FONT_ID, null);
		contentAttributes.put(FONT_URL, null);
		contentAttributes.put(SCORE, null);
		sections.put(CONTENT_TAG, contentAttributes);
	}
	
	@Override
	public boolean validateAttribute(String tag,
			String name, String value, int depth) {
		if (CONTENT_TAG.equals(tag)) {
			if (CONTENT_CATEGORY.equals(name)) {
				if (BOOK_VALUE.equals(value)) {
					contentCategory = CATEGORY_BOOK;
					return true;
				} else if(MAGAZINE_VALUE.equals(value)) {
					contentCategory = CATEGORY_MAGAZINE;
					return true;
				} else if (PAPER_VALUE.equals(value)) {
					contentCategory = CATEGORY_PAPER;
					return true;	
				} else {
					return false;
				}
			} else if (CONTROL.equals(name)) {
				if (CONTROL_ENTITY.equals(value)) {
					controlType = CONTROL_ENTITY_ID;
					return true;
				} else if (CONTROL_REFERENCE.equals(value)) {
					controlType = CONTROL_REFERENCE_ID;
					return true;
				} else {
					return false;
				}
			} else if (NETWORK.equals(name)) {
				if (NETWORK_ANY.equals(value)) {
					networkType = NETWORK_ANY_ID;
					return true;
				} else if(NETWORK_LAN_ID.equals(value)) {
					networkType = NETWORK_LAN_ID_VALUE;
					return true;
				} else {
					return false;
				}
			} else if (TICKET_URL.equals(name)) {
				
				// ticket_url, ack_url and font_url may be empty; thumbnail, thumbnail2, bookinfo
				// and content URLs must always be valid. addDownloadList later requires ack_url
				// for entity control.
				if (SyncUtils.isEmpty(value)) {
					return true;
				}
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
				
			} else if (THUMBNAIL_URL.equals(name)) {
				
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
				
			} else if (THUMBNAIL2_URL.equals(name)) {
				
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
				
			} else if (BOOKINFO_URL.equals(name)) {
				
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
				
			} else if (ACK_URL.equals(name)) {
				
				if (SyncUtils.isEmpty(value)) {
					return true;
				}
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
				
			} else if (CONTENT_URL.equals(name)) {
				
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
				
			} else if (FONT_URL.equals(name)) {
				if (SyncUtils.isEmpty(value)) {
					return true;
				}
				if (SyncUtils.isValidUrl(value) == false) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logVerbose(LOG_TAG, "false == SCUtil.isValidUrl(attributeValue)");
					return false;
				}
				return true;
			} else if (SCORE.equals(name)) {
				return true;
			}
			// その他の属性は検証せずに受け付ける
			return true;
		} else if (RECOMMEND_TAG.equals(tag)) {
			if (NOT_AFTER.equals(name)) {
				try {
					// Only whether the date parses matters here; the parsed value is discarded,
					// and isEnabled checks the value against the current time later.
					XmlUtils.parseDate(value);
					return true;
				} catch (ParseException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean onEndTag(XmlPullParser parser) throws XmlParseException {
		// Only the recommend end tag is tracked; content end tags pass through without any check.
		if (RECOMMEND_TAG.equals(parser.getName())) {
			if (inRecommend) {
				inRecommend = false;
			} else {
				throw new XmlParseException("unexpected nested tag \"" +
						RECOMMEND_TAG + "\"");
			}
		}
		return false;
	}

	@Override
	protected boolean handleStartTag(XmlPullParser parser)
			throws XmlParseException {
		// A recommend tag must be the first one open and sit at relative depth 0; content must sit
		// at relative depth 1, one level below recommend. Any other tag name raises
		// XmlParseException.
		if (RECOMMEND_TAG.equals(parser.getName())) {
			if (!inRecommend) {
				inRecommend = true;
				// The depth test runs after inRecommend is set, so the exception thrown here is
				// always the "unexpected depth" message.
				if (super.relativeDepth(parser.getDepth()) != 0) {
					jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "super.getRelativeDepth( parser.getDepth() ) = "+super.relativeDepth(parser.getDepth()));		
					jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "reco.parser.getDepth() = "+parser.getDepth());
					if (inRecommend) {
						throw new XmlParseException("unexpected depth: \"" + RECOMMEND_TAG +
							"\" tag in recommend");					
					} else {
						throw new XmlParseException("unexpected tag \"" + CONTENT_TAG +
								"\" outside of \"" + RECOMMEND_TAG + "\"");
					}
				}
			} else {
				throw new XmlParseException("unexpected nested tag \"" +
						RECOMMEND_TAG + "\"");
			}
		} else if (CONTENT_TAG.equals(parser.getName())) {
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "con.parser.getDepth() = "+parser.getDepth());
			if (super.relativeDepth(parser.getDepth()) != 1) {
				throw new XmlParseException("unexpected depth: \"" + CONTENT_TAG + "\" tag in recommend");
			}
		} else {
			throw new XmlParseException("unexpected tag: \"" +
					parser.getName() + "\" in recommend");
		}
		return false;
	}

	@Override
	public boolean isEnabled(Context context,
			jp.co.welrirel.bsfw.serversync.DownloadCallbackList listener) {
		
		//未来か過去かを判定
		if(!isNotAfterFuture(recommendAttributes.get(NOT_AFTER))){
			//過去
			jp.co.welrirel.bsfw.utils.ErrorLogger.logInfo( LOG_TAG, "notAfter is past.");
			return false;
		}
		
		//推薦情報に対する処理
		return this.addDownloadList(
				context.getContentResolver(),
				recommendAttributes.get( NOT_AFTER ),
				contentAttributes.get( CONTENT_ID ),
				contentAttributes.get( CONTENT_CATEGORY ),
				contentAttributes.get( TICKET_URL ),
				contentAttributes.get( THUMBNAIL_URL ),
				contentAttributes.get( THUMBNAIL2_URL ),
				contentAttributes.get( BOOKINFO_URL ),
				contentAttributes.get( CONTROL ),
				contentAttributes.get( ALT ),
				contentAttributes.get( CHECKSUM ),
				contentAttributes.get( NETWORK ),
				contentAttributes.get( ACK_URL ),
				contentAttributes.get( CONTENT_URL ),
				contentAttributes.get( FONT_ID ),
				contentAttributes.get( FONT_URL )
				);
	}
}
