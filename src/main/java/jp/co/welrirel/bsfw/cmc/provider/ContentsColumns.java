/*
 * Describes the mst_contents table to TableSchema and gives callers the column names for queries
 * and ContentValues. COLUMNS lists one {name, SQL type} pair per column in table order, and
 * getColumns hands over that array as the schema. Each named constant reads its column by a fixed
 * row index into COLUMNS, so the index, not the field name, decides which column a constant means.
 * Inserting or removing a row therefore moves every later constant onto a different column. Alias
 * constants copy an earlier constant, which must be declared above them, because Java rejects a
 * static initializer that reads a later static field by simple name.
 */
package jp.co.welrirel.bsfw.cmc.provider;

/**
 * コンテンツマスターインターフェース (mst_contents)
 *
 * The callers name the columns of mst_contents under several names each; every name below maps
 * to one column of COLUMNS, so a value written under one name is read back under the others.
 */
public class ContentsColumns extends TableSchema {

    /**
     * ALIAS名
     */
    public final static String ALIAS = "contents";

    /**
     * テーブル名
     */
    public final static String CONTENTS_TABLE_NAME = "mst_contents";

    /**
     * テーブル名
     */
    public final static String TABLE_PREFIX = CONTENTS_TABLE_NAME + ".";

    /**
     * カラム情報
     */
    public final static String[][] COLUMNS = {
            /* 0:コンテンツID */ {"contents_id", "TEXT PRIMARY KEY"},
            /* 1:タイトル */ {"title", "TEXT"},
            /* 2:タイトル読み仮名 */ {"title_kana", "TEXT"},
            /* 3:ソート用タイトル */ {"sort_title", "TEXT"},
            /* 4:サブタイトル */ {"sub_title", "TEXT"},
            /* 5:タイトル(基本) */ {"title_base", "TEXT"},
            /* 6:著者名 */ {"author", "TEXT"},
            /* 7:著者名読み仮名 */ {"author_kana", "TEXT"},
            /* 8:著者名読み仮名2 */ {"author_kana2", "TEXT"},
            /* 9:著者ID */ {"author_id", "TEXT"},
            /* 10:著者の役割 */ {"author_role", "TEXT"},
            /* 11:作者 */ {"writer", "TEXT"},
            /* 12:コンテンツ種別 */ {"contents_type", "INTEGER"},
            /* 13:シリーズID (mst_series.series_id) */ {"series_id", "TEXT"},
            /* 14:シリーズ名 */ {"series_name", "TEXT"},
            /* 15:シリーズ名読み仮名 */ {"series_kana", "TEXT"},
            /* 16:シリーズ内の順序 */ {"series_order", "INTEGER"},
            /* 17:巻番号 */ {"volume_no", "INTEGER"},
            /* 18:親ID (mst_subscript.parent_id) */ {"parent_id", "TEXT"},
            /* 19:サブスクリプトID */ {"subscript_id", "TEXT"},
            /* 20:購読 */ {"subscription", "TEXT"},
            /* 21:ファイルパス */ {"file_path", "TEXT"},
            /* 22:ファイルリストのパス */ {"extra_file_path", "TEXT"},
            /* 23:ファイル名 */ {"file_name", "TEXT"},
            /* 24:ファイル名2 */ {"file_name2", "TEXT"},
            /* 25:ファイルデータ */ {"file_data", "TEXT"},
            /* 26:ファイルサイズ */ {"file_size", "INTEGER"},
            /* 27:ファイルサイズ2 */ {"file_size2", "TEXT"},
            /* 28:ファイルハッシュ値 */ {"file_hash", "TEXT"},
            /* 29:ダウンロード日 */ {"download_date", "TEXT"},
            /* 30:ダウンロード不可フラグ */ {"dl_impossibility_flg", "INTEGER"},
            /* 31:SDカード上のパス */ {"sd_path", "TEXT"},
            /* 32:ファイル欠落フラグ */ {"missing_flag", "INTEGER DEFAULT 0"},
            /* 33:フォーマット種別 */ {"format_type", "TEXT"},
            /* 34:フォーマット */ {"format", "TEXT"},
            /* 35:フォーマット名 */ {"format_name", "TEXT"},
            /* 36:MIMEタイプ */ {"mime_type", "TEXT"},
            /* 37:メディア種別 */ {"media_type", "TEXT"},
            /* 38:状態 */ {"status", "INTEGER"},
            /* 39:削除フラグ 0:未削除 1:削除 */ {"delete_flag", "INTEGER DEFAULT 0"},
            /* 40:削除日 */ {"delete_date", "TEXT"},
            /* 41:有効期限 */ {"expire_date", "TEXT"},
            /* 42:利用期限 */ {"not_after", "TEXT"},
            /* 43:配信開始日 */ {"start_date", "TEXT"},
            /* 44:更新日 */ {"update_date", "TEXT"},
            /* 45:登録日 */ {"regist_date", "TEXT"},
            /* 46:最終閲覧日 */ {"read_date", "TEXT"},
            /* 47:表示順 */ {"sort_order", "INTEGER"},
            /* 48:ソートキー */ {"sort_key", "TEXT"},
            /* 49:ソートインデックス */ {"sort_index", "INTEGER"},
            /* 50:カバーパス */ {"cover_path", "TEXT"},
            /* 51:カバーディレクトリ */ {"cover_dir", "TEXT"},
            /* 52:カバーファイル */ {"cover_file", "TEXT"},
            /* 53:カバー有無フラグ */ {"cover_flg", "INTEGER"},
            /* 54:カバーURL */ {"cover_url", "TEXT"},
            /* 55:コンテンツURL */ {"content_url", "TEXT"},
            /* 56:ダウンロード先パス */ {"download_path", "TEXT"},
            /* 57:取得元パス */ {"source_path", "TEXT"},
            /* 58:取得元URL */ {"source_url", "TEXT"},
            /* 59:詳細URL */ {"detail_url", "TEXT"},
            /* 60:リンクURL */ {"link_url", "TEXT"},
            /* 61:データ格納場所 */ {"data_location", "TEXT"},
            /* 62:保護フラグ */ {"protect_flag", "INTEGER DEFAULT 0"},
            /* 63:表示フラグ */ {"visible_flag", "INTEGER DEFAULT 0"},
            /* 64:表示済みフラグ */ {"display_flag", "INTEGER DEFAULT 0"},
            /* 65:状態フラグ */ {"state_flag", "INTEGER DEFAULT 0"},
            /* 66:更新フラグ */ {"update_flag", "INTEGER DEFAULT 0"},
            /* 67:並び順フラグ */ {"order_flag", "INTEGER"},
            /* 68:クラウド本棚フラグ */ {"cloud_shelf_flag", "INTEGER DEFAULT 0"},
            /* 69:商品なしフラグ */ {"no_product_flag", "INTEGER DEFAULT 0"},
            /* 70:クラウド本棚ID */ {"cloud_shelf_id", "TEXT"},
            /* 71:クラウド本棚名 */ {"cloud_shelf_name", "TEXT"},
            /* 72:表示名 */ {"display_name", "TEXT"},
            /* 73:ダウンロード状態 */ {"download_state", "INTEGER DEFAULT 0"},
            /* 74:ダウンロード回数 */ {"download_count", "INTEGER DEFAULT 0"},
            /* 75:アイテム数 */ {"item_count", "INTEGER"},
            /* 76:キーID */ {"key_id", "TEXT"},
            /* 77:発行種別 */ {"issue_type", "TEXT"},
            /* 78:カテゴリ */ {"category", "TEXT"},
            /* 79:カテゴリID */ {"category_id", "TEXT"},
            /* 80:ジャンル */ {"genre", "TEXT"},
            /* 81:ジャンル名 */ {"genre_name", "TEXT"},
            /* 82:優先度 */ {"priority", "INTEGER"},
            /* 83:説明 */ {"description", "TEXT"},
            /* 84:見出し */ {"headline", "TEXT"},
            /* 85:キーワード */ {"keyword", "TEXT"},
            /* 86:キーワード一覧 */ {"keyword_list", "TEXT"},
            /* 87:言語 */ {"language", "TEXT"},
            /* 88:価格 */ {"price", "TEXT"},
            /* 89:商品 */ {"product", "TEXT"},
            /* 90:バージョン */ {"version", "TEXT"},
            /* 91:割当 */ {"quota", "TEXT"},
            /* 92:ノード名 */ {"node_name", "TEXT"},
            /* 93:オーダーキー */ {"order_key", "TEXT"},
            /* 94:オーダー番号 */ {"order_no", "TEXT"},
            /* 95:地域 */ {"region", "TEXT"},
            /* 96:年 */ {"year", "TEXT"},
            /* 97:ランク */ {"rank", "TEXT"},
            /* 98:シリアル */ {"serial", "TEXT"},
            /* 99:備考 */ {"note", "TEXT"},
            /* 100:参照 */ {"reference", "TEXT"},
            /* 101:書籍ID */ {"book_id", "TEXT"},
            /* 102:書籍名 */ {"book_name", "TEXT"},
            /* 103:書籍種別 */ {"book_type", "TEXT"},
            /* 104:ウイルスチェック */ {"virus_check", "TEXT"},
            /* 105:ページ数 */ {"page_count", "INTEGER"},
            /* 106:パス */ {"path", "TEXT"},
            /* 107:フォルダ名 */ {"folder_name", "TEXT"},
            /* 108:フォルダフラグ */ {"folder_flag", "INTEGER"},
            /* 109:既読位置 */ {"read_position", "INTEGER"},
            /* 110:ファイルインデックス */ {"file_index", "INTEGER"},
            /* 111:サーバ上のファイルパス */ {"server_path", "TEXT"},
            /* 112:格納先パス */ {"storage_path", "TEXT"},
            /* 113:ソート用パス */ {"sort_path", "TEXT"},
            /* 114:ソートキーB */ {"sort_key_b", "TEXT"},
            /* 115:ソートキーC */ {"sort_key_c", "TEXT"},
            /* 116:ソート用種別 */ {"sort_type", "TEXT"},
            /* 117:ソート用種別(別) */ {"sort_type_alt", "TEXT"},
            /* 118:ソート用種別(副) */ {"sort_type_sub", "TEXT"},
            /* 119:サムネイル */ {"thumbnail", "TEXT"},
            /* 120:付加情報 */ {"extra", "TEXT"}};

