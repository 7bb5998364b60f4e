/*
 * A content provider that exposes periodic timer settings through URIs of the form
 * CONTENT_URI/table/id; the first path segment picks a table (server, auto, user) and each call
 * hands the work to PeriodicalTimerHelper. Delete clears or resets one timer slot and returns 1,
 * or returns 0 if nothing changed. Update writes new values from ContentValues keyed "1" and "2".
 * Query returns a one-column cursor whose rows exist only for the user table. The user timers
 * share a sentinel value with delete: delete writes it, and query turns it into a null cell. For
 * the user table, update also reschedules each timer through PeriodicalTimerExpiredReceiver.
 */
package jp.co.welrirel.bsfw.serversync.timer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class PeriodicalTimerSetting extends ContentProvider {
    private final static String     LogTag  = "PeriodicalTimerSetting";
    public static final String      TABLE_NAME_SERVER = "server";
    public static final String      TABLE_NAME_AUTO = "auto";
    public static final String      TABLE_NAME_USER = "user";
    public static final String      TABLE_NAME_SUCCESS = "success";
    public static final String      TABLE_NAME_FAILURE = "failue";
    /**
     * Callers append the table and id as path segments, for example CONTENT_URI/auto/2 for delete
     * or CONTENT_URI/user for query and update.
     */
    public static final Uri		    CONTENT_URI = Uri.parse("content://jp.co.welrirel.bsfw.periodical.timer");
    /**
     * The only column in every cursor that query builds; each row holds one user timer value as a
     * decimal string, or null.
     */
    public static final String      COL_NAME_TIME    =      "time";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete needs both a table segment and an id segment; the second segment is parsed as an
        // integer id.
        if(null != uri && null != uri.getPathSegments()) {
            String table = uri.getPathSegments().get(0);
            if(null != table) {
                String id = uri.getPathSegments().get(1);
                if(null != id) {
                    int id_num = Integer.valueOf(id);
                    ErrorLogger.logInfo(LogTag,"table=" + table);
                    if(table.equals(TABLE_NAME_SERVER)) {
                        if(1 == id_num) {
                            // The server table accepts only id 1, which clears the server timer;
                            // any other id is logged and yields 0.
                            PeriodicalTimerHelper.clearServerTimer(getContext());
                            return 1;
                        } else {
                            ErrorLogger.logError(LogTag,"delete(): invalid id specified: " + table + "[" + id_num + "]");
                        }
                    } else if(table.equals(TABLE_NAME_AUTO)) {
                        if(1 == id_num) {
                            // Auto ids 1, 2 and 3 map to helper slots 3, 4 and 5; update reads the
                            // same slots, so CONTENT_URI/auto/2 resets the slot logged as [2/3].
                            PeriodicalTimerHelper.setAutoTimer(getContext(),3);
                            return 1;
                        } else if(2 == id_num) {
                            PeriodicalTimerHelper.setAutoTimer(getContext(),4);
                            return 1;
                        } else if(3 == id_num) {
                            PeriodicalTimerHelper.setAutoTimer(getContext(),5);
                            return 1;
                        } else {
                            ErrorLogger.logError(LogTag,"delete(): invalid id specified: " + table + "[" + id_num + "]");
                        }
                    } else if(table.equals(TABLE_NAME_USER)) {
                        // -7791 marks a deleted user timer
                        if(1 == id_num) {
                            // Unlike the other tables, the user table reports 1 only when the
                            // helper confirms that the sentinel was stored, and 0 otherwise.
                            if(PeriodicalTimerHelper.setUserTimer(getContext(),1,-7791)) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else if(2 == id_num) {
                            if(PeriodicalTimerHelper.setUserTimer(getContext(),2,-7791)) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else {
                            ErrorLogger.logError(LogTag,"delete(): invalid id specified: " + table + "[" + id_num + "]");
                        }
                    } else {
                        ErrorLogger.logError(LogTag,"delete(): invalid table specified: " + table);
                    }
                } else {
                    ErrorLogger.logError(LogTag,"delete(): invalid uri specified:" + uri);
                }
            } else {
                ErrorLogger.logError(LogTag,"delete(): invalid uri specified:" + uri);
            }
        } else {
            ErrorLogger.logError(LogTag,"delete(): invalid uri specified:" + uri);
        }
        // Reached for unknown tables, bad ids and null segments, so the caller sees zero affected
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, whatever table it names.
        return "plain/text";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported; every call returns null and no timer changes.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning false here reports that the provider did not start successfully.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        if(null != uri && null != uri.getPathSegments()) {
            String table = uri.getPathSegments().get(0);
            if(null != table) {
                String colmns[] = new String[] {COL_NAME_TIME};
                MatrixCursor cursor = new MatrixCursor(colmns);
                String[] retValues = new String[1];
                try {
                    ErrorLogger.logInfo(LogTag,"table=" + table);
                    // Only the user table produces rows; any other table name gets an empty cursor
                    // with just the time column.
                    if(table.equals(TABLE_NAME_USER)) {
                        int value = PeriodicalTimerHelper.getUserTimer1(getContext());
                        // The delete sentinel becomes a null cell, so a reader can tell a deleted
                        // timer from hour 0.
                        if(-7791 == value) {
                            retValues[0] = null;
                            ErrorLogger.logInfo(LogTag,"retValues[0]=nul(deleted)");
                        } else {
                            retValues[0] = Integer.toString(value);
                            ErrorLogger.logInfo(LogTag,"retValues[0]=" + value);
                        }
                        // MatrixCursor copies the array's values when adding a row, so reusing
                        // retValues for the second row leaves the first row unchanged.
                        cursor.addRow(retValues);
                        value = PeriodicalTimerHelper.getUserTimer2(getContext());
                        if(-7791 == value) {
                            retValues[0] = null;
                            ErrorLogger.logInfo(LogTag,"retValues[0]=nul(deleted)");
                        } else {
                            retValues[0] = Integer.toString(value);
                        }
                        ErrorLogger.logInfo(LogTag,"retValues[1]=" + value);
                        cursor.addRow(retValues);
                    }
                    // Row 0 holds user timer 1 and row 1 holds user timer 2, so the row position
                    // gives the timer number minus one.
                    return cursor;
                } catch (NullPointerException e) {
                }
            } else {
                ErrorLogger.logError(LogTag,"delete(): invalid uri specified:" + uri);
            }
        } else {
            ErrorLogger.logError(LogTag,"delete(): invalid uri specified:" + uri);
        }
        // Reached when the URI or its table segment is missing, or when a NullPointerException is
        // caught while building the cursor.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        if(null != uri && null != uri.getPathSegments()) {
            String table = uri.getPathSegments().get(0);
            if(null != table) {
                int updated = 0;
                ErrorLogger.logInfo(LogTag,"table=" + table);
                if(table.equals(TABLE_NAME_SERVER)) {
                    // The server timer is read as a string from the key "1"; if the key is absent,
                    // the update falls through to the zero-update log.
                    String servertime = values.getAsString(Integer.toString(1));
                    if(null != servertime) {
                        if(PeriodicalTimerHelper.setServerTimer(getContext(),servertime)) {
                            updated++;
                        } else {
                            ErrorLogger.logError(LogTag,"update(): invalid server timer specified: " + servertime);
                        }
                    }
                } else if(table.equals(TABLE_NAME_AUTO)) {
                    // The auto table stores nothing here: it only logs the current values of slots
                    // 3 to 5 and always reports 3 updates.
                    ErrorLogger.logInfo(LogTag,"update(): new auto timer [1/3] set to " + PeriodicalTimerHelper.getAutoTimer(getContext(),3));
                    ErrorLogger.logInfo(LogTag,"update(): new auto timer [2/3] set to " + PeriodicalTimerHelper.getAutoTimer(getContext(),4));
                    ErrorLogger.logInfo(LogTag,"update(): new auto timer [3/3] set to " + PeriodicalTimerHelper.getAutoTimer(getContext(),5));
                    updated = 3;
                } else if(table.equals(TABLE_NAME_USER)) {
                    // values outside 0 to 23 are ignored
                    Integer value = values.getAsInteger(Integer.toString(1));
                    // Example: values {"1": 7, "2": 25} stores hour 7 for timer 1 and skips timer
                    // 2, so update returns 1.
                    if(null != value && value >= 0 && value <= 23) {
                        if(PeriodicalTimerHelper.setUserTimer(getContext(),1,value)) {
                            ErrorLogger.logInfo(LogTag,"update(): user timer [1/2] updated with " + value);
                            // The timer is rescheduled only after a successful store, so a failed
                            // write leaves the existing schedule in place.
                            PeriodicalTimerExpiredReceiver.setUserTimer(getContext(),1);
                            updated++;
                        } else {
                            ErrorLogger.logError(LogTag,"update(): failed to update user timer [1/2] with " + value);
                        }
                    }
                    // Key "2" is checked on its own, apart from key "1", so a single call can
                    // update both timers and return 2.
                    value = values.getAsInteger(Integer.toString(2));
                    // change time
                    if(null != value && value >= 0 && value <= 23) {
                        if(PeriodicalTimerHelper.setUserTimer(getContext(),2,value)) {
                            ErrorLogger.logInfo(LogTag,"update(): user timer [2/2] updated with " + value);
                            PeriodicalTimerExpiredReceiver.setUserTimer(getContext(),2);
                            updated++;
                        } else {
                            ErrorLogger.logError(LogTag,"update(): failed to update user timer [2/2] with " + value);
                        }
                    }
                } else if(table.equals(TABLE_NAME_SUCCESS)) {
                    // The success and failure tables can't be updated; they are logged just like
                    // an unknown table and give 0.
                    ErrorLogger.logError(LogTag,"update(): invalid table specified: " + table);
                } else if(table.equals(TABLE_NAME_FAILURE)) {
                    ErrorLogger.logError(LogTag,"update(): invalid table specified: " + table);
                } else {
                    ErrorLogger.logError(LogTag,"update(): invalid table specified: " + table);
                }
                // Any call that changed nothing is logged with its full ContentValues, including a
                // valid table given out-of-range values.
                if(0 == updated) {
                    ErrorLogger.logError(LogTag,"update() causes no update: " + values.toString());
                }
                return updated;
            }
        }
        // Reached only when the URI, its path segments or its table segment is null.
        ErrorLogger.logError(LogTag,"delete(): invalid uri specified:" + uri);
        return 0;
    }
}
