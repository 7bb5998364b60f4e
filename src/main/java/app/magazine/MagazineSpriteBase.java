package app.magazine;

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
}
