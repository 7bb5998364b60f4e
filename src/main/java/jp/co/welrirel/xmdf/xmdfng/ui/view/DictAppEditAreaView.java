/*
 * Hosts the dictionary search bar: an inflated layout with a text field and four toggle icons
 * whose images follow the flags of an XmdfDictView.EditBoxInfo. setSearchInfo fixes the info the
 * icons normally show, and drawContentWithInfo briefly swaps in another info to capture the bar as
 * a bitmap before restoring them. setViewMode switches between the main content, a secondary
 * transparent copy holding only a text field, which is inflated on first use, and hiding both.
 * Layout changes are reported through LayoutChangeListener, which the title view also uses.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * 辞書モードの検索入力欄と切替アイコンを表示するビュー.
 * 描画キャッシュをキャンバスへ描画する機能を持つ。
 *
 */
public class DictAppEditAreaView extends FrameLayout {

	/**
	 * Receives this view's new bounds from onLayout, only when they changed.
	 */
	public interface LayoutChangeListener {
		void onLayoutChanged(int l, int t, int r, int b);
	}

	/**
	 * Values for setViewMode; any other value is stored but changes no visibility.
	 */
	public static final int MODE_MAIN = 0;
	public static final int MODE_SUB = 1;
	public static final int MODE_HIDDEN = 2;

	/** アイコンサイズ */
	private static final int ICON_SIZE_DP = 40;

    /**
     * Starts at 40 and is replaced in initViews by the size scaled from the base font size.
     */
    private int iconSize = ICON_SIZE_DP;


	/** 左端のアイコンの左マージンと入力欄の右マージン */
	private static final int ICON_LEFT_MARGIN_DP = 16;

	/** テキスト入力領域の左側マージンのサイズ */
	private static final int EDIT_LEFT_MARGIN_DP = 6;

	/** 現在設定中のアイコンリソース */
    private int currentIconRes;

	/** 切替アイコン0, Xのアイコン. */
	private static final int ICON_FIRST_OFF = DrawableIds.dict_icon_first_off;

	/** 切替アイコン0, Oのアイコン. */
	private static final int ICON_FIRST_ON = DrawableIds.dict_icon_first_on;

	/** 切替アイコン1, Xのアイコン. */
	private static final int ICON_SECOND_OFF = DrawableIds.dict_icon_second_off;

	/** 切替アイコン1, Oのアイコン. */
	private static final int ICON_SECOND_ON = DrawableIds.dict_icon_second_on;

	/** 切替アイコン2, Xのアイコン. */
	private static final int ICON_THIRD_OFF = DrawableIds.dict_icon_third_off;

	/** 切替アイコン2, Oのアイコン. */
	private static final int ICON_THIRD_ON = DrawableIds.dict_icon_third_on;

	/** 切替アイコン3, Xのアイコン. */
	private static final int ICON_FOURTH_OFF = DrawableIds.dict_icon_fourth_off;

	/** 切替アイコン3, Oのアイコン. */
	private static final int ICON_FOURTH_ON = DrawableIds.dict_icon_fourth_on;

	/** コンテンツの表示領域 */
	private View contentView;

	/** 切替アイコン */
	private ImageView firstIcon, secondIcon, thirdIcon, fourthIcon;

	/** 検索文字列入力欄代行用のビュー */
	private EditText primaryEditText;
	/** サブ表示時の入力欄 */
	private EditText secondaryEditText;


	/** 予め用意された編集情報オブジェクト */
	private XmdfDictView.EditBoxInfo searchInfo;

	/** 切替アイコン左端のマージン */
	private LinearLayout.LayoutParams leftMarginIconParams;

	/** 切替アイコンのマージン */
	private LinearLayout.LayoutParams iconParams;

	/** テキスト入力領域 */
	private LinearLayout.LayoutParams editTextParams;

	/**
	 * Starts in main mode, so an initial setViewMode(MODE_MAIN) returns at once without touching
	 * visibility.
	 */
	private int viewMode = MODE_MAIN;

