/*
 * Builds a fixed strip of six image buttons and a spinning progress indicator inside a
 * RelativeLayout. Sizes, margins and drawables come from XML attributes, which are read once in
 * the three-argument constructor. The progress bar is pinned to the right edge, and each button is
 * placed to the left of a view added before it, so on screen the order from left to right is
 * buttons 1, 2, 3, 4, 6, 5 and then the progress bar. The constants BUTTON_ID_1 to PROGRESS_BAR_ID
 * double as the views' Android ids. That lets getButtonById map a caller's id to a stored view,
 * and lets onClick send each tap to one BottomToolBarListener method per button. Every child
 * starts non-focusable, button 2 starts disabled and the progress bar starts invisible.
 */
package jp.co.welrirel.appparts.bottomtoolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.co.welrirel.util.ResourceIds;

/**
 * ContentViewerアプリ下部に黒帯を敷き観賞時に必要な機能を付加するパーツ。<br>
 * 6個のボタン(Button)とプログレスバー(ProgressBar)で構成されています。<br>
 * ※RelativeLayoutにBottomBarを追加します。<br>
 * rootViewがRelativeLayoutでない場合(Activityの場合等)、この親Viewの中に<br>
 * 更にRelativeLayoutを追加し、その中にBottomBarを追加してください。<br>
 * BottomBarの詳しい仕様は、下記を参照してください。<br>
 * <br>
 * [constructor summary]<br>
 * <br>
 * BottomToolBar(Context context)<br>
 * コンストラクタ。<br>
 * <br>
 * [public method summary]<br>
 * <br>
 * void hideProgress()<br>
 * サークルを隠す。<br>
 * <br>
 * void setButtonEnabled(int id, boolean enabled)<br>
 * 指定ボタンの押下可設定を行う。<br>
 * <br>
 * void setButtonVisibility(int id, int visibility)<br>
 * 指定ボタンの表示/非表示を切り替える。<br>
 * <br>
 * void setOnBottomToolBarClickListener(BottomToolBarListener listener)<br>
 * ボトムバーのクリックイベントを設定する。<br>
 * <br>
 * void showProgress()<br>
 * サークルを表示する。<br>
 * <br>
 * [data field summary]<br>
 * <br>
 * static int BUTTON_ID_1<br>
 * 本パーツのボタン1を示す定数。<br>
 * static int BUTTON_ID_2<br>
 * 本パーツのボタン2を示す定数。<br>
 * static int BUTTON_ID_3<br>
 * 本パーツのボタン3を示す定数。<br>
 * static int BUTTON_ID_4<br>
 * 本パーツのボタン4を示す定数。<br>
 * static int BUTTON_ID_5<br>
 * 本パーツのボタン5を示す定数。<br>
 * static int BUTTON_ID_6<br>
 * 本パーツのボタン6を示す定数。<br>
 * static int PROGRESS_BAR_ID<br>
 * 本パーツのプログレスバーを示す定数。
 */
