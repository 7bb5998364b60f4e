/*
 * Holds one content row (ID, file path, update date) for cloud sync and turns it into
 * ContentValues for an update. ContentSyncDb reads query results in CONTENT_COLUMNS order and
 * writes rows through toContentValues.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

import android.content.ContentValues;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;

/**
 * クラウド同期で使用するコンテンツ情報
 * 
 */
public class ContentRecord extends ContentItem
{
    private static final String LOG_TAG = "d";
    /**
     * Order matters: readers take index 0 as the ID, 1 as the file path and 2 as the update date.
     */
    static String[] CONTENT_COLUMNS     =
    {
            "mst_contents." + ContentsColumns.COLUMN_CONTENTS_ID,
            "mst_contents." + ContentsColumns.COLUMN_FILE_PATH,
            "mst_contents." + ContentsColumns.COLUMN_UPDATE_DATE
    };

    public ContentRecord (String contentId, String filePath, String updateDate)
    {
        this.contentId = contentId;
        this.key = filePath;
        this.updateDate = updateDate;
    }

    /**
     * A non-null date or path is wrapped in literal single quotes, so x is stored as 'x', and null
     * stays null. The ID is not put in, because the caller matches on it in the WHERE clause.
     */
    static ContentValues toContentValues (ContentRecord item)
    {
        final ContentValues values = new ContentValues ();
        values.put (ContentsColumns.COLUMN_UPDATE_DATE,
                item.getUpdateDate () == null ? null : '\'' + item.getUpdateDate ()
                        + '\'');
        values.put (ContentsColumns.COLUMN_FILE_PATH,
                item.getFilePath () == null ? null : '\'' + item.getFilePath ()
                        + '\'');
        return values;
    }
}
