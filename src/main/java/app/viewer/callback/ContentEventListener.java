/*
 * Calls that viewer components make back to their host: progress-bar display, rate and
 * cancellation; starting search, store, browser, telephone, mail and maker actions; alert,
 * password and toast dialogs; orientation locking and restoring; page-link jump and page zoom
 * effects; loupe connection; and window, intent and transition access. onViewerException is the
 * one method taking an Exception, and it is where ViewerException.notifyViewer delivers errors.
 */
package app.viewer.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;

import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeView;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.LoupeViewManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectListener;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

public interface ContentEventListener {
	public abstract boolean isProgressBarDisplayed();
	public abstract boolean isProgressBarCancel();
	public abstract void setTotalProgressSize(int size);
	public abstract void setProgressRate(int num);
	public abstract void dismissProgressBar();
	public abstract void startSearchBody();
	public abstract void startSearchDictionary();
	/**
	 * Each of these four launchers takes one string: a store key, URL, telephone value or mail
	 * address.
	 */
	public abstract void startStoreApp(String key);
	public abstract void startWebBrowser(String url);
	public abstract void startTel(String tel);
	public abstract void startMailTo(String mail);
	public abstract void startMaker();
	public abstract void setPdfOrientation();
	public abstract boolean isOnLvfFixPortrait();
	public abstract void onLvfFixPortrait();
	/**
	 * The request type is nested in the hosting activity class, so this interface depends on that
	 * activity type.
	 */
	public abstract boolean onShowProgressBar(XmdfUIActivity.ProgressRequest req);
	public abstract boolean isProgressBarClosed();

	public abstract void functionCancel(boolean value, boolean flag);
	/**
	 * ViewerException.notifyViewer calls this when given a listener and throws a RuntimeException
	 * wrapper when it is not given one, so error reporting through it needs a non-null listener to
	 * avoid an unchecked throw.
	 */
	public abstract void onViewerException(Exception e);

	public abstract void finishFromAlert(boolean delete);
	public abstract boolean isTop();

	public abstract void changeDictionaryWindowByOldView();
	public abstract void changeDictionaryWindowByNewView();

	public abstract void startMakerOnEffect(boolean value);
	public abstract void unLockForceOrientation(int forceOrientation);

	/**
	 * Given a loupe listener, returns the controller for that loupe.
	 */
	public LoupeViewManager.LoupeController connectLoupeManager(LoupeView.LoupeListener ixeLoupe);
	public void startPageLinkJumpEffect(int index,EffectListener listener);
	public abstract void removePageLinkJumpEffectBg();
	public abstract void setPageLinkJumpEffectBgListener(EffectListener listener);
	public abstract void removePageLinkJumpEffectBgImmediately();
	public abstract void startPageZoomEffect(boolean isZoomIn,Bitmap icon,View target,EffectListener listener);
	public abstract void removeMaker(BookmarkInfo info);
	/**
	 * A call with no trailing arguments resolves to this three-argument overload rather than the
	 * varargs one, because Java tries fixed-arity candidates first; adding any object selects the
	 * varargs form.
	 */
	public abstract void onShowAlertDialog(int id,DialogInterface.OnClickListener listener,int num);
	public abstract void onShowAlertDialog(int id,DialogInterface.OnClickListener listener,int num,Object... objects);
	public abstract void setupAnyCharSelect();
	public abstract void endAnyCharSelect();
	public abstract void onPdfReturnOrientation();
	public abstract void loadOpeningViewerOrientation();
	/**
	 * Matches Activity.getWindow, so an activity implementing this interface satisfies it with its
	 * inherited method.
	 */
	public abstract Window getWindow();
	public abstract void doOverridePendingTransition(int enterAnim,int exitAnim);
	public abstract void showContentEnd(PageMoveListener listener);
	public abstract void requestFocusToContentView();
	public abstract void startIntent(Intent intent);
	public abstract void onDismissRecommendDialog();
	public abstract void setPaletFocus();
	/**
	 * Takes five int ids and four listeners: positive click, cancel click, dialog cancel and key
	 * events.
	 */
	public abstract void onShowPwdDialog(int titleIconId, int messageId, int messageArgId, int inputTextEnterId, DialogInterface.OnClickListener positiveListener, int mdfId, DialogInterface.OnClickListener cancelListener,
			DialogInterface.OnCancelListener onCancelListener, DialogInterface.OnKeyListener onKeyListener);
	public abstract void onOpenHtmlWebView();
	public abstract void onShowAlertToast(int messageId);
	public abstract void searchBySearchManager(String dicstr);
	/**
	 * Overloaded on four or five booleans whose meaning is set only by position.
	 */
	public abstract void openViewInfo(boolean first, boolean second, boolean third, boolean fourth);
	public abstract void openViewInfo(boolean first, boolean second, boolean third, boolean fourth, boolean fifth);
	public abstract void setBookMovieOrientation(boolean value);

}
