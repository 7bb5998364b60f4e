/*
 * Loads every author through the content provider and returns them as an array sorted by reading
 * key, then name. getAuthorsWithCancel builds a filter clause when the font settings enable
 * filtering and asks ContentProviderAccess for paged cursors ordered by the kana column. It hands
 * those cursors to readAuthors, which copies rows into Author objects, closes each cursor and
 * trims the array to the rows actually read. A CancelSignal shared with another thread can stop
 * reading between cursors.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;

import java.util.Arrays;

import jp.co.welrirel.bsfw.cmc.provider.AuthorTable;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;

/**
 * 作家一覧をロードするためのクラス。
 * sortに従ってソートされた状態で渡される。
 * 
 *
 */
public class AuthorLoader{
	
	private AuthorLoader(){}
	
	/**
	 * 全作家を取得する
	 * @param context
	 * @return author配列
	 * @throws SQLiteFullException ディスクフル
	 */
	public static Author[] getAuthors(Context context)throws SQLiteFullException {
		// Passes no CancelSignal, so reading is never cut short by cancellation.
		return AuthorLoader.getAuthorsWithCancel(context, null);
	}

	/**
	 * 作家をキャンセル可能な状態で取得する
	 * @param context
	 * @param cancel
	 * @return author配列
	 * @throws SQLiteFullException ディスクフル
	 */
	public static Author[] getAuthorsWithCancel(Context context,CancelSignal cancel)throws SQLiteFullException{
		// A null context yields null rather than an empty array.
		if(context==null){
			return null;
		}
		boolean isFiltered = new FontSettings(context).isFilterEnabled();
		
		// With filtering off the where clause stays empty and all authors are queried. With it on,
		// an author is kept only if some tbl_contents_author row links it to content that does not
		// meet the tag and delete_flag conditions built below.
		String where = "";
		StringBuffer query = new StringBuffer();
		// 著者の条件文
		if(isFiltered){
			query.append(" author_id IN ");
			query.append("(");
			query.append(" SELECT A.author_id FROM tbl_contents_author A ");
			query.append(" WHERE NOT EXISTS ");
			query.append("(");
			query.append("SELECT B.contents_id FROM tbl_contents B WHERE");
			query.append(" A.contents_id = B.contents_id ");
			query.append(" AND ");
			query.append(" ( B.tag_id = ");
			// B.tag_id is matched against either -1 or -2.
			query.append(-1);
			query.append(" OR ");
			query.append(" B.tag_id = ");
			query.append(-2);
			query.append(" ) ");
			query.append(" AND ");
			query.append(" B.delete_flag != ");
			query.append(1);
			query.append(")");
			query.append(")");
			where = query.toString();
		}
		
		final StringBuilder orderMain=new StringBuilder();
		orderMain.append("ORDER BY " );
		orderMain.append(AuthorTable.AUTHOR_KANA_COLUMN);

		final ContentResolver contentResolver = context.getContentResolver();
		// The array holds the paged APP_URI cursors followed by one PRE_URI cursor; a slot can be
		// null after a failed query, and readAuthors skips such slots.
		final Cursor[] cursor = ContentProviderAccess.queryAllPaged(contentResolver,"author",Author.getColumns(), where,orderMain.toString(),cancel);
		
		// Rows come from two sources in separate cursors, so the combined array is sorted again
		// after reading.
		Author[] retArray=AuthorLoader.readAuthors(context,cursor,cancel);

		// よみ順、名前順にソートする。
		Arrays.sort(retArray, new Author.AuthorComparator());

		return retArray;
	}
	
	private static Author[] readAuthors(Context context,Cursor[] cursor,CancelSignal cancel) {
		Author[] ret=null;
		int num=0;

		// 全Cursorのレコード数を合計する
		for(int n=0; n < cursor.length; n++){
			// This first pass only counts rows, so the result array can be sized once before any
			// Author is built.
			if(cursor[n]!=null){
				num+=cursor[n].getCount();
			}
		}
		FontSettings fontSettings = new FontSettings(context);
		boolean isFiltered = fontSettings.isFilterEnabled();
		ret=new Author[num];
		int idx=0;

		// 全Cursorを順次処理していく
		for(int n=0; n < cursor.length; n++){
			if(cursor[n]!=null){
				// Once cancelled, each remaining cursor is only closed, so its rows are dropped
				// and the array is trimmed at the end.
				if(cancel!=null && cancel.isCancelled()){
					cursor[n].close();
				}else{
					// クリンチャー回避のため、メモリチェックをする。
					if(n>2){
						try{
							ContentProviderAccess.checkMemory();
						}catch(OutOfMemoryError e){
							cursor[n].close();
							continue;
						}
					}
					
					int len=cursor[n].getCount();
					cursor[n].moveToFirst();
					if(isFiltered){
						// Keeps only authors whose deleteFlag is 0; idx advances only for kept
						// rows.
						for(int intCount = 0 ; intCount < len; intCount++){
							Author tmp = new Author(cursor[n]);
							if(tmp.getDeleteFlag() == 0){
								ret[idx]=tmp;
								idx++;
							}
							cursor[n].moveToNext();
						}
	
					}else{
						for(int intCount = 0 ; intCount < len; intCount++){
							ret[idx]=new Author(cursor[n]);
							idx++;
							cursor[n].moveToNext();
						}
					}
					cursor[n].close();
				}
			}
		}

		// フィルタやスキップにより, リストサイズが初期に確定したものより小さくなる場合があるので.
		if(idx<num){
			Author[] tmp=new Author[idx];
			System.arraycopy(ret,0,tmp,0,idx);
			ret=tmp;
		}
		return ret;
	}
}
