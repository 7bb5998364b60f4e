/*
 * Base class for a table built on BasicSprite that holds a GridLayout for item positions, a
 * SpriteList for sprites and index ranges, a TableScroller, a renderer and a
 * DeskTableInputController. Key, sensor and touch events go to the input controller when one is
 * set. onAttach disables the controller and onClick enables it, and onUpdate lets it move the
 * scroll position while it has a focused item. The hit tests convert a screen point to layout
 * pixels and scan the primary range for the nearest item centre, while getCenterIndex scans the
 * focus range for the item nearest view.targetY.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.table;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableItem;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.app.sprite.table.BookShelfSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableInputController;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;

public abstract class TableSprite extends BasicSprite {
    private static final String TAG = "TableSprite";
    
    /**
     * -1 when unset; onTouchEvent clears it before each touch is forwarded.
     */
    protected int activeIndex;
    /**
     * The constructor stores a GridTableSprite here, so that class is a GridLayout.
     */
    protected GridLayout layout;
    /**
     * Scratch Vector3 objects for the hit tests; each pop is matched by a push in a finally block.
     */
    protected Pools pointPool;
    protected TableRenderer tableController;
    protected DeskTableInputController tableHandler;
    protected SpriteList spriteList;
    protected TableScroller scroller;
    
    
    public TableSprite(final Context context, final RenderTarget renderTarget, final DisplayFrame displayFrame, final GridTableSprite layout, final TableScroller scroller, final BookShelfSprite tableController, final DeskTableInputController tableHandler, final SpriteList spriteList) {
        super(context, renderTarget, displayFrame);
        this.activeIndex = -1;
        this.pointPool = new Pools();
        this.layout = layout;
        this.scroller = scroller;
        this.tableController = tableController;
        this.tableHandler = tableHandler;
        this.spriteList = spriteList;
    }
    
    @Override
    public void onAttach() {
        this.tableHandler.disable();
    }
    
    @Override
    public void onDraw(final RenderTarget renderTarget, final GL11 gl11) {
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (this.tableHandler != null) {
            return this.tableHandler.handleKeyDown(keyCode, keyEvent);
        }
        return false;
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        if (this.tableHandler != null) {
            return this.tableHandler.handleKeyUp(keyCode, keyEvent);
        }
        return false;
    }
    
    @Override
    public void onClick() {
        this.tableHandler.enable();
    }
    
    @Override
    public void onSensorChanged(final RenderTarget renderTarget, final SensorEvent sensorEvent) {
        if (this.tableHandler != null) {
            this.tableHandler.onSensorChanged(renderTarget, sensorEvent);
        }
    }
    
    public void scrollToCenter() {
        // Scrolls to the view's current target y at zoom 1, with the 500 duration that
        // smoothScrollTo passes on.
        this.smoothScrollTo(super.view.targetY, 1.0f);
    }
    
    public void smoothScrollTo(final float target, final float zoom) {
        this.animateScrollTo(target, zoom, 500);
    }
    
    public void animateScrollTo(final float target, final float zoom, final int duration) {
        // The third argument to scrollTo is fixed at 1.0f.
        this.scroller.scrollTo(target, zoom, 1.0f, duration);
    }
    
    public int findClosestItem(final int i, final int j, final Vector3 vector3) {
        final ObjectStack<Vector3> primaryPool = this.pointPool.getPrimaryPool();
        final Vector3 vector4 = primaryPool.pop();
        final Vector3 vector5 = primaryPool.pop();
        // Screen to world, then world units to pixels, so the point is in the same space that
        // getPoint uses.
        super.view.screenToWorld(i, j, 0.0f, vector4);
        vector4.x = super.view.unitsToPixels(vector4.x);
        vector4.y = super.view.unitsToPixels(vector4.y);
        final IndexRange primaryRange = this.spriteList.getPrimaryRange();
        int index;
        int last;
        float minDistance;
        int closest;
        // Only the range bounds are read under the lock; the scan runs unlocked on these copies.
        synchronized (primaryRange) {
            index = primaryRange.getFirst();
            last = primaryRange.getLast();
            minDistance = Float.POSITIVE_INFINITY;
            closest = -1;
        }
        try {
            for (; index <= last; ++index) {
                this.layout.getPoint(index, vector5);
                final float pointX = vector4.x;
                final float itemX = vector5.x;
                final float pointY = vector4.y;
                final float itemY = vector5.y;
                // the vertical term is counted twice, weighting rows more than columns
                final float distance = (pointX - itemX) * (pointX - itemX) + (pointY - itemY) * (pointY - itemY) + (pointY - itemY) * (pointY - itemY);
                // Ties keep the lower index. From (0, 0), an item at (30, 0) scores 900 and one at
                // (0, 25) scores 1250, so the first wins even though it is farther in plain
                // distance.
                if (distance < minDistance) {
                    // vector3 receives the winning item's centre.
                    vector3.set(vector5);
                    closest = index;
                    minDistance = distance;
                }
            }
        }
        finally {
            // The vectors go back to the pool even if getPoint throws.
            primaryPool.push(vector5);
            primaryPool.push(vector4);
        }
        // -1 when the range's first index is greater than its last.
        return closest;
    }

    /**
     * Empty hooks in the base; getScrollDirection likewise returns 0.
     */
    public void onPositionChanged(int oldIndex, int newIndex, boolean animated) {
    }

    public int getScrollDirection(int oldIndex, int newIndex) {
        return 0;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (this.tableHandler != null) {
            if (this.activeIndex != -1) {
                this.activeIndex = -1;
            }
            return this.tableHandler.onTouch(motionEvent);
        }
        return false;
    }
    
    public void onIndexChanged(int x, int y) {
    }
    
    public int findNearestItem(float x, float y) {
        // The check uses the focus range, but the scan below walks the primary range.
        if (this.spriteList.isFocusCleared()) {
            return -1;
        }
        int i = -1;
        ObjectStack<Vector3> pointPool = this.pointPool.getPrimaryPool();
        final Vector3 vector3 = pointPool.pop();
        final Vector3 vector4 = pointPool.pop();
        try {
        	super.view.screenToWorld(x, y, 0.0f, vector3);
        
            vector3.x = super.view.unitsToPixels(vector3.x);
            vector3.y = super.view.unitsToPixels(vector3.y);
            IndexRange p = this.spriteList.getPrimaryRange();
            int index;
            double minDistance;
            int last;
            synchronized (p) {
                index = p.getFirst();
                minDistance = Double.MAX_VALUE;
                last = p.getLast();
            }
            for (; index <= last; ++index) {
                this.layout.getPoint(index, vector4);
                // Plain Euclidean distance, unlike the weighting in findClosestItem; ties keep the
                // lower index.
                final double sqrt = Math.sqrt(
                		(vector3.x - vector4.x) * (vector3.x - vector4.x) + 
                		(vector3.y - vector4.y) * (vector3.y - vector4.y)
                		);
                if (sqrt < minDistance) {
                	i = index;
                    minDistance = sqrt;
                }
            }
        }
        finally {
            pointPool.push(vector3);
            pointPool.push(vector4);
        }
        return i;
    }
    
    @Override
    public boolean onUpdate(RenderTarget target, float n) {
        // Returns true only while the controller has a focused item, after letting it update the
        // scroll position.
        if (this.tableHandler.hasFocusedItem()) {
            this.tableHandler.updateScrollPosition();
            return true;
        }
        return false;
    }
    
    public int getCenterIndex() {
        final float targetY = super.view.targetY;
        final IndexRange focusRange = this.spriteList.getFocusRange();
        // Allocates a new Vector3 per call.
        final Vector3 vector3 = new Vector3();
        final int first = focusRange.getFirst();
        float min = Float.MAX_VALUE;
        int i;
        float abs;
        int closest;
        float offset;
        for (i = first, closest = -1; i <= focusRange.getLast(); ++i) {
            this.getItem().getPoint(i, vector3);
            // The compared point is the item's y plus half the item height, in view units, set
            // against view.targetY. The smallest absolute gap wins, and ties keep the lower index.
            vector3.y += this.getItem().getHeight() / 2.0f;
            vector3.y = super.view.pixelsToUnits(vector3.y);
            
            offset = targetY - vector3.y;
            abs = Math.abs(offset);
            if (min > abs) {
                closest = i;
                min = abs;
            }
        }
        // closest is still -1 only when the focus range is empty; min cannot be negative, so the
        // first index, which may be -1, is returned.
        if (closest == -1) {
            if (min < 0.0f) {
                closest = this.spriteList.getFocusRange().getLast();
            }
            else {
                closest = this.spriteList.getFocusRange().getFirst();
            }
        }
        return closest;
    }
    
    public int getRoundedScrollY() {
        // The target y is negated, converted to pixels and rounded.
        return Math.round(super.view.unitsToPixels(-super.view.targetY));
    }
    
    public TableItemSprite getSpriteAt(final int n) {
        // null past the end of the sprite list.
        return this.spriteList.findSprite(n);
    }
    
    @Override
    public void onViewChanged(final RenderTarget renderTarget, final RenderTarget.DisplayEvent displayEvent) {
    }
    /** The table's touch mode, read by the input controller (0 normal, 1 fixed, 2 multi). */
    public abstract int getTouchState();
    /**
     * The abstract members are left to subclasses; no code in this class calls them.
     */
    public abstract void setMode(int mode, Object param);
    public abstract GridTableSprite getGridSprite();
    public abstract DeskTableItem getItemAt(int index);
    public abstract void setLayoutMode(int mode);
    public abstract void onItemSelect();
    public abstract void onItemRemove();
    public abstract void reloadData();
    public abstract void onPageIndexChanged(int pageIndex);
    public abstract void onScroll(float scrollY);
    public abstract void onBind();
    public abstract void updateSprites2();
    public abstract void onReset();
    public abstract void onShown();
    public abstract void onDrawOverlay(RenderTarget renderer, GL11 gl);
    public abstract float computeScrollTarget();
    public abstract float getTargetY();
    public abstract void onItemMoved(int x, int y);
    public abstract void onRelease();
    public abstract int onPressAt(int x, int y);
    /** Index of the item under the screen point, -1 for none. */
    public abstract int findItemAt(int x, int y);
    public abstract void applyFocusedIndex();
    public abstract void onSleep();
    public abstract String getItemTitle();
    public abstract boolean isEditing();

    /** Hook for subclasses to release what they hold; the base table holds nothing to release. */
    public void onDestroy() { }

    /** Flushing drops the sprite's running animation tracks. */
    public void onFlush() { reset(); }
}
