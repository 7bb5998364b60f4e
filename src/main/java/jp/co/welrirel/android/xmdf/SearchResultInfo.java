/*
 * Records how a search result was shown (body view or table-of-contents view), the word that was
 * searched and the display area. Only the constructor checks the display type against the two
 * constants; the setters and getters just store and return values.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Rect;

/**
 * 検索結果情報クラス
 */
public class SearchResultInfo {

    /** 本文表示 */
    public static final int XE_SEARCH_RESULT_DRAW = 0;

    /** 目次表示 */
    public static final int XE_SEARCH_RESULT_LIST = 1;

    /**
     * XE_SEARCH_RESULT_DRAW (0) or XE_SEARCH_RESULT_LIST (1) when set through the constructor.
     */
    private int searchDrawType;

    private String searchWord;

    private Rect searchDrawRect;

    /**
     * コンストラクタ
     *
     * @param searchDrawType
     *            検索時の表示形態
     * @param searchWord
     *            検索時に使用した文字列
     * @param searchDrawRect
     *            検索時の表示エリア
     */
    public SearchResultInfo(int searchDrawType, String searchWord,
            Rect searchDrawRect) {
        // 引数チェック
        ArgumentCheck.getInstance().checkdefineFlag(searchDrawType,
                new int[] { XE_SEARCH_RESULT_DRAW, XE_SEARCH_RESULT_LIST, });

        // The word and the rectangle are stored as given, null included, and the Rect is kept by
        // reference.
        this.searchDrawType = searchDrawType;
        this.searchWord = searchWord;
        this.searchDrawRect = searchDrawRect;
    }

    /**
     * searchDrawRectのgetter
     *
     * @return searchDrawRect
     */
    public Rect getSearchDrawRect() {
        return searchDrawRect;
    }

    /**
     * searchDrawTypeのgetter
     *
     * @return searchDrawType
     */
    public int getSearchDrawType() {
        return searchDrawType;
    }

    /**
     * searchWordのgetter
     *
     * @return searchWord
     */
    public String getSearchWord() {
        return searchWord;
    }

    /**
     * searchDrawRectのsetter
     *
     * @param searchDrawRect
     *
     */
    public void setSearchDrawRect(Rect searchDrawRect) {
        this.searchDrawRect = searchDrawRect;
    }

    /**
     * searchDrawTypeのsetter
     *
     * @param searchDrawType
     *
     */
    public void setSearchDrawType(int searchDrawType) {
        // Assigns without the constructor's check, so a value other than 0 or 1 is stored as it
        // is.
        this.searchDrawType = searchDrawType;
    }

    /**
     * searchWordのsetter
     *
     * @param searchWord
     *
     */
    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

}
