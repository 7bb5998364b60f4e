/*
 * Draws the magazine title grid with OpenGL ES 1.1: each cover, a badge row, progress bars, an
 * optional mirrored reflection and a shadow under the selected cover. drawGrid walks the data
 * source's content range once per frame. For each item it sets texture priorities, starts
 * preloads, updates selection and opacity, and draws the base and overlay layers. It also records
 * each drawn item in sprites and spriteCount. drawSprites reads that record, so it must run after
 * drawGrid in the same frame. drawSpriteLayer chooses the texture binding and dispatches to
 * drawThumbnail, drawSprite or drawProgressBars, and each of these restores the modelview stack it
 * pushes.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid;

import android.content.Context;

import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.utils.CoverThumbnailTask;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid.TitleGridSpriteFactory;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.GLHelper;
import jp.co.welrirel.lib.display.QuadDrawer;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.MathUtil;

/**
 * 雑誌本棚のタイトル表示グリッド用描画クラス
 *
 */
public class DeskTitleGridDraw extends TitleGridSpriteFactory {

	private static final String TAG = "DeskTitleGridDraw";

	/**
	 * Pass ids handed to drawSpriteLayer, which tests the base pass with a literal 0, so PASS_BASE
	 * has to stay 0.
	 */
	public static final int PASS_BASE = 0;
	public static final int PASS_SHADOW = 2;
	public static final int PASS_OVERLAY = 13;

	/**
	 * コンストラクタ
	 * @param context Activityコンテキスト
	 * @param display Displayオブジェクト
	 * @param resources リソース
	 * @param renderer Magazineスプライト
	 * @param titleGrid タイトルグリッドスプライト
	 * @param dataSource 雑誌データ群
	 * @param grid Gridスプライト
	 */
	public DeskTitleGridDraw(Context context, AnimatedCamera display, DeskDrawResources resources, MagazineSprite renderer,
			MagazineTitleGridSprite titleGrid, TitleGridDataSource dataSource, TitleGridEyeSprite grid) {
		super(context, display, resources, renderer, titleGrid, dataSource, grid);
		// sharedPoint is static, so each construction rewrites it for every instance; it is the
		// point passed to every getThumbnail call here.
		sharedPoint.x = 128;
		sharedPoint.y = 96;
		this.resources = resources;
		this.display = display;
		// This field holds the title grid sprite, not the MagazineSprite given to the superclass;
		// its height, row, cell index and row index drive the fade width and the scissor box.
		this.renderer = titleGrid;
		// drawGrid records at most 999 items and writes a null after the last one, so 1000 slots
		// always leave room for that terminator.
		sprites = new MagazineDisplayItem[1000];

		// 描画準備
		TextTexture.TextStyle style = new TextTexture.TextStyle();
		style.bold = true;
		style.textSize = 16.0f;
		style.sizeMode = 0;
		style.extra = 2;

		this.dataSource = dataSource;
		this.grid = grid;
	}

	private MagazineTitleGridSprite renderer;
	private TitleGridDataSource dataSource;
	private TitleGridEyeSprite grid;

	/**
	 * Set by setSelection. selectedIndex is compared with content indices in drawGrid; dimmed and
	 * highlightOn decide whether the selected cover gets a shadow in drawSprites.
	 */
	private int selectedIndex;
	private boolean dimmed;
	private boolean highlightOn;

	private static final ItemTexture.Point2 sharedPoint = new ItemTexture.Point2();
	
	/** スプライトリソース */
	private final DeskDrawResources resources;
	/** カメラ */
	private final AnimatedCamera display;
	/** 描画したスプライト（影描画用） */
	private MagazineDisplayItem sprites[];
	/** スプライト数 */
	private int spriteCount;

	/**
	 * drawGrid writes into this array without a null check, so it must not run after this call.
	 */
	public void releaseSprites() {
		sprites = null;
	}

	public void setSelection(int index, boolean dimmed, boolean highlight) {
		this.selectedIndex = index;
		this.dimmed = dimmed;
		this.highlightOn = highlight;
	}

	// Overlay suppression
	private boolean suppressOverlay = false;
	/**
	 * The mirrored reflection under a cover is drawn only while this flag is true; drawFocused
	 * clears it around its own draw and then restores it.
	 */
	public boolean getSuppressOverlay() {
		return suppressOverlay;
	}
	public void clearSuppressOverlay(boolean b) {
		suppressOverlay = false;
	}

