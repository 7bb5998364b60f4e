/*
 * Provides a floating palette that can be dragged, minimized to a button and closed. initViews
 * builds the view tree: a full-size focus layout underneath, then the inflated palette layout,
 * whose container holds a portrait child at index 0 and a landscape child at index 1. Touches on
 * the container, and on the button, go to a gesture detector. Its drags move activeView by setting
 * layout margins. activeView is the container while the palette is expanded and the minimize
 * button while it is minimized. Both closeWith and closeAnimated end in onPaletClosed and report
 * state 2; onDetachedFromWindow saves the container position to SharedPreferences. initViews must
 * run before almost any other method, because they dereference the views, prefs and callback it
 * creates.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ViewAnimator;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ViewFadeAnimations;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.TouchFilteringGestureDetector;

import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.PaletEventListener;

/**
 * パレットViewの基底クラスです。
 */
public abstract class BasePalet extends FrameLayout implements BrightnessRestorable {

    /**
     * The view that drags move and that showActive, hideActive and setActiveGone act on:
     * paletteContainer while expanded, minButton while minimized.
     */
    private View activeView; //!< 現在アクティブなパレット。
    private ViewGroup paletteContainer = null; //!< パレットコンテナ。
    /**
     * The container child for the current orientation. onSizeChanged picks it by aspect ratio and
     * restorePalet by the configuration orientation; addPaletView sets it to the last added child.
     */
    private View expandedView = null; //!< 展開表示時のパレット。
    private View minButton = null; //!< 最小化パレット。

    /**
     * Pixel offset used as the pivot of the button's zoom-out in restorePalet and subtracted from
     * the right or bottom edge in minimizeAtBottom and minimizeAtRight.
     */
    private final int edgeMargin = 50; // 最小化ボタン表示時の位置とMargin
    private boolean isMinimized = false; // 最小化ボタンが表示されているか．
    private ViewGroup inflatedLayout = null; // インフレートされたレイアウト

    /**
     * Recorded by onDown in the touched view's own coordinates; onScroll measures the drag as the
     * distance from this point.
     */
    private float touchDownX = 0; // タッチダウン時の座標X
    private float touchDownY = 0; // タッチダウン時の座標Y
    private GestureDetector gestureDetector = null; // ジェスチャー制御
    private PaletEventListener paletEventListener = null; // パレット状態に関する各種情報に対するリスナー。
    private String paletName; // パレット名
    protected Animation.AnimationListener hideAnimationListener = null;
    private SharedPreferences prefs = null;
    private boolean isLoupeEnabled = false;// ルーペを有効にするフラグ。
    /**
     * Set only by closeAnimated and cleared by animationEndListener. While it is true, closeWith,
     * closeAnimated, showActive, hideActive and setActiveGone do nothing.
     */
    private boolean isAnimating = false;//!< アニメーション中
    private boolean canMove = true; //!< パレットを動かせる：
    /**
     * initViews reads this to make minButton focusable and attach the key listener, so that part
     * takes effect only if the flag is set before initViews runs.
     */
    private boolean isTrackballDisabled = false; //!< 最小化時にトラックボールイベントを無効にするか
    /**
     * Returned by getPaletteGravity; moveTo clears the parent's gravity without updating this
     * value.
     */
    private int gravity = Gravity.BOTTOM; //!< グラビティ情報

    private LoupeViewManager.LoupeController loupeController; //!< ルーペ制御オブジェクト
    private LinearLayout focusLayout; //!< フォーカス制御用のレイアウト
    /**
     * While true, focusLayout takes focus back whenever the palette is hidden, restored or locked.
     */
    private boolean isFocusLocked = false; //!< フォーカスをロックしているかどうか

    /**
     * パレットの初期化を行います。
     * @param context コンテキスト
     * @param paletName パレット名
     */
    public BasePalet(Context context, String paletName) {
        super(context);
        DeviceDisplayUtil.applySoftwareLayer(this);
        this.paletName = paletName;
    }

    /**
     * パレットの初期化を行います。
     * @param context コンテキスト
     * @param attrs アトリビュートセット
     * @param paletName パレット名
     */
    public BasePalet(Context context, AttributeSet attrs, String paletName) {
        super(context, attrs);
        DeviceDisplayUtil.applySoftwareLayer(this);
        this.paletName = paletName;
    }

