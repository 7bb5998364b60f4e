/*
 * Stores and reads reading positions keyed by file name and view mode through a BookPositionDao.
 * saveBookmark copies a BookMark's fields into insertBookmark. insertBookmark runs one transaction
 * that deletes the row for the same file name and view mode, inserts the new row and, when rows of
 * kind KIND_LAST exceed MAX_BOOKMARK_COUNT, deletes by the id that queryLatestIdByKind returns.
 * getBookmark does the reverse, building a new BookMark from the first matching row or returning
 * null.
 */
package app.db.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.app.db.dao.BookPositionDao;

/**
 * XMDFのブックマーク操作系ラッパー<br>
 * <br>
 *
 */
public class BookmarkRepository {

    /**
     * 最大ブックマーク登録可能数
     */
    private static final int MAX_BOOKMARK_COUNT = 10;

    /**
     * ブックマーク種別
     */
    public static final int KIND_USER = 1;

    /**
     * ブックマーク種別
     */
    public static final int KIND_AUTO = 2;

    /**
     * ブックマーク種別
     */
    public static final int KIND_LAST = 3;


    /**
     * Created once in the constructor; every method, including the transaction calls, goes through
     * it.
     */
    private BookPositionDao bookmarkDao = null;

    /**
     * コンストラクタ
     *
     * @param db DBオブジェクト
     */
    public BookmarkRepository(SQLiteDatabase db) {
        bookmarkDao = new BookPositionDao(db);
    }

    /**
     * ブックマーク情報をDBに追加する<br>
     * -<br>
     *
     * @return
     *  long
     */
    private long insertBookmark(String fileName, int viewMode,
                                int flowId, int charId, int wordId, int blockNo, int offset,
                                int secDirStartPos, int secClippingOffset) {
        long ret = -1;

        // Delete, insert and trim share one transaction, and endTransaction runs in finally even
        // when a step throws.
        bookmarkDao.beginTransaction();
        try {
            // ブックマーク情報を追加する。値が登録済みなら上書きされる。
            this.deleteBookmark(fileName, viewMode);
            // Inserting right after the delete leaves one row per file name and view mode pair;
            // the value returned here becomes the method's result.
            ret = bookmarkDao.insertPosition(fileName, viewMode, flowId, charId, wordId, blockNo, offset, secDirStartPos, secClippingOffset);
            // MAX_BOOKMARK_COUNTより登録数が多ければ、１つ削除する
            if (MAX_BOOKMARK_COUNT < bookmarkDao.countByKind(KIND_LAST)) {
                // With eleven KIND_LAST rows against a limit of ten, rows with the id from
                // queryLatestIdByKind are removed.
                String latestId = bookmarkDao.queryLatestIdByKind(KIND_LAST);
                this.deleteBookmarks(latestId);
            }
            // Reached only when every step above returned normally; an exception skips it.
            bookmarkDao.setTransactionSuccessful();
        } finally {
            bookmarkDao.endTransaction();
        }

        return ret;
    }

    /**
     * ブックマーク情報をDBから削除する<br>
     * -<br>
     *
     * @return
     *  long
     */
    public long deleteBookmark(String fileName, Integer viewMode) {
        return bookmarkDao.deleteByIdAndKind(fileName, viewMode);
    }

    /**
     * ブックマーク情報をDBから削除する<br>
     * -<br>
     * @param user_id 削除するブックマークのID
     */
    public long deleteBookmarks(String user_id) {
        return bookmarkDao.deleteById(user_id);
    }

    /**
     * 現在栞をブックマークDBに挟み込む<br>
     * -<br>
     * @return
     *  long
     */
    public long saveBookmark(BookMark bookMark, String fileName, int viewMode) {
        // The casts narrow flowID, charID and offset to int before they are stored.
        return this.insertBookmark(
                fileName,
                viewMode,
                (int) bookMark.getFlowID(),
                (int) bookMark.getCharID(),
                bookMark.getWordID(),
                bookMark.getBlockNo(),
                (int) bookMark.getOffset(),
                bookMark.getSecDirStartPos(),
                bookMark.getSecClippingOffset()
        );
    }

    /**
     * 栞を取得する<br>
     * 栞の情報はDBから取得する。<br>
     * BookMarkインスタンスは新規作成する。<br>
     *
     * @return
     *  ブックマークを挟み込んだBookMarkクラスのインスタンス。該当がなければnull。
     */
    public BookMark getBookmark(String fileName, Integer viewMode) {

        Cursor idCursor = bookmarkDao.queryByIdAndKind(fileName, viewMode);
        // moveToFirst comes before the count check; the column reads below run only when the
        // cursor has at least one row.
        idCursor.moveToFirst();
        BookMark bookMark = null;

        if (0 != idCursor.getCount()) {
            // flowID and charID are read as int and widened to long for the setters.
            long flowId = idCursor.getInt(idCursor.getColumnIndex("flowID"));
            long charId = idCursor.getInt(idCursor.getColumnIndex("charID"));
            int wordId = idCursor.getInt(idCursor.getColumnIndex("wordID"));
            int blockNo = idCursor.getInt(idCursor.getColumnIndex("blockNo"));
            int offset = idCursor.getInt(idCursor.getColumnIndex("offset"));
            int secDirStartPos = idCursor.getInt(idCursor.getColumnIndex("secDirStartPos"));
            int secClippingOffset = idCursor.getInt(idCursor.getColumnIndex("secClippingOffset"));

            bookMark = new BookMark();
            bookMark.setFlowID(flowId);
            bookMark.setCharID(charId);
            bookMark.setWordID(wordId);
            bookMark.setBlockNo(blockNo);
            bookMark.setOffset(offset);
            // Both sec values are read as int and narrowed to short before they are set.
            bookMark.setSecDirStartPos((short) secDirStartPos);
            bookMark.setSecClippingOffset((short) secClippingOffset);
        }

        // The cursor is closed on both the found and the empty path, so it never leaves this
        // method.
        idCursor.close();

        return bookMark;
    }

}
