/*
 * Holds the most recent indicator state passed to updateIndicator and hands it out through
 * getters. Each update overwrites every field and rebuilds the zoom range rectangle. After all
 * fields are stored, it calls an optional FinishListener so the listener reads a consistent state.
 * convBgColor turns a background color value from updateIndicator into a value with the alpha byte
 * set.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Rect;

import jp.co.welrirel.android.xmdf.IndicatorEventListener;

import app.viewer.callback.FinishListener;

public class IndicatorListenerImpl implements IndicatorEventListener {
    /**
     * convBgColor treats this value as "no background color".
     */
    public static final int BG_COLOR_NULL = 0xE0E0E0;
    public static final int BG_COLOR_NOTNULL = 0x01000000;
    private long mPercent; // パーセント進捗
    private long mCurCellIdx; // セル進捗値
    private long mAllCellNum; // ブック総セル数
    /**
     * A bit mask that getIsEnableTurnPage tests.
     */
    private int mTurnPageStatus; // ページめくり可否
    private int mBorderStatus; // 境界に表示されているか否か
    private short mPrevFlowKind; // 一つ前の領域のXCELの種類
    private short mNextFlowKind; // 一つ先の領域のXCELの種類
    /**
     * Null when the last update gave a width or height of zero or less.
     */
    private Rect mLayoutInfoRect = null; // ズームの表示範囲座標
    private boolean mIsSpread = false; // ２ページ表示か否か
    private int mCurrentBgColor = 0; // 現在のページの背景色
    private int mCurrentPageExpress = 0; // 現在のページの表現
    private int mCurrentPageLinkViewID = 0; // 現在のページのリンク先のビューID
    private String mCurrentPageLink = null; // 現在のページのリンク先URI
    private int mPairBgColor = 0; // 見開きの相手の背景色
    private int mPairPageExpress = 0; // 見開きの相手の表現
    private int mPairPageLinkViewID = 0; // 見開きの相手のリンク先のビューID
    private String mPairPageLink = null; // 見開きの相手のリンク先URI
    // 画面内での表示の移動が可能かどうか
    private boolean mEnableMoveUp = false;
    private boolean mEnableMoveDown = false;
    private boolean mEnableMoveRight = false;
    private boolean mEnableMoveLeft = false;

    public long getAllCellNum() {
        return mAllCellNum;
    }

    public int getBorderStatus() {
        return mBorderStatus;
    }

    public int getCurrentBgColor() {
        return mCurrentBgColor;
    }

    public long getCurrentCellNum() {
        return mCurCellIdx;
    }

    public int getCurrentPageExpress() {
        return mCurrentPageExpress;
    }

    public String getCurrentPageLink() {
        return mCurrentPageLink;
    }

    public int getCurrentPageLinkViewID() {
        return mCurrentPageLinkViewID;
    }

    public boolean getEnableMoveDown() {
        return mEnableMoveDown;
    }

    public boolean getEnableMoveLeft() {
        return mEnableMoveLeft;
    }

    public boolean getEnableMoveRight() {
        return mEnableMoveRight;
    }

    public boolean getEnableMoveUp() {
        return mEnableMoveUp;
    }

    /**
     * True only if every bit in status is also set in the stored mask. For example, stored 3 with
     * status 2 gives true; stored 1 with status 3 gives false.
     */
    public boolean getIsEnableTurnPage(int status) {
        return getIsEnableStatus(mTurnPageStatus, status);
    }

    /**
     * Returns the same Rect that later updates change in place, so a caller that keeps it sees new
     * values until the range becomes empty and the field is set to null.
     */
    public Rect getLayoutInfoRect() {
        return mLayoutInfoRect;
    }

    /**
     * The stored short is widened to int.
     */
    public int getNextFlowKind() {
        return mNextFlowKind;
    }

    public int getPairBgColor() {
        return mPairBgColor;
    }

    public int getPairPageExpress() {
        return mPairPageExpress;
    }

    public String getPairPageLink() {
        return mPairPageLink;
    }

    public int getPairPageLinkViewID() {
        return mPairPageLinkViewID;
    }

    public long getPercent() {
        return mPercent;
    }

    public int getPrevFlowKind() {
        return mPrevFlowKind;
    }

    public boolean isSpread() {
        return mIsSpread;
    }

    /**
     * インジケータの情報を更新するメソッド
     * @param percent パーセント進捗
     * @param curCellIdx セル進捗値
     * @param allCellNum ブック総セル数
     * @param turnPageStatus ページめくり可否
     * @param borderStatus 境界に表示されているか否か
     * @param prevFlowKind 一つ前の領域のXCELの種類
     * @param nextFlowKind 一つ先の領域のXCELの種類
     * @param layoutInfoX ズームの表示範囲（表示されている座標の左上隅）
     * @param layoutInfoY ズームの表示範囲（表示されている座標の左上隅）
     * @param layoutInfoWidth ズームの表示範囲（表示されている座標の幅）
     * @param layoutInfoHeight ズームの表示範囲（表示されている座標の高さ）
     * @param isSpread ２ページ表示か否か
     * @param currentBgColor 現在のページの背景色
     * @param currentPageExpress 現在のページの表現
     * @param currentPageLinkViewID 現在のページのリンク先のビューID
     * @param currentPageLink 現在のページのリンク先URI
     * @param pairBgColor 見開きの相手の背景色
     * @param pairPageExpress 見開きの相手の表現
     * @param pairPageLinkViewID 見開きの相手のリンクを持つビューID
     * @param pairPageLink 見開きの相手のリンク先URI
     * @param enableMovingUp 画面内での表示が上に移動可能か
     * @param enableMovingDown 画面内での表示が下に移動可能か
     * @param enableMovingRight 画面内での表示が右に移動可能か
     * @param enableMovingLeft 画面内での表示が左に移動可能か
     */
    @Override
    public void updateIndicator(long percent, long curCellIdx, long allCellNum,
            int turnPageStatus, int borderStatus, short prevFlowKind, short nextFlowKind,
            int layoutInfoX, int layoutInfoY, int layoutInfoWidth, int layoutInfoHeight,
            boolean isSpread, int currentBgColor, int currentPageExpress, int currentPageLinkViewID,
            String currentPageLink, int pairBgColor, int pairPageExpress, int pairPageLinkViewID,
            String pairPageLink, boolean enableMovingUp, boolean enableMovingDown,
            boolean enableMovingRight, boolean enableMovingLeft) {

        // パーセント進捗
        this.mPercent = percent;

        // セル進捗値
        this.mCurCellIdx = curCellIdx;

        // ブック総セル数の設定
        this.mAllCellNum = allCellNum;

        // ページめくり可否の設定
        this.mTurnPageStatus = turnPageStatus;

        // 境界に表示されているか否か
        this.mBorderStatus = borderStatus;

        // 一つ前の領域のXCELの種類
        this.mPrevFlowKind = prevFlowKind;

        // 一つ先の領域のXCELの種類
        this.mNextFlowKind = nextFlowKind;

        // ２ページ表示か否か
        this.mIsSpread = isSpread;
        
        // 現在のページの背景色
        this.mCurrentBgColor = currentBgColor;
        
        // 現在のページの表現
        this.mCurrentPageExpress = currentPageExpress;
        
        // 現在のページのリンク先のビューID
        this.mCurrentPageLinkViewID = currentPageLinkViewID;
        
        // 現在のページのリンク先URI
        this.mCurrentPageLink = currentPageLink;
        
        // 見開きの相手の背景色
        this.mPairBgColor = pairBgColor;

        // 見開きの相手の表現
        this.mPairPageExpress = pairPageExpress;
        
        // 見開きの相手のリンクを持つビューID
        this.mPairPageLinkViewID = pairPageLinkViewID;

        // 見開きの相手のリンク先URI
        this.mPairPageLink = pairPageLink;

        // ズーム表示範囲
        if ((layoutInfoWidth > 0) && (layoutInfoHeight > 0)) {
            // The existing Rect is reused between updates rather than allocated each time.
            if (mLayoutInfoRect == null) {
                mLayoutInfoRect = new Rect();
            }

            // Width and height become right and bottom edges, so x=10, y=20, w=100, h=50 gives
            // (10, 20, 110, 70).
            mLayoutInfoRect.set(layoutInfoX,
                    layoutInfoY,
                    layoutInfoX + layoutInfoWidth,
                    layoutInfoY + layoutInfoHeight);
        } else {
            // An empty or negative size means there is no zoom range.
            mLayoutInfoRect = null;
        }

        // 画面内での表示が移動可能か否か
        mEnableMoveUp = enableMovingUp;
        mEnableMoveDown = enableMovingDown;
        mEnableMoveRight = enableMovingRight;
        mEnableMoveLeft = enableMovingLeft;

        // Called last and on the thread that called updateIndicator, so every getter already
        // returns the new values.
        if (this._updateIndicatorListener != null) {
            this._updateIndicatorListener.onFinished();
        }
    }

    /**
     * 指定したステータスが有効か無効かを判断する
     * @param status 判断するステータス
     * それぞれのBit値が１の場合が有効
     *       １    ：前ページへの有効無効
     *       ２    ：次ページへの有効無効
     * @param param 有効無効を判定したい値
     * @return 判定したい値が有効であればtrue、無効であればfalseを返す
     */
    private static boolean getIsEnableStatus(int status, int param) {
        // Both arguments are treated as bit masks; a param of 0 always returns true.
        return (status & param) == param;
    }

    /**
     * XMDFの背景色を描画クラス依存の色に変換する.
     * @param bgColor 背景色（XMDFリーダー依存データ形式）
     * @return 背景色（各描画依存データ形式）
     */
    public int convBgColor(int bgColor) {

        // 背景色なしの場合は固定色で背景描画
        if (bgColor == BG_COLOR_NULL) {
            // A missing background is replaced with a fixed color constant instead of the value
            // that came in.
            bgColor = 0xfee0e0e0;
        } else {
            // XMDFの色形式から描画クラス依存の色形式へ変換
            bgColor |=  0xff000000;
        }

        // Any other value keeps its RGB bits and gets full alpha, so 0x123456 becomes 0xff123456.
        return bgColor;
    }

    /**
     * Null until set, and then no notification is sent.
     */
    private FinishListener _updateIndicatorListener = null;

    /**
     * Passing null turns notifications off.
     */
    public void setUpdateIndicatorListener(FinishListener listener) {
        this._updateIndicatorListener = listener;
    }
}
