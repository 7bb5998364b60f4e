/*
 * Holds a static ViewEntry array that starts empty; getEntries returns that same array, not a
 * copy.
 */
package jp.co.welrirel.xmdf.xmdfng;

public class ViewEntryRegistry {
    /** View情報のリスト. */
    private static ViewEntry[] entries = new ViewEntry[0];

    /**
     * entries を取得します。
     * @return entries
     */
    public static ViewEntry[] getEntries() {
        return entries;
    }
}
