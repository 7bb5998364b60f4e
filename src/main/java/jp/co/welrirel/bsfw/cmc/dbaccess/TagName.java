/*
 * Deprecated holder of one name string, read from column 0 of a cursor queried with
 * getQueryColumns, which lists only the title index column. TagNameComparator sorts entries by
 * that string in ascending String.compareTo order.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.welrirel.bsfw.cmc.provider.TitleIndexTable;

/**
 * タグ名.
 */
@Deprecated
public class TagName {

    /*
     * コンテンツ情報DBから取得する情報.
     */
    @Deprecated
    private static final String queryColumns[] =
        { TitleIndexTable.COLUMN_TITLE_INDEX };

    /** タグ名 */
    @Deprecated
    private String name = null;

    /**
     * コンストラクタ.
     *
     * @param cursor カーソル
     */
    @Deprecated
    TagName(Cursor cursor) {

        name = cursor.getString(0);

    }

    /**
     * DB検索に用いるカラムの一覧を返す.
     *
     * @return DB検索に用いるカラムの一覧
     */
    @Deprecated
    static String[] getQueryColumns() {
        return queryColumns;
    }

    /**
     * タグ名を取得する.
     *
     * @return  タグ名
     */
    @Deprecated
    public String getName() {
        return name;
    }

    /**
     * タグ名に沿ってソートを行う
     */
    @Deprecated
    static class TagNameComparator implements Comparator<TagName>, Serializable {

        private static final long serialVersionUID = 7980019612817392519L;

        /**
         * タグ名に沿ってソートを行う
         *
         * @param obj0
         *            比較対象1
         * @param obj1
         *            比較対象2
         * @return 比較結果
         */
        public int compare(TagName obj0, TagName obj1) {

            // A null entry or a null name throws NullPointerException. Otherwise the order follows
            // UTF-16 char values, so "B" sorts before "a".
            return obj0.getName().compareTo(obj1.getName());
        }
    }
}
