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


    public long findPlateId(int kind) {
        return dao.deleteByKind(kind);
    }


    public long findPlateIdByName(String bookName) {
        return dao.deleteById(bookName);
    }


    public long countPlatesWhere(String where, String[] whereArgs) {
        return dao.deleteWhere(where, whereArgs);
    }


    public int getPlateKind(int kind) {
        return dao.countByKind(kind);
    }


    /**
     * Compresses to PNG at quality 100 and saves with checked set to 1, replacing any row with the
     * same plateId.
     */
    public long insertPlate(int plateKind, String plateId, String bookName, Bitmap bitmap) {
        long ret = 0;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] icon = stream.toByteArray();

        ret = savePlate(plateKind, plateId, bookName, icon, 1);

        return ret;
    }


    /**
     * Delete then insert happen in one transaction, so a plateId is never left with no row or with
     * two rows.
     */
    public long savePlate(int plateKind, String plateId, String bookName, byte[] icon, int checked) {
        long ret = 0;

        dao.beginTransaction();
        try {
            findPlateIdByName(plateId);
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


    public Cursor queryPlatesWhere(String bookName) {
        return dao.queryById(bookName);
    }


    public Cursor queryAllPlates() {
        return dao.queryAll();
    }


    public Cursor queryPlateRows(String bookName) {
        return dao.queryIconById(bookName);
    }


    /**
     * Returns null when there is no row; only the first row is read.
     */
    public byte[] getPlateIcon(String bookName) {
        byte[] ret = null;
        Cursor cursor = dao.queryIconById(bookName);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("icon");
            byte[] result = cursor.getBlob(idx);
            ret = result;
        }
        cursor.close();

        return ret;
    }


    public Cursor queryPlateNameRows(String bookName) {
        return dao.queryNameById(bookName);
    }


    /**
     * Returns null when there is no row.
     */
    public String getPlateName(String bookName) {
        String ret = null;
        Cursor cursor = dao.queryNameById(bookName);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("name");
            String result = cursor.getString(idx);
            ret = result;
        }
        cursor.close();

        return ret;
    }


    public Cursor queryPlatesByKind(int kind) {
        return dao.queryByChecked(kind);
    }


    public Cursor queryPlatesById(int kind) {
        return dao.queryByKind(kind);
    }


    public int updatePlate(ContentValues values, String where, String[] whereArgs) {
        return dao.updateWhere(values, where, whereArgs);
    }


    public int updatePlateByName(String nameValue, ContentValues values) {
        return dao.updateById(nameValue, values);
    }
}
