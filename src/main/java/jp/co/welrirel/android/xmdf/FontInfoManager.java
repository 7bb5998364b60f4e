/*
 * Works out device-dependent font sizes in pixels and manages the reader's current character size.
 * Static methods turn the millimetre base sizes into pixels from the display's horizontal DPI and
 * screen-size class. Each result is cached in a static field where 0 means "not computed yet", so
 * the first Context used fixes the values for every instance. Instance methods read the current
 * size from the FontInfo held by XmdfUIBase. Every change goes through setFontSize, which checks
 * the min/max limits, records the size in mFontSize and hands a new FontInfo back to XmdfUIBase;
 * only setFontSizeToDB writes it to settings.
 */
package jp.co.welrirel.android.xmdf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.android.xmdf.app.FontInfoDef;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

public class FontInfoManager { 
	
	/** 本文の基準サイズ[mm] */
	public static final float BASE_FONT_MILLI_LENGTH = 2.36f;
	/** 大サイズの本文の基準サイズ[mm] */
	public static final float BASE_FONT_MILLI_LENGTH_LARGE = 2.92f;
	/** 特大サイズの本文の基準サイズ[mm] */
	public static final float BASE_FONT_MILLI_LENGTH_XLARGE = 3.48f;
	
	/** 基準テロップ率 */ 
	private static final int BASE_TEROP_RATE = 100;
	
	/** テロップ率変換用基準DPI */
	private static final float BASE_TEROP_RATE_DPI = 248.81633f; 
	/** インチ→ミリ変換用定数 */
	public static final float INCHI_TO_MILLI = 25.4f;
	
	/** デフォルトテロップ率 */
	public static final int TELOPRATE_DEFAULT = 100;
	
	/** 無効な文字サイズ */
	public static final int NO_FONT_SIZE = 0;
	
	/** 無効なテロップ率 */
	public static final int NO_TELOP_RATE = 0;
	
	/** 文字サイズの増減幅 */
	public static final int FONT_SIZE_SCALE = 2;
	
	/** 文字サイズデフォルト値 */
	public static final int CHARSIZE_DEFAULT = 20;
	
	/** テキストビューの高さ */
	public static final int TEXT_VIEW_HEIGHT = 60;
	/** テキストのフォントサイズ */
	public static final int TEXT_FONT_SIZE = 32;
	
	/** フォントサイズのインデックス最小値 */
	public static final int FONT_INDEX_MIN = 0;
	/** フォントサイズのインデックス最大値 */
	public static final int FONT_INDEX_MAX = 2;
	/** 文字サイズインデックスで指される文字サイズの割合(インデックス0)[%] */
	public static final int FONT_INDEX0_RATE = 100;
	/** 文字サイズインデックスで指される文字サイズの割合(インデックス1)[%] */
	public static final int FONT_INDEX1_RATE = 130;
	/** 文字サイズインデックスで指される文字サイズの割合(インデックス2)[%] */
	public static final int FONT_INDEX2_RATE = 200;
	
	/** フォントサイズの倍率の配列 */
	private static final int[] mFontIndexRate = {FontInfoManager.FONT_INDEX0_RATE,
												FontInfoManager.FONT_INDEX1_RATE,
                    							FontInfoManager.FONT_INDEX2_RATE,};
	
	/** テロップ率 */
	private static int _TelopRate = 0;
	
	// フォント情報
	private static int _BaseFontSize = 0;
	/**
	 * Like _BaseFontSize, these cached limits are shared by all instances and stay 0 until their
	 * getter first runs.
	 */
	private static int _FontSizeMax = 0;
	private static int _FontSizeMin = 0;
	/**
	 * Computed separately from _FontSizeMin although both use the same 0.8 × base formula.
	 */
	private static int _DispFlowTitleFontSize = 0;
	
	/**
	 * Supplies the surface Context, the view status and the current FontInfo; it is used without a
	 * null check, so the constructor argument must not be null.
	 */
	private XmdfUIBase mXmdfUiBase = null;
	
