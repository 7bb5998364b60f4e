/*
 * Turns a parsed SDDlList document into database writes. During parsing, validateAttribute checks
 * software, message and schedule attribute values, onEndTag copies each finished message element
 * into the messages list, and onChildParsed keeps the subscription and recommend child parsers.
 * initFields must run first, because it seeds the attribute maps and the child-tag code map that
 * getAttributeMap and getChildTypes hand out. After parsing, isEnabled runs four steps in order:
 * it stores each still-valid message in the downloads table, keyed by a msg- prefixed ID and
 * matched against the information table; it checks the schedule time; and it runs isEnabled on
 * every subscription child and every recommend child. All dates go through the shared ServerConfig
 * formatters set to GMT, and isNewerVersion compares version strings part by part at fixed
 * positions.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;
import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.serversync.provider.ProviderContract;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

import org.xmlpull.v1.XmlPullParser;

/**
 * SDDlListのXMLから値を取り出しデータベースにセットするクラス.
 */
public class SddlListProcessor extends XmlParser {
    /**
     * SDDlListのXMLを格納するバージョンのXML属性名.
     */
    public static final String VERSION = "version";
    /**
     * SDDlListのXMLを格納するリリース日時のXML属性名.
     */
    public static final String RELEASE = "release";
    /**
     * SDDlListのXMLを格納するメッセージUIDのXML属性名.
     */
    public static final String MSG_ID = "msg_id";
    /**
     * SDDlListのXMLを格納するメッセージ種別のXML属性名.
     */
    public static final String TYPE = "type";
    /**
     * SDDlListのXMLを格納する発行日時のXML属性名.
     */
    public static final String ISSUE_TIME = "issue_time";
    /**
     * SDDlListのXMLを格納する削除日時のXML属性名.
     */
    public static final String NOT_AFTER = "not_after";
    /**
     * SDDlListのXMLを格納するコンテンツタイトルのXML属性名.
     */
    public static final String TITLE = "title";
    /**
     * SDDlListのXMLを格納するコンテンツURLのXML属性名.
     */
    public static final String CONTENT_URL = "content_url";
    /**
     * SDDlListのXMLを格納する日付のXML属性名.
     */
    public static final String TIME = "time";
    /**
     * SDDlListのXMLを格納するダウンロードURLのXML属性名.
     */
    public static final String DOWNLOAD_URL = "download_url";

    /** SDDlListのXMLを格納する対象のXMLタグ名. */
    public static final String SOFTWARE = "software";
    /** SDDlListのXMLを格納する対象のXMLタグ名. */
    public static final String MESSAGE = "message";
    /** SDDlListのXMLを格納する対象のXMLタグ名. */
    public static final String SCHEDULE = "schedule";
    /** SDDlListのXMLを格納する対象のXMLタグ名. */
    public static final String SUBSCRIPTION = "subscription";
    /** SDDlListのXMLを格納する対象のXMLタグ名. */
    public static final String RECOMMEND = "recommend";
    /** SDDlListのXMLを解析する際に使用するXMLタグ種別. */
    public static final int KIND_MESSAGE = 2;
    /** SDDlListのXMLを解析する際に使用するXMLタグ種別. */
    public static final int KIND_SCHEDULE = 3;
    /** SDDlListのXMLを解析する際に使用するXMLタグ種別. */
    public static final int KIND_SOFTWARE = 4;
    /** SDDlListのXMLを解析する際に使用するXMLタグ種別. */
    public static final int KIND_SUBSCRIPTION = 5;
    /** ログ出力用のタグ. */
    private static final String TAG = "SDDlListProcessor";
    /** 同期セッション. */
    private DownloadCallbackList syncSession = null;

    /** タグ名と属性の対応付けをする為のマップ. */
    private HashMap<String, HashMap<String, String>> attributesByKind = new HashMap<String, HashMap<String, String>>();

    /** ソフトウェア情報の属性. */
    private HashMap<String, String> softwareAttributes = new HashMap<String, String>();
    /** メッセージの属性. */
    private HashMap<String, String> messageAttributes = new HashMap<String, String>();
    /** スケジュールの属性. */
    private HashMap<String, String> scheduleAttributes = new HashMap<String, String>();

    /** 子タグ名と種別の対応付けをする為のマップ. */
    private HashMap<String, Integer> kindCodes = new HashMap<String, Integer>();

    /** subscriptionタグの子タグ用.onChildParsed内で追加される. */
    private ArrayList<XmlParser> subscriptions = new ArrayList<XmlParser>();
    /** recommendタグの子タグ用.onChildParsed内で追加される. */
    private ArrayList<XmlParser> recommends = new ArrayList<XmlParser>();
    /** メッセージの中身. */
    private ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();

