/*
 * The page view's callbacks to its host: display and active views, page change, palette start and
 * end, thumbnail and key events, showing, hiding and building menus, bookmarks, link jumps,
 * lifecycle and orientation lock. Many members share names and shapes with ViewControllerListener.
 */
package app.viewer.callback;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.menu.OptionMenuController;
import jp.co.welrirel.xmdf.xmdfng.ui.view.ThumbnailViewer;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

public interface PageViewListener {
	public final static int NO_EFFECT = 0;

	public View getDisplayView();
	public View getActiveView();
	/**
	 * All three arguments are ints, including the one named isLeftToRight.
	 */
	public void onPageChanged(int isLeftToRight,int active, int total);
	public void onStartPalet();
	public void onEndPalet(boolean isDeleteIndexArea);
	public ThumbnailViewer.ThumbnailEventListener getIThumbnailEventListener();
	public boolean onKeyEvent(KeyEvent keyEvent);
	public Bitmap getEffectBitmap();
	public boolean isBookMarked(BookmarkInfo bookmarkInfo);
	public void beforeCloseAnimation();
	public void setContentEventListener(ContentEventListener listener);
	public boolean isRemoveJumpEffectBgImmediately();
	public boolean isEnableForceOrientationLock(int direction);
	public void onThumbnailOpen();
	/**
	 * jumpToLink, onShowMenu and onHideMenu throw the checked ViewerException, whereas the
	 * same-named onShowMenu in ViewControllerListener declares no throws.
	 */
	public void jumpToLink(String link,BookmarkInfo bookmarkInfo) throws ViewerException ;
	public boolean onShowMenu() throws ViewerException;
	public void onHideMenu() throws ViewerException;
	public void onResume();
	public void onPause();
	/**
	 * Two bookmark getters with the same return type, getBookMarkInfo and getBookMarkInfo2.
	 */
	public BookmarkInfo getBookMarkInfo();
	public void setBookMarkManagerListener(MediaCallback mediaCallback);
	public boolean onPrepareOptionMenu(OptionMenuController.MenuItemBuilder builder);
	public void setTextSearchEffectListener(SearchEffectListener searchEffect);
	public void showBookMarkIcon();
	public void onMenuItem(OptionMenuController.MenuItemBuilder builder);
	public BookmarkInfo getBookMarkInfo2();
	public void drawFillBackColor();
	public boolean isDispContents();
	public boolean setDirection();
}
