package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsAuthorTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Query helpers over the contents table. Every method goes through ContentProviderAccess, which
 * returns an array of cursors, and each caller closes every non-null cursor it receives.
 */
public class ContentQueries {

	static final String MIME_XMDF = "application/x-sharp-xmdf";

	static final String MIME_NEO_XMDF_DICT = "application/x-sharp-neo-xmdf-dict";

	private static final String LOG_TAG;

	private static final String CONTENTS_TABLE = "contents";

	public static final int NO_LIMIT = -1;

	private static final int TYPE_FOUR = 4;

	private static final Uri CONTENT_URI;

	private static final Uri CONTENT_TAG_URI;

	private static final Uri contentsUri;

	private static final String TAG_COLUMN;

	private static final String BOOKMARK_COLUMN;

	private static final String typeList;

	public static int MAX_DAYS;

	private static final String SERIES_ID_WHERE;

	private static final String[] SERIES_COLUMNS;

	private static final String AUTHOR_NAME_WHERE;

	private static final String[] QUERY_COLUMNS;

	/**
	 * Pairs a cursor with a source index so buildItems can tell where each cursor came from. Plain
	 * item queries pass 0 and the author join passes 1.
	 */
	static class CursorEntry {
		CursorEntry(int index, Cursor cursor) {
			this.index = index;
			this.cursor = cursor;
		}

		int index;
		Cursor cursor;
	}

