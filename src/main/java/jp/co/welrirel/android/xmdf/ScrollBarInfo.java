package jp.co.welrirel.android.xmdf;

/**
 * スクロールバーの情報を表すクラス
 *
 */
public class ScrollBarInfo {
    private int position;

    private int boxSize;

    private int baseSize;

    private int focusPosition;

    /**
     * コンストラクタ
     *
     * @param position
     *            (スクロールバー)先頭位置(%)
     * @param boxSize
     *            (スクロールバー)サイズ(%)
     * @param baseSize
     *            ベースサイズ(%)
     * @param focusPosition
     *            フォーカス位置(%)
     */
    public ScrollBarInfo(int position, int boxSize, int baseSize, int focusPosition) {
        // The values are stored without a range check, so nothing here enforces that the
        // percentages fall between 0 and 100.
        this.position = position;
        this.boxSize = boxSize;
        this.baseSize = baseSize;
        this.focusPosition = focusPosition;
    }

    /**
     * ベースサイズ(%)を返す．
     *
     * @return ベースサイズ(%)
     */
    public int getBaseSize() {
        return baseSize;
    }

    /**
     * (スクロールバー)サイズ(%)を返す．
     *
     * @return (スクロールバー)サイズ(%)
     */
    public int getBoxSize() {
        return boxSize;
    }

    /**
     * フォーカス位置(%)を返す．
     *
     * @return フォーカス位置(%)
     */
    public int getFocusPosition() {
        return focusPosition;
    }

    /**
     * スクロールバー位置を返す．
     *
     * @return (スクロールバー)先頭位置(%)
     */
    public int getPosition() {
        return position;
    }
}
