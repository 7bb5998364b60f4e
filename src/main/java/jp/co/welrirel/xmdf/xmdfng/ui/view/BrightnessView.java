/*
 * Shows a centred brightness palette whose seek bar, max and min buttons and auto-mode icon set
 * the window's screen brightness, and on release write the chosen level to the system brightness
 * setting. Seek bar progress 0..225 maps to brightness 30..255 in steps of 25;
 * setWindowLayoutBrightness is the one path that snaps, records currentBrightness and applies the
 * level to the window. syncFromSystemSettings reloads the system mode and brightness at
 * construction and again whenever the window regains focus or becomes visible. Errors go to the
 * PaletEventListener, or are rethrown as RuntimeException while none is set. Touching outside the
 * panel or releasing BACK ends the palette through that listener.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.PaletEventListener;

/**
 * 画面の明るさを選択するセクションを実現するクラス<br>
 * (画面に表示する<br>
 * 選択画面の大きさについて<br>
 * LargeSize　720ピクセル<br>
 * NormalSize 600ピクセル<br>
 */
public class BrightnessView extends LinearLayout implements BrightnessRestorable {

    /** 明るさ最大値(256段階:0～255) */
    private static final int MAX_SYSTEM_BRIGHTNESS = 255;
    /** デフォルト値 */
    private static final int DEFAULT_BRIGHTNESS = 30;
    /** 明るさ調整0の値 */
    private static final float MIN_WINDOW_BRIGHTNESS = 0.0f;
    /** 明るさ調整の刻み幅 */
    private static final int PROGRESS_STEP = 25;
    /** 明るさ調整の最大値 */
    private static final int MAX_PROGRESS = 225;
    /** 自動明るさ調整設定ステータス. */
    public static final String BRIGHTNESS_MODE_KEY = "screen_brightness_mode";
    /** ステータス〜＞手動. */
    public static final int MODE_MANUAL = 0;
    /** ステータス〜＞自動. */
    public static final int MODE_AUTOMATIC = 1;
    /** アイコンの高さ */
    private static final int ICON_HEIGHT = 58;
    /** アイコンの幅 */
    private static final int ICON_WIDTH = 32;
    /** 縦表示幅 */
    private static final int PORTRAIT_WIDTH_DP = 600;
    /** 横表示幅 */
    private static final int LANDSCAPE_WIDTH_DP = 720;
    /** スモール画面サイズ */
    private static final int SMALL_SCREEN_OFFSET = 124;
    /** ミディアム画面サイズ */
    private static final int MEDIUM_SCREEN_OFFSET = 55;
    /** ラージ画面サイズ */
    private static final int LARGE_SCREEN_OFFSET = 65;
    /** 明るさを選択するシークバー */
    private SeekBar brightnessSeekBar = null;
    /** 自動明るさ調整 */
    private ImageView autoBrightnessIcon = null;
    /** パレット終了時のイベント */
    private PaletEventListener endListener = null;
    /** 現在の明るさの値 */
    private int currentBrightness = 0;
    /** レイアウトを持つWindowクラス */
    private Window window = null;
    /** Windowの属性を格納 */
    private WindowManager.LayoutParams windowLayoutParams = null;
    /** 縦表示時のシークバー幅 */
    private int portraitWidth = 0;
    /** 横表示時のシークバー幅 */
    private int landscapeWidth = 0;