    /** カラムコンテンツID */
    public static final String COLUMN_CONTENTS_ID = COLUMNS[0][0];
    /**
     * COLUMN_CONTENTS_ID comes from an array element, so it is not a compile-time constant. It and
     * every alias here are set when the class initializes and cannot serve as switch case labels
     * or annotation values.
     */
    public static final String COLUMN_ID = COLUMN_CONTENTS_ID;
    public static final String CONTENTS_ID = COLUMN_CONTENTS_ID;
    public static final String CONTENT_ID = COLUMN_CONTENTS_ID;
    /**
     * CONTENT_ID_COLUMN and CONTENTS_ID_COLUMN differ by one letter but hold the same
     * "contents_id".
     */
    public static final String CONTENT_ID_COLUMN = COLUMN_CONTENTS_ID;
    public static final String CONTENTS_ID_COLUMN = COLUMN_CONTENTS_ID;
    /**
     * ID is "contents_id", not "_id"; COLUMNS defines no _id column.
     */
    public static final String ID = COLUMN_CONTENTS_ID;

    /** カラムタイトル */
    public static final String TITLE = COLUMNS[1][0];
    /**
     * Row 1 is the plain TEXT title, and the kana reading and the sort title are separate rows 2
     * and 3, so ordering by these names sorts by the displayed title.
     */
    public static final String CONTENT_NAME = TITLE;
    public static final String COLUMN_CONTENT_NAME = TITLE;

