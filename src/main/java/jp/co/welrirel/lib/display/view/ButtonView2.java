package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.animation.CosineTween;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture;

/**
 * Button class to handle display of different textures and custom touch
 * actions. Button2 view will display a normal texture or a pressed texture.
 * 
 */
public final class ButtonView2 extends DisplayWidget {

	/**
	 * Hit test margin to expand hit area a bit.
	 */
	private static final float HIT_SLOP = 3f;

	/**
	 * Texture to show when this button is not pressed and is selected.
	 */
	private int normalTexture = 0;

	/**
	 * Texture to show when this button is pressed.
	 */
	private int pressedTexture = 0;

	/**
	 * Texture to show when this button is not pressed and unselected.
	 */
	private int savedTexture = 0;

	/**
	 * Callback run when this button is clicked.
	 */
	private Runnable onClick = null;

	/**
	 * Fade animation.
	 */
	private CosineTween fade = new CosineTween(1);

	/**
	 * Currently selected texture.
	 */
	private int currentTexture = 0;

	/**
	 * Previously selected Texture.
	 */
	private int previousTexture = 0;

	/**
	 * Set to true when this view is pressed.
	 */
	private boolean pressed = false;

	/**
	 * Set to false when this button is inactive.
	 */
	private boolean selected = true;

	/**
	 * Set to true to lock this view.
	 */
	private boolean locked = false;

	/**
	 * Transition animation. Its value controls alpha and scale while drawing.
	 */
	private CosineTween transition = null;

	/**
	 * DisplayWidget to delegate motion events. If null, this button2 view gets
	 * them itself. Otherwise, DisplayWidget gets them and delegates the event
	 * processing to this view.
	 */
	private DisplayWidget delegate = null;

	/**
	 * Listener to handle touch event. Redraws the view with new texture as
	 * needed and calls "onClick" method. Same condition with
	 * {@link #onMotionEvent(MotionEvent)}.
	 */
	private TouchListener internalTouchListener = new TouchListener() {

		// Repeats the press logic of onMotionEvent for events passed in from a delegate widget.
		// Unlike onMotionEvent, it does not forward to touchListener.
		@Override
		public void onTouch(MotionEvent event) {
			if (!selected || locked) {
				return;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// pressed takes the hit-test result, so a touch that starts outside leaves the
				// button unpressed.
				if (pressed = hitTest(event.getX(), event.getY(), true)) {
					showTexture(pressedTexture, false);
				} else {
					showTexture(normalTexture, false);
				}
				break;

			case MotionEvent.ACTION_UP:
				boolean hit = hitTest(event.getX(), event.getY(), true);
				// A click needs the press to start inside, the release to land inside, a click
				// callback to be set, and isActive to be true.
				if (pressed && hit && onClick != null && isActive()) {
					onClick.run();
				}
				showTexture(normalTexture, false);
				pressed = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// MOVE re-evaluates pressed. Dragging out cancels the click; dragging back in arms
				// it again.
				if (pressed = hitTest(event.getX(), event.getY(), true)) {
					showTexture(pressedTexture, false);
				} else {
					showTexture(normalTexture, false);
				}
				break;
			}
		}
	};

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
	public ButtonView2(Context context, RenderTarget renderTarget,
			DisplayFrame parent) {
		super(context, renderTarget, parent);
	}

	/**
	 * Registered for drawing, touch and key dispatch.
	 */
	@Override
	public void dispatchCommand(RenderTarget target, RenderTarget.DisplayEvent renderQueue) {
		renderQueue.renderTargets.add(this);
		renderQueue.touchTargets.add(this);
		renderQueue.keyTargets.add(this);
	}

	/**
	 * Does nothing if the index is already current. Without animation, fade jumps to 1 and onDraw
	 * shows only the new texture. With animation, the previous texture fades out over 0.25.
	 */
	private void showTexture(int textureIndex, boolean animate) {
		if (currentTexture != textureIndex) {
			if (animate) {
				fade.jumpTo(0);
				fade.start(1, 0.25f, engine.currentTime());
				previousTexture = currentTexture;
			} else {
				fade.jumpTo(1);
			}
			currentTexture = textureIndex;
		}
	}

	/**
	 * Tests specified position is inside this view.
	 * 
	 * @param x
	 *            X position to test.
	 * @param y
	 *            Y position to test.
	 * @param expand
	 *            If true, the area is expanded by a constant value, so that it
	 *            can trigger the hit detection easily.
	 * @return True if the specified position is in this view.
	 */
	private boolean hitTest(float x, float y, boolean expand) {
		// While no normal texture is set, hits always fail, so the button cannot be pressed.
		if (normalTexture != 0) {
			float left = this.x;
			float top = this.y;
			float right = left + width;
			float bottom = top + height;
			if (expand) {
				left -= HIT_SLOP;
				top -= HIT_SLOP;
				right += HIT_SLOP;
				bottom += HIT_SLOP;
			}
			// With the 3 slop, a view at x 10 and width 40 accepts x from 7 up to, but not
			// including, 53.
			return x >= left && y >= top && x < right && y < bottom;
		}
		return false;
	}

