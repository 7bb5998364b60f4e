/*
 * Builds one composite thumbnail bitmap inside an ImageView. The bitmap has a filled background
 * and a cover picture, or the caption rendered as text when there is no cover, placed centred or
 * at a fixed offset and optionally set on a stretched backdrop. Up to ten overlay images or text
 * labels are pinned on top at edge, corner or centre anchors. Sizes, colours, padding, margin and
 * mode live in the int array params, which applySettings fills from a Settings2 or from XML
 * attributes, and which onSizeChanged later overwrites with the real view size. The add/put
 * methods and the cover setters only store bitmaps; nothing appears until redraw runs compose,
 * which creates the merged bitmap and the shared canvas and paint, then draws each stored overlay
 * through drawThumbnailAt before passing the result to setImageBitmap.
 */
package jp.co.welrirel.appparts.thumbnailmerge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.welrirel.util.ResourceIds;

/**
 * Overlays live in two parallel ten-slot arrays indexed by position minus one: thumbnails holds
 * the bitmap and positions holds the anchor used to draw it, so slot 0 is POSITION_TOP and slot 9
 * is POSITION_FIT.
 */
public class ThumbnailMergeView extends ImageView {
	
	// 
	// master position parameter
	// 
	/** 位置上(センタリング): TOP CENTER */
	public static final int POSITION_TOP = 1;
	
	/** 位置下(センタリング): BOTTOM CENTER */
	public static final int POSITION_BOTTOM = 2;
	
	/** 位置左(センタリング): LEFT CENTER */
	public static final int POSITION_LEFT = 3;
	
	/** 位置右(センタリング): RIGHT CENTER */
	public static final int POSITION_RIGHT = 4;
	
	/** 位置中央: CENTER */
	public static final int POSITION_CENTER = 5;
	
	/** 位置左上: TOP LEFT */
	public static final int POSITION_TOP_LEFT = 6;
	
	/** 位置右上: TOP RIGHT */
	public static final int POSITION_TOP_RIGHT = 7;
	
	/** 位置左下: BOTTOM LEFT */
	public static final int POSITION_BOTTOM_LEFT = 8;
	
	/** 位置右下: BOTTOM RIGHT */
	public static final int POSITION_BOTTOM_RIGHT = 9;
	
	/** 位置フィットモード: 中央に配置し枠に合わせる */
	public static final int POSITION_FIT = 10;
	
	// 
	// master mode parameter
	// 
	/** デフォルト表示: 表紙を中央に配置する */
	public static final int MODE_DEFAULT = 1;
	
	/** カスタム表示: 指定サイズ・オフセットで表紙を配置する */
	public static final int MODE_CUSTOM = 2;
	
	// 
	// class constant
	// 
	/** デフォルトの文字サイズ */
	private static final int DEFAULT_TEXT_SIZE = 10;
	
	private static final int DEFAULT_SPACING = 10;
	
	/** デフォルトの幅 (pixel) */
	private static final int DEFAULT_WIDTH = 100;
	
	/** デフォルトの高さ (pixel) */
	private static final int DEFAULT_HEIGHT = 100;
	
	// 
	// param array index
	// 
	/** CTRL BLOCK: idx 0 -> Width  */
	private static final int IDX_WIDTH = 0;
	
	/** CTRL BLOCK: idx 1 -> Height */
	private static final int IDX_HEIGHT = 1;
	
	/** CTRL BLOCK: idx 2 -> Padding (pixels) */
	private static final int IDX_PADDING = 2;
	
	/** CTRL BLOCK: idx 3 -> Background Color */
	private static final int IDX_BACKGROUND_COLOR = 3;
	
	/** CTRL BLOCK: idx 4 -> Frame Color */
	private static final int IDX_FRAME_COLOR = 4;
	
	/** CTRL BLOCK: idx 5 -> Transparent factor */
	private static final int IDX_ALPHA = 5;
	
	/** CTRL BLOCK: idx 6 -> Text Color */
	private static final int IDX_TEXT_COLOR = 6;
	
	/** CTRL BLOCK: idx 7 -> Text Size */
	private static final int IDX_TEXT_SIZE = 7;
	
	/** CTRL BLOCK: idx 8 -> Reserved */
	private static final int IDX_RESERVED = 8;
	
	/** Cover Image: idx 9 -> Margin (pixel) */
	private static final int IDX_MARGIN = 9;
	
	/** Cover Image: idx 10 -> Mode */
	private static final int IDX_MODE = 10;
	
	/** Cover Image: idx 11 -> Cover Image Width */
	private static final int IDX_COVER_WIDTH = 11;
	
	/** Cover Image: idx 12 -> Cover Image Height */
	private static final int IDX_COVER_HEIGHT = 12;
	
	/** Cover Image: idx 13 -> offset X */
	private static final int IDX_OFFSET_X = 13;
	
	/** Cover Image: idx 14 -> offset Y */
	private static final int IDX_OFFSET_Y = 14;
	
	/** パラメータ数 */
	private static final int IDX_SPARE = 15;
	
	private static final int DEFAULT_ITEM_MARGIN = 10;
	
