/*
 * GLSurfaceView.Renderer that runs each frame in onDrawFrame. It uploads the textures queued by
 * requestUpload, clears the screen, and lets the root frame fill a DisplayEvent. It then updates
 * and draws the listed frames and publishes the touch and key lists for the input methods.
 * Textures are registered in one list, uploaded only on the GL thread in loadTexture, and kept in
 * a weighted pool. A new surface or clearState marks every texture empty, so each one is uploaded
 * again when next used. The drawing colour is the product of the colour, the mode colour and
 * alpha, sent to GL premultiplied.
 */
package jp.co.welrirel.lib.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.welrirel.lib.display.pool.Pool;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.lib.display.texture.Texture;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.display.texture.TextureUtil;
import jp.co.welrirel.lib.display.view.DisplayView;

/**
 * The GL renderer of a display: it owns the textures, keeps the current colour, and each frame
 * asks the root frame which frames to update, draw and send touch and key events to.
 */
public class RenderTarget implements GLSurfaceView.Renderer {

    /** Texture weight the pool keeps before it recycles the least recently used ones. */
    private static final int TEXTURE_POOL_CAPACITY = 256;

    /**
     * The frames that take part in one frame, collected from the root frame's dispatchCommand.
     * Frames name the lists in several ways; each group of names is one list.
     */
    public static class DisplayEvent {
        public final ArrayList<DisplayFrame> drawList = new ArrayList<DisplayFrame>();
        public final ArrayList<DisplayFrame> renderTargets = drawList;
        public final ArrayList<DisplayFrame> drawables = drawList;
        public final ArrayList<DisplayFrame> draws = drawList;
        public final ArrayList<DisplayFrame> drawHandlers = drawList;
        public final ArrayList<DisplayFrame> frames = drawList;
        public final ArrayList<DisplayFrame> touchList = new ArrayList<DisplayFrame>();
        public final ArrayList<DisplayFrame> touchTargets = touchList;
        public final ArrayList<DisplayFrame> touchables = touchList;
        public final ArrayList<DisplayFrame> touchHandlers = touchList;
        public final ArrayList<DisplayFrame> keyTargets = new ArrayList<DisplayFrame>();
        public final ArrayList<DisplayFrame> keyHandlers = keyTargets;
        public final ArrayList<DisplayFrame> updateList = new ArrayList<DisplayFrame>();
        public final ArrayList<DisplayFrame> updates = updateList;

        /**
         * Only the four underlying lists are cleared; every other name refers to one of them.
         */
        void clear() {
            drawList.clear();
            touchList.clear();
            keyTargets.clear();
            updateList.clear();
        }
    }

    /**
     * Public and writable; requestRender reads it once into a local before using it.
     */
    public GLSurfaceView surfaceView;
    public DisplayView displayView;

    private final Context context;
    private final TextureCache textureCache;
    private final TextureUtil textureUtil = new TextureUtil();
    /**
     * Holds only ready textures: loadTexture adds a texture after a successful upload, and
     * unloadTexture removes it.
     */
    private final Pool<Texture2> texturePool = new Pool<Texture2>(TEXTURE_POOL_CAPACITY);
    /**
     * Every texture this renderer has seen, guarded by its own lock; onSurfaceCreated, clearState
     * and release walk it.
     */
    private final ArrayList<Texture2> textures = new ArrayList<Texture2>();
    /**
     * Filled from any thread by requestUpload and emptied on the GL thread at the start of each
     * frame.
     */
    private final ArrayList<Texture2> uploadQueue = new ArrayList<Texture2>();
    private final DisplayEvent event = new DisplayEvent();
    /**
     * Out parameter for uploadTexture, which leaves the new GL texture name in element 0.
     */
    private final int[] textureIds = new int[1];
    /**
     * Direct, native-order buffers, as GL client arrays need. Four vertices of 3 floats of 4 bytes
     * take 48 bytes, and four texture points of 2 floats take 32; drawQuad reuses both every time.
     */
    private final FloatBuffer quadVertices;
    private final FloatBuffer quadTexCoords;

