package app.magazine;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * Base sprite with empty handlers for every engine, tab and input callback, so subclasses override
 * only what they need.
 */
public abstract class MagazineSpriteBase extends BasicSprite implements BookEngine.EngineListener, TabSprite {
    public MagazineSpriteBase(Context context, RenderTarget renderTarget, DisplayFrame displayFrame) {
        super(context, renderTarget, displayFrame);
    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDraw(RenderTarget target, GL11 gl) {

    }

    /**
     * Input handlers return false, leaving events unconsumed for other receivers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick() {

    }

    @Override
    public void onSensorChanged(RenderTarget target, SensorEvent event) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(RenderTarget target, float amount) {
        return false;
    }

    @Override
    public void onDisplayEvent(RenderTarget target, RenderTarget.DisplayEvent event) {

    }
    private String name;

    /** Stores the sprite name; subclasses override it. */
    public void setName(String name) { this.name = name; }
    /** Returns the name given to setName; subclasses override it. */
    public String getName() { return name; }
    /** Layout of this sprite, the item from getItem(); subclasses override it. */
    public LayoutItem getLayout() { return getItem(); }
    /** Passes the touch to onTouchEvent; subclasses override it. */
    public boolean onTouch(MotionEvent event) { return onTouchEvent(event); }
    /** Runs one update step through onUpdate; subclasses override it. */
    public boolean update(RenderTarget target, float elapsed) { return onUpdate(target, elapsed); }
    /** Pauses through onPause(); subclasses override it. */
    public void pauseRendering() { onPause(); }
    /** Re-lays out through update2(); subclasses override it. */
    public void updateLayout() { update2(); }
    /** Resets the zoom through reset(); subclasses override it. */
    public void resetZoom() { reset(); }
    /** Resets the state through reset(); subclasses override it. */
    public void resetState() { reset(); }
    /** Ends a drag through endDrag(); subclasses override it. */
    public void onEnd() { endDrag(); }
    /** Draws the scene through onDraw; subclasses override it. */
    public void drawScene(RenderTarget target, GL11 gl) { onDraw(target, gl); }
    /** Draws the overlay through onDraw; subclasses override it. */
    public void drawOverlay(RenderTarget target, GL11 gl) { onDraw(target, gl); }

    /** Back key hook; false leaves it unconsumed. Subclasses override it. */
    public boolean onBack() { return false; }
    /** Selected item; the base has none. Subclasses override it. */
    public Object getSelectedItem() { return null; }
    /** Name of the selected item; the base has none. Subclasses override it. */
    public String getSelectedItemName() { return null; }
    /** Current item; the base has none. Subclasses override it. */
    public Object getCurrentItem() { return null; }
    /** Scroll position; the base does not scroll. Subclasses override it. */
    public float getScrollPosition() { return 0; }
    /** Scroll range; the base does not scroll. Subclasses override it. */
    public float getScrollRange() { return 0; }
    /** Hit index at x, y; the base has no items. Subclasses override it. */
    public int hitTest(int x, int y) { return 0; }
    /** Sprite state; the base has only state 0. Subclasses override it. */
    public int getState() { return 0; }
    /** Whether the sprite takes input alone; the base does not. Subclasses override it. */
    public boolean isExclusive() { return false; }
    /** Whether an animation runs; the base runs none. Subclasses override it. */
    public boolean isAnimating() { return false; }

    /** Hook; subclasses override it. */
    public void changeState(int state, Object args) { }
    /** Hook; subclasses override it. */
    public void setDistance(int distance) { }
    /** Hook; subclasses override it. */
    public void setFade(float value, boolean flag) { }
    /** Hook; subclasses override it. */
    public void onPrepare() { }
    /** Hook; subclasses override it. */
    public void onActivate() { }
    /** Hook; subclasses override it. */
    public void onDeactivate() { }
    /** Hook; subclasses override it. */
    public void reloadTextures() { }
    /** Hook; subclasses override it. */
    public void setDepth(int depth) { }
    /** Hook; subclasses override it. */
    public void cancelScroll() { }
    /** Hook; subclasses override it. */
    public void scroll(float amount) { }
    /** Hook; subclasses override it. */
    public void releaseGl(RenderTarget target, GL11 gl) { }
    /** Hook; subclasses override it and call it last. */
    public void destroy() { }
    /** Hook; subclasses override it. */
    public void onPaused() { }
    /** Hook; subclasses override it. */
    public void onResumed() { }
    /** Hook; subclasses override it. */
    public void onStopped() { }
    /** Hook; subclasses override it. */
    public void prepareReload() { }
    /** Hook; subclasses override it. */
    public void onDestroyed() { }
    /** Hook; subclasses override it. */
    public void notifyPage() { }
    /** Hook; subclasses override it. */
    public void onDataLoaded(DataLoader loader, boolean flag) { }
    /** Hook; subclasses override it. */
    public void onSpriteActivated(BasicSprite sprite) { }
    /** Hook; subclasses override it. */
    public void zoomOut(boolean repaint) { }
    /** Hook; subclasses override it. */
    public void onDetach() { }
    /** Hook; subclasses override it. */
    public void activate() { }
    /** Hook; subclasses override it. */
    public void deactivate() { }
    /** Hook; subclasses override it. */
    public void onActiveSpriteChanged(BasicSprite sprite) { }
    /** Hook; subclasses override it. */
    public void onLeave() { }
    /** Hook; subclasses override it. */
    public void notifyDataEvent() { }
    /** Hook; subclasses override it. */
    public void onPauseChanged(boolean paused) { }
    /** Hook; subclasses override it. */
    public void onIdle() { }
    /** Hook; subclasses override it. */
    public void updateVisibleItems() { }
    /** Hook; subclasses override it and call it first. */
    public void setBusy(boolean busy) { }
}
