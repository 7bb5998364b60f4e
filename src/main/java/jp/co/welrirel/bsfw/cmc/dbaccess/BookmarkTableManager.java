/*
 * Static helpers that each pass a ContentResolver and ContentProviderUtils.APP_URI to one
 * ContentProviderAccess transaction call and return its boolean result. initTables calls
 * beginTransaction, clearTables calls commitTransaction and checkTableState calls
 * rollbackTransaction.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;

public class BookmarkTableManager {
	public static final boolean initTables(ContentResolver resolver)
			throws SQLiteFullException, SQLiteException {

		return ContentProviderAccess.beginTransaction(resolver,
				ContentProviderUtils.APP_URI);
	}

	public static final boolean clearTables(ContentResolver resolver)
			throws SQLiteFullException, SQLiteException {

		return ContentProviderAccess.commitTransaction(resolver, ContentProviderUtils.APP_URI);
	}

	public static final boolean checkTableState(ContentResolver resolver)
			throws SQLiteFullException, SQLiteException {

		return ContentProviderAccess.rollbackTransaction(resolver, ContentProviderUtils.APP_URI);
	}
}