    /**
     * 画面の向きに応じたViewを設定します。サブクラスで実装します。
     * @param configuration 画面の向き
     */
    public void setView(int configuration) {
    }

    /**
     * 【Override】ViewがWindowに関連づけられたときに呼ばれます。
     * Viewが表示されている状態にします。
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reverses the GONE that onPaletClosed sets, so a re-attached palette is visible again;
        // the container stays INVISIBLE from initViews until setPaletteVisibility shows it.
        setVisibility(View.VISIBLE);
    }

    /**
     * ViewがWindowから切り離されたときに呼ばれます。<br />
     * パレットの座標を保存し、ルーペを解放します。<br />
     */
    protected void onDetachedFromWindow() {

        // 座標の保存
        SharedPreferences.Editor editor = prefs.edit();
        // Keys are the palette name plus a suffix; for a palette named "Menu" they are "MenuLeft"
        // and "MenuTop". prefs is created in initViews, so detaching before initViews has run
        // fails here.
        editor.putInt(paletName + LEFT_SUFFIX, paletteContainer.getLeft());
        editor.putInt(paletName + TOP_SUFFIX, paletteContainer.getTop());
        editor.commit();

        // isLoupeEnabled is cleared as well, so a later onTouchEvent does not turn the released
        // loupe back on.
        if (loupeController != null) {
            isLoupeEnabled = false;
            loupeController.setEnabled(false);
            loupeController.release();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Viewの大きさが変更された場合に呼ばれます。
     */
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // A view narrower than it is tall uses child 0 and any other shape uses child 1; for
        // example, 720x1280 selects child 0 and 1280x720 selects child 1.
        if (newWidth < newHeight) {
            expandedView = paletteContainer.getChildAt(0);
        } else {
            expandedView = paletteContainer.getChildAt(1);
        }
        // When minimized, the button stays visible and the newly chosen expanded child stays
        // hidden, so a resize never expands the palette by itself.
        if (isMinimized == false) {
            paletteContainer.setOnTouchListener(containerTouchListener);
            activeView = paletteContainer;
        } else {
            minButton.setVisibility(View.VISIBLE);
            expandedView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 指定の座標に、アクティブなViewを移動させます。
     * @param x
     * @param y
     */
    public void moveTo(int x, int y) {
        // マージンで位置を決めるためグラビティを解除する
        ((LinearLayout) activeView.getParent()).setGravity(0);
        // Clamps against this view's size so that the active view stays fully inside, then applies
        // the result as left and top margins.
        Point denormalized = clampPoint(x, y);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)activeView.getLayoutParams();
        lp.leftMargin = denormalized.x;
        lp.topMargin = denormalized.y;
        activeView.setLayoutParams(lp);
        // Requests layout on the whole palette so the parent LinearLayout lays the active view out
        // again with the new margins.
        this.requestLayout();
    }

    /**
     * 【Override】タッチ時に、ルーペが有効であればルーペを有効にします。
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Turns the loupe on for touches that reach the palette itself; containerTouchListener
        // turns it off when a press starts on the container.
        if (isLoupeEnabled && loupeController != null) {
            loupeController.setEnabled(true);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 【Override】イベントディスパッチ時に呼び出されるメソッド。TrackBallのイベントについて制御する。
     */
    public boolean dispatchTrackballEvent(MotionEvent trackBallEvent) {
        // Trackball events are consumed without dispatch only while the flag is set and the
        // minimize button is showing.
        if (isTrackballDisabled && minButton.getVisibility() == View.VISIBLE) {
            return true;
        }
        return super.dispatchTrackballEvent(trackBallEvent);
    }

    /**
     * パレットの位置を取得します。
     * @return パレットの位置：Gravity値
     */
    public int getPaletteGravity() {
        return this.gravity;
    }

    /**
     * パレットの位置を設定します。
     * @param gravity パレットの位置：Gravity値
     */
    public void setPaletteGravity(int gravity) {
        ((LinearLayout)paletteContainer.getParent()).setGravity(gravity);
        this.gravity = gravity;
    }

    /**
     * パレットの表示/非表示(Visibility)設定。
     * @param Visibility
     */
    protected void setPaletteVisibility(int Visibility) {
        // Hiding the container while focus is locked sends focus back to focusLayout, so focus
        // does not remain inside the hidden views.
        paletteContainer.setVisibility(Visibility);
        if (Visibility != View.VISIBLE) {
            if(isFocusLocked) {
                focusLayout.requestFocus();
            }
        }
        
    }
    /**
     * 最小化ボタンの表示状態を取得します。
     * @return 最小化ボタンのVisibility
     */
    public int getMinLayoutVisibility() {
        return minButton.getVisibility();
    }

    /**
     * パレット用のイベントリスナ設定。
     * @param listener
     */
    public void setPaletEventListener(PaletEventListener listener) {
        paletEventListener = listener;
    }

    /**
     * パレット用のイベントリスナを取得します。
     * @return
     */
    public PaletEventListener getPaletEventListener() {
        return paletEventListener;
    }

    /**
     * 最小化ボタンにバックグラウンドリソースを設定します。
     * @param id
     */
    public void setBackGroundMinButton(int id) {
        minButton.setBackgroundResource(id);
    }

    /**
     * 閉じるアニメーションなしで、パレットを閉じます。
     */
    public void close() {
        // closeWith never animates; true lets a subclass's onPaletClosed show its closed toast.
        closeWith(true);
    }

    /**
     * パレット用のルーペ設定。
     * @param isEnable ルーペを利用する設定：TRUE
     */
    public void setIsEnableLopupe(boolean isEnable) {
        // Only records the flag when no controller is set yet; setLoupeManagerController applies
        // it later.
        isLoupeEnabled = isEnable;
        if (loupeController != null) {
            loupeController.setEnabled(isEnable);
        }
    }

    /**
     * パレットの移動を可能にする。
     * @param canMove 利用する：TRUE
     */
    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    /**
     * 最小化時のトラックボールイベントを無効にするか設定します。
     * @param isDisable
     */
    protected void setIsDisableMinPaletteTBEvent(boolean isDisable) {
        isTrackballDisabled = isDisable;
    }

    /**
     * パレットフォーカスのロック設定。キーイベントを受け取って、処理しない。
     * @param isLock ロックする：TRUE
     */
    protected void setIsEnableEventAndFocusDownLock(boolean isLock) {
        // focusLayout covers the whole palette beneath the inflated layout. When locked, it
        // becomes focusable, takes focus and consumes every touch that reaches it through
        // focusLayoutTouchListener. Unlocking removes the listener but does not move focus
        // elsewhere. focusLayout exists only after initViews.
        isFocusLocked = isLock;
        if (isLock) {
            focusLayout.setOnTouchListener(focusLayoutTouchListener);
            focusLayout.setFocusable(true);
            focusLayout.setFocusableInTouchMode(true);
            focusLayout.setSelected(true);
            focusLayout.requestFocus();
        } else {
            focusLayout.setOnTouchListener(null);
            focusLayout.setFocusable(false);
            focusLayout.setFocusableInTouchMode(false);
            focusLayout.setSelected(false);
        }
    }

    /**
     * ルーペの設定。
     * @param loupeController ルーペの制御オブジェクト
     */
    public void setLoupeManagerController(LoupeViewManager.LoupeController loupeController) {
        this.loupeController = loupeController;
        if (this.loupeController != null) {
            this.loupeController.setEnabled(isLoupeEnabled);
        }
    }

    /**
     * 最小化されたパレットを元に戻します。
     * @return 元に戻した場合true
     */
    private boolean restorePalet() {

        // Acts only while the button is visible and returns false otherwise. The expanded child is
        // chosen from the configuration orientation, which is a different test from the one
        // onSizeChanged uses.
        Configuration conf = this.getContext().getResources().getConfiguration();
        if (minButton.getVisibility() == View.VISIBLE) {
            isMinimized = false;
            minButton.setVisibility(View.INVISIBLE);
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                expandedView = paletteContainer.getChildAt(0);
            } else {
                expandedView = paletteContainer.getChildAt(1);
            }
            paletteContainer.setOnTouchListener(containerTouchListener);
            expandedView.setVisibility(View.VISIBLE);
            activeView = paletteContainer;

            //アニメーションの付加
            ViewFadeAnimations.hideWithFade(minButton);
            ViewFadeAnimations.showWithFade(expandedView);

            // The button shrinks toward the point (50, 50). The expanded view grows from its
            // bottom-right corner, since its width and height are used as absolute pivot pixels.
            minButton.startAnimation(createZoomAnimation(edgeMargin, edgeMargin, false));
            expandedView.startAnimation(createZoomAnimation(expandedView.getWidth(), expandedView
                    .getHeight(), true));

            // ここでViewを設定しなおす。
            setView(conf.orientation);
            // setView may have replaced focused children, so the locked focus is reclaimed after
            // it runs.
            if (isFocusLocked) {
                focusLayout.requestFocus();
            }
            // 状態変化のイベントの発生
            onStateChanged(0);

            // The state value 0 has been reported to onStateChanged just before this return.
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void clearHideAnimationListener() {
        hideAnimationListener = null;
    }

    /**
     * 状態が変わったときに呼ばれます。
     * @param state 状態
     */
    protected void onStateChanged(int state) {
    }

    /**
     * パレットを閉じた後の処理を行います。
     */
    protected void onPaletClosed(boolean showClosedToast) {
        // Releases the callback started in initViews, notifies the listener and sets the palette
        // GONE. hideAnimationListener is invoked once with a null animation and then cleared, so
        // it fires for a single close at most.
        ActivityCallbacks.releaseCallback(screenLock);
        if (paletEventListener != null) {
            paletEventListener.paletEnd(this);
        }

        this.setVisibility(View.GONE);

        if (hideAnimationListener != null) {
            hideAnimationListener.onAnimationEnd(null);
            hideAnimationListener = null;
        }
    }

    public void closeWith(boolean showClosedToast) {
        // Ignored while closeAnimated's animation runs, because that close finishes through
        // animationEndListener. Otherwise the palette closes at once and state 2 is reported. The
        // base class does not use showClosedToast beyond passing it to onPaletClosed.
        if (isAnimating) {
            return;
        }
        isAnimating = false;//アニメーションを使わない。

        onPaletClosed(showClosedToast);

        onStateChanged(2);

    }

    /**
     * Minimizes the palette to its button.
     */
    protected void minimizePalet() {
        minimizePalet(0, 0);
    }

    /**
     * Keeps a minimized palette minimized after its layout changed (a rotation): the orientation's
     * expanded view stays hidden behind the button.
     */
    protected void adjustMinLayout() {
        // Uses the configuration orientation, like restorePalet, to decide which child to keep
        // hidden.
        Configuration conf = this.getContext().getResources().getConfiguration();
        View hidden = paletteContainer.getChildAt(
                conf.orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1);
        if (hidden != null) {
            hidden.setVisibility(View.INVISIBLE);
        }
        activeView = minButton;
        minButton.setVisibility(View.VISIBLE);
    }

    /**
     * 「展開」パレットを閉じます。最小化ボタンを表示させるアニメーション付きです。
     * @param offsetX 最小化ボタンの位置Ｘ軸
     * @param offsetY 最小化ボタンの位置Ｙ軸
     */
    private void minimizePalet(int offsetX, int offsetY) {

        // Returns when the active view is not shown, for example when the palette is already
        // minimized or has not been displayed yet.
        if( !activeView.isShown() ){
            return;
        }

        // The container's drag listener is removed so that the hidden container cannot be dragged;
        // restorePalet and onSizeChanged attach it again.
        isMinimized = true;
        paletteContainer.setOnTouchListener(null);
        activeView = minButton;
        minButton.setVisibility(View.VISIBLE);
        expandedView.setVisibility(View.INVISIBLE);
        Configuration conf = this.getContext().getResources().getConfiguration();
        // Also hides the child for the configuration orientation, which can differ from
        // expandedView when onSizeChanged chose by aspect ratio.
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            paletteContainer.getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            paletteContainer.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        // アニメーション設定
        expandedView.startAnimation(createZoomAnimation(expandedView.getWidth(), expandedView
                .getHeight(), false));
        // fadeInAnimation is a single static instance shared by every palette and by the zoom
        // sets.
        minButton.startAnimation(fadeInAnimation);

        // トラックボール無効時は最小化ボタンにフォーカスを移す
        if (isTrackballDisabled) {
            // With trackball events blocked, the button takes focus so that minButtonKeyListener
            // receives key events.
            minButton.requestFocus();
            minButton.requestFocusFromTouch();
        }
        // 状態変化のイベントの発生
        onStateChanged(1);
    }

    /**
     * パレットViewを登録します。
     * @param view
     */
    protected void addPaletView(View view) {
        // Children are appended in call order, so the first view added becomes index 0 (portrait)
        // and the second becomes index 1 (landscape).
        expandedView = view;
        this.paletteContainer.addView(view);
    }

    /**
     * 子Viewのパレットを指定した位置から非表示にします。
     * @param index
     */
    protected void hideChild(int index) {
        if (!isMinimized) {
            // index is one-based: hideChild(1) hides child 0. Calls are ignored while minimized.
            paletteContainer.getChildAt(index - 1).setVisibility(View.GONE);
        }
    }

    protected void setActiveGone() {
        // Uses setVisibility without animation, and does nothing during a close animation or when
        // the view is already not shown.
        if (isAnimating == false && activeView.isShown()) {
            activeView.setVisibility(View.GONE);
        }
    }

    /**
     * 子Viewのパレットを指定した位置から見えない状態にします。
     * @param index
     */
    protected void hideChildInvisible(int index) {
        if (!isMinimized) {
            paletteContainer.getChildAt(index - 1).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 活性状態のViewを表示させます。
     */
    protected void showActive() {
        // isShown also counts hidden ancestors, so the show animation runs whenever the view or
        // any parent is not visible.
        if( isAnimating == false ){
            // 非表示状態であった場合、表示させる。
            if(activeView.isShown() == false ){
                // 表示設定アニメを行う。
                ViewAnimator.showDefault(activeView);
            }
        }

    }

    /**
     * 活性状態のViewを非表示にします。
     */
    protected void hideActive() {

        if( isAnimating == false ){
            // 表示状態であった場合、非表示にする。
            if(activeView.isShown()){
                // 非表示アニメを行う。
                ViewAnimator.hideDefault(activeView);

            }

        }
    }

    /**
     * 指定した位置の子Viewを表示します。
     * @param index
     */
    protected void showChild(int index) {
        if (!isMinimized) {
            paletteContainer.getChildAt(index - 1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * パレットが最小化されている時にtrue.
     * @return
     */
    public boolean isMinimized() {
        return isMinimized;
    }

    /**
     * パレットを最小化するクリックリスナを返します。
     */
    protected View.OnClickListener getMinButtonClickListener() {
        // Returns a new listener on each call that minimizes the palette. The button's own
        // minButtonClickListener does the opposite and restores it.
        return new View.OnClickListener() {
            public void onClick(View v) {
                minimizeAtBottom();
            }
        };
    }

    /**
     * 例外をリスナに通知します。
     * @param exception
     */
    protected void onException(Exception exception) {
        // Unlike notifyException, this calls the listener directly, so a listener must already be
        // set.
        paletEventListener.onPaletException(exception);
    }

    /**
     * focusLayout is added first so it sits beneath the inflated layout and only receives touches
     * the palette does not handle. findViewById works only after inflatedLayout is added as a
     * child. The screen callback started here is released in onPaletClosed.
     */
    protected void initViews() {
        // タッチ制御
        focusLayout = new LinearLayout(getContext());
        addView(focusLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        // レイアウトインフレート
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflatedLayout = (ViewGroup)inflater.inflate(ResourceIds.LayoutIds.palet_layout, null);
        addView(inflatedLayout);

        // コンテナ
        paletteContainer = (ViewGroup)findViewById(ResourceIds.ViewIds.palet_container);

        // 最小化ボタン
        minButton = findViewById(ResourceIds.ViewIds.min_button);
        paletteContainer.setOnTouchListener(containerTouchListener);
        minButton.setOnTouchListener(minButtonTouchListener);
        minButton.setOnClickListener(minButtonClickListener);
        // トラックボール無効時は最小化ボタンでキーを処理する
        if (isTrackballDisabled) {
            minButton.setFocusable(true);
            minButton.setFocusableInTouchMode(true);
            minButton.setOnKeyListener(minButtonKeyListener);
        }

        // タッチムーブ制御
        gestureDetector = new TouchFilteringGestureDetector(getContext(), new DragGestureListener());
        // The same preferences file that onDetachedFromWindow writes the saved position to.
        prefs = getContext().getSharedPreferences("PaletteCofig", Context.MODE_MULTI_PROCESS);

        isMinimized = false;
        activeView = paletteContainer;
        
        screenLock = ActivityCallbacks.createCallback();
        screenLock.onStart();

        // 子のViewを見えない状態にする
        paletteContainer.setVisibility(View.INVISIBLE);

    }

    // ---------------------------------------------------------------------
    // privateメソッド
    // ---------------------------------------------------------------------

    /**
     * 指定の座標をViewに収まる限界値でクランプします。
     * @return
     */
    private Point clampPoint(int x, int y) {
        // Returns the point unchanged while either size is still zero, that is, before layout.
        // Example: palette 1080 wide and active view 400 wide, so x=900 becomes 680 and x=-20
        // becomes 0.
        Point result = new Point(x, y);
        if ((getWidth() == 0) || (getHeight() == 0)
                || (activeView.getWidth() == 0)
                || (activeView.getHeight() == 0)) {
            return result; // 入手に失敗した
        }

        // 収まる範囲にクランプ
        if (result.x < 0) {
            result.x = 0;
        }
        if (result.y < 0) {
            result.y = 0;
        }
        if (getWidth() < result.x + activeView.getWidth()) {
            result.x = (getWidth() - activeView.getWidth());
        }
        if (getHeight() < result.y + activeView.getHeight()) {
            result.y = (getHeight() - activeView.getHeight());
        }

        return result;
    }

    /**
     * ズームイン・ズームアウトのアニメーションを生成します。
     * @return
     */
    private Animation createZoomAnimation(int pivotX, int pivotY, boolean isZoomIn) {
        // No listener is attached; the set only shrinks or grows the view with a fade.
        return createZoomAnimationSet(pivotX, pivotY, isZoomIn, null);
    }

    /*
     * 出現あるいは消失アニメーションのためのフェード。
     */
    private static final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Shared by every zoom-out set, like fadeInAnimation for zoom-in.
     */
    private static final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

    /**
     * ズームイン・ズームアウトのアニメーションを生成します。
     * @return そのAnimationSetを返す。
     */
    private Animation createZoomAnimationSet(int pivotX, int pivotY, boolean isZoomIn,
            Animation.AnimationListener listener) {
        Animation animation = null;
        // Each call builds a fresh set of fade plus scale lasting 200 ms. The ScaleAnimation
        // pivots are absolute pixels measured from the view's top-left corner.
        AnimationSet set = new AnimationSet(true);
        if (isZoomIn) {
            set.addAnimation(fadeInAnimation);
            animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, pivotX, pivotY);
        } else {
            set.addAnimation(fadeOutAnimation);
            animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, pivotX, pivotY);
        }
        set.addAnimation(animation);
        set.setDuration(200);

        if (listener != null) {
            set.setAnimationListener(listener);
        }

        return set;
    }

    /**
     * 表示中に保持するコールバック
     */
    private ActivityCallbacks.Callback screenLock;

    /**
     * 例外をリスナに通知します。リスナがない場合はRuntimeExceptionとして投げます。
     */
    public static void notifyException(Exception exception, PaletEventListener listener) {
        // With no listener, the exception is rethrown unchecked, and the wrapper takes the cause's
        // stack trace so the report points at where the original was thrown.
        if (listener == null) {
            RuntimeException ex = new RuntimeException();
            ex.initCause(exception);
            ex.setStackTrace(exception.getStackTrace());
            throw ex;
        }
        listener.onPaletException(exception);
    }

    /**
     * パレットコンテナのタッチリスナ
     */
    private OnTouchListener containerTouchListener = new OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {

            // A press on the expanded container disables the loupe, and every event is passed to
            // the drag detector, whose result decides whether the touch is consumed.
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && isLoupeEnabled
                    && loupeController != null) {
                loupeController.setEnabled(false);
            }

            // タッチによるムーブの検知
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * 最小化ボタンのタッチリスナ
     */
    private OnTouchListener minButtonTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            // Drags are detected only when canMove is true. setOnClickListener in initViews makes
            // the button clickable, so this returns false and the click that restores the palette
            // still fires.
            boolean result = false;
            if (canMove) {
                // タッチによるムーブの検知
                result = gestureDetector.onTouchEvent(event);
            }
            if (v.isClickable()) {
                // Clickableな場合イベントを通過させる
                return false;
            }
            return result;
        }
    };

    /**
     * アニメーションが終わったのを検知して、 アニメーション中の判定フラグを折るリスナ。
     */
    private Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        // Finishes closeAnimated: clears the flag so that closing and showing work again, then
        // closes with showClosedToast set to true.
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;
            //終了時のイベント
            onPaletClosed(true);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * 最小化ボタンのクリックリスナ
     */
    private OnClickListener minButtonClickListener = new OnClickListener() {
        public void onClick(View view) {
            restorePalet();
        }
    };

    /**
     * 最小化ボタンのキーリスナ。音量キーと戻るキー以外を消費する。
     */
    private android.view.View.OnKeyListener minButtonKeyListener = new android.view.View.OnKeyListener() {
        // Volume and back keys pass through; all other keys are consumed while the button has
        // focus.
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return false;
            }
            if(keyCode == KeyEvent.KEYCODE_BACK){return false;}
            return true;
        }
    };

    /**
     * タッチでフォーカス用レイアウトにフォーカスを移すリスナ
     */
    private OnTouchListener focusLayoutTouchListener = new OnTouchListener() {
        // Consumes the touch so it never reaches views beneath the palette.
        public boolean onTouch(View v, MotionEvent event) {
            focusLayout.requestFocus();
            focusLayout.requestFocusFromTouch();
            return true;
        }
    };

    /**
     * ドラッグによる移動制御用リスナ
     */
    private class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * {@inheritDoc}
         */
        public boolean onDown(MotionEvent e) {
            touchDownX = e.getX();
            touchDownY = e.getY();
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Event coordinates are local to the touched view, which moves with the finger.
            // Example: press at x=30, then x=45 with left 100 gives 115; after the move the finger
            // is near x=30 again, so each scroll adds only the new movement.
            int origLeft = activeView.getLeft();
            int origTop = activeView.getTop();
            int l = origLeft + (int)(e2.getX() - touchDownX);
            int t = origTop + (int)(e2.getY() - touchDownY);
            // The container's drags are limited by canMove here, whereas minButton's listener
            // already stops feeding events to the detector when canMove is false.
            if(canMove){
                moveTo(l, t);
            }
            return true;
        }
    }

    /**
     * Appended to paletName to form the preference keys for the saved left and top position.
     */
    public static final String LEFT_SUFFIX = "Left";
    public static final String TOP_SUFFIX = "Top";

    /**
     * パレットの状態。
     */
    public static final int PALET_STATE_HIDE = 0;
    /**
     * onStateChanged receives 1 on minimize, 2 on close and 0 on restore.
     */
    public static final int PALET_STATE_SHOW = 1;
    public static final int PALET_STATE_CLOSED = 2;

    /**
     * アンカーの位置。
     */
    public static final int ANCHOR_START = 0;
    public static final int ANCHOR_END = 1;

    /**
     * アニメーション付きでパレットを閉じます。
     */
    public void closeAnimated() {
        // Disables the loupe, then animates the container out. State 2 is reported right away,
        // while onPaletClosed runs only when the animation ends.
        if (isAnimating) {
            return;
        }
        isAnimating = true;
        if (loupeController != null) {
            isLoupeEnabled = false;
            loupeController.setEnabled(false);
        }

        ViewAnimator.hideWithListener(paletteContainer, animationEndListener);

        onStateChanged(2);
    }

    /**
     * フォーカスを最小化パレットに移す。
     */
    protected void focusMinButton() {
        // Posted so that focus moves after pending layout. getHandler comes from window
        // attachment, so the palette must be attached when this is called.
        getHandler().post(new Runnable() {
            public void run() {
                minButton.requestFocus();
                minButton.requestFocusFromTouch();
            }
        });
    }

    /**
     * 画面右下を基準にパレットを最小化します。
     */
    protected void minimizeAtBottom() {
        // Passes the point edgeMargin pixels in from the palette's bottom-right corner.
        minimizePalet(getWidth() - edgeMargin, getHeight() - edgeMargin);
    }

    /**
     * パレットの右上を基準にパレットを最小化します。
     */
    protected void minimizeAtRight() {
        // Passes the point edgeMargin pixels left of the container's right edge, at its top.
        minimizePalet(paletteContainer.getRight() - edgeMargin, paletteContainer.getTop());

    }

}
