/*
 * Shows a full-size overlay over a container, either a stretched one-pixel colour or a bitmap, and
 * later removes it again. The show methods re-add the image view to the container, set the image,
 * mark the overlay as showing and either make it visible at once or start a 30 ms animation. When
 * that animation ends, the listener held in EffectState is told once and, unless
 * keepAfterAnimation was requested, a hide is posted through the handler. hideRunnable detaches
 * the view, clears the showing flag, fires a one-shot callback and frees the bitmap. After
 * release() the handler and container are null, so later posts and animation ends do nothing.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import app.viewer.error.ViewerException;

public class ImageOverlayEffect extends EffectState {

    public static final boolean VERBOSE = true;
    public static final boolean DEBUG = false;

    private ViewGroup container;
    private ImageView imageView;
    private Bitmap bitmap;
    private AlphaAnimation fadeAnimation;

    private boolean keepAfterAnimation = false;

    private Handler handler = new Handler();

    private boolean showing = false;

    private EffectListener callback = null;

    /**
     * Shared by the immediate and posted hide paths. The callback is cleared after it fires so it
     * runs at most once per hide request. The bitmap is freed even when the container is gone, but
     * showing then stays true.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (container != null && imageView != null) {
                container.removeView(imageView);
                imageView.setVisibility(View.GONE);

                showing = false;
                if (callback != null) {
                    callback.onEffectFinished(-1);
                    callback = null;
                }
            }

            recycleBitmap();
        }
    };

    private AnimationListener animationListener = new AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // A null handler means release() has run, so a late animation end neither notifies nor
        // hides. The EffectState listener is cleared after use, so it fires once per show.
        public void onAnimationEnd(Animation animation) {
            if (handler != null) {
                if (getListener() != null) {
                    getListener().onEffectFinished(-1);
                    setListener(null);
                }

                if (!keepAfterAnimation) {
                    postHide();
                }
            }
        }
    };

    public ImageOverlayEffect(ViewGroup container) {
        this.container = container;

        imageView = new ImageView(container.getContext());
        // Reused for every animated show; prepareFadeAnimation sets its duration, fill and
        // listener before each start.
        fadeAnimation = new AlphaAnimation(0.0f, 0.0f);
    }

    /**
     * A second show while the overlay is up is ignored until a hide clears showing. The view is
     * removed and re-added so it is the last child, and the container is forced to MATCH_PARENT in
     * both directions.
     */
    private void showColorView(int color, EffectListener listener, boolean keepAfterAnimation,
            boolean instant) throws ViewerException {
        if (showing) {
            return;
        }

        if (imageView != null) {
            container.removeView(imageView);
            imageView.setVisibility(View.GONE);
            LayoutParams params = container.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
            }
            container.setLayoutParams(params);
            container.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        super.setListener(listener);
        // Ends up equal to the argument; the value only matters when the animation ends and
        // decides whether a hide is posted.
        this.keepAfterAnimation = false;
        if (keepAfterAnimation) {
            this.keepAfterAnimation = keepAfterAnimation;
        }

        setColorImage(color);

        if (imageView != null) {
            showing = true;

            // The instant path starts no animation, so the listener is never notified and no hide
            // is posted; the caller must hide the overlay itself.
            if (instant) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.startAnimation(prepareFadeAnimation());
            }
        }
    }

    /**
     * Same flow as showColorView, but the image comes from setBitmapImage.
     */
    private void showBitmapView(Bitmap source, EffectListener listener,
            boolean keepAfterAnimation, boolean instant) throws ViewerException {
        if (showing) {
            return;
        }

        if (imageView != null) {
            container.removeView(imageView);
            imageView.setVisibility(View.GONE);
            LayoutParams params = container.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
            }
            container.setLayoutParams(params);
            container.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        super.setListener(listener);
        this.keepAfterAnimation = false;
        if (keepAfterAnimation) {
            this.keepAfterAnimation = keepAfterAnimation;
        }

        setBitmapImage(source);

        if (imageView != null) {
            showing = true;

            if (instant) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.startAnimation(prepareFadeAnimation());
            }
        }
    }

    /**
     * Short zero-alpha animation whose end callback notifies the listener.
     */
    private Animation prepareFadeAnimation() {
        // Duration in milliseconds. setFillAfter keeps the end state after the 30 ms run instead
        // of snapping back.
        int duration = 30;
        fadeAnimation.setDuration(duration);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(animationListener);

        imageView.setVisibility(View.VISIBLE);
        imageView.bringToFront();

        return fadeAnimation;
    }

    /**
     * Any previous bitmap is recycled first. A null source leaves bitmap null, so the view shows
     * no image. Both runtime failures and OutOfMemoryError are wrapped with the same code.
     */
    private void setBitmapImage(Bitmap source) throws ViewerException {
        recycleBitmap();

        if (source != null) {
            try {
                bitmap = Bitmap.createBitmap(source);
            } catch (Exception e) {
                throw new ViewerException(76426, e);
            } catch (OutOfMemoryError e) {
                throw new ViewerException(76426, e);
            }
        }
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ScaleType.FIT_XY);
    }

    private void setColorImage(int color) throws ViewerException {
        recycleBitmap();

        // A single ARGB pixel; FIT_XY then stretches this 1x1 bitmap to fill the whole view.
        int[] colorArray = {
            color
        };
        try {
            bitmap = Bitmap.createBitmap(colorArray, 1, 1, Config.ARGB_8888);
        } catch (Exception e) {
            throw new ViewerException(76426, e);
        }
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ScaleType.FIT_XY);
    }


    /**
     * Bitmapを破棄
     */
    private void recycleBitmap() {
        if (bitmap != null) {
            // The view lets go of the bitmap before it is recycled, so it never draws a recycled
            // bitmap.
            imageView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * hide immediately.
     */
    public void hideImmediately() {
        hideRunnable.run();
    }

    /**
     * hide immediately with callback.
     * 
     * @param listener
     */
    public void hideImmediatelyWithCallback(EffectListener listener) {
        // The callback must be set before the runnable runs, because the runnable reads it and
        // then clears it.
        callback = listener;
        hideRunnable.run();
    }

    public void showColor(int color, EffectListener listener) throws ViewerException {
        showColorAnimated(color, listener, false);
    }

    public void showColorAnimated(int color, EffectListener listener, boolean keepAfterAnimation)
            throws ViewerException {
        showColorView(color, listener, keepAfterAnimation, false);
    }

    public void showBitmap(Bitmap source, EffectListener listener, boolean keepAfterAnimation)
            throws ViewerException {
        showBitmapView(source, listener, keepAfterAnimation, false);
    }

    public void showColorInContainer(ViewGroup container, int color, EffectListener listener)
            throws ViewerException {
        // Only the target container changes; the image view keeps the context of the container
        // passed to the constructor.
        this.container = container;
        showColor(color, listener);
    }

    public void showColorInContainerAnimated(ViewGroup container, int color,
            EffectListener listener, boolean keepAfterAnimation) throws ViewerException {
        this.container = container;
        showColorAnimated(color, listener, keepAfterAnimation);
    }

    public void showColorInContainerInstant(ViewGroup container, int color) throws ViewerException {
        this.container = container;
        showColorView(color, null, false, true);
    }

    public void bringOverlayToFront() {
        if (imageView != null) {
            imageView.bringToFront();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Pending hides are cancelled and the bitmap is freed. Nulling the handler makes a second
     * release, postHide and the animation-end path do nothing.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            callback = null;

            recycleBitmap();

            handler = null;
            container = null;
        }
    }

    public void postHide() {
        if (handler != null) {
            handler.post(hideRunnable);
        }
    }

    /**
     * The delay is in milliseconds. The same runnable is posted, so release() cancels it too.
     */
    public void postHideDelayed(int delay) {
        if (handler != null) {
            handler.postDelayed(hideRunnable, delay);
        }
    }

    public void postHideWithCallback(EffectListener listener) {
        callback = listener;
        postHide();
    }
}
