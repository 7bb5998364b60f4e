/*
 * Draws a vertical scroll indicator, made of a track and a bar built from a top cap, a stretched
 * middle and a bottom cap. Callers set content length, view offset, view length and scroll target,
 * and computeMetrics turns them into the bar's pixel offset and length on each draw. Fading
 * animates the four-value currentColor array through an AnimationController; onUpdate copies it
 * into barColor, whose bottom field onDraw uses as alpha. With auto-hide on, handleAutoHide fades
 * in and posts a delayed MSG_HIDE, and when that message arrives the bar fades out. The state
 * starts at MODE_FIXED, where nothing is drawn, and moves between MODE_SHOW and MODE_FADE_OUT.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.Texture;
import jp.co.welrirel.util.ResourceIds;

public final class ScrollIndicatorView extends DisplayWidget {

    // モード
    public static final int DEFAULT_STATE = 1; // 通常表示

    // モード
    private static final int MODE_SHOW = DEFAULT_STATE; // 表示中
    private static final int MODE_FADE_OUT = 3; // 消去中
    /**
     * The initial state; onDraw draws nothing in it, and handleAutoHide treats it like
     * MODE_FADE_OUT and fades in.
     */
    private static final int MODE_FIXED = 4; // 常時表示

    // 隠れるまでの待ち時間
    private static final int HIDE_DELAY_MS = 2000;

    // スクロール時間(ms)
    private static final int SLIDE_DURATION_MS = 300;

    // フェード時間(ms)
    private static final int FADE_DURATION_MS = 300;

    // 非表示メッセージ
    private static final int MSG_HIDE = 1001;

    // 初期アルファ値
    private static final float[] TRANSPARENT = { 0.0f, 0.0f, 0.0f, 0.0f };

    // 不透明
    private static final float[] OPAQUE = { 1.0f, 1.0f, 1.0f, 1.0f };

    // 移動値
    private int scrollTarget;

    // 現在のカラー値
    private float[] currentColor = { 0.0f, 0.0f, 0.0f, 0.0f };

    // カラーマスク
    private FloatRect barColor = new FloatRect(0, 0, 0, 0);

    // 全幅
    private int contentLength = 0;

    // 表示位置の起点
    private int viewOffset = 0;

    // 表示範囲
    private int viewLength = 0;

    // 表示モード
    private boolean visible = true;

    // 上端キャップ
    private int topCapTexture = 0;

    // 縦バー
    private int barTexture = 0;

    // 下端キャップ
    private int bottomCapTexture = 0;

    // トラック
    private int trackTexture = 0;

    // フェード
    private int fadeTexture = 0;

    // 自動かくし
    private boolean autoHideEnabled = false;

    // 常時表示
    private boolean alwaysVisible = false;

    // 状態
    private int state = MODE_FIXED;

    // 表示値
    private ScrollMetrics metrics;

    // 自動消去ハンドラ
    private HideHandler hideHandler;

    // 色変更アニメーター
    private AnimationController fadeAnimator;

    // キーフレーム
    private VectorKeyFrames fadeKeyframes;

    // 表示値
    private class ScrollMetrics {
        /**
         * Bar top in pixels below this.y and bar length in pixels, refilled by computeMetrics on
         * each onDraw.
         */
        public int barOffset = 0;
        public int barLength = 0;
    }

    public ScrollIndicatorView(Context context, RenderTarget renderTarget, DisplayFrame parentFrame) {
        super(context, renderTarget, parentFrame);

        topCapTexture = ResourceIds.DrawableIds.scroll_bar_top;
        barTexture = ResourceIds.DrawableIds.scroll_bar_middle;
        bottomCapTexture = ResourceIds.DrawableIds.scroll_bar_bottom;
        trackTexture = ResourceIds.DrawableIds.scroll_track;
        fadeTexture = ResourceIds.DrawableIds.scroll_track_fade;

        metrics = new ScrollMetrics();
        hideHandler = new HideHandler();

        fadeAnimator = new AnimationController();

        // キーフレームの作成
        fadeKeyframes = new VectorKeyFrames(4);
        // Two placeholder keyframes; startFadeIn and startFadeOut overwrite slots 0 and 1 in
        // place, so exactly two must exist.
        fadeKeyframes.addKeyFrame(0L, currentColor);
        fadeKeyframes.addKeyFrame(0L, currentColor);

        // 色アニメーターへトラックを登録
        AnimationTrack track = new AnimationTrack(fadeKeyframes, 0);
        // The track writes into currentColor, which onUpdate copies into barColor.
        fadeAnimator.attach(track, currentColor);
    }

    public int getContentLength() {
        return contentLength;
    }

    public int getViewOffset() {
        return viewOffset;
    }

    public int getScrollTarget() {
        return scrollTarget;
    }

    public int getViewLength() {
        return viewLength;
    }

    /**
     * computeMetrics runs before the visibility check because it is what sets `visible`.
     */
    @Override
    public void onDraw(RenderTarget renderTarget, GL11 gl) {

        // レンダーターゲットの参照
        this.engine = renderTarget;

        // 表示計算
        computeMetrics(metrics);

        // 不可視
        if (!visible) {
            return;
        }

        // 各テクスチャの参照
        Texture trackTex = this.engine.getTexture(trackTexture);
        Texture topTex = this.engine.getTexture(topCapTexture);
        Texture vBarTex = this.engine.getTexture(barTexture);
        Texture bottomTex = this.engine.getTexture(bottomCapTexture);

        // Any of the four textures failing to resolve aborts drawing with an exception.
        if (topTex == null || vBarTex == null || bottomTex == null || trackTex == null) {
            throw new IllegalArgumentException();
        }

        // インジケータの表示
        float alpha = barColor.bottom;
        // Drawing needs an alpha above 0.001 and a state other than MODE_FIXED; the bar is a
        // 4-pixel top cap at barOffset, a middle of barLength-8, and a 4-pixel bottom cap, e.g.
        // barOffset 20 and barLength 50 give caps at 20–24 and 66–70 around a 42-pixel middle.
        if (alpha > 0.001f && state != MODE_FIXED) {
            // アルファ有効
            gl.glEnable(GL10.GL_BLEND);

            // アルファ属性 (premultiplied, as setAlpha scales the colour by the alpha)
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // 透明度を設定
            renderTarget.setAlpha(alpha);
            // The track always covers the full widget bounds.
            renderTarget.drawTexture(trackTex, this.x, this.y, 
                    width, height);

            // サイズ0の時は何もしない
            if (metrics.barLength != 0) {
                // 上端キャップ
                renderTarget.drawTexture(topTex, this.x, metrics.barOffset
                        + this.y, width, 4);

                // 縦バー
                renderTarget.drawTexture(vBarTex, this.x, metrics.barOffset
                        + this.y + 4, width, metrics.barLength - 8);

                // 底辺をレンダリング
                renderTarget.drawTexture(bottomTex, this.x, metrics.barOffset
                        + metrics.barLength + this.y - 4, width, 4);
            }

            // デフォルトへ復帰
            gl.glDisable(GL10.GL_BLEND);
        }
    }

    // 自動消去タイマをセットする
    protected void scheduleHide() {
        // Cancelling first keeps at most one MSG_HIDE queued; it arrives after 2000 ms on the
        // looper of the thread that built the Handler.
        cancelHide();
        hideHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY_MS);
    }

    // スクロール位置を設定する
    public void setScrollTarget(int target) {
        scrollTarget = target;
    }

    public void setAlwaysVisible(boolean flag) {
        alwaysVisible = flag;
    }

    // コンテンツ全長（固定）を設定する
    public void setContentLength(int length) {
        contentLength = length;
    }

    // 表示位置の起点（固定）を設定する
    public void setViewOffset(int offset) {
        viewOffset = offset;
    }

    // スクロール位置（負数）を設定する。このオブジェクトではインジケータ作成に正数を使うので変換する。
    public void setScrollTargetNegated(int target) {
        // Negative positions become positive, e.g. -120 is stored as 120.
        scrollTarget = -target;
    }

    // 表示範囲（固定）を設定する
    public void setViewLength(int length) {
        viewLength = length;
    }

    // フェードアウト開始
    protected void fadeOutTo(int duration) {
        // 待ち受けキャンセル
        cancelHide();

        // フェードを開始
        startFadeOut(duration);

        // 再表示を要求する
        RenderTarget target = this.engine;
        // A render is requested so the fade plays even if nothing else asks for a frame; the
        // engine may still be null here.
        if (target != null) {
            target.requestRender();
        }
    }

    // 自動非表示状態を再起動する
    protected void handleAutoHide() {
        // Nothing happens until setVisible(true) has enabled auto-hide.
        if (!autoHideEnabled) {
            return;
        }

        // モードに応じて再設定
        switch (state) {
        // Already shown, so only the 2-second hide timer restarts.
        case MODE_SHOW:
            // すでに表示中なので計画だけ更新
            cancelHide();
            scheduleHide();
            break;

        // The fade-in starts from the current colour, so a half-faded bar brightens from where it
        // is.
        case MODE_FADE_OUT:
        case MODE_FIXED:
            // フェードインして非表示を待ち受ける
            startFadeIn();
            cancelHide();
            scheduleHide();
            break;
        }
    }

    /**
     * Returns whether the colour animation changed anything; the copy into barColor runs every
     * frame so onDraw sees the latest alpha.
     */
    @Override
    public boolean onUpdate(RenderTarget renderTarget, float p_msec) {
        // レンダーターゲットの参照
        this.engine = renderTarget;

        boolean flag = false;

        // 現在時刻
        long curTime = this.engine.getCurrentTime();

        // 色アニメーション更新
        flag = fadeAnimator.update(curTime);

        // コンポジットに情報をきりだす
        AnimationUtils2.unpackRect(currentColor, barColor);

        return flag;
    }

    // 見えるかどうかの設定
    @Override
    public void setVisible(boolean visible) {
        // 可視は有効
        super.setVisible(true);

        // 自動非表示を設定する
        if (visible) {
            // The base visibility is always set true; the argument only switches auto-hide, and
            // false also cancels the fade, zeroes the colour, clears the alpha onDraw reads and
            // sets MODE_FADE_OUT, so a later handleAutoHide fades in from nothing.
            autoHideEnabled = true;
        } else {
            autoHideEnabled = false;
        }

        // 表示中なら表示開始
        if (visible) {
            handleAutoHide();
        } else {
            // 非表示

            // アニメーションを中止
            fadeAnimator.stop();

            // 結果を無効に
            barColor.bottom = 0;

            // アルファを無色に
            currentColor[0] = 0;
            currentColor[1] = 0;
            currentColor[2] = 0;
            currentColor[3] = 0;

            state = MODE_FADE_OUT;

            // 消去タイマーをキャンセル
            cancelHide();
        }
    }

    /**
     * Registered for update and draw only, so it receives no touches.
     */
    @Override
    public void registerEvents(RenderTarget renderTarget, RenderTarget.DisplayEvent evt) {
        // eventリストに自身を追加する
        evt.updateList.add(this);

        evt.drawList.add(this);
    }

    // フェードアウトアニメーションを開始する
    protected void startFadeOut(int duration) {
        // Keyframe 0 takes the present colour, so a fade-out starting at half alpha runs from half
        // to zero over duration.
        state = MODE_FADE_OUT;

        // アニメーション読込および開始
        fadeAnimator.stop();
        fadeKeyframes.setKeyFrame(0, 0L, currentColor);
        fadeKeyframes.setKeyFrame(1, duration, TRANSPARENT);

        fadeAnimator.play();
    }

    // フェードインアニメーションを開始する
    protected void startFadeIn() {
        state = MODE_SHOW;

        // アニメーション読込および開始
        fadeAnimator.stop();
        // Fades from the present colour to opaque over 300 ms.
        fadeKeyframes.setKeyFrame(0, 0L, currentColor);
        fadeKeyframes.setKeyFrame(1, FADE_DURATION_MS, OPAQUE);

        fadeAnimator.play();

        // 再表示が発生するようにする
        requestRedraw();
    }

    // 自動消去タイマをキャンセルする
    protected void cancelHide() {
        // Removes any pending hide message; safe to call when none is queued.
        hideHandler.removeMessages(MSG_HIDE);
    }

    // バーの表示位置と長さを計算する
    protected void computeMetrics(ScrollMetrics result) {
        // 表示が不要な場合の設定
        if (alwaysVisible == false && (contentLength - viewOffset) == 0) {
            // Without alwaysVisible, a content length equal to the view offset hides the bar.
            result.barOffset = 0;
            result.barLength = 0;
            visible = false;
            return;
        }

        // はみ出し量
        int acceleration = 0;
        // Example: contentLength 1000, viewOffset 0, viewLength 200, height 100, scrollTarget 300
        // give totalLength 1200, barOffset round(300·100/1200)=25 and barLength
        // round(200·100/1200)=17.
        float totalLength = contentLength + viewLength - viewOffset;
        if (scrollTarget < viewOffset) {
            // 始点をはみ出ている
            acceleration = viewOffset - scrollTarget;
            result.barOffset = 0;
            // Overscroll adds to the divisor and shrinks the bar: a target of -50 in the example
            // above gives a length of round(20000/1250)=16 at offset 0.
            result.barLength = Math.round((viewLength * height) / (totalLength + acceleration));
        } else if (scrollTarget > contentLength) {
            // 終点をはみ出ているので縮める
            acceleration = scrollTarget - contentLength;
            result.barOffset = Math.round(((scrollTarget - viewOffset) * height) / (totalLength + acceleration));
            // Past the end, a target of 1100 gives acceleration 100, offset round(110000/1300)=85
            // and length round(20000/1300)=15.
            result.barLength = Math.round((viewLength * height) / (totalLength + acceleration));
        } else {
            // 位置を計算
            result.barOffset = Math.round(((scrollTarget - viewOffset) * height) / totalLength);
            result.barLength = Math.round((viewLength * height) / totalLength);
        }

        // 表示範囲に収まる場合はバーを全長にする
        if ((contentLength + result.barLength + Math.abs(acceleration) - viewOffset) < viewLength) {
            // 表示オフセットを最大に
            result.barOffset = 0;
            // Example: contentLength 100, viewOffset 0, viewLength 200, height 100, target 0 give
            // barLength 67, and 100+67 < 200, so the bar fills the full height.
            result.barLength = Math.round(height);
            visible = true;
        } else {
            visible = true;
        }
    }

    // 自動消去メッセージを処理するハンドラ
    private class HideHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_HIDE:
                // フェードアウトを開始
                fadeOutTo(FADE_DURATION_MS);
                break;
            }
        }
    }
}
