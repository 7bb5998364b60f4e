/*
 * Runnable posted by PageNavigator.setCacheEnabled that builds one neighbouring page on the UI
 * thread and stores it in the navigator's nextView or prevView, chosen by forward. Failures,
 * including running out of memory, become viewer exceptions sent to the web view's viewer
 * listener.
 */
package jp.co.welrirel.xmdf.xmdfng;

import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

import callback.PageView;
import app.viewer.error.ViewerException;

/**
 * このクラスは、次ページビューまたは前ページビューを生成します.
 */
class ViewLoaderTask implements Runnable {

    final PageNavigator navigator;
    final Daotbl_viewid viewIdData;
    final BookmarkInfo bookmark;
    final boolean forward;

    /**
     * コンストラクタです.
     * @param navigator 生成したビューを保持するナビゲータ
     * @param viewIdData 生成するビューのViewIDデータ
     * @param bookmark しおり情報
     * @param forward 次ページならtrue、前ページならfalse
     */
    ViewLoaderTask(PageNavigator navigator,
            Daotbl_viewid viewIdData, BookmarkInfo bookmark,
            boolean forward) {
        this.navigator = navigator;
        this.viewIdData = viewIdData;
        this.bookmark = bookmark;
        this.forward = forward;
    }

    @Override
    public void run() {

        int vType;
        PageView view = null;

        // BvaArchiveが破棄済みの場合は何も実行しない
        if (this.navigator.webView.cmcManager == null) {
            return;
        }

        try {
            // The record's view type decides inside createView whether a view is made; forward is
            // also passed on as createView's setFocus argument.
            vType = viewIdData.getCOLV_view();
            view = navigator.createView(vType, viewIdData, bookmark, forward);
            // A null result from createView is stored as well, leaving that side empty.
            if(forward) {
                this.navigator.nextView = view;
            } else {
                this.navigator.prevView = view;
            }
        // 例外はエラーとして通知する
        } catch (Exception e) {
            ViewerException ve = new ViewerException(71009, "90016", e);
            this.navigator.webView.viewerListener.onViewerException(ve);
        } catch (OutOfMemoryError e) {
            ViewerException ve = new ViewerException(76426, e);
            this.navigator.webView.viewerListener.onViewerException(ve);
        }

        // Progress 0 is reported only when neither neighbour exists after this run, for example
        // when the view type produced no view or creation failed.
        if (this.navigator.nextView == null && this.navigator.prevView == null) {
            this.navigator.webView.mPageCacheListener.onProgress(0);
        }

    }
}
