/*
 * Describes the downloads table for DbTable. Many alias constants name the same columns,
 * RESET_COLUMN_1 to 34 list a fixed set of columns, COLUMNS gives the SQL types, and createTable
 * builds the table on an open database. Each file a row tracks has a final-name column and a
 * _tmpfile column. The numbered COL_ aliases name each pair by the same suffix: 1 for the cover, 3
 * for the book info and 4 for the ticket.
 */
package jp.co.welrirel.bsfw.serversync.provider;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * The downloads table (mst_downloads) of SCProviderImpl: one row per download of a content, its
 * cover, ticket and book info, and the software update row (id 0). The sync code names the same
 * column under several constant names; each is listed with the column it stands for.
 */
public class DownloadColumns extends DbTable {

    /** Path of the table in the content URI */
    public static final String TABLE_NAME = "downloads";

    /**
     * SQL name of the table, returned by getTableName; TABLE_NAME is the URI path, returned by
     * getPath.
     */
    public static final String MST_TABLE_NAME = "mst_downloads";

    /**
     * Six aliases of the autoincrement row id.
     */
    public static final String ID = "_id";
    public static final String ID_COLUMN = "_id";
    public static final String COLUMN_ID = "_id";
    public static final String DOWNLOAD_ID = "_id";
    public static final String COL_ID = "_id";
    public static final String COLUMN_KEY = "_id";
    public static final String CONTENTS_ID = "contents_id";
    public static final String SUBSCRIPTION_ID = "subscription_id";
    public static final String ACTION = "action";
    /**
     * type, kind and sub_kind are three separate INTEGER columns.
     */
    public static final String COLUMN_TYPE = "type";
    public static final String KIND_COLUMN = "kind";
    public static final String SUB_KIND_COLUMN = "sub_kind";
    public static final String RANK = "rank";
    /**
     * status, detail and error_code are separate: STATUS, COLUMN_STATUS and DOWNLOAD_STATUS write
     * status, while DETAIL and ERROR_DETAIL write detail.
     */
    public static final String STATUS = "status";
    public static final String COLUMN_STATUS = "status";
    public static final String DOWNLOAD_STATUS = "status";
    public static final String DETAIL = "detail";
    public static final String ERROR_DETAIL = "detail";
    public static final String COLUMN_ERROR_CODE = "error_code";
    public static final String COLUMN_MEDIA_STATE = "media_state";
    public static final String UPDATE_STATUS = "update_status";
    public static final String TARGET_FLAG = "target_flag";
    public static final String MODE = "mode";
    public static final String PRIORITY = "priority";
    public static final String FLAGS = "flags";
    /**
     * downloadflag, func_flag, tmp2_flag and delete_flag are separate INTEGER columns; the first
     * three are reset columns, delete_flag is not.
     */
    public static final String DOWNLOAD_FLAG = "downloadflag";
    public static final String FUNC_FLAG = "func_flag";
    public static final String TMP2_FLAG = "tmp2_flag";
    public static final String DELETE_FLAG_COLUMN = "delete_flag";
    public static final String VERSION = "version";
    public static final String TITLE_COLUMN = "title";
    /**
     * These columns are TEXT here, but on mst_cloudshelf category and network are INTEGER.
     * SQLite's integer affinity there stores a numeric-looking text such as "3" as the integer 3.
     */
    public static final String CATEGORY = "category";
    public static final String CONTROL = "control";
    public static final String ALT = "alt";
    public static final String CHECKSUM = "checksum";
    public static final String NETWORK = "network";
    public static final String ACK_URL = "ack_url";
    /**
     * Three aliases of content_url.
     */
    public static final String CONTENT_URL = "content_url";
    public static final String CONTENTS_URL = "content_url";
    public static final String CONTENT_URL_COLUMN = "content_url";
    public static final String THUMBNAIL_URL = "thumb_url";
    public static final String TICKET_URL = "ticket_url";
    public static final String BOOKINFO_URL = "bookinfo_url";
    public static final String FONT_ID = "font_id";
    public static final String FONT_URL = "font_url";
    /**
     * Eight aliases of content_file; content_tmpfile, named by the next three constants, is a
     * separate column.
     */
    public static final String CONTENTS_FILENAME = "content_file";
    public static final String CONTENTS_FILE_NAME = "content_file";
    public static final String CONTENT_FILE_NAME = "content_file";
    public static final String FILE_NAME = "content_file";
    public static final String FILE_NAME_COLUMN = "content_file";
    public static final String COL_FILE_NAME = "content_file";
    public static final String COLUMN_FILE_NAME = "content_file";
    public static final String DOWNLOAD_FILE_NAME = "content_file";
    public static final String CONTENTS_TMP_FILENAME = "content_tmpfile";
    public static final String TEMP_FILE_NAME_COLUMN = "content_tmpfile";
    public static final String COL_TMP_PATH = "content_tmpfile";
    /**
     * thumb_file and thumb_tmpfile form the cover pair; the COL_ aliases with suffix 1 name it.
     */
    public static final String THUMBNAIL_FILENAME = "thumb_file";
    public static final String COVER_FILE_NAME = "thumb_file";
    public static final String COVER_NAME_COLUMN = "thumb_file";
    public static final String COL_FILE_NAME1 = "thumb_file";
    public static final String THUMBNAIL_TMP_FILENAME = "thumb_tmpfile";
    public static final String TEMP_COVER_NAME_COLUMN = "thumb_tmpfile";
    public static final String COL_TMP_NAME1 = "thumb_tmpfile";
    /**
     * ticket_file and ticket_tmpfile form the ticket pair; SUB_FILE_NAME_COLUMN and the COL_
     * aliases with suffix 4 name it.
     */
    public static final String TICKET_FILE_NAME = "ticket_file";
    public static final String SUB_FILE_NAME_COLUMN = "ticket_file";
    public static final String COL_FILE_NAME4 = "ticket_file";
    public static final String TICKET_TMP_FILENAME = "ticket_tmpfile";
    public static final String TEMP_SUB_FILE_NAME_COLUMN = "ticket_tmpfile";
    public static final String COL_TMP_NAME4 = "ticket_tmpfile";
    /**
     * EXTRA_FILE_NAME_COLUMN and the COL_ aliases with suffix 3 name the bookinfo_file pair, not
     * extra_info, which only EXTRA_INFO names.
     */
    public static final String EXTRA_FILE_NAME_COLUMN = "bookinfo_file";
    public static final String COL_FILE_NAME3 = "bookinfo_file";
    public static final String TEMP_EXTRA_FILE_NAME_COLUMN = "bookinfo_tmpfile";
    public static final String COL_TMP_NAME3 = "bookinfo_tmpfile";
    public static final String BOOKINFO_TMP_FILENAME = "bookinfo_tmpfile";
    /**
     * file_size is INTEGER, which SQLite holds as up to a 64-bit value.
     */
    public static final String FILE_SIZE = "file_size";
    public static final String EXTRA_INFO = "extra_info";
    /**
     * msg_type is INTEGER, while msg_id and issue_time are TEXT; none of them is a reset column.
     */
    public static final String MSG_TYPE_COLUMN = "msg_type";
    public static final String MSG_ID_COLUMN = "msg_id";
    public static final String ISSUE_TIME_COLUMN = "issue_time";
    /**
     * Two aliases of not_after, a TEXT column that SQLite compares as a string.
     */
    public static final String NOT_AFTER = "not_after";
    public static final String NOT_AFTER_COLUMN = "not_after";
    public static final String PATH_COLUMN = "path";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    /**
     * Ten TEXT columns, ext_field1 to ext_field10, with one constant each; none of them is in the
     * reset set.
     */
    public static final String EXT_FIELD1 = "ext_field1";
    public static final String EXT_FIELD2 = "ext_field2";
    public static final String EXT_FIELD3 = "ext_field3";
    public static final String EXT_FIELD4 = "ext_field4";
    public static final String EXT_FIELD5 = "ext_field5";
    public static final String EXT_FIELD6 = "ext_field6";
    public static final String EXT_FIELD7 = "ext_field7";
    public static final String EXT_FIELD8 = "ext_field8";
    public static final String EXT_FIELD9 = "ext_field9";
    public static final String EXT_FIELD10 = "ext_field10";

