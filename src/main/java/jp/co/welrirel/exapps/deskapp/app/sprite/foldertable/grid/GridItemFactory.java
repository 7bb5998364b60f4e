/*
 * Builds one display item per book of a folder's data set and renders and hit-tests them against a
 * GridTableSprite layout. onClear must run before the other calls have anything to work on: it
 * fills both the item list and the index range. update advances the items' animations. draw
 * renders the loaded covers at the layout cells, and findItemAt maps a touch to a cell index.
 * Rebuilds swap the whole list, so a draw that is already running keeps the list it started with.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

import android.opengl.GLU;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.BookDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.QuadDrawer;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.IndexRange;

/**
 * The item set of a DeskGridSprite: the range of the books of the shelf's folder model, with a
 * display item per book that loads and draws its cover.
 */
public class GridItemFactory {
    /** Cover size asked of the texture loader, as the book table asks. */
    private static final ItemTexture.Point2 COVER_SIZE = new ItemTexture.Point2();
    static {
        COVER_SIZE.x = 128;
        COVER_SIZE.y = 96;
    }
    private final FolderTableSprite model;
    private final int setId;
    private final IndexRange itemList = new IndexRange();
    /** Replaced whole on a rebuild, so the GL thread draws from one consistent list. */
    private volatile ArrayList<BookDisplayItem> items = new ArrayList<BookDisplayItem>();
    private boolean firstItemLocked;

    public GridItemFactory(FolderTableSprite model) {
        this(model, -1);
    }

    /** setId is the loader's data set shown; -1 is the model's own shelf. */
    protected GridItemFactory(FolderTableSprite model, int setId) {
        this.model = model;
        this.setId = setId;
    }

    public IndexRange getItemList() {
        return itemList;
    }

    /** Rebuilds the range and the display items from the books of the data set; known books keep their item. */
    public void onClear() {
        // A null data set counts as empty. The count becomes 0, no item is built and itemList
        // becomes 0..-1, so findItemAt's loop runs zero times.
        DataSet dataSet = model.getBook(setId == -1 ? model.getPosition() : setId);
        int count = dataSet != null ? dataSet.getItemCount() : 0;
        ArrayList<BookDisplayItem> old = items;
        ArrayList<BookDisplayItem> built = new ArrayList<BookDisplayItem>(count);
        for (int i = 0; i < count; i++) {
            DataItem dataItem = dataSet.getItem(i);
            BookDisplayItem item = null;
            // Items are matched by the identity of their DataItem, so a book that comes back as a
            // new object gets a new item and starts its fade again. The scan has no break, so if
            // an item appears twice the last match wins.
            for (BookDisplayItem o : old) {
                if (o.dataItem == dataItem) item = o;
            }
            if (item == null) {
                item = new BookDisplayItem(dataItem);
                // The tint goes to the item colour at once; the cover then fades in when loaded.
                item.resetTracks();
            }
            built.add(item);
        }
        // The new list is published in one write, after it is fully built, so draw and update
        // never see a half-filled list.
        items = built;
        itemList.set(0, count - 1);
    }

    public boolean isFirstItemLocked() {
        return firstItemLocked;
    }

    /** Advances the items' animations; true while one still moves. */
    public boolean update(long time) {
        boolean result = false;
        for (BookDisplayItem item : items) {
            // The |= operator does not short-circuit, so every item advances even after an earlier
            // one has reported movement.
            result |= item.update(time);
        }
        return result;
    }

