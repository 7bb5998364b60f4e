/*
 * Draws text, lines, filled rectangles, images, pixel copies and a small script of canvas commands
 * onto one of three bitmap-backed canvases (forward page, back page and preview), and adds a
 * block-position indicator when a page completes. Most drawing methods first call updateDrawMode,
 * which records by reference which canvas is in use. completed later reads that mode to choose the
 * preview, back or forward canvas for the indicator, and to decide whether the forward bitmap goes
 * to the view. Glyph drawing shares one Paint and a cache of the last font name and size,
 * refreshed by settingCurrentFontSize2 or settingCurrentFontSize. The hanging check and the block
 * settings also overwrite this cache, so the next character may rebuild its font. getForwardCanvas
 * creates the forward and back bitmaps lazily, reloadCanvasSize resizes them, and releaseBitmap or
 * releaseMemory frees them; after releaseMemory the object must not draw again.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.android.xmdf.ImageUpdateListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

/**
 * XMDF描画処理クラス<br>
 * 文字、線、矩形、画像などの描画処理を行う<br>
 *
 */
public class XmdfDraw implements ImageUpdateListener {

	/** 本文表示モード */
	private static final int DRAW_MODE_FORWARD = 0;

	/** 前ページ描画モード */
	private static final int DRAW_MODE_BACK = 1;

	/** プレビューモード */
	private static final int DRAW_MODE_PREVIEW = 2;

    /** 書籍形式、なし */
    private static int BV_BK_NONE = 0;
    /** 書籍形式、XMDF形式 */
    private static int BV_BK_XMDF = 1;
    /** 書籍形式、プレーンテキスト */
    private static int BV_BK_PLAINTEXT = 2;

    /** VFC指定（縦組み時）*/
    private static final int BV_VFC_SHIFT = 16;
    /**
     * Each level is bit 16 plus further bits: 16, 48 (16+32), 80 (16+64) and 144 (16+128). The
     * 180-degree variant adds 4 to give 148. All of them share bit 16, which drawCharXY2 and
     * isEnableHangingChar test to decide on vertical shift handling.
     */
    private static final int BV_VFC_SHIFT1 = (BV_VFC_SHIFT*1);
    private static final int BV_VFC_SHIFT2 = (BV_VFC_SHIFT*3);
    private static final int BV_VFC_SHIFT3 = (BV_VFC_SHIFT*5);
    private static final int BV_VFC_SHIFT4 = (BV_VFC_SHIFT*9);
    /**
     * Used only as an exact case label in getShiftXY, where it gives the SHIFT3 offsets with both
     * signs reversed.
     */
    private static final int BV_VFC_SHIFT4_R180 = BV_VFC_SHIFT4+4;

    /** 本文表示View */
	private XmdfDrawView mXmdfSurface = null;

	/** 本文（前進）画面と関連付いたCanvasオブジェクト */
	private Canvas mForwardCanvas = null;

	/** 本文（前進）画面と関連付いたBitmapオブジェクト */
	private Bitmap mForwardBitmap = null;

	/** 本文（後退）画面と関連付いたCanvasオブジェクト */
	private Canvas mBackCanvas = null;

	/** 本文（後退）画面と関連付いたBitmapオブジェクト */
	private Bitmap mBackBitmap = null;

	/** プレビュー画面と関連付いたCanvasオブジェクト */
	private Canvas mPreviewCanvas = null;

	/** プレビュー画面と関連付いたBitmapオブジェクト */
	private Bitmap mPreviewBitmap = null;

	/** 画像描画時に使う一時的なBitmap */
	private Bitmap mDrawImageBitmap = null;

    /**
     * Reused by drawImageXY2 across calls; it is replaced by a larger buffer only when an image's
     * pixel count exceeds its limit.
     */
    ShortBuffer shortBuffer = null;

    /**
     * Reused by drawGCharXY2 across calls; it grows in the same way as shortBuffer but
     * independently of it.
     */
    IntBuffer intBuffer = null;

	/** 文字描画時に使う{@link Paint}オブジェクト */
	private Paint mPaintChar = new Paint();

	/** 文字描画時に使う{@link Rect}オブジェクト */
	private Rect mRectChar = new Rect();

	/** 拡大時のフィルタ設定済み{@link Paint}オブジェクト */
	private Paint mPaintBitmapFilter = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** 現在設定されているフォント名 */
	private String mPrevFontName = "";

	/** 現在設定されているフォントサイズ */
	private int mPrevFontSize = -1;

	/** 現在設定されているフォントのBaseLine */
	private float mBaseLine = 0;

	/** Int単位でのBaseLine */
	private int mIntBaseLine = 0;

	/** 回転時ベースライン調整時に使用する値 */
	private int mRotateShiftHalfCodeBase = 0;

	/** 回転時ベースライン調整時に使用する値 */
	private int mRotateShiftBoxCodeBase = 0;

	/** 現在設定されているフォントの描画色 */
	private int mColorChar = 0;

	/** 変換後のフォントサイズ */
	private int mReviseFontSize = 0;

	/** {@link XmdfFontInfo}から取得したTypeFaceを入れる変数 */
	private Typeface mTypeface[] = null;

	/** フォント幅を取得するバッファ */
	private Rect mTextBounds = new Rect();

	/** フォント表示矩形を生成するバッファ */
	private Rect mFontRect = new Rect();

	/** 描画対象の文字 */
	private char[] mChar = new char[2];

	/** 描画対象の文字数 */
	private int mCharCount = 0;

	/** 固定色で描画した際に使うpaint */
	private Paint mPaint = new Paint();

	/** 固定色で描画した際に使うRect */
	private Rect mRect = new Rect();

	/** 領域コピー時に使うピクセルバッファ */
	private int [] mBltColor = null;

	/**
	 * Separator placed between the current and total block numbers in drawCurrentPosition, and
	 * measured there to centre the short form of the indicator.
	 */
	private static final String BLOCK_SEPALETER = "/";
	private static final int BETWEEN_BLOCKNO_AND_CHAR = 1;

	/** メモリ不足時に通知するリスナー */
	private XmdfUIBase.OnOutOfMemoryErrorListener mOnOutOfMemoryErrorListener = null;

	/** Browser側から本文描画後の処理を行うためのListener */
	private XmdfDraw.XMDFDrawListener mDrawListener = null;

	/** ブロック番号描画用Paint */
	private Paint mPaintBlockChar = new Paint();

	/** ブロック番号描画用ボールドフラグ */
	private boolean mBoldflag = false;

	/** ブロック番号描画用フォント名 */
	private String mFontName = "";

	/** ブロック番号描画用ベースライン */
	private float mBlockBaseLine = 0;

	/** ブロック番号描画用フォントバウンド情報取得 */
	private Rect mBlockTextBound = new Rect();

	/** ブロック番号描画フラグ */
	private boolean mDrawBlockFlag = false;

	/** ブロックレイアウト有効フラグ */
	private boolean mDrawBlockLayout = true;

	/** プレビュー描画完了時のリスナー */
	private XmdfDraw.XmdfDrawPreviewListener mDrawPreviewListener = null;

	/**
	 * Fallback page size, used by getForwardCanvas only when no rect is given, the view still has
	 * zero width or height, and nbEnd is true.
	 */
	private static final int DEFAULT_FORWARD_BITMAP_WIDTH = 128;
	private static final int DEFAULT_FOWARD_BITMAP_HEIGHT = 128;

	/**
	 * Last Latin flag passed to settingCurrentFontSize; isEnableHangingChar rebuilds the font when
	 * a new character's flag differs from it.
	 */
	private boolean mIsHalfSizeChar = false;

	/**
	 * Fake-bold state currently set on mPaintChar, compared before each character so that
	 * setFakeBoldText runs only on a change. It is separate from mBoldflag, which belongs to the
	 * block-number paint.
	 */
	private boolean mBoldFlag;

	/**
	 * Italic state of the last character; drawCharXY2 applies it as a canvas skew, not through the
	 * Paint.
	 */
	private boolean mItalicFlag;

	/**
	 * Text size of the block indicator, read once in the constructor. A line shorter than this
	 * hides the indicator, and both the indicator's vertical placement and the hanging limit use
	 * it.
	 */
	private int mBlockFontSize = 0;

	/** 現在の描画モード */
	private int mDrawMode = DRAW_MODE_FORWARD;

	/** フォント情報 */
	private XmdfFontInfo mXmdfFontInfo;

    /**
     * Printable ASCII without the space; together with the half-width yen and the half-width kana
     * range, this is the set that isHalfChar accepts.
     */
    private static final char ASCII_START_CODE = 0x21;
    private static final char ASCII_END_CODE = 0x7E;

    /**
     * These brackets and lines decide which way isAlignRightCode and isAlignLeftCode push a glyph
     * turned 90 degrees in getShiftXY.
     */
    private static final char RIGHT_CORNER_BRACKET_CODE = 0x300D;
    private static final char RIGHT_WHITE_CORNER_BRACKET_CODE = 0x300F;
    private static final char OVER_LINE_CODE = 0xFFE3;
    private static final char LEFT_CORNER_BRACKET_CODE = 0x300C;
    private static final char LEFT_WHITE_CORNER_BRACKET_CODE = 0x300E;
    private static final char UNDER_LINE_CODE = 0xFF3F;

    /**
     * Curly quotes that drawCharXY2 replaces with the prime marks below when a horizontal single
     * character carries the vfc shift flags it checks.
     */
    private static final char LEFT_SINGLE_QUOTATION_MARK = 0x2018;
    private static final char RIGHT_SINGLE_QUOTATION_MARK = 0x2019;
    private static final char LEFT_DOUBLE_QUOTATION_MARK = 0x201C;
    private static final char RIGHT_DOUBLE_QUOTATION_MARK = 0x201D;
    private static final char PRIME = 0x2032;
    private static final char DOUBLE_PRIME = 0x2033;

    /** 罫線コード */
    private static final char BOX_DRAWING_START_CODE = 0x2500;
    /**
     * Inclusive end of the box-drawing range checked by isBoxDrawingCode.
     */
    private static final char BOX_DRAWING_END_CODE = 0x254B;

    /** 半角カナコード */
    private static final char HALF_KANA_START_CODE = 0xFF61;
    /**
     * Inclusive end of the half-width kana range checked by isHalfChar.
     */
    private static final char HALF_KANA_END_CODE = 0xFF9F;

    /** 半角￥コード */
    private static final char HALF_YEN_CODE = 0x00A5;

    /** 回転時のシフト量算出に使用する半角文字 */
    private static final char ROTATE_BASE_HALF_CAHR = 'M';

    /** 回転時のシフト量算出に使用する罫線文字 */
    private static final char ROTATE_BASE_BOX_CAHR = 0x253C;



	/**
	 * コンストラクタ
	 *
	 * @param	surfaceView
	 *  本文表示View
	 */
	public XmdfDraw(XmdfDrawView surfaceView,Handler handler,final XmdfUIBase.OnXmdfExceptionListener params) {
		// Delegates with no out-of-memory listener, so an OutOfMemoryError during setup is
		// rethrown to the caller.
		this(surfaceView, handler, params, null);
	}

