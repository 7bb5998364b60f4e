package jp.co.welrirel.android.xmdf;

import android.graphics.Rect;

/**
 * ブロック単位情報クラス<br>
 * ブロック単位情報クラスはデコードコンポーネントのブロック単位処理メソッドgetBlockContentsInfo()の戻り値を可視化したものです
 */
public class ContentInfo{

    /** 文章部分の表示に推奨される矩形サイズ */
    private Rect recommendRect;
    /** コンテンツ種別 */
    private int contentType;
    /** 全ブロック数 */
    private int allBlockNum;


    
    /**
     * コンストラクタ
     * ブロック単位情報のコンストラクタ
     * @param rect 文章部分の表示に推奨される矩形サイズ
     * @param type コンテンツ種別
     * @param num 全ブロック数
     * @throws IllegalArgumentException Rectの範囲が0-65535を超えるか全ブロック数が負の値であったとき
     * @throws RuntimeException C側で例外が発生した場合
     */
    public ContentInfo(Rect rect, int type, int num) throws IllegalArgumentException,RuntimeException
    {
        // A null rect throws NullPointerException at the height check, before any range check
        // runs.
        ArgumentCheck ins = ArgumentCheck.getInstance();

        // Width and height must each lie in 0..65535; a rect whose right is less than its left
        // gives a negative width and is rejected.
        ins.check(0, 65535, rect.height());
        ins.check(0, 65535, rect.width());
        // A negative block count is rejected, and zero is allowed.
        ins.check(0, Integer.MAX_VALUE, num);
        recommendRect = rect;
        contentType = type;
        allBlockNum = num;
    }


    /**
     * 全ブロック数取得
     * @return 全ブロック数
     */
    public int getAllBlockNum() {
        return allBlockNum;
    }

    /**
     * コンテンツ種別取得
     * @return コンテンツ種別
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * 文章部分の表示に推奨される矩形サイズ取得
     * @return 文章部分の表示に推奨される矩形サイズ
     */
    public Rect getRecommendRect() {
        return recommendRect;
    }

};
