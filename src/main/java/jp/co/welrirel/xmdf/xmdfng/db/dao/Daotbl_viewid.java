/*
 * Reads per-view rows, each holding an id, a view kind, a root folder, previous and next ids, an
 * effect, a binding, a caption, a volume number and a version. It has two SELECT builders:
 * getSelectAllString includes the version column and getCstSelectAllString leaves it out.
 * selectAll first runs the inherited query and, on SQLiteException, runs the version-less one
 * instead. setDaoDataListAllColumn reads nine columns by position and reads version only when the
 * cursor has a column of that name, so one reader serves both statements. Both constructors use
 * "kjroot.db", and addPrimaryKey registers view_id with DaoBase.
 */
package jp.co.welrirel.xmdf.xmdfng.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * 独自形式の本文に関する情報を保持するデータアクセス
 */
public class Daotbl_viewid extends DaoBase {

    /**表示形式がXMDF */
    public static final int VIEW_XMDF = 0;
    /**表示形式がHTML */
    public static final int VIEW_HTML = 1;
    /**表示形式が拡大画像 */
    public static final int VIEW_BIGIMAGE = 2;

    /**
     * データベース、表示順序を表す文字列<br>
     */
    public static final String COLN_view_id = "view_id";

    /**
     * 表示形式を表す文字列<br>
     */
    public static final String COLN_view = "view";

    /**
     * Xmljumpタグで読み込む本文ディレクトリを表す文字列<br>
     */
    public static final String COLN_root_folder = "root_folder";

    /**
     * 前の表示順序を表す文字列<br>
     */
    public static final String COLN_prev_id = "prev_id";

    /**
     * 次の表示順序を表す文字列<br>
     */
    public static final String COLN_next_id = "next_id";

    /**
     * エフェクトを表す文字列<br>
     */
    public static final String COLN_effect = "effect";

    /**
     * 2頁目の綴じ方向を表す文字列<br>
     */
    public static final String COLN_binding = "binding";

    /**
     * キャプションを表す文字列<br>
     */
    public static final String COLN_caption = "caption";

    /**
     * 巻数を表す文字列<br>
     */
    public static final String COLN_volume_num = "volume_num";

    /**
     * version情報を表す文字列<br>
     */
    public static final String COLN_version = "version";

    /** "SELECT" 文字列 */
    private static final String SELECT_ALL_STRING
            = "SELECT view_id,view,root_folder,prev_id,next_id,effect,binding,caption,volume_num,"
            + "version FROM ";

    /** "SELECT" 文字列（versionカラムなし） */
    private static final String SELECT_CST_STRING
            = "SELECT view_id,view,root_folder,prev_id,next_id,effect,binding,caption,volume_num"
            + " FROM ";

    /** データベース、表示順序 */
    private Integer COLV_view_id = null;

    /** 表示形式 */
    private Integer COLV_view = null;

    /** Xmljumpタグで読み込む本文ディレクトリ */
    private String COLV_root_folder = null;

    /** 前の表示順序 */
    private Integer COLV_prev_id =  null;

    /** 次の表示順序 */
    private Integer COLV_next_id = null;

    /** エフェクト */
    private Integer COLV_effect = null;

    /** 2頁目の綴じ方向 */
    private Integer COLV_binding = null;

    /** キャプション */
    private String COLV_caption = null;

    /** 巻数 */
    private Integer COLV_volume_num = null;

    /** version */
    private String COLV_version = null;

    /**
     * 独自形式の本文に関する情報を保持するデータアクセスを生成します。
     * @param context コンテキスト
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_viewid(Context context) throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // Only the context is caller-supplied; the database name is fixed to "kjroot.db".
        super(context, "kjroot.db");
    }

    /**
     * 独自形式の本文に関する情報を保持するデータアクセスを生成します。
     * @throws SQLException SQL例外
     * @throws SecurityException セキュリティ例外
     * @throws ClassNotFoundException クラスが見つからない場合
     * @throws NoSuchMethodException メソッドが見つからない場合
     */
    public Daotbl_viewid() throws SQLException,
            SecurityException, ClassNotFoundException, NoSuchMethodException {
        // Null context with "kjroot.db". Each row object in setDaoDataListAllColumn is created
        // through this form.
        super(null, "kjroot.db");
    }

    /**
     * テーブルのキーを追加します。
     */
    public void addPrimaryKey() {
        // Hands view_id to DaoBase.addPrimaryKeys as the key column.
        super.addPrimaryKeys(Daotbl_viewid.COLN_view_id);
    }

