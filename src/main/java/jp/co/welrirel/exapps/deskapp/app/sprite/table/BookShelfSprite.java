/*
 * Renders a shelf of book sprites with OpenGL ES 1.1 on top of a table renderer. onMove stores the
 * index ranges and the highlight, selection and active indices, and draw reads them, so onMove has
 * to run before the first draw. On each draw, drawAllSprites draws floor reflection tiles, then
 * makes two passes over the focused items: the first draws opaque covers with mirrors and badges,
 * the second draws partly faded covers and the label layers. Each pass refills the shared sprites
 * array and spriteCount. The active item is then drawn tilted, and drawSortedSprites orders the
 * items recorded in sprites by z and draws their background layers.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import android.content.Context;

import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.utils.CoverThumbnailTask;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.SpriteList;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableRenderer;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableSprite;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.animation.CosineTween;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.GLHelper;
import jp.co.welrirel.lib.display.QuadDrawer;
import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.MathUtil;

/**
 * Keeps its per-frame inputs in fields set by onMove and by the setters, and its display list in
 * sprites, so a draw depends on the last onMove call and on the previous drawAllSprites call.
 */
public class BookShelfSprite extends TableRenderer {
    /**
     * Mode values select the branch taken in drawSpriteLayer: 0 draws the cover with badges, 1
     * draws the background quad, 13 draws the status and progress labels, and 2 matches none of
     * its drawing branches.
     */
    public static final int MODE_COVER = 0;
    public static final int MODE_BACKGROUND = 1;
    public static final int MODE_COLOR = 2;
    public static final int MODE_LABEL = 13;
    /**
     * Shared by every instance and passed to each loadTexture call; each constructor call sets it
     * to 128 by 96 again.
     */
    private static final ItemTexture.Point2 TEXTURE_OPTIONS = new ItemTexture.Point2();
    /**
     * Orders items by ascending z: for z values 3 and 1 the difference is 2, so it returns 1 and
     * the item at z 1 sorts first. Any pair with a null compares as equal.
     */
    private static final Comparator<DeskTableItem> DEPTH_COMPARATOR = new Comparator<DeskTableItem>() {
        @Override
        public int compare(DeskTableItem first, DeskTableItem second) {
            if (first != null && second != null) {
                float diff = first.getPosition().z - second.getPosition().z;
                if (diff > 0.0F) {
                    return 1;
                } else {
                    return diff < 0.0F ? -1 : 0;
                }
            } else {
                return 0;
            }
        }
    };
    /**
     * Converts pixel positions to GL units and supplies the eye and target coordinates used in the
     * tilt and reflection math.
     */
    private final AnimatedCamera viewport;
    private final DeskDrawResources resources;
    private final SpriteList spriteTable;
    private final TableEyeSprite eye;
    private final CosineTween fadeAnimation = new CosineTween(0.0F);
    /**
     * Scales the reflection tile rotation by |(0.5 - swayAmount) / 0.5|, so 0.5 gives no rotation
     * and 0 or 1 give the full angle.
     */
    public float swayAmount = 0.0F;
    /**
     * Display list filled by drawAllSprites, with a null after the last valid entry, and sorted
     * and read by drawSortedSprites. Its capacity is fixed at 1000.
     */
    private DeskTableItem[] sprites;
    /**
     * Number of valid entries at the front of sprites, as written by the last drawAllSprites call.
     */
    private int spriteCount;
    /**
     * Focus index that gets setActive(true); -1 until onMove provides a value.
     */
    private int activeIndex = -1;
    private DeskTableSprite bookTable;
    private GridTableSprite layout;
    private Vector3 tempPoint = new Vector3();
    /**
     * Holds the sprite list's secondary range: items in it get texture level 2, and it is the only
     * range whose unloaded textures are requested.
     */
    private IndexRange rangeFirst;
    /**
     * Holds the sprite list's primary range: items in it get texture level 4, and it also bounds
     * the rows of reflection tiles.
     */
    private IndexRange rangeSecond;
    private IndexRange rangeThird;
    private int highlightIndex;
    private int selectedIndex;
    /**
     * When true, drawSortedSprites draws no background layers at all.
     */
    private boolean suppressTextures;
    /**
     * Together with drawShadow this gates the mirror under each cover; drawTiltedSprite clears it
     * for the length of its own draw.
     */
    private boolean drawHighlight = true;
    private boolean drawShadow = true;
    /**
     * Only the bottom component is read here, as an extra alpha factor for the reflection tiles.
     */
    private FloatRect tint = new FloatRect(1.0F, 1.0F, 1.0F, 1.0F);
    private boolean drawBadges = true;

    /**
     * The table argument is not kept; the remaining collaborators are stored for use during
     * drawing.
     */
    public BookShelfSprite(Context context, AnimatedCamera camera, DeskDrawResources res, BookTableSprite table, GridTableSprite layout, SpriteList list, TableEyeSprite eye) {
        // Writing the static options here means the last constructed instance decides the size
        // passed to loadTexture, although every instance writes the same 128 by 96.
        TEXTURE_OPTIONS.x = 128;
        TEXTURE_OPTIONS.y = 96;
        this.spriteTable = list;
        this.resources = res;
        this.viewport = camera;
        this.layout = layout;
        this.eye = eye;
        this.sprites = new DeskTableItem[1000];
        TextTexture.TextStyle textStyle = new TextTexture.TextStyle();
        textStyle.bold = true;
        textStyle.textSize = 16.0F;
        textStyle.sizeMode = 0;
        textStyle.extra = 2;
    }

