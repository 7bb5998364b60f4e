/*
 * Bridges canvas-style drawing calls from JavaScript in a WebView to an Android Canvas that an
 * EventListener supplies. Each @JavascriptInterface method checks its arguments and posts a
 * message to mDrawCanvasJSHandler. That handler's handleMessage runs on the thread that built this
 * object and makes every canvas, paint and image-cache change there; drawImage and fillRect first
 * poll isBusy() until the listener reports idle. ImageManager decodes each image on a new thread,
 * which reads the bytes through the listener, decodes and optionally scales them, then posts the
 * task back so the bitmap is cached and the page's onImageLoaded(name, status) is called.
 * initialize must run before any call has an effect, and releaseMemory stops further work and
 * recycles the cached bitmaps.
 */
package jp.co.welrirel.xmdf.xmdfng.js;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTMLWebViewからJavaScript経由で呼び出される関数を提供する。
 */
public class DrawCanvasJSInterface {
    private static final String DRAWCANVAS_LOG_TAG = "DRAWCANVAS JS";

    private EventListener mDrawCanvasJSInterfaceEventListener = null;
    private ExceptionListener mDrawCanvasJSInterfaceExceptionListener = null;
    private LogListener mDrawCanvasJSInterfaceLogListener = null;
    /**
     * Gate checked by every JavaScript entry point, both handlers' work paths and the logger;
     * false until initialize and again after releaseMemory.
     */
    private boolean mIsActive = false;
    /**
     * A message is forwarded only when this threshold is at or below the message's level. With the
     * value fixed at ERROR (2) here, info (0) and warn (1) messages are dropped and only errors
     * reach the LogListener.
     */
    private int mOutputLogLevel = JS_OUTPUTLOG_ERROR;

    /**
     * Holds decoded bitmaps by image name and runs the decodes; set to null by releaseMemory,
     * after which image lookups and draws are skipped.
     */
    private ImageManager mImageManager = new ImageManager();
    /**
     * Used for every drawImage; initialize turns on bitmap filtering so scaled source rectangles
     * are smoothed.
     */
    private Paint mPaintDrawBitmap = new Paint();
    /**
     * Replaced by a copy of the Paint sent through setFillStyle; fillRect draws with whatever
     * paint is current when its message is handled.
     */
    private Paint mPaintFillRect = new Paint();

