/*
 * Holds one tab's navigation state (layer, layout type, cursor position, scroll offset, title
 * text, data and search conditions, series values) and the marker and search data it shows, and
 * draws that data into a shared list view and header panel. Subclasses supply layer-specific
 * counting and display through loadCount, loadCountForLayer and onPositionChanged, while this
 * class loads markers and search results and renders the summary header and the book-detail rows.
 * The list view, adapter, header layout and tab view come in through setters and must be set
 * before the methods that use them. saveHistory writes the current fields plus the history stack
 * flattened into one string per field, and restoreState and restoreHistory read them back;
 * restoreHistory accepts the data only when every flattened field splits into the same number of
 * elements.
 */
package jp.co.welrirel.exapps.bookshelfapp.tab;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Stack;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.BookShelfApp;
import jp.co.welrirel.exapps.bookshelfapp.BookshelfListView;
import jp.co.welrirel.exapps.bookshelfapp.BookshelfUtil;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;

/**
 * 各タブの状態を保持する親クラス
 */
public abstract class AbsTabState {
    /**
     * ヘッダー用リソース
     */
    protected LinearLayout headerLayout;

    /**
     * レイアウト
     */
    public int layoutType;

    /**
     * 階層
     */
    public int layer;

    /**
     * Default that restoreState and restoreHistory return for absent preference keys, and a
     * content ID that queryMarkerListData treats like null.
     */
    public static final String blankValue = "";

    // 定数設定（保存用Tag）
    /** レイヤー階層 */
    public static final String layerKey = "layer";
    /** リスト種別 */
    public static final String layoutKey = "layout";
    /** Depth取得用 */
    public static final String dataConditionKey = "dataCondition";
    /** カーソル位置 */
    public static final String positionKey = "position";
    /** Topポジション */
    public static final String topKey = "top";
    /** タイトルバーテキスト */
    public static final String titleBarTextKey = "titleBarText";
    /** 遷移前階層 */
    private static final String preLayerInfoKey = "preLayerInfo";
    /** 遷移前リスト種別 */
    private static final String preLayoutInfoKey = "preLayoutInfo";
    /** 遷移前カーソル位置 */
    private static final String prePositionInfoKey = "prePositonInfo";
    /** 遷移前Topポジション */
    private static final String preTopInfoKey = "preTopInfo";
    /** 遷移前タイトルバー */
    private static final String preTitleBarInfoKey = "preTitleBarInfo";
    /** 遷移前検索用フレーズ */
    private static final String preDataConditionInfoKey = "preDataConditionInfo";
    /**
     * Preference key under which saveHistory writes, and restoreHistory reads, the flattened
     * marker IDs of the history stack.
     */
    private static final String blankPreKey = "";
    /** 検索結果遷移前Id */
    private static final String preSearchConditionKey = "preSearchCondition";
    /** シリーズフラグ遷移前保存用 */
    private static final String preSeriesFlagKey = "preSeriesFlag";
    public static final String blankKey = "";

    /**
     * ログタグ
     */
    private static final String TAG = "AbsTabState";

    /**
     * Appended after each layer value when saveHistory flattens the history stack.
     */
    private static final String blankSeparator = "";
    /**
     * Appended after each layout value when saveHistory flattens the history stack.
     */
    private static final String blankTerminator = "";

    /** 本ID */
    public String seriesId;

    /** シリーズ名 */
    public String seriesName;

    /**
     * リスト表示用のListView
     */
    protected BookshelfListView listView;

    // 見出し情報の表示種別
    public static final int infoSubtitle = 1;
    /**
     * Each info* value, 1 through 16, is a case label in showInfoItem; defaultInfoTypes and
     * seriesInfoTypes list them in the order the book-detail rows are filled.
     */
    public static final int infoTitle = 2;
    public static final int infoAuthor = 3;
    public static final int infoPublisher = 4;
    public static final int infoDescription = 5;
    public static final int infoEdition = 6;
    public static final int infoFormat = 7;
    public static final int infoPublishDate = 8;
    public static final int infoLastReadDate = 9;
    /**
     * Listed only in seriesInfoTypes, so this row is filled only for content type 4.
     */
    public static final int infoDownloadDate = 10;
    public static final int infoDepth = 11;
    public static final int infoPageCount = 12;
    public static final int infoFileSize = 13;
    public static final int infoReadState = 14;
    public static final int infoStatus = 15;
    public static final int infoUpdateDate = 16;
    /**
     * マーカー ID保存用
     */
    public static final String markerIdKey = "markerId";
    /**
     * Key for the current searchCondition field in restoreState and saveHistory; history bundles
     * carry their search value under searchIdKey instead.
     */
    public static final String searchConditionKey = "searchCondition";
    /**
     * Also the bundle key for a history entry's search value, which saveHistory flattens into the
     * preSearchCondition list and restoreHistory puts back under this key.
     */
    public static final String searchIdKey = "searchId";
    /** シリーズフラグ保存用 */
    public static final String seriesFlagKey = "seriesFlag";
    public static final String blankSeriesKey = "";

