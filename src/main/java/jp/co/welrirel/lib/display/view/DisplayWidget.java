package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * Base class for views which can be drawn.
 * 
 */
public abstract class DisplayWidget extends DisplayFrame {

	/**
	 * Interface to receive touch events.
	 * 
	 */
	public interface TouchListener {
		/**
		 * Receives a touch event dispatched to this view.
		 * 
		 * @param event
		 *            A MotionEvent object containing information about the
		 *            event.
		 */
		public void onTouch(MotionEvent event);
	}

	/**
	 * X offset of this view.
	 */
	public float x = 0f;

	/**
	 * Y offset of this view.
	 */
	public float y = 0f;

	/**
	 * Width of this view.
	 */
	public float width = 0f;

	/**
	 * Height of this view.
	 */
	public float height = 0f;

	/**
	 * A touch listener.
	 */
	protected TouchListener touchListener = null;

	/**
	 * Standard constructor.
	 * 
	 * @param context
	 *            Valid Context object.
	 * @param renderTarget
	 *            Owning RenderTarget object.
	 * @param parent
	 *            An owner of this DisplayFrame.
	 */
	public DisplayWidget(Context context, RenderTarget renderTarget,
			DisplayFrame parent) {
		super(context, renderTarget, parent);
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	public final float getWidth() {
		return width;
	}

	public final float getHeight() {
		return height;
	}

	@Override
	public boolean onTouchAt(float tx, float ty) {
		// Left and top edges count as inside; right and bottom edges do not. A zero width or
		// height never hits.
		return tx >= x && ty >= y && tx < x + width && ty < y + height;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are not consumed by default, so they pass on to other handlers.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onDispose() {
	}

	@Override
	public void onSensorChanged(RenderTarget target, SensorEvent event) {
	}

	@Override
	public void onSurfaceChanged(RenderTarget target, int width, int height) {

	}

	/**
	 * Motion events are not consumed by default either.
	 */
	@Override
	public boolean onMotionEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onSurfaceCreated(RenderTarget target, GL11 gl) {
		// Runs on every surface creation, so setup placed in onInitialize repeats when the surface
		// is recreated.
		onInitialize();
	}

	/**
	 * Sets new position for this view.
	 * 
	 * @param x
	 *            New x value.
	 * @param y
	 *            New y value.
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Sets new size for this view. If the size values are different from old
	 * ones, {@link #onLayoutChanged()} is called.
	 * 
	 * @param width
	 *            New width value.
	 * @param height
	 *            New height value.
	 */
	public final void setSize(float width, float height) {
		// onLayoutChanged runs only when a value actually changes. setPosition never triggers it.
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			onLayoutChanged();
		}
	}

	/**
	 * Sets a touch listener for this view.
	 * 
	 * @param listener
	 *            Touch listener.
	 */
	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	/**
	 * Called when the layout is changed for this view.
	 */
	protected void onLayoutChanged() {
	}

	/**
	 * Called when the surface is created.
	 */
	protected void onInitialize() {

	}

}
