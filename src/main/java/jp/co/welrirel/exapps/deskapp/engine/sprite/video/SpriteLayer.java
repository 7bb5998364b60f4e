/*
 * Keeps an index-addressed list of sprite items for a book page engine, along with four start/end
 * ranges (scroll, scroll offset, touch, drag), and passes engine events on to a page listener.
 * Callers fill slots through obtainSprite or replaceSprites, then call update once per frame to
 * advance every non-null sprite. When one update finds no active sprite after the previous update
 * found at least one, the finish task runs. clearSprites hands items to a pool, and reset empties
 * the list and sets every range to -1, which isDragIdle and getRangeValue treat as unset.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.video;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.basic.PageListener;
import jp.co.welrirel.exapps.deskapp.engine.common.RingBuffer;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.Point2;

public class SpriteLayer implements BookEngine.EngineListener {
    private static final int POOL_SIZE = 100;
    private Task finishListener;
    protected PageListener callback;
    protected List<BasicItem> sprites;
    protected RingBuffer<BasicItem> spritePool;
    /**
     * The four ranges are created once and kept for the layer's life. Setters change them in place
     * and getters return these same objects, so a caller holding one sees every later change.
     */
    private final Point2 scrollRange = new Point2();

    private final Point2 scrollOffset = new Point2();

    private final Point2 touchRange = new Point2();

    private final Point2 dragRange = new Point2();

    /**
     * True when the previous update found at least one sprite whose update(long) returned true; it
     * lets update detect the active-to-idle step.
     */
    private boolean wasActive = false;

    public SpriteLayer() {
        // The capacity only reserves space; the list's size stays 0. The list must exist before
        // reset() runs, because reset clears it.
        this.sprites = new ArrayList<BasicItem>(1000);
        reset();
        this.spritePool = new RingBuffer<>(POOL_SIZE);
    }

    public void onStart() {
    }

    @Override
    public void onReady() {
        if (this.callback != null) {
            this.callback.onRefresh2();
        }
    }

    /**
     * Keeps the list's length and empties every slot. Each non-null item is reset with reset2 and
     * put into the pool before its slot is set to null. The list is locked, as replaceSprites also
     * does.
     */
    public void clearSprites() {
        synchronized (sprites) {
            for (int i = 0; i < sprites.size(); i++) {
                BasicItem si = sprites.get(i);
                if (si != null) {
                    si.reset2();
                    spritePool.put(si);
                }
                sprites.set(i, null);
            }
        }
    }

    protected boolean removeSprite(int i) {
        sprites.set(i, null);
        return true;
    }

    /**
     * Every slot is nulled first, so slots past the end of newSprites stay empty, and a null entry
     * in newSprites leaves its slot empty. Dropped items are neither reset nor pooled.
     * ArrayList.set does not grow the list, so newSprites must not be longer than the current
     * list.
     */
    public void replaceSprites(List<BasicItem> newSprites) {
        synchronized (sprites) {
            for (int i = 0; i < sprites.size(); i++) {
                sprites.set(i, null);
            }

            for (int i = 0, n = newSprites.size(); i < n; i++) {
                BasicItem item = newSprites.get(i);
                if (item != null)
                    sprites.set(i, item);
            }
        }
    }

    private List<BasicItem> getSprites() {
        return this.sprites;
    }

    /**
     * Runs replaceSprites on a copy of this layer's own list, so each slot is refilled with the
     * sprite it held before being nulled.
     */
    public void reapplySprites() {
        replaceSprites(new ArrayList<BasicItem>(getSprites()));
    }

    protected BasicItem createSprite(int i) {
        return new BasicItem();
    }

    /**
     * Creates a slot's item on first use through the overridable createSprite and stores it, so
     * later calls with the same index return the same object. The index must be below the list's
     * size.
     */
    public BasicItem obtainSprite(int i) {
        BasicItem si = sprites.get(i);
        if (si == null) {
            si = createSprite(i);
            sprites.set(i, si);
        }
        return si;
    }

    /**
     * Case 2 gives the integer midpoint: start 10 and end 21 give 31 / 2 = 15. After reset, both
     * ends are -1, so cases 0, 1 and 2 all give -1. Any other value of where gives 0.
     */
    public int getRangeValue(int where) {
        switch (where) {
            case 0:
                return getScrollRange().getStart();
            case 1:
                return getScrollRange().getEnd();
            case 2:
                return (getScrollRange().getStart() + getScrollRange().getEnd()) / 2;
        }
        return 0;
    }

    public IndexRange getTouchRange() {
        return this.touchRange;
    }

    public IndexRange getDragRange() {
        return this.dragRange;
    }

    public BasicItem getSpriteAt(int i) {
        return sprites.get(i);
    }

    @Override
    public void onBookChanged(DataLoader datamaker, boolean isRestart) {
        // A book change is reported to the listener as a selection of page 0, with the restart
        // flag passed through.
        if (this.callback != null) {
            this.callback.onPageSelected(datamaker, 0, isRestart);
        }
    }

    public IndexRange getScrollOffset() {
        return this.scrollOffset;
    }

    public IndexRange getScrollRange() {
        return this.scrollRange;
    }

    public void reset() {
        this.scrollRange.set(-1, -1);
        this.scrollOffset.set(-1, -1);
        this.touchRange.set(-1, -1);
        this.dragRange.set(-1, -1);
        this.sprites.clear();
    }

    /**
     * Idle only when both ends are still -1, as reset or setDragRange(-1, -1) leaves them; a range
     * of (5, -1) counts as not idle.
     */
    public boolean isDragIdle() {
        int a = this.dragRange.getStart();
        int b = this.dragRange.getEnd();
        return (a == -1 && b == -1);
    }

    public void setFinishListener(Task callback) {
        this.finishListener = callback;
    }

    public void setTouchRange(int start, int end) {
        this.touchRange.set(start, end);
    }

    public void setCallback(PageListener callback) {
        this.callback = callback;
    }

    public void setDragRange(int start, int end) {
        this.dragRange.set(start, end);
    }

    public void setScrollOffset(int start, int end) {
        this.scrollOffset.set(start, end);
    }

    public void setScrollRange(int start, int end) {
        this.scrollRange.set(start, end);
    }

    public boolean update(float frameTime, long cur) {
        boolean ret = false;
        for (int i = 0; i < sprites.size(); i++) {
            BasicItem si = sprites.get(i);
            if (si != null) {
                si.update(frameTime);
                // Only the return value of update(long) counts toward activity. The |= keeps ret
                // true once any sprite reports true during this pass.
                ret |= si.update(cur);
            }
        }
        // Notify the finish listener once all sprites have stopped animating.
        if (wasActive && !ret) {
            if (this.finishListener != null)
                this.finishListener.execute();
        }
        // Trace: passes that return true, true, false run the finish task on the third pass only;
        // a fourth false pass does not run it again, because wasActive is then false.
        wasActive = ret;
        return ret;
    }
}
