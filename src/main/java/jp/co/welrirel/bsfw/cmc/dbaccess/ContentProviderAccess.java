/*
 * Wraps ContentResolver update, insert, delete and query calls, each addressed to a base uri with
 * a manage id appended as a path segment. Every wrapper rethrows SQLiteFullException and
 * SQLiteDatabaseCorruptException. Any other exception is logged, and the wrapper returns 0, false
 * or a cursor array with null slots instead. The query variants differ in which provider uris they
 * read: the caller's uri, APP_URI, MW_URI, PRE_URI or a pair. queryAllPaged splits APP_URI reads
 * into pages of batchSize rows. checkMemory is a separate guard that callers invoke while reading
 * cursors, and transactions are driven by inserts on special path segments.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * ContentProviderを介してDBにアクセスするクラス
 *
 */
public class ContentProviderAccess {

	/** ログ判断用TAG */
	private static final String	logTag			= "a";

	/**
	 * 空きメモリがこのサイズ未満となったときにメモリチェックする
	 */
	private static final float minFreeBytes=10000000;
	/**
	 * 使用メモリが最大メモリのこの割合を超えたときにメモリチェックする
	 */
	private static final float memoryRatio=0.80f;
	/**
	 * カーソルが大きくなりすぎないようにするための単位
	 */
	private static int batchSize = 5000;

	/**
	 * コンストラクタ
	 */
	ContentProviderAccess() {
	}

