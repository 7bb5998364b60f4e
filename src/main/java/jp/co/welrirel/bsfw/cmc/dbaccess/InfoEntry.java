/*
 * Holds one row of the bookmark-info table and converts it to and from the provider's formats.
 * Four read types select both a column list in selectColumns and the mapping of cursor positions
 * to fields in the constructor, so a cursor must be queried with the columns of the type it is
 * read with. toContentValues and buildWhereClause go the other way: they turn an entry into insert
 * values and into a WHERE clause that finds its row. Int fields start at -1 to mean unset, which
 * buildWhereClause and OrderComparator rely on.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;

/**
 * マーカー情報のDBレコードを表す。
 *
 */
public class InfoEntry {

	/**
	 * すべて取得
	 */
	public static final int TYPE_FULL = 0;

	/**
	 * 一部取得
	 */
	public static final int TYPE_SHORT = 1;

	/**
	 * テキストコメント項目を取得
	 */
	public static final int TYPE_PAIR = 2;

	/**
	 * コードとタイトルを取得
	 */
	public static final int TYPE_NAME = 3;

	/**
	 * データ取得項目
	 */
	protected int version;
	protected String name;
	protected String title;
	/**
	 * buildWhereClause skips category, status, rank and limit while they hold -1; version and
	 * group start at 0 instead.
	 */
	protected int order = -1;
	protected String alias;
	protected String comment;
	protected int limit = -1;
	protected int extra = -1;
	protected int status = -1;
	protected int rank = -1;
	protected int category = -1;
	protected String url;
	protected String key;
	protected String value;
	protected String code;
	protected int group;
	protected int pos;
	protected int index;

	/**
	 * ラベル
	 */
	protected String label = null;
	
	/**
	 * リビジョン番号
	 */
	protected int revision = 0;

	/*
	 * 各取得のテーブルカラム定義
	 */
	private static final String[] COLUMNS_ALL = {
		BookmarkInfoTable.COLUMN_ID,
		BookmarkInfoTable.COLUMN_KIND,
		BookmarkInfoTable.COLUMN_UPDATED,
		BookmarkInfoTable.COLUMN_POSITION, // 位置
		"substr(" + BookmarkInfoTable.COLUMN_MARKER + ", 1, 31)",
		BookmarkInfoTable.COLUMN_PAGE_NUMBER, // ページ番号
		BookmarkInfoTable.COLUMN_BOOKMARK_COLOR,  // ブックマーク色
		BookmarkInfoTable.COLUMN_COLOR, // ハイライト色
		BookmarkInfoTable.COLUMN_START_OFFSET,
		BookmarkInfoTable.COLUMN_END_OFFSET,
		BookmarkInfoTable.COLUMN_VIEW_ID,
		BookmarkInfoTable.COLUMN_CURRENT_POSITION,
		BookmarkInfoTable.COLUMN_FLOW_INDEX
	};

	/**
	 * Order must match the TYPE_SHORT branch of the constructor: position 2, the view id, is read
	 * into group, and position 10, the updated column, into title.
	 */
	private static final String[] COLUMNS_SHORT = {
		BookmarkInfoTable.COLUMN_ID,
		BookmarkInfoTable.COLUMN_KIND,
		BookmarkInfoTable.COLUMN_VIEW_ID,
		BookmarkInfoTable.COLUMN_POSITION, // 位置
		BookmarkInfoTable.COLUMN_CURRENT_POSITION,
		BookmarkInfoTable.COLUMN_BOOKMARK_COLOR,  // ブックマーク色
		BookmarkInfoTable.COLUMN_FLOW_INDEX,
		BookmarkInfoTable.COLUMN_START_OFFSET,
		BookmarkInfoTable.COLUMN_END_OFFSET,
		BookmarkInfoTable.COLUMN_COLOR, // ハイライト色
		BookmarkInfoTable.COLUMN_UPDATED

	};

	/**
	 * TYPE_PAIR reads the comment text into key, its added date into value, the font size into pos
	 * and the font colour into index.
	 */
	private static final String[] COLUMNS_PAIR = {
		BookmarkInfoTable.COLUMN_TEXT_COMMENT,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT_DATE_ADDED,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_SIZE,
		BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_COLOR
	};

