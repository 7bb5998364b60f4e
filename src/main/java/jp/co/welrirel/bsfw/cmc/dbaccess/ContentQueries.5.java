package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import java.io.File;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentQueries {
    /** 辞典xmdfのMIMEタイプ */
    static final String MIME_XMDF_DICT = "application/x-sharp-xmdf-dict";
    /** xmdfのMIMEタイプ */
    static final String MIME_XMDF = "application/x-sharp-xmdf";
    /** neo xmdf 辞典のMIMEタイプ */
    static final String MIME_NEO_XMDF_DICT = "application/x-sharp-neo-xmdf-dict";
    private static final String AUTHOR_JOIN_TABLES = "contents,contents_author,author";
    private static final String LOG_TAG;
    /*type=2*/
    private static final int TYPE_TWO = 2;
    /*type=4*/
    private static final int TYPE_FOUR = 4;
    private static final Uri CONTENT_URI;
    private static final Uri contentsUri;
    private static final String CONTENT_AUTHOR_JOIN_WHERE;
    /* IN句で使うコンテンツ種別の一覧 */
    private static final String typeList;
    private static int queryCount;
    private static final String AUTHOR_ID_WHERE;
    private static final String AUTHOR_WHERE;
    private static final String[] AUTHOR_COLUMNS;
    private static final String AUTHOR_SELECTION;
    private static final String AUTHOR_SORT_ORDER;

    /** カーソルとその優先度の組 */
    static class CursorEntry {
        int priority;
        Cursor cursor;

        CursorEntry(int priority, Cursor cursor) {
            this.priority = priority;
            this.cursor = cursor;
        }
    }

    /**
     * キーワードでコンテンツとブックマークを検索する。
     * <p>
     * @param context
     *            コンテキスト
     * @param query
     *            検索キー
     * @param cancelSignal
     *            キャンセル通知
     * @return 検索条件（検索キー）に一致したコンテンツ情報（最大200件）
     * @throws SQLiteFullException
     */
    public static ContentItem[] searchContents(Context context, String query, CancelSignal cancelSignal)
            throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        if (query == null || query.length() == 0 || query.equals("")) {
            return null;
        }

        String sortOrder = "ORDER BY " + ContentsColumns.TITLE_READING;

        // キーワード検索
        // 空白区切りで複数キーワードに対応する
        String escape = null;
        // Single quotes are doubled because every keyword is pasted straight into a quoted SQL
        // literal. Without this, an apostrophe in the search text would end the literal and break
        // the statement.
        query = query.replaceAll("'", "''");

        // LIKEのワイルドカード文字を含む場合はエスケープ文字を指定する
        if (query.contains("%") || query.contains("_")) {
            // The ESCAPE clause is added only when the query holds '%' or '_', and the escape
            // character is a space. Because words are split on spaces, no keyword can contain a
            // space of its own, so a space placed before a wildcard always marks that wildcard as
            // literal.
            escape = "' '";
        }

        // % や _ の前にエスケープ文字（空白）を付ける
        String[] words = query.split(" ");
        for (int i = 0; i < words.length; i++) {
            // An example of the escaping: the input "50%" becomes "50 %", and with ESCAPE ' ' the
            // LIKE then matches a literal percent sign rather than any run of characters.
            words[i] = words[i].replace("%", " %");
            words[i] = words[i].replace("_", " _");
        }

        // 変換後の文字列が元と異なる場合はそれも検索対象にする
        String[][] keyword = new String[words.length][2];
        // Each keyword has two forms. Slot 0 holds the escaped word and slot 1 holds its katakana
        // form, which is set only when toKatakana changes the word. Otherwise slot 1 stays null,
        // so no duplicate OR term is built for it.
        for (int i = 0; i < words.length; i++) {
            keyword[i][0] = words[i];
            String kanaKeyword = toKatakana(words[i]);
            if (!words[i].equals(kanaKeyword)) {
                keyword[i][1] = kanaKeyword;
            }
        }

        StringBuffer where = new StringBuffer();
        String[] cols = {
                "mst_contents." + ContentsColumns.TITLE,
                "mst_contents." + ContentsColumns.TITLE_READING,
                "mst_contents." + ContentsColumns.AUTHOR,
                "mst_contents." + ContentsColumns.AUTHOR_READING, };
        // Each word adds a parenthesised OR group over the title, reading, author and author
        // reading columns, and the groups are joined with AND. So a row must match every word, but
        // each word may match any column.
        for (int i = 0; i < keyword.length; i++) {
            where.append("(");
            for (int j = 0; j < cols.length; j++) {
                where.append(cols[j]);
                where.append(" LIKE '%");
                where.append(keyword[i][0]);
                where.append("%' ");
                if (escape != null) {
                    where.append("ESCAPE ");
                    where.append(escape);
                }
                where.append(" OR ");
                if (keyword[i][1] != null) {
                    where.append(cols[j]);
                    where.append(" LIKE '%");
                    where.append(keyword[i][1]);
                    where.append("%' ");
                    if (escape != null) {
                        where.append("ESCAPE ");
                        where.append(escape);
                    }
                    where.append(" OR ");
                }
            }

            // "OR"を削除
            where.delete(where.length() - 4, where.length());
            where.append(")");
            where.append(" AND ");
        }

        where.append("mst_contents." + ContentsColumns.CONTENTS_TYPE + " IN ("
                + typeList + ")");
        where.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        // コンテンツ検索
        Cursor[] contentsCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents", ContentItem.PROJECTION_SEARCH, where.toString(), sortOrder + " LIMIT 200",
                cancelSignal);
        // After a cancel, the content cursors are closed here before returning, because no caller
        // receives them and they would otherwise stay open.
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            if (contentsCursors != null) {
                for (int i = 0; i < contentsCursors.length; i++) {
                    if (contentsCursors[i] != null) {
                        contentsCursors[i].close();
                    }
                }
            }
            return null;
        }

        where.setLength(0);

        // ブックマーク検索
        for (int i = 0; i < keyword.length; i++) {
            where.append("(");

            where.append("all_bookmark_info.");
            where.append(BookmarkInfoTable.BOOKMARK_TEXT);
            where.append(" LIKE '%");
            where.append(keyword[i][0]);

            // When a katakana form exists, the first LIKE literal is closed here and a second LIKE
            // is opened. The shared append of "%' " after this block then closes whichever LIKE
            // came last.
            if (keyword[i][1] != null) {
                where.append("%' ");
                if (escape != null) {
                    where.append("ESCAPE ");
                    where.append(escape);
                }
                where.append(" OR ");
                where.append("all_bookmark_info.");
                where.append(BookmarkInfoTable.BOOKMARK_TEXT);
                where.append(" LIKE '%");
                where.append(keyword[i][1]);
            }
            where.append("%' ");

            if (escape != null) {
                where.append("ESCAPE ");
                where.append(escape);
            }

            where.append(") AND ");

        }

        where.append("all_bookmark_info.");
        where.append(BookmarkInfoTable.BOOKMARK_TYPE);
        where.append("=");
        where.append(1);

        String[] selColunm = { BookmarkInfoTable.CONTENTS_ID };
        where.append(buildAccessCondition(context, true, "all_bookmark_info.",
                selColunm[0]));

        Cursor[] bookmarkCursors =
                ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                        "bookmarkinfo", selColunm, where.toString(), " LIMIT 200", cancelSignal);

        // ブックマークのコンテンツIDを列挙する
        StringBuffer sb = new StringBuffer();

        // Each content ID found is escaped, quoted and followed by a comma, so it can be used as
        // an IN list. The bookmark cursors are closed here because only these IDs are used later.
        for (int i = 0; i < bookmarkCursors.length; i++) {
            if (bookmarkCursors[i] != null) {
                int count = bookmarkCursors[i].getCount();
                bookmarkCursors[i].moveToFirst();
                for (int j = 0; j < count; j++) {
                    DatabaseUtils.appendEscapedSQLString(sb,
                            String.valueOf(bookmarkCursors[i].getString(0)));
                    sb.append(",");
                    bookmarkCursors[i].moveToNext();
                }
                bookmarkCursors[i].close();
            }
        }
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            if (contentsCursors != null) {
                for (int i = 0; i < contentsCursors.length; i++) {
                    if (contentsCursors[i] != null) {
                        contentsCursors[i].close();
                    }
                }
            }
            return null;
        }

        Cursor[] bookmarksCursors = null;
        // cursorIndex starts at the number of content cursors and grows by the number of bookmark
        // cursors. It sets the size of the entries array, and the bookmark cursors are placed
        // right after the content cursors in that array.
        int cursorIndex = contentsCursors.length;
        if (sb.length() != 0) {

            // ブックマーク結果からコンテンツを取得
            sb.setLength(sb.length() - 1); // ','削除
            where.append(" AND ")
                    .append("mst_contents." + ContentsColumns.CONTENTS_ID)
                    .append(" IN (")
                    .append(sb).append(")")
                    .append(" AND ")
                    .append("mst_contents." + ContentsColumns.CONTENTS_ID).append(" = ")
                    .append("all_bookmark_info.").append(BookmarkInfoTable.CONTENTS_ID)
                    .append(" AND ")
                    .append("mst_contents." + ContentsColumns.CONTENTS_TYPE)
                    .append(" IN (").append(typeList).append(")");

            bookmarksCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                    "contents,bookmarkinfo",
                    ContentItem.PROJECTION_WITH_BOOKMARK, where.toString(), sortOrder, cancelSignal);
            cursorIndex += bookmarksCursors.length;
        }

        CursorEntry[] entries = new CursorEntry[cursorIndex];
        // Content matches are given priority 3 and bookmark matches priority 4. TypeComparator
        // then orders the merged items.
        fillCursorHolders(entries, 0, contentsCursors, 3);
        if (bookmarksCursors != null) {
            fillCursorHolders(entries, contentsCursors.length, bookmarksCursors, 4);
        }
        ContentItem[] resultItems = buildItems(context, entries, -1, new ContentItem.TypeComparator(), cancelSignal);

        // 200件を超えた分は切り捨てる
        if (resultItems.length > 200) {
            ContentItem[] limitedItems = new ContentItem[200];
            System.arraycopy(resultItems, 0, limitedItems, 0, 200);
            resultItems = limitedItems;
        }
        return resultItems;
    }

    /**
     * 指定されたコンテンツの非表示タグ(-1)を削除する。
     */
    public static boolean deleteContent(Context context, ContentItem emptyItem) throws SQLiteFullException {
        //
        // 空き容量チェック
        //
        ContentProviderUtils.checkSpace();

        if (emptyItem == null) {
            return false;
        }

        String contentId = emptyItem.getContentId();

        if (contentId == null) {
            return false;
        }

        if (contentId.length() == 0 || contentId.equals("")) {
            return false;
        }

        Uri[] contentsUris = buildContentUris(context, contentId);

        // Exactly two URIs are expected: index 0 is used for the delete and its change notice, and
        // index 1 is the transaction URI.
        if (null == contentsUris || contentsUris.length != 2) {
            return false;
        }

        Uri contentsTagNotifyUri = Uri.withAppendedPath(contentsUris[0],
                "contentstag");
        @SuppressWarnings("unused")
        Uri contentsTagTransactionUri = Uri.withAppendedPath(contentsUris[1],
                "contentstag");

        StringBuffer whereClause = new StringBuffer();
        whereClause.append(ContentsTagTable.CONTENTS_ID);
        whereClause.append("=");
        whereClause.append(DatabaseUtils.sqlEscapeString(contentId));
        whereClause.append(" AND ");
        whereClause.append(ContentsTagTable.TAG_TYPE);
        whereClause.append("=");
        whereClause.append(-1);
        try {
            int ret = context.getContentResolver().delete(
                    contentsTagNotifyUri, whereClause.toString(), null);
            // The call counts as a success only when exactly one tag row was deleted. Zero rows,
            // or more than one row, both return false, and in that case the item is not changed.
            if (ret != 1) { // １件のみの削除
                return false;
            }

            // The in-memory item is reset only after the delete succeeds, so that it matches the
            // database.
            emptyItem.setDataType(0);
            emptyItem.setStatus(0);

            // 変更を通知する
            context.getContentResolver().notifyChange(
                    ContentProviderUtils.TAG_NOTIFY_URI, null);

            return true;
        }
        catch (SQLiteFullException e) {
            throw e;
        }
        catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, e.getMessage());
            return false;
        }
    }

    /**
     * 種別0でコンテンツを取得する。
     */
    public static ContentItem[] findContents(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        return findContentsOfType(context, 0, qty, locationNo, asc, cancelSignal);
    }

    /**
     * 表示制限の条件句を生成する（制限モードは設定から取得する）。
     */
    private static String buildAccessCondition(Context context, boolean and,
            String tablePrefix, String contentsIdColumn) {
        // Whether restricted mode is on is read from the settings each time this is called, so a
        // change takes effect on the next query.
        return buildExclusionSql(context, and, tablePrefix, contentsIdColumn,
                new FontSettings(context).isRestrictedMode());
    }

    /**
     * 指定されたコンテンツをバックアップ用データベースへ反映する。
     */
    public static boolean backupContent(Context context, ContentItem emptyItem) throws SQLiteFullException {
        boolean isSuccess = false;
        if (context != null && emptyItem != null) {
            String contentId = emptyItem.getContentId();

            if (contentId == null) {
                return false;
            }

            if (contentId.length() != 0 && !contentId.equals("")) {
                boolean isSpaceShort;

                //空き容量チェック
                try {
                    ContentProviderUtils.checkSpace();
                    isSpaceShort = false;
                }
                catch (SQLiteFullException e) {
                    ContentProviderUtils.checkMarkerAndDelete();
                    isSpaceShort = true;
                }

                StringBuffer selection = new StringBuffer();
                selection.append(ContentsColumns.CONTENTS_ID).append("=")
                        .append(DatabaseUtils.sqlEscapeString(contentId));

                // The backup is done only when countMatching finds at least one row for this
                // content ID. Otherwise the method returns false and nothing is written.
                if (countMatching(context, selection, false, 8) > 0) {
                    // バックアップ更新用URI取得
                    Uri backupDatabaseUri = Uri.withAppendedPath(ContentProviderUtils.DATABASE_URI,
                            "backup_database");

                    // 更新
                    context.getContentResolver().insert(backupDatabaseUri, new ContentValues());

                    // 更新通知
                    context.getContentResolver().notifyChange(ContentProviderUtils.BACKUP_NOTIFY_URI, null);

                    isSuccess = true;
                }

                if (isSpaceShort) {
                    ContentProviderUtils.createMarkerFile();
                }
            }
        }
        return isSuccess;
    }

    public static ContentItem[] listContentsType4(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        return loadMergedContents(context, 4, qty, cancelSignal);
    }

    /**
     * 表示制限の条件句を生成する。
     * restricted が true の場合は種別-1のタグを持つコンテンツも除外する。
     * 種別-2のタグを持つコンテンツは常に除外する。
     */
    private static String buildExclusionSql(Context context, boolean and,
            String tablePrefix, String contentsIdColumn, boolean restricted) {
        StringBuffer selection = new StringBuffer("");
        // In restricted mode, contents that have a tag -1 row with status 0 are hidden. Tag -2
        // rows with status 0 are hidden in every mode.
        if (restricted) {

            if (and) {
                selection.append(" AND ");
            }

            selection.append("(");
            selection.append("not exists ( ");
            selection.append(" SELECT ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.CONTENTS_ID);
            selection.append(" FROM ");
            selection.append("tbl_contents");
            selection.append(" where ");
            selection.append(tablePrefix + contentsIdColumn);
            selection.append(" = ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.CONTENTS_ID);
            selection.append(" AND ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.TAG_TYPE);
            selection.append(" = ");
            selection.append(-1);
            selection.append(" AND ");
            selection.append("tbl_contents.");
            selection.append(ContentsTagTable.STATUS);
            selection.append(" = ");
            selection.append(0);
            selection.append(" )");
            selection.append(")");
        }

        // The " AND " before the tag -2 clause is needed when the tag -1 clause came before it, or
        // when the caller asked for a leading AND. It is left out only when neither is true.
        if (restricted || !restricted && and) {
            selection.append(" AND ");
        }

        selection.append("(");
        selection.append("not exists ( ");
        selection.append(" SELECT ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.CONTENTS_ID);
        selection.append(" FROM ");
        selection.append("tbl_contents");
        selection.append(" where ");
        selection.append(tablePrefix + contentsIdColumn);
        selection.append(" = ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.CONTENTS_ID);
        selection.append(" AND ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.TAG_TYPE);
        selection.append(" = ");
        selection.append(-2);
        selection.append(" AND ");
        selection.append("tbl_contents.");
        selection.append(ContentsTagTable.STATUS);
        selection.append(" = ");
        selection.append(0);
        selection.append(" )");
        selection.append(")");
        return selection.toString();
    }

    /**
     * 種別-2のタグの状態を更新する。
     */
    public static boolean markContentsTagged(Context context) throws SQLiteFullException {
        ContentProviderUtils.checkSpace();

        if (context == null) {
            return false;
        }

        return tagContentsRows(context);
    }

    public static ContentItem[] findContentsType4(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        return findContentsOfType(context, 4, qty, locationNo, asc, cancelSignal);
    }

    /**
     * 条件に一致するコンテンツ数を取得する。
     * typeFourOnly が true の場合は種別4のコンテンツを、それ以外は key に一致するコンテンツを数える。
     * @return コンテンツ数。引数が不正な場合は-1
     */
    public static int countContents(Context context, String key, boolean typeFourOnly,
            CancelSignal cancelSignal) throws SQLiteFullException {
        if (context == null) {
            return -1;
        }

        // When typeFourOnly is true, key is not used and may be null. Otherwise an empty or null
        // key gives -1, so the caller can tell bad input apart from a count of 0.
        if (!typeFourOnly && key == null) {
            return -1;
        }

        if (!typeFourOnly && (key.length() == 0 || key.equals(""))) {
            return -1;
        }

        String[] projection = { "count(" + ContentsColumns.CONTENTS_ID + ")" };

        StringBuffer selection = new StringBuffer();
        if (!typeFourOnly) {
            selection.append("mst_contents.");
            selection.append(ContentsColumns.CONTENT_KEY);
            selection.append("=");
            selection.append(DatabaseUtils.sqlEscapeString(key));
        } else {
            selection.append(ContentsColumns.CONTENTS_TYPE);
            selection.append("=");
            selection.append(4);
        }
        selection.append(" AND ");
        selection.append(buildIdInClause());
        selection.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        Cursor[] cursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents",
                projection,
                selection.toString(),
                null,
                cancelSignal);

        int count = 0;
        // Each paged cursor holds one partial count. They are added together to get the total, and
        // each cursor is closed after it is read.
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null) {
                if (cursors[i].getCount() > 0) {
                    cursors[i].moveToFirst();
                    count += cursors[i].getInt(0);
                }
                cursors[i].close();
            }
        }
        return count;
    }

    private static boolean tagContentsRows(Context context) throws SQLiteFullException {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // Every tag -2 row gets status 1. buildExclusionSql hides only rows with status 0, so
            // after this update these contents are no longer excluded by their tag -2 rows.
            values.put(ContentsTagTable.STATUS, Integer.valueOf(1));
            values.put(ContentsTagTable.UPDATE_TIME, ContentProviderUtils.getCurrentTime());
            String where = ContentsTagTable.TAG_TYPE + " = -2";
            Uri databaseUri = ContentProviderUtils.DATABASE_URI;
            // The update runs inside a begin and end transaction on DATABASE_URI. If update
            // throws, endTransaction is not reached.
            ContentProviderAccess.beginTransaction(contentResolver, databaseUri);
            ContentProviderAccess.update(contentResolver, databaseUri, "contentstag", values, where);
            ContentProviderAccess.endTransaction(contentResolver, databaseUri);
            context.getContentResolver().notifyChange(ContentProviderUtils.TAG_NOTIFY_URI, null);
            return true;
        }
        catch (SQLiteFullException e) {
            throw e;
        }
        catch (Exception e) {
            ErrorLogger.logDebug(LOG_TAG, e.getMessage());
            return false;
        }
    }

    public static ContentItem[] listContentsType1(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        return loadMergedContents(context, 1, qty, cancelSignal);
    }

    /**
     * 指定されたキーを持つコンテンツを追加日の降順で取得する（最大400件）。
     */
    public static ContentItem[] findRecentContentsByKey(Context context, String key,
            CancelSignal cancelSignal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        if (key == null) {
            return null;
        }

        if (key.length() == 0 || key.equals("")) {
            return null;
        }

        StringBuffer selection = new StringBuffer();
        selection.append("mst_contents." + ContentsColumns.CONTENT_KEY + "="
                + DatabaseUtils.sqlEscapeString(key));
        selection.append(" AND ");
        selection.append(buildIdInClause());
        selection.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

        // The limit of 400 applies to each paged query, and the merged result is sorted again with
        // RecentComparator.
        String sortOrder = "ORDER BY " + ContentsColumns.ADDED_DATE + " DESC LIMIT 400";

        Cursor[] contentsCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents",
                ContentItem.PROJECTION_RECENT,
                selection.toString(),
                sortOrder,
                cancelSignal);

        CursorEntry[] cursorInfos = new CursorEntry[contentsCursors.length];
        fillCursorHolders(cursorInfos, 0, contentsCursors, 0);

        return buildItems(context, cursorInfos, -1,
                new ContentItem.RecentComparator(), cancelSignal);
    }

    /**
     * コンテンツのサムネイルをカバー画像の場所へ移し、DBのカバー画像パスを更新する。
     * @return 失敗した場合は false
     */
    public static boolean moveThumbnailToCover(Context context, String contentId, String contentPath) {
        // The cover path comes from the content path by replacing every "/contents/" with
        // "/covers/". For example, /x/contents/a.bin becomes /x/covers/a.bin.
        String coverPath = contentPath.replaceAll("/contents/", "/covers/");
        String thumbnailPath = ContentProviderUtils.getThumbnailPath(contentPath);
        ContentValues values = new ContentValues();
        boolean isSuccess;
        try {
            boolean copied = copyFile(thumbnailPath, coverPath);
            // If the copy reports false, the database and the thumbnail are left as they are, and
            // the method still returns true.
            isSuccess = true;
            if (copied) {
                // The path is stored with literal single quotes around it as the column value.
                values.put(ContentsColumns.COVER_PATH, "'" + coverPath + "'");
                String where = ContentsColumns.CONTENTS_ID + "="
                        + DatabaseUtils.sqlEscapeString(contentId);
                // The thumbnail is deleted only after exactly one contents row has been updated,
                // so a failed update never loses the source file.
                if (ContentProviderAccess.update(context.getContentResolver(),
                        ContentProviderUtils.CONTENTS_DATABASE_URI, "contents", values, where) != 1) {
                    throw new Exception("database update is not success.");
                }
                File file = new File(thumbnailPath);
                if (file.exists() && !file.delete()) {
                    throw new Exception("thumbnail src file delete is not success.");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    public static ContentItem[] findContentsType1(Context context, int qty, String locationNo,
            boolean asc, CancelSignal cancelSignal) throws SQLiteFullException {
        return findContentsOfType(context, 1, qty, locationNo, asc, cancelSignal);
    }

    /**
     * 指定されたキーを持つコンテンツを取得する（キャンセル通知なし）。
     */
    public static ContentItem[] getContentsByKey(Context context, String contentId)
            throws SQLiteFullException {
        return queryContentsByKey(context, contentId, null);
    }

    public static boolean hasContentsUncancellable(Context context) throws SQLiteFullException, SQLiteException {
        return hasContents(context, null);
    }

    public static ContentItem[] listContentsType2(Context context, int qty, CancelSignal cancelSignal)
            throws SQLiteFullException {
        return loadMergedContents(context, 2, qty, cancelSignal);
    }

    /**
     * 指定されたキーを持つコンテンツを取得する
     */
    public static ContentItem[] queryContentsByKey(Context context, String contentId,
            CancelSignal cancelSignal) throws SQLiteFullException {
        if (context == null) {
            return null;
        }

        if (contentId == null) {
            return null;
        }

        if (contentId.length() == 0 || contentId.equals("")) {
            return null;
        }

        StringBuffer selection = new StringBuffer();

        selection.append("mst_contents." + ContentsColumns.CONTENT_KEY + "="
                + DatabaseUtils.sqlEscapeString(contentId));

        selection.append(" AND ");
        selection.append("mst_contents." + ContentsColumns.CONTENTS_TYPE + " IN ("
                + typeList + ")");

        String sortOrderField = ContentsColumns.SERIES_ORDER + ", " + ContentsColumns.VOLUME_NO;

        String sortOrder = "ORDER BY " + sortOrderField;

        // 表示制限の条件は付けない
        Cursor[] contentsCursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
                "contents",
                ContentItem.PROJECTION_BY_KEY,
                selection.toString(),
                sortOrder,
                cancelSignal);

        CursorEntry[] cursorInfos = new CursorEntry[contentsCursors.length];
        fillCursorHolders(cursorInfos, 0, contentsCursors, 1);

        ContentItem[] resultItems = buildItems(context, cursorInfos, -1,
                new ContentItem.OffsetPathComparator(), cancelSignal);
        return resultItems;
    }
}