    /** カラムタイトル読み仮名 */
    public static final String TITLE_READING = COLUMNS[2][0];
    /**
     * TITLE_KEY is the kana reading column (row 2), not the title; TITLE_READING_DESC further down
     * builds its descending sort on this same column.
     */
    public static final String TITLE_KEY = TITLE_READING;

    /** カラムタイトル(基本) */
    public static final String TITLE_BASE = COLUMNS[5][0];

    /** カラム著者名 */
    public static final String AUTHOR = COLUMNS[6][0];
    /**
     * AUTHOR_NAME is the single author column of row 6; the author list keys at the end of the
     * class are separate names.
     */
    public static final String AUTHOR_NAME = AUTHOR;

    /** カラム著者名読み仮名 */
    public static final String AUTHOR_READING = COLUMNS[7][0];
    /**
     * Both aliases point at row 7; the second kana reading in row 8 has only the AUTHOR_KANA2
     * name.
     */
    public static final String AUTHOR_KANA = AUTHOR_READING;
    public static final String AUTHOR_NAME_KANA = AUTHOR_READING;

    /** カラム著者名読み仮名2 */
    public static final String AUTHOR_KANA2 = COLUMNS[8][0];

    /** カラム著者ID */
    public static final String AUTHOR_ID = COLUMNS[9][0];