    /**
     * Returns 1 while point.y lies inside the eye rectangle, falling linearly to 0 at range units
     * outside it. diff is first taken below the minimum; if that is negative, it is taken above
     * the maximum. A point inside gives a negative diff and a ratio above 1, which is clamped to
     * 1. With height 200 and margin 20, range is 120, so a diff of 60 gives 0.5 and a diff of 120
     * or more gives 0.
     */
    private float computeDepthFade(Vector3 point) {
        Rect2 bounds = eye.computeEyeRect();
        float diff = bounds.getMinY() - point.y;
        if (diff < 0.0F) {
            diff = point.y - bounds.getMaxY();
        }

        float range = layout.getHeight() / 2.0F + layout.margin;
        return MathUtil.clamp((range - diff) / range, 0.0F, 1.0F);
    }

    /**
     * Draws the background layer of each recorded item, walking the z-sorted list from the largest
     * z down. targetY is passed on as drawSpriteLayer's brightness, so it scales each layer's
     * alpha. If drawAllSprites was skipped this frame, the list and count from the last call that
     * ran are reused.
     */
    private void drawSortedSprites(RenderTarget target, GL11 gl, float alpha, int mode, float eyeY, float targetY, boolean flipImage) {
        DeskDrawResources resources = this.resources;
        boolean tilted = this.suppressTextures;
        DeskDrawResources.boxA.bindBuffers(gl);
        Texture2 background = resources.background;
        int count = this.spriteCount;
        DeskTableItem[] displayList = this.sprites;
        if (background != null && count > 0) {
            // Sorts only the valid prefix, so the null marker after it stays in place.
            Arrays.sort(displayList, 0, count, DEPTH_COMPARATOR);
            int i = 0;

            for (int index = count - 1; index >= i; --index) {
                DeskTableItem item = displayList[index];
                if (item != null) {
                    DeskTableItem tableItem = item;
                    // With suppressTextures set, or for items without a background, the texture is
                    // null and the item is skipped.
                    Texture2 texture = (!item.hasBackground() || tilted) ? null : background;
                    if (item.isVisible() && texture != null && item.isBackgroundEnabled()) {
                        this.drawSpriteLayer(target, gl, tableItem, texture, 1, null, targetY);
                    }
                }
            }
        }

        DeskDrawResources.boxA.unbindBuffers(gl);
        // Sets the depth test back to GL_LEQUAL after the box batch restore, so later passes
        // can draw at equal depth.
        gl.glDepthFunc(GL11.GL_LEQUAL);
    }

    /**
     * Draws one lit floor tile per layout row, with alpha faded by distance from the eye
     * rectangle. startRow is clamped at 0, and endRow is raised to getItemCount() - 1 whenever it
     * is lower, so the loop always runs at least to that row.
     */
    private void drawReflection(RenderTarget target, GL11 gl, int mode, float alpha) {
        int startIndex = this.rangeSecond.getStart();
        int endIndex = this.rangeSecond.getEnd();
        // Half extents in GL units: spacing X scales the tile's y axis, total height its x axis
        // and spacing Y its z axis, as in the glScalef call below.
        float depth = this.viewport.pixelsToUnits(this.layout.getSpacingX()) / 2.0F;
        float width = this.viewport.pixelsToUnits(this.layout.getTotalHeight()) / 2.0F;
        float height = this.viewport.pixelsToUnits(this.layout.getSpacingY()) / 2.0F;
        float offset = 8.0F;
        int startRow = this.layout.getRowFor(startIndex);
        int endRow = this.layout.getRowFor(endIndex);
        if (startRow < 0) {
            startRow = 0;
        }

        if (endRow < this.layout.getItemCount() - 1) {
            endRow = this.layout.getItemCount() - 1;
        }

        Vector3 pos = this.tempPoint;
        gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        gl.glEnable(GL11.GL_BLEND);

        for(int row = startRow; row <= endRow; ++row) {
            int idx = this.layout.getItemIndex(row);
            this.layout.getPoint(idx, pos);
            // Rows whose combined opacity is 0.001 or less are skipped without any GL calls.
            float opacity = this.computeDepthFade(pos) * alpha * this.tint.bottom;
            if (!(opacity <= 0.001F)) {
                target.setAlpha(opacity);
                Vector3 tilePosition = this.layout.getItemPosition(row);
                float tilePos = this.viewport.pixelsToUnits(tilePosition.y);
                // With the vertical offset of 8, a row 8 units from targetY gives atan2 of 45
                // degrees and an angle of 45. Rows far from the target approach 90.
                float angle = 90.0F - (float)Math.toDegrees(Math.atan2((double)offset, (double)(this.viewport.targetY - tilePos)));
                gl.glMatrixMode(GL11.GL_MODELVIEW);
                gl.glPushMatrix();
                // Each row is pushed and popped, so translations here never leak into the next row
                // or into the caller.
                gl.glTranslatef(this.viewport.pixelsToUnits(-tilePosition.x), this.viewport.pixelsToUnits(-tilePosition.y), this.viewport.pixelsToUnits(-tilePosition.z));
                float swayX = 1.0F;
                float swayY = 0.0F;
                float swayZ = 0.0F;
                // For an angle of 45 and swayAmount 0.25 the factor is 0.5, giving (-45 - 20) *
                // 0.5 = -32.5 degrees about the x axis.
                float swayAngle = (-angle - 20.0F) * Math.abs((0.5F - this.swayAmount) / 0.5F);
                gl.glRotatef(swayAngle, swayX, swayY, swayZ);
                gl.glScalef(width, depth, height);
                DeskDrawResources.drawBatch.drawWithLighting(gl, false);
                gl.glPopMatrix();
            }
        }

        gl.glDisable(GL11.GL_BLEND);
    }

