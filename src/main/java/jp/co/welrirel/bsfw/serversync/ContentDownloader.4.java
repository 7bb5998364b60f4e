package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Xml;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.Logger;

public class ContentDownloader {

    public static final int PROGRESS_STEP_DOWNLOAD = 3;
    public static final int PROGRESS_STEP_VERIFY = 4;
    public static final int PROGRESS_STEP_EXTRACT = 5;
    public static final int PROGRESS_STEP_COMPLETE = 8;
    public static final int PROGRESS_STEP_BOOK_INFO = 9;
    private static final String JOIN_CONTENTS_TAG = "contents,contentstag,tag";
    private static final String JOIN_CONTENTS_AUTHOR = "contents,contents_author,author";
    private static final String SEPARATOR = ",";
    private static final int UPDATE_KIND_COUNT = 8;
    private static final int MAX_QUERY_LENGTH = 65000;
    private static final int UPDATE_KIND_CONTENT = 1;
    private static final int UPDATE_KIND_AUTHOR = 2;
    private static final int UPDATE_KIND_TAG = 3;
    private static final int UPDATE_KIND_BRAND = 4;
    private static final int UPDATE_KIND_GENRE = 5;
    private static final int UPDATE_KIND_SERIES = 6;
    private static final int UPDATE_KIND_PUBLISHER = 7;
    public static final int PROGRESS_STEP_NONE = 0;
    public static final int PROGRESS_STEP_START = 1;
    public static final int PROGRESS_STEP_LOGIN = 2;

