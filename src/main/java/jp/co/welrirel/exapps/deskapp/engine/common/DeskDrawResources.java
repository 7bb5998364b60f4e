/*
 * Desk-view drawing resources. Static geometry (quads, GL helpers, the cube model) is created once
 * per process by the constructor, and the static overlay texture is set on each reload.
 * Per-instance textures are loaded in reload. reload must run with a live GL context after
 * construction, because it allocates and binds buffers on the static geometry made by initQuads.
 * The wallpaper is chosen from a stored preference. Some textures are queued for upload through
 * RenderTarget.requestUpload.
 */
package jp.co.welrirel.exapps.deskapp.engine.common;

import android.content.Context;

import javax.microedition.khronos.opengles.GL11;
import jp.co.welrirel.lib.display.CubeModel;
import jp.co.welrirel.lib.display.GLHelper;
import jp.co.welrirel.lib.display.QuadDrawer;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds.DrawableIds;

/**
 * 描画リソースクラス
 *
 */
public final class DeskDrawResources {

    /**
     * ログ用タグ
     */
    private static final String TAG = "DeskDrawResources"; //$NON-NLS-1$

    /**
     * 背景画像のインデックス値
     */
    private static final int WALLPAPER_INDEX_0 = 0;
    /**
     * Preference values mapped to wallpaper resources. Any other value falls to the default
     * branch.
     */
    private static final int WALLPAPER_INDEX_1 = 1;
    private static final int WALLPAPER_INDEX_2 = 2;

    /**
     * 背景画像リソースID
     */
    private static final int RES_MAIN = DrawableIds.deskBackground;

    private static final int RES_SUB = DrawableIds.pageFrame;

    private static final int RES_SUB2 = DrawableIds.pageShadow;

    private static final int RES_COVER = DrawableIds.cover;

    private static final int RES_SPINE = DrawableIds.spine;
    /**
     * しおりアイコンのリソースID
     */
    private static final int RES_BOOKMARK = DrawableIds.bookmark;
    /**
     * ページめくり右下角のリソースID
     */
    private static final int RES_PAGE_CORNER = DrawableIds.pageCorner;

    private static final int RES_PAGE_BACK = DrawableIds.pageBack;

    // 共有の描画オブジェクト
    public static QuadDrawer unitQuad1;
    /**
     * Static, so all instances share it. It is null until the first constructor call creates it.
     */
    public static QuadDrawer unitQuad2;

    public static QuadDrawer badgeQuad;

    public static GLHelper boxA;
    public static GLHelper boxB;

    public static CubeModel drawBatch;

    public static Texture2 overlayTexture;


    /**
     * バッジアイコン
     */
    public Texture2 badgeA;

    public Texture2 badgeB;

    public Texture2 badgeC;

    public Texture2 badgeD;

    public Texture2 shelfA;

    public Texture2 shelfB;

    public Texture2 shelfC;

    public Texture2 shelfD;

    public Texture2 background;
    public Texture2 wallpaper;

    public Texture2 header;

    public Texture2 footer;

    public Texture2 icon;

    public Texture2 pageFrame;

    public Texture2 pageShadow;

    public Texture2 bookmark;

    public Texture2 pageCorner;

    public Texture2 pageBack;

    public Texture2 cover;

    public Texture2 spine;

    // プロパティ
    private Context context;

    /**
     * コンストラクタ
     */
    public DeskDrawResources(Context context) {
        // Kept so loadTextures can read the wallpaper preference.
        this.context = context;

        initQuads();
    }

