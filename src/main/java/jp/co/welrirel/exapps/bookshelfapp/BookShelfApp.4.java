package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.ArrayList;
import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.AuthorTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MarkerTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.MyclipTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.OtherTabState;
import jp.co.welrirel.exapps.bookshelfapp.tab.TabStateManager;
import jp.co.welrirel.exapps.bookshelfapp.tab.TitleTabState;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import app.log.Logger;

public class BookShelfApp extends BaseActivity implements SdCardStateMonitor.SdCardStateListener {

	public BookshelfListView mListView; // リスト表示用ビュー
	private View mSelectedView; // 選択中ビュー

	private boolean mIsOkClick;

	public int mListLayoutHeight;
	private int mScreenWidth = 0;

	private String mContentsId;

	private LinearLayout mMarkerContentView;

	private BookshelfListAdapter mListAdapter;

	private OptionMenu mOptionMenu;
	private OptionMenu mOptionBookmarkMenu;

	private CommonDialog mLoadingDialog;

	private boolean mIsDialogShow;

	private String mMode;

	private AlertDialog mDeleteConfirmDialog;
	private AlertDialog mResultOverLoadDialog;
	private AlertDialog mEmptySearchResultDialog;
	private AlertDialog mLimitDateExpiredDialog;

	private TabStateManager mTabStateProcess;

	private boolean mIsSearchTextGetFocus;

	private EBookListView.ScrollStopListener mOnScrollStopListener = new EBookListView.ScrollStopListener() {
		
		@Override
		public void onScrollStop() {
			Logger.logInfo("BookShelfApp", "SCROLL_STATE_IDLE");
			// スクロール終了
			getListViewAdapter().isRefreshing = false;
			setAllButtonEnabled(true);
		}
	};
	
	public static class BookEntry {
		public boolean selected;
		public ContentItem book;
	}

	public static class ContentsKeyPair {
		public String contentsId;
		public String folderName;
	}

