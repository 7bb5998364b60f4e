/*
 * Callback for receiving a new displayed range, given as start and end BookMarks, and new
 * scroll-bar metrics, plus the SCROLL_DISPLAY constant.
 */
package jp.co.welrirel.android.xmdf;

/**
 * スクロールの更新を受け取るリスナー
 *
 */
public interface ScrollUpdateListener {

    int SCROLL_DISPLAY = 1;

    /**
     * updateDrawメソッドの引数表示範囲．
     */
    void updateDraw(BookMark markStart, BookMark markEnd);

    /**
     * updateScrollメソッドの引数スクロールバー情報。
     */
    void updateScroll(int position, int boxSize, boolean touchMode,
            boolean upperCondition, boolean downerCondition, int baseSize,
            int focusPosition);
}