	/**
	 * TYPE_NAME reads the contents id into code and the updated column into title.
	 */
	private static final String[] COLUMNS_NAME = {
		BookmarkInfoTable.COLUMN_CONTENTS_ID,
		BookmarkInfoTable.COLUMN_UPDATED
	};

	/**
	 * カーソルの現在行から生成する。
	 *
	 * @param cursor
	 *            カーソル
	 * @param type
	 *            取得タイプ
	 */
	InfoEntry(Cursor cursor, int type) {

		// Each branch reads positions in the order of its column array; a type outside 0 to 3
		// reads nothing and leaves every field at its default. In TYPE_FULL, position 4 is the
		// marker column cut by substr to at most 31 characters, so alias never holds more.
		if (type == TYPE_FULL) {
			name = cursor.getString(0);
			version = cursor.getInt(1);
			title = cursor.getString(2);
			order = cursor.getInt(3);
			alias = cursor.getString(4);
			comment = cursor.getString(5);
			limit = cursor.getInt(6);
			extra = cursor.getInt(7);
			status = cursor.getInt(8);
			rank = cursor.getInt(9);
			group = cursor.getInt(10);
			url = cursor.getString(11);
			category = cursor.getInt(12);
		} else if (type == TYPE_SHORT) {
			name = cursor.getString(0);
			version = cursor.getInt(1);
			group = cursor.getInt(2);
			order = cursor.getInt(3);
			url = cursor.getString(4);
			limit = cursor.getInt(5);
			category = cursor.getInt(6);
			status = cursor.getInt(7);
			rank = cursor.getInt(8);
			extra = cursor.getInt(9);
			this.title = cursor.getString(10);
		} else if (type == TYPE_PAIR) {
			key = cursor.getString(0);
			value = cursor.getString(1);
			pos = cursor.getInt(2);
			index = cursor.getInt(3);
		} else if (type == TYPE_NAME) {
			code = cursor.getString(0);
			title = cursor.getString(1);
		}
	}

	/**
	 * 取得タイプに応じたカラム名を返す。
	 *
	 * @param type
	 *            取得タイプ
	 * @return カラム名
	 */
	static String[] selectColumns(int type) {
		// Any type other than SHORT, PAIR or NAME, including unknown values, gets COLUMNS_ALL.
		String[] columns = COLUMNS_ALL;
		if (type == TYPE_SHORT) {
			columns = COLUMNS_SHORT;
		} else if (type == TYPE_PAIR) {
			columns = COLUMNS_PAIR;
		} else if (type == TYPE_NAME) {
			columns = COLUMNS_NAME;
		}
		return columns;
	}

	static ContentValues toContentValues(InfoEntry entry) {
		ContentValues values = new ContentValues();

		// String values are stored with single quotes added around them; a null code is stored as
		// 'null' including the quotes.
		values.put(BookmarkInfoTable.COLUMN_CONTENTS_ID,	"'"	+ entry.code + "'");
		values.put(BookmarkInfoTable.COLUMN_KIND, entry.version);
		values.put(BookmarkInfoTable.COLUMN_VIEW_ID, entry.group);
		values.put(BookmarkInfoTable.COLUMN_CURRENT_POSITION,
				"'" + entry.url + "'");
		values.put(BookmarkInfoTable.COLUMN_PAGE_NUMBER,
				"'" + entry.comment + "'"); // ページ番号
		// The delete flag is set to 0 regardless of the entry.
		values.put(BookmarkInfoTable.COLUMN_DELETE_FLAG, 0);

		// Version 1 also writes position, flow index, both offsets, highlight colour and the
		// quoted marker. Versions 3 and 4 write position and bookmark colour. Other versions write
		// only the common columns above.
		if (entry.version == 1) {
			values.put(BookmarkInfoTable.COLUMN_POSITION, entry.order);
			values.put(BookmarkInfoTable.COLUMN_FLOW_INDEX, entry.category);
			values.put(BookmarkInfoTable.COLUMN_START_OFFSET, entry.status);
			values.put(BookmarkInfoTable.COLUMN_END_OFFSET, entry.rank);
			values.put(BookmarkInfoTable.COLUMN_COLOR,
					entry.extra); // ハイライト色
			values.put(BookmarkInfoTable.COLUMN_MARKER, "'" + entry.alias
					+ "'");
		} else if (entry.version == 4
				|| entry.version == 3) {
			values.put(BookmarkInfoTable.COLUMN_POSITION,
					entry.order); // 位置

			values.put(BookmarkInfoTable.COLUMN_BOOKMARK_COLOR,
					entry.limit); // ブックマーク色
		}
		return values;
	}

