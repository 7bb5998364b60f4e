/*
 * Draws two drag handles around the start and end rectangles of a text selection and shows a
 * shortcut menu for the selection, then reports the user's choice to a ViewerListener. Handle
 * sizes are computed once at construction from the density factor in initPointSizes.
 * computePointRect uses those sizes to place each handle, and showChangePoint creates a handle or
 * moves an existing one. The fields mode, markInfo, searchString and reverseDirection are set from
 * outside before the menu is shown. They are read later by the shortcut listener and by
 * applySelection or finishWithSearch, and those two reset mode to MODE_NONE.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import app.viewer.callback.ViewerEventListener;
import app.viewer.callback.ViewerListener;
import jp.co.welrirel.android.xmdf.XmdfMarkInfo;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.menu.ShortcutIconView;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;

/**
 * アンマーカー時に選択状態の位置を表示するViewクラス
 */
public class XmdfCharSelectView extends AbsoluteLayout implements ViewerEventListener {

	// 選択範囲変更ポイントのサイズ（通常時）
	private static final int TALL_HEIGHT_BASE = 148;
	/**
	 * These base values, like TALL_HEIGHT_BASE above, are multiplied by the density factor in
	 * initPointSizes. TALL_HEIGHT_BASE is also the threshold compared with the left handle
	 * drawable's intrinsic height.
	 */
	private static final int SHORT_HEIGHT_BASE = 136;
	private static final int INSET_BASE = 12;
	private static final int TOP_OFFSET_BASE = 121;
	private static final int BOTTOM_OFFSET_BASE = 3;
	// 選択範囲変更ポイントのサイズ（方向指定時）
	private static final int TALL_WIDTH_DIRECTED_BASE = 148;
	/**
	 * Reverse-mode counterparts of the bases above, with the same numbers, scaled by the same
	 * factor into the directed fields.
	 */
	private static final int SHORT_HEIGHT_DIRECTED_BASE = 136;
	private static final int INSET_DIRECTED_BASE = 12;
	private static final int TOP_OFFSET_DIRECTED_BASE = 121;
	private static final int BOTTOM_OFFSET_DIRECTED_BASE = 3;


	// 現在の制御状態
	private static final int MODE_NONE = 0;
	/**
	 * Stored in the byte field mode and passed as bytes to applySelection. Only PALETTE, BOOKMARK
	 * and SEARCH place icons in onShortcutMoved.
	 */
	private static final int MODE_PALETTE = 1;
	private static final int MODE_SEARCH_OPTION = 2;
	private static final int MODE_BOOKMARK = 3;
	private static final int MODE_SEARCH = 4;

	// 各ポイントのリソースID(通常)
	private static final int leftPointResId = ResourceIds.DrawableIds.charSelectPointLeft;
	private static final int rightPointResId = ResourceIds.DrawableIds.charSelectPointRight;

	// 各ポイントのリソースID(方向指定時)
	private static final int leftPointResIdReversed = ResourceIds.DrawableIds.charSelectPointLeftReversed;
	private static final int rightPointResIdReversed = ResourceIds.DrawableIds.charSelectPointRightReversed;

	// パレット選択時のショートカットアイコンのリソースID
	private static final int paletteIconResId = ResourceIds.DrawableIds.shortcutApply;

	/**
	 * Bookmark mode reuses the palette icon's resource id.
	 */
	private static final int bookmarkIconResId = paletteIconResId;
	private static final int searchOptionIconResId = ResourceIds.DrawableIds.shortcutPalette;
	private static final int searchIconResId = ResourceIds.DrawableIds.shortcutBookmark;
	private static final int extraIconResId = ResourceIds.DrawableIds.shortcutSearch;


	private XmdfCharSelectChangePointView leftChangePoint = null;		// 選択範囲変更ポイント（左/上）
	private XmdfCharSelectChangePointView rightChangePoint = null;		// 選択範囲変更ポイント（右/下）
	/**
	 * Normal-mode pixel sizes used by computePointRect. pointWidth is the handle width,
	 * pointHeight is how far the start handle sits left of the rect, and rightInset is how far the
	 * end handle sits left of the right edge. topOffset and bottomOffset lengthen the handle above
	 * and below the rect.
	 */
	private int pointWidth = 0;											// ポイントの幅
	private int pointHeight = 0;										// 第一ポイントの左方向へのずらし量
	private int topOffset = 0;											// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用
	private int bottomOffset = 0;										// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用
	private int rightInset = 0;											// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用
	private boolean reverseDirection = false;							// 方向指定されているかどうか