	// 削除確認ダイアログ表示
	private AlertDialog getDeleteConfirmDialog(final String contentsId,
			final int position, final InfoEntry item) {

		// The flag is reset each time a dialog is built so that the OK handler runs only once per
		// dialog and the dismiss listener can tell OK from cancel.
		mIsOkClick = false;
		String dialogTitle = getString(ResourceIds.StringIds.delete_confirm_title);
		String dialogMessage = getString(ResourceIds.StringIds.delete_confirm_message);

		// With no InfoEntry the generic delete text is used. Entries whose version is 1 get
		// separate first-version wording.
		if (item != null) {
			if (1 != item.getVersion()) {
				dialogTitle = getString(ResourceIds.StringIds.delete_entry_title);
				dialogMessage = getString(ResourceIds.StringIds.delete_entry_message);
			} else {
				dialogTitle = getString(ResourceIds.StringIds.delete_entry_first_version_title);
				dialogMessage = getString(ResourceIds.StringIds.delete_entry_first_version_message);
			}
		}

		AlertDialog deleteConfirmDialog = new CommonDialogs.CommonDialogBuilder(
				this)
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setPositiveButton(getString(ResourceIds.StringIds.delete_confirm_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 重複防止
								if (mIsOkClick)
									return;
								mIsOkClick = true;
								mIsDialogShow = false;
								// 選択状態の解除
								setListItemSelected(false);

								// 選択した項目を削除
								deleteContents(contentsId, position, item);
							}
						})
				.setNegativeButton(getString(ResourceIds.StringIds.delete_confirm_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing
									}
								}).setCancelable(false).create();

		deleteConfirmDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// After OK, selection and mIsDialogShow have already been reset in the
						// click handler, so the dismiss path only does this for cancel.
						if (!mIsOkClick) {
							mIsDialogShow = false;
							// 選択解除処理
							setListItemSelected(false);
						}
					}
				});

		// A new dialog is created on every call because it captures contentsId, position and item;
		// only the latest one is kept in the field.
		mDeleteConfirmDialog = deleteConfirmDialog;
		return deleteConfirmDialog;
	}

	// 検索結果０ダイアログ
	private AlertDialog getEmptySearchResultDialog() {
		// Created once and reused; the dismiss listener clears mIsDialogShow however the dialog
		// closes.
		if (null == mEmptySearchResultDialog) {
			AlertDialog emptySearchResultDialog = new CommonDialogs.CommonDialogBuilder(
					this)
					.setTitle(getString(ResourceIds.StringIds.empty_search_result_title))
					.setMessage(getString(ResourceIds.StringIds.empty_search_result_message))
					.setPositiveButton(
							getString(ResourceIds.StringIds.empty_search_result_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).setCancelable(false).create();

			emptySearchResultDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mIsDialogShow = false;
						}
					});

			mEmptySearchResultDialog = emptySearchResultDialog;
		}

		return mEmptySearchResultDialog;
	}

	// タッチ位置IDを取得
	private String getId(final int position) {
		// コンテンツーリストに何も存在しない場合
		String contentsId = "";

		Object[] items = getListViewAdapter().items;
		if (items == null || items.length == 0) {
			return contentsId;
		}

		AbsTabState tabState = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
		if (tabState.layer == 1) {
			if (mTabStateProcess.getCurrentTabId() == 0
					|| mTabStateProcess.getCurrentTabId() == 2
					|| mTabStateProcess.getCurrentTabId() == 3) {
				// The cast and the indexing run before the position < items.length check below, so
				// an out-of-range position fails here instead of returning an empty string.
				BookEntry ce = (BookEntry) items[position];
				ContentItem contents = ce.book;
				// 表示データが存在する場合
				if (position < items.length) {
					contentsId = contents.getContentsId();
				}
				// Side effect: on tab 0 this records whether the touched title is type 5 in
				// seriesFlag, which getPosition and later layer handling read.
				if (0 == mTabStateProcess.getCurrentTabId()
						&& 5 == contents
								.getType()) {
					tabState.seriesFlag = 1;
				} else {
					tabState.seriesFlag = 0;
				}
			} else if (mTabStateProcess.getCurrentTabId() == 1) {
				// 表示データが存在する場合
				if (position < items.length) {
					Author ai = (Author) items[position];
					contentsId = ai.getName();
				}
			} else if (mTabStateProcess.getCurrentTabId() == 4) {
				// 表示データが存在する場合
				if (position < items.length) {
					ContentsKeyPair ci = (ContentsKeyPair) items[position];
					contentsId = ci.contentsId;
				}
			}
		} else {
			// 表示データが存在する場合
			if (position < items.length) {
				BookEntry ce = (BookEntry) items[position];
				contentsId = ce.book.getContentsId();
			}
		}

		return contentsId;
	}

	// 期限切れダイアログ
	private AlertDialog getLimitDateExpiredDialog() {

		// Reset on every call, even when the cached dialog is reused, so that a dialog shown again
		// accepts OK once more.
		mIsOkClick = false;

		if (null == mLimitDateExpiredDialog) {
			AlertDialog limitDateExpiredDialog = new CommonDialogs.CommonDialogBuilder(
					this)
					.setTitle(getString(ResourceIds.StringIds.limit_date_expired_title))
					.setMessage(ResourceIds.StringIds.limit_date_expired_message)
					.setPositiveButton(getString(ResourceIds.StringIds.limit_date_expired_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 重複防止
									if (mIsOkClick)
										return;
									mIsOkClick = true;
									mIsDialogShow = false;

									// The selected row view is expected to be a FrameLayout whose
									// first child carries the highlight background; this restores
									// the normal background before the expired contents are
									// deleted.
									if (mSelectedView != null) {
										((FrameLayout) mSelectedView)
												.getChildAt(0)
												.setBackgroundResource(
														ResourceIds.DrawableIds.list_item_background);
									}

									deleteExpiredContents();
								}
							}).setCancelable(false).create();

			limitDateExpiredDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!mIsOkClick) {
								mIsDialogShow = false;
								// 選択解除処理
								setListItemSelected(false);

							}
						}
					});

			mLimitDateExpiredDialog = limitDateExpiredDialog;
		}
		return mLimitDateExpiredDialog;
	}

	/**
	 * Inflates and configures the list only once. If inflation throws, the error is logged and
	 * null is returned, so callers must check the result for null.
	 */
	private BookshelfListView getListView(LayoutInflater... inflaters) {
		if (null == mListView) {
			try {
				BookshelfListView view = (BookshelfListView) inflaters[0]
						.inflate(ResourceIds.LayoutIds.bookshelf_list_view, null);

				// Transparent cache color, selector, divider and background leave all drawing of
				// the list to the item views.
				view.setCacheColorHint(0);

				view.setHapticFeedbackEnabled(false);
				view.setSelector(new ColorDrawable(0));
				view.setDivider(new ColorDrawable(0));
				view.setDividerHeight(0);
				view.setBackgroundColor(0);

				// クリック通知リスナー
				view.setOnItemClickListener(mOnItemClickListener);

				// フォーカス通知リスナー
				view.setOnItemSelectedListener(mOnItemSelectedListener);

				// スクロール変更リスナー
				view.setOnScrollListener(mOnScrollListener);

				view.setOnTouchListener(mOnTouchListener);

				// 長押し用リスナー
				view.setOnItemLongClickListener(mOnItemLongClickListener);

				view.setOnScrollStopListener(mOnScrollStopListener);
				
				// The scroll speed is read from resources once, when the list view is first
				// created.
				view.scrollSpeed = getResources().getInteger(
						ResourceIds.IntegerIds.list_scroll_speed);

				// コンテンツ縁の影を非表示
				view.setFadingEdgeLength(0);

				mListView = view;

			} catch (InflateException e) {
				Logger.logErrorWithThrowable("BookShelfApp", e);
			} catch (Exception e) {
				Logger.logErrorWithThrowable("BookShelfApp", e);
			}
		}
		return mListView;
	}

	/**
	 * The adapter and the list view are built together on first use; later calls return the cached
	 * adapter unchanged.
	 */
	private BookshelfListAdapter getListViewAdapter() {
		if (null == mListAdapter) {
			LayoutInflater[] inflaters = new LayoutInflater[1];
			inflaters[0] = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			BookshelfListAdapter adapter = new BookshelfListAdapter(this,
					inflaters[0], mBookmarkHandler);
			EBookListView listView = getListView(inflaters);
			if (listView != null) {
				// アイテムサイズ設定
				adapter.itemHeight = listView.itemHeight;
				adapter.itemWidth = mScreenWidth;
				// プリロード数設定
				adapter.preloadCount = mListLayoutHeight
						/ adapter.itemHeight;
			}

			// Sizing is skipped when the list view failed to inflate, leaving the adapter's
			// default sizes.
			adapter.bookShelf = this;
			mListAdapter = adapter;
		}
		return mListAdapter;
	}

	private AlertDialog getLoadingDialog() {
		// A fresh dialog is created each time; any dialog still held is removed first so that only
		// one loading dialog is tracked.
		CommonDialog loadingDialog = new CommonDialog(this);

		loadingDialog.setMessage(getString(ResourceIds.StringIds.loading_message));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		// The scrollbar is shown again whenever the loading dialog closes.
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// スクロールバー表示
				showScrollbar();
			}
		});

		if (null != mLoadingDialog) {
			removeLoadingDialog();
		}

		mLoadingDialog = loadingDialog;
		return loadingDialog;
	}

	private LinearLayout getMarkContentInfoView(
			LayoutInflater... inflaters) {
		// Inflated once; on InflateException this stays null and later calls try again.
		if (null == mMarkerContentView) {
			try {
				mMarkerContentView = (LinearLayout) inflaters[0].inflate(
						ResourceIds.LayoutIds.marker_content_info, null);
				mMarkerContentView.setFocusable(false);

			} catch (InflateException e) {
				Logger.logErrorWithThrowable("BookShelfApp", e);
			}
		}

		return mMarkerContentView;
	}

	/**
	 * Returns 0 when the search field has focus or a series, author or tag row is selected, 2 when
	 * an ordinary book or marker entry is selected, and 1 otherwise, including when nothing is
	 * selected or the row type is unknown.
	 */
	private int getMenuKeyBehavior() {

		if (null == mSelectedView) {
			if (mIsSearchTextGetFocus) {
				return 0;
			} else {
				return 1;
			}
		}

		// Every selected row view is expected to carry a ViewHolder tag; a view without one throws
		// here.
		Object item = ((BookshelfListAdapter.ViewHolder) mSelectedView.getTag()).item;

		if (item instanceof BookEntry) {
			if (5 == ((BookEntry) item).book
					.getType()) {
				return 0;
			} else {
				return 2;
			}
		} else if (item instanceof Author) {
			return 0;
		} else if (item instanceof ContentsKeyPair) {
			return 0;
		} else if (item instanceof InfoEntry) {
			return 2;
		}

		return 1;
	}

	// ブックマークメニュー取得
	private OptionMenu getOptionBookmarkMenu() {
		// メニューが作成されていない場合
		if (mOptionBookmarkMenu == null) {
			// メニューの作成
			OptionMenu optionMenu = new OptionMenu(this,
					ResourceIds.LayoutIds.option_menu, ResourceIds.LayoutIds.option_menu_item,
					ResourceIds.LayoutIds.option_menu_sub_item, ResourceIds.LayoutIds.option_menu_sub,
					ResourceIds.DrawableIds.option_menu_background,
					ResourceIds.DrawableIds.option_menu_sub_background,
					ResourceIds.StyleIds.option_menu_style,
					ResourceIds.DrawableIds.option_menu_divider,
					ResourceIds.DrawableIds.option_menu_item_background);

			// 長押し無効指示
			if (!"MarkerList".equals(mMode)) {
				optionMenu.setLongTapMode(Integer.MIN_VALUE);
			}

			// サブアイテムの作成
			{
				// サブアイテムの作成（削除）
				OptionMenuItem item = optionMenu.createItem(getResources()
						.getString(ResourceIds.StringIds.menu_delete),
						ResourceIds.DrawableIds.menu_icon_delete);
				optionMenu.addItem(item, 0, 3, 0);

			}

			// メニューの表示位置を設定
			optionMenu
					.setDisplayPosition(0);
			// The menu is built once and kept, so a later change of mMode does not change its
			// long-tap setting.
			mOptionBookmarkMenu = optionMenu;
		}
		return mOptionBookmarkMenu;
	}

	// メニュー取得
	private OptionMenu getOptionMenu() {
		// メニューが作成されていない場合
		if (mOptionMenu == null) {
			// メニューの作成
			OptionMenu optionMenu = new OptionMenu(this,
					ResourceIds.LayoutIds.option_menu, ResourceIds.LayoutIds.option_menu_item,
					ResourceIds.LayoutIds.option_menu_sub_item, ResourceIds.LayoutIds.option_menu_sub,
					ResourceIds.DrawableIds.option_menu_background,
					ResourceIds.DrawableIds.option_menu_sub_background,
					ResourceIds.StyleIds.option_menu_style,
					ResourceIds.DrawableIds.option_menu_divider,
					ResourceIds.DrawableIds.option_menu_item_background);

			// 長押し無効指示
			optionMenu.setLongTapMode(Integer.MIN_VALUE);

			// アイテムの作成
			OptionMenuItem search = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_search),
					ResourceIds.DrawableIds.menu_icon_search);
			OptionMenuItem version = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_version),
					ResourceIds.DrawableIds.menu_icon_version);
			OptionMenuItem manual = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_manual),
					ResourceIds.DrawableIds.menu_icon_manual);

			// サブアイテムの作成（削除）
			OptionMenuItem deleteSub = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_delete),
					ResourceIds.DrawableIds.menu_icon_delete);

			OptionMenuItem exirt = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_exit),
					ResourceIds.DrawableIds.menu_icon_exit);
			OptionMenuItem sync = optionMenu.createItem(getResources()
					.getString(ResourceIds.StringIds.menu_sync),
					ResourceIds.DrawableIds.menu_icon_sync);

			// アイテムの設定
			optionMenu
					.addItem(search, 0, 0, 0);
			optionMenu.addItem(sync, 0, 5, 1);
			optionMenu
					.addItem(version, 0, 1, 2);
			optionMenu.addItem(manual, 0, 2, 3);
			optionMenu.addItem(exirt, 0, 4, 4);
			// サブメニューに設定
			optionMenu.addItem(deleteSub, 1, 3, 0);

			// メニューの表示位置を設定
			optionMenu
					.setDisplayPosition(0);
			mOptionMenu = optionMenu;
		}
		return mOptionMenu;
	}

	private void getParamTarget() {
		Intent intent = getIntent();
		// ID and Mode stay null when the intent has no extras; getPosition treats a null ID as
		// empty.
		if (intent.getExtras() != null) {
			// コンテンツID指定の場合
			mContentsId = intent.getExtras().getString("ID");
			mMode = intent.getExtras().getString("Mode");
		}
		Logger.logInfo("BookShelfApp", "param:ID:", mContentsId, ",Mode:", mMode);
	}

	// 開く位置を取得
	private int getPosition(String contentsId, String parentIdStr) {

		int position = 0;

		if (null == contentsId) {
			contentsId = "";
		}
		if (null == parentIdStr) {
			parentIdStr = "";
		}

		if ("".equals(contentsId) && "".equals(parentIdStr)) {
			return 1;
		}
		AbsTabState tabState = mTabStateProcess.getTab(mTabStateProcess.getCurrentTabId());
		// layoutType 0 searches the tab's own lists, 2 searches search results by ID and parent
		// ID, and 3 searches markers by parent ID only. Any other layoutType leaves position at 0
		// and returns 1.
		if (tabState.layoutType == 0) {
			if (tabState.layer == 1) {
				if (mTabStateProcess.getCurrentTabId() == 0) {

					// seriesFlag is set by getId; 1 means the touched row was a type-5 entry, so
					// only type-5 titles may match here and the other branch skips them. The same
					// ID can therefore map to different rows depending on that flag.
					int level = tabState.seriesFlag;

					// シリーズ
					if (level == 1) {
						BookEntry[] titles = ((TitleTabState)tabState).titleItems;
						// タイトルデータが存在する場合
						if (titles != null) {
							for (int i = 0, length = titles.length; i < length; i++) {
								ContentItem contentsItem = titles[i].book;
								if (contentsId.equals(contentsItem.getContentsId())
										&& contentsItem.getType() == 5) {
									position = i;
									break;
								}
							}
						}
					} else {
						// 別冊
						BookEntry[] titles = ((TitleTabState) tabState).titleItems;
						// タイトルデータが存在する場合
						if (titles != null) {
							for (int i = 0, length = titles.length; i < length; i++) {
								ContentItem contentsItem = titles[i].book;

								if (contentsId.equals(contentsItem.getContentsId())
										&& contentsItem.getType() != 5) {
									position = i;
									break;
								}
							}
						}
					}
				} else if (mTabStateProcess.getCurrentTabId() == 1) {
					// 著者名データ取得
					Author[] authors = ((AuthorTabState)tabState).authors;

					// データが存在する場合
					if (authors != null) {
						// 著者名数分コンテンツ検索
						for (int i = 0, length = authors.length; i < length; i++) {
							if (contentsId.equals(authors[i].getName())) {
								position = i;
								break;
							}
						}
					}
				} else if (mTabStateProcess.getCurrentTabId() == 2) {

					BookEntry[] items = ((MarkerTabState)tabState).bookmarkItems;

					if (items != null) {
						ContentItem contentsItem = null;
						for (int i = 0, length = items.length; i < length; i++) {
							contentsItem = items[i].book;
							if (contentsId.equals(contentsItem.getContentsId())) {
								position = i;
								break;
							}
						}

					}
				} else if (mTabStateProcess.getCurrentTabId() == 3) {
					BookEntry[] items = ((MyclipTabState)tabState).clipItems;

					if (items != null) {
						ContentItem contentsItem = null;
						for (int i = 0, length = items.length; i < length; i++) {
							contentsItem = items[i].book;
							if (contentsId.equals(contentsItem.getContentsId())) {
								position = i;
								break;
							}
						}

					}
				} else if (4 == mTabStateProcess.getCurrentTabId()) {
					ArrayList<ContentsKeyPair> tagItems = ((OtherTabState)tabState).tagItems;
						if (tagItems != null) {
							int length = tagItems.size();
							ContentsKeyPair ci = null;
							for (int i = 0; i < length; i++) {
								ci = tagItems.get(i);
								if (contentsId.equals(ci.contentsId)) {
									position = i;
									break;
								}
							}

						}
					}

			} else {
				if (mTabStateProcess.getCurrentTabId() == 0) {

					// シリーズ内別冊データ取得
					BookEntry[] books = ((TitleTabState) tabState).seriesItems;

					// データが存在する場合
					if (books != null) {
						// 別冊データ分コンテンツ検索
						for (int i = 0, length = books.length; i < length; i++) {
							ContentItem contentsItem = books[i].book;
							if (contentsId.equals(contentsItem.getContentsId())) {
								position = i;
								break;
							}
						}
					}
				} else if (mTabStateProcess.getCurrentTabId() == 1) {
					// 著者名タイトル内別冊データ取得
					BookEntry[] books = ((AuthorTabState)tabState).authorBooks;
					// データが存在する場合
					if (books != null) {
						// 別冊データ分コンテンツ検索
						for (int i = 0, length = books.length; i < length; i++) {
							ContentItem contentsItem = books[i].book;
							if (contentsId.equals(contentsItem.getContentsId())) {
								position = i;
								break;
							}
						}
					}
				} else if (4 == mTabStateProcess.getCurrentTabId()) {
					BookEntry[] books = ((OtherTabState)tabState).bookItems;
					if (null != books) {
						for (int i = 0, length = books.length; i < length; i++) {
							ContentItem contentsItem = books[i].book;
							if (contentsId.equals(contentsItem.getContentsId())) {
								position = i;
								break;
							}
						}
					}
				}
			}
		} else if (tabState.layoutType == 2) {
			BookEntry[] books = tabState.searchResults;
			if (books != null) {
				for (int i = 0, length = books.length; i < length; i++) {
					ContentItem contentsItem = books[i].book;
					String parentString = contentsItem.getParentId();
					// A null parent ID is treated as empty so that it matches a caller that passed
					// a null or empty parentIdStr.
					if (null == parentString) {
						parentString = "";
					}
					// IDと親IDが一致する場合
					if (contentsId.equals(contentsItem.getContentsId())
							&& parentIdStr.equals(parentString)) {
						position = i;
						break;
					}
				}
			}
		} else if (tabState.layoutType == 3) {
			InfoEntry[] infoEntries = tabState.markers;
			if (null != infoEntries) {
				for (int i = 0, length = infoEntries.length; i < length; i++) {
					InfoEntry infoEntry = infoEntries[i];
					// Marker rows are matched on the entry name against parentIdStr; contentsId is
					// not compared in this layout.
					if (parentIdStr.equals(infoEntry.getName())) {
						position = i;
						break;
					}
				}
			}
		}

		// The index found above is 0-based; adding 1 makes it 1-based, so a match at index 0 gives
		// 1 and a match at index 4 gives 5.
		position += 1;

		return position;
	}

	private AlertDialog getResultOverLoadDialog() {
		if (null == mResultOverLoadDialog) {
			AlertDialog resultOverLoadDialog = new CommonDialogs.CommonDialogBuilder(
					this)
					.setTitle(getString(ResourceIds.StringIds.result_overload_title))
					.setMessage(getString(ResourceIds.StringIds.result_overload_message))
					.setPositiveButton(getString(ResourceIds.StringIds.result_overload_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).setCancelable(false).create();

			resultOverLoadDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mIsDialogShow = false;
						}
					});

			mResultOverLoadDialog = resultOverLoadDialog;
		}

		return mResultOverLoadDialog;
	}

}