	/**
	 * Last size passed to setFontSize or setFontSizeToDB(int), or read by getFontSizeFromDB;
	 * setFontSizeToDB() persists this value, and it is 0 if none of those ran.
	 */
	private int mFontSize = 0;
	
	/**
	 * Distinct sizes for rate indexes 0 to 2, in ascending order; filled lazily by
	 * makeFontSizeArray.
	 */
	private ArrayList<Integer> mFontSizeArray = new ArrayList<Integer>();
	
	public FontInfoManager(XmdfUIBase xmdfUiBase) {
		mXmdfUiBase = xmdfUiBase;
	}
	
	/** 基本文字サイズ(基準サイズ)の取得 */
	static public int getDefaultBaseFontSize(Context context) {
		// Computed once; a later call with a different Context still gets the first value, and
		// only a result that rounds to 0 is recomputed.
		if (_BaseFontSize == 0) {
			float xdpi = DeviceDisplayUtil.getDisplayXdpi(context);
			final int sc = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// 画面サイズに応じた本文の基準サイズ[mm]をピクセル数に換算する
			if ((sc == Configuration.SCREENLAYOUT_SIZE_SMALL) || (sc == Configuration.SCREENLAYOUT_SIZE_NORMAL) || DeviceDisplayUtil.isModelInListB()) {
				// Small and normal layouts, and any model accepted by isModelInListB, use 2.36 mm;
				// e.g. xdpi 320 gives 320 × 2.36 / 25.4 = 29.73, rounded to 30 px.
				xdpi = xdpi * FontInfoManager.BASE_FONT_MILLI_LENGTH / FontInfoManager.INCHI_TO_MILLI;
			} else if (sc == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				// Large layouts use 2.92 mm; xdpi 320 gives 36.79, rounded to 37 px.
				xdpi = xdpi * FontInfoManager.BASE_FONT_MILLI_LENGTH_LARGE / FontInfoManager.INCHI_TO_MILLI;
			} else {
				// Any other layout value, extra-large or undefined included, uses 3.48 mm.
				xdpi = xdpi * FontInfoManager.BASE_FONT_MILLI_LENGTH_XLARGE / FontInfoManager.INCHI_TO_MILLI;
			}
			_BaseFontSize = Math.round( xdpi );
			DebugLog.logDebug(">>> DefaultBaseFontSize:"+_BaseFontSize);
		}
		return _BaseFontSize;
	}
	
	/** フロー・タイトルの文字サイズ(基準サイズ)の取得 */
	static public int getDefaultFlowTitleFontSize(Context context) {
		if (_DispFlowTitleFontSize == 0) {
			// 80% of the base size, e.g. base 30 gives 24.
			_DispFlowTitleFontSize = Math.round( (float)
					(FontInfoManager.getDefaultBaseFontSize(context)*0.8) );
			DebugLog.logDebug(">>> DefaultFlowTileFontSize:"+_DispFlowTitleFontSize);
		}
		return _DispFlowTitleFontSize;
	}
	
	/** フォントサイズの最大値(基準サイズ)の取得 */
	static public int getDefaultFontSizeMax(Context context) {
		if (_FontSizeMax == 0) {
			// Four times the base, capped at 127 so the size still fits the signed byte it is cast
			// to in setCharSizeIndex and setFontSizeToCore; base 30 gives 120, base 40 gives 160,
			// which is capped to 127.
			_FontSizeMax = FontInfoManager.getDefaultBaseFontSize(context) * 4;
			if (_FontSizeMax > 127) {
				_FontSizeMax = 127;
			}
			DebugLog.logDebug(">>> DefaultFontSizeMax:"+_FontSizeMax);
		}
		return _FontSizeMax;
	}
	/** フォントサイズの最小値(基準サイズ)の取得 */
	static public int getDefaultFontSizeMin(Context context) {
		if (_FontSizeMin == 0) {
			_FontSizeMin = Math.round( (float) 
					(FontInfoManager.getDefaultBaseFontSize(context)*0.8) );
			DebugLog.logDebug(">>> DefaultFontSizeMin:"+_FontSizeMin);
		}
		return _FontSizeMin;
	}
	
