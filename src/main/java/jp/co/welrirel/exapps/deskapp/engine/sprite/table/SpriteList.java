/*
 * Keeps a table's sprites in a list by position, together with four index ranges (primary,
 * secondary, cursor and focus) that other code reads and sets in place. A slot holds a real
 * sprite, or the shared EMPTY_SPRITE sentinel that getSprite replaces with a new sprite from
 * createSprite on first access, or null after recycleAll. fillSprites builds the list for an index
 * range. updateSprites advances every real sprite each frame and runs the idle task when the
 * sprites stop reporting busy. recycleAll, replaceAll and releaseSprites empty or rebuild the
 * list, and engine callbacks go to the PageListener when one is set.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine.EngineListener;
import jp.co.welrirel.exapps.deskapp.engine.basic.PageListener;
import jp.co.welrirel.exapps.deskapp.engine.common.RingBuffer;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.Point2;

public class SpriteList implements EngineListener {
    private static final int MAX_POOL_SIZE = 100;
    /**
     * Compared by identity everywhere; it marks a slot whose sprite has not been created yet, and
     * updateSprites, recycleAll and releaseSprites skip it.
     */
    protected static final EmptySprite EMPTY_SPRITE = new EmptySprite();
    protected PageListener listener;
    
    /**
     * Run once on each frame where the sprites go from busy to idle.
     */
    private Task idleListener;
    private final Point2 primaryRange = new Point2();
    private final Point2 secondaryRange = new Point2();
    private final Point2 cursorRange = new Point2();
    private final Point2 focusRange = new Point2();
    /**
     * The busy result of the previous updateSprites call, used to detect that change.
     */
    private boolean wasBusy;
    protected List<TableItemSprite>    sprites;
    /**
     * recycleAll resets sprites and puts them here.
     */
    protected RingBuffer<TableItemSprite> spritePool;
    
    public SpriteList() {
        this.wasBusy = false;
        this.sprites = new ArrayList<TableItemSprite>(1000);
        this.spritePool = new RingBuffer<TableItemSprite>(100);
        // Starts with every range at -1, -1 and an empty list.
        this.resetRanges();
    }
    
    public boolean updateSprites(final float deltaTime, final long deltaTimeMs) {
        boolean busy = false;
        for (int i = 0; i < this.sprites.size(); ++i) {
            final BasicItem basicItem = this.sprites.get(i);
            if (basicItem != null && basicItem != SpriteList.EMPTY_SPRITE) {
                basicItem.update(deltaTime);
                // Both update overloads run on each real sprite, but only the millisecond overload
                // feeds busy.
                busy |= basicItem.update(deltaTimeMs);
            }
        }
        // Fires only when the last call was busy and this one is idle, so a run of idle frames
        // calls the task once.
        if (this.wasBusy && !busy) {
            final Task idleListener = this.idleListener;
            if (idleListener != null) {
                idleListener.execute();
            }
        }
        this.wasBusy = busy;
        return busy;
    }
    
    @Override
    public void onReady() {
        if (this.listener != null) {
            this.listener.onRefresh2();
        }
    }
    
    public void recycleAll() {
        // Locks the list itself. Slots become null rather than being removed, so the size and
        // positions stay the same.
        synchronized (this.sprites) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                final TableItemSprite tableItemSprite = this.sprites.get(i);
                if (tableItemSprite != null && tableItemSprite != SpriteList.EMPTY_SPRITE) {
                    tableItemSprite.reset2();
                    this.spritePool.put(tableItemSprite);
                }
                this.sprites.set(i, null);
            }
        }
    }
    
    public void replaceAll(TableItemSprite[] array) {
        synchronized (this.sprites) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                // Every slot is blanked first, so positions absent from array end up as
                // EMPTY_SPRITE. array entries are then copied by position: EMPTY_SPRITE entries
                // are skipped and null entries are copied. array must not be longer than the list,
                // or ArrayList.set throws.
                this.sprites.set(i, SpriteList.EMPTY_SPRITE);
            }
            for (int length = array.length, j = 0; j < length; ++j) {
                final TableItemSprite tableItemSprite = array[j];
                if (tableItemSprite != SpriteList.EMPTY_SPRITE) {
                    this.sprites.set(j, tableItemSprite);
                }
            }
        }
    }
    
    public void refresh() {
        // The snapshot is taken before replaceAll takes the lock.
        this.replaceAll(this.sprites.toArray(new TableItemSprite[0]));
    }
    
    protected TableItemSprite createSprite(final int n) {
        // Factory hook for subclasses; the base ignores n.
        return new TableItemSprite();
    }
    
    public synchronized TableItemSprite getSprite(int n) {
        // ArrayList.get throws for n outside the list. Only an EMPTY_SPRITE slot is filled; a null
        // slot is returned as null.
        TableItemSprite tableItemSprite = this.sprites.get(n);
        if (tableItemSprite == SpriteList.EMPTY_SPRITE) {
            tableItemSprite = this.createSprite(n);
            this.sprites.set(n, tableItemSprite);
        }
        return tableItemSprite;
    }
    
    public int getRangeValue(final int n) {
        switch (n) {
            default: {
                return 0;
            }
            case 0: {
                return this.getPrimaryRange().getFirst();
            }
            case 1: {
                return this.getPrimaryRange().getLast();
            }
            case 2: {
                // Integer midpoint: a range of 10 to 15 gives 12.
                return (this.getPrimaryRange().getFirst() + this.getPrimaryRange().getLast()) / 2;
            }
        }
    }
    
    public IndexRange getCursorRange() {
        return this.cursorRange;
    }
    
    public IndexRange getFocusRange() {
        return this.focusRange;
    }
    
    public TableItemSprite findSprite(final int n) {
        if (n >= this.sprites.size()) {
            return null;
        }
        return this.sprites.get(n);
    }
    
    @Override
    public void onBookChanged(final DataLoader dataLoader, final boolean b) {
        if (this.listener != null) {
            // Page 0 is passed on every book change.
            this.listener.onPageSelected(dataLoader, 0, b);
        }
    }
    
    public List<TableItemSprite> getSprites() {
        return this.sprites;
    }
    
    public int getSpriteCount() {
        return this.sprites.size();
    }
    
    public IndexRange getSecondaryRange() {
        return this.secondaryRange;
    }
    
    public IndexRange getPrimaryRange() {
        return this.primaryRange;
    }
    
    public void resetRanges() {
        this.primaryRange.set(-1, -1);
        this.secondaryRange.set(-1, -1);
        this.cursorRange.set(-1, -1);
        this.focusRange.set(-1, -1);
        // Clearing the list here resets ranges and sprites together.
        this.sprites.clear();
    }
    
    protected synchronized void fillSprites(int i, final int n) {
        this.sprites.clear();
        // -1, the cleared-range value, leaves the list empty. Otherwise the list holds one sprite
        // per index from i to n inclusive, at positions from 0, so 3 to 5 gives three sprites at
        // positions 0 to 2; n below i also leaves it empty.
        if (i != -1) {
            while (i <= n) {
                final TableItemSprite sprite = this.createSprite(i);
                this.sprites.add(sprite);
                ++i;
            }
        }
    }
    
    public boolean isFocusCleared() {
        // -1, -1 is the state resetRanges sets.
        return this.focusRange.getFirst() == -1 && this.focusRange.getLast() == -1;
    }
    
    public void onPrepare() {
    }
    
    public void releaseSprites() {
        final Iterator<TableItemSprite> iterator = this.sprites.iterator();
        while (iterator.hasNext()) {
            final TableItemSprite tableItemSprite = iterator.next();
            // Each real sprite is cast to DeskTableItem, so any other sprite type throws
            // ClassCastException. Released sprites go to no pool, and the list is emptied
            // afterwards.
            if (tableItemSprite != null && tableItemSprite != SpriteList.EMPTY_SPRITE) {
                ((DeskTableItem)tableItemSprite).releaseTexture(null);
            }
        }
        this.sprites.clear();
    }
    
    public void setIdleListener(final Task idleListener) {
        this.idleListener = idleListener;
    }
    
    /**
     * Each range setter updates its object in place, so the objects returned by the getters see
     * the change.
     */
    public void setCursorRange(final int start, final int end) {
        this.cursorRange.set(start, end);
    }
    
    public void setListener(final PageListener listener) {
        this.listener = listener;
    }
    
    public void setFocusRange(final int start, final int end) {
        this.focusRange.set(start, end);
    }
    
    public void setSecondaryRange(final int start, final int end) {
        this.secondaryRange.set(start, end);
    }
    
    public void setPrimaryRange(final int start, final int end) {
        this.primaryRange.set(start, end);
    }

    /**
     * Sentinel type; its only instance is EMPTY_SPRITE.
     */
    private static class EmptySprite extends TableItemSprite {
    }
}