	// visibility
	private boolean visible = true;
	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean shouldSkipDraw(float z) {
		return false;
	}

	/**
	 * Orders items by ascending position z; a pair where either side is null compares as equal.
	 */
	private static final Comparator<MagazineDisplayItem> depthComparator =
			new Comparator<MagazineDisplayItem>() {
				@Override
				public int compare(MagazineDisplayItem a, MagazineDisplayItem b) {
					if (a != null && b != null) {
						float v = a.getPosition().z - b.getPosition().z;
						if (v > 0) {
							return 1;
						}
						else if (v < 0) {
							return -1;
						}
					}
					return 0;
				}
			};

	// depth grid
	private float computeFade(Vector3 pos) {
		float x, w;
		// Measures how far the item's y lies outside the focus band, then fades linearly to 0 over
		// half the grid height plus one row.
		Rect2 r = grid.computeFocusBounds();
		// Use closest distance to focus area
		x = pos.y - r.getMaxY();
		// Inside the band both differences are negative. For a band 100..300 and y = 200, x ends
		// at -100, so the result clamps to 1.
		if (x < 0) {
			x = r.getMinY() - pos.y;
		}
		// Use half height for transition distance
		w = renderer.getHeight() / 2.0f + renderer.getRow();
		// Example: band 100..300, y = 350, height 200, row 0 gives x = 50 and w = 100, so the fade
		// is (100 - 50) / 100 = 0.5.
		return MathUtil.clamp((w - x) / w, 0.0f, 1.0f);
	}

	private void drawSpriteLayer(RenderTarget r, GL11 gl, MagazineDisplayItem sprite, Texture2 texture, int pass,
			Texture2 overlay, float tmpAlpha) {

        // A null texture ends every pass at once; drawSprites relies on this to draw a shadow only
        // for the highlighted selection.
        if (texture == null) {
            return;
        }

		boolean bind;  // is texture bound?
		boolean blended = false;
		Vector3 pos = sprite.getPosition();
		// Screen x and y are turned into GL units, and z is negated so that the later
		// glTranslatef(-x, -y, -z) restores the item's own sign.
		float x = display.pixelsToUnits(pos.x);
		float y = display.pixelsToUnits(pos.y);
		float z = -pos.z;

		// On the base pass, a texture or overlay that is still loading skips binding here; the
		// fallback below may still bind the overlay.
		if (pass == 0 && (!texture.isReady() || overlay != null && !overlay.isReady())) {
			/* まだテクスチャの準備ができていない */
			bind = false;
		} else if (tmpAlpha != 1.0f && overlay != null && texture != overlay) {
			// With a partial alpha and a distinct overlay, alpha 0 shows only the overlay. Two
			// ready textures are blended, and otherwise both are bound and only the texture's bind
			// result counts.
			if (tmpAlpha == 0) {
				// Only overlay
				bind = r.bindTexture(overlay);
			} else if (texture.isReady() && overlay.isReady()) {
				// Blend textures
				bind = r.blendTextures(overlay, texture, tmpAlpha);
				blended = true;
			} else {
				// Bind both overlay and texture
				r.bindTexture(overlay);
				bind = r.bindTexture(texture);
			}
		} else {
			// Only texture
			bind = r.bindTexture(texture);
		}

		// Non-base passes simply skip a cover that is not ready. The base pass can fall back to a
		// ready overlay when the item sits at z 0, and nudges it 0.08 along the translation axis.
		if (!texture.isReady() || !bind) {
			if (pass != 0) {
				/* まだテクスチャの準備ができていない為、スキップする */
				return;
			}
			if (overlay != null && overlay.isReady() && z == 0.0f) {
				bind |= r.bindTexture(overlay);
				z -= 0.08f;
			}
			if (!bind) {
				/* まだテクスチャの準備ができていない */
				return;
			}
		}

		gl.glPushMatrix();

	    // 描画位置へ移動
		gl.glTranslatef(-x, -y, -z);

	    // The shadow pass draws only an aspect-fitted box with the bound texture, with no tint,
	    // rotation or badges.
	    if (pass == PASS_SHADOW) {
			drawThumbnail(texture, r, gl, sprite);
	    } else {
			final FloatRect c = sprite.getTint();

			// Final alpha is tint alpha times pass alpha times item opacity. Anything at or under
			// 0.01 skips the cover draw, so the 0.5 x 0.02 = 0.01 case is not drawn.
			final float a = c.bottom * tmpAlpha * sprite.getOpacityValue();
			if (a > .01f) {
				r.setTint(c.left, c.top, c.right, a);

				// Rotations apply in x, y, z order using the origin vector's components as
				// degrees.
				gl.glRotatef(sprite.getOrigin().x, 1.0f, 0.0f, 0.0f);
				gl.glRotatef(sprite.getOrigin().y, 0.0f, 1.0f, 0.0f);
				gl.glRotatef(sprite.getOrigin().z, 0.0f, 0.0f, 1.0f);
				// Only a fully opaque tint allows a reflection; drawSprite still needs
				// suppressOverlay set before it draws one.
				drawSprite(texture, r, gl, sprite, 0, !(sprite.getTintAlpha() < 1.0f), tmpAlpha);
			}

	        // Progress bars
	        if (pass == PASS_OVERLAY) {
	            // On the overlay pass the clip rect is a highlight colour multiplied into the
	            // tint; its bottom value scales alpha only when below 1.
	            final FloatRect overlayC = sprite.getClipRect();
	            float highlightAlpha = overlayC.bottom;
	            if (highlightAlpha < 1.0f) {
	                r.setTint(c.left * overlayC.left, c.top * overlayC.top, c.right * overlayC.right, a * highlightAlpha);
	            }

	            if (a > .01f) {
	                drawProgressBars(r, gl, sprite);
	            }

	        }
	    }
        gl.glPopMatrix();

	    // Reset render state after blending
	    if (blended) {
	        // blendTextures leaves render state that must be reset, even when alpha skipped the
	        // draw.
	        r.resetState();
	    }
	}