    /**
     * 見出し情報の表示種別
     */
    private static final int[] defaultInfoTypes = { infoSubtitle, infoTitle,
            infoAuthor, infoPublisher, infoDescription, infoEdition, infoFormat, infoPublishDate,
            infoLastReadDate, infoDepth, infoPageCount, infoFileSize, infoReadState,
            infoStatus, infoUpdateDate };

    /**
     * 種別4のデータを表示する場合の見出し情報の表示種別
     */
    private static final int[] seriesInfoTypes = { infoTitle, infoAuthor,
            infoFormat, infoPublishDate, infoDownloadDate, infoDepth, infoPageCount,
            infoFileSize, infoReadState, infoStatus, infoUpdateDate };

    /**
     * 最後に選択したデータ
     */
    public ContentItem currentBook;


    /**
     * カーソル位置
     */
    public int position;

    /**
     * Topポジション
     */
    public int top;

    /**
     * タイトルテキスト
     */
    public String titleBarText;

    /**
     * データ情報
     */
    public String dataCondition;

    /**
     * マーカー表示用ID
     */
    public String markerId;

    /**
     * ListViewのアダプタ
     */
    protected TabAdapter adapter;

    /**
     * マーカー情報
     */
    public InfoEntry[] markers = null;

    /**
     * タブビュー
     */
    protected BookshelfTabView tabView;

    /**
     * 履歴管理
     */
    public Stack<Bundle> history;
    
    public int extraCount;

    /**
     * 検索条件
     */
    public String searchCondition;

    /**
     * 検索用ID
     */
    public String searchId;

    /**
     * 検索結果
     */
    public BookShelfApp.BookEntry[] searchResults = null;

    /**
     * シリーズ保存用フラグ
     */
    public int seriesFlag;

    /**
     * コンストラクタ
     */
    public AbsTabState() {

    }

    /**
     * ListViewのアダプタ
     */
    public static abstract class TabAdapter extends BaseAdapter {

        /**
         * 描画更新中.
         */
        public boolean busy;
        /** リフレッシュ状態 */
        public boolean refreshing;

        /**
         * 描画更新を要求する.
         */
        public abstract void notifyItemsChanged();

        /**
         * 描画アイテムをセットする.
         * @param objects アイテムのリスト
         */
        public abstract void setItems(Object[] objects);

    }

    /**
     * タブビューを設定する.
     * @param tabView タブビュー
     */
    public void setTabView(BookshelfTabView tabView) {
        // AuthorTabState.addButton returns without adding a button while this is null.
        this.tabView = tabView;
    }

    /**
     * マーカー情報の読み込みを行う
     * 
     * @param ctx コンテキスト
     * @param contentsId コンテンツID
     * @param refresh リフレッシュフラグ true:取得 false:保持しているデータを返却する
     */
    public void queryMarkerList(Context ctx, String contentsId, boolean refresh) {
        // Delegates with a null CancelSignal; the result is left in markers rather than returned.
        queryMarkerListData(ctx, contentsId, refresh, null);
    }

    /**
     * マーカー情報のリスト読み込みを行う
     * @param ctx コンテキスト
     * @param contentsId コンテンツID
     * @param refresh リフレッシュフラグ
     * @param cancel キャンセルシグナル
     */
    public void queryMarkerListData(Context ctx, String contentsId,
            boolean refresh, CancelSignal cancel) {
        Logger.logInfo(TAG, "queryMarkerListData contentsId:", contentsId);

        // A null or blank content ID always gives an empty array and no query, so
        // setMarkerListData then shows an empty list.
        if (contentsId == null || blankValue.equals(contentsId)) {
            markers = new InfoEntry[0];
        } else {
            // Without refresh the existing markers array is kept as it is, which is still null if
            // nothing was loaded yet; for example, refresh=false on a new instance leaves markers
            // null and the log prints "null".
            if (refresh) {
                markers = null;
            	markers = BookmarkDao.listContents(ctx, contentsId, 0, cancel);
            }
        }
        InfoEntry[] result = markers;
        Logger.logInfo(TAG, "queryMarkerListData count:", (null != result ? result.length : "null"));
    }

    /**
     * 図書検索一覧の取得を行う
     * 
     * @param ctx コンテキスト
     * @param condition 検索パラメータ
     */
    public void querySearchList(Context ctx, String condition) {
        // Delegates with a null CancelSignal; the result is left in searchResults.
        querySearchListData(ctx, condition, null);
    }
    