    /**
     * 2頁目の綴じ方向を取得します。
     * @return 2頁目の綴じ方向
     */
    public Integer getCOLV_binding() {
        return COLV_binding;
    }

    /**
     * キャプションを取得します。
     *
     * @return キャプション
     */
    public String getCOLV_caption() {
        return COLV_caption;
    }

    /**
     * エフェクトを取得します。
     * @return エフェクト
     */
    public Integer getCOLV_effect() {
        return COLV_effect;
    }

    /**
     * 次の表示順序を取得します。
     *
     * @return 次の表示順序
     */
    public Integer getCOLV_next_id() {
        return COLV_next_id;
    }

    /**
     * 前の表示順序を取得します。
     *
     * @return 前の表示順序
     */
    public Integer getCOLV_prev_id() {
        return COLV_prev_id;
    }

    /**
     * Xmljumpタグで読み込む本文ディレクトリを取得します。
     *
     * @return Xmljumpタグで読み込む本文ディレクトリ
     */
    public String getCOLV_root_folder() {
        return COLV_root_folder;
    }

    /**
     * version情報を取得します。
     * @return version情報
     */
    public String getCOLV_version() {
        // null for rows read from a cursor that has no version column, such as one produced by
        // getCstSelectAllString.
        return COLV_version;
    }

    /**
     * 表示形式を取得します。
     *
     * @return 表示形式
     */
    public Integer getCOLV_view() {
        return COLV_view;
    }

    /**
     * データベース、表示順序を取得します。
     *
     * @return データベース、表示順序
     */
    public Integer getCOLV_view_id() {
        return COLV_view_id;
    }

    /**
     * 巻数を取得します。
     * @return 巻数
     */
    public Integer getCOLV_volume_num() {
        return COLV_volume_num;
    }

    /**
     * versionを除く全カラムを取得するSELECT文を生成して返します。
     * @param order
     *            「order by」句に設定するソート順
     * @return SELECT（versionを除く全てのカラム）文字列
     * @throws SecurityException
     *             セキュリティ例外
     * @throws ClassNotFoundException
     *             クラスが見つからない場合
     */
    protected String getCstSelectAllString(final String order)
            throws SecurityException, ClassNotFoundException {
        // Builds SELECT_CST_STRING plus the table name, so the nine columns keep the same
        // positions as in getSelectAllString, with version dropped from the end. In the shown code
        // only the fallback in selectAll uses it.
        StringBuffer sb = new StringBuffer();
        sb.append(SELECT_CST_STRING);
        sb.append(getTableName());
        // order must be non-null; "" skips ORDER BY, and any other text is appended as raw SQL.
        if (!order.equals("")) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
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
        // Builds SELECT_ALL_STRING plus the table name; version is the tenth column, at position
        // 9.
        StringBuffer sb = new StringBuffer();
        sb.append(SELECT_ALL_STRING);
        sb.append(getTableName());
        // Same rule as the version-less builder: a null order throws, "" adds no clause, and, for
        // example, "view_id" appends " ORDER BY view_id".
        if (!order.equals("")) {
            sb.append(" ORDER BY ");
            sb.append(order);
        }
        return sb.toString();
    }

    /**
     * テーブルのデータをすべて読み込みリストの形で返します。
     * versionカラムが読めない場合はversionを除くカラムで読み直します。
     * 読み出されたレコードは格納先のクラスの変数にインスタンスを生成して代入します。
     * @param order
     *            「order by」句に設定するソート順（"" は順序無し）
     * @return リスト形式のデータ、データが存在しない場合空のArrayListを返す。<BR>
     * @throws ClassNotFoundException
     *             指定されたクラスが見つからない場合
     * @throws SecurityException
     *             セキュリティ例外
     * @throws NoSuchMethodException
     *             メソッドがない場合
     * @throws IllegalAccessException
     *             不正アクセス
     * @throws IllegalArgumentException
     *             不正な引数の場合
     * @throws InstantiationException
     *             インスタンスが生成できない場合
     * @throws InvocationTargetException
     *             呼び先で例外が発生した場合
     */
    public ArrayList<DaoBase> selectAll(final String order)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalAccessException, InstantiationException, IllegalArgumentException,
            InvocationTargetException {

        ArrayList<DaoBase> daoList = null;
        try {
            // Delegates to DaoBase.selectAll with the same order.
            daoList = super.selectAll(order);
        } catch (SQLiteException SL) {
            // Any SQLiteException from the inherited call leads to one retry with the version-less
            // statement, run through the inherited _DataBase with no bind arguments.
            // setDaoDataListAllColumn closes that cursor. The retry is not caught, so a second
            // failure reaches the caller, and exceptions other than SQLiteException are never
            // retried.
            daoList = setDaoDataListAllColumn(_DataBase.rawQuery(getCstSelectAllString(order), null));
        }

        return daoList;
    }

