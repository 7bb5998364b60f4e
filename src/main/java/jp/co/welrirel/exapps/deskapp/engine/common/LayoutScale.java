/*
 * Holds the desk screen's layout measures in one shared LayoutScale object. init reads each size
 * from a styled attribute array, with a numeric fallback for each, and setDisplaySize derives the
 * static scale from the display's short side divided by 600. Sizes are kept in base units, and
 * many getters multiply them by scale on every call, often truncating to whole pixels; frame,
 * margin and padding sizes are converted from millimetres to pixels using the display's horizontal
 * dpi. The text styles capture scale when the object is built, which is why setDisplaySize
 * rebuilds an existing instance from the stored context and array. setScreenSize separately
 * records the drawing area that the content, column, row and thumbnail getters compare against,
 * and a named table at the end serves the overlay, tab, list and grid sizes through one lookup.
 */
package jp.co.welrirel.exapps.deskapp.engine.common;

import jp.co.welrirel.lib.display.DisplaySize;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import jp.co.welrirel.exapps.bookshelfapp.BookshelfUtil;
import jp.co.welrirel.lib.display.Dimensions;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.ResourceIds.Styleable;
import app.log.Logger;

/**
 * レイアウト算出クラス.
 */
public class LayoutScale {
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_LIST = 1;
    public static final int LAYOUT_TYPE_GRID = 2;

    private static final float BASE_ASPECT_RATIO = 1.375f;
    /**
     * The 600 here is the same figure setDisplaySize divides the short side by, so base units
     * times scale give pixels. With a 1080 px short side, scale is 1.8 and a 110-unit width
     * becomes about 198 px.
     */
    public static final float BASE_SCREEN_WIDTH = 600f;
    public static final float BASE_SCREEN_HEIGHT = 984f;
    protected static final float PERCENT_BASE_X = 100f;
    protected static final float PERCENT_BASE_Y = 100f;

    /**
     * Colours as FloatRect values in red, green, blue, alpha order. colorDim is a mid grey at 60%
     * opacity, and colorTransparent is white with zero alpha, so it carries full colour but no
     * opacity.
     */
    public static final FloatRect colorDim = new FloatRect(0.4f, 0.4f, 0.4f, 0.6f);
    public static final FloatRect colorWhite = new FloatRect(1f, 1f, 1f, 1f);
    public static final FloatRect colorTransparent = new FloatRect(1f, 1f, 1f, 0f);
    public static final FloatRect colorGray = new FloatRect(0.4f, 0.4f, 0.4f, 1f);

    private static final float DEFAULT_GRAPH_SIZE = 250f;

    /**
     * Shelf grid counts per item size: the larger the size, the fewer the columns and rows (5 by
     * 4, 4 by 3, 3 by 2). These are plain counts and are never multiplied by scale.
     */
    public static final int SHELF_COLUMNS_SMALL = 5;
    public static final int SHELF_ROWS_SMALL = 4;
    public static final int SHELF_COLUMNS_MEDIUM = 4;
    public static final int SHELF_ROWS_MEDIUM = 3;
    public static final int SHELF_COLUMNS_LARGE = 3;
    public static final int SHELF_ROWS_LARGE = 2;
    /**
     * In seconds; 10800 s is three hours. The constructor passes the same figure as its timeout
     * fallback before converting it to milliseconds.
     */
    protected static final int DEFAULT_TIMEOUT_SECONDS = 10800;
    /**
     * Menu, list and grid base sizes come in S, M and L steps of 110, 150 and 190 base units. The
     * constructor reads its own values from the style array and uses these same numbers as
     * fallbacks.
     */
    protected static final float DEFAULT_MENU_ITEM_WIDTH_S = 110f;
    protected static final float DEFAULT_MENU_ITEM_HEIGHT_S = 110f;
    protected static final float DEFAULT_MENU_ITEM_WIDTH_M = 150f;
    protected static final float DEFAULT_MENU_ITEM_HEIGHT_M = 150f;
    protected static final float DEFAULT_MENU_ITEM_WIDTH_L = 190f;
    protected static final float DEFAULT_MENU_ITEM_HEIGHT_L = 190f;
    protected static final float DEFAULT_MENU_ICON_LEFT = 16f;
    protected static final float DEFAULT_MENU_ICON_SIZE = 48f;
    private static final float DEFAULT_MENU_TEXT_LEFT = 73f;
    public static final int LIST_COLUMNS_SMALL = 5;
    public static final int LIST_ROWS_SMALL = 1;
    public static final int LIST_COLUMNS_MEDIUM = 4;
    public static final int LIST_ROWS_MEDIUM = 1;
    public static final int LIST_COLUMNS_LARGE = 3;
    public static final int LIST_ROWS_LARGE = 1;
    private static final float DEFAULT_LIST_WIDTH_S = 110f;
    private static final float DEFAULT_LIST_HEIGHT_S = 110f;
    private static final float DEFAULT_LIST_WIDTH_M = 150f;
    private static final float DEFAULT_LIST_HEIGHT_M = 150f;
    private static final float DEFAULT_LIST_WIDTH_L = 190f;
    private static final float DEFAULT_LIST_HEIGHT_L = 190f;
    private static final float DEFAULT_LIST_ICON_LEFT_S = 20f;
    private static final float DEFAULT_LIST_ICON_SIZE_S = 48f;
    private static final float DEFAULT_LIST_ICON_LEFT_M = 20f;
    private static final float DEFAULT_LIST_ICON_SIZE_M = 48f;
    private static final float DEFAULT_LIST_ICON_LEFT_L = 20f;
    private static final float DEFAULT_LIST_ICON_SIZE_L = 48f;
    private static final float DEFAULT_LIST_TEXT_LEFT = 73f;
    public static final int GRID_COLUMNS_SMALL = 4;
    public static final int GRID_ROWS_SMALL = 4;
    public static final int GRID_COLUMNS_MEDIUM = 3;
    public static final int GRID_ROWS_MEDIUM = 3;
    public static final int GRID_COLUMNS_LARGE = 2;
    public static final int GRID_ROWS_LARGE = 2;
    private static final float DEFAULT_GRID_WIDTH_S = 110f;
    private static final float DEFAULT_GRID_HEIGHT_S = 110f;
    private static final float DEFAULT_GRID_WIDTH_M = 150f;
    private static final float DEFAULT_GRID_HEIGHT_M = 150f;
    private static final float DEFAULT_GRID_WIDTH_L = 190f;
    private static final float DEFAULT_GRID_HEIGHT_L = 190f;
    private static final float DEFAULT_GRID_ICON_LEFT_S = 16f;
    private static final float DEFAULT_GRID_ICON_SIZE_S = 48f;
    private static final float DEFAULT_GRID_ICON_LEFT_M = 16f;
    private static final float DEFAULT_GRID_ICON_SIZE_M = 48f;
    private static final float DEFAULT_GRID_ICON_LEFT_L = 16f;
    private static final float DEFAULT_GRID_ICON_SIZE_L = 48f;
    private static final float DEFAULT_LABEL_WIDTH_S = 120f;
    private static final float DEFAULT_LABEL_HEIGHT_S = 30f;
    private static final float DEFAULT_LABEL_WIDTH_M = 150f;
    private static final float DEFAULT_LABEL_HEIGHT_M = 30f;
    private static final float DEFAULT_LABEL_WIDTH_L = 180f;
    private static final float DEFAULT_LABEL_HEIGHT_L = 30f;
    private static final float DEFAULT_GRID_TEXT_LEFT = 104f;
    public static final int ITEM_SPACING = 40;
    /**
     * Header height and margin used when the default flag is neither 2 nor 3. For that case the
     * constructor writes these figures (76 and 50) directly instead of reading them from the style
     * array.
     */
    protected static final float HEADER_HEIGHT_PHONE = 76f;
    protected static final float HEADER_MARGIN_PHONE = 50f;
    protected static final float SCROLL_BAR_WIDTH = 160f;
    protected static final float SCROLL_BAR_BASE = 50f;
    protected static final float SCROLL_BAR_LENGTH = 320f;
    protected static final float SCROLL_BAR_MARGIN = 15f;
    protected static final float THUMBNAIL_BASE_SIZE = 120f;
    protected static final float DEFAULT_THUMBNAIL_HEIGHT = 79f;
    protected static final float DEFAULT_THUMBNAIL_INNER_HEIGHT = 100f;
    protected static final float DEFAULT_THUMBNAIL_WIDTH = 200f;
    protected static final float PHONE_THUMBNAIL_BASE_HEIGHT = 79f;
    protected static final float PHONE_THUMBNAIL_INNER_HEIGHT = 128f;
    /**
     * Phone thumbnail figures. The constructor's branch for flags other than 2 and 3 uses 384
     * wide, 128 inner and 84 high, while the 2 and 3 branch falls back to 200, 100 and 79 from the
     * array.
     */
    protected static final float PHONE_THUMBNAIL_WIDTH = 384f;
    protected static final float PHONE_THUMBNAIL_HEIGHT = 84f;
    protected static final float DEFAULT_BUTTON_WIDTH_SMALL = 200f;
    protected static final float DEFAULT_BUTTON_WIDTH_MEDIUM = 250f;
    protected static final float DEFAULT_BUTTON_WIDTH_LARGE = 300f;
    protected static final float DEFAULT_BOTTOM_MARGIN = 12f;
    protected static final float PANEL_TOP = 214f;
    protected static final float PANEL_WIDTH = 200f;
    protected static final float DEFAULT_HEADER_HEIGHT = 60f;
    protected static final float DEFAULT_ACTIVE_TOP = 60f;
    protected static final float DEFAULT_LIST_ITEM_TOP = 40f;
    protected static final float DEFAULT_ACTIVE_HEIGHT = 45f;
    protected static final float DEFAULT_LIST_ITEM_WIDTH = 44f;
    protected static final float PHONE_LIST_ITEM_WIDTH = 58f;
    protected static final float POPUP_LEFT = 345f;
    protected static final float POPUP_ITEM_HEIGHT = 44f;
    protected static final float POPUP_TOP = 495f;
    protected static final float POPUP_ITEM_GAP = 44f;
    public static final float FADE_STEP = 0.1f;
    protected static final float ZOOM_IN_SCALE = 1.08f;
    protected static final float ZOOM_MAX_SCALE = 1.3f;
    protected static final float ZOOM_STEP = 0.15f;
    public static final float ALPHA_STEP = 0.05f;
    public static final float ALPHA_STEP_FAST = 0.1f;
    public static final float ALPHA_HALF = 0.5f;
    public static final float ALPHA_DIM = 0.2f;
    public static final float SLIDE_STEP = 0.05f;
    public static final float SHADOW_SCALE_X = 0.54f;
    public static final float SHADOW_SCALE_Y = 0.65f;
    public static final float SHADOW_OFFSET_X = 0.075f;
    public static final float SHADOW_OFFSET_Y = 0.025f;
    public static final float SHADOW_ALPHA = 0.05f;
    /**
     * These are the same figures as the constructor's fallbacks for the small, medium and large
     * icon and badge offsets. Their getters multiply them by scale, so -192 becomes -288 at scale
     * 1.5.
     */
    public static final float DEFAULT_SMALL_ICON_X = -192f;
    public static final float DEFAULT_SMALL_ICON_Y = -3f;
    public static final float DEFAULT_MEDIUM_ICON_X = -171f;
    public static final float DEFAULT_MEDIUM_ICON_Y = -3f;
    public static final float DEFAULT_LARGE_ICON_X = -137f;
    public static final float DEFAULT_LARGE_ICON_Y = -4f;
    public static final float DEFAULT_SMALL_BADGE_X = 170f;
    public static final float DEFAULT_SMALL_BADGE_Y = -38f;
    public static final float DEFAULT_MEDIUM_BADGE_X = 191f;
    public static final float DEFAULT_MEDIUM_BADGE_Y = -57f;
    public static final float DEFAULT_LARGE_BADGE_X = 226f;
    public static final float DEFAULT_LARGE_BADGE_Y = -92f;
    public static final float DEFAULT_CAPTION_WIDTH = 192f;
    public static final float DEFAULT_CAPTION_HEIGHT = 35f;
    public static final float DEFAULT_CAPTION_OFFSET_S = -30f;
    public static final float DEFAULT_CAPTION_OFFSET_M = -29f;
    public static final float DEFAULT_CAPTION_OFFSET_L = -22f;
    public static final float DEFAULT_BOOKMARK_X1 = 379f;
    public static final float DEFAULT_BOOKMARK_Y1 = 0f;
    public static final float DEFAULT_BOOKMARK_X2 = 359f;
    public static final float DEFAULT_BOOKMARK_Y2 = 53f;
    public static final float DEFAULT_BOOKMARK_X3 = 329f;
    public static final float DEFAULT_BOOKMARK_Y3 = 42f;
    public static final float DEFAULT_BOOKMARK_WIDTH = 180f;
    public static final float DEFAULT_BOOKMARK_HEIGHT = 42f;
    /**
     * Cover widths and offsets by size. The constructor's fallbacks use the same numbers, and the
     * getters scale them, so the 98-unit medium width is 147 at scale 1.5.
     */
    public static final float DEFAULT_COVER_WIDTH_S = 78f;
    public static final float DEFAULT_COVER_WIDTH_M = 98f;
    public static final float DEFAULT_COVER_WIDTH_L = 133f;
    public static final float DEFAULT_COVER_OFFSET_S = -270f;
    public static final float DEFAULT_COVER_OFFSET_M = -230f;
    public static final float DEFAULT_COVER_OFFSET_L = -190f;
    public static final float DEFAULT_FLY_OFFSET_S = -445f;
    public static final float DEFAULT_FLY_OFFSET_M = -400f;
    public static final float DEFAULT_FLY_OFFSET_L = -330f;
    public static final float SPREAD_STEP_COUNT = 3f;
    public static final float DEFAULT_CAMERA_X = 30f;
    public static final float DEFAULT_CAMERA_Y = 0f;
    public static final float DEFAULT_CAMERA_Z = -200f;
    public static final float DEFAULT_GRAPH_X = 50f;
    public static final float DEFAULT_GRAPH_Y = -400f;
    public static final float DEFAULT_GRAPH_OFFSET_X = -100f;
    public static final float DEFAULT_GRAPH_OFFSET_Y = -400f;
    private static final float DEFAULT_STATUS_PANEL_WIDTH = 220f;
    private static final float DEFAULT_STATUS_PANEL_HEIGHT = 220f;
    private static final float DEFAULT_STATUS_ICON_LEFT = 16f;
    private static final float DEFAULT_STATUS_ICON_SIZE = 42f;
    private static final float DEFAULT_STATUS_TEXT_LEFT = 73f;
    public static final float DEFAULT_STATUS_TITLE_X = -141f;
    public static final float DEFAULT_STATUS_TITLE_Y = -24f;
    public static final float DEFAULT_STATUS_TEXT_X = 284f;
    public static final float DEFAULT_STATUS_TEXT_Y = -4f;
    public static final float DEFAULT_STATUS_TEXT_WIDTH = 264f;
    public static final float DEFAULT_STATUS_TEXT_HEIGHT = 212f;
    public static final float DEFAULT_STATUS_LINE_SPACING = 10f;
    public static final float DEFAULT_STATUS_MARGIN_TOP = 12f;
    public static final float DEFAULT_STATUS_GAP_TOP = 8f;
    public static final float DEFAULT_STATUS_GAP_BOTTOM = 8f;
    public static final float DEFAULT_STATUS_GAP_LEFT = 8f;
    public static final float DEFAULT_STATUS_GAP_RIGHT = 8f;
    public static final float DEFAULT_STATUS_GAP_INNER = 8f;
    public static final float DEFAULT_STATUS_PANEL_OFFSET = 547f;
    public static final int STATUS_LINE_COUNT = 3;
    public static final int STATUS_LINE_MIN = 1;
    protected static final float DEFAULT_DIALOG_WIDTH_LARGE = 728f;
    protected static final float DEFAULT_DIALOG_WIDTH_MEDIUM = 688f;
    protected static final float DEFAULT_DIALOG_WIDTH_SMALL = 624f;
    protected static final float DEFAULT_DIALOG_HEIGHT = 600f;
    public static final int PROGRESS_MIN = 0;
    public static final int PROGRESS_MAX = 10;
    public static final int GAUGE_LEFT = 50;
    public static final int GAUGE_TOP = 54;
    public static final int GAUGE_HEIGHT = 26;
    public static final int GAUGE_WIDTH = 86;
    public static final int GAUGE_INNER_HEIGHT = 22;
    public static final int GAUGE_INNER_WIDTH = 82;
    public static final int GAUGE_SEGMENTS = 15;
    public static final float GAUGE_MIN_RATIO = 0.2f;
    public static final float GAUGE_ASPECT = 1.64f;
    public static final int GAUGE_TOP_ALT = 54;
    public static final int GAUGE_HEIGHT_ALT = 26;
    public static final float TILT_STEP = 0.03f;
    public static final float TILT_LIMIT = 0.1f;
    public static final float DRIFT_X = -0.01f;
    public static final float DRIFT_Y = -0.02f;
    public static final float DEPTH_OFFSET = -0.5f;
    public static final float ROTATION_MIN = 0f;
    public static final float ROTATION_MAX = 1f;