	/**
	 * 基準サイズ(フォントサイズ)から指定サイズを計算する
	 */
	static public float getSizeFromBaseFontSize(Context context, float defaultSize) {
		int baseFontSize = getDefaultBaseFontSize(context);
		// Rescales a size meant for the default base of 20 to the device base, e.g. 10 with base
		// 30 becomes 15.
		defaultSize = defaultSize * baseFontSize / CHARSIZE_DEFAULT;
		return defaultSize;
	}
	
	/**
	 * テロップ率の取得
	 */
	static public int getTelopRate(float dpiX) {
		if (_TelopRate == 0) {
			if (DeviceDisplayUtil.isModelInListA()) {
				_TelopRate = BASE_TEROP_RATE;
			} else {
				// Scales 100 by dpiX relative to the reference DPI; dpiX 320 gives 128.6, rounded
				// to 129. Only the first call's dpiX counts, because the result is cached.
				_TelopRate = Math.round ( BASE_TEROP_RATE * (dpiX / BASE_TEROP_RATE_DPI));
			}
			DebugLog.logDebug(">>> TelopRate:" + _TelopRate);
		}
		return _TelopRate;
	}
	
	/**
	 * フォントサイズ配列を作る。<br>
	 * 基本文字サイズが変わっていなければ作り直さない。
	 * @param fontSizeArrayList 作成先のフォントサイズ配列
	 */
	private void makeFontSizeArray(ArrayList<Integer> fontSizeArrayList) {
		
		// Element 0 is the 100% entry, so it matches the base size while the base lies inside the
		// limits; a changed base clears the list and rebuilds it.
		if (fontSizeArrayList.size() > 0 && fontSizeArrayList.get(0).intValue() == getBaseFontSize()) {
			return;
		}
		
		fontSizeArrayList.clear();
		// Rates rise with the index and clamping keeps their order, so the list stays ascending;
		// e.g. base 30 gives 30, 39, 60. Base 100 gives 100, 127, 127, and the duplicate is
		// dropped.
		for (int i = FONT_INDEX_MIN; i <= FONT_INDEX_MAX; i++) {
			int fontSize = getFontSizeFromIndex(i);
			if (!fontSizeArrayList.contains(fontSize)) { // listに同じfontSizeが無ければ
				fontSizeArrayList.add(fontSize); // 処理対象とする
			}
		}
		return;
	}
	
	
	private void makeFontSizeArray() {
		makeFontSizeArray(mFontSizeArray);
	}
	
