/*
 * Reads book item rows through a dao and turns them into BookItem arrays, one object per row, with
 * all nine columns copied in by setters. Both array getters pass a dao cursor to readBookItems,
 * which walks it once and then closes it. A cursor handed to readBookItems must not be used
 * afterwards. The count and raw cursor methods pass straight through to the dao.
 */
package app.db.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.BookItem;
import jp.co.welrirel.android.xmdf.app.db.dao.BookItemDao;

public class BookItemRepo {

    private BookItemDao dao = null;


    public BookItemRepo(SQLiteDatabase db) {
        dao = new BookItemDao(db);
    }


    public BookItem[] getAllBookItems() {
        return readBookItems(queryAllBookItems());
    }


    public BookItem[] getBookItemsByPlate(int plateId) {
        return readBookItems(queryBookItemsByPlate(plateId));
    }

    /**
     * Returns null, not an empty array, when the cursor has no rows. With three rows it fills
     * indexes 0 to 2 in cursor order.
     */
    public BookItem[] readBookItems(Cursor cursor) {
        int count = cursor.getCount();

        BookItem[] itemArray = null;
        if (count > 0) {
            itemArray = new BookItem[count];
        }

        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            // Column indexes are looked up by name on every row, so the cursor must carry these
            // exact column names.
            int plateId = cursor.getInt(cursor.getColumnIndex("plate_ID"));
            int itemNo = cursor.getInt(cursor.getColumnIndex("item_no"));
            int itemKind = cursor.getInt(cursor.getColumnIndex("item_kind"));
            String itemRoot = cursor.getString(cursor.getColumnIndex("item_root"));
            String flowId = cursor.getString(cursor.getColumnIndex("flowid"));
            int spreadFlag = cursor.getInt(cursor.getColumnIndex("spread_flag"));
            String linkEvent = cursor.getString(cursor.getColumnIndex("link_event"));
            String itemRect = cursor.getString(cursor.getColumnIndex("item_rect"));
            String clickmap = cursor.getString(cursor.getColumnIndex("item_clickmap"));

            itemArray[i] = new BookItem();
            itemArray[i].setPlateID(plateId);
            itemArray[i].setItemNo(itemNo);
            itemArray[i].setItemKind(itemKind);
            itemArray[i].setItemRoot(itemRoot);
            itemArray[i].setFlowId(flowId);
            itemArray[i].setSpreadFlag(spreadFlag);
            itemArray[i].setLinkEvent(linkEvent);
            itemArray[i].setItemRect(itemRect);
            itemArray[i].setItemClickmap(clickmap);

            cursor.moveToNext();
        }
        // The cursor is closed by this method, so callers hand over ownership of it when they
        // call.
        cursor.close();

        return itemArray;
    }


    public int countBookItems() {
        return dao.countItems();
    }


    public int countBookItemsByPlate(int plateId) {
        return dao.countItemsByPlateId(plateId);
    }


    public Cursor queryAllBookItems() {
        return dao.queryAll();
    }


    public Cursor queryBookItemsByPlate(int plateId) {
        return dao.queryByPlateId(plateId);
    }

}
