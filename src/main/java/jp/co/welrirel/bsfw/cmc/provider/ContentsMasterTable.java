package jp.co.welrirel.bsfw.cmc.provider;

/**
 * コンテンツマスターテーブル (mst_contents)
 *
 * The same table as ContentsColumns, under the COLUMN_* names that ContentItem reads; the names
 * COLUMN_CONTENTS_ID, COLUMN_DELETE_FLAG, COLUMN_FILE_PATH, COLUMN_GROUP_KEY, COLUMN_PATH and
 * COLUMN_SORT_ORDER come from ContentsColumns.
 */
public class ContentsMasterTable extends ContentsColumns {

    /** カラムタイトル */
    public static final String COLUMN_TITLE = COLUMNS[1][0];

    /** カラムタイトル読み仮名 */
    public static final String COLUMN_TITLE_KANA = COLUMNS[2][0];

    /** カラムサブタイトル */
    public static final String COLUMN_SUB_TITLE = COLUMNS[4][0];

    /** カラムシリーズID (mst_series.series_id) */
    public static final String COLUMN_SERIES_ID = COLUMNS[13][0];

    /** カラムファイルサイズ */
    public static final String COLUMN_FILE_SIZE = COLUMNS[26][0];

    /** カラムファイルハッシュ値 */
    public static final String COLUMN_HASH = COLUMNS[28][0];

    /** カラムページ数 */
    public static final String COLUMN_PAGE_COUNT = COLUMNS[105][0];

    /** カラムカバーパス */
    public static final String COLUMN_THUMB_PATH = COLUMNS[50][0];

    /** カラムフォルダフラグ */
    public static final String COLUMN_FOLDER_FLAG = COLUMNS[108][0];

    /** カラム既読位置 */
    public static final String COLUMN_READ_POSITION = COLUMNS[109][0];

    /** カラムファイルインデックス */
    public static final String COLUMN_FILE_INDEX = COLUMNS[110][0];

    /** カラムサーバ上のファイルパス */
    public static final String COLUMN_SERVER_PATH = COLUMNS[111][0];

    /** カラム格納先パス */
    public static final String COLUMN_STORAGE_PATH = COLUMNS[112][0];

    /** カラムソート用パス */
    public static final String COLUMN_SORT_PATH = COLUMNS[113][0];

    /** カラムソートキーB */
    public static final String COLUMN_SORT_KEY_B = COLUMNS[114][0];

    /** カラムソートキーC */
    public static final String COLUMN_SORT_KEY_C = COLUMNS[115][0];

    /** カラムソート用種別 */
    public static final String COLUMN_SORT_TYPE = COLUMNS[116][0];

    /** カラムソート用種別(別) */
    public static final String COLUMN_SORT_TYPE_ALT = COLUMNS[117][0];

    /** カラムソート用種別(副) */
    public static final String COLUMN_SORT_TYPE_SUB = COLUMNS[118][0];

    /** カラムサムネイル */
    public static final String COLUMN_THUMBNAIL = COLUMNS[119][0];

    /** カラム付加情報 */
    public static final String COLUMN_EXTRA = COLUMNS[120][0];
}
