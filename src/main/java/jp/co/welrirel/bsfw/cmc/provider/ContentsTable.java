package jp.co.welrirel.bsfw.cmc.provider;

/**
 * コンテンツ付加情報テーブル (tbl_contents)
 *
 * The same table as ContentsTagTable, under the names that ContentItem reads: a row's status is
 * its tag id (0 favourite, -1 secret, -2 hidden) and its date is its update date.
 */
public class ContentsTable extends ContentsTagTable {

    /**
     * カラム状態 (タグID)
     */
    public static final String COLUMN_STATUS = COLUMN_TAG_ID;

    /**
     * カラム日付 (更新日)
     */
    public static final String COLUMN_DATE = COLUMN_UPDATE_DATE;
}
