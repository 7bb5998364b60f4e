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
    private int distance;
    private Object selectedItem;
    private LayoutItem layout;
    private int depth;
    private SpriteStateListener spriteListener;
    private PressListener spriteCallback;
    private float scrollPosition;
    private float scrollRange;
    private int state;
    private String name;
    private String nameValue;
    private boolean exclusive;
    private String selectedItemName;
    private boolean animating;
    private boolean busy;
    private Object currentItem;
    // Members the desk code calls under these names.
    public boolean onBack() { return false; }
    public void changeState(int a0, Object a1) { }
    public void setDistance(int a0) { this.distance = a0; }
    public void setFade(float a0, boolean a1) { }
    public void onPrepare() { }
    public boolean onTouch(MotionEvent a0) { return onTouchEvent(a0); }
    public Object getSelectedItem() { return selectedItem; }
    public LayoutItem getLayout() { return layout; }
    public void onActivate() { }
    public void onDeactivate() { }
    public void reloadTextures() { }
    public void pauseRendering() { onPause(); }
    public void setDepth(int a0) { this.depth = a0; }
    public void cancelScroll() { }
    public void scroll(float a0) { }
    public void releaseGl(RenderTarget a0, GL11 a1) { }
    public void setSpriteListener(SpriteStateListener a0) { this.spriteListener = a0; }
    public void setSpriteCallback(PressListener a0) { this.spriteCallback = a0; }
    public void destroy() { }
    public float getScrollPosition() { return scrollPosition; }
    public float getScrollRange() { return scrollRange; }
    public int hitTest(int a0, int a1) { return 0; }
    public void onPaused() { }
    public void onResumed() { }
    public void onStopped() { }
    public void prepareReload() { }
    public void updateLayout() { update2(); }
    public boolean update(RenderTarget a0, float a1) { return onUpdate(a0, a1); }
    public void onDestroyed() { }
    public void resetZoom() { reset(); }
    public void notifyPage() { }
    public int getState() { return state; }
    public void setName(String a0) { this.name = a0; }
    public String getName() { return nameValue; }
    public void onDataLoaded(DataLoader a0, boolean a1) { }
    public boolean isExclusive() { return exclusive; }
    public void onSpriteActivated(BasicSprite a0) { }
    public void zoomOut(boolean a0) { }
    public String getSelectedItemName() { return selectedItemName; }
    public void onDetach() { }
    public void drawScene(RenderTarget a0, GL11 a1) { onDraw(a0, a1); }
    public void drawOverlay(RenderTarget a0, GL11 a1) { onDraw(a0, a1); }
    public void activate() { }
    public void deactivate() { }
    public boolean isAnimating() { return animating; }
    public void onDestroy() { }
    public void onActiveSpriteChanged(BasicSprite a0) { }
    public void onEnd() { endDrag(); }
    public void onLeave() { }
    public void notifyDataEvent() { }
    public void resetState() { reset(); }
    public void onPauseChanged(boolean a0) { }
    public void onIdle() { }
    public void updateVisibleItems() { }
    public void setBusy(boolean a0) { this.busy = a0; }
    public Object getCurrentItem() { return currentItem; }
}
