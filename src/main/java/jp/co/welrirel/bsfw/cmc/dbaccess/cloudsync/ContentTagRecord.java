/*
 * Holds one link between a content and a tag: content ID, tag ID, show number, creation date,
 * update date and delete flag. ContentTagSyncDb fills it from cursors in COLUMNS order and writes
 * it back through toContentValues. Fields are set only in the constructors and read through
 * getters.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

import android.content.ContentValues;

import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;

/**
 * コンテンツと代表タグの紐づけ情報を表す。
 * 
 */
public class ContentTagRecord
{
    private static final String LOG_TAG = "f";
    private String              contentId;
    private String              tagId;
    private String              tagName;
    private String              updateDate;
    private int                 priority;
    /**
     * Carries the delete-flag column value. The five-argument constructor leaves it at 0.
     */
    private int                 flags;

    public ContentTagRecord (String contentId, String tagId, int priority,
            String registDate, String updateDate)
    {
        this.contentId = contentId;
        this.tagId = tagId;
        this.priority = priority;
        // The registDate argument is stored in tagName, so getTagName returns the creation date,
        // and toContentValues writes it to the create-date column.
        this.tagName = registDate;
        this.updateDate = updateDate;
        this.flags = 0;
    }

    /**
     * Position matters: queryTagsByIds reads 0 as the content ID, 1 as the tag ID, 2 as the show
     * number, 3 as the create date, 4 as the update date and 5 as the delete flag.
     */
    static final String[] COLUMNS     =
    {
            "tbl_contents." + ContentsTagTable.COLUMN_CONTENTS_ID,
            "tbl_contents." + ContentsTagTable.COLUMN_TAG_ID,
            "tbl_contents." + ContentsTagTable.COLUMN_SHOW_NUMBER,
            "tbl_contents." + ContentsTagTable.COLUMN_CREATE_DATE,
            "tbl_contents." + ContentsTagTable.COLUMN_UPDATE_DATE,
            "tbl_contents." + ContentsTagTable.COLUMN_DELETE_FLAG
    };

    /**
     * コンテンツ代表のContentValuesへの変換
     * 
     * @param item
     * @return
     */
    static ContentValues toContentValues (ContentTagRecord item)
    {
        // Non-null string fields are wrapped in literal single quotes and priority goes in as an
        // int. flags is never put in, so the delete-flag column is not among these values.
        ContentValues values = new ContentValues ();
        values.put (ContentsTagTable.COLUMN_CONTENTS_ID,
                item.contentId == null ? null : '\'' + item.contentId
                        + '\'');
        values.put (ContentsTagTable.COLUMN_TAG_ID,
                item.tagId == null ? null : '\'' + item.tagId
                        + '\'');
        values.put (ContentsTagTable.COLUMN_SHOW_NUMBER, item.priority);
        values.put (ContentsTagTable.COLUMN_CREATE_DATE,
                item.tagName == null ? null : '\'' + item.tagName
                        + '\'');
        values.put (ContentsTagTable.COLUMN_UPDATE_DATE,
                item.updateDate == null ? null : '\'' + item.updateDate
                        + '\'');

        return values;
    }

    /**
     * 
     * @return contentId
     */
    public String getContentId ()
    {
        return contentId;
    }

    public String getTagName ()
    {
        return tagName;
    }

    public int getFlags ()
    {
        return flags;
    }

    /**
     * 
     * @return 優先順位
     */
    public int getPriority ()
    {
        return priority;
    }

    public String getTagId ()
    {
        return this.tagId;
    }

    public String getUpdateDate ()
    {
        return updateDate;
    }

    public ContentTagRecord (String contentId, String tagId, int priority,
            String registDate, String updateDate, int flags)
    {
        this.contentId = contentId;
        this.tagId = tagId;
        this.priority = priority;
        this.tagName = registDate;
        this.updateDate = updateDate;
        this.flags = flags;
    }
}
