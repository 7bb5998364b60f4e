package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;

public class ContentQueries {

	public final static int NO_LIMIT = -1;
	public final static int FLAG_ON = 1;

	private static final int TYPE_FOUR = 4;
	private static final int CATEGORY_TYPE_CODE = 5;

	private static final String BOOKMARK_JOIN_TABLES = "contents,bookmarkinfo";

	private static final String QUERY_FRAGMENT;

	/** Список значений поля type для выборки последних прочитанных элементов */
	private static final String typeList;

	private static final String[] PROJECTION;

	static final String MIME_XMDF_DICT = "application/x-sharp-xmdf-dict";
	static final String MIME_XMDF = "application/x-sharp-xmdf";
	static final String MIME_ZBK = "application/x-zaurus-zbk";
	static final String MIME_TEXT = "text/plain";
	static final String MIME_PDF = "application/pdf";
	private static final String MIME_TYPE_KEY = "MIMETYPE";

	public static int TIMEOUT_MS;

	public static int MAX_DAYS;

	public static int PAGE_SIZE;

	private static final int MAX_LIST_SIZE = 200;

	public static int[] limits;

	private static Cursor[] queryByFilter(Context context, int type, int limit,
		String groupKey, boolean isCategory, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(14);

		StringBuffer cond = new StringBuffer();
		if (isCategory == false) {
			cond.append(ContentsColumns.GROUP_KEY);
			// String.valueOf turns a null key into the text "null" rather than failing, and
			// doubling each quote keeps the key a single SQL string literal.
			cond.append(" = '" + String.valueOf(groupKey).replace("'", "''") + "'");
			cond.append(" AND ");
			cond.append(buildStatusCondition(false));
		}
		else {
			cond.append(ContentsColumns.TYPE);
			cond.append("=");
			cond.append(TYPE_FOUR);
		}
		cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
		StringBuffer order = buildOrderClause();

		// Only a positive limit adds a LIMIT clause, so NO_LIMIT (-1) and 0 both mean no cap.
		if (limit > 0) {
			// SQLite reads "LIMIT a, b" as offset a and count b. The offset comes from limits[4]
			// and the count from the caller. A limit of zero or below, NO_LIMIT included, leaves
			// the result unbounded.
			order.append(" LIMIT " + limits[4]+ ", " + limit);
		}

		final String selection = cond.toString();
		final String sortOrder = order.toString();
		final ContentResolver resolver = context.getContentResolver();
		final Cursor[] result =
				ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  projection,
				  selection,
				  sortOrder, cancelable);

