/*
 * Stores two kinds of bookmark per document, primary and secondary, through a dao. Each save runs
 * inside one dao transaction that first deletes an identical mark and then inserts. Primary marks
 * are capped at 1000 per document, and a save beyond that throws. Secondary marks are capped at
 * 100; when the list is full, the row returned by the dao's latest query is deleted first. The dao
 * is a static field shared by all instances, so constructing a new repository replaces the dao
 * that every instance uses. The public add and save methods narrow the flow id from long to int
 * before saving.
 */
package app.db.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.app.db.dao.BookMarkDao;

public class BookMarkRepo {
    private static final int MAX_PRIMARY_MARKS = 1000;
    private static final int MAX_SECONDARY_MARKS = 100;

    public static final int KIND_PRIMARY = 0;
    public static final int KIND_SECONDARY = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FLOW_ID = "flowID";
    public static final String COLUMN_BLOCK_NO = "blockNo";
    public static final String COLUMN_WORD_STRING = "wordString";

    /**
     * Static, yet assigned by the constructor, so the database of the most recently constructed
     * instance is used by all of them.
     */
    private static BookMarkDao dao = null;


    public BookMarkRepo(SQLiteDatabase db) {
        dao = new BookMarkDao(db);
    }


    /**
     * Deletes the row matching all five fields, so saving the same mark twice leaves one row.
     */
    private static long deleteMatchingMark(String docId, Integer kind, Integer flowId, Integer blockNo, String wordString) {
        return dao.deleteByKey(docId, kind, flowId, blockNo, wordString);
    }


    private static long deleteLatestMark(String docId, int kind) {
        long ret = 0;

        // Only the first row is read. An empty result deletes nothing and returns 0.
        Cursor cursor = dao.queryLatest(docId, kind);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int flowId = cursor.getInt(cursor.getColumnIndex(COLUMN_FLOW_ID));
            int blockNo = cursor.getInt(cursor.getColumnIndex(COLUMN_BLOCK_NO));
            String wordString = cursor.getString(cursor.getColumnIndex(COLUMN_WORD_STRING));

            ret = deleteMatchingMark(docId, kind, flowId, blockNo, wordString);
        }
        cursor.close();

        return ret;
    }


    private static long saveMarkPrimary(String book, int flowId, int blockNo, String wordString) throws IOException {
        long ret = 0;

        dao.beginTransaction();
        try {
            deleteMatchingMark(book, KIND_PRIMARY, flowId, blockNo, wordString);
            // The count is taken after the duplicate is removed, so re-saving an existing mark at
            // the cap still succeeds: with 1000 marks, deleting the match leaves 999 and the
            // insert goes ahead.
            if (MAX_PRIMARY_MARKS <= dao.countById(book, KIND_PRIMARY)) {
                // Thrown before setTransactionSuccessful, so the finally block ends the
                // transaction without it being marked successful.
                throw new IOException();
            }

            ret = dao.insertBookmark(book, KIND_PRIMARY, flowId, blockNo, wordString);
            dao.setTransactionSuccessful();
        } finally {
            dao.endTransaction();
        }

        return ret;
    }


    private static long saveMarkSecondary(String book, int flowId, int blockNo, String wordString) {
        long ret = 0;

        dao.beginTransaction();
        try {
            deleteMatchingMark(book, KIND_SECONDARY, flowId, blockNo, wordString);
            // Unlike the primary path, a full secondary list makes room instead of failing, so a
            // secondary save never fails on the cap.
            if (MAX_SECONDARY_MARKS <= dao.countById(book, KIND_SECONDARY)) {
                deleteLatestMark(book, KIND_SECONDARY);
            }

            ret = dao.insertBookmark(book, KIND_SECONDARY, flowId, blockNo, wordString);
            dao.setTransactionSuccessful();
        } finally {
            dao.endTransaction();
        }

        return ret;
    }


    public long deleteMark(String docId, Integer kind, Integer flowId, Integer blockNo, String wordString) {
        return deleteMatchingMark(docId, kind, flowId, blockNo, wordString);
    }


    public long deleteMarks(String id, Integer kind) {
        return dao.deleteById(id, kind);
    }


    public int countMarks(String id, Integer kind) {
        return dao.countById(id, kind);
    }


    public long addPrimaryMark(String docId, long pid, int blockNo, String wordString) throws IOException {
        return saveMarkPrimary(docId, (int) pid, blockNo, wordString);
    }


    public long savePrimaryBookMark(BookMark mark, String docId) throws IOException {
        return saveMarkPrimary(docId, (int) mark.getFlowID(), mark.getBlockNo(), mark.getWordString());
    }


    public long addSecondaryMark(String docId, long pid, int blockNo, String wordString) {
        return saveMarkSecondary(docId, (int) pid, blockNo, wordString);
    }


    public long addSecondaryBookMark(BookMark mark, String docId) {
        return saveMarkSecondary(docId, (int) mark.getFlowID(), mark.getBlockNo(), mark.getWordString());
    }


    public Cursor queryMarks(String docId, Integer kind) {
        return dao.queryOrdered(docId, kind);
    }


    public Cursor queryMarksOfKind(String docId, Integer kind, int num) {
        return dao.queryRandom(docId, kind, num);
    }

}