    /**
     * Translates to the item, binds textures according to brightness and the fallback, draws the
     * layer for the given mode, and translates back. It uses paired translations instead of a
     * matrix push, so both early returns come before the first translation and leave the modelview
     * unchanged. mainTexture must be non-null because isLoaded is called on it in every path.
     */
    private void drawSpriteLayer(RenderTarget target, GL11 gl, DeskTableItem item, Texture2 mainTexture, int mode, Texture2 fallbackTexture, float brightness) {
        Vector3 position = item.getPosition();
        float xPos = this.viewport.pixelsToUnits(position.x);
        float yPos = this.viewport.pixelsToUnits(position.y);
        // Unlike x and y, z is used as it is, without pixel conversion; background layers then get
        // a 0.01 nudge so they separate from the cover.
        float zPos = -position.z;
        if (mode == 1) {
            zPos += 0.01F;
        }

        boolean blended = false;
        boolean textureApplied;
        // Non-cover modes always try to bind; covers bind only when the main texture, and the
        // fallback if one is given, are loaded. A brightness of 1, no fallback, or identical
        // textures bind the main texture alone. A brightness of 0 binds only the fallback. Values
        // in between blend the two when both are loaded. Every caller in this class passes a null
        // fallback, so here the main texture is bound alone.
        if (mode != 0 || mainTexture.isLoaded() && (fallbackTexture == null || fallbackTexture.isLoaded())) {
            if (brightness != 1.0F && fallbackTexture != null && mainTexture != fallbackTexture) {
                if (brightness != 0.0F) {
                    if (mainTexture.isLoaded() && fallbackTexture.isLoaded()) {
                        textureApplied = target.bindBlended(fallbackTexture, mainTexture, brightness);
                        blended = true;
                    } else {
                        target.bindTexture(fallbackTexture);
                        textureApplied = target.bindTexture(mainTexture);
                    }
                } else {
                    textureApplied = target.bindTexture(fallbackTexture);
                }
            } else {
                textureApplied = target.bindTexture(mainTexture);
            }
        } else {
            textureApplied = false;
        }

        // A layer whose main texture is unloaded or failed to bind is dropped for every mode
        // except the cover.
        if (!mainTexture.isLoaded() || !textureApplied) {
            if (mode != 0) {
                return;
            }

            // Covers may fall back to the second texture, drawn slightly in front
            if (fallbackTexture != null && fallbackTexture.isLoaded() && zPos == 0.0F) {
                textureApplied |= target.bindTexture(fallbackTexture);
                zPos = -0.08F;
            }

            // A cover with neither texture bound draws nothing.
            if (!textureApplied) {
                return;
            }
        }

        gl.glTranslatef(-xPos, -yPos, -zPos);
        FloatRect dimensions = item.getColor();
        // Final alpha is the item's color alpha times brightness times its opacity, for example 1
        // * 0.5 * 0.8 = 0.4.
        float alpha = dimensions.bottom * brightness * item.getOpacityValue();
        target.setColor(dimensions.left, dimensions.top, dimensions.right, alpha);
        if (mode == 1) {
            this.drawTextureQuad(mainTexture, target, gl, item);
        } else if (mode == 0) {
            // The solid flag is true when tint alpha is at least 1, and drawTexture draws the
            // mirror only in that case.
            this.drawTexture(mainTexture, target, gl, item, !(item.getTintAlpha() < 1.0F), brightness);
            this.drawBadges(target, gl, item);
        } else if (mode == 13) {
            // Label layers take on the tint color and alpha only while the tint alpha is below 1;
            // otherwise the plain item color set above stays.
            FloatRect clip = item.getTint();
            float coverOpacity = clip.bottom;
            if (coverOpacity < 1.0F) {
                target.setColor(dimensions.left * clip.left, dimensions.top * clip.top, dimensions.right * clip.right, alpha * coverOpacity);
            }

            this.drawCountLabels(target, gl, item);
        }

        // Undoes the translation from above, so callers keep their modelview; a blend begun by
        // bindBlended is ended only after the draw.
        gl.glTranslatef(xPos, yPos, zPos);
        if (blended) {
            target.endBlend();
        }

    }

