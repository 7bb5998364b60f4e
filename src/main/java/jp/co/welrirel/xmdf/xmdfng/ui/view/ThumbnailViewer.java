/*
 * Shows a thumbnail grid over the book and turns a tap on a thumbnail into a bookmark jump.
 * setThumbnailEventListener connects the grid to the caller's archive and to a readable database.
 * When the grid finishes loading it fades in, and a tap, a back press or a menu request hides it.
 * Hiding fades out first if the fade-in ran and then calls release; otherwise it releases at once.
 * release reports the end to the palet listener, makes the pending jump and drops its references,
 * after which thumbnailView is null and the listeners here do nothing.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.PaletEventListener;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.exapps.thumbnailview.ThumbnailView;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.db.dao.DaoFactory;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuPresenter;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectAnimations;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectManager;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.CompatStubs;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class ThumbnailViewer extends FrameLayout implements BrightnessRestorable {

    private ThumbnailView thumbnailView;
    private MenuManager menuController;
    private PaletEventListener paletListener;

    private ThumbnailEventListener callbacks;
    private boolean flagEnabled = false;
    /**
     * Set once the grid's fade-in starts and cleared in release; hideViewer checks it to decide
     * whether to fade out before releasing.
     */
    private boolean effectPending = false;

    /**
     * Bookmark of the tapped thumbnail, jumped to in release; null when nothing was tapped or the
     * tap had an empty position.
     */
    private BookmarkInfo pendingSelection = null;

    /**
     * Any request to show or hide the menu while the grid is up hides the grid instead, and
     * returning false refuses the menu change.
     */
    private MenuPresenter.MenuStateListener menuCallback = new MenuPresenter.MenuStateListener() {
        @Override
        public boolean allowsShow() {
            if (thumbnailView != null) {
                EffectManager.resumeEffect();
                hideViewer();
            }

            return false;
        }

        @Override
        public boolean allowsHide() {
            if (thumbnailView != null) {
                hideViewer();
            }

            return false;
        }

        @Override
        public boolean allowsBack() {
            return true;
        }

        @Override
        public void onMenuHidden() {
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (thumbnailView != null) {
                EffectManager.resumeEffect();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when the fade-out started by hideViewer ends, so in that case release happens
            // only after the animation.
            release();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private ThumbnailView.ThumbnailViewListener thumbnailListener = new ThumbnailView.ThumbnailViewListener() {
        @Override
        public void onItemClicked(String name, long id, int gtId) {
            if (thumbnailView != null) {
                EffectManager.resumeEffect();

                hideViewer();
                setSelectedItem((int) id, name);
            }
        }

        @Override
        public void onFinished() {
            if (thumbnailView != null) {
                // Records that a fade-in ran, so that hiding will fade out first.
                effectPending = true;
                EffectAnimations.fadeIn(thumbnailView);
            }
        }

        @Override
        public void onBackPressed() {
            if (thumbnailView != null) {
                hideViewer();
            }
        }
    };

    /**
     * Swallows every touch on this frame so that nothing beneath the grid reacts.
     */
    private OnTouchListener consumeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    public ThumbnailViewer(Context context) {
        super(context);
        initView();
    }

    public ThumbnailViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ThumbnailViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setThumbnailEventListener(ThumbnailEventListener callbacks) {
        this.callbacks = callbacks;
        if (callbacks != null) {
            // Captured here and checked again in release.
            flagEnabled = CompatStubs.isEnabled();

            Resources resource = getResources();
            String dbRepositoryModeKey = resource
                    .getString(ResourceIds.StringIds.database_name);

            menuController.setMode(3);

            DaoFactory daoFactory = DaoFactory.getInstance(getContext(),
                    dbRepositoryModeKey);
            SQLiteDatabase dbReadable = daoFactory
                    .getReadableDatabase(dbRepositoryModeKey);
            // The grid reads from the caller's archive and from the app database named by the
            // string resource.
            thumbnailView.setDataSource(callbacks.getCmcManager(),
                    dbReadable);
            thumbnailView.setContentsViewId(callbacks.getFirstViewId());
            thumbnailView.release();
            thumbnailView.setThumbnailViewListener(thumbnailListener);
        } else {
            // Clearing the listener tears the viewer down at once.
            release();
        }
    }

    @Override
    public void dismiss() {
        release();
    }

    public boolean canClose() {
        // Closing is allowed when no thumbnail is pending, or when the caller reports that the
        // pending bookmark matches.
        if ((pendingSelection != null) && (callbacks != null)) {
            return callbacks.matchesBookMark(pendingSelection);
        }

        return true;
    }

    public void setPaletEventListener(PaletEventListener listener) {
        paletListener = listener;
    }

    public void hideViewer() {
        if (effectPending) {
            // If the grid faded in, release waits for the fade-out to end through
            // animationListener.
            EffectAnimations.fadeOutWithListener(thumbnailView,
                    animationListener);
        } else {
            release();
        }

        // The menu is reset at once, even while a fade-out is still running.
        menuController.resetMenu();
    }

    private void release() {

        // The guard makes release run only once; later calls do nothing.
        if (thumbnailView != null) {

            if (flagEnabled) {
                CompatStubs.isAvailable();
            }

            thumbnailView.refresh();
            effectPending = false;

            EffectManager.pauseEffect();
            // paletListener is not null-checked here, so setPaletEventListener must be called
            // before the grid is released.
            paletListener.paletEnd(this);

            // The jump is made before callbacks is dropped.
            if ((pendingSelection != null) && (callbacks != null))
                callbacks.jumpToBookMarkAfterNavi(pendingSelection);

            callbacks = null;

            thumbnailView = null;

            pendingSelection = null;
        }
    }

    private void initView() {
        DeviceDisplayUtil.applySoftwareLayer(this);
        ViewGroup vgroup = (ViewGroup) (LayoutInflater.from(getContext()))
                .inflate(ResourceIds.LayoutIds.thumbnail_viewer, null);
        addView(vgroup);

        thumbnailView = (ThumbnailView) findViewById(ResourceIds.ViewIds.thumbnail_view);
        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) thumbnailView
                .getLayoutParams();
        float scale = ViewerUtils.getScaleFactor(getContext());
        // Models in list A get a fixed top margin of 40 px. Others scale the layout's top margin,
        // for example 20 × 1.5 = 30 px.
        if (DeviceDisplayUtil.isModelInListA()) {
            parms.setMargins(parms.leftMargin, 40, parms.rightMargin,
                    parms.bottomMargin);
        } else {
            parms.setMargins(parms.leftMargin,
                    (int) (parms.topMargin * scale), parms.rightMargin,
                    parms.bottomMargin);
        }

        menuController = MenuManager.getInstance();
        menuController.setOptionMenuController(menuCallback);
        // Hidden until the grid finishes loading and fades in.
        thumbnailView.setVisibility(View.INVISIBLE);
        setOnTouchListener(consumeTouchListener);
    }

    private void setSelectedItem(int viewId, String position) {
        BookmarkInfo tap = null;
        // An empty or null position leaves no pending selection and clears any earlier one.
        if (!TextUtils.isEmpty(position)) {
            tap = new BookmarkInfo();
            tap.setViewId(viewId);
            tap.setCurrentPosition(position);
        }

        pendingSelection = tap;
    }

    /** The page view that the thumbnails open on: its archive, first view and bookmark jump. */
    public interface ThumbnailEventListener {

        int getFirstViewId();

        boolean matchesBookMark(BookmarkInfo tap);

        void jumpToBookMarkAfterNavi(BookmarkInfo tap);

        BvaArchive getCmcManager();

    }

}
