/*
 * Serves a books SQLite database to other components through the content-provider interface. It
 * holds two copies: one under DB_PATH on external storage, and one opened by bare name that is
 * chosen by a "/pre" path prefix. The first path segment selects app or middleware handling, and
 * the last segment names one or more table keys that are resolved through the static URI_TABLE
 * registry. Writes are wrapped in SqlCommand objects and run through SqlRequest, which parks
 * callers in cancelQueue while another pid/uid/thread holds a transaction opened by the
 * "transaction" insert path; commit or rollback then wakes them through restartSQL. A corruption
 * error during a write copies a CID-named backup over the live file, notifies observers and sends
 * a broadcast.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.serversync.SyncUtils;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import app.log.Logger;

public final class ContentManagerConnectorProviderImpl extends ContentProvider {
	/**
	 * Passed to VersionedDatabaseHelper together with DB_CODE_VERSION. migrateVersion below only
	 * has branches whose target version is between 2 and 5.
	 */
	private static final int DB_VERSION = 1;

	static final int DB_CODE_VERSION = 5;

	/**
	 * These are the values getFromModule may return. "pre" maps to APP_INT and "premw" maps to
	 * MW_INT, so PREMW_INT and PRE_INT never come out of it.
	 */
	static final int APP_INT = 0;
	static final int MW_INT = 1;
	static final int PREMW_INT = 3;
	static final int PRE_INT = 2;

	/**
	 * query() searches sortOrder for these markers to split it into separate clauses. The trailing
	 * space is part of each marker, so a clause keyword must be followed by a space to be
	 * recognised.
	 */
	static final String ORDERBY = "ORDER BY ";
	static final String LIMIT = "LIMIT ";
	static final String HAVING = "HAVING ";
	static final String GROUPBY = "GROUP BY ";

	static final String DB_NAME = "books.db";

	private static final String LogTag = ContentManagerConnectorProviderImpl.class.getSimpleName();

	/**
	 * These are values for SqlRequest.sqlType; SQL_TYPE_BEGIN_TRANSACTION is declared near the end
	 * of the class. Commit and rollback requests clear the transaction owner after they run.
	 */
	private int SQL_TYPE_COMMIT_TRANSACTION = 2;
	private int SQL_TYPE_ROLLBACK_TRANSACTION = 3;
	private int SQL_TYPE_OTHER = 0;
	private static final String COMMIT_SQL_TEXT = "COMMIT;";

	/**
	 * Set in onCreate. Outside an incoming binder call, Binder.getCallingUid returns this
	 * process's own uid, so query() treats a caller with the same uid as local and skips the
	 * projection map for it.
	 */
	private int exappUid = -1;
	/**
	 * Static and filled only once, so it is shared by every instance in the process. Keys are each
	 * table's key name, which callers put in the URI's last path segment.
	 */
	static Hashtable<String, TableSchema> URI_TABLE = null;
	/**
	 * Maps each table name to an identity map of its column names. query() installs these maps for
	 * outside callers so that, with a strict builder, unlisted columns are rejected.
	 */
	static Map<String, Map<String, String>> PROJECTIONMAP_TABLE = null;
	/**
	 * Both paths are assigned in onCreate. BooksDbHelper only creates or migrates tables for
	 * databases whose path begins with DB_PATH.
	 */
	static  String CONTENTS_PATH = null;
	static  String DB_PATH = null;
	static  String PRE_READONLY_DB_PATH = "contents/" + DB_NAME;
	static  String PRE_READONLY_FILE_PATH = "contents";

	private HandlerThread transactionThread = new HandlerThread("TransactionThread");
	private Handler transactionHandler;
	/**
	 * Identify the caller that owns the open transaction; they are -1 and false when no
	 * transaction is open. They are only changed while holding the cancelQueue monitor.
	 */
	private int transactionpid = -1;
	private int transactionuid = -1;
	private long transactionThreadId = -1;
	private boolean isTransaction = false;

	/**
	 * Holds requests that arrived from a different pid, uid or thread while a transaction was
	 * open. Its monitor also guards the transaction owner fields.
	 */
	private Queue<SqlRequest> cancelQueue = new LinkedList<SqlRequest>();

	/**
	 * Called from SqlRequest.execute under the cancelQueue lock, just before a BEGIN request runs
	 * its command.
	 */
	private void beginTransaction(int pid, int uid, long threadId) {
		this.transactionpid = pid;
		this.transactionuid = uid;
		this.transactionThreadId = threadId;
		this.isTransaction = true;
	}

	/**
	 * Called after a commit or rollback command has run, whether or not it succeeded, so ownership
	 * never outlives that request.
	 */
	private void endTransaction() {
		this.transactionpid = -1;
		this.transactionuid = -1;
		this.transactionThreadId = -1;
		this.isTransaction = false;
	}

	/**
	 * Static, so a single flag covers every copy in the process. fileCopy checks it once per chunk
	 * and resets it to false after it stops a copy, so one cancel aborts only one copy.
	 */
	private static CancelSignal copyCancelFlag = new CancelSignal(false);

	private static final int BUFFER_SIZE = 1024;

	/**
	 * Passing true makes the running fileCopy, or the next one to start, stop early and return
	 * false.
	 */
	public static void cancelCopy(boolean cancel) {
		copyCancelFlag.setCancelled(cancel);
	}

	@Override
	public boolean onCreate() {
		// ExternalStorage needs the context before the storage directory is read on the next line.
		ExternalStorage.setContext(this.getContext());

		DB_PATH = ExternalStorage.getExternalStorageDirectory()+ "/SND/0001/";
		CONTENTS_PATH = DB_PATH + "contents/";

		// URI_TABLE has to exist before the projection maps are built, because they are derived
		// from it; neither step is repeated if it is already populated.
		if (!createUriTableHash()) {
			return false;
		}
		if (!createProjectionMapTable()) {
			return false;
		}
		exappUid = android.os.Binder.getCallingUid();
		transactionThread.start();
		transactionHandler = new Handler(transactionThread.getLooper());
		// The external-storage helper gets an absolute file path, while the other helper gets only
		// DB_NAME. Both stay null until this point, so provider calls must come after onCreate.
		sdDBHelper = new BooksDbHelper(getContext(), DB_PATH + DB_NAME);
		preDBHelper = new BooksDbHelper(getContext(), DB_NAME);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Runs the query directly on the calling thread without SqlRequest, so it does not wait
		// for another caller's open transaction.
		Logger.logInfo("ThreadInfo", "query " + "pid=" + Binder.getCallingPid() + " uid=" + Binder.getCallingUid()
				+ " threadId=" + Thread.currentThread().getId() + " threadName=" + Thread.currentThread().getName());

		Cursor ret = null;
		if (uri == null) {
			throw new IllegalArgumentException("Unknown URL" + " is null");
		}

		String orderby = null;
		String limit = null;
		String groupby = null;
		String having = null;
		String tablename = null;
		SQLiteDatabase localSQLiteDatabase = null;
		BooksDbHelper dbHelper = null;
		try {
			dbHelper = this.getDatabaseHelper(uri);
			if (dbHelper == null) {
				throw new SQLException("Cannot get Database Helper");
			}
			// A writable handle is requested even for reads.
			localSQLiteDatabase = dbHelper.getWritableDatabase();
			if (localSQLiteDatabase == null) {
				return null;
			}
			if (URI_TABLE == null) {
				throw new SQLException("Table name list not found");
			}
			// The last segment may list several keys separated by commas, which become a join. An
			// unknown key throws IllegalArgumentException, and the catch-all below logs it, so the
			// method returns null.
			ArrayList<TableSchema> tables = getTables(uri.getLastPathSegment());
			tablename = getTableName(tables);
			int nFrom = getFromModule(uri);
			String whereClause = selection;
			// App callers get each table's alias condition ANDed onto their selection; middleware
			// callers' selection passes through unchanged.
			if (nFrom == APP_INT) {
				whereClause = getSelections(tables, selection);
			} else if (nFrom == MW_INT) {
			} else {
				throw new IllegalArgumentException("Unknown URL" + uri);
			}
			// Clauses are cut from the tail in the order LIMIT, ORDER BY, HAVING, GROUP BY, so
			// each earlier clause cannot absorb a later one. For "GROUP BY a HAVING n>1 ORDER BY b
			// LIMIT 10", limit becomes "10", orderby "b ", having "n>1 " and groupby "a ". Text
			// before the first marker is dropped, so a plain "name ASC" applies no ordering.
			if (sortOrder != null) {
				int cursorLimit = sortOrder.indexOf(LIMIT);
				if (cursorLimit != -1) {
					limit = sortOrder.substring(cursorLimit + LIMIT.length());
					sortOrder = sortOrder.substring(0, cursorLimit);
				}
				int cursorOrderby = sortOrder.indexOf(ORDERBY);
				if (cursorOrderby != -1) {
					orderby = sortOrder.substring(cursorOrderby + ORDERBY.length());
					sortOrder = sortOrder.substring(0, cursorOrderby);
				}
				int cursorHaving = sortOrder.indexOf(HAVING);
				if (cursorHaving != -1) {
					having = sortOrder.substring(cursorHaving + HAVING.length());
					sortOrder = sortOrder.substring(0, cursorHaving);
				}
				int cursorGroupby = sortOrder.indexOf(GROUPBY);
				if (cursorGroupby != -1) {
					groupby = sortOrder.substring(cursorGroupby + GROUPBY.length());
				}
			}

			SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
			// In strict mode with a projection map, a requested column missing from the map makes
			// the builder throw. That error lands in the catch-all, so the result is null.
			localSQLiteQueryBuilder.setStrict(true);
			localSQLiteQueryBuilder.setTables(tablename);
			if (android.os.Binder.getCallingUid() != exappUid) {
				Map<String, String> map = new HashMap<String, String>();
				for (TableSchema table : tables) {
					// The maps of every joined table are merged, so a column name shared by two
					// tables ends up as a single entry.
					Map<String, String> amap = PROJECTIONMAP_TABLE.get(table.getTableName());
					map.putAll(amap);
				}
				localSQLiteQueryBuilder.setProjectionMap(map);
				ret = localSQLiteQueryBuilder.query(localSQLiteDatabase, projection, whereClause, selectionArgs,
						groupby, having, orderby, limit);
			} else {
				ret = localSQLiteDatabase.query(tablename, projection, whereClause, selectionArgs, groupby, having,
						orderby, limit);
			}
		} catch (SQLiteDatabaseCorruptException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is only logged, and the caller receives null.
			ErrorLogger.logError(ContentManagerConnectorProviderImpl.class.getName(), "e.meaage = " + e.getMessage());
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (uri == null)
		{
			throw new IllegalArgumentException("Unknown URL" + " is null");
		}
		// This segment returns before any database is opened and has no effect.
		if (uri.getLastPathSegment().equals("backup_database")) {
			return uri;
		}

		SQLiteDatabase localSQLiteDatabase = null;
		BooksDbHelper dbHelper = null;
		try {
			dbHelper = this.getDatabaseHelper(uri);
			if (dbHelper == null) {
				throw new SQLException("Cannot get Database Helper");
			}
			// Closes the helper's database and returns without opening it.
			if (uri.getLastPathSegment().equals("release")) {
				dbHelper.close();
				return uri;
			}
			localSQLiteDatabase = dbHelper.getWritableDatabase();
			if (localSQLiteDatabase == null) {
				return null;
			}
			// The last segment acts as a command: "transaction" begins, while commit, rollback and
			// file_delete act on the open database. Any other value is treated as a table key for
			// a row insert.
			if (!uri.getLastPathSegment().equals("transaction")) {
				if (uri.getLastPathSegment().equals("commit")) {
					SqlRequest request = new SqlRequest();
					// The SQL text is carried along, but the commit type makes SqlCommand.run call
					// setTransactionSuccessful and endTransaction instead of executing the text.
					SqlCommand command = new SqlCommand(localSQLiteDatabase, COMMIT_SQL_TEXT, request);
					request.setCommandWithType(command, this.SQL_TYPE_COMMIT_TRANSACTION);
					try {
						request.execute();
					} catch (SQLException e) {
						throw e;
					} finally {
						// Running in finally means parked requests are woken even when the commit
						// throws; without this they would stay waiting.
						restartSQL();
					}
					return uri;
				} else if (uri.getLastPathSegment().equals("rollback")) {
					SqlRequest request = new SqlRequest();
					SqlCommand command = new SqlCommand(localSQLiteDatabase, "ROLLBACK;", request);
					request.setCommandWithType(command, this.SQL_TYPE_ROLLBACK_TRANSACTION);
					try {
						request.execute();
					} catch (SQLException e) {
						throw e;
					} finally {
						restartSQL();
					}
					return uri;
				} else if (uri.getLastPathSegment().equals("file_delete")) {
					// The file behind the open handle is deleted first, and the helper is closed
					// only after the deletion succeeds.
					String path = localSQLiteDatabase.getPath();
					File f = new File(path);
					boolean success = f.delete();
					if (!success) {
						throw new SQLException("Cannot delete database file" + " path = " + path);
					}
					dbHelper.close();
					return uri;
				}

				if (values == null) {
					throw new SQLException("Faild to insert: values is null " + uri);
				}

				if (URI_TABLE == null) {
					throw new SQLException("Table name list not found");
				}

				TableSchema table = URI_TABLE.get(uri.getLastPathSegment());
				if (table == null) {
					throw new IllegalArgumentException("Unknown URL " + uri);
				}

				int nFrom = getFromModule(uri);
				if (nFrom == APP_INT) {
					// Only app callers have their values adjusted by the table schema; middleware
					// values are inserted as given.
					values = table.adjustValues(values);
				} else if (nFrom == MW_INT) {
				} else {
					throw new IllegalArgumentException("Unknown URL" + uri);
				}

				SqlRequest request = new SqlRequest();
				ContentValues unqutedValues = SyncUtils.unquoteValues(values);
				SqlCommand command = new SqlCommand(localSQLiteDatabase, MODE_INSERT,
						table.getTableName(), unqutedValues, null, null);
				request.setCommand(command);
				request.execute();
				// The new row id from SQLiteDatabase.insert is appended, so row 12 turns a URI
				// ending in the table key into one ending in key/12. A failed insert yields -1.
				uri = Uri.withAppendedPath(uri, Long.toString(command.getResult()));
			} else {
				SqlRequest request = new SqlRequest();
				// The begin type makes run() call db.beginTransaction, and execute records this
				// caller as owner before the command runs.
				SqlCommand command = new SqlCommand(localSQLiteDatabase, "BEGIN EXCLUSIVE;", request);
				request.setCommandWithType(command, this.SQL_TYPE_BEGIN_TRANSACTION);
				try {
					request.execute();
				} catch (SQLException e) {
					throw e;
				}
			}
		} catch (SQLiteDatabaseCorruptException e) {
			// The database is restored first, and the exception is still rethrown so the caller
			// sees the failure.
			recoverDatabaseFile(uri);
			throw e;
		}
		return uri;
	}

	// Wakes every request that was held back while another caller owned the transaction.
	private void restartSQL() {
		synchronized (cancelQueue) {
			while (true) {
				try {
					// Queue.remove throws NoSuchElementException once the queue is empty, and that
					// is what ends the loop.
					SqlRequest request = cancelQueue.remove();
					if (request == null) {
						break;
					}
					// Clearing the flag lets that request's execute leave its wait and run execute
					// again, which re-checks the transaction owner.
					request.release();
					continue;
				} catch (NoSuchElementException e) {
					Logger.logDebug(LogTag, "no more exist in canceled queue.");
					break;
				}
			}
		}
	}

	/**
	 * Wraps the caller's selection in parentheses and ANDs on each table's non-null getTableAlias
	 * string. For selection "a=1" and one table whose alias string is "x.id=y.id", the result is
	 * "(a=1) AND x.id=y.id". No selection and no aliases give an empty string.
	 */
	static String getSelections(ArrayList<TableSchema> tables, String selection) {
		StringBuffer selections = new StringBuffer();
		if (selection != null && selection.length() != 0) {
			selections.append("(").append(selection).append(")");
		}
		for (int i = 0; i < tables.size(); i++) {
			String sAlias = tables.get(i).getTableAlias();
			if (sAlias != null) {
				if (selections.length() != 0) {
					selections.append(" AND ");
				}
				selections.append(sAlias);
			}
		}
		return selections.toString();
	}

	/**
	 * Joins the table names with commas, for example A and B become "A,B". getTables never returns
	 * an empty list, since split yields at least one element and unknown keys throw, so the
	 * trailing comma is always there to remove.
	 */
	static String getTableName(ArrayList<TableSchema> tables) {
		StringBuffer tablename = new StringBuffer();
		for (int i = 0; i < tables.size(); i++) {
			String sTable = tables.get(i).getTableName();
			tablename.append(sTable);
			tablename.append(",");
		}
		tablename.deleteCharAt(tablename.length() - 1);
		return tablename.toString();
	}

	/**
	 * Splits "k1,k2" into keys and looks each one up in URI_TABLE, keeping their order. The first
	 * unknown key throws. URI_TABLE must already be built.
	 */
	static ArrayList<TableSchema> getTables(String sUri) {
		String[] sTable = sUri.split(",");
		ArrayList<TableSchema> tables = new ArrayList<TableSchema>();

		if (sTable != null) {
			for (int i = 0; i < sTable.length; i++) {
				TableSchema table = URI_TABLE.get(sTable[i]);
				if (table == null) {
					throw new IllegalArgumentException("Unknown URL" + ": table uri = " + sTable[i]);
				}
				tables.add(table);
			}
		}
		return tables;
	}

	/**
	 * Reads SQLite's changes(), the row count modified by the most recent statement on this
	 * connection. It returns 0 if the cursor is null or empty.
	 */
	private int lastChangeCount(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select changes()", null);
		int changed = 0;
		if (c != null) {
			int rows = c.getCount();
			c.moveToFirst();
			if (rows != 0) {
				changed = c.getInt(0);
			}
			c.close();
		}
		return changed;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException("Unknown URL" + " is null");
		}
		SQLiteDatabase localSQLiteDatabase = null;
		BooksDbHelper dbHelper = null;
		try {
			dbHelper = this.getDatabaseHelper(uri);
			if (dbHelper == null) {
				throw new SQLException("Cannot get Database Helper");
			}
			localSQLiteDatabase = dbHelper.getWritableDatabase();
			if (localSQLiteDatabase == null) {
				return 0;
			}

			if (URI_TABLE == null) {
				throw new SQLException("Table name list not found");
			}

			TableSchema table = URI_TABLE.get(uri.getLastPathSegment());
			if (table == null) {
				throw new IllegalArgumentException("Table name cannot found :Unknown URL " + uri);
			}

			int nFrom = getFromModule(uri);
			SqlRequest request = new SqlRequest();
			SqlCommand command = null;
			if (nFrom == APP_INT) {
				// For app callers, a table with default values is soft-deleted: matching rows are
				// updated to those defaults instead of removed. Tables without defaults, and
				// middleware callers, get a real DELETE.
				ContentValues defaultvalues = table.getDefaultValues();
				if (defaultvalues == null) {
					command = new SqlCommand(localSQLiteDatabase, MODE_DELETE, table.getTableName(),
							null, selection, selectionArgs);
				} else {
					ContentValues unqutedValues = SyncUtils.unquoteValues(defaultvalues);
					command = new SqlCommand(localSQLiteDatabase, MODE_UPDATE, table.getTableName(),
							unqutedValues, selection, selectionArgs);
				}
			} else if (nFrom == MW_INT) {
				command = new SqlCommand(localSQLiteDatabase, MODE_DELETE, table.getTableName(),
						null, selection, selectionArgs);
			} else {
				throw new IllegalArgumentException("Unknown URL" + uri);
			}
			request.setCommand(command);
			request.execute();
			// The result is the affected-row count reported by SQLiteDatabase.update or delete.
			return (int) command.getResult();
		} catch (SQLiteDatabaseCorruptException e) {
			recoverDatabaseFile(uri);
			throw e;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException("Unknown URL" + " is null");
		}
		// Null values are rejected before any database is opened.
		if (values == null) {
			throw new SQLException("Faild to update: values is null " + uri);
		}

		SQLiteDatabase localSQLiteDatabase = null;
		BooksDbHelper dbHelper = null;
		try {
			dbHelper = this.getDatabaseHelper(uri);
			if (dbHelper == null) {
				throw new SQLException("Cannot get Database Helper");
			}
			localSQLiteDatabase = dbHelper.getWritableDatabase();
			if (localSQLiteDatabase == null) {
				return 0;
			}

			TableSchema table = null;
			if (URI_TABLE == null) {
				throw new SQLException("Table name list not found");
			}
			table = URI_TABLE.get(uri.getLastPathSegment());
			if (table == null) {
				throw new IllegalArgumentException("Unknown URL " + uri);
			}

			int nFrom = getFromModule(uri);
			ContentValues defaultvalues = values;
			if (nFrom == APP_INT) {
				// App callers' values go through the schema's adjustDefaults; middleware values
				// are used as given.
				defaultvalues = table.adjustDefaults(values);
			} else if (nFrom == MW_INT) {
			} else {
				throw new IllegalArgumentException("Unkown URL: " + uri);
			}
			SqlRequest request = new SqlRequest();
			ContentValues unqutedValues = SyncUtils.unquoteValues(defaultvalues);
			SqlCommand command = new SqlCommand(localSQLiteDatabase, MODE_UPDATE,
					table.getTableName(), unqutedValues, selection, selectionArgs);
			request.setCommand(command);
			request.execute();
			return (int) command.getResult();
		} catch (SQLiteDatabaseCorruptException e) {
			recoverDatabaseFile(uri);
			throw e;
		}
	}

	static int getFromModule(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("Unknown URL" + " is null");
		}

		// The path begins with a slash, so split puts an empty string at index 0 and the module
		// name at index 1; "/app/x" gives "app".
		String path = uri.getPath();
		if (path == null) {
			throw new IllegalArgumentException("Unknown URL: uri.getPath() = null");
		}

		String[] sPath = path.split("/");
		if (sPath != null) {
			if (sPath[1].equals("app")) {
				return APP_INT;
			} else if (sPath[1].equals("mw")) {
				return MW_INT;
			} else if (sPath[1].equals("pre")) {
				return APP_INT;
			} else if (sPath[1].equals("premw")) {
				return MW_INT;
			}
		}
		throw new IllegalArgumentException("Unknown URL: uri.getPath() = " + path);
	}

	private Map<String, String> createProjectionMap(TableSchema table) {
		String sID;
		Map<String, String> map = new HashMap<String, String>();
		String[][] column = table.getColumns();
		// The first element of each column row is used as the name, and it is mapped to itself.
		for (String[] element : column) {
			sID = element[0];
			map.put(sID, sID);
		}
		return map;
	}

	/**
	 * Builds the map once per process from every registered table, keyed by table name rather than
	 * by URI key.
	 */
	private boolean createProjectionMapTable() {
		if (PROJECTIONMAP_TABLE == null) {
			PROJECTIONMAP_TABLE = new HashMap<String, Map<String, String>>();
			if (URI_TABLE == null) {
				return false;
			}
			Enumeration<TableSchema> enumeration = URI_TABLE.elements();
			while (enumeration.hasMoreElements()) {
				TableSchema table = enumeration.nextElement();
				PROJECTIONMAP_TABLE.put(table.getTableName(), createProjectionMap(table));
			}
		}
		return true;
	}

	/**
	 * Registers each schema under its key name; if two schemas shared a key, the later one would
	 * replace the earlier. Always returns true.
	 */
	private boolean createUriTableHash() {
		if (URI_TABLE == null) {
			URI_TABLE = new Hashtable<String, TableSchema>();
			TableSchema table = null;

			table = new ContentsColumns();
			URI_TABLE.put(table.getKeyName(), table);
			table = new TagTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new ContentsTagTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new BookmarkInfoTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new SeriesTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new AuthorTable();
			URI_TABLE.put(table.getKeyName(), table);

			table = new CategoryTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new GenreTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new PubcomTable();
			URI_TABLE.put(table.getKeyName(), table);

			table = new ConfigTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new SubscriptTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new TitleIndexTable();
			URI_TABLE.put(table.getKeyName(), table);

			table = new ContentsAuthorTable();
			URI_TABLE.put(table.getKeyName(), table);
			table = new InformationTable();
			URI_TABLE.put(table.getKeyName(), table);

		}
		return true;
	}

	private static class BooksDbHelper extends VersionedDatabaseHelper {


		public BooksDbHelper(Context context, String name) {
			super(context, name, null, DB_VERSION, DB_CODE_VERSION);
		}

		/**
		 * For each registered table, runs its CREATE TABLE, then its index statements, then the
		 * table's own onUpgrade on the new database. Databases outside DB_PATH are left empty.
		 */
		@Override
		public void onCreate(SQLiteDatabase pDb) {
			if (pDb == null) {
				return;
			}

			if (ContentManagerConnectorProviderImpl.URI_TABLE == null) {
				return;
			}
			if (!pDb.getPath().startsWith(ContentManagerConnectorProviderImpl.DB_PATH)) {
				return;
			}

			Enumeration<TableSchema> enumeration = ContentManagerConnectorProviderImpl.URI_TABLE.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					TableSchema ts = enumeration.nextElement();
					if (ts != null) {
						pDb.execSQL(ts.buildCreateTable());
						String[] indexs = ts.buildIndexStatements();
						if (indexs != null) {
							for (int i = 0; i < indexs.length; i++) {
								pDb.execSQL(indexs[i]);
							}
						}
						ts.onUpgrade(pDb);
					}
				}
			}
		}

		/**
		 * Drops every table and then its indexes before calling onCreate, so an upgrade through
		 * this path discards all stored rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase pDb, int oldVer, int newVer) {
			if (ContentManagerConnectorProviderImpl.URI_TABLE == null) {
				return;
			}
			if (!pDb.getPath().startsWith(ContentManagerConnectorProviderImpl.DB_PATH)) {
				return;
			}

			Enumeration<TableSchema> enumeration = ContentManagerConnectorProviderImpl.URI_TABLE.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					TableSchema ts = enumeration.nextElement();
					if (ts != null){
						pDb.execSQL(ts.buildDropTable());
						String[] ss = ts.buildDropIndexStatements();
						if (ss != null) {
							for (int i = 0; i < ss.length; i++) {
								pDb.execSQL(ss[i]);
							}
						}
					}
				}
			}

			onCreate(pDb);
		}

		// Returns the version the database is left at; 4 when a migration statement failed.
		@Override
		public int migrateVersion(SQLiteDatabase pDb, int oldVer, int newVer) {
			if (ContentManagerConnectorProviderImpl.URI_TABLE == null) {
				return oldVer;
			}

			if (pDb == null) {
				return oldVer;
			}
			int allVer = oldVer;
			if (pDb.getPath().startsWith(ContentManagerConnectorProviderImpl.DB_PATH)) {
				// The index step applies only when moving from version 1 or 2. Its failures are
				// ignored and do not change the returned value.
				if ((oldVer == 1 && newVer == 2) || (oldVer == 2 && newVer == 3) || (oldVer == 1 && newVer == 3) || 
						(oldVer == 1 && newVer == 4) || (oldVer == 2 && newVer == 4) || (oldVer == 1 && newVer == 5) || 
						(oldVer == 2 && newVer == 5)) {
					
					Enumeration<TableSchema> enumeration = ContentManagerConnectorProviderImpl.URI_TABLE.elements();
					if (enumeration != null) {
						while (enumeration.hasMoreElements()) {
							TableSchema ts = enumeration.nextElement();
							if (ts != null && ts instanceof ContentsColumns) {
								String[] indexs = ts.buildIndexStatements();
								if (indexs != null) {
									for (int i = 0; i < indexs.length; i++) {
										try {
											pDb.execSQL(indexs[i]);
										}
										catch (SQLException e) {
										}
									}
								}
							}
						}
					}
				}
				
				// The ALTER step runs when the target is 4 or 5 from versions 1 to 3; any failing
				// statement sets the result to 4.
				if (((oldVer == 1 && newVer == 4) || (oldVer == 2 && newVer == 4) || (oldVer == 3 && newVer == 4)) ||
				    ((oldVer == 1 && newVer == 5) || (oldVer == 2 && newVer == 5) || (oldVer == 3 && newVer == 5))) {
					Enumeration<TableSchema> enumeration = ContentManagerConnectorProviderImpl.URI_TABLE.elements();
					if (enumeration != null) {
						while (enumeration.hasMoreElements()) {
							TableSchema ts = enumeration.nextElement();
							if (ts != null && ts instanceof ContentsColumns) {
								String[] alters = ts.buildAlterStatements();
								if (alters != null) {
									for (int i = 0; i < alters.length; i++) {
										try {
											pDb.execSQL(alters[i]);
										}
										catch (SQLException e) {
											allVer = 4;
										}
									}
								}
							}
						}
					}
				}
				// Initial config rows are inserted only when the target is 5, and the table builds
				// them from oldVer. With oldVer 2, newVer 5 and every statement succeeding, allVer
				// is never reassigned and the method returns 2; a failing alter or insert returns
				// 4.
				if (oldVer > 0 && oldVer < newVer) {
					if (newVer == 5) {
						Enumeration<TableSchema> enumeration = ContentManagerConnectorProviderImpl.URI_TABLE.elements();
						if (enumeration != null) {
							while (enumeration.hasMoreElements()) {
								TableSchema ts = enumeration.nextElement();
								if (ts != null && ts instanceof ConfigTable) {
									String[] inserts = ts.buildInitialInserts(oldVer);
									if (inserts != null) {
										for (int i = 0; i < inserts.length; i++) {
											try {
												pDb.execSQL(inserts[i]);
											}
											catch (SQLException e) {
												allVer = 4;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return allVer;
		}
	}

	/**
	 * Builds literal INSERT text in a single pass over valueSet, so the column and value lists
	 * stay aligned. Strings are escaped but not quoted, so {id=3, t="'it's'"} gives "INSERT INTO
	 * tbl(id, t) VALUES(3, 'it''s')". Empty or null values give "INSERT INTO tbl()  VALUES(NULL)".
	 */
	private String makeInsertSQL(String table, ContentValues values) {
		StringBuffer insertmessage = new StringBuffer();
		StringBuilder values2 = new StringBuilder(40);
		insertmessage.append("INSERT INTO ");
		insertmessage.append(table);
		if (values != null && values.size() > 0) {
			Set<Map.Entry<String, Object>> entrySet = values.valueSet();
			Iterator<Map.Entry<String, Object>> entriesIter = entrySet.iterator();
			insertmessage.append('(');
			boolean needSeparator = false;
			while (entriesIter.hasNext()) {
				if (needSeparator) {
					insertmessage.append(", ");
					values2.append(", ");
				}
				needSeparator = true;
				Map.Entry<String, Object> entry = entriesIter.next();
				insertmessage.append(entry.getKey());
				// Byte arrays are decoded with the platform charset and wrapped in double quotes.
				// Booleans are also written in double quotes.
				if (entry.getValue() instanceof byte[]) {
					values2.append("\"");
					values2.append(new String((byte[]) entry.getValue()));
					values2.append("\"");
				} else if (entry.getValue() instanceof Boolean) {
					values2.append("\"");
					values2.append(entry.getValue());
					values2.append("\"");
				} else if (entry.getValue() instanceof String) {
					String sTmp = (String) entry.getValue();
					sTmp = this.escapeSingleQuote(sTmp);
					values2.append(sTmp);
				} else {
					values2.append(entry.getValue());
				}
			}
			insertmessage.append(')');
		} else {
			insertmessage.append("() ");
			values2.append("NULL");
		}
		insertmessage.append(" VALUES(");
		insertmessage.append(values2);
		insertmessage.append(")");

		return insertmessage.toString();
	}

	/**
	 * Writes "col=value" pairs, escaping strings, then replaces each "?" from left to right with
	 * the matching escaped argument. For where "a=?" and args ["'x'"], the result ends in "WHERE
	 * a='x'". Arguments without surrounding quotes are inserted bare.
	 */
	private String makeUpdateSQL(String table, ContentValues values, String whereClause, String[] whereArgs) {
		StringBuffer updatemessage = new StringBuffer();
		updatemessage.append("UPDATE ");
		updatemessage.append(table);
		updatemessage.append(" SET ");
		Set<Map.Entry<String, Object>> entrySet = values.valueSet();
		Iterator<Map.Entry<String, Object>> entriesIter = entrySet.iterator();
		while (entriesIter.hasNext()) {
			Map.Entry<String, Object> entry = entriesIter.next();
			updatemessage.append(entry.getKey());
			updatemessage.append("=");
			if (entry.getValue() instanceof String) {
				String sTmp = (String) entry.getValue();
				sTmp = escapeSingleQuote(sTmp);
				updatemessage.append(sTmp);
			} else {
				updatemessage.append(entry.getValue());
			}

			if (entriesIter.hasNext()) {
				updatemessage.append(", ");
			}
		}
		if (!TextUtils.isEmpty(whereClause)) {
			updatemessage.append(" WHERE ");
			updatemessage.append(whereClause);
		}
		// Each pass searches for the first remaining "?", so arguments are consumed in order.
		// Extra arguments beyond the placeholders are skipped.
		if (whereArgs != null) {
			for (int i = 0; i < whereArgs.length; i++) {
				int index = updatemessage.indexOf("?");
				if (index != -1) {
					String sTmp = whereArgs[i];
					sTmp = escapeSingleQuote(sTmp);
					updatemessage.replace(index, index + 1, sTmp);
				}
			}
		}
		return updatemessage.toString();
	}

	/**
	 * Follows the same placeholder substitution as makeUpdateSQL: "id=?" with ["5"] becomes
	 * "DELETE FROM tbl WHERE id=5".
	 */
	private String makeDeleteSQL(String table, String whereClause, String[] whereArgs) {
		StringBuffer deletemessage = new StringBuffer();
		deletemessage.append("DELETE FROM ");
		deletemessage.append(table);
		if (!TextUtils.isEmpty(whereClause)) {
			deletemessage.append(" WHERE ");
			deletemessage.append(whereClause);
		}
		if (whereArgs != null) {
			for (int i = 0; i < whereArgs.length; i++) {
				int index = deletemessage.indexOf("?");
				if (index != -1) {
					String sTmp = whereArgs[i];
					sTmp = escapeSingleQuote(sTmp);
					deletemessage.replace(index, index + 1, sTmp);
				}
			}
		}
		return deletemessage.toString();
	}

	/**
	 * Sorts by pathname in descending lexicographic order, so "mmc2" comes before "mmc10", which
	 * comes before "mmc1".
	 */
	private static class ReverseFileComparator implements Comparator<File> {
		@Override
		public int compare(File arg0, File arg1) {
			return arg1.compareTo(arg0);
		}
	}


	// Reads the SD card CID from sysfs; falls back to all zeros when none can be read.
	static private String getCidFromSystem() {

		File mmc_hostinit = new File("/sys/class/mmc_host");

		File[] hostdirs = mmc_hostinit.listFiles();

		if (hostdirs == null || hostdirs.length == 0) {
			return "00000000000000000000000000000000";
		}

		// Hosts are tried from the highest name downward.
		Arrays.sort(hostdirs, new ReverseFileComparator());
		BufferedReader br = null;
		String checkStr = "";

		// Only host directories starting with "mmc" are used. Inside each, the first child whose
		// name starts with the host name supplies a ".../cid" path, and that file's first line is
		// returned.
		for (int i = 0; i < hostdirs.length; i++) {
			if (hostdirs[i].getName().startsWith("mmc") == false ) {
				continue;
			}
			String dirName = hostdirs[i].getName();
			if ("".equals(dirName)) {
				continue;
			}
			
			File mmc_targetdir = new File("/sys/class/mmc_host/" + dirName);
			File[] mmc_temp = mmc_targetdir.listFiles();

			if (mmc_temp != null) {
				for (int j = 0; j < mmc_temp.length; j++) {

					if (mmc_temp[j].getName().startsWith(dirName) == false) {
						continue;
					}

					checkStr = "/sys/class/mmc_host/" + dirName + "/"
							+ mmc_temp[j].getName() + "/cid";
					break;
				}

				if (checkStr.length() == 0) {
					continue;
				}
				File cidFile = new File(checkStr);
				try {
					br = new BufferedReader(new FileReader(cidFile), BUFFER_SIZE);
					// readLine returns null for an empty file, and that null is returned as is.
					String cidInfo = br.readLine();
					return cidInfo;
				} catch(FileNotFoundException e){
					// try the next host
				}
				catch(IOException e) {
					// try the next host
				}
				finally {
				    try { 
				    	if (br != null) {
				    		br.close(); 
				    		br = null;
				    	}
				    } catch(IOException e) {
				    }
				}
			}
		}
		return "00000000000000000000000000000000";
	}

	/**
	 * Copies in 4096-byte chunks and checks the cancel flag after every read. It returns true only
	 * for a complete, uncancelled copy. On cancel, the partial destination is left in place and
	 * the flag is reset.
	 */
	private static boolean fileCopy(String srcFileName, String destFileName) {
		boolean ret = false;

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFileName);
			out = new FileOutputStream(destFileName);
			int len = 0;
			byte[] buf = new byte[4096];
			while(true) {
				len = in.read(buf);
				if (len < 0 || copyCancelFlag.isCancelled()) break;
				out.write(buf, 0, len);
			}
			if (!copyCancelFlag.isCancelled()) {
				ret = true;
			} else {
				copyCancelFlag.setCancelled(false);
			}
		}
		catch (FileNotFoundException e) {
			ret = false;
			Logger.logError(LogTag, e.getMessage());
		}
		catch (IOException e) {
			ret = false;
			Logger.logError(LogTag, e.getMessage());
		}
		finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
			if (out != null)
				try { out.close(); } catch (IOException e) {}
		}
		return ret;
	}

	/**
	 * The context is not used; the value comes from getCidFromSystem.
	 */
	static String getSDCardSerialNumber(Context context) {
		return ContentManagerConnectorProviderImpl.getCidFromSystem();
	}

	/**
	 * The backup file is named after the card serial and located by ContentProviderUtils.
	 */
	static File getBackupDatabaseFile(Context context) {
		String serialNumber = getSDCardSerialNumber(context);
		return ContentProviderUtils.getDatabaseFile(context, serialNumber);
	}

	/**
	 * Synchronized on the class, so two backups cannot interleave. The live file is copied to
	 * tmp.db, opened read-only to check it, renamed to the serial-named backup, and then other
	 * 32-character-named files beside it are deleted.
	 */
	static synchronized void backupDatabaseFile(Context context) {
		File tmpDatabaseFile = ContentProviderUtils.getDatabaseFile(context, "tmp.db");

		if (!fileCopy(DB_PATH + DB_NAME, tmpDatabaseFile .getAbsolutePath())) {
			return;
		}
		try {
			SQLiteDatabase db;
			// One device model, matched through Build.MODEL, gets write-ahead logging added to the
			// read-only open flags.
			if(Build.MODEL.equals("Nexus 9")){
				db = SQLiteDatabase.openDatabase(tmpDatabaseFile .getAbsolutePath(), null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.OPEN_READONLY);	
			}else{
				db = SQLiteDatabase.openDatabase(tmpDatabaseFile .getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);	
			}
			db.close();
		} catch(SQLiteDatabaseCorruptException e) {
			if (tmpDatabaseFile .exists()) {
				tmpDatabaseFile .delete();
			}
			return;
		}

		File backup = getBackupDatabaseFile(context);
		tmpDatabaseFile .renameTo(backup);

		File dir = backup.getParentFile();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			// DB_NAME and the backup just written are kept; every other plain file whose name is
			// exactly 32 characters long is removed.
			if (files[i].isFile() && !fileName.equals(DB_NAME) && !fileName.equals(backup.getName())) {
				if (fileName.length() == 32) {
					files[i].delete();
				}
			}
		}
	}

	private void backupDatabaseFile(Uri uri) {
		if (uri.getPath().startsWith("/pre")) {
			return;
		}
		ExternalStorage.getExternalStorageState().equals("mounted");
	}

	private synchronized void recoverDatabaseFile(Uri uri) {
		if (uri.getPath().startsWith("/pre")) {
			return;
		}

		// Pre-database URIs and unmounted storage return early without any notification or
		// broadcast.
		if (!ExternalStorage.getExternalStorageState().equals("mounted")) {
			return;
		}
		StringBuffer dateTimeString = new StringBuffer(); 
		File backup = getBackupDatabaseFile(getContext());
		long val = 0;
		if (backup.exists()) {
			// The backup is copied over the live file first and only then opened to check it. If
			// that open reports corruption, the backup is deleted, but the copied file remains in
			// place.
			if (fileCopy(backup.getAbsolutePath(), DB_PATH + DB_NAME)) {
				try {
					SQLiteDatabase db;
					if(Build.MODEL.equals("Nexus 9")){
						db = SQLiteDatabase.openDatabase(backup.getAbsolutePath(), null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.OPEN_READONLY);	
					}else{
						db = SQLiteDatabase.openDatabase(backup.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);	
					}
					db.close();
				} catch (SQLiteDatabaseCorruptException e) {
					if (backup.exists()) {
						backup.delete();
					}
				}
			}

			// File.lastModified returns 0 for a missing file, so a backup deleted just above is
			// reported as the epoch time.
			long lastModified = backup.lastModified();
			val = lastModified;
			Date updateTime = new Date(val);
			// In SimpleDateFormat, two single quotes produce a literal quote, so the formatted
			// time is wrapped in single quotes.
			String format = "''yyyy/MM/dd HH:mm:ss''";
			DateFormat df = new SimpleDateFormat(format);
			df.setTimeZone(TimeZone.getDefault());
			dateTimeString.append(df.format(updateTime));
		}
		// Observers are told that everything changed. The broadcast's text extra holds the backup
		// time, or is empty when no backup existed.
		getContext().getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);

		Intent intent = new Intent("jp.co.welrirel.bsfw.cmc.provider.intent.currupt_database");
		intent.putExtra(Intent.EXTRA_TEXT, dateTimeString.toString());
		getContext().sendBroadcast(intent);
	}


	
	/**
	 * Blocks its calling thread until the command may run, then runs it on that same thread. The
	 * pid, uid and thread id captured in the constructor are what the transaction-owner check
	 * compares against.
	 */
	private class SqlRequest {
		private boolean completed;
		private boolean waiting;
		SQLiteException error;
		private SqlCommand command;
		private int pid;
		private int uid;
		private long threadId;
		private int sqlType;


		public SqlRequest() {
			pid = -1;
			uid = -1;
			threadId = -1;
			sqlType = SQL_TYPE_OTHER;
			completed = false;
			waiting = false;
			error = null;
			this.pid = android.os.Binder.getCallingPid();
			this.uid = android.os.Binder.getCallingUid();
			this.threadId = Thread.currentThread().getId();
		}

		/**
		 * Unlike setCommand, this does not touch command.owner; the raw-SQL constructor has
		 * already received this request as owner.
		 */
		private void setCommandWithType(SqlCommand command, int sqlType) {
			this.command = command;
			this.sqlType = sqlType;
		}

		// Waits while another caller holds the transaction, then runs the command.
		public synchronized void execute() throws SQLException {
			Logger.logInfo("ThreadInfo", "pid=" + android.os.Binder.getCallingPid() 
					+ " uid=" + android.os.Binder.getCallingUid()
					+ " threadId=" + Thread.currentThread().getId() 
					+ " threadName=" + Thread.currentThread().getName());

			Logger.logInfo("ThreadInfo", "mypid=" + pid + " myuid=" + uid + " mythreadId=" + threadId );
			// The check and enqueue happen under cancelQueue, the lock that restartSQL takes.
			// Because execute also holds this object's monitor until wait() releases it, release
			// cannot run before the wait begins, so no wakeup is lost.
			synchronized (cancelQueue) {
				if (isTransaction && (transactionpid != pid || transactionuid != uid || transactionThreadId != threadId)) {
					Logger.logDebug(LogTag, "reschedule pid=" + this.pid + " threadid=" + this.threadId + " sql :" + this.command.sql);
					waiting = true;
					cancelQueue.add(this);
				} else if (sqlType == SQL_TYPE_BEGIN_TRANSACTION) {
					beginTransaction(pid, uid, threadId);
				}
			}
			if (waiting) {
				while (waiting) {
					try {
						wait();
					} catch (InterruptedException e) {
						Logger.logInfo(LogTag, "Interrupted!");
					}
				}
				// Re-entering execute repeats the owner check, so the request parks again if
				// another transaction began in the meantime.
				execute();
				return;
			}

			Logger.logInfo(LogTag, "db=" + this.command.db.toString());

			// Resets error to null, so only a failure from this run is thrown below.
			finish(null);
			command.run();

			// Ownership is cleared even if commit or rollback failed, because run() catches its
			// own exceptions.
			if (sqlType == SQL_TYPE_COMMIT_TRANSACTION || sqlType == SQL_TYPE_ROLLBACK_TRANSACTION) {
				synchronized (cancelQueue) {
					endTransaction();
				}
			}
			if (error != null) {
				throw error;
			}
		}
		/**
		 * Called from restartSQL to let the parked execute leave its loop.
		 */
		public synchronized void release() {
			waiting = false;
			notify();
		}

		/**
		 * Ties the command to this request so that run() can report an SQLiteException back
		 * through finish.
		 */
		public void setCommand(SqlCommand command) {
			this.command = command;
			command.owner = this;
			sqlType = SQL_TYPE_OTHER;
		}

		public synchronized void finish(SQLiteException error) {
			this.error = error;
			completed = true;
			notify();
		}

	};

	/**
	 * Either a table operation (insert, update or delete with values and a where clause) or raw
	 * SQL tied to an owning request. The owner's sqlType decides whether run() performs a
	 * transaction step or the mode's operation.
	 */
	private class SqlCommand implements Runnable {
		private SQLiteDatabase db;
		private int mode;
		private String table;
		private ContentValues values;
		private String sql;
		private String whereClause;
		private String[] whereArgs;
		private long result;
		private SqlRequest owner;

		public SqlCommand(SQLiteDatabase db, int mode, String table, ContentValues values, String whereClause,
				String[] whereArgs) {
			this.db = db;
			this.mode = mode;
			this.sql = null;
			this.table = table;
			this.values = values;
			this.whereClause = whereClause;
			this.whereArgs = whereArgs;
			this.result = 0;
			this.owner = owner;
		}

		public SqlCommand(SQLiteDatabase db, String sql, SqlRequest owner) {
			this.db = db;
			this.mode = MODE_EXECSQL;
			this.sql = sql;
			this.table = null;
			this.values = null;
			this.whereClause = null;
			this.whereArgs = null;
			this.result = 0;
			this.owner = owner;
		}

		/**
		 * For insert this is the new row id (-1 on failure); for update and delete it is the
		 * affected-row count; otherwise it is 0.
		 */
		public long getResult() {
			return this.result;
		}

		@Override
		public void run() {
			result = 0;
			if (db == null) {
				ErrorLogger.logInfo(LogTag, "db is already closed. sqlmode :" + mode);
				return;
			}

			try {
				// A transaction type takes priority over mode, so the BEGIN, COMMIT and ROLLBACK
				// text is never executed.
				if (owner != null && owner.sqlType != SQL_TYPE_OTHER) {
					if (owner.sqlType == SQL_TYPE_BEGIN_TRANSACTION) {
						// SQLiteDatabase.beginTransaction opens an exclusive transaction on this
						// connection.
						db.beginTransaction();
					} else if (owner.sqlType == SQL_TYPE_COMMIT_TRANSACTION) {
						db.setTransactionSuccessful();
						db.endTransaction();
					} else if (owner.sqlType == SQL_TYPE_ROLLBACK_TRANSACTION) {
						// Ending without setTransactionSuccessful rolls the transaction back.
						db.endTransaction();
					}
				} else {
					switch (mode) {
					case MODE_EXECSQL:
						db.execSQL(sql);
						break;
					case MODE_INSERT:
						result = db.insert(table, null, values);
						break;
					case MODE_UPDATE:
						result = db.update(table, values, whereClause, whereArgs);
						break;
					case MODE_DELETE:
						result = db.delete(table, whereClause, whereArgs);
						break;
					default:
						break;
					}

				}
			} catch (android.database.sqlite.SQLiteException exc) {
				exc.printStackTrace();
				if (owner != null) {
					owner.finish(exc);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	private static final int MODE_EXECSQL = 0;
	private static final int MODE_INSERT = 1;
	private static final int MODE_UPDATE = 2;
	private static final int MODE_DELETE = 3;

	/**
	 * Unlike the other two SQL_TYPE values it is static, but all of them are compared the same way
	 * in execute and run.
	 */
	private static int SQL_TYPE_BEGIN_TRANSACTION = 1;

	/**
	 * Doubles inner single quotes and keeps an outer pair of quotes: "'it's'" becomes "'it''s'",
	 * and "it's" becomes "it''s".
	 */
	private String escapeSingleQuote(String val) {

		if (val.startsWith("'") && (val.endsWith("'"))) {
			String temp = val.substring(1, val.length() - 1);
			temp = temp.replaceAll("'", "''");
			temp = "'" + temp + "'";
			return temp;
		} else {
			return val.replaceAll("'", "''");
		}
	}

	/**
	 * The check is a plain prefix test, so "/premw/..." also selects the pre helper, as does any
	 * path beginning with "/pre".
	 */
	private BooksDbHelper getDatabaseHelper(Uri uri) {
		if (uri.getPath().startsWith("/pre")) {
			return preDBHelper;
		}
		else {
			return sdDBHelper;
		}
	}

	/**
	 * Both are assigned in onCreate and stay null until then.
	 */
	private BooksDbHelper sdDBHelper;
	private BooksDbHelper preDBHelper;
}
