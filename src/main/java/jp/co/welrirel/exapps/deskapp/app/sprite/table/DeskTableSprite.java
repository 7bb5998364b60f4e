/*
 * Runs one desk tab's table of book sprites, drawn with OpenGL ES, and takes the touch input and
 * menu actions for the books on it. The constructor builds the camera (view), the scroller, the
 * drawing controller and the input controller around one shared sprite list and book model. On
 * each frame onUpdate advances the timers, the camera, the colour fade and the sprites, and calls
 * updateSprites to place the visible items and request their textures; onDraw then sets the view
 * matrix and hands drawing to the controller. A press, a drag and a release reorder the sprite
 * list and commit the move to the model. Menu actions that change the model can disable input
 * until finishLoad, run through runOnGlThread, re-enables it.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.table;

import jp.co.welrirel.exapps.deskapp.app.view.OverlayView;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableItemSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.SpriteList;
import android.content.Context;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.cmc.dbaccess.DeskState;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.sprite.tab.DeskTabSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.PageListener;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.GridLayout;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.table.TableTouchHandler;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.util.DeskAppUtil;
import app.log.Logger;

/**
 * Serves both the engine's page callbacks and the app's tab interface; the one-line overrides near
 * the end route the tab calls to this table's own methods.
 */
public class DeskTableSprite 
    extends TableSprite
    implements PageListener, jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite {
	 private static final String TAG = "DeskTableSprite";
	 /**
	  * Animates four floats in colorValues and, on every update, copies them into the
	  * BookShelfSprite tint, so the whole shelf fades from one colour to another.
	  */
	 private class CameraAnimator {
        public static final int DEFAULT_DURATION = 500;
        public static final int DEFAULT_DELAY = 500;
        
        /**
         * Holds the live animated values and starts at full (1,1,1,1); startAnimation reads them
         * as the start point, so a new fade continues from wherever the last one stopped.
         */
        private float[] colorValues = { 1.0f, 1.0f, 1.0f, 1.0f };
        private AnimationController fader = new AnimationController();
        
        public CameraAnimator() {
        }
        
        /**
         * Builds a two-keyframe track of 4-component vectors: the packed start rect at time 0 and
         * the packed end rect at duration, e.g. (1,1,1,1) to (0,0,0,0) over 500.
         */
        private AnimationTrack createAnimation(
                FloatRect i, FloatRect f, int duration) {
            VectorKeyFrames klsequnce = new VectorKeyFrames(4);
        	float[] ii = new float[4];
        	AnimationUtils2.packRect(i, ii);
        	float[] id = new float[4];
        	AnimationUtils2.packRect(f, id);
            klsequnce.addKeyFrame(0L, ii);
            klsequnce.addKeyFrame(duration, id);
            AnimationTrack animation = new AnimationTrack(
                                                         klsequnce, 0);
            return animation;
        }
        private void startAnimation(FloatRect target, int duration, AnimationController.Keyframe listener) {
            // Stops and clears the controller first so that only the new track and its listener
            // drive colorValues; without this, older tracks or keyframe listeners would stay
            // attached.
            fader.stop();
            fader.clearProperties();
            fader.clearKeyframes();
            FloatRect f = new FloatRect();
            AnimationUtils2.unpackRect(colorValues, f);
            AnimationTrack animation = createAnimation(f, target, duration);
            fader.attach(animation, colorValues);
            if (listener != null) {
                fader.addKeyframe(listener);
            }
            fader.play();
        }
        
        /**
         * Returns whether the fade still runs, which onUpdate folds into its redraw flag; the tint
         * is written on every call, even when the fade is idle.
         */
        public boolean update(long currentTime) {
            boolean running = fader.update(currentTime);
            AnimationUtils2.unpackRect(colorValues, ((BookShelfSprite) tableController).getTint());
            return running;
        }
    }

    /**
     * Turns camera offset changes into MSG_SCROLL, and into MSG_SAVE(true) when no touch is in
     * progress, but only while this table is active and the parent tab has every STATE_FLING bit
     * set.
     */
    public class CameraChangeListener implements AnimatedCamera.OffsetListener {
        @Override
        public void onOffsetChanged(AnimatedCamera camera, int type) {
            if ((((TabSprite) getParent()).getFlags() & TabSprite.STATE_FLING) == TabSprite.STATE_FLING && isActive) {
                notifyListeners(MSG_SCROLL, new Integer(type));
                if (!tableHandler.isTouching()) {
                	notifyListeners(MSG_SAVE, new Boolean(true));
                }
            }
        }
    }

    /**
     * The MSG_ZOOM payload from notifyStateChanged: the four margins from LayoutScale, cameraX and
     * cameraY from the rounded layout skew and spacing, and displayMode filled with
     * getRoundedScrollY's value.
     */
    public static class LayoutInfo {
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int cameraX;
        public int cameraY;
        public int displayMode;
    }
    
    /**
     * Carries a scroll offset so that onScroll can hand scrollCamera to runOnGlThread instead of
     * moving the camera on the caller's thread.
     */
    private class ScrollTask implements Runnable {
    	private float scrollOffset;
        public ScrollTask(float offset) {
        	scrollOffset = offset;
        }

        @Override
        public void run() {
            scrollCamera(scrollOffset);
        }
    }
	/**
	 * Defers finishLoad from onPageSelected through runOnGlThread, keeping the refresh flag for
	 * it.
	 */
	private class ReloadTask implements Runnable {
	    private boolean refreshFlag;
	    public ReloadTask(boolean refreshFlag) {
	        this.refreshFlag = refreshFlag;
	    }
	    @Override
	    public void run() {
	        finishLoad(refreshFlag);
	    }
	}

	public static final int ACTION_NONE	= 0;
	public static final int ACTION_SHOW	= 1;
	public static final int ACTION_HIDE	= 2;
	public static final int ACTION_MOVE	= 3;
	/**
	 * The MSG_ ids are the message types given to notifyListeners; onTouchEvent also sends the raw
	 * types 26 and 27.
	 */
	public static final int MSG_LOAD_START	= 0;
	public static final int MSG_LOAD_DONE	= 1;
	public static final int MSG_SELECT		= 2;
	public static final int MSG_DRAG		= 3;
	public static final int MSG_SCROLL		= 4;
	public static final int MSG_ZOOM		= 5;
	public static final int MSG_PAGE		= 6;
	public static final int MSG_SAVE		= 7;
	public static final int MSG_REFRESH		= 8;

	/** 状態、ドラッグ */
	public static final int TOUCH_NORMAL	= 0; // 通常
	public static final int TOUCH_FIX		= 1; // 固定
	
	/**
	 * These values share touchState with the TOUCH_ ones, and MODE_SINGLE equals TOUCH_FIX (1), so
	 * setMode(MODE_SINGLE) takes the FIX branch.
	 */
	public static final int MODE_SINGLE		= 1;
	public static final int MODE_MULTI		= 2;

	public static final int DEFAULT_COLUMNS = 4;
	
	/** 状態 */
    private int stateFlags;
    /**
     * Receives the up and down scroll indicators that updateCameraLimits works out.
     */
    private OverlayView cameraView = null;

    /**
     * onUpdate eases currentScroll toward targetScroll, and onDraw uses it to scale the draw
     * alpha; onDraw sets targetScroll to 1 in every touch state, so it converges to 1.
     */
    private float currentScroll = 0.0f;
    private float targetScroll = 0.0f;
    private float unusedFloat = 0.0f; // 未使用

    /**
     * Both grow by deltaTime in onUpdate while the model is not loading and are clamped at 1;
     * setMode(TOUCH_NORMAL) restarts pressProgress at 0, and both are passed to the controller's
     * draw.
     */
    private float pressProgress = 0f;
    private float fadeProgress;
    /**
     * While positive, onUpdate counts it down one per frame and reports the frame as dirty.
     */
    private int pendingFrames;
    /**
     * The focus range start rounded down to a multiple of 1000 (start 2345 gives 2000); when it
     * changes, updateSprites refreshes the sprite list.
     */
    private int lastTimeSlot;
    private int frameCount;
    
    /**
     * Set by menu actions that change the model; finishLoad consumes it to reset the loaded state,
     * mark the data changed and re-enable input.
     */
    private boolean pendingSave = false;

    /** モデル */
    private BookTableSprite bookModel;

    /**
     * The clone made by animateItemTo, drawn by the controller and cleared by the finish listeners
     * of onItemSelect and onItemRemove; non-null means isRunningAnimation is true.
     */
    private DeskTableItem animatingSprite;
    private String title;
    /**
     * A copy of the grid state, taken again on each setMode call.
     */
    private final GridTableSprite
                                  tableState = new GridTableSprite(0.0F, 0.0F);
    private int touchState;
    private DeskDrawResources sharedState;
    private CameraAnimator cameraAnimator;
    private boolean needsLayout = true;

    /**
     * Posts work to the main looper, whatever thread the caller is on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
	private String pendingKey;
	/**
	 * The index applyFocusedIndex scrolls to; -1 makes it fall back to the cursor range start.
	 */
	private int lastDisplayedIndex = -1;
	/** The index stored at the first width change, restored at later ones (-1: none yet). */
	private int savedIndex = -1;
	private float holdTime;
    /**
     * Set by finishLoad and cleared by the next repositioning pass in updateSprites, which also
     * clears pendingKey.
     */
    private boolean needsReload;
	private boolean lockedFlag = false;
	/**
	 * True while this table is the tab in front (onBookChanged); the scroll, save and zoom
	 * notifications are sent only when it is true.
	 */
	private boolean isActive = true;
	/**
	 * The primary range end last reported by notifyStateChanged; onDraw sends a new report when
	 * the end differs, and it is set to -1 when the table stops being active.
	 */
	private int lastTimeValue = 0;
	private boolean ignoreInput = true;
	private boolean suspended;
	private boolean frozen;
	private float dragScale = 0.0F;
	
	private boolean isLocked = false;
	private boolean isReady = false;
	private float lastScale = -1.0f;

	/** ドラッグしているアイテム */
    private DeskTableItem dragSprite  = null;
    
    private DeskTableItem pressedSprite  = null;

	// プレスされたアイメム情報
    private int originalIndex = -1;
    /**
     * The last slot the finger was over and that slot's position, reused while the finger is over
     * no item.
     */
    private int targetIndex = -1;
    private Vector3 lastPoint = new Vector3();

    public DeskTableSprite(
    		Context context,
            RenderTarget physicsParent,
            DisplayFrame father,
            BookTableSprite book,
            DeskDrawResources sharedState,
            OverlayView cs,
            GridTableSprite grid,
            SpriteList container) {
    	
        // From here the order matters: the sprite list, the model and the camera must exist before
        // the scroller, the controller and the input controller are built from them.
        super(
        		context, physicsParent, father, grid, null, null, null, null);
        spriteList = container;
        // Registers this table for the sprite list's callbacks.
        container.setListener(this);
        
        bookModel = book;
        
        this.cameraView = cs;
        
        // The camera viewport is the grid's width and height, truncated to int.
        view = new AnimatedCamera(0, 0,
                (int) grid.getWidth(), (int) grid.getHeight());
        view.setListener(new CameraChangeListener());
        
        this.sharedState = sharedState;
        
		// The scroller is passed on to the controller, so it must be built first.
		scroller = new TableEyeSprite(view, layout, container);
		tableController = new BookShelfSprite(
                context,
                view,
                this.sharedState,
                bookModel,
                (GridTableSprite) layout,
                spriteList,
                (TableEyeSprite) scroller);
		tableHandler = new DeskTableInputController(
                context,
                view,
                this,
                bookModel,
                container);

		// Starts in TOUCH_NORMAL; this must come after tableHandler exists, because setMode calls
		// into it.
		setMode(0, null);
        animator = new ArgbColor();
        cameraAnimator = new CameraAnimator();
    }
    
    /**
     * setEnabled(false) is posted to the main thread because model callbacks may run off it.
     */
    private void scheduleRefresh() {
        // Input stays disabled until finishLoad, seeing pendingSave, posts setEnabled(true) back
        // to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            	tableHandler.setEnabled(false);
            }
        });
    }

    /**
     * Forces the next updateSprites to reposition every visible item even when the layout itself
     * is not dirty.
     */
    private void markLayoutDirty() {
        needsLayout = true;
        requestRedraw();
    }

    /**
     * Unprojects the screen point at z 0, converts it to pixels and hit-tests it; the pooled
     * vector goes back in finally, on both a return and an exception.
     */
    private int findSpriteAt(int screenX, int screenY, float w, float h) {
        ObjectStack<Vector3> poolX = pointPool.getPrimaryPool();
        Vector3 point = poolX.pop();
        try {
            view.screenToWorld(screenX, screenY, 0.0F, point);
            point.x = view.unitsToPixels(point.x);
            point.y = view.unitsToPixels(point.y);
            return findSpriteIndexAt(point, w, h);
        } finally {
            poolX.push(point);
        }
    }

    /**
     * Returns the first cursor-range index whose w by h cell, centred on its layout point,
     * contains the point, or -1. E.g. with w 100, h 150 and a centre at (200,300), the rect spans
     * x 150 to 250 and y 225 to 375.
     */
    private int findSpriteIndexAt(Vector3 point, float w, float h) {
        int first, last;
        IndexRange range = spriteList
                .getCursorRange();
        // Start and end are read together under the range's lock so that they form one consistent
        // pair; when start exceeds end the loop does not run and the result is -1.
        synchronized (range) {
            first = range.getStart();
            last = range.getEnd();
        }
        ObjectStack<Vector3> poolY = pointPool.getPrimaryPool();
        float halfW = w * 0.5f;
        float halfH = h * 0.5f;
        Vector3 spritePos = poolY.pop();
        try {
            for (; first <= last; ++first) {
                layout.getPoint(
                        first, spritePos);
                float left = spritePos.x - (halfW);
                float right = spritePos.x + (halfW);
                float bottom = spritePos.y - (halfH);
                float top = spritePos.y + (halfH);
                if (AnimationUtils2.isInsideRect(
                        left, right, bottom, top, point.x, point.y)) {
                    return first;
                }
            }
        } finally {
            poolY.push(spritePos);
        }
        return -1;
    }

    /**
     * Snapshots the grid, then sets the handler's touch state and scrolling for the mode; an
     * unknown mode leaves the handler as it is but is still stored in touchState.
     */
    @Override
    public void setMode(int mode, Object param) {
        GridTableSprite g4 = (GridTableSprite) layout;
        
        tableState.copyFrom(g4);
        
        float currentZ = view.targetZ;

		if (mode == TOUCH_NORMAL) {
			tableHandler.setState(TableTouchHandler.TouchState.NORMAL);
			pressProgress = 0f;
			tableHandler.setScrollEnabled(true);
		} else if (mode == TOUCH_FIX) {
			tableHandler.setState(TableTouchHandler.TouchState.FIX);
			tableHandler.setScrollEnabled(false);
		} else if (mode == MODE_MULTI) {
			tableHandler.setState(TableTouchHandler.TouchState.DRAG);
			tableHandler.setScrollEnabled(false);
		}
        touchState = mode;
    }

    public void setScrollEnabled(boolean enabled) {
        tableHandler.setScrollEnabled(
                enabled);
    }
    public void setZoomEnabled(boolean enabled) {
        tableHandler.setZoomEnabled(
                enabled);
    }

    public void setSelectionVisible(boolean visible) {
        ((BookShelfSprite) tableController)
        .setDrawHighlight(visible);
    }

    /**
     * Sends MSG_SAVE carrying mode, under the same active and STATE_FLING test as
     * CameraChangeListener.
     */
    public void notifyEditMode(boolean mode) {
        if ((((TabSprite) getParent()).getFlags()
                & TabSprite.STATE_FLING) == TabSprite.STATE_FLING && isActive) {
        	notifyListeners(MSG_SAVE, new Boolean(mode));
        }
    }

    @Override
    public GridTableSprite getGridSprite() {
        return (GridTableSprite) layout;
    }
    
    @Override
    public DeskTableItem getItemAt(int n) {
        return (DeskTableItem) getSpriteAt(n);
    }

    public void animateCameraReset() {
        animateCameraTo(null);
    }

    /**
     * Fades the shelf tint to all zeros over 500; the listener, if any, is attached as a keyframe
     * of that fade.
     */
    public void animateCameraTo(AnimationController.Keyframe listener) {
        FloatRect color =
            new FloatRect(0.0F, 0.0F, 0.0F, 0.0F);
        cameraAnimator.startAnimation(color, CameraAnimator.DEFAULT_DURATION, listener);
    }

    /**
     * getListener may return null, and then nothing is paused; resumeGroup checks the same way.
     */
    public void pauseGroup() {
        AnimationController controller = getListener();
        if (controller != null) {
            controller.hold();
        }
    }

    public void resumeGroup() {
        AnimationController controller = getListener();
        if (controller != null) {
            controller.play();
        }
    }

    /**
     * The value becomes the layout's selected index, which computeScrollOffset uses to choose
     * offset A, B or C.
     */
    @Override
    public void setLayoutMode(int mode) {
        layout.setSelectedIndex(mode);
    }

    /** Menu entry 3 (event 6): adds the held book to the favourites (operation 1). */
    public void saveCurrentPage() {
        // The index comes from the focus, not the selection; pendingSave together with
        // scheduleRefresh keeps input off until the reload finishes.
        int p = tableHandler.getFocusIndex();
        bookModel.open(p);
        pendingSave = true;
        scheduleRefresh();
    }
    /** Menu entry 4 (event 7): takes the held book off the favourites (operation 2). */
    public void saveCurrentIndex() {
        // Unlike saveCurrentPage, this does not set pendingSave, so input stays enabled.
        int p = tableHandler.getFocusIndex();
        bookModel.close(p);
    }

    public void onSecretSelect() {
        int p = tableHandler.getFocusIndex();
        bookModel.toggleSecret(p);
        // The wait for a reload happens only while secret mode is on.
        if (((DeskApp) getContext()).isSecretModeOn()) {
        	pendingSave = true;
            scheduleRefresh();
        }
    }

    @Override
    public Object getData() {
        // getCurrent must return non-null here; a missing item at p yields null.
        int p = tableHandler.getFocusIndex();
        DataItem book =
            (bookModel.getCurrent()).getItem(p);
        return (book == null) ?
                null : book;
    }

    @Override
    public void setTitle(String t) {
        title = t;
    }
    
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Reports the model's selection, not this sprite's own state.
     */
    @Override
    public boolean isSelected() {
        return bookModel.hasSelection();
    }

    public void setDisplayMode(int display) {
        ((TableEyeSprite) scroller).setMode(display);
    }

    /** Menu entry 6 (event 11): takes the held book off the secret books (operation 6). */
    public void onPageTurnEnd() {
        // Always waits for the reload, whatever the display mode is.
        int p = tableHandler.getFocusIndex();
        bookModel.dispatchEvent6(p);
        pendingSave = true;
        scheduleRefresh();
    }
    
    /** Menu entry 5 (event 10): makes the held book secret (operation 5). */
    public void onPageTurnStart() {
        int p = tableHandler.getFocusIndex();
        bookModel.dispatchEvent5(p);
        // Waits for the reload only in display mode 2.
        if (bookModel.getDisplayMode() == 2) {
        	pendingSave = true;
            scheduleRefresh();
        }
    }


    @Override
    public void onItemSelect() {
        // Uses the selected index, not the focus index; the model selects the page before the
        // clone starts its action 0 (open) animation.
        int p = tableHandler.getSelectedIndex();
        bookModel.selectPage(p);
        animateItemTo(p, 0,
                new BasicItem.ItemListener() {

                    @Override
                    public void onEvent(BasicItem sprite) {
                        // When the clone finishes: MSG_PAGE with 2, the parent unpaused, the
                        // selected sprite cleared, and the clone reset and dropped so that
                        // isRunningAnimation turns false.
                        notifyListeners(MSG_PAGE, 2);
                        ((DeskTabSprite) getParent()).setPaused(false);
                        ((BookTableSprite2) spriteList).setSelectedSprite(null);
                        if (animatingSprite != null) {
                        	animatingSprite.reset2();
                        	animatingSprite = null;
                        }
                    }
                });
    }

    @Override
    public void onItemRemove() {
        int p = tableHandler.getFocusIndex();
        // The clone is copied from the sprite before dispatchEvent0 runs, and it animates toward
        // the remove position (action 1).
        animateItemTo(p, 1,
                new BasicItem.ItemListener() {
                    @Override
                    public void onEvent(BasicItem sprite) {
        				notifyListeners(MSG_PAGE,
                                MSG_LOAD_START);
        				((DeskTabSprite) getParent()).setPaused(false);
        				((BookTableSprite2) spriteList).setSelectedSprite(null);
        				if (animatingSprite != null) {
        					animatingSprite.reset2();
        					animatingSprite = null;
        				}
                    }
                });
        bookModel.dispatchEvent0(p);
        // Only display mode 1 waits for the reload.
        if (bookModel.getDisplayMode() == 1) {
			pendingSave = true;
		    scheduleRefresh();
		}
    }

    @Override
    public synchronized void onPageSelected(
            DataLoader loader,
            int page,
            boolean refresh) {
        // The reload runs later through runOnGlThread, not within this synchronized call.
        runOnGlThread(new ReloadTask(refresh));
    }

    @Override
    public void reloadData() {
        // Posts only the new tab sprite; unlike finishLoad, it does not rebuild the layout.
        postMessage(MSG_LOAD_DONE,
                 bookModel.createTabSprite());
    }

    private void finishLoad(boolean refresh) {
        postMessage(MSG_LOAD_DONE,
                 bookModel.createTabSprite());

        if (bookModel.getCurrent() != null) {
            bookModel.applyViewMode(bookModel.getViewMode());
        }
        // The list is prepared while holding its primary range lock, so the range does not change
        // during preparation.
        synchronized (spriteList.getPrimaryRange()) {
            spriteList.onPrepare();
        }
        // The item count is the primary end plus one: end 23 gives 24 items, and an empty range
        // (end -1) gives 0.
        layout.setItemCount(spriteList.getPrimaryRange().getEnd() + 1);
        smoothScrollTo(view.targetY, 2.0f);
        needsReload = true;
        markLayoutDirty();
        // Listeners hear about the change only when the parent's display mode matches the model's.
        if (((DeskTabSprite) getParent()).getDisplayMode() == bookModel.getDisplayMode()) {
            notifyStateChanged();
            notifyListeners(MSG_SCROLL,
                     getRoundedScrollY());
            if (refresh) {
            	notifyListeners(MSG_SAVE, new Boolean(refresh));
            }
        }
        if (pendingSave) {
        	bookModel.getCurrent().resetLoaded();
        	((DeskApp) getContext()).setDataChangedFlag(true);
            // Mirrors scheduleRefresh, turning input back on from the main thread once the pending
            // change is loaded.
            mainHandler.post(new Runnable() {
            	@Override
            	public void run() {
            		tableHandler.setEnabled(true);
            	}
            });
            pendingSave = false;
        }
    }

    /**
     * Clears the store's selection, then moves the camera by offset along Y; each step is skipped
     * if its object is null, and a redraw is requested either way.
     */
    private void scrollCamera(float offset) {
        BookTableSprite model = bookModel;
        if (model != null) {
            model.getStore().resetSelection();
        }
        AnimatedCamera c = view;
        if (c != null) {
            c.translateBy(0.0F, offset, 0.0F);
            view.applyTarget();
        }
        requestRedraw();
    }

    @Override
    public void onPageIndexChanged(int pageIndex) {
        scroller.ensureVisible(
                pageIndex, spriteList.getPrimaryRange());
    }

    public void sendStatus(int action) {
        notifyListeners(MSG_REFRESH, action);
    }

    public void setLocked(boolean locked) {
        lockedFlag = locked;
        tableHandler.setEnabled(!locked);
    }

	/**
	 * Camera Y, in units, that frames item index: its layout y, plus (span/2 - 0.5) cells of
	 * height plus spacing, minus AnimatedCamera.dpi, minus a per-layout offset. E.g. span 3,
	 * height 200, spacing 20, dpi 20, item y 660, offset 40: 660 + 200 - 40 = 820 pixels.
	 */
	private float computeScrollOffset(int index) {
		float off1;
	    Vector3 spritePos =
	        new Vector3();
	    float viewportHalf = layout.getSpanCount() / 2.0F - 0.5f;
	    float cellSpan = (viewportHalf)
	            * (layout.getHeight() + layout.getSpacing());
	    float cameraOffset = cellSpan;

	    cameraOffset -= AnimatedCamera.dpi;
	    layout.getPoint(index, spritePos);
        // Selected index 0, 1 or 2 chooses LayoutScale offset A, B or C; any other index uses 0.
        switch (layout.getSelectedIndex()) {
            case 0:
                off1 = LayoutScale.getInstance().getOffsetA();
                break;
            case 1:
                off1 = LayoutScale.getInstance().getOffsetB();
                break;
            case 2:
                off1 = LayoutScale.getInstance().getOffsetC();
                break;
            default:
            	off1 = 0.0F;
                break;
        }

	    return view.pixelsToUnits(spritePos.y + cameraOffset - off1);
	}

	public void refreshCameraLimits() {
		updateCameraLimits(layout, view);
	}
	
	@Override
	public void onScroll(float scrollY) {
		runOnGlThread(new ScrollTask(scrollY));
	}
	
	/**
	 * Acts only in display mode 2. Up is 0 when the target Y is within 0.5 units of the minimum
	 * and DeskState.flags[2] is 0, e.g. with a minimum of 0 a Y of 0.3 gives 0. Down is 0 when Y
	 * is at least the maximum and book 2 has no next.
	 */
	public void updateCameraLimits(GridLayout grid, AnimatedCamera cs) {
		if (bookModel.getDisplayMode() != 2) {
			return;
		}
	    int isUpLimit = 1;
	    int isDownLimit = 1;

        float cameraCurrentY = cs.targetY;
        float cameraMinY = cs.pixelsToUnits(grid.getSkew());
        float cameraMaxY = cs.pixelsToUnits(grid.getSpacing());

        if (cameraCurrentY <= cameraMinY + 0.5 &&
        		DeskState.flags[2] == 0) {
        	isUpLimit = 0;
        }
        // This clamp affects only the later maximum test and the log, not the camera.
        if (cameraCurrentY < 0.0F) {
            cameraCurrentY = 0.0F;
        }

        if ((cameraCurrentY >= cameraMaxY) && !bookModel.getBook(2).hasNext()) {
    		isDownLimit = 0;
        }
        Logger.logDebug(TAG, 
        		"minCamera = "+ cameraMinY +", maxCamera = " + cameraMaxY 
        		+ ", pos Y = " + cameraCurrentY + ", Up = " + isUpLimit + ", Down = " + isDownLimit);
        cameraView.setScrollIndicators(isUpLimit, isDownLimit);

	}
    /**
     * Records the primary end in lastTimeValue, so onDraw does not send again until that end
     * changes.
     */
    protected void notifyStateChanged() {
        if (isActive) {
            lastTimeValue = spriteList.getPrimaryRange().getEnd();

            LayoutInfo info =
                new LayoutInfo();
            info.left = LayoutScale.getInstance().getMarginLeft();
            info.top = LayoutScale.getInstance().getMarginTop();
            info.right = LayoutScale.getInstance().getMarginRight();
            info.bottom = LayoutScale.getInstance().getMarginBottom();
            info.cameraX = Math.round(layout.getSkew());
            info.cameraY = Math.round(layout.getSpacing());
            info.displayMode = getRoundedScrollY();
            notifyListeners(MSG_ZOOM, info);
            
        }
    }
    /**
     * Maps posValues[1], wrapped into 0 to 2π when it is not below -2π, to a sway amount: it rises
     * from 0 to 0.5 over 0 to π/4 and falls back to 0 by π/2, does the same from 4.712389 to 2π,
     * and stays 0.5 otherwise. E.g. t = π/8 gives 0.25.
     */
    private float getWaveValue() {
        float t = posValues[1];
        float maxAmp = 0.5f;
        float period = (float) Math.PI * 2f;
        t = (t + period) % period;
        float v = maxAmp;
        float q = (float) Math.PI * 0.25f;
        if (t >= 0 && t < q) {
            v = (t / (float) Math.PI * 4f) * maxAmp;
        } else if (t >= (q)
                && t < (q * 2)) {
            v = ((q * 2 - t)
                    / (float) Math.PI * 4f) * maxAmp;
        } else if (t >= 4.712389F && t < 5.4977875F) {
            v = ((t - 4.712389F)
                    / (float) Math.PI * 4f) * maxAmp;
        } else if (t >= 5.4977875F && t < period) {
            v = ((period - t)
                    / (float) Math.PI * 4f) * maxAmp;
        }
        return v;
    }

    /**
     * Skipped while loading or suspended; the scroller cursor is refreshed first so that the
     * ranges read below are current.
     */
    private void updateSprites() {
        if (bookModel.isLoading() || suspended) {
        	return;
        }
        refreshCache();
        int activeTop = spriteList.getFocusRange().getStart();
        int activeBottom = spriteList.getFocusRange().getEnd();
        int cacheTop = spriteList.getSecondaryRange().getStart();
        int cacheBottom = spriteList.getSecondaryRange().getEnd();
        int visibleTop = spriteList.getPrimaryRange().getStart();
        int visibleBottom = spriteList.getPrimaryRange().getEnd();
        
        // A primary start of -1 means nothing is visible, and nothing is placed.
        if (visibleTop == -1){
        	return;
        }

        if (layout.isDirty() || needsLayout) {
        	needsLayout = false;

            layout.clearDirty();
            ObjectStack<Vector3> poolRender =
                pointPool.getPrimaryPool();
            Vector3 deformedPos = poolRender.pop();

            try {
                LayoutItem layoutX = layout;
                for (int i = visibleTop; i <= visibleBottom; ++i) 
                {
                    layoutX.getPosition(i, deformedPos);
                    DeskTableItem item = (DeskTableItem) spriteList.getSprite(i);
                    if (item != null) {
                        item.setBoundsWithRefresh(deformedPos, true);

                        item.getScale().setWidth(layoutX.getWidth());
                        item.getScale().setHeight(layoutX.getHeight());
                        // disableReady makes this a one-time step: the item's local position and
                        // scale are set equal to the new target.
                        if (item.isReady()) {
                            item.disableReady();
                            item.getLocalPosition().set(deformedPos);
                            item.getLocalScale().copyFrom(item.getScale());
                        }
                        // While the model loads, the item animations start 500 later; otherwise
                        // they start at once.
                        int delay = (isBusy()) ?
                                500 : 0;
                        
                        item.playAfterWithMode(4,
                                 delay);
                        item.playAfterWithMode(2, delay);
                    }
                }
                if (needsReload) {
                    needsReload = false;
                    if (pendingKey != null) {
                        pendingKey = null;
                    }
                }
            } finally {
                poolRender.push(deformedPos);
            }
            // The lock on spriteList keeps the release from interleaving with other code that
            // synchronizes on it.
            int timeSlot = ((spriteList.getFocusRange()
                    .getStart() / 1000) * 1000);
            if (lastTimeSlot != timeSlot) {
                lastTimeSlot = timeSlot;
                spriteList.refresh();
            }

        }
        for (int i = visibleTop; i <= visibleBottom; ++i) {
            DeskTableItem s = (DeskTableItem) spriteList
                .getSprite(i);
            if (s != null) {
                // The first time an item in the focus range is seen, it starts at z -3 and alpha 0
                // and plays modes 4, 0 and 2 after 500.
                if (!s.isInitialized() && activeTop <= i && i <= activeBottom) {
                    s.initialize();
                    s.getLocalPosition().z = -3.0f;
                    s.getTint().alpha = 0.0F;
                    int delay = 500;
                    s.playAfterWithMode(
                    		4, delay);
                    s.playAfterWithMode(
                    		0, delay);
                    s.playAfterWithMode(
                    		2, delay);
                }
            }
        }
        // Textures for the scroller range are requested only when not busy, so loading does not
        // compete with animations.
        if (!isBusy()) {
            for (int i = cacheTop; i <= cacheBottom; ++i) {
                DeskTableItem s2 = (DeskTableItem) spriteList
                    .getSprite(i);
                if (s2 != null) {
                    Texture2 texture = 
                        s2.loadTexture(null, null);
                    if (texture != null) {
                        texture.setLevel(3);
                        engine.requestLoad(texture);
                    }
                }
            }
        }
    }
    private void refreshCache() {
        if (suspended) {
        	return;
        }
        scroller.onCursorChanged(spriteList);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onBind() {
    }

    @Override
    public void updateSprites2() {
    }

    public void onPauseSprite() {
    }

    public void onResumeSprite() {
    }

    /**
     * While loading, the remembered index is forgotten, so applyFocusedIndex falls back to the
     * cursor start.
     */
    @Override
    public void onReset() {
    	scroller.setTarget(0.0F);
		if (isBusy()) {
        	resetLastDisplayedIndex();
        }
    }

    @Override
    public void onShown() {
    	scroller.setTarget(1.0F);
    }

    @Override
    public void onDrawOverlay(RenderTarget renderer, GL11 gl) {
    }

    @Override
	public void onDraw(RenderTarget renderer, GL11 gl) {        
        AnimatedCamera c = view;
        int viewDisplay = tableHandler.getSelectedIndex();
        
        // The item count is refreshed every frame from the primary range end, as in finishLoad.
        layout
        .setItemCount(spriteList.getPrimaryRange()
                .getEnd() + 1);

        if (isActive && lastTimeValue != spriteList.getPrimaryRange().getEnd()) {
        	notifyStateChanged();
        }

        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Eye and target coordinates are negated before gluLookAt, and the result is multiplied by
        // the animator's matrix.
        GLU.gluLookAt(gl, 
                -c.eyeX, -c.eyeY, -c.eyeZ, 
                -c.targetX, -c.targetY, -c.targetZ,
                c.upX, c.upY, c.upZ);

        gl.glMultMatrixf(animator.getAnimator()
                .getValues(), 0);

        // Both branches leave zoom equal to currentScroll; alpha is then zoom times the animator
        // alpha over 255, e.g. 0.5 with 255 gives 0.5.
        float zoom = currentScroll;
        if (zoom != 1) {
            zoom = zoom * 1;
        } else {
            zoom = 1;
        }
        float alpha = zoom * (animator.getAlpha() / 255f);

        if (touchState != TOUCH_NORMAL) {
        	if (touchState == TOUCH_FIX) {
        		targetScroll = 1.0f;
            }
        	else if (touchState == MODE_MULTI) {
        		targetScroll = 1.0f;
            }
        } else {
            targetScroll = 1.0f;
        }
        tableController.onMove(
                this, spriteList, viewDisplay,
                tableHandler.getFocusIndex(),
                tableHandler.isZoomed(),
                tableHandler.getFocusedIndex());
        tableController.draw(
                renderer, gl, alpha,
                currentScroll, touchState,
                animatingSprite,
                animator, fadeProgress,
                pressProgress, bookModel);
    }

    /**
     * Rounds DeskState.position down to a multiple of pageCount, dropping one span when it had to
     * round, then steps back span times pageCount. E.g. pageCount 4, span 3, position 10: 8 - 2*4
     * = 0; position 20: 20 - 3*4 = 8.
     */
    @Override
    public float computeScrollTarget() {
	    int col = layout.getPageCount();
	    int page = layout.getSpanCount();
	    int offset = DeskState.position;
	    if (offset % col != 0) {
	        offset -= offset % col;
	        page--;
	    }
	    return computeScrollOffset(offset - page * col);
	}

    @Override
    public float getTargetY() {
    	AnimatedCamera c = view;
    	return (c != null) ? c.targetY : 0f;
    }

	/**
	 * Does nothing unless a drag started in onPressAt, since it uses both dragSprite and
	 * pressedSprite.
	 */
	@Override
	public void onPositionChanged(int x, int y, boolean animate) {
        if (dragSprite == null) {
            return;
        }
        ObjectStack<Vector3> poolOnDrag = pointPool.getPrimaryPool();
        Vector3 deformedPos = poolOnDrag.pop();
        Vector3 hitPos = poolOnDrag.pop();
        DeskTableItem target;
        int hitIndex = findClosestItem(x, y, hitPos);
        // Over no item, the last known slot and its position are reused, so the dragged sprite is
        // not lost when the finger crosses a gap.
        if (hitIndex == -1) {
            hitIndex = targetIndex;
            hitPos.set(lastPoint);
        } else {
            targetIndex = hitIndex;
            lastPoint.set(hitPos);
        }

        target = pressedSprite;
        // When animate is true the sprite snaps to the slot; otherwise it follows the finger in
        // pixels at z -0.4.
        if (animate) {
            deformedPos.set(hitPos);
        } else {
            view.screenToWorld(x, y, 0.0F, deformedPos);
            deformedPos.set(view.unitsToPixels(deformedPos.x), view.unitsToPixels(deformedPos.y), -0.4f);
        }

        target.setSelectedState(true, false);
        target.setBounds(deformedPos);
        requestRedraw();
        // Both pooled vectors can go back now, since target.setBounds and lastPoint have taken
        // their values.
        poolOnDrag.push(deformedPos);
        poolOnDrag.push(hitPos);

        List<TableItemSprite> children = spriteList.getSprites();

        TableItemSprite displaced =
                children.get(hitIndex);
        int currentIndex = children.indexOf(dragSprite);
        // Returns without a layout pass when the slot already holds the dragged sprite.
        if (displaced == dragSprite) {
            return;
        }
        // E.g. [A,B,C,D] with A dragged to slot 2 becomes [B,C,A,D]; with D dragged to slot 1 it
        // becomes [A,D,B,C].
        children.remove(dragSprite);
        if (currentIndex > hitIndex) {
            children.add(hitIndex, dragSprite);
        } else {
            if (hitIndex < children.size()) {
                children.add(hitIndex, dragSprite);
            } else {
                children.add(dragSprite);
            }
        }
        markLayoutDirty();
	}

	/**
	 * A running clone animation is flushed first; a portrait size sets the viewport before the
	 * width check, and a landscape size sets it after; a square size sets neither.
	 */
	@Override
	public void onSizeChanged(RenderTarget renderer, int newWidth, int newHeight) {
        if (isRunningAnimation()) {
        	onFlush();
        }
		if (isBusy()) {
        	resetLastDisplayedIndex();
        }
		resetHoldTimer(newWidth, newHeight);
        AnimatedCamera c = view;
        int prevWidth = c.width;
        
        if (newWidth < newHeight) {
            c.setViewport(newWidth,
                    newHeight, LayoutScale.getInstance().getFieldOfView(),
                    LayoutScale.getInstance().getFarPlane());
            renderer.setProjection(view.fovDegrees);
        }

        // The first width change stores the index applyFocusedIndex chose (e.g. cursor start 12)
        // in savedIndex; every later width change restores 12, whatever was scrolled in between.
        if (newWidth != prevWidth) {
        	 if (savedIndex == -1) {
             	resetLastDisplayedIndex();
                applyFocusedIndex();
             	savedIndex = lastDisplayedIndex;
             } else {
             	lastDisplayedIndex = savedIndex;
                applyFocusedIndex();
             }
            smoothScrollTo(view.targetY, 2.0f);
        }

        int curWidth = newWidth;
        
        if (curWidth > newHeight) {
            view.setViewport(curWidth,
                    newHeight, LayoutScale.getInstance().getFieldOfView(),
                    LayoutScale.getInstance().getFarPlane());
            renderer.setProjection(view.fovDegrees);
            smoothScrollTo(view.targetY, 2.0f);
        }
		if (tableHandler != null) {
            tableHandler.clearPressed();
        }
        markLayoutDirty();
	}

    /**
     * Restarting holdTime at 0 makes onUpdate request frames while it runs from 0 to 1; x and y
     * are not read.
     */
    public final void resetHoldTimer(float x, float y) {
    	holdTime = 0f;
    	requestRedraw();
	}

    /**
     * Commits a drag: a last snapped move, then moveBook when the final list index differs from
     * the press index, then the drag state is cleared.
     */
    @Override
    public void onItemMoved(int x, int y) {
        if (dragSprite == null) {
            return;
        }
        onPositionChanged(x, y, true);
        
        
        int index = -1;
        if (dragSprite != null) {
            index = spriteList.getSprites()
                    .indexOf(
                            dragSprite);
        }
        if (index != originalIndex) {
            bookModel.moveBook(originalIndex, index);
        }

        dragSprite = null;
		pressedSprite.setPinned(false);
		pressedSprite = null;
		targetIndex = -1;
    }

    @Override
    public void onRelease() {
        // Only a MODE_MULTI release commits a move; the pending item and the pressed index are
        // cleared in every mode.
        if (touchState == MODE_MULTI) {
            if (dragSprite != null) {
                int index = -1;
                if (dragSprite != null) {
                    index = spriteList.getSprites().indexOf(dragSprite);
                }
                if (index != originalIndex) {
                    bookModel.moveBook(originalIndex, index);
                }
                dragSprite = null;
                pressedSprite.setPinned(false);
                pressedSprite = null;
                targetIndex = -1;
            }
        }
        resetInput();
        tableHandler.setPressedIndex(-1);
    }

	@Override
	public int onPressAt(int x, int y) {
		 // Returns -1 without starting a drag when no item is under the point.
		 int found = findItemAt(x, y);
	        if (found == -1) {
	            return found;
	        }
	        targetIndex = found;
	        dragSprite = (DeskTableItem) spriteList
					.getSprite(found);
	        if (dragSprite != null) {
		        originalIndex = spriteList.getSprites()
	                    .indexOf(
	                            dragSprite);
	        }
	        pressedSprite = (DeskTableItem) spriteList
					.getSprite(found);
	        // Pins the sprite, and the first position update follows the finger directly (animate
	        // false).
	        pressedSprite.setPinned(true);
	        onPositionChanged(x, y, false);
	        return found;
	}

	@Override
	public int findItemAt(int x, int y) {
		return findSpriteAt(x, y, layout.getWidth(), layout.getHeight());
	}
	
	public void resetInput() {
		tableHandler.cancelPendingItem();		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Sets DeskAppUtil's display mode from the forced font id on every event, before the
		// handler sees it.
		if (FontSettings.getForcedFontId(getContext()) == 1) {
			DeskAppUtil.setDisplayMode(1);
		} else {
			DeskAppUtil.setDisplayMode(0);
		}
		boolean handled = tableHandler.onTouch(event);
		// In view mode 2, at most one of 26 (fling start) and 27 (fling end) is sent per event.
		if (bookModel.getViewMode() == 2) {
			if (tableHandler.consumeFlingStart()) {
				notifyListeners(26, null);
			} else if (tableHandler.consumeFlingEnd()) {
				notifyListeners(27, null);
			}
		}
		return handled;
	}

	public void onBookChanged(BasicSprite sprite) {
		// The table is active only when the sprite given is this one; on activation it reports its
		// state again and clears any pressed item.
		isActive = equals(sprite);
		if (!isActive) {
        	lastTimeValue = -1;
        	if (tableHandler != null) {
        		tableHandler.setPressedIndex(-1);
        	}
		}
		else {
			notifyStateChanged();
			tableHandler.clearPressed();
			tableHandler.setPressedIndex(-1);
		}
	}

	@Override
	public void update2() {
	}

	/**
	 * Returns true while another frame is needed. The timers advance only while the model is not
	 * loading, and holdTime drops to 0 while it loads.
	 */
	@Override
	public boolean onUpdate(RenderTarget renderer, float deltaTime) {

        if (!bookModel.isLoading()) {
        	holdTime += deltaTime;
            pressProgress += deltaTime;
            fadeProgress += deltaTime;
            if (pressProgress >= 1) {
            	pressProgress = 1;
            }
            if (fadeProgress >= 1) {
            	fadeProgress = 1;
            }
        }
        else {
        	holdTime = 0f;
        }
		

        boolean readySprites = false;
    	readySprites = view.update(renderer.getTime());
        
        boolean dirty = spriteList.updateSprites(deltaTime, renderer.getTime());
       
        tableHandler.addScroll(deltaTime);
        
        // currentScroll moves toward targetScroll by a step based on half the frame time.
        currentScroll = AnimationUtils2.interpolateFrame(currentScroll, targetScroll, deltaTime * 0.5f);
        
        boolean sp1 = tableController.update(deltaTime);
        ((BookShelfSprite) tableController).swayAmount = getWaveValue();
        
        boolean anim = (pendingFrames > 0);

        dirty |= (sp1 || anim);
        ++frameCount;
        if (pendingFrames > 0) {
            --pendingFrames;
        }

        boolean b2 = update(renderer.getTime());
        dirty |= b2;
        	
    	// The table is hidden while the animator alpha is 0.
    	if (animator.getAlpha() == 0) {
    		setVisible(false);
    	}
    	else {
    		setVisible(true);
    	}
   
    	boolean bb = super.onUpdate(renderer, renderer.getTime());
    	dirty |= bb;
    	
        dirty |= scroller.animate(deltaTime);

        dirty |= cameraAnimator.update(renderer.getTime());

        updateSprites();

        // During a MODE_MULTI drag, the dragged sprite follows the finger every frame, even
        // without new touch events.
        if (touchState == MODE_MULTI && 
        		tableHandler.getState() == TableTouchHandler.STATE_DRAG) {
        	onPositionChanged(tableHandler.getTouchX(),
        			tableHandler.getTouchY(), false);
        }
        
		// Also keeps frames coming during the first second after resetHoldTimer, while the scroll
		// eases, while bit 1 of stateFlags is set, or while the camera moves.
		if (dirty || (holdTime > 0 && holdTime < 1.0f)|| (currentScroll != targetScroll) ||  (stateFlags & 1) == 1 || readySprites) {
			return true;
        }
        return false;
	}


    /**
     * Returns the shelf tint to full over 500, undoing animateCameraTo.
     */
    public void fadeIn() {
    	FloatRect color =
                new FloatRect(1.0F, 1.0F, 1.0F, 1.0F);
        cameraAnimator.startAnimation(
                color, CameraAnimator.DEFAULT_DURATION,
                null);
    }

    /**
     * Copies the sprite at index, sized to the zoom size, with tint alpha 1 and colour alpha 0,
     * and x scaled by (eyeZ - 0.7)/eyeZ: eyeZ 3.5 and x 100 give 80. Action 0 targets the open
     * position, 1 the remove position, each offset by camera Y.
     */
    public void animateItemTo(
    		int index,
    		int action,
    		BasicItem.ItemListener listener) {
        spriteList.getFocusRange().getStart();
        DeskTableItem sprite = ((DeskTableItem) spriteList
                .findSprite(index));
        AnimatedCamera c = view;
        float cameraY = c.unitsToPixels(c.targetY);
        DeskTableItem clone = new DeskTableItem(sprite);

        ((DeskTabSprite) getParent()).setPaused(true);
        LayoutScale config = LayoutScale.getInstance();
        clone.getScale().setWidth(config.getZoomWidth());
        clone.getScale().setHeight(config.getZoomHeight());
        clone.getTint().alpha = 1.0F;
        clone.getColor().alpha = 0.0F;
        float x = clone.getLocalPosition().x;
        Vector3 position = clone.getLocalPosition();
        float depth = view.eyeZ;
        position.x = x * (depth - 0.7F) / depth;
        if (action != 0) {
            if (action == 1) {
                clone.getPosition().x = config.getRemoveX();
                clone.getPosition().y = config.getRemoveY() + cameraY;
                clone.setDelays(500, 500, 500, 500);
            }
        } else {
            clone.getPosition().x = config.getOpenX();
            clone.getPosition().y = config.getOpenY() + cameraY;
            clone.setDelays(500, 500, 500, 500);
        }

        clone.setListener(listener);
        clone.beginAnimating();
        animatingSprite = clone;
        ((BookTableSprite2) spriteList).setSelectedSprite(clone);
    }

    @Override
    public void onRefresh() {
        spriteList.refresh();
    }

    public void resetLastDisplayedIndex() {
        lastDisplayedIndex = -1;
    }

    /**
     * Falls back to the cursor start when no index is remembered, keeps it for next time, jumps
     * the camera there at once, then starts animateScrollTo to the same Y.
     */
    @Override
    public void applyFocusedIndex() {
        int focusedIndex = lastDisplayedIndex;
        if (focusedIndex == -1) {
            focusedIndex = spriteList.getCursorRange().getStart();
        }

        lastDisplayedIndex = focusedIndex;
        
        if (focusedIndex != -1) {
            float targetX =
                    computeScrollOffset(focusedIndex);
            view.setTargetYAnimated(
                    targetX, 0L, null);
            view.applyTarget();
        }
        animateScrollTo(view.targetY, 1.0f, 0);
    }
	
	/**
	 * Clears the input state, turns scrolling and zooming back on and fades the tint back in.
	 */
	public void resetTableView() {
		tableHandler.resetInputState();
		setZoomEnabled(true);
		setScrollEnabled(true);
		fadeIn();
	}
	
	void postMessage(int type, Object data)
	{
		notifyListeners(type, data);
	}

	@Override
	public void onResume() {
		resumeGroup();
	}

	/**
	 * The model is stopped before the sprites are released; afterwards spriteList and
	 * tableController are null, so methods that use them must not be called.
	 */
	@Override
	public void onDestroy() {
		bookModel.stop();
		((BookShelfSprite) tableController).releaseSprites();
		spriteList.releaseSprites();
 		tableController = null;
		spriteList = null;
		super.onDestroy();
	}

	@Override
	public void onSleep() {
		spriteList.releaseSprites();
	}

	@Override
	public void onFlush() {
		// The lock on spriteList keeps the release from interleaving with other code that
		// synchronizes on it.
		synchronized (spriteList) {
    		super.onFlush();
    		spriteList.releaseSprites();
    	}
	}

	/**
	 * Sets the scroller target to 1, applies the camera target and sends MSG_SAVE(false).
	 */
	@Override
	public void onHide() {
		scroller.setTarget(1.0f);
		view.applyTarget();
        notifyListeners(MSG_SAVE, new Boolean(false));
	}

	/**
	 * The scroller target drops to 0 whenever this runs; listeners hear only when the table is
	 * active and mode is true.
	 */
	@Override
	public void setSelected(boolean mode) {	
		scroller.setTarget(0.0F);
		if (isActive  && mode) {
			notifyStateChanged();
			notifyListeners(MSG_SAVE, new Boolean(true));
		}
	}

	@Override
	public String getItemTitle() {
		int p = tableHandler.getSelectedIndex();
		// Uses the selected index, like onItemSelect; with no handle the title is null.
		ContentItem hp =
	            bookModel.getPageHandle(p);
		if (hp == null) {
            return null;
        }
        return hp
                .getTitle();
	}

	@Override
	public int getTouchState() {
		
		return touchState;
	}

	@Override
	public boolean isEditing() {
		return false;
	}

        /**
         * These one-line overrides route the tab interface to this table: onEvent calls setMode,
         * getCount returns touchState, getProgress returns the camera target Y, isEnabled returns
         * false, and onTouchUp releases the sprites.
         */
        @Override public void onLevelChanged(float level) { onScroll(level); }
        @Override public void onStateChanged(int state) { setLayoutMode(state); }
        @Override public int getValueFor(int x, int y) { return findItemAt(x, y); }
        @Override public float getLevelValue() { return computeScrollTarget(); }
        @Override public LayoutItem getItem() { return layout; }
        @Override public void onEvent(int event, Object param) { setMode(event, param); }
        @Override public void onTouchDown() { onRefresh(); }
        @Override public void onTouchUp() { onSleep(); }
        @Override public void onKey(int index) { onPageIndexChanged(index); }
        @Override public int getCount() { return getTouchState(); }
        @Override public float getProgress() { return getTargetY(); }
        @Override public boolean isEnabled() { return isEditing(); }
        @Override public void onDispose() { onDestroy(); }
        /** Menu entry 7's confirm (event 1) deletes the held book. */
        @Override public void onRecycle() { onItemRemove(); }
        @Override public void onRefresh2() { onRefresh(); }
        @Override public String getTabTitle() { return getTitle(); }
        /** The ring tells every tab which tab is now in front. */
        @Override public void attach(BasicSprite selected) { onBookChanged(selected); }
        /** The menu's secret entry for the held book. */
        @Override public void update() { onSecretSelect(); }
        /** The menu's open entry opens the held book as a tap opens it. */
        @Override public void openSelectedItem() { tableHandler.openSelectedItem(); }
        /** Told with every tab, the table shows its books again as refreshCurrentTab does. */
        @Override public void onTouch() { clearSelection(); }
        @Override public void resetTab() {}
        @Override public void hide() {}
    private String name;

    /** True once the model has been told the table is ready (setAutoPlay). */
    public boolean isReady() { return bookModel.isReady(); }

    /** The tab name DeskTabSprite gives this table ("Tab3"). */
    public void setName(String name) { this.name = name; }

    /** Refreshing the tab fades the last pressed book back to its normal colour. */
    public void clearSelection() { resetInput(); }

    /** True while the loader refreshes its data sets. */
    public boolean isBusy() { return bookModel.isLoading(); }

    /** True while the open or remove animation of a book clone runs. */
    public boolean isRunningAnimation() { return animatingSprite != null; }

    /** The book held on the table, the one the long press focused for the menu (getData). */
    public Object onItemHeld() { return getData(); }
}
