/*
 * Abstract View base for thumbnail displays that holds state its subclasses share: the archive,
 * the database, the listener, the start index and a screen-size class. Subclasses implement
 * setDataSource, release, refresh and setReversedFlag. getBingding reads the binding value through
 * the database field and passes the result to setReversedFlag. detectDeviceType sorts the screen
 * into one of three classes unless setDeviceType has turned auto-detection off, and
 * computeItemOffset uses the class to place items. A back-key release is turned into a listener
 * callback.
 */
package jp.co.welrirel.exapps.thumbnailview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;

import app.thumbnail.ThumbnailViewQuery;
import app.thumbnail.ViewColumns;

/**
 * サムネイル表示向けViewの共通インターフェース
 */
public abstract class ThumbnailView extends View {

    /**
     * Callbacks fired by subclasses and by this class; dispatchKeyEvent calls onBackPressed when
     * the back key is released.
     */
    public interface ThumbnailViewListener {
        /**
         * サムネイルをクリックした時のイベント
         * 
         * @param contentsPath
         *            コンテンツファイルパス
         * @param id
         *            ビューID
         * @param thumbnailIndex
         *            サムネイルのIndex
         */
        void onItemClicked(String contentsPath, long id, int thumbnailIndex);

        /**
         * 処理が完了した時のイベント
         */
        void onFinished();
        
        /**
         * 戻るキー押下時のイベント
         */
        void onBackPressed();
    }

    protected static final int SCROLL_DELAY_MS = 500;

    /**
     * computeItemOffset's backward branch adds this gap once on each side of the alternate base
     * size.
     */
    public static final int GAP_DP = 6;
    /**
     * These values index BASE_SIZES and ALT_BASE_SIZES, so setDeviceType accepts only 0 to 2.
     */
    public static final int DEVICE_TYPE_SMALL = 0;
    public static final int DEVICE_TYPE_MEDIUM = 1;
    public static final int DEVICE_TYPE_LARGE = 2;

    /**
     * 縦画面基準（SMALL用、MEDIUM用、LARGE用）
     */
    public static final int[] BASE_SIZES = new int[] { 16, 16, 16 };

    /**
     * 横画面基準（SMALL用、MEDIUM用、LARGE用）
     */
    public static final int[] ALT_BASE_SIZES = new int[] { 24, 24, 24 };

    protected BvaArchive manager;

    protected SQLiteDatabase database;

    protected ThumbnailViewListener listener = null;

    protected String contentsPath = null;

    /**
     * Stays -1 until setContentsViewId is called.
     */
    protected long contentsViewId = -1;

    /**
     * Stays -1 until setIndex is called.
     */
    protected int index = -1;

    /**
     * Overwritten by detectDeviceType while auto-detection is on, or by setDeviceType, which turns
     * auto-detection off.
     */
    protected int deviceType = DEVICE_TYPE_SMALL;

    /**
     * 機種を画面サイズから自動判定するかどうか
     */
    protected boolean autoDetectDevice = true;

    /**
     * スムーススクロールの移動単位時間
     */
    protected int smoothScrollStepTime = 5;

    protected int galleryOutlinePadding = 4;

    /**
     * コンストラクタ
     */
    public ThumbnailView(Context context, int resId) {
        super(context, null, resId);
    }

    public ThumbnailView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * デバイスのサイズから機種を取得
     * 
     * @param width
     *            デバイスの幅
     * @param height
     *            デバイスの高さ
     * @return 機種
     */
    protected int detectDeviceType(int width, int height) {

        // 自動判定しないなら終わり
        if (!this.autoDetectDevice)
            return this.deviceType;

        // Sorting the two sides makes portrait and landscape screens of one device fall into the
        // same class.
        int min_value = Math.min(width, height);
        int max_value = Math.max(width, height);

        /**
         * デバイスの機種判定
         */
        // SMALL(480x800)
        // MEDIUM(480x854)
        // LARGE(640x960)
        final int device_type_count = 3;
        // The loop picks the first class whose two limits are both at least the screen's sides.
        // For example, 480x854 fails SMALL because 854 > 800 and matches MEDIUM, giving 1. A
        // larger screen such as 720x1280 matches no class and keeps the previous deviceType.
        int[] border = new int[] { min_value, max_value };
        int[][] border_s = new int[][] { { 480, 800 }, { 480, 854 }, { 640, 960 } };
        for (int i = 0; i < device_type_count; ++i) {
            boolean b = true;
            for (int j = 0; j < border_s[i].length; ++j)
                if (border[j] > border_s[i][j])
                    b = false;
            if (b) {
                deviceType = i;
                break;
            }
        }
        return this.deviceType;
    }

