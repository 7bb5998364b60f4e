package jp.co.welrirel.android.xmdf;

/**
 * メディアステータス変更通知
 * 
 */
public interface MediaUpdateListener {
    /** Media Flag Mem Not Enough */
    public static final int MEDIA_FLAG_MEM_NOT_ENOUGH = 1;

    /** Media Type Sound */
    public static final int MEDIA_TYPE_SOUND = 1;
    /** Media Type Movie */
    public static final int MEDIA_TYPE_MOVIE = 2;

    /**
     * メディア開始の通知<br>
     *
     * @param type メディアタイプ
     * @param flag フラグ (MEDIA_FLAG_MEM_NOT_ENOUGH:メモリ不足)<br>
     * 
     * @return void なし
     */
    public void startMedia(int type, int flag);
    
    /**
     * メディア終了の通知<br>
     *
     * @param type メディアタイプ
     * @param flag フラグ<br>
     * 
     * @return void なし
     */
    public void endMedia(int type, int flag);
}