    /**
     * The 34 reset columns. _id, contents_id, type, kind, sub_kind, status, media_state,
     * update_status, target_flag, flags, delete_flag, the msg columns, not_after, path,
     * last_update and the ext fields are not among them. Each of these 34 names is also a column
     * of mst_cloudshelf, so a value set keyed by them fits that table too.
     */
    public static final String RESET_COLUMN_1 = "subscription_id";
    public static final String RESET_COLUMN_2 = "action";
    public static final String RESET_COLUMN_3 = "rank";
    public static final String RESET_COLUMN_4 = "detail";
    public static final String RESET_COLUMN_5 = "error_code";
    public static final String RESET_COLUMN_6 = "category";
    public static final String RESET_COLUMN_7 = "control";
    public static final String RESET_COLUMN_8 = "alt";
    public static final String RESET_COLUMN_9 = "checksum";
    public static final String RESET_COLUMN_10 = "network";
    public static final String RESET_COLUMN_11 = "ack_url";
    public static final String RESET_COLUMN_12 = "content_url";
    public static final String RESET_COLUMN_13 = "thumb_url";
    public static final String RESET_COLUMN_14 = "ticket_url";
    public static final String RESET_COLUMN_15 = "bookinfo_url";
    public static final String RESET_COLUMN_16 = "font_id";
    public static final String RESET_COLUMN_17 = "font_url";
    public static final String RESET_COLUMN_18 = "content_file";
    public static final String RESET_COLUMN_19 = "content_tmpfile";
    public static final String RESET_COLUMN_20 = "thumb_file";
    public static final String RESET_COLUMN_21 = "thumb_tmpfile";
    public static final String RESET_COLUMN_22 = "ticket_file";
    public static final String RESET_COLUMN_23 = "ticket_tmpfile";
    public static final String RESET_COLUMN_24 = "bookinfo_file";
    public static final String RESET_COLUMN_25 = "bookinfo_tmpfile";
    public static final String RESET_COLUMN_26 = "file_size";
    public static final String RESET_COLUMN_27 = "tmp2_flag";
    public static final String RESET_COLUMN_28 = "func_flag";
    public static final String RESET_COLUMN_29 = "downloadflag";
    public static final String RESET_COLUMN_30 = "title";
    public static final String RESET_COLUMN_31 = "version";
    public static final String RESET_COLUMN_32 = "extra_info";
    public static final String RESET_COLUMN_33 = "mode";
    public static final String RESET_COLUMN_34 = "priority";

