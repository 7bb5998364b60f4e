/*
 * An abstract BasicSprite whose overrides all do nothing. Its touch, scroll and key handlers
 * return false, so it never consumes input. collectFrames adds nothing to the event, and the draw,
 * surface, sensor, recycle, click, touch and key hooks are empty. A subclass therefore has to
 * override whichever callbacks it needs for the sprite to draw or react.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.listview;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * @file BacknumberSprite.java
 */

public abstract class BacknumberSprite extends BasicSprite {

	/** ログタグ */
	private static final String TAG = "BacknumberSprite";

	/**
	 * BacknumberSprite Constructor
	 *
	 * @param context コンテキスト
	 * @param rt      レンダターゲット
	 * @param parent  DisplayFrame
	 */
	public BacknumberSprite(Context context, RenderTarget rt,
			DisplayFrame parent) {
		super(context, rt, parent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returning false leaves the touch unconsumed.
		return false;
	}

	@Override
	public void collectFrames(RenderTarget rt, RenderTarget.DisplayEvent event) {

	}

	@Override
	public boolean onScroll(RenderTarget rt, float amount) {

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

	@Override
	public void onSensorChanged(RenderTarget rt, SensorEvent event) {

	}

	@Override
	public void onSurfaceCreated(RenderTarget rt, GL11 gl11) {


	}


	/**
	 * The remaining sprite hooks do nothing here; the list sprite overrides the ones it needs.
	 */
	@Override
	public void onDraw(RenderTarget rt, GL11 gl) {
	}

	@Override
	public void onRecycle() {
	}

	@Override
	public void onClick() {
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public void onTouchDown() {
	}

	@Override
	public void onKey(int key) {
	}
}