	// 方向指定時
	private int directedWidth = 0;										// ポイントの高さ（方向指定時）
	/**
	 * Reverse-mode sizes. directedWidth is the handle height and directedHeight raises the start
	 * handle above the rect. directedInset raises the end handle above the bottom edge, and
	 * directedTopOffset/directedBottomOffset widen the handle.
	 */
	private int directedHeight = 0;										// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用（方向指定時）
	private int directedTopOffset = 0;									// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用（方向指定時）
	private int directedBottomOffset = 0;								// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用（方向指定時）
	private int directedInset = 0;										// 選択位置変更ポイントを矩形領域の上下左端に沿って配置する際に使用（方向指定時）

	/**
	 * Every notification in this class is guarded by a null check, so calls made before
	 * setCharSelectListener, or after reset, are dropped.
	 */
	private ViewerListener charSelectListener = null;						//アンマーカーの通知先


	/**
	 * Written by showShortcutsForMode before the menu opens, because onShortcutMoved and
	 * applySelection read it.
	 */
	private byte mode = MODE_NONE;									// 現在の制御状態

	/**
	 * Passed unchanged to onMarkSelected. It stays null until setMarkInfo is called.
	 */
	private XmdfMarkInfo markInfo = null;							//ショートカットメニュー選択後に返却するマーカー情報
	private String searchString = null;								// 検索文字列

	/**
	 * Handed to MenuManager by showShortcutMenu. Slot indices 0 to 4 link the icons placed here to
	 * the actions chosen in onShortcutSelected.
	 */
	private ShortcutIconView.ShortcutIconListener shortcutListener = new ShortcutIconView.ShortcutIconListener() {

		@Override
		public void onShortcutMoved(ShortcutIconView.ShortcutTarget target) {
			// Palette mode fills only slot 0 and bookmark mode only slot 1. Search mode fills
			// slots 3 and 4, plus slot 2 unless the book is special or plain text. Other modes
			// place no icons.
			if (mode == MODE_PALETTE) {
				target.moveTo(0, paletteIconResId);
			} else if (mode == MODE_BOOKMARK) {
				target.moveTo(1, bookmarkIconResId);
			} else if (mode == MODE_SEARCH) {

				// 特殊な種別の書籍、もしくはプレーンテキストの場合は表示しない
				if (isSpecialBookType() || isPlainTextBook()) {
					;
				} else {
					target.moveTo(2, searchOptionIconResId);
				}

				target.moveTo(3, searchIconResId);
				target.moveTo(4, extraIconResId);
			}

		}

		@Override
		public boolean onShortcutSelected(int index) {
			// Slots 0 and 1 apply the mode the menu was opened in, slot 2 applies palette and slot
			// 3 applies bookmark. Slot 4 ends with the search string. Any other index does nothing
			// but still returns true.
			if (index == 0) {
				applySelection(mode);
			} else if (index == 1) {
				applySelection(mode);
			} else if (index == 2) {
				applySelection((byte) MODE_PALETTE);
			} else if (index == 3) {
				applySelection((byte) MODE_BOOKMARK);
			} else if (index == 4) {
				finishWithSearch(searchString);
			}
			return true;
		}
	};


	/**
	 * コンストラクタ
	 * @param context
	 */
	public XmdfCharSelectView(Context context) {
		super(context);

		// Must run before any handle is placed, since computePointRect reads the sizes set here.
		initPointSizes(context);
	}


	/**
	 * 選択範囲変更ポイントを削除するメソッド
	 * @param changeMode 削除選択位置変更ポイントのモード
	 */
	private void removeChangePoint(int changeMode) {
		// 1 is the start handle and 2 the end handle; other values are ignored. Nulling the field
		// makes the next showChangePoint build a new view instead of relaying out a detached one.
		if (changeMode == 1) {
			recycleImageView(leftChangePoint);
			leftChangePoint = null;
		} else if (changeMode == 2) {
			recycleImageView(rightChangePoint);
			rightChangePoint = null;
		}
	}


