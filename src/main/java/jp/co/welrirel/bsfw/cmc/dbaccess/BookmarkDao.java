package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;

/**
 * ブックマークにアクセスするためのクラスです。
 * 
 */
public class BookmarkDao {

	/** Log Tag */
	private static final String	LOG_TAG	= "e";

	/**
	 * 新しい BookmarkDao インスタンスを構築します。
	 */
	// CHECKSTYLE:OFF
	private BookmarkDao() {
		// このクラスはインスタンス化しない
	}

	// CHECKSTYLE:ON

	/**
	 * クエリ結果をしおり情報の配列に変換します。カーソルはすべて閉じられます。
	 * 
	 * @param cursors
	 *            クエリ結果
	 * @param infoType
	 *            情報の種類
	 * @param cancel
	 *            中断フラグ
	 * @return しおり情報の配列
	 */
	private static InfoEntry[] readEntries(Cursor[] cursors, int infoType,
			CancelSignal cancel) {
		// 全件数をカウント
		int totalCount = 0;
		// The first pass only counts rows, so a single array can be sized for every cursor. Null
		// cursors count as zero rows.
		for (int idx = 0; idx < cursors.length; idx++) {
			Cursor cursor = cursors[idx];
			if (cursor != null) {
				totalCount += cursor.getCount();
			}
		}

		// 配列を確保
		InfoEntry[] entries = new InfoEntry[totalCount];

		// 結果を内部形式に変換
		int idx2 = 0;
		for (int idx = 0; idx < cursors.length; idx++) {
			Cursor cursor = cursors[idx];
			if (cursor == null) {
				continue;
			}
			// On cancel, each remaining cursor is still closed, so every non-null cursor gets
			// closed whatever path is taken.
			if (cancel != null && cancel.isCancelled()) {
				cursor.close();
				continue;
			}
			// 4つ目以降のカーソルではメモリを確認
			if (idx > 2) {
				try {
					ContentProviderAccess.checkMemory();
				} catch (OutOfMemoryError e) {
					// メモリ不足ならこのカーソルは読み飛ばす
					cursor.close();
					continue;
				}
			}
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int row = 0; row < count; row++) {
				// A cancel partway through a cursor keeps the rows already read. The cursor is
				// still closed below.
				if (cancel != null && cancel.isCancelled()) {
					break;
				}
				InfoEntry entry = new InfoEntry(cursor, infoType);
				// idx2 never passes totalCount, because each cursor gives at most getCount() rows
				// and those were all counted in the first pass.
				entries[idx2++] = entry;
				cursor.moveToNext();
			}
			cursor.close();
		}

		// 読み込んだ数が合わない時は詰め直し
		if (idx2 < totalCount) {
			InfoEntry[] tmpEntries = new InfoEntry[idx2];
			System.arraycopy(entries, 0, tmpEntries, 0, idx2);
			entries = tmpEntries;
		}

