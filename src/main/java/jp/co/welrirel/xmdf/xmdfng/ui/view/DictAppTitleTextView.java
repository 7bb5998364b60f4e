/*
 * Draws the dictionary title as a single-line, white-on-dark-gray, end-ellipsized TextView. The
 * constructor taking only a context sets fixed-width layout params and a scaled left padding at
 * once; the XML constructors defer that to the first changed layout. drawCachedContent copies the
 * view's drawing cache to the top-left of a canvas, and setLayoutParamsHeight fixes the height and
 * derives a capped text size from it. Layout changes are forwarded to the edit area's
 * LayoutChangeListener.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.welrirel.android.xmdf.FontInfoManager;

/**
 * 辞書モードのタイトル文字列を表示するビュー.
 *
 */
public class DictAppTitleTextView extends TextView {

	/** 文字表示領域のパディングサイズ */
	private static final int TITLE_PADDING_DP = 32;

	/** 初期化済みフラグ */
	private boolean initialized = false;

	/**
	 * Stays WRAP_CONTENT until setLayoutParamsHeight fixes a height, which drawCachedContent then
	 * requires.
	 */
	private int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;


	private DictAppEditAreaView.LayoutChangeListener layoutChangeListener;

	public DictAppTitleTextView(Context context) {
		super(context);
		setProperties();
		// Only this constructor initializes at once; the XML ones wait for onLayout.
		originalZeroResource();
	}

	private void setProperties(){
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.DKGRAY);
		setSingleLine();
		setTextColor(Color.WHITE);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * レイアウトパラメータとパディングを一度だけ初期化する
	 */
	private void originalZeroResource(){
		if(!initialized){
			if(getLayoutParams() == null){
				// Params are only created when none exist, so params from XML or a parent are
				// kept.
				setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, layoutHeight));
			}

			initialized = true;
			setPadding((int) FontInfoManager.getSizeFromBaseFontSize(
					getContext()
				, TITLE_PADDING_DP),0,0,0);
		}
	}

	/**
	 * 描画キャッシュをキャンバスの左上へ描画する。
	 * 幅または高さが0の場合、または指定された高さと実際の高さが異なる場合は何もしない。
	 * @param canvas 描画先のキャンバス
	 * @return true:描画処理済み または false:何もしない
	 */
	public boolean drawCachedContent(Canvas canvas) {

		//描画対象のViewが作成前の場合は描画できない.
		if(getWidth() == 0 || getHeight() == 0 || layoutHeight != ViewGroup.LayoutParams.WRAP_CONTENT && layoutHeight != getHeight()){
			// A fixed height not yet applied also counts as not ready, e.g. after
			// setLayoutParamsHeight(90) while getHeight() is still 60.
			return false;
		}

		setDrawingCacheEnabled(true);
		setWillNotCacheDrawing(false);
		Bitmap bitmap = getDrawingCache();
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0,
					0, new Paint());
	   	}
		setDrawingCacheEnabled (false);
		return true;
	}

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
		if(changed){
			// Views from XML reach the one-time initialization here on their first changed layout.
			if(!initialized){
				originalZeroResource();
			}
	    	if(changed){
	    		if(layoutChangeListener != null){
	    			layoutChangeListener.onLayoutChanged(left, top, right, bottom);
	    		}
	    	}

		}
    }

    public void setLayoutParamsHeight(int newHeight){
    	
        /**最大サイズ*/
        final int MAX_TEXT_SIZE = 60;
        /** 高さに掛ける係数（高さ×32/60） */
        final int MAX_TEXT_SIZE_FACTOR = 32;
    	// The height is stored even when no params exist yet, but then neither the height nor the
    	// text size is applied.
    	this.layoutHeight = newHeight;
    	if(getLayoutParams() != null){
    		getLayoutParams().height = newHeight;
    		setLayoutParams(getLayoutParams());
    		 //タイトルの文字サイズを高さに合わせて設定する（上限あり）
            this.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
            		Math.min(newHeight * MAX_TEXT_SIZE_FACTOR/ 60, MAX_TEXT_SIZE) );
    	}
    }

    public void setOnLayoutChangeListener(DictAppEditAreaView.LayoutChangeListener listener) {
		 layoutChangeListener = listener;
    }

	/**
	 * Padding and default params are set on the first changed layout, not here.
	 */
	public DictAppTitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setProperties();
	}

	public DictAppTitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setProperties();
	}
}