    /** 800x480. */
    private static final String layout480x800 = "480_800";
    /** 854x480. */
    private static final String layout480x854 = "480_854";
    /** 960x540. */
    private static final String layout540x960 = "540_960";
    /** 960x640. */
    private static final String layout640x960 = "640_960";

    /** 外枠サイズ[mm]. */
    private static int frameWidthMm = 7;
    /** 余白サイズ[mm]. */
    private static int marginMm = 5;
    /** パディングサイズ[mm]. */
    private static int paddingMm = 5;
    private static int reservedMm = 7;
    /** 外枠サイズ[mm](大画面). */
    private static int frameWidthMmLarge = 10;
    /** 余白サイズ[mm](大画面). */
    private static int marginMmLarge = 7;
    /** パディングサイズ[mm](大画面). */
    private static int paddingMmLarge = 7;
    private static int reservedMmLarge = 10;

    /**
     * コンテキスト.
     */
    public static Context appContext;

    /**
     * スタイル属性.
     */
    private static TypedArray styleArray;

    public static int screenMode;

    /** Display density in dots per inch, 160 times the density; DeskApp sets it once. */
    public static int densityDpi;

    /** Short side of the display in dp, set with the display size. */
    public static float displaySizeDp;

    /** 画面幅. */
    public static int screenWidth;

    /** 画面高さ. */
    public static int screenHeight;

    /**
     * スケール.
     */
    public static float scale = 1f;

    /**
     * レイアウト名.
     */
    private static String layoutName = "";

    /**
     * インスタンス.
     */
    private static LayoutScale instance;

    /** 最小サイズ. */
    private static int minSize;

    /** 最大サイズ. */
    private static int maxSize;

    /**
     * 大画面デバイスフラグ.
     */
    private boolean isLargeDisplay;

    /**
     * X方向のDPI.
     */
    private float xdpi;

    private float extraLeft;
    private float extraTop;
    private float spareValue;
    private float extraWidth;
    private float extraHeight;
    private float zOffset;

    /**
     * Base-unit sizes filled by the constructor. Their getters multiply by the static scale at
     * call time, not when the value is stored, so a scale change after construction shows in the
     * next getter call even before any rebuild.
     */
    private float contentBaseWidth;
    private float screenBaseWidth;
    private float headerHeight;
    private float headerMargin;
    private float activeTop;
    private float activeSpacing;
    private float activeLeft;
    private float activeHeight;
    private float scrollBarWidth;
    private float scrollBarBase;
    private float scrollBarLength;
    private float scrollBarMargin;
    private float detailWidth;
    private float detailHeight;
    private float detailLeft;
    private float detailTop;
    private float voteLeft;
    private float voteTop;
    /**
     * getRatingScale returns this as it is, without multiplying by scale; it is 2 when the
     * attribute is absent.
     */
    private float ratingScale;
    private float ratingWidth;
    private float ratingHeight;
    private float statsLeft;
    private float statsTop;
    private float statsOffset;
    private float statsHeight;
    private float remainLeft;
    private float remainTop;
    private float remainOffset;
    private float remainHeight;
    private float historyLeft;
    private float historyTop;
    private float historyWidth;
    private float historyHeight;
    private float standbyLeft;
    private float standbyTop;
    private float standbyWidth;
    private float standbyHeight;

    /**
     * 自動休止遷移時間.
     */
    private long timeoutMillis;

    /**
     * Aspect pair used by getIconSize: a fixed width of 160 against the unscaled header height.
     * With a 60-unit header the icon is 160 by 60, about 2.67 times as wide as it is high.
     */
    private float iconAspectWidth;
    private float iconAspectHeight;
    /**
     * Unscaled thumbnail measures. The thumbnail getters multiply them by ratios of the footer
     * height and column width to these same values, so only their proportions affect the results
     * there.
     */
    private float thumbnailWidth;
    private float thumbnailInnerHeight;
    private float thumbnailHeight;
    private float pauseTextWidth;
    private float pauseTextHeight;
    private float buttonWidthSmall;
    private float buttonWidthMedium;
    private float buttonWidthLarge;
    private float bottomMargin;
    private float dialogWidthLarge;
    private float dialogWidthMedium;
    private float dialogWidthSmall;
    private float dialogHeightLarge;
    private float dialogHeightMedium;
    private float dialogHeightSmall;
    private float listItemHeight;
    private float listItemTop;
    private float listItemGap;
    private float listItemWidth;
    private float menuItemWidthS;
    private float menuItemHeightS;
    private float menuItemWidthM;
    private float menuItemHeightM;
    private float menuItemWidthL;
    private float menuItemHeightL;
    private float menuIconLeft;
    private float menuIconSize;
    private float menuTextLeft;
    private float listWidthS;
    private float listHeightS;
    private float listWidthM;
    private float listHeightM;
    private float listWidthL;
    private float listHeightL;
    private float listIconLeftS;
    private float listIconSizeS;
    private float listIconLeftM;
    private float listIconSizeM;
    private float listIconLeftL;
    private float listIconSizeL;
    private float listTextLeft;
    private float gridWidthS;
    private float gridHeightS;
    private float gridWidthM;
    private float gridHeightM;
    private float gridWidthL;
    private float gridHeightL;
    private float gridIconLeftS;
    private float gridIconSizeS;
    private float gridIconLeftM;
    private float gridIconSizeM;
    private float gridIconLeftL;
    private float gridIconSizeL;
    private float gridTextLeft;
    private float labelWidthS;
    private float labelHeightS;
    private float labelWidthM;
    private float labelHeightM;
    private float labelWidthL;
    private float labelHeightL;
    private float smallIconX;
    private float smallIconY;
    private float mediumIconX;
    private float mediumIconY;
    private float largeIconX;
    private float largeIconY;
    private float smallBadgeX;
    private float smallBadgeY;
    private float mediumBadgeX;
    private float mediumBadgeY;
    private float largeBadgeX;
    private float largeBadgeY;
    private float captionWidth;
    private float captionHeight;
    private float captionOffsetS;
    private float captionOffsetM;
    private float captionOffsetL;
    private float bookmarkX1;
    private float bookmarkY1;
    private float bookmarkX2;
    private float bookmarkY2;
    private float bookmarkX3;
    private float bookmarkY3;
    private float bookmarkWidth;
    private float bookmarkHeight;
    private float coverWidthS;
    private float coverWidthM;
    private float coverWidthL;
    private float coverOffsetS;
    private float coverOffsetM;
    private float coverOffsetL;
    /**
     * Spread widths and steps are fixed numbers set in the constructor. Their getters return them
     * without multiplying by scale.
     */
    private float spreadWidthS;
    private float spreadWidthM;
    private float spreadWidthL;
    private float spreadStepS;
    private float spreadStepM;
    private float spreadStepL;
    private float flyOffsetS;
    private float flyOffsetM;
    private float flyOffsetL;
    /**
     * Camera coordinates, returned by their getters without scaling, unlike the other positions in
     * this class.
     */
    private float cameraX;
    private float cameraY;
    private float cameraZ;

    /**
     * ページ表示テクスチャ.
     */
    private TextTexture.TextStyle pageTexture;

    /**
     * ページ表示テクスチャ(大).
     */
    private TextTexture.TextStyle pageTextureAlt;

    private float statusPanelWidth;
    private float statusPanelHeight;
    private float statusIconLeft;
    private float statusIconSize;
    private float statusTextLeft;
    private float statusTitleX;
    private float statusTitleY;
    private float statusTextX;
    private float statusTextY;
    private float statusTextWidth;
    private float statusTextHeight;
    private float statusLineSpacing;
    private float statusMarginTop;
    private float statusGapTop;
    private float statusGapBottom;
    private float statusGapLeft;
    private float statusGapRight;
    private float statusGapInner;
    private float statusPanelOffset;

    /**
     * ステータステクスチャ.
     */
    private TextTexture.TextStyle statusTitleTexture;
    /**
     * The status styles share one set of settings and differ only in text size, colour, line
     * limits and the spare field; statusAlertTexture is the only red one.
     */
    private TextTexture.TextStyle statusLabelTexture;
    private TextTexture.TextStyle statusAlertTexture;
    private TextTexture.TextStyle statusValueTexture;
    private TextTexture.TextStyle statusDetailTexture;
    private TextTexture.TextStyle statusNoteTexture;
    private TextTexture.TextStyle statusFooterTexture;

