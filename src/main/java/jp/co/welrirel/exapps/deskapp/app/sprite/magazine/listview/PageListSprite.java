/*
 * Draws a list of magazine page items with OpenGL ES 1.1 fixed-function calls, and keeps the
 * selection, press and highlight state that picks their textures and tints. drawAllPages is the
 * main path. It walks the factory's position range, prepares textures by focus range and fades
 * items near the view edges. It then draws each visible item as a stack of layers, most of them
 * through drawPageLayer, which loads or blends the texture, sets the tint and dispatches on a
 * layer code to the sizing helpers. drawLayer draws only the decor layer, through drawPages, and
 * drawHighlightedPage draws one item pulled toward the camera. State set by the selection
 * callbacks, setState and setHighlighted is read on the next draw, and animateRect must be stepped
 * for a highlight colour change to reach drawSprite; most helpers push and pop their own modelview
 * changes, return the texture matrix to identity and draw with whatever quad buffers the caller
 * bound.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview;

import android.content.Context;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.utils.CoverThumbnailTask;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview.MagazineListViewHost;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.CosineTween;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.GLHelper;
import jp.co.welrirel.lib.display.QuadDrawer;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.MathUtil;

/**
 * The state read while drawing is written only by setState, setPressState, setHighlightIndex,
 * setHighlighted and the selection callbacks, so each change shows up on the following draw call
 * rather than immediately.
 */
public class PageListSprite extends MagazineListViewHost {
    /**
     * Layer code for a centred text quad in landscape; drawPageLayer handles it exactly like
     * MODE_PREVIEW and MODE_FOOTER.
     */
    public static final int MODE_FRAME_TOP = 16;
    /**
     * Values held in textureMode. getTexture maps DEFAULT to the page frame, PAGE_SELECTED to the
     * spine texture and NON_SERIES to the cover. DESELECTED and SELECTED map to null, which makes
     * drawPages skip the selected page.
     */
    public static final int TEXTURE_STATE_DESELECTED = 0;
    public static final int TEXTURE_STATE_SELECTED = 1;
    public static final int TEXTURE_STATE_DEFAULT = 2;
    public static final int TEXTURE_STATE_PAGE_SELECTED = 3;
    public static final int TEXTURE_STATE_NON_SERIES = 4;
    /**
     * Layer codes passed as layerType to drawPageLayer. Only MODE_COVER may fall back to a blend
     * texture when its own texture is not ready. MODE_BADGE and MODE_OVERLAY share the cover's
     * hinge rotation, and MODE_SPINE draws a left-anchored quad.
     */
    public static final int MODE_COVER = 0;
    public static final int MODE_FRAME = 2;
    public static final int MODE_SPINE = 5;
    public static final int MODE_DECOR = 10;
    public static final int MODE_SHADOW_FOLD = 11;
    public static final int MODE_BADGE = 12;
    public static final int MODE_OVERLAY = 13;
    public static final int MODE_PREVIEW = 14;
    public static final int MODE_FOOTER = 15;
    /**
     * Static, so every instance shares it and each constructor call rewrites it with the same 128
     * x 96 request size passed to getThumbnail.
     */
    private static final ItemTexture.Point2 canvasSize = new ItemTexture.Point2();
    private final DeskDrawResources textures;
    private final AnimatedCamera screen;
    private MagazineListViewLayout layout;
    private ListViewEyeSprite viewport;

    private MagazineListViewItemFactory pages;
    /**
     * Argument given to getTexture for the selected series page; it starts at
     * TEXTURE_STATE_DEFAULT and only the selection callbacks change it.
     */
    private int textureMode;
    /**
     * Together with pressed and pressState, written by setState and read only by drawFlipLayer:
     * the press texture appears only when the item is active, not locked and pressed.
     */
    private boolean locked;
    /**
     * Position whose item gets setSelectedState(true, false) in drawAllPages; every other item in
     * range gets (false, true).
     */
    private int focusIndex;
    private boolean pressed;
    private int pressState;
    /**
     * -1 means no page is selected; onSelected and onDeselected change textureMode only while this
     * holds a page.
     */
    private int selectedPage;
    private boolean shadowEnabled;
    private boolean visible;
    /**
     * -1 lets every item show; any other value makes drawAllPages zero the fade of every other
     * position.
     */
    private int highlightIndex;
    private final CosineTween animator;
    /**
     * Tint colours stored as RGBA in left, top, right and bottom. setHighlighted picks target,
     * animateRect eases current toward it, and drawSprite draws with current.
     */
    private FloatRect current;
    private FloatRect target;

    public PageListSprite(
            Context context,
            AnimatedCamera screen,
            DeskDrawResources textures,
            MagazineSprite viewport,
            MagazineListViewLayout layout,
            MagazineListViewItemFactory pages,
            ListViewEyeSprite eye) {
        super(context,
                screen, textures, viewport,
                layout, pages, eye);
        this.current = new FloatRect();
        this.target = new FloatRect();
        this.animator = new CosineTween(0.0f);
        this.shadowEnabled = true;
        this.visible = true;
        // Both start at -1, meaning no selected page and no press layer until selectPage or
        // setState sets them.
        this.selectedPage = -1;
        this.pressState = -1;
        this.pressed = false;
        this.highlightIndex = -1;

        // Size used when requesting item thumbnails
        canvasSize.x = 128;
        canvasSize.y = 96;

        this.textures = textures;
        this.textureMode = 2;
        this.screen = screen;
        this.layout = layout;
        this.pages = pages;
        // The field named viewport holds the eye sprite argument, whose bounds computeFadeAlpha
        // reads; the MagazineSprite parameter named viewport goes only to the superclass.
        this.viewport = eye;
    }

    /**
     * Opacity fades out as a page goes past the edge of the view. The distance is measured past
     * the top edge, or past the bottom edge once the point is below the top; inside the view it is
     * negative and the page is fully opaque. A distance of half a page span plus one gap fades it
     * out.
     */
    private float computeFadeAlpha(Vector3 vector3) {
        Rect2 viewBounds = viewport.computeBounds();

        float distFromTop = vector3.y - viewBounds.getMaxY();
        if (distFromTop < 0.0f) {
            distFromTop = viewBounds.getMinY() - vector3.y;
        }

        // Worked example: page span 200 and gap 20 give spanHalf 120. A point 60 past an edge
        // gives (120 - 60) / 120 = 0.5, one 120 or more past gives 0, and any point inside gives a
        // ratio above 1, clamped to 1.
        float spanHalf = layout.getPageSpan() / 2.0f + layout.getItemGap();

        float alphaRatio = (spanHalf - distFromTop) / spanHalf;
        return MathUtil.clamp(alphaRatio, 0.0f, 1.0f);
    }

