/*
 * Hosts the desk's OpenGL scene: a GLSurfaceView that builds a DeskGLRenderer, puts a DisplayView
 * on it and makes a DeskTabGroup its root sprite, then forwards touch, key, sensor and lifecycle
 * events to them. Most public methods are null-guarded pass-throughs to the sprite group. The
 * context must be a DeskApp, because it is cast to one to open dialogs and to enable or disable
 * controls. Loading is ordered by the dataLoading flag: startDeleteExpired sets it and schedules
 * expired-content deletion on a worker thread, and startShowingData or replaceAllTapData re-post
 * themselves every 100 ms until that deletion clears it.
 */
package jp.co.welrirel.exapps.deskapp.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.sprite.group.DeskTabGroup;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.view.DisplayView;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;

public final class DeskGLView extends GLSurfaceView implements SensorEventListener {

    private static final String TAG = "DeskGLView";

    private RenderTarget engine;

    private DeskTabGroup spriteGroup;

    public boolean renderEnabled;

    /**
     * True from startDeleteExpired until deleteExpiredContents ends; while it is set,
     * startShowingData and replaceAllTapData defer themselves instead of loading.
     */
    private boolean dataLoading;

    /**
     * When true, deleteExpiredContents skips its error dialogs and control re-enabling; it is
     * cleared at the end of every deletion.
     */
    public boolean deleteInProgress;

    public boolean paused;

    /**
     * Carries deferred load requests: arg1 0 means startShowingData, and arg1 1 means
     * replaceAllTapData with needDisable boxed in obj.
     */
    private Handler replaceHandler;

    /**
     * Each message it handles starts one deletion of expired content on a new thread.
     */
    private Handler deleteHandler;

    public int[] invalidPosition;

    public DeskGLView(Context context) {
        this(context, null);
    }