	/**
	 * コンストラクタ<br>
	 *
	 * @param	surfaceView
	 *  本文表示View
	 *
	 * @param	onOutOfMemoryErrorListener
	 * 	メモリ不足時に通知するリスナー
	 *
	 */
	public XmdfDraw(XmdfDrawView surfaceView, Handler handler,XmdfUIBase.OnXmdfExceptionListener params, XmdfUIBase.OnOutOfMemoryErrorListener onOutOfMemoryErrorListener) {
		// The view is stored first because the block font size below is read from its context.
		mXmdfSurface = surfaceView;

		// Set before the try block so that the catch can decide whether to rethrow.
		mOnOutOfMemoryErrorListener = onOutOfMemoryErrorListener;

		try {
			/** フォント表示座標のロック情報を初期化 */
			XmdfLayout.init();
			// Font information object used by every font lookup and lock below; releaseMemory
			// clears it.
			mXmdfFontInfo = XmdfFontInfo.getInstace();

            /** Paintオブジェクトを設定 */
		    mPaintChar.setColor(mColorChar);
		    // mBoldFlag starts false and mColorChar starts at 0, so the Paint matches the cached
		    // state that drawCharXY2 compares against.
		    mPaintChar.setFakeBoldText(mBoldFlag);
		    mPaintChar.setAntiAlias(true);
		    /** ブロック番号描画用のPaintオブジェクトのAntiAliasフラグを設定 */
		    mPaintBlockChar.setAntiAlias(true);

			/** ブロック描画用フォントのサイズを設定　*/
			mBlockFontSize = FontInfoManager.getDefaultFontSizeMin(mXmdfSurface.getContext());
			// デバッグログ出力
			DebugLog.logDebug("BlockFontSize:" + mBlockFontSize);

		}  catch (OutOfMemoryError e) {
			/** リスナーが設定されていなければスローし、設定されていればリスナーでエラーを受け取る*/
			if (mOnOutOfMemoryErrorListener == null) {
				// Without a listener the error leaves the constructor. With a listener it is
				// handed over and construction finishes, skipping the setup steps that had not yet
				// run.
				throw e;
			}
			mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
		}
	}

	/**
	 * 文字描画のメソッド
	 */
	public void drawCharXY2(int x, int y, int width, int height, int clipLeft, int clipTop, int clipRight, int clipBottom,
			char code1, char code2, boolean nextExist, int colorChar, int colorBg, int direction, int vfc, boolean vertical,
			boolean bold, boolean italic, boolean noBackGroundColor, boolean turnOverX, boolean clipFlag, String fontName,
			Canvas targetCanvas) {

		/** 描画対象キャンバス*/
		updateDrawMode(targetCanvas);
		// 背景塗りつぶしなし書式の場合
		if(!noBackGroundColor)
		{
		    /** 背景色で矩形を塗りつぶす */
		    drawBGColorCharXY2(width, height, x, y, colorBg, direction, clipLeft, clipTop, clipRight, clipBottom, targetCanvas);
		}

		// Saved after the background is drawn, because the background method does its own save and
		// restore. Everything from here to the final restore (clip, translation, rotation, skew
		// and matrix) is undone at the end.
		targetCanvas.save();

		// The font name is a comma-separated list. Entries are checked in order, and if no entry
		// matches a family the last entry is used as given.
		String fontNames[] = fontName.split(",");
		/** 該当するフォント指定がない場合は最後のフォント名を使う */
		String xmdfFontName = fontNames[fontNames.length-1];
		// Both flags start false. Once one family has been picked, entries of the other family are
		// ignored.
		Boolean serifUsed = false;
		Boolean sansUsed = serifUsed;

		// Example: for "serif:en,sans-serif" with a Latin character, the first entry picks
		// alfios_r3.otf and the second is skipped because serifUsed is set.
		for(int i=0; i<fontNames.length; i++)
		{
			/** フォント名取得処理 */
			String basefontname = fontNames[i];
			// The sans-serif test must come first because "sans-serif" also contains "serif".
			if(basefontname.contains("sans-serif")) {
				if(!serifUsed) {
					// An ":en" entry chooses by is_Latin over both characters and is not skipped
					// when its family was already chosen, so a later ":en" entry overrides an
					// earlier plain entry of the same family.
					if(basefontname.contains(":en")) {
						if(XmdfFontInfo.is_Latin(code1, code2)) {
							xmdfFontName = "opensans-regular.ttf";
						} else {
							xmdfFontName = "ipag.ttf";
						}
					} else	{
						// A plain entry for a family that was already chosen is skipped, so the
						// first plain sans entry decides.
						if(sansUsed) {
							continue;
						}
						// Without ":en" the choice depends on code1 alone: code points at or below
						// 0x24F get the Latin proportional font.
						if(code1 <= 0x24F) {
							xmdfFontName = "GothicP_Latin.ttf";
						} else {
							xmdfFontName = "ipag.ttf";
						}
					}
					sansUsed = true;
				}
			} else
			if(basefontname.contains("serif") && !sansUsed)	{
				if(basefontname.contains(":en"))	{
					if(XmdfFontInfo.is_Latin(code1, code2))	{
						xmdfFontName = "alfios_r3.otf";
					} else	{
						xmdfFontName = "aokin-mincho.ttf";
					}
				} else {
					if(serifUsed) {
						continue;
					}
					if(code1 <= 0x24F) {
						xmdfFontName = "MinchoP_Latin.ttf";
					} else {
						xmdfFontName = "aokin-mincho.ttf";
					}
				}
				serifUsed = true;
			}
		}

    	// Font metrics are rebuilt only when the size or font differs. settingCurrentFontSize2
    	// also stores the new name and size, so further characters in the same font skip this
    	// step.
    	if (mPrevFontSize != height || xmdfFontName == null || !mPrevFontName.equals(xmdfFontName)) {
    		boolean is_Latin = XmdfFontInfo.is_Latin(code1, code2);
            settingCurrentFontSize2(xmdfFontName, height, is_Latin);
    	}

    	/** さらに太字設定されているか */
    	if (this.mBoldFlag != bold) {
    		// The Paint is changed only when the value differs, and the cached flag is kept in
    		// step so that the next comparison stays valid.
    		mPaintChar.setFakeBoldText(bold);
    		this.mBoldFlag = bold;
    	}

    	// Italic is not a Paint setting; the flag is read later to skew the canvas.
    	if (this.mItalicFlag != italic) {
    		this.mItalicFlag = italic;
    	}

    	/** さらに文字色が違うか */
    	if (this.mColorChar != colorChar) {
    		mPaintChar.setColor(colorChar);
    		this.mColorChar = colorChar;
    	}

		/** 使用文字コードを作成 */
		mChar[0] = code1;
		// mChar and mCharCount are shared with getShiftXY and the alignment checks, so they must
		// be filled before those methods run.
		mChar[1] = 0x0;
		mCharCount = 1;
		// When nextExist is set, code2 is drawn together with code1 as a single two-character run.
		if (nextExist) {
			mChar[1] = code2;
			mCharCount = 2;
		}

		/** 縦方向シフト指定時は引用符をプライム記号に置き換える*/
		if( !vertical &&
				((vfc & BV_VFC_SHIFT3) == BV_VFC_SHIFT3
				|| (vfc & BV_VFC_SHIFT4) == BV_VFC_SHIFT4
				)
				&& mChar[1] == 0x0) {
			// With vfc containing 80 (bits 16 and 64) or 144 (bits 16 and 128), a horizontal
			// single character has its curly single quotes changed to a prime and its curly double
			// quotes to a double prime; 148 also matches.
			if (code1 == LEFT_SINGLE_QUOTATION_MARK || code1 == RIGHT_SINGLE_QUOTATION_MARK) {
				mChar[0] = PRIME;
			} else if (code1 == LEFT_DOUBLE_QUOTATION_MARK || code1 == RIGHT_DOUBLE_QUOTATION_MARK) {
				mChar[0] = DOUBLE_PRIME;
			}
		}

		/**
		 * クリッピングを実行するかどうかのチェック処理
		 */
		boolean clippingFlag = IsNecessaryCharClipping(clipRight-clipLeft, clipBottom-clipTop, width, height, direction, clipFlag);

		// Clipping is skipped when the clip box exactly matches the glyph cell, which avoids a
		// clipRect for each character.
		if(clippingFlag){
			/** クリッピング処理が必要な場合実行*/
			ExecuteClipping(targetCanvas, clipLeft, clipTop, clipRight, clipBottom);
		}

		/** シフト量算出*/
		int drawX = x;
		// 縦方向指定の場合
		if((vfc & BV_VFC_SHIFT)!=0) {
			// With vfc bit 16 set, x starts at the clip's left edge, and getShiftXY below computes
			// the offset within that clip width.
			drawX = clipLeft;
		}

		int basex = 0;
		int basey = 0;

		// Offsets are computed only for vfc-shifted or 90-degree characters; other characters draw
		// at (drawX, y) with no shift.
		if((vfc & BV_VFC_SHIFT)!=0 || direction == 90){
			int cx[] = getShiftXY(width, height, clipLeft, clipRight, direction, vfc, turnOverX, xmdfFontName);
	    	basex = cx[0];
	    	basey = cx[1];
	    }

	    /** 反転するかチェック処理*/
	    if(turnOverX){
	    	// setMatrix replaces the canvas matrix as a whole. The mirrored glyph is therefore
	    	// rotated about the origin, flipped in x, and then moved to its target, rather than
	    	// rotated about mRectChar's centre.
	    	Matrix	matrix = new Matrix();
	    	// 回転処理
	    	matrix.postRotate(direction);
	    	// 反転処理(Canvasを反転しているので、直接マイナス倍しています)
	    	matrix.postScale(-1, 1);
	    	// 座標変換処理
	    	matrix.postTranslate(drawX+basex, y+basey);
			// matrix値を設定
	        targetCanvas.setMatrix(matrix);
	    }else{
	        /** 作業座標へ平行移動*/
	        targetCanvas.translate(drawX+basex, y+basey);
	        /** 回転処理(0の場合は回転しない)*/
	    	if(direction != 0)
	    	{
		        // The rotation pivots on the centre of the font-size square set up with the font,
		        // so a turn of a multiple of 90 degrees keeps the glyph within that square.
		        targetCanvas.rotate(direction, mRectChar.exactCenterX(), mRectChar.exactCenterY());
	    	}
	    }

		/** 斜体描画の場合、Skewをかける */
	    if(this.mItalicFlag) {

			// A skew factor of 0.25 slants by a quarter of the height. In the vertical and 90/270
			// cases the x skew is negative and the canvas shifts right by height*0.25 (6 pixels
			// for height 24); the unrotated horizontal case skews on y instead.
			if( turnOverX ) {
				targetCanvas.skew(0.25f,0.0f);
			}else{
				if( vertical ){
					targetCanvas.skew(-0.25f,0.0f);
				    targetCanvas.translate( (float)height*0.25f,0 );
				} else {
				    switch( direction ) {
				        case 90:
				        case 270:
				            targetCanvas.skew(-0.25f,0.0f);
				            targetCanvas.translate( (float)height*0.25f,0 );
				            break;
				        default:
				            targetCanvas.skew(0.0f,0.25f);
				            break;
				    }
				}
			}
		}

		/** drawText実行*/
        targetCanvas.drawText(mChar, 0, mCharCount, 0, mBaseLine, mPaintChar);
        // 太字描画のオーバードロー
        if(this.mBoldFlag) {
        	// Bold is drawn twice, the second pass one pixel to the right and on top of the
        	// Paint's fake bold, which widens each stroke by one pixel.
        	targetCanvas.drawText(mChar, 0, mCharCount, 1, mBaseLine, mPaintChar);
        }
	   /** 座標、matrix値を復元*/
		targetCanvas.restore();
	}