    /** カラム著者の役割 */
    public static final String AUTHOR_ROLE = COLUMNS[10][0];

    /** カラム作者 */
    public static final String WRITER = COLUMNS[11][0];

    /** カラムコンテンツ種別 */
    public static final String TYPE = COLUMNS[12][0];
    /**
     * Row 12 is INTEGER, so values under any of these names compare numerically.
     */
    public static final String TYPE_COLUMN = TYPE;
    /**
     * CONTENT_TYPE, CONTENTS_TYPE and CONTENT_KIND read contents_type too; the format_type,
     * media_type, mime_type and book_type rows are separate columns.
     */
    public static final String CONTENT_TYPE = TYPE;
    public static final String CONTENTS_TYPE = TYPE;
    /**
     * CATEGORY_TYPE names contents_type (row 12), not the category column (row 78) that CATEGORY
     * names.
     */
    public static final String CATEGORY_TYPE = TYPE;
    public static final String CONTENT_KIND = TYPE;

    /** カラムシリーズID (mst_series.series_id) */
    public static final String SERIES_ID = COLUMNS[13][0];
    /**
     * SERIES_KEY and SERIES_KEY_COLUMN hold series_id, the TEXT value matching
     * mst_series.series_id.
     */
    public static final String SERIES_KEY = SERIES_ID;
    public static final String SERIES_KEY_COLUMN = SERIES_ID;

    /** カラムシリーズ名 */
    public static final String SERIES_NAME = COLUMNS[14][0];

    /** カラムシリーズ名読み仮名 */
    public static final String SERIES_KANA = COLUMNS[15][0];

    /** カラムシリーズ内の順序 */
    public static final String SERIES_ORDER = COLUMNS[16][0];

    /** カラム巻番号 */
    public static final String VOLUME_NO = COLUMNS[17][0];

    /** カラム親ID (mst_subscript.parent_id) */
    public static final String COLUMN_GROUP_KEY = COLUMNS[18][0];
    /**
     * GROUP_KEY, GROUP_ID, PARENT_ID and PARENT_ID_COLUMN all name parent_id, row 18; the
     * subscript key in row 19 is a separate column.
     */
    public static final String GROUP_KEY = COLUMN_GROUP_KEY;
    public static final String GROUP_ID = COLUMN_GROUP_KEY;
    public static final String PARENT_ID = COLUMN_GROUP_KEY;
    public static final String PARENT_ID_COLUMN = COLUMN_GROUP_KEY;
    /**
     * CONTENT_KEY is parent_id, not contents_id, so a selection on CONTENT_KEY matches a row's
     * parent and not the row itself.
     */
    public static final String CONTENT_KEY = COLUMN_GROUP_KEY;

    /** カラムサブスクリプトキー */
    public static final String SUBSCRIPT_KEY = COLUMNS[19][0];

    /** カラム購読 */
    public static final String SUBSCRIPTION = COLUMNS[20][0];

    /** カラムファイルパス */
    public static final String COLUMN_FILE_PATH = COLUMNS[21][0];
    /**
     * Row 21; the other path columns (extra_file_path, sd_path, download_path, path, server_path,
     * storage_path) are distinct rows with their own names.
     */
    public static final String FILE_PATH = COLUMN_FILE_PATH;
    public static final String PATH_COLUMN = COLUMN_FILE_PATH;
    /**
     * CONTENT_PATH is file_path; the column literally named "path" (row 106) is reached only
     * through COLUMN_PATH.
     */
    public static final String CONTENT_PATH = COLUMN_FILE_PATH;

