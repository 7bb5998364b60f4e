/*
 * Stores reader display settings as integer key/value rows through a config dao and rebuilds them
 * into a FontInfo. Each save runs inside one dao transaction that deletes the row for the key and
 * then inserts the new value. Booleans are stored as 1 or 0 and read back as true only for exactly
 * 1. getFontInfo reads every row, applies each known key to a fresh FontInfo and closes the
 * cursor.
 */
package app.db.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.app.db.dao.BookConfigDao;

public class FontSettingsRepo {
    /**
     * KEY_NONE and KEY_RESERVED have no case in readFontInfo, so rows under them are ignored when
     * building a FontInfo.
     */
    public static final int KEY_NONE = 0;
    public static final int KEY_CHAR_SIZE = 1;
    /**
     * Same value as KEY_CHAR_SIZE, so saving under either key writes the same row.
     */
    public static final int KEY_CHAR_SIZE_ALT = KEY_CHAR_SIZE;
    public static final int KEY_DIRECTION = 2;
    public static final int KEY_LINE_PITCH = 3;
    public static final int KEY_RUBY = 4;
    public static final int KEY_BOLD = 5;
    public static final int KEY_FIT = 6;
    public static final int KEY_MOTI_TYPE = 7;
    public static final int KEY_CHAR_PITCH = 8;
    public static final int KEY_MARGIN = 9;
    public static final int KEY_MAGNIFY_RATE = 10;
    public static final int KEY_HARDWARE_VIBRATION = 11;
    public static final int KEY_FOREGROUND_COLOR = 12;
    public static final int KEY_BACKGROUND_COLOR = 13;
    public static final int KEY_LINK_COLOR = 14;
    public static final int KEY_BACKLIGHT_BLINK = 15;
    public static final int KEY_TELOP_RATE = 16;
    public static final int KEY_RESERVED = 17;


    private BookConfigDao dao = null;


    public FontSettingsRepo(SQLiteDatabase db) {
        dao = new BookConfigDao(db);
    }


    /**
     * Convert boolean to integer
     */
    private static int boolToInt(boolean flag) {
        return flag ? 1 : 0;
    }


    private static boolean intToBoolean(int value) {
        // Any value other than 1, such as 2 or -1, reads as false.
        return (value == 1);
    }


    /**
     * Builds a FontInfo from the key/value rows of the cursor and closes the cursor.
     *
     * @param cursor
     * @return FontInfo
     */
    private static FontInfo readFontInfo(Cursor cursor) {
        int count = cursor.getCount();

        // Settings with no row keep whatever value the FontInfo constructor gave them.
        FontInfo newValue = new FontInfo();

        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            int key = cursor.getInt(cursor.getColumnIndex("key"));
            int value = cursor.getInt(cursor.getColumnIndex("value"));

            // Rows are applied in cursor order, so if a key appears twice the later row wins.
            // Unknown keys fall through untouched.
            switch (key) {
                case FontSettingsRepo.KEY_CHAR_SIZE:
                    // Narrowed to a byte, so a stored 300 becomes 44.
                    newValue.setCharSizeIndex((byte) value);
                    break;
                case FontSettingsRepo.KEY_DIRECTION:
                    newValue.setDirection(intToBoolean(value));
                    break;
                case FontSettingsRepo.KEY_LINE_PITCH:
                    newValue.setLinePitch(value);
                    break;
                case FontSettingsRepo.KEY_RUBY:
                    newValue.setRubyFlag(intToBoolean(value));
                    // Every ruby row also sets the text ruby flag to the same fixed value,
                    // whatever the stored value is.
                    newValue.setTextRubyFlag((byte) 2);
                    break;
                case FontSettingsRepo.KEY_BOLD:
                    newValue.setBoldFlag(intToBoolean(value));
                    break;
                case FontSettingsRepo.KEY_FIT:
                    newValue.setFitFlag(intToBoolean(value));
                    break;
                case FontSettingsRepo.KEY_MOTI_TYPE:
                    newValue.setMotiTypeFlag(intToBoolean(value));
                    break;
                case FontSettingsRepo.KEY_CHAR_PITCH:
                    newValue.setCharPitch(value);
                    break;
                case FontSettingsRepo.KEY_MARGIN:
                    newValue.setMargin(value);
                    break;
                case FontSettingsRepo.KEY_MAGNIFY_RATE:
                    newValue.setMagnifyRate(value);
                    break;
                case FontSettingsRepo.KEY_TELOP_RATE:
                    newValue.setTelopRate(value);
                    break;
                case FontSettingsRepo.KEY_HARDWARE_VIBRATION:
                    newValue.setHardwareVibrationFlag(intToBoolean(value));
                    break;
                case FontSettingsRepo.KEY_FOREGROUND_COLOR:
                    newValue.setForegroundColor(value);
                    break;
                case FontSettingsRepo.KEY_BACKGROUND_COLOR:
                    newValue.setBackgroundColor(value);
                    break;
                case FontSettingsRepo.KEY_LINK_COLOR:
                    newValue.setLinkColor(value);
                    break;
                case FontSettingsRepo.KEY_BACKLIGHT_BLINK:
                    newValue.setBacklightBlinkFlag(intToBoolean(value));
                    break;
            }

            cursor.moveToNext();
        }
        // Closing here means the caller must not reuse the cursor it passed in.
        cursor.close();

        return newValue;
    }


    public long deleteFontSetting(int key) {
        return dao.deleteByKey(key);
    }


    public int countFontSettings() {
        // Counts rows by opening the full query and closing it right after.
        Cursor cursor = dao.queryAll();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    public long saveFontSetting(int key, Integer value) {
        long ret = 0;

        dao.beginTransaction();
        try {
            // Deleting before inserting inside one transaction turns the insert into a replace:
            // saving key 3 as 20 and then as 24 leaves one row holding 24.
            deleteFontSetting(key);
            ret = dao.insertValue(key, value);
            dao.setTransactionSuccessful();
        } finally {
            dao.endTransaction();
        }

        return ret;
    }

    /**
     * Sets a font setting flag for font setting.
     */
    public long saveFontFlag(int key, boolean flag) {
        // true is stored as 1 and false as 0, matching what isFontFlagOn reads back.
        return saveFontSetting(key, boolToInt(flag));
    }

    /**
     * Gets a font setting value for font setting.
     *
     * @param key ID of font setting
     */
    public int getFontSettingValue(int key) {
        return dao.getValue(key);
    }


    public FontInfo getFontInfo() {
        return readFontInfo(dao.queryAll());
    }


    /**
     * Checks the flag of setting value. Whether it is ON or OFF.
     *
     * @return flag value
     */
    public boolean isFontFlagOn(int key) {
        // A stored 2 reads as off, since only 1 counts as on.
        return intToBoolean(getFontSettingValue(key));
    }

}
