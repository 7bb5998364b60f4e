package jp.co.welrirel.gpapps.external.provider;

import android.database.MatrixCursor;

/**
 * The cursor the provider answers with: columns named by the caller's projection, rows added one
 * by one. Each row's values are copied, so the caller may reuse its array for the next row.
 */
class RowCursor extends MatrixCursor {

    RowCursor(String[] columnNames) {
        super(columnNames);
    }

    /**
     * Adds a row; the same as addRow.
     */
    void appendRow(Object[] values) {
        addRow(values);
    }
}