    /** Activityのライフサイクル通知用のコールバック */
    private ActivityCallbacks.Callback handle;

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     * @param window レイアウトを持つWindowクラス
     */
    public BrightnessView(Context context, Window window) {
        // The window may be null. In that case every brightness change below updates the seek bar
        // and currentBrightness but never reaches the window.
        super(context);
        this.window = window;
        if (window != null) {
            // The attributes object is fetched once and reused: later steps change only its
            // screenBrightness and hand the same object back through setAttributes.
            windowLayoutParams = window.getAttributes();
        }

        LayoutInflater inflater =
                LayoutInflater.from(getContext());
        // The layout is inflated without a parent and then added to this LinearLayout, whose
        // centre gravity places the panel in the middle while this view's own area catches touches
        // outside it.
        View layout = inflater.inflate(LayoutIds.brightness_palette, null);
        // 画面中央に表示する為、LinearLayoutにセット
        this.setGravity(Gravity.CENTER);
        this.addView(layout);

        // パネル外をタッチしたらパレットを閉じる
        this.setOnTouchListener(closeTouchListener);

        // パネル内のタッチは消費して閉じないようにする
        LinearLayout allview = (LinearLayout)findViewById(ViewIds.brightness_panel);
        // Touches on the panel are consumed here, so they never reach closeTouchListener on the
        // outer view and do not close the palette.
        allview.setOnTouchListener(consumeTouchListener);

        // シークバーの設定
        brightnessSeekBar = (SeekBar) findViewById(ViewIds.brightness_seekbar);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // A maximum of 225 plus the base of 30 spans system brightness 30..255; filling the
        // secondary progress draws the whole track as the secondary colour.
        brightnessSeekBar.setMax(MAX_PROGRESS);
        brightnessSeekBar.setSecondaryProgress(MAX_PROGRESS);
        brightnessSeekBar.setFocusable(true);
        brightnessSeekBar.setFocusableInTouchMode(true);
        // Focus is taken by the seek bar, but dispatchKeyEvent consumes the D-pad keys, so the bar
        // cannot be moved by keys.
        brightnessSeekBar.requestFocus();
        brightnessSeekBar.requestFocusFromTouch();

        // アイコンリソースの設定
        int densityDpi = DeviceDisplayUtil.getDensityDpi(getContext());
        // Density relative to the 160 dpi baseline, e.g. 320 dpi gives 2.0.
        float density = densityDpi / 160.0f;
        float scale = ViewerUtils.getScaleFactor(getContext());

        // 条件に該当する機種では標準のつまみ画像を使う
        if (!DeviceDisplayUtil.isModelInListA()) {
            // Thumb size in pixels, e.g. density 2.0 and scale 1.0 give 64 by 116.
            int iconWidth = (int) (ICON_WIDTH * scale * density);
            int iconHeight = (int) (ICON_HEIGHT * scale * density);

            // つまみ画像をデバイスに合わせてスケーリングする。
            StateListDrawable stateSel = new StateListDrawable();

            Bitmap stateImg = BitmapFactory.decodeResource(getContext()
                    .getResources(), DrawableIds.brightness_thumb_disabled);
            BitmapDrawable stateDrw = new BitmapDrawable(Bitmap
                    .createScaledBitmap(stateImg, iconWidth, iconHeight, false));
            // A StateListDrawable uses the first matching state, so the disabled entry must come
            // before the empty state set, which matches every state.
            stateSel.addState(new int[] { -android.R.attr.state_enabled },
                    stateDrw);

            stateImg = BitmapFactory.decodeResource(getContext().getResources(),
                    DrawableIds.brightness_thumb);
            stateDrw = new BitmapDrawable(Bitmap.createScaledBitmap(
                    stateImg, iconWidth, iconHeight, false));
            stateSel.addState(new int[] {}, stateDrw);

            brightnessSeekBar.setThumb(stateSel);
        }

        // 画面サイズを基にシークバーの幅サイズを設定
        ViewGroup.LayoutParams sblayoutParam = brightnessSeekBar.getLayoutParams();
        float margin;
        // The margin scales the 124 offset by density per bucket: 160 dpi gives floor(124 × 1) =
        // 124 and 320 dpi gives floor(62 × 2) = 124 pixels, while 213 dpi falls in the second
        // branch and gives floor(82.67 × 1.33) = 110.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            //中解像度の場合
            margin = (int) Math.floor(SMALL_SCREEN_OFFSET * density); // 画面サイズをLとした場合のオフセット分
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            //高解像度の場合
            margin = (int) Math.floor(SMALL_SCREEN_OFFSET / 1.5f * density); // 画面サイズをLとした場合のオフセット分
        } else {
            margin = (int) Math.floor(SMALL_SCREEN_OFFSET / 2.0f * density); // 画面サイズをLとした場合のオフセット分
        }