    /**
     * 各メッセージ毎に、Downloadsテーブルに登録するパラメータをセットする.
     * @return ContentValues
     */
    private ContentValues buildMessageValues(int kind, HashMap<String, String> attributes) {
        // Returns null for any kind other than KIND_MESSAGE and for a type that is not a number;
        // updateDBForMessage then only logs, and writes nothing for that message.
        ContentValues values = new ContentValues();
        if (kind == KIND_MESSAGE) {
            // Every message row gets the same fixed kind and sub-kind codes, and the delete flag
            // is set to 0 at the end of this branch.
            SyncUtils.putIntValue(values, DownloadColumns.KIND_COLUMN, 4);

            SyncUtils.putIntValue(values, DownloadColumns.SUB_KIND_COLUMN, 5);

            int msg_type = -1;
            try {
                // Integer.parseInt throws NumberFormatException for null as well as for non-digit
                // text, so a missing type also ends here with null.
                msg_type = Integer.parseInt(attributes.get(TYPE));
            } catch (NumberFormatException e) {
                ErrorLogger.logInfo(TAG, "Error : NumberFormatException: MSG_TYPE: " + e.getMessage());
                return null;
            }
            SyncUtils.putIntValue(values, DownloadColumns.MSG_TYPE_COLUMN, msg_type);

            // The stored message ID carries the msg- prefix. updateDBForMessage later uses that
            // same prefixed value in an MSG_ID_COLUMN equality filter to find this row.
            SyncUtils.putEscapedString(values, DownloadColumns.MSG_ID_COLUMN,
                    setPrefixMessageID(attributes.get(MSG_ID)));

            String time = attributes.get(ISSUE_TIME);
            // Both times are converted from the ISO form to the slash form. A value that does not
            // parse becomes null and is passed to putEscapedString as null.
            time = changeTimeDisplay(time);
            SyncUtils.putEscapedString(values, DownloadColumns.ISSUE_TIME_COLUMN, time);

            time = attributes.get(NOT_AFTER);
            time = changeTimeDisplay(time);
            SyncUtils.putEscapedString(values, DownloadColumns.NOT_AFTER_COLUMN, time);

            SyncUtils.putEscapedString(values, DownloadColumns.TITLE_COLUMN, attributes.get(TITLE));

            SyncUtils.putEscapedString(values, DownloadColumns.CONTENT_URL_COLUMN, attributes.get(CONTENT_URL));

            SyncUtils.putIntValue(values, DownloadColumns.DELETE_FLAG_COLUMN, 0);
        } else {
            ErrorLogger.logInfo(TAG, "not support kind.");
            return null;
        }
        return values;
    }

    /**
     * 頭にmsg-を付け加える.
     * @param inputMsgId 入力する文字列
     * @return msg-がプリペンドされた文字列
     */
    private String setPrefixMessageID(String inputMsgId) {
        // There is no null check, so a null ID yields the text msg-null. For example, A12 becomes
        // msg-A12.
        return "msg-" + inputMsgId;
    }

    /**
     * 引数の文字列が空かを確認する.
     * @param str 入力する文字列
     * @return boolean 文字列が入っている：true、空：false
     */
    private boolean isNotEmpty(String str) {
        // Only null and the zero-length string count as empty; a string of spaces passes.
        return str != null && !"".equals(str);
    }

