/*
 * Static helpers for dictionary screens. Hit strings are copied out of a SearchAllListInfo, gaiji
 * markers are stripped from titles, and images are decoded at reduced size in two passes: the
 * first reads only the bounds, and the second decodes with a sample factor sized to the requested
 * thumbnail.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import jp.co.welrirel.android.xmdf.SearchAllListInfo;

/**
 * 辞書用ユーティリティクラス
 *
 */
public class DictUtil {

    /**
     * Marker character: getTitleText drops it together with the character right after it.
     */
    public final static char GAIZI_CODE = 0xFFFF;
    
    /**
     * 検索結果文字列を作成する
     *
     * @param obj 所属する辞書情報の検索結果インスタンス
     * @return 検索結果文字列
     */
    public static String[] getResultString(SearchAllListInfo obj) {
        String[] ret = null;
        int hitCount;
        
        if( obj == null ){
            return null;
        }
        hitCount = obj.getHitCount();
        // A null input and a zero hit count both give null rather than an empty array, so callers
        // must null-check the result.
        if( hitCount == 0 ){
            return null;
        }
        ret = new String[hitCount];
        for( int i=0; i<hitCount; i++ ){
            ret[i] = obj.getHitDataResultString(i);
        }
        
        return ret;
    }
    
    /**
     * 外字タグ除去後のタイトル文字列を取得する
     *
     * @param titleText タイトル文字列
     * @return 外字タグ除去後のタイトル文字列
     */
    public static String getTitleText(String titleText) {
        StringBuilder text = new StringBuilder();
        boolean needsNext = false;
        
        for (char c : titleText.toCharArray()) {
            // Skips the character that follows a marker, so "a", a marker and "Xb" give "ab". A
            // marker right after a marker is consumed as its payload, a marker at the very end is
            // simply dropped, and a null titleText throws NullPointerException.
            if (needsNext) {
                needsNext = false;
                continue;
            } else if (c == GAIZI_CODE) {
                needsNext = true;
                continue;
            }
            text.append(c);
        }
        return text.toString();
    }
    
    /**
     * ファイルの存在チェック
     *
     * @param filePath 存在チェックするファイルのパス
     * @return ファイルがすでに存在していればtrue ファイルが存在しない場合はfalse
     */
    public static boolean isExistsFile(String filePath) {
        File targetFile = new File(filePath);
        return targetFile.exists();
    }
    
    /**
     * 負荷の少ないBitmapを取得する
     *
     * @param buf BLOBから取得したBitmap
     * @param res 画像のリソース
     * @param resID 画像リソースのID
     * @param thumbWidth 縮小後の表示画像の幅
     * @param thumbWeight 縮小後の表示画像の高さ
     * @return 負荷の少ないBitmap
     */
    private static Bitmap decodeLiteBitmap(byte[]buf ,Resources res, int resID,int thumbWidth,int thumbWeight){
        Bitmap ret = null;
        // With both sources null there is nothing to decode; when buf is given, res and resID are
        // ignored.
        if(null == buf && null == res){
            return ret;
        }
        
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        //画像の情報のみ取得する
        dbo.inJustDecodeBounds= true;
        if(null != buf){
            BitmapFactory.decodeByteArray(buf,0,buf.length, dbo);
        }else{
            BitmapFactory.decodeResource(res, resID ,dbo);
        }
        //倍率を計算する
        int x = dbo.outWidth / thumbWidth;
        int y = dbo.outHeight/ thumbWeight;
        
        // Integer ratios plus one: a 1000x600 image for a 200x200 thumbnail gives x=5, y=3 and a
        // sample of 6. An image already 200x200 still gets 2, and a zero thumb size throws
        // ArithmeticException.
        int m =Math.max(x+1, y+1);
        //サイズを満たすBitmapの生成
        dbo.inJustDecodeBounds= false;
        dbo.inSampleSize=m;
        // Uses two bytes per pixel instead of four, with no alpha channel.
        dbo.inPreferredConfig = Bitmap.Config.RGB_565;
        if(null != buf){
            ret = BitmapFactory.decodeByteArray(buf,0,buf.length, dbo);
        }else{
            ret = BitmapFactory.decodeResource(res, resID ,dbo);
        }

        return ret;
    }
    
    /**
     * リソースIDからBitmapを取得する
     *
     * @param res 画像のリソース
     * @param resID 画像リソースのID
     * @param thumbWidth 縮小後の表示画像の幅
     * @param thumbWeight 縮小後の表示画像の高さ
     * @return 負荷の少ないBitmap
     */
    public static Bitmap decodeLiteBitmap(Resources res, int resID,int thumbWidth,int thumbWeight){
        return decodeLiteBitmap(null,res,resID,thumbWidth,thumbWeight);
    }
    /**
     * BitmapのBlobの画像データからBitmapを取得する
     *
     * @param buf BLOBから取得したBitmap
     * @param thumbWidth 縮小後の表示画像の幅
     * @param thumbWeight 縮小後の表示画像の高さ
     * @return 負荷の少ないBitmap
     */
    public static Bitmap decodeLiteBitmap(byte[]buf ,int thumbWidth,int thumbWeight){
        return decodeLiteBitmap(buf,null,0,thumbWidth,thumbWeight);
    }
    
    /**
     * 画像の解放を行う
     *
     * @param bmp 解放する画像
     */
    public static void releaseBitmap(Bitmap bmp){
        if(bmp != null ){
            // recycle frees the pixels, so the bitmap must not be drawn afterwards; a null
            // argument is ignored.
            bmp.recycle();
        }
    }

}