    /** カラムファイルリストのパス */
    public static final String EXTRA_FILE_PATH = COLUMNS[22][0];
    /**
     * EXTRA_PATH is extra_file_path, row 22, not the extra column of row 120.
     */
    public static final String EXTRA_PATH = EXTRA_FILE_PATH;

    /** カラムファイル名 */
    public static final String FILE_NAME = COLUMNS[23][0];
    /**
     * CONTENT_FILE_NAME names row 23; file_name2 in row 24 has no alias.
     */
    public static final String CONTENT_FILE_NAME = FILE_NAME;

    /** カラムファイル名2 */
    public static final String FILE_NAME2 = COLUMNS[24][0];

    /** カラムファイルデータ */
    public static final String FILE_DATA = COLUMNS[25][0];

    /** カラムファイルサイズ */
    public static final String FILE_SIZE = COLUMNS[26][0];

    /** カラムファイルサイズ2 */
    public static final String FILE_SIZE2 = COLUMNS[27][0];

    /** カラムファイルハッシュ値 */
    public static final String FILE_HASH = COLUMNS[28][0];

    /** カラムダウンロード日 */
    public static final String FILE_DATE = COLUMNS[29][0];

    /** カラムSDカード上のパス */
    public static final String SD_PATH = COLUMNS[31][0];

    /** カラムファイル欠落フラグ */
    public static final String MISSING_FLAG = COLUMNS[32][0];

    /** カラムフォーマット種別 */
    public static final String FORMAT_TYPE = COLUMNS[33][0];

    /** カラムフォーマット */
    public static final String FORMAT = COLUMNS[34][0];

    /** カラムフォーマット名 */
    public static final String FORMAT_NAME = COLUMNS[35][0];

    /** カラムMIMEタイプ */
    public static final String MIME_TYPE = COLUMNS[36][0];

    /** カラムメディア種別 */
    public static final String MEDIA_TYPE = COLUMNS[37][0];

    /** カラム状態 */
    public static final String STATUS = COLUMNS[38][0];
    /**
     * Row 38 is INTEGER with no default, so a row inserted without a value under one of these
     * names holds NULL here, unlike the flag columns that default to 0.
     */
    public static final String CONTENTS_STATUS = STATUS;
    public static final String CONTENTS_STATUS_COLUMN = STATUS;
    public static final String COLUMN_CONTENTS_STATUS = STATUS;

    /** カラム削除フラグ 0:未削除 1:削除 */
    public static final String COLUMN_DELETE_FLAG = COLUMNS[39][0];

    /** カラム削除日 */
    public static final String COLUMN_DELETE_DATE = COLUMNS[40][0];

    /** カラム有効期限 */
    public static final String COLUMN_EXPIRE_DATE = COLUMNS[41][0];
    /**
     * EXPIRE_DATE and END_DATE_COLUMN name expire_date (row 41); the usage limit not_after (row
     * 42) is separate and has only the NOT_AFTER name.
     */
    public static final String EXPIRE_DATE = COLUMN_EXPIRE_DATE;
    public static final String END_DATE_COLUMN = COLUMN_EXPIRE_DATE;

    /** カラム利用期限 */
    public static final String NOT_AFTER = COLUMNS[42][0];

    /** カラム配信開始日 */
    public static final String START_DATE = COLUMNS[43][0];
    /**
     * Four aliases of start_date, row 43: a query sorting by SORT_DATE or COLUMN_SORT_DATE sorts
     * by delivery start, and PUBLISH_DATE reads the same value.
     */
    public static final String START_DATE_COLUMN = START_DATE;
    public static final String COLUMN_SORT_DATE = START_DATE;
    public static final String SORT_DATE = START_DATE;
    public static final String PUBLISH_DATE = START_DATE;

    /** カラム更新日 */
    public static final String COLUMN_UPDATE_DATE = COLUMNS[44][0];
    /**
     * The date columns are TEXT, so ORDER BY on them compares strings; that matches time order
     * only when every value uses the same fixed-width format.
     */
    public static final String UPDATE_DATE = COLUMN_UPDATE_DATE;
    public static final String UPDATED_DATE = COLUMN_UPDATE_DATE;
    /**
     * UPDATED_AT and COLUMN_CONTENTS_UPDATED are update_date too; update_flag (row 66) is a
     * separate INTEGER column defaulting to 0.
     */
    public static final String UPDATED_AT = COLUMN_UPDATE_DATE;
    public static final String COLUMN_CONTENTS_UPDATED = COLUMN_UPDATE_DATE;