    /**
     * Geometry buffers are allocated and bound before any texture is loaded. Every reload repeats
     * this for the shared static geometry.
     */
    private void loadTextures(final RenderTarget q, GL11 gl) {
        unitQuad1.allocateBuffers(gl);
        unitQuad1.bindBuffers(gl);

        unitQuad2.allocateBuffers(gl);
        unitQuad2.bindBuffers(gl);

        badgeQuad.allocateBuffers(gl);
        badgeQuad.bindBuffers(gl);

        boxA.allocateBuffers(gl);
        boxA.bindBuffers(gl);
        boxB.allocateBuffers(gl);
        boxB.bindBuffers(gl);

        background = q.loadTexture(RES_MAIN, false);

        // 壁紙の設定値を取得
        // If the wallpaper setting is missing, the value stays 0 and the first wallpaper is used.
        int backgroundWallpaper = this.context.getSharedPreferences(DeskAppUtil.keyDeskWallpaper, 0)
                .getInt(DeskAppUtil.keyWallpaperIndex, 0);
        // Maps the stored index to a wallpaper. For example, 1 loads wallpaper1, while an
        // unexpected value such as 5 falls back to wallpaper0.
        switch (backgroundWallpaper) {
        case WALLPAPER_INDEX_0:
            wallpaper = q.loadTexture(DrawableIds.wallpaper0, false);
            break;
        case WALLPAPER_INDEX_1:
            wallpaper = q.loadTexture(DrawableIds.wallpaper1, false);
            break;
        case WALLPAPER_INDEX_2:
            wallpaper = q.loadTexture(DrawableIds.wallpaper2, false);
            break;
        default:
            wallpaper = q.loadTexture(DrawableIds.wallpaper0, false);
            break;
        }

        pageFrame = q.loadTexture(RES_SUB, false);
        pageShadow = q.loadTexture(RES_SUB2, false);
        bookmark = q.loadTexture(RES_BOOKMARK, false);
        pageCorner = q.loadTexture(RES_PAGE_CORNER, false);
        pageBack = q.loadTexture(RES_PAGE_BACK, false);
        cover = q.loadTexture(RES_COVER, false);
        spine = q.loadTexture(RES_SPINE, false);

        q.requestUpload(background);

        drawBatch.uploadBuffers(gl);
        drawBatch.bindArrays(gl);

        // badge
        badgeA = q.loadTexture(DrawableIds.badgeA, false);

        badgeB = q.loadTexture(DrawableIds.badgeB, false);

        badgeC = q.loadTexture(DrawableIds.badgeC, false);

        badgeD = q.loadTexture(DrawableIds.badgeD, false);

        q.requestUpload(badgeA);
        q.requestUpload(badgeB);
        q.requestUpload(badgeC);

        q.requestUpload(badgeD);

        // Header, footer and icon all come from the same panel background resource, loaded as
        // shared textures.
        header = q.loadSharedTexture(DrawableIds.panelBackground);

        footer = q.loadSharedTexture(DrawableIds.panelBackground);

        icon = q.loadSharedTexture(DrawableIds.panelBackground);

        // A static field, so each reload replaces the overlay texture for every instance.
        overlayTexture = q.loadSharedTexture(DrawableIds.overlay);

        q.requestUpload(overlayTexture);

        shelfA = q.loadSharedTexture(DrawableIds.shelfA);
        shelfB = q.loadSharedTexture(DrawableIds.shelfB);
        shelfD = q.loadSharedTexture(DrawableIds.shelfD);
        shelfC = q.loadSharedTexture(DrawableIds.shelfC);

        q.requestUpload(shelfA);
        q.requestUpload(shelfB);
        q.requestUpload(shelfD);
        q.requestUpload(shelfC);
    }

    /**
     * Reads scale factors from the LayoutScale singleton and builds the static geometry from them.
     * pe must be nonzero, because float division by zero yields infinite sizes rather than an
     * exception.
     */
    private void initQuads() {
        LayoutScale ls = LayoutScale.getInstance();
        float h = ls.getScrollBarScaledLength();
        float w = ls.getScrollBarScaledWidth();
        float pe = ls.getScalePercentY();
        float pe2 = ls.getScalePercentX();

        float persW = w / pe;
        float persH = h / pe;

        // 共有オブジェクトは初回のみ生成する
        if (unitQuad1 == null) {
            // All static objects are created together inside this block, so checking unitQuad1
            // alone is enough to skip creating them again.
            unitQuad1 = QuadDrawer.createCentered(1.0f, 1.0f);
            unitQuad2 = QuadDrawer.createCentered(1.0f, 1.0f);

            // Worked example: with pe=2, h=100 and w=20, wh=64, ww=16, persH=50 and persW=10. The
            // badge quad is then sized from 3200 and 160.
            float wh = 128 / pe;
            float ww = 32 / pe;

            badgeQuad = QuadDrawer
                    .createCentered(wh * persH, ww * persW);

            // 汎用
            boxA = GLHelper
                    .create(2.0f, 2.0f, Math.round(pe2), Math.round(pe));

            // boxB takes the content area divided by pe, then the rounded scroll-bar length and
            // width, in that order.
            boxB = GLHelper.create(ls.getContentAreaWidth()/pe, ls.getContentAreaHeight()/pe, Math.round(h), Math.round(w));

            drawBatch = new CubeModel();
        }
    }

    /**
     * 共通プロパティをリロードし、なければ生成する
     * @param q 描画対象
     * @param gl OpenGL
     */
    public void reload(final RenderTarget q, GL11 gl) {
        // Each call reloads every texture and rebinds all geometry, so it can follow a lost GL
        // context.
        loadTextures(q, gl);
    }
}
