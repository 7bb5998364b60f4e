package jp.co.welrirel.android.xmdf;

/**
 * 音声・動画再生リクエスト要求/停止要求インターフェース
 * 
 */
public interface MediaControlCommandListener {
    
    /**
     * 音声再生要求<br> 
     * 
     * @param fileType ファイルタイプ
     * @param file ファイル位置
     * @param refId ホルダID
     * @param info 音声再生時の情報
     * 
     * @return int 結果コード
     */
    public int playSound(String fileType, long file, int refId, SoundControlCommandInfo info);

    /**
     * 音声停止要求<br>
     * 
     * @param fileType ファイルタイプ
     * @param refId 停止種別
     * @param info 音声再生時の情報
     * 
     * @return int 結果コード
     */
    public int stop(String fileType, int refId, SoundControlCommandInfo info);

    /**
     * 動画再生要求<br>
     * 
     * @param fileType ファイルタイプ
     * @param file ファイル位置
     * @param refId ホルダID
     * @param info 動画再生時の情報
     * @return int 結果コード
     */
    public int playMovie(String fileType, long file, int refId, MovieControlCommandInfo info);
    
    /** 動画 再生種別 */
    public static final int MOVIE_PLAY = 0;
    /** 音声 再生種別 */
    public static final int SOUND_PLAY = 0;
    /** 音声 停止種別 */
    public static final int SOUND_STOP = 1;
    /** 音声 再生種別  BGMループ */
    public static final int SOUND_PLAY_BGM_LOOP = 5;
    /** 音声 再生種別  BGM 1回 */
    public static final int SOUND_PLAY_BGM_ONESHOT = 4;  
    /** 音声 停止種別  BGM 停止 */
    public static final int SOUND_STOP_BGM = 6;    
    /** 音声データのクリア */
    public static final int SOUND_CLEAR_SOUNDDATA = 7;
}