    /**
     * 各メッセージ毎に、Downloadsテーブルに登録する.
     * @return messagesがnullの場合false
     */
    private boolean updateDBForMessage(Context context) {
        if (messages == null) {
            ErrorLogger.logInfo(TAG, "messages = null.");
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        // The downloads query below only counts matching rows, so it projects just the PATH
        // column.
        Uri downloadsUri = Uri.withAppendedPath(ProviderContract.CONTENT_URI, "downloads");
        String[] message_uid = new String[] { DownloadColumns.PATH_COLUMN };
        Iterator<HashMap<String, String>> it = messages.iterator();
        while (it.hasNext() == true) {
            HashMap<String, String> attributes = it.next();
            // Invalid messages are skipped one at a time, so a bad entry does not stop the rest of
            // the list.
            if (checkAttributes(KIND_MESSAGE, attributes) == false) {
                ErrorLogger.logInfo(TAG, "KIND_MESSAGE: checkNull == false");
                continue;
            }

            // msgID is the raw XML value. setPrefixMSGID is the key this loop uses to look the
            // message up in both the information table and the downloads table.
            String msgID = attributes.get(MSG_ID);
            String setPrefixMSGID = setPrefixMessageID(msgID);

            // 通知が有効期限内であること（not_after > current_time）
            if (isFutureDate(attributes.get(NOT_AFTER)) == false) {
                // A message is dropped here if its not_after does not parse, equals the current
                // instant, or lies before it.
                ErrorLogger.logInfo(TAG, "notAfter is past.");
                continue;
            }

            // まず information テーブルを更新します。
            Uri InformationUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "information");
            // ただし、実際の更新はID指定で実施します
            String idSel = InformationTable.COLUMN_ID + "='" + SyncUtils.escapeQuotes(msgID) + "'";

            // 具体的な値をここで設定します
            ContentValues informationValues = new ContentValues();
            // The update matches an information row whose ID is the raw msgID and sets that ID to
            // the msg- prefixed form, written through SyncUtils.putQuoted. A row stored under the
            // bare ID can then be found by the prefixed query below. When no row matches, nothing
            // changes.
            SyncUtils.putQuoted(informationValues, InformationTable.COLUMN_ID, "msg-" + msgID);

            // ID部分がマッチするならばレコードを更新します
            int updateResult = 0;
            try {
                updateResult = context.getContentResolver().update(
                        InformationUri, informationValues, idSel, null);
            } catch (SQLiteFullException e) {
                // A database failure during this rename skips the whole message, so nothing is
                // written to the downloads table for it.
                ErrorLogger.logInfo(TAG, "SQLiteFullException = " + e.getMessage());
                continue;
            } catch (SQLiteException e) {
                ErrorLogger.logDebug(TAG, "SQLiteException = " + e.getMessage());
                continue;
            }

            // A positive count only means a row with the bare ID was renamed; the steps below run
            // the same way either way.
            if (updateResult > 0) {
                ErrorLogger.logInfo(TAG, "setPrefixMessageID: msgID == " + msgID);
            }

            // information テーブルからレコードを抽出します
            String[] projectionMessage = new String[2];
            projectionMessage[0] = InformationTable.COLUMN_ID;
            projectionMessage[1] = InformationTable.COLUMN_RELEASE_DATE;
            if (SyncUtils.isEmpty(msgID) == true) {
                ErrorLogger.logVerbose(TAG, "KJFInformationTable.INFORMATION_ID : invalid data");
                continue;
            }

            // The filter is built by string concatenation, with quotes escaped by
            // SyncUtils.escapeQuotes. It matches the information row by its prefixed ID and reads
            // only the ID and the release date.
            String tmpBuf = InformationTable.COLUMN_ID + "='"
                + SyncUtils.escapeQuotes(setPrefixMSGID) + "'";

            Cursor cur_message = null;
            try {
                cur_message = resolver.query(InformationUri,
                        projectionMessage, tmpBuf, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logInfo(TAG, "SQLiteFullException = " + e.getMessage());
                continue;
            } catch (Exception e) {
                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                continue;
            }
            // A null cursor from the resolver is handled like a failed query, and the message is
            // skipped.
            if (cur_message == null) {
                ErrorLogger.logInfo(TAG, "cur_message == null.");
                continue;
            }
            // The row count picks the path. One row means the message is already known and is
            // written only if its issue_time is newer. Zero rows means it is new and is written
            // without a date check. More than one row means the key is ambiguous and the message
            // is skipped.
            int count_message = cur_message.getCount();

            if (count_message == 1) {
                if (cur_message.moveToFirst() == true) {
                    // Messages's IssueTime
                    int columnIndex = cur_message.getColumnIndex(InformationTable.COLUMN_RELEASE_DATE);
                    // isFirstDateAfter parses both sides with the slash formatter, so the release
                    // date read here must be in the slash form that changeTimeDisplay produces. A
                    // null or differently formatted value makes the comparison false, and the
                    // write is skipped.
                    String messageReleaseDate = cur_message.getString(columnIndex);

                    // Downloads's IssueTime
                    String downloadsIssueTime = attributes.get(ISSUE_TIME);
                    // Example: if the converted issue_time and the stored release date are the
                    // same instant, isFirstDateAfter returns false and the downloads table is left
                    // untouched. Only a strictly later issue_time goes on to the write.
                    downloadsIssueTime = changeTimeDisplay(downloadsIssueTime);
                    // The cursor is closed here, before the downloads lookup. The else branch
                    // below closes it too, so every path through count_message == 1 releases it.
                    cur_message.close();

                    // 日付比較
                    // InformationのreleaseDateの方が新しいかを調べる.
                    // もし新しかったらDownloadsテーブルに入れずに次のループに
                    if (isFirstDateAfter(downloadsIssueTime, messageReleaseDate) == true) {
                        // Downloadsテーブルを検索しレコードが存在することを確認します
                        String[] projectionMSG = message_uid;
                        String column = DownloadColumns.MSG_ID_COLUMN;
                        Cursor cur = null;
                        try {
                            // Counting downloads rows that have the same prefixed message ID
                            // decides between update and insert.
                            cur = resolver.query(downloadsUri, projectionMSG,
                                    column + "='" + SyncUtils.escapeQuotes(setPrefixMSGID) + "'",
                                    null, null);
                        } catch (Exception e) {
                            ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                            continue;
                        }
                        if (cur == null) {
                            ErrorLogger.logInfo(TAG, "cur == null.");
                            continue;
                        }
                        int count = cur.getCount();
                        cur.close();

                        // Null values, from a type that does not parse, skip both update and
                        // insert. With more than one matching downloads row nothing is written and
                        // the count is only logged.
                        ContentValues contentValues = buildMessageValues(KIND_MESSAGE, attributes);
                        if (null == contentValues) {
                            ErrorLogger.logInfo(TAG, "Error:  getContentValues == null");
                        } else if (count == 1) {
                            String where;
                            column = DownloadColumns.MSG_ID_COLUMN;
                            where = column + "='" + SyncUtils.escapeQuotes(setPrefixMSGID) + "'";
                            try {
                                // The update rewrites every column that buildMessageValues sets,
                                // including the delete flag, which goes back to 0.
                                resolver.update(downloadsUri,
                                        contentValues, where, null);
                            } catch (Exception e) {
                                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                                continue;
                            }
                        } else if (count == 0) {
                            // Downloadsデータベースに値を補充する
                            try {
                                // The new row is keyed by the prefixed message ID stored in
                                // MSG_ID_COLUMN, so the next sync finds it and updates it instead
                                // of inserting again.
                                resolver.insert(downloadsUri, contentValues);
                            } catch (Exception e) {
                                ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                                continue;
                            }
                        } else {
                            ErrorLogger.logVerbose(TAG, "count = " + count);
                        }
                    }
                } else {
                    ErrorLogger.logVerbose(TAG, "false == cur_message.moveToFirst()");
                    cur_message.close();
                }
            } else if (count_message == 0) {
                // With no information row there is no release date to compare, so the message goes
                // straight to the same update-or-insert step as the branch above.
                cur_message.close();
                // Downloadsテーブルを検索しレコードが存在することを確認します
                String[] projectionMSG = message_uid;
                String column = DownloadColumns.MSG_ID_COLUMN;
                String tmpBufMSG = column + "='" + SyncUtils.escapeQuotes(setPrefixMSGID) + "'";

                Cursor cur = null;
                try {
                    cur = resolver.query(downloadsUri, projectionMSG, tmpBufMSG, null, null);
                } catch (Exception e) {
                    ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                    continue;
                }
                if (cur == null) {
                    ErrorLogger.logInfo(TAG, "cur == null.");
                    continue;
                }
                int count = cur.getCount();
                cur.close();

                ContentValues contentValues = buildMessageValues(KIND_MESSAGE, attributes);
                if (null == contentValues) {
                    ErrorLogger.logInfo(TAG, "Error:  getContentValues == null");
                } else if (count == 1) {
                    String where;
                    column = DownloadColumns.MSG_ID_COLUMN;
                    where = column + "='" + SyncUtils.escapeQuotes(setPrefixMSGID) + "'";
                    try {
                        resolver.update(downloadsUri, contentValues, where, null);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                        continue;
                    }
                } else if (count == 0) {
                    // Downloadsデータベースに値を補充する
                    try {
                        resolver.insert(downloadsUri, contentValues);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(TAG, "Exception = " + e.getMessage());
                        continue;
                    }
                } else {
                    ErrorLogger.logVerbose(TAG, " count = " + count);
                }
            } else {
                // Several information rows share the prefixed ID; the message is skipped rather
                // than choosing which release date applies.
                ErrorLogger.logVerbose(TAG, "count_message = " + count_message);
                cur_message.close();
                continue;
            }
        }
        // Returns true even when every message was skipped; only a null list gives false.
        return true;
    }


    /**
     * 推奨アプリ情報をDBに格納する.
     * @return recommendsがnullの場合false
     */
    private boolean updateDBForRecommend(Context context, DownloadCallbackList syncSession) {
        if (recommends == null) {
            ErrorLogger.logInfo(TAG, " recommends == null");
            return false;
        }
        // Each recommend child handles its own work through isEnabled, using the same context and
        // session. A false result is only logged, and the loop goes on.
        Iterator<XmlParser> it = recommends.iterator();

        while (it.hasNext() == true) {
            XmlParser sddlInfo = it.next();
            if (sddlInfo.isEnabled(context, syncSession) == false) {
                ErrorLogger.logInfo(TAG, "false == updateDB.");
                continue;
            }
        }
        return true;
    }

    /**
     * スケジュール情報が有効かを確認する.
     * @param context コンテキスト
     * @return 有効な場合true
     */
    private boolean isScheduleValid(Context context) {

        // The schedule counts as valid only when its time attribute is non-empty, parses in the
        // ISO form, and lies strictly after the device's current time. Nothing is written to the
        // database either way.
        if (checkAttributes(KIND_SCHEDULE, scheduleAttributes) == false) {
            ErrorLogger.logInfo(TAG, "KIND_SCHEDULE: checkNull == false");
            return false;
        }

        String time = scheduleAttributes.get(TIME);
        if (time == null) {
            ErrorLogger.logInfo(TAG, "Schedule_time == null.");
            return false;
        }

        // 時間を過ぎている場合は無効
        if (isFutureDate(time) == false) {
            ErrorLogger.logInfo(TAG, "Schedule_time is past.");
            return false;
        }

        return true;
    }


    /**
     * 加入者情報を処理する.
     * @return subscriptionsがnullの場合false
     */
    private boolean updateDBForSubscription(Context context, DownloadCallbackList syncSession) {

        if (subscriptions == null) {
            ErrorLogger.logInfo(TAG, " subscriptions == null");
            return false;
        }
        // Each subscription child runs its own isEnabled, and its result is not checked. This
        // method therefore returns true whenever the list exists.
        Iterator<XmlParser> it = subscriptions.iterator();

        while (it.hasNext() == true) {
            XmlParser sddlInfo = it.next();
            sddlInfo.isEnabled(context, syncSession);
        }
        return true;
    }


    /**
     * 引数の文字列を整数に変換します。
     * 数字または X, Y, Z 以外の場合は、無効な値として-1を返却します。
     * @param versionStr 整数に変換する対象となるバージョンの一部
     * @return 整数
     */
    private int parseVersionPart(String versionStr) {

        // -1 is also the error value, so a part that parses to exactly -1 is treated as invalid.
        int versionInt = -1;

        try {
            versionInt = Integer.parseInt(versionStr);
        } catch (NumberFormatException e) {

            // The single letters X, Y and Z continue the digits as 10, 11 and 12, so for
            // one-character parts 9 < X < Y < Z. Longer runs such as XX match the pattern but stay
            // -1.
            if (versionStr.matches("^[X-Z]+$") == true) {
                if ("X".equals(versionStr)) {
                    // X は 10 として扱う
                    versionInt = 10;
                } else if ("Y".equals(versionStr)) {
                    // Y は 11 として扱う
                    versionInt = 11;
                } else if ("Z".equals(versionStr)) {
                    // Z は 12 として扱う
                    versionInt = 12;
                }
            }
            if (versionInt == -1) {
                // 想定外の文字の場合は、NGを返す。
                ErrorLogger.logInfo(TAG, "NumberFormatException: " + e.getMessage());
            }
        }
        return versionInt;
    }


    /**
     * <p>このメソッドは、SDDlListから取ってきた時間を表示用の形式に整形します。
     * @param inDate SDDlListから取ってきた時間情報
     * @return 整形した時間、変換できない場合はnull
     */
    private String changeTimeDisplay(String inDate) {
        // Both shared ServerConfig formatters are set to GMT on every call, before any parse or
        // format. Parsing and formatting here then do not depend on a zone that another caller
        // left on them.
        ServerConfig.ISO_DATE_TIME_FORMAT.setTimeZone(ServerConfig.GMT_ZONE);
        ServerConfig.SLASH_DATE_TIME_FORMAT.setTimeZone(ServerConfig.GMT_ZONE);

        if (inDate == null) {
            ErrorLogger.logInfo(TAG, "changeTimeDisplay: Date info is null.");
            return null;
        }

        // DateFormat.parse with a ParsePosition returns null instead of throwing when the text
        // does not match. It only needs a match at the start, so characters after a valid date are
        // ignored.
        Date date = ServerConfig.ISO_DATE_TIME_FORMAT.parse(inDate, new ParsePosition(0));

        if (date == null) {
            ErrorLogger.logInfo(TAG, "changeTimeDisplay: Date format is wrong. inDate = " + inDate);
            return null;
        }

        // The same instant is written back in the slash form, which is the form stored in the
        // database and compared by isFirstDateAfter.
        String outDate = ServerConfig.SLASH_DATE_TIME_FORMAT.format(date);

        return outDate;
    }


    /**
     * <p>指定された日付が未来の日付かをチェックするメソッドです。
     * @param inDate SDDlListから取ってきた時間情報
     * @return 未来の日付ならtrue、それ以外はfalse
     */
    private boolean isFutureDate(String inDate) {
        // Only the ISO formatter is used here, so only its zone is reset.
        ServerConfig.ISO_DATE_TIME_FORMAT.setTimeZone(ServerConfig.GMT_ZONE);

        if (inDate == null) {
            ErrorLogger.logInfo(TAG, "checkDate: inDate == null");
            return false;
        }

        // デバイスの現在時間取得
        Date sysDate = new Date();

        Date notAfter = ServerConfig.ISO_DATE_TIME_FORMAT.parse(inDate, new ParsePosition(0));
        if (notAfter == null) {
            ErrorLogger.logInfo(TAG, "checkDate: Date format is wrong. " + "inDate = " + inDate);
            return false;
        }

        // The time must be strictly later than now; a time equal to the current millisecond counts
        // as past.
        return notAfter.after(sysDate);
    }

    /** メッセージの日付比較.
     * 第一引数の日付が第二引数より新しいかを調べる。
     * 第一引数が新しい場合、trueを返す。
     **/
    private boolean isFirstDateAfter(String firstDate, String secondDate) {
        // Both arguments must be slash-form strings such as those from changeTimeDisplay. Null or
        // unparseable input returns false, which the caller treats as not newer.
        ServerConfig.SLASH_DATE_TIME_FORMAT.setTimeZone(ServerConfig.GMT_ZONE);

        if (firstDate == null || secondDate == null) {
            ErrorLogger.logInfo(TAG, "checkDates: firstDate == null || secondDate == null");
            return false;
        }

        Date firstDateObj = ServerConfig.SLASH_DATE_TIME_FORMAT.parse(firstDate,
                new ParsePosition(0));
        Date secondDateObj = ServerConfig.SLASH_DATE_TIME_FORMAT.parse(secondDate,
                new ParsePosition(0));

        if (firstDateObj == null || secondDateObj == null) {
            ErrorLogger.logInfo(TAG, "Date format is wrong.");
            return false;
        }

        // Example: if the first date is one minute later than the second, the result is true;
        // identical times give false.
        return firstDateObj.after(secondDateObj);
    }
    /**
     * アプリの仕様に依存するメッセージ存在チェックをします。
     * @param kind 解析対象のタグ種別.
     * @param attributes 解析済み属性
     * @return 条件OKならtrue、満たさないならfalse
     */
    private boolean checkAttributes(int kind, HashMap<String, String> attributes) {
        if (attributes == null) {
            ErrorLogger.logInfo(TAG, "attibutes == null.");
            return false;
        }
        switch (kind) {
            case KIND_MESSAGE:
                // A message needs non-empty msg_id, type, title and content_url, and both
                // issue_time and not_after must convert through changeTimeDisplay. type is not
                // checked to be numeric here; buildMessageValues does that later.
                if (isNotEmpty(attributes.get(MSG_ID)) == false
                        || isNotEmpty(attributes.get(TYPE)) == false
                        || isNotEmpty(attributes.get(TITLE)) == false
                        || isNotEmpty(attributes.get(CONTENT_URL)) == false
                        || changeTimeDisplay(attributes.get(ISSUE_TIME)) == null
                        || changeTimeDisplay(attributes.get(NOT_AFTER)) == null) {
                    ErrorLogger.logInfo(TAG, "KIND_MESSAGE: parameter is wrong.");
                    return false;
                }
                break;
            case KIND_SCHEDULE:
                if (isNotEmpty(attributes.get(TIME)) == false) {
                    ErrorLogger.logInfo(TAG, "KIND_SCHEDULE: parameter is wrong.");
                    return false;
                }
                break;
            // Software and subscription attributes never pass this check. Within this class it is
            // only called with KIND_MESSAGE and KIND_SCHEDULE.
            case KIND_SUBSCRIPTION:
            case KIND_SOFTWARE:
                return false;
            default:
                ErrorLogger.logVerbose(TAG, "not support kind.");
                return false;
        }
        return true;
    }

    /**
     * バージョンの一部を比較します。
     * @param version 比較するバージョン
     * @param currentVersion 現在のバージョン
     * @return 同じ場合は0、第一引数が新しい場合は1、第二引数が新しい場合や不正な値の場合は-1
     */
    private int compareVersionPart(String version, String currentVersion) {

        ErrorLogger.logInfo(TAG, "first = " + version);
        ErrorLogger.logInfo(TAG, "second = " + currentVersion);

        // Example: comparing Z against 9 gives 12 against 9, so the result is 1.
        int firstVersion = parseVersionPart(version);
        int secondVersion = parseVersionPart(currentVersion);

        if (firstVersion == -1 || secondVersion == -1) {
            // どちらかが数字または X, Y, Z でない場合はエラーとして扱う
            return -1;
        }

        // Returns 1 only when the received part is strictly larger. Equal gives 0, and smaller
        // gives -1, the same value returned for invalid input, so callers handle a bad part the
        // same way as an older one.
        if (secondVersion == firstVersion) {
            return 0;
        } else if (secondVersion > firstVersion) {
            ErrorLogger.logInfo(TAG, "Second is new");
            return -1;
        } else if (secondVersion < firstVersion) {
            return 1;
        } else {
            ErrorLogger.logInfo(TAG, "unknown....");
        }

        return -1;
    }

    /**
     * 引数に与えたバージョンを比較します。
     * 第二引数に比べ、第一引数が新しい場合は、trueを返します。
     * @param recVersion 比較するバージョン。
     * @param currentVersion 現在のバージョン
     * @return 第一引数が新しい場合は、trueを返します。
     */
    public boolean isNewerVersion(String recVersion, String currentVersion) {

        if (recVersion == null || currentVersion == null) {
            ErrorLogger.logInfo(TAG, "recVersion == null || localVersion == null");
            return false;
        }

        // Identical strings are never newer, and returning here skips the slicing below.
        if (currentVersion.equals(recVersion) == true) {
            ErrorLogger.logInfo(TAG, "Software version is same. version = " + currentVersion);
            return false;
        }

        // 先頭2文字のコードチェック。
        String rec_codes = recVersion.substring(0, 2);
        // Both strings need at least eight characters for the slices below, or substring throws
        // StringIndexOutOfBoundsException. The first two characters must match exactly, or the
        // versions are not compared at all.
        String now_codes = currentVersion.substring(0, 2);
        if (now_codes.equals(rec_codes) == false) {
            ErrorLogger.logInfo(TAG, "Lot number is wrong.");
            return false;
        }

        // ここからバージョンの比較
        int result = 0;

        // Parts are compared left to right at fixed positions [2,4), [4,5), [5,7) and [7,8). The
        // first part that differs decides the result, and characters from index 8 on are never
        // compared.
        result = compareVersionPart(recVersion.substring(2, 4), currentVersion.substring(2, 4));
        if (result < 0) {
            // 受信したバージョンは端末の方が高いためNG
            return false;
        } else if (result > 0) {
            // 受信したバージョンは端末の方が低いため通過
            return true;
        }

        result = compareVersionPart(recVersion.substring(4, 5), currentVersion.substring(4, 5));
        if (result < 0) {
            // 受信したバージョンは端末の方が高いためNG
            return false;
        } else if (result > 0) {
          // 受信したバージョンは端末の方が低いため通過
            return true;
        }

        result = compareVersionPart(recVersion.substring(5, 7), currentVersion.substring(5, 7));
        if (result < 0) {
            // 受信したバージョンは端末の方が高いためNG
            return false;
        } else if (result > 0) {
          // 受信したバージョンは端末の方が低いため通過
            return true;
        }

        // Example: AB01203Z against AB012039 ties on AB, 01, 2 and 03, then Z (12) beats 9, so
        // true is returned.
        result = compareVersionPart(recVersion.substring(7, 8), currentVersion.substring(7, 8));
        if (result < 0) {
            // 受信したバージョンは端末の方が高いためNG
            return false;
        } else if (result > 0) {
          // 受信したバージョンは端末の方が低いため通過
            return true;
        }

        // If all four parts are equal but the strings differ, for example only after index 8, the
        // result is false.
        return false;
    }

    /** {@inheritDoc}. */
    @Override
    public void clear() {
        // Only the three attribute maps are reset; the collected messages, subscriptions and
        // recommends lists keep their contents.
        resetMap(softwareAttributes);
        resetMap(messageAttributes);
        resetMap(scheduleAttributes);
    }

    /** {@inheritDoc}. */
    @Override
    public HashMap<String, HashMap<String, String>> getAttributeMap() {
        // Returns the map instance filled by initFields, with entries under the tag names
        // software, message and schedule; it is empty until initFields runs.
        return attributesByKind;
    }

    /** {@inheritDoc}. */
    @Override
    public int getType() {
        return 1;
    }

    /** {@inheritDoc}. */
    @Override
    public HashMap<String, Integer> getChildTypes() {
        // Maps the child tag names subscription and recommend to the codes set in initFields; the
        // map is empty until initFields runs.
        return kindCodes;
    }

    /** {@inheritDoc}. */
    @Override
    public void initFields() {
        ErrorLogger.logInfo(TAG, "initializeAttributes");

        // Keys are seeded with null, so each map already lists the attributes it accepts. The
        // fields are never reassigned, so attributesByKind keeps pointing at these same map
        // objects when clear and onEndTag reset them.
        softwareAttributes.put(VERSION, null);
        softwareAttributes.put(DOWNLOAD_URL, null);
        softwareAttributes.put(RELEASE, null);
        messageAttributes.put(MSG_ID, null);
        messageAttributes.put(TYPE, null);
        messageAttributes.put(ISSUE_TIME, null);
        messageAttributes.put(NOT_AFTER, null);
        messageAttributes.put(TITLE, null);
        messageAttributes.put(CONTENT_URL, null);
        scheduleAttributes.put(TIME, null);

        attributesByKind.put(SOFTWARE, softwareAttributes);
        attributesByKind.put(MESSAGE, messageAttributes);
        attributesByKind.put(SCHEDULE, scheduleAttributes);

        kindCodes.put(SUBSCRIPTION, 2);
        kindCodes.put(RECOMMEND, 16);

    }

    /** {@inheritDoc}. */
    @Override
    public boolean validateAttribute(String tagName, String attributeName, String attributeValue,
            int kind) {

        // A software version is not checked. download_url must pass SyncUtils.isValidUrl, and
        // release must parse with XmlUtils.parseDate.
        if (SOFTWARE.equals(tagName) == true && VERSION.equals(attributeName) != true) {
            if (DOWNLOAD_URL.equals(attributeName) == true) {
                if (SyncUtils.isValidUrl(attributeValue) != true) {
                    ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
                    return false;
                }
            } else if (RELEASE.equals(attributeName) == true) {
                try {
                    XmlUtils.parseDate(attributeValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        else if (MESSAGE.equals(tagName) == true && MSG_ID.equals(attributeName) != true
                && TYPE.equals(attributeName) != true) {
            // For message elements, msg_id and type are accepted here as given and are checked
            // later by checkAttributes and buildMessageValues. issue_time and not_after must parse
            // as dates, and content_url must be a valid URL.
            if (ISSUE_TIME.equals(attributeName) == true) {
                try {
                    XmlUtils.parseDate(attributeValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (NOT_AFTER.equals(attributeName) == true) {
                try {
                    XmlUtils.parseDate(attributeValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (TITLE.equals(attributeName) == true) {
                // タイトルはチェックしない
            } else if (CONTENT_URL.equals(attributeName) == true) {
                if (SyncUtils.isValidUrl(attributeValue) != true) {
                    ErrorLogger.logVerbose(TAG, "false == SCUtil.isValidUrl(attributeValue)");
                    return false;
                }
            }
        }

        else if (SCHEDULE.equals(tagName) == true) {
            // For schedule elements only time is checked, and it must parse with
            // XmlUtils.parseDate.
            if (TIME.equals(attributeName) == true) {
                try {
                    XmlUtils.parseDate(attributeValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        // Attributes of any other tag, and attribute names not listed above, are accepted.
        return true;
    }

    /** {@inheritDoc}. */
    @Override
    protected boolean onEndTag(XmlPullParser parser) throws XmlParseException {
        // At each closing message tag, the current attribute values are copied into messages and
        // the working map is reset. Each message element then gets its own entry, even though
        // parsing reuses one map.
        if (MESSAGE.equals(parser.getName()) == true) {
            messages.add((HashMap<String, String>) messageAttributes.clone());
            resetMap(messageAttributes);
        }

        // The base class's end-tag handling still runs after the message is collected, and its
        // result is returned unchanged.
        return super.onEndTag(parser);
    }


    /**
     * 子要素を処理する
     * @param name 子の要素名
     * @param childClass 子の要素に対応するParser
     * @return 常にfalse
     */
    @Override
    public boolean onChildParsed(String name, XmlParser childClass) {

        // Null arguments are only logged. A null name then matches neither branch below, so
        // nothing is stored for it.
        if (name == null || childClass == null) {
            ErrorLogger.logInfo(TAG, "Parameter(childElement or processor) == null.");
        }

        // Children are kept here and run later by isEnabled, after the messages are written; false
        // is returned in every case.
        if (SUBSCRIPTION.equals(name) == true) {
            subscriptions.add(childClass);
        } else if (RECOMMEND.equals(name) == true) {
            recommends.add(childClass);
        }
        return false;
    }

    /**
     * {@inheritDoc}.
     * メッセージ、スケジュール、加入者情報、推奨アプリ情報を順に処理する.
     */
    @Override
    public boolean isEnabled(Context context, DownloadCallbackList syncSession) {

        // The session is stored on the instance and is also passed on to the subscription and
        // recommend children.
        this.syncSession = syncSession;

        // All four steps run every time, in this order, and a false from any of them is only
        // logged; the method always returns true.
        if (updateDBForMessage(context) == false) {
            ErrorLogger.logInfo(TAG, "not run updateDBForMessage.");
        }

        if (isScheduleValid(context) == false) {
            ErrorLogger.logInfo(TAG, "not run updateDBForSchedule.");
        }

        if (updateDBForSubscription(context, syncSession) == false) {
            ErrorLogger.logInfo(TAG, "not run updateDBForSubscription.");
        }

        if (updateDBForRecommend(context, syncSession) == false) {
            ErrorLogger.logInfo(TAG, "not run updateDBForRecommend.");
        }

        return true;
    }
}
