/*
 * Holds one author row read from a cursor and orders authors by reading key, then name. getColumns
 * supplies the projection that the cursor constructor depends on, and AuthorComparator is what the
 * loader uses to sort the finished array.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;

/**
 * 作家情報クラス
 *
 */
public class Author{

	/**
	 * コンストラクタ
	 * @param cursor カーソル
	 */
	Author(Cursor cursor) {
		// Reads by position, so the cursor must use the COLUMNS projection: index 0 is the name, 1
		// the kana sort key and 2 the id; any other column order fills the wrong fields.
		id = cursor.getString(2);
		sortKey = cursor.getString(1);
		name = cursor.getString(0);
		this.deleteFlag = 0;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the deleteFlag
	 */
	public int getDeleteFlag() {
		return deleteFlag;
	}

	private String id = null;
	private String name;
	private String sortKey = null;
	private int deleteFlag;

	/**
	 * カラム一覧取得
	 * @return columns
	 */
	static String[] getColumns() {
		return(Author.COLUMNS);
	}
	// AuthorTable
	private static final String[] COLUMNS = {AuthorTable.AUTHOR_COLUMN, AuthorTable.AUTHOR_KANA_COLUMN, AuthorTable.AUTHOR_ID_COLUMN};

	static class AuthorComparator implements Comparator<Author>,Serializable{
		private static final long serialVersionUID=-1958048534679813327L;
		@Override
		@SuppressWarnings("null")
		public int compare(Author o1, Author o2) {
			// Gives 0 when either author or either sort key is null, and when keys and names are
			// both equal; names are compared only when the sort keys tie.
			int ret=0;
			if(o1!=null && o2!=null){
				String s1=o1.sortKey;
				String s2=o2.sortKey;
				if(s1!=null && s2!=null){
					ret=s1.compareTo(s2);
					if(ret==0){
						s1=o1.name;
						s2=o2.name;
						if(s1!=null && s2!=null){
							ret=s1.compareTo(s2);
						}
					}
				}
			}
			return ret;
		}
	}

}
