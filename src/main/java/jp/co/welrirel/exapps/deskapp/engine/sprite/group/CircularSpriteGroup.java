/*
 * Arranges TabSprite items evenly on a ring around the y-axis, each pushed out by ORBIT_RADIUS and
 * turned by its slot angle minus the selected slot's angle, so the selected item sits at rotation
 * 0. layoutItemsAt places items at once and attaches the AngleWeight scorer plus a keyframe
 * listener on item 0 that calls updateItemVisibility. animateToItem eases the same rotations over
 * a duration, hides every item and releases its contents, then records the new selection. Touch
 * and key-down events go to every item, and registerEvents lists the group ahead of its items.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.group;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * @file CircularSpriteGroup.java
 */

public class CircularSpriteGroup extends DisplayFrame {

	/**
	 * Both layoutItemsAt and animateToItem pass this to every item as its gravity Z.
	 */
	public static final float ORBIT_RADIUS = 9.f;
	/**
	 * Used as the duration for selectItem and as the value of the keyframe that layoutItemsAt adds
	 * to item 0.
	 */
	public static final int ANIMATION_DURATION = 1000;

	/**
	 * List order sets each item's slot: item i is turned by angleStep * i before the selection
	 * offset.
	 */
	protected List<TabSprite> items = new ArrayList<TabSprite>();
	/**
	 * Stays -1 until layoutItemsAt or animateToItem stores an index; neither checks its range.
	 */
	private int selectedIndex = -1;

	private class RealignAnimationListener extends AnimationController.Keyframe {
		public RealignAnimationListener(float value) {
			super(value);
		}

		@Override
		public void trigger(AnimationController controller) {
			updateItemVisibility();
		}
	}

	/**
	 * Weight falls from 1 to 0 while the absolute rotation grows from 0 to PI.
	 */
	private class AngleWeight implements DisplayFrame.Scorer {
		@Override
		public float score(DisplayFrame frame) {
			TabSprite sprite = (TabSprite) frame;
			float angle = Math.abs(sprite.getRotation());
			float weight;
			// Angles above PI map back down, so 3PI/2 gives weight 2 - 1.5 = 0.5 and score 0.5,
			// the same as PI/2. Math.abs never returns a negative, so the else branch below is
			// reached only for NaN.
			if (angle >= 0 && angle <= (float) Math.PI) {
				weight = angle / (float) Math.PI;
			} else if (angle > (float) Math.PI) {
				weight = 2.f - angle / (float) Math.PI;
			} else {
				return 0.f;
			}
			return 1.f - weight;
		}
	}

	public CircularSpriteGroup(Context context, RenderTarget rt, DisplayFrame parent) {
		super(context, rt, parent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean result = false;
		// Uses |= rather than ||, so every item still gets the event after an earlier item has
		// handled it.
		for (int i = 0; i < items.size(); i++) {
			result |= items.get(i).onTouchEvent(me);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent ke) {
		boolean result = false;
		for (int j = 0; j < items.size(); j++) {
			result |= items.get(j).onKeyDown(i, ke);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int i, KeyEvent ke) {
		// Key-up events are not passed on to the items.
		return false;
	}

	@Override
	public void onSensorChanged(RenderTarget rt, SensorEvent se) {

	}

	@Override
	public void onSurfaceChanged(RenderTarget rt, int width, int height) {

	}

	@Override
	public void onDispose() {}

	@Override
	public void onSurfaceCreated(RenderTarget rt, GL11 gl) {

	}

	@Override
	public void onDraw(RenderTarget rt, GL11 gl) {

	}

	@Override
	public void registerEvents(RenderTarget rt, RenderTarget.DisplayEvent event) {
		// The group is added before its items, so it comes ahead of them in event.frames.
		event.frames.add(this);
		for (int j = 0; j < items.size(); j++) {
			items.get(j).registerEvents(rt, event);
		}
	}

	private float getAngleStep() {
		float angleStep = (float) (Math.PI * 2 / items.size());
		return angleStep;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void layoutItemsAt(int index) {
		AngleWeight weight = new AngleWeight();
		float angleStep = getAngleStep();

		selectedIndex = index;
		// With 4 items and index 1, the step is PI/2 and the offset is -PI/2: item 1 ends at 0,
		// item 0 at -PI/2, item 2 at PI/2 and item 3 at PI.
		float angleOffset = -angleStep * index;

		float[] rot = new float[3];
		for (int i = 0; i < items.size(); i++) {
			TabSprite item = items.get(i);

			item.setGravityZ(ORBIT_RADIUS);

			// rotate around y-axis
			rot[1] = angleStep * i + angleOffset;
			// A duration of 0 with no interpolator applies the rotation without easing, unlike
			// animateToItem.
			item.drawWithTransform(rot, 0, null);
			item.setCallback(weight);

			// refresh visibility once the first item's animation reaches this point
			if (i == 0) {
				item.addAnimationListener(new RealignAnimationListener(ANIMATION_DURATION));
			}
		}
	}

	protected void resetItems() {
		for (int i = 0; i < items.size(); i++) {
			TabSprite item = items.get(i);
			item.setVisible(false);
			item.releaseItems();
		}
	}

	protected void updateItemVisibility() {
		for (int i = 0; i < items.size(); i++) {
			TabSprite item = items.get(i);
			// show the selected item; the others keep their visibility
			if (i == selectedIndex) {
				item.setVisible(true);
			}
			// only the selected item's contents are active
			item.setItemsActive(i == selectedIndex);
		}
	}

	/**
	 * spin selected item to target
	 */
	public void selectItem(int index) {
		animateToItem(index, ANIMATION_DURATION);
	}

	public void animateToItem(int index, int duration) {
		float angleStep = getAngleStep();
		float angleOffset = -angleStep * index;

		float[] rot = new float[3];
		for (int i = 0; i < items.size(); i++) {
			TabSprite sprite = items.get(i);
			// rotate around y-axis
			sprite.setGravityZ(ORBIT_RADIUS);
			rot[1] = angleStep * i + angleOffset;
			sprite.drawWithTransform(rot, duration,
					AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR);
		}
		// Runs after the rotations have started, hiding each item and releasing its contents;
		// visibility comes back only through updateItemVisibility.
		resetItems();
		selectedIndex = index;
	}

    /** Hook; subclasses override it. */
    public void onRefresh() { }
    /** Hook; subclasses override it. */
    public void onDetach() { }
    /** Hook; subclasses override it. */
    public void onAttach() { }
    /** Hook; subclasses override it. */
    public void onDestroy() { }
    /** Stops through onStop(); subclasses override it. */
    public void onStop2() { onStop(); }
    /** Hook; subclasses override it. */
    public void onLayout() { }
}