    /**
     * 2頁目の綴じ方向を設定します。
     * @param COLV_binding
     *            2頁目の綴じ方向
     */
    public void setCOLV_binding(final Integer COLV_binding) {
        this.COLV_binding = COLV_binding;
    }

    /**
     * キャプションを設定します。
     *
     * @param COLV_caption
     *            キャプション
     */
    public void setCOLV_caption(final String COLV_caption) {
        this.COLV_caption = COLV_caption;
    }

    /**
     * エフェクトを設定します。
     * @param COLV_effect
     *            エフェクト
     */
    public void setCOLV_effect(final Integer COLV_effect) {
        this.COLV_effect = COLV_effect;
    }

    /**
     * 次の表示順序を設定します。
     *
     * @param COLV_next_id
     *            次の表示順序
     */
    public void setCOLV_next_id(final Integer COLV_next_id) {
        this.COLV_next_id = COLV_next_id;
    }

    /**
     * 前の表示順序を設定します。
     *
     * @param COLV_prev_id
     *            前の表示順序
     */
    public void setCOLV_prev_id(final Integer COLV_prev_id) {
        this.COLV_prev_id = COLV_prev_id;
    }

    /**
     * Xmljumpタグで読み込む本文ディレクトリを設定します。
     *
     * @param COLV_root_folder
     *            Xmljumpタグで読み込む本文ディレクトリ
     */
    public void setCOLV_root_folder(final String COLV_root_folder) {
        this.COLV_root_folder = COLV_root_folder;
    }

    /**
     * version情報を設定します。
     * @param COLV_version
     *            version情報
     */
    public void setCOLV_version(final String COLV_version) {
        this.COLV_version = COLV_version;
    }

    /**
     * 表示形式を設定します。
     *
     * @param COLV_view
     *            表示形式
     */
    public void setCOLV_view(final Integer COLV_view) {
        this.COLV_view = COLV_view;
    }

    /**
     * データベース、表示順序を設定します。
     *
     * @param COLV_view_id
     *            データベース、表示順序
     */
    public void setCOLV_view_id(final Integer COLV_view_id) {
        this.COLV_view_id = COLV_view_id;
    }

    /**
     * 巻数を設定します。
     * @param COLV_volume_num
     *              巻数
     */
    public void setCOLV_volume_num(final Integer COLV_volume_num) {
        this.COLV_volume_num = COLV_volume_num;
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
        // Starts empty, so an empty cursor returns an empty list, not null.
        ArrayList<DaoBase> list = new ArrayList<DaoBase>();
        Daotbl_viewid dao;

        // index is declared outside the loop, so the reset after each row is what returns it to
        // position 0.
        int index = 0;
        try {
            while (cursor.moveToNext()) {
                // A fresh instance per row keeps list entries independent; this instance only
                // supplies the read helpers.
                dao = new Daotbl_viewid();
                dao.setCOLV_view_id(this.getIntData(cursor, index++, false));
                dao.setCOLV_view(this.getIntData(cursor, index++, false));
                dao.setCOLV_root_folder(this.getStrData(cursor, index++));
                // prev_id and next_id pass true as getIntData's third argument; the other integer
                // columns pass false.
                dao.setCOLV_prev_id(this.getIntData(cursor, index++, true));
                dao.setCOLV_next_id(this.getIntData(cursor, index++, true));
                dao.setCOLV_effect(this.getIntData(cursor, index++, false));
                dao.setCOLV_binding(this.getIntData(cursor, index++, false));
                dao.setCOLV_caption(this.getStrData(cursor, index++));
                dao.setCOLV_volume_num(this.getIntData(cursor, index++, false));
                // versionカラムは古いデータベースには存在しない
                if(cursor.getColumnIndex("version") != -1){
                	// getColumnIndex returns -1 when the result has no column named version. When
                	// the column exists it is read at position 9, which relies on version being
                	// the tenth selected column.
                	dao.setCOLV_version(this.getStrData(cursor, index++));
                }
                list.add(dao);
                // Without this reset the second row would start at position 10 (or 9 without
                // version) and read past the selected columns.
                index = 0;
            }

        } finally {
            // Closed in finally, so the cursor is released even when a read throws, including the
            // one opened by the fallback in selectAll.
            cursor.close();
        }

        // The list keeps cursor order, which follows any ORDER BY in the statement that produced
        // the cursor.
        return list;
    }

}
