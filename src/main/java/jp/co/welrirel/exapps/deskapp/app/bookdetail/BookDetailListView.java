package jp.co.welrirel.exapps.deskapp.app.bookdetail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 書籍の詳細表示リストビュー
 */
public class BookDetailListView extends ListView {

    /**
     * コンストラクタ
     * @param context 処理に必要なコンテキストインスタンス
     */
    public BookDetailListView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param cxt         処理に必要なコンテキストインスタンス
     * @param attrs       View にセットされている属性のコレクション
     *
     */
    public BookDetailListView(Context cxt, AttributeSet attrs) {
        super(cxt, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param cxt          処理に必要なコンテキストインスタンス
     * @param attrs        View にセットされている属性のコレクション
     * @param defStyle     デフォルトの属性
     *
     */
    public BookDetailListView(Context cxt, AttributeSet attrs, int defStyle) {
        super(cxt, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // When the window becomes visible, flash the scrollbars; awakenScrollBars returns false
        // when no scrollbar animation was started, so redraw explicitly instead.
        if (visibility == VISIBLE) {
            if (!awakenScrollBars()) {
                this.invalidate();
            }
        }
    }
}