    /**
     * Graph position, offsets and size in base units; their getters multiply them by scale, and
     * getGraphSize also truncates.
     */
    private float graphX;
    private float graphY;
    private float graphOffsetX;
    private float graphOffsetY;
    private float graphSize;

    /**
     * コンストラクタ.
     */
    private LayoutScale(Context context, TypedArray array) {

        // getInstance calls this with two nulls when init has not run. Returning here leaves every
        // field at Java's default (0, false or null), so the base-unit getters return 0 and the
        // texture getters return null.
        if (array == null || context == null) {
            return;
        }

        // The display and its metrics are read once per object. setDisplaySize builds a new
        // object, which reads them again.
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The tablet test chooses the larger millimetre set (10, 7, 7) over the smaller one (7, 5,
        // 5) for frame, margin and padding.
        this.isLargeDisplay = BookshelfUtil.isTablet(display);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Horizontal dots per inch, the only input mmToPixels uses besides the millimetres. It
        // must be set before getFrameSize is called near the end of this constructor.
        xdpi = metrics.xdpi;

        // Falls back to 600 base units, the width the scale is measured against. screenBaseWidth
        // copies it, so getDisplayWidth and getContentWidth return the same value.
        contentBaseWidth = array.getFloat(Styleable.contentBaseWidth, 600f);
        screenBaseWidth = contentBaseWidth;
        // Flags 2 and 3 take the header from the style array and reuse it for the margin; any
        // other flag uses the fixed 76 and 50. For example, flag 1 at scale 1.5 gives a
        // getHeaderHeight of 114 and a getHeaderMargin of 75.
        if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
            headerMargin = headerHeight = array.getFloat(Styleable.headerHeight, 60f);
        } else {
            headerHeight = 76f;
            headerMargin = 50f;
        }
        // Active-area positions come from the array, with fallbacks of 60 top, 15 spacing, 160
        // left and 45 high; each is multiplied by scale in its getter.
        activeTop = array.getFloat(Styleable.activeTop, 60f);
        activeSpacing = array.getFloat(Styleable.activeSpacing, 15f);
        activeLeft = array.getFloat(Styleable.activeLeft, 160f);
        activeHeight = array.getFloat(Styleable.activeHeight, 45f);
        // The scroll bar figures are fixed here rather than read from the array.
        // getScrollBarScaledWidth and getScrollBarScaledLength divide by the 50-unit base to size
        // the bar by the millimetre margin instead of by scale.
        scrollBarWidth = 160f;
        scrollBarBase = 50f;
        scrollBarLength = 320f;
        scrollBarMargin = 15f;
        detailWidth = array.getFloat(Styleable.detailWidth, 340f);
        detailHeight = array.getFloat(Styleable.detailHeight, 60f);
        detailLeft = array.getFloat(Styleable.detailLeft, 130f);
        detailTop = array.getFloat(Styleable.detailTop, 0f);
        voteLeft = array.getFloat(Styleable.voteLeft, 130f);
        voteTop = array.getFloat(Styleable.voteTop, 0f);
        ratingScale = array.getFloat(Styleable.ratingScale, 2f);
        ratingWidth = array.getFloat(Styleable.ratingWidth, 340f);
        // Rating, history and standby heights follow the same flag rule as the header: they come
        // from the array for flags 2 and 3 and are otherwise a fixed 76. The rating height feeds
        // getContentAreaHeight and getHeaderTotalHeight.
        if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
            ratingHeight = array.getFloat(Styleable.ratingHeight, 60f);
        } else {
            ratingHeight = 76f;
        }
        statsLeft = array.getFloat(Styleable.statsLeft, 130f);
        statsTop = array.getFloat(Styleable.statsTop, 0f);
        statsOffset = array.getFloat(Styleable.statsOffset, 0f);
        statsHeight = array.getFloat(Styleable.statsHeight, 60f);

        remainLeft = array.getFloat(Styleable.remainLeft, 470f);
        remainTop = array.getFloat(Styleable.remainTop, 0f);
        remainOffset = array.getFloat(Styleable.remainOffset, 0f);
        remainHeight = array.getFloat(Styleable.remainHeight, 60f);

