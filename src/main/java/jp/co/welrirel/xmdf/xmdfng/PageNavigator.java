/*
 * Keeps the previous and next pages prepared next to the current one, acting as the page cache
 * listener for the owning web view. setCacheEnabled discards any cached neighbours, looks up the
 * current view record's next or previous id and posts a ViewLoaderTask to the UI handler, which
 * calls createView and stores the result in nextView or prevView. The loaded flags that gate
 * loading are set through onCacheUpdate and onCacheClear, and progress and completion go back
 * through the web view's mPageCacheListener.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.view.View;

import jp.co.welrirel.xmdf.xmdfng.db.dao.Daotbl_viewid;
import jp.co.welrirel.xmdf.xmdfng.ui.view.HtmlCaptureView;
import jp.co.welrirel.xmdf.xmdfng.ui.view.HtmlWebView;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

import app.viewer.callback.PageCacheListener;
import callback.PageView;
import app.viewer.error.ViewerException;

class PageNavigator implements PageCacheListener
{

    final BaseWebView webView;
    /**
     * Cached neighbour views; null until a ViewLoaderTask fills them and again after
     * setCacheLoaded discards them.
     */
    PageView prevView;
    PageView nextView;
    /**
     * Flags checked by setCacheEnabled before it loads a side; setCacheEnabled itself clears one
     * of them when the current view is an HtmlWebView.
     */
    boolean prevLoaded;
    boolean nextLoaded;

    PageNavigator(final BaseWebView open) {
        webView = open;
        prevView = null;
        nextView = null;
        prevLoaded = false;
        nextLoaded = false;
    }

    /**
     * Only view type 1 produces a view; any other type returns null without touching the display
     * frame. The new view is opened with a ViewerContext2 built from the web view's archive
     * manager and settings, and added at index 0 of the display frame, so it sits behind the views
     * already there.
     */
    final PageView createView(final int viewType, Daotbl_viewid viewType2, BookmarkInfo was, boolean setFocus)
            throws Exception {
        HtmlCaptureView view = null;
        if (viewType == 1) {
            try {
                view = new HtmlCaptureView(webView.getContext(), setFocus);
                view.setHtmlSettingsParameter(webView.viewerOptions.contains(BaseWebView.ViewerOption.viewport));
            } catch (Exception e) {
                // Construction failures are rewrapped as a viewer exception with their own codes
                // for the caller.
                throw new ViewerException(71010, "90060", e);
            }
        }

        if (view != null) {
            view.setLoadCompleteListener(this.webView.mPageCacheListener);
            if ( webView.viewerListener!=null ) {
                view.setContentEventListener(webView.viewerListener);
            }

            view.lvfOpen(new ViewerContext2(this.webView.cmcManager,
                    viewType2, null,
                    7, was,
                    false,webView.settingsLoaded));
            view.setViewFocus();
        }

        if (view != null) {
            ((View)view).setVisibility(View.VISIBLE);
            webView.displayFrame.addView((View)view, 0);

            // While the paging effect is not ready, the current view is brought back to the front
            // so the freshly added page does not cover it.
            if (!webView.pagingEffect.isEffectReady()) {
                // 現在のViewを最前面に
                View animView = webView.viewStore.getView(webView.currentViewId);
                if (animView != null) {
                    animView.bringToFront();
                }
            }
        }
        return view;
    }
    
    @Override
    public boolean isCacheEnabled(boolean next)
    {
        if (next) {
            return nextView != null;
        } else {
            return prevView != null;
        }
    }

    @Override
    public void setCacheEnabled(boolean next)
    {
        // If the requested side is not flagged as loaded, completion is reported at once with no
        // view and nothing is loaded; e.g. next true with nextLoaded false calls
        // onLoadComplete(true, null) and returns.
        if ((next && !nextLoaded) || (!next && !prevLoaded)) {
            webView.mPageCacheListener.onLoadComplete(next, null);
            return;
        }

        View cache;
        // 隣接ビューの読み込みを開始したかどうか
        boolean loadPage = false;

        // Both cached neighbours are dropped, not only the requested side: setCacheLoaded(true)
        // clears the next view and setCacheLoaded(false) the previous one.
        if ((nextView != null) || (prevView != null)) {
            setCacheLoaded(true);
            setCacheLoaded(false);
        }

        cache = webView.viewStore.getView(webView.currentViewId);
        // 現在のViewがHtmlWebViewならキャッシュクリアを通知する
        if ((cache instanceof HtmlWebView)) {
            if (next) {
                webView.mPageCacheListener.onProgress(2000);
                nextLoaded = false;
            } else {
                webView.mPageCacheListener.onProgress(2001);
                prevLoaded = false;
            }
        }

        // 隣接ビューの読み込みをハンドラに投げる
        Daotbl_viewid rs = webView.getCurrentViewIDData();
        // The view is not built here; the task is posted to the UI handler and also kept in the
        // web view's pendingRunnable.
        if (rs != null) {
            Integer vid;
            Daotbl_viewid viewidData;
            if (next) {
                vid = rs.getCOLV_next_id();
            } else {
                vid = rs.getCOLV_prev_id();
            }

            // A null neighbour id means there is no page on that side, so no task is posted.
            if (vid != null) {
                viewidData = webView.getViewData(vid);
                BookmarkInfo bookmark = webView.createBookMark(vid, 0, true);
                if (viewidData != null) {
                    loadPage = true;
                    webView.pendingRunnable = new ViewLoaderTask(this, viewidData, bookmark, next);
                    webView.uiHandler.post(webView.pendingRunnable);
                }
            }
        }

        // Both neighbours were cleared above, so this reports progress 0 exactly when no load was
        // posted; otherwise ViewLoaderTask reports it after it runs.
        if ((nextView == null) && (prevView == null) && !loadPage) {
            webView.mPageCacheListener.onProgress(0);
        }

    }

    @Override
    public boolean isCacheLoaded(boolean next)
    {
        if (next) {
            return nextLoaded;
        } else {
            return prevLoaded;
        }
    }

    @Override
    public void setCacheLoaded(boolean next)
    {
        // A neighbour that is a View is removed from the display frame if attached; a PageView
        // that is not a View is closed instead. Either way the field is reset to null.
        if (next && nextView != null) {
            if ((nextView instanceof View) == true) {
                if (webView.displayFrame.indexOfChild((View)nextView) != -1) {
                    webView.displayFrame.removeView((View)nextView);
                }
            } else {
                nextView.close();
            }
            nextView = null;
        } else if (!next && prevView != null) {
            if ((prevView instanceof View) == true) {
                if (webView.displayFrame.indexOfChild((View)prevView) != -1) {
                    webView.displayFrame.removeView((View)prevView);
                }
            } else {
                prevView.close();
            }
            prevView = null;
        }
    }

    @Override
    public void onCacheUpdate(boolean b) {
        // Records the previous side's flag that setCacheEnabled checks.
        prevLoaded = b;

    }

    @Override
    public void onCacheClear(boolean b) {
        // Records the next side's flag that setCacheEnabled checks.
        nextLoaded = b;

    }

}