    /**
     * Draws the covers at the layout's positions through the camera and the frame's matrix and
     * alpha, as the book table draws its covers. A cover not loaded yet is requested and skipped.
     */
    public void draw(RenderTarget target, GL11 gl, AnimatedCamera c, ArgbColor frame, GridTableSprite layout) {
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The eye and target are negated here, and the item translation below is negated too, so
        // covers and camera use the same sign convention.
        GLU.gluLookAt(gl, -c.eyeX, -c.eyeY, -c.eyeZ, -c.targetX, -c.targetY, -c.targetZ, c.upX, c.upY, c.upZ);
        gl.glMultMatrixf(frame.getAnimator().getValues(), 0);
        target.setAlpha(frame.getAlpha() / 255.0f);
        gl.glEnable(GL11.GL_BLEND);
        DeskDrawResources.unitQuad1.bindBuffers(gl);
        // The loop uses a local copy, so a concurrent onClear cannot change the list partway
        // through the loop.
        ArrayList<BookDisplayItem> items = this.items;
        for (int i = 0; i < items.size(); i++) {
            BookDisplayItem item = items.get(i);
            Texture2 texture = item.getDisplayEffect(target.getContext(), COVER_SIZE);
            if (texture == null) continue;
            if (!texture.isLoaded()) {
                // The load is queued and the item is left out of this frame. It is drawn on a
                // later draw once its texture reports loaded.
                texture.setLevel(2);
                target.requestLoad(texture);
                continue;
            }
            if (!target.bindTexture(texture)) continue;
            // The layout writes cell i's position into the item's own position vector before the
            // item's offset and clip are computed.
            layout.getPoint(i, item.getPosition());
            Vector3 p = item.computeOffset();
            FloatRect color = item.computeClip();
            // The cover keeps its aspect inside the cell.
            float width = c.pixelsToUnits(layout.getWidth());
            float height = c.pixelsToUnits(layout.getHeight());
            // For a 100x100 cell and a 128x96 cover, width wins, so height becomes 100*96/128 = 75
            // and width stays 100. A 96x128 cover instead gets width 75.
            if (texture.width > texture.height) {
                height = width * texture.height / texture.width;
            } else {
                width = height * texture.width / texture.height;
            }
            target.setColor(color.left, color.top, color.right, color.bottom);
            gl.glPushMatrix();
            gl.glTranslatef(-c.pixelsToUnits(p.x), -c.pixelsToUnits(p.y), p.z);
            gl.glScalef(width / 2.0f, height / 2.0f, 1.0f);
            // The texture matrix is scaled for this texture only and reset to identity right after
            // the draw, so the next cover or later drawing does not inherit the scale.
            gl.glMatrixMode(GL11.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glScalef(texture.scaleX, texture.scaleY, 0.0f);
            gl.glMatrixMode(GL11.GL_MODELVIEW);
            QuadDrawer.draw(gl, 0.0f);
            gl.glMatrixMode(GL11.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL11.GL_MODELVIEW);
            gl.glPopMatrix();
        }
        // The buffers and blending are released once, after all covers are drawn, rather than once
        // per item.
        DeskDrawResources.unitQuad1.unbindBuffers(gl);
        gl.glDisable(GL11.GL_BLEND);
    }

    /** The item whose cell holds the screen point, -1 for none; the book table's hit test. */
    public int findItemAt(AnimatedCamera c, GridTableSprite layout, int x, int y) {
        Vector3 point = new Vector3();
        // The touch is projected at depth 0 and converted to pixels, so it is compared in the same
        // units as the layout's cell points and sizes.
        c.screenToWorld(x, y, 0.0f, point);
        point.x = c.unitsToPixels(point.x);
        point.y = c.unitsToPixels(point.y);
        float halfW = layout.getWidth() * 0.5f;
        float halfH = layout.getHeight() * 0.5f;
        Vector3 cell = new Vector3();
        // Cells are tested in index order, so where cells overlap the lowest index wins.
        for (int i = itemList.getStart(); i <= itemList.getEnd(); i++) {
            layout.getPoint(i, cell);
            if (AnimationUtils2.isInsideRect(cell.x - halfW, cell.x + halfW, cell.y - halfH, cell.y + halfH, point.x, point.y)) {
                return i;
            }
        }
        return -1;
    }
}