public class BottomToolBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Used as the left, top and bottom margin of every child in createLayoutParams, so only the
     * right margin varies from view to view.
     */
    private static final int        DEFAULT_OFFSET                  = 0;
    private static final boolean    FLAG_ONE                        = false;
    /**
     * Passed to setFocusable for every child, and to setEnabled for button 2 in addButton.
     */
    private static final boolean    FLAG_FALSE                        = false;
    /**
     * These fallback sizes are raw pixel counts: getDimensionPixelSize returns the default
     * unchanged when the attribute is absent, so they are not scaled by screen density.
     */
    private static final int        DEFAULT_MARGIN                  = 10;
    private static final int        DEFAULT_BUTTON_WIDTH            = 80;
    private static final int        DEFAULT_HEIGHT                  = 60;

    /**
     * 本パーツのボタン1を示す定数。
     */
    public static final int         BUTTON_ID_1                     = 1;
    /**
     * 本パーツのボタン2を示す定数。
     */
    public static final int         BUTTON_ID_2                     = 2;
    /**
     * 本パーツのボタン3を示す定数。
     */
    public static final int         BUTTON_ID_3                     = 3;
    /**
     * 本パーツのボタン4を示す定数。
     */
    public static final int         BUTTON_ID_4                     = 4;
    /**
     * 本パーツのボタン5を示す定数。
     */
    public static final int         BUTTON_ID_5                     = 5;
    /**
     * 本パーツのボタン6を示す定数。
     */
    public static final int         BUTTON_ID_6                     = 6;
    /**
     * 本パーツのプログレスバーを示す定数。
     */
    public static final int         PROGRESS_BAR_ID                 = 7;

    /**
     * Filled in by addButton during construction; getButtonById returns them as they are.
     */
    private Button button1 = null;
    private Button button2 = null;
    private Button button3 = null;
    private Button button4 = null;
    private Button button5 = null;
    private Button button6 = null;

    /**
     * Created in the constructor before any button, and its id is the anchor that button 5 is laid
     * out against; showProgress and hideProgress use it directly.
     */
    private ProgressBar             progressBar;
    /**
     * Single receiver for all six button callbacks; it is null until
     * setOnBottomToolBarClickListener is called, and taps are dropped while it is null.
     */
    private BottomToolBarListener   listener;

    /**
     * ボトムツールバーの呼び出しイベントを取得するリスナ。<br>
     * [public method summary]<br>
     * <br>
     * void onButton1Click(View v)<br>
     * ボタン1がタップされた場合。<br>
     * <br>
     * void onButton2Click(View v)<br>
     * ボタン2がタップされた場合。<br>
     * <br>
     * void onButton3Click(View v)<br>
     * ボタン3がタップされた場合。<br>
     * <br>
     * void onButton4Click(View v)<br>
     * ボタン4がタップされた場合。<br>
     * <br>
     * void onButton5Click(View v)<br>
     * ボタン5がタップされた場合。<br>
     * <br>
     * void onButton6Click(View v)<br>
     * ボタン6がタップされた場合。
     */
    public interface BottomToolBarListener {
        /**
         * ボタン1がタップされた場合。
         * 
         * @param v 本コールバックを呼び出したビュー
         */
        void onButton1Click(View v);
        /**
         * ボタン2がタップされた場合。
         * 
         * @param v 本コールバックを呼び出したビュー
         */
        void onButton2Click(View v);
        /**
         * ボタン3がタップされた場合。
         * 
         * @param v 本コールバックを呼び出したビュー
         */
        void onButton3Click(View v);
        /**
         * ボタン4がタップされた場合。
         * 
         * @param v 本コールバックを呼び出したビュー
         */
        void onButton4Click(View v);
        /**
         * ボタン5がタップされた場合。
         * 
         * @param v 本コールバックを呼び出したビュー
         */
        void onButton5Click(View v);
        /**
         * ボタン6がタップされた場合。
         * 
         * @param v 本コールバックを呼び出したビュー
         */
        void onButton6Click(View v);
    }

    /**
     * コンストラクタ。
     *
     * @param context
     */
    public BottomToolBar(Context context) {
        // Delegates with no XML attributes, so values come only from the theme or the in-code
        // defaults.
        this(context,null);
    }

    /**
     * ボタンIDからボタンを取得する。
     *
     * @param id ボタンID
     * @return ボタン
     */
    private View getButtonById(int id) {
        // Maps the public id constants to stored views. PROGRESS_BAR_ID is accepted too, so the
        // public setters can also enable or hide the progress bar; any other id yields null.
        View result = null;

        switch (id) {
            case BUTTON_ID_1:
                result = button1;
                break;
            case BUTTON_ID_2:
                result = button2;
                break;
            case BUTTON_ID_3:
                result = button3;
                break;
            case BUTTON_ID_4:
                result = button4;
                break;
            case BUTTON_ID_5:
                result = button5;
                break;
            case BUTTON_ID_6:
                result = button6;
                break;
            case PROGRESS_BAR_ID:
                result = progressBar;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * レイアウトを生成する。
     *
     * @param width 幅
     * @param height 高さ
     * @param marginRight 右マージン
     * @param rule レイアウトルール
     * @param anchor アンカーView
     * @return レイアウト
     */
    private LayoutParams createLayoutParams(int width, int height,
            int marginRight, int rule, int anchor) {
        // The right margin is the only per-view spacing; the RelativeLayout.LayoutParams copy
        // constructor keeps the margins set here.
        MarginLayoutParams lp = new MarginLayoutParams(width, height);
        lp.setMargins(DEFAULT_OFFSET,
                DEFAULT_OFFSET,
                marginRight,
                DEFAULT_OFFSET);

        RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(lp);

        // -1 marks a rule with no anchor. ALIGN_PARENT_RIGHT for the progress bar goes through
        // addRule(rule), which sets the rule to true; the LEFT_OF rules for buttons pass the id of
        // the view to their right.
        if (anchor != -1) {
            result.addRule(rule,anchor);
        } else {
            result.addRule(rule);
        }

        return result;
    }

    /**
     * ボタンを追加する。(インスタンスは保持されます)
     *
     * @param id ボタンID
     * @param d 画像
     * @param lp レイアウト
     */
    private void addButton(Context context,int id,Drawable d,
            RelativeLayout.LayoutParams lp) {
        // Each button gets its constant as its view id, so onClick and the LEFT_OF anchors of
        // later buttons can find it.
        Button view = new Button(context);
        view.setId(id);
        // d comes straight from getDrawable and is null when the attribute is not set, which
        // leaves the button without a background.
        view.setBackgroundDrawable(d);
        view.setFocusable(FLAG_FALSE);
        // All buttons share this one listener, and onClick tells them apart by id.
        view.setOnClickListener(this);

        // Only ids 1 to 6 are stored and added to the layout; any other id creates a Button that
        // is then discarded.
        switch (id) {
            case BUTTON_ID_1:
                button1 = view;
                addView(view,lp);
                break;
            case BUTTON_ID_2:
                button2 = view;
                // Button 2 is the only button that starts disabled; callers re-enable it with
                // setButtonEnabled(BUTTON_ID_2, true).
                view.setEnabled(FLAG_FALSE);
                addView(view,lp);
                break;
            case BUTTON_ID_3:
                button3 = view;
                addView(view,lp);
                break;
            case BUTTON_ID_4:
                button4 = view;
                addView(view,lp);
                break;
            case BUTTON_ID_5:
                button5 = view;
                addView(view,lp);
                break;
            case BUTTON_ID_6:
                button6 = view;
                addView(view,lp);
                break;
            default:
                break;
        }
    }

    /**
     * サークルを隠す。
     */
    public void hideProgress() {
        // INVISIBLE rather than GONE keeps the progress bar's slot in the layout, so button 5,
        // which is placed LEFT_OF it, and the chain of buttons anchored to button 5 keep their
        // place.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 指定ボタンの押下可設定を行う。
     *
     * @param id ボタンID
     * @param enabled 押下可設定
     */
    public void setButtonEnabled(int id,boolean enabled) {
        // Ids outside 1 to 7 give null, and the call then does nothing.
        View view = getButtonById(id);

        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * 指定ボタンの表示/非表示を切り替える。
     *
     * @param id ボタンID
     * @param visibility 表示設定
     */
    public void setButtonVisibility(int id,int visibility) {
        // Takes View.VISIBLE, INVISIBLE or GONE; the same id rules as in setButtonEnabled apply.
        View view = getButtonById(id);

        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * ボトムツールバーのクリックイベントを設定する。
     *
     * @param l リスナ
     */
    public void setOnBottomToolBarClickListener(BottomToolBarListener l) {
        // Replaces any earlier listener; passing null stops all callbacks.
        listener = l;
    }

    /**
     * サークルを表示する。
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * ビューをクリックした時の処理。
     * 
     * @param v クリックしたビュー
     */
    @Override
    public void onClick(View v) {
        // Ids match the constants set in addButton; for example, a tap on the view with id 3 calls
        // onButton3Click.
        int id = v.getId();
        // Checked before dispatch, so taps that arrive before a listener is set are ignored.
        if (listener == null) {
            return;
        }
        switch (id) {
            case BUTTON_ID_1:
                listener.onButton1Click(v);
                break;
            case BUTTON_ID_2:
                listener.onButton2Click(v);
                break;
            case BUTTON_ID_3:
                listener.onButton3Click(v);
                break;
            case BUTTON_ID_4:
                listener.onButton4Click(v);
                break;
            case BUTTON_ID_5:
                listener.onButton5Click(v);
                break;
            case BUTTON_ID_6:
                listener.onButton6Click(v);
                break;
            default:
                break;
        }
    }

    /**
     * コンストラクタ。
     *
     * @param context
     * @param attrs
     */
    public BottomToolBar(Context context, AttributeSet attrs) {
        // defStyle 0 means no default style resource is applied.
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public BottomToolBar(Context context, AttributeSet attrs, int defStyle) {
        // Only context and attrs reach the superclass; defStyle is used solely as the default
        // style resource passed to obtainStyledAttributes below.
        super(context, attrs);
        TypedArray attribute =
            context.obtainStyledAttributes(attrs, ResourceIds.Styleable.BottomToolBar, 0, defStyle);

        // Each margin becomes the right margin of its view, i.e. the gap between that view and the
        // view on its right; the default is 10 px.
        int marginButton1 =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button1_margin,DEFAULT_MARGIN);
        int marginButton2 =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button2_margin,DEFAULT_MARGIN);
        int marginButton3 =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button3_margin,DEFAULT_MARGIN);
        int marginButton4 =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button4_margin,DEFAULT_MARGIN);
        int marginButton6 =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button6_margin,DEFAULT_MARGIN);
        int marginButton5 =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button5_margin,DEFAULT_MARGIN);
        int marginProgressBar =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_progress_margin,DEFAULT_MARGIN);
        // Each drawable is null when its matching attribute is absent.
        Drawable background1 = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_button1_background);
        Drawable background2 = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_button2_background);
        Drawable background3 = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_button3_background);
        Drawable background4 = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_button4_background);
        Drawable background6 = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_button6_background);
        Drawable background5 = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_button5_background);
        Drawable backgroundProgressBar = attribute.getDrawable(ResourceIds.Styleable.BottomToolBar_progress_drawable);
        // A common size overrides all six buttons only when both dimensions are non-zero. For
        // example, common_width 100 with common_height unset (0) falls back to the per-button
        // sizes.
        int common_width = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_common_width,0);
        int common_height = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_common_height,0);
        int widthButton1;
        int widthButton2;
        int widthButton3;
        int widthButton4;
        int widthButton6;
        int widthButton5;
        int heightButton1;
        int heightButton2;
        int heightButton3;
        int heightButton4;
        int heightButton6;
        int heightButton5;

        if (common_width != 0 && common_height != 0) {
            widthButton1 = common_width;
            widthButton2 = common_width;
            widthButton3 = common_width;
            widthButton4 = common_width;
            widthButton6 = common_width;
            widthButton5 = common_width;
            heightButton1 = common_height;
            heightButton2 = common_height;
            heightButton3 = common_height;
            heightButton4 = common_height;
            heightButton6 = common_height;
            heightButton5 = common_height;
        } else {
            // Per-button sizes default to 80 x 60 px each.
            widthButton1 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button1_width,DEFAULT_BUTTON_WIDTH);
            widthButton2 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button2_width,DEFAULT_BUTTON_WIDTH);
            widthButton3 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button3_width,DEFAULT_BUTTON_WIDTH);
            widthButton4 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button4_width,DEFAULT_BUTTON_WIDTH);
            widthButton6 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button6_width,DEFAULT_BUTTON_WIDTH);
            widthButton5 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button5_width,DEFAULT_BUTTON_WIDTH);
            heightButton1 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button1_height,DEFAULT_HEIGHT);
            heightButton2 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button2_height,DEFAULT_HEIGHT);
            heightButton3 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button3_height,DEFAULT_HEIGHT);
            heightButton4 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button4_height,DEFAULT_HEIGHT);
            heightButton6 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button6_height,DEFAULT_HEIGHT);
            heightButton5 = attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_button5_height,DEFAULT_HEIGHT);
        }
        // The progress bar never takes the common size; it uses its own attributes with the same
        // 80 x 60 px defaults.
        int widthProgressBar =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_progress_width,DEFAULT_BUTTON_WIDTH);
        int heightProgressBar =
            attribute.getDimensionPixelSize(ResourceIds.Styleable.BottomToolBar_progress_height,DEFAULT_HEIGHT);

        // All attribute reads must happen before this line, since the TypedArray is not to be used
        // after recycle.
        attribute.recycle();

        RelativeLayout.LayoutParams lp = null;

        //PROGRESS_BAR_ID
        lp = createLayoutParams(widthProgressBar,
                heightProgressBar,
                marginProgressBar,
                RelativeLayout.ALIGN_PARENT_RIGHT,
                -1);
        // Created first; its id is the anchor at the start of the right-to-left chain of buttons.
        progressBar = new ProgressBar(context);
        progressBar.setId(PROGRESS_BAR_ID);
        // The drawable from the attributes replaces the default spinner graphic; the bar stays
        // invisible until showProgress is called.
        progressBar.setIndeterminateDrawable(backgroundProgressBar);
        progressBar.setFocusable(FLAG_FALSE);
        progressBar.setVisibility(View.INVISIBLE);
        addView(progressBar,lp);

        //BUTTON ID 5
        lp = createLayoutParams(widthButton5,
                heightButton5,
                marginButton5,
                RelativeLayout.LEFT_OF,
                PROGRESS_BAR_ID);
        // Buttons are added from right to left, each LEFT_OF the view added just before it. The
        // order 5, 6, 4, 3, 2, 1 therefore puts button 6 between buttons 4 and 5 on screen.
        addButton(context,BUTTON_ID_5,background5,lp);

        //BUTTON ID 6
        lp = createLayoutParams(widthButton6,
                heightButton6,
                marginButton6,
                RelativeLayout.LEFT_OF,
                BUTTON_ID_5);
        addButton(context,BUTTON_ID_6,background6,lp);

        //BUTTON ID 4
        lp = createLayoutParams(widthButton4,
                heightButton4,
                marginButton4,
                RelativeLayout.LEFT_OF,
                BUTTON_ID_6);
        addButton(context,BUTTON_ID_4,background4,lp);

        //BUTTON ID 3
        lp = createLayoutParams(widthButton3,
                heightButton3,
                marginButton3,
                RelativeLayout.LEFT_OF,
                BUTTON_ID_4);
        // Anchored to button 4.
        addButton(context,BUTTON_ID_3,background3,lp);

        //BUTTON ID 2
        lp = createLayoutParams(widthButton2,
                heightButton2,
                marginButton2,
                RelativeLayout.LEFT_OF,
                BUTTON_ID_3);
        addButton(context,BUTTON_ID_2,background2,lp);

        //BUTTON ID 1
        lp = createLayoutParams(widthButton1,
                heightButton1,
                marginButton1,
                RelativeLayout.LEFT_OF,
                BUTTON_ID_2);
        // Button 1 ends the chain and is the leftmost view; because the row is pinned to the right
        // edge, any spare width lies to the left of button 1.
        addButton(context,BUTTON_ID_1,background1,lp);
    }
}