    /**
     * 第2引数のuriに管理番号を付加したuriに対して,
     * データが存在すれば, アップデート, なければ, インサートする.
     * 削除フラグのカラムは0に設定する.
     * 何件インサートもしくはアップデートされたかを返す.
     * @param cr コンテントリゾルバ
     * @param uri ベースuri
     * @param manageId 管理番号
     * @param sets 対応するデータ項目のContentValues
     * @param where 更新のための条件式
	 * @param deleFlg 削除フラグ
     * @return 成功した場合件数, それ以外の場合は0
     * @throws SQLiteFullException SQLiteFullException
     */
    public static final int updateOrInsert(final ContentResolver cr,
    									final Uri uri, final String manageId, final ContentValues sets,
    									final String where, final String deleFlg) throws SQLiteFullException {
        // Returns the updated-row count, 1 after a successful insert, or 0 when the insert gives
        // back no uri or a logged exception occurs.
        int ret = 0;
    	try {
    		Uri uriTmp = null;
       		uriTmp = Uri.withAppendedPath(uri, manageId);
    		// Writes 0 into the delete-flag column of the caller's ContentValues before either
    		// operation, so the update and the insert both carry that value.
    		sets.put(deleFlg,0);
    		// The update runs first with the where clause; the insert runs only when the update
    		// changed 0 rows.
    		ret = cr.update(uriTmp, sets, where, null);
        	if (ret > 0) {
        		return (ret);
        	}
        	uriTmp = cr.insert(uriTmp, sets);
        	if (uriTmp != null) {
        		return (1);
        	}
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
        return (0);
    }

	/**
	 * トランザクションを開始する.
	 */
	static final boolean beginTransaction(final ContentResolver cr, final Uri uri) throws SQLiteFullException, SQLiteException {
	    try {
	        // Begin, commit and rollback are each requested as an insert on a path segment
	        // appended to the uri, and the provider decides what that insert does. A logged
	        // failure returns false.
	        cr.insert(Uri.withAppendedPath(uri, "transaction"), transactionValues);
	        return true;
		} catch (SQLiteFullException e) {
			throw e;
		} catch (SQLiteDatabaseCorruptException e) {
			throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    		return false;
		}
	}

	/**
	 * クエリー中に呼び出し、メモリが枯渇しないようにチェックする。
	 * クリンチャーの原因になるようなメモリ密度状態になった場合は明示的にGCを実行する。
	 * それでもなおメモリ密度が高い場合は、OutOfMemoryErrorを発生させて処理を中断させる。
	 */
	static final void checkMemory() throws OutOfMemoryError {
		// unusedMemory is how far the heap can still grow: maxMemory minus the bytes in use, where
		// bytes in use are totalMemory minus freeMemory.
		Runtime runtime=Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long freeMemory = runtime.freeMemory();
		long usedMemory = runtime.totalMemory() - freeMemory;
		long unusedMemory = maxMemory-usedMemory;

		// Both conditions must hold. Example: with max 67,108,864 bytes and 60,000,000 used,
		// unused is 7,108,864, which is below 10,000,000, and 80% of max is 53,687,091, which is
		// below used, so a GC is requested.
		if(unusedMemory<ContentProviderAccess.minFreeBytes
			&& maxMemory*ContentProviderAccess.memoryRatio<usedMemory){
			// この先OutOfMemoryが発生しそう
			// GCを発生させる
			System.gc();

			// Re-reads the figures after the GC. Throwing OutOfMemoryError here lets callers such
			// as AuthorLoader catch it and skip one cursor instead of exhausting the heap.
			freeMemory = runtime.freeMemory();
			long totalMemory = runtime.totalMemory();
			usedMemory = totalMemory-freeMemory;
			unusedMemory = maxMemory-usedMemory;
			// GC後にも空きがなさそうならエラーを発生させる
			if(unusedMemory<ContentProviderAccess.minFreeBytes
				&& maxMemory*ContentProviderAccess.memoryRatio<usedMemory){
				ErrorLogger.logDebug(logTag,"cmc out of memory. max:"+maxMemory+" total:"+totalMemory+" free:"+freeMemory+" used:"+usedMemory+" unused:"+unusedMemory);
				throw new OutOfMemoryError("cmc out of memory. max:"+maxMemory+" total:"+totalMemory+" free:"+freeMemory+" used:"+usedMemory);
			}
		}
	}

	/**
	 * トランザクションをコミットする.
	 */
	static final boolean commitTransaction(final ContentResolver cr, final Uri uri) throws SQLiteFullException, SQLiteException {
	    try {
	        final ContentValues cv = new ContentValues();
	        // Commit sends a fresh empty ContentValues, while begin and rollback share
	        // transactionValues.
	        cr.insert(Uri.withAppendedPath(uri, "commit"), cv);
	        return true;
		} catch (SQLiteFullException e) {
			throw e;
		} catch (SQLiteDatabaseCorruptException e) {
			throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    		return false;
		}
	}

    /**
     * uriに管理番号を付加したuriに対してwhere句と一致するデータを削除する.
     * @param cr コンテントリゾルバ
     * @param uri ベースuri
     * @param manageId 管理番号
     * @param where 削除のための条件式
     * @return 削除した件数, 失敗は0
     * @throws SQLiteFullException SQLiteFullException
     */
    public static final int deleteFrom(final ContentResolver cr, final Uri uri,
    							final String manageId, final String where) throws SQLiteFullException {
        try {
       		final Uri uriTmp = Uri.withAppendedPath(uri, manageId);
        	// Returns the provider's deleted-row count; any logged failure gives 0.
        	return (cr.delete(uriTmp, where, null));
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
        return (0);
    }

    /**
     * APP_URIとPRE_URIのそれぞれについて, 管理番号のデータのうちwhere句と一致するものを削除する.
     * @param cr ContentResolver
     * @param manageId 管理番号
     * @param where 削除のための条件式
     * @return 削除した件数, 失敗は0
     * @throws SQLiteFullException SQLiteFullException
     */
    static final int deleteFromAll(final ContentResolver cr,
    							final String manageId, final String where) throws SQLiteFullException {
    	int ret = 0;
        try {
       		Uri uriTmp = Uri.withAppendedPath(ContentProviderUtils.APP_URI, manageId);
    		// Counts from APP_URI and PRE_URI are added together. If the second delete raises a
    		// logged exception, the method returns 0, even though the first delete may already
    		// have removed rows.
    		ret = cr.delete(uriTmp, where, null);
			uriTmp = Uri.withAppendedPath(ContentProviderUtils.PRE_URI, manageId);
			ret += cr.delete(uriTmp, where, null);
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    		return (0);
    	}
    	return (ret);
    }

    /**
     * DBをクエリする.
     * @param cr コンテントリゾルバ
     * @param uri ベースuri
     * @param manageId 管理番号
     * @param columns 選択するカラム
     * @param where 選択する条件
     * @param order 並び替え順
     * @return Cursor配列 0 - DBへのクエリ結果
     * @throws SQLiteFullException SQLiteFullException
     */
    public static final Cursor[] queryUri(final ContentResolver cr, final Uri uri,
    		final String manageId, final String[] columns,
    		final String where, final String order) throws SQLiteFullException {
    	// The returned array always has exactly one slot, which stays null if the query raised a
    	// logged exception.
    	Cursor[] ret = new Cursor[1];
        try {
            final Uri uriTmp = Uri.withAppendedPath(uri, manageId);
            ret[0] = cr.query(uriTmp, columns, where, null, order);
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
    	return (ret);
    }

    /**
     * PRIMARY DBをクエリする.
     * @param cr コンテントリゾルバ
     * @param manageId 管理番号
     * @param columns 選択するカラム
     * @param where 選択する条件
     * @param order 並び替え順
     * @return Cursor配列 0 - DBへのクエリ結果
     * @throws SQLiteFullException SQLiteFullException
     */
    public static final Cursor[] queryPrimary(final ContentResolver cr,
    		final String manageId, final String[] columns,
    		final String where, final String order) throws SQLiteFullException {
    	Cursor[] ret = new Cursor[1];
        try {
            // Same as queryUri, but with the base fixed to APP_URI.
            final Uri uriTmp = Uri.withAppendedPath(ContentProviderUtils.APP_URI, manageId);
            ret[0] = cr.query(uriTmp, columns, where, null, order);
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
    	return (ret);
    }

    /**
     * DBをクエリする.
     * @param cr コンテントリゾルバ
     * @param manageId 管理番号
     * @param columns 選択するカラム
     * @param where 選択する条件
     * @param order 並び替え順
     * @return Cursor配列 先頭からAPP_URIへのクエリ結果, 末尾にPRE_URIへのクエリ結果
     * @throws SQLiteFullException SQLiteFullException
     */
    static final Cursor[] queryAll(final ContentResolver cr,
    		final String manageId, final String[] columns,
    		final String where, final String order) throws SQLiteFullException {
    	// Delegates without a CancelSignal, so paging stops only when a page comes back short.
    	return(ContentProviderAccess.queryAllPaged(cr, manageId, columns, where, order,null));
    }

	static final Cursor[] queryAllPaged(ContentResolver cr,final String manageId,
		final String[] columns,final String where, final String order,CancelSignal cancel) throws SQLiteFullException {
    	// Default layout: slot 0 holds the single APP_URI cursor and slot 1 the PRE_URI cursor;
    	// the array is rebuilt larger when APP_URI needs several pages.
    	Cursor[] ret = new Cursor[2];
        try {
        	int idx=1;
        	// クエリー中のGC対策で、大きなテーブルクエリは一括処理ではなく、何回かに分けて行う
            final Uri uriTmp = Uri.withAppendedPath(ContentProviderUtils.APP_URI, manageId);

            // Paging applies only when an order clause is given and it does not already contain
            // LIMIT; a null order takes the single-query branch.
            boolean noLimit = (order!=null && order.indexOf("LIMIT")==-1);
            if (noLimit) {
            	final List<Cursor> cursorTmp = new ArrayList<Cursor>();
            	int cnt=0;
    			// A LIMIT is appended to the order string, so that string must be something a
    			// LIMIT can follow.
    			Cursor cur = cr.query(uriTmp, columns, where, null, order+" LIMIT "+ContentProviderAccess.batchSize);
    			ret[0] = cur;
    			if(cur!=null){
	    			// A full first page means more rows may follow; a shorter first page ends
	    			// paging without another query.
	    			if(cur.getCount()==ContentProviderAccess.batchSize){
		    			cursorTmp.add(ret[0]);
		    			// Cancellation is checked only after each page is fetched, so after a full
		    			// first page at least one more page is always queried.
		    			do{
			    			cnt+=ContentProviderAccess.batchSize;
		    				// SQLite reads this as LIMIT offset, count. Example with 12,000 rows:
		    				// the pages at offsets 0 and 5,000 are full and the page at 10,000
		    				// holds 2,000 rows, so three cursors are kept.
		    				cur = cr.query(uriTmp, columns, where, null, order+" LIMIT "+cnt+", "+ContentProviderAccess.batchSize);
		    				cursorTmp.add(cur);
		    			}while((cur.getCount()==ContentProviderAccess.batchSize)
		    				&& (cancel == null || !cancel.isCancelled()));
		    		
		    			// Allocates one slot more than the number of pages, for PRE_URI; in the
		    			// 12,000-row example the array has four slots and idx becomes 3.
		    			ret = new Cursor[cursorTmp.size()+1];
		    			for (int i=0; i<cursorTmp.size(); i++) {
		    				ret[i] = cursorTmp.get(i);
		    			}
		    			idx=cursorTmp.size();
	    			}
    			}
            } else {
                ret[0] = cr.query(uriTmp, columns, where, null, order);
            }
			// PRE_URI is queried in one go with the original order and goes into the slot after
			// the APP_URI cursors.
			ret[idx] = cr.query(Uri.withAppendedPath(ContentProviderUtils.PRE_URI, manageId), columns, where, null, order);
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		// The array is returned as built so far, so any slot can be null and callers must
    		// check each one.
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
    	return (ret);
	}

    /**
     * 2つのDBをクエリする.
     * @param cr コンテントリゾルバ
     * @param manageId 管理番号
     * @param columns 選択するカラム
     * @param where 選択する条件
     * @param order 並び替え順
     * @return Cursor配列 0 - MW_URIへのクエリ結果 1 - PRE_URIへのクエリ結果
     * @throws SQLiteFullException SQLiteFullException
     */
    static final Cursor[] queryBoth(final ContentResolver cr,
    					final String manageId, final String[] columns,
    					final String where, final String order) throws SQLiteFullException {

    	Cursor[] ret = new Cursor[2];
        try {
            Uri uriTmp = Uri.withAppendedPath(ContentProviderUtils.MW_URI, manageId);
            // Slot 0 is MW_URI and slot 1 is PRE_URI; a logged failure on the first query leaves
            // both slots null.
            ret[0] = cr.query(uriTmp, columns, where, null, order);
			uriTmp = Uri.withAppendedPath(ContentProviderUtils.PRE_URI, manageId);
			ret[1] = cr.query(uriTmp, columns, where, null, order);
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
    	return (ret);
    }

    /**
     * MW_URIのDBをクエリする.
     * @param cr コンテントリゾルバ
     * @param manageId 管理番号
     * @param columns 選択するカラム
     * @param where 選択する条件
     * @param order 並び替え順
     * @return Cursor配列 0 - DBへのクエリ結果
     * @throws SQLiteFullException SQLiteFullException
     */
    static final Cursor[] queryOne(final ContentResolver cr,
    			final String manageId, final String[] columns,
    			final String where, final String order) throws SQLiteFullException {

    	Cursor[] ret = new Cursor[1];
        try {
            // Queries only MW_URI into a single slot.
            final Uri uriTmp = Uri.withAppendedPath(ContentProviderUtils.MW_URI, manageId);
            ret[0] = cr.query(uriTmp, columns, where, null, order);
    	} catch (SQLiteFullException e) {
    		throw e;
    	} catch (SQLiteDatabaseCorruptException e) {
    		throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
    	return (ret);
    }

	/**
	 * トランザクションをロールバックする.
	 */
	static final boolean rollbackTransaction(final ContentResolver cr, final Uri uri) throws SQLiteFullException, SQLiteException {
	    try {
	        // Uses the shared transactionValues, as beginTransaction does.
	        cr.insert(Uri.withAppendedPath(uri, "rollback"), transactionValues);
	        return true;
		} catch (SQLiteFullException e) {
			throw e;
		} catch (SQLiteDatabaseCorruptException e) {
			throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    		return false;
		}
	}

    /**
     * DBを更新する.
     * @param cr コンテントリゾルバ
     * @param uri ベースuri
     * @param manageId 管理番号
     * @param sets 対応するデータ項目のContentValues
     * @param where 更新のための条件式
     * @return 成功した場合件数, それ以外の場合は0
     * @throws SQLiteFullException SQLiteFullException
     */
	public static final int updateUri(final ContentResolver cr,
    								final Uri uri, final String manageId,
    								final ContentValues sets,
    								final String where) throws SQLiteFullException {

        try {
        	final Uri uriTmp = Uri.withAppendedPath(uri, manageId);
    		// Returns the provider's updated-row count, or 0 after a logged failure.
    		return (cr.update(uriTmp, sets, where, null));
		} catch (SQLiteFullException e) {
			throw e;
		} catch (SQLiteDatabaseCorruptException e) {
			throw e;
    	} catch (final Exception e) {
    		ErrorLogger.logDebug(logTag, e.getMessage());
    	}
    	return (0);
    }

	/**
	 * トランザクション開始・ロールバック用の空のContentValues
	 */
	static ContentValues transactionValues = new ContentValues();

}
