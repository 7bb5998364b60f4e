/*
 * The view controller's side: registering load, cache, lookahead, page-view, effect, content-event
 * and media listeners; reacting to orientation, palette, menu, thumbnail and lifecycle events;
 * bookmark data and jumps; background color; and opening through lvfOpen and closing. close and
 * getViewBookMarkData both return a PageLabel.
 */
package app.viewer.callback;

import android.graphics.Bitmap;

import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.BaseWebView;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext2;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

public interface ViewControllerListener {
	public abstract void setLoadCompleteListener(LoadCompleteListener listener);
	public abstract void setPageCacheListener(PageCacheListener listener);
	public abstract void configOrientationChanged(int left,int top,int orientation);
	public abstract boolean setDirection();
	public abstract boolean isDispContents();
	public abstract BaseWebView.PageLabel getViewBookMarkData();
	public abstract String getBookMarkText();
	public abstract void setViewFocus();
	public abstract void jump(BookmarkInfo info);
	public abstract void showBookMarkIcon();
	/**
	 * Its argument type is PageViewController, not a listener interface.
	 */
	public abstract void setViewMoveListener(PageViewController listener);
	public abstract void setEffectView(EffectView listener);
	public abstract Bitmap getEffectBitmap();
	public abstract void beforeCloseAnimation();
	public abstract void setContentEventListener(ContentEventListener listener);
	public abstract void onThumbnailOpen();
	public abstract void onStartPalet();
	public abstract void onEndPalet(boolean isFinish);
	public abstract void drawFillBackColor();
	/**
	 * Returns the background color as an int.
	 */
	public abstract int getBackColor();
	/**
	 * Declares no checked exception, unlike onShowMenu in PageViewListener, although onHideMenu
	 * here does throw ViewerException.
	 */
	public abstract boolean onShowMenu();
	public abstract void onHideMenu() throws ViewerException;
	public abstract void onResume();
	public abstract void onPause();
	public abstract BaseWebView.PageLabel close();
	public abstract void setLookaheadCompleteListener(LookaheadListener listener);
	/**
	 * Takes the viewer context and may throw the checked ViewerException.
	 */
	public abstract void lvfOpen(ViewerContext2 viewerContext) throws ViewerException;
	public abstract boolean isEnableForceOrientationLock(int orientation);
	public abstract boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder);
	public abstract void setBookMarkManagerListener(MediaCallback listener);
	public abstract void beforeChangeView();
	public abstract boolean isRemoveJumpEffectBgImmediately();
}
