/*
 * Base class for table definitions that turns a subclass's table name, column pairs and optional
 * index pairs into SQL statement strings. Subclasses must supply getTableName, getColumns and
 * getKeyName. getIndexes, getAddedColumns and the value hooks have defaults that subclasses can
 * override. The builders only return strings; none of them touches a database.
 */
package jp.co.welrirel.bsfw.cmc.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class TableSchema {
	/**
	 * Each entry is a column name followed by its type in brackets. buildAlterStatements appends
	 * it as is after ADD COLUMN.
	 */
	public String[] getAddedColumns(){
		String[] result = new String[3];
		result[0] = new String("download_date[TEXT]");
		result[1] = new String("file_size[INTEGER]");
		result[2] = new String("dl_impossibility_flg[INTEGER]");
		
		return result;
	}
	
	public String getTableAlias() {
		return null;
	}
	
	/**
	 * Each entry is a quoted key and value pair that is placed verbatim inside VALUES(...).
	 * restoration_flag_302 is '1' only when appVer is 4, and '3' for any other value.
	 */
	private String[] buildDefaultSettings(int appVer) {
		String[] settings = new String[4];
		settings[0] = new String(" 'max_db_version' , '1' ");
		settings[1] = new String(" 'app_ver' , '100' ");
		settings[2] = new String(" 'max_app_ver' , '100' ");	
		if (4 == appVer) {
			settings[3] = new String(" 'restoration_flag_302' , '1' ");
		} else {
			settings[3] = new String(" 'restoration_flag_302' , '3' ");
		}
		return settings;
	}
	
	private String[] buildInsertStatements(String[] settings) {
		String[] command = new String[settings.length];
		for(int cnt = 0; cnt < settings.length; cnt++) {
			// Produces, for example, INSERT INTO t( key , value ) VALUES(  'app_ver' , '100'  );
			// so the target table needs key and value columns.
			command[cnt] = new StringBuffer()
				.append("INSERT INTO ")
				.append(getTableName())
				.append("( key , value ) ")
				.append("VALUES( ")
				.append(settings[cnt])
				.append(" );")
				.toString();
		}
		
		return command;
	}
		
	public String buildCreateTable() {
		StringBuffer command = new StringBuffer();
		command.append("CREATE TABLE IF NOT EXISTS ");
		command.append(getTableName());
		command.append(" (");
		String[][] columns = getColumns();
		// A null column array gives an empty string instead of a statement.
		if (columns == null) {
			return "";
		}
		for (int i = 0; i < columns.length; ++i) {
			String[] column = columns[i];
			command.append(column[0]);
			command.append(" ");
			command.append(column[1]);
			command.append(",");
		}
		// Removes the comma after the last column. For AuthorTable the result is CREATE TABLE IF
		// NOT EXISTS mst_author (author_id TEXT PRIMARY KEY,author TEXT,author_kana
		// TEXT,author_sex TEXT);
		command.delete(command.length() - 1, command.length());
		command.append(");");
		return command.toString();
	}
	
	public String[] buildAlterStatements(){
		String[] addedCommand = getAddedColumns();
		if(addedCommand == null){
			return null;
		}
		String[] command = new String[addedCommand.length];
		for (int i = 0; i < addedCommand.length; ++i) {
			StringBuffer commandSB = new StringBuffer();
			commandSB.append("ALTER TABLE ");
			commandSB.append(getTableName());
			commandSB.append(" ADD COLUMN ");
			commandSB.append(addedCommand[i]);
			commandSB.append(";");
			command[i] = commandSB.toString();
		}
		return command;
	}
	/**
	 * Each index row is {index name, column list}. With the default getIndexes, which returns
	 * null, this returns null.
	 */
	public String[] buildIndexStatements() {
		String[][] indexes = getIndexes(); 
		if (indexes == null) {
			return null;
		}
		String[] command = new String[indexes.length];
		for (int i = 0; i < indexes.length; ++i) {
			StringBuffer indexCommand = new StringBuffer();
			indexCommand.append("CREATE INDEX IF NOT EXISTS ");
			indexCommand.append(indexes[i][0]);
			indexCommand.append(" ON ");
			indexCommand.append(getTableName());
			indexCommand.append(" (");
			indexCommand.append(indexes[i][1]);
			indexCommand.append(");");
			command[i] = indexCommand.toString();
		}
		return command;
	}
	
	/**
	 * Unlike the other builders, this statement has no trailing semicolon.
	 */
	public String buildDropTable() {
		StringBuffer sb = new StringBuffer();
		sb.append("DROP TABLE if exists ");
		sb.append(getTableName());
		return sb.toString();
	}
	
	/**
	 * Uses only the name from each index row.
	 */
	public String[] buildDropIndexStatements() {
		String[][] indexes = getIndexes(); 
		if (indexes == null) {
			return null;
		}
		String[] command = new String[indexes.length];
		for (int i = 0; i < indexes.length; ++i) {
			StringBuffer indexCommand = new StringBuffer();
			indexCommand.append("DROP INDEX ");
			indexCommand.append(indexes[i][0]);
			indexCommand.append(";");
			command[i] = indexCommand.toString();
		}
		return command;
	}
	
	/**
	 * The default hooks return the values unchanged, or null for getDefaultValues, and the default
	 * onUpgrade does nothing.
	 */
	public ContentValues adjustValues(ContentValues values) {
		return values;
	}
	
	public ContentValues getDefaultValues() {
		return null;
	}
	
	public abstract String[][] getColumns();
	
	public abstract String getKeyName();
	
	public String[][] getIndexes() {
		return null;
	}
	
	public abstract String getTableName();	
	
	public void onUpgrade(SQLiteDatabase db) {}
	
	/**
	 * Returns four INSERT statements, one for each default key/value setting built for appVer.
	 */
	public String[] buildInitialInserts(int appVer) {
		String[] settings = buildDefaultSettings(appVer);
		if (settings == null) {
			return null;
		}
		return buildInsertStatements(settings);
	}
	
	public ContentValues adjustDefaults(ContentValues values) {
		return values;
	}
}
