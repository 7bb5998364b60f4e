/*
 * Horizontal strip of tab buttons built on LinearLayout. When inflated from XML, the attribute
 * constructor reads the text size and tab count, and addTabItem then styles each button and adds
 * it with equal weight. setTabItemSelected and setTabItemEnabled walk the children by position, so
 * a tab's index is its child position. setFocusable passes the focus state down to every tab.
 */
package jp.co.welrirel.exapps.bookshelfapp.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * <p>
 * タブ画面Viewクラス
 * </p>
 */
public class BookshelfTabView extends LinearLayout {

    /** ログタグ */
    private static final String TAG = "BookshelfTabView";

    /** デフォルトで選択されるタブインデックス */
    private static final int DEFAULT_SELECTED_INDEX = 0;

    /** デフォルトの文字サイズ */
    private static final int DEFAULT_TEXT_SIZE = 14;

    /** デフォルトのタブ数 */
    public static final int DEFAULT_TAB_COUNT = 5;

    /** 選択されているタブアイテムのインデックス */
    public int tabIndex;

    /** 文字サイズ */
    private int textSize;

    /** タブ数 */
    private int tabCount;

    /**
     * Builds the view in code: textSize and tabCount keep their zero defaults, so addTabItem adds
     * nothing to a view made this way.
     */
    public BookshelfTabView(Context context, int selectedIndex) {
        super(context);

        tabIndex = selectedIndex;
    }

    /**
     * <p>
     * タブアイテム追加
     * </p>
     */
    public void addTabItem(Button button, int index) {
        // タブ数が「0」の場合は処理しない
        if (tabCount == 0) {
            return;
        }

        // タブアイテム追加する
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);

        // Size is applied as raw pixels, matching the pixel value read by getDimensionPixelOffset.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        // Weight 1.0 with fill-parent sizes gives every tab an equal share of the strip.
        this.addView(button, index, params);

    }

    /**
     * タブのフォーカス状態を設定
     * 
     * @see android.view.View#setFocusable(boolean)
     */
    @Override
    public void setFocusable(boolean focusable) {
        // スーパークラスのメソッドを呼ぶ
        super.setFocusable(focusable);

        // 各タブのフォーカス状態を設定する
        for (int i = 0; i < this.getChildCount(); i++) {
            // Every child is cast to Button, so only buttons may be added to this view.
            Button button = (Button) this.getChildAt(i);
            button.setFocusable(focusable);
        }

    }

    /**
     * <p>
     * タブの有効状態設定
     * </p>
     */
    public void setTabItemEnabled(int selectedItem, boolean enabled) {

        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            if (child != null) {
                // The given tab always stays enabled: with selectedItem 2 and enabled false, tabs
                // 0, 1, 3 and 4 are disabled and tab 2 is enabled. An index matching no child
                // applies enabled to all.
                if (selectedItem == i) {
                    // 選択されたタブの場合には有効状態
                    child.setEnabled(true);
                } else {
                    // 選択されたタブでない場合は指定の状態にする
                    child.setEnabled(enabled);
                }
            }

        }

    }

    /**
     * <p>
     * タブ選択設定
     * </p>
     */
    public void setTabItemSelected(int selectedItem) {
        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            if (child != null) {
                if (selectedItem == i) {
                    // 指定されたタブアイテムの場合、選択状態にする
                    child.setSelected(true);
                    // Pressed is set together with selected so the chosen tab keeps its pressed
                    // look; an index matching no child clears every tab.
                    child.setPressed(true);
                } else {
                    // それ以外はselectedとpressedの状態を解除する
                    child.setSelected(false);
                    child.setPressed(false);
                }
            }

        }

    }

    /**
     * コンストラクタ
     */
    public BookshelfTabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributeを取得する
        TypedArray attributeSet = context.obtainStyledAttributes(attrs,
                ResourceIds.styleable.BookshelfTabView);

        // The fallback 14 is used as a pixel count, not scaled by density.
        textSize = attributeSet.getDimensionPixelOffset(
                ResourceIds.styleable.BookshelfTabView_textSize, DEFAULT_TEXT_SIZE);
        tabCount = attributeSet.getInt(ResourceIds.styleable.BookshelfTabView_tabCount,
                DEFAULT_TAB_COUNT);

        Logger.logDebug(TAG, new Object[] { "mTabItemCount:", tabCount });

        // Recycling returns the TypedArray for reuse, so all reads must happen before this call.
        attributeSet.recycle();
    }
}
