/*
 * Describes the cloud shelf table for the shared DbTable code. The alias constants let callers
 * name columns, COLUMNS gives each column's SQL type, and the overrides hand DbTable the column
 * list, the unique index on contents_id, the URI path and the SQL table name. Many constants point
 * at one column, so renaming a column means changing every alias that holds its old string and its
 * COLUMNS entry together.
 */
package jp.co.welrirel.bsfw.serversync.provider;

/**
 * The cloud shelf table (mst_cloudshelf) of SCProviderImpl: one row per content of the user's
 * cloud shelf, with its download state and files. The sync code names the same column under
 * several constant names; each is listed with the column it stands for.
 */
public class CloudShelfColumns extends DbTable {

    /** Path of the table in the content URI */
    public static final String TABLE_NAME = "cloudShelf";

    /**
     * SQL name of the table, returned by getTableName; it differs from the URI path in TABLE_NAME,
     * which getPath returns.
     */
    public static final String MST_TABLE_NAME = "mst_cloudshelf";

    /**
     * Seven aliases of the autoincrement primary key; a download id or cloud shelf id on this
     * table is this row id.
     */
    public static final String ID_COLUMN = "_id";
    public static final String COLUMN_ID = "_id";
    public static final String ROW_ID_COLUMN = "_id";
    public static final String DOWNLOAD_ID = "_id";
    public static final String COLUMN_DOWNLOAD_ID = "_id";
    public static final String CLOUD_SHELF_ID = "_id";
    public static final String CLOUD_SHELF_ID_COLUMN = "_id";
    public static final String COLUMN_HANDLE_ID = "handle_id";
    /**
     * Four aliases of contents_id, the TEXT key that the unique index allows once per table.
     */
    public static final String CONTENTS_ID = "contents_id";
    public static final String CONTENTS_ID_COLUMN = "contents_id";
    public static final String CONTENT_ID = "contents_id";
    public static final String COLUMN_CONTENT_ID = "contents_id";
    public static final String USER_ID = "user_id";
    public static final String ACTION = "action";
    public static final String CATEGORY = "category";
    public static final String COLUMN_CATEGORY = "category";
    /**
     * kind and type are separate INTEGER columns: CONTENT_KIND and COLUMN_KIND write kind, and
     * TYPE writes type.
     */
    public static final String CONTENT_KIND = "kind";
    public static final String COLUMN_KIND = "kind";
    public static final String TYPE = "type";
    /**
     * status, state and detail are three separate INTEGER columns: the four STATUS-style constants
     * all write status, while STATE and CONTENT_STATE write state.
     */
    public static final String STATUS = "status";
    public static final String STATUS_COLUMN = "status";
    public static final String COLUMN_STATUS = "status";
    public static final String DOWNLOAD_STATUS = "status";
    public static final String STATE = "state";
    public static final String CONTENT_STATE = "state";
    /**
     * ERROR_DETAIL and SUB_STATUS_COLUMN are the same detail column as DETAIL, not error_code,
     * which only ERROR_CODE names.
     */
    public static final String DETAIL = "detail";
    public static final String ERROR_DETAIL = "detail";
    public static final String SUB_STATUS_COLUMN = "detail";
    public static final String ERROR_CODE = "error_code";
    /**
     * product_name, title and name are three separate TEXT columns; TITLE and COLUMN_TITLE name
     * one, NAME and COLUMN_NAME another.
     */
    public static final String PRODUCT_NAME = "product_name";
    public static final String TITLE = "title";
    public static final String COLUMN_TITLE = "title";
    public static final String NAME = "name";
    public static final String COLUMN_NAME = "name";
    public static final String SUBTITLE = "subtitle";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String AUTHOR = "author";
    public static final String COLUMN_AUTHOR = "author";
    public static final String PUBLISHER = "publisher";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";
    /**
     * COLUMN_NOTE writes note, a column of its own, not description.
     */
    public static final String COLUMN_NOTE = "note";
    public static final String COUNT = "count";
    /**
     * COLUMN_HASH reads the same checksum value as CHECKSUM, not a separate hash column.
     */
    public static final String CHECKSUM = "checksum";
    public static final String CHECKSUM_COLUMN = "checksum";
    public static final String COLUMN_HASH = "checksum";
    public static final String FILE_SIZE = "file_size";
    public static final String COLUMN_SIZE = "file_size";
    /**
     * Four aliases of content_url; DOWNLOAD_URL and URL are not separate columns.
     */
    public static final String CONTENT_URL = "content_url";
    public static final String DOWNLOAD_URL = "content_url";
    public static final String URL = "content_url";
    public static final String COLUMN_URL = "content_url";
    /**
     * THUMBNAIL_URL and COVER_URL both name thumb_url; COVER_FILE and its aliases below name
     * thumb_file, a different column.
     */
    public static final String THUMBNAIL_URL = "thumb_url";
    public static final String COVER_URL = "thumb_url";
    public static final String TICKET_URL = "ticket_url";
    public static final String BOOKINFO_URL = "bookinfo_url";
    public static final String ACK_URL = "ack_url";
    /**
     * font_id and linked_font_id are separate TEXT columns, and so are font_url and font_path.
     */
    public static final String FONT_ID = "font_id";
    public static final String LINKED_FONT_ID = "linked_font_id";
    public static final String FONT_URL = "font_url";
    public static final String FONT_PATH = "font_path";
    /**
     * Three aliases of content_file; the five constants after them name a different column,
     * content_path.
     */
    public static final String CONTENT_FILE_NAME = "content_file";
    public static final String FILE_NAME = "content_file";
    public static final String COLUMN_FILE_NAME = "content_file";
    public static final String CONTENT_PATH = "content_path";
    public static final String CONTENT_PATH_COLUMN = "content_path";
    public static final String FILE_PATH = "content_path";
    public static final String COLUMN_PATH = "content_path";
    public static final String DOWNLOAD_PATH_COLUMN = "content_path";
    /**
     * Five aliases of thumb_file; COVER_TMP_FILE names thumb_tmpfile, which is a separate column.
     */
    public static final String COVER_FILE = "thumb_file";
    public static final String COVER_FILE_NAME = "thumb_file";
    public static final String THUMBNAIL_PATH = "thumb_file";
    public static final String THUMBNAIL_PATH_COLUMN = "thumb_file";
    public static final String COLUMN_COVER = "thumb_file";
    public static final String COVER_TMP_FILE = "thumb_tmpfile";
    /**
     * appendix_path and ticket_path have one constant each; ticket_file, bookinfo_file,
     * content_tmpfile and their temp columns are named only in COLUMNS.
     */
    public static final String APPENDIX_PATH = "appendix_path";
    public static final String TICKET_PATH = "ticket_path";
    /**
     * downloadflag and func_flag are separate INTEGER columns; DOWNLOAD_FLAG and COLUMN_FLAG both
     * write downloadflag.
     */
    public static final String DOWNLOAD_FLAG = "downloadflag";
    public static final String COLUMN_FLAG = "downloadflag";
    public static final String FUNC_FLAG = "func_flag";
    public static final String NETWORK = "network";
    public static final String FORMAT = "format";
    public static final String COLUMN_MIME_TYPE = "format";
    public static final String ALT = "alt";
    public static final String EXT_DATA = "ext_data";
    public static final String COLUMN_EXTRA = "ext_data";
    /**
     * All five date columns are TEXT, so SQLite compares and sorts them as strings, not as
     * numbers.
     */
    public static final String EXPIRE_DATE = "expire_date";
    public static final String NOT_AFTER = "not_after";
    public static final String PURCHASE_DATE = "purchase_date";
    public static final String COLUMN_DATE = "purchase_date";
    public static final String RELEASE_DATE = "release_date";
    public static final String LAST_UPDATED = "last_updated";
    public static final String COLUMN_UPDATED = "last_updated";
    public static final String VERSION = "version";
    public static final String COLUMN_VERSION = "version";
    /**
     * COLUMN_GROUP names group_name, a separate column from series_name.
     */
    public static final String SERIES_ID = "series_id";
    public static final String SERIES_NAME = "series_name";
    public static final String COLUMN_GROUP = "group_name";
    /**
     * volume is TEXT, so ordering by it is by string: "10" sorts before "9".
     */
    public static final String VOLUME = "volume";
    public static final String COLUMN_VOLUME = "volume";
    /**
     * Of these columns, pages, score and price are INTEGER, and edition and language are TEXT.
     */
    public static final String COLUMN_EDITION = "edition";
    public static final String COLUMN_PAGES = "pages";
    public static final String COLUMN_SCORE = "score";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_PRICE = "price";

