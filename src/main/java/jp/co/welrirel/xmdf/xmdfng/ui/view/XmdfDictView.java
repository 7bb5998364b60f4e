/*
 * Overlay that turns the dictionary-search input regions described by a SearchDisplayInfo into
 * editable areas, and switches between dictionary mode (the edit boxes) and list mode (an
 * XmdfDictListView of results). setSearchDisplayInfo fills editBoxInfos, rebuilds the area views
 * and draws them into a bitmap. Touching a box runs touchListener, which calls setMode(MODE_LIST).
 * The list's controller hands searches, results and previews to the DictSearchRequestListener.
 * Choosing a result pushes a DictSearchResultState onto RecentItemStack, and showDictList can
 * later restore the list from it. Shared flags (mode, searchShowing, editTextsLocked,
 * pointerReleased) decide what is visible and which steps run.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.SearchDisplayInfo;
import jp.co.welrirel.android.xmdf.SearchResultData;
import jp.co.welrirel.android.xmdf.SearchResultListInfo;
import jp.co.welrirel.android.xmdf.app.GaijiListAdapter;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.xmdf.xmdfng.RecentItemStack;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ViewAnimator;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

/**
 * 辞書検索用ビューを管理するクラス
 *
 */
public class XmdfDictView extends FrameLayout {

    /**
     * The mode field starts as the int default 0, so a new view is in MODE_DICT.
     */
    private static final int MODE_DICT = 0; // 辞書モード
    private static final int MODE_LIST = 1; // 検索結果リストモード

    private static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Title height is this fraction of the window bottom: a bottom of 1000 gives 70 px.
     */
    private static final float TITLE_HEIGHT_RATIO = 0.07f;

    /**
     * XmdfDictViewのイベントリスナ
     *
     */
    public interface XmdfDictViewEventListener {

        /**
         * リスト非表示アニメーションの終了を通知する
         *
         */
        public void onDismiss();

        /**
         * コンテンツへのフォーカス移動を要求する
         *
         */
        public void requestFocusToContentView();

        /**
         * 現在の状態を取得する
         *
         * @return 現在の状態
         */
        public BookmarkInfo getSearchState();

        /**
         * 選択された検索結果の位置を通知する
         *
         * @param bookMark 検索結果の位置情報
         */
        public void onUpdatePreview(BookMark bookMark);

        /**
         * エラーを通知する
         * @param e 例外
         */
        public void onError(Exception e);

    }


    /**
     * 辞書検索状態を示す BookmarkInfo
     *
     */
    private static class DictSearchResultState extends BookmarkInfo {

        // リスト情報
        private XmdfDictListView.ListSnapshot listInfo;

        /**
         * A null info leaves the inherited bookmark fields at their defaults but still keeps the
         * list snapshot. showDictList recognises these instances with instanceof.
         */
        public DictSearchResultState(BookmarkInfo info, XmdfDictListView.ListSnapshot listInfo) {
            if (info != null) {
                this.setBookmarkColor(info.getBookmarkColor());
                this.setColor(info.getColor());
                this.setCurrentPosition(info.getCurrentPosition());
                this.setEndOffset(info.getEndOffset());
                this.setFlowIndex(info.getFlowIndex());
                this.setKind(info.getKind());
                this.setLastOpen(info.isLastOpen());
                this.setMarkString(info.getMarkString());
                this.setPageNumber(info.getPageNumber());
                this.setStartOffset(info.getStartOffset());
                this.setViewId(info.getViewId());
            }
            this.listInfo = listInfo;
        }

        public XmdfDictListView.ListSnapshot getListInfo() {
            return listInfo;
        }

    }

    /**
     * 編集領域用の、辞書検索のEditBoxの情報のヘルパークラス
     */
    static class EditBoxInfo {

        private long flowId;
        private short inputType;
        private short searchType;
        private String inputString;

        /**
         * Used both for layout (top and height) and, in startSearch, to compute a centre point for
         * releasing the pointer.
         */
        private Rect rect; // EditBoxの領域
        private int index; // EditBoxのインデックス

        // searchType から取り出した値の保存
        private boolean bit1Set = false;   // bit1
        private boolean bit8Set = false;   // bit8
        private boolean bit2Set = false;   // bit2
        private boolean bit4Set = false;   // bit4

        private String tableName;

