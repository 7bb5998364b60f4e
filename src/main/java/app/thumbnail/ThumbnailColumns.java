package app.thumbnail;

import android.net.Uri;

/**
 * Column names of the thumbnail table and its content URI. SORT_BY_ORDER matches the fallback
 * ordering ThumbnailViewQuery applies to thumbnail queries.
 */
public interface ThumbnailColumns {
    /** 表示順のカラム名 */
    static final String DSP_ORDER = "dsp_order";

    /** default sort order */
    static final String SORT_BY_ORDER = DSP_ORDER + " ASC";

    /* サムネイル用テーブルのカラム */
    /** サムネイルID のカラム名 */
    static final String THUMBNAIL_ID = "thumbnail_id";
    /** ビューID のカラム名 */
    static final String VIEW_ID = "view_id";
    /** 階層 のカラム名 */
    static final String LEVEL = "level";
    /** 幅 のカラム名 */
    static final String WIDTH = "width";
    /** 高さ のカラム名 */
    static final String HEIGHT = "height";
    /** 背景色 のカラム名 */
    static final String BG_COLOR = "bgcolor";
    /** ページ表現 のカラム名 */
    static final String PAGE_EXPRESSION = "page_expression";
    /** ファイルタイプ のカラム名 */
    static final String FILE_TYPE = "file_type";
    /** ファイル名 のカラム名 */
    static final String FILE_NAME = "file_name";
    /** キャプション のカラム名 */
    static final String CAPTION = "caption";
    /** リンク のカラム名 */
    static final String LINK = "link";

    /** Uri */
    static final Uri THUMBNAIL_URI = Uri.parse("content://thumbnailviewlocal/thumbnail");
}
