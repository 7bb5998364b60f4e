/*
 * Provides the base for an element drawn on an OpenGL surface: it holds the context, the render
 * target and an optional parent frame, and receives lifecycle, surface, draw, touch, key, sensor,
 * gesture and update callbacks. Many hooks are chains in which a public entry point calls a
 * differently named method, which calls the next, ending in an empty or false-returning default,
 * so a subclass can override whichever link it uses. The constructor registers the frame with
 * ListenerHub and release unregisters it. Value listeners are kept without duplicates and are
 * called by notifyListeners, and the active flag decides which colour renderMode holds.
 */
package jp.co.welrirel.lib.display;

import android.content.Context;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;

public abstract class DisplayFrame {
    /**
     * Scoring function stored by setCallback in the callback field; subclasses read it from there.
     */
    public interface Scorer { float score(DisplayFrame frame); }
    
    protected boolean visible = true;
    
    protected boolean active = true;
    /**
     * Starts at the white value; updateRenderMode switches it between the white and dim values.
     */
    protected FloatRect renderMode = LayoutScale.colorWhite;
    protected Context context;
    /**
     * May be null; requestRedraw and runOnGlThread then do nothing.
     */
    protected RenderTarget engine;
    protected Scorer callback;
    
    private boolean inputEnabled = true;
    private List<ValueListener> listeners;
    private DisplayFrame parent;

    public DisplayFrame(Context context, RenderTarget engine, DisplayFrame parent) {
        this.context = context;
        this.engine = engine;
        this.parent = parent;

        // The list must exist before registration, since addListener and notifyListeners use it
        // without a null check; register receives this frame before any subclass constructor body
        // has run.
        listeners = new ArrayList<ValueListener>();
        ListenerHub.register(this);
    }

    public void addListener(ValueListener listener) {
        // contains compares with equals, so adding an equal listener again is ignored and it is
        // still called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void clearListeners(){
    	listeners.clear();
    }

    public boolean onTouchAt(float x, float y) {
        return true;
    }

    public void onSurfaceCreated(RenderTarget renderer, GL11 gl) {
        // Surface creation reaches only loadTextures, whose default is empty, so texture loading
        // belongs in a subclass override there.
        loadTextures(renderer, gl);
    }

    /** The back-number sprites' name for onSurfaceCreated. */
    public void loadTextures(RenderTarget renderer, GL11 gl) {}

    /**
     * GLSurfaceViewのリサイズ時の処理
     */
    public void onSurfaceChanged(RenderTarget renderer, int width, int height) {
        // Resize passes through onSizeChanged, onLayout and onViewportChanged in that order; an
        // override of a middle link that skips super stops the later links from running.
        onSizeChanged(renderer, width, height);
    }

    /** The desk sprites' name for onSurfaceChanged. */
    public void onSizeChanged(RenderTarget renderer, int width, int height) {
        onLayout(renderer, width, height);
    }

    /** The magazine sprites' name for onSurfaceChanged. */
    public void onLayout(RenderTarget renderer, int width, int height) {
        onViewportChanged(renderer, width, height);
    }

    /** The magazine list's name for onSurfaceChanged. */
    public void onViewportChanged(RenderTarget renderer, int width, int height) {}

    /**
     * GLSurfaceViewの描画処理
     */
    abstract public void onDraw(RenderTarget renderer, GL11 gl);

    public void onPause() {}
    public void onStart() {}
    public void onStop() {}

    abstract public void onDispose();


    public Context getContext() {
        return context;
    }

    public DisplayFrame getParent() {
        return parent;
    }

    /**
     * 画面の表示更新要求
     */
    public void requestRedraw() {
        // Reads the field once into a local, so the null check and the call use the same reference
        // even if the field changes meanwhile.
        RenderTarget engine = this.engine;
        if (engine != null) {
            engine.requestRender();
        }
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }
    public boolean onMotionEvent(MotionEvent event) {
        // Ends in onTouchEvent, whose default returns false, meaning the event is not consumed.
        return onTouchEvent(event);
    }

    /** The desk sprites' name for onMotionEvent. */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * センサー値の変化時の処理
     *
     * @param event センサーイベント
     */
    abstract public void onSensorChanged(RenderTarget renderer, SensorEvent event);


    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

    abstract public boolean onKeyDown(int keyCode, KeyEvent event);

    abstract public boolean onKeyUp(int keyCode, KeyEvent event);

    public void onEnter() {}

    public void onExit() {}

    public void onShow() {}
    public void onHide() {}

    protected void onVisibilityChanged(boolean visible) {}

    public void onUpdate() {}