        /**
         * コンストラクタ
         *
         * @param index インデックス
         * @param rect 領域情報
         * @param flowId フローID
         * @param searchType 検索タイプ
         * @param inputType データの型
         * @param inputString 入力文字列
         * @param tableName テーブル名
         */
        public EditBoxInfo(int index, Rect rect, long flowId,
                short searchType, short inputType, String inputString, String tableName) {
            this.index = index;
            this.rect = rect;
            this.flowId = flowId;
            this.searchType = searchType;
            this.inputType = inputType;
            this.inputString = inputString;
            this.tableName = tableName;
            // Each flag is tested on its own against searchType. For example, 0x0009 sets bit1Set
            // and bit8Set and leaves bit2Set and bit4Set false.
            if ((searchType & 0x0001) == 0x0001) {
                bit1Set = true;
            }
            if ((searchType & 0x0008) == 0x0008) {
                bit8Set = true;
            }
            if ((searchType & 0x0002) == 0x0002) {
                bit2Set = true;
            }
            if ((searchType & 0x0004) == 0x0004) {
                bit4Set = true;
            }
        }

        /**
         * FlowIDの取得
         *
         * @return flowId
         */
        public long getFlowId() {
            return flowId;
        }

        /**
         * 入力文字列の取得
         *
         * @return inputString
         */
        public String getInputString() {
            return inputString;
        }

        /**
         * 検索タイプの取得.<br>
         * 各bit論理和
         *
         * @return searchType
         */
        public short getSearchType() {
            return searchType;
        }

        /**
         * 領域の取得
         *
         * @return rect
         */
        public Rect getRect() {
            return rect;
        }

        /**
         * EditBoxのインデックスの取得
         *
         * @return 保持するインデックス
         */
        public int getIndex() {
            return index;
        }

        /**
         * EditBoxの型の取得
         *
         * @return inputType データの型
         */
        public short getInputType() {
            return inputType;
        }

        /**
         * テーブル名の取得
         *
         * @return テーブル名
         */
        public String getTableName() {
            return tableName;
        }

        /**
         * bit2Set の真偽値取得
         *
         * @return bit2Set
         */
        public boolean isBit2Set() {
            return bit2Set;
        }

        /**
         * bit1Set の真偽値取得
         *
         * @return bit1Set
         */
        public boolean isBit1Set() {
            return bit1Set;
        }

        /**
         * bit8Set の真偽値取得
         *
         * @return bit8Set
         */
        public boolean isBit8Set() {
            return bit8Set;
        }

        /**
         * bit4Set の真偽値取得
         *
         * @return bit4Set
         */
        public boolean isBit4Set() {
            return bit4Set;
        }

    }

    // 検索状態のモード
    private int mode;