	/**
	 * Set by releaseIcons when the view is still attached, so the images are cleared on detach
	 * instead.
	 */
	private boolean clearIconsOnDetach = false;

	private LayoutChangeListener layoutChangeListener;

	public DictAppEditAreaView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * 内容を作る。
	 * レイアウトを展開し、アイコンと入力欄のサイズ・マージンを設定する。
	 */
	private void initViews() {

		//コンテンツ設定
		//レイアウト設定.
		contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.dict_edit_area, null);
		// The inflated content is the first child; a secondary copy added later in setViewMode
		// draws on top of it.
		addView(contentView);

		primaryEditText = (EditText) findViewById(ViewIds.dict_edit_text);
		firstIcon = (ImageView) findViewById(ViewIds.dict_icon_first);
		secondIcon = (ImageView) findViewById(ViewIds.dict_icon_second);
		thirdIcon = (ImageView) findViewById(ViewIds.dict_icon_third);
		fourthIcon = (ImageView) findViewById(ViewIds.dict_icon_fourth);

		// The 40 and the margins below are scaled from the base font size, so icons and spacing
		// follow the text size.
		iconSize = (int) FontInfoManager.getSizeFromBaseFontSize(getContext(),
				ICON_SIZE_DP);

		// An anonymous subclass whose instance initializer adds the scaled left margin of 16 for
		// the first icon only.
		leftMarginIconParams = new LinearLayout.LayoutParams(iconSize,
			iconSize) {
			{
				leftMargin = (int) FontInfoManager.getSizeFromBaseFontSize(
					 getContext()
					, ICON_LEFT_MARGIN_DP);
			}
		};

