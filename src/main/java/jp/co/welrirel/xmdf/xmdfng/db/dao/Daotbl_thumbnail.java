/*
 * Reads thumbnail-list rows into objects whose COLV_ fields hold an id, a view_id, a display
 * order, a level, a size, a background colour, a page expression, a file type and name, a caption
 * and a link. getSelectAllString selects every COLN_ column of the class, twelve in all, in
 * declaration order. setDaoDataListAllColumn reads them back by the same positions into one new
 * instance per row, so every field of a loaded row is assigned. Both constructors use "kjroot.db",
 * and addPrimaryKey registers thumbnail_id with DaoBase.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * サムネイルリストの情報を保持するデータアクセス
 */
public class Daotbl_thumbnail extends DaoBase {

    /**
     * サムネイルリストの識別IDを表す文字列<br>
     */
    public static final String COLN_thumbnail_id = "thumbnail_id";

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
     * サムネイル画像の幅を表す文字列<br>
     */
    public static final String COLN_width = "width";

    /**
     * サムネイル画像の高さを表す文字列<br>
     */
    public static final String COLN_height = "height";

    /**
     * サムネイル画像の背景色を表す文字列<br>
     */
    public static final String COLN_bgcolor = "bgcolor";

    /**
     * サムネイル画像を表示するページの利用式を表す文字列<br>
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
     * サムネイル画像のキャプションを表す文字列<br>
     */
    public static final String COLN_caption = "caption";

    /**
     * リンク文字列を表す文字列<br>
     */
    public static final String COLN_link = "link";

    /** サムネイルリストの識別ID */
    private Integer COLV_thumbnail_id = null;

    /** view_id */
    private Integer COLV_view_id = null;

    /** 表示順序 */
    private Integer COLV_dsp_order = null;

    /** 最下位階層かどうかのフラグ */
    private Integer COLV_level = null;

    /** サムネイル画像の幅 */
    private Integer COLV_width = null;

    /** サムネイル画像の高さ */
    private Integer COLV_height = null;

    /** サムネイル画像の背景色 */
    private Integer COLV_bgcolor = null;

    /** サムネイル画像を表示するページの利用式 */
    private Integer COLV_page_expression = null;

    /** ファイル形式 */
    private Integer COLV_file_type = null;

    /** ファイル名 */
    private String COLV_file_name = null;

    /** サムネイル画像のキャプション */
    private String COLV_caption = null;

    /** リンク文字列 */
    private String COLV_link = null;

    /**
     * サムネイルリストの情報を保持するデータアクセスを生成します。
     * @param context コンテキスト
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_thumbnail(Context context) throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // The database name is fixed to "kjroot.db"; only the context is taken from the caller.
        super(context, "kjroot.db");
    }

    /**
     * サムネイルリストの情報を保持するデータアクセスを生成します。
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_thumbnail() throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // Null context with the same database name. setDaoDataListAllColumn builds each row object
        // through this constructor.
        super(null, "kjroot.db");
    }

    /**
     * テーブルのキーを追加します。
     */
    public void addPrimaryKey() {
        // Registers thumbnail_id as the key column through DaoBase.addPrimaryKeys.
        super.addPrimaryKeys(Daotbl_thumbnail.COLN_thumbnail_id);
    }

    /**
     * サムネイル画像の背景色を取得します。
     * @return サムネイル画像の背景色
     */
    public Integer getCOLV_bgcolor() {
        return COLV_bgcolor;
    }

