package jp.co.welrirel.exapps.deskapp.engine.basic;

import java.util.ArrayList;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;

/**
 * 書籍管理エンジン
 *
 */
public abstract class BookEngine {

    /**
     * 書籍管理エンジン
     */
    protected DataLoader store;

    /**
     * 開いているページ位置
     */
    protected int pageIndex = -1;

    // //////////////////////////////////////////
    // PUBLIC METHODS
    // //////////////////////////////////////////

    /**
     * 親カテゴリを返す
     * ・書籍リストをEngineに返す
     * @return 親カテゴリ
     */
    public ArrayList<DataSet> getItems() {
        // The base class has no book list and returns null; callers must handle that unless a
        // subclass overrides it.
        return null;
    }

    /**
     * 書籍管理エンジン
     */
    public BookEngine(final DataLoader s) {
        store = s;
    }

    /**
     * サブスクリプトを開く、または閉じる
     * @param b 書籍位置
     * @param p ページ位置 (-1の場合は閉じる)
     */
    public void setSelection(final int b, final int p) {
        // A page position of -1 means close rather than open, so callers close the subscript by
        // passing -1 for p.
        if (p != -1) {
            store.openSubscript(b, p);
        } else {
            store.closeSubscript();
        }
    }

    /**
     * 所有カテゴリを返す
     * ・本データを返す
     * @return 子カテゴリのリスト
     */
    public DataSet getCurrentBook() {
        // Before any selection pageIndex is -1, so this passes -1 to the loader.
        return store.getDataSet(pageIndex);
    }

    /**
     * 子カテゴリ数を返す
     * @return 子カテゴリ数
     */
    public int getCount() {
        return store.getDataSetCount();
    }

    /**
     * 現在位置のカテゴリを返す
     * @return 現在位置のカテゴリ
     */
    public DataSet getCurrent() {
        return store.getDataSet(pageIndex);
    }

    /**
     * 現在選択しているページ位置を返す
     *
     * @return 現在のページ位置
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * 書籍、ページ位置のページ情報を返す
     * @param p ページ位置
     * @param b 書籍位置
     * @return 指定位置のページ情報
     */
    public DataItem getPageInfo(final int p, final int b) {
        // Negative page positions return null without touching the loader; only a missing book is
        // checked after that.
        if (p < 0) {
            return null;
        }

        final DataSet list = store.getDataSet(b);

        // ページをかえす
        return (list != null) ? list.getItem(p) : null;
    }

    /**
     * 書籍のページ数を返す
     * @param i 書籍位置
     * @return 書籍のページ数
     */
    public int getPageSize(final int i) {
        final DataSet list = store.getDataSet(i);

        // A missing book counts as zero pages instead of failing.
        return (list != null) ? list.getItemCount() : 0;
    }

    /**
     * 指定位置の書籍を返す
     * @param i 書籍位置
     * @return 書籍
     */
    public DataSet getBook(final int i) {
        return store.getDataSet(i);
    }

    /**
     * 選択状態を返す
     * @return 選択されていればtrue
     */
    public boolean hasSelection() {
        // -1 is the "nothing selected" marker, the same value pageIndex starts with.
        return pageIndex != -1;
    }

    /**
     * 本を開く
     * @param index オブジェクトのインデックス値
     */
    public abstract void open(int index);

    /**
     * 本を閉じる
     * @param index オブジェクトのインデックス値
     */
    public abstract void close(int index);

    /**
     * ページハンドルを返す
     *
     * @param pageIndex ページインデックス
     * @return ページハンドル
     */
    public abstract ContentItem getPageHandle(int pageIndex);

    /**
     * 現在のサイズを返す
     *
     * @return サイズ
     */
    public abstract int getSize();

    /**
     * 書籍管理エンジンを返す
     *
     * @return 書籍管理エンジン
     */
    public abstract DataLoader getStore();

    /**
     * 次のページを開く
     */
    public abstract void nextPage();

    /**
     * 準備ができているかどうか
     *
     * @return 準備ができていればtrue
     */
    public abstract boolean isReady();

    /**
     * リスナを設定する
     *
     * @param listener 設定するリスナー
     */
    public abstract void setListener(EngineListener listener);

    /**
     * ページを選択する
     *
     * @param index 選択するページのインデックス
     */
    public abstract void selectPage(int index);

    public abstract void setAutoPlay(boolean select);

    /**
     * 処理を止める
     */
    public abstract void stop();

    /**
     * 書籍管理エンジンのリスナインターフェース
     */
    public interface EngineListener {

        /**
         * データ準備済みを通知する
         */
        public void onReady();

        /**
         * 新しい書籍で更新される
         *
         * @param refresh オプション指定
         */
        public void onBookChanged(DataLoader store, boolean refresh);
    }

}
