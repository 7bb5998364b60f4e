package jp.co.welrirel.exapps.bookshelfapp;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

public class BookShelfApp extends BaseActivity
		implements SdCardStateMonitor.SdCardStateListener {

	/** 画面の幅 */
	private int mScreenWidth = 0;

	/** 画面の高さ */
	private int mScreenHeight = 0;

	/** アニメーション用type*/
	private int mAnimationType;

	/** animationLayout */
	private FrameLayout mAnimationLayout;

	/** animImg */
	private ImageView mAnimImg;

	/** detailBookLayout */
	private LinearLayout mDetailBookLayout;

	/** detailMarkLayout */
	private LinearLayout mDetailMarkLayout;

	/** List部分のLayout */
	private LinearLayout mListLayout;

	/** mListSearchLayout */
	private LinearLayout mListSearchLayout;

	/** タブ */
	private LinearLayout mTabLayout;

	/** 検索バーLayout */
	private LinearLayout mSearchLayout;

	/** BookshelfScrollView */
	private BookshelfScrollView mBookshelfScrollView;

	/** bookInfoListView */
	private BookshelfListView mBookInfoListView;

	/** 各画像のキャッシュファイル */
	private Bitmap mDrawingCacheBitmap;

	/** トランジションキャッシュファイル */
	private Bitmap mTranslateDrawingCacheBitmap;

	/** モード(Intentを受取ったときのModel) */
	private String mMode;

	/** 直前表示していたコンテンツID保持用 */
	private String mContentsId;

	/** 選択対象View */
	private View mSelectedView;

	/** キーボード制御用 */
	private InputMethodManager mImm;

	/** 検索ボックス */
	public EditText mSearchText;

	/** 選択対象のsearchButton */
	private ImageButton mSearchButton;

	/**
	 * searchBoxがFocusをgetしているか
	 */
	private boolean mIsSearchTextGetFocus;

	/** タブステートプロセス */
	private TabStateManager mTabStateProcess;

	/** 共通ボタン領域のLayout(テキスト＆ソフトボタン) */
	private LinearLayout mCommonButtonLayout;

	/** 共通ボタン領域のLayout(テキスト) */
	private LinearLayout mCommonButtonExceptLayout;

	/** Handlerを実行するクラス */
	private InterceptLayout mInterceptLayout;

	/** 共通ボタン */
	private CommonButton mCommonButton;

	/**
	 * 初めて読み込むかどうか。
	 * setNewListDataメソッドで使用。
	 */
	private boolean mIsFirstInitList = true;

	/**
	 * ソフトキーボードの表示状態
	 */
	public int mSoftKeyBoardState = 0;

	/**
	 * 検索コンテキストメニューの表示フラグ
	 */
	private boolean mIsSearchTextContMenuShow = false;

	/** 縦横画面判定(現在TRUE：横｜FALSE：縦) */
	private boolean mIsOrientationLandscape = false;

	/** ダイアログ表示フラグ.*/
	private boolean mIsDialogShow = false;

	/** ListViewLayoutHeight*/
	public int mListLayoutHeight;

	/** ステータスバーの高さ */
	private int mStatusBarHeight = 0;

	/**
	 * BasicListDataを設定する
	 */
	 private void setBasicListData() {
		// 表示中のTabに対応した結果保持クラス
		int currentTabId = mTabStateProcess.getCurrentTabId();
		AbsTabState currentTabState = mTabStateProcess
				.getTab(currentTabId);

		// Position 1 is the default when the tab keeps no position (-1); when the looked-up
		// position falls back to 1, the saved scroll offset is reset to 0 so the list does not
		// open part-way down.
		int position = 1;
		if (currentTabState.position != -1) {
			position = getPosition(currentTabState.seriesId, currentTabState.seriesName);
			if (position == 1) {
				currentTabState.top = 0;
			}
		}

		currentTabState.onPositionChanged(currentTabState.layer,
				position);

	}

	/**
	 * 書籍情報レイアウトを作成し、それをヘッダに持つアダプタを書籍情報リストに設定する。
	 */
	private void setBookInfo(Context context, String contentId) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
				LAYOUT_INFLATER_SERVICE);

		LinearLayout bookInfoLayout = null;

		try {
			bookInfoLayout = (LinearLayout) layoutInflater
					.inflate(LayoutIds.BOOK_INFO_LAYOUT, null);

			// 表示中のTabに対応した結果保持クラス
			int currentTabId = mTabStateProcess.getCurrentTabId();
			AbsTabState currentTabState = mTabStateProcess
					.getTab(currentTabId);
			currentTabState.setHeaderLayout(bookInfoLayout);
			currentTabState.showBookInfo(context, contentId);

		} catch (InflateException e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		} catch (SQLiteFullException e){
			Logger.logErrorWithThrowable("BookShelfApp", e);
			showSDCardFullDialog();
		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}

		// アダプタを生成し、headerLayoutを設定する。
		if (null != mBookInfoListView && null != bookInfoLayout) {
			BookshelfListAdapter listAdapter = new BookshelfListAdapter(this,
					layoutInflater, mBookmarkHandler);
			listAdapter.headerView = bookInfoLayout;
			listAdapter.hasHeaderView = true;
			mBookInfoListView.setAdapter(listAdapter);
		}
	}

	 /**
	 * <p>
	 * タイトル詳細、しおり一覧データを取得する。
	 * </p>
	 *
	 * <p>
	 * 同時に一覧のレイアウト再設定を行う。
	 * </p>
	 *
	 * @param contentId
	 *            閲覧書籍のコンテンツID
	 */
	private void setBookMarkDetailAndListData(String contentId, boolean isRefreshContentId) {

		// -1 matches none of the animation cases in setNewListData, so a later call there takes
		// the plain, non-animated path.
		mAnimationType = -1;

		mContentsId = contentId;

		// When the header cannot be filled, the list is queried with a null content id and the
		// buttons are enabled right away, since no animation will enable them later;
		// mIsFirstInitList is also cleared here so later calls take the normal path.
		if (this.setMarkerInfo(this.getApplicationContext(), contentId)) {

			// On the first load the full data load runs instead of the marker list query.
			if (mIsFirstInitList) {
				loadDatas();
			} else {
				this.setMarkerListData(this.getApplicationContext(), contentId, isRefreshContentId);
			}

		} else {
			this.setMarkerListData(this.getApplicationContext(), null, isRefreshContentId);
			this.setAllButtonEnabled(true);
			mIsFirstInitList = false;
		}
	}

	/**
	 * ボタン標準化メソッド<br>
	 * <br>
	 * <p>
	 * 各ボタンの押下状態の標準化を行う。
	 * </p>
	 */
	private void setButtonReset() {
		mCommonButton.returnButton.setPressed(false);
		if (mSearchButton != null) {
			mSearchButton.setPressed(false);
		}
		if (mSearchText != null) {
			mSearchText.setPressed(false);
		}
	}

	/**
	 * setCurrentLayout <br>
	 * <br>
	 * <p>
	 * 活性状態のレイアウト設定を行う。
	 * </p>
	 */
	private void setCurrentLayout(int mAnimationTypeIn, int mCurrentTabIdIn) {

		ViewGroup.MarginLayoutParams buttonMLp = (ViewGroup.MarginLayoutParams) mCommonButtonLayout
				.getLayoutParams();

		// Each region height includes its top and bottom margins, e.g. 8 + 48 + 8 = 64 px for a 48
		// px button bar with 8 px margins.
		int buttonHeight = buttonMLp.topMargin + buttonMLp.height
				+ buttonMLp.bottomMargin;

		switch (mAnimationTypeIn) {

		/**本一覧*/
		case 0:

			ViewGroup.MarginLayoutParams tabMLp = (ViewGroup.MarginLayoutParams) mTabLayout
					.getLayoutParams();
			ViewGroup.MarginLayoutParams searchMLp = (ViewGroup.MarginLayoutParams) mSearchLayout
					.getLayoutParams();

			ViewGroup.LayoutParams lp = (LinearLayout.LayoutParams) mListLayout.getLayoutParams();

			// The list gets what is left after the button bar, tab and search bar, e.g. 800 - 64 -
			// 60 - 56 = 620 px.
			lp.height = this.mScreenHeight-buttonHeight -
					(tabMLp.topMargin + tabMLp.height + tabMLp.bottomMargin) -
					(searchMLp.topMargin + searchMLp.height + searchMLp.bottomMargin);

			mListLayout.setLayoutParams(lp);
			Logger.logDebug("BookShelfApp", "setCurrentLayout: w=" + lp.width + ", h=" + lp.height);

			this.setSearchBarVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.VISIBLE);
			mDetailBookLayout.setVisibility(View.GONE);
			mDetailMarkLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			break;

		/**書籍詳細*/
		case 1:
			// 書籍詳細を表示し、Tab とリスト領域は非表示にする
			this.setSearchBarVisibility(View.GONE);
			// INVISIBLE, unlike GONE for the other regions, keeps the tab's space in the layout
			// while book detail is shown.
			mTabLayout.setVisibility(View.INVISIBLE);
			mDetailBookLayout.setVisibility(View.VISIBLE);
			mDetailMarkLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.GONE);
			break;

		case 2:

			this.setSearchBarVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.GONE);
			mDetailBookLayout.setVisibility(View.GONE);
			mDetailMarkLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);

			// 先頭タブの場合、非表示にしたタブの高さ分リストを広げる
			if ( mCurrentTabIdIn == 0) {
				ViewGroup.MarginLayoutParams contentMlp = (ViewGroup.MarginLayoutParams) mTabLayout.getLayoutParams();
				lp = mListLayout.getLayoutParams();
				lp.height += contentMlp.topMargin + contentMlp.height + contentMlp.bottomMargin;
				mListLayout.setLayoutParams(lp);
			}
			break;

		/**マーカー詳細*/
		case 3:
			// In portrait the mark detail area sits above the list and is subtracted; in landscape
			// the list takes the full height less the button bar.
			if (!mIsOrientationLandscape) {
				ViewGroup.MarginLayoutParams markMlp2 = (ViewGroup.MarginLayoutParams) mDetailMarkLayout
						.getLayoutParams();
				lp = mListLayout.getLayoutParams();

				lp.height = this.mScreenHeight-buttonHeight-
						(markMlp2.topMargin + markMlp2.height
							+ markMlp2.bottomMargin);

				mListLayout.setLayoutParams(lp);
			} else {
				lp = mListLayout.getLayoutParams();
				lp.height = this.mScreenHeight-buttonHeight;
				mListLayout.setLayoutParams(lp);
			}

			mDetailBookLayout.setVisibility(View.GONE);
			mDetailMarkLayout.setVisibility(View.VISIBLE);
			mListLayout.setVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.GONE);
			setSearchBarVisibility(View.GONE);
			break;
		}
	}

	/**
	 * setCurrentStateCacheImg<br>
	 * <br>
	 * <p>
	 * 共通ボタン以外の領域のキャッシュイメージを作成し、アニメーション用イメージに設定する。
	 * </p>
	 */
	private void setCurrentStateCacheImg() {
		// A solid background is set before the cache is built so the snapshot is opaque and the
		// layer under the animation does not show through.
		mCommonButtonExceptLayout.setBackgroundColor(Color.LTGRAY);
		mCommonButtonExceptLayout.setDrawingCacheEnabled(true);
		mCommonButtonExceptLayout.buildDrawingCache();

		try {
			// イメージ表示
			Bitmap commonButtonBitmap = mCommonButtonExceptLayout
					.getDrawingCache();

			// Old cache bitmaps are released before the new copy is made, so at most one
			// transition image is held at a time.
			this.recycleBitmap();

			// A copy is made because the drawing cache bitmap is recycled right after; mAnimImg
			// must point at the copy, never at the recycled source.
			mTranslateDrawingCacheBitmap = Bitmap
					.createBitmap(commonButtonBitmap);
			commonButtonBitmap.recycle();
			mAnimImg.setVisibility(View.VISIBLE);
			mAnimImg.setImageBitmap(mTranslateDrawingCacheBitmap);

		} catch (Exception e) {

			Logger.logErrorWithThrowable("BookShelfApp", e);
		}
	}

	/**
	 * setListAndBookDetailLayoutHeight<br>
	 * <br>
	 * <p>
	 * リスト表示＆詳細表示のLayout縦幅の設定を行う。
	 * </p>
	 */
	private void setListAndBookDetailLayoutHeight() {

		// ウインドウの表示領域を位置、とサイズを取得する
		Rect rect = new Rect();
		Window w = getWindow();
		View rootView = w.getDecorView();
		rootView.getWindowVisibleDisplayFrame(rect);
		// ステータスバーの高さ
		mStatusBarHeight = rect.top;
		// 画面のサイズを取得
		this.mScreenWidth = rect.width();
		this.mScreenHeight = rect.height();
		Logger.logDebug("BookShelfApp", "ScreenSize: width=" + mScreenWidth + ", height=" + mScreenHeight);
		Logger.logDebug("BookShelfApp", "StatusBarHeight: " + mStatusBarHeight);

		// 共通ボタンLayoutの高さの取得
		ViewGroup.MarginLayoutParams buttonMLp = (ViewGroup.MarginLayoutParams) mCommonButtonLayout
				.getLayoutParams();

		int buttonHeight = buttonMLp.topMargin + buttonMLp.height
				+ buttonMLp.bottomMargin;

		// 本一覧のタブLayoutの高さの取得
		ViewGroup.MarginLayoutParams tabMLp = (ViewGroup.MarginLayoutParams) mTabLayout
				.getLayoutParams();

		int tabHeight = tabMLp.topMargin + tabMLp.height + tabMLp.bottomMargin;

		// 検索テキストBoxレイアウトの高さの取得
		ViewGroup.MarginLayoutParams searchMLp = (ViewGroup.MarginLayoutParams) mSearchLayout
				.getLayoutParams();

		int searchHeight = searchMLp.topMargin + searchMLp.height + searchMLp.bottomMargin;

		// 本一覧のListLayoutの高さの取得
		ViewGroup.MarginLayoutParams listMLp = (ViewGroup.MarginLayoutParams) mListLayout
				.getLayoutParams();

		int listHeight;

		// Landscape leaves out the tab and search heights, because the list uses all space above
		// the button bar.
		if (mIsOrientationLandscape) {
			listHeight = this.mScreenHeight - buttonHeight;
		} else {
			listHeight = this.mScreenHeight - buttonHeight - tabHeight - searchHeight;
		}
		listMLp.height = listHeight;

		// 本詳細のListLayoutの高さの取得
		ViewGroup.MarginLayoutParams detailBookMLp = (ViewGroup.MarginLayoutParams) mDetailBookLayout
				.getLayoutParams();

		// 画面サイズ-共通ボタン高さ
		detailBookMLp.height = this.mScreenHeight - buttonHeight;

		// 本一覧の高さを参照用にコピーする(Animation時に使用)
		mListLayoutHeight = mListLayout.getLayoutParams().height;
	}

	/**
	 * setListItemSelected <br>
	 * <br>
	 * <p>
	 * リストアイテムの選択状態を設定する、または解除する。
	 * </p>
	 */
	private void setListItemSelected(boolean isSelected) {
		if (mSelectedView == null) {
			// viewがnullであれば未設定の為、何もせずに返す
			return;
		}

		// mSelectedView is assumed to be a FrameLayout whose first child carries the background.
		FrameLayout listItemLayout = (FrameLayout) mSelectedView;
		// 子要素が無いなら未設定の為、何もせずに返す
		if (listItemLayout.getChildCount() <= 0) {
			return;
		}
		if (isSelected) {
			listItemLayout.getChildAt(0).setBackgroundResource(
					DrawableIds.SELECTED_BACKGROUND);
		} else {
			// While a dialog is open the item stays highlighted and mSelectedView is kept, so the
			// dialog's item stays marked.
			if (!mIsDialogShow) {
				// 未選択状態にする
				listItemLayout.getChildAt(0).setBackgroundResource(
						DrawableIds.NORMAL_BACKGROUND);
				BookshelfListAdapter listViewAdapter = this
						.getListViewAdapter();
				listViewAdapter.notifyItemsChanged();
				mSelectedView = null;
			}
		}

	}

	/**
	 * setMarkerInfo<br>
	 * <br>
	 * <p>
	 * マーク詳細部分の設定を行う。
	 * </p>
	 *
	 *@return
	 *             true 正常、false 異常
	 */
	private boolean setMarkerInfo(Context context, String contentsId) {

		// 表示中のTabに対応した結果保持クラス
		int currentTabId = mTabStateProcess.getCurrentTabId();
		AbsTabState currentTabState = mTabStateProcess.getTab(currentTabId);

		boolean flag = false;

		// カスタムレイアウトを設定
		currentTabState.setHeaderLayout(getMarkContentInfoView());

		// エントリの設定
		try {
			flag = currentTabState.showHeaderInfo(context, contentsId);
		} catch (SQLiteFullException e) {
			this.showSDCardFullDialog();
			currentTabState.clearHeader();
			Logger.logErrorWithThrowable("BookShelfApp", e);
		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}

		return flag;

	}

	/**
	 * setMarkerListData <br>
	 * <br>
	 * <p>
	 * マーク一覧部分の設定を行う。
	 * </p>
	 */
	private void setMarkerListData(Context context, String contentId, boolean isRefreshContentId) {

		BookshelfListAdapter adapter = this
				.getListViewAdapter();
		BookshelfListView listView = this.getListView();

		// 表示中のTabに対応した結果保持クラス
		int currentTabId = mTabStateProcess.getCurrentTabId();
		AbsTabState currentTabState = mTabStateProcess.getTab(currentTabId);
		currentTabState.setListView(listView);
		currentTabState.setAdapter(adapter);
		try {
			currentTabState.queryMarkerList(context, contentId, isRefreshContentId);
		} catch (SQLiteFullException e) {
			this.showSDCardFullDialog();
			Logger.logErrorWithThrowable("BookShelfApp", e);
		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}

		// MarkerListモード、または位置が保持されていない場合は先頭を設定する。
		int position = 1;

		// Writing the literal first makes this false, not a NullPointerException, when mMode is
		// null.
		if (!"MarkerList".equals(mMode)
				&& currentTabState.position != -1) {
			position = getPosition(currentTabState.seriesId, currentTabState.seriesName);
			if (position == 1) {
				currentTabState.top = 0;
			}

		}

		currentTabState.applyMarkerList(position);

	}

	/**
	 * setNewListData<br>
	 * <br>
	 * <p>
	 * リストデータ設定(新)を行う。
	 * </p>
	 */
	private void setNewListData(boolean isRefreshContentId) {
		hideFakeList();

		// Adapterの取得
		AbsTabState.BaseListAdapter mListViewAdapter = getListViewAdapter();

		setTabItemSelected(mTabStateProcess.getCurrentTabId());

		// Types 0 and 1 lock buttons and scroll bars and mark the adapter as refreshing before the
		// translate animation; 2 and 3 rotate; any other value, such as -1, loads and shows the
		// list at once.
		if (mAnimationType == 2) {

			this.execListRotateAnimation(isRefreshContentId);

		} else if (mAnimationType == 0) {

			mListViewAdapter.refreshing = true;
			this.setAllButtonEnabled(false);
			this.setListScrollBarEnabled(false);
			this.execListTranslateAnimation(isRefreshContentId, true);

		} else if (mAnimationType == 1) {

			mListViewAdapter.refreshing = true;
			this.setAllButtonEnabled(false);
			this.setListScrollBarEnabled(false);

			this.execListTranslateAnimation(isRefreshContentId, false);

		} else if (mAnimationType == 3) {
			this.execListRotateAnimation(isRefreshContentId);

		} else {
			this.queryBasicListData(this, isRefreshContentId);

			this.setBasicListData();

			this.setAllButtonEnabled(true);

		}
	}

	/**
	 * setSearchBar
	 */
	private void setSearchBar() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// 検索バー用の LayoutInflater
		LayoutInflater searchLayoutInf = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflater is passed wrapped in a one-element array, as getSearchBar takes.
		LayoutInflater[] searchLayoutInflater = {searchLayoutInf};

		mSearchLayout.addView(getSearchBar(searchLayoutInflater),lp);

		mImm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		mInterceptLayout.setHandler(keyboardShowHideHandler);
		mBookshelfScrollView.setHandler(keyboardShowHideHandler);

		// 検索バーのViewにTouchをイベントを設定してSearchBox以外のタッチ時に一覧部分を消えないようにする
		mSearchLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mSearchButton = (ImageButton) findViewById(ViewIds.SEARCH_BUTTON);
		mSearchText = (EditText) findViewById(ViewIds.SEARCH_TEXT);

		mSearchText.setText("");

		// The box is not focusable until touched, so the soft keyboard does not open by itself.
		mSearchText.setFocusable(false);
		mSearchButton.setFocusable(false);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processSearch(v);
			}
		});

		mSearchText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The flag is set only when the menu has items, so an empty menu does not swallow
				// the next tap.
				if (menu.size() > 0) {
					mIsSearchTextContMenuShow = true;
				}

				Logger.logDebug("BookShelfApp", "onCreateContextMenu", mIsSearchTextContMenuShow);

			}});


		mSearchText.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// サイズ変更リスナ解除
				mInterceptLayout.setOnViewSizeChangedListener(null);

				// Touches are consumed and ignored during animation, scrolling or the first load,
				// so the keyboard cannot open over a changing list.
				if(isAnimationExecuting() || isScrolling() || mIsFirstInitList){
					return true;
				}
				mSearchText.setFocusableInTouchMode(true);
				/** ハードキーボードが隠れている場合 */
				if(event.getAction() == MotionEvent.ACTION_UP &&
						getResources().getConfiguration().hardKeyboardHidden
						== Configuration.HARDKEYBOARDHIDDEN_YES) {
					// コンテキストメニュー表示フラグを解除する
					if (mIsSearchTextContMenuShow) {
						mIsSearchTextContMenuShow = false;
						setAllButtonEnabled(true);
					} else {
						showFakeList();
					}
				}
				return mSearchText.onTouchEvent(event);
		}});

		mSearchText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setListItemSelected(false);
		}});

		mSearchText.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the first, uncancelled Enter press searches, so holding the key does not
				// start repeated searches; false lets the key go on to the text box.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getRepeatCount() == 0)
						&& !event.isCanceled()) {
					processSearch(v);
				}
				return false;
		}});

		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				mIsSearchTextGetFocus = hasFocus;
				Logger.logDebug("BookShelfApp", " mSearchText onFocusChange:", hasFocus);

				// With no hardware keyboard the soft keyboard is hidden and focus taken away when
				// the box loses focus; the hint is only shown while unfocused.
				if (!hasFocus) {
					if (getResources().getConfiguration().hardKeyboardHidden
							== Configuration.HARDKEYBOARDHIDDEN_YES) {
						mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mSearchText.setFocusable(false);
					}
					mSearchText.setHint(getString(StringIds.SEARCH_HINT));

				} else {

					mSearchText.setHint("");
				}
			}
		});
	}


	/**
	 * setSearchBarVisibility
	 * @param visibility setting of the visibility of the Search Bar.
	 */
	private void setSearchBarVisibility(int  visibility){
		if(mSearchLayout  != null){
			mSearchLayout.setVisibility(visibility);
		}
		if(mSearchText != null){
			// Every visibility change also drops focusability, so the box needs a new touch before
			// it can take input.
			mSearchText.setFocusable(false);
		}
	}

	/**
	 * setTabItemSelected <br>
	 * <br>
	 * <p>
	 * Tabの選択状態を設定する。
	 * </p>
	 *
	 */
	private void setTabItemSelected(int tabId) {
		// Tab取得
		BookshelfTabView tab = getTabView();
		// 選択状態設定
		tab.setTabItemSelected(tabId);
	}


	/**
	 * setTitleBarText <br>
	 * <br>
	 * <p>
	 * タイトルBarのテキストを設定。
	 * </p>
	 *
	 * @param title
	 *            設定するテキスト
	 */
	private void setTitleBarText(String title) {
		CommonButton button = getCommonButton();
		button.setTextIndicator(title);
	}

	/**
	 * セットタッチリスナ<br>
	 * <br>
	 * <p>
	 * 各UIイベント発生可否の設定を行う。
	 * </p>
	 */
	private void setUigroupTouchListener() {

		// ページ遷移イベントインターセプト
		List<Integer> filterTouchList = new ArrayList<Integer>();

		filterTouchList.add(mAnimationLayout.getId());
		filterTouchList.add(mCommonButtonExceptLayout.getId());

		filterTouchList.add(mBookshelfScrollView.getId());

		filterTouchList.add(mListSearchLayout.getId());

		// 検索バーLayout
		filterTouchList.add(mSearchLayout.getId());

		// Touches are passed through only along these view id paths: one for the content area and
		// one for the common buttons.
		mInterceptLayout.addHitPath(filterTouchList);

		List<Integer> filterTouchListOfButton = new ArrayList<Integer>();

		filterTouchListOfButton.add(mCommonButtonLayout.getId());
		filterTouchListOfButton.add(mCommonButton.getId());
		filterTouchListOfButton.add(mCommonButton.returnButton.getId());

		mInterceptLayout.addHitPath(filterTouchListOfButton);
	}

	/**
	 * showDBOperationErrorDialogを表示
	 *
	 */
	private void showDBOperationErrorDialog() {
		// mIsDialogShow allows only one of these dialogs at a time; later requests are dropped
		// until the flag is cleared.
		if (mIsDialogShow) {
			return;
		}
		Dialog dialog = getDBOperationErrorDialog();
		mIsDialogShow = true;
		dialog.show();
	}

	/**
	 * showDeleteConfirmDialogを表示
	 */
	private void showDeleteConfirmDialog(final String title, int pos,
			InfoEntry info) {
		if (mIsDialogShow) {
			return;
		}
		Dialog dialog = getDeleteConfirmDialog(title, pos, info);
		// In MarkerList mode the volume keys adjust media volume while the dialog is open.
		if ("MarkerList".equals(mMode)) {
			dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		mIsDialogShow = true;
		// The chosen item is highlighted before show() so it stays marked while the dialog asks
		// for confirmation.
		if (mSelectedView != null) {
			FrameLayout listItemLayout = (FrameLayout) mSelectedView;
			if (listItemLayout.getChildCount() > 0) {
				listItemLayout.getChildAt(0).setBackgroundResource(
						DrawableIds.SELECTED_BACKGROUND);
			}
		}
		dialog.show();
	}

	/**
	 * showEmptySearchResultDialogを表示
	 */
	private void showEmptySearchResultDialog() {
		if (mIsDialogShow) {
			return;
		}
		Dialog dialog = getEmptySearchResultDialog();
		mIsDialogShow = true;
		// The flag is set even when the activity is finishing, so no further dialog opens while it
		// closes.
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * 擬似リスト表示.
	 */
	private void showFakeList() {
		Logger.logDebug("BookShelfApp", "showFakeList");
		// Any earlier cached bitmap is released first so repeated calls do not hold two
		// full-screen bitmaps at once.
		this.recycleBitmap();

		// State 1 or 17 means the fake list is already up or must not be shown, so capturing again
		// here would replace the bitmap behind the scroll view; 17 is also the value set below
		// once the capture starts.
		if (mSoftKeyBoardState == 1
				|| mSoftKeyBoardState == 17) {
			return;
		}
		// A drawing cache taken mid-animation would freeze a half-moved list, so the fake list is
		// torn down instead of built.
		if(this.isAnimationExecuting()) {
			hideFakeList();
			return;
		}
		this.setListScrollBarEnabled(false);
		mSoftKeyBoardState = 17;
		mBookshelfScrollView.setDrawingCacheEnabled(true);
		mBookshelfScrollView.buildDrawingCache();

		try {
			// イメージ表示
			Bitmap listBitmap = mBookshelfScrollView
					.getDrawingCache();

			// The copy is kept because the source bitmap is recycled on the next line and the
			// cache is destroyed just after; only mDrawingCacheBitmap stays alive as the
			// background.
			mDrawingCacheBitmap = Bitmap.createBitmap(listBitmap);
			listBitmap.recycle();

			mBookshelfScrollView.destroyDrawingCache();
			mBookshelfScrollView.setDrawingCacheEnabled(false);

			// REPEAT tiling fills the whole scroll view with the snapshot even if its size changes
			// while the keyboard is up.
			BitmapDrawable bmpd = new BitmapDrawable(mDrawingCacheBitmap);
			bmpd.setTileModeXY(Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);

			mBookshelfScrollView.setBackgroundDrawable(bmpd);

			// The real list is hidden only after the snapshot is the background, so the screen
			// keeps showing the same rows with no blank frame.
			mListLayout.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
			Logger.logErrorWithThrowable("BookShelfApp", e);
		}
	}
}
