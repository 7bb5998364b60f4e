/*
 * Carries one bookmark row in InfoEntry's generic fields and moves it to and from the bookmarkinfo
 * columns by position. The projection order matches the index each BookmarkStore reader uses and
 * the pairs toContentValues writes. Thus name maps to the id column, code to the contents id,
 * version to the kind, and so on through title to the updated column. Entries built with the
 * twenty-argument constructor also carry the row's delete flag.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

import android.content.ContentValues;

import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;

public class BookmarkInfo extends InfoEntry {
	private static final String logTag = "b";
	/**
	 * 構築時に使用するプロジェクション
	 */
	static final String[] projection = {
		BookmarkInfoTable.COLUMN_ID,
		BookmarkInfoTable.COLUMN_CONTENTS_ID,
		BookmarkInfoTable.COLUMN_KIND,
		BookmarkInfoTable.COLUMN_VIEW_ID,
		BookmarkInfoTable.COLUMN_FLOW_INDEX,
		BookmarkInfoTable.COLUMN_START_OFFSET,
		BookmarkInfoTable.COLUMN_END_OFFSET,
		BookmarkInfoTable.COLUMN_POSITION,
		BookmarkInfoTable.COLUMN_PAGE_NUMBER,
		BookmarkInfoTable.COLUMN_MARKER,
		BookmarkInfoTable.COLUMN_COLOR,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT_DATE_ADDED,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_SIZE,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_COLOR,
		BookmarkInfoTable.COLUMN_CURRENT_POSITION,
		BookmarkInfoTable.COLUMN_BOOKMARK_COLOR,
		BookmarkInfoTable.COLUMN_MARKER_DATE,
		BookmarkInfoTable.COLUMN_UPDATED,
		BookmarkInfoTable.COLUMN_DELETE_FLAG
	};

	/**
	 * コンストラクタ
	 * @param name
	 * @param code
	 * @param version
	 * @param group
	 * @param category
	 * @param status
	 * @param rank
	 * @param order
	 * @param comment
	 * @param alias
	 * @param extra
	 * @param key
	 * @param value
	 * @param pos
	 * @param index
	 * @param url
	 * @param limit
	 * @param label
	 * @param title
	 */
	public BookmarkInfo(String name, String code, int version,int group,int category,int status,int rank,int order,String comment,
			String alias,int extra,String key,String value,int pos ,int index,String url,int limit,String label,String title) {
		// The nineteen arguments follow projection indexes 0 to 18, so a caller reading a cursor
		// passes its columns in index order. This constructor leaves revision untouched.
		this.name =				name;
		this.code =				code;
		this.version =			version;
		this.group =			group;
		this.category =			category;
		this.status =			status;
		this.rank =				rank;
		this.order =			order;
		this.comment =			comment;
		this.alias =			alias;
		this.extra =			extra;
		this.key =				key;
		this.value =			value;
		this.pos =				pos;
		this.index =			index;
		this.url =				url;
		this.limit =			limit;
		this.label =			label;
		this.title =			title;
	}

	/**
	 * Performs the same assignments as the shorter constructor, plus the twentieth projection
	 * column, the delete flag.
	 */
	public BookmarkInfo(String name, String code, int version,int group,int category,int status,int rank,int order,String comment,
			String alias,int extra,String key,String value,int pos ,int index,String url,int limit,String label,String title, int deleteFlag) {
		this.name =				name;
		this.code =				code;
		this.version =			version;
		this.group =			group;
		this.category =			category;
		this.status =			status;
		this.rank =				rank;
		this.order =			order;
		this.comment =			comment;
		this.alias =			alias;
		this.extra =			extra;
		this.key =				key;
		this.value =			value;
		this.pos =				pos;
		this.index =			index;
		this.url =				url;
		this.limit =			limit;
		this.label =			label;
		this.title =			title;
		// The deleteFlag value is stored in revision, which getDeleteFlag returns.
		revision = deleteFlag;
	}

	public int getDeleteFlag() {
		return this.revision;
	}

	/**
	 * Calls InfoEntry's getTitle directly, so an override in a subclass of BookmarkInfo would not
	 * be used.
	 */
	public String getTitle2() {
		return super.getTitle();
	}

	/**
	 * ContentValuesにデータを設定する.
	 * @param info
	 * @return ContentValues
	 */
	static ContentValues toContentValues(BookmarkInfo info){

		// The strings start as null so that a null field is still put, as a null value for its
		// column, rather than being skipped.
		String name = null;
		String code = null;
		String comment = null;
		String alias = null;
		String key = null;
		String value = null;
		String url = null;
		String label = null;
		String title = null;

		if(info.name != null) name = "'" + info.name + "'";
		if(info.code != null) code = "'" + info.code + "'";
		if(info.comment != null) comment = "'" + info.comment + "'";
		if(info.alias != null) alias = "'" + info.alias + "'";
		if(info.key != null) key = "'" + info.key + "'";
		if(info.value != null) value = "'" + info.value + "'";
		if(info.url != null) url = "'" + info.url + "'";
		if(info.label != null) label = "'" + info.label + "'";
		if(info.title != null) title = "'" + info.title + "'";
		// Columns are written in projection order, with the same field pairing the readers use.
		// The delete flag is not put here; BookmarkStore.add hands that column name to
		// updateOrInsert separately.
		ContentValues values = new ContentValues();
		values.put(BookmarkInfoTable.COLUMN_ID, name);
		values.put(BookmarkInfoTable.COLUMN_CONTENTS_ID, code);
		// Int fields are put as Integer values unchanged, so a -1 that a reader substituted for a
		// NULL column is written back as -1, not NULL.
		values.put(BookmarkInfoTable.COLUMN_KIND, info.version);
		values.put(BookmarkInfoTable.COLUMN_VIEW_ID, info.group);
		values.put(BookmarkInfoTable.COLUMN_FLOW_INDEX, info.category);
		values.put(BookmarkInfoTable.COLUMN_START_OFFSET, info.status);
		values.put(BookmarkInfoTable.COLUMN_END_OFFSET, info.rank);
		values.put(BookmarkInfoTable.COLUMN_POSITION, info.order);
		values.put(BookmarkInfoTable.COLUMN_PAGE_NUMBER, comment);
		values.put(BookmarkInfoTable.COLUMN_MARKER, alias);
		values.put(BookmarkInfoTable.COLUMN_COLOR, info.extra);
		values.put(BookmarkInfoTable.COLUMN_TEXT_COMMENT, key);
		values.put(BookmarkInfoTable.COLUMN_TEXT_COMMENT_DATE_ADDED, value);
		values.put(BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_SIZE, info.pos);
		values.put(BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_COLOR, info.index);
		values.put(BookmarkInfoTable.COLUMN_CURRENT_POSITION, url);
		values.put(BookmarkInfoTable.COLUMN_BOOKMARK_COLOR, info.limit);
		values.put(BookmarkInfoTable.COLUMN_MARKER_DATE, label);
		values.put(BookmarkInfoTable.COLUMN_UPDATED, title);
		return values;
	}

}