    /**
     * サムネイル画像のキャプションを取得します。
     *
     * @return サムネイル画像のキャプション
     */
    public String getCOLV_caption() {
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
     *
     * @return ファイル名
     */
    public String getCOLV_file_name() {
        return COLV_file_name;
    }

    /**
     * ファイル形式を取得します。
     *
     * @return ファイル形式
     */
    public Integer getCOLV_file_type() {
        return COLV_file_type;
    }

    /**
     * サムネイル画像の高さを取得します。
     * @return サムネイル画像の高さ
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
     * リンク文字列を取得します。
     *
     * @return リンク文字列
     */
    public String getCOLV_link() {
        return COLV_link;
    }

    /**
     * サムネイル画像を表示するページの利用式を取得します。
     * @return サムネイル画像を表示するページの利用式
     */
    public Integer getCOLV_page_expression() {
        return COLV_page_expression;
    }

    /**
     * サムネイルリストの識別IDを取得します。
     *
     * @return サムネイルリストの識別ID
     */
    public Integer getCOLV_thumbnail_id() {
        return COLV_thumbnail_id;
    }

    /**
     * view_idを取得します。
     *
     * @return view_id
     */
    public Integer getCOLV_view_id() {
        return COLV_view_id;
    }

    /**
     * サムネイル画像の幅を取得します。
     * @return サムネイル画像の幅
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
        // Writes " SELECT " and then the twelve column names, each followed by ", " except the
        // last (link), then " FROM " and the table name. The resulting position of each name is
        // the position setDaoDataListAllColumn reads it from.
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT ");
        sb.append(COLN_thumbnail_id.concat(", "));
        sb.append(COLN_view_id.concat(", "));
        sb.append(COLN_dsp_order.concat(", "));
        sb.append(COLN_level.concat(", "));
        sb.append(COLN_width.concat(", "));
        sb.append(COLN_height.concat(", "));
        sb.append(COLN_bgcolor.concat(", "));
        sb.append(COLN_page_expression.concat(", "));
        sb.append(COLN_file_type.concat(", "));
        sb.append(COLN_file_name.concat(", "));
        // caption sits at position 10, between file_name and link. Moving or removing it here
        // without changing the reader would put link's value into the caption field.
        sb.append(COLN_caption.concat(", "));
        sb.append(COLN_link);
        sb.append(" FROM ");
        sb.append(getTableName());
        // order must not be null; "" means no ORDER BY clause. For example, "dsp_order" appends "
        // ORDER BY dsp_order" unchanged, as raw SQL.
        if (!order.equals("")) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }

    /**
     * サムネイル画像の背景色を設定します。
     * @param COLV_bgcolor
     *            サムネイル画像の背景色
     */
    public void setCOLV_bgcolor(final Integer COLV_bgcolor) {
        this.COLV_bgcolor = COLV_bgcolor;
    }

    /**
     * サムネイル画像のキャプションを設定します。
     *
     * @param COLV_caption
     *            サムネイル画像のキャプション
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
     *
     * @param COLV_file_name
     *            ファイル名
     */
    public void setCOLV_file_name(final String COLV_file_name) {
        this.COLV_file_name = COLV_file_name;
    }

    /**
     * ファイル形式を設定します。
     *
     * @param COLV_file_type
     *            ファイル形式
     */
    public void setCOLV_file_type(final Integer COLV_file_type) {
        this.COLV_file_type = COLV_file_type;
    }

    /**
     * サムネイル画像の高さを設定します。
     * @param COLV_height
     *            サムネイル画像の高さ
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
     * リンク文字列を設定します。
     *
     * @param COLV_link
     *            リンク文字列
     */
    public void setCOLV_link(final String COLV_link) {
        this.COLV_link = COLV_link;
    }

    /**
     * サムネイル画像を表示するページの利用式を設定します。
     * @param COLV_page_expression
     *            サムネイル画像を表示するページの利用式
     */
    public void setCOLV_page_expression(final Integer COLV_page_expression) {
        this.COLV_page_expression = COLV_page_expression;
    }

    /**
     * サムネイルリストの識別IDを設定します。
     *
     * @param COLV_thumbnail_id
     *            サムネイルリストの識別ID
     */
    public void setCOLV_thumbnail_id(final Integer COLV_thumbnail_id) {
        this.COLV_thumbnail_id = COLV_thumbnail_id;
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
     * サムネイル画像の幅を設定します。
     * @param COLV_width
     *            サムネイル画像の幅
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
        // An empty result set returns this empty list, never null.
        ArrayList<DaoBase> list = new ArrayList<DaoBase>();
        Daotbl_thumbnail dao;

        try {
            // Each pass takes the next row until moveToNext returns false after the last one.
            while (cursor.moveToNext()) {
            	// index is set back to 0 per row and incremented after each read, walking
            	// positions 0 (thumbnail_id) through 11 (link).
            	int index = 0;
                // A new object per row, so list entries do not share fields; this instance only
                // supplies the read helpers.
                dao = new Daotbl_thumbnail();
                dao.setCOLV_thumbnail_id(
                        this.getIntData(cursor, index++, false));
                dao.setCOLV_view_id(this.getIntData(cursor, index++, false));
                dao.setCOLV_dsp_order(this.getIntData(cursor, index++, false));
                dao.setCOLV_level(this.getIntData(cursor, index++, false));
                dao.setCOLV_width(this.getIntData(cursor, index++, false));
                dao.setCOLV_height(this.getIntData(cursor, index++, false));
                // bgcolor is the only column here read with true as getIntData's third argument;
                // every other integer column passes false.
                dao.setCOLV_bgcolor(this.getIntData(cursor, index++, true));
                dao.setCOLV_page_expression(
                        this.getIntData(cursor, index++, false));
                dao.setCOLV_file_type(this.getIntData(cursor, index++, false));
                // Positions 9, 10 and 11 are read as strings: file_name, caption and link, in the
                // order the SELECT names them.
                dao.setCOLV_file_name(this.getStrData(cursor, index++));
                dao.setCOLV_caption(this.getStrData(cursor, index++));
                dao.setCOLV_link(this.getStrData(cursor, index++));
                list.add(dao);
            }

        } finally {
            // The finally block closes the cursor even if a read or constructor throws, so the
            // caller must not reuse it.
            cursor.close();
        }

        // Rows come out in cursor order, so an ORDER BY from getSelectAllString decides the list
        // order.
        return list;
    }

}
