package jp.co.welrirel.xmdf.xmdfng;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.xmdf.xmdfng.db.DaoListCache;
import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

/**
 * ビューア起動情報. <br>
 */
public class ViewerContext2 {
    /**
     * 閲覧情報Bean.
     */
    private BookmarkInfo viewerItem;

    /**
     * マネージャ.
     */
    private BvaArchive manager;
    
    /**
     * DB処理用クラス.
     */
    private DaoListCache database;
    
    /**
     * viewのDao.
     */
    private Daotbl_viewid viewIdDao;
    
    /**
     * ビューア開始時の基準となるインデックス.
     */
    private int pageIndex;
    
    /**
     * 初期処理のみかどうかの判定値.
     */
    private boolean isInitial;
    
    /**
     * 復帰処理判定値.
     */
    private boolean isRestoring;

    /**
     * コンストラクタ.
     *
     * @param manager マネージャ
     * @param viewIdDao viewのDao
     * @param database DB処理用クラス
     * @param pageIndex ビューア開始時の基準となるインデックス
     * @param viewerItem
     *            閲覧情報
     * @param isInitial 初期処理のみかどうかの判定値
     * @param isRestoring 復帰処理判定値
     */
    public ViewerContext2(final BvaArchive manager, final Daotbl_viewid viewIdDao, final DaoListCache database, final int pageIndex,
            final BookmarkInfo viewerItem, final boolean isInitial, final boolean isRestoring) {

        // The references are stored as given, and there are no setters, so each field keeps the
        // value it was constructed with.
        this.manager = manager;
        this.viewIdDao = viewIdDao;
        this.database = database;
        this.pageIndex = pageIndex;
        this.viewerItem = viewerItem;
        this.isInitial = isInitial;
        this.isRestoring = isRestoring;
    }

    /**
     * 閲覧状態.
     *
     * @return viewerItem
     */
    public BookmarkInfo getViewerItem() {
        return this.viewerItem;
    }

    /**
     * Manager取得.
     *
     * @return Manager.
     */
    public BvaArchive getManager() {
        return this.manager;
    }

    /**
     * Database取得.
     *
     * @return Database.
     */
    public DaoListCache getDatabase() {
        return this.database;
    }
    
    /**
     * 初期処理のみを実行するか否か.
     *
     * @return isInitial.
     */
    public boolean isInitial() {
        return this.isInitial;
    }
    
    /**
     * 渡されたindex取得.
     *
     * @return index
     */
    public int getPageIndex() {
        // This is the starting index supplied at construction, returned unchanged.
        return this.pageIndex;
    }
    
    /**
     * Viewのdao取得.
     *
     * @return Viewのdao.
     */
    public Daotbl_viewid getViewIdDao() {
        return this.viewIdDao;
    }
    
    /**
     * 復帰処理判定値.
     *
     * @return isRestoring
     */
    public boolean isRestoring() {
        return this.isRestoring;
    }
    
}
