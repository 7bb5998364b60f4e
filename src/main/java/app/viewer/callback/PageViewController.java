/*
 * Control of the page view: readiness and state queries, adding and clearing child views,
 * background, lock, visibility and page setters, moving to a bookmark position, paging, and access
 * to the search effect.
 */
package app.viewer.callback;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

public interface PageViewController {
	/**
	 * Display mode codes run from 0 to 7 without gaps; no method in this interface takes or
	 * returns them.
	 */
	public final static int MODE_TEXT = 0;
	public final static int MODE_IMAGE = 1;
	public final static int MODE_MOVIE = 2;
	public final static int MODE_SPLIT = 3;
	public final static int MODE_FLIP = 4;
	public final static int MODE_SCROLL = 5;
	public final static int MODE_ZOOM = 6;
	public final static int MODE_OVERLAY = 7;

	public abstract void refreshView();
	public abstract boolean isReady();
	public abstract boolean isAtStart();
	public abstract boolean isFlipping();
	public abstract boolean isSearchActive();
	public abstract boolean isEnabledNow();
	public abstract void addView(View view);
	/**
	 * Unlike addView, takes explicit layout params for the child.
	 */
	public abstract void attachView(View view, ViewGroup.LayoutParams params);
	public abstract void clearView();
	public abstract void resetView();
	public abstract void setBackground(Bitmap bitmap);
	public abstract void setLocked(boolean isLocked);
	public abstract void setPage(int page);
	public abstract void setVisible(boolean isVisible);
	public abstract void moveToPosition(int from, BookmarkInfo bookmark, int calco);
	public abstract void onBack();
	public abstract void onPageEnd();
	public abstract boolean isPageValid(int page);
	public abstract boolean isVisibleNow();
	public abstract boolean hasPages();
	public abstract boolean isPaused();
	public abstract void onResumeView();
	public abstract void showPage(int page);
	public abstract boolean setFlag(boolean isMoveToPage);
	public abstract String getPageText();
	/**
	 * Returns the same SearchEffectListener type that PageViewListener.setTextSearchEffectListener
	 * accepts.
	 */
	public abstract SearchEffectListener getSearchEffect();
	public abstract void hideUi();

}