	/**
	 * WHERE句用の文字列を返す。
	 *
	 * @param entry
	 *            エントリ
	 * @return 対象レコードを検索するための文字列
	 */
	static String buildWhereClause(InfoEntry entry) {
		// Contents id, kind and view id are always matched; url and each of category, status, rank
		// and limit are added only when set. Example: code ab, version 4, group 2, null url, limit
		// 5 and the rest -1 give contents='ab' AND kind=4 AND view=2 AND bookmark colour=5, using
		// the BookmarkInfoTable column names. A null code is written as 'null'.
		StringBuffer where = new StringBuffer();
		where.append(BookmarkInfoTable.COLUMN_CONTENTS_ID).append("='")
				.append(String.valueOf(entry.code).replace("'", "''"))
				.append("' AND ");
		where.append(BookmarkInfoTable.COLUMN_KIND).append("=").append(
				entry.version).append(" AND ");
		where.append(BookmarkInfoTable.COLUMN_VIEW_ID).append("=")
				.append(entry.group);
		
		// Quotes in the url are doubled so it stays one SQL literal.
		if(entry.url != null) {
			String current_position = entry.url.replaceAll("'", "''");
			where.append(" AND ");		
			where.append(BookmarkInfoTable.COLUMN_CURRENT_POSITION).append("='")
			.append(current_position).append("'");
		}
		
		if (entry.category != -1) {
			where.append(" AND ").append(BookmarkInfoTable.COLUMN_FLOW_INDEX).append(
					"=").append(entry.category);
		}
		if (entry.status != -1) {
			where.append(" AND ").append(BookmarkInfoTable.COLUMN_START_OFFSET)
					.append("=").append(entry.status);
		}
		if (entry.rank != -1) {
			where.append(" AND ").append(BookmarkInfoTable.COLUMN_END_OFFSET).append("=")
					.append(entry.rank);
		}
		if (entry.limit != -1) {
			where.append(" AND ").append(BookmarkInfoTable.COLUMN_BOOKMARK_COLOR).append("=")
					.append(entry.limit); // ブックマーク色
		}
		return where.toString();
	}

	/**
	 * 設定されたしおり色を返す。
	 *
	 * @return しおり色
	 */
	public int getLimit() {
		return this.limit;
	}
	/**
	 * キーを返す
	 *
	 * @return キー
	 */
	public String getKey() {
		// key and value are set only by TYPE_PAIR reads and stay null otherwise.
		return this.key;
	}

	/**
	 * インデックスを返す
	 *
	 * @return インデックス
	 */
	public int getIndex() {
		return this.index;
	}

	/**
	 * 値を返す
	 *
	 * @return 値
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * 位置を返す
	 *
	 * @return 位置
	 */
	public int getPos() {
		return this.pos;
	}

	/**
	 * マーカー対象の一意コードを返す。
	 *
	 * @return マーカー対象のコード
	 */
	public String getCode() {
		return this.code;
	}

	/**
	 * タイトルを返す。
	 *
	 * @return タイトル
	 */
	public String getTitle() {
		// title holds the updated column for TYPE_FULL, TYPE_SHORT and TYPE_NAME reads.
		return this.title;
	}

	/**
	 * 位置情報を返す。
	 *
	 * @return 位置情報
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * 選択終了位置を返す。
	 *
	 * @return 選択終了位置
	 */
	public int getRank() {
		return rank;
	}

