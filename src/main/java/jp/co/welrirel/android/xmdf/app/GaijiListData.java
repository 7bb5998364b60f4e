package jp.co.welrirel.android.xmdf.app;

/**
 * GaijiListData を格納するクラス
 *
 */
public class GaijiListData {
    private String mFileName = null;
    private String mResultString = null;
    private boolean mIsHeadItem = false;
    /**
     * -1 means no flow ID and no block number have been set yet.
     */
    private long mFlowID = -1;
    private int mBlockNo = -1;
    private int mTableNum = 0;
    private int mAddId = 0;
    
    /**
     * GaijiInfo.getAddIdを返す
     * 
     * @return mAddId GaijiInfo.getAddIdを返す
     */
    public int getAddId() {
        return mAddId;
    }

    /**
     * GaijiTableInfo.getBlockIndexから取得したブロックNoを返す
     * 
     * @return mBlockNo GaijiTableInfo.getBlockIndexから取得したブロックNoを返す
     */
    public int getBlockNo() {
        return mBlockNo;
    }

    /**
     * ファイル名を返す
     * 
     * @return ファイル名
     */
    public String getFileName() {
        return mFileName;
    }
    
    /**
     * GaijiTableInfo.getFlowIDから取得したフローIDを返す
     * 
     * @return mFlowID GaijiTableInfo.getFlowIDから取得したフローIDを返す
     */
    public long getFlowID() {
        return mFlowID;
    }

    /**
     * 検索結果文字列を返す
     * 
     * @return 検索結果文字列
     */
    public String getResultString() {
        return mResultString;
    }

    /**
     * GaijiTableInfo.getTableNoから取得したテーブルNoを返す
     * 
     * @return mTableNum GaijiTableInfo.getTableNoから取得したテーブルNoを返す
     */
    public int getTableNum() {
        return mTableNum;
    }

    /**
     * 先頭のアイテムか判断する
     * 
     * @return mIsHeadItem 先頭のアイテムならtrueを返す
     */
    public boolean isHeadItem() {
        return mIsHeadItem;
    }

    /**
     * getAddId にセットする
     * 
     * @param mAddId getAddId にセットする
     */
    public void setAddId(int mAddId) {
        this.mAddId = mAddId;
    }

    /**
     * getBlockNo にセットする
     * 
     * @param mBlockNo getBlockNo にセットする
     */
    public void setBlockNo(int mBlockNo) {
        this.mBlockNo = mBlockNo;
    }

    /**
     * ファイル名をセットする
     * 
     * @param filename ファイル名をセットする
     */
    public void setFileName(String filename) {
        this.mFileName = filename;
    }

    /**
     * GaijiTableInfo.getFlowIDから取得したフローID をセットする
     * 
     * @param mFlowID GaijiTableInfo.getFlowIDから取得したフローID をセットする
     */
    public void setFlowID(long mFlowID) {
        this.mFlowID = mFlowID;
    }

    /**
     * 最初のアイテムかどうかセットをする
     * 
     * @param isHead 最初のアイテムならtrueをセットする
     */
    public void setIsHeadItem(boolean isHead) {
        this.mIsHeadItem = isHead;
    }

    /**
     * 検索結果文字列をセットする
     * 
     * @param resultString 検索結果文字列
     */
    public void setResultString(String resultString) {
        this.mResultString = resultString;
    }

    /**
     * GaijiTableInfo.getTableNoから取得したテーブルNo をセットする
     * 
     * @param mTableNum GaijiTableInfo.getTableNoから取得したテーブルNo をセットする
     */
    public void setTableNum(int mTableNum) {
        this.mTableNum = mTableNum;
    }
}