	@Override
	public void onDraw(RenderTarget renderTarget, GL11 gl) {
		gl.glEnable(GL10.GL_BLEND);
		float value = fade.valueAt(renderTarget.currentTime());
		Texture fadeTo = renderTarget.getTexture(currentTexture);
		Texture fadeFrom = renderTarget.getTexture(previousTexture);
		renderTarget.beginBatch();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		FloatRect mode = renderMode;
		renderTarget.setModeColor(mode.left, mode.top, mode.right, mode.bottom);
		if (transition == null) {
			// A fade at 0.99 or above counts as finished, and only the target texture is drawn.
			if (value >= 0.99f) {
				renderTarget.drawTexture(fadeTo, x, y, getWidth(), getHeight());
			} else {
				renderTarget.blendTextures(fadeFrom, fadeTo, value, x, y, 0,
						getWidth(), getHeight());
			}

		} else {
			// When a transition is set it replaces the fade. Its value drives alpha, scale and
			// visibility.
			value = transition.valueAt(renderTarget.currentTime());
			// Below 0.003 the button hides itself.
			if (value < 0.003f) {
				setVisible(false);
			}
			if (value != 1f) {
				renderTarget.setAlpha(value);
			}
			if (value < 1) {
				float px = x;
				float py = y;
				float scale;
				// Scale starts at 0.8 at value 0, reaches 0.95 at 0.35, and hits 1 at about 0.467.
				// The clamp holds it at 1 from there to the end.
				if (value < 0.7f) {
					scale = value * 0.3f / 0.7f + 0.8f;
				} else {
					scale = (1f - value) / 0.3f * 0.1f + 1f;
				}
				if (scale > 1) {
					scale = 1f;
				}
				float pw = width;
				float ph = height;
				if (scale != 1) {
					// Scale around a point at 50% width and 65% height.
					px += pw * 0.5f;
					// Scaling keeps the anchor point at the same screen position.
					py += ph * 0.65f;
					pw *= scale;
					ph *= scale;
					px -= pw * 0.5f;
					py -= ph * 0.65f;
				}
				renderTarget.drawTexture(fadeTo, px, py, pw, ph);
			} else {
				renderTarget.drawTexture(fadeTo, x, y, getWidth(), getHeight());
			}

			// Alpha is reset only when it was set above.
			if (value != 1)
				renderTarget.resetAlpha();
		}
		gl.glDisable(GL10.GL_BLEND);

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
	public boolean onMotionEvent(MotionEvent event) {
		// With a delegate set, the event goes entirely to the delegate and this method changes no
		// state itself.
		if (delegate != null) {
			return delegate.onMotionEvent(event);
		}
		// Disabled or locked buttons leave the event unconsumed.
		if (!selected || locked) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (pressed = hitTest(event.getX(), event.getY(), true)) {
				showTexture(pressedTexture, false);
			} else {
				showTexture(normalTexture, false);
			}
			break;

		case MotionEvent.ACTION_UP:
			boolean hit = hitTest(event.getX(), event.getY(), true);
			if (pressed && hit && onClick != null && isActive()) {
				onClick.run();
			}
			showTexture(normalTexture, false);
			pressed = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (pressed = hitTest(event.getX(), event.getY(), true)) {
				showTexture(pressedTexture, false);
			} else {
				showTexture(normalTexture, false);
			}
			break;
		}
		// The external listener sees every event that gets past the lock check, after the press
		// state has been updated.
		TouchListener listener = touchListener;
		if (listener != null) {
			listener.onTouch(event);
		}
		// Consumed even when the touch lies outside the button.
		return true;
	}

	/**
	 * Sets a view that receives this button's motion events. Its touch
	 * listener is replaced by this button's internal listener.
	 */
	public void setDelegate(DisplayWidget listener) {
		// Replaces whatever touch listener the delegate had. Passing null throws.
		this.delegate = listener;
		listener.setTouchListener(internalTouchListener);
	}

	/**
	 * Sets a click listener for this view. It can be invoked when the button is
	 * not locked and this view handled the relevant event (touch up).
	 * 
	 * @param runnable
	 *            A runnable to call.
	 */
	public void setOnClickListener(Runnable runnable) {
		this.onClick = runnable;
	}

	/**
	 * Sets the transition of this button.
	 * 
	 * @param transition
	 *            A CosineTween object that controls the animation.
	 */
	public void setTransition(CosineTween transition) {
		this.transition = transition;
	}

	/**
	 * The disabled texture is kept so refreshTexture can show it again. While unselected, all
	 * touch input is ignored.
	 */
	public void setSelectedState(int disableTexture, boolean selected) {
		this.savedTexture = disableTexture;
		this.selected = selected;
		if (selected == true) {
			showTexture(normalTexture, false);
		} else {
			showTexture(disableTexture, false);
		}
		requestRedraw();
	}

	/**
	 * Locks this view so that all touch events will be ignored.
	 * 
	 * @param locked
	 *            Locked state to set.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void refreshTexture() {
		if (selected) {
			showTexture(normalTexture, false);
		} else {
			showTexture(savedTexture, false);
		}
	}

	public void showCurrent() {
		showTexture(currentTexture, false);
	}

	/**
	 * Sets textures for this button.
	 * 
	 * @param normalTexture
	 *            A texture for normal state.
	 * @param pressedTexture
	 *            A texture for pressed state.
	 */
	public void setTextures(int normalTexture, int pressedTexture) {
		this.normalTexture = normalTexture;
		this.pressedTexture = pressedTexture;
		// While pressed, the new normal texture shows only on release.
		if (!pressed) {
			showTexture(normalTexture, false);
		}
	}

	public void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
		}
	}
}
