/*
 * Builds a horizontal title bar with a return button on the left, a clickable single-line text
 * area filling the middle, and an optional extra view on the right added by setRightView. Colours,
 * sizes, margins, height, drawables and the return button id are read from XML attributes once, in
 * the three-argument constructor. A return click goes through goBack. With a ReturnClickListener
 * set, goBack pops the latest Bundle pushed by pushHistory (or null when the stack is empty) and
 * hands it to the listener; otherwise it finishes the hosting Activity. After each layout pass,
 * onLayout shifts the text so it is centred on the screen width rather than inside its container.
 */
package jp.co.welrirel.appparts.commonbutton;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Stack;

import jp.co.welrirel.util.ResourceIds;

/**
 * リターンボタンとテキストインディケータからなるボタンバー。 <br>
 * 
 * [public method summary]<br>
 * <br>
 * void clearHistory()<br>
 * 履歴を破棄する。<br>
 * <br>
 * Bundle popHistory()<br>
 * <br>
 * void pushHistory(Bundle bundle)<br>
 * <br>
 * int getButtonBarHeight()<br>
 * ボタンバーの高さを取得する。<br>
 * <br>
 * Stack\<Bundle\> getHistoryStack()<br>
 * <br>
 * CharSequence getIndicatorText()<br>
 * テキストインディケーターの文字設定を取得する。<br>
 * <br>
 * int getTextColor()<br>
 * テキストインディケータのテキスト色を取得する。<br>
 * <br>
 * float getTextSize()<br>
 * テキストインディケータのテキストサイズを取得する。<br>
 * <br>
 * void onLayout(boolean, int, int, int, int)<br>
 * <br>
 * void setButtonBarHeight(int height)<br>
 * ボタンバーの高さを設定する。<br>
 * <br>
 * void setFocusable(boolean isFocusable)<br>
 * <br>
 * void setOnReturnClickListener(ReturnClickListener listener)<br>
 * リターンボタンが押された場合のイベント。<br>
 * <br>
 * void setOnTextIndicatorClickListener(TextIndicatorClickListener listener)<br>
 * インディケーターのエリアがタップされた場合のイベント。<br>
 * <br>
 * void setReturnEnabled(boolean enabled)<br>
 * リターンボタンが有効・無効にする。<br>
 * <br>
 * void setRightView(View view)<br>
 * 右側に臨意のViewを配置する。<br>
 * <br>
 * void setTextColor(int color)<br>
 * テキストインディケータのテキスト色を設定する。<br>
 * <br>
 * void setTextIndicator(CharSequence text)<br>
 * テキストインディケータの文字設定を行う。<br>
 * <br>
 * void setTextSize(float size)<br>
 * テキストインディケータのテキストサイズを設定する。<br>
 * <br>
 * 
 * [field summary]<br>
 * <br>
 * Button returnButton<br>
 */
public class CommonButton extends LinearLayout {

    private static final int UNSET_VALUE = -1;

    // 画面幅のデフォルト値
    private static final int DEFAULT_SCREEN_WIDTH = 600;
    // インディケータ領域に表示するテキストのデフォルトサイズ
    private static final int DEFAULT_TEXT_SIZE = 32;

    /**
     * デフォルトのリターンボタンの背景。
     */
    private static final int DEFAULT_BUTTON_BACKGROUND =
        ResourceIds.DrawableIds.common_button_return_background;
    /**
     * デフォルトのバーの背景。
     */
    private static final int DEFAULT_BAR_BACKGROUND = ResourceIds.DrawableIds.common_button_bar_background;

    /**
     * リターンボタンが押された場合のイベント。
     */
    public interface ReturnClickListener {

        /**
         * リターンボタンが押された場合。<br>
         * 
         * @param bundle 呼び出し側で指定した画面遷移履歴用のBundle
         */
        void onReturnClick(Bundle bundle);

    }

    /**
     * インディケーターのエリアがタップされた場合のイベント。<br>
     */
    public interface TextIndicatorClickListener {

        /**
         * インディケーターのエリアがタップされた場合。
         */
        void onTextIndicatorClick();

    }

    /**
     * リターンボタンが押された場合のイベント。
     */
    private ReturnClickListener returnListener;

    /**
     * インディケーターのエリアがタップされた場合のイベント。
     */
    private TextIndicatorClickListener textIndicatorListener;

    /**
     * 左側のリターンボタン。
     */
    public Button returnButton;