    /** Columns of mst_downloads: name and type */
    public static final String[][] COLUMNS = {
            {"_id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {"contents_id", "TEXT"},
            {"subscription_id", "TEXT"},
            {"action", "INTEGER"},
            {"type", "INTEGER"},
            {"kind", "INTEGER"},
            {"sub_kind", "INTEGER"},
            {"rank", "INTEGER"},
            {"status", "INTEGER"},
            {"detail", "INTEGER"},
            {"error_code", "INTEGER"},
            {"media_state", "INTEGER"},
            {"update_status", "INTEGER"},
            {"target_flag", "INTEGER"},
            {"mode", "INTEGER"},
            {"priority", "INTEGER"},
            {"flags", "INTEGER"},
            {"downloadflag", "INTEGER"},
            {"func_flag", "INTEGER"},
            {"tmp2_flag", "INTEGER"},
            {"delete_flag", "INTEGER"},
            {"version", "INTEGER"},
            {"title", "TEXT"},
            {"category", "TEXT"},
            {"control", "TEXT"},
            {"alt", "TEXT"},
            {"checksum", "TEXT"},
            {"network", "TEXT"},
            {"ack_url", "TEXT"},
            {"content_url", "TEXT"},
            {"thumb_url", "TEXT"},
            {"ticket_url", "TEXT"},
            {"bookinfo_url", "TEXT"},
            {"font_id", "TEXT"},
            {"font_url", "TEXT"},
            {"content_file", "TEXT"},
            {"content_tmpfile", "TEXT"},
            {"thumb_file", "TEXT"},
            {"thumb_tmpfile", "TEXT"},
            {"ticket_file", "TEXT"},
            {"ticket_tmpfile", "TEXT"},
            {"bookinfo_file", "TEXT"},
            {"bookinfo_tmpfile", "TEXT"},
            {"file_size", "INTEGER"},
            {"extra_info", "TEXT"},
            {"msg_type", "INTEGER"},
            {"msg_id", "TEXT"},
            {"issue_time", "TEXT"},
            {"not_after", "TEXT"},
            {"path", "TEXT"},
            {"last_update", "TEXT"},
            {"ext_field1", "TEXT"},
            {"ext_field2", "TEXT"},
            {"ext_field3", "TEXT"},
            {"ext_field4", "TEXT"},
            {"ext_field5", "TEXT"},
            {"ext_field6", "TEXT"},
            {"ext_field7", "TEXT"},
            {"ext_field8", "TEXT"},
            {"ext_field9", "TEXT"},
            {"ext_field10", "TEXT"},
    };

    /**
     * Creates the table when it does not exist yet (upgrade from a database without it).
     */
    public void createTable(final SQLiteDatabase db) throws SQLException {
        // Runs the statement from getCreateTableSql and then onTableCreated; if execSQL throws,
        // the exception leaves before that call runs.
        db.execSQL(getCreateTableSql());
        onTableCreated(db);
    }

    /**
     * Returns the same static array on every call, not a copy.
     */
    @Override
    public String[][] getColumns() {
        return COLUMNS;
    }

    @Override
    public String getPath() {
        return TABLE_NAME;
    }

    @Override
    public String getTableName() {
        return MST_TABLE_NAME;
    }
}
