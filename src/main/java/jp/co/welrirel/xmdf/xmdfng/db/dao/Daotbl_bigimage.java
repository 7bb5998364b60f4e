/*
 * Maps rows of the tbl_bigimage table to objects: each instance holds one row's values in its
 * COLV_ fields, and through the DaoBase methods it overrides it also builds the SELECT statement
 * and turns the resulting cursor into a list of new instances. getSelectAllString names eleven
 * columns in a fixed order, and setDaoDataListAllColumn reads the cursor by position in that same
 * order, so the two must always be changed together. bigimage_id, view_id and caption are not in
 * that select list, so rows built by setDaoDataListAllColumn leave those three fields null.
 * addPrimaryKey registers bigimage_id as the key column with DaoBase.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * 大画像リストの情報を保持するデータアクセス
 */
public class Daotbl_bigimage extends DaoBase {

    /** "SELECT" 文字列 */
    private static final String SELECT_ALL_STRING
            = " SELECT dsp_order,level,width,height,bgcolor,page_expression,file_type,file_name,"
            + "link_type,link_view_id,link FROM ";

    /**
     * 拡大画像の識別IDを表す文字列<br>
     */
    public static final String COLN_bigimage_id = "bigimage_id";

    /**
     * view_idを表す文字列<br>
     */
    public static final String COLN_view_id = "view_id";

    /**
     * 表示順序を表す文字列<br>
     */
    public static final String COLN_dsp_order = "dsp_order";

    /**
     * 最下位階層かどうかのフラグを表す文字列<br>
     */
    public static final String COLN_level = "level";

    /**
     * 拡大画像の幅を表す文字列<br>
     */
    public static final String COLN_width = "width";

    /**
     * 拡大画像の高さを表す文字列<br>
     */
    public static final String COLN_height = "height";

    /**
     * 拡大画像の背景色を表す文字列<br>
     */
    public static final String COLN_bgcolor = "bgcolor";

    /**
     * 拡大画像を表示するページの利用式を表す文字列<br>
     */
    public static final String COLN_page_expression = "page_expression";

    /**
     * ファイル形式を表す文字列<br>
     */
    public static final String COLN_file_type = "file_type";

    /**
     * ファイル名を表す文字列<br>
     */
    public static final String COLN_file_name = "file_name";

    /**
     * 拡大画像のキャプションを表す文字列<br>
     */
    public static final String COLN_caption = "caption";

    /**
     * リンク形式を表す文字列<br>
     */
    public static final String COLN_link_type = "link_type";

    /**
     * リンク形式が開始位置の場合の表示順序を表す文字列<br>
     */
    public static final String COLN_link_view_id = "link_view_id";

    /**
     * リンク形式がURIの場合のリンク文字列を表す文字列<br>
     */
    public static final String COLN_link = "link";

    /** 拡大画像の識別ID */
    private Integer COLV_bigimage_id = null;

    /** view_id */
    private Integer COLV_view_id = null;

    /** 表示順序 */
    private Integer COLV_dsp_order = null;

    /** 最下位階層かどうかのフラグ */
    private Integer COLV_level = null;

    /** 拡大画像の幅 */
    private Integer COLV_width = null;

    /** 拡大画像の高さ */
    private Integer COLV_height = null;

    /** 拡大画像の背景色 */
    private Integer COLV_bgcolor = null;

    /** 拡大画像を表示するページの利用式 */
    private Integer COLV_page_expression = null;

    /** ファイル形式 */
    private Integer COLV_file_type = null;

    /** ファイル名 */
    private String COLV_file_name = null;

    /** 拡大画像のキャプション */
    private String COLV_caption = null;

    /** リンク形式 */
    private Integer COLV_link_type = null;

    /** リンク形式が開始位置の場合の表示順序 */
    private Integer COLV_link_view_id = null;

    /** リンク形式がURIの場合のリンク文字列 */
    private String COLV_link = null;

    /**
     * 大画像リストの情報を保持するデータアクセスを生成します。
     * @param context コンテキスト
     * @param dbpathName データベースのパス名
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_bigimage(Context context, String dbpathName) throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // Passes the caller's context and database path straight to DaoBase. Use this form when
        // the caller must choose the database path; the no-argument form always passes a null
        // context and the fixed name "BigImage.db".
        super(context, dbpathName);
    }

    /**
     * 大画像リストの情報を保持するデータアクセスを生成します。
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_bigimage() throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // setDaoDataListAllColumn uses this form for every row object it builds. Each loaded row
        // is therefore constructed with a null context and "BigImage.db", whatever path the
        // querying instance was opened with.
        super(null, "BigImage.db");
    }

    /**
     * テーブル名を取得します。
     * @return テーブル名
     */
    public static String getTableNameCst() {
        // Static, so the table name is available without building an instance. getSelectAllString
        // does not use it; the query takes its name from the inherited getTableName.
        return "tbl_bigimage";
    }