    /**
     * 右側に臨意のViewが追加されているか。
     */
    private boolean rightViewAdded = false;

    /**
     * 画面幅。
     */
    private int screenWidth = DEFAULT_SCREEN_WIDTH;

    /**
     * リターンボタンのサイズ。
     */
    private int returnButtonWidth;

    /**
     * RightViewのサイズ。
     */
    private int rightViewWidth;

    /**
     * リターンボタンのマージン。
     */
    private int returnButtonMargin;

    /**
     * インディケータのマージン。
     */
    private int indicatorMargin;

    /**
     * RightViewのマージン。
     */
    private int rightViewMargin;

    /**
     * バーの高さ。
     */
    private int barHeight;

    /**
     * 画面遷移履歴。
     */
    private Stack<Bundle> historyStack;

    /**
     * インディケータを設置するReltiveLayout。
     */
    private RelativeLayout indicatorContainer;

    /**
     * インディケーター。
     */
    private TextView indicatorView;

    /**
     * リターンボタンを押した場合に履歴を参照して戻る。
     */
    private void goBack() {
        // History is consumed only when a listener exists; an empty stack gives the listener null
        // instead of throwing, as popHistory would.
        if (returnListener != null) {
            Bundle bundle =
                (historyStack.empty() == false) ? historyStack.pop() : null;
            returnListener.onReturnClick(bundle);
        } else {
            // Without a listener the context must be an Activity, otherwise this cast throws
            // ClassCastException.
            Activity activity = (Activity) getContext();
            activity.finish();
        }
    }

    /**
     * インディケーターを画面中央に寄せるための横方向のずらし量を取得する。
     *
     * @return ずらし量(負の場合は0)
     */
    private int getTextPosition() {
        // The screen width is re-read on every call; if no WindowManager is returned, the last
        // known width is used, which starts at 600 px.
        WindowManager wm =
            (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
        }

        int right = 0;
        // With a right view, the container's side margins are rightViewMargin (set in
        // setRightView), so that margin replaces indicatorMargin. If centring would push the text
        // under the right view, the offset drops to 0. Example: screen 600 and text 400 give 100 -
        // 80 - 8 - 4 = 8, but 100 - 120 - 4 = -24, so the offset becomes 0.
        if (rightViewAdded) {
            right =
                (screenWidth - indicatorView.getWidth()) / 2 - returnButtonWidth
                    - returnButtonMargin - rightViewMargin;
            if (right >= 0
                && ((screenWidth - indicatorView.getWidth()) / 2
                    - rightViewWidth - rightViewMargin < 0)) {
                right = 0;
            }
        } else {
            // The offset is the text's left edge inside the container: the centred left edge minus
            // the widths in front of the container. Example with the defaults: screen 600 and text
            // 200 give 200 - 80 - 8 - 16 = 96, and 8 + 80 + 16 + 96 = 200 = (600 - 200) / 2.
            right =
                (screenWidth - indicatorView.getWidth()) / 2 - returnButtonWidth
                    - returnButtonMargin - indicatorMargin;
        }
        // A negative offset, which occurs when the text is too wide to centre past the return
        // button, is clamped so the text starts at the container's left edge.
        return (right < 0) ? 0 : right;
    }

    /**
     * 履歴を破棄する。
     */
    public void clearHistory() {
        historyStack.clear();
    }

    /**
     * 履歴を取り出す。
     *
     * @return history
     */
    public Bundle popHistory() {
        // Stack.pop throws EmptyStackException when the history is empty; goBack checks for
        // emptiness before popping.
        return historyStack.pop();
    }

    /**
     * 履歴を積む。
     *
     * @param bundle 履歴
     */
    public void pushHistory(Bundle bundle) {
        // The most recent push is the first Bundle returned by goBack or popHistory.
        historyStack.push(bundle);
    }

    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト
     */
    public CommonButton(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト
     * @param attrs 属性
     */
    public CommonButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public CommonButton(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is used only as the default style resource for obtainStyledAttributes; the
        // superclass gets context and attrs.
        super(context, attrs);
        TypedArray attribute =
            context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.CommonButton,
                0,
                defStyle);
        int textColor =
            attribute.getColor(ResourceIds.Styleable.CommonButton_text_color, Color.WHITE);
        // The defaults in this block are raw pixels, because getDimensionPixelOffset returns its
        // default unchanged: text size 32 px, return width 80 px, right view width 120 px, bar
        // height 60 px.
        int textSize =
            attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_text_size,
                DEFAULT_TEXT_SIZE);
        int returnBackground =
            attribute.getResourceId(ResourceIds.Styleable.CommonButton_return_background,
                DEFAULT_BUTTON_BACKGROUND);
        int barBackground =
            attribute.getResourceId(ResourceIds.Styleable.CommonButton_bar_background,
                DEFAULT_BAR_BACKGROUND);
        CharSequence indicator =
            attribute.getText(ResourceIds.Styleable.CommonButton_indicator_text);
        // Becomes the return button's view id; it is 0 when the attribute is absent.
        int backId =
            attribute.getInteger(ResourceIds.Styleable.CommonButton_return_id, 0);