    private DisplayFrame rootSprite;
    private GL11 gl;
    /**
     * Snapshots from the last frame, swapped under the lock on this. The input methods iterate a
     * snapshot outside the lock, because a published list is never changed afterwards.
     */
    private List<DisplayFrame> touchTargets = new ArrayList<DisplayFrame>();
    private List<DisplayFrame> keyTargets = new ArrayList<DisplayFrame>();
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Starts at construction, so the first frame's elapsed time counts from then.
     */
    private long frameTime = SystemClock.uptimeMillis();
    private boolean surfaceReady = false;
    private boolean paused = false;
    private boolean blending = false;

    /**
     * Set by setColor, setModeColor and setAlpha and combined in applyColor.
     */
    private float red = 1f, green = 1f, blue = 1f, colorAlpha = 1f;
    private float modeRed = 1f, modeGreen = 1f, modeBlue = 1f, modeAlpha = 1f;
    private float alpha = 1f;

    public RenderTarget(GLSurfaceView target) {
        this.surfaceView = target;
        this.context = target.getContext();
        this.textureCache = new TextureCache(context.getResources(), this);
        quadVertices = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadTexCoords = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public GL11 getGL11() {
        return gl;
    }

    public void setRootSprite(DisplayFrame root) {
        this.rootSprite = root;
    }

    public boolean isActive() {
        // False before the first surface, after release, and between pause and the next
        // onSurfaceCreated.
        return surfaceReady && !paused;
    }

    // ---- time

    /** The clock now. */
    public long currentTime() {
        return SystemClock.uptimeMillis();
    }

    public long getCurrentTime() {
        return currentTime();
    }

    /** The clock at the start of the frame being drawn. */
    public long getFrameTime() {
        return frameTime;
    }

    public long getTime() {
        return frameTime;
    }

    // ---- redraw

    public void requestRender() {
        // Local copy, because the public field may change between the null check and the call.
        GLSurfaceView view = surfaceView;
        if (view != null) {
            view.requestRender();
        }
    }

    public void invalidate() {
        requestRender();
    }

    // ---- GLSurfaceView.Renderer

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
        // The context must provide GL11; otherwise the cast fails.
        gl = (GL11) gl10;
        textureUtil.setGl(gl);
        surfaceReady = true;
        // A new surface also ends a pause.
        paused = false;
        // A new surface has none of the old texture ids.
        synchronized (textures) {
            for (Texture2 texture : textures) {
                texture.deleted = true;
                texture.setState(Texture2.STATE_EMPTY);
            }
        }
        ListenerHub.dispatchSurfaceCreated(this, gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Kept for setFov's aspect ratio and for the y flip in drawTexture.
        surfaceWidth = width;
        surfaceHeight = height;
        ListenerHub.dispatchSizeChanged(this, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GL11 gl = (GL11) gl10;
        // GL is taken again each frame, so texture work uses the current context.
        this.gl = gl;
        textureUtil.setGl(gl);
        long now = SystemClock.uptimeMillis();
        // Milliseconds since the previous frame, handed to each DisplayFrame's onUpdate.
        float elapsed = now - frameTime;
        frameTime = now;
        // Uploads come before any drawing, so a texture requested since the last frame can already
        // be bound in this one.
        uploadQueued();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        DisplayFrame root = rootSprite;
        if (root == null) {
            // Without a root frame the screen is only cleared, and the input snapshots stay as
            // they were.
            return;
        }
        // The lists are reused every frame and must be empty before the root frame fills them.
        event.clear();
        root.dispatchCommand(this, event);
        boolean animating = false;
        // All updates run before any drawing; animating becomes true if any onUpdate(this,
        // elapsed) returns true.
        for (DisplayFrame frame : event.updateList) {
            frame.onUpdate();
            animating |= frame.onUpdate(this, elapsed);
        }
        for (DisplayFrame frame : event.drawList) {
            if (frame.isVisible()) {
                // State is reset before each DisplayFrame draws, so colour, alpha or a blend left
                // by the previous one does not carry over.
                resetState();
                frame.onDraw(this, gl);
            }
        }
        synchronized (this) {
            // New lists rather than clearing the old ones, since the input thread may still be
            // walking the previous snapshot.
            touchTargets = new ArrayList<DisplayFrame>(event.touchList);
            keyTargets = new ArrayList<DisplayFrame>(event.keyTargets);
        }
        // A frame still moving asks for the next frame.
        if (animating) {
            requestRender();
        }
    }

    // ---- input

    /**
     * The frames drawn last are on top, so they are asked first, each only where it is
     * touchable; then the root frame, which hands the event down its own tree (the tab ring to
     * the tab in front).
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        List<DisplayFrame> targets;
        synchronized (this) {
            // Only the reference is read under the lock.
            targets = touchTargets;
        }
        for (int i = targets.size() - 1; i >= 0; i--) {
            DisplayFrame frame = targets.get(i);
            // The checks run in order, so onMotionEvent is called only for a visible, enabled
            // frame that the event's view coordinates hit.
            if (frame.isVisible() && frame.isInputEnabled()
                    && frame.isTouchable(motionEvent.getX(), motionEvent.getY())
                    && frame.onMotionEvent(motionEvent)) {
                // A handled event asks for a frame so that the change shows.
                requestRender();
                return true;
            }
        }
        DisplayFrame root = rootSprite;
        // The root is asked without the visibility or hit checks.
        if (root != null && root.onMotionEvent(motionEvent)) {
            requestRender();
            return true;
        }
        return false;
    }

    /** A key press goes like a touch: the key frames from the top, then the root frame's tree. */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        List<DisplayFrame> targets;
        synchronized (this) {
            targets = keyTargets;
        }
        // Key frames are tried from the last drawn, with no hit test.
        for (int i = targets.size() - 1; i >= 0; i--) {
            DisplayFrame frame = targets.get(i);
            if (frame.isVisible() && frame.isInputEnabled() && frame.onKeyDown(keyCode, keyEvent)) {
                requestRender();
                return true;
            }
        }
        DisplayFrame root = rootSprite;
        if (root != null && root.onKeyDown(keyCode, keyEvent)) {
            requestRender();
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        List<DisplayFrame> targets;
        synchronized (this) {
            targets = keyTargets;
        }
        for (int i = targets.size() - 1; i >= 0; i--) {
            DisplayFrame frame = targets.get(i);
            if (frame.isVisible() && frame.isInputEnabled() && frame.onKeyUp(keyCode, keyEvent)) {
                requestRender();
                return true;
            }
        }
        // The desk's tab ring and tab group act on the tracked release of BACK and MENU in their
        // onKeyDown.
        DisplayFrame root = rootSprite;
        // Other keys are not passed to the root when released.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
                && root != null && root.onKeyDown(keyCode, keyEvent)) {
            requestRender();
            return true;
        }
        return false;
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        ListenerHub.dispatchSensorEvent(this, sensorEvent);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // ---- life cycle

    public void pause() {
        // Leaves the textures alone; they stay until release or a new surface.
        paused = true;
        DisplayFrame root = rootSprite;
        if (root != null) {
            root.onPause();
        }
    }

    /** Frees every texture and tells every frame that the display is gone. */
    public void release() {
        // Cleared first, so isActive is false while everything is torn down.
        surfaceReady = false;
        synchronized (textures) {
            for (Texture2 texture : textures) {
                // Every registered texture is recycled, ready or not, and the list is emptied, so
                // textures registered later start a fresh list.
                texture.recycle();
            }
            textures.clear();
        }
        synchronized (uploadQueue) {
            // Pending uploads are dropped together with the textures.
            uploadQueue.clear();
        }
        texturePool.clear();
        textureCache.clear();
        // Listeners hear of the release before ListenerHub forgets them.
        ListenerHub.dispatchRelease();
        ListenerHub.clear();
    }

    /** Forgets the GL state: every texture is uploaded again when it is next used. */
    public void clearState() {
        // The same marking as onSurfaceCreated: deleted plus STATE_EMPTY makes loadTexture upload
        // again, and a texture that had failed gets another try.
        synchronized (textures) {
            for (Texture2 texture : textures) {
                texture.deleted = true;
                texture.setState(Texture2.STATE_EMPTY);
            }
        }
        resetState();
    }

    // ---- textures

    /** The texture of a drawable resource, made once. */
    public Texture getTexture(int resourceId) {
        return textureCache.getTexture(resourceId, true, Bitmap.Config.ARGB_8888);
    }

    public Texture2 loadTexture(int resourceId, boolean isPrimaryImage) {
        return textureCache.getTexture(resourceId, isPrimaryImage, Bitmap.Config.ARGB_8888);
    }

    /** A resource texture that several sprites share; it is never recycled by the pool. */
    public Texture2 loadSharedTexture(int resourceId) {
        Texture2 texture = textureCache.getTexture(resourceId, true, Bitmap.Config.ARGB_8888);
        if (texture != null) {
            texture.setPinned(true);
        }
        return texture;
    }

    public void registerTexture(Texture2 texture) {
        synchronized (textures) {
            // The contains check keeps each texture in the list once, however often it is
            // registered.
            if (!textures.contains(texture)) {
                textures.add(texture);
            }
        }
    }

    /** Queues the texture for upload on the next frame. */
    public void requestUpload(Texture2 texture) {
        // A ready texture needs no upload, and null is ignored.
        if (texture == null || texture.isReady()) {
            return;
        }
        // Registered before it is queued, so a surface loss while it waits still marks it empty.
        registerTexture(texture);
        synchronized (uploadQueue) {
            if (!uploadQueue.contains(texture)) {
                uploadQueue.add(texture);
            }
        }
        // Asks for a frame, because the upload happens only inside onDrawFrame.
        requestRender();
    }

    public void requestLoad(Texture2 texture) {
        requestUpload(texture);
    }

    public void requestTexture(Texture2 texture) {
        requestUpload(texture);
    }

    private void uploadQueued() {
        ArrayList<Texture2> queued;
        synchronized (uploadQueue) {
            // The queue is copied and emptied under the lock and loaded outside it, so other
            // threads can queue while uploads run; a texture queued during the loop waits for the
            // next frame.
            queued = new ArrayList<Texture2>(uploadQueue);
            uploadQueue.clear();
        }
        for (Texture2 texture : queued) {
            loadTexture(texture);
        }
    }

    /**
     * Makes the texture ready on the GL thread: decodes its bitmap and uploads it. Returns
     * whether the texture can be drawn.
     */
    public boolean loadTexture(Texture2 texture) {
        if (texture == null) {
            return false;
        }
        // Both must hold: a ready texture that is marked deleted is uploaded again.
        if (texture.isReady() && !texture.deleted) {
            return true;
        }
        // No upload happens before the first surface. A failed texture stays failed until
        // clearState or a new surface resets it to STATE_EMPTY.
        if (gl == null || texture.getState() == Texture2.STATE_FAILED) {
            return false;
        }
        registerTexture(texture);
        // The states run LOADING, then LOADED once a bitmap exists, then READY, or FAILED at
        // either step; updateState is called after READY and after FAILED.
        texture.setState(Texture2.STATE_LOADING);
        // The bitmap is decoded only when it is missing or recycled, so a bitmap kept from before
        // a surface loss is uploaded as it is.
        if (texture.bitmap == null || texture.bitmap.isRecycled()) {
            textureUtil.prepareBitmap(texture);
        }
        if (texture.bitmap == null) {
            texture.setState(Texture2.STATE_FAILED);
            texture.updateState();
            return false;
        }
        texture.setState(Texture2.STATE_LOADED);
        int error = textureUtil.uploadTexture(texture, textureIds);
        if (error != GL10.GL_NO_ERROR) {
            // A failed upload also marks the texture deleted, so it never counts as drawable.
            texture.deleted = true;
            texture.setState(Texture2.STATE_FAILED);
            texture.updateState();
            return false;
        }
        // The new GL name is copied in before the state turns READY.
        texture.textureId = textureIds[0];
        texture.deleted = false;
        texture.setGl(gl);
        texture.setState(Texture2.STATE_READY);
        texture.updateState();
        // Only a texture that reached READY enters the pool.
        texturePool.put(texture);
        return true;
    }

    public boolean loadTextTexture(TextTexture texture) {
        return loadTexture(texture);
    }

    public void unloadTexture(Texture2 texture) {
        if (texture == null) {
            return;
        }
        // The texture stays registered, so a new surface still marks it empty.
        texturePool.remove(texture);
        texture.recycle();
    }

    /** Marks the texture as just used, so the pool keeps it longest. */
    public void markUsed(Texture2 texture) {
        // Only ready textures go into the pool.
        if (texture != null && texture.isReady()) {
            texturePool.put(texture);
        }
    }

    /** Sets how much the texture weighs in the pool: a higher level stays longer. */
    public void setTextureLevel(Texture2 texture, int level) {
        if (texture != null) {
            // The weight is stored first, so markUsed puts the texture into the pool with it; a
            // texture that is not ready only gets the weight.
            texture.setWeight(level);
            markUsed(texture);
        }
    }

    public void setTextureIndex(Texture2 texture, int level) {
        setTextureLevel(texture, level);
    }

    /** Binds the texture on unit 0, uploading it first when needed. */
    public boolean bindTexture(Texture2 texture) {
        // loadTexture may upload right here on the GL thread, so binding also works for a texture
        // that was never queued.
        if (!loadTexture(texture)) {
            return false;
        }
        // Texturing is enabled before the bind; if the bind reports an error, the texture is not
        // marked used.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (textureUtil.bindTexture(texture) != GL10.GL_NO_ERROR) {
            return false;
        }
        markUsed(texture);
        return true;
    }

    /** Binds both textures and mixes them: ratio 0 shows the first, 1 the second. */
    public boolean blendTextures(Texture2 from, Texture2 to, float ratio) {
        if (!loadTexture(from) || !loadTexture(to)) {
            return false;
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Both textures must load first. blending records whether the combine setup succeeded,
        // which is what endBlend checks.
        blending = textureUtil.setupCombine(from, to, ratio);
        if (blending) {
            markUsed(from);
            markUsed(to);
        }
        return blending;
    }

    public boolean bindBlended(Texture2 from, Texture2 to, float ratio) {
        return blendTextures(from, to, ratio);
    }

    /** Turns the second texture unit off again after a blend. */
    public void endBlend() {
        // Does nothing unless the last blendTextures set up the combine, so it is cheap to call
        // after every draw.
        if (blending && gl != null) {
            textureUtil.disableTexture();
            blending = false;
        }
    }

    public void endLayer() {
        endBlend();
        resetState();
    }

    // ---- colour

    public void setColor(float r, float g, float b, float a) {
        red = r;
        green = g;
        blue = b;
        colorAlpha = a;
        applyColor();
    }

    public void setTint(float r, float g, float b, float a) {
        setColor(r, g, b, a);
    }

    /** The display mode colour (white, or dim for an inactive frame) that multiplies the colour. */
    public void setModeColor(float r, float g, float b, float a) {
        modeRed = r;
        modeGreen = g;
        modeBlue = b;
        modeAlpha = a;
        applyColor();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        applyColor();
    }

    public void setOpacity(float opacity) {
        setAlpha(opacity);
    }

    public void resetAlpha() {
        setAlpha(1f);
    }

    /** White, opaque and undimmed, with no blend unit left on. */
    public void resetState() {
        endBlend();
        // The colour reaches GL at once when there is a context.
        red = green = blue = colorAlpha = 1f;
        modeRed = modeGreen = modeBlue = modeAlpha = 1f;
        alpha = 1f;
        applyColor();
    }

    private void applyColor() {
        // Without a context the values are only stored, and they reach GL on the next applyColor.
        if (gl != null) {
            // Premultiplied to match the GL_ONE source factor in beginBatch: colour (1, 0.5, 0.5,
            // 1) with mode alpha 0.5 and alpha 0.8 gives a = 0.4 and glColor (0.4, 0.2, 0.2, 0.4).
            float a = colorAlpha * modeAlpha * alpha;
            gl.glColor4f(red * modeRed * a, green * modeGreen * a, blue * modeBlue * a, a);
        }
    }

    // ---- projection

    public void setFov(float fovDegrees) {
        // Skipped until a surface with a height exists, which also keeps the aspect ratio from
        // dividing by zero.
        if (gl == null || surfaceHeight == 0) {
            return;
        }
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // An 800 by 480 surface gives an aspect of about 1.67; the near plane is at 0.1 and the
        // far plane at 100.
        GLU.gluPerspective(gl, fovDegrees, (float) surfaceWidth / surfaceHeight, 0.1f, 100.0f);
        // Leaves the model-view matrix current for the drawing that follows.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    public void applyProjection(float fovDegrees) {
        setFov(fovDegrees);
    }

    // ---- drawing

    /** Sets up the state for textured drawing: texturing, blending and the vertex arrays. */
    public void beginBatch() {
        if (gl == null) {
            return;
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // ONE and ONE_MINUS_SRC_ALPHA expect premultiplied colour, which is what applyColor sends.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // MODULATE multiplies each texel by the current colour, so setColor and setAlpha tint and
        // fade textured draws.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        applyColor();
    }

    public void prepareTextureDraw() {
        beginBatch();
    }

    /** Draws the bound texture as a quad at depth z, in the texture's used area. */
    public void drawQuad(float x, float y, float z, float w, float h) {
        if (gl == null) {
            return;
        }
        quadVertices.clear();
        // Corner order for a triangle strip, (x, y), (x + w, y), (x, y + h), (x + w, y + h),
        // giving two triangles that share a diagonal.
        quadVertices.put(new float[] { x, y, z, x + w, y, z, x, y + h, z, x + w, y + h, z });
        quadVertices.position(0);
        quadTexCoords.clear();
        // The texture's top row (v 0) maps to y + h and its bottom row to y, which shows the image
        // upright when y grows upward.
        quadTexCoords.put(new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
        // Both buffers are rewound after put, because GL reads from the current position.
        quadTexCoords.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Draws the texture in screen pixels, top left at x, y. */
    public void drawTexture(Texture2 texture, float x, float y, float w, float h) {
        if (!bindTexture(texture)) {
            return;
        }
        // The colour is sent again just before the draw. glDrawTexfOES takes window coordinates
        // from the bottom left, so the top-left y is flipped: on a surface 800 high, y 100 and h
        // 50 give 650.
        applyColor();
        ((GL11Ext) gl).glDrawTexfOES(x, surfaceHeight - y - h, 0f, w, h);
    }

    /** Draws the prepared texture with its level, keeping it in the pool at that level. */
    public void drawTexture(Texture2 texture, int level) {
        // The level is set before binding, so the pool holds the texture at that weight.
        setTextureLevel(texture, level);
        bindTexture(texture);
    }

    /** Uploads the texture now instead of on a later frame. */
    public void drawTextureDirect(Texture2 texture) {
        loadTexture(texture);
    }

    public void drawText(TextTexture texture, float x, float y) {
        // Drawn at the text texture's own width and height; null draws nothing.
        if (texture != null) {
            drawTexture(texture, x, y, texture.getWidth(), texture.getHeight());
        }
    }

    /** Draws one texture fading into the other: rate 0 shows from, 1 shows to. */
    public void blendTextures(Texture2 from, Texture2 to, float rate, float x, float y, float z,
            float w, float h) {
        // Both layers are drawn with drawTexture at x, y, w, h, and the alpha saved here is
        // restored at the end. At alpha 1 and rate 0.25, from draws at 0.75 and to at 0.25.
        float saved = alpha;
        // At rate 0 only from is drawn, and at rate 1 only to.
        if (from != null && rate < 1f) {
            setAlpha(saved * (1f - rate));
            drawTexture(from, x, y, w, h);
        }
        if (to != null && rate > 0f) {
            setAlpha(saved * rate);
            drawTexture(to, x, y, w, h);
        }
        setAlpha(saved);
    }

    public void drawCrossFade(Texture2 from, Texture2 to, float rate, float x, float y, float z,
            float w, float h) {
        blendTextures(from, to, rate, x, y, z, w, h);
    }
    public void setProjection(float fovDegrees) {
        setFov(fovDegrees);
    }
}