    /**
     * 図書検索一覧の取得を行う
     * 
     * @param ctx コンテキスト
     * @param condition 検索パラメータ
     * @param cancel キャンセルシグナル
     */
    public void querySearchListData(Context ctx, String condition, CancelSignal cancel) {
        Logger.logInfo(TAG, "querySearchListData condition:", condition);

        // Only a null condition skips the query and yields an empty array; any other string is
        // passed on to the search.
        if (condition == null) {
        	searchResults = new BookShelfApp.BookEntry[0];
        } else {
        	searchResults = null;
        	// toBookShelfItems turns a null query result into an empty array, so searchResults is
        	// non-null after this branch unless the query throws.
        	searchResults = toBookShelfItems(
                   ContentQueries.searchContents(ctx,
                           condition, cancel));
        }
        Logger.logInfo(TAG, "querySearchListData count:", (null != searchResults ? searchResults.length : "null"));
    }

    /**
     * Preferencesから選択項目の情報を復元する
     * 
     * @param pref 履歴保存用
     */
    public void restoreState(SharedPreferences pref) {
        // A null preferences object leaves every field unchanged.
        if (pref == null) {
            return;
        }
        // Defaults for absent keys: layer 1; layout type, position, top and seriesFlag 0; the
        // string fields blankValue.
        layer = pref.getInt(layerKey, 1);
        layoutType = pref.getInt(layoutKey, 0);
        position = pref.getInt(positionKey, 0);
        top = pref.getInt(topKey, 0);
        titleBarText = pref.getString(titleBarTextKey, blankValue);
        dataCondition = pref.getString(dataConditionKey, blankValue);
        markerId = pref.getString(markerIdKey, blankValue);
        searchCondition = pref.getString(searchConditionKey, blankValue);
        searchId = pref.getString(searchIdKey, blankValue);
        seriesId = pref.getString(blankKey, blankValue);
        seriesName = pref.getString(blankKey, blankValue);
        seriesFlag = pref.getInt(seriesFlagKey, 0);
    }

    /**
     * 履歴を復元する.
     * @param prefs 履歴保存用
     * @param history 履歴
     */
    public void restoreHistory(SharedPreferences prefs, Stack<Bundle> history) {
        // Either argument null leaves history unchanged.
        if (prefs == null || history == null) {
            return;
        }

        String layoutInfo = prefs.getString(preLayoutInfoKey, blankValue);
        String layerInfo = prefs.getString(preLayerInfoKey, blankValue);
        String positionInfo = prefs.getString(prePositionInfoKey, blankValue);
        String topInfo = prefs.getString(preTopInfoKey, blankValue);
        String titleBarInfo = prefs.getString(preTitleBarInfoKey, blankValue);
        String dataConditionInfo = prefs.getString(preDataConditionInfoKey,
                blankValue);
        String markerInfo = prefs.getString(blankPreKey, blankValue);
        String searchConditionInfo = prefs.getString(preSearchConditionKey,
                blankValue);
        String seriesFlagInfo = prefs.getString(preSeriesFlagKey, blankValue);

        if (null != layoutInfo && null != layerInfo && null != positionInfo
                && null != topInfo && null != titleBarInfo
                && null != dataConditionInfo && null != markerInfo
                && null != searchConditionInfo) {

            // An empty layout string ends the restore with the existing stack left untouched.
            if (layoutInfo.length() < 1) {
                return;
            }

            // Each field was flattened separately by saveHistory and is split back into its own
            // array; element i of every array belongs to the same history entry.
            String[] layoutArray = layoutInfo.split(blankValue);
            String[] layerArray = layerInfo.split(blankValue);
            String[] positionArray = positionInfo.split(blankValue);
            String[] topArray = topInfo.split(blankValue);
            String[] titleBarArray = titleBarInfo.split(blankValue);
            String[] dataConditionArray = dataConditionInfo
                    .split(blankValue);
            String[] markerArray = markerInfo.split(blankValue);
            String[] searchConditionArray = searchConditionInfo
                    .split(blankValue);
            String[] seriesFlagArray = seriesFlagInfo.split(blankValue);

            // Every array must have as many elements as layoutArray. One mismatch, such as 3
            // layout values but 2 titles, ends the restore before history is cleared, so an
            // inconsistent save never replaces the current stack.
            if (layoutArray.length != layerArray.length) {
                return;
            }
            if (layoutArray.length != positionArray.length) {
                return;
            }
            if (layoutArray.length != topArray.length) {
                return;
            }
            if (layoutArray.length != titleBarArray.length) {
                return;
            }
            if (layoutArray.length != dataConditionArray.length) {
                return;
            }
            if (layoutArray.length != markerArray.length) {
                return;
            }
            if (layoutArray.length != searchConditionArray.length) {
                return;
            }
            if (layoutArray.length != seriesFlagArray.length) {
                return;
            }

            // With zero elements there is nothing to rebuild, and history keeps its current
            // contents.
            if (layoutArray.length < 1) {
                return;
            }

            // The stack is cleared only after all checks pass; after this, Integer.valueOf throws
            // NumberFormatException on a non-numeric element, which leaves the stack partly
            // rebuilt.
            history.clear();
            Bundle bundle = null;
            // Walks from the second-to-last element down to index 0, so the last element is not
            // restored and element 0 is pushed last and ends on top. saveHistory writes the top of
            // the stack first, so the order is kept: arrays of length 4 push elements 2, 1, 0 and
            // leave 0 on top.
            for (int i = layoutArray.length - 2; i >= 0; i--) {

                bundle = new Bundle();
                bundle.putInt(positionKey, Integer.valueOf(positionArray[i]));
                bundle.putInt(topKey, Integer.valueOf(topArray[i]));
                bundle.putInt(layerKey, Integer.valueOf(layerArray[i]));
                bundle.putInt(layoutKey, Integer.valueOf(layoutArray[i]));
                bundle.putString(titleBarTextKey, titleBarArray[i]);
                bundle.putString(dataConditionKey, dataConditionArray[i]);
                bundle.putString(markerIdKey, markerArray[i]);
                // The flattened search list goes back under searchIdKey, the bundle key
                // saveHistory reads it from.
                bundle.putString(searchIdKey, searchConditionArray[i]);
                bundle.putInt(seriesFlagKey, Integer.valueOf(seriesFlagArray[i]));
                history.push(bundle);
            }

        }
    }