        // Both widths are kept for updateWidthForOrientation; with scale 1.0 and margin 124 they
        // are 596 for landscape and 476 for portrait.
        landscapeWidth = (int) (LANDSCAPE_WIDTH_DP * scale - margin);
        portraitWidth = (int) (PORTRAIT_WIDTH_DP * scale - margin);
        Configuration conf = getContext().getResources().getConfiguration();
        // For any other orientation value the width stays as the inflated layout gave it.
        if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
            sblayoutParam.width = landscapeWidth;
        } else if (Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
            sblayoutParam.width = portraitWidth;
        }
        brightnessSeekBar.setLayoutParams(sblayoutParam);

        autoBrightnessIcon = (ImageView) findViewById(ViewIds.auto_brightness_icon);
        // The icon must be looked up before the sync below, because the sync sets its image;
        // endListener is still null here, so a missing setting during that sync is rethrown from
        // the constructor.
        autoBrightnessIcon.setOnClickListener(autoBrightnessClickListener);

        //明るさ設定の初期化
        syncFromSystemSettings();

        // 最大ボタンが押されたら最大値へセット
        View setMaxButt = findViewById(ViewIds.brightness_max_button);
        setMaxButt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Unlike the seek bar listener, this applies the window brightness without
                // checking the automatic mode and does not write the system setting.
                brightnessSeekBar.setProgress(MAX_PROGRESS);
                setWindowLayoutBrightness(MAX_PROGRESS);
            }
        });

        // 最小ボタンが押されたら最小値へセット
        View setMinButt = findViewById(ViewIds.brightness_min_button);
        setMinButt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                brightnessSeekBar.setProgress(0);
                setWindowLayoutBrightness(0);
            }
        });

        // コールバックを生成して開始を通知する。
        handle = ActivityCallbacks.createCallback();
        // The callback is released only when the palette ends through endPalette or an outside
        // touch with an end listener set.
        handle.onStart();

    }

    /**
     * 自動調整のステータスを取得する.<br>
     * @return true<自動> または false<手動>
     */
    private boolean getAutoBrightness() {
        boolean res = false;
        // Reads the platform's screen brightness mode setting; an absent value counts as manual.
        int result = Settings.System.getInt(getContext().getContentResolver(),
                BRIGHTNESS_MODE_KEY, MODE_MANUAL);
        if (result == MODE_AUTOMATIC) {
            res = true;
        }
        return res;
    }

    /**<p>
     * 明るさを取得 AndroidSystemの処理
     * @return 明るさ状態
     */
    private int getBrightnessSystemGetInt() throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException when the system brightness is unset;
        // syncFromSystemSettings catches it.
        return Settings.System.getInt(this.getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
    }

    /**<p>
     * Systemの明るさをWindow用の明るさに変換
     * @param systemBrightness Systemの明るさ
     * @return Windowの明るさ
     */
    private float toWindowBrightness(int systemBrightness) {

        // Maps 0..255 onto 0.0..1.0, e.g. 130 gives 0.51; only the lower end is clamped, and
        // callers pass at most 255.
        float f = (float) systemBrightness / (float) MAX_SYSTEM_BRIGHTNESS;
        // 明るさの下限値を確認
        if (f <= MIN_WINDOW_BRIGHTNESS) {
            f = MIN_WINDOW_BRIGHTNESS;
        }

        return f;
    }

    /**<p>
     * シークバーの値を段階調整する
     * <pre>
     *   progressは、0を最小とした値が渡される。
     *   ここでは、progress値を刻み幅の倍数に丸める。
     *</pre>
     * @param progress シークバーの値
     * @return 調整後のprogress値
     */
    private int snapProgress(int progress) {
        // Clamps to 0..225, then adds half a step and truncates to a multiple of 25: 37 gives
        // 49/25 = 1, so 25, while 38 gives 50/25 = 2, so 50, and 225 stays 225.
        if (progress < 0) {
            progress = 0;
        } else if (progress > MAX_PROGRESS) {
            progress = MAX_PROGRESS;
        }
        progress += (PROGRESS_STEP / 2);
        progress /= PROGRESS_STEP;
        progress *= PROGRESS_STEP;
        return progress;
    }

    private void handleException(Exception e) {
        // With no listener the exception is wrapped in a RuntimeException carrying the original
        // stack trace and thrown to the caller; otherwise the listener is told and execution
        // continues.
        if (endListener == null) {
            RuntimeException r = new RuntimeException();
            r.initCause(e);
            r.setStackTrace(e.getStackTrace());
            throw r;
        } else {
            endListener.onPaletException(e);
        }
    }

    /**
     * 明るさ状態の初期化
     */
    private void syncFromSystemSettings() {
        int brightness = 0;
        try {
            // 現在の「自動」も「手動」かを設定に取得する
            boolean autoBrightness = getAutoBrightness();
            // アイコンやボタンの初期化を行う
            setInitAutoBrightnessLayout(autoBrightness);

            // 明るさの状態を取得する
            brightness = getBrightnessSystemGetInt();
        } catch (Settings.SettingNotFoundException e) {
            // ロード出来ない場合デフォルト値へ変更
            brightness  = DEFAULT_BRIGHTNESS;
            //例外を通知する
            handleException(e);
        }
        // 明るさの状態をシークバーに設定
        brightnessSeekBar.setProgress(brightness
                - DEFAULT_BRIGHTNESS);
        // Progress is brightness minus 30, e.g. 130 gives 100 and the listener applies it unless
        // auto mode is on; at or below 30 the bar holds 0, so the listener is called directly to
        // give the window the lowest level, 30/255.
        if (brightness <= DEFAULT_BRIGHTNESS) {
            seekBarListener.onProgressChanged(brightnessSeekBar, 0, true);
        }
    }

    /**
     * 自動調整のステータスを保存する.<br>
     * @param flag 保存するフラグ<br>
     * true<自動> または false<手動>
     */
    private void setAutoBrightness(boolean flag) {
        // Writes the platform's brightness mode setting, which also affects brightness outside
        // this app.
        Settings.System.putInt(getContext().getContentResolver(),
                BRIGHTNESS_MODE_KEY, flag ? MODE_AUTOMATIC : MODE_MANUAL);
    }

    /** <p>
    * 自動明るさ調整の状態に合わせて表示を更新する。
    * 　自動時＞アイコンを置き換え、明るさ調整を無効にする。
    * 　手動時＞アイコンを置き換え、明るさ調整を有効にする。
    * @param autoBrightness 自動明るさ調整の状態（自動:true||手動:false）
    */
    private void setInitAutoBrightnessLayout(boolean autoBrightness) {

        // 画面表示を変更
        if (autoBrightness) {// 自動時
            // In automatic mode the bar is disabled, so dragging cannot change brightness; the max
            // and min buttons still can.
            brightnessSeekBar.setEnabled(false);
            // アイコンを置き換え
            autoBrightnessIcon.setImageResource(DrawableIds.auto_brightness_on);
        } else {
            brightnessSeekBar.setEnabled(true);
            autoBrightnessIcon.setImageResource(DrawableIds.auto_brightness_off);

        }
    }

    /**<p>
    * WindowLayoutParamsに明るさの値を設定する
    * シークバーの値を丸める、およびWindowの明るさ値に変換して設定する
    * @param progress シークバーの値
    */
    private void setWindowLayoutBrightness(int progress) {
        // The snapped progress plus the base of 30 is the system value, e.g. progress 112 snaps to
        // 100 and gives 130, which becomes 0.51 for the window.
        int tmpvalue = snapProgress(progress) + DEFAULT_BRIGHTNESS;

        // 現在設定中の明るさを保持
        currentBrightness = tmpvalue;
        if (window != null) {
            windowLayoutParams.screenBrightness = toWindowBrightness(tmpvalue);
            window.setAttributes(windowLayoutParams);
        }
    }

    /**<p>
    * WindowLayoutParamsの明るさ（screenBrightness）の上書きを解除する
    * <pre>
    * 　これにより、システムの明るさ設定に従う.
    *</pre>
    */
    private void resetWindowBrightness() {
        if (window == null) {
            return;
        }
        // Clearing the override makes the window follow the system brightness again.
        windowLayoutParams.screenBrightness =
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(windowLayoutParams);
    }

    /** シークバーが変化したときのリスナ */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
        new SeekBar.OnSeekBarChangeListener() {

        /** シークバーの値が変更された時の処理.<br> */
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            try {
                // 自動の場合は更新を行わない
                if (!getAutoBrightness()) {
                    // Windowのレイアウトを更新する。
                    setWindowLayoutBrightness(progress);
                }
            } catch (Exception e) {
                handleException(e);
            }
        }

        /**
         * ユーザがタッチを終了した時の処理<br>
         * <pre>
         *  シークバーの値を段階調整して、明るさをAndroid本体に登録する.
         * </pre>
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                //進行度合いを段階調整する.
                int newprogress = snapProgress(brightnessSeekBar.getProgress());
                brightnessSeekBar.setProgress(newprogress);

                // 変更した明るさをAndroid本体に登録
                DebugLog.logWarn("setSytem:"+currentBrightness);
                setBrightnessSystemPutInt(currentBrightness);
            } catch (Exception e) {
                handleException(e);
            }
        }

        /** ユーザがタッチを開始した時の処理  */
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

    };

    private void setBrightnessSystemPutInt(int brightness)
    throws Settings.SettingNotFoundException {
        // Writes the system-wide brightness, so the level stays after the palette closes.
        Settings.System.putInt(this.getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
    * 自動明るさ調整アイコンをクリックした場合のイベント処理
    */
    private OnClickListener autoBrightnessClickListener =
            new OnClickListener() {

        public void onClick(View v) {
            try {
                // The mode is read, inverted and written, then the display is updated; the window
                // is cleared to follow the system in automatic mode, or set from the seek bar in
                // manual mode.
                boolean checkBoolean = getAutoBrightness();

                // 明るさ調整を更新する
                setAutoBrightness(!checkBoolean);

                setInitAutoBrightnessLayout(!checkBoolean);

                // 状態を保持
                if (!checkBoolean) {
                    // 自動に切り替えた場合、システムの明るさに従う
                    resetWindowBrightness();
                } else {
                    // 手動に切り替えた場合、シークバーの値を反映する
                    setWindowLayoutBrightness(brightnessSeekBar.getProgress());
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
    };

    /**
     * 画面をクリックしても閉じないようにする。
     * ユーザが明示的にウィンドウを終了するまで消えないようにする
     */
    private OnTouchListener consumeTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the event, so it neither closes the palette nor reaches
            // other listeners.
            return true;
        }
    };

    /**
     * 画面をクリックしたら閉じるメソッド。
     */
    private OnTouchListener closeTouchListener = new OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Every event is consumed, but only ACTION_UP ends the palette; with no end
                // listener an outside touch does nothing.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (endListener != null) {
                    endListener.paletEnd(BrightnessView.this);
                    ActivityCallbacks.releaseCallback(handle);
                }
            } catch (Exception e) {
                handleException(e);
            }
            return true;
        }
    };

    /** {@inheritDoc} */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        //トラックボールイベントを消費する
        return true;
    }

    /**
     * キーへの動作に関するイベント<br>
     * <ol>
     * <li>矢印キー・決定キー:イベントを消費する</li>
     * <li>戻るキー:キーアップでパレットを終了する</li>
     * <li>音量キー:設定に応じてキーダウンを消費する</li>
     * </ol>
     *
     * @param keyevent
     *            キーイベント
     * @return true<イベント消費済み> or false<未処理>
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        // The super method is never called, so the seek bar and other child views receive no key
        // events; unhandled keys return false.
        boolean result = false;
        try {

            switch (keyevent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                result = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // Only the key-up of BACK ends the palette; its key-down is reported as unhandled.
                if(keyevent.getAction() != KeyEvent.ACTION_UP){
                    return false;
                }
                endPalette();
                result = true;
                break;

            // Volume key-down is consumed only when the font settings enable volume keys; volume
            // key-up and the disabled case return false.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // 音量キーを使う設定の場合はキーダウンを消費する
                if (keyevent.getAction() == KeyEvent.ACTION_DOWN
                        && FontSettings.isVolumeKeyEnabled(this.getContext())) {
                    return true;
                }
                return result;

            default:
            }
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public void restoreBrightness() {

        // Removes this palette's window override so the window follows the system brightness
        // again.
        resetWindowBrightness();
    }

    /**
     * パレットの終了処理 各エンドリスナを呼び出す
     */
    public void endPalette() {
        // Same ending steps as an outside touch: notify the listener and release the callback,
        // both only when a listener is set.
        try {
            if (endListener != null) {
                endListener.paletEnd(BrightnessView.this);
                ActivityCallbacks.releaseCallback(handle);
            }
        } catch (Exception e) {
            // エラー発生時のエラーメッセージ
            handleException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The system mode or level may have changed while focus was elsewhere, so both are
        // reloaded and the seek bar and window updated again.
        if (hasWindowFocus) {
            //自動補正の場合があるのでフォーカスを取得した際に再度設定チェックを行う
            try{
                syncFromSystemSettings();
            }catch(Exception e){
                handleException(e);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Reloads the settings each time the window becomes visible; hidden states do nothing.
        if(visibility == View.VISIBLE){
            try{
                syncFromSystemSettings();
            }catch(Exception e){
                handleException(e);
            }
        }
    }

    /**
     * Reapplies the seek bar width from the two widths computed in the constructor; other
     * orientation values leave the width unchanged.
     */
    public void updateWidthForOrientation(Configuration conf) {
        ViewGroup.LayoutParams sblayoutParam = brightnessSeekBar.getLayoutParams();
        if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
            sblayoutParam.width = landscapeWidth;
        }else if (Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
            sblayoutParam.width = portraitWidth;
        }
        brightnessSeekBar.setLayoutParams(sblayoutParam);
    }

    /**
     * 1) パレットイベントを通知します。
     * 2) 本リスナからのイベントより、本View を解放します。
     *
     * @param listener パレットイベントの通知先
     */
    public void setEndListener(PaletEventListener listener) {
        // Until a listener is set, errors are rethrown as RuntimeException and touching outside or
        // pressing BACK does not end the palette.
        endListener = listener;
    }
}