		// One params object is shared by the second, third and fourth icons here and by the
		// secondary copy's icons, so a size change on one applies to all of them.
		iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);


		// The text field's own params are kept and later given to the secondary text field too, so
		// both share these margins.
		editTextParams = (LinearLayout.LayoutParams) primaryEditText.getLayoutParams();
		editTextParams.leftMargin = (int) FontInfoManager.getSizeFromBaseFontSize(
												 getContext()
												, EDIT_LEFT_MARGIN_DP);
		editTextParams.rightMargin = (int) FontInfoManager.getSizeFromBaseFontSize(
				 getContext()
				, ICON_LEFT_MARGIN_DP);

		firstIcon.setLayoutParams(leftMarginIconParams);
		secondIcon.setLayoutParams(iconParams);
		thirdIcon.setLayoutParams(iconParams);
		fourthIcon.setLayoutParams(iconParams);

		primaryEditText.setLayoutParams(editTextParams);
	}

	private void updateIcons(XmdfDictView.EditBoxInfo info){
		if(info != null){

			//各アイコンを状態に応じて切り替える
			currentIconRes = info.isBit1Set() ? ICON_FIRST_ON : ICON_FIRST_OFF;
			// The icons follow the flags out of order: the second icon follows bit 8 and the third
			// bit 2, and currentIconRes ends up holding the fourth icon's resource; a null info
			// changes nothing.
			firstIcon.setImageDrawable(getContext().getResources().getDrawable(currentIconRes));

			currentIconRes = info.isBit8Set() ? ICON_SECOND_ON : ICON_SECOND_OFF;
			secondIcon.setImageDrawable(getContext().getResources().getDrawable(currentIconRes));

			currentIconRes = info.isBit2Set() ? ICON_THIRD_ON : ICON_THIRD_OFF;
			thirdIcon.setImageDrawable(getContext().getResources().getDrawable(currentIconRes));

			currentIconRes = info.isBit4Set() ? ICON_FOURTH_ON : ICON_FOURTH_OFF;
			fourthIcon.setImageDrawable(getContext().getResources().getDrawable(currentIconRes));

	    	//アイコンのサイズを設定する。
			int size = (int) FontInfoManager.getSizeFromBaseFontSize(
					getContext()
				, ICON_SIZE_DP
			);
			// The size is recomputed from the base font size on each update; writing through each
			// icon's params also resizes every view that shares that object.
			ViewGroup.LayoutParams params = firstIcon.getLayoutParams();
				params.height = size;
				params.width = size;
			firstIcon.setLayoutParams(params);

			params = secondIcon.getLayoutParams();
				params.height = size;
				params.width = size;
			secondIcon.setLayoutParams(params);

			params = thirdIcon.getLayoutParams();
			params.height = size;
			params.width = size;
			thirdIcon.setLayoutParams(params);

			params = fourthIcon.getLayoutParams();
			params.height = size;
			params.width = size;
			fourthIcon.setLayoutParams(params);

		}
	}

	/**
	 * コンテンツの描画キャッシュを、画面上の表示位置に合わせてキャンバスへ描画する。
	 * コンテンツの幅または高さが0の場合は何もしない。
	 * @param canvas 描画先のキャンバス
	 * @return true:描画処理済み または false:何もしない
	 */
	public boolean drawContent(Canvas canvas) {

		//描画対象のViewが作成前の場合は描画できない.

		if(contentView.getWidth() == 0 || contentView.getHeight() == 0){
			return false;
		}

		// The cache is enabled only around the capture and disabled again afterwards; it returns
		// true even when no bitmap was produced.
		contentView.setDrawingCacheEnabled(true);
		contentView.setWillNotCacheDrawing(false);
		Bitmap bitmap = contentView.getDrawingCache();
		if (bitmap != null) {
			Rect contentRect = new Rect();
			// The global visible rect places the bitmap where the content shows on screen, so the
			// canvas is expected to use the same window coordinates.
			contentView.getGlobalVisibleRect(contentRect);
			canvas.drawBitmap(bitmap, contentRect.left, contentRect.top,
					new Paint());
			}
		contentView.setDrawingCacheEnabled(false);

		return true;
	}



	/**
	 * 指定された編集情報のアイコン状態でコンテンツの描画キャッシュを作り、
	 * 編集情報の領域の上端に合わせてキャンバスへ描画する。
	 * 描画後は現在の編集情報でアイコンを復元する。
	 * コンテンツの幅または高さが0の場合は何もしない。
	 * @param canvas 描画先のキャンバス
	 * @param box 描画に使う編集情報
	 * @return true:描画処理済み または false:何もしない
	 */
	public boolean drawContentWithInfo(Canvas canvas, XmdfDictView.EditBoxInfo box) {

		//描画対象のViewが作成前の場合は描画できない.
		if(contentView.getWidth() == 0 || contentView.getHeight() == 0){
			return false;
		}

		// box must not be null, since its rect sets the vertical position; icons take box's states
		// only for the capture and are then reset from searchInfo, and while searchInfo is null
		// they keep box's states.
		updateIcons(box);

		contentView.setDrawingCacheEnabled(true);
		contentView.setWillNotCacheDrawing(false);
		Bitmap bitmap = contentView.getDrawingCache();
		if (bitmap != null) {
			// The bitmap is drawn at x 0 and at the top of box's rect, not at this view's screen
			// position.
			Rect boxRect = box.getRect();
			canvas.drawBitmap(bitmap, 0, boxRect.top, new Paint());
			}
		contentView.setDrawingCacheEnabled(false);

		//検索文字列オブジェクトに現在の内容で復元
		updateIcons(searchInfo);

		return true;
	}

	public void releaseIcons() {
		// Images are dropped at once only when the view has no parent; otherwise
		// onDetachedFromWindow clears them.
		if (getParent() == null) {
			firstIcon.setImageDrawable(null);
			secondIcon.setImageDrawable(null);
			thirdIcon.setImageDrawable(null);
			fourthIcon.setImageDrawable(null);
		} else {
			clearIconsOnDetach = true;
		}
	}

	public EditText getEditText() {
		// In sub mode the secondary field is returned; it is always created before sub mode is
		// entered, so it is not null then.
		return viewMode == MODE_SUB ? secondaryEditText : primaryEditText;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu contextmenu) {
		int i = 0;
		// Hides every item except the input-method switch, leaving that as the only visible
		// choice.
		do {
			if (i >= contextmenu.size())
				break;
			if (contextmenu.getItem(i).getItemId() != android.R.id.switchInputMethod)
				contextmenu.getItem(i).setVisible(false);
			i++;
		} while (true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears the images only when releaseIcons was called while attached.
		if (clearIconsOnDetach) {
			firstIcon.setImageDrawable(null);
			secondIcon.setImageDrawable(null);
			thirdIcon.setImageDrawable(null);
			fourthIcon.setImageDrawable(null);
		}
	}

	 @Override
	    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// The text size is fitted before the children are laid out so the field is measured with
		// its final size.
		FontInfoManager.setTexSizeFit(primaryEditText);

	    	super.onLayout(changed, left, top, right, bottom);
		 	if(changed){
	    		if(layoutChangeListener != null){
	    			layoutChangeListener.onLayoutChanged(left, top, right, bottom);
	    		}
	    	}
	    }

	 public void setOnLayoutChangeListener(LayoutChangeListener listener) {
		 layoutChangeListener = listener;
	 }

	public void setSearchInfo(XmdfDictView.EditBoxInfo editboxinfo) {
		// This info is the one drawContentWithInfo restores afterwards.
		searchInfo = editboxinfo;
		updateIcons(searchInfo);
	}

	public void setViewMode(int viewMode) {


		// Repeating the current mode does nothing.
		if (this.viewMode == viewMode)
			return;
		this.viewMode = viewMode;
		switch (viewMode) {
		    case MODE_MAIN:
			contentView.setVisibility(View.VISIBLE);
			if(secondaryEditText != null){
				secondaryEditText.setVisibility(View.INVISIBLE);
			}
			break;

		    case MODE_SUB: {
				// The secondary copy is inflated once and reused on later switches to sub mode.
				if(secondaryEditText == null){
					View subContentView = LayoutInflater.from(getContext()).inflate(LayoutIds.dict_edit_area, null);
					// The icons are invisible rather than gone, so they keep their space and the
					// secondary field lines up with the main one.
					subContentView.findViewById(ViewIds.dict_icon_first).setVisibility(View.INVISIBLE);
					subContentView.findViewById(ViewIds.dict_icon_second).setVisibility(View.INVISIBLE);
					subContentView.findViewById(ViewIds.dict_icon_third).setVisibility(View.INVISIBLE);
					subContentView.findViewById(ViewIds.dict_icon_fourth).setVisibility(View.INVISIBLE);
					subContentView.setBackgroundColor(Color.TRANSPARENT);
					subContentView.findViewById(ViewIds.dict_icon_first).setLayoutParams(leftMarginIconParams);
					subContentView.findViewById(ViewIds.dict_icon_second).setLayoutParams(iconParams);
					subContentView.findViewById(ViewIds.dict_icon_third).setLayoutParams(iconParams);
					subContentView.findViewById(ViewIds.dict_icon_fourth).setLayoutParams(iconParams);


					secondaryEditText = (EditText) subContentView.findViewById(ViewIds.dict_edit_text);

					secondaryEditText.setBackgroundColor(Color.TRANSPARENT);
					secondaryEditText.setLayoutParams(editTextParams);


					// Added after the main content, so it draws on top of it.
					addView(subContentView);
				}
				contentView.setVisibility(View.INVISIBLE);
				secondaryEditText.setVisibility(View.VISIBLE);

				break;
				}

		    case MODE_HIDDEN:
		    	// Hides the content and any secondary field; the secondary copy is kept for a
		    	// later sub mode.
		    	contentView.setVisibility(View.INVISIBLE);
				if(secondaryEditText != null){
					secondaryEditText.setVisibility(View.INVISIBLE);
				}
				break;
		}
	}

	/**
	 * Every constructor runs initViews, so the child views exist as soon as an instance is
	 * created.
	 */
	public DictAppEditAreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public DictAppEditAreaView(Context context, AttributeSet attrs,
	                           int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
}
