/*
 * Holds one full-text search result: the searched word, the hit count, an XML document and four
 * parallel per-hit arrays. The validating constructor range-checks the count and, where an array's
 * length matches it, that array's values. The no-argument constructor leaves every field null or
 * zero. The indexed getters check the index against each array's own length before reading one
 * entry.
 */
package jp.co.welrirel.android.xmdf;

/**
 * 全文検索情報クラス
 *
 */
public class SearchAllListInfo {
    private String searchedWord;

    private int hitCount;

    private String xmlString;

    private String[] resultString;

    /**
     * Flow IDs are unsigned 32-bit values kept in longs, so 0 to 4294967295 fit.
     */
    private long[] flowID;

    /**
     * Block numbers are unsigned 16-bit values, 0 to 65535, kept in ints.
     */
    private int[] blockNo;

    private String[] paramString;

    /**
     * After this constructor every array is null, so each indexed getter below throws
     * NullPointerException when it reads .length.
     */
    public SearchAllListInfo() {
    }

    /**
     * ヒットディレクトリ情報(hitCountと同じ数のみ有効)のgetter
     *
     * @return ヒットディレクトリ情報(hitCountと同じ数のみ有効)
     */
    public int[] getBlockNo() {
        return blockNo;
    }

    /**
     * ヒット位置情報を ヒットしたフローIDで返すリスト(hitCountと同じ数のみ有効)のgetter
     *
     * @return ヒット位置情報を ヒットしたフローIDで返すリスト(hitCountと同じ数のみ有効)
     */
    public long[] getFlowID() {
        return flowID;
    }

    /**
     * ヒット箇所数のgetter
     *
     * @return ヒット箇所数
     */
    public int getHitCount() {
        return hitCount;
    }

    /**
     * 全文検索情報.FlowIDのgetter
     *
     * @param index
     *            配列のインデックス
     *
     * @return FlowID
     */
    public long getHitDataFlowID(int index) throws IllegalArgumentException {
        // The bound comes from flowID.length rather than from hitCount.
        ArgumentCheck.getInstance().checkCountFn(flowID.length, index);
        return flowID[index];
    }

    /**
     * 全文検索情報.BlockNoのgetter
     *
     * @param index
     *            配列のインデックス
     *
     * @return BlockNo
     */
    public int getHitDataBlockNo(int index) throws IllegalArgumentException {
        ArgumentCheck.getInstance().checkCountFn(blockNo.length, index);
        return blockNo[index];
    }

    /**
     * 全文検索情報.ResultStringのgetter
     *
     * @param index
     *            配列のインデックス
     *
     * @return ResultString
     */
    public String getHitDataResultString(int index)
            throws IllegalArgumentException {
        ArgumentCheck.getInstance().checkCountFn(resultString.length, index);
        return resultString[index];
    }

    /**
     * 全文検索情報.ParamStringのgetter
     *
     * @param index
     *            配列のインデックス
     *
     * @return ParamString
     */
    public String getHitDataParamString(int index)
            throws IllegalArgumentException {
        ArgumentCheck.getInstance().checkCountFn(paramString.length, index);
        return paramString[index];
    }

    /**
     * 全文検索単語のgetter
     *
     * @return 全文検索単語
     */
    public String getSearchedWord() {
        return searchedWord;
    }

    /**
     * XML文書のgetter
     *
     * @return XML文書
     */
    public String getXmlString() {
        return xmlString;
    }

    /**
     * SearchAllListInfoフィールド群を設定するコンストラクタ
     *
     * @param searchedWord 全文検索単語
     * @param hitCount ヒット箇所数
     * @param xmlString XML文書
     * @param resultString ヒット箇所候補文字列
     * @param flowID ヒット位置
     * @param blockNo ヒットディレクトリ情報
     * @param paramString ヒットパラメータ文字列
     */
    public SearchAllListInfo(String searchedWord, int hitCount,
            String xmlString, String[] resultString, long[] flowID,
            int[] blockNo, String[] paramString)
            throws IllegalArgumentException {

        /*
         * 引数フィールドresultString,flowID,blockNo,paramStringは、
         * 要素数がhitCountと同値だったら値をチェックする
         */
        ArgumentCheck argumentChecker = ArgumentCheck.getInstance();

        // hitCount（ヒット箇所数）は０〜０ｘ７ＦＦＦ
        argumentChecker.check(0, 32767, hitCount);

        // With hitCount 0 no array is inspected, so null arrays or arrays of any length pass; any
        // other count reads .length on all four arrays, so each must be non-null.
        if (hitCount != 0) {
            // The result of checkCount gates the value checks; resultString and paramString have
            // none, so for them only the lengths are compared.
            if (argumentChecker.checkCount(resultString.length, hitCount)) {
                // resultStringは文字列長チェックを行わない
            }
            // Values are range-checked only when checkCount accepts the length, for example
            // hitCount 3 with three flow IDs.
            if (argumentChecker.checkCount(flowID.length, hitCount)) {
                // ０〜ULONG_MAXの範囲のチェック
                argumentChecker.check(0L, 4294967295L, flowID);
            }
            if (argumentChecker.checkCount(blockNo.length, hitCount)) {
                // ０〜USHORT_MAXの範囲のチェック
                argumentChecker.check(0, 65535, blockNo);
            }
            if (argumentChecker.checkCount(paramString.length, hitCount)) {
                // パラメータ文字列は値のチェックを行わない
            }
        }

        // The arrays are kept by reference, so later changes made by the caller show through the
        // getters.
        this.searchedWord = searchedWord;
        this.hitCount = hitCount;
        this.xmlString = xmlString;
        this.resultString = resultString;
        this.flowID = flowID;
        this.blockNo = blockNo;
        this.paramString = paramString;
    }

}