    /** カラム登録日 */
    public static final String REGIST_DATE = COLUMNS[45][0];
    /**
     * REGISTER_DATE, ADDED_DATE and CREATED_DATE all read regist_date, row 45.
     */
    public static final String REGISTER_DATE = REGIST_DATE;
    public static final String ADDED_DATE = REGIST_DATE;
    public static final String CREATED_DATE = REGIST_DATE;

    /** カラム最終閲覧日 */
    public static final String LAST_READ = COLUMNS[46][0];
    /**
     * LAST_READ_DATE, READ_DATE and ACCESS_DATE name read_date, row 46; read_position in row 109
     * is a different column.
     */
    public static final String LAST_READ_DATE = LAST_READ;
    public static final String READ_DATE = LAST_READ;
    public static final String ACCESS_DATE = LAST_READ;

    /** カラム表示順 */
    public static final String COLUMN_SORT_ORDER = COLUMNS[47][0];
    /**
     * Five aliases of sort_order, row 47, an INTEGER; SORT_ID is this column too, while sort_key
     * (row 48) and sort_index (row 49) are separate.
     */
    public static final String SORT_ORDER = COLUMN_SORT_ORDER;
    public static final String SORT_ORDER_COLUMN = COLUMN_SORT_ORDER;
    public static final String SORT_ID = COLUMN_SORT_ORDER;
    public static final String SORT_COLUMN = COLUMN_SORT_ORDER;
    /**
     * DISPLAY_ORDER is sort_order as well, not display_flag or display_name.
     */
    public static final String DISPLAY_ORDER = COLUMN_SORT_ORDER;

    /** カラムソートインデックス */
    public static final String SORT_INDEX = COLUMNS[49][0];

    /** カラムカバーパス */
    public static final String COVER_PATH = COLUMNS[50][0];
    /**
     * COVER_PATH_COLUMN is row 50; cover_dir, cover_file and cover_url are separate rows with one
     * name each.
     */
    public static final String COVER_PATH_COLUMN = COVER_PATH;

    /** カラムカバーディレクトリ */
    public static final String COVER_DIR = COLUMNS[51][0];

    /** カラムカバーファイル */
    public static final String COVER_FILE = COLUMNS[52][0];

    /** カラムカバー有無フラグ */
    public static final String COVER_FLG = COLUMNS[53][0];

    /** カラムカバーURL */
    public static final String COVER_URL = COLUMNS[54][0];

    /** カラムコンテンツURL */
    public static final String CONTENT_URL = COLUMNS[55][0];

    /** カラムダウンロード先パス */
    public static final String DOWNLOAD_PATH = COLUMNS[56][0];

    /** カラム取得元URL */
    public static final String SOURCE_URL = COLUMNS[58][0];

    /** カラム詳細URL */
    public static final String DETAIL_URL = COLUMNS[59][0];

    /** カラムデータ格納場所 */
    public static final String DATA_LOCATION = COLUMNS[61][0];

    /** カラム保護フラグ */
    public static final String PROTECT_FLAG = COLUMNS[62][0];

    /** カラム表示フラグ */
    public static final String VISIBLE_FLAG = COLUMNS[63][0];

    /** カラム表示済みフラグ */
    public static final String DISPLAY_FLAG = COLUMNS[64][0];

    /** カラム状態フラグ */
    public static final String STATE_FLAG = COLUMNS[65][0];

    /** カラム更新フラグ */
    public static final String UPDATE_FLAG = COLUMNS[66][0];

    /** カラム並び順フラグ */
    public static final String ORDER_FLAG = COLUMNS[67][0];

    /** カラムクラウド本棚フラグ */
    public static final String CLOUD_SHELF_FLAG = COLUMNS[68][0];

    /** カラム商品なしフラグ */
    public static final String NO_PRODUCT_FLAG = COLUMNS[69][0];

    /** カラム表示名 */
    public static final String DISPLAY_NAME = COLUMNS[72][0];

    /** カラムダウンロード状態 */
    public static final String DOWNLOAD_STATE = COLUMNS[73][0];