	/** Alpha 値最大値定数 */
	private static final int MAX_ALPHA = 255;
	
	/** 行の高さ補正値 */
	private static final float LINE_SPACING_RATIO = 0.35f;
	
	/** Thumbnail 1枚 */
	public static class ThumbnailItem {
		
		/** ユーザー指定 Typeface */
		public Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		
		/** ユーザー指定文字サイズ */
		public int textSize = ThumbnailMergeView.DEFAULT_TEXT_SIZE;
		
		/** ユーザー指定文字色 */
		public int textColor = Color.BLACK;
		
		/** ユーザー指定背景色 */
		public int backgroundColor = 0;
		
		/** 回転角度 */
		public int rotation = 0;
		
		/** デフォルトポジション: 左上 */
		public int position = ThumbnailMergeView.POSITION_TOP_LEFT;
		
		/** Bitmap */
		public Bitmap bitmap = null;
		
		/** String */
		public String text = null;
		
		/** 
		 * デフォルトコンストラクタ 
		 */
		public ThumbnailItem() {
			
		}
	}
	
	// 
	// instance constant
	// 
	/** Merged Thumbnail */
	protected Bitmap mergedBitmap;
	
	/** 表紙画像 */
	protected Bitmap coverImage;
	
	/** 表紙の背景画像 */
	protected Bitmap coverBackground;
	
	// 
	// instance variable
	//
	/** 位置対応 */
	protected int[] positions;
	
	/** Thumbnail 配列 */
	protected Bitmap[] thumbnails;
	
	/** Default caption */
	protected String caption;
	
	/** Default typeface */
	protected Typeface typeface; 
	
	/** Master Process parameters */
	protected int[] params;
	
	public int state;
	
	/**
	 * 枠付きテキスト作成時に合成画像サイズから差し引く値<BR>
	 */
	public int inset = 0;
	
	/** 描画用ペイント */
	private Paint paint;
	
	/** Bitmap キャンバス */
	private Canvas canvas;
	
	/** サイズ確定時に追加するアイテム */
	private ThumbnailItem pendingItem;
	
	/** 
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public ThumbnailMergeView(Context context) {
		
		// Delegates with no attributes, so every styled value falls back to its default.
		this(context, null);
	}
	
	/** 
	 * XMLコンストラクタ(AttributeSet 付き)
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public ThumbnailMergeView(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}
	
	/** 
	 * XMLコンストラクタ(AttributeSet 付き)
	 * 
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 * @param defStyle スタイル
	 */
	public ThumbnailMergeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The arrays must exist before applySettings writes into params; POSITION_FIT (10) is the
		// highest anchor value, giving one slot per anchor.
		positions = new int[ThumbnailMergeView.POSITION_FIT];
		thumbnails = new Bitmap[ThumbnailMergeView.POSITION_FIT];
		// IDX_SPARE (15) is one past the last index, IDX_OFFSET_Y (14).
		params = new int[ThumbnailMergeView.IDX_SPARE];
		
		// AttributeSet(XML) からの読込
		Settings2 settings = new Settings2(null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		
		// 属性 (=attrs) のすべての値を含む TypedArray オブジェクトを取得
		TypedArray a = context.obtainStyledAttributes(attrs, 
				ResourceIds.StyleableIds.ThumbnailMergeView,
				0, defStyle);
		
		// Width
		settings.width = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_viewWidth, DEFAULT_WIDTH);
		
