/*
 * Turns one parsed subscription element and its content element into a row of the downloads
 * provider. initFields registers two attribute maps under the tag names "subscription" and
 * "content", and maps the child tag "topic_index" to type 3. validateAttribute screens each
 * incoming attribute, and onChildParsed records each topic child's revision and URL. isEnabled
 * stores the callback list and passes every collected value to addDownloadList. That method checks
 * the required fields, maps the category and network words to numbers, consults the contents table
 * through canInsertContents, then inserts or updates through insertOrUpdateDownload. clear passes
 * the two attribute maps to the base class's resetMap.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.webkit.URLUtil;

import java.util.HashMap;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.ContentDownloader;
import jp.co.welrirel.bsfw.serversync.SyncFlag;
import jp.co.welrirel.bsfw.serversync.UrlNormalizer;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.serversync.service.DownloadService;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * サブスクリプション処理のプロセッサ。<br>
 *
 *
 * [用途]<br>
 * a. 要XmlParser<br>
 * b. XmlParserProcessor<br>
 * c. 無し<br>
 *
 *
 */
public class ServerResult extends XmlParser {
  /** ログタグ用 */
  private static final String TAG = "SDSubscriptionProcessor";

  /** テーブル名 : SUBSCRIPTION */
  private static final String SUBSCRIPTION_TABLE = "subscription";
  /** デバッグログ用 */
  private static final String LOG_TAG = "SDSubscriptionProcessor";

  /** 属性名 : SUBSCRIPTION */
  public static final String SUBSCRIPTION_TYPE = "subscription";
  /** 属性名 : CONTENT */
  public static final String CONTENT_TYPE = "content";
  /** 属性名 : SUBSCRIPTION_ID */
  public static final String SUBSCRIPTION_ID = "subscription_id";
  /** 属性名 : CONTENT_ID */
  public static final String CONTENT_ID = "content_id";
  /** 属性名 : CONTENT_CATEGORY */
  public static final String CONTENT_CATEGORY = "content_category";
  /** 属性名 : TICKET_URL */
  public static final String TICKET_URL = "ticket_url";
  /** 属性名 : THUMBNAIL_URL */
  public static final String THUMBNAIL_URL = "thumbnail_url";
  /** 属性名 : BOOKINFO_URL */
  public static final String BOOKINFO_URL = "bookinfo_url";
  /** 属性名 : CONTROL */
  public static final String CONTROL = "control";
  /** 属性名 : ALT */
  public static final String ALT = "alt";
  /** 属性名 : CHECKSUM */
  public static final String CHECKSUM = "checksum";
  /** 属性名 : NETWORK */
  public static final String NETWORK = "network";
  /** 属性名 : ACK_URL */
  public static final String ACK_URL = "ack_url";
  /** 属性名 : CONTENT_URL */
  public static final String CONTENT_URL = "content_url";
  /** 属性名 : FONT_ID */
  public static final String FONT_ID = "font_id";
  /** 属性名 : FONT_URL */
  public static final String FONT_URL = "font_url";

  /** 参照するテーブル */
  private HashMap<String, HashMap<String, String>> tableMap =
      new HashMap<String, HashMap<String, String>>();

  /**
   * Holds the subscription element's subscription_id. initFields registers this map in tableMap
   * under "subscription", and isEnabled reads it back by key.
   */
  private HashMap<String, String> subscriptionValues = new HashMap<String, String>();

  /**
   * Holds the content element's attributes under "content" in tableMap. initFields puts every key
   * with null, so a key that is never filled reaches addDownloadList as null and is treated as
   * empty.
   */
  private HashMap<String, String> contentValues = new HashMap<String, String>();

  /**
   * Maps a child tag name to a processor type number. initFields puts "topic_index" with 3, the
   * value TopicIndexProcessor.getType returns.
   */
  private HashMap<String, Integer> indexMap = new HashMap<String, Integer>();

  /**
   * Filled by onChildParsed with revision as key and URL as value. A second child with the same
   * revision replaces the earlier URL.
   */
  private HashMap<String, String> topicValues = new HashMap<String, String>();

  /** ダウンロードリスト変更時のイベント通知マネージャー */
  private DownloadCallbackList listener;