	/**
	 * 更新フラグが0のコンテンツを一括更新する
	 * @param context Context
	 * @param cancel キャンセル
	 * @return 対象件数以上を更新できた場合はtrue
	 * @throws SQLiteFullException
	 * @throws SQLiteException
	 */
	public static boolean updateAllPending(Context context, CancelSignal cancel)
			throws SQLiteFullException, SQLiteException {
		boolean result = false;
		if (context == null) {
			return false;
		}
		// Records whether space had to be released, so it is restored only in that case, after the
		// bulk update.
		boolean recovering;
		try {
			ContentProviderUtils.checkSpace();
			recovering = false;
		} catch (SQLiteFullException e) {
			// 容量不足時は退避してから処理を続ける
			ContentProviderUtils.releaseSpace();
			recovering = true;
		}
		ContentResolver resolver = context.getContentResolver();
		String[] projection = { "count()" };
		StringBuffer selection = new StringBuffer();
		selection.append(ContentsColumns.UPDATE_FLAG);
		selection.append(" = ");
		selection.append(0);
		// Counts the pending rows with count() across every cursor before updating. A null or
		// empty cursor adds 0 to the total.
		Cursor[] cursors = ContentProviderAccess.queryAll(resolver,
				CONTENTS_TABLE, projection, selection.toString(), null);
		int total = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					total += cursor.getInt(0);
				}
				cursor.close();
			}
		}
		// Success means at least as many rows were updated as were counted. For example, with 3
		// and 2 pending rows across two cursors the total is 5, so 5 or more updates return true.
		// With no pending rows the total is 0, so any result of 0 or more counts as success.
		if (updateContents(context, selection, true, -1) >= total) {
			result = true;
		}
		if (recovering) {
			ContentProviderUtils.restoreSpace();
		}
		// Listeners are notified even when the update fell short of the total.
		context.getContentResolver().notifyChange(ContentProviderUtils.CONTENTS_CHANGED_URI, null);
		return result;
	}

	/**
	 * コンテンツ種別指定でコンテンツ情報一覧の取得
	 * @param context Context
	 * @param k コンテンツ種別
	 * @param userid ユーザID
	 * @param userFlag フラグ
	 * @param cancel キャンセル
	 * @return コンテンツ情報一覧
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryContents(Context context,
			int k, String userid, boolean userFlag, CancelSignal cancel)
			throws SQLiteFullException {

		return loadByKey(context, 2, k, userid, userFlag, cancel);
	}

	/**
	 * コンテンツ情報一覧を取得(種別5のみ)
	 * @param context Context
	 * @param ci コンテンツ情報
	 * @return コンテンツ情報一覧、エラーはnull
	 */
	@Deprecated
	public static ContentItem[] queryByItem(Context context, ContentItem ci) {

		if (context == null || ci == null) {
			return null;
		}

		int k = ci.getKind();
		ContentItem[] items =  null;
		switch (k) {
		case 5:
			items = getContentsByKey(context, ci.getGroupKey());
			break;
		default:
			items = null;
		}

		return items;
	}

	/**
	 * Wraps each cursor in a CursorEntry starting at holders[dst]. The holders array must have
	 * room for dst + cursors.length entries, or the copy throws ArrayIndexOutOfBoundsException.
	 */
	private static void fillCursorHolders(CursorEntry[] holders, int dst,
			Cursor[] cursors, int index) {
		for (int i = 0; i < cursors.length; ++i) {
			holders[dst++] = new CursorEntry(index, cursors[i]);
		}

	}

	/**
	 * 朝刊・夕刊の新聞コンテンツであればそのタイトルを取得する
	 * @param context Context
	 * @param id コンテンツID
	 * @return タイトル、該当しない場合はnull
	 */
	public static String getNewspaperTitle(Context context, String id) {
		String result = null;
		if (context != null && id != null) {
			String[] projection = new String[4];
			String titleColumn = projection[0] = ContentsColumns.TITLE;
			String pathColumn = projection[1] = ContentsColumns.FILE_PATH;
			String issueColumn = projection[2] = ContentsColumns.ISSUE_TYPE;
			String categoryColumn = projection[3] = ContentsColumns.CATEGORY;
			// Only rows whose key is "N-1" are looked at. Single quotes in the id are doubled so
			// the id stays inside its SQL string literal.
			StringBuffer selection = new StringBuffer().append(ContentsColumns.KEY_ID).append(" = '")
					.append("N-1").append("'").append(" AND ").append(ContentsColumns.ID)
					.append(" = '").append(id.replace("'", "''")).append("'");
			Cursor cursor = ContentProviderAccess.queryAll(context.getContentResolver(), CONTENTS_TABLE,
					projection, selection.toString(), null)[0];
			try {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					String title = cursor.getString(cursor.getColumnIndex(titleColumn));
					String path = cursor.getString(cursor.getColumnIndex(pathColumn));
					String issue = cursor.getString(cursor.getColumnIndex(issueColumn));
					String category = cursor.getString(cursor.getColumnIndex(categoryColumn));
					// A row without a title can never match, so the method returns null before the
					// title test.
					if (title == null) {
						return null;
					}
					// タイトルに朝刊・夕刊を含み、区分とカテゴリ(新聞)が条件に合うもの
					if ((title.contains("\u671d\u520a") || title.contains("\u5915\u520a")) && !TextUtils.isEmpty(issue)
							&& (path != null
							? ("1".equals(issue) || "N-1".equals(issue)) && "\u65b0\u805e".equals(category)
							: ("1".equals(issue) || "N-1".equals(issue))
							&& (category == null || !TextUtils.isEmpty(category) && "\u65b0\u805e".equals(category)))) {
						result = title;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * グループ内のコンテンツ件数を取得する
	 * @param context Context
	 * @param groupId グループID、nullまたは空の場合は未所属
	 * @param cancel キャンセル
	 * @return 件数、エラーは-1
	 * @throws SQLiteFullException
	 */
	public static int countContents(Context context, String groupId, CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null) {
			return -1;
		}
		String[] projection = new String[1];
		String idColumn = ContentsColumns.ID;
		projection[0] = "count(" + idColumn + ")";
		StringBuffer selection = new StringBuffer();
		selection.append("mst_contents.");
		selection.append(ContentsColumns.GROUP_ID);
		// A null or empty groupId matches rows with no group (IS NULL) rather than an empty-string
		// group.
		if (groupId != null && groupId.length() > 0) {
			selection.append("='");
			selection.append(groupId.replace("'", "''"));
			selection.append("'");
		} else {
			selection.append(" IS NULL");
		}
		// The visibility condition and the access condition are both appended after " AND ", so
		// each builder has to return text that fits into that position.
		StringBuffer where = selection.append(" AND ").append(buildVisibleCondition())
				.append(buildAccessCondition(context, true, "mst_contents.", idColumn));
		Cursor[] cursors = ContentProviderAccess.queryAllPaged(context.getContentResolver(),
				CONTENTS_TABLE, projection, where.toString(), null, cancel);
		// Partial counts from all paged cursors are summed. If there are no cursors the result is
		// 0, and -1 is returned only when context is null.
		int count = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					count += cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * キーでコンテンツ情報一覧を取得
	 * @param context Context
	 * @param key キー
	 * @param cancel キャンセル
	 * @return コンテンツ情報一覧、エラー時はnull
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryByKey(Context context, String key,
			CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null) {
			return null;
		}
		if (key == null) {
			return null;
		}
		// Null or empty keys return null before any query is built.
		if (key.length() == 0 || key.equals("")) {
			return null;
		}
		StringBuffer selection = new StringBuffer();

		// Only rows whose updated-at column is still NULL are listed here. queryRecentContents
		// lists the opposite set, the rows where it IS NOT NULL.
		selection.append("mst_contents.").append(ContentsColumns.KEY_ID)
			.append("='")
			.append(key.replace("'", "''"))
			.append("'")
			.append(" AND ")
			.append("mst_contents.").append(ContentsColumns.UPDATED_AT)
			.append(" IS NULL ")
			.append(" AND ")
			.append(buildIdListWhere())
			.append(buildAccessCondition(context, true,
					"mst_contents.", ContentsColumns.ID));
		// The LIMIT is part of the order string, so at most 400 rows are fetched for each query
		// the provider runs.
		String orderBy = "ORDER BY " + ContentsColumns.PRIORITY + " ASC , "
				+ ContentsColumns.SORT_DATE + " DESC , "
				+ ContentsColumns.ID + " DESC LIMIT 400";

		ContentResolver resolver = context.getContentResolver();

		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				CONTENTS_TABLE, ContentItem.ITEM_COLUMNS,
				selection.toString(), orderBy, cancel);

		CursorEntry[] holders = new CursorEntry[cursors.length];
		fillCursorHolders(holders, 0, cursors, 0);

		// The -1 passed here is the same value as NO_LIMIT.
		return buildItems(context, holders, -1, null, cancel);
	}

	/**
	 * ファイルの存在を確認し、パス情報を更新する
	 * @param context Context
	 * @return ファイルが見つからなかったコンテンツのID一覧
	 */
	public static String[] repairMissingFiles(Context context) {
		String[] projection = { ContentsColumns.ID, ContentsColumns.FILE_PATH,
				ContentsColumns.MISSING_FLAG, ContentsColumns.FORMAT_TYPE, ContentsColumns.SD_PATH };

		// Rows of type 8 are skipped, and so are rows already flagged as missing. This stops the
		// same row from being flagged twice.
		String selection = ContentsColumns.TYPE + " != "
				+ 8 + " " + " AND " + ContentsColumns.MISSING_FLAG + " = '0'";

		// context is dereferenced without a null check, so callers must pass a non-null context.
		ContentResolver resolver = context.getContentResolver();
		Cursor[] cursors = ContentProviderAccess.queryPrimary(resolver,
				CONTENTS_TABLE, projection, selection, null);
		Cursor cursor = cursors[0];
		if (cursor == null) {
			return null;
		}

		String[] retArray = null;
		String sdcardPath = null;
		try {
			if (cursor.moveToFirst() == true) {
				// The array is sized to the row count, but only rows of format 0 whose SD file is
				// gone are filled in. Unused slots stay null, and callers must skip them.
				retArray = new String[cursor.getCount()];
				boolean isUpdate = true;
				int size = 0;

				do {
					isUpdate = false;

					int idColumnIndex = cursor.getColumnIndex(ContentsColumns.ID);
					String id = cursor.getString(idColumnIndex);

					int pathColumnIndex = cursor.getColumnIndex(ContentsColumns.FILE_PATH);
					String hddPath = cursor.getString(pathColumnIndex);

					int columnIndex = cursor.getColumnIndex(ContentsColumns.MISSING_FLAG);
					cursor.getInt(columnIndex);

					int columnIndex2 = cursor.getColumnIndex(ContentsColumns.FORMAT_TYPE);
					int formatType = cursor.getInt(columnIndex2);

					int columnIndex3 = cursor.getColumnIndex(ContentsColumns.SD_PATH);
					sdcardPath = cursor.getString(columnIndex3);

					if (id != null) {
						// 更新用のデータを生成
						ContentValues values = new ContentValues();

						// When an SD path exists, it is rewritten through resolveSdcardPath
						// whether or not the file is present.
						if (sdcardPath != null) {
							File file = new File(resolveSdcardPath(sdcardPath));

							boolean bFileEx = file.exists();

							if (formatType == 0 && !bFileEx) {
								retArray[size] = new String(id);
								size++;
							}

							isUpdate |= true;
							String writePath = resolveSdcardPath(sdcardPath);
							values.put(ContentsColumns.SD_PATH, writePath);
						}

						boolean bHddFileEx = false;
						if (hddPath != null) {
							File hddFile = new File(resolveSdcardPath(hddPath));
							bHddFileEx = hddFile.exists();
						}

						// The branches depend on format type. For format 0, a missing file clears
						// both the extra path and the file path. For format 1, a missing file sets
						// the missing flag instead. For any format with the file present, the
						// stored path is rewritten through toSdcardPath.
						if (formatType == 0 && !bHddFileEx) {
							values.putNull(ContentsColumns.EXTRA_PATH);
							values.putNull(ContentsColumns.FILE_PATH);
							isUpdate |= true;
						} else if (formatType == 1
								&& bHddFileEx == false) {
							values.put(ContentsColumns.MISSING_FLAG, 1);
							isUpdate |= true;
						} else if (bHddFileEx) {
							isUpdate |= true;
							String writePath = null;
							if (hddPath != null) {
								writePath = toSdcardPath(hddPath);
							}
							values.put(ContentsColumns.FILE_PATH, writePath);
						}
						if (isUpdate == true) {
							StringBuffer strBuffer = new StringBuffer();
							strBuffer.append("'");
							strBuffer.append(id.replace("'", "''"));
							strBuffer.append("'");
							StringBuffer where = new StringBuffer();
							where.append(ContentsColumns.ID);
							where.append("=");
							where.append(strBuffer.toString());
							int ret = ContentProviderAccess
									.updateUri(context.getContentResolver(),
											ContentProviderUtils.CONTENTS_URI,
											CONTENTS_TABLE, values, where
													.toString());
							// The row is matched by its id, so anything other than exactly one
							// updated row is logged. The loop keeps going either way.
							if (ret != 1) {
								// DBエラー
								ErrorLogger
										.logDebug("sql",
												" update  error: id="
														+ id);
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return retArray;
	}

	/**
	 * Copies a cursor row into the matrix cursor using fixed column positions 0 to 20 and 24.
	 * Slots 21 to 23 stay null. A NULL in column 7, 18, 19 or 20 also stays null instead of
	 * becoming 0 or an empty string. The source cursor needs at least 25 columns.
	 */
	private static void copyBasicRow(Cursor cursor,
			MatrixCursor matrixCursor) {

		Object[] data = new Object[cursor.getColumnCount()];
		data[0] = cursor.getString(0);
		data[1] = cursor.getString(1);
		data[2] = cursor.getString(2);
		data[3] = cursor.getString(3);
		data[4] = cursor.getString(4);

		data[5] = cursor.getString(5);
		data[6] = cursor.getInt(6);

		if (!cursor.isNull(7)) {
			data[7] = cursor.getInt(7);
		}
		data[8] = cursor.getString(8);
		data[9] = cursor.getString(9);
		data[10] = cursor.getString(10);

		data[11] = cursor.getString(11);
		data[12] = cursor.getString(12);
		data[13] = cursor.getString(13);
		data[14] = cursor.getString(14);
		data[15] = cursor.getInt(15);

		data[16] = cursor.getString(16);
		data[17] = cursor.getInt(17);
		if (!cursor.isNull(18)) {
			data[18] = cursor.getString(18);
		}

		if (!cursor.isNull(19)) {
			data[19] = cursor.getInt(19);
		}

		if (!cursor.isNull(20)) {
			data[20] = cursor.getString(20);
		}

		data[24] = cursor.getInt(24);
		matrixCursor.addRow(data);
	}

	/**
	 * 著者をもとにコンテンツリストを取得する
	 * @return コンテンツ一覧
	 */
	public static ContentItem[] queryByAuthor(Context context, String name)
			throws SQLiteFullException {

		return queryAuthorContents(context, name, null);
	}

	private static StringBuffer buildOrderClause() {
		StringBuffer orderBy = new StringBuffer();
		orderBy.append("ORDER BY ")
			.append(ContentsColumns.PRIORITY + " ASC , ")
			.append(ContentsColumns.SORT_DATE + " DESC , ")
			.append(ContentsColumns.ID + " DESC ");
		return orderBy;
	}

	/**
	 * ファイルサイズ未設定のコンテンツについて、ファイルの更新日時とサイズをDBに設定する
	 * @param context Context
	 * @return 更新件数
	 */
	public static int refreshFileInfo(Context context) {
		int updateCount = 0;
		String[] columns = {ContentsColumns.ID,
				ContentsColumns.FILE_PATH,
		};

		String filesizecolumn = ContentsColumns.FILE_SIZE;
		// Selects rows that have a path but a size that is null or 0. Once a size is written, the
		// row is not picked up again, except when the file itself is empty.
		String selection = ContentsColumns.FILE_PATH + " is not null"
				+ " and ("
				+ filesizecolumn + " is null"
				+ " or " + filesizecolumn + " = 0"
				+ " )";

		ContentResolver resolver = context.getContentResolver();
		Cursor[] contentCurs = ContentProviderAccess.queryAll(resolver,
				CONTENTS_TABLE, columns, selection,
				null);
		Cursor contentCur = null;

		String formatString = "yyyy/MM/dd HH:mm:ss";
		// One formatter is created per call and used only on this thread.
		DateFormat formatter = new SimpleDateFormat(formatString);

		for (Cursor cur  : contentCurs) {
			contentCur = cur;
			if (contentCur == null) {
				continue;
			}

			try {
				if (contentCur.moveToFirst() == false) {
					continue;
				}
				do {
					// ドキュメントID
					String id = contentCur.getString(0);

					// ファイルパス
					String hddpath = contentCur.getString(1);
					// Rows without an id or a path are skipped, and continue still moves on to the
					// next row.
					if (id == null || hddpath == null) {
						continue;
					}

					// ＤＢ更新する情報
					long fileSize = 0;						// ファイルサイズ
					String modifyDate = "";					// ファイルタイムスタンプ

					// ファイルが存在するか？
					File file = new File(resolveSdcardPath(hddpath));

					// Rows whose file does not exist are left unchanged, so they are selected
					// again on the next call.
					if (file.exists()) {
					// ファイルが存在する場合
					// ・ファイルタイムスタンプ、サイズ取得
					// ・DB更新
						 fileSize = file.length();			// ファイルサイズ
						Date modDateWk = new Date(file.lastModified());	// ファイルタイムスタンプ
						modifyDate = formatter.format(modDateWk);	// フォーマットされたタイムスタンプ

						// DB更新
						ContentValues values = new ContentValues();
						String colname = ContentsColumns.FILE_SIZE;
						values.put(colname,
								Long.valueOf(fileSize));
						colname = ContentsColumns.FILE_DATE;
						values.put(colname, "'" + modifyDate + "'");

						StringBuffer strBuffer = new StringBuffer();
						// id
						strBuffer.append("'");
						strBuffer.append(id.replace("'", "''"));
						strBuffer.append("'");

						StringBuffer where = new StringBuffer();
						where.append(ContentsColumns.ID);
						where.append("=");
						where.append(strBuffer.toString());

						int retValue = ContentProviderAccess.updateUri(
								context.getContentResolver(),
								ContentProviderUtils.CONTENTS_URI,
								CONTENTS_TABLE,
								values,
								where.toString());

						if (retValue == 1) {
							updateCount++;
						} else {
							// DBエラー
							ErrorLogger.logDebug("sql", "      update  error: id=" + id);
						}
					}

				} while (contentCur.moveToNext());
			} finally {
				contentCur.close();
			}
		}

		return updateCount;
	}


	/**
	 * Copies a full row using fixed positions 0 to 26, so the source cursor needs at least 27
	 * columns. Only columns 7, 18 and 19 keep NULL as null.
	 */
	private static void copyFullRow(Cursor cursor,
			MatrixCursor matrixCursor) {

		Object[] data = new Object[cursor.getColumnCount()];
		data[0] = cursor.getString(0);
		data[1] = cursor.getString(1);
		data[2] = cursor.getString(2);
		data[3] = cursor.getString(3);
		data[4] = cursor.getString(4);
		data[5] = cursor.getString(5);
		data[6] = cursor.getInt(6);

		if (!cursor.isNull(7)) {
			data[7] = cursor.getInt(7);
		}

		data[8] = cursor.getString(8);
		data[9] = cursor.getString(9);
		data[10] = cursor.getString(10);
		data[11] = cursor.getString(11);
		data[12] = cursor.getString(12);
		data[13] = cursor.getString(13);
		data[14] = cursor.getString(14);
		data[15] = cursor.getInt(15);
		data[16] = cursor.getString(16);
		data[17] = cursor.getString(17);
		if (!cursor.isNull(18)) {
			data[18] = cursor.getString(18);
		}

		if (!cursor.isNull(19)) {
			data[19] = cursor.getInt(19);
		}

		data[20] = cursor.getString(20);
		data[21] = cursor.getString(21);
		data[22] = cursor.getInt(22);
		data[23] = cursor.getInt(23);
		data[24] = cursor.getString(24);
		data[25] = cursor.getString(25);
		data[26] = cursor.getString(26);
		matrixCursor.addRow(data);
	}

	/**
	 * 著者キーにより、著者のコンテンツ一覧を取得
	 * @param context Context
	 * @param key キー
	 * @param cancel キャンセル
	 * @return 著者コンテンツ一覧
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryAuthorContents(
			Context context, String key, CancelSignal cancel)
			throws SQLiteFullException {

		if (context == null || key == null || key.length() == 0
				|| key.equals("")) {
			return null;
		}
		StringBuffer selection = new StringBuffer();
		// Joins the author table to contents on the content id and limits the result to the types
		// in typeList. The author id is quoted with its single quotes doubled.
		selection.append("tbl_contents_author.").append(ContentsAuthorTable.AUTHOR_ID)
			.append("='")
			.append(key.replace("'", "''"))
			.append("' AND ")
			.append("tbl_contents_author.").append(ContentsAuthorTable.CONTENT_ID)
			.append("=").append("mst_contents.").append(ContentsColumns.ID)
			.append(" AND ")
			.append("mst_contents.").append(ContentsColumns.TYPE)
			.append(" IN (").append(typeList).append(")");

		String orderBy = "ORDER BY " + ContentsColumns.DISPLAY_ORDER;

		ContentResolver resolver = context.getContentResolver();
		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				"contents,contents_author", ContentItem.AUTHOR_ITEM_COLUMNS,
				selection.toString(), orderBy, cancel);

		CursorEntry holders[] = new CursorEntry[cursors.length];
		// Source index 1 marks these cursors as coming from the author join for buildItems.
		fillCursorHolders(holders, 0, cursors, 1);

		return buildItems(context, holders, -1,
			new ContentItem.TypeComparator(), cancel);
	}

	/**
	 * キーでコンテンツ一覧を取得(更新日時の降順)
	 * @param context Context
	 * @param k キー
	 * @param cancel キャンセル
	 * @return コンテンツ情報一覧、エラー時はnull
	 * @throws SQLiteFullException
	 */
	public static ContentItem[] queryRecentContents(Context context, String k,
			CancelSignal cancel) throws SQLiteFullException {

		if (context == null) {
			return null;
		}
		if (k == null) {
			return null;
		}
		if (k.length() == 0 || k.equals("")) {
			return null;
		}
		StringBuffer selection = new StringBuffer();
		selection.append("mst_contents.").append(ContentsColumns.KEY_ID)
			.append("='")
			.append(k.replace("'", "''"))
			.append("'")
			.append(" AND ")
			.append("mst_contents.").append(ContentsColumns.UPDATED_AT)
			.append(" IS NOT NULL ")
			.append(" AND ")
			.append(buildOwnershipCondition())
			.append(buildAccessCondition(context, true,
					"mst_contents.", ContentsColumns.ID));

		String orderBy = "ORDER BY " + ContentsColumns.UPDATED_AT + " DESC LIMIT 400";

		ContentResolver resolver = context.getContentResolver();
		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				CONTENTS_TABLE, ContentItem.ITEM_COLUMNS,
				selection.toString(), orderBy, cancel);

		CursorEntry[] holders = new CursorEntry[cursors.length];
		fillCursorHolders(holders, 0, cursors, 0);

		return buildItems(context, holders, -1,
			new ContentItem.FolderDescComparator(), cancel);
	}

	/**
	 * 更新情報マーク
	 * @param infos 更新情報一覧
	 * @return 更新できた情報の一覧
	 */
	public static InfoEntry[] markUpdated(Context context, InfoEntry[] infos) {
		if (null == infos || infos.length == 0) {
			return null;
		}
		// The result array has the same length as the input. Entries that were not updated leave
		// null slots at the end, so the result is never null once the input is non-empty.
		InfoEntry[] updateInfos = new InfoEntry[infos.length];
		int idx = 0;
		for (InfoEntry info : infos) {
			if (info != null) {
				String kickingIdWhere = info.getCode();
				// The text "null" is treated the same as a missing code.
				if (kickingIdWhere != null && kickingIdWhere.length() != 0
						&& !kickingIdWhere.equals("null")) {
					String[] projection = new String[] { ContentsColumns.ID };
					String selection = ContentsColumns.ID + " is "
							+ '\'' + String.valueOf(info.code).replace("'", "''") + '\'' + " and "
							+ ContentsColumns.UPDATED_AT
							+ " is null ";

					ContentResolver resolver = context.getContentResolver();
					Cursor[] cursors = ContentProviderAccess.queryAll(resolver,
							CONTENTS_TABLE, projection, selection, null);
					for (Cursor cursor : cursors) {
						if (cursor != null) {
							try {
								if (cursor.moveToFirst() == true) {
									do {
										String ret = cursor.getString(0);
										if (ret != null) {
											ContentValues values = new ContentValues();
											values.put(ContentsColumns.UPDATED_AT, "'"
													+ info.title + '\'');

											StringBuffer strBuffer = new StringBuffer();
											strBuffer.append("'");
											strBuffer.append(ret.replace("'", "''"));
											strBuffer.append("'");
											StringBuffer where = new StringBuffer();
											where.append(ContentsColumns.ID);
											where.append("=");
											where.append(strBuffer.toString());

											int retVal = ContentProviderAccess
													.updateUri(
															context.getContentResolver(),
															ContentProviderUtils.CONTENTS_URI,
															CONTENTS_TABLE,
															values,
															where.toString());

											// title is overwritten only after a successful update.
											// A single info can be added more than once if several
											// rows match its code.
											if (retVal == 1) {
												info.title = ContentProviderUtils.getCurrentTime();
												updateInfos[idx++] = info;
											} else {
												// DBエラー
												ErrorLogger
														.logDebug("sql",
																"      update  error: id="
																		+ ret);
											}
										}
									} while (cursor.moveToNext());
								}
							} finally {
								cursor.close();
							}
						}
					}
				}
			}
		}
		return updateInfos;
	}

	/**
	 * コンテンツキーにより削除する
	 * @param context Context
	 * @param key キー
	 * @return 結果 true 成功 false 失敗
	 * @throws SQLiteFullException
	 */
	public static boolean removeByKey(Context context, String key) throws SQLiteFullException {
		// Checked before the key test, so a full database throws even when the key is invalid.
		ContentProviderUtils.checkSpace();
		if (key == null || key.length() == 0
				|| key.equals("")) {
			return false;
		}
		int result = upsertContentTag(context, key);
		// A negative result from upsertContentTag is failure. Zero or more is success and triggers
		// the favorite-change notification.
		if (result < 0) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		resolver.notifyChange(ContentProviderUtils.FAVORITE_CHANGED_URI, null);
		return true;
	}

}