		// Height
		settings.height = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_viewHeight, DEFAULT_HEIGHT);
		
		// Background Color
		settings.backgroundColor = a.getColor(ResourceIds.StyleableIds.ThumbnailMergeView_backgroundColor, Color.BLACK);
		
		// Frame Color
		settings.frameColor = a.getColor(ResourceIds.StyleableIds.ThumbnailMergeView_frameColor, Color.WHITE);
		
		// Padding
		settings.padding = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_padding, 0);
		
		// Text Color
		settings.textColor = a.getColor(ResourceIds.StyleableIds.ThumbnailMergeView_textColor, Color.BLACK);
		
		// Text Size
		settings.textSize = (byte) a.getInt(ResourceIds.StyleableIds.ThumbnailMergeView_textSize, DEFAULT_TEXT_SIZE);
		
		// Margin
		settings.margin = (byte) a.getInt(ResourceIds.StyleableIds.ThumbnailMergeView_margin, 0);
		
		// Mode
		settings.mode = (byte) a.getInt(ResourceIds.StyleableIds.ThumbnailMergeView_mode, ThumbnailMergeView.MODE_DEFAULT);
		
		// Cover Image Width
		settings.coverWidth = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_coverWidth, 0);
		
		// Cover Image Height
		settings.coverHeight = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_coverHeight, 0);
		
		// offset X
		settings.offsetX = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_offsetX, 0);
		
		// offset Y
		settings.offsetY = a.getDimensionPixelSize(ResourceIds.StyleableIds.ThumbnailMergeView_offsetY, 0);
		
		// Text
		CharSequence text = a.getText(ResourceIds.StyleableIds.ThumbnailMergeView_text);
		
		// A missing text attribute leaves settings.text null; applySettings then substitutes the
		// default caption resource, as it does for an empty string.
		if(text != null) {
			settings.text = String.valueOf(text);
			
		} else {
			settings.text = null;
		}
		
		// The Settings2 built here has no cover or backdrop, so an inflated view draws its caption
		// until setCoverImage is called. Text size, margin and mode pass through a byte cast when
		// read, which keeps only their low eight bits.
		applySettings(settings);
		
		// Layout size and view background are set only when both dimensions are positive;
		// otherwise neither is touched.
		if (params[IDX_WIDTH] > 0 && params[IDX_HEIGHT] > 0) {
			// ViewGroup.LayoutParams の設定
			ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams(params[IDX_WIDTH], params[IDX_HEIGHT]);
			setLayoutParams(vl);
			// The frame colour becomes the view's own background, separate from
			// IDX_BACKGROUND_COLOR, which fills the merged bitmap itself.
			setBackgroundColor(params[IDX_FRAME_COLOR]);
		}
		
		// Recycled only after every value has been read from it.
		a.recycle();
	}
	
	/** 
	 * 生成コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param parameter プロパティ
	 * @param item サイズ確定時に追加するアイテム
	 */
	public ThumbnailMergeView(Context context, Settings2 parameter, ThumbnailItem item) {
		super(context);
		
		positions = new int[ThumbnailMergeView.POSITION_FIT];
		thumbnails = new Bitmap[ThumbnailMergeView.POSITION_FIT];
		params = new int[ThumbnailMergeView.IDX_SPARE];
		
		// Unlike the XML path, the caller's Settings2 may carry a cover and backdrop image, which
		// applySettings stores as they are.
		applySettings(parameter);
		
		if (params[IDX_WIDTH] > 0 && params[IDX_HEIGHT] > 0) {
			// ViewGroup.LayoutParams の設定
			ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams(params[IDX_WIDTH], params[IDX_HEIGHT]);
			setLayoutParams(vl);
			setBackgroundColor(params[IDX_FRAME_COLOR]);
			// The item is held back and added in onSizeChanged once the laid-out size is known;
			// with a non-positive size it is dropped.
			pendingItem = item;
		}
	}
	
	/** 
	 * Layer 合成 cover + thumbnails を合成する.<BR>
	 * 
	 */
	private void compose() {
		
		// With a non-positive size nothing is created, and mergedBitmap keeps whatever an earlier
		// call left.
		if (params[IDX_WIDTH] > 0 && params[IDX_HEIGHT] > 0) {
			
			int width = params[IDX_WIDTH];
			int height = params[IDX_HEIGHT];
			
			// defaultFlag marks the caption-as-cover case, which changes both the resize rule and
			// whether a backdrop is used below.
			boolean defaultFlag = false;
			Bitmap cover = coverImage;
			
			// Without a cover, the caption is rendered as the cover. Its background comes from
			// IDX_RESERVED, which applySettings always sets to 0. It is rendered again on every
			// redraw and is not kept as coverImage.
			if (coverImage == null) {
				// 表紙画像がない場合は文字から作成
				defaultFlag = true;
				ThumbnailItem item = new ThumbnailItem();
				item.position = ThumbnailMergeView.POSITION_CENTER;
				item.text = caption;
				item.typeface = typeface;
				item.textColor = params[IDX_TEXT_COLOR];
				item.textSize = params[IDX_TEXT_SIZE];
				item.backgroundColor = params[IDX_RESERVED];
				cover = renderText(item);
			}
			
			int padding = params[IDX_PADDING];
			// padding2 is the room taken by padding on both sides, used only for the fits-in-frame
			// test.
			int padding2 = padding * 2;
			
			// Cover/Background 描画
			mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			// canvas and paint are fields because drawThumbnailAt draws with them, so compose must
			// run before any overlay is drawn; redraw keeps that order.
			canvas = new Canvas(mergedBitmap);
			canvas.drawColor(params[IDX_BACKGROUND_COLOR]);
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			int frameWidth = mergedBitmap.getWidth();
			int frameHeight = mergedBitmap.getHeight();
			
			// Original cover dimensions, read before any scaling, feed the fits test below.
			int coverImageWidth = cover.getWidth();
			int coverImageHeight = cover.getHeight();
			
			// A real cover is always rescaled so its limiting side matches the frame minus
			// padding, which also enlarges small images; the rendered caption is only shrunk.
			// Example: a 60 px wide caption in a 100 px frame with padding 10 fits inside 80 and
			// keeps its size.
			if (! defaultFlag) {
				// リサイズ
				cover = scaleToFit(cover);
				
			} else {
				// 枠に収まらない場合のみリサイズ
				if (coverImageWidth > frameWidth - padding2 || coverImageHeight > frameHeight - padding2) {
					cover = scaleToFit(cover);
				}
			}
			
			// A backdrop is used only with a real cover; the caption cover ignores coverBackground
			// even when one is set.
			if (! defaultFlag && coverBackground != null) {
				
				// 表紙と背景画像を合成して描画
				Bitmap combined = overlayBackground(cover, coverBackground);
				// Centring uses the combined size, the cover plus twice the margin. Example: frame
				// 100, cover 60, margin 5 gives combined 70 and x = 50 - 35 = 15, so the cover
				// itself starts at 20.
				int cbWidth = combined.getWidth();
				int cbHeight = combined.getHeight();
				
				float x = (frameWidth / 2.0f) - (cbWidth / 2.0f);
				float y = (frameHeight / 2.0f) - (cbHeight / 2.0f);
				
				// In custom mode the offsets replace centring entirely and position the top-left
				// of the combined image, not of the cover.
				if (params[IDX_MODE] == ThumbnailMergeView.MODE_CUSTOM) {
					x = params[IDX_OFFSET_X];
					y = params[IDX_OFFSET_Y];
				}
				
				// Returning ends only compose; redraw still draws the overlays over this result
				// afterwards.
				canvas.drawBitmap(combined, Math.round(x), Math.round(y), paint);
				// 合成済みの combined に cover が含まれるので,
				// cover は描画しない
				return;
			}
			
			// Example: frame 100 by 100 and a scaled cover of 80 by 40 give x = 50 - 40 = 10 and y
			// = 50 - 20 = 30.
			int coverBitmapWidth = cover.getWidth();
			int coverBitmapHeight = cover.getHeight();
			
			// 表紙描画
			float x = (frameWidth / 2.0f) - (coverBitmapWidth / 2.0f);
			float y = (frameHeight / 2.0f) - (coverBitmapHeight / 2.0f);
			
			// Offsets are raw pixel positions in the merged bitmap and are not checked against its
			// size; anything drawn past an edge is clipped by the canvas.
			if (params[IDX_MODE] == ThumbnailMergeView.MODE_CUSTOM) {
				x = params[IDX_OFFSET_X];
				y = params[IDX_OFFSET_Y];
			}
			
			// Math.round puts the cover on whole pixels when the size difference is odd, e.g. (100
			// - 75) / 2 = 12.5 becomes 13.
			canvas.drawBitmap(cover, Math.round(x), Math.round(y), paint);
		}
	}
	
	/** 
	 * Bitmap を Layer に合成する.
	 * 
	 * @param position 位置対応
	 * @param thumbnail サムネイル画像
	 */
	private void drawThumbnailAt(int position, Bitmap thumbnail) {
		// Anchors use the full merged size and ignore padding, so edge and corner overlays touch
		// the bitmap border.
		int width = params[IDX_WIDTH];
		int height = params[IDX_HEIGHT];
		
		int thumbnailWidth = thumbnail.getWidth();
		int thumbnailHeight = thumbnail.getHeight();
		
		float x = 0.0f;
		float y = 0.0f;
		
		// Example: in a 100 by 100 bitmap a 30 by 20 overlay at POSITION_BOTTOM_RIGHT lands at
		// (70, 80); an overlay larger than the bitmap gets negative coordinates and is clipped.
		switch(position) {
		case ThumbnailMergeView.POSITION_BOTTOM: // 2
			x = (width / 2.0f) - (thumbnailWidth / 2.0f);
			y = height - thumbnailHeight;
			break;
			
		case ThumbnailMergeView.POSITION_BOTTOM_LEFT: // 8
			x = 0.0f;
			y = height - thumbnailHeight;
			break;
			
		case ThumbnailMergeView.POSITION_BOTTOM_RIGHT: // 9
			x = width - thumbnailWidth;
			y = height - thumbnailHeight;
			break;
			
		case ThumbnailMergeView.POSITION_LEFT: // 3
			x = 0.0f;
			y = (height / 2.0f) - (thumbnailHeight / 2.0f);
			break;
			
		case ThumbnailMergeView.POSITION_RIGHT: // 4
			x = width - thumbnailWidth;
			y = (height / 2.0f) - (thumbnailHeight / 2.0f);
			break;
			
		case ThumbnailMergeView.POSITION_TOP: // 1
			x = (width / 2.0f) - (thumbnailWidth / 2.0f);
			y = 0.0f;
			break;
			
		case ThumbnailMergeView.POSITION_TOP_LEFT: // 6
			x = 0.0f;
			y = 0.0f;
			break;
			
		case ThumbnailMergeView.POSITION_TOP_RIGHT: // 7
			x = width - thumbnailWidth;
			y = 0.0f;
			break;
			
		case ThumbnailMergeView.POSITION_CENTER: // 5
		// POSITION_FIT differs from POSITION_CENTER only in how the overlay was sized when it was
		// added; here both are centred, without rounding.
		case ThumbnailMergeView.POSITION_FIT: // 10
			x = (width / 2.0f) - (thumbnailWidth / 2.0f);
			y = (height / 2.0f) - (thumbnailHeight / 2.0f);
			break;
			
		}
		
		// Values outside 1..10 are skipped silently, including the 0 that remains in positions
		// when a slot was filled by putImage or putText without an earlier addImage or addText.
		if (position >= ThumbnailMergeView.POSITION_TOP && position <= ThumbnailMergeView.POSITION_FIT) {
			canvas.drawBitmap(thumbnail, x, y, paint);
		}
	}
	
	/** 
	 * 設定を適用する.
	 * 
	 * @param settings Settings2
	 */
	private void applySettings(Settings2 settings) {
		// A null settings fills every param with defaults and loads the default caption, leaving
		// coverImage and coverBackground as they were.
		if (settings == null) {
			params[IDX_WIDTH] = DEFAULT_WIDTH;
			params[IDX_HEIGHT] = DEFAULT_HEIGHT;
			params[IDX_PADDING] = 0;
			params[IDX_BACKGROUND_COLOR] = Color.WHITE;
			params[IDX_FRAME_COLOR] = Color.WHITE;
			params[IDX_ALPHA] = MAX_ALPHA;
			params[IDX_TEXT_COLOR] = Color.BLACK;
			params[IDX_TEXT_SIZE] = DEFAULT_TEXT_SIZE;
			params[IDX_RESERVED] = 0;
			params[IDX_MARGIN] = 0;
			params[IDX_MODE] = ThumbnailMergeView.MODE_DEFAULT;
			params[IDX_COVER_WIDTH] = 0;
			params[IDX_COVER_HEIGHT] = 0;
			params[IDX_OFFSET_X] = 0;
			params[IDX_OFFSET_Y] = 0;
			
			// デフォルトメッセージ
			caption = getContext().getResources().getString(ResourceIds.StringIds.default_caption);
			typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		
		} else {
			params[IDX_WIDTH] = settings.width;
			params[IDX_HEIGHT] = settings.height;
			params[IDX_PADDING] = settings.padding;
			params[IDX_BACKGROUND_COLOR] = settings.backgroundColor;
			params[IDX_FRAME_COLOR] = settings.frameColor;
			params[IDX_ALPHA] = settings.alpha;
			params[IDX_TEXT_COLOR] = settings.textColor;
			params[IDX_TEXT_SIZE] = settings.textSize;
			params[IDX_RESERVED] = 0;
			params[IDX_MARGIN] = settings.margin;
			params[IDX_MODE] = settings.mode;
			params[IDX_COVER_WIDTH] = settings.coverWidth;
			params[IDX_COVER_HEIGHT] = settings.coverHeight;
			params[IDX_OFFSET_X] = settings.offsetX;
			params[IDX_OFFSET_Y] = settings.offsetY;
			
			// カスタムモードではパディングなし
			if (params[IDX_MODE] == ThumbnailMergeView.MODE_CUSTOM) {
				params[IDX_PADDING] = 0;
			}
			
			coverImage = settings.coverImage;
			coverBackground = settings.backgroundImage;
			
			// The typeface is always the serif default; Settings2 has no typeface field.
			typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			
			// Null or empty text falls back to the default caption string.
			if (settings.text != null && ! "".equals(settings.text)) {
				caption = settings.text;
			
			} else {
				caption = getContext().getResources().getString(ResourceIds.StringIds.default_caption);
			}
			
			// パディングチェック
			int padding = params[IDX_PADDING];
			
			// Padding as large as either side is reset to 0. Example: with width 100 and height
			// 50, padding 50 is dropped and padding 49 is kept.
			if (padding >= params[IDX_WIDTH] || padding >= params[IDX_HEIGHT]) {
				params[IDX_PADDING] = 0;
			}
		}
	}
	
	/** 
	 * 縁つきテキストを作成する.
	 * 
	 * @param bitmap 画像
	 * @param item 1アイテム情報
	 * @return Bitmap 作成した画像
	 */
	private Bitmap makeFramedText(Bitmap bitmap, ThumbnailItem item) {
		
		// Fills a frame-sized bitmap with the item background and centres the rendered text in it;
		// POSITION_FIT text uses this instead of scaling.
		int background = item.backgroundColor;
		// The frame is the merged size minus inset, then 4 px smaller again in each direction;
		// the merged size is taken from params, so compose need not have run first.
		int width = params[IDX_WIDTH] - inset;
		int height = params[IDX_HEIGHT] - inset;
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		// Each side must stay positive after subtracting inset and 4, or Bitmap.createBitmap
		// throws; a 100 px view with inset 0 gives a 96 px frame.
		Bitmap framedBitmap = Bitmap.createBitmap(width - 4, height - 4, Bitmap.Config.ARGB_8888);
		Paint ap = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Canvas canvas = new Canvas(framedBitmap);
		canvas.drawColor(background);
		// Centring uses width and height before the 4 px reduction, so in a 100 px view the text
		// centre lands at (50, 50), 2 px right of and below the middle of the 96 px frame; text
		// larger than the frame is clipped.
		canvas.drawBitmap(bitmap, (width / 2.0f) - (bitmapWidth / 2.0f), (height / 2.0f) - (bitmapHeight / 2.0f), ap);
		
		return framedBitmap;
	}
	
	/** 
	 * 再描画を要求する.
	 * 
	 */
	private void refresh() {
		
		// invalidate only schedules drawing; the new bitmap was already handed to the view by
		// setImageBitmap.
		invalidate();
	}
	
	/** 
	 * カバー画像と background を合成.<BR>
	 * 
	 * @param coverBitmap カバーImage
	 * @param background 背景Image
	 * @return Bitmap 合成画像
	 */
	private Bitmap overlayBackground(Bitmap coverBitmap, Bitmap background) {
		
		Matrix matrix = new Matrix();
		
		int margin = params[IDX_MARGIN];
		
		int coverWidth = coverBitmap.getWidth();
		int coverHeight = coverBitmap.getHeight();
		
		// The backdrop is stretched to the cover plus a margin on each side, each axis on its own,
		// so its aspect ratio is not kept. Example: cover 80 by 40, margin 5 and a 200 by 200
		// backdrop give scales 0.45 and 0.25 and a 90 by 50 result.
		int n_width = coverWidth + (margin * 2);
		int n_height = coverHeight + (margin * 2);
		
		int background_width = background.getWidth();
		int background_height = background.getHeight();
		
		// 背景をカバー画像 + 上下左右マージンのサイズに拡大縮小
		matrix.postScale((float) n_width / background_width, (float) n_height / background_height);
		
		Bitmap merged_bitmap = Bitmap.createBitmap(background, 0, 0, background_width, background_height, matrix, true);
		Canvas canvas = new Canvas(merged_bitmap);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Drawing at (margin, margin) leaves a margin-wide strip of backdrop on every side of the
		// cover.
		canvas.drawBitmap(coverBitmap, margin, margin, paint);
		
		return merged_bitmap;
	}
	
	/** 
	 * リサイズ
	 * 
	 * @param orig_bitmap 画像
	 * @return Bitmap リサイズ
	 */
	private Bitmap scaleToFit(Bitmap orig_bitmap) {
		
		// Computes one uniform scale, the smaller of the two axis ratios, so the image fits inside
		// the target box with its aspect ratio kept.
		int padding = 0;
		int margin = 0;
		
		// Margin counts only when a backdrop image is set, reserving room for the strip
		// overlayBackground adds; this also applies when POSITION_FIT overlays are scaled.
		if (coverBackground != null) {
			margin = params[IDX_MARGIN];
		}
		
		int frameWidth = params[IDX_WIDTH];
		int frameHeight = params[IDX_HEIGHT];
		padding = params[IDX_PADDING];
		
		int width = orig_bitmap.getWidth();
		int height = orig_bitmap.getHeight();
		
		Matrix m = new Matrix();
		
		float scale_w = 1;
		float scale_h = 1;
		
		// In custom mode the target box is the configured cover size and padding and margin are
		// ignored; if either configured side is 0 the target equals the image itself, giving a
		// scale of exactly 1.
		if (params[IDX_MODE] == ThumbnailMergeView.MODE_CUSTOM) {
			
			// カスタムモードサイズ
			frameWidth = params[IDX_COVER_WIDTH];
			frameHeight = params[IDX_COVER_HEIGHT];
			padding = 0;
			
			// リサイズしない
			if (frameWidth == 0 || frameHeight == 0) {
				frameWidth = width;
				frameHeight = height;
			}
			
		} else {
			padding += margin;
		}
		
		// Each expression reduces to (target - 2 * padding) / size. Example: a 200 by 100 image, a
		// 100 by 100 frame and padding 10 give scale_w = 1 - 120/200 = 0.4 and scale_h = 1 -
		// 20/100 = 0.8, so 0.4 is used and the result is 80 by 40.
		scale_w -= (float) (width - (frameWidth - (padding * 2))) / width;
		scale_h -= (float) (height - (frameHeight - (padding * 2))) / height;
		
		if (scale_w < scale_h) {
			m.postScale(scale_w, scale_w);
		
		} else {
			m.postScale(scale_h, scale_h);
		}
		
		// The final true requests filtering, smoothing the scaled pixels.
		Bitmap scale_bitmap = Bitmap.createBitmap(orig_bitmap, 0, 0, width, height, m, true);
		
		return scale_bitmap;
	}
	
	/** 
	 * 回転する.
	 * 
	 * @param bitmap Bitmap
	 * @param angle 角度
	 * @return Bitmap 回転後画像
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix m = new Matrix();
		
		// setRotate turns about the origin, and createBitmap sizes the result to the rotated
		// bounds, so 90 degrees swaps width and height and other non-right angles enlarge it.
		m.setRotate(angle);
		
		Bitmap rotated_bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
		
		return rotated_bitmap;
	}
	
	/** 
	 * テキストを描画する.
	 * 
	 * @param item 1テキスト項目
	 * @return Bitmap 作成したBitmap
	 */
	private Bitmap renderText(ThumbnailItem item) {
		
		String text = item.text;
		
		DisplayMetrics m = getContext().getResources().getDisplayMetrics();
		// item.textSize is in scaled pixels and is converted with the display metrics, so it
		// follows density and the user font scale. Example: 10 sp at a scale of 2.0 gives 20 px.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, item.textSize, m);
		
		int textColor = item.textColor;
		int background = item.backgroundColor;
		
		Typeface typeface = item.typeface;
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(textSize);
		p.setTypeface(typeface);
		
		// The bitmap is the measured text width wide and 1.35 times the text size high; 20 px text
		// gives round(27.0) = 27 px. Text measuring under half a pixel rounds to width 0, which
		// makes createBitmap throw.
		Bitmap textBitmap = Bitmap.createBitmap(Math.round(p.measureText(text)), Math.round(textSize
				+ (textSize * LINE_SPACING_RATIO)), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(textBitmap);
		// A background of 0 leaves the bitmap transparent behind the glyphs.
		canvas.drawColor(background);
		
		p.setColor(textColor);
		// With the baseline at y = textSize, the extra 0.35 of height sits below the baseline for
		// descenders.
		canvas.drawText(text, 0, textSize, p);
		
		return textBitmap;
	}
	
	/** 
	 * サムネイル画像を追加する.
	 * 
	 * @param item 1アイテム情報
	 */
	public void addImage(ThumbnailItem item) {
		
		if (params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) { // サイズ不正
			return;
		}
		
		if (item == null || item.bitmap == null) {
			return;
		}
		
		Bitmap bitmap = item.bitmap;
		
		int rotation = item.rotation;
		
		// Rotation happens before fitting, so POSITION_FIT scales the rotated bounds.
		if (rotation != 0) {
			bitmap = rotateBitmap(bitmap, rotation);
		}
		
		if (item.position == ThumbnailMergeView.POSITION_FIT) {
			bitmap = scaleToFit(bitmap);
		}
		
		// Position must be 1..10; anything else throws IllegalArgumentException after the bitmap
		// has been prepared.
		if (item.position - 1 < 0 || item.position - 1 >= positions.length || item.position - 1 >= thumbnails.length) {
			// 位置が範囲外
			throw new IllegalArgumentException("position is wrong.");
		}
		
		// Storing both anchor and bitmap makes the slot drawable; a later item at the same
		// position replaces the earlier one.
		positions[item.position - 1] = item.position;
		thumbnails[item.position - 1] = bitmap;
	}
	
	/** 
	 * テキスト画像を追加する 
	 * 
	 * @param item 1テキスト項目
	 */
	public void addText(ThumbnailItem item) {
		
		if (params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) {
			return;
		}
		
		// Null or empty text is ignored rather than rejected.
		if (item == null || item.text == null || "".equals(item.text)) {
			return;
		}
		
		Bitmap textBitmap = renderText(item);
		
		int rotation = item.rotation;
		
		if (rotation != 0) {
			textBitmap = rotateBitmap(textBitmap, rotation);
		}
		
		// POSITION_FIT text is not scaled like images; it is placed in a frame the size of the
		// view minus inset and 4 px.
		if (item.position == ThumbnailMergeView.POSITION_FIT) {
			
			textBitmap = makeFramedText(textBitmap, item);
		}
		
		if (item.position - 1 < 0 || item.position - 1 >= positions.length || item.position - 1 >= thumbnails.length) {
			// 位置が範囲外
			throw new IllegalArgumentException("position is wrong.");
		}
		
		positions[item.position - 1] = item.position;
		thumbnails[item.position - 1] = textBitmap;
	}
	
	/** 
	 * サムネイル画像を置く.
	 * 
	 * @param item 追加画像
	 */
	public void putImage(ThumbnailItem item) {
		
		if (params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) {
			return;
		}
		
		if (item == null || item.bitmap == null) {
			return;
		}
		
		Bitmap bitmap = item.bitmap;
		
		int rotation = item.rotation;
		
		if (rotation != 0) {
			bitmap = rotateBitmap(bitmap, rotation);
		}
		
		if (item.position == ThumbnailMergeView.POSITION_FIT) {
			bitmap = scaleToFit(bitmap);
		}
		
		// Unlike addImage, only the bitmap is stored; the slot's anchor must already be in
		// positions from an earlier add call, or redraw skips it.
		if (item.position - 1 < 0 || item.position - 1 >= thumbnails.length) {
			// 位置が範囲外
			throw new IllegalArgumentException("position is wrong.");
		}
		
		thumbnails[item.position - 1] = bitmap;
	}
	
	/** 
	 * テキスト画像を置く.
	 * 
	 * @param item 追加テキスト項目
	 */
	public void putText(ThumbnailItem item) {
		
		if (params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) {
			return;
		}
		
		if (item == null || item.text == null || "".equals(item.text)) {
			return;
		}
		
		int pos = item.position;
		
		Bitmap text_bitmap = renderText(item);
		int rotate = item.rotation;
		
		if (rotate != 0) {
			text_bitmap = rotateBitmap(text_bitmap, rotate);
		}
		
		if (item.position == ThumbnailMergeView.POSITION_FIT) {
			text_bitmap = makeFramedText(text_bitmap, item);
		}
		
		if (pos - 1 < 0 || pos - 1 >= thumbnails.length) {
			// 位置が範囲外
			throw new IllegalArgumentException("position is wrong.");
		}
		
		// As in putImage, positions is left untouched.
		thumbnails[pos - 1] = text_bitmap;
	}
	
	/** 
	 * Layer を初期化.
	 */
	public void clearThumbnails() {
		// Only bitmaps are cleared; positions keeps its anchors, so a later putImage or putText on
		// a cleared slot draws at the old anchor.
		for (int i = 0; i < thumbnails.length; i++) {
			thumbnails[i] = null;
		}
	}
	
	/** 
	 * 指定 index の Layer を削除する.
	 * 
	 * @param position 対象位置
	 */
	public void removeThumbnail(int position) {
		
		// Does nothing unless a cover image has been set and the size is positive.
		if (coverImage == null || params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) {
			return;
		}
			
		if (position - 1 < 0 || position - 1 >= thumbnails.length) {
			// 位置が範囲外
			throw new IllegalArgumentException("position is wrong.");
		}
		if (thumbnails[position - 1] != null) {
			thumbnails[position - 1] = null;
		}
	}
	
	/** 
	 * 再描画を行う.
	 * 
	 */
	public void redraw() {
		
		// The merged bitmap is rebuilt from scratch on every call, and non-null slots are drawn in
		// slot order, so slot 10 (POSITION_FIT) ends up on top.
		if (params[IDX_WIDTH] > 0 && params[IDX_HEIGHT] > 0) {
			
			compose();
			
			for (int i = 0; i < thumbnails.length; i++) {
				Bitmap bitmap = thumbnails[i];
				
				if (bitmap != null) {
					int pos = positions[i];
					drawThumbnailAt(pos, bitmap);
				}
			}
		}
		
		// Runs even when the size check fails, handing the view the previous mergedBitmap, or null
		// before the first successful compose.
		setImageBitmap(mergedBitmap);
		refresh();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The laid-out size replaces any configured width and height, so every later computation
		// uses the view's actual pixels.
		params[IDX_WIDTH] = w;
		params[IDX_HEIGHT] = h;
		
		// pendingItem is not cleared after use, so each size change adds it again into its slot,
		// replacing the earlier copy; text takes priority when both text and bitmap are set.
		if (pendingItem != null) {
			
			if (pendingItem.text != null && ! "".equals(pendingItem.text)) {
				// String
				addText(pendingItem);
				
			} else if (pendingItem.bitmap != null) {
				addImage(pendingItem);
			}
		}
		
		// For views built with a pending item, this is the first point where the composite reaches
		// the screen.
		redraw();
	}
	
	/** 
	 * サムネイルのバックグランドを設定する.<BR>
	 * 
	 * @param bitmap 画像
	 */
	public void setCoverBackgroundImage(Bitmap bitmap) {
		
		// A backdrop can be set only after a cover; earlier calls are ignored. No redraw follows,
		// so call redraw to see the change.
		if (coverImage == null || params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) {
			return;
		}
		
		coverBackground = bitmap;
	}
	
	/** 
	 * カバー画像を設定する.<BR>
	 * 
	 * @param bitmap Bitmap
	 */
	public void setCoverImage(Bitmap bitmap) {
		
		// Null is rejected before the size check, so it throws even on a view without a valid
		// size.
		if (bitmap == null) {
			throw new IllegalArgumentException("Bitmap is null.");
		}
		
		if (params[IDX_WIDTH] <= 0 || params[IDX_HEIGHT] <= 0) {
			return;
		}
		
		// Takes effect at the next redraw, where a cover stops compose from rendering the caption.
		coverImage = bitmap;
	}
	
	/** 
	 * 設定クラス
	 *
	 */
	public static class Settings2 {
		/** 幅 */
		public int width;
		/** 高さ */
		public int height;
		/** パディング */
		public int padding;
		/** 背景色 */
		public int backgroundColor;
		/** フレーム色 */
		public int frameColor;
		/** マージン */
		public int margin;
		/** 透明度 */
		public int alpha;
		/** 予約 */
		public int reserved;
		/** フォントサイズ */
		public int textSize;
		/** 文字色 */
		public int textColor;
		/** 画像 */
		public Bitmap coverImage;
		/** 背景画像 */
		public Bitmap backgroundImage;
		/** 画像幅 */
		public int coverWidth;
		/** 画像高さ */
		public int coverHeight;
		/** offset x値 */
		public int offsetX;
		/** offset y値 */
		public int offsetY;
		/** モード */
		public int mode;
		/** 文字列 */
		public String text;
		/**
		 * コンストラクタ
		 */
		public Settings2(Bitmap cover, int width, int height) {
			// A null cover makes the view draw its caption instead.
			coverImage = cover;
			
			// A negative width or height zeroes both, so the view sets no layout params, drops its
			// pending item and ignores add, put and redraw work until onSizeChanged supplies a
			// size.
			if(width >= 0 && height >= 0) {
				this.width = width;
				this.height = height;
				
			} else {
				this.width = 0;
				this.height = 0;
			}
			
			// These defaults match those applySettings uses for null settings; text and
			// backgroundImage stay null.
			padding = 0;
			backgroundColor = Color.WHITE;
			frameColor = Color.WHITE;
			alpha = MAX_ALPHA;
			reserved = 0;
			margin = 0;
			textSize = DEFAULT_TEXT_SIZE;
			textColor = Color.BLACK;
			mode = ThumbnailMergeView.MODE_DEFAULT;
			coverWidth = 0;
			coverHeight = 0;
			offsetX = 0;
			offsetY = 0;
		}
	}
}
