/*
 * Sets up a WebView with JavaScript, DOM storage, database and zoom enabled, and passes each touch
 * gesture to page scripts by loading javascript: URLs that carry the touch position. All three
 * constructors run initSettings, which also builds a ZoomButtonsController whose buttons call the
 * WebView's own zoomIn and zoomOut. onTouchEvent shows those zoom buttons, hands the event to
 * handleTouch and returns true without calling the superclass, so the page receives touches only
 * through these script calls. onDraw skips drawing while setEnableDraw(false) is in effect.
 */
package jp.co.welrirel.xmdf.xmdfng.js;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

/* Webview上にてJavaScriptの呼び出しを行うためのWebViewのモジュール。 */
public class MyWebViewJS extends WebView {
  /* Viewの描画を行うか */
  private boolean drawEnabled = true;
  
    /**
     * View bounds within the parent, read from getLeft, getTop, getRight and getBottom on each
     * down and move event.
     */
    private int left= 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    /**
     * Last touch point, truncated from float to int.
     */
    private int lastX = 0;
    private int lastY = 0;
    
    /**
     * Move events seen since the last down; reset to 0 on down and on up.
     */
    private int moveCount = 0;
  
  /* ズームコントローラ */
  private ZoomButtonsController zoomController = null;
  
  /**
   * JavaScriptをWebView上で有効にさせるための設定を行う。
   */
  private void initSettings() {
    
    // ユーザからのイベントを受け取るようにする
    setFocusable(true);
    setFocusableInTouchMode(true);

    // WebSettingsクラスの取得
    final WebSettings ws = getSettings();

    // JavaScriptを有効に
    ws.setJavaScriptEnabled(true);

    // savePassword をfalse
    ws.setSavePassword(false);

    // saveFormData をfalse
    ws.setSaveFormData(false);
    // DOM storage and the database API let page scripts keep data in the WebView; support zoom
    // together with the built-in controls enables pinch and on-screen zoom.
    ws.setDomStorageEnabled(true);
    ws.setDatabaseEnabled(true);
    ws.setSupportZoom(true);
    ws.setBuiltInZoomControls(true);
    ws.setJavaScriptCanOpenWindowsAutomatically(true);

    // LightTouchを有効にする
    ws.setLightTouchEnabled(true);
    
    // ズーム倍率のコントローラーの作成
    zoomController = new ZoomButtonsController(this);
    
    // 自動的にフェードアウトするかどうか
    zoomController.setAutoDismissed(true);
    
    zoomController.setFocusable(true);

    // ズームインボタンを有効にする
    zoomController.setZoomInEnabled(true);
    
    // ズームアウトボタンを有効にする
    zoomController.setZoomOutEnabled(true);
    
    // Delay in milliseconds between repeated zoom callbacks while a zoom button is held.
    zoomController.setZoomSpeed(50);
    
    // ズームボタンの押下でWebViewを拡大・縮小する
    ZoomButtonsController.OnZoomListener onZoomListener = new ZoomButtonsController.OnZoomListener() {
      
      @Override
      public void onVisibilityChanged(boolean visible) {
      }
      
      @Override
      public void onZoom(boolean zoomIn) {
        // The boolean results of zoomIn and zoomOut are ignored, so a press at the zoom limit
        // changes nothing.
        if (zoomIn) {
          zoomIn();
        } else {
          zoomOut();
        }
      }
    };
    
    // リスナーの設定
    zoomController.setOnZoomListener(onZoomListener);
  }
    
  /* Touchイベントに応じてJavaScriptの関数を呼び出す */
    public void handleTouch(MotionEvent e) {
      // getAction is compared without masking, so only single-pointer down, move and up match;
      // other actions, such as cancel, call no script.
      if (e.getAction() == MotionEvent.ACTION_MOVE) {

        DebugLog.logInfo("MyWebViewJS.java:MotionEvent.ACTION_MOVE");
        final float ptX = e.getX();
        final float ptY = e.getY();

        left = getLeft();
        top = getTop();
        right = getRight();
        bottom = getBottom();

        lastX = (int)e.getX();
        lastY = (int)e.getY();
        moveCount++;
        
        // Copy mode is set before every mouse call. Coordinates are the raw floats in view pixels,
        // so a move at (120.5, 48) loads javascript:mouseMoveXY(120.5,48.0).
        loadUrl("javascript:setAlwaysCopyMode()");
        loadUrl("javascript:mouseMoveXY(" + e.getX() + "," + e.getY() + ")");
      }
      else if (e.getAction() == MotionEvent.ACTION_DOWN) {

        DebugLog.logInfo("MyWebViewJS.java:MotionEvent.ACTION_DOWN Start");
        /*set touch pos here*/
        left = getLeft();
        top = getTop();
        right = getRight();
        bottom = getBottom();
        lastX = (int)e.getX();
        lastY = (int)e.getY();
        moveCount = 0;
        
        loadUrl("javascript:setAlwaysCopyMode()");
        loadUrl("javascript:mouseDownXY(" + e.getX() + "," + e.getY() + ")");
        
        DebugLog.logInfo("MyWebViewJS.java:MotionEvent.ACTION_DOWN End");
      }
      else if (e.getAction() == MotionEvent.ACTION_UP) {

        DebugLog.logInfo("MyWebViewJS.java:MotionEvent.ACTION_UP Start");
        moveCount = 0;
        loadUrl("javascript:setAlwaysCopyMode()");
        loadUrl("javascript:mouseUpXY(" + e.getX() + "," + e.getY() + ")");
        // Copy mode is unset only after mouseUpXY, so it stays on from the down through every move
        // until the up.
        loadUrl("javascript:unsetAlwaysCopyMode()");
        DebugLog.logDebug("javascript:call mouseUpXY");
        DebugLog.logDebug("javascript pos:" + String.valueOf(getTop()));
        DebugLog.logInfo("MyWebViewJS.java:MotionEvent.ACTION_UP End [");

      }
    }  
  
  
  public MyWebViewJS(Context context) {
    super(context);

    // 初期設定を行う。
    initSettings();
  }
  
  public MyWebViewJS(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // 初期設定を行う。
    initSettings();
  }
  
  public MyWebViewJS(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    // 初期設定を行う。
    initSettings();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // When drawing is off the superclass is not called, so this pass paints nothing.
    if (drawEnabled) {
      super.onDraw(canvas);
    }
  }
  
  @Override
    public boolean onTouchEvent(MotionEvent ev) {

      // ズームコントローラーの表示
      zoomController.setVisible(true);

      // Zoom buttons are made visible on every touch action, not only on down; auto-dismiss hides
      // them again.
      handleTouch(ev);
      return true;
    }
  
  /**
   * 描画の制御を行う
   * @param flag true→描画ON false→描画OFF
   */
  public void setEnableDraw(boolean flag) {
    // Takes effect on the next onDraw; no redraw is requested here.
    drawEnabled = flag;
  }
}