    //JavaScriptからの要求を生成元スレッドで処理するハンドラ
    private Handler mDrawCanvasJSHandler = new Handler() {

        // The no-argument Handler binds to the Looper of the thread that constructs
        // DrawCanvasJSInterface, so the JavaScript bridge thread only queues work and all drawing
        // happens on that one thread in send order.
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued when releaseMemory runs are dropped here, even though
            // releaseMemory also removes them.
            if (mIsActive == false) return;

            try {
                switch (msg.what) {
                    case JS_CREATE_INTERNAL_CANVAS: //createInternalCanvas
                        if (msg.obj == null || (msg.obj instanceof InternalCanvasInfo) == false) break;
                        if (mDrawCanvasJSInterfaceEventListener == null) break;
                        InternalCanvasInfo canvasInfo = (InternalCanvasInfo) msg.obj;
                        // Kept so getBackColor and the COPY composite mode in drawImage use the
                        // same color the canvas was filled with.
                        mInternalCanvasColor = canvasInfo.canvasColor;
                        mDrawCanvasJSInterfaceEventListener.fillCanvasRect(canvasInfo.canvasRect, canvasInfo.canvasColor);
                        break;

                    case JS_DECODE_IMAGE: //decodeImage
                        if (msg.obj == null || (msg.obj instanceof ImageDecodeRequest) == false) break;
                        if (mImageManager == null || mDrawCanvasJSInterfaceEventListener == null) break;

                        ImageDecodeRequest decodeInfo = (ImageDecodeRequest) msg.obj;
                        // The WebView is needed both as a liveness check and to call back into the
                        // page when the image is ready.
                        WebView webBasicView = mDrawCanvasJSInterfaceEventListener.getWebView();
                        outputInfoMessage("HtmlWebViewdecode start: imageName=" + decodeInfo.imageName + " path=" + decodeInfo.path + " width=" + decodeInfo.width + " height=" + decodeInfo.height + " scalingFlag=" + decodeInfo.scalingFlag);
                        if (webBasicView == null) { //見つからない場合デコード不要(onImageLoaded呼ばない)
                            outputInfoMessage("HtmlWebViewdecode abort: no webBasicView found!");
                            break;
                        }

                        // A cached image is answered at once with status 0 (STATUS_OK) instead of
                        // being decoded again.
                        if (mImageManager.getBitmap(decodeInfo.imageName) != null) {
                            outputInfoMessage("HtmlWebViewalready decoded!");
                            synchronized (webBasicView) {
                                // The image name goes through toJsStringLiteral so any quote or
                                // backslash in it is escaped and cannot break the generated
                                // script.
                                webBasicView.loadUrl("javascript:onImageLoaded(" + toJsStringLiteral(decodeInfo.imageName) + ",0)");
                            }
                            break;
                        }

                        // Returns at once; the page hears the result later from ImageManager's
                        // decodeHandler through onImageLoaded.
                        mImageManager.startDecode(decodeInfo.imageName, decodeInfo.path, decodeInfo.width, decodeInfo.height, decodeInfo.scalingFlag);
                        break;

                    case JS_DELETE_IMAGE: //deleteImage
                        if (msg.obj == null || (msg.obj instanceof String) == false) break;
                        if (mImageManager == null) break;

                        String imageName = (String) msg.obj;
                        // Recycles the cached bitmap and cancels any decode still running for this
                        // name.
                        mImageManager.deleteBitmap(imageName);
                        break;

                    case JS_DRAW_IMAGE: //drawImage
                        if (msg.obj == null || (msg.obj instanceof DrawImageRequest) == false) break;
                        if (mImageManager == null || mDrawCanvasJSInterfaceEventListener == null) break;

                        DrawImageRequest drawInfo = (DrawImageRequest) msg.obj;

                        // Drawing proceeds only while the listener still has a WebView; without
                        // one the request is dropped silently.
                        if (mDrawCanvasJSInterfaceEventListener.getWebView() != null) {
                            Canvas canvas = mDrawCanvasJSInterfaceEventListener.getCanvas();
                            if (canvas == null) {
                                outputInfoMessage("HtmlWebViewJS_DRAW_IMAGE: target canvas null!");
                                break;
                            }

                            // Locking the Canvas object serializes this draw with any other code
                            // that synchronizes on the same Canvas; each break below leaves the
                            // switch and releases the lock.
                            synchronized (canvas) {
                                Bitmap bitmapMaster = mImageManager.getBitmap(drawInfo.imageName);
                                if (bitmapMaster == null) {
                                    outputInfoMessage("HtmlWebViewJS_DRAW_IMAGE: bitmap null!");
                                    break;
                                }

                                //描画内容が無ければ無駄処理
                                if ((drawInfo.dstRect.left + drawInfo.dstRect.width()) <= 0 || (drawInfo.dstRect.top + drawInfo.dstRect.height()) <= 0 || drawInfo.dstRect.left >= canvas.getWidth() || drawInfo.dstRect.top >= canvas.getHeight()) {
                                    // For example, dstRect left -50 with width 40 ends at -10, and
                                    // left 480 on a 480-pixel-wide canvas starts past the edge;
                                    // both skip the draw.
                                    outputInfoMessage("HtmlWebViewJS_DRAW_IMAGE: nothing to draw!");
                                    break;

                                }

                                // The clip is set to the full canvas bounds before drawing.
                                outputInfoMessage("HtmlWebView:Draw Image To mCanvas! imageName = " + drawInfo.imageName + ": " + drawInfo.srcRect.left + "," + drawInfo.srcRect.top + "," + drawInfo.srcRect.width() + "," + drawInfo.srcRect.height() + " -> " + drawInfo.dstRect.left + "," + drawInfo.dstRect.top + "," + drawInfo.dstRect.width() + "," + drawInfo.dstRect.height());

                                // 描画時のクリップ指定
                                canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());

                                //グローバルオペレーション
                                if (mInternalCanvasOperation == GLOBAL_OPERATION_COPY) {
                                    outputInfoMessage("HtmlWebView:Global Operation Copy Color=" + Color.red(mInternalCanvasColor) + "," + Color.green(mInternalCanvasColor) + "," + Color.blue(mInternalCanvasColor));
                                    // In COPY mode the whole canvas is first flooded with the
                                    // color from createInternalCanvas, so only the new image stays
                                    // visible; SOURCE_OVER draws on top of what is there.
                                    canvas.drawColor(mInternalCanvasColor);
                                }

                                // srcRect is scaled into dstRect, so a 100x100 source drawn into a
                                // 200x50 destination is stretched two times wide and halved in
                                // height.
                                canvas.drawBitmap(bitmapMaster, drawInfo.srcRect, drawInfo.dstRect, mPaintDrawBitmap);
                                outputInfoMessage("HtmlWebView:Draw Image To mCanvas done.");
                            }

                        }
                        break;

                    case JS_SET_GLOBAL_COMPOSITE_OPERATION:  //setGlobalCompositeOperation
                        if (msg.obj == null || (msg.obj instanceof Integer) == false) break;

                        // Only 0 or 1 gets here, because setGlobalCompositeOperation rejects other
                        // values before posting.
                        mInternalCanvasOperation = (Integer) msg.obj;
                        break;

                    case JS_SET_FILL_STYLE: //setFillStyle
                        // The Paint built on the bridge thread is copied with Paint's copy
                        // constructor, so the handler thread owns its own instance.
                        if (msg.obj == null || (msg.obj instanceof Paint) == false) break;

                        //描画前に準備するのみ
                        mPaintFillRect = new Paint((Paint) msg.obj);
                        break;

                    case JS_FILL_RECT: //fillRect
                        if (msg.obj == null || (msg.obj instanceof Rect) == false) break;
                        if (mDrawCanvasJSInterfaceEventListener == null) break;

                        WebView webBasicViewFillRect = mDrawCanvasJSInterfaceEventListener.getWebView();
                        Canvas canvasMaster = mDrawCanvasJSInterfaceEventListener.getCanvas();
                        // Both the WebView and the Canvas must exist; otherwise the fill is
                        // dropped without logging.
                        if (canvasMaster == null || webBasicViewFillRect == null) break;
                        synchronized (canvasMaster) {
                            outputInfoMessage("HtmlWebView:FillRect To mCanvas!");
                            // The Rect already holds right and bottom edges, built in fillRect
                            // from x + width and y + height.
                            canvasMaster.drawRect((Rect) msg.obj, mPaintFillRect);
                            outputInfoMessage("HtmlWebView:FillRect done.");
                        }
                        break;
                    case JS_DELETE_INTERNAL_CANVAS:
                        // Clearing the canvas is entirely up to the listener; this class keeps no
                        // canvas state of its own apart from color and composite mode.
                        if (mDrawCanvasJSInterfaceEventListener != null) {
                            mDrawCanvasJSInterfaceEventListener.onCanvasCleared();
                        }
                        break;
                }
            } catch (Exception e) {
                // An Exception is reported only when an exception listener is set; an
                // OutOfMemoryError below is always passed to onErrorException, wrapped as a
                // RuntimeException.
                if (mDrawCanvasJSInterfaceExceptionListener != null) {
                    onErrorException("DrawCanvasJSHandler exception msg.what = " + msg.what, e);
                }
            } catch (OutOfMemoryError e) {
                onErrorException("DrawCanvasJSHandler OutOfMemory msg.what = " + msg.what, 76426, createRuntimeException(e));
            }
        }
    };


    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    sb.append(c);
                } else {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int j = hex.length(); j < 4; j++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * onErrorException takes an Exception, so an Error such as OutOfMemoryError is wrapped in a
     * RuntimeException with the Error as cause and its stack trace copied; a RuntimeException is
     * returned as is.
     */
    private static RuntimeException createRuntimeException(Throwable e) {

        if(e instanceof RuntimeException) {
            return (RuntimeException)e;
        }

        RuntimeException re = new RuntimeException();

        re.initCause(e);

        re.setStackTrace(e.getStackTrace());

        return re;
    }

    /**
     * Short form that reports with ExceptionListener.ERROR_DEFAULT and a blank detail message.
     */
    private void onErrorException(String errorMessage, Exception e) {
        onErrorException(errorMessage, ExceptionListener.ERROR_DEFAULT, "", e);
    }

    private void outputErrorMessage(String errorMessage) {
        outputLogMessage(JS_OUTPUTLOG_ERROR, errorMessage);
    }

    private void outputInfoMessage(String errorMessage) {
        outputLogMessage(JS_OUTPUTLOG_INFO, errorMessage);
    }

    /**
     * Drops every message while inactive or when no log listener is set, then routes each level to
     * the matching LogListener method if it passes the mOutputLogLevel threshold. Unknown levels
     * are ignored.
     */
    private void outputLogMessage(int level, String errorMessage) {
        if (mIsActive == false) return;

        if (mDrawCanvasJSInterfaceLogListener == null) return;

        //上位に中継する
        switch (level) {
            case JS_OUTPUTLOG_INFO:
                if (mOutputLogLevel <= level) mDrawCanvasJSInterfaceLogListener.logInfo(DRAWCANVAS_LOG_TAG, errorMessage);
                break;
            case JS_OUTPUTLOG_WARN:
                if (mOutputLogLevel <= level) mDrawCanvasJSInterfaceLogListener.logWarn(DRAWCANVAS_LOG_TAG, errorMessage);
                break;
            case JS_OUTPUTLOG_ERROR:
                if (mOutputLogLevel <= level) mDrawCanvasJSInterfaceLogListener.logError(DRAWCANVAS_LOG_TAG, errorMessage);
                break;
        }
    }

    private void outputWranMessage(String errorMessage) {
        outputLogMessage(JS_OUTPUTLOG_WARN, errorMessage);
    }

    /**
     * Owns decoded bitmaps keyed by image name and the decode tasks still running. Its Handler is
     * created during field initialization of the outer object, so results are handled on the same
     * thread as mDrawCanvasJSHandler.
     */
    private class ImageManager {
        // 非同期デコード終了通知用ハンドラ
        private Handler decodeHandler = new Handler() {
            // Holds the task of the message being handled; it is reassigned on every message.
            private ImageDecodeTask task = null;

            // Receives finished decode tasks, with the request id as what and the task as obj. A
            // successful bitmap is put in the cache before the page is told, so getBitmap succeeds
            // as soon as onImageLoaded runs.
            public void handleMessage(Message msg) {

                // Results arriving after releaseAll are ignored.
                if (enabled == false) return;

                if (decodeHandler == null) return;

                try {
                    task = (ImageDecodeTask) msg.obj;

                    // Cancelled tasks never reach the page, so no onImageLoaded is sent for them.
                    if (task.cancelled) { //キャンセルなら登録解除と解放のみ
                        if (pendingTasks != null) {
                            pendingTasks.remove(task.imageName);
                        }

                        // release goes through cancel, which also drops any other queued message
                        // with this task's request id.
                        task.release();

                        return;
                    } else {
                        //正常デコードできた場合BITMAPリスト追加
                        if (task.bitmap != null && bitmapCache != null) {
                            // On OOM or error the bitmap is null, so nothing is cached and the
                            // page only gets a negative status.
                            bitmapCache.put(task.imageName, task.bitmap);
                        }

                        if (mDrawCanvasJSInterfaceEventListener != null) {
                            WebView webBasicView = mDrawCanvasJSInterfaceEventListener.getWebView();
                            if(webBasicView != null) {
                                synchronized (webBasicView) {
                                    // The second argument is the task's resultCode: 0 for success,
                                    // -1 for out of memory, -2 for another decode error.
                                    webBasicView.loadUrl("javascript:onImageLoaded(" + toJsStringLiteral(task.imageName) + "," + task.resultCode + ")");
                                    outputInfoMessage("ImageManager:javascript:onImageLoaded called " + task.imageName);
                                }
                            }
                        }

                        if (pendingTasks != null) {
                            pendingTasks.remove(task.imageName);
                        }

                        // release nulls the task's bitmap reference, but the cache entry made
                        // above still holds the same Bitmap, so the image stays usable.
                        task.release();
                    }
                } catch (Exception e) {
                    onErrorException("HtmlViewImageManager decode callback error error", e);
                }
            }
        };

        /**
         * One decode request, run on its own thread. It reads bytes, decodes, optionally scales,
         * and posts itself to decodeHandler; cancel and release may be called from other threads
         * and share this object's monitor with decodeBitmap.
         */
        private class ImageDecodeTask implements Runnable {
            private String imageName, path;
            private int width, height;
            private boolean scalingFlag;
            /**
             * Used as the Message.what when posting, so cancel can remove exactly this task's
             * pending result message.
             */
            private int requestId;
            private byte[] imageData = null;
            private boolean cancelled = false;
            private Bitmap bitmap = null;
            /**
             * Sent to the page as the status in onImageLoaded; set to one of the three STATUS
             * values.
             */
            private int resultCode = STATUS_OK;

            public ImageDecodeTask(String a_imageName, String a_path,
                                   int a_width, int a_height, boolean a_scalingFlag, int a_requestId) {
                imageName = a_imageName;
                path = a_path;
                width = a_width;
                height = a_height;
                scalingFlag = a_scalingFlag;
                requestId = a_requestId;
            }

            /**
             * Every stage checks cancelled before doing more work, and recycles any bitmap made so
             * far before returning. A read failure reports ERROR_READ and returns without posting
             * a result message. A null decode result throws, so run reports STATUS_DECODE_ERROR.
             */
            private void decodeBitmap() throws Exception {
                // cancel() takes the same monitor, so it cannot change cancelled or the bitmap
                // while a decode is inside this block.
                synchronized (this) {
                    try {
                        outputInfoMessage("ImageManager:reading...");
                        if (mDrawCanvasJSInterfaceEventListener == null) {
                            // リスナーが無ければ処理はしない
                            return;
                        }

                        // Called on the decode thread, so the listener's readImageData must be
                        // callable off the main thread.
                        imageData = mDrawCanvasJSInterfaceEventListener.readImageData(path);
                        if (imageData == null) { //読み込み失敗
                            onErrorException("readDataFromFile error! path = " + path, ExceptionListener.ERROR_READ, new IllegalArgumentException());
                            return;
                        }

                        if (cancelled) { //デコードキャンセルならこれ以上処理しない
                            outputInfoMessage("ImageManager:decode cancel2");
                            imageData = null;
                            return;
                        }

                        outputInfoMessage("ImageManager:done");
                        outputInfoMessage("ImageManager:decoding...");
                        BitmapFactory.Options opt;
                        opt = new BitmapFactory.Options();
                        // Devices below Android O (API 26) decode to RGB_565; newer ones decode to
                        // ARGB_8888.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                        } else {
                            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        }
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opt);
                        if (bitmap == null) { //デコード失敗
                            throw new IllegalArgumentException("bitmap decode failed! path = " + path);
                        }
                        if (cancelled) { //デコードキャンセルならこれ以上処理しない
                            outputInfoMessage("ImageManager:decode cancel3");
                            imageData = null;
                            bitmap.recycle();
                            bitmap = null;

                            return;
                        }

                        // Scaling happens only when asked for and when the size differs. For
                        // example, a decoded 800x600 image requested at 400x300 is rescaled with
                        // filtering, and the 800x600 bitmap is recycled.
                        if (scalingFlag == true && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                            outputInfoMessage("ImageManager:scaling...");

                            //指定サイズに拡縮する
                            Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                            bitmap.recycle(); //新たなBitmapを生成しているので旧Bitmapはrecycle
                            bitmap = tempBitmap;
                            Bitmap.Config bitmapConfig = bitmap.getConfig();
                            outputInfoMessage("ImageManager:scaling bitmap config:" + bitmapConfig.toString());

                            outputInfoMessage("ImageManager:done.");
                        }

                        if (cancelled) { //デコードキャンセルならこれ以上処理しない
                            outputInfoMessage("ImageManager:decode cancel4");
                            imageData = null;
                            bitmap.recycle();
                            bitmap = null;

                            return;
                        }

                        outputInfoMessage("ImageManager:decode end");
                        if (cancelled == false) { //デコードキャンセルなら不要
                            resultCode = STATUS_OK;
                            if (decodeHandler != null) {
                                // Posting from inside the lock is fine because the Handler only
                                // queues the message; the result is handled later on the owning
                                // thread.
                                Message msg = decodeHandler.obtainMessage(requestId,
                                        this);
                                decodeHandler.sendMessage(msg);
                            }
                        }

                    } catch (java.lang.OutOfMemoryError e) {
                        // The partial bitmap is recycled and the status set before rethrowing, so
                        // run can retry or report OOM.
                        outputInfoMessage("ImageManager:decode error outofmemory");
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }

                        resultCode = STATUS_DECODE_OOM;
                        throw e;
                    }
                }
            }

            /**
             * Idempotent: it marks the task cancelled, removes its queued result message and
             * unregisters its name, so a later result is never delivered.
             */
            public void cancel() {
                synchronized (this) {
                    cancelled = true;
                    // Only this task's reference is dropped; a bitmap already placed in the cache
                    // is not recycled here.
                    bitmap = null;

                    outputInfoMessage("ImageManager:cancel() " + imageName);
                    if (decodeHandler != null) {
                        outputInfoMessage("ImageManager:removeMessages done.");
                        decodeHandler.removeMessages(requestId);
                    }

                    if (pendingTasks != null) {
                        pendingTasks.remove(imageName);
                    }
                }
            }

            /**
             * release is the same as cancel; both the handler and the worker call it when
             * finishing a task.
             */
            public void release() {
                cancel();
            }

            /**
             * A first OutOfMemoryError leads to one retry after System.gc(), unless the task was
             * cancelled. A second failure, or any Exception, posts the task with STATUS_DECODE_OOM
             * or STATUS_DECODE_ERROR so the page still gets onImageLoaded.
             */
            public void run() {
                try {
                    decodeBitmap();
                } catch (java.lang.OutOfMemoryError e) {
                    if (cancelled == false) { //キャンセルならリトライしない
                        outputInfoMessage("ImageManager:decode outofmemory1 retry");
                        try {
                            System.gc();
                            decodeBitmap();
                        } catch (java.lang.OutOfMemoryError e2) {
                            outputInfoMessage("ImageManager:decode outofmemory2");
                            if (cancelled == false) { //キャンセルなら不要
                                resultCode = STATUS_DECODE_OOM;
                                if (decodeHandler != null) {
                                    Message msg = decodeHandler.obtainMessage(requestId,
                                            this);
                                    decodeHandler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e2) {
                            outputInfoMessage("ImageManager:decode exception2");
                            if (cancelled == false) { //キャンセルなら不要
                                resultCode = STATUS_DECODE_ERROR;
                                if (decodeHandler != null) {
                                    Message msg = decodeHandler.obtainMessage(requestId,
                                            this);
                                    decodeHandler.sendMessage(msg);
                                }
                            }
                        }
                    } //キャンセル場合リトライは行わない

                } catch (Exception e) {
                    outputInfoMessage("ImageManager:decode exception1");
                    if (cancelled == false) { //キャンセルなら不要
                        resultCode = STATUS_DECODE_ERROR;
                        if (decodeHandler != null) {
                            Message msg = decodeHandler.obtainMessage(requestId, this);
                            decodeHandler.sendMessage(msg);
                        }
                    }
                }

                // The raw file bytes are always dropped when the thread ends, whatever the
                // outcome.
                imageData = null;
                // A task cancelled during the decode is unregistered here as well, since its
                // result was never posted or was removed.
                if (cancelled == true) { //キャンセル済みなら解放する
                    outputInfoMessage("ImageManager:decode cancel1");
                    release();
                }
            }
        }

        /**
         * Status codes passed to JavaScript through onImageLoaded.
         */
        private static final int STATUS_OK = 0;
        private static final int STATUS_DECODE_OOM = -1;
        private static final int STATUS_DECODE_ERROR = -2;

        /**
         * Starts at 1, leaving 0 free as the error return of startDecode.
         */
        private int nextRequestId = 1;
        private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
        /**
         * Tasks still decoding, keyed by image name; a task removes itself when it finishes or is
         * cancelled.
         */
        private HashMap<String, ImageDecodeTask> pendingTasks = new HashMap<String, ImageDecodeTask>();
        private ImageDecodeTask currentTask = null;
        /**
         * Set true by the constructor and false by releaseAll; every public operation and the
         * result handler check it.
         */
        private boolean enabled = false;

        public ImageManager() {
            enabled = true;
        }

        /**
         * Creates a task with the current nextRequestId, registers it by name, tells the listener,
         * and starts a new thread for it. The id used is then returned and the counter advanced:
         * the first call gives 1, the next 2. Disabled or failing calls return 0, and on failure
         * the counter is not advanced.
         */
        private int startDecode(String imageName, String path, int width, int height, boolean scalingFlag) {
            int requestId = 0; //エラー時は0を返す
            try {
                if (enabled == false) return requestId;

                if (pendingTasks != null) {
                    currentTask = new ImageDecodeTask(imageName, path, width, height,
                            scalingFlag, nextRequestId);

                    pendingTasks.put(imageName, currentTask);

                    // The listener is told before the thread starts, so it is notified before any
                    // result for this request can be posted.
                    mDrawCanvasJSInterfaceEventListener.onDecodeRequested();

                    (new Thread(currentTask)).start();
                }
            } catch (Exception e) {
                onErrorException("HtmlViewImageManager.AsyncDecodeImage() error", e);
                return requestId;
            }
            requestId = nextRequestId++;
            return requestId;
        }

        ;

        /**
         * Only a task still registered under this name is cancelled; an unknown name does nothing.
         */
        private void cancelDecode(String imageName) {
            try {
                if (enabled == false) return;

                if ((pendingTasks.get(imageName)) != null) {
                    pendingTasks.get(imageName).cancel();
                }
            } catch (Exception e) {
                onErrorException("HtmlViewImageManager.CancelAsyncDecode() error", e);
                return;
            }
            return;
        }

        private void cancelAllDecodes() {
            try {
                // Locks the map while the copy is taken and each task is cancelled.
                synchronized (pendingTasks) {
                    if (pendingTasks != null) {
                        // cancel()がpendingTasksから削除するため複製を走査する
                        Iterator it = new ArrayList<ImageDecodeTask>(pendingTasks.values()).iterator();
                        while (it.hasNext()) {
                            ((ImageDecodeTask) it.next()).cancel();
                        }
                    }
                }
            } catch (Exception e) {
                onErrorException("HtmlViewImageManager.cancelAllDecode() error", e);
                return;
            }
        }

        /**
         * Recycles the cached bitmap, removes the entry, and cancels any decode in flight for the
         * same name, so a later result cannot add the image back. A missing name only logs and
         * still cancels.
         */
        public void deleteBitmap(String imageName) {
            try {
                if (enabled == false) return;

                outputInfoMessage("ImageManager:deleteBitmap start: " + imageName);
                if (bitmapCache != null) {
                    Bitmap tempBitmap = bitmapCache.get(imageName);
                    if (tempBitmap == null) {
                        outputInfoMessage("ImageManager:deleteBitmap: bitmap null! continuing...");
                    } else {
                        tempBitmap.recycle();
                    }
                    bitmapCache.remove(imageName);
                    cancelDecode(imageName);
                    outputInfoMessage("ImageManager:deleteBitmap done.");
                }
            } catch (Exception e) {
                onErrorException("HtmlViewImageManager.deleteBitmap() error", e);
            }
        }

        /**
         * Returns null when disabled, after release, or when the name is not cached; a returned
         * bitmap may have been recycled by deleteBitmap if the caller kept it.
         */
        public Bitmap getBitmap(String imageName) {
            if (enabled == false) return null;

            if (bitmapCache == null) {
                return null;
            }

            return bitmapCache.get(imageName);
        }

        /**
         * The order matters: disabling first makes the handler and the public calls no-ops,
         * cancelling removes pending results, and nulling decodeHandler keeps threads that are
         * still running from posting. Only then are the maps cleared and every cached bitmap
         * recycled.
         */
        public void releaseAll() {
            try {
                enabled = false; //以後の処理はない

                cancelAllDecodes();

                decodeHandler = null;

                if (pendingTasks != null) {
                    pendingTasks.clear();
                    pendingTasks = null;
                }

                if (bitmapCache != null) {
                    Bitmap tempBitmap;
                    Iterator iter = bitmapCache.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        tempBitmap = (Bitmap) entry.getValue();
                        if (tempBitmap != null) {
                            tempBitmap.recycle();
                        }
                    }
                    bitmapCache.clear();
                    bitmapCache = null;
                }

            } catch (Exception e) {
                onErrorException("HtmlViewImageManager.releaseMemory() error", e);
            }
        }
    }

    /**
     * Color.rgb sets alpha to 0xFF, so white is 0xFFFFFFFF, which getBackColor returns as the int
     * -1.
     */
    private static final int INIT_CANVAS_COLOR = Color.rgb(255, 255, 255);
    /**
     * The composite mode is read only by the drawImage path; fillRect ignores it.
     */
    private static final int GLOBAL_OPERATION_SOURCE_OVER = 0;// drawImageのみに作用
    private static final int GLOBAL_OPERATION_COPY = 1;// drawImageのみに作用

    private int mInternalCanvasColor = INIT_CANVAS_COLOR;
    private int mInternalCanvasOperation = GLOBAL_OPERATION_SOURCE_OVER;

    public DrawCanvasJSInterface() {
    }

    /**
     * A null listener throws IllegalArgumentException. Color and composite mode are reset to white
     * and SOURCE_OVER, and mIsActive is set last, so JavaScript calls made before this point are
     * ignored.
     */
    public void initialize(EventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("DrawCanvasJSInterfaceEventListener is null");
        }

        mInternalCanvasColor = INIT_CANVAS_COLOR;
        mInternalCanvasOperation = GLOBAL_OPERATION_SOURCE_OVER;

        mPaintDrawBitmap.setFilterBitmap(true);

        mDrawCanvasJSInterfaceEventListener = listener;
        mIsActive = true;
    }

    /**
     * Clearing mIsActive first turns every entry point and both handlers into no-ops before image
     * memory is freed. Queued messages of each JS_ kind are then removed and the listeners
     * dropped.
     */
    public void releaseMemory() {
        mIsActive = false;

        if (mImageManager != null) {
            mImageManager.releaseAll();
            mImageManager = null;
        }
        if (mDrawCanvasJSHandler != null) {
            mDrawCanvasJSHandler.removeMessages(JS_CREATE_INTERNAL_CANVAS);
            mDrawCanvasJSHandler.removeMessages(JS_DELETE_IMAGE);
            mDrawCanvasJSHandler.removeMessages(JS_DECODE_IMAGE);
            mDrawCanvasJSHandler.removeMessages(JS_DRAW_IMAGE);
            mDrawCanvasJSHandler.removeMessages(JS_SET_GLOBAL_COMPOSITE_OPERATION);
            mDrawCanvasJSHandler.removeMessages(JS_SET_FILL_STYLE);
            mDrawCanvasJSHandler.removeMessages(JS_FILL_RECT);
            mDrawCanvasJSHandler.removeMessages(JS_DELETE_INTERNAL_CANVAS);
        }

        mDrawCanvasJSInterfaceEventListener = null;
        mDrawCanvasJSInterfaceExceptionListener = null;
        mDrawCanvasJSInterfaceLogListener = null;
    }

    public void setLogListerner(LogListener listener) {
        mDrawCanvasJSInterfaceLogListener = listener;
    }

    public void setExceptionListener(ExceptionListener listener) {
        mDrawCanvasJSInterfaceExceptionListener = listener;
    }

    /**
     * Reports with an explicit error code and a blank detail message.
     */
    private void onErrorException(String errorMessage, int errorCode, Exception exception) {
        onErrorException(errorMessage, errorCode, "", exception);
    }

    /**
     * Does nothing once inactive; otherwise logs the message at error level and passes the code,
     * detail and exception to the exception listener if one is set.
     */
    private void onErrorException(String errorMessage, int errorCode, String detailMessage, Exception exception) {
        if (mIsActive == false) return;

        outputErrorMessage(errorMessage);

        if (mDrawCanvasJSInterfaceExceptionListener != null) {
            mDrawCanvasJSInterfaceExceptionListener.onError(errorCode, detailMessage, exception);
        }
    }


    //--------------------------------------------------------------------------------
    // JavaScript呼び出し関数群
    //--------------------------------------------------------------------------------
    private static final int JS_OUTPUTLOG_INFO = 0;
    private static final int JS_OUTPUTLOG_WARN = 1;
    private static final int JS_OUTPUTLOG_ERROR = 2;
    /**
     * Message codes for mDrawCanvasJSHandler, one for each JavaScript operation; releaseMemory
     * removes each of them.
     */
    private static final int JS_CREATE_INTERNAL_CANVAS = 4000;
    private static final int JS_DECODE_IMAGE = 4001;
    private static final int JS_DELETE_IMAGE = 4002;
    private static final int JS_DRAW_IMAGE = 4003;
    private static final int JS_SET_GLOBAL_COMPOSITE_OPERATION = 4004;
    private static final int JS_SET_FILL_STYLE = 4005;
    private static final int JS_FILL_RECT = 4006;
    private static final int JS_DELETE_INTERNAL_CANVAS = 4007;
    /**
     * Polling interval while drawImage and fillRect wait for isBusy() to turn false.
     */
    private static final int DRAW_WAIT_SLEEPTIME = 1;//msec

    /**
     * Width and height must be positive. The rectangle spans x,y to x+width,y+height: x=10, y=20,
     * width=100, height=50 gives Rect(10,20,110,70). The fill itself happens later on the handler
     * thread.
     */
    @android.webkit.JavascriptInterface
    public void createInternalCanvas(int x, int y, int width, int height, int r, int g, int b) {
        if (mIsActive == false) return;

        if (width <= 0 || height <= 0) {
            onErrorException("HtmlWebView:createInternalCanvas: illegality argument! width = " + width + "height = " + height, new IllegalArgumentException());
            return;
        }

        if (mDrawCanvasJSHandler != null) {
            Message msg = mDrawCanvasJSHandler.obtainMessage(JS_CREATE_INTERNAL_CANVAS, new InternalCanvasInfo(x, y, width, height, r, g, b));
            mDrawCanvasJSHandler.sendMessage(msg);
        }
    }

    private class InternalCanvasInfo {
        private Rect canvasRect;
        private int canvasColor;

        public InternalCanvasInfo(int x, int y, int width, int height, int r, int g, int b) {
            canvasRect = new Rect(x, y, x + width, y + height);
            canvasColor = Color.rgb(r, g, b);
        }
    }

    /**
     * Name and path must be non-empty; width and height are not checked here and matter only when
     * scalingFlag is set.
     */
    @android.webkit.JavascriptInterface
    public void decodeImage(String imageName, String path, int width, int height, boolean scalingFlag) {
        if (mIsActive == false) return;

        if (imageName == null || imageName.length() <= 0
                || path == null || path.length() <= 0) {
            onErrorException("HtmlWebView:decodeImage: illegality argument! imageName = " + imageName + ",path = " + path, new IllegalArgumentException());
            return;
        }

        if (mDrawCanvasJSHandler != null) {
            Message msg = mDrawCanvasJSHandler.obtainMessage(JS_DECODE_IMAGE, new ImageDecodeRequest(imageName, path, width, height, scalingFlag));
            mDrawCanvasJSHandler.sendMessage(msg);
        }
    }

    /**
     * Carries decodeImage's arguments to the handler thread unchanged.
     */
    private class ImageDecodeRequest {
        private String imageName;
        private String path;
        private int width;
        private int height;
        private boolean scalingFlag;

        public ImageDecodeRequest(String _imageName, String _path, int _width, int _height, boolean _scalingFlag) {
            imageName = _imageName;
            path = _path;
            width = _width;
            height = _height;
            scalingFlag = _scalingFlag;
        }
    }

    /**
     * Name must be non-empty; the deletion runs on the handler thread in call order with the other
     * requests.
     */
    @android.webkit.JavascriptInterface
    public void deleteImage(String imageName) {
        if (mIsActive == false) return;

        if (imageName == null || imageName.length() <= 0) {
            onErrorException("HtmlWebView:deleteImage: illegality argument! imageName = " + imageName, new IllegalArgumentException());
            return;
        }
        outputInfoMessage("HtmlWebView:**deleteImage: imageName=" + imageName);
        if (mDrawCanvasJSHandler != null) {
            Message msg = mDrawCanvasJSHandler.obtainMessage(JS_DELETE_IMAGE, new String(imageName));
            mDrawCanvasJSHandler.sendMessage(msg);
        }
    }

    /**
     * Queued like the other operations, so the listener's onCanvasCleared runs after earlier draws
     * already queued.
     */
    @android.webkit.JavascriptInterface
    public void deleteInternalCanvas() {
        if (mIsActive == false) return;

        if (mDrawCanvasJSHandler != null) {
            Message msg = mDrawCanvasJSHandler.obtainMessage(JS_DELETE_INTERNAL_CANVAS);
            mDrawCanvasJSHandler.sendMessage(msg);
        }
    }

    /**
     * Without a decoded bitmap the call is dropped, so the page should wait for onImageLoaded
     * before drawing.
     */
    @android.webkit.JavascriptInterface
    public void drawImage(String imageName, int dx, int dy) {
        if (mIsActive == false) return;

        if (imageName == null || imageName.length() <= 0) {
            onErrorException("HtmlWebView:drawImage: illegality argument! imageName = " + imageName, new IllegalArgumentException());
            return;
        }

        if (mImageManager != null) {
            //元画像のWidth, Height取得
            Bitmap tempMasterBitmap = mImageManager.getBitmap(imageName);
            if (tempMasterBitmap == null) {
                outputInfoMessage("HtmlWebView:drawImage1: bitmap null!");
                return;
            }
            // For example, a 200x100 image at (5,5) becomes source (0,0,200,100) and destination
            // (5,5,205,105), drawn one to one.
            int width = tempMasterBitmap.getWidth();
            int height = tempMasterBitmap.getHeight();
            //WebAPI drawImage(img, dx, dy)をdrawImage(img, 0, 0, img.width, img.height, dx, dy, img.width, img.height)に変換
            drawImage(imageName, 0, 0, width, height, dx, dy, width, height);
        }
    }

    /**
     * The source is the whole image, scaled into the given destination size.
     */
    @android.webkit.JavascriptInterface
    public void drawImage(String imageName, int dx, int dy, int dWidth, int dHeight) {
        if (mIsActive == false) return;

        if (imageName == null || imageName.length() <= 0) {
            onErrorException("HtmlWebView:drawImage: illegality argument! imageName = " + imageName, new IllegalArgumentException());
            return;
        }
        if (dWidth <= 0 || dHeight <= 0) {
            onErrorException("HtmlWebView:drawImage: illegality argument! src width = " + dWidth + ",src height = " + dHeight, new IllegalArgumentException());
            return;
        }

        if (mImageManager != null) {
            //元画像のWidth, Height取得
            Bitmap tempMasterBitmap = mImageManager.getBitmap(imageName);
            if (tempMasterBitmap == null) {
                outputInfoMessage("HtmlWebView:drawImage2: bitmap null!");
                return;
            }
            //WebAPI drawImage(img, dx, dy, dWidth, dHeight)をdrawImage(img, 0, 0, img.width, img.height, dx, dy, dWidth, dHeight)に変換
            drawImage(imageName, 0, 0, tempMasterBitmap.getWidth(), tempMasterBitmap.getHeight(), dx, dy, dWidth, dHeight);
        }
    }

    /**
     * The bridge thread blocks here, sleeping 1 ms per round, while the listener reports busy.
     * Each round checks mIsActive and the listener again, so releaseMemory ends the wait. Only
     * then is the draw queued.
     */
    @android.webkit.JavascriptInterface
    public void drawImage(String imageName, int sx, int sy, int sWidth, int sHeight, int dx, int dy, int dWidth, int dHeight) {
        if (mIsActive == false) return;

        if (imageName == null || imageName.length() <= 0) {
            onErrorException("HtmlWebView:drawImage: illegality argument! imageName = " + imageName, new IllegalArgumentException());
            return;
        }
        if (sWidth <= 0 || sHeight <= 0) {
            onErrorException("HtmlWebView:drawImage: illegality argument! src width = " + sWidth + ",src height = " + sHeight, new IllegalArgumentException());
            return;
        }
        if (dWidth <= 0 || dHeight <= 0) {
            onErrorException("HtmlWebView:drawImage: illegality argument! dst width = " + dWidth + ",dst height = " + dHeight, new IllegalArgumentException());
            return;
        }

        if (mDrawCanvasJSInterfaceEventListener != null) {
            outputInfoMessage("HtmlWebView:drawImage called dx = " + dx + " dy = " + dy + " imageName = " + imageName);
            //描画処理中は完了まで待機する
            boolean isBusy = mDrawCanvasJSInterfaceEventListener.isBusy();
            while (isBusy == true) {
                if (mIsActive == false || mDrawCanvasJSInterfaceEventListener == null)
                    return;

                Thread.yield();
                try {
                    Thread.sleep(DRAW_WAIT_SLEEPTIME);
                } catch (Exception e) {
                    if (mIsActive == false || mDrawCanvasJSInterfaceEventListener == null)
                        return;
                    outputInfoMessage("HtmlWebView:drawImage refleshing wait error");
                }

                if (mIsActive == false) return;
                if (mDrawCanvasJSInterfaceEventListener == null) return;

                isBusy = mDrawCanvasJSInterfaceEventListener.isBusy();
            }

            if (mDrawCanvasJSHandler != null) {
                Message msg = mDrawCanvasJSHandler.obtainMessage(JS_DRAW_IMAGE, new DrawImageRequest(imageName, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight));
                mDrawCanvasJSHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Converts x, y, width and height into Rect's left, top, right and bottom: source
     * (10,10,50,20) becomes Rect(10,10,60,30).
     */
    private class DrawImageRequest {
        private String imageName;
        private Rect srcRect;
        private Rect dstRect;

        public DrawImageRequest(String _imageName, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight) {
            imageName = _imageName;
            srcRect = new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
            dstRect = new Rect(dstX, dstY, dstX + dstWidth, dstY + dstHeight);
        }
    }

    /**
     * Width and height are not checked; like drawImage it waits while the listener is busy before
     * queuing.
     */
    @android.webkit.JavascriptInterface
    public void fillRect(int x, int y, int width, int height) {
        if (mIsActive == false) return;

        outputInfoMessage("HtmlWebView:fillRect called x = " + x + " y = " + y + " width = " + width + " height = " + height);
        if (mDrawCanvasJSInterfaceEventListener != null) {
            //描画処理中は完了まで待機する
            boolean isBusy = mDrawCanvasJSInterfaceEventListener.isBusy();
            while (isBusy == true) {
                if (mIsActive == false || mDrawCanvasJSInterfaceEventListener == null)
                    return;

                Thread.yield();
                try {
                    Thread.sleep(DRAW_WAIT_SLEEPTIME);
                } catch (Exception e) {
                    if (mIsActive == false || mDrawCanvasJSInterfaceEventListener == null)
                        return;
                    outputInfoMessage("HtmlWebView:fillRect refleshing wait error");
                }

                if (mIsActive == false) return;
                if (mDrawCanvasJSInterfaceEventListener == null) return;

                isBusy = mDrawCanvasJSInterfaceEventListener.isBusy();
            }

            if (mDrawCanvasJSHandler != null) {
                // The rectangle covers x,y to x+width,y+height; for example, 0,0,100,40 gives
                // Rect(0,0,100,40).
                Message msg = mDrawCanvasJSHandler.obtainMessage(JS_FILL_RECT, new Rect(x, y, width + x, height + y));
                mDrawCanvasJSHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns the last color from createInternalCanvas as a packed ARGB int, or white (-1) before
     * any canvas is created; it is readable even while inactive.
     */
    @android.webkit.JavascriptInterface
    public int getBackColor() {
        return mInternalCanvasColor;
    }

    /**
     * Returns -1 when inactive, when the name is empty, or when the image is not cached or has
     * been recycled.
     */
    @android.webkit.JavascriptInterface
    public int getImageHeight(String imageName) {
        if (mIsActive == false) return -1;

        if (imageName == null || imageName.length() <= 0) {
            onErrorException("HtmlWebView:getImageHeight: illegality argument! imageName = " + imageName, new IllegalArgumentException());
            return -1;
        }

        if (mImageManager != null) {
            Bitmap tempBitmap = mImageManager.getBitmap(imageName);
            // A bitmap recycled by deleteImage still answers isRecycled, so it gives -1 rather
            // than a stale size.
            if (tempBitmap == null || tempBitmap.isRecycled()) {
                outputInfoMessage("HtmlWebVie:getImageHeight: image null or recycled!");
                return -1;
            }
            return tempBitmap.getHeight();
        }
        return -1;
    }

    @android.webkit.JavascriptInterface
    public int getImageWidth(String imageName) {
        if (mIsActive == false) return -1;

        if (imageName == null || imageName.length() <= 0) {
            onErrorException("HtmlWebView:getImageWidth: illegality argument! imageName = " + imageName, new IllegalArgumentException());
            return -1;
        }

        if (mImageManager != null) {
            Bitmap tempBitmap = mImageManager.getBitmap(imageName);
            if (tempBitmap == null || tempBitmap.isRecycled()) {
                outputInfoMessage("HtmlWebView:getImageWidth: image null or recycled!");
                return -1;
            }
            return tempBitmap.getWidth();
        }
        return -1;
    }

    /**
     * postInvalidate only queues a redraw and may be called from the bridge thread. The listener's
     * setRefreshing(true) comes before it and onRefreshDone right after queuing, before the view
     * has actually drawn.
     */
    @android.webkit.JavascriptInterface
    public void refleshScreen() {
        if (mIsActive == false) return;

        //再描画は別スレッドからも可能なpostInvalidateで要求する
        if (mDrawCanvasJSInterfaceEventListener != null) {
            View webBasicView = mDrawCanvasJSInterfaceEventListener.getWebView();
            if (webBasicView == null) return;

            if (mIsActive == false) return;
            if (mDrawCanvasJSInterfaceEventListener == null) return;

            mDrawCanvasJSInterfaceEventListener.setRefreshing(true);

            outputInfoMessage("HtmlWebView:refleshScreen!");
            webBasicView.postInvalidate();
            outputInfoMessage("HtmlWebView:refleshScreen done.");

            if (mIsActive == false) return;

            if (mDrawCanvasJSInterfaceEventListener != null) {
                mDrawCanvasJSInterfaceEventListener.onRefreshDone();
            }
        }
    }

    /**
     * The Paint is fully opaque; values outside 0-255 are passed to setARGB as given.
     */
    @android.webkit.JavascriptInterface
    public void setFillStyle(int r, int g, int b) {
        if (mIsActive == false) return;

        //Paintを作り直す。
        Paint paint = new Paint();
        paint.setARGB(0xff, r, g, b);
        if (mDrawCanvasJSHandler != null) {
            Message msg = mDrawCanvasJSHandler.obtainMessage(JS_SET_FILL_STYLE, paint);
            mDrawCanvasJSHandler.sendMessage(msg);
        }
    }

    /**
     * Only 0 (SOURCE_OVER) and 1 (COPY) are accepted; other values are reported and ignored.
     */
    @android.webkit.JavascriptInterface
    public void setGlobalCompositeOperation(int type) {
        if (mIsActive == false) return;

        if (type != GLOBAL_OPERATION_SOURCE_OVER && type != GLOBAL_OPERATION_COPY) {
            onErrorException("HtmlWebView:setGlobalCompositeOperation: illegality argument! operation = " + type, new IllegalArgumentException());
            return;
        }
        if (mDrawCanvasJSHandler != null) {
            Message msg = mDrawCanvasJSHandler.obtainMessage(JS_SET_GLOBAL_COMPOSITE_OPERATION, new Integer(type));
            mDrawCanvasJSHandler.sendMessage(msg);
        }
    }

    /**
     * 例外通知用コールバック
     */
    public interface ExceptionListener {
        /**
         * Code used by the short onErrorException form for argument and handler errors.
         */
        public static final int ERROR_DEFAULT = 1;

        public static final int ERROR_CODE_SECONDARY = 2;

        /**
         * Reported when readImageData returns null for a decode request.
         */
        public static final int ERROR_READ = 3;

        /**
         * エラー発生時に呼び出される
         *
         * @param errorCode     エラーコード
         * @param detailMessage 詳細メッセージ
         * @param exception     発生した例外
         */
        public void onError(int errorCode, String detailMessage, Exception exception);
    }

    /**
     * 描画イベント通知用コールバック
     */
    public interface EventListener {
        /**
         * Called on each decode's worker thread with the path given to decodeImage; returning null
         * ends that decode without a result.
         */
        public byte[] readImageData(String filePath);

        /**
         * 内部Canvas生成時に呼び出される
         *
         * @param orgRect     描画領域
         * @param canvasColor 背景色
         */
        public void fillCanvasRect(Rect orgRect, int canvasColor);

        /**
         * 描画処理中か判定する
         * @return trueの間はdrawImage/fillRectが待機する
         */
        public boolean isBusy();

		/**
		 * Called on the handler thread when JavaScript calls deleteInternalCanvas.
		 */
		public void onCanvasCleared();

		/**
         * 再描画要求完了時に呼び出される
         */
        public void onRefreshDone();

        /**
         * Called on the handler thread just before each decode thread starts.
         */
        public void onDecodeRequested();

        /**
         * Set to true by refleshScreen before it asks the WebView to redraw.
         */
        public void setRefreshing(boolean refreshing);

        /**
         * Used both as a liveness check before drawing and to call onImageLoaded in the page.
         */
        public WebView getWebView();

        /**
         * The shared drawing target; the handler locks on it for each draw and fill.
         */
        public Canvas getCanvas();
    }

    /**
     * ログ出力用コールバック
     */
    public interface LogListener {
        /**
         * Each method receives the fixed tag DRAWCANVAS JS and is called only for messages that
         * pass the level threshold.
         */
        public void logWarn(String tag, String text);

        public void logError(String tag, String text);

        public void logInfo(String tag, String text);
    }
}
