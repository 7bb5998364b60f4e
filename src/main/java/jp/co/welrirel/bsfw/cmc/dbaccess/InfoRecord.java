package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.cmc.provider.InformationTable;

/**
 * 保存データのDBレコードを表す。
 *
 */
public class InfoRecord {

	/**
	 * 取得項目
	 */
	private String recordId;
	private String title;
	private String releaseDate;
	private String readDate;
	private String filePath;
	private int type;

	/*
	 * 使用するテーブルカラム定義
	 */
	private static String[] COLUMNS = {
		InformationTable.COLUMN_ID,
		InformationTable.COLUMN_TYPE,
		InformationTable.COLUMN_TITLE,
		InformationTable.COLUMN_RELEASE_DATE,
		InformationTable.COLUMN_READ_DATE,
		InformationTable.COLUMN_FILE_PATH
	};

	/**
	 * カーソルの現在行から生成する。
	 *
	 * @param cursor カーソル
	 */
	InfoRecord(Cursor cursor) {
		// Positions follow COLUMNS; the second column is read as type and the date and path
		// columns fill releaseDate, readDate and filePath.
		recordId = cursor.getString(0);
		type = cursor.getInt(1);
		title = cursor.getString(2);
		releaseDate = cursor.getString(3);
		readDate = cursor.getString(4);
		filePath = cursor.getString(5);
	}

	/**
	 * カラム定義を返す。
	 *
	 * @return カラム名
	 */
	static String[] getColumns() {
		return COLUMNS;
	}

	/**
	 * ファイルのパスを返す。
	 *
	 * @return ファイルのパス
	 */
	public String getPath() {
		// filePath holds the file path column read at position 5.
		return ContentProviderUtils.resolveSdcardPath(filePath);
	}

	/**
	 * ファイルIDを返す。
	 *
	 * @return ファイルID
	 */
	public String getRecordId() {
		return recordId;
	}

	/**
	 * 閲覧日を取得する。
	 *
	 * @return 閲覧日
	 */
	public String getReadDate() {
		return readDate;
	}

	/**
	 * 掲載日を取得する。
	 * @return 掲載日
	 */
	public String getReleaseDate() {
		return releaseDate;
	}

	/**
	 * タイトルを取得する。
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 種別を返す。
	 *
	 * @return 種別
	 */
	public int getType() {
		return type;
	}

	/**
	 * 掲載日の降順、IDの昇順で比較する。
	 *
	 */
	static class RecordComparator implements Comparator<InfoRecord>, Serializable {
		private static final long serialVersionUID = 2074045096316781645L;

		RecordComparator() {
			// nop
		}

		@Override
		public int compare(InfoRecord object1, InfoRecord object2) {
			// Release dates sort descending, then ids ascending; a null record, release date or id
			// makes the pair compare equal.
			int result = 0;
			if (object1 == null || object2 == null) {
				return result;
			}
			String f1 = object1.releaseDate;
			String f2 = object2.releaseDate;
			if (f1 == null || f2 == null) {
				return result;
			}
			result = f2.compareTo(f1);
			if (result == 0) {
				String id1 = object1.recordId;
				String id2 = object2.recordId;
				if (id1 == null || id2 == null) {
					return result;
				}
				result = id1.compareTo(id2);
			}
			return result;
		}
	}

}