		return result;
	}

	/**
	 * Выборка из БД последних прочитанных элементов.
	 *
	 * @param context контекст
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	public static ContentItem[] getRecentItems(Context context, int type, CancelSignal cancelable) throws SQLiteFullException {

		ContentItem[] result = null;
		Cursor[] cursors = null;

		// Only type 0 is served; any other type returns null at once.
		if(type == 0)
		{
			if(context != null)
			{
				String[] projection = ContentItem.getColumnNames(type);

				StringBuffer cond = new StringBuffer();

				cond.append(ContentsColumns.LAST_READ);
				cond.append(" IS NOT NULL");
				cond.append(" AND ").append(ContentsColumns.TYPE).append(" IN (").append(typeList).append(")");
				cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

				StringBuffer order = new StringBuffer("ORDER BY ");
				order.append(ContentsColumns.LAST_READ);
				order.append(" DESC");
				// The offset is limits[1] and the page length is PAGE_SIZE. With limits[1] = 20
				// and PAGE_SIZE = 20, rows 21 to 40 of the newest-first list are returned.
				order.append(" LIMIT " + limits[1]+ ", " + PAGE_SIZE);

				final String sortOrder = order.toString();
				final String selection = cond.toString();

				final ContentResolver resolver = context.getContentResolver();
				cursors = ContentProviderAccess.queryAllPaged(resolver,
					"contents",
					projection,
					selection,
					sortOrder, cancelable);

				CursorEntry[] entries = new CursorEntry[cursors.length];
				fillCursorHolders(entries, 0, cursors, type);

				// Items are built from every cursor, capped at PAGE_SIZE and sorted with
				// FolderDescComparator.
				result = buildItems(context, entries, PAGE_SIZE,
					new ContentItem.FolderDescComparator(), cancelable);
			}
		}
		else
		{
			return null;
		}

		return result;
	}

	/**
	 * Сброс даты последнего открытия для элемента.
	 *
	 * @param context контекст
	 * @param contentsId contents_id элемента
	 *
	 * @return true - если статус был удачно сброшен
	 */
	public static boolean clearReadStatus(Context context, String contentsId) throws SQLiteFullException {

		int deleted = 0;
		Uri[] cturis = null;

		if(context == null)
		{
			return false;
		}

		if(contentsId == null)
		{
			return false;
		}

		if(contentsId.length() == 0 || contentsId.equals("") == true)
		{
			return false;
		}

		cturis = buildContentUris(context, contentsId);

		if(cturis == null)
		{
			return false;
		}

		// Exactly two URIs are required, and only the first one is used for the update.
		if(cturis.length != 2)
		{
			return false;
		}

		// Putting null into LAST_READ drops the item out of the "IS NOT NULL" filters the
		// recent-item queries use.
		final ContentValues updateValues = new ContentValues();
		updateValues.putNull(ContentsColumns.LAST_READ);

		StringBuffer cond = new StringBuffer();
		cond.append(ContentsColumns.CONTENTS_ID);
		cond.append("='");
		cond.append(contentsId.replace("'", "''"));
		cond.append("'");

		deleted = ContentProviderAccess.updateUri(context.getContentResolver(), cturis[0], "contents", updateValues, cond.toString());


		// Success means exactly one row changed. Only then are observers of RECENT_CHANGED_URI
		// notified. Zero rows, or more than one, returns false with no notification.
		if(deleted == 1)
		{
			context.getContentResolver().notifyChange(ContentProviderUtils.RECENT_CHANGED_URI, null);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Сброс даты последнего открытия для элемента.
	 *
	 * @param context контекст
	 * @param item элемент
	 *
	 * @return true - если статус был удачно сброшен
	 */
	public static boolean clearReadStatusOf(Context context, ContentItem item) throws SQLiteFullException {

		boolean result = false;

		// The space check runs before the null checks, so SQLiteFullException can be thrown even
		// when context or item is null.
		ContentProviderUtils.checkSpace();

		if(context == null)
		{
			return false;
		}

		if(item == null)
		{
			return false;
		}

		result = clearReadStatus(context, item.getContentsId());

		return result;
	}

	/**
	 * Выборка из БД элементов группы с указанным ключом
	 * или всех элементов категории.
	 *
	 * @param context контекст
	 * @param key ключ группы (не используется при выборке категории)
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	private static ContentItem[] loadByKey(Context context, int type, int limit,
		String key, boolean isCategory, CancelSignal cancelable) throws SQLiteFullException {

		Cursor[] cursors;

		if(context == null)
		{
			return null;
		}

		// A null key is accepted only for category queries, where the key is not part of the
		// condition.
		if(key == null && isCategory == false)
		{
			return null;
		}

		if(isCategory == false)
		{
			if(key.length() == 0 || key.equals("") == true)
			{
				return null;
			}
		}

		cursors = queryByFilter(context, type, limit, key, isCategory, cancelable);
		// On cancellation the cursors already opened are closed here, because no caller receives
		// them.
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		CursorEntry[] entries = new CursorEntry[cursors.length];
		// Column set 14 is passed for these cursors, matching the projection queryByFilter uses.
		fillCursorHolders(entries, 0, cursors, 14);

		return buildItems(context, entries, limit, null, cancelable);
	}

	/**
	 * Выборка из БД последних прочитанных элементов и групп.
	 *
	 * @param type указание типа выборки (TYPE_XXX), от которого зависит отбор полей
	 * @param context контекст
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	public static ContentItem[] loadRecentSeries(Context context, int type, CancelSignal cancelable) throws SQLiteFullException {

		// Only type 0 is handled; every other type yields null.
		if(type != 0) { return null; }

		if(context == null)
		{
			return null;
		}

		Cursor[] cursors = queryDownloadedContents(context, type, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		Cursor[][] cursorsSeries = queryLatestGroups(context, type, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			closeAllCursors(cursorsSeries);
			return null;
		}

		int sizeSeries = 0;
		int sizeFirst = 0;

		if(cursorsSeries[0] != null)
		{
			sizeSeries = cursorsSeries[0].length;
		}

		if(cursorsSeries[1] != null)
		{
			sizeFirst = cursorsSeries[1].length;
		}

		// Entry layout: plain recent contents first, then the single grouped summary cursor, then
		// one cursor per multi-item group. The offsets on the following calls depend on this
		// order.
		CursorEntry[] entries = new CursorEntry[cursors.length + sizeSeries + sizeFirst];
		fillCursorHolders(entries, 0, cursors, type);

		if(sizeSeries > 0)
		{
			fillCursorHolders(entries, 0 + cursors.length, cursorsSeries[0], type);
		}

		if(sizeFirst > 0)
		{
			// The per-group cursors are read with column set 12, because they were queried with
			// ContentItem.BASIC_PROJECTION rather than the type projection.
			fillCursorHolders(entries, 0 + cursors.length + sizeSeries, cursorsSeries[1], 12);
		}

		final Comparator<ContentItem> sortParams = new ContentItem.FolderDescComparator();
		ContentItem[] result = buildItems(context, entries, PAGE_SIZE, sortParams, cancelable);

		return result;
	}

	/**
	 * Удаление элемента с указанным contents_id.
	 * При успешном удалении запрашивается резервная копия БД.
	 *
	 * @param context контекст
	 * @param contentsId contents_id элемента
	 * @param cancelable объект для отмены запроса
	 *
	 * @return true - если удалена ровно одна запись
	 */
	public static boolean removeContent(Context context, String contentsId, CancelSignal cancelable)
		throws SQLiteFullException, SQLiteException {

		boolean result = false;

		if(context != null && contentsId != null && contentsId.length() != 0 && !contentsId.equals(""))
		{
			boolean lowSpace;
			// If storage is already full, the provider is put into full mode so the delete can
			// still run, and lowSpace records that it must be switched back afterwards.
			try {
				ContentProviderUtils.checkSpace();
				lowSpace = false;
			}
			catch (SQLiteFullException e) {
				ContentProviderUtils.enterFullMode();
				lowSpace = true;
			}

			// Only a removal of exactly one row counts as success. It then triggers the backup
			// request and the CONTENTS_CHANGED_URI notification.
			if(removeByCondition(context, new StringBuffer(ContentsColumns.CONTENTS_ID + "='" + contentsId.replace("'", "''") + "'"), -1) == 1)
			{
				// Inserting empty values at the "backup_database" path is how the database backup
				// is requested.
				Uri uri = Uri.withAppendedPath(ContentProviderUtils.CONTENT_URI, "backup_database");
				context.getContentResolver().insert(uri, new ContentValues());
				context.getContentResolver().notifyChange(ContentProviderUtils.CONTENTS_CHANGED_URI, null);
				result = true;
			}

			// Full mode is left only if this call entered it.
			if(lowSpace)
			{
				ContentProviderUtils.exitFullMode();
			}
		}

		return result;
	}

	/**
	 * Получение списка последних прочитанных контентов вне групп.
	 *
	 * @param context контекст
	 * @param type тип запрашиваемых данных
	 * @param cancelable объект для отмены запроса
	 *
	 * @return Cursor[] список курсоров
	 */
	private static Cursor[] queryDownloadedContents(Context context, int type, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(type);

		StringBuffer cond = new StringBuffer();
		cond.append(ContentsColumns.LAST_READ);
		cond.append(" IS NOT NULL");
		cond.append(" AND ");
		cond.append(ContentsColumns.GROUP_KEY);
		// Only items outside any group are taken here; grouped items come from queryLatestGroups.
		cond.append(" IS NULL");
		cond.append(" AND ");
		cond.append(buildOwnershipCondition());
		cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));

		StringBuffer order = new StringBuffer();
		order.append("ORDER BY ");
		order.append(ContentsColumns.LAST_READ);
		order.append(" DESC ");
		// Only type 0 caps the row count, at PAGE_SIZE.
		if (type == 0) {
			order.append(" LIMIT ");
			order.append(PAGE_SIZE);
		}

		final String selection = cond.toString();
		final String sortOrder = order.toString();
		final ContentResolver resolver = context.getContentResolver();
		final Cursor[] result =
				ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  projection,
				  selection,
				  sortOrder, cancelable);
		return result;
	}

	/**
	 * Получение списка последних прочитанных контентов, сгруппированных по group_key.
	 *
	 * @param context контекст
	 * @param type тип запрашиваемых данных
	 * @param cancelable объект для отмены запроса
	 *
	 * @return Cursor[][] группированный список курсоров
	 */
	private static Cursor[][] queryLatestGroups(Context context, int type, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(type);

		// Two extra slots follow the projection: the group key, and the member count aliased
		// "idc".
		String[] selerc = new String[projection.length + 2];

		for(int cc = 0; cc < projection.length; cc++) {
			if(projection[cc].equals("mst_contents." + ContentsColumns.LAST_READ)) {
				// The newest LAST_READ in each group is aliased "ldate". It orders the groups and
				// is used below to find the row holding that date.
				selerc[cc] = "MAX(" + projection[cc] + ") AS ldate";
			}
			else {
				selerc[cc] = projection[cc];
			}
		}
		selerc[projection.length] = ContentsColumns.GROUP_KEY;
		selerc[projection.length + 1] = "COUNT(" + ContentsColumns.CONTENTS_ID + ") AS idc";

		StringBuffer cond = new StringBuffer();
		cond.append(ContentsColumns.LAST_READ);
		cond.append(" IS NOT NULL");
		cond.append(" AND ");
		cond.append(ContentsColumns.GROUP_KEY);
		cond.append(" IS NOT NULL ");
		cond.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
		cond.append(" AND ");
		cond.append(buildOwnershipCondition());

		StringBuffer group = new StringBuffer();
		group.append(" GROUP BY ");
		group.append(ContentsColumns.GROUP_KEY);
		// GROUP BY and ORDER BY travel in the sort-order argument, so the provider must append
		// that text verbatim after the WHERE clause.
		group.append(" ORDER BY ldate DESC");
		if (type == 0) {
			group.append(" LIMIT ");
			group.append(PAGE_SIZE);
		}
		final String selection = cond.toString();
		final String sortOrder = group.toString();
		final ContentResolver resolver = context.getContentResolver();

		Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  selerc,
				  selection,
				  sortOrder, cancelable);

		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		MatrixCursor mtrxCursor = new MatrixCursor(selerc);
		List<Cursor> serCursorsList = new ArrayList<Cursor>();

		for(int ccur = 0; ccur < cursors.length; ccur++) {
			Cursor prevCursor = cursors[ccur];
			if(prevCursor != null) {
				int rowCount = prevCursor.getCount();
				prevCursor.moveToFirst();
				for(int crow = 0; crow < rowCount; crow++) {
					int ccount = -1;

					if(!prevCursor.isNull(prevCursor.getColumnIndex("idc"))) {
						ccount = prevCursor.getInt(prevCursor.getColumnIndex("idc"));
					}

					// A group with one member is copied straight into the matrix cursor. A larger
					// group is resolved by a second query for the member whose LAST_READ equals
					// the group's maximum. A null count stays -1, and that row is skipped.
					if(ccount >= 1) {
						if(ccount == 1) {
							copyBasicRow(prevCursor, mtrxCursor);
						}
						else {
							String groupKey = prevCursor.getString(prevCursor.getColumnIndex(ContentItem.GROUP_KEY_COLUMN));
							String withCondition = prevCursor.getString(prevCursor.getColumnIndex("ldate"));

							// An empty group key or date would match nothing useful, so no
							// follow-up query is made.
							if(groupKey != null && groupKey.length() != 0 &&
								withCondition != null && withCondition.length() != 0) {
								StringBuffer cond2 = new StringBuffer();
								cond2.append(ContentsColumns.LAST_READ);
								cond2.append(" IS NOT NULL");
								cond2.append(" AND ");
								cond2.append(ContentsColumns.GROUP_KEY);
								cond2.append(" IS NOT NULL AND ");
								cond2.append(ContentsColumns.GROUP_KEY);
								cond2.append(" = '");
								cond2.append(groupKey.replace("'", "''"));
								cond2.append("' AND ");
								cond2.append(ContentsColumns.LAST_READ);
								cond2.append(" = '");
								cond2.append(withCondition.replace("'", "''"));
								cond2.append("'");
								cond2.append(buildAccessCondition(context, true, "mst_contents.", ContentsColumns.CONTENTS_ID));
								cond.append(" AND ");
								cond.append(buildOwnershipCondition());

								final String seriesSelection = cond2.toString();
								// LIMIT 1 keeps one representative row even when several members
								// share the same last-read time.
								final String limitClause = "LIMIT 1";

								final Cursor[] cursorsSeries =
									ContentProviderAccess.queryAllPaged(resolver,
									  "contents",
									  ContentItem.BASIC_PROJECTION,
									  seriesSelection,
									  limitClause, cancelable);

								if (cancelable != null && cancelable.isCancelled()) {
									mtrxCursor.close();
									closeAll(serCursorsList);
									closeCursors(cursors);
									closeCursors(cursorsSeries);
									return null;
								}
								// copy data to export container
								for(int k = 0; k < cursorsSeries.length; k++) {
									serCursorsList.add(cursorsSeries[k]);
								}
							}
						}
						prevCursor.moveToNext();
					}
				}
				// The grouped cursor is closed once its rows have been copied or resolved, so
				// callers never see it.
				prevCursor.close();
			}
		}

		// results[0] always holds exactly one cursor, the matrix of single-member groups.
		// results[1] holds one or more cursors per resolved multi-member group and may be empty.
		Cursor [][] results = new Cursor[2][];
		results[0] = new Cursor[1];
		results[0][0] = mtrxCursor;

		results[1] = new Cursor[serCursorsList.size()];
		for(int j = 0; j < serCursorsList.size(); j++)
		{
			results[1][j] = serCursorsList.get(j);
		}

		return results;
	}

	/**
	 * Выборка из БД элементов, собранных из нескольких запросов.
	 *
	 * @param type указание типа выборки (TYPE_XXX), от которого зависит порядок сортировки
	 * @param context контекст
	 *
	 * @return ContentItem[] список собранных элементов
	 */
	private static ContentItem[] loadMergedContents(Context context, int type, int limit,
		CancelSignal cancelable)
		throws SQLiteFullException {

		ContentItem[] seriesResult = null;
		ContentItem[] result = null;

		if(context == null) {
			return null;
		}

		Cursor[] cursorsAuthor = queryPlainContents(context, type, limit, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursorsAuthor);
			return null;
		}

		Cursor[][] cursorsMetas = queryExtraContents(context, type, limit, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursorsAuthor);
			closeAllCursors(cursorsMetas);
			return null;
		}

		Cursor[] cursorsSeries = queryGroupedContents(context, type, limit, cancelable);
		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursorsAuthor);
			closeAllCursors(cursorsMetas);
			closeCursors(cursorsSeries);
			return null;
		}

		// The comparator is shared by the main list and the series list so that both follow the
		// same order.
		final Comparator<ContentItem> sortParams = comparatorFor(type);

		int sizeMetas = 0;
		int sizeSeries = 0;
		int sizeAuthor = 0;

		if(cursorsMetas[0] != null) {
			sizeMetas = cursorsMetas[0].length;
		}
		if(cursorsMetas[1] != null) {
			sizeSeries = cursorsMetas[1].length;
		}

		// sizeAuthor only flags that series cursors exist. They are not placed in entries; they
		// are built separately and appended after the main result.
		if(cursorsSeries != null) {
			sizeAuthor = 1;
		}

		CursorEntry[] entries = new CursorEntry[cursorsAuthor.length + sizeMetas + sizeSeries];
		fillCursorHolders(entries, 0, cursorsAuthor, 14);

		if(sizeMetas > 0) {
			fillCursorHolders(entries, 0 + cursorsAuthor.length,
						cursorsMetas[0], 14);
		}

		if(sizeSeries > 0) {
			// Column set 13 matches the grouped projection used to query these cursors.
			fillCursorHolders(entries, 0 + cursorsAuthor.length + sizeMetas,
						cursorsMetas[1], 13);
		}

		if(sizeAuthor > 0) {
			CursorEntry[] seriesHolders = new CursorEntry[cursorsSeries.length];
			fillCursorHolders(seriesHolders, 0, cursorsSeries, 13);

			seriesResult = buildItems(context, seriesHolders, limit, sortParams, cancelable);
		}

		// limits[1] is passed as the offset into the merged list, together with the per-call
		// limit.
		result = buildItemsFromHolders(context, entries, limit, limits[1], sortParams, cancelable);

		if(seriesResult != null) {
			// Series items always follow the main items, each part already sorted on its own.
			ContentItem[] doubleResult = new ContentItem[result.length + seriesResult.length];
			System.arraycopy(result, 0, doubleResult, 0, result.length);
			System.arraycopy(seriesResult, 0, doubleResult, result.length, seriesResult.length);
			return doubleResult;
		}
		else {
			return result;
		}
	}

	/**
	 * Получение элементов с последней датой публикации
	 * и количеством непрочитанных элементов.
	 *
	 * @param context контекст
	 * @param type тип запрашиваемых данных
	 * @param limit лимит на количество
	 * @param cancelable объект для отмены запроса
	 *
	 * @return Cursor[] список курсоров
	 */
	private static Cursor[] queryGroupedContents(Context context, int type, int limit, CancelSignal cancelable) {

		String[] projection = ContentItem.getColumnNames(13);

		String[] selerc = new String[projection.length + 1];

		for(int cc = 0; cc < projection.length; cc++) {
			// MAX(publish date) aliased "pdate" gives the latest publication date per row group.
			if(projection[cc].equals("mst_contents." + ContentsColumns.PUBLISH_DATE)) {
				selerc[cc] = "MAX(" + projection[cc] + ") AS pdate";
			}
			else if(projection[cc].equals("mst_contents." + ContentsColumns.LAST_READ)) {
				// COUNT ignores nulls, so "read" counts only members that have a LAST_READ date,
				// which means items that have been opened.
				selerc[cc] = "COUNT(" + projection[cc] + ") AS read";
			}
			else {
				selerc[cc] = projection[cc];
			}
		}
		selerc[projection.length] = "COUNT(" + ContentsColumns.CONTENTS_ID + ") AS idc";

		StringBuffer cond = new StringBuffer();
		// The access condition is built with false here, unlike the other queries, which pass
		// true.
		cond.append(buildAccessCondition(context, false, "mst_contents.", ContentsColumns.CONTENTS_ID));
		cond.append(" AND ");
		cond.append(ContentsColumns.TYPE);
		cond.append("=");
		cond.append(TYPE_FOUR);

		final String selection = cond.toString();

		final ContentResolver resolver = context.getContentResolver();
		final Cursor[] cursors = ContentProviderAccess.queryAllPaged(resolver,
				  "contents",
				  selerc,
				  selection,
				  null, cancelable);

		if (cancelable != null && cancelable.isCancelled()) {
			closeCursors(cursors);
			return null;
		}

		AbstractCursor mtrxCursor = new MatrixCursor(selerc);
		List<Cursor> serCursorsList = new ArrayList<Cursor>();

		for(int ccur = 0; ccur < cursors.length; ccur++) {
			Cursor prevCursor = cursors[ccur];
			if(prevCursor != null) {
				int rowCount = prevCursor.getCount();
				prevCursor.moveToFirst();
				for(int crow = 0; crow < rowCount; crow++) {
					int ccount = -1;
					int readCount = -1;

					if(!prevCursor.isNull(prevCursor.getColumnIndex("idc"))) {
						ccount = prevCursor.getInt(prevCursor.getColumnIndex("idc"));
					}

					if(!prevCursor.isNull(prevCursor.getColumnIndex("read"))) {
						readCount = prevCursor.getInt(prevCursor.getColumnIndex("read"));
					}

					if(ccount >= 1) {
						StringBuffer order = new StringBuffer();
						order.append("ORDER BY ");
						order.append(ContentsColumns.PUBLISH_DATE + " DESC");
						order.append(" LIMIT 1");

						// select custom projection
						String[] selfu = ContentItem.getColumnNames(13);
						String[] selerc2 = new String[selfu.length + 1];
						for(int cnk = 0; cnk < selfu.length; cnk++) {
							if(selfu[cnk].equals("mst_contents." + ContentsColumns.LAST_READ) == true) {
								// не все элементы прочитаны
								if(readCount < ccount) {
									selerc2[cnk] = "( SELECT " + selfu[cnk] + " FROM mst_contents ORDER BY " +
										selfu[cnk] + " ASC) AS " + ContentsColumns.LAST_READ;
								}
								else {
									selerc2[cnk] = selfu[cnk];
								}
							}
							else {
								selerc2[cnk] = selfu[cnk];
							}
						}

						// The unread-count subquery differs by FontSettings: when it is enabled,
						// tag id -1 is also tested next to -2 in the NOT EXISTS clause.
						if(new FontSettings(context).isEnabled())
						{
							selerc2[selfu.length] =
								"(SELECT COUNT(mst_contents." + ContentsColumns.CONTENTS_ID +
								") FROM mst_contents WHERE mst_contents." + ContentsColumns.LAST_READ +
								" IS NULL AND " + ContentsColumns.TYPE + "=4 AND mst_contents." +
								ContentsColumns.VISIBLE_FLAG +
								"=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents." +
								ContentsColumns.CONTENTS_ID + "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
								" AND tbl_contents." + ContentsTagTable.COLUMN_TAG_ID +
								"=-1 AND tbl_contents." + ContentsTagTable.COLUMN_TAG_ID +
								"=-2 AND tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + "=0))";
						}
						else {
							selerc2[selfu.length] =
								"(SELECT COUNT(mst_contents." + ContentsColumns.CONTENTS_ID +
								") FROM mst_contents WHERE mst_contents." + ContentsColumns.LAST_READ +
								" IS NULL AND " + ContentsColumns.TYPE + "=4 AND mst_contents." +
								ContentsColumns.VISIBLE_FLAG +
								"=0 AND NOT EXISTS (  SELECT * FROM tbl_contents WHERE mst_contents." +
								ContentsColumns.CONTENTS_ID + "=tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID +
								" AND tbl_contents." + ContentsTagTable.COLUMN_TAG_ID +
								"=-2 AND tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG + "=0))";
						}

						// query contents with projection
						final String seriesSelection = cond.toString();
						final String sortOrder = order.toString();
						final Cursor[] cursorsSeries =
							ContentProviderAccess.queryAllPaged(context.getContentResolver(),
							  "contents",
							  selerc2,
							  seriesSelection,
							  sortOrder, cancelable);

						if (cancelable != null && cancelable.isCancelled()) {
							mtrxCursor.close();
							closeAll(serCursorsList);
							closeCursors(cursors);
							closeCursors(cursorsSeries);
							return null;
						}

						// copy data to export container
						for(int k = 0; k < cursorsSeries.length; k++) {
							serCursorsList.add(cursorsSeries[k]);
						}
						prevCursor.moveToNext();
					}
				}
				prevCursor.close();
			}
		}

		Cursor [] lastCursors = new Cursor[serCursorsList.size()];
		for(int j = 0; j < serCursorsList.size(); j++)
		{
			lastCursors[j] = serCursorsList.get(j);
		}

		return lastCursors;
	}

	/**
	 * Pairs a cursor with an int index; fillCursorHolders fills these from a starting offset so
	 * that several cursor arrays can share one array.
	 */
	static class CursorEntry {
		int index;
		Cursor cursor;

		CursorEntry(int idx, Cursor cursor) {
			this.index = idx;
			this.cursor = cursor;
		}
	}
}