	/**
	 * テキストビューにあわせる<br>
	 * 渡されたテキストビューに収まるまで文字サイズを変更する。<br>
	 * @param textView テキストビュー
	 */
	public static float setTexSizeFit( TextView textView ){
		Paint paint = new Paint();
		
		if ( textView == null ) {
			return ( 0 );
		}
		
		/// テキストのYサイズ
		// テキストのYサイズを設定フロントから取得
		float textViewHeightSize = (float)( textView.getHeight() -
										textView.getPaddingTop() -
										textView.getPaddingBottom() );
		// サイズが0以下の場合は処理終了
		if ( textViewHeightSize <= 0 ) {
			// Returns 0, not a size, whenever nothing is changed, so callers must treat 0 as
			// "unchanged".
			return ( 0 );
		}
		
		/// 自身のフォントサイズ
		float textHeightSize = 0;
		// フォントメトリクスからテキストの行高さを取得
		Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
		// ascent is negative, so descent − ascent is the full glyph height; leading is subtracted
		// from it.
		textHeightSize = fontMetrics.descent - fontMetrics.ascent - fontMetrics.leading;
		// 行高さがテキスト入力域のY分あれば訂正は不要のため処理終了
		if ( textHeightSize <= textViewHeightSize ) {
			return ( 0 );
		}
		
		/// 訂正後のフォントサイズ
		float fontsize = textViewHeightSize;
		
		// TextView→Typefaceを取り出す
		Typeface typeface = textView.getTypeface();
		// typefaceが異なっていれば、
		// 自身へTextViewのtypefaceをセット
		if (paint.getTypeface() != typeface) {
        	// Measures with the view's typeface so the fitted size matches what the view draws.
        	paint.setTypeface(typeface);
        }
		
		/// 最大255回ループ
		for (int iter = 0 ; iter < 255 ; iter++) {
			
			/// テキストデータと対象のフォントサイズを入力
			/// テキストの縦のサイズを取得
			paint.setTextSize( fontsize );
			Paint.FontMetrics fm = paint.getFontMetrics();
			textHeightSize = fm.descent - fm.ascent - fm.leading;
			
			/// 縦のサイズがテキスト入力域のYサイズ以下の場合、処理終了
			if ( textHeightSize <= textViewHeightSize )	{
				break;
			}
			
			// Steps down 1 px at a time, stopping at 1. If 255 steps pass without a fit, the size
			// reached by then is applied anyway.
			fontsize--;
			if (fontsize <= 0) {
				fontsize = 1;
				break;
			}
		}
		
		// Pixel units match the pixel height the size was measured against; the one-argument
		// setTextSize would treat the value as sp.
		textView.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontsize );

