package jp.co.welrirel.android.xmdf;

/**
 * クローズリクエストイベントを通知するコンポーネントインターフェイス
 */
public interface CloseRequestListener {

    /**
     * クローズ処理開始コールバック
     * XMDFファイルをクローズする場合に呼び出す
     * @param closereqinfo クローズリクエスト情報
     * @return 処理結果
     */    
    int close(CloseRequestInfo closereqinfo);

}
