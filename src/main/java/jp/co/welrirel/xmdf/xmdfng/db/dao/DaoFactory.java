/*
 * Keeps a static pool keyed by database name whose entries are three-slot arrays: the factory, its
 * DaoDBOpenHelper, and the last opened SQLiteDatabase or null. getInstance hands out one factory
 * per name, the constructor adds the helper, getReadableDatabase opens and caches the connection,
 * and closeDB or closeDBAll close both and drop the entry. The pool is not synchronized.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;

//同種類のDBに対して複数のDAOFactryの生成を許可しない
public class DaoFactory{
	//DAOFactoryとDBOpenHelperは	ひとまとまりにする
	//DBOpenHelperはDbNameと一対一の関係にする
	private static HashMap<String,Object[]> _dbPool = new HashMap<String,Object[]>();
	
	/**
	 * Slot 2 is null when no connection was opened; after removal, the next getInstance builds a
	 * new helper.
	 */
	public static void closeDB(String dbName) {	
		if (_dbPool.containsKey(dbName)) {
			if (_dbPool.get(dbName)[2] != null) {
				((SQLiteDatabase) _dbPool.get(dbName)[2]).close();
			}
			((DaoDBOpenHelper) _dbPool.get(dbName)[1]).close();
			_dbPool.remove(dbName);
		}
	}

	public static void closeDBAll() {
		Iterator<String> iterator = _dbPool.keySet().iterator();
		while (iterator.hasNext()) {
			String daoFac = iterator.next();
			if (_dbPool.get(daoFac)[2] != null) {
				((SQLiteDatabase) _dbPool.get(daoFac)[2]).close();
			}
			((DaoDBOpenHelper) _dbPool.get(daoFac)[1]).close();
			// Removing through the iterator avoids ConcurrentModificationException while walking
			// the key set.
			iterator.remove();
		}
	}

	public static DaoFactory getInstance(Context context, String dbName) {
		DaoFactory ret = null;
		if (_dbPool.containsKey(dbName)) {
			ret = (DaoFactory) (_dbPool.get(dbName)[0]);
		} else {
			ret = new DaoFactory(context, dbName);
			// For a new name the constructor has already stored {null, helper, null}, so this test
			// finds the entry and the else branch fills slot 0.
			if (_dbPool.get(dbName) == null) {
				_dbPool.put(dbName, new Object[] { ret, null, null });
			} else {
				(_dbPool.get(dbName))[0] = ret;
			}
		}
		return (ret);
	}
	// 書き込みが必要で読み取り専用で開いている場合は開き直す
	private SQLiteDatabase setSQLiteDatabase(String dbName, boolean readOnly) {
		SQLiteDatabase ret = null;
		// A name that getInstance never registered gives null.
		if (_dbPool.containsKey(dbName)) { // DaoFactoryは既存
			ret = (SQLiteDatabase) (_dbPool.get(dbName)[2]);
			if (ret != null) {
				// A cached read-only connection is closed and reopened only when write access is
				// requested; a writable connection also serves read requests.
				if (!readOnly && ret.isReadOnly()) {// 書き込みが必要だが読み取り専用で開いている
					ret.close();
					ret = null;
				}
			}
			if (ret == null) { // 未オープンまたはモードが違うのでオープンし直す
				// Always asks the helper for a readable database; SQLiteOpenHelper usually opens
				// it writable, which the cached connection keeps serving for read requests.
				ret = ((DaoDBOpenHelper) (_dbPool.get(dbName)[1]))
						.getReadableDatabase();
			}
			Object[] tempObjs = (_dbPool.get(dbName));
			tempObjs[2] = ret;
			_dbPool.put(dbName, tempObjs);
		}
		return (ret);
	}

	public SQLiteDatabase getReadableDatabase(String dbName) {
		return setSQLiteDatabase(dbName, true);
	}

	private DaoFactory(Context context, String fileName) {
		// The helper gets the application context, so the static pool does not hold the caller's
		// Context.
		Object[] dbInfo = _dbPool.get(fileName);
		if (dbInfo == null) {
			_dbPool.put(
					fileName,
					new Object[] {
							null,
							new DaoDBOpenHelper((context.getApplicationContext()),
									fileName), null });

		} else {
			if (dbInfo[1] == null) {// Helper作成必要
				dbInfo[1] = new DaoDBOpenHelper(
						(context.getApplicationContext()), fileName);
			}
		}
	}
}