	/**
	 * ImageViewを表示させないようにしてBitmapクリアする
	 * @param imageView クリア対象のImageView
	 */
	private void recycleImageView(ImageView imageView) {
		// The view is hidden, detached from this layout and its bitmap dropped; null is skipped.
		if (imageView != null) {
			imageView.setVisibility(View.INVISIBLE);
			removeView(imageView);
			clearImageBitmap(imageView);
		}
	}


	/*
	 * アンマーク（コピー）して各モードに終了を通知する。
	 * 各モードの後処理も行う。
	 */
	private void finishWithSearch(String searchString) {
		// Handles and menu are cleared first. The listener then gets endAnyCharSelect (search mode
		// only), onDismiss, clearMode and showMessage, in that order. mode is reset even with no
		// listener.
		clearChangePoints();

		if (charSelectListener != null) {
			// 検索文字列ハイライトの解除
			if (mode == MODE_SEARCH) {
				charSelectListener.endAnyCharSelect();
			}

			charSelectListener.onDismiss();
			charSelectListener.clearMode();
			charSelectListener.showMessage(searchString);
		}

		mode = MODE_NONE;
	}


	/*
	 * ショートカットメニューを閉じるメソッド
	 */
	private void closeShortcutMenu() {
		MenuManager.getInstance().collapse();
	}


	/**
	 * ImageViewに表示する画像を設定し、そのレイアウト情報を指定して追加する
	 * @param imageView 対象のImageView
	 * @param resId 表示画像として描画するリソース
	 * @param bounds ImageViewの配置位置のレイアウト情報
	 */
	private void addImageView(ImageView imageView, int resId, Rect bounds) {
		// FIT_XY stretches the drawable to the bounds, so a handle image takes exactly the size
		// computePointRect produced.
		addScaledImageView(imageView, resId, bounds, ImageView.ScaleType.FIT_XY);
	}