    /**
     * Delegates to onScroll, which returns false by default.
     */
    public boolean onGesture(RenderTarget sender, float rate) { return onScroll(sender, rate); }

    /** The back-number sprites' name for onGesture. */
    public boolean onScroll(RenderTarget sender, float rate) { return false; }

    /**
     * GLスレッドで処理を実行する
     */
    protected void runOnGlThread(Runnable task) {
        // queueEvent runs the task later on the GL thread; when the engine or its surfaceView is
        // null the task is dropped without running.
        RenderTarget engine = this.engine;
        if (engine != null) {
            GLSurfaceView view = engine.surfaceView;
            if (view != null) {
                view.queueEvent(task);
            }
        }
    }

    /**
     * パラメータが変更されたことを通知
     */
    protected void notifyListeners(int eventCode, Object param) {
        // Listeners are called in the order they were added, each with the same code and
        // parameter.
        for(ValueListener listener: listeners) {
            listener.onValueChanged(eventCode, param);
        }
    }

    /**
     * Passes through onViewChanged, collectFrames, onDisplayEvent, registerDrawables and
     * registerTo down to registerEvents, whose default is empty.
     */
    public void dispatchCommand(RenderTarget sender, RenderTarget.DisplayEvent code) {
        onViewChanged(sender, code);
    }

    /** The desk tables' name for dispatchCommand. */
    public void onViewChanged(RenderTarget sender, RenderTarget.DisplayEvent code) {
        collectFrames(sender, code);
    }

    /** The desk tab ring's name for dispatchCommand. */
    public void collectFrames(RenderTarget sender, RenderTarget.DisplayEvent code) {
        onDisplayEvent(sender, code);
    }

    /** The magazine sprites' name for dispatchCommand. */
    public void onDisplayEvent(RenderTarget sender, RenderTarget.DisplayEvent code) {
        registerDrawables(sender, code);
    }

    /** The desk tab's name for dispatchCommand. */
    public void registerDrawables(RenderTarget sender, RenderTarget.DisplayEvent code) {
        registerTo(sender, code);
    }

    /** The desk overlay's name for dispatchCommand. */
    public void registerTo(RenderTarget sender, RenderTarget.DisplayEvent code) {
        registerEvents(sender, code);
    }

    /**
     * The desk sprites' and views' name for dispatchCommand; last, so that the overlay's
     * registerTo reaches its buttons and the tab group's onViewChanged reaches the ring's own.
     */
    public void registerEvents(RenderTarget sender, RenderTarget.DisplayEvent code) {}

    /** Draws this frame from its parent's draw; the desk sprites' name for onDraw. */
    public void onDrawGL(RenderTarget renderer, GL11 gl) {
        onDraw(renderer, gl);
    }

    /** Advances this frame by elapsed; true while it still changes. */
    public boolean onUpdate(RenderTarget renderer, float elapsed) {
        // Distinct from the no-argument onUpdate; this one ends in onFrame, whose default false
        // reports that nothing is still changing.
        return onFrame(renderer, elapsed);
    }

    /** The back-number sprites' name for onUpdate. */
    public boolean onFrame(RenderTarget renderer, float elapsed) {
        return false;
    }

    /** The desk sprites' name for onTouchAt. */
    public boolean isTouchable(float x, float y) {
        return onTouchAt(x, y);
    }

    public void onResume() {}

    public void removeListener(ValueListener listener) {
        listeners.remove(listener);
    }

    public void setCallback(Scorer scoreFunction) {
        callback = scoreFunction;
    }

    public void setActive(boolean active) {
        applyActive(active, false);
    }

    public void applyActive(boolean active, boolean force) {
        // The flag is stored first, then renderMode is recomputed from the same values.
        this.active = active;
        updateRenderMode(active, force);
    }

    protected void updateRenderMode(boolean active, boolean force) {
        // Dim is chosen only when both are false: active false with force false gives dim, active
        // false with force true gives white, and active true gives white either way.
        if (!active && !force) {
            renderMode = LayoutScale.colorDim;
        } else {
            renderMode = LayoutScale.colorWhite;
        }
    }

    public void setInputEnabled(boolean inputEnable) {
        this.inputEnabled = inputEnable;
    }

    public void setVisible(boolean visible) {
        // onVisibilityChanged fires only on a real change, so calling setVisible(false) twice
        // calls it once.
        if (this.visible != visible){
            this.visible = visible;
            onVisibilityChanged(visible);
        }
    }

    public void release() {
        // Undoes the constructor's registration; the listener list is left as it is, and
        // clearListeners empties it.
        ListenerHub.unregister(this);
    }
}