	/**
	 * フローインデックスを返す。
	 *
	 * @return フローインデックス
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * マーカーの色を返す
	 *
	 * @return マーカーの色
	 */
	public int getExtra() {
		return this.extra;
	}

	/**
	 * マーカー情報を返す
	 *
	 * @return マーカー情報
	 */
	public String getAlias() {
		return this.alias;
	}

	/**
	 * ラベルを返す。
	 *
	 * @return ラベル
	 */
	public String getLabel() {
		// label is never assigned in this class and stays null unless a subclass sets it.
		return this.label;
	}

	/**
	 * 名前を返す。
	 *
	 * @return 名前
	 */
	public String getName() {
		// name holds the row id column from TYPE_FULL and TYPE_SHORT reads.
		return name;
	}

	/**
	 * コメントを返す
	 *
	 * @return コメント
	 */
	public String getComment() {
		// comment holds the page number column, read in TYPE_FULL or set from pageNumber by the
		// public constructor.
		return this.comment;
	}

	/**
	 * マーカーの位置情報を返す
	 *
	 * @return マーカーの位置情報
	 */
	public int getOrder() {
		return this.order;
	}

	/**
	 * 選択開始位置を返す。
	 *
	 * @return 選択開始位置
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 種類を返す
	 *
	 * @return 種類
	 */
	public int getVersion() {
		return version;
	}

	/** VIEW情報を返す */
	public int getGroup() {
		return group;
	}

	/**
	 * 位置情報のソートを行う。
	 *
	 */
	static class OrderComparator implements Comparator<InfoEntry>, Serializable {

		private static final long serialVersionUID = -4015169757232137635L;

		OrderComparator() {
		}

		@Override
		public int compare(InfoEntry object1, InfoEntry object2) {
			// Null entries compare as equal, as do two unset orders (-1); an unset order sorts
			// before any set order.
			int result = 0;
			if (object1 == null || object2 == null) {
				return result;
			}

			int order1 = object1.order;
			int order2 = object2.order;
			if (order1 == -1 && order2 == -1) {
				return result;
			}
			result = order1 - order2;
			// Equal orders fall back to comparing names in string order; a null name keeps the
			// pair equal.
			if (result == 0) {
				String name1 = object1.name;
				String name2 = object2.name;
				if (name1 == null || name2 == null) {
					return result;
				}
				result = name1.compareTo(name2);
			}
			return result;
		}
	}

	/**
	 * Lets subclasses and this package create an entry with every field at its default.
	 */
	protected InfoEntry() {

	}

	/**
	 * インスタンス生成。
	 *
	 * @param code
	 *            マーカー対象コード
	 * @param type
	 *            マーカー種類
	 * @param group
	 *            ページ種類
	 * @param order
	 *            ページ番号
	 * @param category
	 *            選択方向
	 * @param status
	 *            選択開始位置・開始バイト
	 * @param rank
	 *            選択終了位置・終了バイト
	 * @param limit
	 *            しおりの色
	 * @param url
	 *            URL
	 * @param fileId
	 *            ファイルID
	 * @param pageNumber
	 *            ページ番号
	 */
	public InfoEntry(String code, int type, int group, int order,
			int category, int status, int rank, int limit, String url,
			String fileId, String pageNumber) {
		// The type decides which extra arguments are kept. Types 3 or 4 keep order and limit. Type
		// 1 keeps order, category, status and rank, fileId as alias and limit as extra. Any other
		// type keeps only code, group, url and pageNumber. Example: type 1 with limit 7 stores
		// extra 7 and leaves limit at -1, and toContentValues then writes 7 as the highlight
		// colour.
		this.code = code;
		this.version = type;
		this.group = group;
		this.url = url;
		this.comment = pageNumber;

		// カーソル情報
		if (type == 4
				|| type == 3) {
			this.order = order;
			this.limit = limit;
		} else if (type == 1) {
			this.order = order;
			this.category = category;
			this.status = status;
			this.rank = rank;
			this.alias = fileId;
			this.extra = limit;
		}
	}

}