    /** Columns of mst_cloudshelf: name and type */
    public static final String[][] COLUMNS = {
            {"_id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {"handle_id", "INTEGER"},
            {"contents_id", "TEXT"},
            {"user_id", "TEXT"},
            {"action", "INTEGER"},
            {"category", "INTEGER"},
            {"kind", "INTEGER"},
            {"type", "INTEGER"},
            {"download_type", "INTEGER"},
            {"sync_type", "INTEGER"},
            {"rank", "INTEGER"},
            {"status", "INTEGER"},
            {"state", "INTEGER"},
            {"detail", "INTEGER"},
            {"error_code", "INTEGER"},
            {"product_name", "TEXT"},
            {"title", "TEXT"},
            {"name", "TEXT"},
            {"subtitle", "TEXT"},
            {"author", "TEXT"},
            {"publisher", "TEXT"},
            {"label", "TEXT"},
            {"description", "TEXT"},
            {"note", "TEXT"},
            {"count", "INTEGER"},
            {"checksum", "TEXT"},
            {"file_size", "INTEGER"},
            {"content_url", "TEXT"},
            {"thumb_url", "TEXT"},
            {"ticket_url", "TEXT"},
            {"bookinfo_url", "TEXT"},
            {"ack_url", "TEXT"},
            {"font_id", "TEXT"},
            {"linked_font_id", "TEXT"},
            {"font_url", "TEXT"},
            {"font_path", "TEXT"},
            {"content_file", "TEXT"},
            {"content_path", "TEXT"},
            {"thumb_file", "TEXT"},
            {"thumb_tmpfile", "TEXT"},
            {"appendix_path", "TEXT"},
            {"ticket_path", "TEXT"},
            {"downloadflag", "INTEGER"},
            {"func_flag", "INTEGER"},
            {"network", "INTEGER"},
            {"format", "TEXT"},
            {"alt", "TEXT"},
            {"ext_data", "TEXT"},
            {"expire_date", "TEXT"},
            {"not_after", "TEXT"},
            {"purchase_date", "TEXT"},
            {"release_date", "TEXT"},
            {"last_updated", "TEXT"},
            {"version", "INTEGER"},
            {"series_id", "TEXT"},
            {"series_name", "TEXT"},
            {"group_name", "TEXT"},
            {"volume", "TEXT"},
            {"edition", "TEXT"},
            {"pages", "INTEGER"},
            {"score", "INTEGER"},
            {"language", "TEXT"},
            {"price", "INTEGER"},
            // a recommended content's row (RecommendProcessor) holds the downloads row's values
            {"control", "TEXT"},
            {"priority", "INTEGER"},
            {"flags", "INTEGER"},
            // the sync's insert starts from the downloads row's reset columns (createNullContentValues)
            {"subscription_id", "TEXT"},
            {"content_tmpfile", "TEXT"},
            {"ticket_file", "TEXT"},
            {"ticket_tmpfile", "TEXT"},
            {"bookinfo_file", "TEXT"},
            {"bookinfo_tmpfile", "TEXT"},
            {"tmp2_flag", "INTEGER"},
            {"extra_info", "TEXT"},
            {"mode", "INTEGER"},
    };

    /**
     * Returns the same static array on every call, not a copy, in the order COLUMNS lists.
     */
    @Override
    public String[][] getColumns() {
        return COLUMNS;
    }

    /** One row per content: the sync's insert of a content already on the shelf fails and updates it. */
    @Override
    public String[][] getUniqueIndexDefinitions() {
        // Each inner array holds an index name followed by its column, and a new array is built on
        // each call. SQLite unique indexes treat NULLs as distinct, so rows with a null
        // contents_id are not held to one per table.
        return new String[][] {{"mst_cloudshelf_contents_id", "contents_id"}};
    }

    /**
     * The URI path and the SQL table name differ, so each caller must ask for the one it needs.
     */
    @Override
    public String getPath() {
        return TABLE_NAME;
    }

    @Override
    public String getTableName() {
        return MST_TABLE_NAME;
    }
}
