package jp.co.welrirel.exapps.deskapp.engine.basic;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;

/**
 * Receives page selection and redraw events.
 */
public interface PageListener {

    /**
     * 表示を更新する
     */
    public void onRefresh2();

    /**
     * 対象のPageが選択イベント
     * @param controller 書籍管理のインスタンス
     * @param pageIndex 対象のインデックス
     * @param changed true:変更あり、false:変更なし
     */
    public void onPageSelected(DataLoader controller, int pageIndex, boolean changed);
}
