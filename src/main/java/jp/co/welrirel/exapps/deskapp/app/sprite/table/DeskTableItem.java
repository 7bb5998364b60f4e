/*
 * Sprite for one book cell that holds its DataItem, a cover texture loaded on demand, and an
 * AnimationController created on first use. Tracks on property 0 animate a four-float
 * colorMultiplier; update runs the base update and the controller, then copies the multiplier into
 * clipRect, which callers read as the live value to animate from. The cell's color comes from
 * selected3 together with the base selected and started flags, and reset2 returns every field to
 * its default so the sprite can be reused.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableItemSprite;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.Texture2;

public class DeskTableItem extends TableItemSprite {
	@SuppressWarnings("unused")
	private static final String TAG = "DeskTableItem";

	/**
	 * Set by updateSelected; together with the base flags it decides whether the cell is dimmed.
	 */
	private boolean selected3 = false;
	private Texture2.Listener textureListener;
	/**
	 * Created by loadTexture and dropped when the DataItem turns dirty or reset2 runs.
	 */
	private ItemTexture imageLoader = null;
	public DataItem dataItem;
	private AnimationController animationSet2;
	private boolean pinned = false;
	/**
	 * Written by property-0 tracks; all ones leave the color unchanged.
	 */
	private float[] colorMultiplier = new float[]{
			1,1,1,1 };
	private FloatRect clipRect = new FloatRect();
	private boolean highlighted = false;

	public DeskTableItem(DataItem dataItem) {
        if (dataItem == null) {
          throw new IllegalArgumentException(
              "Cannot create a displayitem from a null DataItem.");
        }

        this.dataItem = dataItem;

        // onReady goes to onFinish, which does nothing here; a failure is ignored, and
        // isTextureReady still counts it as ready.
        textureListener = new Texture2.Listener()
        {
            @Override
            public void onReady() {
                DeskTableItem.this.onFinish();
            }

            @Override
            public void onFailed() {
            }
        };
	}

	/**
	 * copyFrom runs after the delegating constructor, so copied state overrides the defaults it
	 * set.
	 */
	public DeskTableItem(DeskTableItem other)
	{
		this(other.dataItem);
		this.copyFrom(other);
	}

	/**
	 * A dirty DataItem recycles and drops the loader so the next loadTexture builds a new one.
	 */
	private void consumeDataReset() {
		if (dataItem.dirty) {
			releaseImageLoader();
			dataItem.dirty = false;
		}
	}

	private void releaseImageLoader() {
		if (imageLoader != null) {
			imageLoader.recycle();
			imageLoader = null;
		}
	}

	@Override
	public void onFinish() {
	}

	/**
	 * A cell is dimmed only when selected3 is set while the base class has it neither selected nor
	 * started; color and delays are written only when the target color differs, so repeated calls
	 * do not restart the transition.
	 */
	@Override
	protected void onSelectionChanged() {
		FloatRect colorToApply;
		if (selected3) {
			if (!this.isSelected() && !this.isStarted()) {
				colorToApply = LayoutScale.colorDim;
			} else {
				colorToApply = LayoutScale.colorWhite;
			}
		} else {
			colorToApply = LayoutScale.colorWhite;
		}

		if (!getColor().sameAs(colorToApply)) {
			getColor().copyFrom(colorToApply);
			setDelays(500, 500, 500, 500);
		}
	}

	/**
	 * Sets base scale 2.0 whatever active is, and marks the cell started, which keeps it white and
	 * makes hasBackground true.
	 */
	public final void setSelectedState(boolean active, boolean animate) {

		this.setBaseScale(2.0F);
		this.setStarted(active);
		onSelectionChanged();
	}

	/**
	 * No-op when the flag is unchanged; otherwise the target is invalidated so the new color gets
	 * drawn.
	 */
	public final void updateSelected(boolean active, RenderTarget target) {
		if (this.selected3 == active) {
			return;
		}

		this.selected3 = active;
		target.invalidate();
		onSelectionChanged();
	}

	/**
	 * Does nothing until getAnimationSet has created the controller, so callers fetch it first;
	 * tracks for other properties are ignored.
	 */
	public void applyAnimation(AnimationTrack track) {
		if (animationSet2 == null) {
			return;
		}

		switch (track.getProperty()) {
		case 0:
			animationSet2.attach(track, colorMultiplier);
			break;
		default:
			break;
		}
	}

	public void clearAnimation() {
		animationSet2 = null;
	}

	@Override
	public void reset2() {
		super.reset2();
		selected3 = false;
		releaseImageLoader();
		dataItem = null;
		pinned = false;
		animationSet2 = null;
		colorMultiplier[0] = 1.0F;
		colorMultiplier[1] = 1.0F;
		colorMultiplier[2] = 1.0F;
		colorMultiplier[3] = 1.0F;

		clipRect.set(0, 0, 0, 0);
	}

	/**
	 * Detaches the loader from this sprite without recycling it, unlike releaseImageLoader.
	 */
	public void releaseTexture(RenderTarget target) {
		if (imageLoader != null) {
		  imageLoader.setOwner(null);
		}
		imageLoader = null;
		this.dataItem = null;
	}

	public boolean isSelected2() {
		return selected3;
	}

	/**
	 * The controller writes colorMultiplier before it is copied into clipRect, so getClipRect
	 * reflects this frame.
	 */
	@Override
	public boolean update(long timeElapsed) {
		boolean result = super.update(timeElapsed);

		if (this.animationSet2 != null) {
			result |= this.animationSet2.update(timeElapsed);
		}
		AnimationUtils2.unpackRect(colorMultiplier, clipRect);
		return result;
	}

	public AnimationController getAnimationSet() {
		if (animationSet2 == null) {
			animationSet2 = new AnimationController();
		}

		return animationSet2;
	}

	public FloatRect getClipRect() {
		return clipRect;
	}

	/**
	 * Dirty data is handled first so a changed DataItem gets a fresh loader. A loader is built
	 * only when none exists and maxSize is given; a fileSize of -1 yields null, and later calls
	 * return the same loader.
	 */
	public Texture2 loadTexture(Context context, ItemTexture.Point2 maxSize) {
		consumeDataReset();

		if ((imageLoader == null) && (maxSize != null)) {
			if (dataItem.fileSize == -1) {
				imageLoader = null;
			} else {
				imageLoader = new ItemTexture(context, maxSize, dataItem);
				imageLoader.setOwner(this);
				imageLoader.setListener(textureListener);
			}
		}

		return imageLoader;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * A failed load also counts as ready, so a broken cover does not hold back the background.
	 */
	public boolean isTextureReady() {
		return ((imageLoader != null) && (imageLoader.isReady() || (imageLoader
				.getState() == Texture2.STATE_FAILED)));
	}

	public boolean isPinned() {
		return pinned;
	}

	/**
	 * Unlike the constructor, this uninitializes the sprite before the null check, so a null
	 * argument still leaves it uninitialized.
	 */
	public void setDataItem(DataItem dataItem) {
		super.uninitialize();
        if (dataItem == null) {
          throw new IllegalArgumentException(
              "Cannot create a displayitem from a null DataItem.");
        }
        this.dataItem = dataItem;
	}

	public void setHighlighted(boolean value) {
		this.highlighted = value;
	}

	public void setPinned(boolean value) {
		this.pinned = value;
	}

	/**
	 * Writes the same point into local and world position and drops running tracks, so the move is
	 * immediate.
	 */
	public void setBounds(Vector3 position) {
		Vector3 p;
		p = this.getLocalPosition();
		Vector3 w = getPosition();

		p.set(position);
		w.set(position);
		resetTracks();
	}

	/**
	 * With animated true the running tracks are kept after placeAt.
	 */
	public void setBoundsWithRefresh(Vector3 bounds, boolean animated) {
		placeAt(bounds);
		if(!animated) {
			resetTracks();
		}
	}

    /** The selected book (setSelectedState) gets the background glow. */
    public boolean hasBackground() { return isStarted(); }

    /** Visible while its depth fade is above the draw threshold. */
    public boolean isVisible() { return getOpacityValue() > 0.001F; }

    /** The glow is drawn once the cover texture is ready. */
    public boolean isBackgroundEnabled() { return isTextureReady(); }

    /** The fade by distance from the eye is the item's opacity, which drawSpriteLayer multiplies in. */
    public void setDepthFade(float fade) { setOpacity(fade); }
}
