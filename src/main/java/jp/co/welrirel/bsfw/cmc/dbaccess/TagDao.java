/*
 * Reads tag rows through ContentProviderAccess.queryPrimary and turns the returned cursors into
 * TagInfo arrays. Both public queries share toTagArray, which sums the cursor counts, reads each
 * cursor in order under a cancel signal and a memory check, and trims the array to the rows kept.
 * The FontSettings value isMatchedOnly decides whether rows are filtered by TagInfo.getMatched.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;

import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;

/**
 * Retrieve tag info from the database.
 *
 */
public class TagDao {

	private TagDao() {
	}

	/**
	 * Reads without a cancel signal.
	 */
	public static TagInfo[] getAllTags(Context context) throws SQLiteFullException {
		return getAllTags(context, null);
	}

	/**
	 * すべてタグ一覧を取得。.
	 *
	 * @param  context コンテキスト
	 * @param signal cancel event
	 * @return タグ情報
	 */
	public static TagInfo[] getAllTags(Context context, CancelSignal signal)
			throws SQLiteFullException {
		
		if (context == null) { return null; }
		StringBuffer whereBuf = new StringBuffer();
		// Tag id 0 is excluded and rows come in show-number order.
		whereBuf.append(TagTable.COLUMN_TAG_ID).append("!=").append("0");
		String orderBuf = "ORDER BY " + TagTable.COLUMN_SHOW_NUMBER;
		Cursor[] cursors = ContentProviderAccess.queryPrimary(context
				.getContentResolver(), "tag",
				TagInfo.getQueryColumns(), whereBuf.toString(), orderBuf);
		return toTagArray(context, cursors, signal);
	}

	public static TagInfo[] getTagsWithContents(Context context) throws SQLiteFullException {
		return getTagsWithContents(context, null);
	}

	/**
	 * コンテンツが存在するすべてタグ一覧を取得。.
	 *
	 * @param context
	 *            コンテキスト
	 * @return タグ情報
	 */
	public static TagInfo[] getTagsWithContents(Context context, CancelSignal signal)
			throws SQLiteFullException {
		
		if (context == null) {
			return null;
		}
		// タグIDが 0, -1, -2 のものを除外する
		StringBuffer whereBuf = new StringBuffer();
		// Tag ids 0, -1 and -2 are dropped, and the join keeps only tags linked to at least one
		// contents row whose delete flag is 0.
		whereBuf.append("mst_tag.").append(TagTable.COLUMN_TAG_ID)
				.append("!=").append("0").append(" AND ")
				.append("mst_tag.").append(TagTable.COLUMN_TAG_ID)
				.append("!=").append(-1).append(" AND ")
				.append("mst_tag.").append(TagTable.COLUMN_TAG_ID)
				.append("!=").append(-2).append(" AND ")
				.append("mst_tag.").append(TagTable.COLUMN_TAG_ID)
				.append("=").append("tbl_contents.").append(ContentsTagTable.COLUMN_TAG_ID)
				.append(" AND ")
				.append("tbl_contents.").append(ContentsTagTable.COLUMN_DELETE_FLAG)
				.append("=").append(0);
		
		// GROUP BY collapses the join to one row per tag before ordering, so a tag linked to many
		// contents appears once.
		String orderBuf = " GROUP BY mst_tag." + TagTable.COLUMN_TAG_ID
					+ " ORDER BY mst_tag." + TagTable.COLUMN_SHOW_NUMBER;
		Cursor[] cursors = ContentProviderAccess.queryPrimary(context
		.getContentResolver(), "tag,contentstag",
				TagInfo.getQueryColumns(), whereBuf.toString(), orderBuf
				);

		return toTagArray(context, cursors, signal);
	}

	/**
	 * カーソルからタグ配列を返す.
	 *
	 * @param cursors タグのカーソル
	 * @param signal cancel event
	 * @return タグ配列
	 */
	private static TagInfo[] toTagArray(Context context, Cursor[] cursors, CancelSignal signal) {
		int num = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor != null) {
				num += cursor.getCount();
			}
		}

		// When isMatchedOnly returns true, only rows whose getMatched() is 0 are kept.
		boolean displayUnMatchedItems = (new FontSettings(context)).isMatchedOnly();

		int index = 0;
		TagInfo[] array = new TagInfo[num];
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor == null) {
				continue;
			}

			if (signal != null && signal.isCancelled()) {
				cursor.close();
				continue;
			}

			// From the fourth cursor on, memory is checked first; an OutOfMemoryError closes that
			// cursor and skips all its rows.
			if (i > 2) {
				try {
					// メモリ残量を確認
					ContentProviderAccess.checkMemory();
				} catch (OutOfMemoryError e) {
					cursor.close();
					continue;
				}
			}

			int ncur = cursor.getCount();
			cursor.moveToFirst();
			if (displayUnMatchedItems) {
				// getMatched() が 0 の項目のみ追加する
				for (int j = 0; j < ncur; j++) {
					if (signal != null && signal.isCancelled()) {
						break;
					}
					// The row is read into a TagInfo twice, once to test matched and once to
					// store.
					if( new TagInfo(cursor).getMatched() == 0) {
						array[index] = new TagInfo(cursor);
						index++;
					}
					cursor.moveToNext();
				}
			} else {
				// DBのレコード分ループ処理
				for (int j = 0; j < ncur; j++) {
					if (signal != null && signal.isCancelled()) {
						break;
					}
					// 配列にセット
					array[index] = new TagInfo(cursor);
					index++;
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		// Cancelling, skipped cursors or filtered rows leave unused slots; 10 counted rows with 6
		// kept give a six-element array.
		if (index < array.length) {
			// 取得件数が少ない場合、配列内容を再構成する
			TagInfo[] newArray = new TagInfo[index];
			System.arraycopy(array, 0, newArray, 0, index);
			array = newArray;
		}
		return array;
	}
}
