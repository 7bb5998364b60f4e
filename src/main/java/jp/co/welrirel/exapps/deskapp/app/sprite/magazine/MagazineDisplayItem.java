/*
 * A display item for a magazine entry that wraps a DataItem, lazily builds its thumbnail and its
 * title, author and series text textures, and drops them whenever the data item is flagged dirty.
 * Move, scale and clip animations run through keyframe tracks whose start arrays are also the
 * tracks' targets. Callers set the start and end vectors, then call playMove or playScale; each
 * update writes the animated arrays back into the start vectors and the clip rectangle. reset2 and
 * rebind let one instance be reused for another DataItem.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine;

import android.content.Context;

import app.magazine.MagazineItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.Interpolator2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.lib.display.texture.Texture2;

public class MagazineDisplayItem extends MagazineItem {

	public static final int INVALID_SLOT = -2;
	public static final int NO_SLOT = -1;

	/**
	 * Created lazily by getAnimationController and read by update and attachClipTrack; while null,
	 * no extra controller runs.
	 */
	private AnimationController animationController;
	private TextTexture authorTexture;
	private FloatRect clipRect;
	/**
	 * Four animated values that update unpacks into clipRect; they start at 1, and reset2 restores
	 * 1 rather than 0.
	 */
	private float[] clipValues;
	private VectorKeyFrames colorFrames;
	/**
	 * Source of every texture; it is null after reset2 until rebind sets it, and the texture
	 * getters dereference it.
	 */
	public DataItem dataItem;
	private float[] moveEnd;
	private Vector3 moveEndVector;
	private VectorKeyFrames moveFrames;
	/**
	 * Target array of the move track, so it holds the animated position; playMove packs
	 * moveStartVector into it and update copies it back out.
	 */
	private float[] moveStart;
	private Vector3 moveStartVector;
	private float[] scaleEnd;
	private Vector3 scaleEndVector;
	private VectorKeyFrames scaleFrames;
	private float[] scaleStart;
	private Vector3 scaleStartVector;
	private TextTexture seriesTexture;
	private ItemTexture thumbnail;
	private TextTexture titleTexture;

	public MagazineDisplayItem(MagazineDisplayItem displayItem) {
		this(displayItem.dataItem);
		copyFrom(displayItem);
	}

	public MagazineDisplayItem(DataItem dataItem) {
		this.thumbnail = null;
		this.moveStartVector = new Vector3();
		this.moveEndVector = new Vector3();
		this.scaleStartVector = new Vector3();
		this.scaleEndVector = new Vector3();
		this.clipRect = new FloatRect();
		this.moveStart = new float[3];
		this.moveEnd = new float[3];
		this.scaleStart = new float[3];
		this.scaleEnd = new float[3];
		this.clipValues = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		if (dataItem == null) {
			throw new IllegalArgumentException("Cannot create a displayitem from a null DataItem.");
		}
		this.dataItem = dataItem;
		// Each keyframe set starts with two frames at time 0 as placeholders that the play methods
		// later overwrite. Move and scale tracks use property 2 and the colour track property 0,
		// the same codes the attach methods test.
		this.moveFrames = new VectorKeyFrames(3);
		this.moveFrames.addKeyFrame(0, this.moveStart);
		this.moveFrames.addKeyFrame(0, this.moveEnd);
		this.animator.attach(new AnimationTrack(this.moveFrames, 2), this.moveStart);
		this.scaleFrames = new VectorKeyFrames(3);
		this.scaleFrames.addKeyFrame(0, this.scaleStart);
		this.scaleFrames.addKeyFrame(0, this.scaleEnd);
		this.animator.attach(new AnimationTrack(this.scaleFrames, 2), this.scaleStart);
		this.colorFrames = new VectorKeyFrames(4);
		this.colorFrames.addKeyFrame(0, this.clipValues);
		this.colorFrames.addKeyFrame(0, this.clipValues);
		this.animator.attach(new AnimationTrack(this.colorFrames, 0), this.clipValues);
	}

	/**
	 * A dirty data item recycles and drops the cached textures so the getters rebuild them on the
	 * next call.
	 */
	private void checkDirty() {
		// The flag is cleared only after the release, so a dirty item rebuilds its textures once
		// rather than on every getter call.
		if (this.dataItem.dirty) {
			releaseTextures();
			this.dataItem.dirty = false;
		}
	}

	private void releaseTextures() {
		if (this.thumbnail != null) {
			this.thumbnail.recycle();
			this.thumbnail = null;
		}
		if (this.titleTexture != null) {
			this.titleTexture.recycle();
			this.titleTexture = null;
		}
		if (this.seriesTexture != null) {
			this.seriesTexture.recycle();
			this.seriesTexture = null;
		}
		if (this.authorTexture != null) {
			this.authorTexture.recycle();
			this.authorTexture = null;
		}
	}

	public TextTexture getTitleTexture() {
		checkDirty();
		// No texture is built when fileSize is -1 or the title is null; the getter then returns
		// null and tries again on the next call.
		if (this.titleTexture == null && this.dataItem.fileSize != -1 && this.dataItem.title != null) {
			LayoutScale lt = LayoutScale.getInstance();
			if (lt.getScreenWidth() < lt.getScreenHeight()) {
				// maxWidth is written into the shared page style just before the TextTexture is
				// built. Portrait uses the caption width; landscape allows half the screen, e.g.
				// 640 on a 1280-wide screen, where author and series get a quarter, 320.
				lt.getPageTexture().maxWidth = (int) lt.getCaptionWidth();
				this.titleTexture = new TextTexture(this.dataItem.title, lt.getPageTexture());
			} else {
				lt.getPageTexture().maxWidth = lt.getScreenWidth() / 2;
				this.titleTexture = new TextTexture(this.dataItem.title, lt.getPageTexture());
			}
		}
		return this.titleTexture;
	}

	public void rebind(DataItem dataItem2) {
		// Unlike reset2, this keeps the cached textures; a null argument throws only after the
		// superclass has already been uninitialized.
		super.uninitialize();
		if (dataItem2 == null) {
			throw new IllegalArgumentException("Cannot create a displayitem from a null DataItem.");
		}
		this.dataItem = dataItem2;
	}

	@Override
	public void onFinish() {

	}

	@Override
	public void reset2() {
		// Recycles the textures and zeroes the vectors and arrays, then drops dataItem and the
		// controller; rebind must supply a data item before any texture getter runs.
		super.reset2();
		releaseTextures();
		this.moveStartVector.set(0.0f, 0.0f, 0.0f);
		this.moveEndVector.set(0.0f, 0.0f, 0.0f);
		this.scaleStartVector.set(0.0f, 0.0f, 0.0f);
		this.scaleEndVector.set(0.0f, 0.0f, 0.0f);
		this.clipRect.set(0.0f, 0.0f, 0.0f, 0.0f);
		this.moveStart[0] = 0.0f;
		this.moveStart[1] = 0.0f;
		this.moveStart[2] = 0.0f;
		this.moveEnd[0] = 0.0f;
		this.moveEnd[1] = 0.0f;
		this.moveEnd[2] = 0.0f;
		this.scaleStart[0] = 0.0f;
		this.scaleStart[1] = 0.0f;
		this.scaleStart[2] = 0.0f;
		this.scaleEnd[0] = 0.0f;
		this.scaleEnd[1] = 0.0f;
		this.scaleEnd[2] = 0.0f;
		this.clipValues[0] = 1.0f;
		this.clipValues[1] = 1.0f;
		this.clipValues[2] = 1.0f;
		this.clipValues[3] = 1.0f;
		// The keyframes are refilled from the zeroed arrays, with frame 1 moved back to time 0.
		this.moveFrames.setKeyFrame(0, 0, this.moveStart);
		this.moveFrames.setKeyFrame(1, 0, this.moveEnd);
		this.scaleFrames.setKeyFrame(0, 0, this.scaleStart);
		this.scaleFrames.setKeyFrame(1, 0, this.scaleEnd);
		this.colorFrames.setKeyFrame(0, 0, this.clipValues);
		this.colorFrames.setKeyFrame(1, 0, this.clipValues);
		this.dataItem = null;
		this.animationController = null;
	}

	public void attachScaleTrack(AnimationTrack scaleTrack) {
		// A track with any other property, or one passed before the inherited animation set
		// exists, is ignored without error.
		if (this.animationSet != null && scaleTrack.getProperty() == 2) {
			this.animationSet.attach(scaleTrack, this.scaleStart);
		}
	}

	public void attachClipTrack(AnimationTrack clipTrack) {
		// The controller exists only after getAnimationController and is dropped by
		// clearAnimationController or reset2; property 0 marks a track for the four clip values.
		if (this.animationController != null && clipTrack.getProperty() == 0) {
			this.animationController.attach(clipTrack, this.clipValues);
		}
	}

	public void attachMoveTrack(AnimationTrack moveTrack) {
		if (this.animationSet != null && moveTrack.getProperty() == 2) {
			this.animationSet.attach(moveTrack, this.moveStart);
		}
	}

	public void playScale() {
		playScaleFrom(0);
	}

	public void playScaleFrom(int start) {
		playScaleFrom(start, null);
	}

	public void playScaleFrom(int start, Interpolator2 interpolator) {
		// Stops the inherited animator first, so the new keyframes do not blend with a running
		// pass. Frame 0 sits at time 0 and frame 1 at time start, so with playScaleFrom(300) the
		// keyframes span 0 to 300, while playScale puts both at 0. A null interpolator is passed
		// on unchanged.
		this.animator.stop();
		AnimationUtils2.packPoint(this.scaleStartVector, this.scaleStart);
		AnimationUtils2.packPoint(this.scaleEndVector, this.scaleEnd);
		this.scaleFrames.setKeyFrame(0, 0, this.scaleStart);
		this.scaleFrames.setKeyFrame(1, start, this.scaleEnd);
		this.scaleFrames.setInterpolator(interpolator);
		this.animator.play();
	}

	public void playMove() {
		playMoveFrom(0);
	}

	public void playMoveFrom(int start) {
		playMoveFrom(start, null);
	}

	public void playMoveFrom(int start, Interpolator2 interpolator) {
		// Same sequence as playScaleFrom, applied to the move track and vectors.
		this.animator.stop();
		AnimationUtils2.packPoint(this.moveStartVector, this.moveStart);
		AnimationUtils2.packPoint(this.moveEndVector, this.moveEnd);
		this.moveFrames.setKeyFrame(0, 0, this.moveStart);
		this.moveFrames.setKeyFrame(1, start, this.moveEnd);
		this.moveFrames.setInterpolator(interpolator);
		this.animator.play();
	}

	public void clearAnimationController() {
		this.animationController = null;
	}

	public void clearTextures() {
		// Forgets the three text textures without recycling them and keeps the thumbnail, unlike
		// releaseTextures.
		this.seriesTexture = null;
		this.titleTexture = null;
		this.authorTexture = null;
	}

	public void resetTextures(RenderTarget target) {
		if (this.thumbnail != null) {
			// Detaches this item as the thumbnail's owner, then forgets all four textures without
			// recycling any of them.
			this.thumbnail.setOwner(null);
		}
		this.thumbnail = null;
		this.seriesTexture = null;
		this.titleTexture = null;
		this.authorTexture = null;
	}

	public Vector3 getScaleStart() {
		return this.scaleStartVector;
	}

	public Vector3 getScaleEnd() {
		return this.scaleEndVector;
	}

	public AnimationController getAnimationController() {
		if (this.animationController == null) {
			this.animationController = new AnimationController();
		}
		return this.animationController;
	}

	public TextTexture getAuthorTexture() {
		checkDirty();
		if (this.authorTexture == null && this.dataItem.fileSize != -1 && this.dataItem.author != null) {
			LayoutScale lt = LayoutScale.getInstance();
			if (lt.getScreenWidth() < lt.getScreenHeight()) {
				lt.getPageTexture().maxWidth = (int) lt.getCaptionWidth();
				this.authorTexture = new TextTexture(this.dataItem.author, lt.getPageTexture());
			} else {
				lt.getPageTexture().maxWidth = lt.getScreenWidth() / 4;
				this.authorTexture = new TextTexture(this.dataItem.author, lt.getPageTexture());
			}
		}
		return this.authorTexture;
	}

	public FloatRect getClipRect() {
		return this.clipRect;
	}

	public TextTexture getSeriesTexture() {
		checkDirty();
		if (this.seriesTexture == null && this.dataItem.fileSize != -1 && this.dataItem.seriesName != null) {
			LayoutScale lt = LayoutScale.getInstance();
			if (lt.getScreenWidth() < lt.getScreenHeight()) {
				lt.getPageTextureAlt().maxWidth = (int) lt.getCaptionWidth();
				this.seriesTexture = new TextTexture(this.dataItem.seriesName, lt.getPageTextureAlt());
			} else {
				lt.getPageTextureAlt().maxWidth = lt.getScreenWidth() / 4;
				this.seriesTexture = new TextTexture(this.dataItem.seriesName, lt.getPageTextureAlt());
			}
		}
		return this.seriesTexture;
	}

	public Vector3 getMoveStart() {
		return this.moveStartVector;
	}

	public Vector3 getMoveEnd() {
		return this.moveEndVector;
	}

	/**
	 * Returns the cached thumbnail, which stays null while dim is null or fileSize is -1; a new
	 * thumbnail records this item as its owner, which resetTextures later clears.
	 */
	public Texture2 getThumbnail(Context context, ItemTexture.Point2 dim) {
		checkDirty();
		if (this.thumbnail == null && dim != null) {
			if (this.dataItem.fileSize != -1) {
				this.thumbnail = new ItemTexture(context, dim, this.dataItem);
				this.thumbnail.setOwner(this);
			}
		}
		return this.thumbnail;
	}

	@Override
	public boolean update(long period) {
		// The result is the OR of both update results. Only the start arrays are unpacked, so
		// getMoveStart and getScaleStart return the animated values while the end vectors keep
		// what callers set.
		boolean result = super.update(period);
		if (this.animationController != null) {
			result |= this.animationController.update(period);
		}
		AnimationUtils2.unpackPoint(this.moveStart, this.moveStartVector);
		AnimationUtils2.unpackPoint(this.scaleStart, this.scaleStartVector);
		AnimationUtils2.unpackRect(this.clipValues, this.clipRect);
		return result;
	}
    /** Releases the item's textures; the list calls it when the viewport changes. */
    public void onRelease() { releaseTextures(); }
}