    /**
     * 履歴を保存する.
     * @param prefs 履歴保存用
     * @param history 履歴
     */
    public void saveHistory(SharedPreferences prefs, Stack<Bundle> history) {
        // Null arguments write nothing and leave the stack as it is.
        if (prefs == null || history == null) {
            return;
        }
        // Every put goes through this one editor and takes effect only at the commit at the end.
        SharedPreferences.Editor editor = prefs.edit();

        // The current fields are written under the keys restoreState reads back, so a later
        // restoreState returns this state.
        editor.putInt(layerKey, layer);
        editor.putInt(layoutKey, layoutType);
        editor.putString(dataConditionKey, dataCondition);
        editor.putString(titleBarTextKey, titleBarText);
        editor.putString(markerIdKey, markerId);
        editor.putInt(positionKey, position);
        editor.putInt(topKey, top);
        editor.putString(searchConditionKey, searchCondition);
        editor.putString(searchIdKey, searchId);
        editor.putString(blankSeriesKey, seriesId);
        editor.putString(blankSeriesKey, seriesName);
        editor.putInt(seriesFlagKey, seriesFlag);

        // One buffer per bundle field; each loop pass appends to all of them, so element i of each
        // flattened string describes the same history entry.
        StringBuffer preLayerBuffer = new StringBuffer();
        StringBuffer preLayoutBuffer = new StringBuffer();
        StringBuffer prePositionBuffer = new StringBuffer();
        StringBuffer preTopBuffer = new StringBuffer();
        StringBuffer titleBarBuffer = new StringBuffer();
        StringBuffer dataConditionBuffer = new StringBuffer();
        StringBuffer markerBuffer = new StringBuffer();
        StringBuffer searchConditionBffer = new StringBuffer();
        StringBuffer seriesFlagBffer = new StringBuffer();

        Bundle tmpBundle;
        // Popping empties the caller's stack, writing the top entry first; a caller that still
        // needs the history must rebuild it, for example with restoreHistory.
        while (!history.isEmpty()) {
            tmpBundle = history.pop();
            preLayerBuffer.append(tmpBundle.getInt(layerKey));
            preLayerBuffer.append(blankSeparator);

            preLayoutBuffer.append(tmpBundle.getInt(layoutKey));
            preLayoutBuffer.append(blankTerminator);

            prePositionBuffer.append(tmpBundle.getInt(positionKey));
            prePositionBuffer.append(blankValue);

            preTopBuffer.append(tmpBundle.getInt(topKey));
            preTopBuffer.append(blankValue);

            // getString gives null for a bundle without the key, and StringBuffer.append of a null
            // String adds the text "null".
            titleBarBuffer.append(tmpBundle.getString(titleBarTextKey));
            titleBarBuffer.append(blankValue);

            dataConditionBuffer.append(tmpBundle.getString(dataConditionKey));
            dataConditionBuffer.append(blankValue);

            markerBuffer.append(tmpBundle.getString(markerIdKey));
            markerBuffer.append(blankValue);

            searchConditionBffer.append(tmpBundle.getString(searchIdKey));
            searchConditionBffer.append(blankValue);

            seriesFlagBffer.append(tmpBundle.getInt(seriesFlagKey));
            seriesFlagBffer.append(blankValue);
        }

        preLayerBuffer.append(blankValue);
        preLayoutBuffer.append(blankValue);
        prePositionBuffer.append(blankValue);
        preTopBuffer.append(blankValue);
        titleBarBuffer.append(blankValue);
        dataConditionBuffer.append(blankValue);
        markerBuffer.append(blankValue);
        searchConditionBffer.append(blankValue);
        seriesFlagBffer.append(blankValue);

        // StringBuffer.toString never returns null, so each flattened list is written, even when
        // the stack was empty.
        putIfNotNull(editor, preLayoutInfoKey, preLayoutBuffer.toString());
        putIfNotNull(editor, preLayerInfoKey, preLayerBuffer.toString());
        putIfNotNull(editor, prePositionInfoKey, prePositionBuffer.toString());
        putIfNotNull(editor, preTopInfoKey, preTopBuffer.toString());
        putIfNotNull(editor, preTitleBarInfoKey, titleBarBuffer.toString());
        putIfNotNull(editor, preDataConditionInfoKey, dataConditionBuffer.toString());
        putIfNotNull(editor, blankPreKey, markerBuffer.toString());
        putIfNotNull(editor, preSearchConditionKey, searchConditionBffer.toString());
        putIfNotNull(editor, preSeriesFlagKey, seriesFlagBffer.toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private void putIfNotNull(SharedPreferences.Editor edit, String key, String value) {
        // Any null argument skips the write, leaving the earlier stored value for that key in
        // place.
        if ((edit != null) && (key != null) && (value != null)) {
            edit.putString(key, value);
        }
    }

    /**
     * 履歴保持用のPreferencesをClearする
     */
    public void clearPreferences(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        // Removes every key in this preferences file, including the current-state keys written by
        // saveHistory, not only the history lists.
        edit.clear();
        edit.commit();
    }

    /**
     * 見出し情報のViewを初期化する
     */
    public void clearHeader() {
        // Requires setHeaderLayout to have been called; a null layout throws NullPointerException
        // at the first setTextById.
        LinearLayout headerLayout = this.headerLayout;
        setTextById(headerLayout, ResourceIds.ViewIds.headerTitle, "");
        setTextById(headerLayout, ResourceIds.ViewIds.headerAuthor, "");
        setTextById(headerLayout, ResourceIds.ViewIds.headerDetail, "");
        ImageView imageView = (ImageView) headerLayout.findViewById(ResourceIds.ViewIds.headerThumbnail);
        // INVISIBLE keeps the thumbnail's space in the layout; showHeaderInfo makes it visible
        // again.
        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * ContentItem[]からBookEntry[]変換
     */
    protected BookShelfApp.BookEntry[] toBookShelfItems(ContentItem[] items) {
        // A null array becomes an empty array, so callers can read length without a null check.
        if (items == null) {
            return new BookShelfApp.BookEntry[0];
        }
        BookShelfApp.BookEntry[] result = new BookShelfApp.BookEntry[items.length];

        for (int i = 0; i < items.length; i++) {
            BookShelfApp.BookEntry entry = new BookShelfApp.BookEntry();
            entry.book = items[i];
            // selected starts as the book's favorite flag; a null element in items throws
            // NullPointerException here.
            if (entry.book.isFavorite()) {
                entry.selected = true;
            } else {
                entry.selected = false;
            }
            result[i] = entry;
        }

        return result;
    }

    /**
     * 指定ContentIdをTextに表示する.
     * @param id リソースID
     * @param text 表示対象の文字列
     */
    private void setTextById(LinearLayout layout, int id, String text) {
        // The cast assumes the id names a TextView inside layout; an id not found there gives null
        // and setText throws.
        TextView textView = (TextView) layout.findViewById(id);
        textView.setText(text);
    }

    /**
     * 現在のタブの状態を設定する
     * 
     * @param layoutType レイアウトID
     * @param layer 階層
     * @param position カーソル位置
     * @param top 表示位置
     * @param titleBarText タイトルバーテキスト
     * @param dataCondition データ条件
     * @param markerId マーカーID
     * @param searchCondition 検索条件
     * @param seriesId 本ID
     * @param seriesName 本タイトル
     * @param seriesFlag シリーズフラグ
     */
    public void setState(int layoutType, int layer, int position, int top,
            String titleBarText, String dataCondition, String markerId,
            String searchCondition, String seriesId, String seriesName, int seriesFlag) {
        // Only assigns fields; nothing is persisted until saveHistory runs and the list is not
        // redrawn.
        this.layoutType = layoutType;
        this.layer = layer;
        this.position = position;
        this.top = top;
        this.titleBarText = titleBarText;
        this.dataCondition = dataCondition;
        this.markerId = markerId;
        this.searchCondition = searchCondition;
        this.seriesId = seriesId;
        this.seriesName = seriesName;
        this.seriesFlag = seriesFlag;
    }

    /**
     * createBundle
     * 
     * @param layoutType
     * @param infoLayer
     * @param position
     * @param top
     * @param titleBarText
     * @param dataCondition
     * @param markerId
     * @param searchId
     * @param seriesFlag
     * @return Bundle
     */
    public Bundle createBundle(int layoutType, int infoLayer, int position, int top, String titleBarText,
            String dataCondition, String markerId, String searchId, int seriesFlag) {
        // Uses the keys restoreHistory writes and saveHistory reads, so a bundle from here can be
        // pushed onto history and survive a save and restore. Unlike setState, it takes a searchId
        // and carries no series ID or name.
        Bundle bundle = new Bundle();
        bundle.putInt(positionKey, position);
        bundle.putInt(topKey, top);
        bundle.putInt(layerKey, infoLayer);
        bundle.putInt(layoutKey, layoutType);
        bundle.putString(titleBarTextKey, titleBarText);
        bundle.putString(dataConditionKey, dataCondition);
        bundle.putString(markerIdKey, markerId);
        bundle.putString(searchIdKey, searchId);
        bundle.putInt(seriesFlagKey, seriesFlag);
        return bundle;
    }

    /**
     * ListViewの変更時のオペレーションを設定する
     * 
     * @param layer 階層
     * @param position カーソル位置
     */
    public abstract void onPositionChanged(int layer, int position);

    /**
     * リスト項目数を取得する
     * 
     * @param ctx コンテキスト
     * @param layer 階層
     * @param condition 検索条件
     * @param refresh リフレッシュフラグ(true:再度取得する false:既存の値を取得)
     * @return リスト項目数
     */
    public abstract int loadCount(Context ctx, int layer, String condition,
            boolean refresh);

    /**
     * リスト項目数を取得する
     * 
     * @param ctx コンテキスト
     * @param layerNo 階層
     * @param searchKey 検索条件
     * @param refresh リフレッシュフラグ(true:再度取得する false:既存の値を取得)
     * @param cancel キャンセルシグナル
     * @return リスト項目数
     */
    public abstract int loadCountForLayer(Context ctx, int layerNo,
            String searchKey, boolean refresh, CancelSignal cancel);

    /**
     * タブ部分にボタンを配置する
     * 
     * @param ctx コンテキスト
     * @param listener クリックリスナー
     */
    public abstract void addButton(Context ctx, View.OnClickListener listener);

    /**
     * 見出し情報のレイアウトを設定する
     * 
     * @param headerLayout 見出し情報のレイアウト
     */
    public void setHeaderLayout(LinearLayout headerLayout) {
        this.headerLayout = headerLayout;
    }

    /**
     * AbsTabStateのアダプタを設定する
     * 
     * @param adapter フィールドにセットするアダプター
     */
    public void setAdapter(TabAdapter adapter) {
        // setMarkerListData and setSearchListData do nothing while this is null, and
        // AuthorTabState.loadCountForLayer returns 0.
        this.adapter = adapter;
    }

    /**
     * タブに対してリストを設定する
     * 
     * @param listView 設定リスト
     */
    public void setListView(BookshelfListView listView) {
        this.listView = listView;
    }

    /**
     * 見出し文字列を設定する
     * 
     * @param ctx コンテキスト
     * @param contentsId コンテンツID
     * @return タイトルデータ状態
     */
    public boolean showHeaderInfo(Context ctx, String contentsId) {
        boolean result = false;

        // The lookup runs and replaces currentBook even when no header layout is set, so
        // currentBook can be read after a false result.
        currentBook = null;

        currentBook = ContentQueries.findContent(ctx, contentsId);

        LinearLayout headerLayout = this.headerLayout;
        if (headerLayout == null) {
            return result;
        }

        // The summary header is made non-focusable; showBookInfo makes the same layout focusable.
        headerLayout.setFocusable(false);

        if (currentBook != null) {

            // 見出し情報部分にタイトル文字列を設置する
            setTextById(headerLayout, ResourceIds.ViewIds.headerTitle, currentBook.getTitle());


            // Types 0 and 1 show author and publisher. Type 4 blanks the author and shows the
            // extension derived from the MIME type. Any other type, for example 2, blanks the
            // author and shows only the publisher.
            switch (currentBook.getContentType()) {
            case 0:
            case 1:
                setTextById(headerLayout, ResourceIds.ViewIds.headerAuthor, currentBook.getAuthor());
                setTextById(headerLayout, ResourceIds.ViewIds.headerDetail, currentBook.getPublisher());
                break;
            case 4:
                setTextById(headerLayout, ResourceIds.ViewIds.headerAuthor, "");
                setTextById(headerLayout, ResourceIds.ViewIds.headerDetail, DeskAppUtil.getMimeExtension(currentBook.getMimeType()));
                break;
            default:
                setTextById(headerLayout, ResourceIds.ViewIds.headerAuthor, "");
                setTextById(headerLayout, ResourceIds.ViewIds.headerDetail, currentBook.getPublisher());
            }

            // The thumbnail is made visible here because clearHeader hides it when a lookup fails.
            Bitmap bitmap = BookshelfUtil.loadThumbnail(ctx, currentBook.getDecodedPath(), false);
            ImageView imageView = (ImageView) headerLayout.findViewById(ResourceIds.ViewIds.headerThumbnail);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);

            // True only when a header layout is set and the ID matched a content item.
            result = true;
        } else {
            // An unknown ID blanks the three header texts and hides the thumbnail.
            clearHeader();
        }
        return result;
    }

    /**
     * マーカー一覧をリストに設定する
     * 
     * @param position カーソル位置
     */
    public void setMarkerListData(int position) {
        // Without both adapter and listView nothing is drawn, and markers stays loaded.
        if (adapter != null && listView != null) {
            Logger.logInfo(TAG, "setMarkerListData position:", position, "mTop:", this.top);
            // Items are set and the change is signalled before the adapter is attached; the list
            // then scrolls to position, offset by the stored top.
            adapter.setItems(markers);
            adapter.notifyItemsChanged();
            listView.setAdapter(adapter);
            listView.setSelectionFromTop(position, this.top);
        }
    }

    /**
     * 検索結果一覧をリストに設定する
     * 
     * @param position カーソル位置
     */
    public void setSearchListData(int position) {
        TabAdapter adapter = this.adapter;
        if (adapter != null && listView != null) {
            // searchResults is filled by querySearchListData; the steps run in the same order as
            // setMarkerListData.
            adapter.setItems(searchResults);
            this.adapter.notifyItemsChanged();
            listView.setAdapter(this.adapter);
            listView.setSelectionFromTop(position, this.top);
        }
    }

    /**
     * 本詳細の見出し情報を設定する
     * 
     * @param ctx コンテキスト
     * @param contentsId コンテンツID
     */
    public void showBookInfo(Context ctx, String contentsId) {

        LinearLayout layout = headerLayout;
        // Without a header layout, or when no content matches the ID, the header is left as it
        // was.
        if (layout == null) {
            return;
        }

        ContentItem book = ContentQueries.findContent(ctx, contentsId);
        if (book == null) {
            return;
        }

        // Made focusable here, whereas showHeaderInfo sets the same layout non-focusable.
        layout.setFocusable(true);

        int[] infoTypes = null;
        // Types 0, 1, 2 and any unlisted type use defaultInfoTypes. Only type 4 uses
        // seriesInfoTypes, which drops subtitle, publisher, description, edition and last-read
        // date and adds the download-date row.
        switch (book.getContentType()) {
        case 0:
        case 1:
        case 2:
            infoTypes = defaultInfoTypes;
            break;
        case 4:
            infoTypes = seriesInfoTypes;
            break;
        default:
            infoTypes = defaultInfoTypes;
        }

        // Rows are filled in array order, one showInfoItem call per info type.
        for (int idx : infoTypes) {
            showInfoItem(ctx, idx, book);
        }

        Bitmap bitmap = BookshelfUtil.loadThumbnail(ctx, book.getDecodedPath(), false);
        // Uses bookInfoThumbnail, not the headerThumbnail that showHeaderInfo and clearHeader use,
        // and does not change its visibility.
        ImageView imageView = (ImageView) layout.findViewById(ResourceIds.ViewIds.bookInfoThumbnail);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * 見出し情報の項目を表示し、テキストを設定する
     *
     * @param labelId 表示するラベルのResourceID
     * @param contentId 文字列を反映するコンテンツのResourceID
     * @param content 表示するテキスト
     */
    private void setTextToInfo(int labelId, int contentId, String content) {
        LinearLayout layout = this.headerLayout;
        // Both the label row and the value view are made visible; this method never hides them.
        layout.findViewById(labelId).setVisibility(View.VISIBLE);
        layout.findViewById(contentId).setVisibility(View.VISIBLE);
        setTextById(layout, contentId, content);
    }

    /**
     * 指定された種別の見出し情報を表示する。
     */
    private void showInfoItem(Context ctx, int infoType, ContentItem data) {
        // Minute-precision pattern that BookshelfUtil.reformatGmtDate applies to every date row of
        // this call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        switch (infoType) {
        case infoSubtitle:
            // Text rows from subtitle to description are filled only for non-null, non-empty
            // values; otherwise the row keeps its current visibility and text.
            if (data.getSubTitle() != null && !"".equals(data.getSubTitle())) {
                setTextToInfo(ResourceIds.ViewIds.subtitleRow, ResourceIds.ViewIds.subtitleValue,
                        data.getSubTitle());
            }

            break;

        case infoTitle:

            if (data.getTitle() != null && !"".equals(data.getTitle())) {
                setTextToInfo(ResourceIds.ViewIds.titleRow, ResourceIds.ViewIds.titleValue,
                        data.getTitle());
            }

            break;

        case infoAuthor:
            if (data.getAuthor() != null && !"".equals(data.getAuthor())) {
                setTextToInfo(ResourceIds.ViewIds.authorRow, ResourceIds.ViewIds.authorValue,
                        data.getAuthor());
            }

            break;

        case infoPublisher:
            if (data.getPublisher() != null && !"".equals(data.getPublisher())) {
                setTextToInfo(ResourceIds.ViewIds.publisherRow, ResourceIds.ViewIds.publisherValue,
                        data.getPublisher());
            }

            break;

        case infoDescription:
            if (data.getDescription() != null && !"".equals(data.getDescription())) {
                setTextToInfo(ResourceIds.ViewIds.descriptionRow, ResourceIds.ViewIds.descriptionValue,
                        data.getDescription());
            }

            break;

        case infoEdition:
            String edition = data.getEdition();
            String version = data.getVersion();

            // Edition falls back to version: an empty or null edition with a non-empty version
            // shows the version, and when both are empty the row is left untouched.
            if (edition != null && !"".equals(edition)) {
                setTextToInfo(ResourceIds.ViewIds.editionRow, ResourceIds.ViewIds.editionValue, edition);
            } else if (version != null && !"".equals(version)) {
                edition = version;
                setTextToInfo(ResourceIds.ViewIds.editionRow, ResourceIds.ViewIds.editionValue, edition);
            }

            break;

        case infoFormat:
            // フォーマット
            if (data.getMimeType() != null && !"".equals(data.getMimeType())) {
                setTextToInfo(ResourceIds.ViewIds.formatRow, ResourceIds.ViewIds.formatValue,
                        DeskAppUtil.getMimeExtension(data.getMimeType()));
            }

            break;

        case infoPublishDate:
            // 発行日
            if (data.getPublishDate() != null && !"".equals(data.getPublishDate())) {
                String publishDate = BookshelfUtil.reformatGmtDate(sdf, data.getPublishDate());
                setTextToInfo(ResourceIds.ViewIds.publishDateRow, ResourceIds.ViewIds.publishDateValue,
                        publishDate);
            }

            break;

        case infoLastReadDate:
            // 最終閲覧日時
            if (data.getLastRead() != null && !"".equals(data.getLastRead())) {
                String lastReadDate = BookshelfUtil.reformatGmtDate(sdf, data.getLastRead());
                setTextToInfo(ResourceIds.ViewIds.lastReadDateRow, ResourceIds.ViewIds.lastReadDateValue,
                        lastReadDate);
            }

            break;

        case infoDownloadDate:
            // DL日時
            if (data.getLastRead() != null && !"".equals(data.getLastRead())) {
                String lastReadDate = BookshelfUtil.reformatGmtDate(sdf, data.getLastRead());
                setTextToInfo(ResourceIds.ViewIds.downloadDateRow, ResourceIds.ViewIds.downloadDateValue,
                        lastReadDate);
            }

            break;

        case infoDepth:
            // Depth
            setTextToInfo(ResourceIds.ViewIds.depthRow, ResourceIds.ViewIds.depthValue,
                    "" + data.getDepth());
            break;

        case infoPageCount:
            // ページ数
            setTextToInfo(ResourceIds.ViewIds.pageCountRow, ResourceIds.ViewIds.pageCountValue,
                    "" + data.getPageCount());
            break;

        case infoFileSize:
            // ファイルサイズ

            setTextToInfo(ResourceIds.ViewIds.fileSizeRow, ResourceIds.ViewIds.fileSizeValue,
                    "" + BookshelfUtil.formatFileSize(ctx, data.getFileSize()));
            break;

        case infoReadState:
            // 未読
            String readState = data.getReadState() == 0
                    ? ctx.getString(ResourceIds.StringIds.infoUnread)
                    : ctx.getString(ResourceIds.StringIds.infoRead);
            setTextToInfo(ResourceIds.ViewIds.readStateRow, ResourceIds.ViewIds.readStateValue, readState);
            break;

        case infoStatus:
            // ステータス
            setTextToInfo(ResourceIds.ViewIds.statusRow, ResourceIds.ViewIds.statusValue,
                    BookshelfUtil.getStatusText(ctx, data.getStatus()));
            break;
        case infoUpdateDate:
            // 最終更新日時
            if (data.getUpdateDate() != null && !"".equals(data.getUpdateDate())) {
                String updateDate = BookshelfUtil.reformatGmtDate(sdf, data.getUpdateDate());
                setTextToInfo(ResourceIds.ViewIds.updateDateRow, ResourceIds.ViewIds.updateDateValue,
                        updateDate);
            }
            break;
        // Type values without a case change nothing.
        default:
            break;
        }

        return;
    }
}