	/**
	 * 線描画のメソッド
	 *
	 * @param	x1
	 *  開始座標(x軸)
	 *
	 * @param	y1
	 *  開始座標(y軸)
	 *
	 * @param	x2
	 *  終了座標(x軸)
	 *
	 * @param	y2
	 *  終了座標(y軸)
	 *
	 * @param	color
	 *  描画色
	 *
	 * @param	targetCanvas
	 *  対象のCanvas
	 */
	public void drawLineXY2(int x1, int y1, int x2, int y2,
			int color, Canvas targetCanvas) {
		/** 描画対象キャンバス*/
		updateDrawMode(targetCanvas);

		/** 線描画実行 */
	    mPaint = new Paint();
	    targetCanvas.save();
	    // mPaint has just been replaced with a fresh Paint, so only the colour is set here and
	    // stroke width and cap are the defaults. Later fills through mPaint also use this new
	    // object.
	    mPaint.setColor(color);
	    // 終点側の座標をインクリメントして補正
	    if(x1 > x2) {x1 += 1;} else if(x1 <= x2) {x2 += 1;}
	    // On each axis the larger coordinate, or the second one when they are equal, is pushed out
	    // by one pixel. For example, (4,2)-(4,9) is drawn as (4,2)-(5,10).
	    if(y1 > y2) {y1 += 1;} else if(y1 <= y2) {y2 += 1;}
	    targetCanvas.drawLine(x1, y1, x2, y2, mPaint);
	    targetCanvas.restore();
	}

	/**
	 * 矩形塗りつぶしのメソッド
	 *
	 * @param x
	 *  描画開始座標(x)
	 *
	 * @param y
	 *  描画開始座標(y)
	 *
	 * @param color
	 *  描画色
	 * @param targetCanvas
	 *  対象のCanvas
	 **/
	public void drawFillRectXY2(int x, int y, int width, int height, int color, Canvas targetCanvas) {

		/** 描画対象キャンバス*/
		updateDrawMode(targetCanvas);

		// The rectangle's right edge comes from height and its bottom from width, so height spans
		// x and width spans y. For example, width 10 and height 40 fill 40 across and 10 down from
		// (x, y).
		mRect.set(0, 0, height, width);
		targetCanvas.save();
		/** 作業座標へ平行移動*/
		targetCanvas.translate(x, y);

		/** 背景色の描画 */
		mPaint.setColor(color);
		targetCanvas.drawRect(mRect, mPaint);
		targetCanvas.restore();
		// The full-canvas test uses the same swap. A match arms mDrawBlockFlag, which
		// drawCurrentPosition requires before drawing the indicator and clears once it has drawn.
		if(	targetCanvas.getHeight() == width &&
				targetCanvas.getWidth() == height)
		{
			/** 全面塗りつぶしの場合、ブロック表示判定フラグを立てる*/
			mDrawBlockFlag = true;
		}
	}

	/**
	 * キャッシュされた画像を描画する
	 *
	 * @param	key
	 *  画像キャッシュのキー
	 *
	 * @param	imageWidth
	 *  描画幅
	 *
	 * @param	imageHeight
	 *  描画高
	 *
	 * @param	x
	 *  描画始点(x)
	 *
	 * @param	y
	 *  描画始点(y)
	 *
	 * @param	targetCanvas
	 *  描画対象Canvas
	 */

	public synchronized void drawImageWithBmpObj(
			int key, int imageWidth, int imageHeight, int x, int y,
			int totalWidth, int totalHeight, int xOffset, int yOffset, Canvas targetCanvas) {

		// A key with no cached image draws nothing and leaves the draw mode unchanged.
		Bitmap bmp = XmdfImageCache.getInstance().getImage(key);
		if (bmp == null) {
			return;
		}

		// In both branches the whole cached bitmap is scaled into the rect (x, y, x+imageWidth,
		// y+imageHeight); only the Paint differs.
		try {
			/** 描画対象キャンバス*/
			updateDrawMode(targetCanvas);

			// The filtering Paint is used only when the listener asks for it and the image is
			// enlarged on at least one axis. For example, a 100x80 image drawn into 200x80 is
			// filtered, but drawn into 50x40 it is not.
			if (mDrawListener != null && mDrawListener.isNeedBitmapFilter()
					&& (bmp.getWidth() < imageWidth || bmp.getHeight() < imageHeight)) {

				/** 画像をフィルタを通して、拡大表示する場合*/
				targetCanvas.drawBitmap(bmp, null, new Rect(x, y, x+imageWidth, y+imageHeight), mPaintBitmapFilter);

				return;
			}

			/** フィルタなしで描画する場合*/
			targetCanvas.drawBitmap(bmp, null, new Rect(x, y, x+imageWidth, y+imageHeight), null);

		}  catch (OutOfMemoryError e) {
			/** リスナーが設定されていなければスローし、設定されていればリスナーでエラーを受け取る*/
			if (mOnOutOfMemoryErrorListener == null) {
				throw e;
			}
			mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
		}
	}


	/**
	 * ARGB画素配列から画像を描画する
	 *
	 * @param	intArray
	 *  画素データ
	 *
	 * @param	arrayWidth
	 *  画素データの幅
	 *
	 * @param	arrayHeight
	 *  画素データの高さ
	 *
	 * @param	x
	 *  描画始点(x)
	 *
	 * @param	y
	 *  描画始点(y)
	 *
	 * @param	targetCanvas
	 *  描画対象Canvas
	 */
	public void drawGCharXY2(int[] intArray, int arrayWidth, int arrayHeight, int x, int y, int totalWidth,
			int totalHeight, int dispWidth, int dispHeight, Canvas targetCanvas) {
		// The pixel array must hold at least arrayWidth*arrayHeight ARGB ints. A new temporary
		// bitmap is created on each call, and internalDraw recycles it after drawing.
		try {
			/** 描画対象キャンバス*/
			updateDrawMode(targetCanvas);

			/** 描画用一時Bitmapを作成*/
			mDrawImageBitmap = Bitmap.createBitmap(arrayWidth, arrayHeight, Bitmap.Config.ARGB_8888);

			/**
			 * bufferオブジェクトを作成し、bufferサイズが書き込みデータに足りなければ
			 * 新しく作成する
			 */
			if (intBuffer == null) {
				// The buffer is kept between calls and only grows. A later, smaller image reuses
				// the larger buffer, because the copy reads only as many pixels as the bitmap
				// holds.
				intBuffer =  IntBuffer.allocate(arrayWidth*arrayHeight);
			}
			if (intBuffer.limit() < arrayWidth*arrayHeight) {
				// clear only resets the old buffer's position and limit; the freshly allocated
				// buffer then takes its place.
				intBuffer.clear();
				intBuffer =  IntBuffer.allocate(arrayWidth*arrayHeight);			}

			/** IntBufferに値を格納し、Bitmapに反映させる*/
			intBuffer.position(0);
			intBuffer.put(intArray, 0, arrayWidth*arrayHeight);
			// put advanced the position, so it is reset to 0 for the copy to read from the start.
			intBuffer.position(0);
			mDrawImageBitmap.copyPixelsFromBuffer(intBuffer);

			/** 一時Bitmapを描画する*/
			internalDraw(targetCanvas, x, y);
		}  catch (OutOfMemoryError e) {
			/** リスナーが設定されていなければスローし、設定されていればリスナーでエラーを受け取る*/
			if (mOnOutOfMemoryErrorListener == null) {
				throw e;
			}
			mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
		}
	}


	/**
	 * RGB565画素配列から画像を描画する
	 *
	 * @param	intArray
	 *  画素データ
	 *
	 * @param	arrayWidth
	 *  画素データの幅
	 *
	 * @param	arrayHeight
	 *  画素データの高さ
	 *
	 * @param	x
	 *  描画始点(x)
	 *
	 * @param	y
	 *  描画始点(y)
	 *
	 * @param	targetCanvas
	 *  描画対象Canvas
	 */
	public void drawImageXY2(short[] intArray, int arrayWidth, int arrayHeight, int x, int y, int totalWidth,
			int totalHeight, int dispWidth, int dispHeight, Canvas targetCanvas) {
		// Same steps as drawGCharXY2, but with 16-bit RGB 565 pixels in a short array. The bitmap
		// config matches, so the copy reads two bytes per pixel.
		try {
			/** 描画対象キャンバス*/
			updateDrawMode(targetCanvas);

			/** 描画用一時Bitmapを作成*/
			mDrawImageBitmap = Bitmap.createBitmap(arrayWidth, arrayHeight, Bitmap.Config.RGB_565);

			/**
			 * bufferオブジェクトを作成し、bufferサイズが書き込みデータに足りなければ
			 * 新しく作成する
			 */
			if (shortBuffer == null) {
				shortBuffer =  ShortBuffer.allocate(arrayWidth*arrayHeight);
			}
			if (shortBuffer.limit() < arrayWidth*arrayHeight) {
				shortBuffer.clear();
				shortBuffer =  ShortBuffer.allocate(arrayWidth*arrayHeight);
			}

			/** ShortBufferに値を格納し、Bitmapに反映させる*/
			shortBuffer.position(0);
			shortBuffer.put(intArray, 0, arrayWidth*arrayHeight);
			shortBuffer.position(0);
			mDrawImageBitmap.copyPixelsFromBuffer(shortBuffer);

			/** 一時Bitmapを描画する*/
			internalDraw(targetCanvas, x, y);
		}  catch (OutOfMemoryError e) {
			/** リスナーが設定されていなければスローし、設定されていればリスナーでエラーを受け取る*/
			if (mOnOutOfMemoryErrorListener == null) {
				throw e;
			}
			mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
		}
	}

	/**
	 * 描画済みの領域を同じBitmap内にコピーする
	 *
	 * @param destX
	 *  コピー先座標(x)
	 * @param destY
	 *  コピー先座標(y)
	 * @param width
	 *  コピー幅
	 * @param height
	 *  コピー高
	 * @param srcX
	 *  コピー元座標(x)
	 * @param srcY
	 *  コピー元座標(y)
	 * @param targetCanvas
	 *  対象Canvas
	 */
	public void BitBlt2(int destX, int destY, int width, int height, int srcX, int srcY, Canvas targetCanvas) {

		/** 描画対象キャンバス*/
		updateDrawMode(targetCanvas);

		// The scratch array is sized from the view at first use and then reused; the clamping
		// below keeps width*height within the view's area.
		if (mBltColor == null) {
			mBltColor = new int[mXmdfSurface.getWidth() * mXmdfSurface.getHeight()];
		}

		/** コピー先が負の座標の場合の補正*/
		int srcTop;
		// For a negative destination, the size shrinks by the overhang and the source skips past
		// that overhang. For example, destY=-5 with height 20 gives height 15 and srcTop srcY+5,
		// and destY becomes 0.
		if (destY < 0) {
			height += destY;
			srcTop = srcY - destY;
			destY = 0;
		} else {
			srcTop = srcY;
		}
		int srcLeft;
		if (destX < 0) {
			width += destX;
			srcLeft = srcX - destX;
			destX = 0;
		} else {
			srcLeft = srcX;
		}

		/** 画面からはみ出す分を切り詰める*/
		if (destX + width > mXmdfSurface.getWidth()) {
			width = mXmdfSurface.getWidth() - destX;
		}
		if (destY + height > mXmdfSurface.getHeight()) {
			height = mXmdfSurface.getHeight() - destY;
		}
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}

