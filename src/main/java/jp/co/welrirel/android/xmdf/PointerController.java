package jp.co.welrirel.android.xmdf;

import android.graphics.Point;

/**
 * コンテンツ内での「選択」に関する各種動作
 * <p>
 * 選択文字列制御、リンク情報の取得、ペン入力から様々な処理の選択などの選択関連の動作を制御する<br>
 * ペン入力による選択は「画面タッチ -> 画面タッチの移動 -> 画面の選択終了」という一連の流れで行われる<br>
 * 
 */
public interface PointerController {
    /**
     * 開始位置
     */
    public static final int CHANGE_CHAR_SEL_START = 1;
    
    /**
     * 終了位置
     */
    public static final int CHANGE_CHAR_SEL_END = 2;
    /**
     * ペンの入力状態を設定する
     * 
     * @param pressFlag
     *            true = 有効にする / false = 無効にする
     * @return void 無し
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public void changePenKeyStatus(boolean pressFlag)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * ペンの入力状態を取得する
     * 
     * @return true = 有効 / false = 無効
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean getPenKeyStatus() throws IllegalStateException, RuntimeException;

    /**
     * 画面のタッチ開始
     * 
     * @param point
     *            タッチした座標を指定する
     * @return 処理結果
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean pressPointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * 画面のタッチ終了
     * 
     * @param point
     *            タッチした座標を指定する
     * @return EventExecInfo 実行するイベントの情報
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public EventExecInfo releasePointer(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * 選択範囲の始点、終点を指定
     * 
     * @param point
     *            タッチした座標を指定する
     * @param mode
     *            CHANGE_CHAR_SEL_START:開始位置を指定 / CHANGE_CHAR_SEL_END:終了位置を指定
     * @return 処理結果
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean changeSelectRange(Point point, int mode)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * ポインタの移動
     * 
     * @param point
     *            タッチした座標を指定する
     * @return 処理結果
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean movePointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;

    /**
     * 選択文字列を取得<br>
     * 
     * @return String 選択文字列
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public String getSelectString() throws IllegalStateException,
            RuntimeException;

    /**
     * 指定位置のポインタ状態を取得
     * 
     * @param point
     *            タッチした座標を指定する
     * @return PointerStatusInfo ポインタ状態
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public PointerStatusInfo getPointerStatus(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException;

    /**
     * 指定位置にフォーカスを設定
     * 
     * @param point
     *            タッチした座標を指定する
     * @return 処理結果
     * @exception IllegalStateException
     *                コンテンツ未オープン
     * @exception IllegalArgumentException
     *                引数異常
     * @exception RuntimeException
     *                その他の発生エラー
     */
    public boolean setFocus(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException;
}
