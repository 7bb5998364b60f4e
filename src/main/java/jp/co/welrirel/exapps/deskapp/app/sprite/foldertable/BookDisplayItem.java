/*
 * Holds one DataItem as a shelf sprite and lazily builds its textures from that item: a
 * BadgeTexture, an ItemTexture and three TextTextures for the author, title and series name. Each
 * texture getter first calls invalidateCache, so a dirty DataItem drops every cached texture
 * before the getter rebuilds its own. Four keyframe pairs on the inherited animator drive tmpPos0,
 * tmpRot0, colorArr and alphaArr, and update copies them into translation, translationB, colorVec
 * and alphaVec after each tick. A separate moveAnim, started when the ItemTexture reports ready or
 * failed, eases offsetColor and offsetPos to zero, and computeClip and computeOffset add those
 * offsets to the tint and position.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable;

import android.content.Context;

import app.magazine.MagazineItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.common.BadgeTexture;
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

public class BookDisplayItem extends MagazineItem
{
	/**
	 * Start and end values for startAnimation: offsetColor runs from INIT_ROT_A to INIT_VEC4_ZERO
	 * and offsetPos from INIT_POS to INIT_POS_ZERO.
	 */
	private static final float[] INIT_VEC4_ZERO;
	private static final float[] INIT_POS_ZERO;
	private static final float[] INIT_POS;
	private static final float[] INIT_ROT_A;
	public static final int ANIM_ALL = -2;
	public static final int NO_POSITION = -1;
	/**
	 * Source of all texture content; reset2 sets it to null and rebind replaces it, so the texture
	 * getters need a bound item.
	 */
	public DataItem dataItem;
	private BadgeTexture bodyLoader;
	/**
	 * Created on the first startAnimation call and advanced in update; it is kept apart from the
	 * inherited animator, so the stop calls in slideAnimated and showAnimated don't cut it short.
	 */
	private AnimationController moveAnim;
	private FloatRect clipRect;
	private Vector3 translation;
	private Vector3 scale2;
	private Vector3 translationB;
	private Vector3 scaleB;
	private Vector3 clipPos;
	private jp.co.welrirel.lib.display.texture.TextTexture coverTexture;
	private jp.co.welrirel.exapps.deskapp.engine.common.ItemTexture loader;
	private jp.co.welrirel.lib.display.texture.TextTexture iconTexture;
	private Texture2.Listener loadListener;
	private VectorKeyFrames posAnim2;
	private VectorKeyFrames posAnim;
	private VectorKeyFrames colorAnim2;
	private VectorKeyFrames alphaAnim2;
	private AnimationController colorAnim;
	private TextTexture titleTexture;
	private FloatRect colorVec;
	private FloatRect alphaVec;
	/**
	 * Added to the tint in computeClip; each channel starts at -1, so a tint channel of 0.8 gives
	 * 0.8 - 1 = -0.2, clamped to 0, until startAnimation brings the offset to zero.
	 */
	private float[] offsetColor;
	/**
	 * Added to the position in computeOffset; startAnimation moves it from z = -3 to zero.
	 */
	private float[] offsetPos;
	/**
	 * The animator writes interpolated values into tmpPos0 and tmpRot0 each tick; they also serve
	 * as start-frame buffers in slideAnimated and showAnimated.
	 */
	private float[] tmpPos0;
	private float[] tmpPos1;
	private float[] tmpRot0;
	private float[] tmpRot1;
	private float[] colorArr;
	private float[] alphaArr;

	static
	{
		INIT_VEC4_ZERO = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		INIT_POS_ZERO = new float[] { 0.0f, 0.0f, 0.0f };
		INIT_POS = new float[] { 0.0f, 0.0f, -3.0f };
		INIT_ROT_A = new float[] { 0.0f, 0.0f, 0.0f, -1.0f };
	}

	/**
	 * Builds each keyframe pair with both frames at time 0 and attaches its track to the pair's
	 * first array, so the animator writes results back into that array. Property 2 tracks use
	 * 3-component points and property 0 tracks use 4-component values.
	 */
	public BookDisplayItem(final DataItem dataItem)
	{
		this.loader = null;
		this.translation = new Vector3();
		this.scale2 = new Vector3();
		this.translationB = new Vector3();
		this.scaleB = new Vector3();
		this.offsetPos = new float[] { 0.0f, 0.0f, 0.0f };
		this.colorVec = new FloatRect();
		this.alphaVec = new FloatRect(0.0f, 0.0f, 0.0f, 0.0f);
		this.offsetColor = new float[] { -1.0f, -1.0f, -1.0f, -1.0f };
		this.tmpPos0 = new float[3];
		this.tmpPos1 = new float[3];
		this.tmpRot0 = new float[3];
		this.tmpRot1 = new float[3];
		this.colorArr = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		this.alphaArr = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
		this.bodyLoader = null;
		this.clipRect = new FloatRect();
		this.clipPos = new Vector3();
		if (dataItem == null)
		{
			throw new IllegalArgumentException("Cannot create a displayitem from a null DataItem.");
		}
		this.dataItem = dataItem;
		(this.posAnim = new VectorKeyFrames(3)).addKeyFrame(0L, this.tmpPos0);
		this.posAnim.addKeyFrame(0L, this.tmpPos1);
		super.animator.attach(new AnimationTrack(this.posAnim, 2), this.tmpPos0);
		(this.posAnim2 = new VectorKeyFrames(3)).addKeyFrame(0L, this.tmpRot0);
		this.posAnim2.addKeyFrame(0L, this.tmpRot1);
		super.animator.attach(new AnimationTrack(this.posAnim2, 2), this.tmpRot0);
		(this.colorAnim2 = new VectorKeyFrames(4)).addKeyFrame(0L, this.colorArr);
		this.colorAnim2.addKeyFrame(0L, this.colorArr);
		super.animator.attach(new AnimationTrack(this.colorAnim2, 0), this.colorArr);
		(this.alphaAnim2 = new VectorKeyFrames(4)).addKeyFrame(0L, this.alphaArr);
		this.alphaAnim2.addKeyFrame(0L, this.alphaArr);
		super.animator.attach(new AnimationTrack(this.alphaAnim2, 0), this.alphaArr);
		// Given to the ItemTexture in getDisplayEffect: a ready load runs the 500 ms entry
		// animation, while a failed load passes duration 0 so the offsets snap to zero at once.
		this.loadListener = new Texture2.Listener()
		{
			@Override
			public void onFailed()
			{
				BookDisplayItem.this.startAnimation(0);
			}

			@Override
			public void onReady()
			{
				BookDisplayItem.this.beginAnimating();
				BookDisplayItem.this.startAnimation(500);
			}
		};
	}

	/**
	 * Shares the other item's DataItem instance rather than a copy of it.
	 */
	public BookDisplayItem(final BookDisplayItem other)
	{
		this(other.dataItem);
		copyFrom(other);
	}

	/**
	 * Math.max raises value to min, then Math.min caps it at max; with 0 and 1, -0.2 becomes 0 and
	 * 1.3 becomes 1.
	 */
	private static float clamp(final float value, final float min, final float max)
	{
		return Math.min(max, Math.max(value, min));
	}

	/**
	 * When the DataItem is marked dirty, cached textures are recycled and dropped, then rebuilt
	 * on the next getter call, then the flag is cleared.
	 */
	private void invalidateCache()
	{
		if (this.dataItem.dirty)
		{
			this.releaseResources();
			// Cleared only after the release; if it stayed set, every later getter call would drop
			// the textures just built.
			this.dataItem.dirty = false;
		}
	}

	/**
	 * Recycles and nulls all five cached textures; the null checks let it run more than once.
	 */
	private void releaseResources()
	{
		if (this.loader != null)
		{
			this.loader.recycle();
			this.loader = null;
		}
		if (this.coverTexture != null)
		{
			this.coverTexture.recycle();
			this.coverTexture = null;
		}
		if (this.iconTexture != null)
		{
			this.iconTexture.recycle();
			this.iconTexture = null;
		}
		if (this.titleTexture != null)
		{
			this.titleTexture.recycle();
			this.titleTexture = null;
		}
		if (this.bodyLoader != null)
		{
			this.bodyLoader.recycle();
			this.bodyLoader = null;
		}
	}

	/**
	 * Attaches only property-0 tracks, writing into alphaArr; other tracks and a missing
	 * animationSet are ignored.
	 */
	public void applyAlphaAnim(final AnimationTrack animationTrack)
	{
		if (super.animationSet == null)
		{
			return;
		}
		if (animationTrack.getProperty() == 0)
		{
			super.animationSet.attach(animationTrack, this.alphaArr);
		}
	}

	/**
	 * Needs getColorAnim to have created colorAnim first, otherwise the track is dropped.
	 */
	public void applyColorAnim(final AnimationTrack animationTrack)
	{
		if (this.colorAnim == null)
		{
			return;
		}
		if (animationTrack.getProperty() == 0)
		{
			this.colorAnim.attach(animationTrack, this.colorArr);
		}
	}

	/**
	 * Property-2 tracks write into tmpRot0, which update copies into translationB.
	 */
	public void applyPosAnim(final AnimationTrack animationTrack)
	{
		if (super.animationSet == null)
		{
			return;
		}
		if (animationTrack.getProperty() == 2)
		{
			super.animationSet.attach(animationTrack, this.tmpRot0);
		}
	}

	/**
	 * Property-2 tracks write into tmpPos0, which update copies into translation.
	 */
	public void applyRotAnim(final AnimationTrack animationTrack)
	{
		if (super.animationSet == null)
		{
			return;
		}
		if (animationTrack.getProperty() == 2)
		{
			super.animationSet.attach(animationTrack, this.tmpPos0);
		}
	}

	/**
	 * Adds offsetColor to the inherited tint edge by edge and clamps each edge to 0..1, e.g. a
	 * tint left of 0.5 with an offset of -0.25 gives 0.25. The same clipRect is reused on every
	 * call, so callers must copy it to keep a result.
	 */
	public FloatRect computeClip()
	{
		this.clipRect.left = super.getTint().left + this.offsetColor[0];
		this.clipRect.top = super.getTint().top + this.offsetColor[1];
		this.clipRect.right = super.getTint().right + this.offsetColor[2];
		this.clipRect.bottom = super.getTint().bottom + this.offsetColor[3];
		this.clipRect.left = clamp(this.clipRect.left, 0.0f, 1.0f);
		this.clipRect.top = clamp(this.clipRect.top, 0.0f, 1.0f);
		this.clipRect.right = clamp(this.clipRect.right, 0.0f, 1.0f);
		this.clipRect.bottom = clamp(this.clipRect.bottom, 0.0f, 1.0f);
		return this.clipRect;
	}

	/**
	 * Returns the shared clipPos; when startAnimation begins, z is the position z minus 3, and it
	 * reaches the position z when the animation ends.
	 */
	public Vector3 computeOffset()
	{
		this.clipPos.x = super.getPosition().x + this.offsetPos[0];
		this.clipPos.y = super.getPosition().y + this.offsetPos[1];
		this.clipPos.z = super.getPosition().z + this.offsetPos[2];
		return this.clipPos;
	}

	/**
	 * Unhooks the BadgeTexture engine and the ItemTexture owner, then drops all texture references
	 * without recycling them, unlike releaseResources.
	 */
	public void detach(final RenderTarget renderTarget)
	{
		if (this.bodyLoader != null)
		{
			this.bodyLoader.setEngine(null);
			this.bodyLoader = null;
		}
		if (this.loader != null)
		{
			this.loader.setOwner(null);
		}
		this.loader = null;
		this.iconTexture = null;
		this.coverTexture = null;
		this.titleTexture = null;
	}

	/**
	 * Created lazily; after stopColorAnim the next call returns a fresh controller, and update no
	 * longer advances the old one.
	 */
	public AnimationController getColorAnim()
	{
		if (this.colorAnim == null)
		{
			this.colorAnim = new AnimationController();
		}
		return this.colorAnim;
	}

	/**
	 * Built from the author field, only when fileSize isn't -1. The singleton's page text style
	 * gets a max width first: the caption width in portrait, or a quarter of the screen width in
	 * landscape, e.g. 1920 / 4 = 480.
	 */
	public TextTexture getTitleTexture()
	{
		this.invalidateCache();
		if (this.titleTexture == null && this.dataItem.fileSize != -1L && this.dataItem.author != null)
		{
			final LayoutScale instance = LayoutScale.getInstance();
			if (instance.getScreenWidth() < instance.getScreenHeight())
			{
				instance.getPageTexture().maxWidth = (int)instance.getCaptionWidth();
				this.titleTexture = new TextTexture(this.dataItem.author, instance.getPageTexture());
			}
			else
			{
				instance.getPageTexture().maxWidth = instance.getScreenWidth() / 4;
				this.titleTexture = new TextTexture(this.dataItem.author, instance.getPageTexture());
			}
		}
		return this.titleTexture;
	}

	/**
	 * Returns colorVec, which update fills from colorArr.
	 */
	public FloatRect getClipRect()
	{
		return this.colorVec;
	}

	/**
	 * Needs a filePath as well as a fileSize other than -1; the new BadgeTexture gets this item as
	 * its engine, and detach clears that link.
	 */
	public Texture2 getSprite()
	{
		this.invalidateCache();
		if ((this.bodyLoader == null) && (this.dataItem.fileSize != -1L) && (this.dataItem.filePath != null))
		{
			(this.bodyLoader = new BadgeTexture(this.dataItem)).setEngine(this);
		}
		return this.bodyLoader;
	}

	/**
	 * Returns alphaVec, which update fills from alphaArr.
	 */
	public FloatRect getColorVec()
	{
		return this.alphaVec;
	}

	/**
	 * Returns null until a non-null point2 is given; after that, calls return the cached loader
	 * and ignore context and point2 until the cache is dropped.
	 */
	public Texture2 getDisplayEffect(final Context context, final ItemTexture.Point2 point2)
	{
		this.invalidateCache();
		if (this.loader == null && point2 != null && this.dataItem.fileSize != -1L)
		{
			this.loader = new ItemTexture(context, point2, this.dataItem);
			this.loader.setOwner(this);
			this.loader.setListener(this.loadListener);
		}
		return this.loader;
	}

	/**
	 * Uses the alternate page style: the caption width in portrait, or half the screen width in
	 * landscape, e.g. 1920 / 2 = 960.
	 */
	public TextTexture getCoverTexture()
	{
		this.invalidateCache();
		if (this.coverTexture == null && this.dataItem.fileSize != -1L && this.dataItem.title != null)
		{
			final LayoutScale instance = LayoutScale.getInstance();
			if (instance.getScreenWidth() < instance.getScreenHeight())
			{
				instance.getPageTextureAlt().maxWidth = (int)instance.getCaptionWidth();
				this.coverTexture = new TextTexture(this.dataItem.title, instance.getPageTextureAlt());
			}
			else
			{
				instance.getPageTextureAlt().maxWidth = instance.getScreenWidth() / 2;
				this.coverTexture = new TextTexture(this.dataItem.title, instance.getPageTextureAlt());
			}
		}
		return this.coverTexture;
	}

	/**
	 * Same width rule as getCoverTexture, built from seriesName instead of the title.
	 */
	public TextTexture getIconTexture()
	{
		this.invalidateCache();
		if (this.iconTexture == null && this.dataItem.fileSize != -1L && this.dataItem.seriesName != null)
		{
			final LayoutScale instance = LayoutScale.getInstance();
			if (instance.getScreenWidth() < instance.getScreenHeight())
			{
				instance.getPageTextureAlt().maxWidth = (int)instance.getCaptionWidth();
				this.iconTexture = new TextTexture(this.dataItem.seriesName, instance.getPageTextureAlt());
			}
			else
			{
				instance.getPageTextureAlt().maxWidth = instance.getScreenWidth() / 2;
				this.iconTexture = new TextTexture(this.dataItem.seriesName, instance.getPageTextureAlt());
			}
		}
		return this.iconTexture;
	}

	public Vector3 getScale2()
	{
		return this.scale2;
	}

	public Vector3 getScaleB()
	{
		return this.scaleB;
	}

	public Vector3 getTranslation()
	{
		return this.translation;
	}

	public Vector3 getTranslationB()
	{
		return this.translationB;
	}

	/**
	 * False at the reset value 0, and true only once alphaVec's bottom goes above 0.05.
	 */
	public boolean isAlphaVisible()
	{
		return this.alphaVec.bottom > 0.05f;
	}

	public boolean isHidden()
	{
		return this.dataItem.seriesItem;
	}

	@Override
	public void onFinish()
	{
	}

	/**
	 * uninitialize runs before the null check, so a null argument still resets the inherited
	 * state, then throws and keeps the old dataItem.
	 */
	public void rebind(final DataItem dataItem)
	{
		super.uninitialize();
		if (dataItem == null)
		{
			throw new IllegalArgumentException("Cannot create a displayitem from a null DataItem.");
		}
		this.dataItem = dataItem;
	}

	/**
	 * Recycles only the three text textures; the BadgeTexture and ItemTexture stay cached.
	 */
	public void releaseTextures()
	{
		if (this.coverTexture != null)
		{
			this.coverTexture.recycle();
			this.coverTexture = null;
		}
		if (this.iconTexture != null)
		{
			this.iconTexture.recycle();
			this.iconTexture = null;
		}
		if (this.titleTexture != null)
		{
			this.titleTexture.recycle();
			this.titleTexture = null;
		}
	}

	/**
	 * Recycles every texture, zeroes the vectors and the position and rotation buffers, sets
	 * colorArr to 1 and alphaArr to 0, and puts every keyframe pair back at time 0 with those
	 * values. dataItem becomes null, so rebind must run before any texture getter.
	 */
	@Override
	public void reset2()
	{
		super.reset2();
		this.releaseResources();
		this.translation.set(0.0f, 0.0f, 0.0f);
		this.scale2.set(0.0f, 0.0f, 0.0f);
		this.translationB.set(0.0f, 0.0f, 0.0f);
		this.scaleB.set(0.0f, 0.0f, 0.0f);
		this.colorVec.set(0.0f, 0.0f, 0.0f, 0.0f);
		this.alphaVec.set(0.0f, 0.0f, 0.0f, 0.0f);
		final float[] tmpPos0 = this.tmpPos0;
		final float[] tmpPos2 = this.tmpPos0;
		tmpPos0[2] = (tmpPos2[1] = (tmpPos0[0] = 0.0f));
		final float[] tmpPos3 = this.tmpPos1;
		final float[] tmpPos4 = this.tmpPos1;
		final float n2 = 0.0f;
		tmpPos3[2] = (tmpPos4[1] = (tmpPos3[0] = n2));
		final float[] tmpRot0 = this.tmpRot0;
		final float[] tmpRot2 = this.tmpRot0;
		final float n3 = 0.0f;
		tmpRot0[2] = (tmpRot2[1] = (tmpRot0[0] = n3));
		final float[] tmpRot3 = this.tmpRot1;
		final float[] tmpRot4 = this.tmpRot1;
		final float n4 = 0.0f;
		tmpRot3[2] = (tmpRot4[1] = (tmpRot3[0] = n4));
		final float[] colorArr = this.colorArr;
		this.colorArr[3] = (colorArr[2] = (colorArr[1] = (colorArr[0] = 1.0f)));
		final float[] alphaArr = this.alphaArr;
		final float[] array = this.alphaArr;
		final float n5 = 0.0f;
		array[3] = (array[2] = (array[1] = n5));
		alphaArr[0] = n5;
		this.posAnim.setKeyFrame(0, 0L, this.tmpPos0);
		this.posAnim.setKeyFrame(1, 0L, this.tmpPos1);
		this.posAnim2.setKeyFrame(0, 0L, this.tmpRot0);
		this.posAnim2.setKeyFrame(1, 0L, this.tmpRot1);
		this.colorAnim2.setKeyFrame(0, 0L, this.colorArr);
		this.colorAnim2.setKeyFrame(1, 0L, this.colorArr);
		this.alphaAnim2.setKeyFrame(0, 0L, this.alphaArr);
		this.alphaAnim2.setKeyFrame(1, 0L, this.alphaArr);
		this.dataItem = null;
		this.colorAnim = null;
	}

	public void show()
	{
		this.showWithDelay(0);
	}

	/**
	 * Animates translationB toward scaleB over duration; a null interpolator is passed through
	 * unchanged.
	 */
	public void showAnimated(final int duration, final Interpolator2 interpolator)
	{
		// Stopping the shared animator also halts a running slide, because all four tracks hang on
		// it.
		super.animator.stop();
		AnimationUtils2.packPoint(this.translationB, this.tmpRot0);
		AnimationUtils2.packPoint(this.scaleB, this.tmpRot1);
		this.posAnim2.setKeyFrame(0, 0L, this.tmpRot0);
		this.posAnim2.setKeyFrame(1, duration, this.tmpRot1);
		this.posAnim2.setInterpolator(interpolator);
		super.animator.play();
	}

	/**
	 * The argument is the animation duration, not a wait before the start; with 0, both keyframes
	 * sit at time 0.
	 */
	public void showWithDelay(final int duration)
	{
		this.showAnimated(duration, null);
	}

	public void slide()
	{
		this.slideWithDelay(0);
	}

	public void slideWithDelay(final int duration)
	{
		this.slideAnimated(duration, null);
	}

	/**
	 * Animates translation toward scale2 over duration through tmpPos0 and tmpPos1.
	 */
	public void slideAnimated(final int duration, final Interpolator2 interpolator)
	{
		// As in showAnimated, this stop also halts a running show animation.
		super.animator.stop();
		AnimationUtils2.packPoint(this.translation, this.tmpPos0);
		AnimationUtils2.packPoint(this.scale2, this.tmpPos1);
		this.posAnim.setKeyFrame(0, 0L, this.tmpPos0);
		this.posAnim.setKeyFrame(1, duration, this.tmpPos1);
		this.posAnim.setInterpolator(interpolator);
		super.animator.play();
	}

	// Fades the item in and moves it forward to its place over the given duration
	public void startAnimation(final int duration)
	{
		// Each call rebuilds both tracks, so a second call starts the offsets again from -1 and z
		// = -3.
		if (this.moveAnim == null)
		{
			this.moveAnim = new AnimationController();
		}
		this.moveAnim.stop();
		this.moveAnim.clearProperties();
		final VectorKeyFrames vectorKeyFrames = new VectorKeyFrames(4);
		vectorKeyFrames.addKeyFrame(0L, BookDisplayItem.INIT_ROT_A);
		vectorKeyFrames.addKeyFrame(duration, BookDisplayItem.INIT_VEC4_ZERO);
		this.moveAnim.attach(new AnimationTrack(vectorKeyFrames, 0), this.offsetColor);
		final VectorKeyFrames vectorKeyFrames2 = new VectorKeyFrames(3);
		vectorKeyFrames2.addKeyFrame(0L, BookDisplayItem.INIT_POS);
		vectorKeyFrames2.addKeyFrame(duration, BookDisplayItem.INIT_POS_ZERO);
		this.moveAnim.attach(new AnimationTrack(vectorKeyFrames2, 2), this.offsetPos);
		// With duration 0, the start frames and the live offsets are zeroed at once, so no frame
		// is drawn at offset -1 or z = -3.
		if (duration == 0)
		{
			vectorKeyFrames.setKeyFrame(0, 0L, BookDisplayItem.INIT_VEC4_ZERO);
			System.arraycopy(BookDisplayItem.INIT_VEC4_ZERO, 0, this.offsetColor, 0, 4);
			vectorKeyFrames2.setKeyFrame(0, 0L, BookDisplayItem.INIT_POS_ZERO);
			System.arraycopy(BookDisplayItem.INIT_POS_ZERO, 0, this.offsetPos, 0, 3);
		}
		this.moveAnim.play();
	}

	/**
	 * Drops the controller without stopping it; its tracks freeze because update skips a null
	 * colorAnim.
	 */
	public void stopColorAnim()
	{
		this.colorAnim = null;
	}

	/**
	 * Returns true while any controller reports activity. The unpack calls run on every tick, even
	 * when nothing moved, so the vectors always match the buffers.
	 */
	@Override
	public boolean update(final long currentTimeMillis)
	{
		boolean busy = super.update(currentTimeMillis);
		if (this.colorAnim != null)
		{
			busy |= this.colorAnim.update(currentTimeMillis);
		}
		if (this.moveAnim != null)
		{
			busy |= this.moveAnim.update(currentTimeMillis);
		}
		AnimationUtils2.unpackPoint(this.tmpPos0, this.translation);
		AnimationUtils2.unpackPoint(this.tmpRot0, this.translationB);
		AnimationUtils2.unpackRect(this.colorArr, this.colorVec);
		AnimationUtils2.unpackRect(this.alphaArr, this.alphaVec);
		return busy;
	}
}