		return fontsize;
	}
	
	/**
	 * テキストビュー調整<br>
	 * 基準フォントサイズに応じてテキストビューのサイズを調整する
	 * 
	 * @param context
	 * @param textView
	 */
	public static void setTextViewSize(Context context, TextView textView) {
		
		// 基準とするフォントサイズの何倍にするか(標準が20)
		float ratio =
			(float)FontInfoManager.getDefaultBaseFontSize(context)/(float)FontInfoManager.CHARSIZE_DEFAULT;
		
		ViewGroup.LayoutParams params = textView.getLayoutParams();
		
		// Scales the 60 px height by base / 20 and truncates it, e.g. base 30 gives 90. The view
		// must already have layout params.
		params.height = (int)(TEXT_VIEW_HEIGHT * ratio);
		
		textView.setLayoutParams(params);
	}
	
	/**
	 * 文字サイズを一つ前のインデックスの文字サイズにする。<br>
	 * @return 成功可否
	 */
	public boolean decFontIndex() {
		
		if(isDecFontIndex()) {
			int prevFontsize = getFontSize();
			// Scans from the top for the largest listed size below the current one, e.g. list 30,
			// 39, 60 with current 45 selects 39.
			for (int i = mFontSizeArray.size() - 1; i >= 0; i--) {
				if (prevFontsize > mFontSizeArray.get(i).intValue()) {
					setFontSize(mFontSizeArray.get(i).intValue());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 文字サイズを1段階デクリメントする。<br>
	 * @return 成功可否
	 */
	public boolean decFontSize() {
		
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return false;
		}
		
		int currentFontSize = getFontSize();
		if (currentFontSize > getDefaultFontSizeMin(surfaceContext)) {
			currentFontSize -= FONT_SIZE_SCALE;
			// Drops by 2 but never below the minimum, e.g. minimum 24 and current 25 gives 23,
			// which is snapped to 24.
			if (currentFontSize <= getDefaultFontSizeMin(surfaceContext)) {
				return setFontSize(getDefaultFontSizeMin(surfaceContext));
			} else {
				return setFontSize(currentFontSize);
			}
		}
		
		return false;
		
	}
	
	/**
	 * 基本文字サイズを取得する<br>
	 * @return 基本文字サイズ
	 */
	public int getBaseFontSize() {
		// フォント情報保持クラス上の基本フォントサイズを取得する
		if(isFontInfo()) {
			// The FontInfo base size is used only in the four view states accepted by isFontInfo;
			// otherwise it is computed from the display, or is 20 when no surface Context exists.
			return (getFontInfo().getBaseFontSize());
		}
		
		// フォント情報がない場合は基本文字サイズを計算して取得
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return CHARSIZE_DEFAULT;
		}
		return getDefaultBaseFontSize(surfaceContext);
	}
	
	/**
	 * フォント情報保持クラスを取得する<br>
	 * @return フォント情報保持クラス
	 */
	public FontInfo getFontInfo() {
		return (mXmdfUiBase.getFontInfo());
	}
	
	/**
	 * フォントサイズを取得する<br>
	 * @return フォントサイズ
	 */
	public int getFontSize() {
		// Despite its name, charSizeIndex holds the size itself, because setFontSizeToCore stores
		// the pixel size there.
		return (getFontInfo().getCharSizeIndex());
	}
	
	/**
	 * DBからフォントサイズを読み込む<br>
	 * @return フォントサイズ
	 */
	public int getFontSizeFromDB() {
		// Also overwrites mFontSize, which changes what a later setFontSizeToDB() persists.
		mFontSize = SettingsManager.getInstance().getValueL();
		return mFontSize;
	}
	
	/**
	 * 文字サイズのインデックスで指された文字サイズを取得する。<br>
	 * @param fontSizeIndex 文字サイズのインデックス
	 * @return 文字サイズ
	 */
	public int getFontSizeFromIndex(int fontSizeIndex) {
		// 制限値補正
		int intRet = getRevisedFontSizeByLimit(FontInfoDef.FloatToInt(
							(float) getBaseFontSize() *
								getRate(fontSizeIndex) / 100));
		// base × rate / 100, converted by FontInfoDef.FloatToInt and clamped; e.g. base 30 with
		// index 1 gives 39, and base 100 with index 2 gives 200, clamped to 127.
		return intRet;
	}
	
	/**
	 *指定したインデックスの拡大度を返す
	 * @param index 文字サイズ
	 * @return 拡大度を返す
	 */
	public int getRate(int index)  {
		// Indexes past the table fall back to 100%. A negative index is not checked, but the
		// callers shown pass only 0 to 2.
		if ( index >= mFontIndexRate.length ) {
			// 上限をこえたら100%とする
			return (FontInfoManager.FONT_INDEX0_RATE);
		} else {
			return (mFontIndexRate[index]);
		}
	}
	
	/**
	 * フォントサイズを文字サイズ制限値の範囲に収める。<br>
	 * @return 補正したフォントサイズ値
	 */
	public int getRevisedFontSizeByLimit(int fontSize) {
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn( "context == null" );
			// With no Context the value passes through unclamped.
			return fontSize;
		}
		int scaledValue;
		
		// e.g. with limits 24 and 120, 130 becomes 120 and 20 becomes 24.
		if (fontSize > getDefaultFontSizeMax(surfaceContext)) {
			scaledValue = getDefaultFontSizeMax(surfaceContext);
		}
		else if (fontSize < getDefaultFontSizeMin(surfaceContext)) {
			scaledValue = getDefaultFontSizeMin(surfaceContext);
		}
		else {
			scaledValue = fontSize;
		}
		
		return scaledValue;
	}
	
	/**
	 * 文字サイズを一つ次のインデックスの文字サイズにする。<br>
	 * @return 成功可否
	 */
	public boolean incFontIndex() {
		
		if(isIncFontIndex()) {
			int prevFontsize = getFontSize();
			// Picks the first listed size above the current one, e.g. list 30, 39, 60 with current
			// 32 selects 39; the result of setFontSize is not checked before returning true.
			for (int i = 0; i < mFontSizeArray.size(); i++) {
				if (prevFontsize < mFontSizeArray.get(i).intValue()) {
					setFontSize(mFontSizeArray.get(i).intValue());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 文字サイズを1段階インクリメントする。<br>
	 * @return 成功可否
	 */
	public boolean incFontSize() {
		
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return false;
		}
		
		int currentFontSize = getFontSize();
		// Requires min ≤ current < max; a step of 2 is snapped to the maximum, e.g. maximum 120
		// and current 119 gives 121, which becomes 120.
		if ((currentFontSize >= getDefaultFontSizeMin(surfaceContext)) &&
			(currentFontSize < getDefaultFontSizeMax(surfaceContext))) {
			currentFontSize += FONT_SIZE_SCALE;
			if (currentFontSize >= getDefaultFontSizeMax(surfaceContext)) {
				return setFontSize(getDefaultFontSizeMax(surfaceContext));
			} else {
				return setFontSize(currentFontSize);
			}
		}
		return false;
	}
	
	/**
	 * フォントサイズを前のインデックスにできるか否かを取得する。<br>
	 * @return true：デクリメント可能な場合<br>
	 *         false：デクリメント不可能な場合<br>
	 */
	public boolean isDecFontIndex() {
		makeFontSizeArray();
		
		int currentFontSize = getFontSize();
		// The list always holds at least the index-0 size, so get(0) is safe after
		// makeFontSizeArray.
		return (currentFontSize > mFontSizeArray.get(0));
	}
	
	/**
	 * フォントサイズをデクリメント可能か否かを取得する。<br>
	 * @return true：デクリメント可能な場合<br>
	 *         false：デクリメント不可能な場合<br>
	 */
	public boolean isDecFontSize() {
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return false;
		}
		
		int currentFontSize = getFontSize();
		return (currentFontSize > getDefaultFontSizeMin(surfaceContext));
	}
	
	/**
	 * フォント情報保持クラスの設定状態を取得する<br>
	 * @return true：有効な場合<br>
	 *         false：無効な場合<br>
	 */
	public boolean isFontInfo() {
		// 特定の表示状態でのみフォント情報を有効にする
		int dispStatus = mXmdfUiBase.getBookViewStatus();
		return (dispStatus == XmdfViewer.STATUS_OPENED
					|| dispStatus == XmdfViewer.STATUS_SEARCH_RESULT
					|| dispStatus == XmdfViewer.STATUS_CHAR_SELECT
					|| dispStatus == XmdfViewer.STATUS_SEARCH_ALL);
	}
	
	/**
	 * フォントサイズを次のインデックスにできるか否かを取得する。<br>
	 * @return true：インクリメント可能な場合<br>
	 *         false：インクリメント不可能な場合<br>
	 */
	public boolean isIncFontIndex() {
		makeFontSizeArray();
		
		int currentFontSize = getFontSize();
		// The last element is the largest size, because the list is ascending.
		return (currentFontSize < mFontSizeArray.get(mFontSizeArray.size() - 1));
	}
	
	/**
	 * フォントサイズをインクリメント可能か否かを取得する。<br>
	 * @return true：インクリメント可能な場合<br>
	 *         false：インクリメント不可能な場合<br>
	 */
	public boolean isIncFontSize() {
		
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return false;
		}
		
		int currentFontSize = getFontSize();
		return ((currentFontSize >= getDefaultFontSizeMin(surfaceContext)) &&
				(currentFontSize < getDefaultFontSizeMax(surfaceContext)));
	}
	
	/**
	 * フォント情報保持クラスにフォントサイズを設定する。<br>
	 * @param fontInfo フォント情報保持クラス
	 * @param charSizeIndex 設定するフォントサイズ（文字サイズインデックス）
	 * @return true：成功した場合<br>
	 *         false：失敗した場合<br>
	 */
	public boolean setCharSizeIndex(FontInfo fontInfo, int charSizeIndex) {
		
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return false;
		}
		
		// Accepted values are at most 127, so the byte cast below keeps them unchanged.
		if ((charSizeIndex >= getDefaultFontSizeMin(surfaceContext)) &&
			(charSizeIndex <= getDefaultFontSizeMax(surfaceContext))) {
			
			fontInfo.setCharSizeIndex((byte) charSizeIndex);
			
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * フォント情報保持クラスにDBのフォントサイズを設定する。<br>
	 * @param fontInfo フォント情報保持クラス
	 * @return true：成功した場合<br>
	 *         false：失敗した場合<br>
	 */
	public boolean setCharSizeIndexFromDB(FontInfo fontInfo) {
		// フォント情報保持クラスにSettingDBのフォントサイズを設定
		int fontSize = getFontSizeFromDB();
		
		// The stored value is not clamped; if it is out of range, fontInfo is left untouched and
		// false is returned.
		boolean ret = setCharSizeIndex(fontInfo, fontSize);
		
		return ret;
	}
	
	/**
	 * 特定文字サイズに設定する。<br>
	 * @param fontSizeIndex フォントサイズインデックス
	 * @return true：成功した場合<br>
	 *         false：失敗した場合<br>
	 */
	public boolean setFontIndex(int fontSizeIndex) {
		
		// 範囲のチェック
		if (fontSizeIndex < FONT_INDEX_MIN || fontSizeIndex > FONT_INDEX_MAX) { 
			return false;
		}
		
		makeFontSizeArray();
		
		// Clamping can merge entries and shorten the list, so an index past its end selects the
		// largest size, e.g. base 100 gives [100, 127] and index 2 maps to 127.
		if (fontSizeIndex >= mFontSizeArray.size()) {
			fontSizeIndex = mFontSizeArray.size() - 1;
		}
		
		return setFontSize(mFontSizeArray.get(fontSizeIndex).intValue());
	}
	
	/**
	 * フォント情報保持クラスを設定する。
	 */
	public void setFontInfo(FontInfo fontInfo) {
		mXmdfUiBase.setFontInfo(fontInfo);
	}
	
	/**
	 * フォントサイズを設定する <br>
	 * @param charSize 文字サイズ <br>
	 * @return true:成功した場合<br>
	 *         false:失敗した場合<br>
	 */
	public boolean setFontSize(int charSize) {
		
		Context surfaceContext = mXmdfUiBase.getSurfaceContext();
		if(surfaceContext == null) {
			DebugLog.logWarn("context == null");
			return false;
		}
		
		if ((charSize >= getDefaultFontSizeMin(surfaceContext)) &&
			(charSize <= getDefaultFontSizeMax(surfaceContext))) {		
			
			mFontSize = charSize;
			
			// The size is applied to the viewer but not saved; call setFontSizeToDB() to persist
			// it.
			setFontSizeToCore(mFontSize);
			
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * コアにフォントサイズを設定する。<br>
	 * @param fontSize フォントサイズ<br>
	 */
	public void setFontSizeToCore(int fontSize) {
		// フォント情報保持クラスにフォントサイズを設定
		FontInfo fi = new FontInfo();
		
		// A fresh FontInfo is used, so only its char size is set here; its other fields keep
		// whatever the FontInfo constructor gives them.
		setFontSizeToCore(fi, fontSize);
	}
	
	/**
	 * DBにフォントサイズの設定を反映する<br>
	 * @param fontSize フォントサイズ<br>
	 */
	public void setFontSizeToDB(int fontSize) {
		mFontSize = fontSize;
		// DBにフォントサイズを設定
		SettingsManager.getInstance().applyValueW(mFontSize);
	}
	
	/**
	 * コアにフォントサイズを設定する。<br>
	 * @param fontInfo フォント情報保持クラス
	 * @param fontSize フォントサイズ
	 */
	public void setFontSizeToCore(FontInfo fontInfo, int fontSize) {
		// フォント情報保持クラスにフォントサイズを設定
		fontInfo.setCharSizeIndex( (byte) fontSize );
		// Replaces the FontInfo in XmdfUIBase, which later getFontSize calls read.
		setFontInfo(fontInfo);
	}
	
	/**
	 * DBにフォントサイズの設定を反映する<br>
	 */
	public void setFontSizeToDB() {
		// Writes the last size held in mFontSize.
		setFontSizeToDB(mFontSize);
	}
	
}
