package jp.co.welrirel.android.xmdf;

/**
 * クローズリクエスト情報クラス
 */
public class CloseRequestInfo{

    /**
     * コンストラクタ
     * クローズリクエスト情報のコンストラクタ
     */
    public CloseRequestInfo()
    {
    }

}