        historyLeft = array.getFloat(Styleable.historyLeft, 0f);
        historyTop = array.getFloat(Styleable.historyTop, 0f);
        historyWidth = array.getFloat(Styleable.historyWidth, 130f);
        if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
            historyHeight = array.getFloat(Styleable.historyHeight, 60f);
        } else {
            historyHeight = 76f;
        }

        standbyLeft = array.getFloat(Styleable.standbyLeft, 470f);
        standbyTop = array.getFloat(Styleable.standbyTop, 0f);
        standbyWidth = array.getFloat(Styleable.standbyWidth, 130f);
        if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
            standbyHeight = array.getFloat(Styleable.standbyHeight, 60f);
        } else {
            standbyHeight = 76f;
        }

        // 自動休止時間(秒をミリ秒に変換)
        timeoutMillis = array.getInteger(Styleable.timeout, 10800) * 1000L;

        // This must come after the header branch above, because iconAspectHeight copies the
        // unscaled headerHeight. Read any earlier, it would copy 0, and getIconSize would divide
        // by zero and get an infinite fit width.
        iconAspectWidth = 160f;
        iconAspectHeight = headerHeight;

        // Flags 2 and 3 read the thumbnail from the array, with fallbacks of 200 wide, 100 inner
        // and 79 high; other flags use the fixed 384, 128 and 84.
        if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
            thumbnailWidth = array.getFloat(Styleable.thumbnailWidth, 200f);
            thumbnailInnerHeight = array.getFloat(Styleable.thumbnailInnerHeight, 100f);
            thumbnailHeight = array.getFloat(Styleable.thumbnailHeight, 79f);
        } else {
            thumbnailWidth = 384f;
            thumbnailInnerHeight = 128f;
            thumbnailHeight = 84f;
        }

        pauseTextWidth = array.getFloat(Styleable.pauseTextWidth, 200f);
        pauseTextHeight = array.getFloat(Styleable.pauseTextHeight, 60f);

        buttonWidthSmall = array.getFloat(Styleable.buttonWidthSmall, 200f);
        buttonWidthMedium = array.getFloat(Styleable.buttonWidthMedium, 250f);
        buttonWidthLarge = array.getFloat(Styleable.buttonWidthLarge, 300f);

        bottomMargin = array.getFloat(Styleable.bottomMargin, 12f);

        // Dialog widths fall back to 728, 688 and 624 for large, medium and small, and all three
        // heights fall back to 600. Each getter multiplies by scale and truncates.
        dialogWidthLarge = array.getFloat(Styleable.dialogWidthLarge, 728f);
        dialogWidthMedium = array.getFloat(Styleable.dialogWidthMedium, 688f);
        dialogWidthSmall = array.getFloat(Styleable.dialogWidthSmall, 624f);
        dialogHeightLarge = array.getFloat(Styleable.dialogHeightLarge, 600f);
        dialogHeightMedium = array.getFloat(Styleable.dialogHeightMedium, 600f);
        dialogHeightSmall = array.getFloat(Styleable.dialogHeightSmall, 600f);

        // List rows default to 60 high, 40 from the top and 38 apart. The width again depends on
        // the flag: 44 from the array for flags 2 and 3, otherwise a fixed 58.
        listItemHeight = array.getFloat(Styleable.listItemHeight, 60f);
        listItemTop = array.getFloat(Styleable.listItemTop, 40f);
        listItemGap = array.getFloat(Styleable.listItemGap, 38f);
        if (AppConstants.getDefaultFlag() == 2 || AppConstants.getDefaultFlag() == 3) {
            listItemWidth = array.getFloat(Styleable.listItemWidth, 44f);
        } else {
            listItemWidth = 58f;
        }

        menuItemWidthS = array.getFloat(Styleable.menuItemWidthS, 110f);
        menuItemHeightS = array.getFloat(Styleable.menuItemHeightS, 110f);
        menuItemWidthM = array.getFloat(Styleable.menuItemWidthM, 150f);
        menuItemHeightM = array.getFloat(Styleable.menuItemHeightM, 150f);
        menuItemWidthL = array.getFloat(Styleable.menuItemWidthL, 190f);
        menuItemHeightL = array.getFloat(Styleable.menuItemHeightL, 190f);
        menuIconLeft = array.getFloat(Styleable.menuIconLeft, 16f);
        menuIconSize = array.getFloat(Styleable.menuIconSize, 48f);
        menuTextLeft = array.getFloat(Styleable.menuTextLeft, 73f);

        listWidthS = array.getFloat(Styleable.listWidthS, 110f);
        listHeightS = array.getFloat(Styleable.listHeightS, 110f);
        listWidthM = array.getFloat(Styleable.listWidthM, 150f);
        listHeightM = array.getFloat(Styleable.listHeightM, 150f);
        listWidthL = array.getFloat(Styleable.listWidthL, 190f);
        listHeightL = array.getFloat(Styleable.listHeightL, 190f);
        listIconLeftS = array.getFloat(Styleable.listIconLeftS, 20f);
        listIconSizeS = array.getFloat(Styleable.listIconSizeS, 48f);
        listIconLeftM = array.getFloat(Styleable.listIconLeftM, 20f);
        listIconSizeM = array.getFloat(Styleable.listIconSizeM, 48f);
        listIconLeftL = array.getFloat(Styleable.listIconLeftL, 20f);
        listIconSizeL = array.getFloat(Styleable.listIconSizeL, 48f);
        listTextLeft = array.getFloat(Styleable.listTextLeft, 73f);

        gridWidthS = array.getFloat(Styleable.gridWidthS, 110f);
        gridHeightS = array.getFloat(Styleable.gridHeightS, 110f);
        gridWidthM = array.getFloat(Styleable.gridWidthM, 150f);
        gridHeightM = array.getFloat(Styleable.gridHeightM, 150f);
        gridWidthL = array.getFloat(Styleable.gridWidthL, 190f);
        gridHeightL = array.getFloat(Styleable.gridHeightL, 190f);
        gridIconLeftS = array.getFloat(Styleable.gridIconLeftS, 16f);
        gridIconSizeS = array.getFloat(Styleable.gridIconSizeS, 48f);
        gridIconLeftM = array.getFloat(Styleable.gridIconLeftM, 16f);
        gridIconSizeM = array.getFloat(Styleable.gridIconSizeM, 48f);
        gridIconLeftL = array.getFloat(Styleable.gridIconLeftL, 16f);
        gridIconSizeL = array.getFloat(Styleable.gridIconSizeL, 48f);
        gridTextLeft = array.getFloat(Styleable.gridTextLeft, 104f);

        labelWidthS = array.getFloat(Styleable.labelWidthS, 120f);
        labelHeightS = array.getFloat(Styleable.labelHeightS, 30f);
        labelWidthM = array.getFloat(Styleable.labelWidthM, 150f);
        labelHeightM = array.getFloat(Styleable.labelHeightM, 30f);
        labelWidthL = array.getFloat(Styleable.labelWidthL, 180f);
        labelHeightL = array.getFloat(Styleable.labelHeightL, 30f);

        smallIconX = array.getFloat(Styleable.smallIconX, -192f);
        smallIconY = array.getFloat(Styleable.smallIconY, -3f);
        mediumIconX = array.getFloat(Styleable.mediumIconX, -171f);
        mediumIconY = array.getFloat(Styleable.mediumIconY, -3f);
        largeIconX = array.getFloat(Styleable.largeIconX, -137f);
        largeIconY = array.getFloat(Styleable.largeIconY, -4f);
        smallBadgeX = array.getFloat(Styleable.smallBadgeX, 170f);
        smallBadgeY = array.getFloat(Styleable.smallBadgeY, -38f);
        mediumBadgeX = array.getFloat(Styleable.mediumBadgeX, 191f);
        mediumBadgeY = array.getFloat(Styleable.mediumBadgeY, -57f);
        largeBadgeX = array.getFloat(Styleable.largeBadgeX, 226f);
        largeBadgeY = array.getFloat(Styleable.largeBadgeY, -92f);
        captionWidth = array.getFloat(Styleable.captionWidth, 192f);
        captionHeight = array.getFloat(Styleable.captionHeight, 35f);
        captionOffsetS = array.getFloat(Styleable.captionOffsetS, -30f);
        captionOffsetM = array.getFloat(Styleable.captionOffsetM, -29f);
        captionOffsetL = array.getFloat(Styleable.captionOffsetL, -22f);

        bookmarkX1 = array.getFloat(Styleable.bookmarkX1, 379f);
        bookmarkY1 = array.getFloat(Styleable.bookmarkY1, 0f);
        bookmarkX2 = array.getFloat(Styleable.bookmarkX2, 359f);
        bookmarkY2 = array.getFloat(Styleable.bookmarkY2, 53f);
        bookmarkX3 = array.getFloat(Styleable.bookmarkX3, 329f);
        array.getFloat(Styleable.bookmarkY3, 42f);
        // 読み込んだ値は使わず、位置はすべて0にする
        bookmarkX1 = 0;
        bookmarkX2 = 0;
        bookmarkX3 = 0;
        bookmarkY1 = 0;
        bookmarkY2 = 0;
        bookmarkY3 = 0;
        // Of the bookmark values, only width and height are kept from the array; at scale 1.5 they
        // give 270 by 63.
        bookmarkWidth = array.getFloat(Styleable.bookmarkWidth, 180f);
        bookmarkHeight = array.getFloat(Styleable.bookmarkHeight, 42f);
        coverWidthS = array.getFloat(Styleable.coverWidthS, 78f);
        coverWidthM = array.getFloat(Styleable.coverWidthM, 98f);
        coverWidthL = array.getFloat(Styleable.coverWidthL, 133f);
        coverOffsetS = array.getFloat(Styleable.coverOffsetS, -270f);
        coverOffsetM = array.getFloat(Styleable.coverOffsetM, -230f);
        coverOffsetL = array.getFloat(Styleable.coverOffsetL, -190f);
        // Spread widths are fixed at 8, 17 and 36. Each step divides its width by a count, giving
        // 1, 3.4 and 12.
        spreadWidthS = 8f;
        spreadWidthM = 17f;
        spreadWidthL = 36f;
        spreadStepS = 8f / 8f;
        spreadStepM = 17f / 5f;
        spreadStepL = 36f / 3f;
        flyOffsetS = array.getFloat(Styleable.flyOffsetS, -445f);
        flyOffsetM = array.getFloat(Styleable.flyOffsetM, -400f);
        flyOffsetL = array.getFloat(Styleable.flyOffsetL, -330f);
        // Camera coordinates fall back to (30, 0, -200).
        cameraX = array.getFloat(Styleable.cameraX, 30f);
        cameraY = array.getFloat(Styleable.cameraY, 0f);
        cameraZ = array.getFloat(Styleable.cameraZ, -200f);

        // The page styles fix their text size and padding from the scale current at construction:
        // at scale 1.5 the text size is 24 and the padding is 6. captionWidth and captionHeight
        // are assigned above, so maxWidth and maxHeight get their real values (288 by 52 at scale
        // 1.5).
        pageTexture = new TextTexture.TextStyle();
        pageTexture.sizeMode = 3;
        pageTexture.textSize = scale * 16f;
        pageTexture.bold = false;
        pageTexture.verticalAlign = 3;
        pageTexture.align = 1;
        pageTexture.alpha = 1f;
        pageTexture.red = 0f;
        pageTexture.green = 0f;
        pageTexture.blue = 0f;
        pageTexture.shadow = true;
        pageTexture.shadowColor = -1;
        pageTexture.maxWidth = (int) getCaptionWidth();
        pageTexture.maxHeight = (int) getCaptionHeight();
        pageTexture.padding = (int) (scale * 4f);

        // The alternate page style matches the one above except for a 24-unit text size, which is
        // 36 at scale 1.5. setTextureColor recolours both styles together.
        pageTextureAlt = new TextTexture.TextStyle();
        pageTextureAlt.sizeMode = 3;
        pageTextureAlt.textSize = 24f * scale;
        pageTextureAlt.bold = false;
        pageTextureAlt.verticalAlign = 3;
        pageTextureAlt.align = 1;
        pageTextureAlt.alpha = 1f;
        pageTextureAlt.red = 0f;
        pageTextureAlt.green = 0f;
        pageTextureAlt.blue = 0f;
        pageTextureAlt.shadow = true;
        pageTextureAlt.shadowColor = -1;
        pageTextureAlt.maxWidth = (int) getCaptionWidth();
        pageTextureAlt.maxHeight = (int) getCaptionHeight();
        pageTextureAlt.padding = (int) (scale * 4f);

        // The status measures must be read before the status styles below, whose maxWidth and
        // maxHeight call getStatusTextWidth and getStatusTextHeight. Those are 264 by 212 base
        // units, or 396 by 318 at scale 1.5.
        statusPanelWidth = array.getFloat(Styleable.statusPanelWidth, 220f);
        statusPanelHeight = array.getFloat(Styleable.statusPanelHeight, 220f);
        statusIconLeft = array.getFloat(Styleable.statusIconLeft, 16f);
        statusIconSize = array.getFloat(Styleable.statusIconSize, 42f);
        statusTextLeft = array.getFloat(Styleable.statusTextLeft, 73f);
        statusTitleX = array.getFloat(Styleable.statusTitleX, -141f);
        statusTitleY = array.getFloat(Styleable.statusTitleY, -24f);
        statusTextX = array.getFloat(Styleable.statusTextX, 284f);
        statusTextY = array.getFloat(Styleable.statusTextY, -4f);
        statusTextWidth = array.getFloat(Styleable.statusTextWidth, 264f);
        statusTextHeight = array.getFloat(Styleable.statusTextHeight, 212f);
        statusLineSpacing = array.getFloat(Styleable.statusLineSpacing, 10f);
        statusMarginTop = array.getFloat(Styleable.statusMarginTop, 12f);
        statusGapTop = array.getFloat(Styleable.statusGapTop, 8f);
        statusGapBottom = array.getFloat(Styleable.statusGapBottom, 8f);
        statusGapLeft = array.getFloat(Styleable.statusGapLeft, 8f);
        statusGapRight = array.getFloat(Styleable.statusGapRight, 8f);
        statusGapInner = array.getFloat(Styleable.statusGapInner, 8f);
        statusPanelOffset = array.getFloat(Styleable.statusPanelOffset, 547f);

        statusTitleTexture = new TextTexture.TextStyle();
        statusTitleTexture.sizeMode = 3;
        // Unlike the page styles, the status styles keep a fixed text size (24 for the title, 16
        // for the rest) that does not follow scale; only their padding and size limits do.
        statusTitleTexture.textSize = 24f;
        statusTitleTexture.bold = false;
        statusTitleTexture.verticalAlign = 3;
        statusTitleTexture.align = 1;
        statusTitleTexture.alpha = 1f;
        statusTitleTexture.red = 0f;
        statusTitleTexture.green = 0f;
        statusTitleTexture.blue = 0f;
        statusTitleTexture.shadow = true;
        statusTitleTexture.shadowColor = -1;
        statusTitleTexture.maxWidth = getStatusTextWidth();
        statusTitleTexture.maxHeight = getStatusTextHeight();
        statusTitleTexture.padding = (int) (scale * 4f);
        // Only the title sets a line limit of 2 and a line spacing of 10, both plain numbers that
        // are not multiplied by scale.
        statusTitleTexture.maxLines = 2;
        statusTitleTexture.lineSpacing = 10;
        statusTitleTexture.spare = 2;

        statusLabelTexture = new TextTexture.TextStyle();
        statusLabelTexture.sizeMode = 3;
        statusLabelTexture.textSize = 16f;
        statusLabelTexture.bold = false;
        statusLabelTexture.verticalAlign = 3;
        statusLabelTexture.align = 1;
        statusLabelTexture.alpha = 1f;
        statusLabelTexture.red = 0f;
        statusLabelTexture.green = 0f;
        statusLabelTexture.blue = 0f;
        statusLabelTexture.shadow = true;
        statusLabelTexture.shadowColor = -1;
        statusLabelTexture.maxWidth = getStatusTextWidth();
        statusLabelTexture.maxHeight = getStatusTextHeight();
        statusLabelTexture.padding = (int) (scale * 4f);
        statusLabelTexture.spare = 8;

        statusAlertTexture = new TextTexture.TextStyle();
        statusAlertTexture.sizeMode = 3;
        statusAlertTexture.textSize = 16f;
        statusAlertTexture.bold = false;
        statusAlertTexture.verticalAlign = 3;
        statusAlertTexture.align = 1;
        statusAlertTexture.alpha = 1f;
        // The alert style is the only status style with red set to 1; its other channels match the
        // label style.
        statusAlertTexture.red = 1f;
        statusAlertTexture.green = 0f;
        statusAlertTexture.blue = 0f;
        statusAlertTexture.shadow = true;
        statusAlertTexture.shadowColor = -1;
        statusAlertTexture.maxWidth = getStatusTextWidth();
        statusAlertTexture.maxHeight = getStatusTextHeight();
        statusAlertTexture.padding = (int) (scale * 4f);
        statusAlertTexture.spare = 8;

        statusValueTexture = new TextTexture.TextStyle();
        statusValueTexture.sizeMode = 3;
        statusValueTexture.textSize = 16f;
        statusValueTexture.bold = false;
        statusValueTexture.verticalAlign = 3;
        statusValueTexture.align = 1;
        statusValueTexture.alpha = 1f;
        statusValueTexture.red = 0f;
        statusValueTexture.green = 0f;
        statusValueTexture.blue = 0f;
        statusValueTexture.shadow = true;
        statusValueTexture.shadowColor = -1;
        statusValueTexture.maxWidth = getStatusTextWidth();
        statusValueTexture.maxHeight = getStatusTextHeight();
        statusValueTexture.padding = (int) (scale * 4f);
        statusValueTexture.spare = 8;

        statusDetailTexture = new TextTexture.TextStyle();
        statusDetailTexture.sizeMode = 3;
        statusDetailTexture.textSize = 16f;
        statusDetailTexture.bold = false;
        statusDetailTexture.verticalAlign = 3;
        statusDetailTexture.align = 1;
        statusDetailTexture.alpha = 1f;
        statusDetailTexture.red = 0f;
        statusDetailTexture.green = 0f;
        statusDetailTexture.blue = 0f;
        statusDetailTexture.shadow = true;
        statusDetailTexture.shadowColor = -1;
        statusDetailTexture.maxWidth = getStatusTextWidth();
        statusDetailTexture.maxHeight = getStatusTextHeight();
        statusDetailTexture.padding = (int) (scale * 4f);
        statusDetailTexture.spare = 8;

        statusNoteTexture = new TextTexture.TextStyle();
        statusNoteTexture.sizeMode = 3;
        statusNoteTexture.textSize = 16f;
        statusNoteTexture.bold = false;
        statusNoteTexture.verticalAlign = 3;
        statusNoteTexture.align = 1;
        statusNoteTexture.alpha = 1f;
        statusNoteTexture.red = 0f;
        statusNoteTexture.green = 0f;
        statusNoteTexture.blue = 0f;
        statusNoteTexture.shadow = true;
        statusNoteTexture.shadowColor = -1;
        statusNoteTexture.maxWidth = getStatusTextWidth();
        statusNoteTexture.maxHeight = getStatusTextHeight();
        statusNoteTexture.padding = (int) (scale * 4f);
        statusNoteTexture.spare = 8;

        // The footer style has the same settings as the value style, except that it sets no spare
        // value, so that field keeps TextStyle's own default.
        statusFooterTexture = new TextTexture.TextStyle();
        statusFooterTexture.sizeMode = 3;
        statusFooterTexture.textSize = 16f;
        statusFooterTexture.bold = false;
        statusFooterTexture.verticalAlign = 3;
        statusFooterTexture.align = 1;
        statusFooterTexture.alpha = 1f;
        statusFooterTexture.red = 0f;
        statusFooterTexture.green = 0f;
        statusFooterTexture.blue = 0f;
        statusFooterTexture.shadow = true;
        statusFooterTexture.shadowColor = -1;
        statusFooterTexture.maxWidth = getStatusTextWidth();
        statusFooterTexture.maxHeight = getStatusTextHeight();
        statusFooterTexture.padding = (int) (scale * 4f);

        // Graph position and offsets fall back to (50, -400) and (-100, -400); the graph size
        // falls back to 250.
        graphX = array.getFloat(Styleable.graphX, 50f);
        graphY = array.getFloat(Styleable.graphY, -400f);
        graphOffsetX = array.getFloat(Styleable.graphOffsetX, -100f);
        graphOffsetY = array.getFloat(Styleable.graphOffsetY, -400f);
        graphSize = array.getFloat(Styleable.graphSize, 250f);

        // layoutName is static and set by setDisplaySize, so this logs the name chosen before this
        // object was built, or the initial value if none has been chosen yet.
        Logger.logDebug("DESK", layoutName);

        // デバイスサイズ計算
        int dispWidth = metrics.widthPixels;
        int dispHeight = metrics.heightPixels;

        Logger.logDebug("LayoutInfo", "disp size is selected from metrics");

        // 短辺を幅、長辺を高さとして扱う
        if (dispWidth > dispHeight) {
            // For example, a 1920 by 1080 landscape metric becomes width 1080 and height 1920, the
            // same as in portrait, so the aspect below does not depend on orientation.
            int temp = dispWidth;
            dispWidth = dispHeight;
            dispHeight = temp;
        }

        // The aspect is only logged. It subtracts the frame and the footer from the long side,
        // both being the frame size in pixels: at 1920 by 1080 with a 44 px frame it is (1920 -
        // 88) / 1080, about 1.70.
        Object[] messages = new Object[1];
        float dispAspect = (float) (dispHeight - getFrameSize() - getFooterHeight()) / dispWidth;
        Logger.logDebug("LayoutInfo", "DispWidth = " + dispWidth + ", DispHeight = " + dispHeight + ", Density = "
                + metrics.density);
        messages[0] = "DispAspect = " + dispAspect + ", SCALE_ALPHA = " + scale;
        Logger.logDebug("LayoutInfo", messages);
    }

    /**
     * ミリメートルをピクセルに変換する.
     * @param mm mm
     * @return px
     */
    private float mmToPixels(float mm) {
        // 0.03937008 is inches per millimetre (1/25.4), so the result is millimetres times dots
        // per inch. For example, 7 mm at 160 xdpi is about 44.1 px. On an object built without a
        // context, xdpi is 0, and so is every result.
        return mm * xdpi * 0.03937008f;
    }

    /**
     * 初期化.
     * @param context context
     * @param values styled attributes
     */
    public static void init(Context context, TypedArray values) {
        // The object is built before the context and array are stored, but the constructor
        // receives them directly; they are stored so that setDisplaySize can rebuild later. The
        // constructor uses the static scale as it stands, which is 1 if setDisplaySize has not run
        // yet.
        instance = new LayoutScale(context, values);
        appContext = context;
        styleArray = values;
    }

    /**
     * 画面単位のサイズを設定する.
     * @param width 横サイズ
     * @param height 縦サイズ
     */
    public static void setDisplaySize(int width, int height) {

        // The shorter side becomes minSize whatever the orientation. A square display takes the
        // else branch, which gives the same result.
        if (width > height) {
            // 横向き
            minSize = height;
            maxSize = width;
        } else {
            // 縦向き
            minSize = width;
            maxSize = height;
        }

        // Short side over 600, rounded to two decimals by scaling to a percentage, rounding and
        // dividing back. For example, 1080 gives 1.8; 800 gives 133.33, which rounds to 133 and so
        // 1.33; 720 gives 1.2.
        scale = Math.round(minSize / 600f * 100f) / 100f;
        // densityDpi stays 0 until it is assigned, so this guard skips the division in that case
        // and displaySizeDp keeps its previous value. For example, 1080 px at 480 dpi is 1080 ×
        // 160 / 480 = 360 dp.
        if (densityDpi > 0) {
            displaySizeDp = minSize * 160f / densityDpi;
        }

        // The name is chosen from the height and width exactly as passed, not from minSize and
        // maxSize, so only these portrait sizes match; any other size keeps the earlier name. A
        // height of 960 with any width other than 540 takes the 640 name.
        if (height == 960) {
            if (width == 540) {
                layoutName = layout540x960;
            } else {
                layoutName = layout640x960;
            }
        } else if (height == 854) {
            layoutName = layout480x854;
        } else if (height == 800) {
            layoutName = layout480x800;
        }

        // Only an existing object is rebuilt, so that the new scale reaches the text styles and
        // the metrics are read again. If init never ran, the stored context and array are null and
        // the rebuild gives another empty object. Anyone holding the old reference keeps the old
        // values.
        if (instance != null) {
            instance = null;
            init(appContext, styleArray);
        }
    }

    /**
     * 画面サイズを設定する.
     * @param width 横サイズ
     * @param height 縦サイズ
     */
    public static void setScreenSize(int width, int height) {
        // Only records the numbers; nothing is rebuilt. The getters that compare against the
        // screen read these fields on each call, so a new size shows at once.
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * インスタンス取得.
     * @return LayoutScale
     */
    public static LayoutScale getInstance() {
        // Builds an empty object when init has not run; see the constructor's null check. A later
        // init or setDisplaySize replaces the instance, so callers should fetch it again rather
        // than keep a reference.
        if (instance == null) {
            instance = new LayoutScale(null, null);
        }
        return instance;
    }

    /**
     * Integer getters truncate the scaled value toward zero: at scale 1.5 the 150-unit medium list
     * height gives 225, and at 1.33 it gives about 199.5, which becomes 199.
     */
    public int getListHeightM() {
        return (int) (scale * listHeightM);
    }

    public float getCameraZ() {
        return cameraZ;
    }

    /**
     * Float getters keep the fraction: the 160-unit active left is about 212.8 at scale 1.33.
     */
    public float getActiveLeft() {
        return activeLeft * scale;
    }

    public int getStatusIconLeft() {
        return (int) (scale * statusIconLeft);
    }

    public int getListHeightL() {
        return (int) (scale * listHeightL);
    }

    /**
     * Returned as set in the constructor, without multiplying by scale.
     */
    public float getSpreadWidthS() {
        return spreadWidthS;
    }

    public float getActiveHeight() {
        return activeHeight * scale;
    }

    public int getStatusIconSize() {
        return (int) (scale * statusIconSize);
    }

    public int getListIconLeftS() {
        return (int) (scale * listIconLeftS);
    }

    public float getSpreadWidthM() {
        return spreadWidthM;
    }

    public float getActiveTop() {
        return activeTop * scale;
    }

    public int getStatusPanelWidth() {
        return (int) (scale * statusPanelWidth);
    }

    public int getListIconLeftM() {
        return (int) (scale * listIconLeftM);
    }

    public float getSpreadWidthL() {
        return spreadWidthL;
    }

    public int getDialogHeightLarge() {
        return (int) (scale * dialogHeightLarge);
    }

    /**
     * Returns the style object itself, so a change made to it applies to every later user of this
     * instance.
     */
    public TextTexture.TextStyle getStatusNoteTexture() {
        return statusNoteTexture;
    }

    public int getListIconLeftL() {
        return (int) (scale * listIconLeftL);
    }

    public float getCoverWidthS() {
        return coverWidthS * scale;
    }

    public int getDialogHeightMedium() {
        return (int) (scale * dialogHeightMedium);
    }

    public int getStatusGapRight() {
        return (int) (scale * statusGapRight);
    }

    public int getListIconSizeS() {
        return (int) (scale * listIconSizeS);
    }

    public float getCoverWidthM() {
        return coverWidthM * scale;
    }

    public int getDialogHeightSmall() {
        return (int) (scale * dialogHeightSmall);
    }

    public TextTexture.TextStyle getStatusDetailTexture() {
        return statusDetailTexture;
    }

    public int getListIconSizeM() {
        return (int) (scale * listIconSizeM);
    }

    public float getCoverWidthL() {
        return coverWidthL * scale;
    }

    public int getDialogWidthLarge() {
        return (int) (scale * dialogWidthLarge);
    }

    public int getStatusMarginTop() {
        return (int) (scale * statusMarginTop);
    }

    public int getListIconSizeL() {
        return (int) (scale * listIconSizeL);
    }

    public float getCaptionOffsetM() {
        return captionOffsetM * scale;
    }

    public int getDialogWidthMedium() {
        return (int) (scale * dialogWidthMedium);
    }

    public TextTexture.TextStyle getStatusLabelTexture() {
        return statusLabelTexture;
    }

    public int getListWidthS() {
        return (int) (scale * listWidthS);
    }

    /**
     * パディングサイズ[px].
     * @return パディングサイズ
     */
    public float getPaddingSize() {
        // Truncated to whole pixels even though the return type is float. For example, 5 mm at 160
        // xdpi is about 31.5 and is returned as 31.0; a large display uses 7 mm, about 44.1,
        // returned as 44.0.
        return (int) mmToPixels(isLargeDisplay ? paddingMmLarge : paddingMm);
    }

    public int getDialogWidthSmall() {
        return (int) (scale * dialogWidthSmall);
    }

    public int getStatusGapBottom() {
        return (int) (scale * statusGapBottom);
    }

    public int getListWidthM() {
        return (int) (scale * listWidthM);
    }

    public int getListItemTop() {
        return (int) (scale * listItemTop);
    }

    /**
     * Cast to int and then returned as a float, so the label height is a whole number: 30 units at
     * scale 1.33 gives about 39.9, returned as 39.0.
     */
    public float getLabelHeightS() {
        return (int) (scale * labelHeightS);
    }

    public TextTexture.TextStyle getStatusValueTexture() {
        return statusValueTexture;
    }

    public int getListWidthL() {
        return (int) (scale * listWidthL);
    }

    public int getListItemGap() {
        return (int) (scale * listItemGap);
    }

    public float getLabelHeightM() {
        return (int) (scale * labelHeightM);
    }

    public int getStatusTextLeft() {
        return (int) (scale * statusTextLeft);
    }

    public float getListTextLeft() {
        return (int) (scale * listTextLeft);
    }

    public int getListItemWidth() {
        return (int) (scale * listItemWidth);
    }

    public float getLabelHeightL() {
        return (int) (scale * labelHeightL);
    }

    public TextTexture.TextStyle getStatusFooterTexture() {
        return statusFooterTexture;
    }

    public int getListItemHeight() {
        return (int) (scale * listItemHeight);
    }

    public float getLabelWidthS() {
        return (int) (scale * labelWidthS);
    }

    public int getStatusGapInner() {
        return (int) (scale * statusGapInner);
    }

    public float getBookmarkHeight() {
        return bookmarkHeight * scale;
    }

    public float getRatingHeight() {
        return ratingHeight * scale;
    }

    public float getLabelWidthM() {
        return (int) (scale * labelWidthM);
    }

    public int getStatusPanelOffset() {
        return (int) (scale * statusPanelOffset);
    }

    /**
     * The constructor sets every bookmark position to 0, so this and the other bookmark position
     * getters return 0 whatever the scale.
     */
    public float getBookmarkX1() {
        return bookmarkX1 * scale;
    }

    public float getVoteLeft() {
        return voteLeft * scale;
    }

    public float getLabelWidthL() {
        return (int) (scale * labelWidthL);
    }

    public int getStatusTextHeight() {
        return (int) (scale * statusTextHeight);
    }

    public float getBookmarkX2() {
        return bookmarkX2 * scale;
    }

    public float getStatsHeight() {
        return statsHeight * scale;
    }

    public int getGridHeightS() {
        return (int) (scale * gridHeightS);
    }

    public int getStatusTextX() {
        return (int) (scale * statusTextX);
    }

    public float getBookmarkX3() {
        return bookmarkX3 * scale;
    }

    public float getStatsLeft() {
        return statsLeft * scale;
    }

    public int getGridHeightM() {
        return (int) (scale * gridHeightM);
    }

    public int getStatusTextY() {
        return (int) (scale * statusTextY);
    }

    public float getBookmarkY1() {
        return bookmarkY1 * scale;
    }

    public float getStatsTop() {
        return statsTop * scale;
    }

    public int getGridHeightL() {
        return (int) (scale * gridHeightL);
    }

    public int getStatusTextWidth() {
        return (int) (scale * statusTextWidth);
    }

    public float getBookmarkY2() {
        return bookmarkY2 * scale;
    }

    public float getStatsOffset() {
        return statsOffset * scale;
    }

    public int getGridIconLeftS() {
        return (int) (scale * gridIconLeftS);
    }

    public int getStatusLineSpacing() {
        return (int) (scale * statusLineSpacing);
    }

    public float getBookmarkY3() {
        return bookmarkY3 * scale;
    }

    /**
     * The rating scale is a plain factor, so it is returned without multiplying by scale.
     */
    public float getRatingScale() {
        return ratingScale;
    }

    public int getGridIconLeftM() {
        return (int) (scale * gridIconLeftM);
    }

    public TextTexture.TextStyle getStatusTitleTexture() {
        return statusTitleTexture;
    }

    public float getBookmarkWidth() {
        return bookmarkWidth * scale;
    }

    public float getVoteTop() {
        return voteTop * scale;
    }

    public int getGridIconLeftL() {
        return (int) (scale * gridIconLeftL);
    }

    public int getStatusTitleX() {
        return (int) (scale * statusTitleX);
    }

    public TextTexture.TextStyle getPageTexture() {
        return pageTexture;
    }

    public float getRatingWidth() {
        return ratingWidth * scale;
    }

    public int getGridIconSizeS() {
        return (int) (scale * gridIconSizeS);
    }

    public int getStatusTitleY() {
        return (int) (scale * statusTitleY);
    }

    /**
     * The constructor calls this to set the page styles' maxHeight, so the caption height must be
     * read from the array before those styles are built.
     */
    public float getCaptionHeight() {
        return captionHeight * scale;
    }

    public float getHistoryHeight() {
        return historyHeight * scale;
    }

    public int getGridIconSizeM() {
        return (int) (scale * gridIconSizeM);
    }

    public float getSmallBadgeX() {
        return smallBadgeX * scale;
    }

    public float getHistoryLeft() {
        return historyLeft * scale;
    }

    public int getGridIconSizeL() {
        return (int) (scale * gridIconSizeL);
    }

    public float getMediumBadgeX() {
        return mediumBadgeX * scale;
    }

    public float getHistoryTop() {
        return historyTop * scale;
    }

    public int getGridWidthS() {
        return (int) (scale * gridWidthS);
    }

    /**
     * テクスチャ色設定.
     * @param alpha アルファ
     * @param red 赤
     * @param green 緑
     * @param blue 青
     */
    public void setTextureColor(float alpha, float red, float green, float blue) {
        // Changes the two shared page styles in place, so anything already holding the objects
        // from getPageTexture or getPageTextureAlt sees the new colour. On an object built without
        // a context both styles are null, and this throws NullPointerException.
        TextTexture.TextStyle style = pageTexture;
        style.alpha = alpha;
        style.red = red;
        style.green = green;
        style.blue = blue;
        TextTexture.TextStyle altStyle = pageTextureAlt;
        altStyle.alpha = alpha;
        altStyle.red = red;
        altStyle.green = green;
        altStyle.blue = blue;
    }

    public float getLargeBadgeX() {
        return largeBadgeX * scale;
    }

    public float getHistoryWidth() {
        return historyWidth * scale;
    }

    public int getGridWidthM() {
        return (int) (scale * gridWidthM);
    }

    /**
     * The footer is as high as the frame, so on a normal display at 160 xdpi both are 44 px (7
     * mm).
     */
    public int getFooterHeight() {
        return getFrameSize();
    }

    public float getSmallBadgeY() {
        return smallBadgeY * scale;
    }

    public int getScreenHeight() {
        // The value passed to setScreenSize, unscaled.
        return screenHeight;
    }

    public int getGridWidthL() {
        return (int) (scale * gridWidthL);
    }

    /**
     * フッター高さと列幅に収まるサムネイルの高さ.
     * @return サムネイルの高さ
     */
    public int getThumbnailHeight() {
        // Scales the thumbnail height by the smaller of two ratios, footer height over thumbnail
        // height and column width over thumbnail width, so the result fits both. For example, with
        // a 44 px footer, a 200 by 79 thumbnail and a 360 column, the ratios are about 0.56 and
        // 1.8, so the height is 44.
        float footerRatio = getFooterHeight() / thumbnailHeight;
        float columnRatio = getColumnWidth() / thumbnailWidth;
        return (int) (footerRatio > columnRatio ? thumbnailHeight * columnRatio : footerRatio * thumbnailHeight);
    }

    public float getMediumBadgeY() {
        return mediumBadgeY * scale;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public float getGridTextLeft() {
        return (int) (scale * gridTextLeft);
    }

    /**
     * 行の上座標.
     * @param row 行番号(1始まり)
     * @return 上座標
     */
    public int getRowTop(int row) {
        // Row 1 starts one column width down, and each later row adds one row spacing. With
        // 1080-wide content and a flag other than 1, the column is 360 and the spacing 240, so row
        // 1 is at 360 and row 3 at 840.
        return (int) ((row - 1) * getRowSpacing() + getColumnWidth());
    }

    public float getLargeBadgeY() {
        return largeBadgeY * scale;
    }

    /**
     * ヘッダーとフッターを除いた領域の高さ.
     * @return 高さ
     */
    public int getContentAreaHeight() {
        // Screen height minus the rating height, header margin and footer. At scale 1.5 with a
        // 60-unit rating and margin, a 1920 screen and a 44 px footer, this is 1920 - 90 - 90 - 44
        // = 1696.
        return (int) (screenHeight - getRatingHeight() - getHeaderMargin() - getFooterHeight());
    }

    public int getButtonWidthSmall() {
        return (int) (buttonWidthSmall * scale);
    }

    /**
     * フッター高さと列幅に収まるサムネイル内側の高さ.
     * @return 高さ
     */
    public int getThumbnailInnerHeight() {
        // Applies the same ratio choice as getThumbnailHeight to the inner height; with the same
        // numbers, about 0.557 × 100 gives 55.
        float footerRatio = getFooterHeight() / thumbnailHeight;
        float columnRatio = getColumnWidth() / thumbnailWidth;
        return (int) (footerRatio > columnRatio ? thumbnailInnerHeight * columnRatio
                : footerRatio * thumbnailInnerHeight);
    }

    public TextTexture.TextStyle getPageTextureAlt() {
        return pageTextureAlt;
    }

    public int getContentAreaWidth() {
        // Screen width minus the scaled bottom margin: 1080 - 18 = 1062 at scale 1.5.
        return screenWidth - getBottomMargin();
    }

    public int getButtonWidthMedium() {
        return (int) (buttonWidthMedium * scale);
    }

    /**
     * Every column gets the same top, whatever number is passed: one pixel below where the footer
     * begins. For example, a 1920 screen with a 44 px footer gives 1877.
     */
    public int getColumnTop(int column) {
        return screenHeight - getFooterHeight() + 1;
    }

    public float getCaptionWidth() {
        return captionWidth * scale;
    }

    /**
     * Each part is truncated before the sum, so fractions are lost twice: at scale 1.33 with
     * 60-unit parts, 79 + 79 = 158 rather than 159.
     */
    public int getHeaderTotalHeight() {
        return (int) getRatingHeight() + (int) getHeaderMargin();
    }

    public int getButtonWidthLarge() {
        return (int) (buttonWidthLarge * scale);
    }

    /**
     * 行間隔.
     * @return 行間隔
     */
    public int getRowSpacing() {
        // The space is the content width left after one column, split into two gaps for flag 1 and
        // three otherwise. With 1080-wide content, flag 2 gives a 360 column and (1080 - 360) / 3
        // = 240; flag 1 gives a 540 column and (1080 - 540) / 2 = 270.
        float space;
        float divisor;
        if (AppConstants.getDefaultFlag() == 1) {
            space = getContentWidth() - getColumnWidth();
            divisor = 2f;
        } else {
            space = getContentWidth() - getColumnWidth();
            divisor = 3f;
        }
        return (int) (space / divisor);
    }

    public float getSmallIconX() {
        return smallIconX * scale;
    }

    public int getBottomMargin() {
        return (int) (scale * bottomMargin);
    }

    public float getZOffset() {
        return zOffset;
    }

    /**
     * Centres the thumbnail in the footer band by adding half of the footer height the thumbnail
     * leaves free. For example, a 44 px footer with a 40 px thumbnail adds 2.
     */
    public int getCenteredColumnTop(int column) {
        return getColumnTop(column) + (getFooterHeight() - getThumbnailHeight()) / 2;
    }

    public float getMediumIconX() {
        return mediumIconX * scale;
    }

    /**
     * 余白サイズ[px].
     * @return 余白サイズ
     */
    public float getMarginSize() {
        // Uses the same conversion and truncation as the padding: 5 mm, or 7 mm on a large
        // display.
        return (int) mmToPixels(isLargeDisplay ? marginMmLarge : marginMm);
    }

    /**
     * アスペクトを維持してフッターと列幅に収めたサムネイルのサイズ.
     * @return サイズ
     */
    public Dimensions getThumbnailSize() {
        // Fits the thumbnail into a box one footer high and one column wide, keeping its
        // proportions. It first tries full footer height; if that is too wide, it uses full column
        // width and scales the height down. With a 44 px footer and a 200 by 79 thumbnail, the
        // width is 44 / 79 × 200 ≈ 111.4, which fits a 360 column, so the size is 111.4 by 44.
        float columnWidth = getColumnWidth();
        float footerHeight = getFooterHeight();
        float height = this.thumbnailHeight;
        float width = this.thumbnailWidth;
        float fitWidth = footerHeight / height * width;
        if (fitWidth <= columnWidth) {
            return new Dimensions(fitWidth, footerHeight, 0f);
        }
        return new Dimensions(columnWidth, height * (columnWidth / width), 0f);
    }

    /**
     * The header height after the flag choice in the constructor, times scale.
     */
    public float getHeaderHeight() {
        return headerHeight * scale;
    }

    public float getLargeIconX() {
        return largeIconX * scale;
    }

    public float getScrollBarMargin() {
        return scrollBarMargin * scale;
    }

    /**
     * 列幅.
     * @return 列幅
     */
    public float getColumnWidth() {
        // Content width split into two columns for flag 1 and three otherwise, so 1080 becomes 540
        // or 360.
        float width;
        float divisor;
        if (AppConstants.getDefaultFlag() == 1) {
            width = getContentWidth();
            divisor = 2f;
        } else {
            width = getContentWidth();
            divisor = 3f;
        }
        return width / divisor;
    }

    public float getHeaderMargin() {
        return headerMargin * scale;
    }

    public float getSmallIconY() {
        return smallIconY * scale;
    }

    public float getScrollBarWidth() {
        return scrollBarWidth * scale;
    }

    public int getScalePercentX() {
        // Returns the same value as getScalePercentY, because one scale serves both axes; scale
        // 1.5 gives 150.
        return (int) (scale * 100f);
    }

    public float getDisplayWidth() {
        // Never narrower than the screen: base 600 at scale 1.5 is 900, so a 1080-wide screen
        // returns 1080.
        float width = screenBaseWidth * scale;
        return width < screenWidth ? screenWidth : width;
    }

    public float getMediumIconY() {
        return mediumIconY * scale;
    }

    public float getScrollBarScaledWidth() {
        // Sized by the millimetre margin rather than by scale: the 160-unit width times margin /
        // 50. With a 31 px margin that is 160 × 0.62 = 99.2.
        return scrollBarWidth * (getMarginSize() / scrollBarBase);
    }

    public int getScalePercentY() {
        return (int) (scale * 100f);
    }

    /**
     * コンテンツ幅(画面幅未満にはならない).
     * @return コンテンツ幅
     */
    public float getContentWidth() {
        // Uses the same floor as getDisplayWidth. The column width, row spacing and row count
        // getters all build on this value, which ties them to the screen size set by
        // setScreenSize.
        float width = contentBaseWidth * scale;
        return width < screenWidth ? screenWidth : width;
    }

    public float getLargeIconY() {
        return largeIconY * scale;
    }

    public float getDoubleRowCount() {
        // Twice getRowCount, returned as a float.
        return getRowCount() * 2;
    }

    public float getDetailLeft() {
        return detailLeft * scale;
    }

    /**
     * For example, the 250-unit fallback graph size gives 375 at scale 1.5.
     */
    public int getGraphSize() {
        return (int) (scale * graphSize);
    }

    public int getExtraWidth() {
        return (int) (scale * extraWidth);
    }

    public float getScrollBarScaledLength() {
        // The 320-unit length times margin / 50, which is 198.4 with a 31 px margin.
        return scrollBarLength * (getMarginSize() / scrollBarBase);
    }

    public float getDetailTop() {
        return detailTop * scale;
    }

    public int getExtraLeft() {
        return (int) (scale * extraLeft);
    }

    public int getExtraHeight() {
        return (int) (scale * extraHeight);
    }

    public int getPauseTextHeight() {
        return (int) (scale * pauseTextHeight);
    }

    public float getDetailHeight() {
        return detailHeight * scale;
    }

    public int getExtraTop() {
        return (int) (scale * extraTop);
    }

    public float getCaptionOffsetL() {
        return captionOffsetL * scale;
    }

    public int getPauseTextLeft() {
        // Centres the pause text horizontally: at scale 1.5 it is 300 wide, so on a 1080 screen it
        // starts at 390.
        return (screenWidth - getPauseTextWidth()) / 2;
    }

    public float getRemainHeight() {
        return remainHeight * scale;
    }

    public float getGraphX() {
        return graphX * scale;
    }

    public float getCaptionOffsetS() {
        return captionOffsetS * scale;
    }

    public int getPauseTextTop() {
        // Places the pause text against the bottom edge: 1920 - 90 = 1830 at scale 1.5.
        return screenHeight - getPauseTextHeight();
    }

    public float getRemainLeft() {
        return remainLeft * scale;
    }

    public float getGraphY() {
        return graphY * scale;
    }

    public float getSpreadStepS() {
        return spreadStepS;
    }

    public int getPauseTextWidth() {
        return (int) (scale * pauseTextWidth);
    }

    public float getRemainTop() {
        return remainTop * scale;
    }

    public float getGraphOffsetX() {
        return graphOffsetX * scale;
    }

    public float getSpreadStepM() {
        return spreadStepM;
    }

    public int getMenuItemHeightS() {
        return (int) (scale * menuItemHeightS);
    }

    public float getRemainOffset() {
        return remainOffset * scale;
    }

    public float getGraphOffsetY() {
        return graphOffsetY * scale;
    }

    public float getSpreadStepL() {
        return spreadStepL;
    }

    public int getMenuItemHeightM() {
        return (int) (scale * menuItemHeightM);
    }

    public float getDetailWidth() {
        return detailWidth * scale;
    }

    /**
     * 外枠サイズ[px].
     * @return 外枠サイズ
     */
    public int getFrameSize() {
        // Millimetres to pixels, truncated: 7 mm, or 10 mm on a large display, which at 160 xdpi
        // is 44 or 62 px. getFooterHeight returns the same value.
        return (int) mmToPixels(isLargeDisplay ? frameWidthMmLarge : frameWidthMm);
    }

    public float getCoverOffsetS() {
        return coverOffsetS * scale;
    }

    public int getMenuItemHeightL() {
        return (int) (scale * menuItemHeightL);
    }

    public float getStandbyHeight() {
        return standbyHeight * scale;
    }

    public int getSpanWidth(int margin) {
        // Equals (getRowCount() - 1) × margin, one margin between each pair of neighbours. For
        // example, a count of 271 with a margin of 2 gives 540.
        return getRowCount() * margin - margin;
    }

    public float getCoverOffsetM() {
        return coverOffsetM * scale;
    }

    public int getMenuIconLeft() {
        return (int) (scale * menuIconLeft);
    }

    public float getStandbyLeft() {
        return standbyLeft * scale;
    }

    /**
     * アスペクトを維持して外枠と行数に収めたアイコンのサイズ.
     * @return サイズ
     */
    public Dimensions getIconSize() {
        // Fits the icon to the frame height, keeping the 160-to-header-height proportion, and
        // falls back to the width getRowCount gives when that is narrower. With a 44 px frame and
        // a 60-unit header, the width is 44 / 60 × 160 ≈ 117.3; with 271 available, the size is
        // 117.3 by 44.
        int frameSize = getFrameSize();
        int rowCount = getRowCount();
        float height = frameSize;
        float aspectHeight = this.iconAspectHeight;
        float aspectWidth = this.iconAspectWidth;
        float fitWidth = height / aspectHeight * aspectWidth;
        float available = rowCount;
        if (available >= fitWidth) {
            return new Dimensions(fitWidth, height, 0f);
        }
        return new Dimensions(available, aspectHeight * (available / aspectWidth), 0f);
    }

    public float getCoverOffsetL() {
        return coverOffsetL * scale;
    }

    public int getMenuIconSize() {
        return (int) (scale * menuIconSize);
    }

    public float getStandbyTop() {
        return standbyTop * scale;
    }

    public int getItemTop(int index) {
        // Every index gets the same top, the scaled vote top truncated to an int.
        return (int) getVoteTop();
    }

    public float getFlyOffsetS() {
        return flyOffsetS * scale;
    }

    public int getMenuItemWidthS() {
        return (int) (scale * menuItemWidthS);
    }

    public float getStandbyWidth() {
        return standbyWidth * scale;
    }

    public int getRowCount() {
        // Content width over 4, truncated, plus 1, so 1080-wide content gives 271.
        return (int) (getContentWidth() / 4f) + 1;
    }

    public float getFlyOffsetM() {
        return flyOffsetM * scale;
    }

    public int getMenuItemWidthM() {
        return (int) (scale * menuItemWidthM);
    }

    public int getStatusGapTop() {
        return (int) (scale * statusGapTop);
    }

    public float getFlyOffsetL() {
        return flyOffsetL * scale;
    }

    public int getMenuItemWidthL() {
        return (int) (scale * menuItemWidthL);
    }

    public TextTexture.TextStyle getStatusAlertTexture() {
        return statusAlertTexture;
    }

    /**
     * 自動休止移行タイムアウト(ミリ秒).
     * @return 自動休止移行タイムアウト(ミリ秒)
     */
    public long getTimeoutMillis() {
        // In milliseconds: the style array's seconds times 1000, computed as a long; the
        // 10800-second fallback gives 10,800,000.
        return timeoutMillis;
    }

    public float getCameraX() {
        return cameraX;
    }

    public float getMenuTextLeft() {
        return (int) (scale * menuTextLeft);
    }

    public int getStatusGapLeft() {
        return (int) (scale * statusGapLeft);
    }

    public int getListHeightS() {
        return (int) (scale * listHeightS);
    }

    public float getCameraY() {
        return cameraY;
    }

    public float getActiveSpacing() {
        return activeSpacing * scale;
    }

    public int getStatusPanelHeight() {
        return (int) (scale * statusPanelHeight);
    }

    // Sizes of the desk overlay, tab panel, list and title-grid layouts, in units of the base screen
    // (BASE_SCREEN_WIDTH x BASE_SCREEN_HEIGHT) and scaled to the display like the sizes above.
    private static final String[] DESK_SIZE_NAMES = {
        "offsetA", "offsetB", "offsetC", "marginLeft", "marginTop", "marginRight", "marginBottom", "zoomWidth",
        "horizontalGap", "tabWidth", "panelHeight", "notifyWidth", "zoomPositionX", "titleHeight",
        "textTop", "textMargin", "tabLabelSize", "originY", "notifyX", "notifyHeight",
        "heightA", "defaultWidth", "baseWidth", "barWidth", "badgeWidth", "zoomHeight",
        "trailingSpace", "topPaddingMode1", "topPaddingMode0", "titleY", "thirdWidth", "textOffset",
        "textInset", "textHeight", "textBottom", "secondaryPanelY", "secondaryPanelHeight",
        "secondZoomPositionX", "scrollHeightMode1", "scrollHeightMode0", "rightPadding2", "rightPadding1", "rightPadding0",
        "rightMarginMode1", "rightMarginMode0", "panelY", "panelX", "pageViewRight", "pageViewLeft",
        "paddingF", "paddingE", "paddingD", "paddingB", "originXMode2", "offsetXMode2",
        "offsetXMode0", "marginH", "marginG", "marginC", "leftMarginMode2", "leadingSpace",
        "itemWidthMode2", "itemWidth", "itemHeight", "iconHeight", "helpWidth", "height2Mode2",
        "headerX", "headerWidth", "gapB", "gapA", "frameWidth", "focusWidth",
        "focusHeight", "firstBadgeSize", "factorJ", "cellWidth", "cellSpacingMode2", "cellSpacingMode0",
        "cellHeight2", "cellHeight1", "cellHeight0", "badgeHeight", "animE", "animC",
        "animB", "anchorY", "altWidth", "altOriginY",
        "tabHeight", "iconWidth", "firstIconWidth", "panelButtonWidth", "sortIconWidth", "headerY",
        "notifyY", "helpX", "removeX", "removeY", "openX", "openY",
        "verticalGap", "defaultHeight", "altHeight", "thirdHeight", "panelWidth", "secondaryPanelWidth",
        "secondaryPanelX", "marginF", "rowHeight", "originXMode0", "leftMarginMode0", "height2Mode0",
        "marginD", "textRight", "originXMode1", "leftMarginMode1", "height2Mode1", "marginE",
        "marginB", "rightMarginMode2", "topPaddingMode2", "textPadding", "textWidth", "animA",
        "factorI", "textSize", "gapS", "animD", "paddingC", "offsetXMode1",
        "textGap", "cellSpacingMode1", "textOutset", "textLeft", "animF", "factorK",
        "paddingG", "scrollHeightMode2", "baseHeight", "zoomPositionY", "secondZoomPositionY", "pageViewBottom",
        "pageViewTop", "originX", "altOriginX", "rightMargin", "leftMargin", "anchorX",
        "anchorZ", "frameHeight", "paddingH", "leftPadding0", "cellWidth0", "leftPadding1",
        "cellWidth1", "leftPadding2", "cellWidth2",
    };
    /**
     * Parallel to DESK_SIZE_NAMES: entry i here is the base size for name i. Adding, removing or
     * reordering a name needs the matching change here, or every later lookup returns a
     * neighbour's value.
     */
    private static final float[] DESK_SIZE_VALUES = {
        20f, 40f, 60f, 16f, 16f, 16f, 16f, 240f,
        10f, 120f, 90f, 300f, 300f, 40f, 8f, 60f, 24f, 40f, 150f, 60f,
        150f, 110f, 600f, 560f, 40f, 160f, 20f, 10f, 10f, 20f, 200f, 8f,
        8f, 24f, 8f, 894f, 90f, 300f, 760f, 760f, 10f, 10f, 10f,
        16f, 16f, 894f, 20f, 580f, 20f, 10f, 10f, 10f, 10f, 20f, 20f,
        20f, 16f, 16f, 16f, 16f, 20f, 110f, 110f, 150f, 48f, 40f, 150f,
        20f, 560f, 10f, 10f, 8f, 130f, 170f, 40f, 150f, 130f, 12f, 12f,
        170f, 170f, 170f, 40f, 20f, 20f, 20f, 40f, 150f, 40f,
        90f, 48f, 64f, 120f, 48f, 20f,
        820f, 540f, 100f, 100f, 500f, 100f,
        20f, 170f, 150f, 130f, 560f, 300f,
        150f, 20f, 110f, 20f, 16f, 90f,
        20f, 10f, 20f, 16f, 90f, 20f,
        150f, 16f, 10f, 20f, 150f, 20f,
        150f, 24f, 110f, 20f, 10f, 20f,
        8f, 12f, 20f, 130f, 20f, 130f,
        10f, 760f, 984f, 300f, 300f, 894f,
        90f, 40f, 40f, 16f, 16f, 40f,
        0f, 150f, 10f, 10f, 110f, 10f,
        150f, 10f, 190f,
    };

    /**
     * Searches the table linearly by name, so each call scans and compares strings; the match is
     * multiplied by the current scale. An unknown name, including a misspelt one in a getter
     * below, throws IllegalArgumentException carrying that name at its first call, not at
     * start-up.
     */
    private float deskSize(String name) {
        for (int i = 0; i < DESK_SIZE_NAMES.length; i++) {
            if (DESK_SIZE_NAMES[i].equals(name)) {
                return DESK_SIZE_VALUES[i] * scale;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Left edge of tab slot {@code index}: slots of tab width plus a gap, after the panel margin. */
    public int getTabX(int index) { return (int) (deskSize("panelX") + index * (deskSize("tabWidth") + deskSize("horizontalGap"))); }
    /** The tab slots fill the row at the top, where OverlayView centres their labels and hangs the panels under them. */
    public float getTabY(int index) { return 0; }
    /**
     * Icon slots step by icon height plus gapA from the panel margin, so at scale 1 slots 0, 1 and
     * 2 start at 20, 78 and 136.
     */
    public int getIconX(int index) { return (int) (deskSize("panelX") + index * (deskSize("iconHeight") + deskSize("gapA"))); }
    /** The tool icons and their badges sit in a bar of their own at the bottom, a tab height high. */
    public float getIconY(int index) { return screenHeight - getTabHeight() + (getTabHeight() - getIconHeight()) / 2; }
    public float getOffsetA() { return deskSize("offsetA"); }
    public float getOffsetB() { return deskSize("offsetB"); }
    public float getOffsetC() { return deskSize("offsetC"); }
    /**
     * Margins are truncated to whole pixels; the 16-unit margins give 24 at scale 1.5.
     */
    public int getMarginLeft() { return (int) deskSize("marginLeft"); }
    public int getMarginTop() { return (int) deskSize("marginTop"); }
    public int getMarginRight() { return (int) deskSize("marginRight"); }
    public int getMarginBottom() { return (int) deskSize("marginBottom"); }
    public float getZoomWidth() { return deskSize("zoomWidth"); }
    /** Vertical field of view of the table camera, in degrees; camera values are not scaled. */
    public float getFieldOfView() { return 45f; }
    /** Far clipping plane of the table camera, well beyond the camera's distance (cameraZ). */
    public float getFarPlane() { return 1000f; }
    /** The title grid's item width in its first mode (getTextWidth is its height). */
    public float getTextScale() { return deskSize("itemWidth"); }
    /**
     * Fixed indices, not sizes, so they are not multiplied by scale.
     */
    public int getRowIndexMode1() { return 1; }
    public int getCellIndexMode2() { return 2; }
    public int getHorizontalGap() { return (int) deskSize("horizontalGap"); }
    /**
     * At scale 1 a tab is 120 wide and slots are 130 apart, so getTabX gives 20, 150, 280 and 410
     * for tabs 0 to 3, and getSortPanelWidth is 410 - 150 = 260.
     */
    public int getTabWidth() { return (int) deskSize("tabWidth"); }
    public float getPanelHeight() { return deskSize("panelHeight"); }
    public int getNotifyWidth() { return (int) deskSize("notifyWidth"); }
    public float getZoomPositionX() { return deskSize("zoomPositionX"); }
    public float getTitleHeight() { return deskSize("titleHeight"); }
    public float getTextTop() { return deskSize("textTop"); }
    public float getTextMargin() { return deskSize("textMargin"); }
    /** A tab label is as wide as its tab (getTabWidth, whole pixels) and label-size high. */
    public DisplaySize getTabLabelSize() { return new DisplaySize(getTabWidth(), deskSize("tabLabelSize")); }
    public float getOriginY() { return deskSize("originY"); }
    public int getNotifyX() { return (int) deskSize("notifyX"); }
    /**
     * With a 60-unit notify height and a 90-unit tab height at scale 1, getNotifyY keeps 820 on a
     * 984-high screen (984 - 150 = 834) but drops to 750 on a 900-high one.
     */
    public int getNotifyHeight() { return (int) deskSize("notifyHeight"); }
    public float getHeightA() { return deskSize("heightA"); }
    public float getDefaultWidth() { return deskSize("defaultWidth"); }
    /**
     * 600 base units times scale, the base screen width, giving 900 at scale 1.5; unlike
     * getContentWidth, it is not raised to the screen width.
     */
    public float getBaseWidth() { return deskSize("baseWidth"); }
    public float getBarWidth() { return deskSize("barWidth"); }
    public int getBadgeWidth() { return (int) deskSize("badgeWidth"); }
    public float getZoomHeight() { return deskSize("zoomHeight"); }
    public float getTrailingSpace() { return deskSize("trailingSpace"); }
    public float getTopPaddingMode1() { return deskSize("topPaddingMode1"); }
    public float getTopPaddingMode0() { return deskSize("topPaddingMode0"); }
    public float getTitleY() { return deskSize("titleY"); }
    public float getThirdWidth() { return deskSize("thirdWidth"); }
    public float getTextOffset() { return deskSize("textOffset"); }
    public float getTextInset() { return deskSize("textInset"); }
    public float getTextHeight() { return deskSize("textHeight"); }
    public float getTextBottom() { return deskSize("textBottom"); }
    /** The sort panel hangs under tab 1 and ends where OverlayView puts the close panel, under tab 3. */
    public float getSortPanelWidth() { return getTabX(3) - getTabX(1); }
    public float getSecondaryPanelY() { return deskSize("secondaryPanelY"); }
    public float getSecondaryPanelHeight() { return deskSize("secondaryPanelHeight"); }
    public float getSecondZoomPositionX() { return deskSize("secondZoomPositionX"); }
    public float getScrollHeightMode1() { return deskSize("scrollHeightMode1"); }
    public float getScrollHeightMode0() { return deskSize("scrollHeightMode0"); }
    public float getRightPadding2() { return deskSize("rightPadding2"); }
    public float getRightPadding1() { return deskSize("rightPadding1"); }
    public float getRightPadding0() { return deskSize("rightPadding0"); }
    public float getRightMarginMode1() { return deskSize("rightMarginMode1"); }
    public float getRightMarginMode0() { return deskSize("rightMarginMode0"); }
    public float getPanelY() { return deskSize("panelY"); }
    public float getPanelX() { return deskSize("panelX"); }
    public float getPageViewRight() { return deskSize("pageViewRight"); }
    public float getPageViewLeft() { return deskSize("pageViewLeft"); }
    public float getPaddingF() { return deskSize("paddingF"); }
    public float getPaddingE() { return deskSize("paddingE"); }
    public float getPaddingD() { return deskSize("paddingD"); }
    public float getPaddingB() { return deskSize("paddingB"); }
    public float getOriginXMode2() { return deskSize("originXMode2"); }
    public float getOffsetXMode2() { return deskSize("offsetXMode2"); }
    public float getOffsetXMode0() { return deskSize("offsetXMode0"); }
    public float getMarginH() { return deskSize("marginH"); }
    public float getMarginG() { return deskSize("marginG"); }
    public float getMarginC() { return deskSize("marginC"); }
    public float getLeftMarginMode2() { return deskSize("leftMarginMode2"); }
    public float getLeadingSpace() { return deskSize("leadingSpace"); }
    public float getItemWidthMode2() { return deskSize("itemWidthMode2"); }
    public float getItemWidth() { return deskSize("itemWidth"); }
    public float getItemHeight() { return deskSize("itemHeight"); }
    /**
     * Truncated to an int, like getTabHeight. getIconY subtracts these whole numbers and halves
     * the result with integer division, so at scale 1 a 90-high bar and a 48-high icon give an
     * offset of 21; on a 984 screen the icon sits at 915.
     */
    public int getIconHeight() { return (int) deskSize("iconHeight"); }
    /** The help icon is a title-bar-high square at its right end (helpX), a margin short of the edge. */
    public float getHelpWidth() { return deskSize("helpWidth"); }
    public float getHeight2Mode2() { return deskSize("height2Mode2"); }
    public float getHeaderX() { return deskSize("headerX"); }
    public float getHeaderWidth() { return deskSize("headerWidth"); }
    public float getGapB() { return deskSize("gapB"); }
    public float getGapA() { return deskSize("gapA"); }
    public float getFrameWidth() { return deskSize("frameWidth"); }
    public float getFocusWidth() { return deskSize("focusWidth"); }
    public float getFocusHeight() { return deskSize("focusHeight"); }
    /** The first badge is square. */
    public DisplaySize getFirstBadgeSize() { return new DisplaySize(deskSize("firstBadgeSize"), deskSize("firstBadgeSize")); }
    public float getFactorJ() { return deskSize("factorJ"); }
    public float getCellWidth() { return deskSize("cellWidth"); }
    public float getCellSpacingMode2() { return deskSize("cellSpacingMode2"); }
    public float getCellSpacingMode0() { return deskSize("cellSpacingMode0"); }
    public float getCellHeight2() { return deskSize("cellHeight2"); }
    public float getCellHeight1() { return deskSize("cellHeight1"); }
    public float getCellHeight0() { return deskSize("cellHeight0"); }
    /**
     * getBadgeY uses the untruncated badge height and halves it as a float, so with the icon at
     * 915 the badge top is 895.
     */
    public int getBadgeHeight() { return (int) deskSize("badgeHeight"); }
    public float getAnimE() { return deskSize("animE"); }
    public float getAnimC() { return deskSize("animC"); }
    public float getAnimB() { return deskSize("animB"); }
    public float getAnchorY() { return deskSize("anchorY"); }
    public float getAltWidth() { return deskSize("altWidth"); }
    public float getAltOriginY() { return deskSize("altOriginY"); }
    public int getTabHeight() { return (int) deskSize("tabHeight"); }
    public int getIconWidth() { return (int) deskSize("iconWidth"); }
    public float getFirstIconWidth() { return deskSize("firstIconWidth"); }
    public float getPanelButtonWidth() { return deskSize("panelButtonWidth"); }
    public float getSortIconWidth() { return deskSize("sortIconWidth"); }
    public float getHeaderY() { return deskSize("headerY"); }
    /** The scroll indicator stays above the bottom tool bar (a tab height high) on a short screen. */
    public int getNotifyY() { return Math.min((int) deskSize("notifyY"), screenHeight - getTabHeight() - getNotifyHeight()); }
    public float getHelpX() { return deskSize("helpX"); }
    public float getRemoveX() { return deskSize("removeX"); }
    public float getRemoveY() { return deskSize("removeY"); }
    public float getOpenX() { return deskSize("openX"); }
    public float getOpenY() { return deskSize("openY"); }
    public int getVerticalGap() { return (int) deskSize("verticalGap"); }
    public float getDefaultHeight() { return deskSize("defaultHeight"); }
    public float getAltHeight() { return deskSize("altHeight"); }
    public float getThirdHeight() { return deskSize("thirdHeight"); }
    public float getPanelWidth() { return deskSize("panelWidth"); }
    public float getSecondaryPanelWidth() { return deskSize("secondaryPanelWidth"); }
    public float getSecondaryPanelX() { return deskSize("secondaryPanelX"); }
    public int getMarginF() { return (int) deskSize("marginF"); }
    public float getRowHeight() { return deskSize("rowHeight"); }
    public float getOriginXMode0() { return deskSize("originXMode0"); }
    public float getLeftMarginMode0() { return deskSize("leftMarginMode0"); }
    public float getHeight2Mode0() { return deskSize("height2Mode0"); }
    public int getMarginD() { return (int) deskSize("marginD"); }
    public int getTextRight() { return (int) deskSize("textRight"); }
    public float getOriginXMode1() { return deskSize("originXMode1"); }
    public float getLeftMarginMode1() { return deskSize("leftMarginMode1"); }
    public float getHeight2Mode1() { return deskSize("height2Mode1"); }
    public int getMarginE() { return (int) deskSize("marginE"); }
    public int getMarginB() { return (int) deskSize("marginB"); }
    public float getRightMarginMode2() { return deskSize("rightMarginMode2"); }
    public float getTopPaddingMode2() { return deskSize("topPaddingMode2"); }
    public int getTextPadding() { return (int) deskSize("textPadding"); }
    public float getTextWidth() { return deskSize("textWidth"); }
    public float getAnimA() { return deskSize("animA"); }
    public float getFactorI() { return deskSize("factorI"); }
    public float getTextSize() { return deskSize("textSize"); }
    public float getGapS() { return deskSize("gapS"); }
    public float getAnimD() { return deskSize("animD"); }
    public float getPaddingC() { return deskSize("paddingC"); }
    public float getOffsetXMode1() { return deskSize("offsetXMode1"); }
    public float getTextGap() { return deskSize("textGap"); }
    public int getCellSpacingMode1() { return (int) deskSize("cellSpacingMode1"); }
    public int getTextOutset() { return (int) deskSize("textOutset"); }
    public float getTextLeft() { return deskSize("textLeft"); }
    public float getAnimF() { return deskSize("animF"); }
    public float getFactorK() { return deskSize("factorK"); }
    public float getPaddingG() { return deskSize("paddingG"); }
    public float getScrollHeightMode2() { return deskSize("scrollHeightMode2"); }
    /**
     * 984 base units, the base screen height, scaled and truncated: 1476 at scale 1.5.
     */
    public int getBaseHeight() { return (int) deskSize("baseHeight"); }
    public float getZoomPositionY() { return deskSize("zoomPositionY"); }
    public float getSecondZoomPositionY() { return deskSize("secondZoomPositionY"); }
    public float getPageViewBottom() { return deskSize("pageViewBottom"); }
    public float getPageViewTop() { return deskSize("pageViewTop"); }
    public float getOriginX() { return deskSize("originX"); }
    public float getAltOriginX() { return deskSize("altOriginX"); }
    public int getRightMargin() { return (int) deskSize("rightMargin"); }
    public int getLeftMargin() { return (int) deskSize("leftMargin"); }
    public float getAnchorX() { return deskSize("anchorX"); }
    public float getAnchorZ() { return deskSize("anchorZ"); }
    public float getFrameHeight() { return deskSize("frameHeight"); }
    public float getPaddingH() { return deskSize("paddingH"); }
    public float getLeftPadding0() { return deskSize("leftPadding0"); }
    public float getCellWidth0() { return deskSize("cellWidth0"); }
    public float getLeftPadding1() { return deskSize("leftPadding1"); }
    public float getCellWidth1() { return deskSize("cellWidth1"); }
    public float getLeftPadding2() { return deskSize("leftPadding2"); }
    public float getCellWidth2() { return deskSize("cellWidth2"); }
    /** Mode 0 of a title grid starts at cell and row 0, like mode 1 and 2 start at their own index. */
    public int getCellIndexMode0() { return 0; }
    public int getCellIndexMode1() { return 1; }
    public int getRowIndexMode0() { return 0; }
    /** Pixels per base unit, the same factor every size here is scaled by. */
    public float getPixelScale() { return scale; }
    /** A badge sits half its height above the icon of slot {@code index}. */
    public float getBadgeY(int index) { return getIconY(index) - deskSize("badgeHeight") / 2; }

    // Item colours (r, g, b, a) of list entries: normal, pressed and dimmed.
    public static final FloatRect COLOR_NORMAL = colorWhite;
    /**
     * COLOR_NORMAL and COLOR_DIM refer to the same objects as colorWhite and colorDim. Only the
     * pressed colour is a new value: a lighter grey at full opacity.
     */
    public static final FloatRect COLOR_PRESSED = new FloatRect(0.6f, 0.6f, 0.6f, 1f);
    public static final FloatRect COLOR_DIM = colorDim;
}
