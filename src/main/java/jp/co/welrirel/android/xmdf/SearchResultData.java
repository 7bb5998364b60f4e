package jp.co.welrirel.android.xmdf;

/**
 * 検索結果データクラス
 */
public class SearchResultData {
    private int blockNo;

    private long charID;

    private long flowID;

    private String resultString;

    /**
     * コンストラクタ
     *
     * @param resultString
     *            検索文字列
     * @param flowID
     *            FlowID
     * @param charID
     *            charID
     * @param blockNo
     *            BlockNo
     */
    public SearchResultData(String resultString, long flowID, long charID,
            int blockNo) {

        // The checks run before any field is set. resultString is not checked and may be null.
        ArgumentCheck argCheck = ArgumentCheck.getInstance();

        // flowIDはULONGの最大値まで（0〜4294967295（0x00000000〜0xFFFFFFFF））の整数
        argCheck.check(0L, 4294967295L, flowID);
        // charIDもULONGの最大値まで（0〜4294967295（0x00000000〜0xFFFFFFFF））の整数
        argCheck.check(0L, 4294967295L, charID);
        // blockNoはUSHORTの最大値まで（0〜65535（0x0000〜0xFFFF））の整数
        argCheck.check(0, 65535, blockNo);

        // Fields are assigned only after the flowID, charID and blockNo range checks pass.
        this.resultString = resultString;
        this.flowID = flowID;
        this.charID = charID;
        this.blockNo = blockNo;
    }

    /**
     * BlockNoのgetter
     *
     * @return BlockNo
     */
    public int getBlockNo() {
        return blockNo;
    }

    /**
     * charIDのgetter
     *
     * @return charID
     */
    public long getCharID() {
        return charID;
    }

    /**
     * flowIDのgetter
     *
     * @return flowID
     */
    public long getFlowID() {
        return flowID;
    }

    /**
     * 検索文字列のgetter
     *
     * @return 検索文字列
     */
    public String getResultString() {
        return resultString;
    }

}
