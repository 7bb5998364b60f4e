/*
 * Reads table-of-contents rows into objects, each holding an id, a view_id, a caption, a link and
 * a hierarchy value in its COLV_ fields. getSelectAllString builds a five-column SELECT from the
 * COLN_ constants, and setDaoDataList reads the cursor back by position in that same order,
 * creating one new instance per row. Both constructors fix the database name to "kjroot.db", and
 * addPrimaryKey registers content_list_id as the key column with DaoBase.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * 目次リストの情報を保持するデータアクセス
 */
public class Daotbl_contentlist extends DaoBase {

    /**
     * 目次リストを識別IDを表す文字列<br>
     */
    public static final String COLN_content_list_id = "content_list_id";

    /**
     * 目次項目を関連づけるview_idを表す文字列<br>
     */
    public static final String COLN_view_id = "view_id";

    /**
     * 目次キャプションを表す文字列<br>
     */
    public static final String COLN_caption = "caption";

    /**
     * 有効リンクの場合、リンク文字列を表す文字列<br>
     */
    public static final String COLN_link = "link";

    /**
     * 階層構造を表す文字列<br>
     */
    public static final String COLN_hierarchy = "hierarchy";

    /** 目次リストを識別ID */
    private Integer COLV_content_list_id = null;

    /** 目次項目を関連づけるview_id */
    private Integer COLV_view_id = null;

    /** 目次キャプション */
    private String COLV_caption = null;

    /** 有効リンクの場合、リンク文字列 */
    private String COLV_link = null;

    /** 階層構造 */
    private Integer COLV_hierarchy = null;

    /**
     * 目次リストの情報を保持するデータアクセスを生成します。
     * @param context コンテキスト
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_contentlist(Context context) throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // Only the context comes from the caller; the database name is always "kjroot.db".
        super(context, "kjroot.db");
    }

    /**
     * 目次リストの情報を保持するデータアクセスを生成します。
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_contentlist() throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // Same database name with a null context. setDaoDataList uses this form for each row
        // object it creates.
        super(null, "kjroot.db");
    }

    /**
     * テーブルのキーを追加します。
     */
    public void addPrimaryKey() {
        // Hands content_list_id to DaoBase.addPrimaryKeys as the key column.
        super.addPrimaryKeys(Daotbl_contentlist.COLN_content_list_id);
    }

    /**
     * 目次キャプションを取得します。
     *
     * @return 目次キャプション
     */
    public String getCOLV_caption() {
        return COLV_caption;
    }

    /**
     * 目次リストを識別IDを取得します。
     *
     * @return 目次リストを識別ID
     */
    public Integer getCOLV_content_list_id() {
        return COLV_content_list_id;
    }

    /**
     * 階層構造を取得します。
     * @return 階層構造
     */
    public Integer getCOLV_hierarchy() {
        return COLV_hierarchy;
    }

    /**
     * 有効リンクの場合、リンク文字列を取得します。
     *
     * @return 有効リンクの場合、リンク文字列
     */
    public String getCOLV_link() {
        return COLV_link;
    }

    /**
     * 目次項目を関連づけるview_idを取得します。
     *
     * @return 目次項目を関連づけるview_id
     */
    public Integer getCOLV_view_id() {
        return COLV_view_id;
    }

    /**
     * 全カラムを取得するSELECT文を生成して返します。
     * @param order
     *            「order by」句に設定するソート順
     * @return SELECT（全てのカラム）文字列
     * @throws SecurityException
     *             セキュリティ例外
     * @throws ClassNotFoundException
     *             クラスが見つからない場合
     */
    protected String getSelectAllString(final String order)
            throws SecurityException, ClassNotFoundException {
        // The statement is built from the COLN_ constants, with ", " after each column but the
        // last. It reads " SELECT content_list_id, view_id, caption, link, hierarchy FROM "
        // followed by the table name. Adding a column means putting concat(", ") on the current
        // last one and adding a matching read at the same position in setDaoDataList.
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT ");
        sb.append(COLN_content_list_id.concat(", "));
        sb.append(COLN_view_id.concat(", "));
        sb.append(COLN_caption.concat(", "));
        sb.append(COLN_link.concat(", "));
        sb.append(COLN_hierarchy);
        sb.append(" FROM ");
        sb.append(getTableName());
        // order must be non-null, since equals is called on it; "" leaves out ORDER BY. Any other
        // text, such as "hierarchy, content_list_id", is appended as raw SQL.
        if (!order.equals("")) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }

    /**
     * 目次キャプションを設定します。
     *
     * @param COLV_caption
     *            目次キャプション
     */
    public void setCOLV_caption(final String COLV_caption) {
        this.COLV_caption = COLV_caption;
    }

    /**
     * 目次リストを識別IDを設定します。
     *
     * @param COLV_content_list_id
     *            目次リストを識別ID
     */
    public void setCOLV_content_list_id(final Integer COLV_content_list_id) {
        this.COLV_content_list_id = COLV_content_list_id;
    }

    /**
     * 階層構造を設定します。
     * @param COLV_hierarchy
     *            階層構造
     */
    public void setCOLV_hierarchy(final Integer COLV_hierarchy) {
        this.COLV_hierarchy = COLV_hierarchy;
    }

    /**
     * 有効リンクの場合、リンク文字列を設定します。
     *
     * @param COLV_link
     *            有効リンクの場合、リンク文字列
     */
    public void setCOLV_link(final String COLV_link) {
        this.COLV_link = COLV_link;
    }

    /**
     * 目次項目を関連づけるview_idを設定します。
     *
     * @param COLV_view_id
     *            目次項目を関連づけるview_id
     */
    public void setCOLV_view_id(final Integer COLV_view_id) {
        this.COLV_view_id = COLV_view_id;
    }

    /**
     * カーソルの形式で渡されたデータをリスト形式に変換して返します。
     * 選択されたカラムは引数のクラスの変数にインスタンスを生成して代入します。
     * @param cursor
     *            選択済みのカーソル
     * @return リスト形式のデータ、データが存在しない場合空のArrayListを返す。<BR>
     *         カーソルのクローズは当メソッド内で行います。
     * @throws ClassNotFoundException
     *             指定されたクラスが見つからない場合
     * @throws SecurityException
     *             セキュリティ例外
     * @throws NoSuchMethodException
     *             メソッドがない場合
     * @throws IllegalAccessException
     *             不正アクセス
     * @throws InstantiationException
     *             インスタンスが生成できない場合
     * @throws IllegalArgumentException
     *             不正な引数の場合
     * @throws InvocationTargetException
     *             呼び先で例外が発生した場合
     */
    protected ArrayList<DaoBase> setDaoDataList(final Cursor cursor)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalAccessException, InstantiationException, IllegalArgumentException,
            InvocationTargetException {
        // Starts empty, so a cursor without rows gives an empty list, not null.
        ArrayList<DaoBase> list = new ArrayList<DaoBase>();
        Daotbl_contentlist dao;

        try {
            while (cursor.moveToNext()) {
            	// index is reset for each row, so positions 0 to 4 match the column order written
            	// by getSelectAllString.
            	int index = 0;
                dao = new Daotbl_contentlist();
                // content_list_id, view_id and hierarchy are read as integers with the flag false;
                // caption and link are read as strings at positions 2 and 3.
                dao.setCOLV_content_list_id(
                		this.getIntData(cursor, index++, false));
                dao.setCOLV_view_id(this.getIntData(cursor, index++, false));
                dao.setCOLV_caption(this.getStrData(cursor, index++));
                dao.setCOLV_link(this.getStrData(cursor, index++));
                dao.setCOLV_hierarchy(this.getIntData(cursor, index++, false));
                list.add(dao);
            }

        } finally {
            // The cursor is closed here even when a read throws, so callers must not use it
            // afterwards.
            cursor.close();
        }

        // List order follows the cursor, and therefore any ORDER BY used in the query.
        return list;
    }

}
