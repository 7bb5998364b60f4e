/*
 * Keeps one process-wide MediaPlayer and the id of its media in static fields. prepareMedia is
 * empty, so only releaseMediaPlayer has an effect: it resets the id to -1 and releases and clears
 * any held player.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * MediaPlayerを制御のクラス
 *
 */
public class MediaPlayerManager {
    private final static int PLAYER_FLAG = 1;
    
    private static MediaPlayer mediaPlayer;
    private static int nowMediaId = -1;
    
    public MediaPlayerManager () {
        
    }
    
    /**
     * メディアを準備（処理なし）
     *
     */
    public static void prepareMedia (Context context, int id) {
    }
    
    
    /**
     * メディアプレーヤーを開放
     *
     */
    public static void releaseMediaPlayer () {

        nowMediaId = -1;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }    
}