	/**
	 * ImageViewに表示する画像を設定し、そのレイアウト情報を指定して追加する
	 * @param imageView 対象のImageView
	 * @param resId 表示画像として描画するリソース
	 * @param bounds ImageViewの配置位置のレイアウト情報
	 * @param type スケールの設定する型
	 */
	private void addScaledImageView(ImageView imageView, int resId, Rect bounds, ImageView.ScaleType type) {
		if (imageView != null) {
			imageView.setScaleType(type);

			imageView.setImageResource(resId);
			// bounds is dereferenced here, so callers must pass a non-null rect.
			addView(imageView, new AbsoluteLayout.LayoutParams(bounds.width(), bounds.height(), bounds.left, bounds.top));
			imageView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * ショートカットメニューを表示する
	 * @param padding0 マーカー先頭のポイント位置情報
	 * @param padding1 マーカー最後尾のポイント位置情報
	 */
	private void showShortcutMenu(Rect padding0, Rect padding1) {
		// Builds the union of both rects, for example (10,20,30,40) and (50,5,70,25) give
		// (10,5,70,40), and anchors the menu there.
		if (padding0 == null || padding1 == null) return;

		Rect rect = new Rect();
		rect.left = Math.min(padding0.left, padding1.left);
		rect.right = Math.max(padding0.right, padding1.right);
		rect.top = Math.min(padding0.top, padding1.top);
		rect.bottom = Math.max(padding0.bottom, padding1.bottom);

		ShortcutIconView.ShortcutOptions options = new ShortcutIconView.ShortcutOptions(reverseDirection);
		options.setEnabled(false);
		MenuManager.getInstance().showShortcutAtTarget(rect, options, shortcutListener);
	}


	/**
	 * Type 1 maps to the left drawable and 2 to the right, with reversed variants when isReverse
	 * is set. Any other type returns 0.
	 */
	private int getPointResId(int type, boolean isReverse) {
		int resId = 0;
		if (isReverse) {
			if (type == 1) {
				resId = leftPointResIdReversed;
			} else if (type == 2) {
				resId = rightPointResIdReversed;
			}
		} else {
			if (type == 1) {
				resId = leftPointResId;
			} else if (type == 2) {
				resId = rightPointResId;
			}
		}

		return resId;
	}


	/**
	 * Returns null for a null padding or a type other than 1 or 2, and callers skip layout on
	 * null.
	 */
	private Rect computePointRect(Rect padding, int type, boolean isReverse) {
		if (padding == null) {
			return null;
		}

		if (type != 1 && type != 2) {
			return null;
		}

		int changePointLeft = 0;
		int changePointTop = 0;
		int changePointWidth = 0;
		int changePointHeight = 0;

		Rect pointRect = null;

		// In reverse mode the handle lies across the text: its width grows with the padding and
		// its height is fixed. In normal mode the width is fixed and the height grows with the
		// padding.
		if (isReverse) {
			// With factor 1 and padding (100,200,130,240), type 1 gives (97,64,251,212) and type 2
			// gives (-21,228,133,376). Both are 154 wide and 148 high.
			if (type == 1) {
				changePointLeft = padding.left - directedBottomOffset;
				changePointTop = padding.top - directedHeight;
			} else if (type == 2) {
				changePointLeft = padding.left - directedTopOffset;
				changePointTop = padding.bottom - directedInset;
			}
			changePointWidth = padding.width() + directedTopOffset + directedBottomOffset;
			changePointHeight = directedWidth;

		} else {
			// With factor 1 and padding (100,200,130,240), type 1 gives (-36,79,112,243) and type
			// 2 gives (118,197,266,361). Both are 148 wide and 164 high.
			if (type == 1) {
				changePointLeft = padding.left - pointHeight;
				changePointTop = padding.top - topOffset;
			} else if (type == 2) {
				changePointLeft = padding.right - rightInset;
				changePointTop = padding.top - bottomOffset;
			}
			changePointWidth = pointWidth;
			changePointHeight = padding.height() + topOffset + bottomOffset;
		}

		pointRect = new Rect(changePointLeft, changePointTop,
				changePointLeft + changePointWidth, changePointTop + changePointHeight);
		return pointRect;
	}


	/**
	 * Picks one factor from the left handle drawable's intrinsic height, the density dpi and
	 * scaledDensity. The factor stays 1 when the height equals TALL_HEIGHT_BASE or no branch
	 * matches, for example a short drawable at exactly 120 dpi.
	 */
	private void initPointSizes(Context context) {

		// 画面の表示情報を取得
		Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);

		// 原寸サイズの縦横サイズを取得する
		Drawable drawable = context.getResources().getDrawable(leftPointResId);

		int dpi = DeviceDisplayUtil.getDensityDpi(context);
		float errorValue = 1f;
		// Taller drawable: dpi 480 with scaledDensity 3.0 takes the first branch, giving 1.5.
		if (drawable.getIntrinsicHeight() > TALL_HEIGHT_BASE) {
			if (dpi > 320) {
				errorValue = dm.scaledDensity / 2f;
			} else if (dpi > 240 && dm.scaledDensity < 320) {
				errorValue = dm.scaledDensity / 1.5f;
			} else if (dpi > 160 && dm.scaledDensity < 240) {
				errorValue = dm.scaledDensity;
			} else if (dpi > 120 && dm.scaledDensity < 160) {
				errorValue = dm.scaledDensity / 0.75f;
			}
		} else if (drawable.getIntrinsicHeight() < TALL_HEIGHT_BASE) {
			// Shorter drawable: dpi 320 with scaledDensity 2.0 matches here, giving 1.0.
			if(dpi > 240 && dm.scaledDensity < 320)
				errorValue = dm.scaledDensity/2;
			else if(dpi > 160 && dm.scaledDensity < 240)
				errorValue = dm.scaledDensity/1.5f;
			else if(dpi > 120 && dm.scaledDensity < 160){
				// Exactly 160 dpi reaches this branch because the previous one needs more than
				// 160, and then divides by 1.5.
				if(dpi == 160)
					errorValue = dm.scaledDensity/1.5f;
				else
					errorValue = dm.scaledDensity;
			}else if(dpi < 120)
				errorValue = dm.scaledDensity/0.75f;
		}


		// 通常時のサイズ
		pointWidth = Math.round(TALL_HEIGHT_BASE * errorValue);
		// With factor 1.5, pointWidth is 222, pointHeight 204, rightInset 18, topOffset 182 (181.5
		// rounded up) and bottomOffset 5.
		pointHeight = Math.round(SHORT_HEIGHT_BASE * errorValue);
		rightInset = Math.round(INSET_BASE * errorValue);
		topOffset = Math.round(TOP_OFFSET_BASE * errorValue);
		bottomOffset = Math.round(BOTTOM_OFFSET_BASE * errorValue);

		// 方向指定時のサイズ
		directedWidth =  Math.round(TALL_WIDTH_DIRECTED_BASE * errorValue);
		directedHeight = Math.round(SHORT_HEIGHT_DIRECTED_BASE * errorValue);
		directedInset = Math.round(INSET_DIRECTED_BASE * errorValue);
		directedTopOffset = Math.round(TOP_OFFSET_DIRECTED_BASE * errorValue);
		directedBottomOffset = Math.round(BOTTOM_OFFSET_DIRECTED_BASE * errorValue);

	}


	/*
	 * 表示中の書籍がプレーンテキストか
	 */
	private boolean isPlainTextBook() {
		// Only these two exact, case-sensitive strings count as plain text.
		String type = ViewerContext.getInstance().getMimeType();
		// The content type is read from getMimeType and compared as a MIME-style string. It is
		// assumed to be non-null.
		if (type.equals("application/x-zaurus-zbk") || type.equals("text/plain")) {
			return true;
		}

		return false;
	}


	/*
	 * 表示中の書籍が特殊な種別か
	 */
	private boolean isSpecialBookType() {
		// Any of the three values 8, 9 or 10 marks the book as special, which hides slot 2 in
		// search mode.
		int pageKind = ViewerContext.getInstance().getPageIndex();

		if (pageKind == 8 || pageKind == 9
				|| pageKind == 10) {
			return true;
		}

		return false;
	}


	/**
	 * Viewのレイアウトの設定変更時に呼ばれるメソッド
	 * Viewに表示する各画像の配置位置が変わる場合に、Viewの子のImageViewの配置位置情報を変更するレイアウト更新通知用
	 * @param view レイアウト情報を更新するViewオブジェクト
	 * @param bounds 設定変更後のViewレイアウト情報
	 */
	private void layoutView(View view, Rect bounds) {
		// Null view or bounds is ignored. requestLayout makes the new position apply on the next
		// layout pass.
		if (view == null || bounds == null) return ;
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width(), bounds.height(), bounds.left, bounds.top));
		view.requestLayout();
	}

	// 表示中のBitmapを外す
	private void clearImageBitmap(ImageView iv) {
		if (iv != null) {
			// Setting a null bitmap drops the drawable the view was showing.
			iv.setImageBitmap(null);
		}
	}


	/**
	 * 実行時状態をクリア
	 */
	public void reset() {
		// Children are detached first, and clearChangePoints then closes the menu and nulls the
		// handle fields. mode and reverseDirection keep their values.
		removeAllViews();
		clearChangePoints();
		charSelectListener = null;
		markInfo = null;
		searchString = null;
	}


	/**
	 * ショートカットメニューを非表示にする
	 */
	public void hideShortcutMenu() {
		closeShortcutMenu();
	}


	/**
	 * 選択変更ポイントをクリアする
	 */
	public void clearChangePoints() {
		// The menu is collapsed before the handles are removed.
		hideShortcutMenu();
		removeChangePoint(1);
		removeChangePoint(2);
	}


	@Override
	public void onException(Exception e) {
		// Forwarded only when a listener is set; otherwise the exception is dropped.
		if (charSelectListener != null) {
			charSelectListener.onException(e);
		}
	}


	@Override
	public void onStatusChanged(int status) {
		if (charSelectListener != null) {
			charSelectListener.onStatusChanged(status);
		}
	}


	/**
	 * 選択変更ポイントが終点か始点かで描画画像を変更して描画する
	 * @param prect1 描画矩形指定
	 * @param changeMode 選択変更ポイントのタイプ（始点/終点）
	 */
	public void showChangePoint(Rect prect1, int changeMode) {

		// The first call creates the handle with a drawable chosen from the current direction.
		// Later calls only move it, so a direction change after creation moves the handle but
		// keeps its image.
		if (changeMode == 1) {
			if (leftChangePoint == null) {
				int resId  = getPointResId(changeMode, reverseDirection);
				Rect bounds = computePointRect(prect1, changeMode, reverseDirection);

				if (prect1 != null) {
					leftChangePoint = new XmdfCharSelectChangePointView(getContext());

					// Registering this view lets the handle's exceptions and status changes reach
					// onException and onStatusChanged, which forward them to the listener.
					leftChangePoint.setCharSelectChangePointListener(this);
					leftChangePoint.setChangeMode(changeMode);
					addImageView(leftChangePoint, resId, bounds);

				}
			// すでに変更ポイントが作成済みの場合、レイアウト情報のみを更新
			} else {
				Rect bounds = computePointRect(prect1, changeMode, reverseDirection);
				if (bounds != null) {
					layoutView(leftChangePoint, bounds);
				}
			}

		} else if (changeMode == 2) {

			// Same create-or-move flow for the end handle, here guarded by a non-null bounds.
			if (rightChangePoint == null) {
				int resId = getPointResId(changeMode, reverseDirection);
				Rect bounds = computePointRect(prect1, changeMode, reverseDirection);

				if (bounds != null) {
					rightChangePoint = new XmdfCharSelectChangePointView(getContext());

					rightChangePoint.setCharSelectChangePointListener(this);
					rightChangePoint.setChangeMode(changeMode);
					addImageView(rightChangePoint, resId, bounds);

				}
			// すでに変更ポイントが作成済みの場合、レイアウト情報のみを更新
			} else {
				Rect bounds = computePointRect(prect1, changeMode, reverseDirection);
				if (bounds != null) {
					layoutView(rightChangePoint, bounds);
				}
			}
		}
	}


	/**
	 * テキストの選択が終了した際に、選択位置を示す範囲矩形を通知するメソッド
	 * ショートカットメニューを表示する
	 * @param prect1 第一ポイントの範囲矩形
	 * @param prect2 第二ポイントの範囲矩形
	 * @param mode 制御状態
	 */
	public void showShortcutsForMode(Rect prect1, Rect prect2, byte mode) {

		// mode is stored even when either rect is null and no menu appears.
		this.mode = mode;

		showShortcutMenu(prect1, prect2);
	}


	/**
	 * 実際にコピー/パレット/検索系を実行する
	 * @param mode
	 */
	public void applySelection(byte mode) {

		// The parameter is the chosen action and this.mode is the mode the menu opened in. For
		// example, a menu opened in search and slot 3 chosen gives onDismiss, then
		// onMarkSelected(markInfo, BOOKMARK), clearMode, and hiding the bookmark icon.
		clearChangePoints();

		if (charSelectListener != null) {

			if (this.mode == MODE_SEARCH && mode == MODE_PALETTE) {
				charSelectListener.endAnyCharSelect();
			}
			if (this.mode == MODE_PALETTE)
				charSelectListener.setVisiblePalette(true);
			charSelectListener.onDismiss();

			charSelectListener.onMarkSelected(markInfo, mode);

			if (this.mode == MODE_SEARCH) {
				charSelectListener.clearMode();
				if (mode == MODE_BOOKMARK) {
					BookmarkControl.getInstance(getContext()).hideIcon();
				}
			}
		}

		this.mode = MODE_NONE;
	}


	/** 文字選択機能の実施を通知するリスナーを設定する
	 * @param listener イベント通知先
	 */
	public void setCharSelectListener(ViewerListener listener) {
		// Null is accepted and silences all later notifications.
		charSelectListener = listener;
	}


	/** 文字選択位置変更ポイントの配置方向を設定する
	 * @param isReverse 方向指定モード
	 */
	public void setDirection(boolean isReverse) {
		// Read on the next showChangePoint, for placement and for the drawable of a new handle,
		// and on the next menu, for its options.
		reverseDirection = isReverse;
	}


	/** 選択範囲情報を設定する
	 * @param mark 選択範囲情報
	 */
	public void setMarkInfo(XmdfMarkInfo mark) {
		markInfo = mark;
	}


	/** 元ビューアで登録されている選択文字列を設定する
	 * @param searchText 選択範囲文字列
	 */
	public void setSearchString(String searchText) {
		// A copy is stored; null stays null and is later passed to showMessage as is.
		if (searchText == null) {
			searchString = null;
		} else {
			searchString = new String(searchText);
		}
	}


	/**
	 * Constructor used when inflated with attributes; sizing is the same as in the other
	 * constructor.
	 */
	public XmdfCharSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPointSizes(context);
	}

}