  /**
   * subscriptionタグにより指定された情報をダウンロードリストに追加します.<br>
   * 同一のContentsIDが既に存在する場合は追加しません.<br>
   *
   *
   *
   * @param resolver コンテントプロバイダーアクセス用の {@link ContentResolver}
   * @param subscription_id サブスクリプションID
   * @param contentsid Contents ID
   * @param category カテゴリ (book/mgzn/papr)
   * @param ticket_url チケットURL
   * @param thumbnail_url サムネイルURL
   * @param bookinfo_url BookinfoURL
   * @param control コンテンツ制御区分
   * @param alt 代替文字列
   * @param checksum MD5チェックサム
   * @param network 接続可能ネットワーク
   * @param ack_url ACK URL
   * @param contentUrl コンテンツURL
   * @param fontId フォントID
   * @param fontUrl フォントURL
   * @return true 登録成功、false 登録失敗
   */
  private boolean addDownloadList(final ContentResolver resolver, final String subscription_id,
      final String contentsid, final String category, final String ticket_url,
      final String thumbnail_url, final String bookinfo_url, final String control,
      final String alt, final String checksum, final String network, final String ack_url,
      final String contentUrl, final String fontId, final String fontUrl) {

    // Every argument is logged before any check, so the log keeps the inputs even when the row is
    // rejected further down.
    ErrorLogger.logInfo(TAG, SUBSCRIPTION_ID + " = " + subscription_id);
    ErrorLogger.logInfo(TAG, "contentsid = " + contentsid);
    ErrorLogger.logInfo(TAG, "category = " + category);
    ErrorLogger.logInfo(TAG, TICKET_URL + " = " + ticket_url);
    ErrorLogger.logInfo(TAG, THUMBNAIL_URL + " = " + thumbnail_url);
    ErrorLogger.logInfo(TAG, BOOKINFO_URL + " = " + bookinfo_url);
    ErrorLogger.logInfo(TAG, CONTROL + " = " + control);
    ErrorLogger.logInfo(TAG, ALT + " = " + alt);
    ErrorLogger.logInfo(TAG, CHECKSUM + " = " + checksum);
    ErrorLogger.logInfo(TAG, NETWORK + " = " + network);
    ErrorLogger.logInfo(TAG, ACK_URL + " = " + ack_url);
    ErrorLogger.logInfo(TAG, "contents_url = " + contentUrl);
    ErrorLogger.logInfo(TAG, FONT_ID + " = " + fontId);
    ErrorLogger.logInfo(TAG, FONT_URL + " = " + fontUrl);

    // Each accepted field overwrites its column in this ContentValues. The ticket, font ID and
    // font URL columns are also set explicitly to null when their inputs are empty.
    ContentValues values = UrlNormalizer.createNullContentValues();
    // Three levels of nesting make subscription_id, content ID and category required in that
    // order. Each missing value ends in its own else branch with false. That else is the final
    // return for subscription_id.
    if (this.isNonEmpty(subscription_id)) {
      // 必須項目に値がある

      // subscription/@subscription_idをKJFDownloadsTable.SUBSCRIPTION_ID に設定する。
      UrlNormalizer.putEscapedString(values, DownloadColumns.SUBSCRIPTION_ID, subscription_id);

      if (this.isNonEmpty(contentsid)) {
        // subscription/@content/@content_idをKJFDownloadsTable.CONTENTS_ID に設定する。
        UrlNormalizer.putEscapedString(values, DownloadColumns.CONTENTS_ID, contentsid);

        // Category matching is exact and case-sensitive: "book" gives 1, "mgzn" gives 2, "papr"
        // gives 3. Any other word, such as "Book", returns false before the later fields are
        // looked at.
        if (this.isNonEmpty(category)) {
          // subscription/@content/@content_categoryから該当するcategory値をKJFDownloadsTable.
          // CONTENT_CATEGORY に設定する。
          if ("book".equals(category)) {
            UrlNormalizer.putIntValue(values, DownloadColumns.CATEGORY, 1);

          } else if ("mgzn".equals(category)) {
            UrlNormalizer.putIntValue(values, DownloadColumns.CATEGORY, 2);

          } else if ("papr".equals(category)) {
            UrlNormalizer.putIntValue(values, DownloadColumns.CATEGORY, 3);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: Not support category.");
            return false;
          }

          // The ticket URL is optional: an empty value stores an explicit null in TICKET_URL
          // instead of failing.
          if (this.isNonEmpty(ticket_url)) {
            // subscription/@content/@ticket_urlをKJFDownloadsTable.TICKET_URL に設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.TICKET_URL, ticket_url);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: ticketUrl = null.");
            values.putNull(DownloadColumns.TICKET_URL);
          }

          // The thumbnail URL is required. For null, both isNonEmpty and isHttpUrl are false,
          // because URLUtil rejects null. The same holds for "", so either input returns false.
          if (this.isNonEmpty(thumbnail_url) || this.isHttpUrl(thumbnail_url)) {
            // サムネイルURLはmap/@thumbnail_urlをKJFDownloadsTable.THUMBNAIL_URL に設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.THUMBNAIL_URL, thumbnail_url);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: thumbnailUrl = null.");
            return false;
          }

          if (this.isNonEmpty(bookinfo_url) || this.isHttpUrl(bookinfo_url)) {
            // Bookinfo URLはmap/@bookinfo_urlをKJFDownloadsTable.BOOKINFO_URL に設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.BOOKINFO_URL, bookinfo_url);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: bookinfoUrl = null.");
            return false;
          }

          // Control, alt and checksum are required and are stored escaped as given, with no format
          // check here. The 32-hex-character rule for checksum lives in validateAttribute.
          if (this.isNonEmpty(control)) {
            // コンテンツ制御区分はmap/@controlをKJFDownloadsTable.CONTROL に設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.CONTROL, control);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: control = null.");
            return false;
          }

          if (this.isNonEmpty(alt)) {
            // 代替文字列はmap/@altをKJFDownloadsTable.ALT に設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.ALT, alt);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: alt = null.");
            return false;
          }

          if (this.isNonEmpty(checksum)) {
            // MD5ハッシュ値はmap/@checksumをKJFDownloadsTable.CHECKSUM に設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.CHECKSUM, checksum);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: checksum = null.");
            return false;
          }

          // ダウンロード可能時の制約。値が存在すれば、下記に準じた値がKJFDownloadsTable.
          // NETWORKに設定される。無い場合はエラーとする。

          if (this.isNonEmpty(network)) {
           // LANかANY
           if ("lan".equals(network)) {
              // Network words map exactly: "lan" gives 1 and "any" gives 0. Any other non-empty
              // word returns false.
              UrlNormalizer.putIntValue(values, DownloadColumns.NETWORK, 1);
            } else if ("any".equals(network)) {
              UrlNormalizer.putIntValue(values, DownloadColumns.NETWORK, 0);
            } else {
              ErrorLogger.logInfo(TAG, "addDownloadList: Not support category.");
              return false;
            }
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: network = null.");
            return false;
          }

          // The ACK URL and the content URL below follow the same rule as the thumbnail: null or
          // empty returns false.
          if (this.isNonEmpty(ack_url) || this.isHttpUrl(ack_url)) {
            // ACK URLはmap/@ack_urlをKJFDownloadsTable.ACK_URLに設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.ACK_URL, ack_url);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: ack_url = null.");
            return false;
          }

          if (this.isNonEmpty(contentUrl) || this.isHttpUrl(contentUrl)) {
            // コンテンツURLはmap/@content_urlをKJFDownloadsTable.CONTENT_URLに設定する。
            UrlNormalizer.putEscapedString(values, DownloadColumns.CONTENT_URL, contentUrl);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: contentUrl = null.");
            return false;
          }

          // KJFDownloadsTable.FONT_IDにはfont_idの有無にかかわらずnullを設定する。
          if (this.isNonEmpty(fontId)) {
            // FONT_ID is set to null in both branches, so the incoming font ID is never stored.
            // Its emptiness only decides whether a log line is written.
            values.putNull(DownloadColumns.FONT_ID);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: fontId = null.");
            values.putNull(DownloadColumns.FONT_ID);
          }

          // フォントURLはmap/@font_urlをKJFDownloadsTable.FONT_URLに設定する。
          if (this.isNonEmpty(fontUrl)) {
            // The font URL is optional: it is stored escaped when non-empty, otherwise the column
            // is set to null.
            UrlNormalizer.putEscapedString(values, DownloadColumns.FONT_URL, fontUrl);
          } else {
            ErrorLogger.logInfo(TAG, "addDownloadList: fontUrl = null.");
            values.putNull(DownloadColumns.FONT_URL);
          }

          // ダウンロード状態をKJFDownloadsTable.STATE に一旦設定する。
          UrlNormalizer.putIntValue(values, DownloadColumns.ACTION, 3);

          // ダウンロードステータスをKJFDownloadsTable.STATUSに設定する。
          UrlNormalizer.putIntValue(values, DownloadColumns.STATUS, 4);

          // ダウンロードモードをKJFDownloadsTable.MODE に設定する。
          UrlNormalizer.putIntValue(values, DownloadColumns.MODE, 0);

          // Every row written here carries ACTION 3, STATUS 4 and MODE 0. The contents-table gate
          // runs first. Only if it allows the row does insertOrUpdateDownload run, and its result
          // is returned unchanged.
          if (this.canInsertContents(resolver, contentsid)) {
            if (this.insertOrUpdateDownload(resolver, contentsid, values)) {
              return true;
            } else {
              return false;
            }
          } else {
            ErrorLogger.logInfo(TAG, "NOT INSERT or UPDATE KJFDownloadsTable.");
            return false;
          }
        } else {
          // category が無いためエラー
          ErrorLogger.logInfo(TAG, "addDownloadList: category = null.");
          return false;
        }
      } else {
        // contentsid が無いためエラー
        ErrorLogger.logInfo(TAG, "addDownloadList: contentsId = null.");
        return false;
      }
    }
    // Only a null or empty subscription_id reaches this point, since every path inside the block
    // above returns.
    ErrorLogger.logInfo(TAG, "addDownloadList: subscription_id = null.");
    return false;
  }