    /** カラムダウンロード回数 */
    public static final String DOWNLOAD_COUNT = COLUMNS[74][0];

    /** カラムキーID */
    public static final String KEY_ID = COLUMNS[76][0];

    /** カラム発行種別 */
    public static final String ISSUE_TYPE = COLUMNS[77][0];

    /** カラムカテゴリ */
    public static final String CATEGORY = COLUMNS[78][0];

    /** カラムカテゴリID */
    public static final String CATEGORY_ID = COLUMNS[79][0];

    /** カラムジャンル */
    public static final String GENRE = COLUMNS[80][0];

    /** カラムジャンル名 */
    public static final String GENRE_NAME = COLUMNS[81][0];

    /** カラム見出し */
    public static final String HEADLINE = COLUMNS[84][0];

    /** カラムキーワード */
    public static final String KEYWORD = COLUMNS[85][0];

    /** カラムキーワード一覧 */
    public static final String KEYWORD_LIST = COLUMNS[86][0];

    /** カラム言語 */
    public static final String LANGUAGE = COLUMNS[87][0];

    /** カラム価格 */
    public static final String PRICE = COLUMNS[88][0];

    /** カラム商品 */
    public static final String PRODUCT = COLUMNS[89][0];

    /** カラムバージョン */
    public static final String VERSION = COLUMNS[90][0];

    /** カラム割当 */
    public static final String QUOTA = COLUMNS[91][0];

    /** カラムノード名 */
    public static final String NODE_NAME = COLUMNS[92][0];

    /** カラムオーダーキー */
    public static final String ORDER_KEY = COLUMNS[93][0];

    /** カラム地域 */
    public static final String REGION = COLUMNS[95][0];

    /** カラム年 */
    public static final String YEAR = COLUMNS[96][0];

    /** カラムランク */
    public static final String RANK = COLUMNS[97][0];

    /** カラムシリアル */
    public static final String SERIAL = COLUMNS[98][0];

    /** カラム備考 */
    public static final String NOTE = COLUMNS[99][0];

    /** カラム参照 */
    public static final String REFERENCE = COLUMNS[100][0];

    /** カラム書籍ID */
    public static final String BOOK_ID = COLUMNS[101][0];

    /** カラム書籍名 */
    public static final String BOOK_NAME = COLUMNS[102][0];

    /** カラム書籍種別 */
    public static final String BOOK_TYPE = COLUMNS[103][0];

    /** カラムウイルスチェック */
    public static final String VIRUS_CHECK = COLUMNS[104][0];

    /** カラムページ数 */
    public static final String PAGE_COUNT = COLUMNS[105][0];

    /** カラムパス */
    public static final String COLUMN_PATH = COLUMNS[106][0];

    /** Author list keys of the download data; they are not columns of mst_contents. */
    public static final String AUTHOR_ID_LIST = "author_id_list";
    /**
     * These are string literals, not rows of COLUMNS, so they are compile-time constants, stay
     * fixed when COLUMNS is reordered and never appear in getColumns.
     */
    public static final String AUTHOR_NAME_LIST = "author_name_list";
    public static final String AUTHOR_KANA_LIST = "author_kana_list";
    public static final String AUTHOR_ROLE_LIST = "author_role_list";
    public static final String AUTHOR_ORDER_LIST = "author_order_list";

    /** Descending order term of TITLE_READING. */
    public static final String TITLE_READING_DESC = TITLE_READING + " DESC";

    /**
     * Returns the shared static array; the key column is contents_id.
     */
    @Override
    public String[][] getColumns() {
        // Each pair is {column name, SQL type and constraints}; only row 0 carries PRIMARY KEY,
        // and eleven flag, state and count rows carry DEFAULT 0.
        return COLUMNS;
    }

    /**
     * Returns the alias "contents".
     */
    @Override
    public String getKeyName() {
        // ALIAS is "contents" while the table is "mst_contents", so a caller wanting the real
        // table name must use getTableName.
        return ALIAS;
    }

    /**
     * Returns "mst_contents".
     */
    @Override
    public String getTableName() {
        // Returns the same constant that TABLE_PREFIX is built from, so the prefix and this name
        // never disagree.
        return CONTENTS_TABLE_NAME;
    }
}
