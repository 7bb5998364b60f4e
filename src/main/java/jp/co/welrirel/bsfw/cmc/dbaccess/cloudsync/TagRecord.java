/*
 * Holds one tag row for cloud sync and converts it into ContentValues for the tag table.
 * TagStore.loadTags builds records from the columns in PROJECTION, in that order. TagStore.addTags
 * passes each record through toContentValues before writing it.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

import android.content.ContentValues;

import jp.co.welrirel.bsfw.cmc.dbaccess.TagInfo;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;

public class TagRecord extends  TagInfo {
    private static final String TAG = "i";
    /**
     * クエリー時の列名
     */
    static final String[] PROJECTION = {
            "mst_tag." +TagTable.COLUMN_TAG_ID,
            "mst_tag." +TagTable.COLUMN_TAG_NAME,
            "mst_tag." +TagTable.COLUMN_SHOW_NUMBER,
            "mst_tag." +TagTable.COLUMN_CREATE_DATE,
            "mst_tag." +TagTable.COLUMN_UPDATE_DATE
    };

    /**
     * コンストラクタ(TagRecord)
     *
     * @param tagId タグID
     * @param tagName タグ名称
     * @param showNumber コンテンツ件数
     * @param createDate 作成日付
     * @param updateDate 更新日付
     */
    public TagRecord(String tagId, String tagName, int showNumber, String createDate,
                     String updateDate) {
        super();
        this.tagId = tagId;
        this.tagName = tagName;
        this.contentCount = showNumber;
        this.label = createDate;
        // The creation date is kept in label and the update date in description, and
        // toContentValues reads them back from those same fields, so both sides must change
        // together.
        this.description = updateDate;
        this.level = 0;
    }

    /**
     * ContentValues変換
     *
     * @param info タグ情報
     * @return ContentValues変換結果
     */
    static ContentValues toContentValues(TagRecord info) {
        // Text values are stored with single quote characters around them, so a tag ID of abc is
        // written as 'abc'. Null dates become SQL NULL without quotes, while a null ID or name
        // becomes the quoted text 'null'.
        ContentValues values = new ContentValues();
        // idをセット
        values.put(TagTable.COLUMN_TAG_ID, "'"+ info.tagId +"'");
        // タグ名称をセット
        values.put(TagTable.COLUMN_TAG_NAME, "'"+ info.tagName +"'");
        // コンテンツ件数をセット
        values.put(TagTable.COLUMN_SHOW_NUMBER, info.contentCount);
        // 作成日付をセット
        values.put(TagTable.COLUMN_CREATE_DATE, (info.label == null)?null:("'"+ info.label +"'"));
        // 更新日付をセット
        values.put(TagTable.COLUMN_UPDATE_DATE, (info.description == null)?null:("'"+ info.description +"'"));

        return values;
    }


}