    /**
     * Draws the MODE_DECOR layer for each item in the position range, with the badge quad buffers
     * bound once around the loop. The selected series page uses getTexture(textureMode), a
     * non-series item the cover, and any other series item the page frame; a null texture skips
     * the item.
     */
    private void drawPages(RenderTarget renderTarget, GL11 gl, int pixelOffset, float focusRatio) {
        Texture2 texture;
        int startIndex = pages.getPositionRange().getStart();
        int endIndex = pages.getPositionRange().getEnd();
        DeskDrawResources.badgeQuad.bindBuffers(gl);
        for (int min = startIndex; min <= endIndex; ++min) {
            // Position -1 is treated as no item, so a range that starts at -1 does not call
            // obtainItem with it.
            MagazineDisplayItem pageItem = min != -1 ? pages.obtainItem(min) : null;
            // Items whose opacity is at or below 0.001 are not drawn in this pass.
            if (pageItem == null || !(pageItem.getOpacityValue() > 0.001f)) {
                continue;
            }

            texture = textures.pageFrame;
            if (pageItem.dataItem != null) {
                boolean isSeriesItem = pageItem.dataItem.seriesItem;
                if (isSeriesItem && this.selectedPage == min) {
                    texture = getTexture(this.textureMode);
                } else {
                    if (!isSeriesItem) {
                        texture = getTexture(4);
                    }
                }
            }
            if (texture == null) {
                continue;
            }
            renderTarget.bindTexture(texture);
            // The item's origin, converted from pixels to scene units, offsets the whole layer;
            // the push and pop keep that offset from carrying into the next item.
            float xAdjust = this.screen.pixelsToUnits(pageItem.getOrigin().x);
            float yAdjust = this.screen.pixelsToUnits(pageItem.getOrigin().y);
            gl.glPushMatrix();
            gl.glTranslatef(-xAdjust, -yAdjust, -0.0f);
            drawPageLayer(renderTarget, gl, pageItem, texture, 10, null, focusRatio);
            gl.glPopMatrix();
        }
        DeskDrawResources.badgeQuad.unbindBuffers(gl);
    }