    /**
     * 中央から前後に配置した時の1枚目、2枚目の位置を取得
     * 
     * @param deviceType
     *            機種
     * @param isVertical
     *            縦向きかどうか
     * @param isPage
     *            Pageモードかどうか
     * @param nShort
     *            短い方向の大きさ
     * @param isFirst
     *            1枚目かどうか
     * @param isForward
     *            前向きかどうか
     * @return 位置
     */
    public int computeItemOffset(int deviceType, boolean isVertical, boolean isPage, int nShort,
            boolean isFirst, boolean isForward) {
        // The && binds tighter than ||, so SMALL devices and page mode both center. For MEDIUM or
        // LARGE, the base sizes are looked up with the field this.deviceType. Forward example with
        // nShort 100 and base 16: the first item is at (100-16)/4 = 21 and the second at 84*3/4+16
        // = 79. Backward example with base 24 and gap 6: the first is at 64/4+6 = 22 and the
        // second at 64*3/4+30 = 78. Integer division truncates.
        if (deviceType != ThumbnailView.DEVICE_TYPE_MEDIUM
                && deviceType != ThumbnailView.DEVICE_TYPE_LARGE || isPage) {
            // 中央
            return nShort / 2;
        } else {
            if (isForward) {
                if (isFirst) {
                    return (nShort - BASE_SIZES[this.deviceType]) / 4;
                } else {
                    return (nShort - BASE_SIZES[this.deviceType]) * 3 / 4 + BASE_SIZES[this.deviceType];
                }
            } else {
                if (isFirst) {
                    return (nShort - ALT_BASE_SIZES[this.deviceType] - GAP_DP * 2) / 4 + GAP_DP;
                } else {
                    return (nShort - ALT_BASE_SIZES[this.deviceType] - GAP_DP * 2) * 3 / 4
                            + (ALT_BASE_SIZES[this.deviceType] + GAP_DP);
                }
            }

        }
    }

    /**
     * ViewクラスのdispatchKeyEventメソッドをオーバーライド
     * 
     * @param event
     *            イベント
     * @return KeyEventを消費したかを示す値
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the release is consumed, and the press passes on to super. setThumbnailViewListener
        // must have been called first, because listener is used here directly.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                // キーがリリースされた時はリスナーに通知して消費する
                listener.onBackPressed();
                return true;
            }
        }

        // 消費しなかった場合は下位にイベントを流す
        return super.dispatchKeyEvent(event);
    }

    /**
     * データベースの綴じ方向を読み込み、反転フラグを設定します。
     */
    protected void getBingding() {
        // Only the first row's binding is read. A null or empty cursor counts as 0. Only the value
        // 1 sets the reversed flag. The cursor is closed before setReversedFlag runs.
        Cursor cursor = ThumbnailViewQuery.query(this.database, ViewColumns.VIEW_URI,
                new String[] { "binding" }, null, null, null);
        int binding;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            binding = cursor.getInt(cursor.getColumnIndex("binding"));
        } else {
            binding = 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (binding == 1) {
            setReversedFlag(true);
        } else {
            setReversedFlag(false);
        }
    }

    /**
     * サムネイルビューのデータソースを設定します。
     * 
     * @param manager
     *            BVAアーカイブ
     * @param database
     *            データベース
     */
    public abstract void setDataSource(BvaArchive manager, SQLiteDatabase database);

    /**
     * リソースを開放します。
     */
    public abstract void release();

    /**
     * 現在のページのサムネイルを作成します。
     */
    public abstract void refresh();

    /**
     * サムネイルの開始位置を設定します。
     * 
     * @param index
     *            開始位置のIndex
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * サムネイルの開始位置を取得します。
     * 
     * @return 開始位置のIndex
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * contentsViewIdを設定します
     * 
     * @param contentsViewId
     *            contentsViewId
     */
    public void setContentsViewId(long contentsViewId) {
        this.contentsViewId = contentsViewId;
    }

    /**
     * 機種を設定します
     * 
     * @param deviceType
     *            機種
     */
    public void setDeviceType(int deviceType) {
        this.autoDetectDevice = false;

        // Auto-detection is switched off even for an out-of-range value, in which case the
        // previous deviceType is kept.
        if (0 <= deviceType && deviceType <= 2)
            this.deviceType = deviceType;
    }

    /**
     * ギャラリーの枠のパディングの大きさを設定します。
     * 
     * @param padding
     *            パディングの大きさ
     */
    public void setGalleryOutlinePadding(int padding) {
        this.galleryOutlinePadding = padding;
    }

    /**
     * スムーススクロールの移動単位時間を設定します
     * @param time 時間
     */
    public void setSmoothScrollStepTime(int time) {

        // マイナス値は絶対値に変換します。
        this.smoothScrollStepTime = Math.abs(time);
    }

    /**
     * サムネイルクリック時のイベントリスナーを設定します
     * 
     * @param listener
     *            リスナー
     */
    public void setThumbnailViewListener(ThumbnailViewListener listener) {
        this.listener = listener;
    }

    /**
     * 表示の反転フラグを設定します。
     * 
     * @param isValid
     *            反転するかどうか
     */
    protected abstract void setReversedFlag(boolean isValid);
}
