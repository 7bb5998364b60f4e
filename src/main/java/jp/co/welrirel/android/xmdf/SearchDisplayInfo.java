/*
 * Carries the state of a search input screen: how many input regions there are and which one has
 * focus, the input text, per-region type codes, table names and edit-box corners, the search type,
 * a flow ID and a page-end flag. The constructor checks counts, codes and ranges through
 * ArgumentCheck before storing anything. It compares the length of each per-region array with
 * inputRegionNum. Fields are then read through getters only.
 */
package jp.co.welrirel.android.xmdf;

/**
 * 検索表示情報クラス
 *
 */
public class SearchDisplayInfo {
    /**
     * Number of input regions, 0 to 255; the length of every per-region array is compared with it.
     */
    private short inputRegionNum;

    private short focusIndex;

    private String inputString;

    private short[] inputTypeList;

    private String[] tableNameList;

    private short searchType;

    /**
     * Unsigned 32-bit flow ID kept in a long, 0 to 4294967295.
     */
    private long flowID;

    /**
     * The four edit-box arrays hold each region's start and end corner. The constructor accepts 0
     * to 65535, but a short holds at most 32767, so only negative values can fall outside that
     * range.
     */
    private short[] editBoxStartXList;

    private short[] editBoxStartYList;

    private short[] editBoxEndXList;

    private short[] editBoxEndYList;

    private boolean isDrawnSearchPageEnd;

    public SearchDisplayInfo(short inputRegionNum, short focusIndex,
            String inputString, short[] inputTypeList, String[] tableNameList,
            short searchType, long flowID, short[] editBoxStartXList,
            short[] editBoxStartYList, short[] editBoxEndXList,
            short[] editBoxEndYList, boolean isDrawnSearchPageEnd)
            throws IllegalArgumentException,RuntimeException {

        // Every array's .length is read below, so a null array ends construction with
        // NullPointerException whatever inputRegionNum is.
        ArgumentCheck argumentCheck = ArgumentCheck.getInstance();
        // inputRegionNum、focusIndexは正常値かチェックする (0-255)
        argumentCheck.check(0, 255, inputRegionNum);
        // focusIndex gets the same 0 to 255 check on its own and is not compared with
        // inputRegionNum.
        argumentCheck.check(0, 255, focusIndex);

        // inputTypeListがinputRegionNum個数分の添字を持つか
        if (argumentCheck.checkCount(inputTypeList.length, inputRegionNum)) { // 一致
            // inputTypeListの要素は編集ボックス属性が1、2、4、8のいずれかか
            argumentCheck.checkflag(inputTypeList, new int[] { 1, 2, 4, 8 });
        }
        // tableNameListがinputRegionNum個数分の添字を持つか
        argumentCheck.checkCount(tableNameList.length, inputRegionNum);
        // searchTypeが正常値かチェックする
        argumentCheck.checkflag(searchType, new int[] { XE_SEARCH_TYPE_NONE,
                XE_SEARCH_TYPE_NORMAL, XE_SEARCH_TYPE_WILDCARD,
                XE_SEARCH_TYPE_BLANKWORD, XE_SEARCH_TYPE_TAILWORD });
        // flowIDはが正常値な範囲かチェックする (0-ULONG_MAX)
        argumentCheck.check(0L, 4294967295L, flowID);
        // editBoxStartXListがinputRegionNum個数分の添字を持つか
        if (argumentCheck.checkCount(editBoxStartXList.length, inputRegionNum)) {
            // editBoxStartXListの要素が0-USHORT_MAXの範囲か
            argumentCheck.check(0, 65535, editBoxStartXList);
        }
        // editBoxStartYListがinputRegionNum個数分の添字を持つか
        if (argumentCheck.checkCount(editBoxStartYList.length, inputRegionNum)) {
            // editBoxStartYListの要素が0-USHORT_MAXの範囲か
            argumentCheck.check(0, 65535, editBoxStartYList);
        }
        // editBoxEndXListがinputRegionNum個数分の添字を持つか
        if (argumentCheck.checkCount(editBoxEndXList.length, inputRegionNum)) {
            // editBoxEndXListの要素が0-USHORT_MAXの範囲か
            argumentCheck.check(0, 65535, editBoxEndXList);
        }
        // editBoxEndYListがinputRegionNum個数分の添字を持つか
        if (argumentCheck.checkCount(editBoxEndYList.length, inputRegionNum)) {
            // editBoxEndYListの要素が0-USHORT_MAXの範囲か
            argumentCheck.check(0, 65535, editBoxEndYList);
        }

        // Arrays are stored by reference; inputString and isDrawnSearchPageEnd are not checked.
        this.inputRegionNum = inputRegionNum;
        this.focusIndex = focusIndex;
        this.inputString = inputString;
        this.inputTypeList = inputTypeList;
        this.tableNameList = tableNameList;
        this.searchType = searchType;
        this.flowID = flowID;
        this.editBoxStartXList = editBoxStartXList;
        this.editBoxStartYList = editBoxStartYList;
        this.editBoxEndXList = editBoxEndXList;
        this.editBoxEndYList = editBoxEndYList;
        this.isDrawnSearchPageEnd = isDrawnSearchPageEnd;
    }

    public short[] getEditBoxEndXList() {
        return editBoxEndXList;
    }

    public short[] getEditBoxEndYList() {
        return editBoxEndYList;
    }

    public short[] getEditBoxStartXList() {
        return editBoxStartXList;
    }

    public short[] getEditBoxStartYList() {
        return editBoxStartYList;
    }

    public long getFlowID() {
        return flowID;
    }

    public short getFocusIndex() {
        return focusIndex;
    }

    public short getInputRegionNum() {
        return inputRegionNum;
    }

    public String getInputString() {
        return inputString;
    }

    public short[] getInputTypeList() {
        return inputTypeList;
    }

    public boolean getIsDrawnSearchPageEnd() {
        return isDrawnSearchPageEnd;
    }

    /**
     * Returns one of the codes the constructor accepts: 0, 1, 2, 4 or 8.
     */
    public short getSearchType() {
        return searchType;
    }

    public String[] getTableNameList() {
        return tableNameList;
    }

    /** 値未指定の定数（境界値） */
    public static final int XE_SEARCH_TYPE_NONE = 0;

    /** 頭一致検索 */
    public static final int XE_SEARCH_TYPE_NORMAL = 1;

    /** 全一致検索 */
    public static final int XE_SEARCH_TYPE_WILDCARD = 2;

    /** 分かち書き検索(頭) */
    public static final int XE_SEARCH_TYPE_BLANKWORD = 4;

    /** 分かち書き検索(尾) */
    public static final int XE_SEARCH_TYPE_TAILWORD = 8;
}