    /**
     * テーブルのキーを追加します。
     */
    public void addPrimaryKey() {
        // Hands bigimage_id to DaoBase.addPrimaryKeys as the key column of this table.
        super.addPrimaryKeys(Daotbl_bigimage.COLN_bigimage_id);
    }

    /**
     * 拡大画像の背景色を取得します。
     * @return 拡大画像の背景色
     */
    public Integer getCOLV_bgcolor() {
        return COLV_bgcolor;
    }

    /**
     * 拡大画像の識別IDを取得します。
     * @return 拡大画像の識別ID
     */
    public Integer getCOLV_bigimage_id() {
        // Stays null for rows loaded through setDaoDataListAllColumn, because bigimage_id is not
        // in SELECT_ALL_STRING. Only an explicit setCOLV_bigimage_id call fills it.
        return COLV_bigimage_id;
    }

    /**
     * 拡大画像のキャプションを取得します。
     * @return 拡大画像のキャプション
     */
    public String getCOLV_caption() {
        // Also null after a load through setDaoDataListAllColumn, since caption is not among the
        // selected columns.
        return COLV_caption;
    }

    /**
     * 表示順序を取得します。
     * @return 表示順序
     */
    public Integer getCOLV_dsp_order() {
        return COLV_dsp_order;
    }

    /**
     * ファイル名を取得します。
     * @return ファイル名
     */
    public String getCOLV_file_name() {
        return COLV_file_name;
    }

    /**
     * ファイル形式を取得します。
     * @return ファイル形式
     */
    public Integer getCOLV_file_type() {
        return COLV_file_type;
    }

    /**
     * 拡大画像の高さを取得します。
     * @return 拡大画像の高さ
     */
    public Integer getCOLV_height() {
        return COLV_height;
    }

    /**
     * 最下位階層かどうかのフラグを取得します。
     * @return 最下位階層かどうかのフラグ
     */
    public Integer getCOLV_level() {
        return COLV_level;
    }

    /**
     * リンク形式がURIの場合のリンク文字列を取得します。
     * @return リンク形式がURIの場合のリンク文字列
     */
    public String getCOLV_link() {
        return COLV_link;
    }

    /**
     * リンク形式を取得します。
     *
     * @return リンク形式
     */
    public Integer getCOLV_link_type() {
        return COLV_link_type;
    }

    /**
     * リンク形式が開始位置の場合の表示順序を取得します。
     *
     * @return リンク形式が開始位置の場合の表示順序
     */
    public Integer getCOLV_link_view_id() {
        return COLV_link_view_id;
    }

    /**
     * 拡大画像を表示するページの利用式を取得します。
     * @return 拡大画像を表示するページの利用式
     */
    public Integer getCOLV_page_expression() {
        return COLV_page_expression;
    }

    /**
     * view_idを取得します。
     *
     * @return view_id
     */
    public Integer getCOLV_view_id() {
        // Also null after a load through setDaoDataListAllColumn, since view_id is not among the
        // selected columns.
        return COLV_view_id;
    }

    /**
     * 拡大画像の幅を取得します。
     * @return 拡大画像の幅
     */
    public Integer getCOLV_width() {
        return COLV_width;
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
        // Joins SELECT_ALL_STRING, the table name and an optional ORDER BY clause. order must not
        // be null, because equals is called on it; the empty string means no ORDER BY. Example:
        // with order "dsp_order" the statement ends with the table name followed by " ORDER BY
        // dsp_order".
        StringBuffer sb = new StringBuffer();
        sb.append(SELECT_ALL_STRING);
        sb.append(getTableName());
        // order is appended as raw SQL text, not bound as a parameter. It can therefore list
        // several columns with a direction, such as "level, dsp_order DESC".
        if (!order.equals("")) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }

    /**
     * 拡大画像の背景色を設定します。
     * @param COLV_bgcolor
     *            拡大画像の背景色
     */
    public void setCOLV_bgcolor(final Integer COLV_bgcolor) {
        this.COLV_bgcolor = COLV_bgcolor;
    }

    /**
     * 拡大画像の識別IDを設定します。
     * @param COLV_bigimage_id
     *            拡大画像の識別ID
     */
    public void setCOLV_bigimage_id(final Integer COLV_bigimage_id) {
        this.COLV_bigimage_id = COLV_bigimage_id;
    }

    /**
     * 拡大画像のキャプションを設定します。
     * @param COLV_caption
     *            拡大画像のキャプション
     */
    public void setCOLV_caption(final String COLV_caption) {
        this.COLV_caption = COLV_caption;
    }

    /**
     * 表示順序を設定します。
     * @param COLV_dsp_order
     *            表示順序
     */
    public void setCOLV_dsp_order(final Integer COLV_dsp_order) {
        this.COLV_dsp_order = COLV_dsp_order;
    }

