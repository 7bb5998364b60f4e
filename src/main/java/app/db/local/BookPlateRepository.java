package app.db.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.BookPlate;
import jp.co.welrirel.android.xmdf.app.db.dao.PlateDao;

/**
 * XMDFのKind_plateテーブル操作系ラッパー<br>
 * <br>
 */
public class BookPlateRepository {

    /** DB アクセス */
    private PlateDao bookPlateDao = null;

    /**
     * コンストラクタ
     *
     * @param db DBオブジェクト
     */
    public BookPlateRepository(SQLiteDatabase db) {
         bookPlateDao = new PlateDao(db);
    }

    /**
     * テーブルから、すべてのレコードを取得する<br>
     * <br>
     *
     * @return
     *  Bookplateテーブルからすべて取得したカーソル
     */
    public Cursor queryPlates(){
        return bookPlateDao.queryAll();
    }

    /**
     * テーブルから、ページ番号と方向で絞り込んだレコードを取得する<br>
     * <br>
     *
     * @param pageNo ページ番号
     * @param direction 方向
     * @return
     *  Bookplateテーブルの範囲選択カーソル
     */
    public Cursor queryPlateRange(int pageNo, int direction){
        return bookPlateDao.queryByPageAndOrientation(pageNo, direction);
    }

    /**
     * すべてのレコードの先頭をBookPlateとして取得する<br>
     * <br>
     *
     * @return
     *  BookPlateクラスのインスタンス
     */
    public BookPlate getPlate() {
        // cursorToPlate closes the cursor, so the cursor from queryPlates is not leaked here.
        return cursorToPlate(queryPlates());
    }

    /**
     * ページ番号と方向で絞り込んだレコードの先頭をBookPlateとして取得する<br>
     * <br>
     *
     * @param pageNo ページ番号
     * @param direction 方向
     * @return
     *  BookPlateクラスのインスタンス
     */
    public BookPlate getPlateAt(int pageNo, int direction) {
        // As in getPlate, the cursor is closed inside cursorToPlate.
        return cursorToPlate(queryPlateRange(pageNo, direction));
    }

    /**
     * カーソルの先頭レコードをBookPlateに変換し、カーソルを閉じる<br>
     * <br>
     *
     * @param cursor
     *  select cursor
     * @return
     *  released cursor to BookPlate format, or null if the cursor is empty
     */
    public BookPlate cursorToPlate(Cursor cursor) {

        // Only the first row is read, and any others are ignored. The cursor must contain all the
        // named columns, otherwise getColumnIndex returns -1 and the read fails.
        cursor.moveToFirst();
        BookPlate plate = null;

        if (0 != cursor.getCount()) {
            int id = cursor.getInt(cursor.getColumnIndex("ID"));
            int platePageNo = cursor.getInt(cursor.getColumnIndex("plate_page_no"));
            int orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
            String plateRoot = cursor.getString(cursor.getColumnIndex("plate_root"));
            int itemNum = cursor.getInt(cursor.getColumnIndex("item_num"));
            int itemEffectFlag = cursor.getInt(cursor.getColumnIndex("item_effect_flag"));
            int spreadFlag = cursor.getInt(cursor.getColumnIndex("spread_flag"));
            int backColor = cursor.getInt(cursor.getColumnIndex("back_color"));

            plate = new BookPlate();
            plate.setID(id);
            plate.setPlatePageNo(platePageNo);
            plate.setOrientation(orientation);
            plate.setPlateRoot(plateRoot);
            plate.setItemNum(itemNum);
            plate.setItemEffectFlag(itemEffectFlag);
            plate.setSpreadFlag(spreadFlag);
            plate.setBackColor(backColor);
        }

        // The cursor is closed even when it is empty, so callers must not reuse a cursor they pass
        // in.
        cursor.close();

        return plate;
    }

    /**
     * @return
     *  The number of plate data found.
     */
    public int getPlateCount() {
        return bookPlateDao.countPlates();
    }

    /**
     * @return
     *  The number of distinct plate pages.
     */
    public int getPlatePageCount() {
        // This counts distinct pages, so it can be lower than getPlateCount.
        return bookPlateDao.countDistinctPages();
    }

}
