package jp.co.welrirel.bsfw.serversync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.SeriesTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentDownloader {
    private static final String LOG_TAG = "SCDownload_impl";
    private static final String DELIMITER = ",";
    private static final int BYTE_BITS = 8;
    private static final int BUFFER_LIMIT = 65000;
    private static final int STEP_INIT = 1;
    private static final int STEP_CONNECT = 2;
    private static final int STEP_RECEIVE = 3;
    private static final int STEP_WRITE = 4;
    private static final int STEP_REGISTER = 7;
    private static final int STEP_FINISH = 8;
    public static final int KIND_DEFAULT = 1;
    private static final String DEFAULT_PATH;
    private static final String TEMP_PATH;
    private Context context;
    private ContentResolver resolver;
    private LoginHandler fileStore;
    private ServerConfig authManager;
    private HttpClient httpClient;
    private SCStatusMonitor statusMonitor;
    private ProgressListener2 progressListener;
    private MessageDigest messageDigest;
    
    private ContentRecord bookBuilder = new ContentRecord();
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public enum DownloadState {
		DOWNLOADING,
		DOWNLOADED,
		APPENDING,
		APPENDED,
	}

    /**
     * Collects one content's parsed fields and provider values, and writes them into the provider
     * tables. The instance is reused through the outer bookBuilder field.
     */
    private class ContentRecord {
        private int kind = -1;

        private DownloadRequest contentSource;

        private ContentValues contentValues;         // ContentsTable

        private ContentValues authorValues;

        private List<ContentValues> altValuesList;

        private ContentValues altValues;

        private List<ContentValues> authorList;
         
        private ContentValues lastValues;            // SeriesTable
        
        public String bookId;
        public String authorName;
        public String castList;
        public String pages;
        public String quota;
        public String contentsKana;
        public String bookName2;
        public String authorKana2;
        public String nodeName;
        public String orderKey;
        public String authorRole;
        public String priority;
        public String ageRating;
        public String region;
        public List<HashMap<String, String>> bookInfoRows = new ArrayList<HashMap<String, String>>();
        public String subscriptKey;
        public String formatName;
        public int authorCount;


        private ServerResult updateDbForMstContents() {
            Uri appContentsUri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "contents");
            Uri mwUri = ContentProviderUtils.MW_URI;
            Uri uri = Uri.withAppendedPath(mwUri, "contents");

            String[] columns = new String[] {
                    ContentsColumns.CONTENTS_ID,
                    ContentsColumns.VIRUS_CHECK,
                    ContentsColumns.COVER_FLG,
            };

            String path;
            if (!UrlNormalizer.isEmpty(castList)) {
                path = ContentsColumns.CONTENTS_ID + "='" + UrlNormalizer.escapeQuotes(castList) + "'";
            } else {
                ErrorLogger.logError(LOG_TAG, "KJFContentsTable.CONTENTS_ID : invalid data");
                return new ServerResult(250, 50011);
            }

            Cursor cur;
            try {
                cur = resolver.query(uri, columns, path, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                return new ServerResult(270, 70037);
            }
            if (cur == null) {
                ErrorLogger.logError(LOG_TAG, "cur == null");
                return new ServerResult(220, 20009);
            }

            int count = 0;
            String virusCheck = null;
            // These defaults are used only when no row exists. In that case they are not written,
            // because the insert branch uses contentValues unchanged.
            int coverFlg = 1;
            count = cur.getCount();
            // moveToFirst is called even on an empty cursor, but the columns are read only when at
            // least one row exists.
            cur.moveToFirst();
            if (count > 0) {
                virusCheck = cur.getString(cur.getColumnIndex(ContentsColumns.VIRUS_CHECK)); 
                coverFlg = cur.getInt(cur.getColumnIndex(ContentsColumns.COVER_FLG));
            }
            cur.close();

            if (count == 0) {
                try {
                    resolver.insert(appContentsUri, contentValues);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                return new ServerResult(0);
            } else if (count > 0) {
                if (count != 1) {
                    ErrorLogger.logVerbose(LOG_TAG, "CONTENTS_ID is not one");
                }

                // The existing virus-check state and cover flag are carried into the new values,
                // so replacing the row does not reset them to the server's data.
                UrlNormalizer.putQuoted(contentValues, ContentsColumns.VIRUS_CHECK, virusCheck);
                UrlNormalizer.putInt(contentValues, ContentsColumns.COVER_FLG, coverFlg);

                // The existing row is removed and a fresh one is inserted rather than updated. If
                // the insert then fails, the old row is already gone.
                deleteContentData(resolver, castList, mwUri, kind);

                try {
                    resolver.insert(appContentsUri, contentValues);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                // Shelf observers are notified only on replacement. A first-time insert returns
                // without a notification.
                resolver.notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
                return new ServerResult(0);
            } else {
                ErrorLogger.logVerbose(LOG_TAG, "count < 0");
            }
            // Reached only if getCount is negative.
            return new ServerResult(120, 20009);
        }

        private ServerResult updateDbForMstSeries() {
            if (lastValues == null) {
                return new ServerResult(0);
            }

            Uri sUri = null;
            Cursor curS = null;

            String s_id = lastValues.getAsString(SeriesTable.SERIES_ID);
            String s = lastValues.getAsString(SeriesTable.SERIES_NAME);
            String s_kana = lastValues.getAsString(SeriesTable.SERIES_KANA);
            
            // Missing series fields skip the series step with success rather than failing the
            // whole registration.
            if (s_id == null || s == null || s_kana == null) {
                ErrorLogger.logError(LOG_TAG, "s_id == null || s == null || s_kana == null");
                return new ServerResult(0);
            }

            // check SERIES_ID state.
            sUri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "series");
            String[] sColumns = new String[] {
                    SeriesTable.SERIES_ID
            };
            String sPath = "";

            // The lookup key is taken from pages, not from the SERIES_ID inside lastValues. The
            // two must name the same series, or the update targets another row.
            if (!UrlNormalizer.isEmpty(pages)) {
                String sId = UrlNormalizer.escapeQuotes(pages);
                sPath = SeriesTable.SERIES_ID + "='" + sId + "'";
            } else {
                ErrorLogger.logError(LOG_TAG, "KJFSeriesTable.SERIES_ID : invalid data");
                return new ServerResult(250, 50011);
            }

            try {
                curS = resolver.query(sUri, sColumns, sPath, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ServerResult(270, 70037);
            }
            if (curS == null) {
                ErrorLogger.logError(LOG_TAG, "cur == null.");
                return new ServerResult(220, 20009);
            }
            int sCount = curS.getCount();

            curS.close();
            if (sCount == 0) {
                try {
                    resolver.insert(sUri, lastValues);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            } else if (sCount == 1) {
                sPath = SeriesTable.SERIES_ID + "='" + UrlNormalizer.escapeQuotes(pages) + "'";
                try {
                    resolver.update(sUri, lastValues, sPath, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            } else {
                ErrorLogger.logVerbose(LOG_TAG, "SERIES_ID is not one.");
                sPath = SeriesTable.SERIES_ID + "='" + UrlNormalizer.escapeQuotes(pages) + "'";
                try {
                    resolver.update(sUri, lastValues, sPath, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            }
            return new ServerResult(0);
        }

        private ServerResult updateDbForMstSubscript() {
            String b_id = contentSource.bookId;
            String c_id = contentSource.contentsId;
            String f_code = formatName;

            // The book id and contents id come from the request, and the format name comes from
            // the parsed record. All three are required, even though the format name is not
            // written below.
            if (UrlNormalizer.isEmpty(b_id) || UrlNormalizer.isEmpty(c_id) || UrlNormalizer.isEmpty(f_code)) {
                ErrorLogger.logError(LOG_TAG, "updateDbForMstSubscript : MUST data == null");
                return new ServerResult(250, 50011);
            }

            Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "subscript");
            String[] columns = new String[] {
                    SubscriptTable.PARENT_ID,
                    SubscriptTable.PURCHASE_DATE
            };
            String path = SubscriptTable.PARENT_ID + "='" + UrlNormalizer.escapeQuotes(b_id) + "'";

            Cursor cur;
            try {
                cur = resolver.query(uri, columns, path, null, null);
            } catch (SQLiteFullException e) {
                ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                return new ServerResult(120, 20002);
            } catch (Exception e) {
                ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                return new ServerResult(270, 70037);
            }
            if (cur == null) {
                ErrorLogger.logError(LOG_TAG, "curSub == null.");
                return new ServerResult(220, 20009);
            }
            int count = cur.getCount();

            // A book with no subscription row yet gets one, stamped with the current time as its
            // purchase date.
            if (count == 0) {
                cur.close();

                ContentValues insertSubCv = new ContentValues();
                UrlNormalizer.putQuoted(insertSubCv, SubscriptTable.PARENT_ID, b_id);
                UrlNormalizer.putQuoted(insertSubCv, SubscriptTable.CONTENTS_ID, c_id);
                String purchase_date = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date());
                UrlNormalizer.putQuoted(insertSubCv, SubscriptTable.PURCHASE_DATE, purchase_date);

                try {
                    resolver.insert(uri, insertSubCv);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
            } else if (count > 0) {
                if (count != 1) {
                    ErrorLogger.logVerbose(LOG_TAG, "PARENT_ID is not one.");
                }

                /* searching sort_id from contents.(For getting contents_id) */
                Uri uriCon = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents");
                Cursor curCon;
                int countCon = 0;

                String[] columnsCon = new String[] {
                        ContentsColumns.CONTENTS_ID
                };
                String pathCon = ContentsColumns.PARENT_ID + "='"
                        + UrlNormalizer.escapeQuotes(b_id) + "'";
                // This is passed as the sort-order argument, so the provider receives the "ORDER
                // BY" text as part of the order clause.
                String sortCon = "ORDER BY " + ContentsColumns.SORT_ID + " DESC";
                try {
                    curCon = resolver.query(uriCon, columnsCon, pathCon, null, sortCon);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }
                if (curCon == null) {
                    ErrorLogger.logError(LOG_TAG, "curCon == null.");
                    return new ServerResult(220, 20009);
                }
                countCon = curCon.getCount();

                // A book with no contents rows fails the step, even though its subscription row
                // exists.
                if (countCon > 0) {
                    curCon.moveToFirst();
                    c_id = curCon.getString(curCon.getColumnIndex(ContentsColumns.CONTENTS_ID));
                    
                } else {
                    ErrorLogger.logVerbose(LOG_TAG, "curCon.getCount(): count < 1");
                    curCon.close();
                    return new ServerResult(270, 70037);
                }
                curCon.close();
                
                /* update Subscript table */
                cur.moveToFirst();

                String purchase_date  = cur.getString(cur.getColumnIndex(SubscriptTable.PURCHASE_DATE));
                cur.close();

                String updatePath = SubscriptTable.PARENT_ID + "='" + UrlNormalizer.escapeQuotes(b_id) + "'";
                ContentValues updateSubCv = new ContentValues();
                // An existing purchase date is kept. The date is set to now only when it is
                // missing.
                if(purchase_date == null) {
                    ErrorLogger.logError(LOG_TAG, "purchaseDate == null");
                    String purchase_date2 = ServerConfig.SLASH_DATE_TIME_FORMAT.format(new Date());
                    UrlNormalizer.putQuoted(updateSubCv, SubscriptTable.PURCHASE_DATE, purchase_date2);
                }
                UrlNormalizer.putQuoted(updateSubCv, SubscriptTable.CONTENTS_ID, c_id);
                try {
                    resolver.update(uri, updateSubCv, updatePath, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e.getMessage());
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e.getMessage());
                    return new ServerResult(270, 70037);
                }

            } else {
                cur.close();
                
                ErrorLogger.logVerbose(LOG_TAG, "count < 0");
                return new ServerResult(270, 70037);
            }
            return new ServerResult(0);
        }

        private ServerResult updateDbForTblContentsAuthor() {
            // A null author list means there is nothing to link, and counts as success.
            if (authorList == null) {
                ErrorLogger.logInfo(LOG_TAG, "cv_contentsAuthorList == null");
                return new ServerResult(0);
            }

            Uri uri = Uri.withAppendedPath(ContentProviderUtils.MW_URI, "contents_author");
            String[] columns = new String[] {
                    ContentsAuthorTable.AUTHOR_ID,
                    ContentsAuthorTable.CONTENTS_ID,
                    ContentsAuthorTable.AUTHOR_ROLE };
            String path = "";

            Cursor cur;
            // Each author link is inserted only if no row already has the same author, contents
            // and role. Existing links are left as they are, and no link is ever deleted here.
            for (int ii = 0 ; ii < authorList.size() ; ii++) {
                ContentValues cvTemp = authorList.get(ii);
                String c_id = cvTemp.getAsString(ContentsAuthorTable.CONTENTS_ID);
                String a_id = cvTemp.getAsString(ContentsAuthorTable.AUTHOR_ID);
                String a_role = cvTemp.getAsString(ContentsAuthorTable.AUTHOR_ROLE);

                // A missing field stops the loop with success. Links after this entry are then
                // skipped.
                if (c_id == null || a_id == null || a_role == null) {
                    ErrorLogger.logError(LOG_TAG, "c_id == null || a_id == null || a_role == null");
                    return new ServerResult(0);
                }

                // Stored author values carry one wrapping quote at each end, so the first and last
                // characters are stripped before they are escaped again for the selection. A value
                // shorter than two characters throws here.
                a_id = a_id.substring(1, a_id.length() - 1);
                c_id = c_id.substring(1, c_id.length() - 1);
                a_role = a_role.substring(1, a_role.length() - 1);

                if (UrlNormalizer.isEmpty(a_id) || UrlNormalizer.isEmpty(c_id) || UrlNormalizer.isEmpty(a_role)) {
                    ErrorLogger.logError(LOG_TAG, "KJFContentsAuthorTable: invalid data");
                    return new ServerResult(250, 50011);
                }

                path = ContentsAuthorTable.AUTHOR_ID + "='" + UrlNormalizer.escapeQuotes(a_id) + "' AND "
                        + ContentsAuthorTable.CONTENTS_ID + "='" + UrlNormalizer.escapeQuotes(c_id) + "' AND "
                        + ContentsAuthorTable.AUTHOR_ROLE + "='" + UrlNormalizer.escapeQuotes(a_role) + "'";

                int count = 0;
                try {
                    cur = resolver.query(uri, columns, path, null, null);
                } catch (SQLiteFullException e) {
                    ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                    return new ServerResult(120, 20002);
                } catch (Exception e) {
                    ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                    return new ServerResult(270, 70037);
                }
                if (cur == null) {
                    ErrorLogger.logError(LOG_TAG, "cur == null.");
                    return new ServerResult(220, 20009);
                }
                count = cur.getCount();

                cur.close();
                if (count == 0) {
                    try {
                        resolver.insert(uri, cvTemp);
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logError(LOG_TAG, "SQLiteFullException = " + e);
                        return new ServerResult(120, 20002);
                    } catch (Exception e) {
                        ErrorLogger.logDebug(LOG_TAG, "Exception = " + e);
                        return new ServerResult(270, 70037);
                    }
                } else if (count == 1) {
                    // Nothing to do
                } else {
                    ErrorLogger.logVerbose(LOG_TAG, "ContentsAuthor is not one.");
                }
            }
            return new ServerResult(0);
        }

        /**
         * Returns false on the first required column that is null or empty, or when an author list
         * column's entry count does not match authorCount.
         */
        public boolean b() {
            List<String> col2Check = buildColumnList();
            boolean ret = true;
            for (int i = 0; i < col2Check.size(); i++) {
                String val = contentValues.getAsString(col2Check.get(i));

                // /////////////////////////////////////////////////
                // Check the number of the author
                // /////////////////////////////////////////////////
                if (ContentsColumns.AUTHOR_ID_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_NAME_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_KANA_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_ROLE_LIST.equals(col2Check.get(i))
                        || ContentsColumns.AUTHOR_ORDER_LIST.equals(col2Check.get(i))) {
                    // Each author list column is a comma-joined list with one entry per author, so
                    // the delimiter count plus one must equal authorCount. For example,
                    // "'a','b','c'" has two commas, which means three authors. A null value is
                    // passed to countOccurrences before the null check below runs.
                    if (authorCount != countOccurrences(val, ",") + 1) {
                        ErrorLogger.logError(LOG_TAG, "author count");
                        ret = false;
                        break;
                    }
                }
                // A column that holds just two quote characters counts as empty, because values
                // are stored already quoted.
                if ((val == null) || ("''".equals(val))) {
                    ErrorLogger.logError(LOG_TAG, "cv_bookinfo[" + col2Check.get(i) + "] == ( null or '').");
                    ret = false;
                    break;
                }
            }
            return ret;
        }

        public ServerResult h() {
            
            ServerResult ret = null;
            ServerResult ret2 = null;
            ServerResult ret3 = null;
            ServerResult ret4 = null;
            
            // All four builders run before any status is checked, so a later builder still runs
            // after an earlier one fails. Only the first non-zero status is returned.
            ret =  buildContentValues();
            ret2 = buildContentValuesList();
            ret3 = buildRoleValues();
            ret4 = buildLinkValues();
            if (ret.status != 0) {
                return ret;
            }
            if (ret2.status != 0) {
                return ret2;
            }
            if (ret3.status != 0) {
                return ret3;
            }
            if (ret4.status != 0) {
                return ret4;
            }
            // The column check runs last because it reads contentValues, which the builders above
            // fill.
            if (false == b()) {
                ErrorLogger.logError(LOG_TAG, "false == checkNull()");
                return new ServerResult(250, 50011);
            }

            return new ServerResult(0);
        }

        /**
         * Must be called before m(), since kind selects the steps that run and contentSource
         * supplies the ids for the subscription step.
         */
        public void k(int kind, DownloadRequest contentsRegistInfo) {
            this.kind = kind;
            this.contentSource = contentsRegistInfo;
        }

        /**
         * Writes run in a fixed order: contents, authors, author links, series, then subscriptions
         * for kinds 4 to 6. The first failure stops the sequence, and writes already made are not
         * undone.
         */
        public ServerResult m() {
            ServerResult ret = updateDbForMstContents();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstContents");
                return ret;
            }
            
            
            ret = syncAuthors();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstAuthor");
                return ret;
            }

            ret = updateDbForTblContentsAuthor();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForTblContentsAuthor");
                return ret;
            }

            ret = updateDbForMstSeries();
            if (ret.status != 0) {
                ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstSeries");
                return ret;
            }

            // Kinds 1 to 3 and 7 to 9 stop after the series step. Any other kind, including the
            // initial -1, is rejected, but only after the earlier tables have been written.
            switch (this.kind) {
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                case 9: {
                    return new ServerResult(0);
                }
                case 4:
                case 5:
                case 6: {
                    ret = updateDbForMstSubscript();
                    if (ret.status != 0) {
                        ErrorLogger.logError(LOG_TAG, "Fail: updateDbForMstSubscript");
                        return ret;
                    }
                    return new ServerResult(0);
                }
                default: {
                    ErrorLogger.logVerbose(LOG_TAG, "Error: doNullCheck: not support KIND");
                    return new ServerResult(270, 70008);
                }
            }
        }
    }
}
