/*
 * Manages plate rows through an icon dao; each row holds a kind, an id, a name, PNG icon bytes and
 * a checked value. savePlate replaces any row with the same id by deleting and then inserting
 * inside one dao transaction. insertPlate feeds savePlate a bitmap compressed to PNG, with checked
 * set to 1. The two getters read a single column from the first matching row, close their cursor
 * and return null when nothing matches. The other query methods return open cursors that the
 * caller must close.
 */
package app.db.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import jp.co.welrirel.android.xmdf.app.db.dao.BookIconDao;

public class PlateRepo {
    public static final int KIND_A = 0;
    public static final int KIND_B = 1;

    public static final int FLAG_A = 0;
    public static final int FLAG_B = 1;

    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ICON = "icon";

    private BookIconDao dao = null;


    public PlateRepo(SQLiteDatabase db) {
        dao = new BookIconDao(db);
    }


    public long deletePlatesByKind(int kind) {
        return dao.deleteByKind(kind);
    }


    public long deletePlateById(String plateId) {
        return dao.deleteById(plateId);
    }


    public long deletePlatesWhere(String where, String[] whereArgs) {
        return dao.deleteWhere(where, whereArgs);
    }


    public int countPlatesByKind(int kind) {
        return dao.countByKind(kind);
    }


    public long insertPlate(int plateKind, String plateId, String bookName, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes produced.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] icon = stream.toByteArray();

        // Plates created from a bitmap are always stored with checked set to 1.
        return savePlate(plateKind, plateId, bookName, icon, 1);
    }


    public long savePlate(int plateKind, String plateId, String bookName, byte[] icon, int checked) {
        long ret = 0;

        dao.beginTransaction();
        try {
            // Removing the old row first, in the same transaction, keeps one row per plate id. An
            // exception from the insert skips setTransactionSuccessful.
            deletePlateById(plateId);
            ret = dao.insertIcon(plateKind, plateId, bookName, icon, checked);
            dao.setTransactionSuccessful();
        } finally {
            dao.endTransaction();
        }

        return ret;
    }


    public long insertPlateValues(ContentValues values) {
        return dao.insert(values);
    }


    public Cursor queryPlates(String[] columns, String where, String[] whereArgs, String orderBy) {
        return dao.queryWhere(columns, where, whereArgs, orderBy);
    }


    public Cursor queryPlateById(String plateId) {
        return dao.queryById(plateId);
    }


    public Cursor queryAllPlates() {
        return dao.queryAll();
    }


    public Cursor queryPlateIconById(String plateId) {
        return dao.queryIconById(plateId);
    }


    public byte[] getPlateIcon(String plateId) {
        byte[] ret = null;
        Cursor cursor = dao.queryIconById(plateId);
        // An unknown id returns null rather than throwing. With several matches, only the first
        // row's icon is read.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("icon");
            ret = cursor.getBlob(idx);
        }
        cursor.close();

        return ret;
    }


    public Cursor queryPlateNameById(String plateId) {
        return dao.queryNameById(plateId);
    }


    public String getPlateName(String plateId) {
        String ret = null;
        Cursor cursor = dao.queryNameById(plateId);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Looks the column up by its literal name, which equals COLUMN_NAME.
            int idx = cursor.getColumnIndex("name");
            ret = cursor.getString(idx);
        }
        cursor.close();

        return ret;
    }


    public Cursor queryPlatesByChecked(int checked) {
        return dao.queryByChecked(checked);
    }


    public Cursor queryPlatesByKind(int kind) {
        return dao.queryByKind(kind);
    }


    public int updatePlate(ContentValues values, String where, String[] whereArgs) {
        return dao.updateWhere(values, where, whereArgs);
    }


    public int updatePlateById(String plateId, ContentValues values) {
        return dao.updateById(plateId, values);
    }
}