    /**
     * Fits the background quad to the texture's aspect inside the item's scaled box. For a 200 by
     * 100 image the aspect is 2, so a width of 1 gives a height of 0.5. Portrait images keep the
     * height and derive the width. Both extents are then halved before scaling.
     */
    private void drawTextureQuad(Texture2 background, RenderTarget target, GL11 gl, DeskTableItem item) {
        gl.glEnable(GL11.GL_BLEND);
        int imageWidth = background.width;
        int imageHeight = background.height;
        float coverAspect = (float)imageWidth / (float)imageHeight;
        float scaleX = item.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
        float scaleY = item.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
        if (imageWidth > imageHeight) {
            scaleY = scaleX / coverAspect;
        } else {
            scaleX = scaleY * coverAspect;
        }

        scaleX /= 2.0F;
        scaleY /= 2.0F;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glScalef(scaleX, scaleY, 1.0F);
        GLHelper.draw(gl);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws the active item tilted in front of the shelf, pulled 0.7 units toward the eye.
     * profileZoom shrinks it to match: with eyeZ 3.5 it is 2.8 / 3.5 = 0.8.
     */
    private void drawTiltedSprite(RenderTarget target, GL11 gl, DeskTableItem item) {
        gl.glEnable(GL11.GL_BLEND);
        Texture2 mainTexture = item.loadTexture(target.getContext(), TEXTURE_OPTIONS);
        float profileZoom = (this.viewport.eyeZ - 0.7F) / this.viewport.eyeZ;
        Vector3 position = item.getPosition();
        float xPos = this.viewport.pixelsToUnits(position.x);
        float yPos = this.viewport.pixelsToUnits(position.y);
        float zPos = position.z;
        float graphPos;
        // Both branches give eyeY + (yPos - eyeY) * (eyeZ - 0.7) / eyeZ. With eyeY 1 and eyeZ 3.5,
        // yPos 2 maps to 1.8 and yPos 0 maps to 0.2.
        if (yPos > this.viewport.eyeY) {
            graphPos = yPos - (yPos - this.viewport.eyeY) * 0.7F / this.viewport.eyeZ;
        } else {
            graphPos = yPos + this.viewport.eyeY - yPos - (this.viewport.eyeZ - 0.7F) * (this.viewport.eyeY - yPos) / this.viewport.eyeZ;
        }

        // Fades in with an ease-out cubic curve of the item's color alpha.
        target.setAlpha(AnimationUtils2.easeOutCubic(item.getColor().bottom));
        QuadDrawer graphDrawer = DeskDrawResources.unitQuad1;
        graphDrawer.bindBuffers(gl);
        target.markUsed(mainTexture);
        Texture2 _mainTexture = mainTexture;
        // A texture in the failed state is replaced by the shared overlay texture.
        if (mainTexture != null && mainTexture.getState() == Texture2.STATE_FAILED) {
            _mainTexture = DeskDrawResources.overlayTexture;
        }

        target.bindTexture(_mainTexture);
        gl.glPushMatrix();
        // Rotates about y and then z at the item, then about x around a pivot 0.5 units up, using
        // the origin components as angles in degrees.
        gl.glTranslatef(-xPos, -graphPos, -zPos - 0.7F);
        gl.glRotatef(item.getOrigin().y, 0.0F, 1.0F, 0.0F);
        gl.glRotatef(item.getOrigin().z, 0.0F, 0.0F, 1.0F);
        gl.glTranslatef(0.0F, 0.5F, 0.0F);
        gl.glRotatef(item.getOrigin().x, 1.0F, 0.0F, 0.0F);
        gl.glTranslatef(0.0F, -0.5F, 0.0F);
        gl.glScalef(profileZoom, profileZoom, 1.0F);
        // Clearing the flag stops drawTexture from drawing a mirror under the tilted cover; the
        // saved value is restored right after.
        boolean savedHighlight = this.drawHighlight;
        this.drawHighlight = false;
        if (_mainTexture != null) {
            this.drawTexture(_mainTexture, target, gl, item, false, 1.0F);
        }
        this.drawHighlight = savedHighlight;
        target.setAlpha(1.0F);
        gl.glPopMatrix();
        graphDrawer.unbindBuffers(gl);
        gl.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws the left status badge and, if needed, the open badge beside it. Nothing happens unless
     * badges are enabled and the item is highlighted, has content, has empty content, or can be
     * opened. Without content, only a highlighted item gets badgeA. With content or empty content,
     * badgeC is used when highlighted and badgeB otherwise. The depth test is off while badges are
     * drawn.
     */
    private void drawBadges(RenderTarget target, GL11 gl, DeskTableItem sprite) {
        if (this.drawBadges) {
            DataItem data = sprite.dataItem;
            if (data.highlighted || data.hasContent || data.emptyContent || data.canOpen()) {
                gl.glEnable(GL11.GL_BLEND);
                gl.glDisable(GL11.GL_DEPTH_TEST);
                float margin = LayoutScale.scale;
                float hBiasDefault = 54.0F;
                // The badge is 54 by 26 pixels times the layout scale, converted to units; the
                // width is halved for use as a half extent.
                float badgeWidth = this.viewport.pixelsToUnits(hBiasDefault * margin) / 2.0F;
                float vBiasDefault = 26.0F;
                float badgeHeight = this.viewport.pixelsToUnits(margin * vBiasDefault);
                float halfHeight = badgeHeight / 2.0F;
                float posY = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
                float spriteEdgeY = posY / 2.0F;
                float offsetY = spriteEdgeY - badgeHeight;
                gl.glMatrixMode(GL11.GL_MODELVIEW);
                gl.glPushMatrix();
                float badgeX = -0.0F;
                float badgeY = -offsetY;
                float badgeZ = 0.0F;
                // The translation works out to minus half the sprite height: with a height of 1
                // and a badge height of 0.1, badgeY is -0.4 and the top is -0.5.
                float topSpriteEdgeY = badgeY - badgeHeight;
                gl.glTranslatef(badgeX, topSpriteEdgeY, badgeZ);
                Texture2 drawable;
                DataItem dataItem = sprite.dataItem;
                if (!dataItem.hasContent && !dataItem.emptyContent) {
                    if (dataItem.highlighted) {
                        drawable = this.resources.badgeA;
                    } else {
                        drawable = null;
                    }
                } else if (dataItem.highlighted) {
                    drawable = this.resources.badgeC;
                } else {
                    drawable = this.resources.badgeB;
                }

                if (drawable != null) {
                    float highlightPosZ = -0.01F;
                    // Shifts the badge by -0.01 along y, not along z.
                    gl.glTranslatef(0.0F, highlightPosZ, 0.0F);
                    target.bindTexture(drawable);
                    gl.glPushMatrix();
                    gl.glScalef(badgeWidth, halfHeight, 1.0F);
                    if (drawable.isLoaded()) {
                        QuadDrawer.draw(gl, 0.0F);
                    }

                    gl.glPopMatrix();
                    gl.glTranslatef(0.0F, badgeHeight, 0.0F);
                }

                gl.glMatrixMode(GL11.GL_MODELVIEW);
                gl.glPopMatrix();
                DataItem dataItem3 = sprite.dataItem;
                // The open badge is drawn only for items without content or empty content that can
                // be opened.
                if (!dataItem3.hasContent && !dataItem3.emptyContent && dataItem3.canOpen()) {
                    this.drawSingleBadge(target, gl, sprite);
                }

                // Restores the depth test and blending for the next sprite's layers.
                gl.glEnable(GL11.GL_DEPTH_TEST);
                gl.glDisable(GL11.GL_BLEND);
            }
        }
    }

    /**
     * Uses the same size and vertical placement as the left badge, shifted right by one full badge
     * width (twice the half width). It binds badgeD only when the item can be opened, which is
     * always the case for the single call in drawBadges.
     */
    private void drawSingleBadge(RenderTarget target, GL11 gl, DeskTableItem sprite) {
        float hBiasDefault = 54.0F;
        float margin = LayoutScale.scale;
        float deviceWidth = margin * hBiasDefault;
        float cellHeight = this.viewport.pixelsToUnits(deviceWidth) / 2.0F;
        hBiasDefault = 54.0F;
        margin = LayoutScale.scale;
        deviceWidth = hBiasDefault * margin;
        float width = this.viewport.pixelsToUnits(deviceWidth) / 2.0F;
        float vBiasDefault = 26.0F;
        float badgeHeight = this.viewport.pixelsToUnits(margin * vBiasDefault);
        float halfHeight = badgeHeight / 2.0F;
        float posY = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
        float spriteEdgeY = posY / 2.0F;
        float offsetY = spriteEdgeY - badgeHeight;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        float badgeX = cellHeight * 2.0F;
        float badgeY = -offsetY;
        float badgeZ = 0.0F;
        float badgeTop = badgeY - badgeHeight;
        gl.glTranslatef(badgeX, badgeTop, badgeZ);
        Texture2 drawable;
        if (sprite.dataItem.canOpen()) {
            drawable = this.resources.badgeD;
        } else {
            drawable = null;
        }

        if (drawable != null) {
            target.bindTexture(drawable);
            gl.glPushMatrix();
            gl.glScalef(width, halfHeight, 1.0F);
            if (drawable.isLoaded()) {
                QuadDrawer.draw(gl, 0.0F);
            }

            gl.glPopMatrix();
            gl.glTranslatef(0.0F, badgeHeight, 0.0F);
        }

        gl.glPopMatrix();
    }

    /**
     * Draws a flipped copy of the cover below the shelf row. scaleY makes the mirror exactly one
     * horizontal spacing tall. It is placed at minus half the layout height minus half the mirror
     * height. The texture matrix rotates 180 degrees about x, shifts by -1 and scales by scaleY,
     * so the image appears upside down and is cut to the mirror's height.
     */
    private void drawMirror(RenderTarget renderer, GL11 gl, float width, float height, float uScale, float vScale, DeskTableItem sprite) {
        float spriteEdgeY = this.viewport.pixelsToUnits(this.layout.getSpacingX());
        float scaleY = spriteEdgeY / height;
        spriteEdgeY = this.layout.getHeight() / LayoutScale.getInstance().getScalePercentY();
        spriteEdgeY /= 2.0F;
        spriteEdgeY += height * scaleY / 2.0F;
        spriteEdgeY = -spriteEdgeY;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glTranslatef(0.0F, spriteEdgeY, 0.0F);
        gl.glScalef(width / 2.0F, height * scaleY / 2.0F, 1.0F);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(uScale, vScale, 0.0F);
        gl.glRotatef(180.0F, 1.0F, 0.0F, 0.0F);
        gl.glTranslatef(0.0F, -1.0F, 0.0F);
        gl.glScalef(1.0F, scaleY, 0.0F);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        FloatRect clip = sprite.getTint();
        // A tint below 1 tints the mirror and enlarges it by 1.2 - 0.2 * tint.left, for example
        // 1.1 at 0.5. Its alpha multiplies the renderer alpha that drawTexture lowered.
        if (clip.left < 1.0F) {
            FloatRect dimensions = sprite.getColor();
            renderer.setColor(dimensions.left * clip.left, dimensions.top * clip.top, dimensions.right * clip.right, dimensions.bottom * clip.bottom * renderer.getAlpha());
            float scale = 1.2F - clip.left * 0.2F;
            gl.glTranslatef(0.0F, height * scaleY / 2.0F, 0.0F);
            gl.glScalef(scale, scale, 1.0F);
            gl.glTranslatef(0.0F, -(height * scaleY / 2.0F), 0.0F);
        }

        // The depth test is switched off so the mirror below the row is not hidden. The texture
        // matrix is then reset so later quads are not drawn flipped.
        gl.glDisable(GL11.GL_DEPTH_TEST);
        QuadDrawer.draw(gl, 0.0F);
        gl.glEnable(GL11.GL_DEPTH_TEST);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(1.0F, 1.0F, 0.0F);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    /**
     * Draws the cover quad sized to the texture aspect inside the item's scaled box. A landscape
     * image keeps the width and shrinks the height. offset then shifts it toward -y so it lines up
     * with the box edge: for ratio 2, width 1 and box height 1.5, the height becomes 0.5, and
     * offset (1.5 - 0.5) / 2 = 0.5 places it at -0.75 to -0.25.
     */
    private void drawTexture(Texture2 mainTexture, RenderTarget renderer, GL11 gl, DeskTableItem sprite, boolean isSolid, float alpha) {
        gl.glEnable(GL11.GL_BLEND);
        float uScale = mainTexture.scaleX;
        float vScale = mainTexture.scaleY;
        int imageWidth = mainTexture.width;
        int imageHeight = mainTexture.height;
        float ratio = (float)imageWidth / (float)imageHeight;
        float width = sprite.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
        float height = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
        float offset = 0.0F;
        if (imageWidth > imageHeight) {
            height = width / ratio;
            offset = (sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY() - height) / 2.0F;
        } else {
            width = ratio * height;
        }

        float halfWidth = width / 2.0F;
        float halfHeight = height / 2.0F;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        if (offset != 0.0F) {
            gl.glTranslatef(0.0F, -offset, 0.0F);
        }

        gl.glScalef(halfWidth, halfHeight, 1.0F);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        // Scales texture coordinates by the texture's own scale factors; the matrix is reset after
        // the draw.
        gl.glScalef(uScale, vScale, 0.0F);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        FloatRect clip = sprite.getTint();
        // With a tint below 1, the cover takes the tint color and is enlarged by 1.2 - 0.2 *
        // tint.left around a pivot offset by half its height.
        if (clip.left < 1.0F) {
            FloatRect dimensions = sprite.getColor();
            renderer.setColor(dimensions.left * clip.left, dimensions.top * clip.top, dimensions.right * clip.right, dimensions.bottom * clip.bottom * alpha);
            float scale = 1.2F - clip.left * 0.2F;
            gl.glTranslatef(0.0F, -halfHeight, 0.0F);
            gl.glScalef(scale, scale, 1.0F);
            gl.glTranslatef(0.0F, halfHeight, 0.0F);
        }

        QuadDrawer.draw(gl, 0.0F);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPopMatrix();
        // The mirror appears only when shadows and highlights are on, the solid flag is set, and
        // color alpha times alpha is exactly 1. It is drawn at 0.3 times opacity times the current
        // alpha, and the previous alpha is restored afterwards.
        if (this.drawShadow && this.drawHighlight) {
            FloatRect dimensions = sprite.getColor();
            if (dimensions.bottom * alpha == 1.0F && isSolid) {
                float opacity = renderer.getAlpha();
                float reflectionAlpha = sprite.getOpacityValue() * 0.3F * opacity;
                renderer.setAlpha(reflectionAlpha);
                this.drawMirror(renderer, gl, width, height, uScale, vScale, sprite);
                renderer.setAlpha(opacity);
            }
        }

        gl.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws the floor reflection, then makes two passes over the focus range. Pass one sets
     * texture levels and item states and draws fully opaque covers. Pass two draws partly
     * transparent covers and the mode 2 and 13 layers. Each pass appends every item with a
     * non-null texture to the display list. Pass two restarts at index 0, so spriteCount reflects
     * pass two. A pinned item is deferred and skips the list; only the last one found is drawn,
     * after both passes, so it lies over the rest.
     */
    private void drawAllSprites(RenderTarget target, GL11 gl, int mode, float alpha) {
        DeskDrawResources resources = this.resources;
        int secondMin = this.rangeSecond.getStart();
        int secondMax = this.rangeSecond.getEnd();
        int firstMin = this.rangeFirst.getStart();
        int firstMax = this.rangeFirst.getEnd();
        int visibleMin = this.spriteTable.getFocusRange().getStart();
        int visibleMax = this.spriteTable.getFocusRange().getEnd();
        int highlightIndex = this.highlightIndex;
        int selectedIndex = this.selectedIndex;
        DeskTableItem[] displayList = this.sprites;
        // The null at index 0 leaves an empty list if no item is appended.
        displayList[0] = null;
        Context context = target.getContext();
        // Reflection tiles use the wallpaper texture and are drawn only when shadows are enabled
        // and the wallpaper is loaded.
        if (this.drawShadow && resources.wallpaper.isLoaded()) {
            DeskDrawResources.drawBatch.bindArrays(gl);
            target.bindTexture(resources.wallpaper);
            this.drawReflection(target, gl, mode, alpha);
            DeskDrawResources.drawBatch.unbindBuffers(gl);
        }

        int pointer = 0;
        QuadDrawer drawer = DeskDrawResources.unitQuad1;
        drawer.bindBuffers(gl);
        DeskTableItem delayedTableItem = null;
        Texture2 delayedTexture = null;
        int count;
        DeskTableItem tableItem;
        Texture2 texture;
        if (this.spriteTable.getSpriteCount() != 0) {
            for(count = visibleMin; count <= visibleMax; ++count) {
                tableItem = (DeskTableItem)this.spriteTable.findSprite(count);
                if (tableItem != null) {
                    texture = tableItem.loadTexture(context, TEXTURE_OPTIONS);
                    if (texture != null) {
                        int imageSize;
                        // Primary range items get level 4 and secondary items level 2; an item in
                        // both gets 4. Level 1 leaves the texture untouched.
                        if (secondMin <= count && count <= secondMax) {
                            imageSize = 4;
                        } else if (firstMin <= count && count <= firstMax) {
                            imageSize = 2;
                        } else {
                            imageSize = 1;
                        }

                        // Loaded textures get the level directly. An unloaded texture is given the
                        // level and queued for loading only when its index is in rangeFirst.
                        if (imageSize != 1) {
                            if (texture.isLoaded()) {
                                target.setTextureLevel(texture, imageSize);
                            } else if (firstMin <= count && count <= firstMax) {
                                texture.setLevel(imageSize);
                                target.requestLoad(texture);
                            }
                        }
                    }

                    boolean wiggle;
                    if (this.activeIndex == count) {
                        tableItem.setActive(true);
                        wiggle = false;
                    } else {
                        wiggle = false;
                        tableItem.setActive(false);
                    }

                    // Outside mode 0 the selection state is always set with wiggle true; in mode 0
                    // it is false.
                    if (mode != 0) {
                        wiggle = true;
                    }

                    if (selectedIndex == count) {
                        tableItem.setSelectedState(true, wiggle);
                    } else {
                        tableItem.setSelectedState(false, wiggle);
                    }

                    if (highlightIndex == count) {
                        tableItem.setHighlighted(true);
                    } else {
                        tableItem.setHighlighted(false);
                    }

                    tableItem.updateSelected((mode == 1), target);
                    if (texture != null) {
                        float depthFade = this.computeDepthFade(tableItem.getPosition());
                        tableItem.setDepthFade(depthFade);
                        // Pass one draws only covers that are visible enough and fully opaque;
                        // fainter covers are left for pass two.
                        if (depthFade > 0.001F && tableItem.getColor().bottom == 1.0F) {
                            // Show the placeholder and start loading the cover thumbnail
                            if (texture.getState() == Texture2.STATE_FAILED) {
                                texture = DeskDrawResources.overlayTexture;
                                if (tableItem.dataItem.getRecord() != null) {
                                    String contentId = tableItem.dataItem.getRecord().getContentId();
                                    String path = CloudShelfSyncService.getThumbnailUrlFromCloudShelf(context.getContentResolver(), contentId);
                                    CoverThumbnailTask task = new CoverThumbnailTask();
                                    task.queueCover(context, tableItem.dataItem, texture, contentId, path);
                                    task.execute(new String[0]);
                                }
                            }

                            if (tableItem.isPinned()) {
                                delayedTableItem = tableItem;
                                delayedTexture = texture;
                                continue;
                            }

                            if (target.bindTexture(texture)) {
                                this.drawSpriteLayer(target, gl, tableItem, texture, 0, null, alpha);
                            }
                        }

                        displayList[pointer] = tableItem;
                        displayList[pointer + 1] = null;
                        ++pointer;
                    }
                }
            }
        }

        drawer.unbindBuffers(gl);
        // The quad buffers are bound again before the second pass.
        drawer.bindBuffers(gl);
        pointer = 0;
        if (this.spriteTable.getSpriteCount() != 0) {
            for (count = visibleMin; count <= visibleMax; ++count) {
                tableItem = (DeskTableItem)this.spriteTable.findSprite(count);
                if (tableItem != null) {
                    texture = tableItem.loadTexture(context, TEXTURE_OPTIONS);
                    if (texture != null) {
                        float depthFade = this.computeDepthFade(tableItem.getPosition());
                        tableItem.setDepthFade(depthFade);
                        if (depthFade > 0.001F) {
                            if (texture.getState() == Texture2.STATE_FAILED) {
                                texture = DeskDrawResources.overlayTexture;
                                if (tableItem.dataItem.getRecord() != null) {
                                    String contentId = tableItem.dataItem.getRecord().getContentId();
                                    String path = CloudShelfSyncService.getThumbnailUrlFromCloudShelf(context.getContentResolver(), contentId);
                                    CoverThumbnailTask task = new CoverThumbnailTask();
                                    task.queueCover(context, tableItem.dataItem, texture, contentId, path);
                                    task.execute(new String[0]);
                                }
                            }

                            // Only covers with color alpha strictly between 0 and 1 are drawn
                            // here, which keeps opaque covers from being drawn twice.
                            if (tableItem.getColor().bottom < 1.0F && tableItem.getColor().bottom > 0.0F) {
                                if (tableItem.isPinned()) {
                                    delayedTexture = texture;
                                    delayedTableItem = tableItem;
                                    continue;
                                }

                                if (target.bindTexture(texture)) {
                                    this.drawSpriteLayer(target, gl, tableItem, texture, 0, null, alpha);
                                }
                            }

                            // Every visible item gets both the mode 2 and the label layer,
                            // whatever its alpha.
                            this.drawSpriteLayer(target, gl, tableItem, texture, 2, null, alpha);
                            this.drawSpriteLayer(target, gl, tableItem, texture, 13, null, alpha);
                        }

                        displayList[pointer] = tableItem;
                        displayList[pointer + 1] = null;
                        ++pointer;
                    }
                }
            }
        }

        // The deferred pinned cover is drawn last so nothing from either pass covers it.
        if (delayedTableItem != null && delayedTexture != null && target.bindTexture(delayedTexture)) {
            this.drawSpriteLayer(target, gl, delayedTableItem, delayedTexture, 0, null, alpha);
        }

        drawer.unbindBuffers(gl);
        this.spriteCount = pointer;
    }

    /**
     * Draws a status icon on the left and a progress bar on the right, both at labelY, which
     * equals minus half the book height (-0.5 for a height of 1). OFF, ERROR and UNSET show no
     * icon, ON shows shelfA, and any other status shows shelfB.
     */
    private void drawCountLabels(RenderTarget target, GL11 gl, DeskTableItem sprite) {
        gl.glEnable(GL11.GL_BLEND);
        gl.glDisable(GL11.GL_DEPTH_TEST);
        float bookWidth = sprite.getLocalScale().getWidth() / LayoutScale.getInstance().getScalePercentX();
        float bookHeight = sprite.getLocalScale().getHeight() / LayoutScale.getInstance().getScalePercentY();
        float margin = LayoutScale.scale;
        // Bar and status widths scale with both the layout scale and the book width in units;
        // heights scale only with the layout scale.
        float barWidth = this.viewport.pixelsToUnits(82.0F * margin * bookWidth) / 2.0F;
        float statusWidth = this.viewport.pixelsToUnits(86.0F * margin * bookWidth) / 2.0F;
        float barHeight = this.viewport.pixelsToUnits(margin * 15.0F);
        float barHalfHeight = barHeight / 2.0F;
        float statusHalfHeight = this.viewport.pixelsToUnits(22.0F * margin) / 2.0F;
        float quarterWidth = bookWidth / 4.0F;
        float markerStart = -bookWidth / 7.0F;
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        float labelY = -(bookHeight / 2.0F - barHeight) - barHeight;
        gl.glTranslatef(markerStart, labelY, 0.0F);
        Texture2 drawable;
        int status = sprite.dataItem.status;
        if (status != DataItem.STATE_OFF && status != DataItem.STATE_ERROR && status != DataItem.STATE_UNSET) {
            if (status == DataItem.STATE_ON) {
                drawable = this.resources.shelfA;
            } else {
                drawable = this.resources.shelfB;
            }
        } else {
            drawable = null;
        }

        if (drawable != null) {
            gl.glTranslatef(0.0F, bookHeight * 0.2F + -0.01F, 0.0F);
            target.bindTexture(drawable);
            gl.glPushMatrix();
            gl.glScalef(statusWidth, statusHalfHeight, 1.0F);
            if (drawable.isLoaded()) {
                QuadDrawer.draw(gl, 0.0F);
            }

            gl.glPopMatrix();
        }

        gl.glPopMatrix();
        gl.glPushMatrix();
        // The bar starts at w/6 + w/4 - w/100 from the center: for a width of 1 that is about
        // 0.407.
        gl.glTranslatef(bookWidth / 6.0F + quarterWidth - bookWidth / 100.0F, labelY, 0.0F);
        DataItem dataItem = sprite.dataItem;
        int playState = dataItem.playState;
        // Without a progress texture the status texture from above is drawn again
        if (playState != 0) {
            int currentStatus = dataItem.status;
            if (currentStatus != DataItem.STATE_OFF && currentStatus != DataItem.STATE_ERROR) {
                if (currentStatus != DataItem.STATE_PENDING) {
                    drawable = this.resources.shelfC;
                } else {
                    drawable = this.resources.shelfD;
                }
            }
        }

        if (drawable != null) {
            if (playState != 0) {
                // The bar is shifted left by quarterWidth * playState / 100 * 1.64. For a width of
                // 1 and playState 50 that is 0.25 * 0.5 * 1.64 = 0.205.
                gl.glTranslatef(markerStart, bookHeight * 0.2F + -0.01F, 0.0F);
                gl.glTranslatef(-(quarterWidth * sprite.dataItem.playState / 100.0F * 1.64F), 0.0F, 0.0F);
            }

            target.bindTexture(drawable);
            gl.glPushMatrix();
            // The bar width grows with playState as a percentage: 50 gives half of barWidth, and 0
            // gives a zero-width quad.
            gl.glScalef(barWidth * sprite.dataItem.playState / 100.0F, barHalfHeight, 1.0F);
            if (drawable.isLoaded()) {
                QuadDrawer.draw(gl, 0.0F);
            }

            gl.glPopMatrix();
            gl.glTranslatef(0.0F, barHeight, 0.0F);
        }

        gl.glPopMatrix();
        gl.glDisable(GL11.GL_BLEND);
        gl.glEnable(GL11.GL_DEPTH_TEST);
    }

    @Override
    public void draw(RenderTarget renderer, GL11 gl, float opacity, float intensity, int display, BasicItem active, ArgbColor backgroundTint, float selection, float animationProgress, BookTableSprite table) {
        renderer.setAlpha(opacity);
        if (intensity != 0.0F) {
            this.drawAllSprites(renderer, gl, display, opacity);
        }

        if (active != null) {
            this.drawTiltedSprite(renderer, gl, (DeskTableItem) active);
        }

        renderer.setAlpha(intensity);
        gl.glEnable(GL11.GL_BLEND);
        // The background pass runs at the tint's alpha byte over 255, for example 128 gives about
        // 0.502.
        float topAlpha = backgroundTint.getAlpha() / 255.0F;
        renderer.setAlpha(topAlpha);
        this.drawSortedSprites(renderer, gl, intensity, display, selection, animationProgress, table.isFlipped());
        gl.glDisable(GL11.GL_BLEND);
    }

    @Override
    public void onMove(TableSprite newLayout, SpriteList spriteTable, int highlightBookIndex, int selectedBookIndex, boolean islockSelectedTiltAnime, int activeBookIndex) {
        this.bookTable = (DeskTableSprite) newLayout;
        this.rangeFirst = spriteTable.getSecondaryRange();
        this.rangeSecond = spriteTable.getPrimaryRange();
        this.rangeThird = spriteTable.getCursorRange();
        this.highlightIndex = highlightBookIndex;
        this.selectedIndex = selectedBookIndex;
        this.suppressTextures = islockSelectedTiltAnime;
        this.activeIndex = activeBookIndex;
    }

    @Override
    public boolean update(float deltaTime) {
        return this.fadeAnimation.isRunning();
    }

    /**
     * Returns the live tint object, so changing its bottom value alters the reflection alpha on
     * the next draw.
     */
    public FloatRect getTint() {
        return this.tint;
    }

    public boolean isDrawBadges() {
        return this.drawBadges;
    }

    public boolean isDrawShadow() {
        return this.drawShadow;
    }

    public boolean isDrawHighlight() {
        return this.drawHighlight;
    }

    /**
     * Clears the reference to the display list that drawAllSprites fills and drawSortedSprites
     * reads.
     */
    public void releaseSprites() {
        this.sprites = null;
    }

    /**
     * Turns off both the status badge and the open badge drawn under mode 0.
     */
    public void setDrawBadges(boolean flag) {
        this.drawBadges = flag;
    }

    /**
     * Controls the reflection tiles and, together with drawHighlight, the cover mirrors.
     */
    public void setDrawShadow(boolean flag) {
        this.drawShadow = flag;
    }

    /**
     * Only affects the cover mirrors, and only while drawShadow is also set.
     */
    public void setDrawHighlight(boolean flag) {
        this.drawHighlight = flag;
    }
}
