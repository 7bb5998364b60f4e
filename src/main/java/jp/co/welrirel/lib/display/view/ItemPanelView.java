/*
 * Shows a panel of four ButtonView items placed at the panel's origin and sized to it, drawing
 * only the one at activeIndex. The constructor loads texture IDs, builds the buttons with them,
 * then lays the panel out from LayoutScale. The `position` and `size` arrays are shared by the
 * view and its PanelAnimator: configure refills them with the current geometry and hands them to
 * two AnimationController tracks that write interpolated values back into them. onUpdate calls
 * advance every frame, which applies both arrays through setSize and setPosition, and the
 * setPosition override moves every item too. An end keyframe may call
 * PanelListener.onAnimationFinished.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.util.ResourceIds;

// 表示オブジェクトクラス
public class ItemPanelView extends DisplayWidget {
    
    // アイテムの個数
    private static final int ITEM_COUNT = 4;

    // アイテムの状態
    private static final int STATE_NORMAL = 0; //通常
    private static final int STATE_SHOWN = 1; //表示済み
    private static final int STATE_PRESSED = 2; //押下中
    private static final int STATE_DISABLED = 3; //非活性

    // 押下アイテムのインデックス(-1=アイテムなし)
    private int selectedIndex;
    // 表示アイテムのインデックス
    private int activeIndex;
    // リスナ
    private PanelListener listener;
    // 位置
    private float[] position = new float[3];
    // サイズ
    private float[] size = new float[3];
    // アイテム配列
    public ButtonView[] items = new ButtonView[ITEM_COUNT];
    // テクスチャIDリスト
    public int[] normalTextures = new int[ITEM_COUNT];
    /**
     * Indexed by item, these arrays feed ButtonView.setTextures in createItems, so loadTextureIds
     * must fill them first; every state of item i is given the same drawable, so its look does not
     * change between states.
     */
    public int[] hoverTextures = new int[ITEM_COUNT];
    public int[] pressedTextures = new int[ITEM_COUNT];
    public int[] disabledTextures = new int[ITEM_COUNT];
    // アニメーター
    public PanelAnimator animator = new PanelAnimator();
    
    // 移動終了時のリスナ
    public class SlideEndListener extends AnimationController.Keyframe {
        /**
         * The offset is the animation time at which trigger fires; startAnimation passes the
         * duration, so it fires as the tracks reach their end keyframes.
         */
        public SlideEndListener(float timeOffset) {
            super(timeOffset);
        }
        @Override
        public void trigger(AnimationController target) {
            // 移動終了時 アイテム選択時以外はリスナー通知
            if ( selectedIndex == -1) {
                // Fires only when the last start call was given index -1; selectedIndex is
                // otherwise 0 by default or the index passed. setListener must have been called
                // first, since listener is used directly.
                listener.onAnimationFinished();
            }
        }
    }

    public ItemPanelView(Context context, RenderTarget renderTarget, DisplayFrame parentFrame) {
        super(context, renderTarget, parentFrame);
		initialize();
    }
    
    // アイテムの作成
    private void createItems() {
        // ボタンアイテムの作成
        for (int i = 0; i < ITEM_COUNT; i++) {
		    // Each button takes this panel as its parent frame and shares the panel's engine.
		    items[i] = new ButtonView(context, engine, this);
            // ボタンのテクスチャID設定
            items[i].setTextures(normalTextures[i], pressedTextures[i], hoverTextures[i], disabledTextures[i]);
        }
    }

    // テクスチャ設定
    private void loadTextureIds() {
        // 待ち受け
        normalTextures[0] = ResourceIds.DrawableIds.item_panel_icon_0;
        normalTextures[1] = ResourceIds.DrawableIds.item_panel_icon_1;
        normalTextures[2] = ResourceIds.DrawableIds.item_panel_icon_2;
        normalTextures[3] = ResourceIds.DrawableIds.item_panel_icon_3;
        // 押下解除
        hoverTextures[0] = ResourceIds.DrawableIds.item_panel_icon_0;
        hoverTextures[1] = ResourceIds.DrawableIds.item_panel_icon_1;
        hoverTextures[2] = ResourceIds.DrawableIds.item_panel_icon_2;
        hoverTextures[3] = ResourceIds.DrawableIds.item_panel_icon_3;
        // 押下
        pressedTextures[0] = ResourceIds.DrawableIds.item_panel_icon_0;
        pressedTextures[1] = ResourceIds.DrawableIds.item_panel_icon_1;
        pressedTextures[2] = ResourceIds.DrawableIds.item_panel_icon_2;
        pressedTextures[3] = ResourceIds.DrawableIds.item_panel_icon_3;
        // 非活性
        disabledTextures[0] = ResourceIds.DrawableIds.item_panel_icon_0;
        disabledTextures[1] = ResourceIds.DrawableIds.item_panel_icon_1;
        disabledTextures[2] = ResourceIds.DrawableIds.item_panel_icon_2;
        disabledTextures[3] = ResourceIds.DrawableIds.item_panel_icon_3;
    }

    private void initPositions() {
        // 初期サイズと位置の設定
        float panelWidth = LayoutScale.getInstance().getPanelWidth();
        // The panel size lands in the size array and the coordinates in position; advance
        // later reapplies both arrays every frame.
        position[0] = LayoutScale.getInstance().getPanelX();
        position[1] = LayoutScale.getInstance().getPanelY();
        size[0] = panelWidth;
        size[1] = LayoutScale.getInstance().getPanelHeight();
        setSize(size[0], size[1]);
        // Goes through the override below, which also moves all four items to the new origin.
        setPosition(position[0], position[1]);
    }

    // アイテムのアクティブ設定
    public void setActiveIndex(int index) {
        // Must stay between 0 and ITEM_COUNT-1, because onDraw indexes items with it directly.
        activeIndex = index;
    }
	
    // 初期化
    public void initialize() {
        // Order matters: textures must exist before buttons are built, and buttons before
        // initPositions, whose setPosition call moves every item.
        loadTextureIds();
        createItems();
        initPositions();
    }

    /**
     * The panel draws nothing itself; only the active item is drawn, item 0 until setActiveIndex
     * is called.
     */
    @Override
    public void onDraw(RenderTarget renderTarget, GL11 gl) {
        // 選択アイテムの表示
        items[activeIndex].onDraw(renderTarget, gl);
    }

    // レイアウト更新
    protected void refreshItemLayout() {
        // 全アイテムを親と同じ座標に配置
        for (int i = 0; i < ITEM_COUNT; i++) {
            // All items share the panel's origin; their size is handled in onLayoutChanged.
            items[i].setPosition(this.x, this.y);
        }
    }

    // 全表示アニメーション
    public void startSlideAnimation(int index, int animationTime) {
        selectedIndex = index;

        float[] sizeVec = new float[] { LayoutScale.getInstance().getPanelWidth(),
                LayoutScale.getInstance().getPanelHeight(), 0.0f };
        float[] positionVec = new float[] { LayoutScale.getInstance().getPanelX(),
                LayoutScale.getInstance().getPanelY(), 0.0f };

        // The third component is 0 because the key-frame vectors have three components.
        startAnimationWithListener(sizeVec, positionVec, animationTime, null);
    }

    // 全表示アニメーション2
    public void startFadeAnimation(int index, int animationTime) {
        selectedIndex = index;

        float[] sizeVec = { LayoutScale.getInstance().getSecondaryPanelWidth(), LayoutScale.getInstance().getSecondaryPanelHeight(), 0.0f };
        float[] positionVec = { LayoutScale.getInstance().getSecondaryPanelX(), LayoutScale.getInstance().getSecondaryPanelY(), 0.0f };

        // Unlike startSlideAnimation, this targets the secondary panel rectangle and attaches a
        // SlideEndListener.
        startAnimation(sizeVec, positionVec, animationTime);
    }

    // アニメーションの終了監視者
    public void setListener(PanelListener l) {
        listener = l;
    }

    // アニメーションの開始
    public void startAnimation(float[] targetSize, float[] targetPosition, int time) {
        // Any running animation is stopped and replaced, starting from the panel's current
        // geometry.
        animator.configure(targetSize, targetPosition, time, new SlideEndListener(time));
    }

	// アニメーションの開始2
    public void startAnimationWithListener(float[] targetSize, float[] targetPosition, int time,
            SlideEndListener listener) {
        // configure receives null rather than the given listener, so no end keyframe is added from
        // this argument.
        animator.configure(targetSize, targetPosition, time, null);
    }

    @Override
    public boolean onUpdate(RenderTarget renderTarget, float p_msec) {
        // drawable状態の更新
        boolean flag = false;
        for (int i = 0; i < ITEM_COUNT; i++) {
            // The non-short-circuit OR keeps calling each item's onUpdate even after one has
            // returned true.
            flag |= items[i].onUpdate(renderTarget, p_msec);
        }

        long curTime = renderTarget.getCurrentTime();
        // アニメーション更新
        boolean result = animator.advance(curTime);
        // The panel needs another update when any item or its own animation reports a change.
        flag |= result;

        return flag;
    }

    @Override
    public boolean onMotionEvent(MotionEvent p_event) {
        // The panel consumes no touches.
        return false;
    }

    @Override
    public void registerEvents(RenderTarget renderTarget, RenderTarget.DisplayEvent evt) {
        // eventリストに自身を追加する
        evt.updateList.add(this);
        evt.drawList.add(this);
        evt.touchList.add(this);
    }

    // 親のサイズに依存するregionを再計算する
    @Override
    protected void onLayoutChanged() {
        // Sizes are cut to whole numbers before reaching the items, e.g. a width of 120.7 gives
        // 120.
        int w = (int)getWidth();
        int h = (int)getHeight();
        // アイテム配列のサイズを更新
        for (int i = 0; i < ITEM_COUNT; i++) {
            items[i].setSize(w, h);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        // 親座標とアイテムの座標を更新
        super.setPosition(x, y);
        refreshItemLayout();
    }

    // 移動アニメーター
    public class PanelAnimator {

        // アニメーションオブジェクト
        private AnimationController animator = new AnimationController();

        // アニメーション開始値
        public float[] computeCurrentSize() {
            // The shared size array is refreshed with the current size and returned, so
            // the animation writes back into it.
            size[0] = getWidth(); // 親本体のサイズを使う
            size[1] = getHeight(); //親本体のサイズを使う
            return size;
        }

        // アニメーション終了座標
        public float[] computeCurrentPosition() {
            // Likewise position is refilled with the current position and becomes the animated
            // target vector.
            position[0] = ItemPanelView.this.x; //親本体の座標
            position[1] = ItemPanelView.this.y; //親本体の座標
            return position;
        }

        // アニメーター設定
        private void configure(float[] targetSize, float[] targetPosition, int time,
                AnimationController.Keyframe listener) {
            // Start values are read before stopping, so a new animation begins from wherever an
            // interrupted one left the panel.
            float[] sizeVec = computeCurrentSize();
            float[] positionVec = computeCurrentPosition();

            // 前回の残りを破棄
            animator.stop();

            // プロパティーを全てクリア
            animator.clearProperties();

            // キーフレームの除去
            animator.clearKeyframes();

            // 開始
            AnimationTrack t1 = buildInStep(sizeVec, targetSize, time);
            // The size track animates the size array in place, from the current size to
            // targetSize.
            animator.attach(t1, sizeVec);

            // 停止
            AnimationTrack t2 = buildOutStep(positionVec, targetPosition, time);
            // The position track animates the position array in place, from the current
            // position to targetPosition.
            animator.attach(t2, positionVec);

            // 終了監視者
            animator.addKeyframe(listener);

            // アニメーション再生
            animator.play();
        }

        // 終了ステップ構築
        private AnimationTrack buildOutStep(float[] from, float[] to,
                int duration) {
            // Three components match the size and position arrays; keyframes at 0 and duration
            // give one eased-out segment.
            VectorKeyFrames keyframes = new VectorKeyFrames(3);

            // 始点
            keyframes.addKeyFrame(0L, from);
            // 終点
            keyframes.addKeyFrame(duration, to);
            // 補間方法
            keyframes.setInterpolator(AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR);

            return new AnimationTrack(keyframes, 2);
        }

        // 開始ステップ構築
        private AnimationTrack buildInStep(float[] from, float[] to, int duration) {
            VectorKeyFrames keyframes = new VectorKeyFrames(3);

            keyframes.addKeyFrame(0L, from);
            keyframes.addKeyFrame(duration, to);
            keyframes.setInterpolator(AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR);

            // Same two-keyframe ease-out as buildOutStep; only the second AnimationTrack argument
            // differs.
            return new AnimationTrack(keyframes, 4);
        }

        // 更新
        public boolean advance(long curTime) {

            // update writes interpolated values into the shared size and position arrays through
            // the attached tracks.
            boolean result = animator.update(curTime);

            // 更新
            setSize(size[0], size[1]);
            setPosition(position[0], position[1]);

            return result;
        }
    }

    public interface PanelListener {
        /**
         * Called from SlideEndListener.trigger when the panel was started with index -1.
         */
        void onAnimationFinished(); //アニメーション終了

        void onItemSelected(int index); //選択実行
    }

    /** The panel listener as the desk names it. */
    public interface ItemListener extends PanelListener {
    }
}