        // 各サイズ
        returnButtonWidth =
            attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_return_width, 80);
        rightViewWidth =
                attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_right_view_width, 120);

        // 各マージン
        returnButtonMargin =
            attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_return_margin, 8);
        indicatorMargin =
            attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_indicator_margin, 16);
        rightViewMargin =
                attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_right_view_margin, 4);

        // バーの高さ
        barHeight =
            attribute.getDimensionPixelOffset(ResourceIds.Styleable.CommonButton_bar_height, 60);

        attribute.recycle();

        // 設定した画面遷移履歴
        historyStack = new Stack<Bundle>();

        // デフォルトのビューを作成
        setOrientation(LinearLayout.HORIZONTAL);
        // Width fills the parent and height is barHeight; getButtonBarHeight later reads the
        // height from these params.
        LayoutParams lp =
            new LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, barHeight);
        setLayoutParams(lp);
        setBackgroundResource(barBackground);

        setVerticalGravity(Gravity.CENTER);

        // 戻るボタンを作成
        returnButton = new Button(getContext());
        returnButton.setBackgroundResource(returnBackground);
        returnButton.setId(backId);
        // Every return click goes through goBack, so history handling and the Activity fallback
        // sit in one place.
        returnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // 左右のインデントがある場合に、かっきり中心にならう対策の為の容器を作成
        indicatorContainer =
            new RelativeLayout(getContext());
        indicatorContainer.setGravity(Gravity.CENTER_VERTICAL);

        // テキスト表示領域の作成
        indicatorView = new TextView(getContext());
        indicatorView.setGravity(Gravity.CENTER);
        indicatorView.setSingleLine();
        // Long titles stay on one line and are cut with an ellipsis at the end.
        indicatorView.setEllipsize(TextUtils.TruncateAt.END);
        indicatorView.setFocusable(false);
        indicatorView.setSelected(true);

        // テキスト表示領域の設定
        setTextColor(textColor);
        // textSize is already in pixels, and setTextSize applies it with COMPLEX_UNIT_PX, so it is
        // not scaled again.
        setTextSize(textSize);

        // The text is wrap-content inside the container, so onLayout can move it horizontally
        // within the container's full width.
        indicatorContainer
            .addView(indicatorView, new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // インディケーターのクリックイベントを有効化
        indicatorContainer.setOnClickListener(new OnClickListener() {
            // The whole container reacts to taps, not just the text; nothing happens until a
            // TextIndicatorClickListener is set.
            @Override
            public void onClick(View v) {
                if (textIndicatorListener != null) {
                    textIndicatorListener.onTextIndicatorClick();
                }
            }
        });

        // indicatorの設定
        if (indicator != null && !"".equals(indicator)) {
            // An absent or empty indicator_text leaves the text unset.
            setTextIndicator(indicator);
        }

        // リターンボタンの追加
        LinearLayout.LayoutParams returnLp =
            new LinearLayout
                .LayoutParams(returnButtonWidth, LayoutParams.FILL_PARENT);
        // These margins and returnButtonWidth are the same numbers getTextPosition subtracts, so a
        // change to the layout here needs the matching change to that arithmetic.
        returnLp.leftMargin = returnButtonMargin;
        addView(returnButton, returnLp);

        // テキスト設定用の表示領域の追加
        LinearLayout.LayoutParams indicatorLp =
            new LinearLayout
                .LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Weight 1 makes the container take all the width left over after the return button and
        // the margins.
        indicatorLp.weight = 1;
        indicatorLp.leftMargin = indicatorMargin;
        indicatorLp.rightMargin = indicatorMargin;
        addView(indicatorContainer, indicatorLp);
    }

    /**
     * ボタンバーの高さを取得する。
     *
     * @return ボタンバーの高さ
     */
    public int getButtonBarHeight() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp.height;
    }

    /**
     * 画面遷移履歴のスタックを取得する。
     *
     * @return 履歴
     */
    public Stack<Bundle> getHistoryStack() {
        // Returns the live stack, so changes made by the caller affect what goBack pops next.
        return historyStack;
    }

    /**
     * テキストインディケーターの文字設定を取得する。
     *
     * @return 文字列
     */
    public CharSequence getIndicatorText() {
        return indicatorView.getText();
    }

    /**
     * テキストインディケータのテキスト色を取得する。
     *
     * @return テキスト色
     */
    public int getTextColor() {
        return indicatorView.getCurrentTextColor();
    }

    /**
     * テキストインディケータのテキストサイズを取得する。
     *
     * @return テキストサイズ
     */
    public float getTextSize() {
        return indicatorView.getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after the superclass pass, so the shift replaces the position the container just
        // gave the text; top and bottom are kept, and only the horizontal position changes.
        super.onLayout(changed, l, t, r, b);
        // インディケータの位置を調整する。
        int pos = getTextPosition() + indicatorContainer.getPaddingLeft();
        // pos is measured from the container's left edge, which is why the container's left
        // padding is added to the centring offset.
        indicatorView.layout(pos,
            indicatorView.getTop(),
            pos + indicatorView.getWidth(),
            indicatorView.getBottom());
    }

    /**
     * ボタンバーの高さを設定する。
     *
     * @param height 高さ
     */
    public void setButtonBarHeight(int height) {
        // Changes the height in the current layout params in place.
        getLayoutParams().height = height;
    }

    @Override
    public void setFocusable(boolean isFocusable) {
        super.setFocusable(isFocusable);

        // Focusability is mirrored onto the return button and the text, but not onto the container
        // or any right view.
        returnButton.setFocusable(isFocusable);
        indicatorView.setFocusable(isFocusable);

        return;
    }

    /**
     * リターンボタンが押された場合。
     * 
     * @param listener リターンボタンを押した場合のリスナ
     */
    public void setOnReturnClickListener(ReturnClickListener listener) {
        // Setting a listener switches goBack from finishing the Activity to popping history;
        // setting null switches it back.
        returnListener = listener;
    }

    /**
     * インディケーターのエリアがタップされた場合のイベントを設定するリスナ。
     * 
     * @param listener インディケーターのエリアがタップされた場合のリスナ
     */
    public void setOnTextIndicatorClickListener(TextIndicatorClickListener listener) {
        textIndicatorListener = listener;
    }

    /**
     * リターンボタンを有効・無効にします。<br>
     * 
     * @param enabled true 有効  false 無効
     */
    public void setReturnEnabled(boolean enabled) {
        returnButton.setEnabled(enabled);
    }

    /**
     * 右Viewを配置する。<br>
     * 初期設定で左側にリターンボタンがあります。 ここでビューを追加すると、インディケータの右側に追加されます。<br>
     * 
     * @param view 右側に配置するビュー。
     */
    public void setRightView(View view) {
        // 既に追加されている場合は例外を発生させる。
        if (rightViewAdded) {
            // Only one right view is allowed; a second call throws before anything is changed.
            throw new IllegalArgumentException(
                "Right view has been already added in the bar.");
        } else {
            // getTextPosition reads this flag to choose the right-view formula.
            rightViewAdded = true;
        }

        // The container's margins on both sides switch from indicatorMargin to rightViewMargin,
        // matching the arithmetic in getTextPosition.
        LinearLayout.LayoutParams indicatorLp =
            new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        indicatorLp.weight = 1;
        indicatorLp.leftMargin = rightViewMargin;
        indicatorLp.rightMargin = rightViewMargin;
        indicatorContainer.setLayoutParams(indicatorLp);

        // Added last, so it sits to the right of the container, with width rightViewWidth.
        addView(view, new LayoutParams(rightViewWidth,
            LayoutParams.FILL_PARENT));
    }

    /**
     * テキストインディケータのテキスト色を設定する。
     * 
     * @param color テキスト色
     */
    public void setTextColor(int color) {
        indicatorView.setTextColor(color);
    }

    /**
     * テキストインディケータの文字列を設定する。
     * 
     * @param indicatorText 文字列
     */
    public void setTextIndicator(CharSequence indicatorText) {
        indicatorView.setText(indicatorText);
    }

    /**
     * テキストインディケータのテキストサイズを設定する。
     * 
     * @param textSize テキストサイズ
     */
    public void setTextSize(float textSize) {
        indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