    /**
     * Draws the texture at its own pixel size scaled by the frame-to-texture ratio, tinted with
     * the animated colour in current; the alpha argument multiplies only current.bottom.
     */
    private void drawSprite(
            Texture2 texture,
            RenderTarget renderTarget,
            GL11 gl,
            float modeFlag,
            float alpha) {
        FloatRect spriteFrame = this.current;
        renderTarget.setColor(spriteFrame.left, spriteFrame.top, spriteFrame.right, spriteFrame.bottom * alpha);
        LayoutScale layoutScale = LayoutScale.getInstance();
        float u = texture.scaleX;
        float v = texture.scaleY;
        gl.glPushMatrix();
        float twoX = this.screen.pixelsToUnits(texture.width);
        float twoY = this.screen.pixelsToUnits(texture.height);
        // Example: a texture 256 pixels wide with a frame width of 512 gives scaleX = units(256) /
        // 2 * 2 = units(256), so the quad's half extent follows the frame width, not the texture
        // width.
        float scaleX = twoX / 2.0f * (layoutScale.getFrameWidth() / texture.width);
        float scaleY = twoY / 2.0f * (layoutScale.getFrameHeight() / texture.height);
        gl.glScalef(scaleX, scaleY, 1.0f);
        // The texture matrix is scaled to the used UV fraction of the texture and then reset to
        // identity, so later draws sample the full texture again.
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(u, v, 0.0f);
        QuadDrawer.draw(gl, 0.0f);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    /**
     * Makes the texture current, either by loading it or by blending alphaBlendTexture into it by
     * progress. It sets the tint with alpha tint.bottom * progress * item opacity, moves to the
     * item position and draws the one layer chosen by layerType. Every branch runs inside a single
     * push and pop, so the caller's matrix is kept. Only layer 0 waits for readiness before
     * loading and may fall back to alphaBlendTexture; every other layer returns without drawing
     * when its texture is not ready.
     */
    private void drawPageLayer(
            RenderTarget renderTarget, GL11 gl, MagazineDisplayItem pageItem,
            Texture2 coverTexture, int layerType, Texture2 alphaBlendTexture,
            float progress) {
        if (coverTexture == null) {
            return;
        }

        Vector3 vector3 = pageItem.getPosition();
        float tx = this.screen.pixelsToUnits(vector3.x);
        float ty = this.screen.pixelsToUnits(vector3.y);

        boolean texReady = false;
        boolean blendMode = false;

        // For layer 0 nothing is loaded unless the cover, and the blend texture if one is given,
        // are ready; texReady then stays false and the fallback below decides.
        if (layerType != 0 || coverTexture.isReady() && (alphaBlendTexture == null || alphaBlendTexture.isReady())) {
            // progress picks the source. At 1, or with no distinct blend texture, only the cover
            // is loaded; at 0 only the blend texture. In between, both are blended when ready
            // (blendMode then requires endLayer at the end), or else both are loaded and the
            // cover's result is kept.
            if (progress != 1.0f && alphaBlendTexture != null && coverTexture != alphaBlendTexture) {
                if (progress != 0.0f) {
                    if (coverTexture.isReady() && alphaBlendTexture.isReady()) {
                        texReady = renderTarget.blendTextures(alphaBlendTexture, coverTexture, progress);
                        blendMode = true;
                    } else {
                        renderTarget.loadTexture(alphaBlendTexture);
                        texReady = renderTarget.loadTexture(coverTexture);
                    }
                } else {
                    texReady = renderTarget.loadTexture(alphaBlendTexture);
                }
            } else {
                texReady = renderTarget.loadTexture(coverTexture);
            }
        }

        float zDepth;
        if (coverTexture.isReady() && texReady) {
            zDepth = 0.0f;
        } else {
            if (layerType != 0) {
                return;
            }
            // Fall back to the previous texture, offset slightly in depth
            if (alphaBlendTexture != null && alphaBlendTexture.isReady()) {
                texReady |= renderTarget.loadTexture(alphaBlendTexture);
                // The translate below uses -zDepth, so the fallback is drawn 0.08 further along +z
                // than a ready cover would be.
                zDepth = -0.08f;
            } else {
                zDepth = 0.0f;
            }
            if (!texReady) {
                return;
            }
        }

        gl.glPushMatrix();
        gl.glTranslatef(-tx, -ty, -zDepth);
        FloatRect bounds = pageItem.getTint();
        // Example: tint alpha 0.8, progress 0.5 and item opacity 1 give a layer alpha of 0.4.
        float textureOpacity = bounds.bottom * progress * pageItem.getOpacityValue();
        renderTarget.setColor(bounds.left, bounds.top, bounds.right, textureOpacity);
        if (layerType == 2) {
            drawPageFrame(coverTexture, renderTarget, gl, pageItem);
        } else if (layerType == 5) {
            drawFullScreen(coverTexture, renderTarget, gl, 0.0f);
        } else if (layerType == MODE_FRAME_TOP) {
            drawQuad(coverTexture, renderTarget, gl, 0.0f, true);
        } else if (layerType == MODE_PREVIEW) {
            drawQuad(coverTexture, renderTarget, gl, 0.0f, true);
        } else if (layerType == MODE_FOOTER) {
            drawQuad(coverTexture, renderTarget, gl, 0.0f, true);
        } else if (layerType == MODE_SHADOW_FOLD) {
            // The shadow fold is placed at the layout origin instead of the item's hinge, and
            // translated by +zDepth, the opposite sign of the outer translate.
            float originX = this.screen
                    .pixelsToUnits(this.layout.getOriginX());
            float originY = this.screen
                    .pixelsToUnits(this.layout.getOriginY());
            gl.glPushMatrix();
            gl.glTranslatef(-originX, -originY, zDepth);
            GLHelper.draw(gl);
            gl.glPopMatrix();
        } else if (layerType == MODE_DECOR) {
            // Only loaded data items get the decor sprite; the alpha passed is the already
            // combined textureOpacity, which drawSprite multiplies by current.bottom.
            if (pageItem.dataItem.loaded) {
                gl.glPushMatrix();
                gl.glTranslatef(0.0f, 0.0f, zDepth);
                this.drawSprite(coverTexture, renderTarget, gl, 0.0f, textureOpacity);
                gl.glPopMatrix();
            }
        } else {
            // Hinge transform shared with drawCoverEdge and drawPageEdges: rotate about y and z,
            // then rotate about x around an axis pageOffset (half the page height in scene units)
            // above the item's centre, so the x tilt swings the page about that edge instead of
            // its middle.
            float pageOffset = pageItem.getLocalScale().getHeight() * 0.5f / LayoutScale.getInstance().getScalePercentY();
            gl.glRotatef(pageItem.getOrigin().y, 0.0f, 1.0f, 0.0f);
            gl.glRotatef(pageItem.getOrigin().z, 0.0f, 0.0f, 1.0f);
            gl.glTranslatef(0.0f, pageOffset, 0.0f);
            gl.glRotatef(pageItem.getOrigin().x, 1.0f, 0.0f, 0.0f);
            gl.glTranslatef(0.0f, -pageOffset, 0.0f);
            if (layerType == 0) {
                drawPageBody(renderTarget, gl, pageItem, coverTexture, progress);
                // unitQuad1 is bound again after the body, matching the buffers that drawAllPages
                // unbinds right after this layer.
                DeskDrawResources.unitQuad1.bindBuffers(gl);
            } else if (layerType == MODE_BADGE) {
                drawBookmarks(renderTarget, gl, pageItem);
            } else if (layerType == MODE_OVERLAY) {
                FloatRect focusBounds = pageItem.getClipRect();
                float tintScale = focusBounds.bottom;
                // The clip-rect tint applies only when its alpha is below 1. Each channel of the
                // item tint is multiplied by the clip rect's channel; for example, a clip alpha of
                // 0.4 cuts the layer alpha to 40%.
                if (tintScale < 1.0f) {
                    renderTarget.setColor(bounds.left * focusBounds.left,
                            bounds.top * focusBounds.top,
                            bounds.right * focusBounds.right,
                            textureOpacity * tintScale);
                }

                drawPageNumbers(coverTexture, renderTarget, gl, pageItem);
            }
        }
        gl.glPopMatrix();
        // endLayer pairs with blendTextures above and runs only when that path was taken.
        if (blendMode) {
            renderTarget.endLayer();
        }
    }

    /**
     * Fits the texture's aspect ratio into the item's scaled size, keeping the page width for wide
     * textures and the page height otherwise, then draws with the half extents. Example: a 200 x
     * 100 texture (aspect 2) on a page 1.0 wide gives 1.0 x 0.5 and half extents 0.5 x 0.25. A
     * square texture takes the height branch.
     */
    private void drawPageFrame(Texture2 texture, RenderTarget renderTarget, GL11 gl, MagazineDisplayItem pageItem) {
        int width = texture.width;
        int height = texture.height;
        float frameAspect = (float) width / (float) height;
        float maxWidth = pageItem.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
        float maxHeight = pageItem.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
        if (width > height) {
            maxHeight = maxWidth / frameAspect;
        } else {
            maxWidth = maxHeight * frameAspect;
        }

        float halfWidth = maxWidth / 2.0f;
        float halfHeight = maxHeight / 2.0f;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glScalef(halfWidth, halfHeight, 1.0f);
        GLHelper.draw(gl);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    /**
     * Returns early unless at least one of highlighted, hasContent, emptyContent or canOpen holds.
     * It draws badgeA for highlighted items with the depth test off, then passes the canOpen case
     * without either content flag to drawSideMark.
     */
    private void drawBookmarks(
            RenderTarget renderTarget,
            GL11 gl,
            MagazineDisplayItem pageItem) {
        DataItem dataItem = pageItem.dataItem;
        if (!dataItem.highlighted && !dataItem.hasContent && !dataItem.emptyContent && !dataItem.canOpen()) {
            return;
        }
        gl.glDisable(GL11.GL_DEPTH_TEST);
        float density = LayoutScale.scale;
        // The badge is 54 x 26 density-scaled pixels, converted to scene units and halved to give
        // the quad's half extents.
        float halfWidth = screen.pixelsToUnits(density * 54.0f) / 2.0f;
        float halfHeight = screen.pixelsToUnits(density * 26.0f) / 2.0f;
        float pageHalfHeight = pageItem.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY() / 2.0f;
        float anchorOffset = pageHalfHeight - 2.0f * halfHeight;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        // The y shift is -(pageHalfHeight - 2 * halfHeight) - 2 * halfHeight = -pageHalfHeight, so
        // the badge is centred on the page's lower edge. For example, pageHalfHeight 0.7 and
        // halfHeight 0.1 give -0.5 - 0.2 = -0.7.
        gl.glTranslatef(0.0f, -anchorOffset - 2.0f * halfHeight, 0.0f);
        if (pageItem.dataItem.highlighted) {
            renderTarget.loadTexture(textures.badgeA);
            gl.glPushMatrix();
            gl.glScalef(halfWidth, halfHeight, 1.0f);
            // The texture is loaded either way, but the quad is drawn only when it is ready, so a
            // texture that is not ready draws nothing on this call.
            if (textures.badgeA.isReady()) {
                QuadDrawer.draw(gl, 0.0f);
            }
            gl.glPopMatrix();
            gl.glTranslatef(0.0f, 2.0f * halfHeight, 0.0f);
        }
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
        // This turns depth testing back on even though drawAllPages had it off for the item, so
        // drawSideMark runs with it on.
        gl.glEnable(GL11.GL_DEPTH_TEST);
        DataItem finalDataItem = pageItem.dataItem;
        if (!finalDataItem.hasContent && !finalDataItem.emptyContent && finalDataItem.canOpen()) {
            this.drawSideMark(renderTarget, gl, pageItem);
        }
    }

    /**
     * Places badgeB one badge width (2 * halfFrameW) to the right of the bookmark position, at the
     * same y of -halfPageH derived as in drawBookmarks. It is drawn only when the item can open
     * and the texture is ready.
     */
    private void drawSideMark(RenderTarget renderTarget, GL11 gl, MagazineDisplayItem pageItem) {
        Texture2 texture2;
        float density = LayoutScale.scale;
        float frameWidth = density * 54.0f;
        float halfFrameW = this.screen.pixelsToUnits(frameWidth) / 2.0f;
        density = LayoutScale.scale;
        float boxWidth = density * 54.0f;
        float halfBoxW = this.screen.pixelsToUnits(boxWidth) / 2.0f;
        float boxHeight = density * 26.0f;
        float halfBoxH = this.screen.pixelsToUnits(boxHeight) / 2.0f;
        float pageH = pageItem.getLocalScale().getHeight();
        float percent = LayoutScale.getInstance().getScalePercentY();
        pageH /= percent;
        float halfPageH = pageH / 2.0f;
        float gapH = halfPageH - 2.0f * halfBoxH;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        float tx = 2.0f * halfFrameW;
        float ty = -gapH - 2.0f * halfBoxH;
        gl.glTranslatef(tx, ty, 0.0f);
        if (pageItem.dataItem.canOpen()) {
            texture2 = textures.badgeB;
        } else {
            texture2 = null;
        }
        if (texture2 != null) {
            renderTarget.loadTexture(texture2);
            gl.glPushMatrix();
            gl.glScalef(halfBoxW, halfBoxH, 1.0f);
            if (texture2.isReady()) {
                QuadDrawer.draw(gl, 0.0f);
            }
            gl.glPopMatrix();
            gl.glTranslatef(0.0f, 2.0f * halfBoxH, 0.0f);
        }
        gl.glPopMatrix();
    }

    /**
     * The press texture is the background only while the item is active, not locked and pressed;
     * otherwise it is null and drawPageLayer returns at once, drawing nothing. pressState picks
     * the layer and the quad buffers: 0 draws the frame layer on unitQuad1, 1 the shadow fold on
     * unitQuad2, and -1 or any other value draws nothing.
     */
    private void drawFlipLayer(RenderTarget renderTarget, GL11 gl, MagazineDisplayItem pageItem, float alpha) {
        Texture2 blendTexture = pageItem.isActive() && !this.locked && this.pressed ? textures.background : null;
        if (this.pressState == 0) {
            DeskDrawResources.unitQuad1.bindBuffers(gl);
            drawPageLayer(renderTarget, gl, pageItem, blendTexture, 2, null, alpha);
            DeskDrawResources.unitQuad1.unbindBuffers(gl);
        } else if (this.pressState == 1) {
            DeskDrawResources.unitQuad2.bindBuffers(gl);
            drawPageLayer(renderTarget, gl, pageItem, blendTexture, MODE_SHADOW_FOLD, null, alpha);
            DeskDrawResources.unitQuad2.unbindBuffers(gl);
        }
    }

    /**
     * Draws a thin lit slab behind the page as its cover edge. Its half size is the item's size
     * padded by 4 pixels in width and 20 in height; it is 0.025 deep and pushed 0.075 along z. It
     * uses the same hinge transform as drawPageLayer, so it tilts with the page.
     */
    private void drawCoverEdge(RenderTarget renderTarget, GL11 gl, MagazineDisplayItem pageItem, Texture2 texture, FloatRect fullSpan, float pageAlpha) {
        DeskDrawResources.drawBatch.bindArrays(gl);
        gl.glPushMatrix();
        Vector3 position = pageItem.getPosition();
        float tx = screen.pixelsToUnits(position.x);
        float ty = screen.pixelsToUnits(position.y);
        float tz = position.z;
        // The padding is added before dividing by the scale percent; with a scale percent of 1, a
        // 100 x 140 page gives half extents of 52 x 80.
        float pageW = (pageItem.getLocalScale().getWidth() + 4.0f) / LayoutScale.getInstance().getScalePercentX() / 2.0f;
        float pageH = (pageItem.getLocalScale().getHeight() + 20.0f) / LayoutScale.getInstance().getScalePercentY() / 2.0f;
        float pivotY = pageItem.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY() / 2.0f;
        // Unlike drawPageLayer, this applies the item's z position, with a positive sign.
        gl.glTranslatef(-tx, -ty, tz);
        gl.glRotatef(pageItem.getOrigin().y, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(pageItem.getOrigin().z, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(0.0f, pivotY, 0.0f);
        gl.glRotatef(pageItem.getOrigin().x, 1.0f, 0.0f, 0.0f);
        gl.glTranslatef(0.0f, -pivotY, 0.0f);
        // The tint alpha enters twice, once in opacity and again in setColor: tint alpha 0.8,
        // pageAlpha 1 and item opacity 1 give 0.8 * 0.8 = 0.64.
        float opacity = fullSpan.bottom * pageAlpha;
        renderTarget.loadTexture(textures.cover);
        renderTarget.setColor(fullSpan.left, fullSpan.top, fullSpan.right, fullSpan.bottom * opacity * pageItem.getOpacityValue());
        gl.glPushMatrix();
        gl.glTranslatef(0.0f, 0.0f, 0.075f);
        gl.glScalef(pageW, pageH, 0.025f);
        DeskDrawResources.drawBatch.drawWithLighting(gl, false);
        gl.glPopMatrix();
        gl.glPopMatrix();
        DeskDrawResources.drawBatch.unbindBuffers(gl);
    }

    /**
     * Draws two lit strips along the page's padded lower edge, using the hinge transform. First
     * comes a pageBack strip, y-scaled 0.025, at the item's z. Then a pageShadow strip, y-scaled
     * 0.075, offset -0.075 in z, at half alpha, with the item's z left out of its translate. Each
     * strip is moved up from -halfHeight by its own y scale.
     */
    private void drawPageEdges(RenderTarget renderTarget,
                               GL11 gl,
                               MagazineDisplayItem item,
                               Texture2 texture,
                               FloatRect bounds,
                               float alpha) {
        DeskDrawResources.drawBatch.bindArrays(gl);
        gl.glPushMatrix();

        Vector3 position = item.getPosition();
        float tx = screen.pixelsToUnits(position.x);
        float ty = screen.pixelsToUnits(position.y);
        float tz = position.z;

        float halfWidth = (item.getLocalScale().getWidth() + 4.0f) / LayoutScale.getInstance().getScalePercentX() / 2.0f;
        float halfHeight = (item.getLocalScale().getHeight() + 20.0f) / LayoutScale.getInstance().getScalePercentY() / 2.0f;
        float offsetY = item.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY() / 2.0f;

        gl.glTranslatef(-tx, -ty, tz);
        gl.glRotatef(item.getOrigin().y, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(item.getOrigin().z, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(0.0f, offsetY, 0.0f);
        gl.glRotatef(item.getOrigin().x, 1.0f, 0.0f, 0.0f);
        gl.glTranslatef(0.0f, -offsetY, 0.0f);

        // Alpha example: tint alpha 0.8 and alpha 1 give combinedAlpha 0.8, so the first strip
        // gets bounds.bottom * combinedAlpha = 0.64 and the shadow strip combinedAlpha * 0.5 =
        // 0.4; both are then multiplied by the item's opacity.
        float combinedAlpha = bounds.bottom * alpha;
        renderTarget.setColor(bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom * combinedAlpha * item.getOpacityValue());
        renderTarget.loadTexture(textures.pageBack);

        gl.glPushMatrix();
        gl.glTranslatef(0.0f, 0.025f - halfHeight, 0.0f);
        gl.glScalef(halfWidth, 0.025f, 0.05f);
        DeskDrawResources.drawBatch.drawWithLighting(gl, false);
        gl.glPopMatrix();
        gl.glPopMatrix();

        gl.glPushMatrix();
        gl.glTranslatef(-tx, -ty, 0.0f);
        gl.glRotatef(item.getOrigin().y, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(item.getOrigin().z, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(0.0f, offsetY, 0.0f);
        gl.glRotatef(item.getOrigin().x, 1.0f, 0.0f, 0.0f);
        gl.glTranslatef(0.0f, -offsetY, 0.0f);

        // Arrays are bound again before the second strip, and both strips share the single
        // unbindBuffers at the end.
        DeskDrawResources.drawBatch.bindArrays(gl);

        renderTarget.loadTexture(textures.pageShadow);

        gl.glPushMatrix();
        renderTarget.setColor(bounds.left,
                bounds.top,
                bounds.right,
                combinedAlpha * 0.5f * item.getOpacityValue());
        gl.glTranslatef(0.0f, 0.075f - halfHeight, -0.075f);
        gl.glScalef(halfWidth, 0.075f, 0.025f);
        DeskDrawResources.drawBatch.drawWithLighting(gl, false);
        gl.glPopMatrix();
        gl.glPopMatrix();
        DeskDrawResources.drawBatch.unbindBuffers(gl);
    }

    /**
     * Fits the texture into the item's page box like drawPageFrame, but aligns wide textures to
     * the bottom. It limits sampling to the texture's used UV fraction through the texture matrix,
     * applies the selection tint and scale, then draws the quad and resets the texture matrix.
     */
    private void drawTextureFit(Texture2 texture,
                                RenderTarget renderTarget,
                                GL11 gl,
                                MagazineDisplayItem item,
                                float offsetY,
                                boolean drawSelection,
                                float alpha) {
        float u = texture.scaleX;
        float v = texture.scaleY;
        int w = texture.width;
        int h = texture.height;
        float originalAspect = (float) w / h;
        float pageW = item.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
        float pageH = item.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();

        float footerOffset;

        if (w > h) {
            pageH = pageW / originalAspect;
            // Example: a 1.0 x 1.4 page and a 200 x 100 texture give a height of 0.5 and
            // footerOffset (1.4 - 0.5) / 2 = 0.45. Moving down by 0.45 puts the image's lower edge
            // at -0.7, the page's lower edge. Tall and square textures stay centred.
            footerOffset = (item.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY() - pageH) / 2.0f;
        } else {
            pageW = pageH * originalAspect;
            footerOffset = 0.0f;
        }

        float halfPageW = pageW / 2.0f;
        float halfPageH = pageH / 2.0f;

        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        if (footerOffset != 0.0f) {
            gl.glTranslatef(0.0f, -footerOffset, 0.0f);
        }

        gl.glScalef(halfPageW, halfPageH, 1.0f);

        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(u, v, 0.0f);
        gl.glMatrixMode(GL11.GL_MODELVIEW);

        // drawSelection runs after the scale, so its translate and scale act in the half-extent
        // space, and its colour replaces the tint set by drawPageLayer.
        drawSelection(item, renderTarget, gl, halfPageH, alpha);

        QuadDrawer.draw(gl, offsetY);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        // Loading identity and then scaling by 1 leaves the texture matrix at identity for later
        // draws.
        gl.glScalef(1.0f, 1.0f, 0.0f);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    /**
     * Acts only when the clip rect's first channel is below 1. The colour becomes clip rect times
     * tint per channel, with alpha also multiplied by the alpha argument. The quad grows by s =
     * 1.2 - 0.2 * left: left 0 gives 1.2, left 0.5 gives 1.1, and s nears 1 as left nears 1.
     */
    private void drawSelection(MagazineDisplayItem item, RenderTarget renderTarget, GL11 gl, float halfPageH, float alpha) {
        FloatRect pageFocusRect = item.getClipRect();
        FloatRect pageSizeInfo = item.getTint();
        if (pageFocusRect.left < 1.0f) {
            float colorHighlighting = pageFocusRect.left * pageSizeInfo.left;
            float twHighlightR = pageFocusRect.top * pageSizeInfo.top;
            float twHighlightB = pageFocusRect.right * pageSizeInfo.right;
            float twHighlightA = pageFocusRect.bottom * pageSizeInfo.bottom * alpha;
            renderTarget.setColor(colorHighlighting, twHighlightR, twHighlightB, twHighlightA);

            float s = 1.2f - pageFocusRect.left * 0.2f;

            // The translate pair makes the scale pivot on y = -halfPageH of the current, already
            // scaled space instead of on its origin.
            gl.glTranslatef(0.0f, -halfPageH, 0.0f);
            gl.glScalef(s, s, 1.0f);
            gl.glTranslatef(0.0f, halfPageH, 0.0f);
        }
    }


    /**
     * Stacks the title, author and series text of a loaded item, starting at the item's move-start
     * point. In portrait (screen narrower than tall) each uses the left-anchored MODE_SPINE quad;
     * in landscape, the centred MODE_FRAME_TOP, MODE_PREVIEW and MODE_FOOTER quads. A missing text
     * texture is skipped along with its gap.
     */
    private void drawOverlays(RenderTarget renderTarget, GL11 gl, MagazineDisplayItem item, float alpha) {
        DeskDrawResources.badgeQuad.bindBuffers(gl);
        float offsetX = screen
                .pixelsToUnits(item.getMoveStart().x);
        float offsetY = screen
                .pixelsToUnits(item.getMoveStart().y);
        gl.glPushMatrix();
        gl.glTranslatef(-offsetX, -offsetY, -0.0f);
        if (item.dataItem.loaded) {
            TextTexture magazineTitle = item.getTitleTexture();
            TextTexture magazineAuthor = item.getAuthorTexture();
            TextTexture magazineSeries = item.getSeriesTexture();
            LayoutScale layoutScale = LayoutScale.getInstance();
            if (magazineTitle != null) {
                if (layoutScale.getScreenWidth() < layoutScale.getScreenHeight()) {
                    drawPageLayer(renderTarget, gl, item, magazineTitle, MODE_SPINE, null, alpha);
                } else {
                    drawPageLayer(renderTarget, gl, item, magazineTitle, MODE_FRAME_TOP, null, alpha);
                }

                // Translations add up inside the single push, so each later text is offset by the
                // gaps of all texts drawn before it; the pop at the end drops them all.
                gl.glTranslatef(0.0f, screen.pixelsToUnits(layoutScale.getGapA()), 0.0f);
            }
            if (magazineAuthor != null) {
                if (layoutScale.getScreenWidth() < layoutScale.getScreenHeight()) {
                    drawPageLayer(renderTarget, gl, item, magazineAuthor, MODE_SPINE, null, alpha);
                } else {
                    drawPageLayer(renderTarget, gl, item, magazineAuthor, MODE_PREVIEW, null, alpha);
                }
                gl.glTranslatef(0.0f, screen.pixelsToUnits(layoutScale.getPaddingH()), 0.0f);
            }
            if (magazineSeries != null) {
                if (layoutScale.getScreenWidth() < layoutScale.getScreenHeight()) {
                    drawPageLayer(renderTarget, gl, item, magazineSeries, MODE_SPINE, null, alpha);
                } else {
                    drawPageLayer(renderTarget, gl, item, magazineSeries, MODE_FOOTER, null, alpha);
                }
                gl.glTranslatef(0.0f, this.screen.pixelsToUnits(layoutScale.getGapB()), 0.0f);
            }
        }
        gl.glPopMatrix();
        DeskDrawResources.badgeQuad.unbindBuffers(gl);
    }

    /**
     * The non-centred form of drawQuad, used for MODE_SPINE; it draws the quad at the texture's
     * pixel size.
     */
    private void drawFullScreen(Texture2 texture,
                                RenderTarget renderTarget,
                                GL11 gl,
                                float pageAlpha) {
        drawQuad(texture, renderTarget, gl, pageAlpha, false);
    }

    /**
     * Scales a quad to the texture's pixel size in scene units (half extents s0 and s1) and limits
     * sampling to its UV fraction. The translate, scale and translate sequence shifts the origin's
     * x by s0 - 1 in total; for example, s0 = 0.4 gives -0.6. The centred form moves a further s0
     * / 2 left inside the scaled space, which is s0 * s0 / 2 in outer units.
     */
    private void drawQuad(Texture2 texture, RenderTarget renderTarget, GL11 gl, float alpha, boolean centered) {
        float u = texture.scaleX;
        float v = texture.scaleY;
        gl.glPushMatrix();
        float sx = this.screen.pixelsToUnits(texture.width);
        float sy = this.screen.pixelsToUnits(texture.height);
        float s0 = sx / 2.0f;
        float s1 = sy / 2.0f;
        gl.glTranslatef(-1.0f, 0.0f, 0.0f);
        gl.glScalef(s0, s1, 1.0f);
        gl.glTranslatef(1.0f, 0.0f, 0.0f);
        if (centered) {
            gl.glTranslatef(-(s0 / 2.0f), 0.0f, 0.0f);

        }
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(u, v, 0.0f);
        QuadDrawer.draw(gl, 0.0f);
        // The texture matrix is back at identity before switching to modelview, so later draws
        // sample the full texture.
        gl.glLoadIdentity();
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        if (centered) {
            gl.glTranslatef(s0 / 2.0f, 0.0f, 0.0f);
        }
        gl.glPopMatrix();
    }

    /**
     * Draws the cover only for loaded items, so an unloaded item gets nothing from the cover
     * layer; drawSelection is true when the tint alpha is at least 1.
     */
    private void drawPageBody(RenderTarget renderTarget, GL11 gl, MagazineDisplayItem pageItem, Texture2 texture, float alpha) {
        boolean drawSelection = !(pageItem.getTintAlpha() < 1.0f);
        if (pageItem.dataItem.loaded) {
            this.drawTextureFit(texture, renderTarget, gl, pageItem, 0.0f, drawSelection, alpha);
        }
    }

    /**
     * Draws two indicators near the page's lower edge. One is a status badge: shelfA when the
     * status is ON, shelfB for any status other than OFF, ERROR and UNSET. The other is a
     * horizontal bar whose width follows playState as a percentage, drawn with shelfD while the
     * status is PENDING and with shelfC otherwise.
     */
    private void drawPageNumbers(Texture2 bgTexture,
                                 RenderTarget renderTarget,
                                 GL11 gl, MagazineDisplayItem pageItem) {
        float tw = pageItem.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
        float th = pageItem.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
        float density = LayoutScale.scale;
        // Widths scale with the page width tw, at 82 and 86 density pixels per unit of tw,
        // converted and halved; heights are fixed at 15 and 22 density pixels.
        float widthC = 82.0f * density * tw;
        float halfC = this.screen.pixelsToUnits(widthC) / 2.0f;
        float widthD = 86.0f * density * tw;
        float halfD = this.screen.pixelsToUnits(widthD) / 2.0f;
        float height = density * 15.0f;
        float halfE = this.screen.pixelsToUnits(height) / 2.0f;
        float halfF = this.screen.pixelsToUnits(density * 22.0f) / 2.0f;
        float padC = tw / 4.0f;
        float padD = -tw / 7.0f;
        // halfE2 - 2 * halfE equals -th / 2, so both indicators start from the page's lower edge.
        // For example, th 1.4 and halfE 0.05 give -0.6 - 0.1 = -0.7.
        float halfE2 = -(th / 2.0f - 2.0f * halfE);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glTranslatef(padD, halfE2 - 2.0f * halfE, 0.0f);
        Texture2 texture2;
        int status = pageItem.dataItem.status;
        if (status != DataItem.STATE_OFF && status != DataItem.STATE_ERROR && status != DataItem.STATE_UNSET) {
            if (status == DataItem.STATE_ON) {
                texture2 = this.textures.shelfA;
            } else {
                texture2 = this.textures.shelfB;
            }
        } else {
            texture2 = null;
        }

        if (texture2 != null) {
            // The badge is lifted by 20% of the page height, less 0.01, before drawing.
            gl.glTranslatef(0.0f, th * 0.2f + -0.01f, 0.0f);
            renderTarget.loadTexture(texture2);
            gl.glPushMatrix();
            gl.glScalef(halfD, halfF, 1.0f);
            if (texture2.isReady()) {
                QuadDrawer.draw(gl, 0.0f);
            }
            gl.glPopMatrix();
        }
        gl.glPopMatrix();

        gl.glPushMatrix();
        // The bar's x start is tw / 6 + tw / 4 - tw / 100; with tw 1.0 that is 0.1667 + 0.25 -
        // 0.01, about 0.407.
        gl.glTranslatef(tw / 6.0f + padC - tw / 100.0f, halfE2 - 2.0f * halfE, 0.0f);
        DataItem dataItem = pageItem.dataItem;
        int playState = dataItem.playState;
        if (playState != 0) {
            int currentStatus = dataItem.status;
            if (currentStatus != DataItem.STATE_OFF && currentStatus != DataItem.STATE_ERROR) {
                if (currentStatus != DataItem.STATE_PENDING) {
                    texture2 = this.textures.shelfC;
                } else {
                    texture2 = this.textures.shelfD;
                }
            }
        }

        if (texture2 != null) {
            if (playState != 0) {
                gl.glTranslatef(padD, th * 0.2f + -0.01f, 0.0f);
                // The bar moves left by padC * playState / 100 * 1.64 as it grows; for example, tw
                // 1.0 (padC 0.25) and playState 50 give 0.205.
                gl.glTranslatef(-(padC * (float) pageItem.dataItem.playState / 100.0f * 1.64f), 0.0f, 0.0f);
            }
            renderTarget.loadTexture(texture2);
            gl.glPushMatrix();
            // The half width is halfC * playState / 100, so 100 draws the full width and 50 draws
            // half of it.
            gl.glScalef(halfC * (float) pageItem.dataItem.playState / 100.0f, halfE, 1.0f);
            if (texture2.isReady()) {
                QuadDrawer.draw(gl, 0.0f);
            }
            gl.glPopMatrix();
            gl.glTranslatef(0.0f, 2.0f * halfE, 0.0f);
        }
        gl.glPopMatrix();
    }

    /**
     * Records use at the given level with touch, then unloads a texture that is not ready from the
     * render target, or records the level for a ready one; null is ignored.
     */
    private void prepareTexture(RenderTarget renderTarget, Texture2 texture, int level) {
        if (texture != null) {
            texture.touch(level);
            if (!texture.isReady()) {
                renderTarget.unloadTexture(texture);
            } else {
                renderTarget.setTextureIndex(texture, level);
            }
        }
    }

    /**
     * Switches the selected page to TEXTURE_STATE_SELECTED, for which getTexture returns null, so
     * drawPages skips that page until the mode changes. Without a selected page nothing changes.
     */
    @Override
    public void onSelected() {
        if (this.selectedPage != -1) {
            this.textureMode = 1;
        }
    }

    /**
     * Resets to no selected page and to the default page-frame texture.
     */
    @Override
    public void clearSelection() {
        this.selectedPage = -1;
        this.textureMode = 2;
    }

    /**
     * Marks the page and draws it with the spine texture in drawPages; only series items use this
     * mode, and non-series items always get the cover.
     */
    @Override
    public void selectPage(int selectedPage) {
        this.selectedPage = selectedPage;
        this.textureMode = 3;
    }

    /**
     * Sets only the target colour; current moves toward it through later animateRect calls.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            this.target.copyFrom(LayoutScale.colorDim);
        } else {
            this.target.copyFrom(LayoutScale.colorWhite);
        }
    }

    @Override
    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    /**
     * Also written by setState; any value other than 0 or 1 turns the flip layer off.
     */
    @Override
    public void setPressState(int pressState) {
        this.pressState = pressState;
    }

    public boolean isOverlayType(int type) {
        return type == 1 || type == 9;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }

    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Maps texture modes to shared textures: 2 to the page frame, 3 to the spine, 4 to the cover,
     * and every other value, including 0 and 1, to null.
     */
    public Texture2 getTexture(int mode) {
        switch (mode) {
            case 2: {
                return this.textures.pageFrame;
            }
            default: {
                if (mode == 3) {
                    return this.textures.spine;
                }
                if (mode == 4) {
                    return this.textures.cover;
                }
                return null;
            }
        }
    }

    @Override
    public boolean isAnimationDone(float delta) {
        return this.animator.isRunning();
    }

    /**
     * Moves each channel of current one interpolation step toward target by delta and returns
     * true; it returns false, changing nothing, once all four channels already match.
     */
    @Override
    public boolean animateRect(float delta) {
        if (this.current.sameAs(this.target)) {
            return false;
        }
        FloatRect rectBottom = this.current;
        rectBottom.bottom = AnimationUtils2.interpolateFrame(rectBottom.bottom, this.target.bottom, delta);
        FloatRect rectLeft = this.current;
        rectLeft.left = AnimationUtils2.interpolateFrame(rectLeft.left, this.target.left, delta);
        FloatRect rectTop = this.current;
        rectTop.top = AnimationUtils2.interpolateFrame(rectTop.top, this.target.top, delta);
        FloatRect rectRight = this.current;
        rectRight.right = AnimationUtils2.interpolateFrame(rectRight.right, this.target.right, delta);
        return true;
    }

    /**
     * Skips passes 2 and 4; any other pass draws the decor layers, with alpha passed on as the
     * focus ratio.
     */
    @Override
    public void drawLayer(RenderTarget renderTarget, GL11 gl, float alpha, int pass, int slot, float x, float y, boolean flag) {
        if (pass == 2 || pass == 4) {
            return;
        }
        this.drawPages(renderTarget, gl, pass, alpha);
        // GL_LEQUAL is set as the depth function after the page pass.
        gl.glDepthFunc(GL11.GL_LEQUAL);
    }

    /**
     * TEXTURE_STATE_DESELECTED also maps to null in getTexture, so drawPages skips the selected
     * page until clearSelection or selectPage runs.
     */
    @Override
    public void onDeselected() {
        if (this.selectedPage != -1) {
            this.textureMode = 0;
        }
    }

    /**
     * Draws the item's thumbnail enlarged toward the camera, with blending on only for this draw.
     * It moves the page 0.7 in z, scales it by (eyeZ - 0.7) / eyeZ and pulls y toward eyeY. A
     * failed thumbnail is swapped for the overlay placeholder before loading.
     */
    public void drawHighlightedPage(
            RenderTarget renderTarget,
            GL11 gl,
            MagazineDisplayItem pageItem) {
        gl.glEnable(GL11.GL_BLEND);
        Texture2 pageTexture = pageItem.getThumbnail(renderTarget.getContext(), canvasSize);
        float eyeZ = this.screen.eyeZ;
        // Example: eyeZ 3.5 gives (3.5 - 0.7) / 3.5 = 0.8.
        float highlightScaleMagic = (eyeZ - 0.7f) / eyeZ;

        Vector3 pos = pageItem.getPosition();
        float highlightX = this.screen.pixelsToUnits(pos.x);
        float highlightY = this.screen.pixelsToUnits(pos.y);

        // Both branches reduce to y + (eyeY - y) * 0.7 / eyeZ, moving y toward eyeY by 0.7 / eyeZ
        // of the gap; for example, eyeY 0, y -1 and eyeZ 3.5 give -0.8.
        if (highlightY > this.screen.eyeY) {
            highlightY -= (highlightY - this.screen.eyeY) * 0.7f / this.screen.eyeZ;
        } else {
            AnimatedCamera camera = this.screen;
            highlightY = highlightY + camera.eyeY - highlightY - (camera.eyeZ - 0.7f) * (camera.eyeY - highlightY)
                    / camera.eyeZ;
        }
        float highlightZ = pos.z;
        renderTarget.setOpacity(pageItem.getTint().bottom);
        QuadDrawer ids = DeskDrawResources.unitQuad1;
        ids.bindBuffers(gl);
        // bindTexture receives the thumbnail before the failed-state swap, while loadTexture below
        // receives the placeholder.
        renderTarget.bindTexture(pageTexture);
        if (pageTexture != null && pageTexture.getState() == Texture2.STATE_FAILED) {
            pageTexture = DeskDrawResources.overlayTexture;
        }
        renderTarget.loadTexture(pageTexture);
        gl.glPushMatrix();
        gl.glTranslatef(-highlightX, -highlightY, -highlightZ - 0.7f);
        gl.glRotatef(pageItem.getOrigin().y, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(pageItem.getOrigin().z, 0.0f, 0.0f, 1.0f);
        // The hinge here uses a fixed offset of 0.5 rather than the half page height used by
        // drawPageLayer.
        gl.glTranslatef(0.0f, 0.5f, 0.0f);
        gl.glRotatef(pageItem.getOrigin().x, 1.0f, 0.0f, 0.0f);
        gl.glTranslatef(0.0f, -0.5f, 0.0f);
        gl.glScalef(highlightScaleMagic, highlightScaleMagic, 1.0f);
        boolean shadowBackup = this.shadowEnabled;
        this.shadowEnabled = false;
        this.drawTextureFit(pageTexture, renderTarget, gl, pageItem, 0.0f, false, 1.0f);
        this.shadowEnabled = shadowBackup;
        // Opacity goes back to 1 so later draws are not dimmed by the tint alpha set above.
        renderTarget.setOpacity(1.0f);
        gl.glPopMatrix();
        ids.unbindBuffers(gl);
        gl.glDisable(GL11.GL_BLEND);
    }


    /**
     * For each position in range, updates the selected state, prepares textures for positions in
     * the focus range and computes the edge fade. Items still visible are drawn in this order:
     * cover edge, cover, page-number overlay, flip layer, page edges, text overlays and bookmark
     * badges. pixelOffset 0 adds the text overlays, 2 and 9 draw nothing, and any other value
     * draws without text.
     */
    public void drawAllPages(RenderTarget renderTarget, GL11 gl, int pixelOffset, float visibilityBoost) {
        int typeOfMode;
        Texture2 contentTexture;
        TextTexture titleTexture;
        TextTexture seriesTexture;
        TextTexture authorTexture;

        // While the factory reports its focus as cleared, nothing is drawn and no item state is
        // updated.
        if (this.pages.isFocusCleared()) {
            return;
        }
        if (pixelOffset == 0) {
            typeOfMode = 1;
        } else if (pixelOffset == 2 || pixelOffset == 9) {
            return;
        } else {
            typeOfMode = 0;
        }

        // Blending is enabled for the whole loop and disabled afterwards.
        gl.glEnable(GL11.GL_BLEND);

        // Three ranges are read: the position range is walked, the focus range gets its textures
        // prepared, and positions in the size range are prepared at level 4 instead of 2.
        int innerPageIndex = this.pages.getSizeRange().getStart();
        int outerPageIndex = this.pages.getSizeRange().getEnd();
        int innerRenderIndex = this.pages.getFocusRange().getStart();
        int outerRenderIndex = this.pages.getFocusRange().getEnd();
        int startPageIndex = this.pages.getPositionRange().getStart();
        int endPageIndex = this.pages.getPositionRange().getEnd();
        int absoluteFocusIndex = this.focusIndex;

        QuadDrawer ids = DeskDrawResources.unitQuad1;
        Context context = renderTarget.getContext();

        for (int cursor = startPageIndex; cursor <= endPageIndex; ++cursor) {
            MagazineDisplayItem pageData = cursor == -1 ? null : pages.obtainItem(cursor);

            if (pageData == null) {
                continue;
            }

            if (absoluteFocusIndex == cursor) {
                pageData.setSelectedState(true, false);
            } else {
                pageData.setSelectedState(false, true);
            }

            contentTexture = pageData.getThumbnail(context, canvasSize);
            titleTexture = pageData.getTitleTexture();
            authorTexture = pageData.getAuthorTexture();
            seriesTexture = pageData.getSeriesTexture();
            if (cursor >= innerRenderIndex && cursor <= outerRenderIndex
            ) {
                // Example: a size range of 3..5 and a focus range of 1..7 prepare positions 3..5
                // at level 4 and positions 1, 2, 6 and 7 at level 2; positions outside 1..7 are
                // not prepared.
                int textureFlag = cursor >= innerPageIndex && cursor <= outerPageIndex
                        ? 4
                        : 2;
                prepareTexture(renderTarget, contentTexture, textureFlag);
                prepareTexture(renderTarget, titleTexture, textureFlag);
                prepareTexture(renderTarget, authorTexture, textureFlag);
                prepareTexture(renderTarget, seriesTexture, textureFlag);
            }

            // An item without a thumbnail is skipped, and later items in the range are still
            // drawn in this frame.
            if (contentTexture == null) {
                continue;
            }
            // The fade is computed only after the thumbnail check, so an item skipped there keeps
            // whatever opacity was set on it before.
            float fadeFactor = this.computeFadeAlpha(pageData.getPosition());

            // While an item is highlighted, all other items are hidden
            if (cursor != highlightIndex && highlightIndex != -1) {
                fadeFactor = 0.0f;
            }

            pageData.setOpacity(fadeFactor);
            if (fadeFactor > 0.001f) {
                // The depth test is turned off for the edge, overlay and badge passes and turned
                // back on at the end of each item.
                gl.glDisable(GL11.GL_DEPTH_TEST);
                this.drawCoverEdge(renderTarget, gl, pageData, contentTexture, pageData.getTint(), visibilityBoost);
                ids.bindBuffers(gl);
                // Cover in state 4: use the placeholder and request the thumbnail
                if (contentTexture.getState() == Texture2.STATE_FAILED) {
                    contentTexture = DeskDrawResources.overlayTexture;
                    // A thumbnail request needs a record; without one the placeholder is drawn and
                    // nothing is queued.
                    if (pageData.dataItem.getRecord() != null) {
                        String contentId = pageData.dataItem.getRecord().getContentId();
                        String coverUrl = CloudShelfSyncService
                                .getThumbnailUrlFromCloudShelf(context.getContentResolver(),
                                        contentId);
                        CoverThumbnailTask task = new CoverThumbnailTask();
                        task.queueCover(context, pageData.dataItem, contentTexture, contentId, coverUrl);
                        task.execute();
                    }
                }
                // The cover layer is drawn only if the thumbnail or placeholder loads into the
                // render target.
                if (renderTarget.loadTexture(contentTexture)) {
                    this.drawPageLayer(renderTarget, gl, pageData, contentTexture, 0, null, visibilityBoost);
                }
                ids.unbindBuffers(gl);

                ids.bindBuffers(gl);
                this.drawPageLayer(renderTarget, gl, pageData, contentTexture, MODE_OVERLAY, null, visibilityBoost);
                ids.unbindBuffers(gl);
                this.drawFlipLayer(renderTarget, gl, pageData, visibilityBoost);

                this.drawPageEdges(renderTarget, gl, pageData, contentTexture, pageData.getTint(), visibilityBoost);

                // typeOfMode is 1 only when pixelOffset was 0.
                if (typeOfMode != 0) {
                    this.drawOverlays(renderTarget, gl, pageData, visibilityBoost);
                }
                ids.bindBuffers(gl);

                this.drawPageLayer(renderTarget, gl, pageData, contentTexture, MODE_BADGE, null, visibilityBoost);
                ids.unbindBuffers(gl);
                gl.glEnable(GL11.GL_DEPTH_TEST);
            }
        }

        gl.glDisable(GL11.GL_BLEND);
    }

    /**
     * Sets, in one call, the focus index used by drawAllPages and the press state read by
     * drawFlipLayer; setPressState changes only pressState.
     */
    public void setState(int focusIndex, int pressState, boolean locked, boolean pressed) {
        this.focusIndex = focusIndex;
        this.pressState = pressState;
        this.locked = locked;
        this.pressed = pressed;
    }
}
