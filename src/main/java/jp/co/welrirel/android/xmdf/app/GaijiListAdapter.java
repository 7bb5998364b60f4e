/*
 * Shows two kinds of lists in an Android ListView. In search-list mode, rows come from
 * GaijiListData and are drawn with a SearchListView; otherwise rows come from SearchResultData and
 * their gaiji images come from a RequestGaijiImageListener. Each position gets one
 * GaijiListItemView, built the first time it is needed and kept in mViewMap, so later getView
 * calls and the bulk reload methods redraw rows in place. Rows are filled by the static setView,
 * which splits a char array into TextViews and gaiji ImageViews and caches bitmaps in static
 * SoftReference maps that every adapter shares.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.GaijiImage;
import jp.co.welrirel.android.xmdf.SearchListView;
import jp.co.welrirel.android.xmdf.SearchResultData;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase.OnOutOfMemoryErrorListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase.OnXmdfExceptionListener;

public class GaijiListAdapter extends BaseAdapter implements Filterable {

    /**
     * Read only in setView: while true, each bitmap from the image listener is scaled so that its
     * height matches the integer text size.
     */
    private static final boolean IS_ENABLE_GAIJI_SCALE_FILTER = true;

    private static final int TITLE_TEXT_COLOR = Color.BLACK;

    private static final int SIMPLE_MEAN_FONT_SIZE = 16;
    private static final String SIMPLE_MEAN = "";
    /**
     * Largest allowed spread between the highest and lowest RGB channel for transparentConvert to
     * treat an opaque pixel as gray. For example, (200,210,215) has a spread of 15 and is
     * converted, while (200,220,215) has a spread of 20 and is kept.
     */
    private static final int TRANS_GRAY_THRESHOLD = 16; // 透過扱いされるグレースケールのしきい値

    /**
     * Starting value of mIsEnableNextIcon; while it is false, no row builds the next icon area.
     */
    private static final boolean IS_ENABLE_NEXT_ICON = false;

    private Context mContext = null;

    private SearchListView mSearchListView;

    /**
     * Rows for search-list mode, appended by setGaijiListData and addTitleItem; the index in this
     * list is the adapter position.
     */
    private ArrayList<GaijiListData> mGaijiList = new ArrayList<GaijiListData>();

    /**
     * Rows for result-list mode; getCount, getItem and getView read this list only when
     * mIsSearchListMode is false.
     */
    private ArrayList<SearchResultData> mSearchResultDataList = new ArrayList<SearchResultData>();

    /**
     * Read when a row is built and in reloadDetail2: a detail row is added and filled only when
     * this is true and the adapter is in search-list mode.
     */
    private boolean mIsDisplayDetail;

    /**
     * Built rows keyed by adapter position. Entries are added by getView and loadDetailAll and are
     * never removed here, so a position keeps the same view and convertView is not reused.
     */
    private HashMap<Integer, GaijiListItemView> mViewMap;

    /**
     * Text size used for each row's main line; the constructor replaces the -1 default.
     */
    private float mCharSize = -1;

    /**
     * When true, getView does not call reloadDetail2 on cached rows. Rows created by getView, and
     * result rows created by loadDetailAll, then start with detailPending set, so gaiji and the
     * explanation are left out.
     */
    private boolean mIsSimpleCreate;

    /**
     * Unit argument passed to TextView.setTextSize for every row; setFontTypeValue replaces the
     * default.
     */
    private int mTypeValue = 2;

    /**
     * Set once in the private constructor. It is false when a SearchResultData array was given,
     * which selects mSearchResultDataList and the image listener. It is true otherwise, which
     * selects mGaijiList and the SearchListView.
     */
    private boolean mIsSearchListMode;

    /** 外字イメージ表示のリクエストリスナー */
    private RequestGaijiImageListener mRequestGaijiImageListener;

    /**
     * Optional LayoutParams for a search-list row's rootLayout, chosen by the head flag; when the
     * matching one is null, rootLayout is added without params.
     */
    private LinearLayout.LayoutParams mLayoutParamsReslutItem;
    private LinearLayout.LayoutParams mLayoutParamsHeadItem;

    /**
     * Optional LayoutParams for the next icon and its surrounding area; they are used only when
     * mIsEnableNextIcon is true.
     */
    private LinearLayout.LayoutParams mLayoutParamsNextIcon;
    private LinearLayout.LayoutParams mLayoutParamsNextIconArea;

    /**どのViewの中に外字アイコンを挿入するかを判定する場合に使用*/
    private static StringBuilder mStringBuilder = new StringBuilder();

    /**どのViewの中に外字アイコンを挿入するかを判定する場合に使用*/
    private static StringBuilder mStrBuilder = new StringBuilder();

    /**どのViewの中に外字アイコンを挿入するかを判定する場合に使用*/
    private static boolean mGaiziFlg = false;
    /**文字列Viewをレイアウトで使用*/
    private static LinearLayout.LayoutParams mTextLayout = null;
    /**外字Viewをレイアウトで使用*/
    private static LinearLayout.LayoutParams mGaiziLayout = null;
    /**外字ImageBitmapをキャッシュ格納する*/
    private static HashMap<String,SoftReference<Bitmap>> mGaijiMapForSearchList = new HashMap<String,SoftReference<Bitmap>>();
    /**外字ImageBitmapをキャッシュ格納する*/
    private static HashMap<String,SoftReference<Bitmap>> mGaijiMapForGaijiImage = new HashMap<String,SoftReference<Bitmap>>();

    private OnXmdfExceptionListener mOnXmdfExceptionListener = null;
    private OnOutOfMemoryErrorListener mOnOutOfMemoryErrorListener = null;

    /** NextアイコンID */
    private int mNextIconId;

    private boolean mIsEnableHeadItemDisable = false;
    /**
     * Scratch values for setView. Being static, they are shared by every adapter and every call;
     * mBitmap is set back to null once a gaiji image has been added to a row.
     */
    private static int mWidth = 0;
    private static int[] mColor = null;
    private static boolean mIsOmitGaizi = false;
    private static GaijiImage mGaijiImage = null;
    private static Bitmap mBitmap = null;
    private static float mTmpScale = 0;
    /**
     * Decoding options for every BitmapFactory call in setView; the result-list constructor sets
     * its preferred config to ARGB_8888.
     */
    private static BitmapFactory.Options mOptions = new BitmapFactory.Options();

    /**
     * This filter does not narrow the data: performFiltering only reports getCount(), and
     * publishResults leaves the adapter unchanged.
     */
    private Filter mFilter = new Filter() {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults fr = new FilterResults();
            fr.count = getCount();
            return fr;
        }
    };

    /**
     * Called by setView with the collected gaiji code, the integer text size and false; a null
     * return leaves that gaiji without an image.
     */
    public interface RequestGaijiImageListener {
        GaijiImage getGaijiImage(String strGaijiCode, int size , boolean flag);
    }

    /**
     * コンストラクタ。
     */

    public GaijiListAdapter(Context context, SearchListView searchListView, String[] resultString, float charSize,
            String fileName, long[] flowID, int[] blockNo) {
        // Chains with null listeners into search-list mode. It then takes both listeners from the
        // context when the context implements them, overwriting the nulls that the private
        // constructor stored.
        this(context, searchListView,  resultString, charSize, fileName, flowID, blockNo, null);

        if(context instanceof OnXmdfExceptionListener){
            mOnXmdfExceptionListener = (OnXmdfExceptionListener)context;
        }
        if(context instanceof OnOutOfMemoryErrorListener){
            mOnOutOfMemoryErrorListener = (OnOutOfMemoryErrorListener)context;
        }
    }

    public GaijiListAdapter(Context context, SearchListView searchListView,
            String[] resultString, float charSize, String fileName,
            long[] flowID, int[] blockNo,
            OnXmdfExceptionListener listener) {
        this(context,searchListView,resultString,charSize,fileName,flowID,blockNo,listener,null);
    }

    public GaijiListAdapter(Context context, SearchListView searchListView,
            String[] resultString, float charSize, String fileName,
            long[] flowID, int[] blockNo,
            OnXmdfExceptionListener listener,OnOutOfMemoryErrorListener listener2) {
        // A null searchResultData selects search-list mode, and addId 0 is stored on every initial
        // row.
        this(context, null,searchListView,resultString,charSize,fileName,flowID,blockNo, 0, null ,listener,listener2);
    }

    /**
     * Builds a result-list adapter from an array. A null array instead falls into the search-list
     * branch, with no SearchListView and no rows.
     */
    public GaijiListAdapter(Context context,
            SearchResultData[] searchResultData, float charSize,RequestGaijiImageListener listener,
            OnXmdfExceptionListener listener2,OnOutOfMemoryErrorListener listener3) {

        /* 検索結果一覧用コンストラクタ */
        this(context, searchResultData, null, null, charSize, null, null, null, 0 , listener , listener2,listener3);

    }

    /**
     * The empty array only selects result-list mode; the rows are then appended from the list,
     * which notifies observers even if the list is null.
     */
    public GaijiListAdapter(final Context context,
            ArrayList<SearchResultData> searchResultDataList, float charSize,RequestGaijiImageListener listener,
            OnXmdfExceptionListener listener2,OnOutOfMemoryErrorListener listener3) {

        /* 検索結果一覧用コンストラクタ */
        this(context, new SearchResultData[]{}, null, null, charSize, null, null, null, 0, listener, listener2,listener3);
        addSearchResultData(searchResultDataList);

    }

    /**
     * The one place where the mode, the listeners and the view cache are set up. A null context
     * throws NullPointerException at once, and any non-null searchResultData array, even an empty
     * one, selects result-list mode.
     */
    private GaijiListAdapter(final Context context, SearchResultData[] searchResultData,
            SearchListView searchListView, String[] resultString, float charSize,
            String fileName, long[] flowID, int[] blockNo,int addId ,
            RequestGaijiImageListener listener,
            OnXmdfExceptionListener listener2,OnOutOfMemoryErrorListener listener3) {

        if (context == null) {
            throw new NullPointerException();
        } else {
            mContext = context;
        }

            mCharSize = charSize;

        mViewMap = new HashMap<Integer, GaijiListItemView>();

        mOnXmdfExceptionListener = listener2;
        mOnOutOfMemoryErrorListener = listener3;

        if (searchResultData != null) {

            mIsSearchListMode = false;

            mRequestGaijiImageListener = listener;

            addSearchResultData(searchResultData);

            // mOptions is static, so this setting applies to every later decode in setView, from
            // any adapter.
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        } else {

            mIsSearchListMode = true;

            mSearchListView = searchListView;

            // Initial rows get table number 0 and the addId passed down by the caller.
            setGaijiListData(resultString, fileName, flowID, blockNo, 0, addId);

        }

    }

    /**
     * データを設定します。
     * @param resultString 結果文字列
     * @param fileName ファイル名
     * @param flowID フローID
     * @param blockNo ブロック番号
     */

    public void setGaijiListData(String[] resultString, String fileName, long[] flowID, int[] blockNo, int type, int id) {

        //nullの場合データなし
        if (resultString != null) {

            GaijiListData data = null;

            // flowID and blockNo are read at the same index as resultString, so both must be at
            // least as long. Each row shares fileName, type and id. Rows are only appended, so the
            // positions already cached in mViewMap still match their data.
            for (int i = 0; i < resultString.length; i++) {
                data = new GaijiListData();
                data.setBlockNo(blockNo[i]);
                data.setFileName(fileName);
                data.setFlowID(flowID[i]);
                data.setResultString(resultString[i]);
                data.setTableNum(type);
                data.setAddId(id);
                mGaijiList.add(data);
            }

            notifyDataSetChanged();

        }

    }

    public void addSearchResultData(SearchResultData[] searchResultData) {
        //nullの場合データなし
        if (searchResultData != null) {

            // Observers are notified only when the array is non-null.
            for (int i = 0; i < searchResultData.length; i++) {
                mSearchResultDataList.add(searchResultData[i]);
            }

            notifyDataSetChanged();

        }
    }

    public void addSearchResultData(ArrayList<SearchResultData> searchResultDataList) {

        if (searchResultDataList != null) {
            mSearchResultDataList.addAll(searchResultDataList);
        }

        // Unlike the array form, this notifies observers even when the list is null.
        notifyDataSetChanged();

    }


    public void addTitleItem(String resultString, String fileName, int type) {

        // A head row gets only text, file name and table number; its flow ID and block number are
        // not set here.
        GaijiListData data = new GaijiListData();
        data.setResultString(resultString);
        data.setFileName(fileName);
        data.setIsHeadItem(true);
        data.setTableNum(type);
        mGaijiList.add(data);

        notifyDataSetChanged();

    }

    /**
     * One BookMark used by getSimpleExplanation for every row; its flow ID, block number and
     * contents name are overwritten before each lookup.
     */
    private BookMark mBookMark = new BookMark();

    public void setIsSimpleCreate(boolean isSimpleCreate) {
        mIsSimpleCreate = isSimpleCreate;
    }

    /**
     * When set, this is the LayoutParams for the main and detail rows inside each rootLayout.
     */
    private LinearLayout.LayoutParams mViewLayout;

    /**
     * 各画面のレイアウトに合わせたLayoutParams の指定です。
     *
     * @param viewLayout LayoutParams型のパラメータ
     */
    public void setViewLayoutParam(LinearLayout.LayoutParams viewLayout) {
        mViewLayout = viewLayout;
    }

    public void setIsEnableHeadItemDisable(boolean isEnableHeadItemDisable){
        mIsEnableHeadItemDisable = isEnableHeadItemDisable;
    }

    /**
     * Head rows become unselectable only when the option is on and the adapter is in search-list
     * mode. The bounds check leaves out-of-range positions to the default answer.
     */
    @Override
    public boolean isEnabled(int position) {
        // 見出し項目を選択不可にする設定の場合
        if (mIsEnableHeadItemDisable && mIsSearchListMode && position >= 0 && position < mGaijiList.size()
                && mGaijiList.get(position).isHeadItem()) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * アクティブ状態であるかを返します。
     *
     * @return true：アクティブ画面、false：非アクティブ画面
     */
    private boolean mIsActive() {
        // Result-list mode never depends on a SearchListView. Search-list mode stays active until
        // releaseSearchListView or release sets mSearchListView to null.
        if(mIsSearchListMode == false){
            return true;
        } else{
            return mSearchListView != null;
        }
    }

    /**
     * 全件のViewの遅延ロードを一括で実行させます。
     */
    public void loadDetailAll() {

        if (mIsActive() == false) {
            return;
        }

        final int count = getCount();

        // Rows already built are completed through reloadDetail2. Positions never shown are built
        // now; in search-list mode they get detailPending false, so the explanation is fetched at
        // once.
        for (int i = 0; i < count; i++) {

            if (mViewMap.containsKey(i)) {
                mViewMap.get(i).reloadDetail2();
            } else {
                if (mIsSearchListMode) {

                    final GaijiListData data = mGaijiList.get(i);
                    final GaijiListItemView view = new GaijiListItemView(mContext, data , false );
                    mViewMap.put(i, view);
                } else {

                    // New result rows follow mIsSimpleCreate, so while it is true they are still
                    // built without gaiji.
                    final GaijiListItemView view = new GaijiListItemView(
                            mContext, mSearchResultDataList.get(i),
                            mIsSimpleCreate);
                    mViewMap.put(i, view);
                }

            }

        }

    }

    /**
     * 指定された範囲内のViewの遅延ロードを一括で実行します。
     *
     * @param firstVisible 表示開始の項目番号
     * @param lastVisible 表示終了の項目番号
     */
    public void reloadDetail(int firstVisible, int lastVisible) {

        if (mIsActive() == false) {
            return;
        }

        if (firstVisible < 0) {
            firstVisible = 0;
        }

        // lastVisible is inclusive, and positions without a built view are skipped rather than
        // created. For example, firstVisible -1 and lastVisible 3 reload whichever of positions 0
        // to 3 getView has already produced.
        for (int i = firstVisible; i <= lastVisible; i++) {

            if (mViewMap.containsKey(i)) {
                mViewMap.get(i).reloadDetail2();
            }
        }

    }

    /**
     * リストアイテムの詳細表示の有無を変更します。
     *
     * @param isDisplayDetail
     *            詳細を表示したい場合はtrue、表示しない場合はfalse。
     */
    public void setIsDisplayDetail(boolean isDisplayDetail) {
        mIsDisplayDetail = isDisplayDetail;
    }

    public void setFontTypeValue(int type) {
        mTypeValue = type;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * If reading the list throws, the exception goes to the XMDF exception listener and the count
     * stays 0.
     */
    public int getCount() {
        int count = 0;
        try {
            if (mIsSearchListMode) {
                count = mGaijiList.size();
            } else {
                count = mSearchResultDataList.size();
            }
        } catch (Exception e) {
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        }
        return count;
    }

    private boolean mIsEnableNextIcon = IS_ENABLE_NEXT_ICON;

    /**
     * For an out-of-range position the exception is reported and null is returned.
     */
    public Object getItem(int position) {

        Object item = null;

        try {
            if (mIsSearchListMode) {
                item = mGaijiList.get(position);
            } else {
                item = mSearchResultDataList.get(position);
            }
        } catch (Exception e) {
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        }

        return item;
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        try {

            // When search-list mode has lost its SearchListView, a blank TextView is returned and
            // nothing is cached.
            if (mIsActive()) {

                // A cached row is returned again, first completed by reloadDetail2 unless simple
                // create is on.
                if (mViewMap.containsKey(position)) {

                    if (mIsSimpleCreate == false) {
                        mViewMap.get(position).reloadDetail2();
                    }

                } else {

                    GaijiListItemView item = null;
                    if (mIsSearchListMode) {

                        final GaijiListData data = mGaijiList.get(position);
                        // Rows are built with the application context from parent, and the view is
                        // stored before the SearchListView closes its books.
                        item  = new GaijiListItemView(parent.getContext().getApplicationContext(), data ,
                                mIsSimpleCreate);
                        mViewMap.put(position, item);

                        // 検索結果一覧の場合、Viewを生成する際ファイルを閉じる
                        mSearchListView.closeBooks();
                    } else {

                        item = new GaijiListItemView(parent.getContext().getApplicationContext(), mSearchResultDataList.get(position),
                                mIsSimpleCreate);
                        mViewMap.put(position, item);
                    }

                }

                v = mViewMap.get(position);

            } else {
                v = new TextView(convertView.getContext());
            }

        } catch (Exception e) {
            XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
        } catch (OutOfMemoryError e) {
            if (mOnOutOfMemoryErrorListener != null) {
                mOnOutOfMemoryErrorListener.OnOutOfMemoryError(e);
            } else {
                throw e;
            }
        }
        return v;
    }

    public void setNextIconId(int id){
        mNextIconId = id;
    }

    public void setLayoutParamsNextIcon(LinearLayout.LayoutParams params){
        mLayoutParamsNextIcon = params;
    }

    public void setLayoutParamsNextIconArea(LinearLayout.LayoutParams params){
        mLayoutParamsNextIconArea = params;
    }


    public void setLayoutParamsReslutItem(LinearLayout.LayoutParams params){
        mLayoutParamsReslutItem = params;
    }

    public void setLayoutParamsHeadItem(LinearLayout.LayoutParams params){
        mLayoutParamsHeadItem = params;
    }

    /**
     * A row is a LinearLayout holding rootLayout, which stacks mainRow and an optional detailRow,
     * followed by an optional next icon area. Text, flow ID and block number are copied from the
     * source data when the row is built.
     */
    private class GaijiListItemView extends LinearLayout {

        private LinearLayout rootLayout;
        private LinearLayout mainRow;
        private LinearLayout detailRow;

        private long flowId = -1;
        private int blockNo = -1;
        private char[] resultChars = null;
        /**
         * True when the main row was drawn with at least one gaiji left out; reloadDetail2 then
         * redraws that row.
         */
        private boolean omittedGaiji = false;

        private LinearLayout nextIconArea;
        private ImageView nextIcon;
        /**
         * True while the detail row holds the SIMPLE_MEAN text instead of the explanation;
         * reloadDetail2 clears it after fetching the explanation.
         */
        private boolean detailPending = false;
        private boolean headItem = false;
        private String fileName = null;

        public GaijiListItemView(Context mContext, GaijiListData data,boolean detailPending) {
            this(mContext,data,null,detailPending);

        }

        /**
         * Head rows report themselves disabled whatever the adapter's head-item option says.
         */
        @Override
        public boolean isEnabled() {
            return headItem == false;
        }

        public GaijiListItemView(Context mContext,
                SearchResultData resuldData,boolean detailPending) {
            this(mContext,null,resuldData,detailPending);
        }

        /**
         * Empties both rows and marks the main row as having omitted gaiji, so the next
         * reloadDetail2 redraws it. It also sets the adapter-wide mIsDisplayDetail flag, not a
         * per-row one.
         */
        public void clearViews(){

            omittedGaiji = true;
            mIsDisplayDetail = true;
            mainRow.removeAllViews();
            detailRow.removeAllViews();
        }

        public GaijiListItemView(Context mContext, GaijiListData data,
                SearchResultData resuldData,boolean detailPending){
            super(mContext);

            rootLayout = new LinearLayout(getContext());
            mainRow = new LinearLayout(getContext());
            detailRow = new LinearLayout(getContext());

            // Search-list rows also copy the file name and head flag. Result rows copy only text,
            // flow ID and block number, so their fileName stays null.
            if (mIsSearchListMode) {

                resultChars = data.getResultString().toCharArray();
                flowId = data.getFlowID();
                blockNo = data.getBlockNo();
                fileName = data.getFileName();
                headItem = data.isHeadItem();

            } else {

                resultChars = resuldData.getResultString().toCharArray();
                flowId = resuldData.getFlowID();
                blockNo = resuldData.getBlockNo();
            }

            this.detailPending = detailPending;
            rootLayout.setOrientation(LinearLayout.VERTICAL);

            mainRow.setOrientation(LinearLayout.HORIZONTAL);
            detailRow.setOrientation(LinearLayout.HORIZONTAL);
            mainRow.setGravity(Gravity.CENTER_VERTICAL);
            detailRow.setGravity(Gravity.CENTER_VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);

            // The detail row is attached only under the same condition that later fills it.
            if (mViewLayout != null) {
                rootLayout.addView(mainRow, mViewLayout);
                if (mIsDisplayDetail && mIsSearchListMode) {
                    rootLayout.addView(detailRow, mViewLayout);
                }
            } else {
                rootLayout.addView(mainRow);
                if (mIsDisplayDetail && mIsSearchListMode) {
                    rootLayout.addView(detailRow);
                }
            }

            if (mIsSearchListMode) {
                // data is read only in search-list mode, because result rows are built with data
                // set to null.
                if (mLayoutParamsHeadItem != null && data.isHeadItem()) {
                    addView(rootLayout, mLayoutParamsHeadItem);
                } else if (mLayoutParamsReslutItem != null && data.isHeadItem() == false) {
                    addView(rootLayout, mLayoutParamsReslutItem);
                } else {
                    addView(rootLayout);
                }
            } else {
                addView(rootLayout);
            }

            if (mIsEnableNextIcon) {
                // 目次の場合は表示しない。
                if (mIsSearchListMode && data.isHeadItem()) {
                } else {
                    nextIconArea = new LinearLayout(getContext());
                    nextIcon = new ImageView(getContext());

                    nextIconArea.setGravity(Gravity.CENTER);
                    nextIcon.setImageResource(mNextIconId);

                    if (mLayoutParamsNextIcon != null) {
                        nextIconArea.addView(nextIcon, mLayoutParamsNextIcon);
                    } else {
                        nextIconArea.addView(nextIcon);
                    }

                    if (mLayoutParamsNextIconArea != null) {
                        addView(nextIconArea, mLayoutParamsNextIconArea);
                    } else {
                        addView(nextIconArea);
                    }
                }
            }

            // setView draws gaiji only when detailPending is false. When it is true, every gaiji
            // is skipped and the return value is true if there was any, which marks the row for
            // reloadDetail2.
            omittedGaiji = setView(mSearchListView,mRequestGaijiImageListener,
                    resultChars, mainRow, TITLE_TEXT_COLOR, true, mContext, mTypeValue, mCharSize, fileName, !detailPending , mGaijiMapForSearchList, mGaijiMapForGaijiImage);

            if (mIsDisplayDetail && mIsSearchListMode) {
                // While detail is pending, the row shows SIMPLE_MEAN at SIMPLE_MEAN_FONT_SIZE with
                // gaiji drawing off.
                if (detailPending) {
                    setView(mSearchListView, mRequestGaijiImageListener, SIMPLE_MEAN.toCharArray(), detailRow,
                            TITLE_TEXT_COLOR, true, mContext, mTypeValue,
                            SIMPLE_MEAN_FONT_SIZE,fileName,false , mGaijiMapForSearchList, mGaijiMapForGaijiImage);
                } else {
                    setView(mSearchListView, mRequestGaijiImageListener, getSimpleExplanation(mBookMark, mSearchListView,
                            flowId, blockNo,fileName), detailRow, TITLE_TEXT_COLOR, false,
                            mContext, mTypeValue, SIMPLE_MEAN_FONT_SIZE , fileName ,true , mGaijiMapForSearchList, mGaijiMapForGaijiImage);
                }
            }

        }

        public void reloadDetail2(){

            // With isTitle true, setView never raises its omit flag, so after this redraw
            // omittedGaiji becomes false and later calls skip the main row.
            if (omittedGaiji) {
                mainRow.removeAllViews();
                omittedGaiji = setView(mSearchListView,mRequestGaijiImageListener,
                        resultChars, mainRow, TITLE_TEXT_COLOR, true, getContext(), mTypeValue, mCharSize,fileName,true
                        , mGaijiMapForSearchList , mGaijiMapForGaijiImage);

            }

            if (mIsDisplayDetail && mIsSearchListMode) {
                if (detailPending) {
                    // The flag is cleared before the lookup, so each row fetches its explanation
                    // at most once.
                    detailPending = false;
                    detailRow.removeAllViews();
                    setView(mSearchListView, mRequestGaijiImageListener,
                            getSimpleExplanation(mBookMark, mSearchListView, flowId, blockNo,fileName),
                            detailRow, TITLE_TEXT_COLOR, false, getContext(), mTypeValue,
                            SIMPLE_MEAN_FONT_SIZE, fileName,true , mGaijiMapForSearchList , mGaijiMapForGaijiImage );
                }
            }

        }
    }

    /**
     * SearchListViewより解説文を取得して返します。
     *
     * @param flowId
     *            フローID
     * @param blockNo
     *            開始ブロック番号
     * @return 解説文。SearchListView が null の場合は null を返す。
     */
    private static char[] getSimpleExplanation(BookMark book, SearchListView mSearchListView,
            long flowId, int blockNo,String fileName) {

        final char[] nullChar = null;

        // The shared BookMark is filled with this row's flow ID, block number and file name just
        // before the lookup.
        if (mSearchListView != null) {

            book.setFlowID(flowId);
            book.setBlockNo(blockNo);
            book.setContentsName(fileName);

            String explanation = mSearchListView.getSimpleExplanation(book);
            return explanation.toCharArray();

        }
        return nullChar;
    }

    /**
     * 外字リスナーとキャッシュを使わずに文字列と外字を表示します。
     */
    public static boolean setView(SearchListView searchListView, char[] resultChars, LinearLayout mainRow,
            int textColor, boolean isSingleLine, Context mContext, int textSizeUnit, float txtSize,
            String fileName, boolean isTitle, boolean isEllipsize, int gravity) {

        // Works without a listener or caches. With a SearchListView, each gaiji bitmap is rebuilt
        // from its pixel data on every call; without one, a gaiji adds no image.
        return setView(searchListView, null, resultChars, mainRow, textColor,
                isSingleLine, mContext, textSizeUnit, txtSize, fileName, isTitle, isEllipsize, gravity, null, null);
    }

    /**
     * 省略表示あり・gravity 指定なしで文字列と外字を表示します。
     */
    private static boolean setView(SearchListView searchListView,RequestGaijiImageListener listener,
            char[] resultChars, LinearLayout mainRow, int textColor,
            boolean isSingleLine, Context mContext, int textSizeUnit,
            float txtSize,String fileName,boolean isTitle,
            HashMap<String,SoftReference<Bitmap>> mGaijiMap ,
            HashMap<String,SoftReference<Bitmap>> mGaijiMap2){

        // Fixes ellipsizing on and gravity 0 for the rows of this adapter.
        return setView(searchListView,listener, resultChars, mainRow, textColor,
                isSingleLine, mContext, textSizeUnit, txtSize,fileName,isTitle,true,0 , mGaijiMap , mGaijiMap2);
    }


    /**
     * Walks resultChars once, collecting plain chars in mStrBuilder; a U+FFFF or U+FFFE char
     * starts a gaiji. With isTitle true, the collected text is flushed to a TextView and the gaiji
     * becomes an ImageView; with isTitle false, the gaiji char is skipped and the text keeps
     * collecting. For example, with a SearchListView, 'ab', marker, 'G', 'cd' gives TextView 'ab',
     * the image for G, then TextView 'cd'.
     */
    private static boolean setView(SearchListView searchListView,RequestGaijiImageListener listener,
            char[] resultChars, LinearLayout mainRow, int textColor,
            boolean isSingleLine, Context mContext, int textSizeUnit,
            float txtSize,String fileName,boolean isTitle , boolean isEllipsize , int gravity,
            HashMap<String,SoftReference<Bitmap>> mGaijiMap ,
            HashMap<String,SoftReference<Bitmap>> mGaijiMap2) {

        // The scratch state is static, so each call first clears the text buffer, the gaiji flag
        // and the omit flag; mStringBuilder is cleared only when text is flushed.
        mStrBuilder.delete(0, mStrBuilder.length());
        mGaiziFlg = false;
        mIsOmitGaizi = false;
        if(mTextLayout == null){
            mTextLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
            for (char temp : resultChars) {
                //外字判定
                if (mGaiziFlg) {
                    if (isTitle) {
                        final ImageView imageView = new ImageView(mContext);
                        if(searchListView != null){
                            // Cache keys join the size, the gaiji char and the file name, so the
                            // same code from two books or at two sizes maps to separate bitmaps.
                            final String gaijiKey = FontInfoDef.FloatToInt(txtSize) + "/" + temp + fileName;
                            // A cleared SoftReference returns null here, so the bitmap is then
                            // rebuilt and stored again.
                            if(mGaijiMap != null && mGaijiMap.containsKey(gaijiKey)){
                                mBitmap = mGaijiMap.get(gaijiKey).get();
                            }
                            if (mBitmap == null) {
                                // The width is fetched first because getGaijiData needs it; the
                                // bitmap's height is the integer text size.
                                mWidth = searchListView.getGaijiDataWidth(fileName, temp,
                                        FontInfoDef.FloatToInt(txtSize));
                                mColor = searchListView.getGaijiData(fileName, temp,
                                        FontInfoDef.FloatToInt(txtSize), mWidth,
                                        0);
                                // Light gray pixels become transparent before the bitmap is made,
                                // so cached bitmaps are already converted.
                                transparentConvert(mColor);
                                mBitmap = Bitmap.createBitmap(mColor, mWidth,
                                        FontInfoDef.FloatToInt(txtSize), Bitmap.Config.ARGB_8888);
                                if (mGaijiMap != null) {
                                    mGaijiMap.put(gaijiKey , new SoftReference<Bitmap>(mBitmap));
                                }
                            }
                        } else {
                            if(listener != null){
                                // With only a listener, chars after the marker collect in
                                // mStringBuilder; U+FFFF closes the code, which is then looked up
                                // as one key.
                                if(temp == '\uffff'){
                                    if(mGaijiMap2 != null && mGaijiMap2.containsKey(mStringBuilder.toString())){
                                        mBitmap = mGaijiMap2.get(mStringBuilder.toString()).get();
                                    }
                                    if(mBitmap == null){
                                        mGaijiImage = listener.getGaijiImage(mStringBuilder.toString(),
                                                FontInfoDef.FloatToInt(txtSize),false);

                                        if(mGaijiImage != null){
                                            int type = mGaijiImage.getGaijiImgKind();
                                            // Kinds 1 to 3 carry bytes that BitmapFactory decodes;
                                            // kinds 4 and 5 carry an int pixel array with its own
                                            // width and height; any other kind leaves mBitmap
                                            // null.
                                            switch (type) {
                                            case 1:
                                            case 2:
                                            case 3:

                                                Bitmap tmp =
                                                    BitmapFactory.decodeByteArray(mGaijiImage.getGaijiData(), 0, mGaijiImage.getGaijiData().length , mOptions);
                                                int[] color = new int[tmp.getWidth() * tmp.getHeight()];
                                                tmp.getPixels(color, 0, tmp.getWidth(), 0, 0,
                                                            tmp.getWidth(), tmp.getHeight());

                                                transparentConvert(color);

                                                mBitmap = Bitmap.createBitmap(color, tmp
                                                        .getWidth(), tmp.getHeight(),
                                                        Bitmap.Config.ARGB_8888);

                                                // The decoded bitmap is only a source for its pixels
                                                // and is freed once the converted copy exists.
                                                tmp.recycle();
                                                tmp = null;
                                                break;

                                            case 4:

                                            case 5:
                                                mColor = mGaijiImage
                                                        .getGaijiEwxImageData();
                                                transparentConvert(mColor);

                                                mBitmap =  Bitmap.createBitmap(
                                                            mColor, mGaijiImage
                                                                .getGaijiSizeX(),
                                                            mGaijiImage
                                                                .getGaijiSizeY(),
                                                            Bitmap.Config.ARGB_8888);
                                                break;

                                            default:
                                            }

                                            if(mBitmap != null){

                                                if(IS_ENABLE_GAIJI_SCALE_FILTER){
                                                    // Example: text size 24 and a bitmap 48 pixels high
                                                    // give a scale of 0.5, so a 40x48 image becomes
                                                    // 20x24; an image already 24 high is not rescaled.
                                                    mTmpScale = ((float)FontInfoDef.FloatToInt(txtSize) / (float)mBitmap.getHeight() );
                                                    if(mTmpScale != 1){
                                                        mBitmap = Bitmap.createScaledBitmap(mBitmap,
                                                                (int)( mBitmap.getWidth() * mTmpScale) ,
                                                                (int)( mBitmap.getHeight() * mTmpScale) ,
                                                                true);
                                                    }
                                                }
                                                mGaijiImage = null;
                                            }

                                            // Stored even when mBitmap is null, as an empty
                                            // reference; that key then counts as a miss, and the
                                            // next lookup asks the listener again.
                                            if(mGaijiMap2 != null){
                                                mGaijiMap2.put(mStringBuilder.toString(), new SoftReference<Bitmap>(mBitmap));
                                            }
                                        }
                                    }

                                } else {
                                    // 外字コードの終端まで読み進める
                                    mStringBuilder.append(temp);
                                    continue;
                                }
                            }
                        }
                        // With no bitmap, the gaiji is dropped and nothing is added. The layout
                        // params are reused across calls and rebuilt only when the bitmap width
                        // changes.
                        if (mBitmap != null) {

                            imageView.setImageBitmap(mBitmap);

                            if(mGaiziLayout == null){
                                mGaiziLayout = new LinearLayout.LayoutParams(mBitmap.getWidth(),
                                        mBitmap.getHeight());
                            } else if(mGaiziLayout.width != mBitmap.getWidth()){
                                mGaiziLayout = new LinearLayout.LayoutParams(mBitmap.getWidth(),
                                        mBitmap.getHeight());
                            }
                            mBitmap = null;
                            mGaiziLayout.gravity = Gravity.CENTER;
                            mainRow.addView(imageView , mGaiziLayout);
                        }
                    } else {
                        // Only a gaiji met while isTitle is false sets this, and that makes
                        // setView return true.
                        mIsOmitGaizi = true;
                    }
                    mGaiziFlg = false;
                } else {
                    // In non-title mode the marker does not flush the text, so the whole string
                    // ends in one TextView with its gaiji left out.
                    if(temp == '\uffff' || temp == '\ufffe' ){
                        //文字列部分をtextViewに変換
                        if (isTitle) {
                            TextView comment = new TextView(mContext);

                            comment.setTextSize(textSizeUnit, txtSize);
                            comment.setGravity(gravity);
                            comment.setText(mStrBuilder);
                            if (isEllipsize) {
                                comment.setEllipsize(TextUtils.TruncateAt.END);
                                comment.setSingleLine();
                            }
                            comment.setTextColor(textColor);
                            mainRow.addView(comment, mTextLayout);
                            // Both buffers are emptied, so the next text run and the next gaiji
                            // code start fresh.
                            mStrBuilder.delete(0, mStrBuilder.length());
                            mStringBuilder.delete(0, mStringBuilder.length());
                        }
                        mGaiziFlg = true;
                    }
                    else {
                        mStrBuilder.append(temp);
                    }
                }
            }


        // The remaining text is added as a last TextView even when it is empty, so every call adds
        // at least one view.
        LinearLayout.LayoutParams params = mTextLayout;

            TextView comment = new TextView(mContext);

            comment.setTextSize(textSizeUnit, txtSize);
            comment.setGravity(gravity);
            comment.setText(mStrBuilder );
            if (isEllipsize) {
                comment.setEllipsize(TextUtils.TruncateAt.END);
                comment.setSingleLine();
            }
            comment.setTextColor(textColor);
            mainRow.addView(comment, params);

        return mIsOmitGaizi;
    }

    /**
     * 透過変換するメソッド
     * @param color 変換対象のピクセル配列
     */
    private static void transparentConvert(int[] color) {

        int r = 0;

        int g = 0;

        int b = 0;

        // Example: opaque white (255,255,255) becomes fully transparent, opaque gray 128 becomes
        // black with alpha 127, and opaque black stays opaque black. A pixel with a spread over
        // the threshold, or with alpha below 255, is left as it is.
        for (int i = 0 ; i < color.length ; i++) {
            r = Color.red(color[i]);
            b = Color.blue(color[i]);
            g = Color.green(color[i]);
            if ((Math.max(g, Math.max(r, b)) - Math.min(g, Math.min(r, b))) <= TRANS_GRAY_THRESHOLD
                    && Color.alpha(color[i]) == 255) {
                //白を透過させるので透明度も白もになる
                color[i] = ((255 - g) << 24);
            }
        }
    }

    public boolean isSearchListMode(){
        return mIsSearchListMode;
    }

    /**
     * Returns the adapter's own list rather than a copy, so the caller's changes show in the
     * adapter without a notify call.
     */
    public ArrayList<SearchResultData> getSearchResultDataList(){
        return mSearchResultDataList;
    }

    /**
     * Hands back the SearchListView and drops the image listener. Afterwards a search-list adapter
     * is inactive, and getView returns blank TextViews.
     */
    public SearchListView releaseSearchListView(){
        SearchListView view = mSearchListView;
        mSearchListView = null;
        mRequestGaijiImageListener = null;
        return view;
    }

    /**
     * Empties this adapter's built rows so they no longer show cached bitmaps, and marks each one
     * to be redrawn by reloadDetail2.
     */
    private void clearAllView(){
        for(int i = 0 ; i <= getCount() ; i++ ){
            if(mViewMap.containsKey(i)){

                mViewMap.get(i).clearViews();
            }
        }
    }

    /**
     * The maps are static, so this recycles cached bitmaps for every adapter; this adapter's rows
     * are emptied first. Both maps are cleared, so later draws rebuild the bitmaps.
     */
    public void releaseAllBitmap(){

        clearAllView();

        if(mGaijiMapForSearchList != null){
            Set<String> keys = mGaijiMapForSearchList.keySet();
            Iterator<String> iterator = keys.iterator();
            SoftReference<Bitmap> tmp = null;
            String key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                tmp = mGaijiMapForSearchList.get(key);
                if(tmp.get() != null && tmp.get() != null && tmp.get().isRecycled() == false){
                    tmp.get().recycle();
                    tmp = null;
                }
            }
            mGaijiMapForSearchList.clear();
        }
        if(mGaijiMapForGaijiImage != null){
            Set<String> keys = mGaijiMapForGaijiImage.keySet();
            Iterator<String> iterator = keys.iterator();
            SoftReference<Bitmap> tmp = null;
            String key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                tmp = mGaijiMapForGaijiImage.get(key);
                if(tmp != null && tmp.get() != null && tmp.get().isRecycled() == false){
                    tmp.get().recycle();
                    tmp = null;
                }
            }
            mGaijiMapForGaijiImage.clear();
        }
    }

    /**
     * Detaches the SearchListView, frees all cached bitmaps, then replaces both lists with empty
     * ones without notifying observers; mViewMap keeps its views.
     */
    public void release(){
        releaseSearchListView();
        releaseAllBitmap();
        mGaijiList = new ArrayList<GaijiListData>();
        mSearchResultDataList = new ArrayList<SearchResultData>();
    }
}