  /**
   * contentsIDがKJFContentsTableに存在しているかデータベースを確認してboolean値で返す.
   *
   * @param resolver コンテントプロバイダーアクセス用の {@link ContentResolver}
   * @param contentsid Contents ID
   * @return true 挿入可能、false 挿入不可能
   */
  private boolean canInsertContents(final ContentResolver resolver, final String contentsid) {
    // ContentsIDが無効の時
    if (UrlNormalizer.isEmpty(contentsid)) {
      ErrorLogger.logVerbose(TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
      return false;
    }

    // Looks up the content ID in the contents provider, under the "contents" path of
    // ContentProviderUtils.MW_URI, reading CONTENTS_ID and STATUS.
    Uri uriContents = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
    Cursor cur = null;
    int count;

    String col = ContentsColumns.CONTENTS_ID;
    String stat = ContentsColumns.STATUS;

    String[] projection = {col, stat};
    // The ID is placed inside single quotes after escapeQuotes, and no selection arguments are
    // passed to the query.
    String selection = col + "=" + "'" + UrlNormalizer.escapeQuotes(contentsid) + "'";

    // A failed query, including a full database, returns true. The download row is then still
    // attempted, and a null cursor below does the same.
    try {
      cur = resolver.query(uriContents, projection, selection, null, null);
    } catch (SQLiteFullException e) {
      ErrorLogger.logInfo(TAG, "SQLiteFullException = " + e.getMessage());
      return true;
    } catch (Exception e) {
      ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
      return true;
    }


    if (cur == null) {
      ErrorLogger.logInfo(TAG, "cur == null");
      return true;
    }

    count = cur.getCount();

    // Exactly one contents row blocks the download unless its STATUS is 8. For example, a stored
    // status of 5 returns false, while 8 falls through to the final true.
    if (count == 1) {
      int status;

      /* pointerを前に合わせる */
      cur.moveToFirst();

      /* statusのカラム情報を取得 */
      status = cur.getInt(cur.getColumnIndex(stat));
      cur.close();

      /* ステータスが8以外なら同一のcontentsIDが既に存在するため登録をスキップさせる */
      if (8 != status) {
        ErrorLogger.logInfo(TAG,
            "subscription(KJFContentsTable): Same contentsID exist. contentsID = " + contentsid);
        return false;
      }

    } else if (count == 0) {
      // With no contents row, the cursor is closed and the method falls through to true.
      cur.close();
    } else {
      // 0でも1でもない場合はエラー
      ErrorLogger.logVerbose(TAG, "count != 1, count != 0");
      // dl list insert or update する。
      cur.close();
      // Two or more matching contents rows also allow the download.
      return true;
    }

    return true;
  }

  /**
   * サブスクリプションで受け取ったダウンロードリスト情報をもとに
   * KJFDownloadsTableに情報を挿入・更新する.<br>
   *
   *
   * ・同じcontentsIDのアイテムが存在しない場合、アイテムを追加します.<br>
   * ・アイテムが実行中の場合、何もしません.<br>
   * ・アイテムのSTATEが6の場合、アイテムを上書き更新します.<br>
   * ・アイテムのSTATEが3の場合、チェックサムが異なればファイルを削除し、STATUSが2のアイテムを更新します.<br>
   * ・それ以外の場合、同一のcontentsIDが存在するため何もしません.<br>
   *
   *
   * @param resolver コンテントプロバイダーアクセス用の {@link ContentResolver}
   * @param contentsid Contents ID
   * @param values ContentValues
   * @return 既存アイテムのため処理しなかった場合はfalse、それ以外はtrue
   */
  private boolean insertOrUpdateDownload(final ContentResolver resolver, final String contentsid,
      final ContentValues values) {

    // ContentsIDが無効の時
    if (UrlNormalizer.isEmpty(contentsid)) {

      ErrorLogger.logVerbose(TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
      return false;
    }


    // Works on the "downloads" path of ProviderContract.CONTENT_URI. The ACTION column is read
    // under the local name state and drives the branches below.
    Uri uriContents = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
    Cursor cur_dl = null;
    int count_dl;
    String idColumnName = DownloadColumns.ID;
    String state = DownloadColumns.ACTION;
    String status = DownloadColumns.STATUS;
    String checksum = DownloadColumns.CHECKSUM;
    String col = DownloadColumns.CONTENTS_ID;

    String[] projection = {idColumnName, col, state, status, checksum};
    String selection = col + "=" + "'" + UrlNormalizer.escapeQuotes(contentsid) + "'";

    // A query exception or a null cursor returns true with nothing written, and addDownloadList
    // passes that on as success.
    try {
      cur_dl = resolver.query(uriContents, projection, selection, null, null);
    } catch (Exception e) {
      ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
      return true;
    }


    if (cur_dl == null) {
      ErrorLogger.logInfo(TAG, "cur_dl == null");
      return true;
    }

    count_dl = cur_dl.getCount();

    // For an existing row the order of checks matters. STATUS 0 is tested first, so such a row is
    // left alone even when its ACTION is 3 or 6.
    if (count_dl == 1) {

      int nowState;
      int nowDownloadId;
      int nowStatus;
      String nowChecksum;

      /* pointerを前に合わせる */
      cur_dl.moveToFirst();

      nowState = cur_dl.getInt(cur_dl.getColumnIndex(state));
      nowDownloadId = cur_dl.getInt(cur_dl.getColumnIndex(idColumnName));
      nowStatus = cur_dl.getInt(cur_dl.getColumnIndex(status));
      nowChecksum = cur_dl.getString(cur_dl.getColumnIndex(checksum));

      cur_dl.close();

      if (nowStatus == 0) {
        // 実行中
        ErrorLogger.logInfo(TAG, "status == SCRequest.STATUS_WORKING");
        return false;

      } else if (nowState == 3) {
        // For ACTION 3, DownloadService.checksumMatches compares the checksum in the new values
        // with the stored one.
        boolean checksumNotMatches = !DownloadService.checksumMatches(values, nowChecksum);

        // DL途中にチェックサムが異なれば削除する。
        if (checksumNotMatches) {
          // On a checksum mismatch, the stored files of that download ID are deleted before the
          // row is updated.
          ContentDownloader.deleteContentFiles(
              resolver, nowDownloadId, 7, true, true, true);
        } else {
          // On a match, FILE_NAME and FILE_SIZE are removed from the values, so the update leaves
          // those stored columns as they are.
          values.remove(DownloadColumns.FILE_NAME);
          values.remove(DownloadColumns.FILE_SIZE);
        }
        // The update only touches a row with this content ID and STATUS '2'. With any other status
        // nothing changes, yet the method still returns true.
        String selectionForPending = col + "=" + "'" + UrlNormalizer.escapeQuotes(contentsid) + "'"
            + " AND (" + status + "=" + "'2')";
        int updated;
        try {
          updated = resolver.update(uriContents, values, selectionForPending, null);
        } catch (Exception e) {
          ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
          return true;
        }
        // A change is broadcast only when exactly one row was updated. This calls the listener
        // that isEnabled sets before starting.
        if (updated == 1) {
          this.listener.broadcastChanged(nowDownloadId, 4);
        }

        return true;
      } else if (nowState == 6) {
        // For ACTION 6, the row for this content ID is overwritten whatever its status, with no
        // broadcast. An update exception still returns true.
        String selectionForPending = col + "=" + "'" + UrlNormalizer.escapeQuotes(contentsid) + "'";
        try {
          resolver.update(uriContents, values, selectionForPending, null);
        } catch (Exception e) {
          ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
          return true;
        }
        return true;
      } else {
        // 以外(既にcontents_idが存在)なのでなにもしない。
        ErrorLogger.logInfo(TAG,
            "subscription(KJFDownloadsTable): Same contentsID exist. contentsID = " + contentsid);
        // An existing row with any ACTION other than 3 or 6, and a STATUS other than 0, is kept,
        // and false is returned.
        return false;
      }
    } else if (count_dl == 0) {
      // With no existing row, the values are inserted. The returned Uri's last path segment is
      // parsed as the new row ID for broadcastItemStarted, and a non-numeric segment would throw
      // NumberFormatException.
      Uri list = null;
      cur_dl.close();

      try {
        list = resolver.insert(uriContents, values);
      } catch (Exception e) {
        ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
        return true;
      }


      if (list != null) {
        this.listener.broadcastItemStarted(Integer.parseInt(list.getLastPathSegment()));
      }

      return true;
    } else {
      // Two or more download rows for one content ID are left untouched, and true is returned.
      ErrorLogger.logVerbose(TAG, "count_dl != 1, count_dl != 0");

      cur_dl.close();
      return true;
    }
  }

  /**
   * URL String が URL かどうかを判別.
   *
   * @param url URL
   * @return 判別結果。http(s)URLならtrue、URLでないか判別失敗ならfalseを返す
   */
  private boolean isHttpUrl(final String url) {
    // Returns true when URLUtil reports either an https or an http URL. Null and "" fail both
    // checks and return false.
    if (!URLUtil.isHttpsUrl(url)) {
      if (!URLUtil.isHttpUrl(url)) {
        ErrorLogger.logInfo(TAG, "url is wrong.");
        return false;
      }
    }

    return true;
  }

  /**
   * Empty判定.
   * @param info 属性情報
   * @return true 空でない、false 空である
   */
  private boolean isNonEmpty(final String info) {
    // Only null and "" count as empty, so a value made of spaces passes.
    if (info != null && !"".equals(info)) {
      return true;
    } else {
      return false;
    }
  }

  // パブリックメソッド
  @Override
  public void clear() {
    // Only the subscription and content maps are passed to resetMap. The topic, child-type and
    // table maps are not passed.
    super.resetMap(this.subscriptionValues);
    super.resetMap(this.contentValues);
  }

  @Override
  public HashMap<String, HashMap<String, String>> getAttributeMap() {
    // Returns the field itself, so the caller works on the same maps that initFields registered.
    return this.tableMap;
  }

  @Override
  public String getTagName() {
    return SUBSCRIPTION_TABLE;
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public HashMap<String, Integer> getChildTypes() {
    return this.indexMap;
  }

  @Override
  public void initFields() {
    // Every expected attribute key is present with a null value before parsing. An attribute that
    // never arrives stays null and makes addDownloadList treat it as missing.
    HashMap<String, String> subscriptionValues = this.subscriptionValues;
    HashMap<String, String> contentValues = this.contentValues;

    this.tableMap.put(SUBSCRIPTION_TABLE, subscriptionValues);
    subscriptionValues.put(SUBSCRIPTION_ID, null);

    contentValues.put(CONTENT_ID, null);
    contentValues.put(CONTENT_CATEGORY, null);
    contentValues.put(TICKET_URL, null);
    contentValues.put(THUMBNAIL_URL, null);
    contentValues.put(BOOKINFO_URL, null);
    contentValues.put(CONTROL, null);
    contentValues.put(ALT, null);
    contentValues.put(CHECKSUM, null);
    contentValues.put(NETWORK, null);
    contentValues.put(ACK_URL, null);
    contentValues.put(CONTENT_URL, null);
    contentValues.put(FONT_ID, null);
    contentValues.put(FONT_URL, null);
    this.tableMap.put(CONTENT_TYPE, contentValues);

    // This number must match TopicIndexProcessor.getType, which returns 3, for the child to be
    // linked to this tag.
    this.indexMap.put("topic_index", 3);
  }

  @Override
  public boolean validateAttribute(final String tag, final String name, final String attributeValue,
      final int index) {
    // Unknown tags and names are accepted. Only the URL attributes and checksum can return false,
    // and for ticket and font URLs an empty value is accepted.
    if (SUBSCRIPTION_TABLE.equals(tag)) {
      if (SUBSCRIPTION_ID.equals(name)) {
        return true;
      }
    } else if (CONTENT_TYPE.equals(tag)) {
      if (CONTENT_ID.equals(name)) {
        return true;
      }
      if (CONTENT_CATEGORY.equals(name)) {
        return true;
      }
      if (TICKET_URL.equals(name)) {
        if (UrlNormalizer.isEmpty(attributeValue)) {
          return true;
        } else {
          boolean result = UrlNormalizer.isValidUrl(attributeValue);
          if (false == result) {
            ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
          } else {
            // 有効なチケットURLがある場合hasTicketにtrueを設定する
            ErrorLogger.logInfo(TAG,
                "hasTicket is " + SyncFlag.getEnabled() + " and set " + true);
            // A valid ticket URL sets the global SyncFlag to true as a side effect. Nothing here
            // resets it, even if the row is later rejected.
            SyncFlag.setEnabled(true);
          }
          return result;
        }
      }
      if (THUMBNAIL_URL.equals(name)) {
        boolean result = UrlNormalizer.isValidUrl(attributeValue);
        if (false == result) {
          ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
        }
        return result;
      }
      if (BOOKINFO_URL.equals(name)) {
        boolean result = UrlNormalizer.isValidUrl(attributeValue);
        if (false == result) {
          ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
        }
        return result;
      }
      if (CONTROL.equals(name)) {
        return true;
      }
      if (ALT.equals(name)) {
        return true;
      }
      if (CHECKSUM.equals(name)) {
        // The checksum must pass XmlUtils.isHexString with length 32.
        return XmlUtils.isHexString(32, attributeValue);
      }
      if (NETWORK.equals(name)) {
        return true;
      }
      if (ACK_URL.equals(name)) {
        boolean result = UrlNormalizer.isValidUrl(attributeValue);
        if (false == result) {
          ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
        }
        return result;
      }
      if (CONTENT_URL.equals(name)) {
        boolean result = UrlNormalizer.isValidUrl(attributeValue);
        if (false == result) {
          ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
        }
        return result;
      }
      if (FONT_ID.equals(name)) {
        return true;
      }
      if (FONT_URL.equals(name)) {
        if (UrlNormalizer.isEmpty(attributeValue)) {
          return true;
        } else {
          // An invalid font URL is only logged, and the attribute is still accepted.
          boolean result = UrlNormalizer.isValidUrl(attributeValue);
          if (false == result) {
            ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
          }
          // フォントURLは不正でもエラーにしない
          return true;
        }
      }
    }
    return true;
  }

  @Override
  public boolean onChildParsed(final String tagName, final XmlParser processor) {
    // Only a TopicIndexProcessor child is recorded, as revision to URL. Any other processor is
    // logged by type, and true is returned either way.
    if (processor instanceof TopicIndexProcessor) {
      this.topicValues.put(((TopicIndexProcessor) processor).getRevision(),
          ((TopicIndexProcessor) processor).getUrl());
    } else {
      ErrorLogger.logDebug(TAG,
          "ERROR: returned from an unknown processor!!: id=" + processor.getType());
    }
    return true;
  }

  @Override
  public boolean isEnabled(final Context context, final DownloadCallbackList listener) {

    boolean result;
    // The listener must be stored before addDownloadList runs, because insertOrUpdateDownload
    // broadcasts through it after an insert or a matched update.
    this.listener = listener;

    // Reads every value from the two attribute maps by key. A key never filled arrives as null and
    // leads to false for the required fields.
    result =
        this.addDownloadList(context.getContentResolver(),
            this.subscriptionValues.get(SUBSCRIPTION_ID), this.contentValues.get(CONTENT_ID),
            this.contentValues.get(CONTENT_CATEGORY), this.contentValues.get(TICKET_URL),
            this.contentValues.get(THUMBNAIL_URL), this.contentValues.get(BOOKINFO_URL),
            this.contentValues.get(CONTROL), this.contentValues.get(ALT),
            this.contentValues.get(CHECKSUM), this.contentValues.get(NETWORK),
            this.contentValues.get(ACK_URL), this.contentValues.get(CONTENT_URL),
            this.contentValues.get(FONT_ID), this.contentValues.get(FONT_URL));

    return result;

  }
}
