package jp.co.welrirel.android.xmdf;

/**
 * コミック型EPUBでのページ送りモードの取得、設定をCオブジェクトに通知するコンポーネントインターフェイスの実装クラス
 */
public class ComicControllerImpl implements ComicController {

    /**
     * コンテンツハンドル情報
     */
    private long heapPtr;

    static {
        // The native library has to be loaded before any JNI_ method is called, so it is loaded
        // once when the class initialises.
        LoadLibraryHelper.xmdfLoadLibrary();
    }

    /**
     * コンストラクタ
     * @param heap_ptr コンテンツハンドル
     */
    public ComicControllerImpl(long heap_ptr){
        // The handle is kept as given and is never checked for zero here; every native call relies
        // on the native side to resolve it.
        heapPtr=heap_ptr;
    }

    /**
     * ページめくりモード取得
     * @return 現在のページめくりモード
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの変更に対応していないデータに対して実行した場合
     */
     @Override
     public int getPageViewLevel() throws RuntimeException, IllegalStateException {
        return JNI_getPageViewLevel();
    }

    /**
     * ページめくりモード数取得
     * @return ページめくりモード数
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの変更に対応していないデータに対して実行した場合
     */
    @Override
    public int getPageViewLevelNum() throws RuntimeException, IllegalStateException  {
        return JNI_getPageViewLevelNum();
    }

    /**
     * コミック型携帯向けXMDFファイルを表示する
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの変更に対応していないデータに対して実行した場合
     */
    @Override
    public void openPageView() throws RuntimeException, IllegalStateException {
        JNI_openPageView();
    }

    /**
     * ページめくりモード設定
     * @param level ページめくりモード
     * @throws RuntimeException 例外を検出
     * @throws IllegalStateException 状態異常を検出。例えば、ページめくりモードの変更に対応していないデータに対して実行した場合
     */
    @Override
    public void setPageViewLevel(int level) throws RuntimeException, IllegalStateException, IllegalArgumentException {

        // The level is passed through unchecked; any range check, and the
        // IllegalArgumentException, can only come from the native call.
        JNI_setPageViewLevel(level);
    }

    /**
     * These natives receive no handle argument, so the native side must locate its state through
     * this object.
     */
    private native int JNI_getPageViewLevel();

    private native int JNI_getPageViewLevelNum();

    private native void JNI_openPageView();

    private native void JNI_setPageViewLevel(int level);

}
