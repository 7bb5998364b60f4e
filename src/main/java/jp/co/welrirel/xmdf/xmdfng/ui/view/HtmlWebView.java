/*
 * Keeps typed references to the two children this frame can hold, the page and the inline movie,
 * by watching children as they are added and removed. It then sends focus, keys, the menu key and
 * the end of a search to whichever child is present. Every call checks its reference for null
 * first, so each works when either child is missing. The movie counts as playing only while it is
 * attached and VISIBLE, and that check decides whether keys and the menu key go to the movie or to
 * the page. The palette flag is only stored here for callers to read.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame of an HTML page view: it holds the page (HtmlWebBasicView), and over it a movie
 * played inline in the page (BookMovieView) while one plays.
 */
public class HtmlWebView extends FrameLayout {

    /** The result of a text search that the page runs by itself. */
    public interface SearchResultListener {
        void onSearchResult(int code, boolean found);
    }

    /**
     * Set by onViewAdded from the child's type, and cleared by onViewRemoved only when that very
     * child leaves. A second child of the same type replaces the reference, and removing the first
     * child afterwards leaves the reference alone.
     */
    private HtmlWebBasicView pageView;
    private BookMovieView inlineVideoView;
    private boolean paletteStarted;

    public HtmlWebView(Context context) {
        super(context);
    }

    /**
     * Whether the page answers text searches later through a SearchResultListener rather than at
     * once; the pages here answer at once.
     */
    public static boolean isAsyncSearchSupport() {
        return false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Children of other types are added to the frame but get no reference here.
        if (child instanceof HtmlWebBasicView) {
            pageView = (HtmlWebBasicView) child;
        } else if (child instanceof BookMovieView) {
            inlineVideoView = (BookMovieView) child;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Compared by identity, so only the child that is currently referenced clears its field.
        if (child == pageView) {
            pageView = null;
        } else if (child == inlineVideoView) {
            inlineVideoView = null;
        }
    }

    public void setPaleteStarted(boolean started) {
        this.paletteStarted = started;
    }

    /** While a palette is up the page does not take the focus. */
    public boolean isPaleteStarted() {
        return paletteStarted;
    }

    public boolean isEnableZoom() {
        // False while no page is attached.
        return pageView != null && pageView.isBuiltInZoomEnabled();
    }

    public boolean isPlayingInlineVideo() {
        return inlineVideoView != null && inlineVideoView.getVisibility() == View.VISIBLE;
    }

    public void removeInlineVideoView() {
        if (inlineVideoView != null) {
            // removeView leads to onViewRemoved, which clears inlineVideoView, so a second call
            // finds null and does nothing.
            removeView(inlineVideoView);
        }
    }

    public void requestFocusToContentView() {
        if (pageView != null) {
            pageView.requestFocus();
        }
    }

    /** Keys go to the inline movie while it plays. */
    public boolean dispatchKeyEventToBookMovieView(KeyEvent event) {
        // Because of the &&, a movie that is attached but hidden never sees the key and false is
        // returned. Otherwise the movie's own answer is passed back as whether the key was
        // consumed.
        return isPlayingInlineVideo() && inlineVideoView.dispatchKeyEvent(event);
    }

    /** The menu key: the page's menu opens unless a movie takes the key. */
    public void menuFromKey() {
        if (pageView != null && !isPlayingInlineVideo()) {
            pageView.setMenuEnableJS(true);
        }
    }

    /** Back to where the search started: the page leaves its search mode. */
    public void returnStartPos(int position) {
        // Without a page, nothing happens.
        if (pageView != null) {
            pageView.setSearchMode(false);
        }
    }
}
