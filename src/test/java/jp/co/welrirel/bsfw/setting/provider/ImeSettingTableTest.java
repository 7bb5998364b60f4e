/*
 * Checks that ImeSettingTable creates its table and default rows in a database held in memory, and
 * that a second onCreate adds no duplicate rows.
 */
package jp.co.welrirel.bsfw.setting.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImeSettingTableTest {

	@Test
	public void createsTableWithDefaultsOnce() {
		// A null path gives a database held only in memory, gone when the test ends.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		ImeSettingTable table = new ImeSettingTable();
		db.execSQL(table.createTableSql());
		table.onCreate(db);
		table.onCreate(db);
		Cursor c = db.rawQuery("SELECT value FROM ime_setting WHERE key=?",
				new String[] { ImeSettingTable.TIME_OUT_KEY });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(35, c.getInt(0));
		c.close();
		Cursor all = db.rawQuery("SELECT * FROM ime_setting", null);
		// One row per entry in SETTINGS shows the repeated onCreate inserted nothing more.
		assertEquals(ImeSettingTable.SETTINGS.length, all.getCount());
		all.close();
	}
}
