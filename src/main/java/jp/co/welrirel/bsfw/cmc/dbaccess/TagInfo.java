/*
 * Holds one mst_tag row together with two per-tag counts that correlated subqueries compute.
 * getQueryColumns supplies the projection. The query run with it must have mst_tag in its FROM
 * clause, because both subqueries refer to mst_tag columns. Each resulting cursor row goes to the
 * package-private Cursor constructor, which fills the id, name and count and sets matched.
 * TagInfoComparator orders entries by content count, largest first, then by tag id.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;

/**
 * 構造情報情報クラス.
 *
 */
public class TagInfo {

    /*
     * システムで用意する最上位のタグ（＝全てのコンテンツが引っかかってくる）を取得するために必要なクエリ.
     */
    static final String rootCountQuery = "(select count(conb."
        + ContentsTagTable.COLUMN_CONTENTS_ID + ") from tbl_contents as cona" + ", "
        + "tbl_contents as conb " + " where " + " cona."
        + ContentsTagTable.COLUMN_TAG_ID + "=mst_tag." + TagTable.COLUMN_TAG_ID
        + " AND cona." + ContentsTagTable.COLUMN_CONTENTS_ID + "=conb."
        + ContentsTagTable.COLUMN_CONTENTS_ID + " AND" + " conb."
        + ContentsTagTable.COLUMN_TAG_ID + "=-1" + " AND cona."
        + ContentsTagTable.COLUMN_DELETE_FLAG + "=0" + " AND conb."
        + ContentsTagTable.COLUMN_DELETE_FLAG + "=0" + " AND mst_tag."
        + TagTable.COLUMN_DELETE_FLAG + "=0)";

    /*
     * 各タグに含まれるコンテンツ数算出に必要なクエリ.
     */
    static final String contentCountQuery = "(select count(tbl_contents."
        + ContentsTagTable.COLUMN_CONTENTS_ID + ") from tbl_contents where tbl_contents."
        + ContentsTagTable.COLUMN_TAG_ID + "=mst_tag." + TagTable.COLUMN_TAG_ID + " AND tbl_contents."
        + ContentsTagTable.COLUMN_DELETE_FLAG + "=0" + " AND mst_tag." + TagTable.COLUMN_DELETE_FLAG + "=0)";

    /*
     * タグ情報DBから取得する情報.
     */
    private static final String queryColumns[] = { "mst_tag."
        + TagTable.COLUMN_TAG_ID, "mst_tag." + TagTable.COLUMN_TAG_NAME,
        "mst_tag." + TagTable.COLUMN_SHOW_NUMBER, contentCountQuery,
        rootCountQuery };

    /**
     * コンストラクタ.
     */
    protected TagInfo() {
    }

    /**
     * DB検索に用いるカラムの一覧を返す.
     *
     * @return DB検索に用いるカラムの一覧
     */
    static String[] getQueryColumns() {
        // The array holds id, name and show number, then two subqueries. contentCountQuery counts
        // the non-deleted tbl_contents rows carrying this tag, and gives 0 if the tag itself is
        // deleted. rootCountQuery counts those rows whose contents id also has a non-deleted row
        // with tag id -1.
        return queryColumns;
    }

    /** タグID */
    protected String tagId = null;

    /** タグ名 */
    protected String tagName = null;

    /** タグに含まれるコンテンツ数 */
    protected int contentCount = 0;

    /**
     * Set only by the Cursor constructor: 1 when the tag's two counts are equal, 0 otherwise. The
     * protected constructor leaves it at the int default of 0.
     */
    private int matched;

    /** タグ（フォルダ）名 */
    protected String label = null;

    /** タグ（フォルダ）説明 */
    protected String description = null;

    /** 階層レベル */
    protected int level = 0;

    /**
     * タグ（フォルダ）名を取得する.
     *
     * @return  タグ（フォルダ）名
     */
    public String getLabel() {
        return label;
    }

    /**
     * 最上位のタグに一致しているかを返す.
     *
     * @return 最上位のタグに一致している場合は1 、しない場合は0 を返す。
     */
    public int getMatched() {
        return matched;
    }

    /**
     * タグに含まれるコンテンツ数を取得する.
     *
     * @return  タグに含まれるコンテンツ数
     */
    public int getContentCount() {
        return contentCount;
    }

    /**
     * タグIDを取得する.
     *
     * @return  タグID
     */
    public String getTagId() {
        return tagId;
    }

    /**
    * タグ名称を取得する
    * @return タグ名称
    */
    public String getTagName() {
        return tagName;
    }

    /**
     * タグ説明情報を取得する.
     * @return タグ説明情報
     */
    public String getDescription() {
        return description;
    }

    /**
     * コンストラクタ.
     *
     * @param cursor カーソル
     */
    TagInfo(Cursor cursor) {
        // The column indexes follow getQueryColumns(): 0 id, 1 name, 2 the show number,
        // 3 and 4 the two count subqueries.
        tagId = cursor.getString(0);
        tagName = cursor.getString(1);
        // Index 3 is the contentCountQuery result, stored as contentCount.
        contentCount = cursor.getInt(3);

        // Equal counts mean every counted content of this tag also has a tag -1 row. Counts 5 and
        // 5 give 1, and 5 and 3 give 0. A tag with no live contents, or a deleted tag, gives 0 and
        // 0 and so also gives 1.
        if (cursor.getInt(3) == cursor.getInt(4)) {
            matched = 1;
        } else {
            matched = 0;
        }
    }


    /**
     * コンテンツ数に沿ってソートを行う
     */
    static class TagInfoComparator implements Comparator<TagInfo>, Serializable {

        private static final long serialVersionUID = -7909033336176527911L;

        /**
         * コンテンツ数に沿ってソートを行う
         *
         * @param obj0 比較対象1
         * @param obj1 比較対象2
         * @return 比較結果
         */
        public int compare(TagInfo obj0, TagInfo obj1) {

            int c = 0;
            // A null on either side makes the pair compare as equal instead of throwing.
            if (obj0 == null || obj1 == null) {
                return c;
            }
            int count0 = obj0.contentCount;
            int count1 = obj1.contentCount;
            // A count of -1 on either side also returns 0, so such an entry is ordered neither by
            // count nor by id.
            if (count0 == -1 || count1 == -1) {
                return c;
            }
            // Subtracting in this order sorts in descending order: counts 10 and 3 give -7, so
            // obj0 comes first.
            c = count1 - count0;
            // Ties fall back to ascending tag id in String order. A null id on either side leaves
            // the pair equal.
            if (c == 0) {
                String name0 = obj0.tagId;
                String name1 = obj1.tagId;
                if (name0 == null || name1 == null) {
                    return c;
                }
                c = name0.compareTo(name1);
            }
            return c;
        }
    }
}
