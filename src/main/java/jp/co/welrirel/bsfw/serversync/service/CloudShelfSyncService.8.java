package jp.co.welrirel.bsfw.serversync.service;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.CloudShelfDownloader;
import jp.co.welrirel.bsfw.serversync.DownloadRequest;
import jp.co.welrirel.bsfw.serversync.ISCCloudShelfService;
import jp.co.welrirel.bsfw.serversync.ProgressListener;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.ServerSyncUtils;
import jp.co.welrirel.bsfw.serversync.provider.CloudShelfColumns;
import jp.co.welrirel.bsfw.utils.DownloadContentInfo;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.util.ResourceIds;

/**
 * Binder stub for the cloud shelf service that also receives download progress callbacks. One
 * instance holds per-entry parse state (cachedValues, authorList, authorMaps, bookValues), so
 * entries must be parsed one at a time.
 */
public class CloudShelfSyncService extends ISCCloudShelfService.Stub
        implements ProgressListener {

    private static final String HEADER = "header";
    private static final String SEPARATOR = ",";
    private static final int ACTION_UPDATE = 0;
    private static final int ACTION_REMOVE = 1;
    private static final int EXPIRED_SYNC_TYPE = 2;
    public static final int ACTION_STORE = 1;
    public static final int ACTION_SOFTWARE = 2;
    public static final int ACTION_DL_INFO = 4;
    public static final int ACTION_RECOMMEND = 6;
    static final String LAST_SYNC_OFFSET_KEY = "lastsync_offset";
    static final String LAST_SYNC_MODE_KEY = "lastsync_mode";
    static final int DEFAULT_LAST_SYNC_MODE = 4;

    public static final String BOOKMARK_ACTION = CloudShelfSyncService.class.getPackage()
            .getName() + ".BMARK";

    private static int MAX_RETRY_COUNT = 5;
    private int syncState;
    private ContentValues cachedValues;
    private List<ContentValues> authorList;
    private ContentValues bookValues;
    private int contentOffset = 0;
    private int contentTotal = 0;
    private int contentsSynced = 0;
    private int errorCode = 70021;
    private ArrayList<ContentsInfoHolder> entries = new ArrayList<ContentsInfoHolder>();
    private ArrayList<DownloadContentInfo> downloadInfos = new ArrayList<DownloadContentInfo>();
    public boolean cancelled = false;
    public double percent = 0.0;
    long authorCount = 0;
    long insertTimeNanos = 0;
    public List<HashMap<String, String>> authorMaps = new ArrayList<HashMap<String, String>>();
    private Context context;
    private NotificationManager notificationManager;
    private CloudShelfDownloader downloadClient;
    private ContentResolver contentResolver;

    private class BookDetail {
        public String cloudShelfId;
        public String title;
        public String author;
        public String expireDate;
        public String coverImage;
        public String price;
        public String cloudShelfName;
        public String series;
        public String bookKey;
        public String bookId;
        public String detailUrl;
        public String description;
        public String longDesc;
        public String mimeType;
        public String format;
        public String copyright;
        public String price2;
        public String fileName;
        public String fileSize;
        public String categoryId;
        public String sourceType;
        public String contentId;
        public String endDate;
        public String notAfter;
        public String language;
        public String authorName;
        public String authorNameKana;
        public String subtitle;
        public List<HashMap<String,String>> authorList;
        public String volumeLabel;
        public String edition;
        public String pageCount;
        public String fileName2;
        public String fileSize2;
        public String fileHash;
        public List<HashMap<String,String>> genreList;
        public String isbn;
        public String publisherKana;
        public String ratingText;
        public int displayOrder;
        public int itemCount;
        public String authorId;
        {
            authorList = new ArrayList<HashMap<String,String>>();
            genreList = new ArrayList<HashMap<String,String>>();
            itemCount = 0;
        }
    }

    /**
     * Parses one download entry object and returns 0 when it was queued in entries, or
     * ACTION_REMOVE (1) when its not_after is more than 10 days in the past. A skipped entry still
     * has all of its remaining keys consumed, so the reader ends just past the entry's closing
     * brace either way.
     */
    public int parseDownloadEntry(JsonReader reader) throws IOException {
        ContentsInfoHolder holder = new ContentsInfoHolder();
        DownloadContentInfo downloadInfo = holder.downloadContentInfo;
        BookDetail bookInfo = holder.bookInfo;
        // Scratch collections are reused across calls and cleared here, so nothing from the
        // previous entry leaks into this one.
        if (cachedValues == null) cachedValues = new ContentValues();
        else cachedValues.clear();
        if (authorList == null) authorList = new ArrayList<ContentValues>();
        else authorList.clear();
        if (authorMaps == null) authorMaps = new ArrayList<HashMap<String,String>>();
        else authorMaps.clear();

        // 各エントリはJSONObjectとなる
        reader.beginObject();
        // Once set, skip makes both loops discard every remaining value without looking at it.
        // Fields read before not_after stay set on the holder, but the holder is never added.
        boolean skip = false;
        // publishing keeps the raw not_after string. It is checked for age here and later
        // converted into bookInfo.notAfter.
        String publishing = null;
        // Despite its name, pubDate holds the raw "volume" string, which is parsed into itemCount
        // after the loop.
        String pubDate = null;
        Date publishingDate = null;

        while (reader.hasNext()) {
            String name;
            name = reader.nextName();
            if (skip) {
                reader.skipValue();
                continue;
            }

            // Each key is read only when its value is not JSON null. A null value falls through to
            // the final skipValue, so the matching field stays unset.
            if (name.equals("alt") && reader.peek() != JsonToken.NULL) {
                downloadInfo.alt = reader.nextString();
            } else if (name.equals("category") && reader.peek() != JsonToken.NULL) {
                downloadInfo.category = reader.nextString();
            } else if (name.equals("content_id") && reader.peek() != JsonToken.NULL) {
                bookInfo.contentId = downloadInfo.contentId = reader.nextString();
            } else if (name.equals("ticket_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.ticketUrl = reader.nextString();
            } else if (name.equals("content_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.contentUrl = reader.nextString();
            } else if (name.equals("checksum") && reader.peek() != JsonToken.NULL) {
                downloadInfo.checksum = reader.nextString();
            } else if (name.equals("thumbnail_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.thumbnailUrl = reader.nextString();
            } else if (name.equals("bookinfo_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.bookInfoUrl = reader.nextString();
            } else if (name.equals("network") && reader.peek() != JsonToken.NULL) {
                downloadInfo.network = reader.nextString();
            } else if (name.equals("ack_url") && reader.peek() != JsonToken.NULL) {
                downloadInfo.ackUrl = reader.nextString();
            } else if (name.equals("subscription_id") && reader.peek() != JsonToken.NULL) {
                downloadInfo.subscriptionId = reader.nextString();
            } else if (name.equals("contentsInfo") && reader.peek() != JsonToken.NULL) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (skip) {
                        reader.skipValue();
                        continue;
                    }
                    if (name.equals("not_after") && reader.peek() != JsonToken.NULL) {
                        publishing = reader.nextString();
                        if (null != publishing) {
                            // not_afterが10日以上前のエントリはスキップする
                            DateFormat fmt = ServerConfig.ISO_DATE_TIME_FORMAT;
                            TimeZone tz = ServerConfig.GMT_ZONE;
                            fmt.setTimeZone(tz);
                            // parse with a ParsePosition returns null instead of throwing on bad
                            // text, so a malformed not_after never triggers a skip.
                            Date publishingGMTDate = fmt.parse(publishing, new ParsePosition(0));
                            if (publishingGMTDate != null) {
                                Calendar limitCalendar = Calendar.getInstance(tz);
                                // ACTION_UPDATE is 0, so this moves the calendar back 10 days. For
                                // example, at 20:00 GMT on day 15 the limit is 20:00 on day 5, and
                                // a not_after of 19:59 on day 5 is skipped.
                                limitCalendar.add(Calendar.DATE, ACTION_UPDATE - 10);
                                publishingDate = limitCalendar.getTime();
                            }
                            if (publishingGMTDate != null && publishingDate != null &&
                                    publishingDate.after(publishingGMTDate)) {
                                skip = true;
                            }
                        }
                    }
                    else if (name.equals("series_id") && reader.peek() != JsonToken.NULL) {
                        bookInfo.cloudShelfId = reader.nextString();
                    } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                        bookInfo.title = reader.nextString();
                    } else if (name.equals("title_kana") && reader.peek() != JsonToken.NULL) {
                        // Server keys are stored in BookDetail fields with unrelated names, such
                        // as title_kana into author and publisher_id into expireDate. Readers of
                        // these fields must follow this mapping, not the field names.
                        bookInfo.author = reader.nextString();
                    } else if (name.equals("publisher_id") && reader.peek() != JsonToken.NULL) {
                        bookInfo.expireDate = reader.nextString();
                    } else if (name.equals("publisher_name") && reader.peek() != JsonToken.NULL) {
                        bookInfo.price = reader.nextString();
                    } else if (name.equals("series_name") && reader.peek() != JsonToken.NULL) {
                        bookInfo.cloudShelfName = reader.nextString();
                    } else if (name.equals("series_name_kana") && reader.peek() != JsonToken.NULL) {
                        bookInfo.series = reader.nextString();
                    } else if (name.equals("order_date") && reader.peek() != JsonToken.NULL) {
                        bookInfo.detailUrl = changeTimeDisplay2(reader.nextString());
                    } else if (name.equals("start_date") && reader.peek() != JsonToken.NULL) {
                        bookInfo.description = changeTimeDisplay(reader.nextString());
                    } else if (name.equals("volume") && reader.peek() != JsonToken.NULL) {
                        pubDate = reader.nextString();
                    } else if (name.equals("file_size") && reader.peek() != JsonToken.NULL) {
                        bookInfo.fileSize = reader.nextString();
                    } else if (name.equals("long_desc") && reader.peek() != JsonToken.NULL) {
                        bookInfo.longDesc = reader.nextString();
                    } else if (name.equals("mime_type") && reader.peek() != JsonToken.NULL) {
                        bookInfo.mimeType = reader.nextString();
                    }
                    else if (name.equals("authors") && reader.peek() != JsonToken.NULL) {
                        reader.beginArray();
                        // The author strings restart empty each time an authors array appears and
                        // are then joined with SEPARATOR. For example, ids 7 and 9 give "7,9".
                        bookInfo.authorId = "";
                        bookInfo.authorName = "";
                        bookInfo.authorNameKana = "";
                        String delimiter = "";
                        while (reader.hasNext()) {
                            // Each map starts with the four AuthorTable columns set to null. It
                            // then also gets the joined-so-far strings under literal keys, so the
                            // second author's map holds "7,9", not just "9".
                            HashMap<String,String> cloudShelflistItemMap = new HashMap<String,String>() {{
                                put(AuthorTable.AUTHOR_ID_COLUMN, null);
                                put(AuthorTable.AUTHOR_COLUMN, null);
                                put(AuthorTable.AUTHOR_KANA_COLUMN, null);
                                put(AuthorTable.AUTHOR_SEX_COLUMN, null);
                            }};
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String tempName = reader.nextName();
                                if (tempName.equals("author_id") && reader.peek() != JsonToken.NULL) {
                                    // delimiter is still "" for the first author object and
                                    // becomes "," only after that object closes, so there is no
                                    // leading comma.
                                    bookInfo.authorId += delimiter + reader.nextString();
                            } else if (tempName.equals("author_name") && reader.peek() != JsonToken.NULL) {
                                    bookInfo.authorName += delimiter + reader.nextString();
                                } else if (tempName.equals("author_name_kana") && reader.peek() != JsonToken.NULL) {
                                    bookInfo.authorNameKana += delimiter + reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            cloudShelflistItemMap.put("author_id", bookInfo.authorId);
                            cloudShelflistItemMap.put("author_name", bookInfo.authorName);
                            cloudShelflistItemMap.put("author_name_kana", bookInfo.authorNameKana);
                            authorMaps.add(cloudShelflistItemMap);
                            delimiter = SEPARATOR;
                        }
                        reader.endArray();
                    } else if (name.equals("genres") && reader.peek() != JsonToken.NULL) {
                        // Genre ids, names and kana are joined into fileName2, fileSize2 and
                        // fileHash using the same comma scheme as authors.
                        reader.beginArray();
                        bookInfo.fileName2 = "";
                        bookInfo.fileSize2 = "";
                        bookInfo.fileHash = "";
                        String delimiter = "";
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String tempName = reader.nextName();
                                if (tempName.equals("genre_id") && reader.peek() != JsonToken.NULL) {
                                    bookInfo.fileName2 += delimiter + reader.nextString();
                                } else if (tempName.equals("genre_name") && reader.peek() != JsonToken.NULL) {
                                    bookInfo.fileSize2 += delimiter + reader.nextString();
                                } else if (tempName.equals("genre_name_kana")
                                        && reader.peek() != JsonToken.NULL) {
                                    bookInfo.fileHash += delimiter + reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            delimiter = SEPARATOR;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Returning here skips every database step and leaves entries unchanged for an expired
        // entry.
        if (skip) {
            return ACTION_REMOVE;
        }

        prepareRows();

        // authorCount and insertTimeNanos add up elapsed nanoseconds across entries. They are
        // timing totals, not counts.
        long startNanos = System.nanoTime();
        syncAuthorList();
        authorCount += System.nanoTime() - startNanos;

        if (bookValues == null) bookValues = new ContentValues();
        else bookValues.clear();

        setSeriesValues(bookInfo.cloudShelfId, bookInfo.cloudShelfName, bookInfo.series);
        long insertStart = System.nanoTime();
        upsertSeries(bookInfo.cloudShelfId, bookInfo.cloudShelfName, bookInfo.series);
        insertTimeNanos += System.nanoTime() - insertStart;
        try {
            // A missing or non-numeric volume makes parseInt throw NumberFormatException, which is
            // only logged. itemCount then keeps its initial 0.
            bookInfo.itemCount = Integer.parseInt(pubDate);
        } catch(NumberFormatException nfe) {
            ErrorLogger.logInfo("SCCloudShelfService", "invalid volume: " + pubDate);
        }
        // publishing may be null here when not_after was absent, so changeTimeDisplay2 receives
        // null.
        bookInfo.notAfter = changeTimeDisplay2(publishing);
        // The title fills alt only when the server sent no alt. If there is no title either, the
        // localized default title is used, so alt is never left empty for a queued entry.
        if (downloadInfo.alt == null || downloadInfo.alt.length() == 0) {
            if (bookInfo.title != null && bookInfo.title.length() > 0) {
                downloadInfo.alt = bookInfo.title;
            } else if (downloadInfo.alt == null || downloadInfo.alt.length() == 0) {
                downloadInfo.alt = context.getString(ResourceIds.StringIds.default_title);
            }
        }
        entries.add(holder);
        return 0;
    }

    /**
     * Same as addDownloadList, but the caller chooses the status. funcFlag is always 0.
     */
    public boolean addDownloadListWithFlag(int format, String alt, String category, String contentsId,
            String ticketUrl, String contentUrl, String checksum, String thumbUrl,
            String bookInfoUrl, String network, String ack_url, String fontId, String fontUrl, int status)
    throws RemoteException {
        return addDownloadListWithFuncFlag(format, alt, category, contentsId,
                ticketUrl, contentUrl, checksum, thumbUrl, bookInfoUrl, network,
                ack_url, fontId, fontUrl, 0, status);
    }

    /**
     * Collects every non-null content_id in the object as a new DownloadContentInfo. Entries are
     * appended to downloadInfos and never cleared here.
     */
    public int parseContentIds(JsonReader reader) throws IOException {
        reader.beginObject();
        String name;
        while (reader.hasNext()) {
            name = reader.nextName();

            if (name.equals("content_id") && reader.peek() != JsonToken.NULL) {
                DownloadContentInfo info = new DownloadContentInfo();
                info.contentId = reader.nextString();
                downloadInfos.add(info);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return 0;
    }

    /**
     * Reports completion without the "all downloads finished" flag, so sync notifications stay up.
     */
    public void notifyContentsUpdated(boolean zero, boolean downloadError) {
        notifyDownloadFinished(zero, downloadError, false);
    }

    /**
     * zero is sent as the "result" extra. When it is true, every shelf view is told to refresh and
     * file info is reloaded before the broadcast goes out.
     */
    public void notifyDownloadFinished(boolean zero, boolean downloadError, boolean allFinished) {
        ErrorLogger.logError("SCCloudShelfService", "同期終了通知 サムネイルのDLが終了: " + allFinished);
        percent = 0.0;
        // 完了を通知
        if (zero) {
            contentResolver.notifyChange(
                    ContentProviderUtils.FORCE_REFRESH_ALL_SHELF_URI, null);
            ContentQueries.refreshFileInfo(context);
        }
        Intent intent = new Intent();
        intent.setPackage("jp.co.welrirel.exapps");
        intent.setAction("android.intent.action.SYNC_COMPLEATED");
        intent.putExtra("result", zero);
        intent.putExtra("end_dl", allFinished);
        intent.putExtra("error_code", errorCode);
        context.sendBroadcast(intent);

        // The error code 10001 is sent in the broadcast first and then put back to the default
        // 70021. This way a later broadcast does not repeat it.
        if (!zero && errorCode == 10001) {
            // エラーコードをリセットする
            errorCode = 70021;
        }
        if (allFinished) {
            cancelSyncNotifications();
        }
    }

    @Override
    public boolean addDownloadList(int format, String alt, String category, String contentsId,
            String ticketUrl, String contentUrl, String checksum, String thumbUrl,
            String bookInfoUrl, String network, String ack_url, String fontId, String fontUrl)
    throws RemoteException {
        // Default entry point: funcFlag 0 and status 4.
        return addDownloadListWithFuncFlag(format, alt, category, contentsId,
                ticketUrl, contentUrl, checksum, thumbUrl, bookInfoUrl, network,
                ack_url, fontId, fontUrl, 0, 4);
    }

    // func_flag対応
    @Override
    public boolean addDownloadListWithFuncFlag(int format, String alt, String category,
            String contentsId, String ticketUrl, String contentUrl, String checksum,
            String thumbUrl, String bookInfoUrl, String network, String ack_url,
            String fontId, String fontUrl, int funcFlag, int status)
    throws RemoteException {
        ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList");
        DownloadRequest dl = new DownloadRequest();
        dl.alt = alt;
        // Category strings map to 1, 2 or 3. Anything else, including null, becomes -1, which the
        // check below rejects.
        if (category != null) {
            if ("book".equals(category)) {
                dl.category = 1;
            } else if ("mgzn".equals(category)) {
                dl.category = 2;
            } else if ("papr".equals(category)) {
                dl.category = 3;
            } else {
                dl.category = -1;
            }
        } else {
            dl.category = -1;
        }
        dl.contentsId = contentsId;
        dl.ticketUrl = ticketUrl;
        dl.contentUrl = contentUrl;
        dl.checksum = checksum;
        dl.thumbnailUrl = thumbUrl;
        dl.bookInfoUrl = bookInfoUrl;
        if (network != null) {
            if ("any".equals(network)) {
                dl.network = 0;
            } else if ("lan".equals(network)) {
                dl.network = 1;
            } else {
                dl.network = -1;
            }
        } else {
            dl.network = -1;
        }
        dl.ackUrl = ack_url;
        dl.fontId = fontId;
        dl.fontUrl = fontUrl;
        // This action value is replaced by 7 a few lines later, so every stored row gets action 7
        // whatever fontId is. linkedFontId is still set only when fontId is present.
        if (fontId == null) {
            dl.action = 1;
        } else {
            dl.action = 3;
            dl.linkedFontId = fontId;
        }
        dl.setFuncFlag(funcFlag);
        dl.action = 7;
        dl.status = status;
        dl.downloadFlag = 0;

        ErrorLogger.logInfo("SCCloudShelfService", "alt = " + nullToDisplay(dl.alt));
        ErrorLogger.logInfo("SCCloudShelfService", "category = " + dl.category);
        ErrorLogger.logInfo("SCCloudShelfService", "contentsid = "
                + nullToDisplay(dl.contentsId));
        ErrorLogger.logInfo("SCCloudShelfService", "ticket_url = "
                + nullToDisplay(dl.ticketUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "contents_url = "
                + nullToDisplay(dl.contentUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "checksum = "
                + nullToDisplay(dl.checksum));
        ErrorLogger.logInfo("SCCloudShelfService", "thumbnail_url = "
                + nullToDisplay(dl.thumbnailUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "bookinfo_url = "
                + nullToDisplay(dl.bookInfoUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "network = " + dl.network);
        ErrorLogger.logInfo("SCCloudShelfService", "ack_url = "
                + nullToDisplay(dl.ackUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "font_id = "
                + nullToDisplay(dl.fontId));
        ErrorLogger.logInfo("SCCloudShelfService", "font_url = "
                + nullToDisplay(dl.fontUrl));
        ErrorLogger.logInfo("SCCloudShelfService", "action = " + dl.action);
        ErrorLogger.logInfo("SCCloudShelfService", "status = " + dl.status);
        ErrorLogger.logInfo("SCCloudShelfService", "download_flag = " + dl.downloadFlag);
        ErrorLogger.logInfo("SCCloudShelfService", "func_flag = " + dl.getFuncFlag());

        // Validation runs in this order, and the first failure decides the logged reason: alt,
        // category, contentsId, ticket_url, content_url, checksum, thumbnail_url, bookinfo_url,
        // network, ack_url.
        ContentValues values = ServerSyncUtils.createNullContentValues();
        // altは必須。NOT NULL
        if (dl.alt == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: alt = null.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.ALT, dl.alt);
        // categoryは必須。NOT NULL
        if (dl.category == -1) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: category = null.");
            return false;
        }
        ServerSyncUtils.putIntValue(values, CloudShelfColumns.CATEGORY, dl.category);
        // contentsidは必須。NOT NULL
        if (dl.contentsId == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: contents_id = null.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.CONTENTS_ID, dl.contentsId);

        // These columns are nulled first so that each one holds either null or the validated
        // value.
        values.putNull(CloudShelfColumns.TICKET_URL);
        values.putNull(CloudShelfColumns.CONTENT_URL);
        values.putNull(CloudShelfColumns.CHECKSUM);
        values.putNull(CloudShelfColumns.BOOKINFO_URL);
        values.putNull(CloudShelfColumns.ACK_URL);

        // ticket_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.ticketUrl == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList: ticket_url = null.");
            values.putNull(CloudShelfColumns.TICKET_URL);
        } else {
            if (!ServerSyncUtils.isValidUrl(dl.ticketUrl)) {
                ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: ticket_url is wrong.");
                return false;
            }
            ServerSyncUtils.putEscapedString(values, CloudShelfColumns.TICKET_URL, dl.ticketUrl);
        }
        // contents_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.contentUrl == null || !ServerSyncUtils.isValidUrl(dl.contentUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: content_url = null.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.CONTENT_URL, dl.contentUrl);
        // checksumはnullチェック必須
        if (dl.checksum == null) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: checksum = null.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.CHECKSUM, dl.checksum);
        // thumbnail_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.thumbnailUrl == null || !ServerSyncUtils.isValidUrl(dl.thumbnailUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: thumbnail_url is wrong.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.THUMBNAIL_URL, dl.thumbnailUrl);
        // bookinfo_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.bookInfoUrl == null || !ServerSyncUtils.isValidUrl(dl.bookInfoUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: bookinfo_url is wrong.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.BOOKINFO_URL, dl.bookInfoUrl);
        // networkは必須。NOT NULL
        if (dl.network == -1) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: network == -1.");
            return false;
        }
        ServerSyncUtils.putIntValue(values, CloudShelfColumns.NETWORK, dl.network);
        // ack_urlはnullチェックの後正しい形式のURLがあるかチェックする
        if (dl.ackUrl == null || !ServerSyncUtils.isValidUrl(dl.ackUrl)) {
            ErrorLogger.logVerbose("SCCloudShelfService", "addDownloadList: ack_url is wrong.");
            return false;
        }
        ServerSyncUtils.putEscapedString(values, CloudShelfColumns.ACK_URL, dl.ackUrl);

        // FONT_ID written here is overwritten with null just below, so only LINKED_FONT_ID keeps
        // the font id.
        if (dl.fontId == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList: font_id = null.");
            values.putNull(CloudShelfColumns.FONT_ID);
        } else {
            ServerSyncUtils.putEscapedString(values, CloudShelfColumns.FONT_ID, dl.fontId);
            ServerSyncUtils.putEscapedString(values, CloudShelfColumns.LINKED_FONT_ID, dl.linkedFontId);
        }
        ServerSyncUtils.putIntValue(values, CloudShelfColumns.FUNC_FLAG, dl.getFuncFlag());
        values.putNull(CloudShelfColumns.FONT_ID);
        values.putNull(CloudShelfColumns.FONT_URL);

        if (dl.fontUrl == null) {
            ErrorLogger.logInfo("SCCloudShelfService", "addDownloadList: font_url = null.");
            values.putNull(CloudShelfColumns.FONT_URL);
        } else {
            // An invalid font_url is only logged and is stored anyway, unlike the other URLs.
            if (!ServerSyncUtils.isValidUrl(dl.fontUrl)) {
                ErrorLogger.logInfo("SCCloudShelfService", "font_url: invalid");
            }
            ServerSyncUtils.putEscapedString(values, CloudShelfColumns.FONT_URL, dl.fontUrl);
        }
        ServerSyncUtils.putIntValue(values, CloudShelfColumns.ACTION, dl.action);
        ServerSyncUtils.putIntValue(values, CloudShelfColumns.STATUS, dl.status);
        ServerSyncUtils.putIntValue(values, CloudShelfColumns.DOWNLOAD_FLAG, dl.downloadFlag);
        return insertOrUpdateCloudShelf(dl.contentsId, dl.linkedFontId, values);
    }
}