		return entries;
	}

	/**
	 * 指定した本のしおりを削除します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param entry
	 *            しおり情報
	 * @return しおりを削除したならtrue
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static boolean containsEntry(Context context, InfoEntry entry)
			throws SQLiteFullException {
		// The free-space check runs before the argument checks, so a full disk throws
		// SQLiteFullException even when context or entry is null. This method deletes the matching
		// rows across every store through deleteFromAll. It returns true when at least one row was
		// removed.
		ContentProviderUtils.checkSpace();

		if (context == null || entry == null) {
			return false;
		}
		// 検索条件を構築
		String where = InfoEntry.buildWhereClause(entry);
		// 削除の実行
		int count = ContentProviderAccess.deleteFromAll(
				context.getContentResolver(),
				"bookmarkinfo",
				where);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 指定したしおりを削除します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param entry
	 *            しおり情報
	 * @return しおりを削除したならtrue
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static boolean hasEntry(Context context, InfoEntry entry)
			throws SQLiteFullException {
		// This method does the same as containsEntry: it checks space, then deletes every row that
		// matches the entry's where clause. It returns true only if the deletion count is
		// positive.
		ContentProviderUtils.checkSpace();

		if (context == null || entry == null) {
			return false;
		}
		// 検索条件を構築
		String where = InfoEntry.buildWhereClause(entry);
		// 削除の実行
		int count = ContentProviderAccess.deleteFromAll(
				context.getContentResolver(),
				"bookmarkinfo",
				where);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 指定した種類のしおりを探します。
	 * <p>
	 * {@code infoType}は3のみ指定できます。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param infoType
	 *            しおりの種類
	 * @param cancel
	 *            中断フラグ
	 * @return しおりの配列
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByType(Context context, int infoType,
			CancelSignal cancel) throws SQLiteFullException {
		// Only type 3 is supported, and it reads rows of kind 4. Any other type returns null
		// rather than an empty array.
		if (infoType != 3) {
			// 3以外の種類には対応していない
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_KIND).append("=").append(
						4);

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), null, cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * This overload runs the query with no cancel signal.
	 */
	public static InfoEntry findFirst(Context context, String contentsId,
			int infoType) throws SQLiteFullException {
		return findFirst(context, contentsId, infoType, null);
	}

	public static InfoEntry findFirst(Context context, String contentsId,
			int infoType, CancelSignal cancel) throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		// Only type 1 is accepted, and it queries kind 4 rows for the book. When there are several
		// results, the first one read is returned. An empty result gives null.
		if (infoType != 1) {
			// 1以外の種類には対応していない
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_KIND).append("=").append(
						4).append(" AND ").append(
						BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='")
				.append(contentsId.replace("'", "''")).append("'");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), null, cancel);

		InfoEntry[] resultEntries = readEntries(result, infoType, cancel);
		if (resultEntries.length < 1) {
			return null;
		}
		return resultEntries[0];
	}

	/**
	 * 指定した本のしおりを探します。
	 * <p>
	 * {@code infoType}は1のみ指定できます。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param infoType
	 *            指定した種別のしおり
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByContentsId(Context context,
			String contentsId, int infoType) throws SQLiteFullException {
		return listByContentsId(context, contentsId, infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。
	 * <p>
	 * {@code infoType}は1のみ指定できます。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param viewId
	 *            ページID
	 * @param infoType
	 *            指定した種別のしおり
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByViewId(Context context, String contentsId,
			int viewId, int infoType) throws SQLiteFullException {
		return listByViewId(context, contentsId, viewId, infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param viewId
	 *            ページID
	 * @param infoType
	 *            しおりの種類
	 * @param cancel
	 *            中断フラグ
	 * @return しおりの配列
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByViewId(Context context, String contentsId,
			int viewId, int infoType, CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		// Any type other than 1 returns null. Type 1 here reads kind 3 rows for one view, ordered
		// by position.
		if (infoType != 1) {
			return null;
		}

		// An empty contents ID returns null without running a query. A negative viewId is also
		// rejected below.
		if (contentsId.length() == 0 || contentsId.equals("")) {
			return null;
		}

		if (viewId < 0) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='")
				.append(contentsId.replace("'", "''")).append("'").append(" AND ").append(
						BookmarkInfoTable.COLUMN_VIEW_ID).append(" = ").append(
						viewId).append(" AND ").append(
						BookmarkInfoTable.COLUMN_KIND).append(" = ").append(
						3);
		// The sort string starts with "ORDER BY " and is passed whole to queryAllPaged. That
		// method has to accept the keyword being included.
		StringBuffer sortOrder = new StringBuffer().append("ORDER BY ").append(
				BookmarkInfoTable.COLUMN_POSITION).append(" ASC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), sortOrder.toString(),
				cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * 指定した本のしおりを探します。
	 * <p>
	 * {@code infoType}は1のみ指定できます。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param infoType
	 *            指定した種別のしおり
	 * @param cancel
	 *            中断フラグ
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByContentsId(Context context,
			String contentsId, int infoType, CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		// Only type 1 is accepted. It reads every kind 3 row for the book, ordered by view and
		// then by position.
		if (infoType != 1) {
			return null;
		}

		if (contentsId.length() == 0 || contentsId.equals("")) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='")
				.append(contentsId.replace("'", "''")).append("'").append(" AND ").append(
						BookmarkInfoTable.COLUMN_KIND).append(" = ").append(
						3);
		StringBuffer sortOrder = new StringBuffer()
				.append("ORDER BY ")
				.append(
						jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_VIEW_ID)
				.append(" ASC,").append(
						BookmarkInfoTable.COLUMN_POSITION).append(" ASC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), sortOrder.toString(),
				cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * 指定した本のしおりを探します。
	 * <p>
	 * {@code infoType}は0と1が指定できます。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @return しおり群
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listContents(Context context, String contentsId,
			int infoType) throws SQLiteFullException {
		return listContents(context, contentsId, infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。
	 * <p>
	 * {@code infoType}は0と1が指定できます。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断フラグ
	 * @return しおりの配列
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listContents(Context context, String contentsId,
			int infoType, CancelSignal cancel) throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		// Types 0 and 1 read every row of the book except kind 4. Rows at the same view and
		// position are ordered with the higher kind first, then by start offset, then newest
		// update first.
		if (infoType != 0
				&& infoType != 1) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='")
				.append(contentsId.replace("'", "''")).append("'").append(" AND ").append(
						BookmarkInfoTable.COLUMN_KIND).append(" != ").append(
						4);
		StringBuffer sortOrder = new StringBuffer()
				.append("ORDER BY ")
				.append(
						jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_VIEW_ID)
				.append(" ASC,").append(
						BookmarkInfoTable.COLUMN_POSITION).append(" ASC,")
				.append(jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_KIND)
				.append(" DESC,").append(
						BookmarkInfoTable.COLUMN_START_OFFSET).append(",")
				.append(BookmarkInfoTable.COLUMN_UPDATED).append(" DESC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), sortOrder.toString(),
				cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * 指定したIDのしおりを探します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param id
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	@Deprecated
	public static InfoEntry findById(Context context, String id, int infoType)
			throws SQLiteFullException {
		return findById(context, id, infoType, null);
	}

	/**
	 * 指定したIDのしおりを探します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param id
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断フラグ
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	@Deprecated
	public static InfoEntry findById(Context context, String id, int infoType,
			CancelSignal cancel) throws SQLiteFullException {
		if (context == null || id == null) {
			return null;
		}

		// This deprecated lookup only accepts type 2. It returns null unless exactly one row
		// matches, so zero matches and duplicate IDs both give null.
		if (infoType != 2) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_ID).append("='").append(id.replace("'", "''"))
				.append("'");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), null, cancel);

		InfoEntry[] resultEntries = readEntries(result, infoType, cancel);
		if (resultEntries.length != 1) {
			return null;
		}
		return resultEntries[0];
	}

	/**
	 * 指定したIDのしおりを探します。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param id
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry findSingleById(Context context, String id,
			int infoType) throws SQLiteFullException {
		return findSingleById(context, id, infoType, null);
	}

	/**
	 * 指定したIDのしおりを探します。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param id
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断フラグ
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry findSingleById(Context context, String id,
			int infoType, CancelSignal cancel) throws SQLiteFullException {
		if (context == null || id == null) {
			return null;
		}

		// This lookup accepts only type 1. Like findById, it returns null unless exactly one row
		// has this ID.
		if (infoType != 1) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		String whereClause = jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_ID
				+ "='" + id.replace("'", "''") + "'";

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause, null, cancel);

		InfoEntry[] resultEntries = readEntries(result, infoType, cancel);
		if (resultEntries.length != 1) {
			return null;
		}
		return resultEntries[0];
	}

	/**
	 * 指定した本のしおりを探します。
	 * <p>
	 * {@code infoType}は1のみ指定できます。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByContentsKind(Context context,
			String contentsId, int infoType) throws SQLiteFullException {
		return listByContentsKind(context, contentsId, infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param pageId
	 *            ページID（0なら全ページ）
	 * @param infoType
	 *            しおりの種別
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByKindAndView(Context context,
			String contentsId, int pageId, int infoType)
			throws SQLiteFullException {
		return listByKindAndView(context, contentsId, pageId, infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。フロー・位置指定
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param intFlowIndex
	 *            フローインデックス
	 * @param start
	 *            開始位置
	 * @param end
	 *            終了位置
	 * @param infoType
	 *            しおりの種別
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByRange(Context context, String contentsId,
			int intFlowIndex, int start, int end, int infoType)
			throws SQLiteFullException {
		return listByRange(context, contentsId, intFlowIndex, start, end,
				infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。フロー・位置指定
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param intFlowIndex
	 *            フローインデックス
	 * @param start
	 *            開始位置
	 * @param end
	 *            終了位置
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByRange(Context context, String contentsId,
			int intFlowIndex, int start, int end, int infoType,
			CancelSignal cancel) throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		// This is an overlap test on closed ranges: a row matches when start_offset <= end and
		// start <= end_offset within one flow. For example, a range of 10..20 matches a row at
		// 15..30 and a row at 20..25, but not one at 21..30.
		if (infoType != 1) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件（範囲と重なるしおり）
		StringBuffer whereClause = new StringBuffer().append(
				BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='").append(
				contentsId.replace("'", "''")).append("'").append(" AND ").append(
				BookmarkInfoTable.COLUMN_KIND).append(" = ").append(
				1).append(" AND ").append(
				BookmarkInfoTable.COLUMN_FLOW_INDEX).append("=").append(
				intFlowIndex).append(" AND ").append(
				BookmarkInfoTable.COLUMN_START_OFFSET).append("<=").append(end)
				.append(" AND ").append(start).append("<=").append(
						BookmarkInfoTable.COLUMN_END_OFFSET);
		StringBuffer sortOrder = new StringBuffer().append("ORDER BY ").append(
				BookmarkInfoTable.COLUMN_START_OFFSET).append(" ASC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), sortOrder.toString(),
				cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * 指定した本のしおりを探します。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param pageId
	 *            ページID（0なら全ページ）
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByKindAndView(Context context,
			String contentsId, int pageId, int infoType, CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		if (infoType != 1) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(BookmarkInfoTable.COLUMN_CONTENTS_ID);
		whereClause.append("='");
		whereClause.append(contentsId.replace("'", "''"));
		whereClause.append("'");
		whereClause.append(" AND ");
		whereClause.append(BookmarkInfoTable.COLUMN_KIND);
		whereClause.append("=");
		whereClause.append(1);

		// A pageId of 0 leaves out the view filter, so bookmarks from every view are returned.
		if (pageId != 0) {
			whereClause.append(" AND ");
			whereClause.append(BookmarkInfoTable.COLUMN_VIEW_ID);
			whereClause.append("=");
			whereClause.append(pageId);
		}
		StringBuffer sortOrder = new StringBuffer()
				.append("ORDER BY ")
				.append(
						jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_VIEW_ID)
				.append(" ASC,").append(
						BookmarkInfoTable.COLUMN_POSITION).append(" ASC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), sortOrder.toString(),
				cancel);

		InfoEntry[] resultEntries = readEntries(result, infoType,
				cancel);
		return resultEntries;
	}

	/**
	 * 指定した本のしおりを探します。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listByContentsKind(Context context,
			String contentsId, int infoType, CancelSignal cancel)
			throws SQLiteFullException {
		if (context == null || contentsId == null) {
			return null;
		}

		// Only type 1 is accepted. It reads kind 1 rows for the whole book, ordered by view and
		// then by position.
		if (infoType != 1) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer()
				.append(BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='")
				.append(contentsId.replace("'", "''")).append("'").append(" AND ").append(
						BookmarkInfoTable.COLUMN_KIND).append("=").append(
						1);
		StringBuffer sortOrder = new StringBuffer()
				.append("ORDER BY ")
				.append(
						jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_VIEW_ID)
				.append(" ASC,").append(
						BookmarkInfoTable.COLUMN_POSITION).append(" ASC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(context
				.getContentResolver(),
				"bookmarkinfo",
				projection, whereClause.toString(), sortOrder.toString(),
				cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * 指定した本のしおりを探します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param pageId
	 *            ページID（0なら全ページ）
	 * @param start
	 *            開始位置のBookMark
	 * @param end
	 *            終了位置のBookMark
	 * @param infoType
	 *            しおりの種別
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listBetweenMarks(Context context,
			String contentsId, int pageId, BookMark start, BookMark end,
			int infoType) throws SQLiteFullException {
		return listBetweenMarks(context, contentsId, pageId, start, end, infoType, null);
	}

	/**
	 * 指定した本のしおりを探します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param contentsId
	 *            コードまたは作品ID
	 * @param pageId
	 *            ページID（0なら全ページ）
	 * @param start
	 *            開始位置のBookMark
	 * @param end
	 *            終了位置のBookMark
	 * @param infoType
	 *            しおりの種別
	 * @param cancel
	 *            中断
	 * @return しおり
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static InfoEntry[] listBetweenMarks(Context context,
			String contentsId, int pageId, BookMark start, BookMark end,
			int infoType, CancelSignal cancel) throws SQLiteFullException {
		// start and end are dereferenced without a null check, so both have to be non-null once
		// context, contentsId and the type check have passed.
		if (context == null || contentsId == null) {
			return null;
		}

		if (infoType != 1) {
			return null;
		}

		// 取得対象列
		String[] projection = InfoEntry.selectColumns(infoType);

		// 検索条件
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(BookmarkInfoTable.COLUMN_CONTENTS_ID);
		whereClause.append("='");
		whereClause.append(contentsId.replace("'", "''"));
		whereClause.append("'");
		whereClause.append(" AND ");
		whereClause.append(BookmarkInfoTable.COLUMN_KIND);
		whereClause.append(" = ");
		whereClause.append(1);
		whereClause.append(" AND ");
		whereClause.append("(");
		whereClause.append("(");
		whereClause.append(BookmarkInfoTable.COLUMN_FLOW_INDEX);
		whereClause.append("=");
		// The first branch handles a start and end in the same flow as a closed-range overlap. The
		// second branch matches rows in start's flow that end at or after the start offset, when end
		// is in another flow. The
		// third matches rows in end's flow that begin at or before the end offset.
		whereClause.append(start.getFlowIndex());
		whereClause.append(" AND ");
		whereClause.append(BookmarkInfoTable.COLUMN_FLOW_INDEX);
		whereClause.append("=");
		whereClause.append(end.getFlowIndex());
		whereClause.append(" AND ");
		whereClause.append(start.getOffset());
		whereClause.append("<=");
		whereClause.append(BookmarkInfoTable.COLUMN_END_OFFSET);
		whereClause.append(" AND ");
		whereClause.append(BookmarkInfoTable.COLUMN_START_OFFSET);
		whereClause.append("<=");
		whereClause.append(end.getOffset());
		whereClause.append(")");
		whereClause.append(" OR ");
		whereClause.append("(");
		whereClause.append(start.getFlowIndex());
		whereClause.append("==");
		whereClause.append(BookmarkInfoTable.COLUMN_FLOW_INDEX);
		whereClause.append(" AND ");
		whereClause.append(start.getOffset());
		whereClause.append("<=");
		whereClause.append(BookmarkInfoTable.COLUMN_END_OFFSET);
		whereClause.append(" AND ");
		whereClause.append(BookmarkInfoTable.COLUMN_FLOW_INDEX);
		whereClause.append("!=");
		whereClause.append(end.getFlowIndex());
		whereClause.append(")");
		whereClause.append(" OR ");
		whereClause.append("(");
		whereClause.append(end.getFlowIndex());
		whereClause.append("==");
		whereClause.append(BookmarkInfoTable.COLUMN_FLOW_INDEX);
		whereClause.append(" AND ");
		whereClause.append(BookmarkInfoTable.COLUMN_START_OFFSET);
		whereClause.append("<=");
		whereClause.append(end.getOffset());
		whereClause.append(")");
		whereClause.append(")");
		// A pageId of 0 applies no view filter.
		if (pageId != 0) {
			whereClause.append(" AND ");
			whereClause.append(BookmarkInfoTable.COLUMN_VIEW_ID);
			whereClause.append("=");
			whereClause.append(pageId);
		}
		StringBuffer sortOrder = new StringBuffer().append("ORDER BY ").append(BookmarkInfoTable.COLUMN_START_OFFSET).append(" ASC");

		// 取得の実行
		Cursor[] result = ContentProviderAccess.queryAllPaged(
				context.getContentResolver(),
				"bookmarkinfo",
				projection,
				whereClause.toString(),
				sortOrder.toString(),
				cancel);

		return readEntries(result, infoType, cancel);
	}

	/**
	 * 指定した本のしおりを保存します。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param entry
	 *            しおり情報
	 * @return 成功ならtrue
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static boolean upsert(Context context, InfoEntry entry)
			throws SQLiteFullException {
		// The free-space check comes first and can throw before any argument is looked at.
		ContentProviderUtils.checkSpace();

		if (context == null || entry == null) {
			return false;
		}

		String contentsId = entry.getCode();
		if (contentsId == null) {
			return false;
		}
		if (contentsId.length() == 0 || contentsId.equals("")) {
			return false;
		}
		// 種別は3か4のみ対象
		if (!(entry.getVersion() == 3 || entry
				.getVersion() == 4)) {
			return false;
		}

		// ブックマーク格納先コンテンツのuri生成
		Uri[] binderUri = ContentQueries.buildContentUris(context, contentsId);
		if (binderUri == null) {
			return false;
		}
		// The storage URI is built from the first element, and exactly two URIs are needed. Any
		// other length is treated as a failure.
		if (binderUri.length != 2)
			return false;

		// ブックマーク格納先uriの生成
		Uri CpUri = Uri.withAppendedPath(binderUri[0],
				"bookmarkinfo");

		ContentResolver resolver = context.getContentResolver();

		// 登録する場所が存在しているか否か確認
		StringBuffer whereClause = new StringBuffer();
		// contentsID が一致すべし
		whereClause
				.append(jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_CONTENTS_ID);
		whereClause.append("='");
		whereClause.append(contentsId.replace("'", "''"));
		whereClause.append("'");
		whereClause.append(" AND ");
		whereClause
				.append(jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_KIND);
		whereClause.append("=");
		whereClause.append(entry.getVersion());
		// Kind 3 rows are told apart by bookmark colour as well, so the update only replaces the
		// row whose colour equals entry.getLimit(). Kind 4 matches on contents ID and kind alone,
		// so there is at most one such row per book.
		if (entry.getVersion() == 3) {
			whereClause.append(" AND ");
			whereClause
					.append(jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable.COLUMN_BOOKMARK_COLOR);
			whereClause.append("=");
			whereClause.append(entry.getLimit());
		}

		// Entryをcontentvalueに変換
		try {
			ContentValues values = InfoEntry.toContentValues(entry);
			int count = resolver.update(CpUri, values, whereClause.toString(),
					null);

			// When an update touches more than one row, the matching rows are deleted and count is
			// reset to 0, so the step below inserts exactly one fresh row. The delete goes to a
			// different base URI than the update and insert. The log line records the delete
			// result next to the update count.
			if( count > 1)
			{
				// 複数件更新された場合は削除してから挿入し直す
				int cnt = resolver.delete(Uri.withAppendedPath(ContentProviderUtils.MW_URI,
						"bookmarkinfo"), whereClause.toString(), null);
				Log.d(LOG_TAG, "can't delete autobookmark: where=" + whereClause.toString() + " ret="+ cnt + " count=" + count);
				count = 0;
			}

			// Zero matched rows means no stored bookmark for this key yet, so the values are
			// inserted as a new row. Together with the block above, the key should end up with a
			// single row.
			if (count < 1) {
				resolver.insert(CpUri, values);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 存在確認をせずにしおりを挿入します。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param entry
	 *            しおり情報
	 * @return 成功ならtrue
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	private static boolean insertEntry(Context context, InfoEntry entry) throws SQLiteFullException {
		// No null or empty check is made on the code here. insertNew relies on buildContentUris
		// returning null or a wrong-length array to stop the insert.
		String contentsId = entry.getCode();

		// ブックマーク格納先コンテンツのuri生成
		Uri[] binderUri = ContentQueries.buildContentUris(context, contentsId);
		if (binderUri == null) {
			return false;
		}
		if (binderUri.length != 2)
			return false;

		try {
			// ブックマーク格納先uriの生成
			Uri CpUri = Uri.withAppendedPath(binderUri[0],
					"bookmarkinfo");

			// Entryをcontentvalueに変換
			ContentValues values = InfoEntry.toContentValues(entry);
			context.getContentResolver().insert(CpUri, values);
		} catch (SQLiteFullException e)
		{
			throw e;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 指定した本のしおりを保存します。
	 * <p>
	 * 事前に既にしおりが存在するかどうか検索しません。 同じしおりが2つ以上挿入されるかもしれません。
	 * {@code entry}の種別は1のみが指定できます。
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param entry
	 *            しおり情報
	 * @return 成功ならtrue
	 * @throws SQLiteFullException
	 *             ディスクの空き容量が0の場合スロー
	 */
	public static boolean insertNew(Context context, InfoEntry entry)
			throws SQLiteFullException {
		ContentProviderUtils.checkSpace();

		if (context == null || entry == null) {
			return false;
		}
		// Only type 1 entries can be inserted here. No existence check is made, so calling this
		// twice stores duplicate rows.
		if (entry.getVersion() != 1) {
			return false;
		}

		// 含んでいるかの確認を行わずに追加
		return insertEntry(context, entry);
	}
}