	/** 影用の矩形をテクスチャの縦横比に合わせて描画する */
	private void drawThumbnail(Texture2 texture, RenderTarget r, GL11 gl, MagazineDisplayItem sprite) {
		// Aspect fit: a landscape texture keeps the width and derives the height, and anything
		// else keeps the height. Example: 200x100 with width 1.0 gives height 0.5, so the scale is
		// 0.5 by 0.25.
		int w = texture.width;
		int h = texture.height;
		float ratio = (float) w / (float) h;

		// sprite size
		float width  = sprite.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
		float height = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();

		// apply aspect ratio
		if (w > h) {
			height = width / ratio;
		} else {
			width = ratio * height;
		}
		float uw = width  / 2.0f;
		float uh = height / 2.0f;

		// draw sprite box
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glScalef(uw, uh, 1.0f);
		GLHelper.draw(gl);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * ステータスを表すアイコンを描画する
	 * @param r
     * @param gl
	 * @param sprite
     */
	private void drawStatusIcons(RenderTarget r, GL11 gl, MagazineDisplayItem sprite) {

		// Badge sizes come from fixed pixel sizes times the global layout scale, converted to GL
		// units by the camera.
		float wp = display.pixelsToUnits(54.0f * LayoutScale.scale) / 2.0f;
		float hp = display.pixelsToUnits(26.0f * LayoutScale.scale);
		float h = hp / 2.0f;
		// sprite size
		float height = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();

		// These two steps reduce to y = -height / 2, so the badge row starts at the cover's lower
		// edge.
		float y = height/2.0f - hp;
		y = -y - hp;

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(0, y, 0);

		// Only highlighted items get badge A; afterwards the row moves up by one badge height for
		// any following badge.
		if (sprite.dataItem.highlighted) {
			Texture2 tex = resources.badgeA;
			r.bindTexture(tex);

			gl.glPushMatrix();
			gl.glScalef(wp, h, 1.0f);
			if (tex.isReady()) {
				QuadDrawer.draw(gl, 0.0f);
			}

			gl.glPopMatrix();
			// move y point
			gl.glTranslatef(0, hp, 0);
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();

		DataItem item = sprite.dataItem;
		// The footer icon is added only for openable items that have neither content nor the
		// empty-content flag.
		if (!item.hasContent && !item.emptyContent && item.canOpen()) {
			drawFooterIcon(r, gl, sprite);
		}
	}

	/**
	 * Draw status icon at the footer
	 */
	private void drawFooterIcon(RenderTarget r, GL11 gl, MagazineDisplayItem sprite) {
	    // mv1 equals the full 54-pixel badge width in units, so the footer icon sits one badge
	    // width to the right of centre, on the same bottom edge.
	    float wp1 = display.pixelsToUnits(54.0f * LayoutScale.scale);
	    float w1 = wp1 / 2.0f;
	    float wp = display.pixelsToUnits(54.0f * LayoutScale.scale) / 2.0f;
	    float hp = display.pixelsToUnits(26.0f * LayoutScale.scale);
	    float h = hp / 2.0f;

	    // sprite size
	    float height = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();

		float mv1 = w1 * 2.0f;
		float mv2 = -(height/2.0f - hp) - hp;


		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPushMatrix();
	    gl.glTranslatef(mv1, mv2, 0);

	    Texture2 tex = null;
	    if (sprite.dataItem.canOpen()) {
	    	tex = resources.badgeD;
	    }

	    if (tex != null) {
	        r.bindTexture(tex);

	        gl.glPushMatrix();
	        gl.glScalef(wp, h, 1.0f);
	        if (tex.isReady()) {
	        	QuadDrawer.draw(gl, 0.0f);
	        }
	        gl.glPopMatrix();
	        // move y point
			gl.glTranslatef(0, hp, 0);
	    }

	    gl.glPopMatrix();
	}

	/**
	 * 表紙画像の下に鏡像を描画する
	 * @param r
     * @param gl
	 * @param width 幅
	 * @param height 高さ
	 * @param w テクスチャのX方向スケール
	 * @param h テクスチャのY方向スケール
     */
	private void drawReflection(RenderTarget r, GL11 gl, float width, float height, float w, float h,
			MagazineDisplayItem sprite) {
		// shadowRatio times height cancels out, so the reflection is always 10 pixels tall in
		// units whatever the cover height.
		float matSize = display.pixelsToUnits(10.0f);
		float shadowRatio = matSize / height;
		float reflectionHeight = height * shadowRatio;
		// The strip is centred half its own height below the cover's lower edge, so it starts
		// exactly at that edge.
		float reflectionY = -(sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY() / 2.0f + reflectionHeight / 2.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(0, reflectionY, 0.0f);
		gl.glScalef(width / 2.0f, reflectionHeight / 2.0f, 1.0f);
		// update reflection texture matrix
		gl.glMatrixMode(GL10.GL_TEXTURE);
		// The texture matrix scales to the texture's used area, flips it vertically and keeps only
		// a shadowRatio-tall slice, giving a mirrored sliver of the cover's edge.
		gl.glLoadIdentity();
		gl.glScalef(w, h, 0.0f);
		gl.glRotatef(180.0f, 1, 0, 0);
		gl.glTranslatef(0, -1, 0);
		gl.glScalef(1, shadowRatio, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// Highlighting
		final FloatRect overlayC = sprite.getClipRect();
		// A highlight tint (left below 1) also enlarges the strip: left 0 gives scale 1.2, and
		// left 0.5 gives 1.1.
		if (overlayC.left < 1.0f) {
		    final FloatRect c = sprite.getTint();
			r.setTint(overlayC.left * c.left, overlayC.top * c.top, overlayC.right * c.right, overlayC.bottom * c.bottom * r.getAlpha());
			float s = 1.2f - overlayC.left * 0.2f;
			gl.glTranslatef(0, reflectionHeight / 2.0f, 0.0f);
			gl.glScalef(s, s, 1.0f);
			gl.glTranslatef(0, -reflectionHeight / 2.0f, 0.0f);
		}

		// The texture matrix is reset afterwards, because later quads would otherwise inherit the
		// flip and slice.
		QuadDrawer.draw(gl, 0);
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(1, 1, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * 表紙を描画する。鏡像とステータスアイコンもここから描画
	 * @param texture 表紙テクスチャ
	 * @param r
	 * @param gl
	 * @param sprite 本棚の本一冊のオブジェクト
	 * @param w 矩形描画に渡す値
	 * @param reflect 鏡像を描画するかどうか
	 * @param t alpha値
     */
	private void drawSprite(Texture2 texture, RenderTarget r, GL11 gl, MagazineDisplayItem sprite, float w, boolean reflect,
			float t) {
		// prop becomes the reflection alpha: 0.2 times the item's opacity.
		gl.glEnable(GL10.GL_BLEND);
		float prop = 0.2f;
		prop *= sprite.getOpacityValue();

		float texScaleX = texture.scaleX;
		float texScaleY = texture.scaleY;

		int texWidth = texture.width;
		int texHeight = texture.height;
		float bw = (float) texWidth / (float) texHeight;

		float diffPosY = 0.0f;

		float width  = sprite.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
		float height = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
		float realHeight = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();

		// Same aspect fit as drawThumbnail, but a landscape cover is lowered by half its lost
		// height. Example: real height 1.4, width 1.0, texture 300x200 gives height 0.667 and
		// shift 0.367.
		if (texWidth > texHeight) {
			height = width / bw;
			diffPosY = (realHeight - height) / 2.0f;
		} else {
			width = bw * height;
		}

		float uw = width  / 2.0f;
		float uh = height / 2.0f;

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		if (diffPosY != 0.0f) {
			gl.glTranslatef(0, -diffPosY, 0.0f);
		}
		// Scaling by half extents makes the quad fill width by height; the texture matrix scales
		// coordinates to the texture's used area.
		gl.glScalef(uw, uh, 1.0f);
		// initialize texture matrix
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(texScaleX, texScaleY, 0.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

        final FloatRect overlayC = sprite.getClipRect();
        final FloatRect c = sprite.getTint();

        // ハイライト色が掛かっている場合は拡大して描画
        if (overlayC.left < 1.0f) {
                // Highlighted covers take the highlight-times-tint colour and grow by 1.2 - 0.2 x
                // left, with the scale applied about a vertically shifted pivot.
                r.setTint(overlayC.left * c.left, overlayC.top * c.top, overlayC.right * c.right, overlayC.bottom * c.bottom * t);
                float s = 1.2f - overlayC.left * 0.2f;
                gl.glTranslatef(0, -uh, 0.0f);
                gl.glScalef(s, s, 1.0f);
                gl.glTranslatef(0, uh, 0.0f);
        }

		// The texture matrix is restored to identity right after the quad, before any reflection
		// or badge is drawn.
		QuadDrawer.draw(gl, w);
		// reset texture
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();

		// The reflection is drawn at the reduced prop alpha, and the target's previous alpha is
		// put back straight after.
		if (suppressOverlay && reflect) {
			float a = r.getAlpha();
			r.setAlpha(prop);
			drawReflection(r, gl, width, height, texScaleX, texScaleY, sprite);
			r.setAlpha(a);
		}

		// ステータスアイコン
		DataItem item = sprite.dataItem;
		// The tint is reset to the plain item colour before the badges, so the highlight scale and
		// colour do not carry over to them.
		if (item.highlighted || item.hasContent || item.emptyContent || item.canOpen()) {
			// 文字色更新
			r.setTint(c.left, c.top, c.right, c.bottom * t * sprite.getOpacityValue());
			drawStatusIcons(r, gl, sprite);
		}
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Draw sprite status icon and progress indicator
	 */
	private void drawProgressBars(RenderTarget r, GL11 gl, MagazineDisplayItem sprite) {

		// Bars and badges are sized from the cover width in units. The status badge is 86 pixels
		// times width wide, and the progress bar 82 pixels times width.
		gl.glEnable(GL10.GL_BLEND);

		float width  = sprite.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
		float height = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();

		float wp = display.pixelsToUnits(82.0f * LayoutScale.scale * width) / 2.0f;
		float wpLen = display.pixelsToUnits(86.0f * LayoutScale.scale * width) / 2.0f;
		float hptmp = display.pixelsToUnits(15.0f * LayoutScale.scale);
		float hp = hptmp /2;

		float h2 = display.pixelsToUnits(22.0f * LayoutScale.scale) / 2.0f;
		float min = width/4.0f;

		float x = -width / 7.0f;

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();

		// This reduces to y = -height / 2; x = -width / 7 puts the status badge left of centre.
		float y = -(height/2.0f - hptmp) - hptmp;
		gl.glTranslatef(x, y, 0.0f);

		// 状態から表紙に表示する標識を取得
		Texture2 tex;
		int status = sprite.dataItem.status;
		// The off, error and unset states show no status badge; the on state shows badge A and any
		// other state badge B.
		if (status != DataItem.STATE_OFF && status != DataItem.STATE_ERROR && status != DataItem.STATE_UNSET) {
			if (status == DataItem.STATE_ON) {
				tex = resources.badgeA;
			}
			else {
				tex = resources.badgeB;
			}
		}
		else {
			tex = null;
		}

		// The badge is lifted 20% of the cover height minus 0.01 above the lower edge.
		if (tex != null) {
			gl.glTranslatef(0, height * 0.2f + (-0.01f), 0.0f);
			r.bindTexture(tex);
			gl.glPushMatrix();
			gl.glScalef(wpLen, h2, 1.0f);
			if (tex.isReady()) {
				QuadDrawer.draw(gl, 0.0f);
			}
			gl.glPopMatrix();
		}

		gl.glPopMatrix();

		// draw progress for sprite
		gl.glPushMatrix();
		// The progress bar starts from its own origin right of centre: width / 6 + width / 4 -
		// width / 100.
		gl.glTranslatef(width/6.0f + min - width/100.0f, y, 0.0f);

		DataItem item = sprite.dataItem;
		int playState = item.playState;
		// A non-zero play state picks badge C, or badge D while pending. Off and error keep the
		// texture from the status step, which is null in those states.
		if (playState != 0) {
			int state = item.status;
			if (state != DataItem.STATE_OFF && state != DataItem.STATE_ERROR) {
				if (state != DataItem.STATE_PENDING) {
					tex = resources.badgeC;
				}
				else {
					tex = resources.badgeD;
				}
			}
		}

		if (tex != null) {
			if (playState != 0) {
				gl.glTranslatef(x, height * 0.2f + (-0.01f), 0.0f);
				// The bar is shifted left in proportion to play state. Example: width 1.0 gives
				// min 0.25, and play state 50 moves it 0.25 x 0.5 x 1.64 = 0.205.
				gl.glTranslatef(-((min * sprite.dataItem.playState)/100.0f * 1.64f), 0, 0.0f);
			}
			r.bindTexture(tex);
			gl.glPushMatrix();
			// The x scale grows linearly with play state, read as a percentage: 50 gives half of
			// wp. With play state 0 the scale is 0.
			gl.glScalef(wp * sprite.dataItem.playState/100.0f, hp, 1.0f);
			if (tex.isReady()) {
				QuadDrawer.draw(gl, 0.0f);
			}
			gl.glPopMatrix();
			// move y point
			gl.glTranslatef(0, hptmp, 0);
		}

		gl.glPopMatrix();

		gl.glDisable(GL10.GL_BLEND);
	}


	/**
	 * 直前に描画したスプライトをz順にソートして影を描画する.<br>
	 * @param r RenderTarget
	 * @param gl OpenGLオブジェクト
	 * @param ratio 描画時のアルファ比率
	 */
	@Override
	public void drawSprites(RenderTarget r, GL11 gl, float animProgress, int tileType, int animState, float st, float ratio, boolean drawProgress) {

		// The scissor box uses the title grid's cell and row index values as its width and height,
		// anchored at the window origin.
		if (clipEnabled) {
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glScissor(0, 0, renderer.getCellIndex(), renderer.getRowIndex());
		}

		DeskDrawResources resources = this.resources;

		final boolean isDimmed = dimmed;
		DeskDrawResources.boxA.bindBuffers(gl);
		Texture2 shadowTexture = resources.pageShadow;
		final int count = spriteCount;
		// Draw shadows
		if (shadowTexture != null && count > 0) {
			MagazineDisplayItem[] sorted = sprites;
			// Sorting the recorded items ascending by z, then walking from the end, draws the
			// largest z first.
			final int last = count - 1;

			// Sort by z
			Arrays.sort(sorted, 0, count, depthComparator);

			for (int i = last; i >= 0; --i) {
				MagazineDisplayItem sprite = sorted[i];
				if (sprite != null) {
					// Every other item gets a null texture and returns at once in drawSpriteLayer,
					// so only a selected, undimmed item with highlighting on casts the shadow.
					drawSpriteLayer(r, gl, sprite, sprite.isSelected() && !isDimmed && highlightOn
							? shadowTexture : null, PASS_SHADOW, null, ratio);
				}
			}
		}
		DeskDrawResources.boxA.unbindBuffers(gl);
		// Later drawing with this object uses LEQUAL depth testing from here on.
		gl.glDepthFunc(GL10.GL_LEQUAL);

		if (clipEnabled) {
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		}
	}

	public boolean clipEnabled = false;

    public void drawFocused(RenderTarget target, GL11 gl, MagazineDisplayItem sprite) {

        // A thumbnail that is not yet available means nothing is drawn for the focused item this
        // frame.
        Texture2 texture = sprite.getThumbnail(target.getContext(), sharedPoint);
        if (texture == null) {
            return;
        }
        gl.glEnable(GL10.GL_BLEND);

        // Pulling the cover 0.7 units toward the eye shrinks it by (eyeZ - 0.7) / eyeZ; for eyeZ
        // 3.5 that is 0.8.
        float focusZ = 0.7f;

        // カメラに近づける分の拡大率
        float focusBaseZ = (display.eyeZ - focusZ) / display.eyeZ;    //カメラからの距離

        // 位置
        Vector3 pos = sprite.getPosition();

        float x = display.pixelsToUnits(pos.x);
        float y = display.pixelsToUnits(pos.y);

        // y位置をカメラに近づけた分だけ補正する
        if(y > display.eyeY){
            // Both branches give eyeY + (y - eyeY) x focusBaseZ. Example: eyeY 0, y 1, eyeZ 3.5
            // gives 0.8, keeping the cover on the same sight line.
            y = y - ((y - display.eyeY) * focusZ) / display.eyeZ;
        }else{
            y = (y + display.eyeY - y - (display.eyeZ - focusZ) * (display.eyeY - y) / display.eyeZ);
        }


        float z = pos.z;

        // 濃度
        float alpha = sprite.getTint().bottom;
        target.setAlpha(alpha);

        QuadDrawer draw = DeskDrawResources.unitQuad1;

        draw.bindBuffers(gl);
        target.requestTexture(texture);

        // A failed load is shown with the shared overlay texture instead.
        if (texture != null && texture.getState() == Texture2.STATE_FAILED) {
            texture = DeskDrawResources.overlayTexture;
        }

        target.bindTexture(texture);

        gl.glPushMatrix();

        // sprite rotate
        gl.glTranslatef(-x, -y, (-z - focusZ));
        gl.glRotatef(sprite.getOrigin().y, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(sprite.getOrigin().z, 0.0f, 0.0f, 1.0f);

        // The x rotation happens about a pivot 0.5 units up, after the y and z rotations about the
        // centre.
        gl.glTranslatef(0, 0.5f, 0);
        gl.glRotatef(sprite.getOrigin().x, 1.0f, 0.0f, 0.0f);
        gl.glTranslatef(0, -0.5f, 0);

        gl.glScalef(focusBaseZ, focusBaseZ, 1.0f);

        // 鏡像は描画しない
        final boolean suppressOverlayTmp = suppressOverlay;

        // The reflection flag is cleared only for this draw and then restored, so the focused
        // cover never gets a mirrored strip.
        suppressOverlay = false;
        drawSprite(texture, target, gl, sprite, 0.0f, false, 1.0f);
        suppressOverlay = suppressOverlayTmp;

        // reset alpha
        target.setAlpha(1.0f);

        gl.glPopMatrix();
        draw.unbindBuffers(gl);
        gl.glDisable(GL10.GL_BLEND);

    }

	@Override
	public void drawGrid(RenderTarget r, GL11 gl, int animState, float animProgress) {

		// Nothing is drawn, and spriteCount keeps its previous value, until the data source has a
		// range.
		if (dataSource.isRangeUnset()) {
			return;
		}

		// Without clipping, depth testing is turned off for the whole grid and turned back on at
		// the end.
		if (clipEnabled) {
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glScissor(0, 0, renderer.getCellIndex(), renderer.getRowIndex());
		} else {
			gl.glDisable(GL10.GL_DEPTH_TEST);
		}

		int viewStart = dataSource.getViewRange().getStart();
		int viewEnd = dataSource.getViewRange().getEnd();
		int pageStart = dataSource.getPageSize().getStart();
		int pageEnd = dataSource.getPageSize().getEnd();
		int contentStart = dataSource.getContentSize().getStart();
		int contentEnd = dataSource.getContentSize().getEnd();

        int loadCount = 0;
        int count = 0;

		int sel = selectedIndex;

		Texture2 texture;

		// Reset dynamically drawn sprites
		MagazineDisplayItem[] sprites = this.sprites;
		// Clearing slot 0 makes the record empty even if the loop records nothing.
		sprites[0] = null;

        QuadDrawer drawer = DeskDrawResources.unitQuad1;

		// Draw base layer
	    drawer.bindBuffers(gl);

		Context context = r.getContext();

		for (int i = contentStart; i <= contentEnd; ++i) {
			MagazineDisplayItem c = dataSource.getItemAt(i);
			if (c == null) {
				continue;
			}
			// Priority 4 for items in the view range, 2 for the page range and 1 otherwise; ready
			// textures are drawn with it, and pending ones are just tagged.
			int tex_priority = 1;
			texture = c.getThumbnail(context, sharedPoint);
			if (texture != null) {
				if (i >= viewStart && i <= viewEnd) {
					tex_priority = 4;
				}
				else if (i >= pageStart && i <= pageEnd) {
					tex_priority = 2;
				}
				if (texture.isReady()) {
					r.drawTexture(texture, tex_priority);
				}
				else {
					texture.setPriority(tex_priority);
				}
			}

			// Items whose load has failed are noted before the preload step, which can change the
			// state.
			boolean trailing = texture != null && texture.getState() == Texture2.STATE_FAILED;

			// Preload textures
			if (texture != null && !texture.isReady() && loadCount <= 6
				&& i >= pageStart && i <= pageEnd) {
				// Loads are only pushed for page-range items while loadCount is at most 6; the
				// count rises only for a failed texture that had a pending load and no longer
				// reports failure.
				boolean pending = texture.hasPendingLoad();
				r.drawTextureDirect(texture);
				if (trailing && pending) {
					if (texture.getState() != Texture2.STATE_FAILED) {
						loadCount++;
					}
				}
			}

			// Exactly one content index can be marked selected; every other item is set unselected
			// with the second flag true.
			if (sel == i) {
				c.setSelectedState(true, false);
			}
			else {
				c.setSelectedState(false, true);
			}

			// Items with a listener stay fully opaque, and the rest fade with distance from the
			// focus band.
			float focus =
					c.getListener() != null ? 1.0f : computeFade(c.getPosition());
			c.setOpacity(focus);

			if (focus > 0.001f && texture != null) {
                // A failed cover is drawn with the placeholder texture. If the item has a record,
                // a new cover task is queued and started with its cloud key and the cloud-shelf
                // thumbnail URL.
                if(texture.getState() == Texture2.STATE_FAILED){
                    // 暫定表紙を表示させ、表紙を取得する
                    texture = DeskDrawResources.overlayTexture;

                    if(c.dataItem.getRecord() != null){
                        String cloudKey = c.dataItem.getRecord().getCloudKey();
                        String thumbnailUrl = CloudShelfSyncService.getThumbnailUrlFromCloudShelf(context.getContentResolver(), cloudKey);
                        CoverThumbnailTask task = new CoverThumbnailTask();
                        task.queueCover(context, c.dataItem, texture, cloudKey, thumbnailUrl);
                        task.execute();
                    }
                }
				r.bindTexture(texture);

				drawSpriteLayer(r, gl, c, texture, PASS_BASE, null, animProgress);
			}

			// The overlay pass runs even for faded or texture-less items; drawSpriteLayer returns
			// early when there is nothing to draw.
			drawSpriteLayer(r, gl, c, texture, PASS_OVERLAY, null, animProgress);

			// The check comes after drawing, so once 999 items are recorded, the next item is
			// drawn but not recorded and the loop stops.
			if (count >= 999 || count < 0) {
				break;
			}

			sprites[count++] = c;
			sprites[count] = null;
		}
		// spriteCount and the null-terminated array are what drawSprites sorts for shadows.
		spriteCount = count;
		drawer.unbindBuffers(gl);
		if (clipEnabled) {
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		}
		else {
			gl.glEnable(GL10.GL_DEPTH_TEST);
		}
	}
}