    // 子ビュー共通の FrameLayout パラメータ
    private FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);

    // 編集部品部分の参照
    private DictAppEditAreaView mainEditArea; // 編集部品(メイン)
    /**
     * Holds only the per-box child areas, so clearEditAreas can empty it. mainEditArea is added to
     * this view itself and stays across rebuilds.
     */
    private FrameLayout editAreaContainer; // 編集部品の親
    /**
     * Filled in index order, so element i has getIndex() == i. startSearch relies on this when it
     * looks up by the list's stored index.
     */
    private ArrayList<EditBoxInfo> editBoxInfos = new ArrayList<EditBoxInfo>(); // 編集部品のヘルパー情報
    private ArrayList<EditText> editTexts = new ArrayList<EditText>(); // 編集部品の EditText
    private ArrayList<DictAppEditAreaView> editAreas =
            new ArrayList<DictAppEditAreaView>(); // 編集部品

    // 辞書リスト部分の参照
    private XmdfDictListView listView; // 辞書リスト

    // タイトル部分の参照
    private DictAppTitleTextView titleView;

    // 各種フラグ
    private boolean searchShowing = false;
    /**
     * Set by showDictList so that showIfReady keeps the view as it is while a restored list is on
     * screen. Cleared each time list mode is entered.
     */
    private boolean editTextsLocked = false;
    /**
     * True only while selectResult is calling onUpdatePreview. If setSearchDisplayInfo(null)
     * arrives during that call, the return to dictionary mode is animated.
     */
    private boolean searchInProgress = false;
    /**
     * Records that the pointer has already been released for the current search, so startSearch
     * does not release it a second time. Reset on each return to dictionary mode.
     */
    private boolean pointerReleased = false;

    // 現在選択している EditText
    private EditText currentEditText;

    // タイトルの高さ
    private int titleHeight = 60;

    // 検索部品リクエストリスナ
    private XmdfUIBase.DictSearchRequestListener requestListener;

    // XmdfDictViewイベントリスナ
    private XmdfDictViewEventListener eventListener;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public XmdfDictView(Context context) {
        super(context);
        initViews();
    }

    /**
     * 編集領域の初期化
     */
    private void initViews() {
        // Starts hidden. Only showIfReady or showDictList makes it visible.
        super.setVisibility(View.INVISIBLE);
        titleView = new DictAppTitleTextView(getContext());
        titleView.setVisibility(INVISIBLE);
        titleView.setText(""); // 空文字
        addView(titleView);
        editAreaContainer = new FrameLayout(getContext());

        // FrameLayout draws later children on top, so the container sits above the title, and the
        // list view, added later, sits above both.
        addView(editAreaContainer, layoutParams);
    }

    /**
     * 編集領域ビューを LinearLayout でラップする
     *
     * @param rect 表示領域
     * @param editAreaView 編集領域ビュー
     * @return ラップされた LinearLayout
     */
    private View wrapEditArea(Rect rect, DictAppEditAreaView editAreaView) {
        // Only the vertical extent of the rect is used. For rect (10,200,300,260) the area gets
        // top margin 200, height 60 and full parent width, and left and right are ignored.
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParamsInner =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParamsInner.topMargin = rect.top; //上は一律にこの値
        layoutParamsInner.width = MATCH_PARENT; //横幅は一律親に合わせる
        layoutParamsInner.height = rect.bottom - rect.top;
        editAreaView.setLayoutParams(layoutParamsInner);
        layout.addView(editAreaView, layoutParamsInner);
        return layout;
    }

    /**
    * モードの切り替えなどに伴う動作をする
    *
    * @param mode 新しいモード
    * @param animationEnabled アニメーションを有効にするか否か
    */
    private void setMode(int mode, boolean animationEnabled) {

        // 辞書モードなら
        if (mode == MODE_DICT) {
            // Re-enables the boxes that setSearchDisplayInfo(null) disabled and makes them
            // focusable again. List mode had made them unfocusable.
            setEditTextEnabled(true); // 辞書編集部品有効化
            setEditTextFocusable(true); // フォーカス可能として振舞う
            showIfReady(); // 検索結果が存在して、表示状態なら自身(FrameLayout)を表示
            pointerReleased = false; // ポインタ解除フラグを解除にしておく

            if (requestListener != null) { // 描画更新を有効化
                requestListener.setIsEnableDrawUpdate(true);
            }

            // リストから戻る動作だったなら
            if (this.mode == MODE_LIST) {
                if (listView != null) {
                    // アニメーションを使用してリストを隠す
                    if (animationEnabled && listView.isShown()) {
                        // With animation, hiding the view and moving focus back to the content
                        // happen later in animationListener.onAnimationEnd. The animation only
                        // runs if the list is actually shown, otherwise the immediate path below
                        // is taken.
                        ViewAnimator.hideFadeSlide(listView, animationListener);
                    }
                    // アニメーションを使用しないのなら、
                    else {
                        // The immediate path hides the list and, when there is no search info, the
                        // whole view. Unlike onAnimationEnd, it neither clears the list nor calls
                        // onDismiss.
                        listView.setVisibility(GONE);
                        if (!searchShowing) {
                            setVisibility(GONE);
                            if (eventListener != null) {
                                eventListener.requestFocusToContentView();
                            }
                        }
                    }
                }
            }
        }

        // リストモードなら
        else {
            // Unlocks the edit boxes so that showIfReady can work again once dictionary mode
            // returns. showDictList sets the lock again right after this call.
            editTextsLocked = false; // 編集イベントロック解除
            setEditTextPressed(false); // EditText 押下状態解除
            setEditTextFocusable(false); // EditText フォーカス不可状態に
            // リストビューが未生成なら
            if (listView == null) {
                // The list is created lazily on the first switch to list mode. It copies the
                // current title and height and is added last, so it draws above the edit areas.
                listView = new XmdfDictListView(getContext(), listListener);
                listView.setTitle(titleView.getText().toString());
                addView(listView, layoutParams);
                listView.setTitleHeight(titleHeight); // タイトルの高さ値設定
            }
            // 検索リストビューにEditBoxInfoを設定
            if (currentEditText != null) {
                // The tag is the EditBoxInfo attached in rebuildEditAreas. The animated path below
                // also needs currentEditText, because the slide starts at the box top minus the
                // title height: top 300 with a 70 px title starts at 230.
                listView.setSearchInfo((EditBoxInfo) currentEditText.getTag());
            }
            // アニメーションを使用してリストを表示
            if (animationEnabled) {
                // 選択した EditText の位置からアニメーション
                ViewAnimator.showSlideIn(listView,
                        ((EditBoxInfo) currentEditText.getTag()).getRect().top - titleView.getHeight()
                );
                // Focus goes to the list and then to its input field, so the user can type a word
                // straight away.
                listView.requestFocus(); // フォーカスを要求
                listView.requestFocusFromTouch(); // タッチからの入力へとフォーカスを移行
                listView.setFocusToEditText(); // 入力欄にフォーカスを移行
            }
            // アニメーションを使用しないのなら、即表示
            else {
                // Used by showDictList, which restores the list without animation.
                listView.setVisibility(VISIBLE);
            }
        }
        // Assigned last so the dictionary branch above can still see the previous mode and hide
        // the list only when leaving MODE_LIST.
        this.mode = mode;
    }

    /**
     * 辞書ビューの編集領域の一覧を更新する
     *
     * @param info SearchDisplayInfo
     * @param bitmap 描画先Bitmap
     */
    private void setupEditBoxes(SearchDisplayInfo info, Bitmap bitmap) {

        // 現在の編集領域情報を初期化
        editBoxInfos.clear();

        // A null info leaves editBoxInfos empty, so the rebuild below removes all child areas.
        if (info != null) {

            // 領域情報を取得
            short inputNum = info.getInputRegionNum();
            // The flow ID, search type and input string are shared by all boxes. The rect, table
            // name and input type come from per-index arrays, each of which must hold at least
            // inputNum entries.
            long nFlowID = info.getFlowID();
            short searchType = info.getSearchType();
            String searchString = info.getInputString();

            // 領域の数だけループ
            for (int index = 0; index < inputNum; index++) {
                Rect rect = new Rect(
                        info.getEditBoxStartXList()[index], // startX
                        info.getEditBoxStartYList()[index], // startY
                        info.getEditBoxEndXList()[index], // endX
                        info.getEditBoxEndYList()[index] // endY
                );
                String tableName = info.getTableNameList()[index];

                // テーブル名の調整
                if (tableName == null || tableName.equals("")) {
                    // A null table name becomes the empty string, so EditBoxInfo never stores null
                    // here.
                    tableName = "";
                }

                // EditBoxInfo の格納
                EditBoxInfo tmpCreate = new EditBoxInfo(
                        index, // index
                        rect, // rect
                        nFlowID, // nFlowID
                        searchType, // searchType
                        info.getInputTypeList()[index], // nInputType
                        searchString, // searchString
                        tableName // tableName
                );
                editBoxInfos.add(tmpCreate);
            }
        }

        rebuildEditAreas(bitmap); // 編集部品の再構築要求
    }

    /**
     * 辞書編集部品の再構築を行う
     *
     * @param bitmap 描画先Bitmap
     */
    private void rebuildEditAreas(Bitmap bitmap) {
        // Old areas are released before new ones are built, so editAreas, editTexts and
        // editBoxInfos line up again by index.
        clearEditAreas(); // 現状の編集部品群のクリア処理
        // 編集領域の数だけループ
        for (int index = 0; index < editBoxInfos.size(); index++) {

            // メイン編集部品の初回作成
            if (mainEditArea == null) {
                // Created only once, on the first pass when it is null, and seeded with the first
                // box's info and rect. On later rebuilds it is reused without being repositioned.
                mainEditArea = new DictAppEditAreaView(getContext());
                mainEditArea.setViewMode(2);
                /* save the very first EditBox info.*/
                mainEditArea.setSearchInfo(editBoxInfos.get(0));
                addView(wrapEditArea(editBoxInfos.get(index).getRect(), mainEditArea), layoutParams);
            }

            // 子ビュー編集部品の作成
            DictAppEditAreaView editAreaView = new DictAppEditAreaView(getContext());
            editAreaView.setViewMode(1);
            editAreaView.setSearchInfo(editBoxInfos.get(index));
            editAreas.add(editAreaView);

            // 子ビュー編集部品の、テキストフィールド編集用部品の設定
            View editText = editAreaView.getEditText();
            // The tag links the field back to its EditBoxInfo for touchListener and setMode. The
            // field starts unfocusable until dictionary mode enables focus.
            editText.setOnTouchListener(touchListener);
            editText.setTag(editBoxInfos.get(index));
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editTexts.add((EditText) editText);//テキストフィールド

            // 子ビュー編集部品の設定
            editAreaContainer.addView(
                    wrapEditArea(editBoxInfos.get(index).getRect(), editAreaView),
                    layoutParams);
        }

        // 編集部品の描画メソッドの呼び出し
        drawEditAreas(bitmap);
    }

    /**
     * 編集領域をクリアする
     *
     */
    private void clearEditAreas() {
        // 編集部品の個数分ループ
        for (int index = 0; index < editAreas.size(); index++) {
            // The layout listener is detached before release, so removing the views does not
            // trigger onUpdateEditLayout.
            editAreas.get(index).setOnLayoutChangeListener(null);
            editAreas.get(index).releaseIcons(); // ビューの解放要求
            editAreas.get(index).setVisibility(GONE);
        }

        // Invalidating before removal redraws this view without the hidden areas.
        invalidate();
        editAreas.clear(); // 編集部品群を初期化
        editAreaContainer.removeAllViews(); // 編集部品コンテナの全消去
        editTexts.clear(); // テキストフィールド一覧のクリア
    }

    /**
     * 表示可能な状態なら自身を表示する
     *
     */
    public void showIfReady() {
        // Shows the view only if it is not locked by a restored list, search info is present, it
        // is not already visible, and there is at least one box.
        if (!editTextsLocked && searchShowing && this.getVisibility() != VISIBLE) {
            if (editBoxInfos.size() > 0) {
                setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 最も下にある編集部品の領域を返す
     *
     * @return Rect オブジェクト
     */
    public Rect getLastEditTextRect() {

        // 変数の定義
        Rect ret = null;

        // 編集領域が存在するなら
        if (editBoxInfos.size() > 0) {
            // 編集部品の一覧でループ
            for (int index = 0; index < editBoxInfos.size(); index++) {
                // Rect の bottom の値が大きいものを採用
                if (ret == null || ret.bottom < editBoxInfos.get(index).getRect().bottom) {
                    // The box with the largest bottom wins, and on a tie the earlier box is kept.
                    // The stored Rect itself is returned, and null when there are no boxes.
                    ret = editBoxInfos.get(index).getRect();
                }
            }
        }

        return ret;
    }

    /**
     * 辞書ビューでの BookmarkInfo 復帰処理
     *
     * @param info 辞書検索状態の BookmarkInfo
     * @param mark 辞書検索状態の BookMark
     * @return 辞書モードへの復帰完了をすれば true
     */
    public boolean showDictList(BookmarkInfo info, BookMark mark) {

        // 辞書検索状態なら復帰処理を開始
        if (info instanceof DictSearchResultState) {
            // The view is made visible directly, because showIfReady would not do it while
            // editTextsLocked is set.
            setVisibility(View.VISIBLE); // 自身を表示状態に
            setMode(MODE_LIST, false); // リストモードへ
            // Set after setMode, because setMode(MODE_LIST) clears the lock. setMode also created
            // listView, so the restore below has a list to work on.
            editTextsLocked = true; // 編集部品ロック状態

            // リスト情報の復元
            listView.restoreListInfo(((DictSearchResultState) info).getListInfo());

            if (requestListener != null) { // 描画更新を停止
                // Drawing updates stay off while the restored list is shown. Returning to
                // dictionary mode turns them back on.
                requestListener.setIsEnableDrawUpdate(false);
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * 各種ビューの解放処理.
     *
     */
    public void releaseViews() {

        // リストがnullでなければ
        if (listView != null) {
            // リストの解放要求
            listView.release();

            // フィールドの解放
            mainEditArea = null; // メイン編集部品の解放
            // mainEditArea is dropped only here, so the next rebuild creates a fresh one. This
            // happens only if a list view was ever created.
            clearEditAreas();
        }
    }

    /**
     * 辞書部品の描画処理.
     *
     * @param viewBitmap 描画先のビットマップ
     */
    public void drawEditAreas(Bitmap viewBitmap) {
        // viewBitmap が null なら処理を終了
        if (viewBitmap == null || viewBitmap.isRecycled()) {
            // A missing or recycled bitmap cannot back a Canvas, so nothing is drawn.
            return;
        }

        // The title is drawn first, then each box through mainEditArea, all onto the same bitmap.
        Canvas canvas = new Canvas(viewBitmap); // 描画先キャンバス
        if (mainEditArea != null) {

            // レイアウトリスナを一旦解除
            titleView.setOnLayoutChangeListener(null);
            // If the cached title cannot be drawn yet, the layout listener is re-attached so the
            // next layout change is reported through onUpdateEditLayout.
            if (!titleView.drawCachedContent(canvas)) {
                titleView.setOnLayoutChangeListener(layoutChangeListener); // 描画できなかった
            }

            mainEditArea.setOnLayoutChangeListener(null); // レイアウトリスナを一旦解除
            // 編集領域の数だけループ
            for (int index = 0; index < editBoxInfos.size(); index++) {
                // Stops at the first box that fails to draw and re-attaches the listener the same
                // way. Boxes after it are not drawn on this pass.
                if (!mainEditArea.drawContentWithInfo(canvas, editBoxInfos.get(index))) {
                    mainEditArea.setOnLayoutChangeListener(layoutChangeListener); // 描画できなかった
                    break;
                }
            }
        }
    }

    // ***************************************************************
    // Listener の setter

    /**
     * Listener: 辞書検索要求リスナを保持する.
     *
     * @param requestListener ::DictSearchRequestListener
     */
    public void setDictSearchRequestListener(XmdfUIBase.DictSearchRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    /**
     * Listener: XmdfDictView のイベントをハンドルするイベントリスナを保持する.
     *
     * @param listener ::XmdfDictViewEventListener
     */
    public void setOnXmdfDictViewEventListener(XmdfDictViewEventListener listener) {
        this.eventListener = listener;
    }

    // ***************************************************************
    // 各種getter, setter

    /**
     * SearchDisplayInfo の設定処理.
     *
     * @param info SearchDisplayInfo
     * @param bitmap 描画先Bitmap
     */
    public void setSearchDisplayInfo(SearchDisplayInfo info, Bitmap bitmap) {

        // info が null でないなら
        if (info != null) {
            setupEditBoxes(info, bitmap); // 編集部品を設定
            // Set after the boxes are built so that showIfReady sees both the new boxes and the
            // flag.
            this.searchShowing = true; // 検索情報が設定された状態に
            showIfReady(); // 検索情報が存在して、表示状態なら自身(FrameLayout)を表示
        } else {
            searchShowing = false; // 検索情報は未設定
            // リストモードなら辞書モードへ
            if (mode == MODE_LIST) {
                setMode(MODE_DICT, searchInProgress);
            } else if (mode == MODE_DICT) {
                // In dictionary mode without search info the boxes stay in place but are disabled.
                // setMode(MODE_DICT) enables them again.
                setEditTextEnabled(false); // 編集部品はすべて不活性
            }
        }
    }

    /**
     * 辞書リスト/編集部品のタイトル設定の保持処理.
     *
     * @param title タイトルとして設定する文字列
     */
    public void setTitle(String title) {
        titleView.setText(title);
        if (listView != null) {
            listView.setTitle(title);
        }
    }

    /**
     * タイトル領域調整のため、表示領域高さをセットする.
     *
     * @param area 表示領域
     */
    public void setWindowRect(Rect area) {
        // For a window bottom of 1000 this gives (int)(1000 × 0.07) = 70. The value is also passed
        // to a list that already exists, or handed to a new one in setMode.
        this.titleHeight = (int) (area.bottom * TITLE_HEIGHT_RATIO);
        titleView.setLayoutParamsHeight(titleHeight);
        if (listView != null) {
            listView.setTitleHeight(titleHeight);
        }
    }

    // ***************************************************************
    // リスト/編集モード遷移時のリスナ・メソッド

    /**
     * アニメーションのリスナ.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Clears the list only after it has faded out. Focus goes back to the content on every
            // animated dismissal, even when the view itself stays visible.
            listView.clearList();
            if (!searchShowing) {
                setVisibility(GONE);
            }
            if (eventListener != null) {
                eventListener.onDismiss();
                eventListener.requestFocusToContentView();
            }
        }
    };

    /**
     * 戻ることが可能か否かを調べる
     *
     * @return 戻ることが可能なら true
     */
    public boolean canGoBack() {
        // Back is allowed only at the top of the search flow and outside list mode. Without a
        // request listener it is never allowed.
        if (requestListener != null && requestListener.isSearchFlowTop()) {
            return mode != MODE_LIST;
        } else {
            return false;
        }
    }

    /**
     * リストモードにおける戻る処理.
     */
    public void onListBack() {
        if (listView != null) {
            if (mode == MODE_LIST) {
                // Only acts in list mode. The retry itself is left to the list view.
                listView.retrySearchIfPending();
            }
        }
    }

    /**
     * 新規検索実行
     *
     * @param left 検索領域左
     * @param top 検索領域上
     * @param right 検索領域右
     * @param bottom 検索領域下
     */
    public void startDictSearch(int left, int top, int right, int bottom) {
        // 新規で検索を開始
        if (requestListener != null) {
            // Clears the previous search, tells the list about the new search area, and removes
            // the current edit areas until new search info arrives.
            requestListener.clearSearch();
        }
        if (listView != null) {
            listView.onLayoutChanged(left, top, right, bottom);
        }
        clearEditAreas();
    }

    /**
     * リストモードにおける進む処理.
     */
    public void onListForward() {
        if (listView != null) {
            if (mode == MODE_LIST) {
                // Only acts in list mode. The list view drops its own search state.
                listView.clearSearchState();
            }
        }
    }

    // ***************************************************************
    // その他のリスナ・メソッド

    /**
     * TouchListener: 単語入力部品へのタッチを判定する.
     *
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        /**
         * タッチイベントの受付.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Every touch event, not just the release, is reported to MenuManager.
            MenuManager.getInstance().markMultiTouch();

            // イベントタイプが MotionEvent.ACTION_UP で、
            // view が EditText のインスタンスなら
            if (event.getAction() == MotionEvent.ACTION_UP && view instanceof EditText) {

                // 現在選択中の EditText を保存
                currentEditText = (EditText) view;

                // タッチ位置
                Point releasePoint = new Point((int) event.getRawX(), (int) event.getRawY());

                // On Android P and later, the offsets are the display cutout's safe insets.
                // Earlier versions use the origin of this view's visible rect on screen.
                int insetLeft = 0;
                int insetTop = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = view.getRootWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        insetLeft = displayCutout.getSafeInsetLeft();
                        insetTop = displayCutout.getSafeInsetTop();
                    }
                } else {
                    Rect rect = new Rect();
                    if (XmdfDictView.this.getGlobalVisibleRect(rect)) {
                        insetLeft = rect.left;
                        insetTop = rect.top;
                    }
                }

                // The offset is applied only in portrait. For example, raw (500,900) with a top
                // inset of 80 becomes (500,820).
                if (XmdfDictView.this.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    releasePoint.offset(-insetLeft, -insetTop);
                }

                // requestListener is used here without a null check, so it must be set before any
                // box can be touched.
                if (requestListener.isDictEditText(releasePoint)) {
                    // リストモードに切り替え
                    clearListSearch();
                    setMode(MODE_LIST, true);
                    requestListener.requestReleasePointer(releasePoint);
                    pointerReleased = true;
                }
            }
            // Returning false lets the EditText handle the event in its normal way.
            return false;
        }
    };

    /**
     * 編集部品のレイアウトが変更されたときのリスナ.
     *
     */
    private DictAppEditAreaView.LayoutChangeListener layoutChangeListener =
            new DictAppEditAreaView.LayoutChangeListener() {
        @Override
        public void onLayoutChanged(int left, int top,
                int right, int bottom) {
            // Reports layout changes only while child areas exist, so a cleared view stays silent.
            if (requestListener != null && editAreas.size() != 0) {
                requestListener.onUpdateEditLayout();
            }
        }
    };

    /**
     * 全 EditText を有効/無効に設定する.
     *
     * @param enabled 有効にするなら true
     */
    private void setEditTextEnabled(boolean enabled) {
        // The loops below act on the current editTexts only, so fields built later start from the
        // defaults set in rebuildEditAreas.
        for (int index = 0, count = editTexts.size(); index < count; index++) {
            editTexts.get(index).setEnabled(enabled);
        }
    }

    /**
     * 全 EditText をフォーカス可能/不可に設定する.
     *
     * @param focusable フォーカス可能にするなら true
     */
    private void setEditTextFocusable(boolean focusable) {
        for (int index = 0, count = editTexts.size(); index < count; index++) {
            editTexts.get(index).setFocusable(focusable);
            editTexts.get(index).setFocusableInTouchMode(focusable);
        }
    }

    /**
     * setter: 全 EditText の押下状態を設定する.
     *
     * @param pressed 押下された状態にするなら true
     */
    private void setEditTextPressed(boolean pressed) {
        for (int index = 0, count = editTexts.size(); index < count; index++) {
            editTexts.get(index).setPressed(pressed);
        }
    }
    
    /**
     * 検索リストの入力状態を初期化する
     */
    private void clearListSearch() {
        // Does nothing before the list is first created.
        if (listView != null)
            listView.reset();
    }

    // ***************************************************************
    // 検索リストビュー用リスナ

    /**
     * 検索リストビュー用のリスナ.
     *
     */
    private XmdfDictListView.DictListController listListener = new XmdfDictListView.DictListController() {

        /**
         * 検索文字列を指定して、辞書検索を行う.
         *
         * @param wordString 検索する文字列
         * @return 検索に成功すれば true
         */
        @Override
        public boolean startSearch(String wordString) {
            // リクエストリスナが null でなければ、検索開始リクエストを行う
            if (requestListener != null) {
                // When no touch has released the pointer, for example after showDictList, it is
                // released at the centre of the list's box. Rect (100,200,300,260) gives
                // (200,230). The bounds check skips an index left over from an earlier, larger set
                // of boxes.
                if (!pointerReleased) {
                    if (listView != null) {
                        int tmp = listView.getSearchInfo().getIndex();
                        if (tmp < editBoxInfos.size()) {
                            EditBoxInfo searchInfo = editBoxInfos.get(tmp);
                            if (searchInfo != null) {
                                int x = searchInfo.getRect().left + ((searchInfo.getRect().right - searchInfo.getRect().left) / 2);
                                int y = searchInfo.getRect().top + ((searchInfo.getRect().bottom - searchInfo.getRect().top) / 2);
                                requestListener.requestReleasePointer(new Point(x, y));
                                pointerReleased = true;
                            }
                        }
                    }
                }
                // The search request is made even when no pointer was released.
                return requestListener.startSearch(wordString);
            } else {
                return false;
            }
        }

        /**
         * 検索した結果を取得する
         *
         * @param startIndex 読み込む検索事項番号
         * @param reset リセットを行うなら true
         */
        @Override
        public SearchResultListInfo getSearchResult(int startIndex, boolean reset) {
            // リクエストリスナが null でなければ、検索結果取得リクエストを行う
            if (requestListener != null) {
                // Without a request listener there are no results, and null is returned.
                return requestListener.getSearchResult(startIndex, reset);
            } else {
                return null;
            }

        }

        /**
         * 前の表示状態に戻る
         *
         */
        @Override
        public void onBack() {
            if (requestListener != null) {
                // This is the controller's own previewDestroy, which passes the call on to
                // requestListener.
                previewDestroy(); // プレビュー終了
                requestListener.clearSearch();
            }
            // Goes back to dictionary mode with animation even when there is no request listener.
            setMode(MODE_DICT, true); // 辞書モードに
        }

        /**
         * 例外発生時の処理.
         *
         * @param e 発生した例外
         */
        @Override
        public void handleException(Exception e) {
            notifyError(e);
        }

        /**
         * 検索結果を破棄する
         */
        @Override
        public void clearSearch() {
            if (requestListener != null) {
                requestListener.clearSearch();
            }
        }


        /**
         *
         * 選択された検索結果への移動を試みる.
         *
         * @param result 移動先の部位情報
         *
         */
        @Override
        public void selectResult(SearchResultData result) {

            if (requestListener != null) {
                // Only acts in list mode, with both listeners set. The current state and the list
                // snapshot are saved first, so showDictList can later restore this list.
                if (mode == MODE_LIST) {
                    requestListener.clearSearch();
                    if (eventListener != null) {
                        final BookmarkInfo searchState = eventListener.getSearchState();
                        if (searchState != null) {
                            // 状態の保持
                            RecentItemStack.getInstance().push(
                                    new DictSearchResultState(searchState, listView.getListInfo())
                                    );
                        }

                        // Brackets the preview call, so a setSearchDisplayInfo(null) triggered
                        // from inside it animates the return to dictionary mode.
                        searchInProgress = true;
                        final BookMark bookMark = new BookMark();
                        bookMark.setBlockNo(result.getBlockNo());
                        bookMark.setCharID(result.getCharID());
                        bookMark.setFlowID(result.getFlowID());
                        // Drawing updates are turned on before the preview, so the jump to the
                        // result can be drawn.
                        requestListener.setIsEnableDrawUpdate(true);
                        eventListener.onUpdatePreview(bookMark);
                        searchInProgress = false;
                    }
                }
            }
        }

        /**
         * 外字画像要求リスナを取得する
         *
         */
        @Override
        public GaijiListAdapter.RequestGaijiImageListener getRequestGaijiImageListener() {
            if (requestListener != null) {
                return requestListener.getRequestGaijiImageListener();
            }
            return null;
        }

        /**
         * プレビュー描画リスナを設定する
         */
        @Override
        public void setPreviewListener(XmdfDraw.XmdfDrawPreviewListener listener) {
            if (requestListener != null) {
                requestListener.setXmdfDrawPreviewListener(listener);
            }
        }

        /**
         * プレビュー用に各種値を設定する
         *
         * @param aFontInfo フォント情報
         * @param aWindowRect 表示領域
         */
        @Override
        public void previewSetting(FontInfo aFontInfo, Rect aWindowRect) {
            if (requestListener != null) {
                requestListener.previewSetting(aFontInfo, aWindowRect);
            }
        }

        /**
         * プレビューを終了する
         *
         */
        @Override
        public void previewDestroy() {
            if (requestListener != null) {
                requestListener.previewDestroy();
            }
        }

        /**
         * プレビューを更新する
         *
         */
        @Override
        public void updatePreview(BookMark searchBookMark) {
            if (requestListener != null) {
                requestListener.updatePreview(searchBookMark);
            }
        }
    };

    /**
     * With no event listener, the error is wrapped in a RuntimeException that has the original as
     * its cause and reuses its stack trace, and it is thrown back to the list view that called
     * handleException.
     */
    private void notifyError(Exception e) {
        if (eventListener == null) {
            // XmdfDictViewEventListenerが未設定の場合は呼び出し元へ送出
            RuntimeException ex = new RuntimeException();
            ex.initCause(e);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } else {
            // XmdfDictViewEventListenerに処理を委譲
            eventListener.onError(e);
        }
    }

}
