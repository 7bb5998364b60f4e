package jp.co.welrirel.android.xmdf;

/**
 * コミック型EPUBでのページ送りモードの取得、設定をCオブジェクトに通知するコンポーネントインターフェイス<br>
 * コミック型EPUB以外のデータを指定して機能を使用した場合の動作は保証しません。
 */
public interface ComicController {

    /**
     * ページめくりモード取得す
     * @return ページめくりモード
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの取得に対応していないデータに対して実行した場合
     */
    int getPageViewLevel() throws RuntimeException, IllegalStateException;
    
    /**
     * ページめくりモード数を取得する
     * @return ページめくりモード数
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモード数の取得に対応していないデータに対して実行した場合
     */
    int getPageViewLevelNum() throws RuntimeException, IllegalStateException;

    /**
     * 指定されたページめくりモードを開く
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの変更に対応していないデータに対して実行した場合
     */
    void openPageView() throws RuntimeException, IllegalStateException;

    /**
     * ページめくりモード設定
     * @param level 変更するページめくりモード番号
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの変更に対応していないデータに対して実行した場合
     * @throws IllegalArgumentException 設定したページめくりモードの番号が範囲外の場合
     */
    void setPageViewLevel(int level) throws RuntimeException, IllegalStateException, IllegalArgumentException;

}
