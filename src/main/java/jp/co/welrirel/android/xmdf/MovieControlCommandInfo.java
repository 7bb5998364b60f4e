package jp.co.welrirel.android.xmdf;

/**
 * 動画再生時の情報設定
 * <ul>
 * <li>現行<br>
 * 現状なにも指定していない
 * </ul>
 * 
 */
public class MovieControlCommandInfo {

    /**
     * コンストラクタ
     * 
     */
    public MovieControlCommandInfo() {
    }
}
