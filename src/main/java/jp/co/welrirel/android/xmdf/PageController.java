package jp.co.welrirel.android.xmdf;

/**
 * コンテンツ内のページ移動に関する各種動作を制御する
 * 
 */
public interface PageController {
    /**
     * コンテンツの先頭に移動し、表示状態を更新する
     * 
     * @return void 無し
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpToTop() throws IllegalStateException, RuntimeException;

    /**
     * コンテンツの終端に移動し、表示状態を更新する
     * 
     * @return void 無し
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpToEnd() throws IllegalStateException, RuntimeException;

    /**
     * 指定のセル位置に移動し、表示状態を更新
     * 
     * @param GRPCELL
     *            セル位置
     * @return void
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                指定のセル番号が無効値
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpByCell(int GRPCELL) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * 指定のインデックスに移動し、表示状態を更新
     * 
     * @param index
     *            TOCまたはリファレンスの各要素にアクセスするためのインデックス
     * @param flowOffset
     *            index が指すセル位置からのフローのオフセット値
     * @param forw
     *            true=フロー内で次の項目のフローに移動 / false=フローの移動なし
     * @param revr
     *            true=現在のインデックス項目の最初のフローに移動 / false=フローの移動なし
     * @return void 無し
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                指定のインデックス番号が範囲外
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpByIndex(int index, int flowOffset, boolean forw, boolean revr)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * 指定のブロック番号の先頭頁に移動し、表示状態を更新
     * 
     * @param blocknum
     *            ブロック番号
     * @return void 無し
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpByBlockNo(int blocknum) throws RuntimeException;

    /**
     * 指定の割合の位置に移動し、表示状態を更新
     * 
     * @param rate
     *            移動先の位置を表す割合
     * @return void
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                指定の値が無効値
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpByRate(int rate) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * 履歴を一つ戻り、表示状態を更新
     * 
     * @return void
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void prevHistory() throws IllegalStateException, RuntimeException;

    /**
     * 履歴を一つ進み、表示状態を更新
     * 
     * @return void なし
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void nextHistory() throws IllegalStateException, RuntimeException;

    /**
     * ブックマークの位置に移動し、表示状態を更新
     * 
     * @param mark
     *            ブックマーク
     * @return void なし
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                ブックマークが無効値
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void jumpToBookMark(BookMark mark) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * 前ページ有効性チェック
     * 
     * @return true アクティブ / false 非アクティブ
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean hasBackwardPage() throws IllegalStateException, RuntimeException;

    /**
     * 次ページ有効性チェック
     * 
     * @return true アクティブ / false 非アクティブ
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean hasForwardPage() throws IllegalStateException, RuntimeException;
}