    /**
     * ファイル名を設定します。
     * @param COLV_file_name
     *            ファイル名
     */
    public void setCOLV_file_name(final String COLV_file_name) {
        this.COLV_file_name = COLV_file_name;
    }

    /**
     * ファイル形式を設定します。
     * @param COLV_file_type
     *            ファイル形式
     */
    public void setCOLV_file_type(final Integer COLV_file_type) {
        this.COLV_file_type = COLV_file_type;
    }

    /**
     * 拡大画像の高さを設定します。
     * @param COLV_height
     *            拡大画像の高さ
     */
    public void setCOLV_height(final Integer COLV_height) {
        this.COLV_height = COLV_height;
    }

    /**
     * 最下位階層かどうかのフラグを設定します。
     * @param COLV_level
     *            最下位階層かどうかのフラグ
     */
    public void setCOLV_level(final Integer COLV_level) {
        this.COLV_level = COLV_level;
    }

    /**
     * リンク形式がURIの場合のリンク文字列を設定します。
     * @param COLV_link
     *            リンク形式がURIの場合のリンク文字列
     */
    public void setCOLV_link(final String COLV_link) {
        this.COLV_link = COLV_link;
    }

    /**
     * リンク形式を設定します。
     * @param COLV_link_type
     *            リンク形式
     */
    public void setCOLV_link_type(final Integer COLV_link_type) {
        this.COLV_link_type = COLV_link_type;
    }

    /**
     * リンク形式が開始位置の場合の表示順序を設定します。
     * @param COLV_link_view_id
     *            リンク形式が開始位置の場合の表示順序
     */
    public void setCOLV_link_view_id(final Integer COLV_link_view_id) {
        this.COLV_link_view_id = COLV_link_view_id;
    }

    /**
     * 拡大画像を表示するページの利用式を設定します。
     * @param COLV_page_expression
     *            拡大画像を表示するページの利用式
     */
    public void setCOLV_page_expression(final Integer COLV_page_expression) {
        this.COLV_page_expression = COLV_page_expression;
    }

    /**
     * view_idを設定します。
     *
     * @param COLV_view_id
     *            view_id
     */
    public void setCOLV_view_id(final Integer COLV_view_id) {
        this.COLV_view_id = COLV_view_id;
    }

    /**
     * 拡大画像の幅を設定します。
     * @param COLV_width
     *            拡大画像の幅
     */
    public void setCOLV_width(final Integer COLV_width) {
        this.COLV_width = COLV_width;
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
    protected ArrayList<DaoBase> setDaoDataListAllColumn(final Cursor cursor)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalAccessException, InstantiationException, IllegalArgumentException,
            InvocationTargetException {
        // The list starts empty, so a cursor with no rows yields an empty list rather than null.
        ArrayList<DaoBase> list = new ArrayList<DaoBase>();
        Daotbl_bigimage dao;

        try {
            // moveToNext advances one row per pass and returns false after the last row, which
            // ends the loop.
            while (cursor.moveToNext()) {
            	// index restarts at 0 for every row and is bumped after each read, so positions
            	// follow SELECT_ALL_STRING: 0 is dsp_order, 6 is file_type, 7 is file_name and 10
            	// is link.
            	int index = 0;
                // A fresh instance per row keeps earlier list entries from being overwritten.
                // Values are read through this instance's helpers but stored on dao.
                dao = new Daotbl_bigimage();
                dao.setCOLV_dsp_order(this.getIntData(cursor, index++, false));
                dao.setCOLV_level(this.getIntData(cursor, index++, false));
                dao.setCOLV_width(this.getIntData(cursor, index++, false));
                dao.setCOLV_height(this.getIntData(cursor, index++, false));
                // bgcolor passes true as the third argument of getIntData, as do link_type and
                // link_view_id below, while the other integer columns pass false. Whatever
                // handling that flag selects in DaoBase applies to those three columns only.
                dao.setCOLV_bgcolor(this.getIntData(cursor, index++, true));
                dao.setCOLV_page_expression(
                		this.getIntData(cursor, index++, false));
                dao.setCOLV_file_type(this.getIntData(cursor, index++, false));
                // Position 7 is read as text. Reading it as an integer, or shifting it, would
                // misalign every later column for every row.
                dao.setCOLV_file_name(this.getStrData(cursor, index++));
                dao.setCOLV_link_type(this.getIntData(cursor, index++, true));
                dao.setCOLV_link_view_id(this.getIntData(cursor, index++, true));
                dao.setCOLV_link(this.getStrData(cursor, index++));
                list.add(dao);
            }

        } finally {
            // Closing in finally releases the cursor both on normal exit and when a read or
            // constructor throws. Callers must not use the cursor after this method returns.
            cursor.close();
        }

        // Entries keep the cursor's row order, so any ORDER BY given to getSelectAllString carries
        // through to the list.
        return list;
    }

}
