package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * バックナンバーの基底クラス。
 * 
 */
public abstract class BacknumberSpriteBase extends BasicSprite {

	/**
	 * Tag
	 */
	private static final String TAG = "BacknumberSprite";

	/**
	 * コンストラクタ
	 */
	public BacknumberSpriteBase(final Context context,
			final RenderTarget target, final DisplayFrame frame) {
		// Each overridden handler below does nothing. The boolean ones return false, so frames,
		// touches and keys are reported as unhandled. Subclasses override the ones they need.
		super(context, target, frame);
	}

	@Override
	public void loadTextures(RenderTarget target, GL11 gl) {
	}

	@Override
	public boolean onFrame(RenderTarget target, float offset) {
		return false;
	}

	@Override
	public void onSensorChanged(RenderTarget target, SensorEvent event) {
	}

	@Override
	public void onDisplayEvent(RenderTarget target, RenderTarget.DisplayEvent e) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

    /** Draws through onDraw; subclasses override it. */
    public void drawScene(RenderTarget target, GL11 gl) { onDraw(target, gl); }
    /** Hook; subclasses override it. */
    public void updateVisibleItems() { }
    /** Draws through onDraw; subclasses override it. */
    public void drawOverlay(RenderTarget target, GL11 gl) { onDraw(target, gl); }
    /** Hook; subclasses override it. */
    public void onSuspend() { }

	/**
	 * Touch-up and key hooks do nothing here; the title grid overrides the ones it needs.
	 */
	@Override
	public void onTouchUp() {
	}

	@Override
	public void onKey(int key) {
	}

	@Override
	public void onDispose() {
	}

	@Override
	public void onDraw(RenderTarget target, GL11 gl) {
	}
    /** Hook; subclasses override it. */
    public void scrollToItem(int index) { }
    /** Hook; subclasses override it. */
    public void notifyTabLongPress() { }
}
