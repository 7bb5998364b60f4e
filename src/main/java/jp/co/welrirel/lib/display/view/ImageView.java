/*
 * Draws one of two drawables over the widget's bounds and tracks a press from touch events,
 * running the click action on a release inside. showsPressed picks the image: its own press or
 * lock first, otherwise the anchor's state, following attached ImageViews or a ButtonView's
 * selection. registerTo feeds the frame's draw and touch lists, and an attached image is only
 * drawn, which is also why onMotionEvent ignores its events.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture;

/**
 * Draws a normal or a pressed image over its bounds and runs its click action when a touch that
 * began on it ends on it. An image attached to another view takes no touches of its own and shows
 * its pressed image while that view is pressed.
 */
public class ImageView extends DisplayWidget {

    /**
     * Zero means no image is set, and onDraw then draws nothing.
     */
    private int normalImage = 0;
    private int pressedImage = 0;
    private Runnable clickAction = null;
    /**
     * When set, this view takes no touches and copies the anchor's pressed look.
     */
    private DisplayWidget anchor = null;
    private boolean pressed = false;
    /**
     * Keeps the pressed look regardless of touches, until clearHighlight or setLocked(false).
     */
    private boolean locked = false;

    public ImageView(Context context, RenderTarget renderTarget, DisplayFrame parent) {
        super(context, renderTarget, parent);
    }

    /** Sets the drawable ids drawn normally and while pressed. */
    public void setImages(int normal, int pressed) {
        this.normalImage = normal;
        this.pressedImage = pressed;
        requestRedraw();
    }

    public void setOnClick(Runnable action) {
        this.clickAction = action;
    }

    /** Makes this image follow the pressed state of the given view, which takes the touches. */
    public void attachTo(DisplayWidget view) {
        this.anchor = view;
    }

    /** Draws the current images again on the next frame. */
    public void reloadImages() {
        requestRedraw();
    }

    public void setEnabled(boolean enabled) {
        setActive(enabled);
    }

    public void setTouchEnabled(boolean enabled) {
        setInputEnabled(enabled);
    }

    /** A locked image stays in its pressed look until clearHighlight or setLocked(false). */
    public void setLocked(boolean locked) {
        this.locked = locked;
        requestRedraw();
    }

    public void clearHighlight() {
        this.pressed = false;
        this.locked = false;
        requestRedraw();
    }

    public boolean isPressed() {
        return pressed;
    }

    private boolean showsPressed() {
        if (pressed || locked) {
            return true;
        }
        // Follows attached images one after another until one is pressed, is locked, or has no
        // ImageView anchor.
        if (anchor instanceof ImageView) {
            return ((ImageView) anchor).showsPressed();
        }
        if (anchor instanceof ButtonView) {
            return ((ButtonView) anchor).isSelected();
        }
        return false;
    }

    /** Adds this image to the frame's draw list, and to its touch list unless it is attached. */
    public void registerTo(RenderTarget target, RenderTarget.DisplayEvent event) {
        if (!isVisible()) {
            return;
        }
        event.drawList.add(this);
        if (anchor == null) {
            event.touchList.add(this);
        }
    }

    @Override
    public void registerEvents(RenderTarget target, RenderTarget.DisplayEvent event) {
        registerTo(target, event);
    }

    @Override
    public void onDraw(RenderTarget renderTarget, GL11 gl) {
        // Falls back to the normal image when pressedImage is 0, so a view with a single image
        // still draws while pressed.
        int image = showsPressed() && pressedImage != 0 ? pressedImage : normalImage;
        if (image == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Texture texture = renderTarget.getTexture(image);
        // Blending is turned on only for this draw and turned off afterwards, so later draws are
        // not blended.
        gl.glEnable(GL10.GL_BLEND);
        // The four fields of renderMode, left, top, right and bottom in that order, are passed as
        // the draw color.
        FloatRect color = this.renderMode;
        renderTarget.setColor(color.left, color.top, color.right, color.bottom);
        renderTarget.drawTexture(texture, x, y, getWidth(), getHeight());
        gl.glDisable(GL10.GL_BLEND);
    }

    @Override
    public boolean onMotionEvent(MotionEvent event) {
        if (!isActive() || anchor != null) {
            return false;
        }
        // Tests the hit on every action, so the return value always says whether this touch is
        // over the view.
        boolean inside = onTouchAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = inside;
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding off drops the press for the rest of the gesture, and moving back in does
                // not restore it.
                pressed = pressed && inside;
                break;
            case MotionEvent.ACTION_UP:
                // Example: down inside, move outside, then up inside gives no click, because the
                // move had already cleared pressed.
                boolean click = pressed && inside;
                // Cleared before the action runs, so the action sees an unpressed view.
                pressed = false;
                if (click && clickAction != null) {
                    clickAction.run();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        requestRedraw();
        // Returns the hit result, not whether a click happened.
        return inside;
    }
}