		// All source pixels are read into the array before any are written, so an overlapping
		// source and destination copy correctly. The bitmap is chosen by canvas identity, and any
		// other canvas means the preview bitmap.
		if (targetCanvas == mForwardCanvas) {
			mForwardBitmap.getPixels(mBltColor, 0, width, srcLeft, srcTop, width, height);
			mForwardBitmap.setPixels(mBltColor, 0, width, destX, destY, width, height);
		} else if (targetCanvas == mBackCanvas) {
			mBackBitmap.getPixels(mBltColor, 0, width, srcLeft, srcTop, width, height);
			mBackBitmap.setPixels(mBltColor, 0, width, destX, destY, width, height);
		} else {
			mPreviewBitmap.getPixels(mBltColor, 0, width, srcLeft, srcTop, width, height);
			mPreviewBitmap.setPixels(mBltColor, 0, width, destX, destY, width, height);
		}
	}

	/**
	 * 改行区切りの描画コマンドを解釈してCanvasに描画する
	 *
	 * @param script
	 *  描画コマンド文字列
	 * @param targetCanvas
	 *  対象Canvas
	 * @return
	 *  解釈できないコマンドがあった場合false
	 */
	public boolean drawCanvas2(String script, Canvas targetCanvas) {
		// A fresh Paint starts black with the default fill style and stroke width, so no state
		// carries over from earlier scripts.
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// Each line holds one command, matched either exactly or by prefix. Numbers are parsed
		// with Float.valueOf, so a malformed number throws NumberFormatException rather than
		// returning false.
		String[] lines = script.split("\n");
		Path path = null;

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals("context.save();")) {
				targetCanvas.save();
			} else if (lines[i].equals("context.restore();")) {
				targetCanvas.restore();
			} else if (lines[i].equals("context.beginPath();")) {
				// beginPath discards any earlier path; each command that needs a path returns
				// false if none was begun.
				path = new Path();
			} else if (lines[i].equals("context.closePath();")) {
				if (path == null) {
					return false;
				}
				path.close();
			} else if (lines[i].startsWith("context.moveTo(")) {
				// The arguments are parsed before the path check, so a bad number throws even when
				// no path exists.
				String[] args = substring(lines[i], "context.moveTo(", ");").split(",");
				float px = Float.valueOf(args[0]);
				float py = Float.valueOf(args[1]);
				if (path == null) {
					return false;
				}
				path.moveTo(px, py);
			} else if (lines[i].startsWith("context.lineTo(")) {
				String[] args = substring(lines[i], "context.lineTo(", ");").split(",");
				float px = Float.valueOf(args[0]);
				float py = Float.valueOf(args[1]);
				if (path == null) {
					return false;
				}
				path.lineTo(px, py);
			} else if (lines[i].startsWith("context.arc(")) {
				String[] args = substring(lines[i], "context.arc(", ");").split(",");
				float cx = Float.valueOf(args[0]);
				float cy = Float.valueOf(args[1]);
				float radius = Float.valueOf(args[2]);
				float startRad = Float.valueOf(args[3]);
				float endRad = Float.valueOf(args[4]);
				// Boolean.valueOf gives true only for "true" in any letter case, so any other text
				// draws clockwise.
				boolean anticlockwise = Boolean.valueOf(args[5]);
				/** ラジアンを度に変換*/
				float startAngle = (float) (startRad / Math.PI * 180.0);
				float endAngle = (float) (endRad / Math.PI * 180.0);
				if (path == null) {
					return false;
				}
				// arcTo joins the path's last point to the start of the arc with a line, or begins
				// a contour there when the path is empty.
				RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
				if (anticlockwise) {
					path.arcTo(oval, endAngle, startAngle - endAngle);
				} else {
					path.arcTo(oval, startAngle, endAngle - startAngle);
				}
			} else if (lines[i].startsWith("context.lineWidth=")) {
				// The text between "context.lineWidth=" and ";" becomes the stroke width.
				paint.setStrokeWidth(Float.valueOf(substring(lines[i], "context.lineWidth=", ";")));
			} else if (lines[i].startsWith("context.strokeStyle='rgb(")) {
				// Channel values are parsed as floats and truncated to ints. Colour commands also
				// set the style (STROKE for strokeStyle, FILL for fillStyle), so stroke() draws
				// with whichever style the last colour command set.
				String[] args = substring(lines[i], "context.strokeStyle='rgb(", ")';").split(",");
				float r = Float.valueOf(args[0]);
				float g = Float.valueOf(args[1]);
				float b = Float.valueOf(args[2]);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb((int) r, (int) g, (int) b));
			} else if (lines[i].startsWith("context.strokeStyle='rgba(")) {
				String[] args = substring(lines[i], "context.strokeStyle='rgba(", ")';").split(",");
				float r = Float.valueOf(args[0]);
				float g = Float.valueOf(args[1]);
				float b = Float.valueOf(args[2]);
				float a = Float.valueOf(args[3]);
				paint.setStyle(Paint.Style.STROKE);
				// Alpha is a fraction from 0 to 1, scaled to 0-255 and truncated; for example, 0.5
				// gives 127.
				paint.setARGB((int) (a * 255), (int) r, (int) g, (int) b);
			} else if (lines[i].startsWith("context.fillStyle='rgb(")) {
				String[] args = substring(lines[i], "context.fillStyle='rgb(", ")';").split(",");
				float r = Float.valueOf(args[0]);
				float g = Float.valueOf(args[1]);
				float b = Float.valueOf(args[2]);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb((int) r, (int) g, (int) b));
			} else if (lines[i].startsWith("context.fillStyle='rgba(")) {
				String[] args = substring(lines[i], "context.fillStyle='rgba(", ")';").split(",");
				float r = Float.valueOf(args[0]);
				float g = Float.valueOf(args[1]);
				float b = Float.valueOf(args[2]);
				float a = Float.valueOf(args[3]);
				paint.setStyle(Paint.Style.FILL);
				paint.setARGB((int) (a * 255), (int) r, (int) g, (int) b);
			} else if (lines[i].equals("context.stroke();")) {
				if (path == null) {
					return false;
				}
				targetCanvas.drawPath(path, paint);
			} else if (lines[i].equals("context.fill();")) {
				// fill sets FILL on the shared Paint, and it stays in effect for later commands
				// until a stroke colour command sets STROKE again.
				paint.setStyle(Paint.Style.FILL);
				if (path == null) {
					return false;
				}
				targetCanvas.drawPath(path, paint);
			} else if (lines[i].equals("context.clip();")) {
				if (path == null) {
					return false;
				}
				// clip intersects the canvas clip with the path; only a later context.restore()
				// line removes it.
				targetCanvas.clipPath(path);
			} else if (lines[i].startsWith("context.fillRect(")) {
				String[] args = substring(lines[i], "context.fillRect(", ");").split(",");
				float left = Float.valueOf(args[0]);
				float top = Float.valueOf(args[1]);
				float rectWidth = Float.valueOf(args[2]);
				float rectHeight = Float.valueOf(args[3]);
				paint.setStyle(Paint.Style.FILL);
				// fillRect takes left, top, width and height, and converts them to right and
				// bottom edges for drawRect.
				targetCanvas.drawRect(left, top, left + rectWidth, top + rectHeight, paint);
			} else if (!lines[i].equals("//") && lines[i].length() != 0) {
				/** 空行とコメント以外の未知のコマンド*/
				return false;
			}
		}
		// true means every line was recognised; blank lines and lines that are exactly "//" are
		// skipped. An unknown line returns false at once, and the commands before it stay drawn.
		return true;
	}

	/**
	 * 先頭の文字列を除き、終端文字列までを切り出す
	 *
	 * @param text
	 *  対象文字列
	 * @param prefix
	 *  先頭の文字列
	 * @param suffix
	 *  終端の文字列
	 * @return
	 *  切り出した文字列
	 */
	private String substring(String text, String prefix, String suffix) {
		// The suffix search starts after the prefix length, so callers must already have checked
		// startsWith. If the suffix is missing, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException. For example, "context.lineTo(3,4);" yields "3,4".
		int end = text.indexOf(suffix, prefix.length());
		return text.substring(prefix.length(), end);
	}

	/**
	 * 縦方向指定・回転の影響を修正するためのシフト量を取得する
	 *
	 * @return
	 *  シフト量(x, y)
	 */
	private int[] getShiftXY(int targetCharWith, int targetCharHeight, int left, int right, int direction, int vfc, boolean turnOverX, String preFontName) {

	    // Returns {dx, dy}, which drawCharXY2 adds to the draw origin and whose dy
	    // isEnableHangingChar adds to its limit. It reads mChar, mCharCount, the Paint's font and
	    // the baselines, so the font and characters must be set first.
	    int shiftXY[] = new int[2];
	    // Fonts with a shift table use its stored offset for this size and character. Only when
	    // the table gives (0, 0) is the offset measured from the glyph bounds instead.
	    boolean targetShift = mXmdfFontInfo.hasShiftTable(preFontName);
	    if(targetShift) {
	        shiftXY = mXmdfFontInfo.getShiftValue(preFontName, mReviseFontSize, mChar[0]);
            if(shiftXY[0] == 0 && shiftXY[1] == 0) {
	            /** シフトテーブルに値がない場合は文字情報から補正する*/
	            mPaintChar.getTextBounds(mChar, 0, mCharCount, mTextBounds);
	            // mFontRect keeps the clip width in right and the cell height in top. The bounds'
	            // top and bottom become distances from the cell edge; for example, height 24,
	            // baseline 20, top -15 and bottom 3 give top 19 and bottom 1.
	            mFontRect.set(0, targetCharHeight, (right - left), 0);
	            mTextBounds.top = Math.abs(mFontRect.top - (int)mBaseLine - mTextBounds.top);
	            mTextBounds.bottom = Math.abs(mFontRect.top - (int)mBaseLine - mTextBounds.bottom);

	            // Only the exact values 16, 48, 80 and 148 are handled; any other value, including
	            // 144, keeps the table's zeros.
	            switch(vfc)	{
	                case BV_VFC_SHIFT1:
	                    // In Java, >> binds more loosely than + and -, so each shifted term is the
	                    // whole sum shifted; for example, 10 - 14 ... written here as (10+2)>>2
	                    // gives 3.
	                    shiftXY[0] += mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>2);
	                    shiftXY[1] -= (mFontRect.top-mTextBounds.top) - (mFontRect.top-mTextBounds.top+mTextBounds.bottom)/3;
	                    break;
	                case BV_VFC_SHIFT2:
	                    shiftXY[0] += mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>3);
	                    shiftXY[1] -= (mFontRect.top-mTextBounds.top) - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3);
	                    break;
	                case BV_VFC_SHIFT3:
	                    shiftXY[0] += mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>3);
	                    shiftXY[1] += mTextBounds.bottom - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3);
	                    break;
	                case BV_VFC_SHIFT4_R180:
	                    shiftXY[0] -= mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>3);
	                    shiftXY[1] -= mTextBounds.bottom - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3);
	                    break;
	                default:
	                    break;
	            }
            }
            return shiftXY;
	    }

	    // The loop runs once and is left by break; it lets the vfc branch skip the direction
	    // handling.
	    while (true) {
	        if((vfc & BV_VFC_SHIFT)!=0)	{
	            /** 文字情報取得*/
	            mPaintChar.getTextBounds(mChar, 0, mCharCount, mTextBounds);
	            mFontRect.set(0, targetCharHeight, (right - left), 0);
	            mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.top);
	            mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.bottom);

	            // Example for vfc 16 with clip width 24, bounds left 2 and right 14, and the
	            // converted top 19 and bottom 1 from height 24: dx = 10 - (12>>2) = 7 and dy = -(5
	            // - 6/2) = -2.
	            switch(vfc)	{
	                case BV_VFC_SHIFT1:
	                    shiftXY[0] = mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>2);
	                    shiftXY[1] = -((mFontRect.top-mTextBounds.top) - (mFontRect.top-mTextBounds.top+mTextBounds.bottom)/2);
	                    break;
	                case BV_VFC_SHIFT2:
	                    shiftXY[0] = mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>3);
	                    shiftXY[1] = -((mFontRect.top-mTextBounds.top) - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3));
	                    break;
	                case BV_VFC_SHIFT3:
	                    shiftXY[0] = mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>3);
	                    shiftXY[1] = mTextBounds.bottom - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3);
	                    break;
	                // Gives the SHIFT3 offsets with both signs reversed.
	                case BV_VFC_SHIFT4_R180:
	                    shiftXY[0] = -(mFontRect.right-mTextBounds.right - (mFontRect.right-mTextBounds.right+mTextBounds.left>>3));
	                    shiftXY[1] = -(mTextBounds.bottom - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3));
	                    break;
	                default:
	                    break;
	            }
	            break;
	        }

	        /** 上記以外の場合は、回転割り当て処理*/
	        switch(direction){
	            // Only 90 degrees is adjusted; 0 and every other angle return (0, 0). Half-width
	            // and box-drawing characters reuse the offsets computed once per font from 'M' and
	            // the box cross.
	            case 90:
	            /** 基準文字の場合は算出済みの値を使う*/
	            if(isHalfChar(mChar, mCharCount)) {
	                shiftXY[0] = mRotateShiftHalfCodeBase;
	                shiftXY[1] = 0;
	                break;
	            } else if(isBoxDrawingCode(mChar, mCharCount)){
	                shiftXY[0] = mRotateShiftBoxCodeBase;
	                shiftXY[1] = 0;
	                break;
	            }
	            /** 他の文字は文字情報から移動量を算出する*/
	            mPaintChar.getTextBounds(mChar, 0, mCharCount, mTextBounds);
	    		// For a rotated glyph the cell's roles swap: top holds the clip width and right
	    		// holds the character width.
	    		mFontRect.set(0, (right - left), targetCharWith, 0);
	            mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.top);
	            mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine - mTextBounds.bottom);
	            /** 右づめ・左づめ・中央寄せの補正処理を行う*/
	            if (isAlignRightCode(mChar, mCharCount)) {
	                /** 右づめの時、右に移動*/
	                shiftXY[0] = (mFontRect.top-mTextBounds.top) - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3);
	                shiftXY[1] = 0;
	            } else if (isAlignLeftCode(mChar, mCharCount)) {
	                /** 左づめの時、左に移動*/
	                shiftXY[0] = -(mTextBounds.bottom - (mFontRect.top-mTextBounds.top+mTextBounds.bottom>>3));
	                shiftXY[1] = 0;
	            } else if(turnOverX){
	                /** 反転時の中央寄せ*/
	                shiftXY[0] = getCenteringDots((mFontRect.top-mTextBounds.top), mTextBounds.bottom);
	                shiftXY[1] = 0;
	            } else {
	                /** その他記号は中央寄せ*/
	                shiftXY[0] = getCenteringDots(mTextBounds.bottom, (mFontRect.top-mTextBounds.top));
	                shiftXY[1] = 0;
	            }
	            break;
	            case 0:
	            default:
	                break;
	        }
	    	break;
	    }

		return shiftXY;
	}

	/**
	 * 中央寄せのための移動量を取得する。<br>
	 *
	 * @param targetSize
	 *  対象サイズ
	 * @param standardSize
	 *  基準サイズ
	 * @return
	 *  移動量
	 */
	private int getCenteringDots(int targetSize, int standardSize) {

		// Sizes that are equal or one apart count as centred and give 0. Otherwise the result
		// moves by half the difference, with integer division: target 10 and standard 4 give
		// -(10-7) = -3, and target 3 and standard 8 give 8-5 = 3.
		if(targetSize != standardSize &&
				targetSize+1 != standardSize &&
				targetSize != standardSize+1) {

			/** 基準とサイズが違う場合*/
			if(targetSize > standardSize) {
				/** 基準より大きい場合*/
				return -(targetSize - (targetSize + standardSize)/2);
			} else {
				/** 基準より小さい場合*/
				return standardSize - (targetSize + standardSize)/2;
			}
		}
		return 0;
	}

	/**
	 * 文字の背景色を塗りつぶす
	 */
	private void drawBGColorCharXY2(int targetCharWith, int targetCharHeight, int left, int top, int colorBg, int direction,
			int clipLeft, int clipTop, int clipRight, int clipBottom, Canvas targetCanvas) {

		/** 描画対象キャンバス*/
		updateDrawMode(targetCanvas);

		// Its own save and restore keep this clip and rotation out of the glyph drawing that
		// follows in drawCharXY2.
		targetCanvas.save();

		/** クリッピング実行処理*/
		ExecuteClipping(targetCanvas, clipLeft, clipTop, clipRight, clipBottom);

		/** 描画位置へ移動*/
		targetCanvas.translate(left, top);

		/** 幅と高さの大きい方で正方形の矩形を作る*/
		if (targetCharWith > targetCharHeight) {
			// With a square on the larger side, a rotation by a multiple of 90 degrees about its
			// centre covers the same area; for example, 20x30 gives a 30x30 square.
			mRect.set(0, 0, targetCharWith, targetCharWith);
		} else {
			mRect.set(0, 0, targetCharHeight, targetCharHeight);
		}

		/** 回転を加える*/
		targetCanvas.rotate(direction, mRect.exactCenterX(), mRect.exactCenterY());

		/** 背景色の描画 */
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// mPaint is shared with the rectangle fill, so its colour is set on every use.
		mPaint.setColor(colorBg);
		targetCanvas.drawRect(mRect, mPaint);

		/** 作業領域を復元*/
		targetCanvas.restore();
	}

	/**
	 * クリッピング領域の設定処理
	 *
	 * @param targetCanvas
	 *  対象Canvasオブジェクト
	 * @param clipLeft
	 *  クリッピング領域左
	 * @param clipTop
	 *  クリッピング領域上
	 * @param clipRight
	 *  クリッピング領域右
	 * @param clipBottom
	 *  クリッピング領域下
	 */
	private void ExecuteClipping(Canvas targetCanvas, int clipLeft, int clipTop, int clipRight, int clipBottom) {

		/** 描画対象キャンバス*/
		updateDrawMode(targetCanvas);

		// Right and bottom both 0 mean no clip was given. Otherwise the region intersects the
		// current clip, which stays narrowed until the caller's restore.
		if( clipRight != 0 || clipBottom != 0 ) {
			targetCanvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.INTERSECT);
		}
	}

	/**
	 * 右づめで配置する文字（「『￣）か判断する
	 *
	 * @param charArray
	 * 文字配列
	 * @param len
	 * 文字数
	 * @return
	 * 評価結果
	 */
	private boolean isAlignRightCode(char[] charArray, int len) {
	    // Only a single character can be aligned; two-character runs fall through to centring in
	    // getShiftXY.
	    if (len != 1) {
	    	return false;
	    }

		char code = charArray[0];
		if (code == LEFT_CORNER_BRACKET_CODE ||
				code == LEFT_WHITE_CORNER_BRACKET_CODE ||
				code == OVER_LINE_CODE) {
			return true;
		}
		return false;
	}
	/**
	 * 左づめで配置する文字（」』＿）か判断する
	 *
	 * @param charArray
	 * 文字配列
	 * @param len
	 * 文字数
	 * @return
	 * 評価結果
	 */
	private boolean isAlignLeftCode(char[] charArray, int len) {
	    // Only a single character counts; two-character runs return false.
	    if (len != 1) {
	    	return false;
	    }

		char code = charArray[0];
		if (code == RIGHT_CORNER_BRACKET_CODE ||
				code == RIGHT_WHITE_CORNER_BRACKET_CODE ||
				code == UNDER_LINE_CODE) {
			return true;
		}
		return false;
	}

    /**
     * 判定対象文字が、半角英数記号・半角￥・半角カナのいずれかか判定
     *
     * @param charArray
     * 文字配列
     * @param len
     * 文字数
     *
     * @return
     * 評価結果
     */
    private boolean isHalfChar(char[] charArray, int len) {

    	if (len != 1) {
    		return false;
    	}
    	char code = charArray[0];
        // For example, 'A' (0x41) and the half-width yen count, but the space (0x20) and
        // full-width letters do not.
        if((ASCII_START_CODE <= code && code <= ASCII_END_CODE) ||
            HALF_YEN_CODE == code ||
            (HALF_KANA_START_CODE <= code && code <= HALF_KANA_END_CODE)) {
            return true;
        }

        return false;
    }

    /**
     * 判定対象文字が、罫線に属するか判定
     *
     * @param charArray
     * 文字配列
     * @param len
     * 文字数
     *
     * @return
     * 評価結果
     */
    private boolean isBoxDrawingCode(char[] charArray, int len) {

    	// Only a single character counts; two-character runs are never treated as box drawing.
    	if (len != 1) {
    		return false;
    	}

    	char code = charArray[0];
        if (BOX_DRAWING_START_CODE <= code && code <= BOX_DRAWING_END_CODE ) {
            return true;
        }

        return false;
    }

	/**
	 * 一時Bitmapを指定座標に描画し、解放する
	 *
	 * @param	targetCanvas
	 *  描画対象Canvas
	 *
	 * @param	x
	 *  描画始点(x)
	 *
	 * @param	y
	 *  描画始点(y)
	 */
	private void internalDraw(Canvas targetCanvas, int x, int y) {

		/** 描画対象Canvas*/
		updateDrawMode(targetCanvas);

		/** 画像の描画 */
		targetCanvas.drawBitmap(mDrawImageBitmap, x, y, null);

		// The temporary bitmap is recycled right after drawing and the field cleared, so each
		// image call creates its own.
		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
			mDrawImageBitmap = null;
		}
	}

	/**
	 * 現在セットされている文字サイズを設定する
	 *
	 * @param fontSize
	 * 文字サイズ
	 */
	private void settingCurrentFontSize(String reqFontName, int fontSize, boolean is_Latin) {

		// Font queries are enclosed by fontLockStart and fontLockEnd, and the Paint is set up only
		// after the lock ends.
		mXmdfFontInfo.fontLockStart(reqFontName, fontSize);
		mTypeface = mXmdfFontInfo.getTypeface(reqFontName);
		mReviseFontSize = mXmdfFontInfo.getReviseSize(reqFontName, fontSize);
		mBaseLine = mXmdfFontInfo.getBaseLine(reqFontName, fontSize);
		// A negative baseline is made positive, and mIntBaseLine keeps a rounded copy for the
		// integer bound arithmetic; for example, -19.6 becomes 19.6 and 20.
		if (mBaseLine < 0) {
			// ベースラインがマイナスの場合は正の値にする
			mBaseLine = -mBaseLine;
		}
		mIntBaseLine = Math.round(mBaseLine);
		mXmdfFontInfo.fontLockEnd();

		mIsHalfSizeChar = is_Latin;
		// A Latin request uses the second typeface when the font info supplies more than one, and
		// the first otherwise.
		if((mIsHalfSizeChar) && (mTypeface.length > 1)) {
			mPaintChar.setTypeface(mTypeface[1]);
		} else {
			mPaintChar.setTypeface(mTypeface[0]);
		}
		mPaintChar.setTextSize(mReviseFontSize);
		mPaintChar.setAntiAlias(true);

    	/** Shiftさせるための情報を求める*/
	    char[] charArray = new char[1];

    	charArray[0] = ROTATE_BASE_HALF_CAHR;
	    mPaintChar.getTextBounds(charArray, 0, 1, mTextBounds);	// halfcode

	    // The reference offsets for rotated half-width and box-drawing glyphs are measured from
	    // 'M' and a box cross, using fontSize as the cell height, and stored for getShiftXY.
	    mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
	    mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
		mRotateShiftHalfCodeBase = getCenteringDots(mTextBounds.bottom, fontSize - mTextBounds.top);

	    charArray[0] = ROTATE_BASE_BOX_CAHR;
	    mPaintChar.getTextBounds(charArray, 0, 1, mTextBounds);	// boxcode

	    mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
	    mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
	    mRotateShiftBoxCodeBase = getCenteringDots(mTextBounds.bottom, fontSize - mTextBounds.top);
		// mRectChar is the pivot square for rotation in drawCharXY2.
		mRectChar.set(0, 0, fontSize, fontSize);	// 回転時の矩形の基準位置 (0,0)-(h,h)

		// Name and size are stored so that callers can detect a change. Both font setup methods
		// write these fields, so whichever ran last sets the cache.
		mPrevFontName = reqFontName;
		mPrevFontSize = fontSize;
	}

	/**
	 * 現在セットされている文字サイズを設定する
	 *
	 * @param fontSize
	 * 文字サイズ
	 */
	private void settingCurrentFontSize2(String reqFontName, int fontSize, boolean is_Latin) {

		mXmdfFontInfo.fontLockStart(reqFontName, fontSize);
		// Unlike settingCurrentFontSize, only the first typeface slot is filled here, from
		// getFontTypeface2; the Latin choice has already been made through the font name in
		// drawCharXY2.
		mTypeface = new Typeface[2];
		mTypeface[0] = mXmdfFontInfo.getFontTypeface2(reqFontName);
		mTypeface[1] = null;
		mReviseFontSize = mXmdfFontInfo.getReviseSize(reqFontName, fontSize);
		mBaseLine = mXmdfFontInfo.getBaseLine(reqFontName, fontSize);
		if (mBaseLine < 0) {
			// ベースラインがマイナスの場合は正の値にする
			mBaseLine = -mBaseLine;
		}
		mIntBaseLine = Math.round(mBaseLine);
		mXmdfFontInfo.fontLockEnd();

		mPaintChar.setTypeface(mTypeface[0]);
		mPaintChar.setTextSize(mReviseFontSize);
		mPaintChar.setAntiAlias(true);

    	/** Shiftさせるための情報を求める*/
	    char[] charArray = new char[1];

    	charArray[0] = ROTATE_BASE_HALF_CAHR;		// M
	    mPaintChar.getTextBounds(charArray, 0, 1, mTextBounds);	// halfcode

	    mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
	    mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
		mRotateShiftHalfCodeBase = getCenteringDots(mTextBounds.bottom, fontSize - mTextBounds.top);

	    charArray[0] = ROTATE_BASE_BOX_CAHR;		// 罫線
	    mPaintChar.getTextBounds(charArray, 0, 1, mTextBounds);	// boxcode

	    mTextBounds.top = Math.abs(fontSize - mIntBaseLine - mTextBounds.top);
	    mTextBounds.bottom = Math.abs(fontSize - mIntBaseLine - mTextBounds.bottom);
	    mRotateShiftBoxCodeBase = getCenteringDots(mTextBounds.bottom, fontSize - mTextBounds.top);
		mRectChar.set(0, 0, fontSize, fontSize);	// 回転時の矩形の基準位置 (0,0)-(h,h)

		mPrevFontName = reqFontName;
		mPrevFontSize = fontSize;
	}

	/**
	 * 文字描画時にクリッピングが必要か判定する
	 *
	 * @param oneLineCharHeight
	 *  クリッピング領域の幅
	 * @param blockCharHeight
	 *  クリッピング領域の高さ
	 * @return
	 *  クリッピングが必要な場合true
	 */
	private boolean IsNecessaryCharClipping(int oneLineCharHeight, int blockCharHeight, int targetCharWith, int targetCharHeight, int direction, boolean turnOverX){

		// Mirrored characters always clip. Otherwise clipping is skipped only when the clip box
		// equals the glyph box, with width and height swapped for angles other than 0 and 180. For
		// example, at 90 degrees a clip 20 wide and 24 high matches a glyph 24 wide and 20 high.
		boolean returnnum = true;
		// 指定がある場合は常にクリッピングする
		if(turnOverX){
			return returnnum;
		}

		if ((direction == 0 || direction == 180)){
			if (oneLineCharHeight == targetCharWith && blockCharHeight == targetCharHeight) {
				// 文字サイズとクリッピング領域が一致する場合は不要
				returnnum = false ;
			}
		}else{
			if (oneLineCharHeight == targetCharHeight && blockCharHeight == targetCharWith) {
				// 回転時は幅と高さを入れ替えて比較する
				returnnum = false ;
			}
		}

		return returnnum ;
	}

	/**
	 * 描画対象のCanvasから描画モードを更新する
	 *
	 * @param	targetCanvas
	 *  対象Canvas
	 */
	private void updateDrawMode(Canvas targetCanvas) {

		// Canvases are compared by reference, and any canvas other than the two page canvases
		// counts as preview. completed relies on the mode recorded by the last drawing call.
		if (targetCanvas == mForwardCanvas) {
			mDrawMode = DRAW_MODE_FORWARD;
		} else if (targetCanvas == mBackCanvas) {
			mDrawMode = DRAW_MODE_BACK;
		}else {
			mDrawMode = DRAW_MODE_PREVIEW;
		}
	}

	/**
	 * 描画完了時の処理<br>
	 *
	 * @return  常に0
	 */
	@Override
	public int completed(int endBlock, boolean showFull, boolean isLeft,
			boolean bFlag, int blockNo, int currentOffset, int lonelyStartOffset, int nextStartOffset, int lineTopOffset, int lineHeight) {
		// In preview mode the indicator goes on the preview canvas and the preview listener
		// receives the bitmap; the view is not updated.
		if (mDrawMode == DRAW_MODE_PREVIEW) {

			/** ブロック番号描画*/
			drawCurrentPosition(currentOffset, blockNo, bFlag, endBlock, showFull, lonelyStartOffset, nextStartOffset, isLeft, lineTopOffset, lineHeight, mPreviewCanvas);

			/** プレビュー描画完了を通知*/
			if (mDrawPreviewListener != null) {
				mDrawPreviewListener.completed(mPreviewBitmap);
			}
		} else {
			if (mDrawListener != null) {
				// When the listener reports back-page drawing, the indicator goes on the back
				// canvas and the method returns before the post-draw notice and the view update.
				if (mDrawListener.isBackDrawing()) {
						drawCurrentPosition(currentOffset, blockNo, bFlag, endBlock, showFull, lonelyStartOffset, nextStartOffset, isLeft, lineTopOffset, lineHeight, mBackCanvas);
						return 0;
				}

				/** ブロック番号描画*/
				drawCurrentPosition(currentOffset, blockNo, bFlag, endBlock, showFull,
						lonelyStartOffset, nextStartOffset, isLeft, lineTopOffset, lineHeight, mForwardCanvas);

				/** 描画後の処理をリスナーに通知*/
				mDrawListener.postXmdfDraw(endBlock, showFull, isLeft, bFlag);
			}

			// Reached with or without a listener; the forward bitmap is handed to the view so the
			// finished page appears.
			mXmdfSurface.draw(mForwardBitmap);
		}

		return 0;
	}

	@Override
	public int start() {
		// Each new rendering assumes the forward page until a drawing call records otherwise.
		mDrawMode = DRAW_MODE_FORWARD;
		return 0;
	}

	/**
	 * ブロック番号を表示する<br>
	 *
	 * @param	currentOffset	現在位置
	 * @param	blockNo	ブロック番号
	 */
	private void drawCurrentPosition(int currentOffset, int blockNo, boolean bFlag, int endBlock, boolean showFull, int lonelyStartOffset, int nextStartOffset, boolean isLeft, int lineTopOffset, int lineHeight, Canvas targetCanvas) {

		/** 描画許可されているか*/
		if (!checkDrawCurrentPosition(bFlag, endBlock, lineHeight)) {
			return;
		}

		// mDrawBlockFlag is set only by a full-canvas fill in drawFillRectXY2 and is cleared just
		// below, so the indicator is drawn at most once per such fill.
		if(!mDrawBlockFlag) {
			return;
		}
		/** 二回目の処理をとばす*/
		mDrawBlockFlag = false;

		/** 作業領域を保存*/
		targetCanvas.save();

		/** 描画座標の設定*/
		float standardBaseLine = nextStartOffset - lineHeight + mBlockBaseLine + (lineHeight-mBlockFontSize)/2;

		/** ブロック番号の重みを取得*/
		int weitht = 1;
		// The baseline computed above centres the indicator in the last line: nextStartOffset 600,
		// lineHeight 30, block baseline 12 and block font 16 give 600-30+12+7 = 589, with the
		// half-gap divided as an int. The listener's weight scales both numbers, and a weight
		// below 1 falls back to 1, which also keeps the division from being by zero.
		if (mDrawListener != null) {
			weitht = mDrawListener.getBlockWeitht();
			if (weitht < 1) {
				weitht = 1;
			}
		}

		// For example, blockNo 1200 and currentOffset 354 with weight 10 show 35 of 120.
		int maxBlock = blockNo/weitht;
		int currentBlock = currentOffset/weitht;

		String blockStr = String.valueOf(maxBlock);
		String currentStr = String.valueOf(currentBlock) + " ";
		// setDrawBlockSetting creates the block Paint when it is null, and it also overwrites the
		// shared font cache.
		if(mPaintBlockChar == null) {
			setDrawBlockSetting(false, mFontName, Color.BLACK);
		}

		if(showFull) {
			// The full form reads, for example, "35 / 120". On the left it starts at
			// lineTopOffset; on the right it ends lineTopOffset before lonelyStartOffset, using
			// the measured proportional width.
			String fullStr = currentStr + BLOCK_SEPALETER + " " + blockStr;

			if (isLeft) {
				/**
				 * 左寄せ
				 */
				targetCanvas.drawText(fullStr, lineTopOffset, standardBaseLine, mPaintBlockChar);
			} else {
				/**
				 * 右寄せ
				 */
				int position = XmdfLayout.getPropFontsWidth(mBlockFontSize, mBoldflag, mFontName, fullStr.toCharArray());
				targetCanvas.drawText(fullStr, lonelyStartOffset - lineTopOffset - position, standardBaseLine, mPaintBlockChar);
			}

		} else {
			/** 区切り文字を中央に置く描画位置の算出*/
			int position = XmdfLayout.getPropFontsWidth(mBlockFontSize, mBoldflag, mFontName, BLOCK_SEPALETER.toCharArray());
			// The short form centres the separator on half of lonelyStartOffset and draws "/
			// total" from there, with the current number and its trailing space just to the left.
			// For example, offset 720 and separator width 8 put the separator at 356.
			int target = lonelyStartOffset/2 - position/2;

			targetCanvas.drawText(BLOCK_SEPALETER+" "+blockStr, target, standardBaseLine, mPaintBlockChar);

			/** 区切り文字の左側に現在位置を描画*/
			int blockStrSize = XmdfLayout.getPropFontsWidth(mBlockFontSize, mBoldflag, mFontName, currentStr.toCharArray());
			targetCanvas.drawText(currentStr, target-blockStrSize, standardBaseLine, mPaintBlockChar);
		}

		/** 座標を戻す*/
		targetCanvas.restore();

	}

	/**
	 * Used by both drawCurrentPosition and isEnableHanging, so the hanging limit applies only when
	 * the indicator may be drawn. The conditions are tested in order, and any failure hides it.
	 */
	private boolean checkDrawCurrentPosition(boolean bFlag, int endBlock, int lineHeight) {
		/** ブロックレイアウトが無効な場合は表示しない*/
		if (!mDrawBlockLayout) {
			return false;
		}

		if (bFlag) {
			return false;
		}

		/** 辞書コンテンツの場合は表示しない*/
		String mimeType = ViewerContext.getInstance().getResourcePath();
		// The resource path from ViewerContext is compared with the dictionary mime type strings,
		// the same strings that getBookKind treats as XMDF.
		if ("application/x-sharp-xmdf-dict".equals(mimeType) ||
				"application/x-sharp-xmdf-litera-dict".equals(mimeType)) {

			return false;
		}

		/** 終了種別が0x1,0x20以外の場合は表示しない*/
		if ((endBlock != 0x1) && (endBlock != 0x20)) {
			return false;
		}

		/** 行の高さがブロック文字サイズより小さい場合は表示しない*/
		if (lineHeight < mBlockFontSize) {
			return false;
		}

		if(mDrawListener != null) {

			if(mDrawListener.isPlainText()) {
				/** プレーンテキストの場合は表示しない*/
				return false;
			}

			/** LVFオープン中は表示しない*/
			if(mDrawListener.isLvfOpened()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * ブロック表示情報設定<br>
	 *
	 * @param	bFlag	ボールドか
	 * @param	name	フォント名
	 * @param	color	色
	 */
	public void setDrawBlockSetting(boolean bFlag, String name, int color) {
		// Sets the indicator's font and colour through settingCurrentFontSize at the block size.
		// That call also reconfigures mPaintChar and the shared name and size cache, so the next
		// character draw rebuilds its font when its name or size differs.
		mBoldflag = bFlag;
		mFontName = name;

		/** テキストPaintオブジェクトの生成*/
		if(mPaintBlockChar == null) {
			mPaintBlockChar = new Paint();
		}

    	if (mPrevFontSize != mBlockFontSize ||
    				!mPrevFontName.equals(mFontName)) {
            settingCurrentFontSize(mFontName, mBlockFontSize, false);
    	}
		// 16*16*16*16*16*16 is 16777216, which is subtracted from the given colour value before it
		// is set.
		mPaintBlockChar.setColor(color-16*16*16*16*16*16);
		mPaintBlockChar.setTypeface(mTypeface[0]);
		mPaintBlockChar.setTextSize(mReviseFontSize);
		mPaintBlockChar.setFakeBoldText(mBoldflag);

		// The baseline is copied now because later font changes overwrite mBaseLine.
		mBlockBaseLine = mBaseLine;

		/** 区切り文字と数字の中で最も上のTop座標を登録*/
		Rect targetBound = new Rect();
		// The highest top among "/" and the digits 0 to 9 is kept and then turned into a distance
		// from the cell edge; isEnableHanging uses it to find where the indicator's glyphs begin.
		mPaintBlockChar.getTextBounds(BLOCK_SEPALETER, 0, 1, mBlockTextBound);
		for(int i=0;i<10;i++) {
			String bloackNo = String.valueOf(i);
			mPaintBlockChar.getTextBounds(bloackNo, 0, 1, targetBound);
			if(targetBound.top < mBlockTextBound.top){
				mBlockTextBound.top = targetBound.top;
			}
		}
		/** 文字の座標を画面サイズ上に変換処理*/
		mBlockTextBound.top = Math.abs(mBlockFontSize - Math.round(mBlockBaseLine) - mBlockTextBound.top);
	}


	/**
	 * 現在使用しているBitmapを解放する<br>
	 *
	 */
	public void releaseBitmap() {
		// Each page bitmap is recycled and its canvas dropped, so getForwardCanvas and
		// getPreviewCanvas create new ones on next use. The view also releases its own resources.
		if (mForwardBitmap != null) {
			mForwardBitmap.recycle();
			mForwardBitmap = null;
			mForwardCanvas = null;
		}

		if (mBackBitmap != null) {
			mBackBitmap.recycle();
			mBackBitmap = null;
			mBackCanvas = null;
		}

		if (mPreviewBitmap != null) {
			mPreviewBitmap.recycle();
			mPreviewBitmap = null;
			mPreviewCanvas = null;
		}

		mXmdfSurface.releaseAll();
	}

	/**
	 * 保持しているオブジェクトを解放する<br>
	 */
	public void releaseMemory() {

		// Everything used for drawing is dropped here: font info, view, bitmaps, buffers, paints
		// and rects. No drawing method may be called afterwards.
		mXmdfFontInfo = null;

		if (mForwardBitmap != null) {
			mForwardBitmap.recycle();
		}
	    mForwardBitmap = null;

		if (mBackBitmap != null) {
			mBackBitmap.recycle();
		}
	    mBackBitmap = null;

		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
		}
	    mDrawImageBitmap = null;

		if (mXmdfSurface != null) {
			mXmdfSurface.releaseAll();
		}
		mXmdfSurface = null;
		mForwardCanvas = null;
		mBackCanvas = null;
		// 保持しているBufferを解放
		if (shortBuffer != null) {
			shortBuffer.clear();
		}
		shortBuffer = null;
		if (intBuffer != null) {
			intBuffer.clear();
		}
		intBuffer = null;
        mPaintChar = null;
        mRectChar = null;
		mPaintBlockChar = null;
		mTextBounds = null;
		mFontRect = null;
		mPaint = null;
		mRect = null;

		/** リスナー解放処理*/
		mDrawListener = null;
	}

	/**
	 * ぶら下がり文字が、ぶら下がれるかどうかの判定処理。<br>
	 *
	 * @param	fontSize	フォントサイズ
	 * @param	bold	太字か
	 * @param	sizeOnly	フォントサイズのみで判定するか
	 * @param	lineHeight	行の高さ
	 * @return  ぶら下がれる場合True
	 */
	public boolean isEnableHanging(int fontSize, boolean bold, boolean sizeOnly, boolean turnOverX,
			char code1, char code2, boolean nextExist, int direction, int vfc, boolean skipCheck,
			int lineHeight, boolean bFlag, int endBlock, int baseline, String name){

		// Hanging is allowed by default. Only when the check is not skipped and the indicator may
		// be drawn must the glyph end above the indicator.
		boolean result = true;
		if(!skipCheck && checkDrawCurrentPosition(bFlag, endBlock, lineHeight)) {
			// positionY is the last row above the indicator's tallest glyph: lineHeight 30, block
			// font 16 and top distance 12 give 7 + 4 - 1 = 10, so with sizeOnly a font size of 10
			// or less may hang.
			int positionY = (lineHeight - mBlockFontSize)/2 +
					(mBlockFontSize - mBlockTextBound.top) - 1;

			if(sizeOnly) {
				return (positionY >= fontSize);
			}
			result = isEnableHangingChar(fontSize, bold, turnOverX, code1, code2,
					nextExist, direction, vfc, positionY, name);
		}
		return result;
	}

	/**
	 * 判断対象の文字が、ぶら下がれるかどうかの判定処理。
	 *
	 * @param fontSize
	 * フォントサイズ
	 * @param y
	 * 判定位置
	 */
	private boolean isEnableHangingChar(int fontSize, boolean bold, boolean turnOverX, char code1, char code2,
			boolean nextExist, int direction, int vfc, int y, String name) {

	    // Starts at (0, 0), so only vfc-shifted characters add a vertical offset.
	    int offset[] = new int[2];

		/** フォントサイズの設定*/
	    if(mPrevFontSize != fontSize || mIsHalfSizeChar != (code1 <= 0x24F)) {
	    	// Uses settingCurrentFontSize with the Latin flag taken from code1 being at or below
	    	// 0x24F, which changes the shared Paint and font cache as a side effect.
	    	settingCurrentFontSize(name, fontSize, (code1 <= 0x24F));
	    }
		/** 太字を設定*/
		if(mBoldFlag != bold) {
			mPaintChar.setFakeBoldText(bold);
			this.mBoldFlag = bold;
		}
		/** 使用文字コードを作成 */
		mChar[0] = code1;
		mChar[1] = 0x0;
		mCharCount = 1;
		if (nextExist) {
			mChar[1] = code2;
			mCharCount = 2;
		}
		// The clip passed is 0..fontSize, so getShiftXY works within a square cell. The return
		// then compares y with the glyph's far edge: its right bound at 90 degrees, the inverted
		// top at 180, and bottom plus baseline otherwise, each plus the vertical offset.
		if((vfc & BV_VFC_SHIFT)!=0)	{
			offset = getShiftXY(0, fontSize, 0, fontSize, direction, vfc, turnOverX, name);
		}

        /** 文字情報を取得*/
		mPaintChar.getTextBounds(mChar, 0, mCharCount, mTextBounds);

	    /** ぶら下がれるかどうかの判定処理*/
	    return (y >= ((direction == 90) ? mTextBounds.right :
	    		(direction == 180) ? (fontSize - mIntBaseLine - mTextBounds.top + 1) :
	    			(mTextBounds.bottom + mIntBaseLine)) + offset[1]);
	}

	/**
	 * プレビュー描画完了時のリスナーを設定する
	 *
	 * @param drawPreviewListioner
	 *  リスナー
	 */
	public void setXmdfDrawPreviewListener(
			XmdfDraw.XmdfDrawPreviewListener drawPreviewListioner) {
		// Read in completed when a preview finishes; null skips the notice.
		mDrawPreviewListener = drawPreviewListioner;
	}

	/**
	 * ブロックレイアウトの有効・無効を設定する
	 *
	 * @param drawBlock
	 *  有効にする場合True
	 */
	public void setBlockLayout(boolean drawBlock) {
		// false makes checkDrawCurrentPosition fail, which hides the indicator and leaves every
		// hanging check at true.
		mDrawBlockLayout = drawBlock;
	}

	/** 指定された{@link Canvas}に対応するBitmapを取得する
	 *
	 * @return
	 * 前進画面、後退画面、プレビュー画面のいずれかのBitmap
	 */
	public Bitmap getBitmap(Canvas targetCanvas) {
		// Uses the same reference test as updateDrawMode; any other canvas maps to the preview
		// bitmap, which is null until getPreviewCanvas creates one.
		if (targetCanvas == mForwardCanvas) {
			return mForwardBitmap;
		} else if (targetCanvas == mBackCanvas){
			return mBackBitmap;
		}else
		{
		  return mPreviewBitmap;
		}

	}

	/**
	 * 描画後の処理を行うリスナーを設定する
	 *
	 * @param listener
	 *  リスナー
	 */
	public void setXMDFDrawListener(XmdfDraw.XMDFDrawListener listener) {
		// The listener answers the filtering, weight, plain-text, LVF and back-drawing queries and
		// receives postXmdfDraw. With null those queries are skipped, and completed only updates
		// the view.
		mDrawListener = listener;
	}

	/**
	 * 表示サイズが変わった場合に、本文表示Bitmapを作り直す
	 */
	public void reloadCanvasSize() {

		/**
		 * 幅もしくは高さが0の場合、またはサイズが変わっていない場合は処理しない
		 */
		if (mXmdfSurface.getWidth() == 0 || mXmdfSurface.getHeight() == 0 ||
				mForwardCanvas == null || (mForwardCanvas != null &&
						(mForwardCanvas.getWidth() == mXmdfSurface.getWidth()) &&
						(mForwardCanvas.getHeight() == mXmdfSurface.getHeight()))) {

			// Nothing happens before the forward canvas exists or while the view has zero size; an
			// unchanged size also returns and keeps the current page.
			return;
		}

		if (mForwardBitmap != null) {
			mForwardBitmap.recycle();
			mForwardBitmap = null;
		}

		if (mBackBitmap != null) {
			mBackBitmap.recycle();
			mBackBitmap = null;
		}

		try {
			/** Bitmapを生成する*/
			int bitmapWidth = mXmdfSurface.getWidth();
			int bitmapHeight = mXmdfSurface.getHeight();
			// Below API 26 the page uses 16-bit RGB 565, and from 26 on it uses 32-bit ARGB 8888;
			// getForwardCanvas and getPreviewCanvas make the same choice.
			if (Build.VERSION.SDK_INT < 26) {
				mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
			} else {
				mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			}
			// The back bitmap is made from the forward one, so both have the same size and config.
			mBackBitmap = Bitmap.createBitmap(mForwardBitmap);

		} catch (OutOfMemoryError e) {
			/** リスナーが設定されていなければスローし、設定されていればリスナーでエラーを受け取る*/
			if (mOnOutOfMemoryErrorListener == null) {
				throw e;
			}
			mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
		}

		/** 生成したBitmapを{@link Canvas}に設定する*/
		mForwardCanvas.setBitmap(mForwardBitmap);
		// The existing canvases are pointed at the new bitmaps rather than replaced, so references
		// already returned by getForwardCanvas and getBackCanvas stay in use.
		mBackCanvas.setBitmap(mBackBitmap);
	}

	/**
	 * 本文表示Bitmapを前進画面に描画させる<br>
	 */
	public void drawForwardBitmap() {
		if (mXmdfSurface != null) {
			// Shows the forward bitmap without the indicator pass that completed performs.
			mXmdfSurface.drawBitamp(mForwardBitmap);
		}
	}

	public Canvas getForwardCanvas() {
		return mForwardCanvas;
	}

	public Canvas getBackCanvas() {
		return mBackCanvas;
	}

	/** フレームワーク側取得リスナー*/
	public static interface XMDFDrawListener {
		/**
		 * isNeedBitmapFilter enables filtered enlargement; getBlockWeitht divides the block
		 * counts; isPlainText and isLvfOpened hide the indicator; isBackDrawing sends completion
		 * to the back canvas.
		 */
		public boolean isNeedBitmapFilter();
		public void postXmdfDraw(int nNoBlock, boolean showFull, boolean isLeft, boolean bFlag);
		public int getBlockWeitht();
		public boolean isPlainText();
		public boolean isLvfOpened();
		public boolean isBackDrawing();
	}

	/** プレビュー書き込み完了を通知するリスナー*/
	public static interface XmdfDrawPreviewListener {
		/**
		 * プレビューの描画が終了したことを通知する
		 *
		 * @param myBitmap
		 *  描画されたbitmap
		 */
		public void completed(Bitmap myBitmap);
	}

	/**
	 * 描画済みの画素を取得する
	 *
	 * @param x
	 *  取得開始座標(x)
	 * @param y
	 *  取得開始座標(y)
	 * @param height
	 *  取得高
	 * @param width
	 *  取得幅
	 * @param pixels
	 *  取得した画素の格納先
	 */
	public void getBgColor(int x, int y, int height, int width, int[] pixels, Canvas targetCanvas) {

		/** 描画対象*/
		updateDrawMode(targetCanvas);

		/** 取得元のBitmapを設定*/
		if (targetCanvas == mForwardCanvas) {
			// The pixels are read with stride width from the bitmap behind the given canvas. The
			// array must hold width*height ints and the area must lie inside the bitmap. The field
			// holds only a reference here; no copy is made.
			mDrawImageBitmap = mForwardBitmap;
		}else if (targetCanvas == mBackCanvas){
			mDrawImageBitmap = mBackBitmap;
		}else{
			mDrawImageBitmap = mPreviewBitmap;
		}

		mDrawImageBitmap.getPixels(pixels, 0, width, x, y, width, height);
	}

	/**
	 * プレビュー用Canvasを取得する<br>
	 * 表示用画像サイズが異なる場合はBitmapを作り直す<br>
	 *
	 * @param imageRect
	 *  表示用画像の矩形
	 */
	public Canvas getPreviewCanvas(Rect imageRect) {

		// A missing bitmap, a null rect or a size change recycles the current preview bitmap. A
		// new one is created only for a non-null rect, and the single preview canvas is pointed at
		// it.
		if (mPreviewBitmap == null || imageRect == null ||
				imageRect.width() != mPreviewBitmap.getWidth() ||
				imageRect.height() != mPreviewBitmap.getHeight()) {

			// 使用していたものがあるならば開放
			if (mPreviewBitmap != null) {
				mPreviewBitmap.recycle();
				mPreviewBitmap = null;
			}

			// サイズが違うならば、作り変え
			if(imageRect != null)
			{
				if (Build.VERSION.SDK_INT < 26) {
					mPreviewBitmap = Bitmap.createBitmap(imageRect.width(), imageRect.height() , Bitmap.Config.RGB_565);
				} else {
					mPreviewBitmap = Bitmap.createBitmap(imageRect.width(), imageRect.height() , Bitmap.Config.ARGB_8888);
				}
				if (mPreviewCanvas == null) {
					mPreviewCanvas = new Canvas();
				}
				mPreviewCanvas.setBitmap(mPreviewBitmap);
			}
		}

		// With a null rect, the canvas returned is the existing one, or null if none was ever
		// made.
		return mPreviewCanvas;
	}

	/** 書籍形式の判断処理*/
	public int getBookKind(String filename) {


		// The kind depends on the resource path held by ViewerContext, matched against mime type
		// strings: the two dictionary types count as XMDF, the ZBK and plain text types as plain
		// text, and anything else as none.
		int ret = BV_BK_NONE;
		String mimeType = ViewerContext.getInstance().getResourcePath();

		/** xmdf*/
		if ("application/x-sharp-xmdf-dict".equals(mimeType) ||
				"application/x-sharp-xmdf-litera-dict".equals(mimeType) ||
				"application/x-sharp-xmdf".equals(mimeType) ||
				"application/x-sharp-neo-xmdf".equals(mimeType)
		        ) {

			return BV_BK_XMDF;
		}

		/** plain*/
		if ("application/x-zaurus-zbk".equals(mimeType) ||
				"text/plain".equals(mimeType)) {
			return BV_BK_PLAINTEXT;
		}

		/** none*/
		return ret;
	}

	/**
	 * 前進画面のCanvasを取得する<br>
	 * Bitmapが未生成の場合は生成する
	 *
	 * @param nbEnd
	 *  表示サイズが0の場合に既定サイズで生成するか
	 * @param imageRect
	 *  生成するBitmapの矩形
	 */

	public Canvas getForwardCanvas(boolean nbEnd, Rect imageRect) {

		/** 現在設定されているBitmapがないときのみ生成するものとする */
		if (mForwardBitmap == null) {
			// Bitmaps are created only when none exists. The given rect takes priority, then the
			// view size, then the 128x128 default when nbEnd is set.
			try {
				if (imageRect != null) {
					/** Bitmapを生成する*/
					int bitmapWidth = imageRect.width();
					int bitmapHeight = imageRect.height();
					if (Build.VERSION.SDK_INT < 26) {
						mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
					} else {
						mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
					}
				} else {
					if (mXmdfSurface.getWidth() != 0 && mXmdfSurface.getHeight() != 0) {

						/** Bitmapを生成する*/
						int bitmapWidth = mXmdfSurface.getWidth();
						int bitmapHeight = mXmdfSurface.getHeight();
						if (Build.VERSION.SDK_INT < 26) {
							mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
						} else {
							mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						}
					} else
					if (nbEnd) {
						// 表示サイズが0の場合は既定サイズで生成する
						int bitmapWidth = DEFAULT_FORWARD_BITMAP_WIDTH;
						int bitmapHeight = DEFAULT_FOWARD_BITMAP_HEIGHT;
						if (Build.VERSION.SDK_INT < 26) {
							mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
						} else {
							mForwardBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						}
					}
				}

				// The back bitmap is made from the forward one at the same size, and both get new
				// canvases here, whereas reloadCanvasSize keeps the existing canvases.
				mForwardCanvas = new Canvas(mForwardBitmap);
				mBackBitmap = Bitmap.createBitmap(mForwardBitmap);
				mBackCanvas = new Canvas(mBackBitmap);
			} catch (OutOfMemoryError e) {
				/** リスナーが設定されていなければスローし、設定されていればリスナーでエラーを受け取る*/
				if (mOnOutOfMemoryErrorListener == null) {
					throw e;
				}
				mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
			}
		}

		// Returns the stored canvas, which stays null if creation failed and the error went to the
		// listener.
		return getForwardCanvas();
	}
}
