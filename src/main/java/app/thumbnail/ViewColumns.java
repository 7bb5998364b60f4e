package app.thumbnail;

import android.net.Uri;

/**
 * Column names of the view-ID table and the content URI that ThumbnailViewQuery routes to it.
 */
public interface ViewColumns {
    /* ID用テーブルのカラム */
    /** ビューID のカラム名 */
    static final String VIEW_ID = "view_id";
    /** ビュー のカラム名 */
    static final String VIEW_NAME = "view";
    /** ルートフォルダ のカラム名 */
    static final String ROOT_FOLDER = "root_folder";
    /** 前巻ID のカラム名 */
    static final String PREV_ID = "prev_id";
    /** 次巻ID のカラム名 */
    static final String NEXT_ID = "next_id";
    /** エフェクト のカラム名 */
    static final String EFFECT = "effect";
    /** 閲覧方向 のカラム名 */
    static final String BINDING = "binding";
    /** キャプション のカラム名 */
    static final String CAPTION = "caption";
    /** 巻数 のカラム名 */
    static final String VOLUME_NUM = "volume_num";

    /** Uri */
    static final Uri VIEW_URI = Uri.parse("content://thumbnailviewlocal/viewid");
}