    /**
     * Fetches the book-info XML for one content and writes it to the database. Any non-zero
     * progress in the returned state is an error, and the first failing step's state is returned
     * unchanged. A 401 answer gets exactly one retry after a fresh login, and only for a URL the
     * auth manager allows; any other status than 200 ends the call with the fetch result.
     */
    public ProgressState downloadBookInfo(DownloadRequest request) {
        ErrorLogger.logInfo(TAG, "downloadBookInfo");

        // A negative id or kind, or a missing URL or checksum, is rejected before any storage or
        // network work.
        if (null == request || request.contentId < 0 || request.kind < 0 ||
                null == request.url || null == request.checksum) {
            return new ProgressState(270, 70032);
        }
        // The progress listener is told about step PROGRESS_STEP_BOOK_INFO at 50 only after a
        // storage check passes, so requests without that check report nothing here.
        if (request.requiresStorageCheck()) {
            ProgressState ret = request.checkStorage(context);
            if (ret.progress != 0) {
                return ret;
            }
            if (progressListener != null) {
                progressListener.onProgress(request.contentId, PROGRESS_STEP_BOOK_INFO, 50);
            }
        }
        String url = request.url;
        // Only http and https URLs are fetched; any other scheme gets 250/50011 without touching
        // the network.
        if ((!URLUtil.isHttpUrl(url)) && (!URLUtil.isHttpsUrl(url))) {
            return new ProgressState(250, 50011);
        }
        // The fetch result is kept in ret so that a failed status can return what the fetch itself
        // reported.
        ProgressState ret = httpClient.fetchUrl(url);
        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // The body must be read into the buffer before importContent, which works from that
            // buffered data.
            ret = readResponseBody();
            if (ret.progress != 0) {
                return ret;
            }
            ret = importContent(getKindFromRequest(request), request);
            if (ret.progress != 0) {
                String errMsg = "doParseAndWriteDB Error: resParse: result=" + ret.progress
                        + " detail=" + ret.detail;
                ErrorLogger.logError(TAG, errMsg);
                return ret;
            }
        } else if (httpClient.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 means the session is rejected. A re-login is tried only for URLs the auth
            // manager accepts, so credentials are never replayed against other hosts.
            Logger.appendToLogFile("SCDownload_impl.java:downloadBookInfo:server error");
            ErrorLogger.logInfo(TAG, "response 401");
            // ダウンロードURLがサーバー管理ドメインかどうか確認する
            if (authManager.isUrlAllowed(url)) {
                // ログインし直す
                ProgressState loginRet = fileStore.login();
                if (loginRet.progress == 0) {
                    // ログインができたのでURLへリクエストする
                    ret = httpClient.fetchUrl(url);
                    if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ret = readResponseBody();
                        if (ret.progress != 0) {
                            return ret;
                        }
                        ret = importContent(getKindFromRequest(request), request);
                        if (ret.progress != 0) {
                            String errMsg = "doParseAndWriteDB Error: resParse: result="
                                    + ret.progress + " detail=" + ret.detail;
                            ErrorLogger.logError(TAG, errMsg);
                            return ret;
                        }
                    } else {
                        // This message prints the ProgressState object, not the HTTP status code.
                        ErrorLogger.logError(TAG, "server response Code= " + ret);
                        return ret;
                    }
                } else {
                    ErrorLogger.logError(TAG, "Login Error.");
                    return loginRet;
                }
            } else {
                ErrorLogger.logError(TAG, "server response Code= " + httpClient.getResponseCode());
                return ret;
            }
        } else {
            ErrorLogger.logError(TAG, "server response Code= " + httpClient.getResponseCode());
            return ret;
        }
        // Reached only after a 200 answer whose body was read and imported, so ret holds the
        // import result here.
        return ret;
    }

    private static final String TAG_SELECTION;
    private static final String TAG_SORT_ORDER;
    private static final String[] TAG_PROJECTION;
    private static final String AUTHOR_SELECTION;
    private static final String AUTHOR_SORT_ORDER;
    private static final String TABLE_CONTENTS = "contents";
    private static final String[] AUTHOR_PROJECTION;
    private static final String CONTENTS_SELECTION;
    private static final String CONTENTS_SORT_ORDER;

    private static final String[] CONTENTS_PROJECTION;

    private static final String[] CONTENTS_ID_PROJECTION;

    /**
     * Holds the last response body. parseBookInfo reads it as a whole string, so it must be filled
     * before parsing.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Rebuilt at the start of each parse so values from an earlier book never carry over into the
     * next.
     */
    private ContentRecord bookBuilder = new ContentRecord();

    private static final String TAG = "SCDownload_impl";
    private MessageDigest digest;

    private ProgressListener progressListener;

    private AuthManager authManager;
    private Context context;
    private ServerConnection httpClient;
    private FileStore fileStore;
    private ContentResolver resolver;
    private SCStatusMonitor statusMonitor;

    /**
     * Reads the bookInfo element of the downloaded XML into a fresh ContentRecord.
     * Repeated values (authors, brands, genres, client kinds) are joined with SEPARATOR.
     */
    private ProgressState parseBookInfo(String contentId) {
        // A null buffer gets 270/70027 rather than a parser error.
        if (buffer == null) {
            ErrorLogger.logError(TAG, "bookinfoStream = " + buffer);
            return new ProgressState(270, 70027);
        }

        // The whole body is turned into one string, so the full response is held in memory twice
        // while parsing.
        String result = buffer.toString();

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new StringReader(result));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return new ProgressState(250, 50017);
        }

        int eventType;
        try {
            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return new ProgressState(250, 50017);
        }

        // A new record for every call. Lists such as authorList and clientKindList start empty
        // here, not from an earlier parse.
        bookBuilder = new ContentRecord();

        // Only a bookInfo start tag is handled; other top-level events are stepped over. Each
        // nested loop below reads until the end tag with its own name, so the outer loop resumes
        // after that element.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("bookInfo")) {
                            ErrorLogger.logInfo(TAG, "START BookInfo---------------------");
                            // Tags not listed below are stepped over one event at a time until the
                            // closing bookInfo tag.
                            while (true) {
                                int type = parser.next();
                                if (type == XmlPullParser.END_TAG) {
                                    if (parser.getName().equals("bookInfo")) {
                                        ErrorLogger.logInfo(TAG, "END BookInfo---------------------");
                                        break;
                                    }
                                } else if (type == XmlPullParser.START_TAG) {
                                    String tagName = parser.getName();

                                    if (tagName.equals("contentID")) {
                                        // nextText moves the parser to the closing tag of this
                                        // element, so the loop's next call to next() continues
                                        // with the following sibling.
                                        String checkID = nonEmptyOrNull(parser.nextText());
                                        // checkID may be null for an empty element. Calling equals
                                        // on the requested id keeps that from throwing, and an
                                        // empty id counts as a mismatch.
                                        if (true == contentId.equals(checkID)) {
                                            bookBuilder.contentId = checkID;
                                            ErrorLogger.logInfo(TAG, "contentID = "
                                                    + bookBuilder.contentId);
                                        } else {
                                            ErrorLogger.logError(TAG, "Error: different contentID");
                                            // The record has no contentId set at this point, and
                                            // the caller is expected to discard it on this error.
                                            return new ProgressState(250, 50005);
                                        }
                                    } else if (tagName.equals("bookCode")) {
                                        bookBuilder.bookCode = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("title")) {
                                        bookBuilder.title = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("titleKana")) {
                                        bookBuilder.titleKana = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("subtitle")) {
                                        bookBuilder.subtitle = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("subtitleKana")) {
                                        bookBuilder.subtitleKana = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("shortDesc")) {
                                        bookBuilder.shortDesc = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("longDesc")) {
                                        bookBuilder.longDesc = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("keyword")) {
                                        bookBuilder.keyword = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("target")) {
                                        bookBuilder.target = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("restricted")) {
                                        bookBuilder.restricted = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("authors")) {
                                        // The count is reset for each authors element, so a second
                                        // authors block replaces the count but still appends to
                                        // the joined strings and authorList.
                                        bookBuilder.authorCount = 0;
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("authors")) {
                                                    break;
                                                }
                                            } else if (type2 == XmlPullParser.START_TAG) {
                                                if (parser.getName().equals("author")) {
                                                    bookBuilder.authorCount++;
                                                    // Every key starts as null so each author map has
                                                    // all five keys even when the XML leaves some out.
                                                    HashMap<String, String> authorItem = new HashMap<String, String>() {
                                                        {
                                                            put("id", null);
                                                            put("name", null);
                                                            put("nameKana", null);
                                                            put("role", null);
                                                            put("gender", null);
                                                        }
                                                    };
                                                    while (true) {
                                                        type2 = parser.next();
                                                        if (type2 == XmlPullParser.END_TAG) {
                                                            if (parser.getName().equals("author")) {
                                    // The map is added only when the author element closes, after
                                    // all its children are filled in.
                                    bookBuilder.authorList.add (authorItem);
                                        break;
                                            }
                                            } else if (type2 == XmlPullParser.START_TAG) {
                                                    String name4 = parser.getName();
                                                    if (name4.equals("id")) {
                                                        String value4 = nonEmptyOrNull(parser.nextText());
                                                        // Empty values are skipped. The joined id, name,
                                                        // kana, role and gender strings can then have
                                                        // different numbers of entries, so position in one
                                                        // does not match position in another. The per-author
                                                        // maps keep the pairing.
                                                        if (value4 == null) {
                                                            // continue goes back to parser.next() in the
                                                            // innermost author loop, so the skip does not leave
                                                            // the author element.
                                                            continue;
                                                        }
                                                        authorItem.put("id", value4);
                                                        if (bookBuilder.authorIds == null) {
                                    bookBuilder.authorIds = value4;
                                        } else {
                                    // Entries are joined with SEPARATOR in XML order, for example
                                    // ids 12 and 34 become "12,34". A value holding a comma cannot
                                    // be told apart from two entries.
                                    bookBuilder.authorIds += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("name")) {
                                    String value4 = nonEmptyOrNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("name", value4);
                                        if (bookBuilder.authorNames == null) {
                                    bookBuilder.authorNames = value4;
                                        } else {
                                    bookBuilder.authorNames += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("nameKana")) {
                                    String value4 = nonEmptyOrNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("nameKana", value4);
                                        if (bookBuilder.authorNameKanas == null) {
                                    bookBuilder.authorNameKanas = value4;
                                        } else {
                                    bookBuilder.authorNameKanas += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("role")) {
                                    String value4 = nonEmptyOrNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("role", value4);
                                        if (bookBuilder.authorRoles == null) {
                                    bookBuilder.authorRoles = value4;
                                        } else {
                                    bookBuilder.authorRoles += SEPARATOR + value4;
                                        }
                                    } else if (name4.equals("gender")) {
                                    String value4 = nonEmptyOrNull(parser.nextText());
                                        if (value4 == null) {
                                            continue;
                                        }
                                        authorItem.put("gender", value4);
                                        if (bookBuilder.authorGenders == null) {
                                    bookBuilder.authorGenders = value4;
                                        } else {
                                    bookBuilder.authorGenders += SEPARATOR + value4;
                                        }
                                    }
                                                    }
                                                }
                                            }
                                        }
                                        }
                                    } else if (tagName.equals("brands")) {
                                        // Unlike authors, brand, genre and clientKind values are
                                        // appended even when empty. String concatenation then adds
                                        // the text null, for example "12,null".
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    // Brand, genre and series loops take no account of
                                                    // which child element holds an id or name tag. Any
                                                    // such tag before the closing tag is taken.
                                                    String value4 = nonEmptyOrNull(parser.nextText());
                                                    if (bookBuilder.brandIds == null) {
                                            bookBuilder.brandIds = value4;
                                                } else {
                                            bookBuilder.brandIds += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("name")) {
                                                String value4 = nonEmptyOrNull(parser.nextText());
                                                    if (bookBuilder.brandNames == null) {
                                            bookBuilder.brandNames = value4;
                                                } else {
                                            bookBuilder.brandNames += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("nameKana")) {
                                            String value4 = nonEmptyOrNull(parser.nextText());
                                                if (bookBuilder.brandNameKanas == null) {
                                            bookBuilder.brandNameKanas = value4;
                                                } else {
                                            bookBuilder.brandNameKanas += SEPARATOR + value4;
                                                }
                                            }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("brands")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("genres")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    String value4 = nonEmptyOrNull(parser.nextText());
                                                    if (bookBuilder.genreIds == null) {
                                            bookBuilder.genreIds = value4;
                                                } else {
                                            bookBuilder.genreIds += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("name")) {
                                                String value4 = nonEmptyOrNull(parser.nextText());
                                                    if (bookBuilder.genreNames == null) {
                                            bookBuilder.genreNames = value4;
                                                } else {
                                            bookBuilder.genreNames += SEPARATOR + value4;
                                                }
                                            } else if (name4.equals("nameKana")) {
                                            String value4 = nonEmptyOrNull(parser.nextText());
                                                if (bookBuilder.genreNameKanas == null) {
                                            bookBuilder.genreNameKanas = value4;
                                                } else {
                                            bookBuilder.genreNameKanas += SEPARATOR + value4;
                                                }
                                            }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("genres")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("series")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    // Series and publisher keep one value per field. A
                                                    // repeated child overwrites the earlier one instead
                                                    // of being joined.
                                                    bookBuilder.seriesId = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("name")) {
                                                    bookBuilder.seriesName = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("nameKana")) {
                                                    bookBuilder.seriesNameKana = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("volume")) {
                                            String value4 = nonEmptyOrNull(parser.nextText());
                                                    // An empty volume leaves seriesVolume at its
                                                    // existing value.
                                                    if (value4 != null) {
                                                        try {
                                            bookBuilder.seriesVolume = Integer.parseInt (value4);
                                        } catch (NumberFormatException e) {
                                                            ErrorLogger.logInfo(TAG, "invalid volume: " + value4);
                                                        }
                                                    }
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("series")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("publisher")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.publisherId = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("name")) {
                                                    bookBuilder.publisherName = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("nameKana")) {
                                                    bookBuilder.publisherNameKana = nonEmptyOrNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("publisher")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("category")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.categoryId = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("name")) {
                                                    bookBuilder.categoryName = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("nameKana")) {
                                                    bookBuilder.categoryNameKana = nonEmptyOrNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("category")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("detailUrl")) {
                                        bookBuilder.detailUrl = nonEmptyOrNull(parser.nextText());
                                        // An invalid detail, sample or thumbnail URL is only
                                        // logged. The value is still stored in the record.
                                        if (UrlNormalizer.isValidUrl(bookBuilder.detailUrl) == false) {
                                            ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(bookinfoFields.detailUrl)");
                                        }
                                    } else if (tagName.equals("sampleFileUrl")) {
                                        bookBuilder.sampleUrl = nonEmptyOrNull(parser.nextText());
                                        if (UrlNormalizer.isValidUrl(bookBuilder.sampleUrl) == false) {
                                            ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(bookinfoFields.sampleUrl)");
                                        }
                                    } else if (tagName.equals("thumbnailUrl")) {
                                        bookBuilder.thumbnailUrl = nonEmptyOrNull(parser.nextText());
                                        if (UrlNormalizer.isValidUrl(bookBuilder.thumbnailUrl) == false) {
                                            ErrorLogger.logError(TAG, "false == SCUtil.isValidUrl(bookinfoFields.thumbnailUrl)");
                                        }
                                    } else if (tagName.equals("onSaleDate")) {
                                        bookBuilder.onSaleDate = nonEmptyOrNull(parser.nextText());
                                    } else if (tagName.equals("magazineInfo")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String tagName2 = parser.getName();
                                                if (tagName2.equals("productId")) {
                                                    bookBuilder.magazineProductId = nonEmptyOrNull(parser.nextText());
                                                } else if (tagName2.equals("scheduleId")) {
                                                    bookBuilder.magazineScheduleId = nonEmptyOrNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("magazineInfo")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("label")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("new")) {
                                                    bookBuilder.labelNew = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("recommend")) {
                                                    bookBuilder.labelRecommend = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("limitedTime")) {
                                                    bookBuilder.labelLimitedTime = nonEmptyOrNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("label")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("product")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.productId = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("startDate")) {
                                                    // Date fields go through changeTimeDisplay instead
                                                    // of nonEmptyOrNull, so their empty-value handling
                                                    // is whatever that method does.
                                                    bookBuilder.productStartDate = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("endDate")) {
                                                    bookBuilder.productEndDate = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("price")) {
                                                    bookBuilder.price = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("salesPrice")) {
                                                    bookBuilder.salesPrice = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("pop")) {
                                                    bookBuilder.pop = nonEmptyOrNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("product")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("content")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("id")) {
                                                    bookBuilder.contentItemId = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("mimeType")) {
                                                    bookBuilder.mimeType = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("revision")) {
                                                    bookBuilder.contentRevision = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("notAfter")) {
                                                    bookBuilder.notAfter = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("clientKinds")) {
                                                    while (true) {
                                                        int type4 = parser.next();
                                                        if (type4 == XmlPullParser.START_TAG) {
                                                            if (parser.getName().equals("clientKind")) {
                                                                String value5 = nonEmptyOrNull(parser.nextText());
                                                                // clientKindList gets one entry per clientKind
                                                                // element, empty ones included, so its size matches
                                                                // the number of elements in the XML.
                                                                bookBuilder.clientKindList.add(value5);
                                                                if (bookBuilder.clientKinds == null) {
                                                    bookBuilder.clientKinds = value5;
                                                                } else {
                                                    bookBuilder.clientKinds += SEPARATOR + value5;
                                                                }
                                                            }
                                                        } else if (type4 == XmlPullParser.END_TAG) {
                                                            if (parser.getName().equals("clientKinds")) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("content")) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (tagName.equals("userData")) {
                                        while (true) {
                                            int type2 = parser.next();
                                            if (type2 == XmlPullParser.START_TAG) {
                                                String name4 = parser.getName();
                                                if (name4.equals("status")) {
                                                    bookBuilder.userStatus = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("updated")) {
                                                    bookBuilder.userUpdated = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("openCount")) {
                                                    bookBuilder.openCount = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("purchased")) {
                                                    bookBuilder.purchased = changeTimeDisplay(parser.nextText());
                                                } else if (name4.equals("extra")) {
                                                    bookBuilder.userExtra = nonEmptyOrNull(parser.nextText());
                                                } else if (name4.equals("revision")) {
                                                    bookBuilder.userRevision = nonEmptyOrNull(parser.nextText());
                                                }
                                            } else if (type2 == XmlPullParser.END_TAG) {
                                                if (parser.getName().equals("userData")) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Ends the START_TAG case, so only bookInfo start tags get the nested
                        // handling.
                        break;
                }
                // Each nested loop stops on an end tag, so this call moves past that tag to the
                // next top-level event.
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                String errMsg = "XmlPullParserException : " + e.getMessage();
                ErrorLogger.logError(TAG, errMsg);
                return new ProgressState(250, 50017);
            } catch (IOException e) {
                String errMsg = "IOException : " + e.getMessage();
                ErrorLogger.logVerbose(TAG, errMsg);
                return new ProgressState(270, 70022);
            }
        }
        // Success only means the parse finished. The record can still lack fields the XML did not
        // contain.
        return new ProgressState(0);
    }

    /**
     * Undoes a failed database update by inserting into the provider's rollback URI, then restores
     * the content's files. It always logs an updateDb error first, since it is called only on that
     * path.
     */
    private ProgressState rollbackDb(DownloadRequest request) {
        ErrorLogger.logError(TAG, "Error: updateDb");
        Uri rollbackUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "rollback");
        // The insert carries no values; the rollback URI alone tells the provider what to do.
        ContentValues values = new ContentValues();
        try {
            resolver.insert(rollbackUri, values);
        } catch (SQLiteFullException e) {
            ErrorLogger.logError(TAG, "SQLiteFullException = " + e);
            return new ProgressState(120, 20002);
        } catch (Exception e) {
            // Any other exception from the provider is mapped to 270/70037.
            ErrorLogger.logDebug(TAG, "Exception = " + e);
            return new ProgressState(270, 70037);
        }
        // Files are restored only after the database rollback has been accepted, so files and rows
        // are not put back out of step.
        ProgressState rfer = restoreContentFiles(request.contentId);
        if (rfer.progress != 0) {
            ErrorLogger.logError(TAG, "renameAllFileForError failed.");
        }
        // The result is the file restore result. A successful database rollback with a failed file
        // restore is still returned as a failure.
        return rfer;
    }
}
