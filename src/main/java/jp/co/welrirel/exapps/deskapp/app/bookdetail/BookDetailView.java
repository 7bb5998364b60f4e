/*
 * Builds a detail screen from a header button stacked above a list, and shows one book's details
 * as the list's single row. showBookDetail inflates a fresh detail layout, lets BookDetailBinder
 * fill it, wraps it in a FrameLayout and installs a new one-row adapter, so each call replaces the
 * previous content. Key handling forwards released back and home keys to the registered listeners
 * and consumes D-pad keys. Only the one-argument constructor builds the button and the list, which
 * showBookDetail and setOnCommonButtonClickListener need.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdetail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.uiparts.optionmenu.BaseDecorView;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * 書籍詳細情報表示ビュー
 */
public class BookDetailView extends BaseDecorView {

    /**
     * The adapter always reports a single row and serves the one view it was given, so the list
     * hosts the whole detail layout as that row.
     */
    class SingleViewAdapter extends BaseAdapter {

        private View view;
        public SingleViewAdapter(View view)
        {
            this.view = view;
        }

        public Object getItem(int position) {
            // The position itself serves as the item, since no data lies behind the row.
            return position;
        }

        public long getItemId(int position) {
            // Every row id is 0, which cannot collide with only one row.
            return 0;
        }

        public int getCount() {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // When the list offers a recycled view, that view is returned as is instead of the
            // stored one.
            if( convertView == null )
                return view;
            else
                return convertView;
        }

    }

    /**
     * ログ出力用TAG
     */
    private final static String TAG = "BookDetailView";

    /**
     * 戻るキーListener
     */
    private OnBackKeyListener backKeyListener = null;

    /**
     * デスクキーListener
     */
    private OnDeskKeyListener deskKeyListener = null;

    /**
     * カスタムボタン
     */
    private CommonButton commonButton = null;

    /**
     * リストビュー
     */
    private ListView listView = null;

    /**
     * 単一ビューAdapter
     */
    private  SingleViewAdapter adapter = null;

    /**
     * コンストラクタ
     */
    public BookDetailView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(BookDetailView.this.getContext());
        LinearLayout rootView = new LinearLayout(BookDetailView.this.getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);

        // View の作成
        commonButton = (CommonButton) inflater.inflate(ResourceIds.LayoutIds.common_button, null);
        // The view is inflated against this view only to get layout parameters and is not attached
        // here, because it is added to rootView below.
        listView = (ListView) inflater.inflate(ResourceIds.LayoutIds.detail_list, BookDetailView.this, false );

        // スクロールバーをフェードさせる
        listView.setScrollbarFadingEnabled(true);

        // 罫線部分非表示
        listView.setDividerHeight(0);

        //listViewのスクロールキャッシュ背景の無効
        listView.setCacheColorHint(Color.TRANSPARENT);
        // A transparent divider together with the zero divider height leaves no visible line
        // between rows.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setFocusable(false);
        listView.setBackgroundColor(Color.TRANSPARENT);

        rootView.addView(commonButton);
        rootView.addView(listView);
        // The vertical root layout is added as a child here, with the button on top and the list
        // below.
        BookDetailView.this.addView(rootView);

        // RootViewの初期設定
        BookDetailView.this.setBackgroundColor(Color.LTGRAY);

        // 音量キーは既定のストリームを操作する
        BookDetailView.this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * コンストラクタ(レイアウトの構築は行わない)
     */
    public BookDetailView(Context context, AttributeSet attrs) {
        // Only the base is initialized here, so commonButton and listView stay null;
        // showBookDetail and setOnCommonButtonClickListener need a view made with the one-argument
        // constructor.
        super(context);
    }

    /**
     * 書籍の詳細表示処理
     * @param dataItem 表示データ
     */
    public void showBookDetail(DataItem dataItem) {
        // A new detail layout is inflated on every call, so no field values from an earlier book
        // carry over.
        LinearLayout detailContents = (LinearLayout)LayoutInflater.from(BookDetailView.this.getContext()).inflate(ResourceIds.LayoutIds.detail_contents, null);
        // If the binder returns early, the layout is still shown as inflated, with no rows filled.
        BookDetailBinder.fillDetail(BookDetailView.this.getContext(), detailContents, dataItem);

        commonButton.setTextIndicator(BookDetailView.this.getContext().getResources().getText(ResourceIds.StringIds.detail_title));

        detailContents.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // The wrapper fills its parent and holds the detail layout, and the adapter serves the
        // wrapper.
        FrameLayout dummy = new FrameLayout(BookDetailView.this.getContext());
        dummy.setVerticalScrollBarEnabled(false);
        dummy.addView( detailContents, lp );
        // Each call sets a new adapter, so the list shows only the latest book.
        adapter = new SingleViewAdapter(dummy);
        listView.setAdapter(adapter);
    }

    /**
     * リストAdapter更新
     */
    public void refreshAdapter() {
        // Before the first showBookDetail there is no adapter, and this does nothing.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * 戻るキー押下リスナ定義
     */
    public interface OnBackKeyListener {
        /**
         * 戻るキーが押された際の処理
         */
        void onBackKey();
    }

    /**
     * デスクキー押下リスナ定義
     */
    public interface OnDeskKeyListener {
        /**
         * デスクキーが押された際の処理
         */
        void onDeskKey();
    }

    /**
     * ハードキー押下処理
     * @param event
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is logged at info level before it is handled.
        int keyCode = event.getKeyCode();
        // デバックログ出力
        Logger.logInfo(TAG, "keyCode: ", keyCode);
        // 戻るキーが押された場合の処理
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_UP) {
            // Back and home fire on release with repeat count 0, once per press. A missing
            // listener only skips the callback, and in either case the event still goes on to the
            // base dispatch.
            if (backKeyListener != null) {
                // リスナ呼び出し
                backKeyListener.onBackKey();
            }
        }
        // デスクキーが押された場合の処理
        if (keyCode == KeyEvent.KEYCODE_HOME
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (deskKeyListener != null) {
                // リスナ呼び出し
                deskKeyListener.onDeskKey();
            }
        }
        // 十字キー・決定キーは処理済みとする
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // D-pad keys are reported as handled without reaching the base dispatch, so neither
            // the list nor the button receives them.
            return true;
        }
        // 通常処理
        return super.dispatchKeyEvent(event);
    }

    /**
     * 戻るボタン押下リスナ登録
     */
    public void setOnBackKeyClickListener(OnBackKeyListener listener) {
        // Only one listener is kept: a new one replaces the old, and null clears it.
        this.backKeyListener = listener;
    }

    /**
     * ReturnButtonの押下イベントリスナ
     *
     * @param listener リスナ
     */
    public void setOnCommonButtonClickListener(CommonButton.ReturnClickListener listener){
        // This delegates to the header button, which exists only after the one-argument
        // constructor.
        commonButton.setOnReturnClickListener(listener);
    }

    /**
     * デスクボタン押下リスナ登録
     */
    public void setOnDeskKeyClickListener(OnDeskKeyListener listener) {
        // Only one listener is kept: a new one replaces the old, and null clears it.
        this.deskKeyListener = listener;
    }
}
