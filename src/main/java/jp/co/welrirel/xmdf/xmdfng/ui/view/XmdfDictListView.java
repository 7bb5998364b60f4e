/*
 * Runs a dictionary search screen: a text box whose every change starts a search through a
 * DictListController, a result list filled in batches of up to 150 hits, and a preview area the
 * controller draws for the chosen hit. Text edits go through the TextWatcher into search, which
 * fetches a first and a second batch, builds a GaijiListAdapter and may queue MSG_CONTINUE_SEARCH
 * messages that append more batches. Those messages are spaced by scrollDelay while the list is
 * touched or flung. List selection drives updatePreview2, which turns the current hit into a
 * BookMark for the controller, while item clicks and taps or long presses on the preview end in
 * selectResult. The flags suppressSearch, searchPending and editFocused link these paths, and
 * ListSnapshot lets a caller save the list with getListInfo and put it back with restoreListInfo.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

import app.viewer.error.ViewerException;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.android.xmdf.LtxCharPitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchSizeInfo;
import jp.co.welrirel.android.xmdf.SearchResultData;
import jp.co.welrirel.android.xmdf.SearchResultListInfo;
import jp.co.welrirel.android.xmdf.app.GaijiListAdapter;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.XmdfDrawView;
import jp.co.welrirel.android.xmdf.app.view.XmdfSurface;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;

public class XmdfDictListView extends FrameLayout {

    // 非同期の検索件数追加時のメッセージ
    private static final int MSG_CONTINUE_SEARCH = 1;

    // 非同期のレイアウト更新メッセージ
    private static final int MSG_RELAYOUT = 10;

    /**
     * Supplies the search, paging, preview and selection calls; may be null, in which case
     * searches yield no list and handleError rethrows instead of reporting.
     */
    private DictListController controller;

    // 1つの検索で取得する件数
    private static final int SEARCH_RESULT_LIMIT = 150;

    // リストの1アイテムの高さ
    private static final int ITEM_HEIGHT_DP = 60;

    // リストの左部分の余白
    private static final int ITEM_LEFT_MARGIN_DP = 32;

    private static final int PADDING_DP = 32;

    // スクロール中の遅延時間
    private static final int SCROLL_DELAY_MS = 500;

    // 遅延なし
    private static final int NO_DELAY = 0;

    private static final int SEARCH_DELAY_MS = 500;

    // 自動繰り返し検索を行うかどうか
    private static boolean allowContinuousSearch;

    /**
     * Configured once in initViews and passed to controller.previewSetting whenever the preview
     * size or the search info changes.
     */
    private FontInfo fontInfo = new FontInfo();

    // プレビュー領域のサイズ
    private Rect previewRect = null;

    /**
     * Its adapter is always a GaijiListAdapter or null; the handler, the listeners and getListInfo
     * cast it to that type.
     */
    private ExListView resultList; // 結果一覧

    /**
     * Delay for the next continuation message: SCROLL_DELAY_MS while the list is touched or flung,
     * NO_DELAY otherwise, so paging slows down during scrolling.
     */
    private int scrollDelay = NO_DELAY;

    // プレビュー領域（XMDFが描画）
    private XmdfDrawView previewView;
    private FrameLayout previewContainer;

    // 検索文字列入力ウィンドウ
    private EditText searchEditText;

    // 一覧の描画アイテムサイズ
    private float itemTextSize = 32;
    /**
     * Scaled from ITEM_HEIGHT_DP in initViews and copied into itemLayoutParams.height.
     */
    private int itemHeight = ITEM_HEIGHT_DP;

    // 検索結果一覧のItemのレイアウト
    private android.widget.LinearLayout.LayoutParams itemLayoutParams = new android.widget.LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, ITEM_HEIGHT_DP) {
        {
            // The instance initializer gives an unscaled margin; initViews overwrites both the
            // height and this margin with scaled values before the first adapter uses these
            // params.
            this.leftMargin = ITEM_LEFT_MARGIN_DP;
        }


    };

    // 一時的にリスト選択時の検索処理を抑止する
    private boolean suppressSearch = false;

    // 検索対象のDIC情報
    private XmdfDictView.EditBoxInfo searchInfo;

    // 横画面
    private boolean landscape = false;

    // 遅延による検索待ち状態
    private boolean searchPending = false;

    /**
     * Switched between horizontal and vertical orientation by setLandscape.
     */
    private LinearLayout listContainer;

    /**
     * Records whether the edit box or the list had the most recent focus event, so updateFocus can
     * hand focus back to the same one.
     */
    private boolean editFocused = true;

    // マルチタッチ中かどうか
    private boolean touchActive = false;

    // 一覧のタイトル
    private DictAppEditAreaView editAreaView;
    private DictAppTitleTextView titleView;

    // 最後に検索した文字列
    private String lastText;

    // TapGesture処理
    private MenuManager.TapGestureDetector gestureDetector;

    /**
     * Created with no Looper argument, so it dispatches on the thread that builds the view; the
     * continuation paging and the delayed relayout both run here, in order with other UI events.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONTINUE_SEARCH:
                    // 1回の検索で足りない場合には、続きの検索結果を取得するために繰り返し検索処理を行う
                    if (controller != null) {
                        // Passing false asks for the next batch after the ones search already
                        // took; search must have run startSearch and the first fetch before this
                        // message is ever queued.
                        SearchResultListInfo listinfo = controller.getSearchResult(
                                SEARCH_RESULT_LIMIT, false /* startFlag */);
                        // NO_DELAY is 0, so this only skips a null result or a batch with no hits,
                        // and that ends the chain because no new message is sent.
                        if (listinfo != null && listinfo.getHitDataNum() != NO_DELAY) {
                            // 繰り返し検索処理を許可する場合には、リストに検索結果を追加する
                            if (allowContinuousSearch) {
                                GaijiListAdapter adapter = (GaijiListAdapter)resultList.getAdapter();
                                if (adapter != null) {
                                    adapter.addSearchResultData(listinfo.getSearchResultData());
                                    resultList.invalidateViews();
                                }
                                // 継続フラグがONの場合には、再度繰り返し検索処理をする
                                if (listinfo.getContinueFlg()) {
                                    // Re-queues itself as long as the controller reports more
                                    // hits; with scrollDelay at 500 a 600-hit search still needing
                                    // 300 takes two more messages about half a second apart while
                                    // the user scrolls.
                                    messageHandler.sendEmptyMessageDelayed(MSG_CONTINUE_SEARCH, scrollDelay);
                                }
                            }
                        }
                    }
                    break;

                // Posted by setLandscape so a second layout pass runs after the orientation change
                // has been handled by the first.
                case MSG_RELAYOUT:
                    // 再レイアウト
                    findViewById(ViewIds.CONTENT_ROOT).requestLayout();
                    listContainer.requestLayout();
                    requestLayout();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared by the edit box and the result list; it always returns false, so their own touch
     * handling still runs after this bookkeeping.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Marks a multi-touch for any view other than the list, and for the list only once it
            // has an adapter, so touching an empty list is not reported.
            if ((v != resultList)
                    || ((v == resultList) && (resultList.getAdapter() != null))) {
                MenuManager.getInstance().markMultiTouch();
            }
            
            // スクロール中の処理判定
            if (v == resultList) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // スクロール中の処理繰り返し間隔を変える
                        scrollDelay = SCROLL_DELAY_MS;
                        break;

                    default:
                        // スクロール停止
                        scrollDelay = NO_DELAY;
                        break;
                }
            }

            return false;
        }
    };

    /**
     * Consumes every touch on the preview and feeds it to the tap gesture detector, whose listener
     * selects the current list item.
     */
    private OnTouchListener previewTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            MenuManager.getInstance().markMultiTouch();
            
            // キーボードを閉じる
            DialogUtil.hideKeyboard(searchEditText);

            // DOWNで状態をリセットし、以降は複数指のタッチを記録する
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchActive = false;
            }
            else {
                byte newstate = (byte) ((2 <= event.getPointerCount()) ? 1 : 0);
                byte state = (byte) ((touchActive ? 1 : 0) | newstate);
                touchActive = ((state & 1) != 0);
            }

            // TapGesture処理
            gestureDetector.onTouchEvent(event);

            return true;
        }
    };

    // DetectorListener
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap, a double tap and a long press on the preview all select the item
            // highlighted in the list; scrolling does nothing but is still consumed.
            selectCurrentItem();
            // trueを必ず返す
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            selectCurrentItem();
            // trueを必ず返す
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // trueを必ず返す
            return true;
        };

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press that began as a multi-finger touch is ignored, so pinching the preview
            // does not pick a result.
            if (!touchActive) {
                selectCurrentItem();
            }
        };
    };

    /**
     * Set only on the edit box; consuming DPAD_DOWN, both press and release, keeps focus from
     * moving down into the result list.
     */
    private OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // 入力からリストにフォーカス遷移させない
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true;
            }
            else {
                return false;
            }
        }
    };

    // スクロール中のイベント通知
    private AbsListView.OnScrollListener resultScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // SCROLL_STATE_TOUCH_SCROLL falls into the default branch; the delay is reset only if
            // it was raised, leaving a value set by another path untouched.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // スクロール中の処理繰り返し間隔を変える
                    scrollDelay = SCROLL_DELAY_MS;
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                default:
                    // スクロール停止
                    if (scrollDelay == SCROLL_DELAY_MS) {
                        scrollDelay = NO_DELAY;
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
            try {
                // リスト移動によるプレビュー表示更新
                if (!suppressSearch) {
                    updatePreview2();
                }
            } catch (Exception e) {
                // Failures are reported through handleError, which goes to the controller when
                // there is one and is rethrown as a RuntimeException otherwise.
                handleError(new ViewerException(74999, "91001", e));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> av) {
        }
    };

    /**
     * Clicking a row commits that hit to the controller and cancels any continuation paging,
     * remembering it as pending so retrySearchIfPending can redo the search later.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // キーボードを閉じる
            DialogUtil.hideKeyboard(searchEditText);

            // リスト選択処理
            if (controller != null && resultList.getAdapter() != null) {
                controller.selectResult((SearchResultData)resultList.getAdapter().getItem(position));
                clearPendingSearch();
            }
        }
    };

    private XmdfDraw.XmdfDrawPreviewListener drawPreviewListener = new XmdfDraw.XmdfDrawPreviewListener() {
        @Override
        public void completed(Bitmap bmp) {
            if (previewView != null) {
                // The controller delivers finished preview bitmaps here after updatePreview; the
                // listener is registered in the constructor and again in setSearchInfo.
                previewView.draw(bmp);
            }
        }
    };

    // XMDFSurfaceListener
    XmdfSurface.OnXMDFSurfaceListener surfaceListener = new XmdfSurface.OnXMDFSurfaceListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            try {
                // Zero sizes come from a surface that is not laid out yet; with no controller
                // there is nothing to configure.
                if (controller == null || w == 0 || h == 0) {
                    return;
                }

                // 画面サイズが変わった場合にのみ再設定する
                if (oldw == w && oldh == h) {
                    return;
                }
                else {
                    if (previewRect == null) {
                        previewRect = new Rect(0, 0, w, h);
                    }
                    else {
                        previewRect.set(0, 0, w, h);
                    }

                    // The new size must reach the controller before updatePreview2 asks it to
                    // render the current hit at that size.
                    controller.previewSetting(fontInfo, previewRect);

                    updatePreview2();
                }
            } catch (Exception e) {
                handleError(new ViewerException(74999, "91001", e));
            }
        }

        @Override
        public void onPostDraw(Canvas canvas) {
        }

        @Override
        public void onCreate() {
        }
    };

    /**
     * Both XMDF failure listeners given to each GaijiListAdapter do nothing, so errors reported
     * through them are dropped.
     */
    private XmdfUIBase.OnXmdfExceptionListener exceptionListener = new XmdfUIBase.OnXmdfExceptionListener() {
        @Override
        public void onXmdfException(Exception e) {
        }
    };

    private XmdfUIBase.OnOutOfMemoryErrorListener memoryErrorListener = new XmdfUIBase.OnOutOfMemoryErrorListener() {
        @Override
        public void OnOutOfMemoryError(OutOfMemoryError e) {
        }
    };

    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The keyboard is shown only when the edit box gains focus while this view is on
            // screen and no menu is open; losing focus, or gaining it under a menu, hides it.
            if (v == searchEditText && isShown()) {
                if (hasFocus && !MenuManager.getInstance().isMenuShown()) {
                    // 編集中の場合には、キーボードを有効にする
                    DialogUtil.showKeyboard(searchEditText);
                }
                else {
                    // 選択中の場合には、キーボードを無効にする
                    DialogUtil.hideKeyboard(searchEditText);
                }
            }

            // フォーカスのあるビューを記録
            if (v == searchEditText) {
                editFocused = true;
            }
            else if (v == resultList) {
                editFocused = false;
            }
        }
    };

    /**
     * Searches only when the text really differs from lastText, so setting the same text again
     * does nothing; lastText is updated even when suppressSearch makes search return early.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();

            // 検索
            if (!str.equals(lastText)) {
                search(str);
            }

            // 検索した文字列を記録
            lastText = str;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * initViews runs before the controller field is set, so the clearList at the end of it finds a
     * null controller and skips previewDestroy.
     */
    public XmdfDictListView(Context context, DictListController controller) {
        super(context);

        initViews();

        this.controller = controller;
        if (this.controller != null) {
            // Registers the preview listener early so bitmaps rendered after the first
            // previewSetting are drawn.
            this.controller.setPreviewListener(drawPreviewListener);
        }
    }

    /**
     * Inflates the DICT_LIST layout, prepares the preview font, scales item sizes and wires all
     * listeners onto the inflated child views; later methods assume every view found here exists.
     */
    private void initViews() {
        addView(LayoutInflater.from(getContext()).inflate(LayoutIds.DICT_LIST, null));

        Configuration config = getContext().getResources().getConfiguration();
        // The starting orientation only seeds the flag; setLandscape changes listContainer only
        // when a later layout change flips it.
        landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // フォント作成
        final int baseFontSize = FontInfoManager.getDefaultBaseFontSize(getContext());
        this.fontInfo.setCharSizeIndex((byte) baseFontSize);
        this.fontInfo.setBaseFontSize((byte) baseFontSize);

        int[] defaultCharTable = new int[] {
                0
        };

        final LtxCharPitchDataInfo charpitch = new LtxCharPitchDataInfo(defaultCharTable, 0);

        LtxLinePitchSizeInfo lineInfo = new LtxLinePitchSizeInfo(0, 0, 130, 250);

        final LtxLinePitchDataInfo linepitch = new LtxLinePitchDataInfo(new LtxLinePitchSizeInfo[] {
            lineInfo
        }, 0, 25, 25);

        this.fontInfo.setLtxCharPitchDataInfo(charpitch);
        this.fontInfo.setLtxLinePitchDataInfo(linepitch);

        // アイテムの文字サイズを計算
        itemTextSize = FontInfoManager.getSizeFromBaseFontSize(getContext(), 32.0F);
        // Both the text size and the row height are derived from the device's default base font
        // size, so rows grow with the chosen font.
        itemHeight = (int) FontInfoManager.getSizeFromBaseFontSize(getContext(), ITEM_HEIGHT_DP);

        titleView = (DictAppTitleTextView)findViewById(ViewIds.TITLE_VIEW);

        itemLayoutParams.height = itemHeight;
        itemLayoutParams.leftMargin = (int) FontInfoManager.getSizeFromBaseFontSize(
                getContext(), ITEM_LEFT_MARGIN_DP);
        
        editAreaView = (DictAppEditAreaView)findViewById(ViewIds.EDIT_AREA_VIEW);

        // 検索文字列入力ボックス
        searchEditText = editAreaView.getEditText();
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnFocusChangeListener(focusListener);
        searchEditText.setOnTouchListener(touchListener);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        searchEditText.setOnKeyListener(keyListener);

        listContainer = (LinearLayout)findViewById(ViewIds.LIST_CONTAINER);

        // 検索結果領域
        resultList = (ExListView)findViewById(ViewIds.RESULT_LIST);
        resultList.setOnFocusChangeListener(focusListener);
        resultList.setOnItemClickListener(itemClickListener);
        resultList.setOnItemSelectedListener(itemSelectedListener);
        resultList.setOnScrollListener(resultScrollListener);
        
        resultList.setOnTouchListener(touchListener);
        resultList.setScrollingCacheEnabled(false);
        resultList.setTwoTouchMode(true);
        resultList.setIsEnableFocusManage(true);
        resultList.setIsEnableNoFocusItemSelect(true);
        resultList.setIsEnableFocusSelect(true);
        
        // プレビュー領域
        previewContainer = (FrameLayout)findViewById(ViewIds.PREVIEW_CONTAINER);

        previewView = (XmdfDrawView)findViewById(ViewIds.PREVIEW_VIEW);
        previewView.setImageViewMode(true);
        previewView.setEnabled(true);
        previewView.setFocusable(false);
        previewView.setFocusableInTouchMode(false);
        previewView.setScrollContainer(false);
        previewView.setOnTouchListener(previewTouchListener);
        previewView.setOnSizeChangedListener(surfaceListener);

        // タップジェスチャー判定
        gestureDetector = new MenuManager.TapGestureDetector(this.getContext(), gestureListener);
        
        setBackgroundColor(Color.BLACK);

        // 検索結果一覧を初期化
        clearList();
    }

    /**
     * Without a controller the error is rethrown as a RuntimeException that keeps the original
     * stack trace and has the original as its cause.
     */
    private void handleError(Exception e) {
        if (controller != null) {
            controller.handleException(e);
        }
        else {
            RuntimeException re = new RuntimeException();
            re.initCause(e);
            re.setStackTrace(e.getStackTrace());

            throw re;
        }
    }

    /**
     * リストで選択中の項目を選択する
     */
    private void selectCurrentItem() {
        // キーボードを閉じる
        DialogUtil.hideKeyboard(searchEditText);

        // リスト選択処理
        if (controller != null && resultList.getAdapter() != null) {
            // A negative position, meaning nothing selected, falls back to the first row as in
            // updatePreview2; this path runs only when an adapter is set.
            int pos = resultList.getListItemPosition();
            if ((pos < 0) && (resultList.getAdapter().getCount() > 0)) {
                pos = 0;
            }
            // The chosen hit goes to the controller, then any continuation paging is cancelled and
            // flagged as pending.
            controller.selectResult((SearchResultData)resultList.getAdapter().getItem(pos));
            clearPendingSearch();
        }
    }

    /**
     * リストを消去する
     */
    public void clearList() {
        // 繰り返し検索を停止する
        if (messageHandler != null) {
            if (messageHandler.hasMessages(MSG_CONTINUE_SEARCH)) {
                messageHandler.removeMessages(MSG_CONTINUE_SEARCH);
            }
        }

        // 結果を消去する
        if (resultList.getAdapter() != null) {
            GaijiListAdapter adpter = (GaijiListAdapter)resultList.getAdapter();
            resultList.setAdapter(null);
            adpter.release();
        }

        if (controller != null) {
            controller.previewDestroy();
        }

        // 検索文字列も消去する
        searchEditText.setText("");
    }

    /**
     * 検索文字列が変更されたので、検索し直す
     */
    private void search(String str) {
        searchPending = false;

        // 検索処理の抑止状態ならば、検索を行わない
        if (suppressSearch) {
            return;
        }

        // 検索文字列が空の場合には、結果を表示しない
        if (TextUtils.isEmpty(str)) {
            // An empty query leaves no adapter, and the preview is hidden only if the edit box or
            // list holds focus.
            resultList.setAdapter(null);

            // 入力欄またはリストにフォーカスがある場合には、プレビューを消去する
            if (searchEditText.isFocused() || resultList.isFocused()) {
                setPreviewVisible(false);
            }

            return;
        }

        // プレビュー領域表示
        setPreviewVisible(true);

        // 検索
        SearchResultListInfo listinfo = null;
        GaijiListAdapter ad = null;
        int listpos = 0;
        // startSearch must succeed before any getSearchResult call; if it fails, or there is no
        // controller, ad stays null and the list and preview are cleared below.
        if ((controller != null) && controller.startSearch(str)) {
            // 繰り返し検索を先に停止する
            if (messageHandler.hasMessages(MSG_CONTINUE_SEARCH)) {
                messageHandler.removeMessages(MSG_CONTINUE_SEARCH);
            }

            // 1回の検索で足りない場合には、続きの検索結果を取得するために繰り返し検索処理を行う
            listinfo = controller.getSearchResult(SEARCH_RESULT_LIMIT, true /* startFlag */);
            if (listinfo != null && listinfo.getHitDataNum() != NO_DELAY) {
                // The first batch's hit count becomes the row to select: with 40 hits first and
                // 150 next, the adapter holds 190 rows and row 40, the first of the second batch,
                // is selected.
                listpos = listinfo.getHitDataNum();
                ad = createAdapterFromArray(listinfo.getSearchResultData());
            }

            final boolean continueFlg;
            // A second batch is always fetched; if the first had no hits, the adapter is built
            // from this batch alone and listpos stays 0.
            listinfo = controller.getSearchResult(SEARCH_RESULT_LIMIT, false /* startFlag */);
            if (listinfo != null && listinfo.getHitDataNum() != NO_DELAY) {
                if (ad != null) {
                    ad.addSearchResultData(listinfo.getSearchResultData());
                }
                else {
                    ad = createAdapterFromArray(listinfo.getSearchResultData());
                }

                continueFlg = listinfo.getContinueFlg();
            }
            else {
                continueFlg = false;
            }

            if (ad != null) {
                setPreviewVisible(true);
            }

            // 続きがある場合には繰り返し検索する
            if (continueFlg && allowContinuousSearch) {
                messageHandler.sendEmptyMessage(MSG_CONTINUE_SEARCH);
            }
        }

        resultList.setAdapter(ad);
        // 検索結果なしの場合
        if (ad == null) {
            setPreviewVisible(false);
        }
        else {
            resultList.setSelection(listpos);
        }
    }

    /**
     * フォーカスを更新する
     */
    private void updateFocus() {
        // 画面に表示されていない場合、即座に抜ける
        if (!isShown()) {
            return;
        }
        // キーボードを閉じる
        DialogUtil.hideKeyboard(this);

        // Focus returns to the list only if it is visible and held the last focus event; otherwise
        // the edit box gets it unless a menu is open.
        if (resultList.isShown() && !editFocused) {
            resultList.requestFocus();
        }
        else if (!MenuManager.getInstance().isMenuShown()) {
            searchEditText.requestFocus();
        }
    }

    /**
     * プレビュー領域を表示/非表示の切り替え
     * @param visible true -> 表示, false -> 非表示
     */
    private void setPreviewVisible(boolean visible) {
        if (previewView == null) {
            return;
        }
        // 非表示時: プレビューはGONE、枠はINVISIBLE
        if (visible) {
            previewView.setVisibility(VISIBLE);
            previewContainer.setVisibility(VISIBLE);
        }
        else {
            previewView.setVisibility(GONE);
            previewContainer.setVisibility(INVISIBLE);
        }
    }

    /**
     * Cancels queued continuation paging and records in searchPending whether anything was
     * cancelled, so retrySearchIfPending reruns the search only when paging had been cut off.
     */
    private void clearPendingSearch() {
        if (messageHandler.hasMessages(MSG_CONTINUE_SEARCH)) {
            messageHandler.removeMessages(MSG_CONTINUE_SEARCH);

            searchPending = true;
        }
        else {
            searchPending = false;
        }
    }

    /**
     * Converts the highlighted row into a BookMark of block number, char ID and flow ID and asks
     * the controller to render it; a negative position on a non-empty adapter falls back to row 0.
     */
    private void updatePreview2() {
        final GaijiListAdapter ad = (GaijiListAdapter)resultList.getAdapter();
        if (ad != null) {
            if (ad.getCount() > resultList.getListItemPosition() ||
                resultList.getVisibility() == VISIBLE) {
                final SearchResultData invalidData = null;
                int pos = resultList.getListItemPosition();

                final SearchResultData data;
                if ((ad.getCount() > 0) && (pos < 0)) {
                    data = (SearchResultData)ad.getItem(0);
                }
                else {
                    data = (SearchResultData)ad.getItem(pos);
                }
                // invalidData is always null, so this only skips a null row.
                if (invalidData != data) {
                    final BookMark bookmark = new BookMark();
                    bookmark.setBlockNo(data.getBlockNo());
                    bookmark.setCharID(data.getCharID());
                    bookmark.setFlowID(data.getFlowID());

                    if (controller != null) {
                        controller.updatePreview(bookmark);
                    }
                }
            }
        }
    }

    /**
     * Treats the view as landscape only when the width grew and the height shrank in the same
     * change; for example 1080x1920 to 1920x1080 gives landscape, and any other change, including
     * none, gives portrait.
     */
    public void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {
        setLandscape(width > oldWidth && height < oldHeight);
    }

    private void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            if (this.landscape) {
                listContainer.setOrientation(LinearLayout.HORIZONTAL);
            }
            else {
                listContainer.setOrientation(LinearLayout.VERTICAL);
            }
        }

        findViewById(ViewIds.CONTENT_ROOT).requestLayout();
        listContainer.requestLayout();
        requestLayout();
        // The message repeats the three layout requests on a later handler turn, after the current
        // layout pass.
        messageHandler.sendEmptyMessage(MSG_RELAYOUT);
    }
    
    /**
     * Both adapter factories apply the same font type and the shared itemLayoutParams, so rows
     * look the same whether built from a live search or a snapshot.
     */
    private GaijiListAdapter createAdapterFromArray(SearchResultData[] data) {
        GaijiListAdapter adapter = new GaijiListAdapter(getContext(), data, itemTextSize,
                controller == null ? null : controller.getRequestGaijiImageListener(),
                exceptionListener, memoryErrorListener);

        adapter.setFontTypeValue(0);
        adapter.setViewLayoutParam(itemLayoutParams);
        return adapter;
    }

    private GaijiListAdapter createAdapterFromList(ArrayList<SearchResultData> data) {
        GaijiListAdapter adapter = new GaijiListAdapter(getContext(), data, itemTextSize,
                controller == null ? null : controller.getRequestGaijiImageListener(),
                exceptionListener, memoryErrorListener);

        adapter.setFontTypeValue(0);
        adapter.setViewLayoutParam(itemLayoutParams);
        return adapter;
    }

    /**
     * Viewをリセットする
     */
    public void reset() {
        clearList();
        setPreviewVisible(false);
    }

    /**
     * リソースを解放する
     */
    public void release() {
        if (searchEditText != null) {
            DialogUtil.hideKeyboard(searchEditText);
        }

        searchPending = false;

        // リストのクリア
        clearList();

        // プレビューの解放
        if (previewView != null) {
            previewView.releaseAll();
        }

        editAreaView.releaseIcons();
    }

    /**
     * 保留中の検索があれば再検索する
     */
    public void retrySearchIfPending() {
        // searchPending is set only by clearPendingSearch when it cancelled paging; search clears
        // it again at its start.
        if (searchPending) {
            String str = searchEditText.getText().toString();
            search(str);
        }
    }

    /**
     * Cancels queued paging before clearing the controller's search, so no later message asks for
     * results from a cleared search.
     */
    public void clearSearchState() {
        if (controller != null) {
            // 処理待ちの検索を破棄する
            clearPendingSearch();

            // 検索状態をクリアする
            controller.clearSearch();
        }
    }

    /**
     * 復元
     */
    public void restoreListInfo(ListSnapshot info) {
        setPreviewVisible(true);

        // 空リストの場合復元の必要はない
        if (info == null || info.getListSize() == 0) {
            return;
        }

        // isSameAs compares the search info and result list by reference, so only a snapshot of
        // this view's unchanged state counts as the same and skips rebuilding.
        if (getListInfo().isSameAs(info)) {
            // 同じ状態の場合はフォーカスのみ設定する
            suppressSearch = (searchPending != true);
            resultList.requestFocus();
            resultList.requestFocusFromTouch();
            suppressSearch = false;
            searchPending = false;
        }
        else {
            // 元の状態に戻す
            suppressSearch = (searchPending != true);

            // With suppressSearch set, the setText below changes lastText through the TextWatcher
            // but runs no search, so the saved results are shown instead of a fresh query.
            setSearchInfo(info.searchInfo);
            searchEditText.setText(info.getText());
            searchEditText.setSelection(searchEditText.getText().length());

            // 検索結果を設定
            resultList.setAdapter(createAdapterFromList(info.getResults()));
            resultList.requestFocus();
            resultList.requestFocusFromTouch();

            suppressSearch = false;
            searchPending = false;

            // カーソル位置を戻す
            if (info.getPosition() < resultList.getCount()) {
                resultList.setSelection(info.getPosition());
            }
        }
    }

    /**
     * Holds the query text, selected position, search info and result list at one moment; listSize
     * is 0 when the result list is null.
     */
    static class ListSnapshot {
        private int listSize = 0;
        private String text;
        private int position;
        private XmdfDictView.EditBoxInfo searchInfo;
        private ArrayList<SearchResultData> results;

        public ListSnapshot(String txt, int position, XmdfDictView.EditBoxInfo se,
                ArrayList<SearchResultData> res) {

            text = txt;
            this.position = position;
            searchInfo = se;
            results = res;

            if (res != null) {
                listSize = res.size();
            }
        }

        private boolean textEquals(String txt1, String txt2) {
            // Null and empty strings count as equal; otherwise the texts must match exactly.
            if ((TextUtils.isEmpty(txt1) && TextUtils.isEmpty(txt2)) ||
                (txt1 != null && txt1.equals(txt2))) {
                return true;
            }
            return false;
        }

        public String getText() {
            return text;
        }

        public int getListSize() {
            return listSize;
        }

        public int getPosition() {
            return position;
        }

        public XmdfDictView.EditBoxInfo getSearchInfo2() {
            return searchInfo;
        }

        public ArrayList<SearchResultData> getResults() {
            return results;
        }

        public boolean isSameAs(ListSnapshot info) {
            return !(info == null) && textEquals(text, info.getText()) &&
                    position == info.getPosition() && searchInfo == info.getSearchInfo2() &&
                    results == info.getResults();
        }
    }

    /**
     * Calls come in a fixed order for each query: startSearch, then getSearchResult with isFirst
     * true, then with isFirst false for each further batch while the continue flag stays on.
     */
    interface DictListController {
        GaijiListAdapter.RequestGaijiImageListener getRequestGaijiImageListener();

        SearchResultListInfo getSearchResult(int count, boolean isFirst);

        void setPreviewListener(XmdfDraw.XmdfDrawPreviewListener l);

        void previewSetting(FontInfo fontInfo, Rect viewRect);

        void updatePreview(BookMark bookmark);

        void previewDestroy();

        void handleException(Exception e);

        boolean startSearch(String searchText);

        void clearSearch();

        void onBack();

        void selectResult(SearchResultData result);
    }

    public XmdfDictView.EditBoxInfo getSearchInfo() {
        return searchInfo;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updateFocus();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            updateFocus();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * While shown, the Back key's release goes to controller.onBack and is consumed; its press and
     * every other key pass on to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isShown()) {
            return super.dispatchKeyEvent(event);
        }

        // 戻るキーのUPで戻る処理を行う
        if (KeyEvent.ACTION_UP == event.getAction()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (controller != null) {
                controller.onBack();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public void setFocusToEditText() {
        searchEditText.requestFocus();
        searchEditText.requestFocusFromTouch();
    }

    public ListSnapshot getListInfo() {
        ArrayList<SearchResultData> list = null;
        ListAdapter ad = resultList.getAdapter();
        if (ad != null) {
            list = ((GaijiListAdapter)ad).getSearchResultDataList();
        }
        // The position is the list's current item position at call time and the result list is the
        // adapter's own list, so isSameAs matches only while that adapter is still in place.
        return new ListSnapshot(lastText, resultList.getListItemPosition(), searchInfo, list);
    }

    public void setSearchInfo(XmdfDictView.EditBoxInfo info) {
        // A null info is ignored; otherwise the edit area takes the height of the info's rect, for
        // example a rect from top 100 to bottom 220 gives 120.
        if (info != null) {
            this.searchInfo = info;
    
            // タイトル
            this.editAreaView.setSearchInfo(info);
            ViewGroup.LayoutParams lps = editAreaView.getLayoutParams();
            lps.height = info.getRect().bottom - info.getRect().top;
            editAreaView.setLayoutParams(lps);

            if (controller != null) {
                // The preview is reconfigured only once a surface size is known; before that,
                // onSizeChanged does the first previewSetting.
                if (previewRect != null) {
                    controller.setPreviewListener(drawPreviewListener);
                    controller.previewSetting(this.fontInfo, previewRect);
                }
            }
        }
    }
    
    public void setTitle(String text){
        titleView.setText(text);
    }
    
    public void setTitleHeight(int height){
        titleView.setLayoutParamsHeight(height);
    }
    
}