    public DeskGLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeskGLView(Context context, AttributeSet attrs, int defStyle) {
        // GLSurfaceView has no three-argument constructor, so defStyle is used only when reading
        // the styled attributes below.
        super(context, attrs);
        this.renderEnabled = true;
        this.dataLoading = false;
        this.deleteInProgress = false;
        this.paused = false;
        // Retries showing or replacing the data once the expired-content deletion has finished
        this.replaceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // obj is read only on the replaceAllTapData branch, because only that method puts
                // a Boolean into it.
                if (msg.arg1 == 0) {
                    startShowingData();
                } else {
                    replaceAllTapData((Boolean) msg.obj);
                }
            }
        };
        // Both handlers use the no-argument Handler constructor, so they bind to the Looper of the
        // thread that runs this constructor, and deferred calls run there.
        deleteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // A new Thread is created for each message, so deletion runs off the handler's
                    // thread; the catch only logs a failed start.
                    new Thread(){
                        @Override
                        public void run() {
                            deleteExpiredContents();
                        }
                    }.start();
                } catch (Exception e) {
                    Logger.logError(TAG, "thread has been started before", e);
                }
            }
        };
        this.invalidPosition = new int[]{-1, -1};
        // LayoutScale must be initialised before the first onSurfaceChanged, which reads its scale
        // percentages to compute the field of view.
        LayoutScale.init(context, context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.GL_VIEW, defStyle, 0));
        // Removes any background drawable, which on a SurfaceView would cover the GL content.
        setBackgroundDrawable(null);
        setFocusable(true);
        // This must come before setRenderer, because GLSurfaceView rejects config changes once a
        // renderer is set; true asks for a config with a depth buffer.
        setEGLConfigChooser(true);
        this.engine = new DeskGLRenderer(this);
        setRenderer(engine);
        // The display view and the root sprite are both built with the engine, so they are
        // attached only after the renderer exists.
        engine.displayView = new DisplayView(context, engine, null);
        this.spriteGroup = new DeskTabGroup(context, engine, null);
        engine.setRootSprite(this.spriteGroup);
    }

    /**
     * Runs on the worker thread started by deleteHandler. If cleanup fails, it shows the
     * storage-full dialog or the generic error dialog and re-enables controls, unless
     * deleteInProgress is set. Either way, the release insert below is still attempted.
     */
    private void deleteExpiredContents() {
        Logger.logInfo(TAG, "deleteExpiredContents");
        try {
            ContentQueries.cleanExpiredContents(getContext());
        } catch (SQLiteFullException e) {
            Logger.logError(TAG, "delete expired contents SQLiteFullException", e);
            if (!this.deleteInProgress) {
                ((DeskApp) getContext()).closeProgressDialog();
                ((DeskApp) getContext()).openSdcardFullDialog();
                ((DeskApp) getContext()).setAllDisable(false);
            }
        } catch (Exception e) {
            Logger.logError(TAG, "delete expired contents exception", e);
            if (!this.deleteInProgress) {
                ((DeskApp) getContext()).closeProgressDialog();
                ((DeskApp) getContext()).openErrorDialog();
                ((DeskApp) getContext()).setAllDisable(false);
            }
        }
        Uri uri = null;
        try {
            // Inserts empty values at APP_URI with "release" appended; a failure here is only
            // logged.
            uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
            ((DeskApp) getContext()).getContentResolver().insert(uri, new ContentValues());
        } catch (Exception e2) {
            Logger.logError(TAG, "uri is null ", e2);
        }
        // Both flags are cleared whatever happened above, which lets deferred startShowingData and
        // replaceAllTapData calls go ahead on their next retry.
        this.dataLoading = false;
        this.deleteInProgress = false;
    }

    public void resetTapGroup() {
        if (this.spriteGroup != null) {
            this.spriteGroup.reset();
        }
    }

    public void refreshSprites() {
        // Unlike most pass-throughs this has no null check, so it must not be called after
        // releaseAll.
        this.spriteGroup.onRefresh();
    }

    public void setTapDraggable(boolean draggable) {
        if (this.spriteGroup != null) {
            this.spriteGroup.onVisibilityChange(draggable);
        }
    }

    public void selectTap(int tapNumber) {
        if (this.spriteGroup != null) {
            this.spriteGroup.selectTab(tapNumber);
        }
    }

    public void cancelSelection() {
        if (this.spriteGroup != null) {
            this.spriteGroup.redrawTools();
        }
    }

    /**
     * Same as cancelSelection, but it also queues a frame; both steps are skipped when the group
     * is null.
     */
    public void cancelSelectionAndRender() {
        if (this.spriteGroup != null) {
            this.spriteGroup.redrawTools();
            requestRender();
        }
    }

    public void reloadShelfInBackground() {
        // Runs on a new thread and keeps the progress dialog open across the group calls, which
        // are order-dependent: the group is stopped, its shelf reactivated, then started again,
        // and only then are controls re-enabled.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                String message = getContext().getResources().getString(ResourceIds.StringIds.PROGRESS_MESSAGE);
                ((DeskApp) getContext()).openProgressDialog(message);
                DeskGLView.this.spriteGroup.onTabsLoaded();
                DeskGLView.this.spriteGroup.onStop();
                DeskGLView.this.spriteGroup.setShelfActive(true);
                DeskGLView.this.spriteGroup.onStart();
                ((DeskApp) getContext()).closeProgressDialog();
                ((DeskApp) getContext()).setAllDisable(false);
            }
        };
        Thread thread = new Thread(action);
        try {
            thread.start();
        } catch (Exception e) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", e);
        }
    }

    /**
     * When needDisable is true, controls stay disabled after a successful reload and the caller
     * must re-enable them; after a SQLiteFullException they are not re-enabled here either.
     */
    public void replaceAllTapData(boolean needDisable) {
        Logger.logInfo(TAG, "replaceAllTapData Start!");
        // While deletion is still running, the call re-posts itself with arg1 1 and the flag boxed
        // in obj, and it retries every 100 ms until dataLoading is false.
        if (this.dataLoading) {
            Message msg = new Message();
            msg.arg1 = 1;
            msg.obj = new Boolean(needDisable);
            this.replaceHandler.sendMessageDelayed(msg, 100);
            return;
        }
        String message = getContext().getResources().getString(ResourceIds.StringIds.PROGRESS_MESSAGE);
        ((DeskApp) getContext()).openProgressDialog(message);
        if (this.spriteGroup != null) {
            try {
                this.spriteGroup.reloadTabs();
                this.spriteGroup.setShelfActive(true);
                // Runs only after reloadTabs and shelf reactivation succeed; it calls cancelTabs
                // on the group.
                saveTapData();
                ((DeskApp) getContext()).displayScrollBar(true);
                if (!needDisable) {
                    ((DeskApp) getContext()).setAllDisable(false);
                }
            } catch (SQLiteFullException e) {
                Logger.logError(TAG, "failed to replace the Shelf's Data.", e);
                // showErrorState closes the progress dialog before the storage-full dialog opens.
                showErrorState();
                ((DeskApp) getContext()).openSdcardFullDialog();
            }
            Logger.logInfo(TAG, "replaceAllTapData end!");
        }
    }

    public void resetGroupState() {
        if (this.spriteGroup != null) {
            this.spriteGroup.resetState();
        }
    }

    public void clearGroupData() {
        if (this.spriteGroup != null) {
            this.spriteGroup.onTabsLoaded();
        }
    }

    public void startUpdateThread() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // The null check is inside run, so a group released after the thread was started
                // is skipped rather than called.
                if (DeskGLView.this.spriteGroup != null) {
                    DeskGLView.this.spriteGroup.onTabsUnloaded();
                }
            }
        };
        Thread thread = new Thread(action);
        try {
            thread.start();
        } catch (Exception e) {
            Logger.logError(TAG, "security exception or the thread has been started before : ", e);
        }
    }

    public void hideTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.expandTabs();
        }
    }

    public void showTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.collapseTabs();
        }
    }

    public void setTapsVisible(boolean visible) {
        if (this.spriteGroup != null) {
            this.spriteGroup.setTabsEnabled(visible);
        }
    }

    public void prepareTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.toggleTabs();
        }
    }

    public void finishTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.showTabMenu();
        }
    }

    public void setTapsEnabled(boolean enabled) {
        if (this.spriteGroup != null) {
            this.spriteGroup.setShelfActive(enabled);
        }
    }

    public void closeTapMenu() {
        if (this.spriteGroup != null) {
            this.spriteGroup.hideTabMenu();
        }
    }

    /**
     * Unlike replaceAllTapData, controls are re-enabled on every path that is not deferred,
     * including a missing group and a storage-full failure.
     */
    public void startShowingData() {
        Logger.logInfo(TAG, "startShowingData Start!");
        // The call is deferred with arg1 0. For example, a call made 250 ms before deletion ends
        // finds loading still set at the 100 and 200 ms retries, then runs at the retry near 300
        // ms.
        if (this.dataLoading) {
            Message msg = new Message();
            msg.arg1 = 0;
            this.replaceHandler.sendMessageDelayed(msg, 100);
            return;
        }
        String message = getContext().getResources().getString(ResourceIds.StringIds.PROGRESS_MESSAGE);
        ((DeskApp) getContext()).openProgressDialog(message);
        if (this.spriteGroup != null) {
            try {
                this.spriteGroup.updateTabs();
            } catch (SQLiteFullException e) {
                Logger.logError(TAG, "Failed to load data.", e);
                showErrorState();
                ((DeskApp) getContext()).openSdcardFullDialog();
            }
            Logger.logInfo(TAG, "startShowingData end!");
        }
        ((DeskApp) getContext()).setAllDisable(false);
    }

    public void resumeTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.resumeTabs();
        }
    }

    public void updateTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.refreshToolIcons();
        }
    }

    public void renderTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.refreshToolIconInfo();
        }
    }

    public void stopGroupAnimation() {
        if (this.spriteGroup != null) {
            this.spriteGroup.showTabs();
        }
    }

    public void startGroupAnimation() {
        if (this.spriteGroup != null) {
            this.spriteGroup.showTabList();
        }
    }

    public void resetGroupView() {
        if (this.spriteGroup != null) {
            this.spriteGroup.hideTabs();
        }
    }

    public boolean isGroupBusy() {
        if (this.spriteGroup != null) {
            // Reports whether the tab panel is visible; it returns false once the group has been
            // released.
            return this.spriteGroup.isTabPanelVisible();
        }
        return false;
    }

    public void setGroupFlag(boolean visible) {
        if (this.spriteGroup != null) {
            this.spriteGroup.setToolVisible(visible);
        }
    }

    public float[] getAllTapTargetPosition() {
        if (this.spriteGroup != null) {
            // Returns the group's tab bounds array, or null after release.
            return this.spriteGroup.getTabBounds();
        }
        return null;
    }

    public String getOpenItemParentId() {
        if (this.spriteGroup != null) {
            return this.spriteGroup.getTabTitle();
        }
        return null;
    }

    public int getOpenTapId() {
        if (this.spriteGroup != null) {
            // Returns 0 when there is no group.
            return this.spriteGroup.getTabIndex();
        }
        return 0;
    }

    public void clearGroupSelection() {
        if (this.spriteGroup != null) {
            this.spriteGroup.resetTabs();
        }
    }

    public void clearEngineState() {
        if (this.engine != null) {
            this.engine.clearState();
        }
    }

    public void startDeleteExpired() {
        // Does nothing until DeskAppUtil.isServerSyncDone reports true.
        if (!DeskAppUtil.isServerSyncDone(getContext())) {
            return;
        }
        String message = getContext().getResources().getString(ResourceIds.StringIds.PROGRESS_MESSAGE);
        ((DeskApp) getContext()).openProgressDialog(message);
        // dataLoading is set at once, so loads requested during the 200 ms before the worker
        // starts are already deferred.
        this.dataLoading = true;
        this.deleteHandler.sendMessageDelayed(new Message(), 200);
    }

    public void reloadTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.onStart();
        }
    }

    public void reloadAllTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.onStop();
        }
    }

    public void setTapsAnimated(boolean animated) {
        if (this.spriteGroup != null) {
            this.spriteGroup.setTabsAnimated(animated);
        }
    }

    public void cleanupTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.refreshTabs();
        }
    }

    public void dropTaps() {
        if (this.spriteGroup != null) {
            this.spriteGroup.checkBookDetail();
        }
    }

    public boolean hasOpenTap() {
        if (this.spriteGroup != null) {
            // Returns true, not false, when the group has been released.
            return this.spriteGroup.isFrontmost();
        }
        return true;
    }

    public boolean isEngineActive() {
        if (this.engine != null) {
            return this.engine.isActive();
        }
        return false;
    }

    public void showErrorState() {
        // Both closing the progress dialog and dismissing the tab dialog are skipped when the
        // group is null.
        if (this.spriteGroup != null) {
            ((DeskApp) getContext()).closeProgressDialog();
            this.spriteGroup.dismissTabDialog();
        }
    }

    public void setNormalAfterDialogClosed() {
        // No null check, so this must not be called after releaseAll.
        this.spriteGroup.openTabs();
    }

    public void setParentId(String title) {
        if (this.spriteGroup != null) {
            this.spriteGroup.setTabTitle(title);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        if (((DeskApp) getContext()).mBookDetailIsShow) {
            return;
        }
        if (this.spriteGroup != null && this.spriteGroup.isToolVisible()) {
            return;
        }
        if (((DeskApp) getContext()).mOptionMenuIsShow) {
            return;
        }
    }

    public void saveTapData() {
        if (this.spriteGroup != null) {
            this.spriteGroup.cancelTabs();
        }
    }

    public void stopTapUpdates() {
        if (this.spriteGroup != null) {
            this.spriteGroup.clearTabs();
        }
    }

    public void moveTapTo(float[] position, String newPosition) {
        if (this.spriteGroup != null) {
            this.spriteGroup.setTabLabel(position, newPosition);
        }
    }

    public void resumeGroup() {
        if (this.spriteGroup != null) {
            this.spriteGroup.onResume();
        }
    }

    public void releaseAll() {
        if (this.engine != null) {
            this.engine.release();
        }
        // The group is released without a null check and then set to null, so this must run at
        // most once. Afterwards the null-guarded methods do nothing, and the unguarded ones throw
        // NullPointerException.
        this.spriteGroup.release();
        this.spriteGroup = null;
    }

    public void pauseEngine() {
        if (this.engine != null) {
            this.engine.pause();
        }
    }

    public void stopGroup() {
        if (this.spriteGroup != null) {
            this.spriteGroup.onStop2();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Sensor callbacks go straight to the engine, with no guard.
        this.engine.onAccuracyChanged(sensor, accuracy);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Asks for a frame so the scene is redrawn after the focus change.
        requestRender();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The engine sees each key first; the default view handling runs only when the engine does
        // not consume the event.
        if (this.engine.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same order as onKeyDown: the engine first, then the base view.
        if (this.engine.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // super.onPause pauses the GL rendering thread first, then the sprite group is paused.
        super.onPause();
        if (this.spriteGroup != null) {
            this.spriteGroup.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.spriteGroup != null) {
            this.spriteGroup.onResume();
        }
        // setDefaultFocusHighlightEnabled exists only from API 26, so the guard keeps older
        // systems from calling it. It turns off the default highlight that this focusable view
        // would otherwise draw.
        if (Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.engine.onSensorChanged(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The engine's result is returned unchanged; the base view's touch handling is never
        // called.
        return this.engine.onTouchEvent(event);
    }

    /**
     * Sends a back key release to the sprites, as the back key does.
     */
    public void goBack() {
        // Only the key release is sent, so the engine's key-down handling is not triggered.
        this.engine.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
