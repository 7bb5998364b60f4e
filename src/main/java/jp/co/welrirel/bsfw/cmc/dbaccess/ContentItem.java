/*
 * Holds one content record read from a content-provider cursor, and supplies the SQL projections
 * that produce such cursors. A caller gets a projection array for a kind code from getColumnNames
 * and queries with it. The package-private cursor constructor then fills the fields in two passes:
 * first by column name for the columns that withCatalogue appends, then by fixed column position
 * chosen by the same kind code. Each projection's column order and the constructor's indexes must
 * therefore change together. The nested comparators and compareByField order items by sortTitle,
 * sortPath, sortType, folderName, thumbnail, sortOrder and contentId, while equals and hashCode
 * rest on contentId.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsMasterTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTable;
import jp.co.welrirel.bsfw.cmc.provider.SeriesMasterTable;
import jp.co.welrirel.bsfw.cmc.provider.SubscriptTable;
import jp.co.welrirel.util.StringIds;

/**
 * ContentsProviderのレコードを各項目に格納するクラス
 */
public class ContentItem {

	/*
	 * 種別コード (getColumnNames() とコンストラクタで読み取る列の組を選ぶ)
	 */
	public static final int KIND_0 = 0;
	/**
	 * Kinds 5, 6, 8, 9, 10 and 12 have no branch in getColumnNames and receive PROJECTION_DEFAULT.
	 * KIND_6 is also the type that the constructor's shared positional path stores for every kind
	 * it does not overwrite afterwards.
	 */
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final int KIND_5 = 5;
	public static final int KIND_6 = 6;
	public static final int KIND_7 = 7;
	public static final int KIND_8 = 8;
	public static final int KIND_9 = 9;
	public static final int KIND_10 = 10;
	public static final int KIND_11 = 11;
	public static final int KIND_12 = 12;
	public static final int KIND_13 = 13;
	public static final int KIND_14 = 14;
	public static final int KIND_15 = 15;
	public static final int KIND_16 = 16;
	public static final int KIND_17 = 17;

	/*
	 * モード値
	 */
	protected static final int MODE_0 = 0;
	protected static final int MODE_1 = 1;
	protected static final int MODE_2 = 2;
	protected static final int MODE_3 = 3;

	/** 別名の接尾辞 */
	private static final String ALIAS_SUFFIX = "_alias";

	/** ブックマーク数の別名 */
	static final String BOOKMARK_COUNT_ALIAS = "bookmark_cnt";

	/** ラインマーカー数の別名 */
	static final String LINEMARK_COUNT_ALIAS = "linemark_cnt";

	/** ブックマーク数を数える副問い合わせ */
	private static final String SQL_BOOKMARK_COUNT = "(select count(*) from all_bookmark_info where all_bookmark_info."
			+ BookmarkInfoTable.COLUMN_CONTENTS_ID + " = mst_contents." + ContentsMasterTable.COLUMN_CONTENTS_ID
			+ " and " + BookmarkInfoTable.COLUMN_DELETE_FLAG + "=0 and all_bookmark_info."
			+ BookmarkInfoTable.COLUMN_KIND + " in (3))";

	/** ラインマーカー数を数える副問い合わせ */
	private static final String SQL_LINEMARK_COUNT = "(select count(*) from all_bookmark_info where all_bookmark_info."
			+ BookmarkInfoTable.COLUMN_CONTENTS_ID + " = mst_contents." + ContentsMasterTable.COLUMN_CONTENTS_ID
			+ " and " + BookmarkInfoTable.COLUMN_DELETE_FLAG + "=0 and all_bookmark_info."
			+ BookmarkInfoTable.COLUMN_KIND + " in (1))";

	/**
	 * This is a correlated scalar subquery, so it only works inside a query that selects from
	 * mst_contents. SQLite returns the first row, which here is the newest date of a live status-0
	 * tbl_contents row, or NULL when there is no such row. The constructor reads it at position 6
	 * and turns NULL into favorite 0.
	 */
	private static final String SQL_LATEST_DATE = "(select tbl_contents." + ContentsTable.COLUMN_DATE
			+ " from tbl_contents where mst_contents." + ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents."
			+ ContentsTable.COLUMN_CONTENTS_ID + " AND tbl_contents." + ContentsTable.COLUMN_STATUS
			+ "=0 AND tbl_contents." + ContentsTable.COLUMN_DELETE_FLAG + "=0 order by tbl_contents."
			+ ContentsTable.COLUMN_DATE + " DESC)";

	/**
	 * Counts live status-0 tbl_contents rows for the outer mst_contents row, giving 0 rather than
	 * NULL when none exist. As the last column of PROJECTION_DEFAULT (position 24), a count above
	 * zero sets isLocked for kind 0.
	 */
	private static final String SQL_CONTENTS_COUNT = "(select count(*) from tbl_contents where mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ " AND tbl_contents." + ContentsTable.COLUMN_STATUS + "=0 AND tbl_contents."
			+ ContentsTable.COLUMN_DELETE_FLAG + "=0)";

	/**
	 * Yields -1 when a live status -1 row exists for the contents and NULL otherwise. Position 7
	 * of the row constructor reads NULL as 0 and sets indexInGroup to 1 only for -1; getSecretFlag
	 * then exposes that value.
	 */
	static final String SQL_STATUS = "(select tbl_contents." + ContentsTable.COLUMN_STATUS
			+ " from tbl_contents where mst_contents." + ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents."
			+ ContentsTable.COLUMN_CONTENTS_ID + " AND tbl_contents." + ContentsTable.COLUMN_STATUS
			+ "=-1 AND tbl_contents." + ContentsTable.COLUMN_DELETE_FLAG + "=0 order by tbl_contents."
			+ ContentsTable.COLUMN_DATE + " DESC)";

