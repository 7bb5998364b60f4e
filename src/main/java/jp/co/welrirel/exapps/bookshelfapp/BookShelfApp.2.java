package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.AuthorTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MarkerTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MyclipTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.OtherTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.bookshelfapp.tab.TitleTabState;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

/**
 * 書棚アプリのコントロールクラス．
 */
public class BookShelfApp extends BaseActivity implements 
SdCardStateMonitor.SdCardStateListener{
    /**
     * タブクラス
     */
    private TabStateManager mTabStateProcess;

    /** アニメーションの種類 */
    private int mAnimationType;

    /** 共通ボタン以外のレイアウト */
    private LinearLayout mCommonButtonExceptLayout;

    /** オプションメニュー */
    private OptionMenu mOptionMenu;

    /** ブックマーク用オプションメニュー */
    private OptionMenu mOptionBookmarkMenu;

    /** 削除確認ダイアログ */
    private AlertDialog mDeleteConfirmDialog;

    /** 読み込み失敗ダイアログ */
    private AlertDialog mPDfReadErrorDialog;

    /** DB操作失敗ダイアログ */
    private AlertDialog mDBOperationErrorDialog;

    /** 容量オーバーダイアログ */
    private AlertDialog mSDCardFullDialog;

    /** 検索結果が空だった場合に表示されるダイアログ */
    private AlertDialog mEmptySearchResultDialog;

    /** 件数上限ダイアログ */
    private AlertDialog mResultOverLoadDialog;

    /** 期限切れダイアログ */
    private AlertDialog mLimitDateExpiredDialog;

    /** 何らかのダイアログが表示されている場合はtrue */
    private boolean mIsDialogShow;

    /** アニメーションをするImageView */
    private ImageView mAnimImg;

    /** 
     * データ未取得状態フラグ
     * trueの場合はデータ取得状態がNG(requeryの必要あり)、falseの場合はOK
     */
    private boolean[] mIsQueryDB = new boolean[5];
    
    public static class BookEntry {
        public boolean selected;
        public ContentItem book;
    }
    
    /**
     * 前の状態に戻る動作
     * @param bundle
     */
    private void backToPreLayer(Bundle bundle) {
        TabStateManager tsp = mTabStateProcess;
        AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        
        tas.titleBarText = bundle.getString("titleBarText");
        if(tas.layoutType == 0){
            mAnimationType = 1;
            setTitleBarText(tas.titleBarText);
        } else if(tas.layoutType == 1
                || tas.layoutType == 3
                || tas.layoutType == 2){
            //アニメーションを開始
            mAnimationType = 4;
            BookshelfListView listView = getListView();
            execTranslateDownAnimation(listView);
        } else {
            mAnimationType = -1;
            setTitleBarText(tas.titleBarText);
        }
        
        //前の階層情報を退避
        String   befDataCondition = tas.dataCondition;
        String       befMarkerId = tas.markerId;
        int        startLayoutType = tas.layoutType;
        //画面情報復帰
        setCurrentLayout(bundle.getInt("layout"),
                tas.layoutType);
        tas.setState(bundle.getInt("layout"),
                bundle.getInt("layer"),
                bundle.getInt("position"),
                bundle.getInt("top"),
                bundle.getString("titleBarText"),
                bundle.getString("dataCondition"),
                bundle.getString("markerId"),
                bundle.getString("searchId"),
                befDataCondition,
                befMarkerId,
                bundle.getInt("seriesFlag"));
        if(tas.layoutType == 0){
            boolean isQuery = mIsQueryDB[mTabStateProcess.getCurrentTabId()];
            
            //検索リストをクリア
            if (startLayoutType == 2) {
                clearSearchResultObj();
            }
            
            //メイン処理へ
            initListData(isQuery);
            BookshelfListAdapter ls = this.getListViewAdapter();
            if (tas.layer == 2 &&
                ls.items.length == 0) {

                //データがない場合は戻る
                ls.isScrolling = false;
                mCommonButtonExceptLayout.destroyDrawingCache();
                mCommonButtonExceptLayout.setDrawingCacheEnabled(false);
                mAnimImg.setVisibility(View.INVISIBLE);
                mCommonButtonExceptLayout.setBackgroundResource(0);
                mAnimImg.setImageBitmap(null);
                recycleBitmap();
                back(null);
            } else if (tas.layer == 1) {
                mIsQueryDB[mTabStateProcess.getCurrentTabId()] = false;
            }
        }else{
            try {
                tas.querySearchList(this,tas.searchCondition);
            }catch(SQLiteFullException e){
                Logger.logError("BookShelfApp", e);
                this.showSDCardFullDialog();
            }catch (Exception e){
                Logger.logError("BookShelfApp", e);
            }
            int infFlag = getPosition(befDataCondition,befMarkerId);
            //位置が1の場合はtopをリセットする
            if(infFlag==1){
                tas.top = 0;
            }
            
            tas.applySearchList(infFlag);
        }
    }
    
    /**
     * 画像データをキャッシュする
     */
    private void cacheImages(){
        TabStateManager tsp = mTabStateProcess;
        AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        
        //1階層目以外の場合は何もしない
        if(tas.layer != 1){
            return;
        }

        BookshelfListAdapter ls = this.getListViewAdapter();
        if(mTabStateProcess.getCurrentTabId() == 0){
            ls.preloadBitmaps(((TitleTabState)tas).titleItems);
        }else if(mTabStateProcess.getCurrentTabId() == 2){
            ls.preloadBitmaps(((MarkerTabState)tas).bookmarkItems);
        }else if(mTabStateProcess.getCurrentTabId() == 3){
            ls.preloadBitmaps(((MyclipTabState)tas).clipItems);
        }
    }
    
    /**
     * お気に入りの状態変更に伴う処理
     * @param contentId
     * @param favorite - お気に入りか否か
     */
    private void changeBuffersFavorite(String contentId, boolean favorite) {
        BookEntry[] books;
        
        books = ((TitleTabState)mTabStateProcess.getTab(0)).titleItems;
        if(books != null) {
            int length = books.length;
            for(int i = 0; i < length; ++i) {
                if(contentId.equals(books[i].book.getContentId())) {
                    books[i].selected = favorite;
                }
            }
        }
        
        books = ((MarkerTabState)mTabStateProcess.getTab(2)).bookmarkItems;
        if(books != null) {
            int length = books.length;
            for(int i = 0; i < length; ++i) {
                if(contentId.equals(books[i].book.getContentId())) {
                    books[i].selected = favorite;
                }
            }
        }
        
        books = ((MyclipTabState)mTabStateProcess.getTab(3)).clipItems;
        if(books != null) {
            int length = books.length;
            for(int i = 0; i < length; ++i) {
                if(contentId.equals(books[i].book.getContentId())) {
                    books[i].selected = favorite;
                }
            }
        }
    }
    
    /**
     * お気に入り状態を切り替える
     */
    private void changeFavorite(final BookEntry be, int rawPosition) {
        final BookshelfListAdapter ls = this.getListViewAdapter();
        Object[] items = ls.items;
        final ArrayList<BookEntry> sameBooks = new ArrayList<BookEntry>();
        final ArrayList<ContentItem> sameBookItems = new ArrayList<ContentItem>();
        boolean wasSucceed;
        
        // 同じIDを持つ本があればそれを取得する
        ContentItem book = be.book;
        final String contentId = book.getContentId();
        for(Object o : items) {
            final BookEntry entry = (BookEntry) o;
            if( !contentId.equals(entry.book.getContentId()) || book.getContentKind() == 5 ) {  // 種別5は除外
                continue;
            }
            sameBooks.add(entry);
            sameBookItems.add(entry.book);
        }
        ContentItem[] sameBookItemsArray = sameBookItems.toArray(new ContentItem[sameBookItems.size()]);
        
        // DB更新
        try {
            if(!be.selected) {
                Logger.logInfo("BookShelfApp", "addToFavorite");
                // お気に入りを追加する
                wasSucceed = ContentQueries.addFavorites(this, sameBookItemsArray);
            } else {
                Logger.logInfo("BookShelfApp", "removeFromFavorite");
                // お気に入りを削除する
                wasSucceed = ContentQueries.deleteContentsAndNotify(this, sameBookItemsArray);
            }
        }catch(SQLiteFullException e){
            this.showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch(Exception e){
            Logger.logError("BookShelfApp", e);
            wasSucceed = false;
        }
        
        if(!wasSucceed) {
            showDBOperationErrorDialog();
            return;
        }
        
        /*
         * 現在の表示状態を確認し、表示状態に応じて「表示状態の更新」「セカンダリデータの変更」「バッファデータの更新」をする
         */
        TabStateManager tsp = mTabStateProcess;
        final AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        if( mTabStateProcess.getCurrentTabId() == 4 && tas.layer == 2 && tas.dataCondition.equals("") ) {
            // タブ4、かつ、階層2、かつ、条件なしの場合は一覧から取り除く
            
            // 配列再生成
            final BookEntry[] newItems2 = new BookEntry[ls.items.length - 1];
            System.arraycopy(ls.items, 0, newItems2, 0, rawPosition);
            System.arraycopy(ls.items, rawPosition + 1, newItems2, rawPosition, ls.items.length - rawPosition - 1);
            
            // 選択状態変更 (内部操作のみ更新)
            if( !be.selected ) {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = true;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), true);
            } else {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = false;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), false);
            }
            
            startDeleteContentsAnimaition(rawPosition + 1);
            
            // セカンダリデータ変更 (表示に反映させる)
            ls.setItems(newItems2);
            // リスト更新
            if(ls.items.length == 0 && tas.layer == 2) {
                back(null);
            } else {
                ls.notifyItemsChanged();
            }
        } else {
            // 選択状態変更 (内部操作のみ更新)
            if( !be.selected ) {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = true;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), true);
            } else {
                for( int i = 0; i < sameBooks.size(); ++i ) {
                    sameBooks.get(i).selected = false;
                }
                // プライマリ(バッファ)データ更新
                changeBuffersFavorite(be.book.getContentId(), false);
            }
            
            // ここはセカンダリデータ 変更不要
            
            // 選択状態を更新
            refreshCurScreenListData();
        }
    }
    
    /**
     * 非表示フラグを変更
     */
    private void changeSecretFlag(ContentItem content, int rawPosition) {
        boolean wasSucceed = false;
        
        // DB更新
        try{
            if(content.getSecretFlag() == 0) {
                Logger.logInfo("BookShelfApp", "addToSecret");
                // 非表示フラグを付加
                wasSucceed = ContentQueries.updateContent(this, content);
                FontSettings mFs = new FontSettings(this);
                // 設定が有効な場合のみ、削除アニメーションを行う
                if(mFs.isHideSecretEnabled()){
                    // 非表示になった場合は一覧からコンテンツを削除する
                    execDeleteAnimation(content.getContentId(), rawPosition, 0, 0, 0, 0);
                }
            }else{
                Logger.logInfo("BookShelfApp", "removeFromSecret");
                // 非表示フラグを除去
                wasSucceed = ContentQueries.deleteContent(this, content);
            }
        }catch(SQLiteFullException e){
            this.showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch(Exception e){
            Logger.logError("BookShelfApp", e);
        }
        
        if(!wasSucceed) {
            showDBOperationErrorDialog();
            return;
        }
    }
    
    /**
     * 変数初期化処理
     */
    private void clearBufferData(){
        // 各タブのプライマリデータを消す
        if(this.mTabStateProcess == null){
            return;
        }
        TitleTabState tt = (TitleTabState)mTabStateProcess.getTab(0);
        if(tt != null){
            tt.titleItems = null;
        }
        AuthorTabState at = (AuthorTabState)mTabStateProcess.getTab(1);
        if(at != null){
            at.authors = null;
        }
        MarkerTabState mt = (MarkerTabState)mTabStateProcess.getTab(2);
        if(mt != null){
            mt.bookmarkItems = null;
        }
        MyclipTabState cs = (MyclipTabState)mTabStateProcess.getTab(3);
        if(cs != null){
            cs.clipItems = null;
        }
        OtherTabState os = (OtherTabState)mTabStateProcess.getTab(4);
        if(os != null){
            os.tagItems = null;
        }

    }

    /**
     * 検索結果のリストをクリア
     */
    private void clearSearchResultObj() {
        BookshelfListAdapter ls = this.getListViewAdapter();
        if(ls.items != null){
            for(int i = 0 ;i<ls.items.length; i++){
                //検索結果をnullにする
                ls.items[i] = null;
            }
        }
        ls.items = null;
    }

    /**
     * 開いているダイアログを削除する
     */
    private void closeAllDialogs() {
        // メニューとダイアログを破棄
        if (mOptionMenu != null) {
            mOptionMenu.P();
        }
        if (mOptionBookmarkMenu != null) {
            mOptionBookmarkMenu.P();
        }
        removeLoadingDialog();
        removeSearchingDialog();
        if (mDBOperationErrorDialog != null && mDBOperationErrorDialog.isShowing()) {
            mDBOperationErrorDialog.dismiss();
            mDBOperationErrorDialog = null;
        }
        if (mPDfReadErrorDialog != null && mPDfReadErrorDialog.isShowing()) {
            mPDfReadErrorDialog.dismiss();
            mPDfReadErrorDialog = null;
        }
        if (mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing()) {
            mDeleteConfirmDialog.dismiss();
            mDeleteConfirmDialog = null;
        }
        if (mSDCardFullDialog != null && mSDCardFullDialog.isShowing()) {
            mSDCardFullDialog.dismiss();
            mSDCardFullDialog = null;
        }
        if (mEmptySearchResultDialog != null && mEmptySearchResultDialog.isShowing()) {
            mEmptySearchResultDialog.dismiss();
            mEmptySearchResultDialog = null;
        }
        if (mResultOverLoadDialog != null && mResultOverLoadDialog.isShowing()) {
            mResultOverLoadDialog.dismiss();
            mResultOverLoadDialog = null;
        }
        if (mLimitDateExpiredDialog != null && mLimitDateExpiredDialog.isShowing()) {
            mLimitDateExpiredDialog.dismiss();
            mLimitDateExpiredDialog = null;
        }
        mIsDialogShow = false;
    }
    
    private void deleteContents(String deleteId,int posion, InfoEntry info) {
        boolean wasSucceed = false;
        int version = -1;
        int status = -1;
        int rank = -1;
        int limit = -1;
        try {
            if(info == null){
                wasSucceed = ContentQueries.backupItem(this, deleteId);
            }else{
                version = info.getVersion();
                limit = info.getLimit();
                status = info.getStatus();
                rank = info.getRank();
                InfoEntry tmpInfo = new InfoEntry(
                        deleteId, 
                        version, 
                        info.getGroup(), 
                        info.getOrder(), 
                        info.getCategory(), 
                        status, 
                        rank, 
                        limit,
                        info.getUrl(), 
                        info.getAlias(),
                        info.getComment());
                if (1 == version) {
                    wasSucceed = BookmarkDao.deleteEntryVersion1(this, tmpInfo);
                } else {
                    wasSucceed = BookmarkDao.deleteEntry(this, tmpInfo);
                }
            }
        }catch(SQLiteFullException e){
            this.showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch(Exception e){
            Logger.logError("BookShelfApp", e);
        }
        
        if(!wasSucceed) {
            showDBOperationErrorDialog();
        } else {
            // 削除演出
            execDeleteAnimation(deleteId, posion, status, rank, version, limit);
        }
    }
    
    /**
     * 期限切れデータを削除
     */
    private void deleteExpiredContents() {
        int rowsDeleted = 0;
        try{
            rowsDeleted= ContentQueries.cleanExpiredContents(this);
        }catch(SQLiteFullException e){
            showSDCardFullDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }catch (Exception e){
            showDBOperationErrorDialog();
            Logger.logError("BookShelfApp", e);
            return;
        }
        if (rowsDeleted == 0) {
            return;
        }
       
        // データ未取得状態に設定
        mIsQueryDB[0] = true;
        mIsQueryDB[1] = true;
        mIsQueryDB[2] = true;
        mIsQueryDB[3] = true;
        mIsQueryDB[4] = true;
        
        // ここでデータを更新する
        TabStateManager tsp = mTabStateProcess;
        final AbsTabState tas = tsp.getTab(tsp.getCurrentTabId());
        //検索結果の場合
        if(tas.layoutType == 2){
            tas.position = -1;
            
            BookshelfListAdapter ls = this.getListViewAdapter();
            tas.setListView(getListView());
            tas.setAdapter(ls);

            //見つかった書籍を検索
            try {
                tas.querySearchList(this,tas.searchCondition);
            }catch(SQLiteFullException e){
                Logger.logError("BookShelfApp", e);
                this.showSDCardFullDialog();
            }catch (Exception e){
                Logger.logError("BookShelfApp", e);
            }
            
            tas.applySearchList(0);
            showScrollbar();
        //検索結果以外の場合
        }else if(tas.layoutType == 0){
            queryBasicListData(this,true);
            if(tas.layer == 2){
                int listLength = -1;
                
                //タブごとにリストを取得
                if(mTabStateProcess.getCurrentTabId() == 0){
                    listLength = ((TitleTabState)tas).seriesItems != null ?
                            ((TitleTabState)tas).seriesItems.length : -1;
                }else if(mTabStateProcess.getCurrentTabId() == 1){
                    listLength = ((AuthorTabState)tas).authorBooks != null ?
                            ((AuthorTabState)tas).authorBooks.length : -1;
                }else if(mTabStateProcess.getCurrentTabId() == 4){
                    listLength = ((OtherTabState)tas).bookItems != null ?
                            ((OtherTabState)tas).bookItems.length : -1;
                }

                //データがない場合、戻る
                if(listLength == 0){
                    back(null);
                }else{
                    tas.position = -1;
                    mAnimationType = 3;
                    setNewListData(true);
                }
            }else{
                tas.position = -1;
                mAnimationType = 3;
                setNewListData(true);
            }
        }
    }
}