	/**
	 * Correlated to mst_series, so the outer query must select from mst_series. It counts
	 * undeleted contents of that series whose LAST_READ_DATE is NULL and which have no live status
	 * -2 row in tbl_contents.
	 */
	static final String SQL_SERIES_COUNT_NO_FOLDER = "(select count(mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + ") from mst_contents where mst_contents."
			+ ContentsMasterTable.LAST_READ_DATE + " IS NULL AND mst_contents."
			+ ContentsMasterTable.COLUMN_SERIES_ID + "=mst_series." + SeriesMasterTable.COLUMN_SERIES_ID
			+ " AND mst_contents." + ContentsMasterTable.COLUMN_DELETE_FLAG
			+ "=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ " AND tbl_contents." + ContentsTable.COLUMN_STATUS + "=-2 AND tbl_contents."
			+ ContentsTable.COLUMN_DELETE_FLAG + "=0))";

	/**
	 * Same count as SQL_SERIES_COUNT_NO_FOLDER, except that a live tbl_contents row with status -1
	 * also excludes the contents. For example, a series with three unread items, one of them
	 * marked -1, counts 2 here and 3 there.
	 */
	static final String SQL_SERIES_COUNT_NO_FOLDER_EXCLUDED = "(SELECT COUNT(mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + ") FROM mst_contents WHERE mst_contents."
			+ ContentsMasterTable.LAST_READ_DATE + " IS NULL AND mst_contents."
			+ ContentsMasterTable.COLUMN_SERIES_ID + "=mst_series." + SeriesMasterTable.COLUMN_SERIES_ID
			+ " AND mst_contents." + ContentsMasterTable.COLUMN_DELETE_FLAG
			+ "=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ " AND tbl_contents." + ContentsTable.COLUMN_STATUS + " IN (-1, -2) AND tbl_contents."
			+ ContentsTable.COLUMN_DELETE_FLAG + "=0))";

	/**
	 * Counts every undeleted mst_contents row of the outer mst_series row, whatever its
	 * tbl_contents status.
	 */
	static final String SQL_SERIES_COUNT = "(select count(mst_contents." + ContentsMasterTable.COLUMN_CONTENTS_ID
			+ ") from mst_contents where mst_contents." + ContentsMasterTable.COLUMN_SERIES_ID + "=mst_series."
			+ SeriesMasterTable.COLUMN_SERIES_ID + " AND mst_contents." + ContentsMasterTable.COLUMN_DELETE_FLAG
			+ "=0)";

	/**
	 * Joins mst_contents to tbl_contents and counts live status -1 rows in the series. A contents
	 * with two such tbl_contents rows would be counted twice, because the count is taken over
	 * tbl_contents IDs.
	 */
	static final String SQL_SERIES_STATUS_COUNT = "(select count(tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ ") from mst_contents, tbl_contents where mst_contents." + ContentsMasterTable.COLUMN_SERIES_ID
			+ " = mst_series." + SeriesMasterTable.COLUMN_SERIES_ID + " AND mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ " AND tbl_contents." + ContentsTable.COLUMN_STATUS + "=-1 AND mst_contents."
			+ ContentsMasterTable.COLUMN_DELETE_FLAG + "=0 AND tbl_contents." + ContentsTable.COLUMN_DELETE_FLAG
			+ "=0)";

	/**
	 * Mirrors SQL_SERIES_COUNT_NO_FOLDER but tests for a NULL FILE_PATH instead of LAST_READ_DATE.
	 * It still excludes only contents that have a live status -2 row.
	 */
	static final String SQL_SERIES_COUNT_NO_FILE = "(select count(mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + ") from mst_contents where mst_contents."
			+ ContentsMasterTable.COLUMN_FILE_PATH + " IS NULL AND mst_contents."
			+ ContentsMasterTable.COLUMN_SERIES_ID + "=mst_series." + SeriesMasterTable.COLUMN_SERIES_ID
			+ " AND mst_contents." + ContentsMasterTable.COLUMN_DELETE_FLAG
			+ "=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ " AND tbl_contents." + ContentsTable.COLUMN_STATUS + "=-2 AND tbl_contents."
			+ ContentsTable.COLUMN_DELETE_FLAG + "=0))";

	/**
	 * FILE_PATH-NULL variant of the excluded count, which drops contents with a live status -1 or
	 * -2 row.
	 */
	static final String SQL_SERIES_COUNT_NO_FILE_EXCLUDED = "(SELECT COUNT(mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + ") FROM mst_contents WHERE mst_contents."
			+ ContentsMasterTable.COLUMN_FILE_PATH + " IS NULL AND mst_contents."
			+ ContentsMasterTable.COLUMN_SERIES_ID + "=mst_series." + SeriesMasterTable.COLUMN_SERIES_ID
			+ " AND mst_contents." + ContentsMasterTable.COLUMN_DELETE_FLAG
			+ "=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + "=tbl_contents." + ContentsTable.COLUMN_CONTENTS_ID
			+ " AND tbl_contents." + ContentsTable.COLUMN_STATUS + " IN (-1, -2) AND tbl_contents."
			+ ContentsTable.COLUMN_DELETE_FLAG + "=0))";

	/**
	 * Not correlated to any outer row. It lists the FILE_PATH of every mst_contents row in
	 * ascending order, including deleted rows, because there is no delete-flag filter.
	 */
	static final String SQL_FILE_PATHS = "(SELECT mst_contents." + ContentsMasterTable.COLUMN_FILE_PATH
			+ " FROM mst_contents ORDER BY mst_contents." + ContentsMasterTable.COLUMN_FILE_PATH + " ASC)";

	/* mst_contents の列 (テーブル名付き) */
	private static final String COL_CONTENTS_ID = "mst_contents." + ContentsMasterTable.COLUMN_CONTENTS_ID;
	/**
	 * The mst_contents prefix keeps each column unambiguous when a projection's subqueries or
	 * joins bring in tbl_contents or all_bookmark_info. COL_TITLE_KANA and COL_SORT_TITLE name the
	 * same column, so rows built from these projections carry it at both position 4 and position
	 * 5.
	 */
	private static final String COL_TITLE = "mst_contents." + ContentsMasterTable.COLUMN_TITLE;
	private static final String COL_SORT_KEY_B = "mst_contents." + ContentsMasterTable.COLUMN_FILE_PATH;
	private static final String COL_THUMB_PATH = "mst_contents." + ContentsMasterTable.COLUMN_THUMB_PATH;
	private static final String COL_SORT_TYPE_SUB = "mst_contents." + ContentsMasterTable.COLUMN_SORT_TYPE_SUB;
	private static final String COL_EXTRA = "mst_contents." + ContentsMasterTable.COLUMN_EXTRA;
	private static final String COL_TITLE_KANA = "mst_contents." + ContentsMasterTable.COLUMN_TITLE_KANA;
	private static final String COL_SORT_TITLE = "mst_contents." + ContentsMasterTable.COLUMN_TITLE_KANA;
	/**
	 * The row constructor stores position 8, which is this LAST_READ_DATE column, in folderName.
	 * subscriptCount and the folder comparators are derived from that value.
	 */
	private static final String COL_FOLDER_NAME = "mst_contents." + ContentsMasterTable.LAST_READ_DATE;
	private static final String COL_PATH = "mst_contents." + ContentsMasterTable.COLUMN_PATH;
	private static final String COL_SERVER_PATH = "mst_contents." + ContentsMasterTable.COLUMN_SERVER_PATH;
	private static final String COL_STORAGE_PATH = "mst_contents." + ContentsMasterTable.COLUMN_STORAGE_PATH;
	/**
	 * Position 12 of the default, kind 11 and kind 13/14 projections and position 11 of the kind
	 * 15/16 projections hold this PARENT_ID column. Kinds 0, 11, 14 and 16 store it in coverPath.
	 */
	private static final String COL_SUBSCRIPT_ID = "mst_contents." + ContentsMasterTable.PARENT_ID;
	private static final String COL_SORT_TYPE = "mst_contents." + ContentsMasterTable.COLUMN_SORT_TYPE;
	private static final String COL_SORT_TYPE_ALT = "mst_contents." + ContentsMasterTable.COLUMN_SORT_TYPE_ALT;
	private static final String COL_SORT_PATH = "mst_contents." + ContentsMasterTable.COLUMN_SORT_PATH;
	private static final String COL_GROUP_KEY = "mst_contents." + ContentsMasterTable.COLUMN_GROUP_KEY;
	private static final String COL_SORT_KEY_C = "mst_contents." + ContentsMasterTable.COLUMN_SORT_KEY_C;
	private static final String COL_HASH = "mst_contents." + ContentsMasterTable.COLUMN_HASH;
	private static final String COL_PAGE_COUNT = "mst_contents." + ContentsMasterTable.COLUMN_PAGE_COUNT;
	private static final String COL_FILE_INDEX = "mst_contents." + ContentsMasterTable.COLUMN_FILE_INDEX;
	private static final String COL_READ_POSITION = "mst_contents." + ContentsMasterTable.COLUMN_READ_POSITION;
	private static final String COL_FILE_PATH = "mst_contents." + ContentsMasterTable.COLUMN_FILE_PATH;
	private static final String COL_SUB_TITLE = "mst_contents." + ContentsMasterTable.COLUMN_SUB_TITLE;
	private static final String COL_SORT_ORDER = "mst_contents." + ContentsMasterTable.COLUMN_SORT_ORDER;
	private static final String COL_SERIES_ID = "mst_contents." + ContentsMasterTable.COLUMN_SERIES_ID;
	private static final String COL_THUMBNAIL = "mst_contents." + ContentsMasterTable.COLUMN_THUMBNAIL;
	private static final String COL_FILE_SIZE = "mst_contents." + ContentsMasterTable.COLUMN_FILE_SIZE;
	private static final String COL_FOLDER_FLAG = "mst_contents." + ContentsMasterTable.COLUMN_FOLDER_FLAG;

	/** シリーズIDの別名 */
	static final String SERIES_ID_ALIAS = ContentsMasterTable.COLUMN_SERIES_ID + ALIAS_SUFFIX;

	/** 付加情報の別名 */
	static final String EXTRA_ALIAS = ContentsMasterTable.COLUMN_EXTRA + ALIAS_SUFFIX;

	/** サブスクリプトに属するコンテンツ数を数える副問い合わせ */
	private static final String SQL_SUBSCRIPT_COUNT = "(select count(mst_contents."
			+ ContentsMasterTable.COLUMN_CONTENTS_ID + ") from mst_contents where mst_contents."
			+ ContentsMasterTable.PARENT_ID + "=mst_subscript." + SubscriptTable.COLUMN_PARENT_ID
			+ " AND mst_contents." + ContentsMasterTable.COLUMN_DELETE_FLAG + " != 1)";

	/* 種別コードごとの projection */
	static String[] PROJECTION_DEFAULT = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_STORAGE_PATH,
			COL_SUBSCRIPT_ID, COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			COL_SERIES_ID + " AS " + SERIES_ID_ALIAS, COL_SORT_ORDER, COL_FILE_PATH, COL_THUMBNAIL,
			COL_FILE_SIZE, COL_FOLDER_FLAG, SQL_CONTENTS_COUNT };

	/**
	 * After the ten shared leading columns (positions 0–9), the kind 1 branch reads positions
	 * 10–18 in order. The FILE_PATH at 18 is only used to stat the file for fileSize.
	 */
	static String[] PROJECTION_TYPE_1 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SORT_TYPE, COL_SORT_PATH,
			SQL_BOOKMARK_COUNT, SQL_LINEMARK_COUNT, COL_PAGE_COUNT, COL_READ_POSITION, COL_SERVER_PATH,
			COL_SORT_ORDER, COL_FILE_PATH };

	/**
	 * Kind 2 layout: GROUP_KEY at 10 through SERVER_PATH at 20. The unaliased bookmark and
	 * line-marker subqueries are read by position 11 and 12, not by name.
	 */
	static String[] PROJECTION_TYPE_2 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_GROUP_KEY, SQL_BOOKMARK_COUNT,
			SQL_LINEMARK_COUNT, COL_SORT_KEY_C, COL_STORAGE_PATH, COL_PAGE_COUNT, COL_FILE_INDEX,
			COL_READ_POSITION, COL_FILE_PATH, COL_SUB_TITLE, COL_SERVER_PATH };

	/**
	 * Kind 3 reads only positions 10–13 beyond the shared prefix, so this is the shortest
	 * projection that still carries the full common block.
	 */
	static String[] PROJECTION_TYPE_3 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SORT_TYPE, COL_READ_POSITION,
			COL_PAGE_COUNT, COL_SERVER_PATH };

	/**
	 * The bookmark columns at 11 and 12 reference all_bookmark_info directly. This projection
	 * therefore needs a query that joins that table, and it becomes orderKey and lastRead in the
	 * constructor.
	 */
	static String[] PROJECTION_TYPE_4 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SORT_TYPE,
			"all_bookmark_info." + BookmarkInfoTable.COLUMN_CURRENT_POSITION,
			"all_bookmark_info." + BookmarkInfoTable.COLUMN_UPDATED, COL_READ_POSITION, COL_PAGE_COUNT,
			COL_SERVER_PATH };

	/**
	 * Matches the five positional reads of the kind 7 branch. It is not extended in the static
	 * block, so it carries no catalogue columns.
	 */
	static String[] PROJECTION_TYPE_7 = { COL_CONTENTS_ID, COL_TITLE, COL_PATH, COL_SORT_TITLE, SQL_STATUS };

	/**
	 * Position 18 is SQL_SUBSCRIPT_COUNT, which is correlated to mst_subscript. The kind 11 branch
	 * stores it in seriesOrder.
	 */
	static String[] PROJECTION_TYPE_11 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_STORAGE_PATH,
			COL_SUBSCRIPT_ID, COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			SQL_SUBSCRIPT_COUNT, COL_FILE_PATH, COL_FOLDER_FLAG };

	/**
	 * Same positions as PROJECTION_TYPE_11, with literal 0 for the status at 7 and -1 for the
	 * subscript count at 18. The constructor then yields indexInGroup 0 and seriesOrder -1 without
	 * needing the tbl_contents or mst_subscript subqueries. getColumnNames never returns this
	 * array.
	 */
	static String[] PROJECTION_TYPE_11_NO_STATUS = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, "0", COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_STORAGE_PATH,
			COL_SUBSCRIPT_ID, COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			"-1", COL_FILE_PATH, COL_FOLDER_FLAG };

	/**
	 * Keeps the real status subquery but replaces the mst_subscript-correlated count with -1, so
	 * seriesOrder becomes -1. Callers must select it directly, because getColumnNames returns only
	 * PROJECTION_TYPE_11 for kind 11.
	 */
	static String[] PROJECTION_TYPE_11_NO_SUBSCRIPT = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_STORAGE_PATH,
			COL_SUBSCRIPT_ID, COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			"-1", COL_FILE_PATH, COL_FOLDER_FLAG };

	/** mst_contents の列名 (テーブル名なし) */
	static final String[] CONTENTS_COLUMN_NAMES = {
			ContentsMasterTable.COLUMN_SERIES_ID, ContentsMasterTable.COLUMN_SUB_TITLE,
			ContentsMasterTable.COLUMN_SORT_TYPE_ALT, ContentsMasterTable.COLUMN_TITLE_KANA,
			ContentsMasterTable.LAST_READ_DATE, ContentsMasterTable.COLUMN_FILE_PATH,
			ContentsMasterTable.COLUMN_TITLE_KANA, ContentsMasterTable.COLUMN_CONTENTS_ID,
			ContentsMasterTable.COLUMN_FILE_PATH };

	/**
	 * Shared by kinds 13 and 14, which read it differently. Kind 14 walks positions 10–24 in order
	 * and then reads 26. Kind 13 picks scattered absolute positions such as 15, 16, 17 and 25.
	 */
	static String[] PROJECTION_TYPE_13_14 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_SUBSCRIPT_ID,
			COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			COL_SERIES_ID + " AS " + SERIES_ID_ALIAS, COL_SORT_ORDER, COL_FILE_PATH,
			COL_EXTRA + " AS " + EXTRA_ALIAS, COL_THUMBNAIL, COL_FILE_SIZE, COL_FOLDER_FLAG, COL_SORT_TYPE,
			COL_SORT_TYPE_ALT, SQL_CONTENTS_COUNT };

	/**
	 * The kind 15 branch reads title from position 3 (the THUMB_PATH column), author from 20 (the
	 * EXTRA alias) and sortType from 24 (SORT_TYPE_SUB).
	 */
	static String[] PROJECTION_TYPE_15 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_SUBSCRIPT_ID,
			COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			COL_SERIES_ID + " AS " + SERIES_ID_ALIAS, COL_SORT_ORDER, COL_FILE_PATH,
			COL_EXTRA + " AS " + EXTRA_ALIAS, COL_THUMBNAIL, COL_FILE_SIZE, COL_FOLDER_FLAG, COL_SORT_TYPE_SUB };

	/**
	 * Like PROJECTION_TYPE_13_14, but the bookmark and line-marker counts are inserted at 20 and
	 * 21. That shifts the later columns by two, which is why kind 16 reads fileSize at 24,
	 * isFolder at 25 and isLocked at 28.
	 */
	static String[] PROJECTION_TYPE_16 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_SERVER_PATH, COL_SUBSCRIPT_ID,
			COL_SORT_PATH, COL_HASH, COL_READ_POSITION, COL_SUB_TITLE, COL_PAGE_COUNT,
			COL_SERIES_ID + " AS " + SERIES_ID_ALIAS, COL_SORT_ORDER, COL_FILE_PATH,
			SQL_BOOKMARK_COUNT + " AS " + BOOKMARK_COUNT_ALIAS, SQL_LINEMARK_COUNT + " AS " + LINEMARK_COUNT_ALIAS,
			COL_EXTRA + " AS " + EXTRA_ALIAS, COL_THUMBNAIL, COL_FILE_SIZE, COL_FOLDER_FLAG, COL_SORT_TYPE,
			COL_SORT_TYPE_ALT, SQL_CONTENTS_COUNT };

	/**
	 * PROJECTION_TYPE_2 plus FILE_SIZE at position 21, which the kind 17 branch reads instead of
	 * stat-ing the file.
	 */
	static String[] PROJECTION_TYPE_17 = {
			COL_CONTENTS_ID, COL_TITLE, COL_SORT_KEY_B, COL_THUMB_PATH, COL_TITLE_KANA, COL_SORT_TITLE,
			SQL_LATEST_DATE, SQL_STATUS, COL_FOLDER_NAME, COL_PATH, COL_GROUP_KEY, SQL_BOOKMARK_COUNT,
			SQL_LINEMARK_COUNT, COL_SORT_KEY_C, COL_STORAGE_PATH, COL_PAGE_COUNT, COL_FILE_INDEX,
			COL_READ_POSITION, COL_FILE_PATH, COL_SUB_TITLE, COL_SERVER_PATH, COL_FILE_SIZE };

	/** しおりIDの別名 */
	static final String MARKER_ID_ALIAS = "marker_id";

	/** マーカーの別名 */
	static final String MARKER_ALIAS = "marker_text";

	/**
	 * 各 projection の末尾に付ける mst_contents の列。位置ではなく列名で読む (readCatalogueColumns)
	 * ので、既存の列位置は変わらない。
	 */
	static final String[] CATALOGUE_COLUMNS = {
			"mst_contents." + ContentsMasterTable.CONTENTS_TYPE, "mst_contents." + ContentsMasterTable.MIME_TYPE,
			"mst_contents." + ContentsMasterTable.START_DATE, "mst_contents." + ContentsMasterTable.HEADLINE,
			"mst_contents." + ContentsMasterTable.VERSION, "mst_contents." + ContentsMasterTable.ISSUE_TYPE,
			"mst_contents." + ContentsMasterTable.GENRE, "mst_contents." + ContentsMasterTable.SERIES_NAME,
			"mst_contents." + ContentsMasterTable.VOLUME_NO, "mst_contents." + ContentsMasterTable.DISPLAY_NAME,
			"mst_contents." + ContentsMasterTable.EXPIRE_DATE, "mst_contents." + ContentsMasterTable.NOT_AFTER,
			"mst_contents." + ContentsMasterTable.START_DATE, "mst_contents." + ContentsMasterTable.LAST_READ,
			"mst_contents." + ContentsMasterTable.UPDATE_DATE, "mst_contents." + ContentsMasterTable.REGIST_DATE,
			"mst_contents." + ContentsMasterTable.PROTECT_FLAG, "mst_contents." + ContentsMasterTable.CLOUD_SHELF_FLAG,
			"mst_contents." + ContentsMasterTable.SERIES_ID, "mst_contents." + ContentsMasterTable.DETAIL_URL,
			"mst_contents." + ContentsMasterTable.NOTE, "mst_contents." + ContentsMasterTable.SERIES_ID,
			"mst_contents." + ContentsMasterTable.PARENT_ID, "mst_contents." + ContentsMasterTable.DOWNLOAD_STATE,
			"mst_contents." + ContentsMasterTable.COLUMN_GROUP_KEY, "mst_contents." + ContentsMasterTable.COLUMN_FILE_PATH };

	static {
		// Static initializers run in textual order, so the arrays above already hold their base
		// columns here. Appending rather than prepending keeps every positional index used by the
		// constructor valid. PROJECTION_TYPE_7 is left unextended.
		PROJECTION_DEFAULT = withCatalogue(PROJECTION_DEFAULT);
		PROJECTION_TYPE_1 = withCatalogue(PROJECTION_TYPE_1);
		PROJECTION_TYPE_2 = withCatalogue(PROJECTION_TYPE_2);
		PROJECTION_TYPE_3 = withCatalogue(PROJECTION_TYPE_3);
		// Only kind 4 rows carry these two aliased all_bookmark_info columns. readCatalogueColumns
		// finds them by alias and fills markerId and marker.
		PROJECTION_TYPE_4 = withCatalogue(PROJECTION_TYPE_4,
				"all_bookmark_info." + BookmarkInfoTable.COLUMN_ID + " AS " + MARKER_ID_ALIAS,
				"all_bookmark_info." + BookmarkInfoTable.COLUMN_MARKER + " AS " + MARKER_ALIAS);
		PROJECTION_TYPE_11 = withCatalogue(PROJECTION_TYPE_11);
		PROJECTION_TYPE_11_NO_STATUS = withCatalogue(PROJECTION_TYPE_11_NO_STATUS);
		PROJECTION_TYPE_11_NO_SUBSCRIPT = withCatalogue(PROJECTION_TYPE_11_NO_SUBSCRIPT);
		PROJECTION_TYPE_13_14 = withCatalogue(PROJECTION_TYPE_13_14);
		PROJECTION_TYPE_15 = withCatalogue(PROJECTION_TYPE_15);
		PROJECTION_TYPE_16 = withCatalogue(PROJECTION_TYPE_16);
		PROJECTION_TYPE_17 = withCatalogue(PROJECTION_TYPE_17);
	}

	/**
	 * projection の末尾に CATALOGUE_COLUMNS と追加の列を付けた配列を返す。
	 */
	private static String[] withCatalogue(String[] projection, String... more) {
		// For example, PROJECTION_TYPE_3 has 14 entries and CATALOGUE_COLUMNS has 26, so the
		// result has 40 slots with the catalogue at 14–39. PROJECTION_TYPE_4 with its two extra
		// aliases grows from 16 to 44, with the aliases at 42 and 43.
		String[] result = new String[projection.length + CATALOGUE_COLUMNS.length + more.length];
		System.arraycopy(projection, 0, result, 0, projection.length);
		System.arraycopy(CATALOGUE_COLUMNS, 0, result, projection.length, CATALOGUE_COLUMNS.length);
		// When no extra columns are passed, more is an empty array and this copy moves nothing.
		System.arraycopy(more, 0, result, projection.length + CATALOGUE_COLUMNS.length, more.length);
		return result;
	}

	/********************************************************/
	/*                     コンテンツID                     */
	/********************************************************/
	protected String contentId = null;

	/********************************************************/
	/*                       タイトル                       */
	/********************************************************/
	private String title = null;

	/********************************************************/
	/*                     ソートキーB                      */
	/********************************************************/
	private String sortKeyB = null;

	/** サムネイルファイルパス */
	private String thumbPath = null;

	/** 読み仮名 */
	private String titleKana = null;

	/** フォルダ名 */
	protected String folderName = null;

	/** パス */
	private String path = null;

	/** ソートキー用タイトル */
	private String sortTitle = null;

	/** サムネイル */
	private String thumbnail = null;

	/** 進捗 */
	private int progress = 0;

	/** 種別 */
	private int type = -1;

	/** ロック状態 */
	private boolean isLocked = false;

	/** グループ内インデックス */
	private int indexInGroup = 0;

	/** シリーズ内の順序 */
	private int seriesOrder = -1;

	/** Unused */
	private int unusedM = 0;
	/** Unused */
	private int unusedN = 0;

	protected String unused = null;

	/** 並び順 */
	private int sortOrder = 0;

	/** サブスクリプト個数 */
	private int subscriptCount = 0;

	/** 格納先パス */
	private String storagePath = null;

	/** サーバ上のファイルパス */
	private String serverPath = null;

	/** 最終ページ */
	private int lastPage = -1;

	/** カバーパス */
	private String coverPath = null;

	/** サムネイルの有無 */
	private boolean hasThumb = false;

	/** ソート用 path */
	private String sortPath = null;

	/** ソート用 type */
	private String sortType = null;

	/** グループキー */
	private String groupKey = null;

	/** ソートキーC */
	private String sortKeyC = null;

	/** オーダーキー */
	private String orderKey = null;

	/** 最終閲覧日 */
	private String lastRead = null;

	/** チェック済みか否か */
	private boolean marked = false;

	/** 新着コンテンツか否か */
	private boolean isNew = false;

	/** 選択状態 */
	private int selectState = -1;

	/** 同期状態 */
	private int syncState = 0;

	/** キー */
	protected String key = null;

	/** 著者名 */
	private String author = null;

	/** ページ数 */
	private int pageCount = 0;

	/** ファイルインデックス */
	private int fileIndex;

	/** 付加情報 */
	private String extra;

	/** サブタイトル */
	private String subTitle = null;

	/** 既読位置 */
	private int readPosition = 0;

	/** ブックマーク数 */
	private int bookmarkCount = 0;

	/** ラインマーカー数 */
	private int linemarkCount = 0;

	/** フォルダか否か */
	private boolean isFolder;

	/** ファイルハッシュ値 */
	private String hash = null;

	/** ファイルサイズ */
	private long fileSize;

	/** 更新日 */
	protected String updateDate = null;

	/** お気に入り (タグ0) */
	private int favorite = 0;

	/** 表示順番 */
	private int showNumber = 0;

	/** 本棚種別 */
	private int shelfType = 0;

	/** コンテンツ種別 (contents_type)。4 は My抜き書き */
	private int contentsType = 0;

	/** MIMEタイプ */
	private String mimeType = null;

	/** 説明 */
	private String description = null;

	/** 見出し */
	private String headline = null;

	/** バージョン */
	private String version = null;

	/** 版 (発行種別) */
	private String edition = null;

	/** ジャンル */
	private String genre = null;

	/** シリーズ名 */
	private String series = null;

	/** 巻番号 */
	private String volume = null;

	/** 表示名 */
	private String displayName = null;

	/** 有効期限 */
	private String expireDate = null;

	/** 最終閲覧日 */
	private String lastReadDate = null;

	/** 登録日 */
	private String registDate = null;

	/** 保護フラグ */
	private int protectFlag = 0;

	/** クラウド本棚フラグ */
	private int cloudShelfFlag = 0;

	/** しおりID */
	private String markerId = null;

	/** マーカー */
	private String marker = null;

	/**
	 * 全項目を既定値で生成
	 */
	protected ContentItem() {
	}

	/**
	 * ファイルパスを取得します。
	 *
	 * @return ファイルパス
	 */
	public String getFilePath() {
		// key is filled by name from the COLUMN_FILE_PATH column in readCatalogueColumns, or set
		// directly by the five-argument constructor. isSaved depends on the same field.
		return this.key;
	}

	/**
	 * 更新日を取得します。
	 *
	 * @return 更新日
	 */
	public String getUpdateDate() {
		// Read by name from UPDATE_DATE. It stays null when the cursor lacks the column or holds
		// NULL there.
		return this.updateDate;
	}

	/**
	 * お気に入りか否かを返します。
	 *
	 * @return お気に入りなら true
	 */
	public boolean isFavorite() {
		// Any non-zero value counts as a favourite, so setFavorite(2) also makes this true.
		return this.favorite != 0;
	}

	/**
	 * お気に入りを設定します。
	 *
	 * @param favorite 1:お気に入り 0:なし
	 */
	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	/**
	 * 表示順番を取得します。
	 *
	 * @return 表示順番
	 */
	public int getShowNumber() {
		return this.showNumber;
	}

	/**
	 * 表示順番を設定します。
	 *
	 * @param showNumber 表示順番
	 */
	public void setShowNumber(int showNumber) {
		this.showNumber = showNumber;
	}

	/**
	 * 本棚種別を設定します。
	 *
	 * @param shelfType 本棚種別
	 */
	public void setShelfType(int shelfType) {
		this.shelfType = shelfType;
	}

	/**
	 * 履歴状態を取得します。findContent の種別 (7, 8, 9, 10) です。
	 *
	 * @return 履歴状態
	 */
	public int getHistoryState() {
		// Returns the same field as getType and getContentType, whose values after row
		// construction are traced at getType.
		return this.type;
	}

	/**
	 * ストア検索に使う書籍IDを取得します (コンテンツID)。
	 *
	 * @return 書籍ID
	 */
	public String getLabelBookId() {
		return this.contentId;
	}

	/**
	 * ストア検索に使う名前を取得します (タイトル)。
	 *
	 * @return 名前
	 */
	public String getLabelName() {
		return this.title;
	}

	/**
	 * コンテンツ種別を取得します (getType() と同じ種別コード)。
	 *
	 * @return 種別
	 */
	public int getContentType() {
		return this.type;
	}

	/**
	 * 状態を取得します (同期状態)。
	 *
	 * @return 状態
	 */
	public int getStatus() {
		// syncState is never read from a cursor; it changes only through setSyncState. It
		// therefore stays 0 until a caller sets it, and getSyncState returns the same value.
		return this.syncState;
	}

	/**
	 * 種別を設定します。
	 *
	 * @param type 種別
	 */
	public void setDataType(int type) {
		this.type = type;
	}

	/**
	 * 引数 typeCodeにあった projection を返す。
	 *
	 * @param typeCode タイプコード
	 * @return projection
	 */
	static String[] getColumnNames(int typeCode) {
		// Each kind code matches at most one branch, so branch order does not matter. Kinds 13 and
		// 14 share one array, and any code without a branch, for example 5 or 99, falls through to
		// PROJECTION_DEFAULT.
		String[] projection = PROJECTION_DEFAULT;
		if (typeCode == KIND_1) {
			projection = PROJECTION_TYPE_1;
		} else if (typeCode == KIND_2) {
			projection = PROJECTION_TYPE_2;
		} else if (typeCode == KIND_3) {
			projection = PROJECTION_TYPE_3;
		} else if (typeCode == KIND_4) {
			projection = PROJECTION_TYPE_4;
		} else if (typeCode == KIND_7) {
			projection = PROJECTION_TYPE_7;
		} else if (typeCode == KIND_11) {
			projection = PROJECTION_TYPE_11;
		} else if (typeCode == KIND_17) {
			projection = PROJECTION_TYPE_17;
		} else if ((typeCode == KIND_14) || (typeCode == KIND_13)) {
			projection = PROJECTION_TYPE_13_14;
		} else if (typeCode == KIND_15) {
			projection = PROJECTION_TYPE_15;
		} else if (typeCode == KIND_16) {
			projection = PROJECTION_TYPE_16;
		}
		return projection;
	}

	/**
	 * オブジェクトを指定項目の降順で比較
	 *
	 * @param a1 一つ目のオブジェクト
	 * @param a2 二つ目のオブジェクト
	 * @param order ソートする項目
	 * @return 比較結果
	 */
	public static int compareByField(final ContentItem a1, final ContentItem a2, int order) {
		// A null item compares equal to anything, so it is neither sorted first nor last.
		if ((a1 == null) || (a2 == null)) return 0;

		String s1 = null;
		String s2 = null;
		// Order codes 3 and anything other than 0–3 both compare sortTitle. Codes 0, 1 and 2
		// select folderName, thumbnail and contentId.
		if (order == 0) {
			s1 = a1.folderName;
			s2 = a2.folderName;
		} else if (order == 1) {
			s1 = a1.thumbnail;
			s2 = a2.thumbnail;
		} else if (order == 2) {
			s1 = a1.contentId;
			s2 = a2.contentId;
		} else if (order == 3) {
			s1 = a1.sortTitle;
			s2 = a2.sortTitle;
		} else {
			s1 = a1.sortTitle;
			s2 = a2.sortTitle;
		}
		// The order is descending because s2 is compared with s1. For example, s1 "b" and s2 "a"
		// gives a negative result, so a1 sorts first. Two non-null values, even an empty one,
		// always take this branch, so "" sorts after "x".
		if ((s1 != null) && (s2 != null)) {
			return (s2.compareTo(s1));
		} else if ((!TextUtils.isEmpty(s1)) && (TextUtils.isEmpty(s2))) {
			return -1;
		} else if ((TextUtils.isEmpty(s1)) && (!TextUtils.isEmpty(s2))) {
			return 1;
		}
		return 0;
	}

	/**
	 * サーバ上のファイルパスを取得します。
	 *
	 * @return サーバ上のファイルパス
	 */
	public String getServerPath() {
		return this.serverPath;
	}

	/**
	 * フォルダか否かを返します。
	 *
	 * @return フォルダか否か
	 */
	public boolean isFolder() {
		// Kinds 0, 11, 14 and 16 treat a NULL FOLDER_FLAG as a folder. Kinds that never read the
		// flag leave the field false.
		return this.isFolder;
	}

	/**
	 * 最終閲覧日を取得します。
	 *
	 * @return 最終閲覧日
	 */
	public String getLastRead() {
		// Set only by the kind 4 branch, from the all_bookmark_info UPDATED column at position 12.
		return this.lastRead;
	}

	/**
	 * ラインマーカー数を取得します。
	 *
	 * @return ラインマーカー数
	 */
	public int getLinemarkCount() {
		return this.linemarkCount;
	}

	/**
	 * コンテンツのパスを取得します。
	 *
	 * @return コンテンツのパス
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * 最終ページを返す。
	 *
	 * @return 最終ページ
	 */
	int getLastPage() {
		return this.lastPage;
	}

	/**
	 * カバーパスを取得します。
	 *
	 * @return カバーパス
	 */
	public String getCoverPath() {
		// Kinds 0, 11, 14 and 16 fill this from the PARENT_ID column. Every other kind leaves it
		// null.
		return this.coverPath;
	}

	/**
	 * 既読位置を取得します。
	 *
	 * @return 既読位置
	 */
	public int getReadPosition() {
		return this.readPosition;
	}

	/**
	 * 読み仮名を取得します。
	 *
	 * @return 読み仮名
	 */
	public String getTitleKana() {
		return this.titleKana;
	}

	/**
	 * ソートキー用タイトルを取得します。
	 *
	 * @return ソートキー用タイトル
	 */
	public String getSortTitle() {
		return this.sortTitle;
	}

	/**
	 * グループ内のインデックスを取得します。
	 *
	 * @return グループ内のインデックス
	 */
	public int getIndexInGroup() {
		// For rows read through the shared path or kind 7, this is 1 when SQL_STATUS returned -1
		// and 0 otherwise. Kind 5 instead sets 1 when its two counts match.
		return this.indexInGroup;
	}

	/**
	 * サブタイトルを取得します。
	 *
	 * @return サブタイトル
	 */
	public String getSubTitle() {
		return this.subTitle;
	}

	/**
	 * 著者名を取得します。
	 *
	 * @return 著者名
	 */
	public String getAuthor() {
		return this.author;
	}

	/**
	 * コンテンツパスの sortPath を取得します。
	 *
	 * @return sortPath
	 */
	public String getSortPath() {
		return this.sortPath;
	}

	/**
	 * ファイルインデックスを取得します。
	 *
	 * @return ファイルインデックス
	 */
	public int getFileIndex() {
		return this.fileIndex;
	}

	/**
	 * sortKeyB をパスとして解決して返す。
	 *
	 * @return パス
	 */
	public String getDecodedPath() {
		// Delegates to ContentProviderUtils.resolveSdcardPath with the raw sortKeyB, the FILE_PATH
		// value read at position 2.
		return ContentProviderUtils.resolveSdcardPath(sortKeyB);
	}

	/**
	 * ソートキーBを取得します。
	 *
	 * @return ソートキーB
	 */
	public String getSortKeyB() {
		return this.sortKeyB;
	}

	/**
	 * タイトルを取得します。
	 *
	 * @return タイトル
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * ソート用 type を取得します。
	 *
	 * @return ソート用 type
	 */
	String getSortType() {
		return this.sortType;
	}

	/**
	 *
	 * @return unused
	 */
	public String getUnused() {
		return this.unused;
	}

	/**
	 * 並び順を取得します。
	 *
	 * @return 並び順
	 */
	int getSortOrder() {
		return this.sortOrder;
	}

	/**
	 * ロック状態を取得します。
	 *
	 * @return ロック状態
	 */
	public boolean isLocked() {
		return this.isLocked;
	}

	/**
	 * サブスクリプトを持つか否かを返します。
	 *
	 * @return サブスクリプト個数が 1 以上なら true
	 */
	public boolean hasSubscript() {
		// In the shared positional path, subscriptCount is 1 when folderName (LAST_READ_DATE) is
		// null or empty and 0 otherwise. A row with no last-read date therefore reports true here.
		// Kind 5 stores its actual count.
		return (this.subscriptCount > 0);
	}

	/**
	 * チェック済みにする
	 */
	public void mark() {
		this.marked = true;
	}

	/**
	 * 選択状態を設定
	 *
	 * @param state 選択状態
	 */
	public void setSelectState(int state) {
		this.selectState = state;
	}

	/**
	 * 同期状態を設定
	 *
	 * @param state 同期状態
	 */
	public void setSyncState(int state) {
		this.syncState = state;
	}

	/**
	 * 進捗を設定
	 *
	 * @param value 進捗
	 */
	public void setProgress(int value) {
		this.progress = value;
	}

	/**
	 * グループ内のインデックスを設定します。
	 *
	 * @param index グループ内のインデックス
	 */
	void setIndexInGroup(int index) {
		this.indexInGroup = index;
	}

	/**
	 * contentId及びtypeが一致すれば true を返す。
	 *
	 * @param obj 比較対象のオブジェクト
	 * @return contentId及びtypeが一致すれば true
	 */
	@Override
	public boolean equals(Object obj) {
		// An item whose contentId is null is never equal to anything, not even itself. This agrees
		// with hashCode returning 0 for it.
		if ((this.contentId == null) || (obj == null) || !(obj instanceof ContentItem)) {
			return false;
		}

		ContentItem item = (ContentItem) obj;

		// The non-short-circuit & evaluates both comparisons, which is harmless here. Because kind
		// 15 rows store KIND_13 as their type, a kind 15 item equals a kind 13 item with the same
		// ID.
		return (this.contentId.equals(item.contentId)) & (this.type == item.type);

	}

	/**
	 * サムネイルファイルパスを取得します。
	 *
	 * @return サムネイルファイルパス
	 */
	public String getThumbPath() {
		return this.thumbPath;
	}

	/**
	 * 付加情報を取得します。
	 *
	 * @return 付加情報
	 */
	public String getExtra() {
		return this.extra;
	}

	/**
	 * シリーズ内の順序を取得します。
	 *
	 * @return シリーズ内の順序
	 */
	public int getSeriesOrder() {
		return this.seriesOrder;
	}

	/**
	 * オーダーキーを取得します。
	 *
	 * @return オーダーキー
	 */
	public String getOrderKey() {
		return this.orderKey;
	}

	/**
	 * ブックマーク数を取得します。
	 *
	 * @return ブックマーク数
	 */
	public int getBookmarkCount() {
		return this.bookmarkCount;
	}

	/**
	 * 選択状態を取得します。
	 *
	 * @return 選択状態
	 */
	public int getSelectState() {
		return this.selectState;
	}

	/**
	 * チェック済みか否かを取得します。
	 *
	 * @return チェック済みか否か
	 */
	public boolean isMarked() {
		return this.marked;
	}

	/**
	 * サムネイルの有無を取得します (ページ数が 8 の場合は false)。
	 *
	 * @return サムネイルの有無
	 */
	public boolean hasThumb() {
		// The field is true when the FILE_PATH column read positionally was NULL. A page count of
		// exactly 8 then forces false, e.g. hasThumb true with pageCount 8 gives false and with
		// pageCount 7 gives true.
		return hasThumb && (getPageCount() != 8);
	}

	/**
	 * ID を取得します。
	 *
	 * @return ID
	 */
	public String getContentId() {
		return this.contentId;
	}

	/**
	 * キーをパスとして解決して返す。
	 *
	 * @return パス
	 */
	public String getDecodedKey() {
		// Resolves key, which comes from the COLUMN_FILE_PATH column by name, through the same
		// helper used by getDecodedPath.
		return ContentProviderUtils.resolveSdcardPath(key);
	}

	/**
	 * ソートキーCを取得します。
	 *
	 * @return ソートキーC
	 */
	public String getSortKeyC() {
		return sortKeyC;
	}

	/**
	 * 格納先パスを取得します。
	 *
	 * @return 格納先パス
	 */
	public String getStoragePath() {
		return storagePath;
	}

	/**
	 * ハッシュ値を取得します。
	 *
	 * @return ハッシュ値
	 */
	public String getHash() {
		return this.hash;
	}

	/**
	 * 同期状態を取得します。
	 *
	 * @return 同期状態
	 */
	public int getSyncState() {
		return this.syncState;
	}

	/**
	 * 進捗を取得します。
	 *
	 * @return 進捗
	 */
	public int getProgress() {
		return this.progress;
	}

	/**
	 * ファイルサイズを取得します。
	 *
	 * @return ファイルサイズ
	 */
	public long getFileSize() {
		// Kinds 1 and 2 fill this from the length of the file on disk. Kinds 0, 14, 16 and 17 copy
		// a column value, and 0 stands for both a NULL column and a missing file.
		return fileSize;
	}

	/**
	 * グループキーを取得します.
	 *
	 * @return グループキー
	 */
	public String getGroupKey() {
		return this.groupKey;
	}

	/**
	 * 新着コンテンツか否かを取得します。
	 *
	 * @return 新着コンテンツか否か
	 */
	public boolean isNew() {
		// Only the kind 13 branch sets this field; every other kind leaves it false.
		return this.isNew;
	}

	/**
	 * 種別を返す。
	 *
	 * @return 種別
	 */
	public int getType() {
		// After row construction the type is the kind itself for kinds 3, 4, 5, 7, 12 and 13,
		// KIND_13 for kind 15, and KIND_6 for every other kind. The five-argument constructor
		// stores whatever code it is given.
		return this.type;
	}

	/**
	 * ページ数を取得します。
	 *
	 * @return ページ数
	 */
	public int getPageCount() {
		return this.pageCount;
	}

	/**
	 * フォルダ名を取得します。
	 *
	 * @return フォルダ名
	 */
	public String getFolderName() {
		return this.folderName;
	}

	/*
	 * contentIdから計算したハッシュコードを返却
	 */
	@Override
	public int hashCode() {
		// Only contentId feeds the hash, so items that differ only in type share a bucket but are
		// not equal, which keeps the equals/hashCode contract.
		if (this.contentId != null) {
			return this.contentId.hashCode();
		} else {
			return 0;
		}
	}

	/*
	 * 引数のカーソルから型に応じた項目にデータを格納し、自分のインスタンスを生成
	 */
	ContentItem(final Context context, final int typeCode, final Cursor cursor) {
		// Starting at -1 lets each ++index read position 0 first. The numbered trailing comments
		// give the column position each read consumes.
		int index = -1;
		// 位置で読まない列は名前で先に読む
		readCatalogueColumns(cursor);
		// Kind 5 reads six columns and returns before any shared read. A count of 0 leaves
		// folderName null and subscriptCount 0, while 3 gives folderName "3" and subscriptCount 3.
		// Counts 2 and 2 at positions 4 and 5 set indexInGroup to 1, and 2 and 5 set it to 0.
		if (typeCode == KIND_5) {
			this.type = typeCode;
			this.contentId = cursor.getString(++index); // 00
			this.title = cursor.getString(++index); // 01
			this.sortType = cursor.getString(++index); // 02
			int count = cursor.getInt(++index); // 03
			if (count == 0) {
				this.folderName = null;
				this.subscriptCount = 0;
			} else {
				this.folderName = String.valueOf(count);
				this.subscriptCount = count;
			}

			int firstCount = cursor.getInt(++index); // 04
			int secondCount = cursor.getInt(++index); // 05
			this.indexInGroup = (firstCount == secondCount) ? 1 : 0;
			return;
		}

		// Follows PROJECTION_TYPE_7. A NULL status becomes 0, so only an explicit -1 marks the
		// item through indexInGroup.
		if (typeCode == KIND_7) {
			this.type = typeCode;
			this.contentId = cursor.getString(++index); // 00
			this.title = cursor.getString(++index); // 01
			this.path = cursor.getString(++index); // 02
			this.sortTitle = cursor.getString(++index); // 03
			int status = cursor.isNull(++index) ? 0 : cursor.getInt(index); // 04
			this.indexInGroup = (status == -1) ? 1 : 0;
			return;
		}
		// Kind 12 reads nine positions in its own order, with contentId at 7 rather than 0.
		// subscriptCount is 1 when folderName is null or empty, and hasThumb is true when position
		// 8 is NULL.
		if (typeCode == KIND_12) {
			this.type = typeCode;
			this.author = cursor.getString(++index); // 00
			this.title = cursor.getString(++index); // 01
			this.sortType = cursor.getString(++index); // 02
			this.sortTitle = cursor.isNull(++index) ? null : cursor.getString(index); // 03
			this.folderName = cursor.isNull(++index) ? null : cursor.getString(index); // 04
			this.subscriptCount = TextUtils.isEmpty(this.folderName) ? 1 : 0;
			this.sortKeyB = cursor.isNull(++index) ? null : cursor.getString(index); // 05
			this.titleKana = cursor.isNull(++index) ? null : cursor.getString(index); // 06
			this.indexInGroup = 0;
			this.contentId = cursor.getString(++index); // 07
			this.hasThumb = cursor.isNull(++index); // 08
			return;
		}

		// Uses absolute positions from PROJECTION_TYPE_13_14 rather than a running index, so
		// columns 1, 7, 9–14, 18, 20 and 22–24 are skipped.
		if(typeCode == KIND_13) {
			this.type = typeCode;
			this.contentId = cursor.getString(0);
			this.sortKeyB = cursor.isNull(2) ? null : cursor.getString(2);
			this.thumbPath = cursor.getString(3);
			this.titleKana = cursor.isNull(4) ? null : cursor.getString(4);
			this.sortTitle = cursor.isNull(5) ? null : cursor.getString(5);
			this.hasThumb = cursor.isNull(19);
			this.progress = cursor.getInt(6);
			// Favourite is derived from whether position 6 (SQL_LATEST_DATE) is NULL, the same
			// test the shared path uses.
			this.favorite = cursor.isNull(6) ? 0 : 1;
			this.folderName = cursor.isNull(8) ? null : cursor.getString(8);
			this.thumbnail = cursor.isNull(21) ? null : cursor.getString(21);
			this.title = cursor.getString(15);
			this.subTitle = cursor.getString(15);
			this.sortType = cursor.getString(25);
			this.author = cursor.getString(17);
			final int NEW=0x00000004;
			this.indexInGroup=0;
			// This is an exact comparison, not a bit test. The value at position 16 (the page
			// count column in PROJECTION_TYPE_13_14) must equal 4: 4 gives true, while 5 or 6
			// gives false.
			this.isNew = cursor.getInt(16) == NEW;
			return;

		}

		// The stored type is KIND_13, not KIND_15, so getType, equals and the comparators treat
		// these items as kind 13 items.
		if(typeCode == KIND_15){
			this.type = KIND_13;
			this.contentId = cursor.getString(0);
			this.sortKeyB = cursor.isNull(2) ? null : cursor.getString(2);
			// Empty strings rather than null are stored here, so callers testing these fields for
			// null see a value.
			this.thumbPath ="";
			this.titleKana ="";
			this.sortTitle = cursor.isNull(5) ? null : cursor.getString(5);
			this.hasThumb = cursor.isNull(19);
			this.progress = cursor.getInt(6);
			this.favorite = cursor.isNull(6) ? 0 : 1;
			this.folderName = cursor.isNull(8) ? null : cursor.getString(8);
			this.thumbnail = cursor.isNull(21) ? null : cursor.getString(21);
			// タイトルが無い場合は既定の文字列を使う
			String name = cursor.isNull(3) ? context.getString(StringIds.UNTITLED): cursor.getString(3);
			this.title = name;
			this.subTitle = name;
			this.author = cursor.getString(20);
			this.indexInGroup=0;
			this.sortType = cursor.getString(24);
			return;
		}

		// Every kind that reaches this point gets KIND_6 first. The kind 3 and kind 4 branches
		// overwrite it with their own code. Kinds with no branch below, such as 6, 8, 9 and 10,
		// read only positions 0–9.
		this.type = KIND_6;

		this.contentId = cursor.getString(++index); // 00
		this.title = cursor.getString(++index); // 01
		this.sortKeyB = cursor.getString(++index); // 02
		this.thumbPath = cursor.getString(++index); // 03
		this.titleKana = cursor.getString(++index); // 04
		this.sortTitle = cursor.getString(++index); // 05
		// cursor.getInt is applied to the date subquery at this position.
		this.progress = cursor.getInt(++index); // 06
		// 06 is SQL_LATEST_DATE, the date of the live favourite (tag 0) row, so NULL means not a favourite.
		this.favorite = cursor.isNull(index) ? 0 : 1;
		// A NULL status becomes 0 so that only a real -1 sets indexInGroup to 1.
		int status = cursor.isNull(++index) ? 0 : cursor.getInt(index); // 07
		this.indexInGroup = (status == -1) ? 1 : 0;
		this.folderName = cursor.getString(++index); // 08
		// This is the inverse of kind 5: an empty or null folderName gives subscriptCount 1 and
		// any text gives 0.
		this.subscriptCount = TextUtils.isEmpty(this.folderName) ? 1 : 0;
		this.path = cursor.getString(++index); // 09

		// Reads PROJECTION_DEFAULT positions 10–24 in order.
		if (typeCode == KIND_0) {
			this.serverPath = cursor.getString(++index); // 10
			this.storagePath = cursor.getString(++index); // 11
			this.coverPath = cursor.getString(++index); // 12
			this.sortPath = cursor.getString(++index); // 13
			this.hash = cursor.getString(++index); // 14
			this.readPosition = cursor.getInt(++index); // 15
			this.subTitle = cursor.getString(++index); // 16
			this.pageCount = cursor.getInt(++index); // 17
			// Position 18 is the series ID alias, so author holds the series ID for kind 0 rows.
			this.author = cursor.isNull(++index) ? null : cursor.getString(index); // 18
			this.sortOrder = cursor.isNull(++index) ? 0 : cursor.getInt(index); // 19
			// True when the FILE_PATH column is NULL.
			this.hasThumb = cursor.isNull(++index); // 20
			this.thumbnail = cursor.isNull(++index) ? null : cursor.getString(index); // 21
			// The value is read as an int and widened to long. A NULL column gives 0.
			this.fileSize = cursor.isNull(++index) ? 0l :cursor.getInt(index); // 22
			// A NULL folder flag is treated as a folder; otherwise any non-zero value means
			// folder.
			this.isFolder = cursor.isNull(++index) ? true :cursor.getInt(index) != 0; // 23
			// Position 24 is SQL_CONTENTS_COUNT, so any live status-0 tbl_contents row, for
			// example a count of 1, marks the item locked.
			this.isLocked = cursor.isNull(++index) ? false : (cursor.getInt(index) > 0); // 24
		} else if (typeCode == KIND_1) {
			this.sortType = cursor.getString(++index); // 10
			this.sortPath = cursor.getString(++index); // 11
			this.bookmarkCount = cursor.getInt(++index); // 12
			this.linemarkCount = cursor.getInt(++index); // 13
			this.pageCount = cursor.getInt(++index); // 14
			this.readPosition = cursor.getInt(++index); // 15
			this.serverPath = cursor.getString(++index); // 16
			this.sortOrder = cursor.isNull(++index) ? 0 : cursor.getInt(index); // 17
			// The FILE_PATH at position 18 is not stored. It only locates the file, and resolving
			// it does file-system I/O for each row.
			String p = cursor.getString(++index); // 18
			if (p == null) {
				this.fileSize = 0;
			} else {
				final File f = new File(
						ContentProviderUtils.resolveSdcardPath(p));
				// A path that resolves to a missing file yields size 0, the same as a NULL path.
				if (f.exists()) {
					this.fileSize = f.length();
				} else {
					this.fileSize = 0;
				}
			}
		} else if ((typeCode == KIND_2) || (typeCode == KIND_17)) {
			this.groupKey = cursor.getString(++index); // 10
			this.bookmarkCount = cursor.getInt(++index); // 11
			this.linemarkCount = cursor.getInt(++index); // 12
			this.sortKeyC = cursor.getString(++index); // 13
			this.storagePath = cursor.getString(++index); // 14
			this.pageCount = cursor.getInt(++index); // 15
			this.fileIndex = cursor.getInt(++index); // 16
			this.readPosition = cursor.getInt(++index); // 17
			String p = cursor.getString(++index); // 18
			// Kind 17 takes the stored size from position 21 and skips the disk check, but index
			// has still advanced past 18, so 19 and 20 are read next as for kind 2.
			if (typeCode == KIND_17) {
				this.fileSize = cursor.isNull(21) ? 0l : cursor.getInt(21);
			} else if (p == null) {
				this.fileSize = 0;
			} else {
				final File file = new File(
						ContentProviderUtils.resolveSdcardPath(p));
				if (file.exists()) {
					this.fileSize = file.length();
				} else {
					this.fileSize = 0;
				}
			}
			this.subTitle = cursor.getString(++index); // 19
			this.serverPath = cursor.getString(++index); // 20
		} else if (typeCode == KIND_3) {
			// Overwrites the KIND_6 set above so that kind 3 items keep their own type.
			this.type = typeCode;
			this.sortType = cursor.getString(++index); // 10
			this.readPosition = cursor.getInt(++index); // 11
			this.pageCount = cursor.getInt(++index); // 12
			this.serverPath = cursor.getString(++index); // 13
		} else if (typeCode == KIND_4) {
			// orderKey and lastRead come from the all_bookmark_info CURRENT_POSITION and UPDATED
			// columns of PROJECTION_TYPE_4. The type is again restored to the kind code.
			this.type = typeCode;
			this.sortType = cursor.getString(++index); // 10
			this.orderKey = cursor.getString(++index); // 11
			this.lastRead = cursor.getString(++index); // 12
			this.readPosition = cursor.getInt(++index); // 13
			this.pageCount = cursor.getInt(++index); // 14
			this.serverPath = cursor.getString(++index); // 15
		} else if (typeCode == KIND_11) {
			this.serverPath = cursor.getString(++index); // 10
			this.storagePath = cursor.getString(++index); // 11
			this.coverPath = cursor.getString(++index); // 12
			this.sortPath = cursor.getString(++index); // 13
			this.hash = cursor.getString(++index); // 14
			this.readPosition = cursor.getInt(++index); // 15
			this.subTitle = cursor.getString(++index); // 16
			this.pageCount = cursor.getInt(++index); // 17
			// Position 18 holds the mst_subscript count, or the literal -1 in the variant
			// projections, so seriesOrder is a count or -1.
			this.seriesOrder = cursor.getInt(++index); // 18
			this.hasThumb = cursor.isNull(++index); // 19
			this.isFolder = cursor.isNull(++index) ? true : cursor.getInt(index) != 0; // 20
		} else if (typeCode == KIND_14) {
			this.serverPath = cursor.getString(++index); // 10
			this.coverPath = cursor.getString(++index); // 11
			this.sortPath = cursor.getString(++index); // 12
			this.hash = cursor.getString(++index); // 13
			this.readPosition = cursor.getInt(++index); // 14
			this.subTitle = cursor.getString(++index); // 15
			this.pageCount = cursor.getInt(++index); // 16
			this.author = cursor.isNull(++index) ? null : cursor.getString(index); // 17
			this.sortOrder = cursor.isNull(++index) ? 0 : cursor.getInt(index); // 18
			this.hasThumb = cursor.isNull(++index); // 19
			this.extra = cursor.isNull(++index) ? null : cursor.getString(index); // 20
			this.thumbnail = cursor.isNull(++index) ? null : cursor.getString(index); // 21
			this.fileSize = cursor.isNull(++index) ? 0l :cursor.getInt(index); // 22
			this.isFolder = cursor.isNull(++index) ? true :cursor.getInt(index) != 0; // 23
			this.sortType = cursor.isNull(++index) ? null :cursor.getString(index); // 24
			// The absolute read skips position 25 (SORT_TYPE_ALT) and tests SQL_CONTENTS_COUNT at
			// 26: a count above zero means locked.
			this.isLocked = cursor.isNull(26) ? false : (cursor.getInt(26) > 0);
		}  else if (typeCode == KIND_16) {
			// Kind 16 uses absolute PROJECTION_TYPE_16 positions. 15, 17, 20–23, 26 and 27 are not
			// read here, so subTitle, author, extra, thumbnail and sortType keep their defaults.
			this.serverPath = cursor.getString(10);
			this.coverPath = cursor.getString(11);
			this.sortPath = cursor.getString(12);
			this.hash = cursor.getString(13);
			this.readPosition = cursor.getInt(14);
			this.pageCount = cursor.getInt(16);
			this.sortOrder = cursor.isNull(18) ? 0 : cursor.getInt(18);
			this.hasThumb = cursor.isNull(19);
			this.fileSize = cursor.isNull(24) ? 0l :cursor.getInt(24);
			this.isFolder = cursor.isNull(25) ? true :cursor.getInt(25) != 0;
			this.isLocked = cursor.isNull(28) ? false : (cursor.getInt(28) > 0);
		}
	}

	/*
	 * CATALOGUE_COLUMNS などを列名で読む。カーソルに無い列は既定値のまま。
	 */
	private void readCatalogueColumns(final Cursor cursor) {
		// Each read passes the current field as its fallback, so a column that is absent or NULL
		// leaves the default in place. Rows from the five-argument constructor never pass through
		// here.
		this.contentsType = readInt(cursor, ContentsMasterTable.CONTENTS_TYPE, this.contentsType);
		this.mimeType = readString(cursor, ContentsMasterTable.MIME_TYPE, this.mimeType);
		// description and publishDate both take the START_DATE column, so both getters return the
		// same text.
		this.description = readString(cursor, ContentsMasterTable.START_DATE, this.description);
		this.headline = readString(cursor, ContentsMasterTable.HEADLINE, this.headline);
		this.version = readString(cursor, ContentsMasterTable.VERSION, this.version);
		this.edition = readString(cursor, ContentsMasterTable.ISSUE_TYPE, this.edition);
		this.genre = readString(cursor, ContentsMasterTable.GENRE, this.genre);
		this.series = readString(cursor, ContentsMasterTable.SERIES_NAME, this.series);
		this.volume = readString(cursor, ContentsMasterTable.VOLUME_NO, this.volume);
		this.displayName = readString(cursor, ContentsMasterTable.DISPLAY_NAME, this.displayName);
		this.expireDate = readString(cursor, ContentsMasterTable.EXPIRE_DATE, this.expireDate);
		this.limitDate = readString(cursor, ContentsMasterTable.NOT_AFTER, this.limitDate);
		this.publishDate = readString(cursor, ContentsMasterTable.START_DATE, this.publishDate);
		this.lastReadDate = readString(cursor, ContentsMasterTable.LAST_READ, this.lastReadDate);
		this.updateDate = readString(cursor, ContentsMasterTable.UPDATE_DATE, this.updateDate);
		this.registDate = readString(cursor, ContentsMasterTable.REGIST_DATE, this.registDate);
		this.protectFlag = readInt(cursor, ContentsMasterTable.PROTECT_FLAG, this.protectFlag);
		this.cloudShelfFlag = readInt(cursor, ContentsMasterTable.CLOUD_SHELF_FLAG, this.cloudShelfFlag);
		// cloudKey and seriesId are both filled from the SERIES_ID column.
		this.cloudKey = readString(cursor, ContentsMasterTable.SERIES_ID, this.cloudKey);
		this.detailUrl = readString(cursor, ContentsMasterTable.DETAIL_URL, this.detailUrl);
		this.note = readString(cursor, ContentsMasterTable.NOTE, this.note);
		this.seriesId = readString(cursor, ContentsMasterTable.SERIES_ID, this.seriesId);
		this.subscriptionId = readString(cursor, ContentsMasterTable.PARENT_ID, this.subscriptionId);
		this.downloadState = readInt(cursor, ContentsMasterTable.DOWNLOAD_STATE, this.downloadState);
		this.groupKey = readString(cursor, ContentsMasterTable.COLUMN_GROUP_KEY, this.groupKey);
		// Filling key here is what makes getFilePath, getKey, getDecodedKey and isSaved work for
		// rows from every kind except kind 7. PROJECTION_TYPE_7 does not append this column.
		this.key = readString(cursor, ContentsMasterTable.COLUMN_FILE_PATH, this.key);
		// These aliases are appended only to PROJECTION_TYPE_4, so other kinds keep null.
		this.markerId = readString(cursor, MARKER_ID_ALIAS, this.markerId);
		this.marker = readString(cursor, MARKER_ALIAS, this.marker);
	}

	/**
	 * A column index below zero means the column was not found. A NULL value and a missing column
	 * both return the caller's fallback.
	 */
	private static String readString(final Cursor cursor, final String name, final String value) {
		final int i = columnIndex(cursor, name);
		return ((i < 0) || cursor.isNull(i)) ? value : cursor.getString(i);
	}

	/**
	 * Integer twin of readString with the same fallback rules. For example, a NULL PROTECT_FLAG
	 * keeps the existing 0.
	 */
	private static int readInt(final Cursor cursor, final String name, final int value) {
		final int i = columnIndex(cursor, name);
		return ((i < 0) || cursor.isNull(i)) ? value : cursor.getInt(i);
	}

	/*
	 * 列の位置を名前で探す。MatrixCursor に写した行は "mst_contents." 付きの列名のままなので、それも探す。
	 */
	private static int columnIndex(final Cursor cursor, final String name) {
		// Exact name lookup first. Android's Cursor.getColumnIndex returns -1 when there is no
		// column with that name.
		final int i = cursor.getColumnIndex(name);
		if (i >= 0) {
			return i;
		}
		final String[] names = cursor.getColumnNames();
		// For example, with columns "_id" and "mst_contents.genre", looking up "genre" fails the
		// exact match and then matches index 1 here. The first column whose name ends with the
		// dotted name wins.
		for (int k = 0; k < names.length; k++) {
			if (names[k].endsWith("." + name)) {
				return k;
			}
		}
		return -1;
	}

	/*
	 * インスタンス変数をセットし、オブジェクトを生成
	 */
	ContentItem(final int typeCode, final String contentId, final String title, final String path, final String key) {
		// Only these fields are set. All catalogue-derived fields keep their defaults, because
		// readCatalogueColumns is not called.
		this.type = typeCode;
		this.contentId = contentId;
		this.title = title;
		this.path = path;
		this.key = key;
		// Both lookups that build items this way (findContent and the sample) pass the mime type here.
		this.mimeType = path;
	}

	/**
	 * Every step uses compareByField, which is descending. Items order by thumbnail descending,
	 * then sortTitle descending, then contentId descending, and null values go after non-empty
	 * ones.
	 */
	static class DefaultOrderComparator implements java.util.Comparator<ContentItem>, java.io.Serializable {
		private static final long serialVersionUID = -7209828330459975927L;

		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			int n = compareByField(o1, o2, 1);
			if (n == 0) {
				n = compareByField(o1, o2, 3);
				if (n == 0) {
					n = compareByField(o1, o2, 2);
				}
			}
			return n;
		}
	}

	/**
	 * Like DefaultOrderComparator but with folderName (descending) as the first key.
	 */
	static class CombinedOrderComparator implements java.util.Comparator<ContentItem>, java.io.Serializable {
		private static final long serialVersionUID = 5486688828103847484L;

		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			int n = compareByField(o1, o2, 0);
			if (n == 0) {
				n = compareByField(o1, o2, 1);
				if (n == 0) {
					n = compareByField(o1, o2, 3);
					if (n == 0) {
						n = compareByField(o1, o2, 2);
					}
				}
			}
			return n;
		}
	}

	/**
	 * 並び順の昇順、次にソート用タイトルの降順、次にIDの昇順で並べる
	 */
	static class OffsetTitleComparator implements java.util.Comparator<ContentItem>, java.io.Serializable {
		private static final long serialVersionUID = 826959815985038657L;

		/**
		 * Orders by sortOrder ascending: 2 against 5 gives -3, so the first item goes first. Ties
		 * fall through to the titles.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			int n = o1.sortOrder - o2.sortOrder;
			if (n == 0) {
				final String t1 = o1.sortTitle;
				final String t2 = o2.sortTitle;

				// Titles are compared descending. Only an exact title tie reaches the ID
				// comparison, which is ascending with a null ID placed last.
				if ((t1 != null) && (t2 != null)) {
					n = t2.compareTo(t1);
					if (n == 0) {
						final String i1 = o1.contentId;
						final String i2 = o2.contentId;

						if ((i1 != null) && (i2 != null)) {
							return i1.compareTo(i2);
						} else if ((i1 == null) && (i2 == null)) {
							return 0;
						} else if (i1 != null) {
							return -1;
						} else {
							return 1;
						}
					}
				} else if ((t1 == null) && (t2 == null)) {
					return 0;
				} else if (t1 != null) {
					return -1;
				} else {
					return 1;
				}
			}
			return n;
		}
	}

	/**
	 * 並び順の昇順、次に path の昇順、次にIDの昇順で並べる
	 */
	static class OffsetPathComparator implements java.util.Comparator<ContentItem>, java.io.Serializable {
		private static final long serialVersionUID = -5558420329912181123L;

		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			// Same sortOrder-first rule, but ties are broken by sortPath ascending and then
			// contentId ascending.
			int n = o1.sortOrder - o2.sortOrder;
			if (n == 0) {
				final String p1 = o1.sortPath;
				final String p2 = o2.sortPath;

				if ((p1 != null) && (p2 != null)) {
					n = p1.compareTo(p2);
					if (n == 0) {
						final String i1 = o1.contentId;
						final String i2 = o2.contentId;

						if ((i1 != null) && (i2 != null)) {
							return i1.compareTo(i2);
						} else if ((i1 == null) && (i2 == null)) {
							return 0;
						} else if (i1 != null) {
							return -1;
						} else {
							return 1;
						}
					}
				} else if ((p1 == null) && (p2 == null)) {
					return 0;
				} else if (p1 != null) {
					return -1;
				} else {
					return 1;
				}
			}
			return n;
		}
	}

	/**
	 * pathの降順で並べる
	 *
	 */
	static class PathDescComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = -4361592271435840829L;

		/**
		 * sortPath descending, then contentId ascending. A null path or a null ID sorts after a
		 * non-null one.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String p1 = o1.sortPath;
			final String p2 = o2.sortPath;

			if ((p1 != null) && (p2 != null)) {
				int n = p2.compareTo(p1);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;

				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((p1 == null) && (p2 == null)) return 0;
			else if (p1 == null) return 1;
			else return -1;
		}
	}

	/**
	 * pathの昇順で並べる
	 *
	 */
	static class PathAscComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = 2316551982703971608L;

		/**
		 * Ascending counterpart of PathDescComparator, with the same null-last rules.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String p1 = o1.sortPath;
			final String p2 = o2.sortPath;

			if ((p1 != null) && (p2 != null)) {
				int n = p1.compareTo(p2);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;

				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((p1 == null) && (p2 == null)) return 0;
			else if (p1 == null) return 1;
			else return -1;
		}
	}

	/**
	 * 種別でソート
	 *
	 */
	static class TypeComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = -6695046870917259601L;

		/**
		 * Orders by sortType ascending, then contentId ascending, with nulls last at both levels.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String p1 = o1.sortType;
			final String p2 = o2.sortType;

			if ((p1 != null) && (p2 != null)) {
				int n = p1.compareTo(p2);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;

				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((p1 == null) && (p2 == null)) return 0;
			else if (p1 == null) return 1;
			else return -1;
		}
	}

	/**
	 * titleの昇順で並べる
	 *
	 */
	static class TitleAscComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = 2175377641362612941L;

		/**
		 * sortTitle ascending, then contentId ascending, with a null title or ID placed last.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String t1 = o1.sortTitle;
			final String t2 = o2.sortTitle;

			if ((t1 != null) && (t2 != null)) {
				int n = t1.compareTo(t2);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;

				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((t1 == null) && (t2 == null)) return 0;
			else if (t1 == null) return 1;
			else return -1;
		}
	}

	/**
	 * sortTitle descending, then contentId ascending. Here null and empty titles are treated
	 * alike: null against "a" gives 1, while null against "" falls through to the ID comparison.
	 */
	static class TitleDescComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = 5780255283639589614L;

		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String t1 = o1.sortTitle;
			final String t2 = o2.sortTitle;

			if ((t1 != null) && (t2 != null)) {
				int n = t2.compareTo(t1);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;

				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((TextUtils.isEmpty(t1)) && (!TextUtils.isEmpty(t2))) return 1;
			else if ((!TextUtils.isEmpty(t1)) && (TextUtils.isEmpty(t2))) return -1;
			else {
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;
				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			}
		}
	}

	/**
	 * folder Nameの逆順
	 *
	 */
	static class FolderDescComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = -4029087173261144582L;

		/**
		 * folderName (the LAST_READ_DATE value) descending, then contentId ascending, with a null
		 * folder name placed last.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String f1 = o1.folderName;
			final String f2 = o2.folderName;

			if ((f1 != null) && (f2 != null)) {
				int n = f2.compareTo(f1);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;

				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((f1 == null) && (f2 == null)) return 0;
			else if (f1 == null) return 1;
			else return -1;
		}
	}

	/**
	 * ソート用タイトルの逆順
	 *
	 */
	public static class TitleDescOrderComparator implements Comparator<ContentItem>, Serializable {
		private static final long serialVersionUID = -6899498870163693287L;

		/**
		 * Same as TitleDescComparator when both titles are non-null. If either title is null, two
		 * nulls tie without comparing IDs and a null title sorts last, while an empty string is
		 * still ordered by compareTo.
		 */
		public int compare(final ContentItem o1, final ContentItem o2) {
			if ((o1 == null) || (o2 == null)) return 0;
			final String t1 = o1.sortTitle;
			final String t2 = o2.sortTitle;
			if ((t1 != null) && (t2 != null)) {
				int n = t2.compareTo(t1);
				if (n != 0) return n;
				final String i1 = o1.contentId;
				final String i2 = o2.contentId;
				if ((i1 != null) && (i2 != null)) return i1.compareTo(i2);
				else if ((i1 == null) && (i2 == null)) return 0;
				else if (i1 == null) return 1;
				else return -1;
			} else if ((t1 == null) && (t2 == null)) return 0;
			else if (t1 == null) return 1;
			else return -1;
		}
	}

    /**
     * Filled by name in readCatalogueColumns from the SERIES_ID column, the same value as
     * cloudKey.
     */
    private String seriesId;
    /**
     * Filled by name from the PARENT_ID catalogue column.
     */
    private String subscriptionId;
    private String publishDate;
    /**
     * Filled by name from DOWNLOAD_STATE. Any non-zero value makes isDownloadTarget true.
     */
    private int downloadState;
    private String detailUrl;
    private String publisher;
    private int playState;
    private boolean openable;
    private String limitDate;
    private String cloudKey;
    private String note;
    private String figureNumber;
    private String bookNumber;
    private String classificationNumber;
    private String libClassificationNumber;
    private String subscriptionDate;
    private int partNumber;
    private int pageNumber;
    private int sourcePdfFlag;

    public String getSeriesId() { return seriesId; }
    public int getGroupType() { return this.type; }
    public String getSubscriptionId() { return subscriptionId; }
    public String getPublishDate() { return publishDate; }
    public boolean isDownloadTarget() { return this.downloadState != 0; }
    /**
     * storagePath is set only by kinds 0, 2, 11 and 17, so other kinds return null here.
     */
    public String getLocalPath() { return this.storagePath; }
    public String getDetailUrl() { return detailUrl; }
    /** The desk's favourite flag (DataItem.purchased, which its add/remove favourite set): tag 0. */
    public boolean isPurchased() { return isFavorite(); }
    /**
     * extra is set only by kind 14, from the EXTRA alias column.
     */
    public String getContent() { return this.extra; }
    public String getSeriesName() { return this.series; }
    public String getPublisher() { return publisher; }
    public int getPlayState() { return playState; }
    public boolean isOpenable() { return openable; }
    public String getSummary() { return this.description; }
    public void setPlayState(int a0) { this.playState = a0; }
    public String getStoreUrl() { return this.detailUrl; }
    public boolean isStored() { return isSaved(); }
    /**
     * True only when the file is not on the device, the cloud flag is set and the kind is not 4.
     * For example, an empty key, cloudShelfFlag 1 and contentsType 2 give true, while contentsType
     * 4 gives false.
     */
    public boolean isDownloadable() { return isOnNet() && (this.contentsType != 4); }
    public String getExpiryDate() { return this.expireDate; }
    public String getLimitDate() { return limitDate; }
    /**
     * lastPage starts at -1.
     */
    public int getPageIndex() { return this.lastPage; }
    public String getCloudKey() { return cloudKey; }
    public int getContentKind() { return this.contentsType; }
    public String getNote() { return note; }
    public String getFigureNumber() { return figureNumber; }
    public String getBookNumber() { return bookNumber; }
    public String getClassificationNumber() { return classificationNumber; }
    public String getLibClassificationNumber() { return libClassificationNumber; }
    public String getFileType() { return this.mimeType; }
    public String getSubscriptionDate() { return subscriptionDate; }
    public String getPublishedDate() { return this.publishDate; }
    public int getPartNumber() { return partNumber; }
    public int getPageNumber() { return pageNumber; }
    public int getSourcePdfFlag() { return sourcePdfFlag; }
    public String getDeadlineDate() { return this.limitDate; }
    /**
     * Returns the My-clip test, true only when contentsType is 4.
     */
    public boolean getSubKey() { return isMyClip(); }
    public String getExpirationDate() { return this.expireDate; }

    /*
     * 本棚・クラウド本棚が呼ぶ名前。それぞれ上の項目を返す。
     */
    public int getKind() { return this.type; }
    public int getListType() { return this.type; }
    public String getKey() { return this.key; }
    public String getSubtitle() { return this.subTitle; }
    public String getGroupName() { return this.series; }
    /**
     * Returns groupKey, which for kinds 2 and 17 is the positional GROUP_KEY and otherwise the
     * value read by name.
     */
    public String getParentId() { return this.groupKey; }
    /**
     * The default selectState of -1, like 0, reads as not selected; only positive states count.
     */
    public boolean isSelected() { return this.selectState > 0; }
    /** 秘密本 (タグ-1) なら 1。SQL_STATUS から読んだ値 */
    public int getSecretFlag() { return this.indexInGroup; }
    /**
     * Returns the raw flag, which the row constructors set to 0 or 1 and setFavorite may set to
     * any int.
     */
    public int getFavoriteNum() { return this.favorite; }
    /**
     * Both marker-count names return the line-marker count, which only kinds 1, 2 and 17 read by
     * position.
     */
    public int getMarkerCount() { return this.linemarkCount; }
    public int getMarkCount() { return this.linemarkCount; }
    public String getMarkerId() { return this.markerId; }
    public String getBookmarkId() { return this.markerId; }
    public String getMarker() { return this.marker; }
    /**
     * Returns readPosition under another name.
     */
    public int getDepth() { return this.readPosition; }
    /** 最終閲覧日が無ければ 0 (未読) */
    public int getReadState() { return TextUtils.isEmpty(this.lastReadDate) ? 0 : 1; }
    public String getLastDate() { return this.lastReadDate; }
    /**
     * getLastSubDate returns updateDate, getPurchaseDate returns registDate, and getStartDate
     * returns publishDate; each was read by name in readCatalogueColumns.
     */
    public String getLastSubDate() { return this.updateDate; }
    public String getPurchaseDate() { return this.registDate; }
    public String getStartDate() { return this.publishDate; }
    public String getExpireDate() { return this.expireDate; }
    public String getMimeType() { return this.mimeType; }
    public String getDescription() { return this.description; }
    public String getDetailLong() { return this.description; }
    public String getDetailShort() { return this.headline; }
    public String getDetail() { return this.headline; }
    public String getVersion() { return this.version; }
    public String getEdition() { return this.edition; }
    public String getGenre() { return this.genre; }
    public String getSeries() { return this.series; }
    public String getVolume() { return this.volume; }
    public String getDisplayName() { return this.displayName; }
    public int getProtectFlag() { return this.protectFlag; }
    public int getProtect() { return this.protectFlag; }
    /**
     * Returns the cloud shelf flag, the same value isOnNet tests for non-zero.
     */
    public int getSynchronize() { return this.cloudShelfFlag; }
    /** コンテンツ種別。4 (My抜き書き) はストアの販売・ダウンロード対象外 */
    public int getKindFlag() { return this.contentsType; }
    /**
     * These three names, like getKindFlag and getContentKind, all return contentsType unchanged.
     */
    public int getStoreType() { return this.contentsType; }
    public int getSaleType() { return this.contentsType; }
    public int getDrmState() { return this.contentsType; }
    /**
     * Only the exact value 4 counts; isDownloadable and getSubKey both rely on this test.
     */
    public boolean isMyClip() { return this.contentsType == 4; }
    /** ファイルが端末にあれば true */
    public boolean isSaved() { return !TextUtils.isEmpty(this.key); }
    /** ファイルが端末に無く、クラウドにだけあれば true */
    public boolean isOnNet() { return !isSaved() && (this.cloudShelfFlag != 0); }
    /** 有効期限 (expire_date) があれば 0 */
    public int getDrmFlag() { return TextUtils.isEmpty(this.expireDate) ? 1 : 0; }
    /** 有効期限付き (expire_date あり) なら 4 */
    public int getDrmType() { return TextUtils.isEmpty(this.expireDate) ? 0 : 4; }
    /** 利用期限 (not_after) があれば 0 */
    public int getExpiryType() { return TextUtils.isEmpty(this.limitDate) ? 1 : 0; }
    /**
     * Same rule as getExpiryType: 1 when there is no NOT_AFTER value (null or empty limitDate), 0
     * when there is one.
     */
    public int getLimitStatus() { return TextUtils.isEmpty(this.limitDate) ? 1 : 0; }
}
