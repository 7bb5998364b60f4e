/*
 * Shows the user's book shelf as a list read from the content database in one of six sort orders,
 * in which plain content rows sit beside grouped rows whose state is summed from their children.
 * DownloadEventHandler callbacks from ContentsDownloadController change each row's status and
 * progress, and ProgressHandler merges bursts of such changes into one redraw about a second
 * later. In edit mode the user ticks rows, and selectedCount counts contents rather than rows;
 * menu actions then run a BatchOperation over every selected row through processSelected. Code
 * that touches the shared row list synchronizes on the activity. reloadList rebuilds the list on
 * resume, on a sort change and on content-provider change notifications.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import app.log.Logger;
import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.ContentInfo2;
import jp.co.welrirel.bsfw.serversync.apis.DownloadEventHandler;
import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.utils.CoverThumbnailTask;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.exapps.deskapp.ContentsSortManager;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdetail.BookDetailView;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskUtil;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.downloadmanagerapp.book.ContentsDownloadController;
import jp.co.welrirel.exapps.downloadmanagerapp.book.DownloadItem;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.SdCardStateMonitor;
import jp.co.welrirel.util.ResourceIds.AnimationIds;
import jp.co.welrirel.util.ResourceIds.ArrayIds;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.StyleIds;
import jp.co.welrirel.util.ResourceIds.Styleable;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * 本棚一覧を表示する。
 */
public class NetBookShelfApp extends BaseActivity {

    private static final boolean DEBUG = false;

	private static final String TAG = "NetBookShelfApp";

    /**
     * Sent as the "Mode" extra when a row's mark icon opens the marker list activity.
     */
    private static final String MODE_MARKER_LIST = "MarkerList";
    /**
     * Class name set on the intents that open the viewer, both from a tap on a local row and from
     * resumeLastViewed.
     */
    private static final String VIEWER_ACTIVITY = "jp.co.welrirel.exapps.view.wrapper.ViewWrapperActivity";
    /**
     * Class name set on the intent that the mark icon uses to open the marker list for one
     * content.
     */
    private static final String MARKER_LIST_ACTIVITY = "jp.co.welrirel.exapps.bookshelfapp.MarkerListApp";


    /**
     * These three keys carry the tapped group row's id, title and myClip flag to NetBookShelfApp2;
     * onActivityResult also reads BUNDLE_KEY_TITLE back for its log line.
     */
    protected static final String BUNDLE_KEY_CONTENTS_ID = "BUNDLE_KEY_CONTENTS_ID";

    protected static final String BUNDLE_KEY_TITLE = "BUNDLE_KEY_TITLE";

    protected static final String BUNDLE_KEY_MYCLIP = "BUNDLE_KEY_MYCLIP";

    public static final String NETBOOKSHELF_SORT_KEY = "netbookshelf_sort_key";

    // OptionMenu用ボタンID
    private static final int MENU_SECRET_ON = 1;	// シークレットON
    /**
     * Every id here is passed to OptionMenu.addItem and comes back to MenuListener.onItemSelected,
     * which switches on it, so each value must stay distinct.
     */
    private static final int MENU_SECRET_OFF = 2;	// シークレットOFF
    private static final int MENU_FAVORITE_ON = 3;	// お気に入りON
    private static final int MENU_FAVORITE_OFF = 4;	// お気に入りOFF
    private static final int MENU_MARK_UNREAD = 5;	// 未読にする
    private static final int MENU_REMOVE = 6;	// 削除
    private static final int MENU_BOOK_INFO = 7;	// 書籍情報
    private static final int MENU_STORE_SEARCH = 8;	// ストアで続きを検索
    private static final int MENU_SHARE = 9;	// 感想をシェア
    private static final int MENU_DELETE = 10; 	// データ削除
    private static final int MENU_REDOWNLOAD = 11; 	// 再取得
    private static final int MENU_MARK_READ = 12;	// 既読にする

    /** マークアイコン（栞のみ） */
	private static final int MARK_BOOKMARK = DrawableIds.mark_bookmark;
	/** マークアイコン（マーカーのみ） */
	private static final int MARK_MARKER = DrawableIds.mark_marker;
	/** マークアイコン（栞、マーカー共に有り） */
	private static final int MARK_BOOKMARK_AND_MARKER = DrawableIds.mark_bookmark_marker;

	/** プログレスバーの画像（DL中） */
	private static final int PROGRESS_RUN_DRAWABLE = DrawableIds.progress_running;
	/** プログレスバーの画像（DL停止中） */
	private static final int PROGRESS_STOP_DRAWABLE = DrawableIds.progress_stopped;

	/** 選択できるアイテムの最大数 */
	private static final int MAX_SELECTION = ContentQueries.TIMEOUT_MS;

	/** true=編集中 */
	private boolean editing;
	/** 選択されているアイテムの数 */
	private int selectedCount;
    /** リストのアダプタ */
    private ShelfAdapter adapter;
    /** ソートキー */
    private int sortType;
	/** 最後に選択されたアイテム */
	private ShelfItem lastSelected;

    /** 進捗表示更新用ハンドラ */
	private ProgressHandler progressHandler;
	/** ダウンロードマネージャ */
	private ContentsDownloadController downloadManager;
	/** ダウンロードサービス接続時にリストが未作成だった場合にtrue */
	private boolean progressPending;
	/** リスト読み込み時に表示するダイアログ */
	private CommonDialog loadingDialog;

    /** ダウンロードサービスに接続中ならtrue */
    private boolean serviceConnected;
	/** メニューリスナ */
	private MenuListener menuListener = new MenuListener();
	/** リスト更新通知を受けるContentObserver */
	private ContentObserver contentObserver;
    /**
     * Kept so the anonymous click listener can pass this activity as a Context to openWithChooser.
     */
    private Context activityContext = this;
    /** 一覧読み込み中のダウンロード状態のキャッシュ */
    private Hashtable<String, Integer> statusCache;

    /** ダウンロードイベントハンドラ */
    private DownloadEventHandler downloadEventHandler = new DownloadEventHandler() {
        // Only logs the controller's current download list, one line per item, each time the
        // overall state changes.
        @Override
        public void onStateChanged(int stat) {
            ArrayList<DownloadItem> contents = downloadManager.getDownloadItemList();
            String MYCLASS = "NetBookShelfApp";
            Logger.logInfo(MYCLASS, "-------------------------- onReceivedError:" + stat);
            for (DownloadItem c : contents) {
                Logger.logInfo(MYCLASS, "  " + c.title + ", " + c.index + ", " + c.deliveryStatus);
            }
            Logger.logInfo(MYCLASS, "-------------------------- ");
        }

        @Override
        public void onCancel() {
        }

        // Uses the row's title in the error dialog when a row with this content id is found, and
        // the raw content id when none matches.
        @Override
		public void onItemError(final String contentId, int err) {
            String title = contentId;
            synchronized (NetBookShelfApp.this) {
                for (ShelfItem item : adapter.items) {
                    if (item.contentId.equals(contentId)) {
                        title = item.title;
                        break;
                    }
                }
            }
            NetBookShelfApp.this.showDialog(StringIds.title_notice, getResources().getString(
            		StringIds.msg_download_error, title, err), null);
        }

        @Override
        public void onItemDone(final String contentId) {
            // 処理なし
        }

        // Marks the service as connected; if no list has been built yet, progressPending tells
        // reloadList's onPostExecute to call updateProgress once the adapter exists, otherwise
        // progress is refreshed at once.
        @Override
        public void onFinish() {
            Logger.logInfo(TAG, "onDownloadServiceConnected");
            serviceConnected = true;
            synchronized (NetBookShelfApp.this) {
                if (adapter == null || adapter.items == null) {
                    progressPending = true;
                } else {
                    updateProgress();
                }
            }
        }
        @Override
        public void onError(int err) {
        }
        // Marks the first matching row as running. Matching depends on the row type: plain rows
        // compare the content id, series rows the series id and author rows the author id. No
        // redraw is scheduled here, so the change appears at the next redraw.
        @Override
        public void onItemUpdated(String dContentId, String dSeriesId, String dAuthorId) {
            Logger.logInfo(TAG, "onItemAdded");
            synchronized (NetBookShelfApp.this) {
                if (adapter != null) {
                    for (ShelfItem item : adapter.items) {
                        if (item.matches(dContentId, dSeriesId, dAuthorId)) {
                            Logger.logInfo(TAG, "    キューに入った: " + item.title);
                            item.status = ContentStatus.RUN;
                            break;
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "  listAdapter == null");
                }
            }
        }

        @Override
        public void onItemReady(String contentId) {
            // 処理なし
        }

        // Stores the raw progress value on the matching row; getView draws it against a bar
        // maximum of 100. Each stored value asks for a delayed redraw, and scheduleUpdate merges
        // repeated requests.
        @Override
		public void onItemStatusChanged(String contentId, String seriesId,
				String authorId, int progress) {
            synchronized (NetBookShelfApp.this) {
                if (adapter != null) {
                    for (ShelfItem item : adapter.items) {
                        if (item.matches(contentId, seriesId, authorId)) {
                            item.progress = progress;
                            progressHandler.scheduleUpdate();
                            break;
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "  listAdapter == null");
                }
            }
        }

        // Looks only at rows that are on screen, through the ListView's children and the content
        // id kept in each row's holder. When the content is visible, a redraw lets getView load
        // the new thumbnail; rows off screen load theirs when they are next bound.
        @Override
		public void onItemAdded(String contentId, String seriesId,
				String authorId) {
            Logger.logInfo(TAG, "onCloudShelfThumbnailChanged");
            synchronized (NetBookShelfApp.this) {
                // IDから表示中の行を探して、見つかったら再描画する。
                ListView list = (ListView) NetBookShelfApp.this.findViewById(
                		ViewIds.book_list);
                int vcount = list.getChildCount();
                for (int i = 0; i < vcount; i++) {
                    View dataView = list.getChildAt(i);
                    ItemViewHolder holder = (ItemViewHolder) dataView.getTag();
                    if (holder != null && holder.contentId.equals(contentId)) {
                        if (progressHandler != null) {
                            Logger.logInfo(TAG, "    サムネイルが出来たので読み込む: " + contentId);
                            progressHandler.scheduleUpdate();
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onItemRemoved(String contentId) {
        }

        // Cleared so that bindData does not ask the controller for progress while the service is
        // not connected.
        @Override
        public void onStart2() {
        	serviceConnected = false;
        }

        @Override
        public void onStop2() {
        }

        @Override
        public void onReset() {
        }

        // dataStatus decides the new state of a plain row: 2 or 3 gives STOP, 5 gives ON_LOCAL and
        // re-reads the file size, 0 or 4 gives RUN, and any other code returns without a redraw. A
        // series row instead recomputes itself from its children.
        @Override
		public void onItemCompleted(String contentId, String seriesId,
				String authorId, int dataStatus) {
            Logger.logInfo(TAG, "onStatusChanged: content-id="
                            + contentId + ", series-id=" + seriesId + ", author-id=" + authorId
                            + ", status=" + dataStatus);
            synchronized (NetBookShelfApp.this) {
                if (adapter != null) {
                    for (final ShelfItem item : adapter.items) {
                        if (item.matches(contentId, seriesId, authorId)) {
                            // refresh returns false when the unread flag and the summed status are
                            // unchanged; that return also skips the redraw below.
                            if (item.series) {
                                if (!item.refresh()) {
                                	return;	// 状態が変わっていなければ何もしない。
                                }
                                // In sort type 2 a completed download moves its row to the top of
                                // the list.
                                if (dataStatus == 5
                                        && sortType == 2) {
                                    Logger.logInfo(TAG,
                                            		"シリーズのDL完了したので先頭に移動: "
                                                    + item.title);
                                    // The move is posted to progressHandler, whose looper is the
                                    // one onCreate ran on, so the adapter is changed on that
                                    // thread and not on the thread that delivered this callback.
                                    progressHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 先頭に移動する。
                                            synchronized (NetBookShelfApp.this) {
                                                 // Remove and then insert at position 0, both under
                                                 // the activity lock so no other code sees the row
                                                 // missing from the list.
                                                 adapter.remove(item);
                                                 adapter.insert(item, 0);
                                            }
                                        }
                                    });
                                }
                            } else {
                                switch (dataStatus) {
                                case 2:
                                case 3:
                                    Logger.logInfo(TAG,
                                           "DL中にキャンセル or エラー: "
                                            + item.title);
                                    item.status = ContentStatus.STOP;
                                    break;
                                case 5:
                                    Logger.logInfo(TAG, "DL完了: " + item.title);
                                    // The file size is read again from the database because it can
                                    // change once the download has completed.
                                    item.status = ContentStatus.ON_LOCAL;
                                    // DL完了後のサイズをDBから再取得
                                    item.setSizeText(ContentQueries
                                            .findContentByKey(NetBookShelfApp.this
                                                    .getApplicationContext(),
                                                    item.contentId, null).getFileSize());
                                    if (sortType == 2) {
                                        Logger.logInfo(TAG,
                                                "     DL完了したので先頭に移動");
                                        progressHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 先頭に移動する。
                                                synchronized (NetBookShelfApp.this) {
                                                     adapter.remove(item);
                                                     adapter.insert(item, 0);
                                                }
                                            }
                                        });
                                    }
                                    break;
                               case 4:
                                   item.status = ContentStatus.RUN;
                                   break;
                               case 0:
                                   item.status = ContentStatus.RUN;
                                   break;
                               // Unknown status codes leave the row as it is and schedule no
                               // redraw.
                               default:
                                   return;
                               }
                            }
                            // One redraw request per matched event; the loop stops at the first
                            // matching row.
                            progressHandler.scheduleUpdate();
                            break;
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "  listAdapter == null");
                }
            }
        }
    };

    /**
     * 全アイテムを選択もしくは選択解除する
     *
     * @param all true=全選択, false=全選択解除
     */
    private void setAllSelected(boolean all) {
        // Only ON_LOCAL and ON_NET rows can be selected, so select-all leaves RUN and STOP rows
        // unselected. For example, a local single row (count 1), a series row of 4 and a running
        // row give selectedCount 5.
        int count = 0;
        synchronized (NetBookShelfApp.this) {
            for (ShelfItem item : adapter.items) {
                item.selected = all && (item.status == ContentStatus.ON_LOCAL
                        || item.status == ContentStatus.ON_NET);
                if (item.selected) {
                    count += item.contentCount;
                }
            }
        }
        // Select-all counts the contents of the selectable rows, as toggleSelection does.
        if (all) {
            selectedCount = count;
        } else {
            selectedCount = 0;
        }
        // Redraws so that each visible check box reads item.selected again.
        adapter.notifyDataSetChanged();
    }

    /**
     * 選択済みのアイテムを操作する
     *
     * @param singlePassed true=エラー発生時に以降の処理を中断する
     * @param op 操作内容
     */
    private void processSelected(boolean singlePassed, BatchOperation op) {

        // 有効期限のチェックを行う。
        // 選択中のアイテムに有効期限切れがあれば中断する
        ArrayList<ShelfItem> series = new ArrayList<ShelfItem>();

        // First pass, before any change is made: every selected row is checked for expiry, and a
        // series row is expanded into its children through loadItemsForKey. A single expired item
        // shows the expiry dialog and cancels the whole batch.
        synchronized (NetBookShelfApp.this) {
            for (ShelfItem item : adapter.items) {
                if (item.selected) {
                    if (item.series) {
                        series.clear();
                        series =
                                loadItemsForKey(sortType, item.myClip, item.contentId);
                        for (ShelfItem child : series) {
                            if (child.isExpired(getApplicationContext())) {
                                showExpiredDialog();
                                return;
                            }
                        }
                    } else if (item.isExpired(getApplicationContext())) {
                        showExpiredDialog();
                        return;
                    }
                }
            }
        }

        // Second pass: op.apply runs on each selected plain row and on every child of each
        // selected series row. An exception from apply goes to handleError and counts as a
        // failure.
        try {
            boolean errorOccured = false;
            for (ShelfItem item : adapter.items) {
                if (!item.selected) {
                    continue;
                }
                // A series row is never passed to apply itself; its children are, and revert is
                // called on the series row only while no error has been seen.
                if (item.series) {

                    series.clear();
                    series = loadItemsForKey(sortType, item.myClip,
                                    item.contentId);
                    for (ShelfItem child : series) {
                    	Logger.logInfo(TAG, "処理対象：シリーズ id=" + child.contentId
                                + ", " + child.title);
                        boolean ok = false;
                        try {
                            ok =op.apply(child);
                        } catch (Exception e) {
                            progressHandler.handleError(e);
                        }
                        if (!ok) {
                        	Logger.logError(TAG, "    処理エラー");
                            errorOccured = true;
                            // With singlePassed, a failed child stops the other children of this
                            // series, and the check below then stops the outer loop too.
                            if (singlePassed) {
                                break;
                            }
                        }
                    }
                    if (!errorOccured) {
                        // 全て処理が成功したらシリーズについてrevertをコール
                        op.revert(item);
                    }
                } else {
                	Logger.logInfo(TAG, "処理対象：id=" + item.contentId + ", "
                            + item.title);
                    boolean ok = false;
                    try {
                        ok = op.apply(item);
                    } catch (Exception e) {
                        progressHandler.handleError(e);
                    }
                    if (!ok) {
                    	Logger.logError(TAG, "    処理エラー");
                        errorOccured = true;
                    }
                }
                // For a plain row a failure stops the batch here when singlePassed is set; without
                // it, the loop goes on to the next row.
                if (errorOccured && singlePassed) {
                    Logger.logDebug(TAG, "エラーが発生したので以降の処理はしない");
                    break;
                }
            }
            series.clear();
            // complete runs once after the loop, also when the loop stopped early, so operations
            // can apply their collected changes. The error dialog uses the operation's own message
            // id.
            op.complete();
            if (errorOccured) {
                showInfoDialog(op.getTitleResId());
            }
        } catch (Exception e) {
        	Logger.logError(TAG, "doSelectedContentsのループ中に例外: "
                    + e.toString());
        }

    }

    /**
     * 直前に閲覧していたコンテンツがあればViewerを起動する
     */
    private void resumeLastViewed() {
        // The "contentsId" value in the "view_wrapper" preferences names the content to reopen;
        // when it is missing or empty, nothing happens.
        SharedPreferences pref = getSharedPreferences("view_wrapper",
                Context.MODE_PRIVATE);
        String contentId = pref.getString("contentsId", "");
        if (!"".equals(contentId)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.putExtra("ContentID", contentId);
            intent.putExtra("MarkerID", "");
            intent.putExtra("Mode", "back");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(getApplicationContext(),
                    VIEWER_ACTIVITY);
            // The matching row, if any, is remembered in lastSelected; the viewer opens either
            // way.
            ShelfItem item = null;
            if (adapter != null && adapter.items != null) {
                for (ShelfItem i : adapter.items) {
                    if (contentId.equals(i.contentId)) {
                        item = i;
                        break;
                    }
                }
            }
            if (item != null) {
                lastSelected = item;
            }
            // Opens the viewer in "back" mode with an empty marker id, as a tap on a local row
            // does.
            startActivity(intent);
            overridePendingTransition(AnimationIds.transition_enter,
                    AnimationIds.transition_exit);
        }
    }

    /**
     * 画面内のレイアウトを調整する。（パーツの大きさや高さは可変）
     */
    private void adjustLayoutSizes() {
        // The title bar and the edit bar take their height from LayoutScale, and each text size
        // below is derived from that height.
        View v;
        LinearLayout.LayoutParams p;
        float size;

        // ----------------------------------
        // タイトルバーの高さを調整
        // ----------------------------------
        v = findViewById(ViewIds.title_bar);
        p = (LinearLayout.LayoutParams) v.getLayoutParams();
        // The title bar is LayoutScale's frame size high, and the edit bar uses the same value.
        p.height = LayoutScale.getInstance().getFrameSize();
        findViewById(ViewIds.title_bar).setLayoutParams(p);
        Logger.logInfo(TAG, "タイトルバーの高さ=" + p.height);

        // ----------------------------------
        // 文字サイズを調整
        // ----------------------------------
        size = p.height * 2;
        // Text is a third of the title bar height: a 90 px bar gives 90 * 2 / 6 = 30 px. The float
        // keeps any fraction.
        size /= 6;
        ((TextView) findViewById(ViewIds.title_text))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ((Button) findViewById(ViewIds.select_all_button))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ((Button) findViewById(ViewIds.deselect_all_button))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ((Button) findViewById(ViewIds.other_button))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        // ----------------------------------
        // 戻るボタンの大きさをタイトルバーの高さに合わせる
        // ----------------------------------
        v = findViewById(ViewIds.back_button);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // The back button is made square, with each side equal to the title bar height.
        lp.width = lp.height = p.height;
        v.setLayoutParams(lp);

        // ----------------------------------
        // サブタイトルバーの高さ変更
        // ----------------------------------
        v = findViewById(ViewIds.sub_title_bar);
        p = (LinearLayout.LayoutParams) v.getLayoutParams();
        // The sub title bar uses LayoutScale's text margin as its height, cut down to an int. Its
        // sort and edit buttons still use the text size taken from the title bar.
        p.height =
                (int) LayoutScale.getInstance()
                        .getTextMargin();
        findViewById(ViewIds.sub_title_bar).setLayoutParams(p);
        Logger.logInfo(TAG, "サブタイトルバーの高さ=" + p.height);

        // ----------------------------------
        // サブタイトルバーの文字サイズ
        // ----------------------------------
        ((Button) findViewById(ViewIds.sort_button))
        .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ((ToggleButton) findViewById(ViewIds.edit_button))
        .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        // ----------------------------------
        // 編集バーの高さを調整
        // ----------------------------------
        v = findViewById(ViewIds.edit_bar);
        p = (LinearLayout.LayoutParams) v.getLayoutParams();
        // The edit bar matches the title bar height, so the screen layout keeps its proportions
        // when the edit bar replaces the sort controls.
        p.height = LayoutScale.getInstance().getFrameSize();
        findViewById(ViewIds.edit_bar).setLayoutParams(p);
    }

    /**
     * ソート種別（0オリジン）から文字列を取得してソートボタンに表示する
     *
     * @param type ソート種別
     */
    private void setSortTitle(int type) {
        // The sort type is used as an index into the sort_titles array, so each type loadListData
        // accepts (0 to 5) needs an entry; an index outside the array throws.
        Resources rsc = getResources();
        String[] titles = rsc.getStringArray(ArrayIds.sort_titles);
        String newTitle = titles[type];
        ((TextView) findViewById(ViewIds.sort_button)).setText(newTitle);
    }

    /**
     * アイテムの選択／選択解除を行い、チェックボックスの状態を変更する（最大数を超えないように）
     *
     * @param checkBox チェックボックスView
     * @param data アイテム
     */
    private void toggleSelection(CheckBox checkBox, ShelfItem data) {
    	// The check box's state is the source of truth here: a checked box is cleared and its
    	// contents subtracted, and an unchecked one is ticked only if the limit allows.
    	Logger.logInfo(TAG, "今の選択件数: " + selectedCount);
        // In edit mode getView hides (GONE) the check box of RUN and STOP rows, so isShown is
        // false and the tap is ignored.
        if (!checkBox.isShown()) {
        	Logger.logInfo(TAG, "  DL中なのでチェックしない");
        } else {
            if (checkBox.isChecked()) {
            	Logger.logInfo(TAG, "  解除: " + data.title + ", cnt="
                        + data.contentCount);
                checkBox.setChecked(false);
                this.selectedCount -= data.contentCount;
                data.selected = false;
            } else {
            	Logger.logInfo(TAG, "  選択: " + data.title + ", cnt="
                        + data.contentCount);
                // The limit is checked against contents, not rows: with 3 already selected, a row
                // holding 4 contents is accepted only if 7 does not exceed MAX_SELECTION;
                // otherwise a notice is shown and nothing changes.
                if ((this.selectedCount + data.contentCount) <= MAX_SELECTION) {
                    checkBox.setChecked(true);
                    this.selectedCount += data.contentCount;
                    data.selected = true;
                } else {
                    showDialogById(StringIds.title_notice,
                            StringIds.msg_select_limit, null);
                }
            }
        }
    }

    /**
     * 一覧を再読み込みする
     */
    private synchronized void reloadList() {

        // While searching is true, ProgressHandler drops redraw requests, so the adapter is not
        // redrawn while its rows are being replaced; onPostExecute clears the flag in a finally
        // block.
        progressHandler.searching = true;
        // 別スレッドにしないとプログレスダイアログが表示されない
        new AsyncTask<Object, Object, ArrayList<ShelfItem>>() {
            @Override
            protected ArrayList<ShelfItem> doInBackground(Object... arg0) {
                // The database query runs off the main thread so that the loading dialog opened in
                // onPreExecute can be drawn.
                return loadListData(sortType);
            }

            @Override
            protected void onPostExecute(ArrayList<ShelfItem> result) {
                synchronized (NetBookShelfApp.this) {
                	try {
	                    if (adapter != null) {
	                    	Logger.logInfo(TAG, "リストアダプタのデータ入れ替え");
	                        // An existing adapter is emptied and refilled in place, so the
	                        // ListView keeps the same adapter object.
	                        adapter.clear();
	                        for (ShelfItem i : result) {
	                            adapter.add(i);
	                        }
	                        // ダウンロード状況更新
	                        if (progressPending) {
	                            updateProgress();
	                        }
	                    } else { // 新規作成
	                    	Logger.logInfo(TAG, "リストアダプタ新規作成");
	                        // The new adapter wraps the result list itself, so adapter.items and
	                        // the ArrayAdapter's data are the same list.
	                        adapter = new ShelfAdapter(result);
	                        ((ListView) findViewById(ViewIds.book_list))
	                                .setAdapter(adapter);
	                        // ダウンロード状況更新
	                        if (progressPending) {
	                            updateProgress();
	                            Logger.logInfo(TAG, "updateProgress終了");
	                        }
	                    }
	                    // The loading dialog is closed once the rows are in place, and the field
	                    // is cleared so that the next load opens a new one.
	                    if (loadingDialog != null) {
	                        loadingDialog.dismiss();
	                        loadingDialog = null;
	                    }
                	} finally {
                		progressHandler.searching = false;
                	}
                }
                // A background thread fills in bookmark, marker and unread flags for every row not
                // yet refreshed. getView does the same for the rows it draws, and the updated flag
                // stops either path from doing it twice.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (ShelfItem item : adapter.items) {
                                if (!item.updated) {
                                    item.refresh();
                                    item.updated = true;
                                }
                            }
                            Logger.logInfo(TAG, "アイコン情報の更新終了");
                        } catch (Exception e) {
                            Logger.logDebug(TAG, "アイコン情報の更新途中でエラー: "
                                    + e.toString());
                        }
                    }
                }).start();
            }

            @Override
            protected void onPreExecute() {
                // The dialog is created only when none is showing, so overlapping reloads share
                // one dialog; it cannot be cancelled by the user.
                synchronized (NetBookShelfApp.this) {
                    // ダイアログ表示
                    if (loadingDialog == null) {
                        loadingDialog = new CommonDialog(NetBookShelfApp.this);
                        loadingDialog.setMessage(getString(StringIds.msg_loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                    }
                }
            }
        }.execute((Object) null);
    }

    /**
     * 指定されたリソースIDのメッセージでダイアログを表示する
     *
     * @param msgId メッセージのリソースID
     * @return ダイアログ
     */
    private AlertDialog showMessage(int msgId) {
        // Shortcut for a notice dialog with a message from resources and an OK button that only
        // closes it.
        return showDialogById(StringIds.title_notice, msgId, null);
    }

    /**
     * キャンセルボタン付きの確認ダイアログを表示する
     *
     * @param titleId タイトルのリソースID
     * @param msg メッセージ
     * @param listener リスナ
     * @return ダイアログ
     */
    private AlertDialog showConfirmDialog(int titleId, String msg,
            DialogInterface.OnClickListener listener) {
        // OK runs the given listener and Cancel only closes the dialog; back cannot dismiss it
        // because it is not cancelable.
        AlertDialog dialog =
                new CommonDialogs.Builder(this)
                        .setTitle(getString(titleId))
                        .setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(StringIds.button_ok),
                                listener)
                        .setNegativeButton(StringIds.button_cancel, null)
                        .setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    /**
     * 情報用ダイアログ
     * @param msgid メッセージのリソースID
     * @return ダイアログ
     */
    private AlertDialog showInfoDialog(int msgid) {
        // Same as showMessage but with the info title; processSelected uses it for an operation's
        // error message.
        return showDialogById(StringIds.title_info, msgid,
                null);
    }

    /**
     * 有効期限が過ぎたことを通知し、期限切れデータを削除して一覧を再読み込みする
     */
    private void showExpiredDialog() {
        // OK deletes every expired content through cleanExpiredContents and reloads the list only
        // if at least one was removed; a failure goes to handleError.
        new CommonDialogs.Builder(this).setTitle(getString(StringIds.title_expired))
                .setMessage(StringIds.msg_expired)
                .setPositiveButton(getString(StringIds.button_expired),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                int count = ContentQueries.cleanExpiredContents(
                                            NetBookShelfApp.this
                                                    .getApplicationContext());
                                if (count > 0) {
                                    Logger.logInfo(TAG, "有効期限切れデータ削除件数=" + count);
                                    reloadList();
                                }
                                } catch (Exception e) {
                                    progressHandler.handleError(e);
                                }
                            }
                        }).setCancelable(false).create().show();
    }

    /**
     * 指定されたリソースIDをタイトルとメッセージにしたダイアログを表示する
     *
     * @param titleId タイトルのリソースID
     * @param msgId メッセージのリソースID
     * @param listener リスナ
     * @return ダイアログ
     */
    private AlertDialog showDialogById(int titleId, int msgId,
            DialogInterface.OnClickListener listener) {
        // Resolves the message id to text and delegates to showDialog.
        return showDialog(titleId, getString(msgId), listener);
    }

    /**
     * 指定されたリソースタイトルとメッセージにしたダイアログを表示する
     *
     * @param titleId タイトルのリソースID
     * @param msg メッセージ
     * @param listener リスナ
     * @return ダイアログ
     */
    private AlertDialog showDialog(int titleId, String msg,
            DialogInterface.OnClickListener listener) {
        // Single-button dialog that is shown at once and returned; listener may be null, in which
        // case OK only closes it.
        AlertDialog dialog =
                new CommonDialogs.Builder(this)
                        .setTitle(getString(titleId)).setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                getString(StringIds.button_ok), listener)
                        .setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    /**
     * 全体メニューを表示する
     */
    private void showMainMenu() {
        // Builds the menu for the edit bar's other button, which acts on every selected row. The
        // first five entries use sheet 0 and the last four use sheet 1.
        OptionMenu menu = new OptionMenu(this,
                LayoutIds.option_menu,
                LayoutIds.option_menu_row,
                LayoutIds.option_menu_item,
                LayoutIds.option_menu_land,
                DrawableIds.option_menu_background,
                DrawableIds.option_menu_frame,
                StyleIds.option_menu_theme,
                DrawableIds.option_menu_item_background,
                DrawableIds.option_menu_divider);
        menu.setVolumeStream(Integer.MIN_VALUE);

        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_secret_on),
                DrawableIds.ic_menu_secret_on), 0, MENU_SECRET_ON, 0);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_secret_off),
                DrawableIds.ic_menu_secret_off), 0, MENU_SECRET_OFF, 1);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_favorite_on),
                DrawableIds.ic_menu_favorite_on), 0, MENU_FAVORITE_ON, 2);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_favorite_off),
                DrawableIds.ic_menu_favorite_off), 0, MENU_FAVORITE_OFF, 3);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_mark_unread),
                DrawableIds.ic_menu_mark_unread), 0, MENU_MARK_UNREAD, 4);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_mark_read),
                DrawableIds.ic_menu_mark_read), 1, MENU_MARK_READ, 0);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_redownload),
                DrawableIds.ic_menu_redownload), 1, MENU_REDOWNLOAD, 1);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_delete),
                DrawableIds.ic_menu_delete), 1, MENU_DELETE, 2);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_remove),
                DrawableIds.ic_menu_remove), 1, MENU_REMOVE, 3);
        menu.setPendingSheet(0);
        menu.setItemSelectListener(menuListener);

        // The menu is stored on the listener so onItemSelected can dismiss it and refreshMenu can
        // rebuild it after a rotation.
        menuListener.menu = menu;
        menu.restoreSheet();
    }


    /**
     * アイテムメニューを表示
     *
     * @param item 表示したいアイテムのData
     */
    private void showItemMenu(ShelfItem item) {
        // Builds the long-tap menu for one row. For the favorite, secret and read state it offers
        // only the action opposite to the row's current flag; onItemLongClick has already made
        // this row the only selection, with selectedCount 1.
        OptionMenu menu = new OptionMenu(this,
                LayoutIds.option_menu,
                LayoutIds.option_menu_row,
                LayoutIds.option_menu_item,
                LayoutIds.option_menu_land,
                DrawableIds.option_menu_background,
                DrawableIds.option_menu_frame,
                StyleIds.option_menu_theme,
                DrawableIds.option_menu_item_background,
                DrawableIds.option_menu_divider);
        menu.setVolumeStream(Integer.MIN_VALUE);

        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_book_info),
                DrawableIds.ic_menu_book_info), 0, MENU_BOOK_INFO, 0);
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_store_search),
                DrawableIds.ic_menu_store_search), 0, MENU_STORE_SEARCH, 1);
        if (item.favorite) {
            menu.addItem(menu.createItem(getResources().getString(StringIds.menu_favorite_off),
                    DrawableIds.ic_menu_favorite_off), 0, MENU_FAVORITE_OFF, 2);
        } else {
            menu.addItem(menu.createItem(getResources().getString(StringIds.menu_favorite_on),
                    DrawableIds.ic_menu_favorite_on), 0, MENU_FAVORITE_ON, 2);
        }
        if (item.secret) {
            menu.addItem(menu.createItem(getResources().getString(StringIds.menu_secret_off),
                    DrawableIds.ic_menu_secret_off), 0, MENU_SECRET_OFF, 3);
        } else {
            menu.addItem(menu.createItem(getResources().getString(StringIds.menu_secret_on),
                    DrawableIds.ic_menu_secret_on), 0, MENU_SECRET_ON, 3);
        }
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_delete),
                DrawableIds.ic_menu_delete), 0, MENU_DELETE, 4);
        if (item.notRead) {
            menu.addItem(menu.createItem(getResources().getString(StringIds.menu_mark_read),
                    DrawableIds.ic_menu_mark_read), 1, MENU_MARK_READ, 1);
        } else {
            menu.addItem(menu.createItem(getResources().getString(StringIds.menu_mark_unread),
                    DrawableIds.ic_menu_mark_unread), 1, MENU_MARK_UNREAD, 1);
        }
        menu.addItem(menu.createItem(getResources().getString(StringIds.menu_remove),
                DrawableIds.ic_menu_remove), 1, MENU_REMOVE, 2);

        menu.setPendingSheet(0);
        menu.setItemSelectListener(menuListener);

        menuListener.menu = menu;
        menu.restoreSheet();
    }

    /**
     * 進捗状況更新
     */
    private synchronized void updateProgress() {
        // Only RUN and STOP rows are refreshed: a series row sums its children again, and a plain
        // row asks the controller for its progress. The adapter must exist; callers check this
        // first.
        for (ShelfItem item : adapter.items) {

            if (item.status == ContentStatus.RUN
                    || item.status == ContentStatus.STOP) {
                Logger.logInfo(TAG, "    " + item.title + " : " + item.status);
                if (item.series) {
                    item.refresh();
                } else {
                    item.progress = downloadManager.getProgress(item.contentId);
                    Logger.logInfo(TAG, "        progress==" + item.progress);
                }
            }
        }
    }

    /**
     * 編集モードを終了する。
     */
    protected void exitEditMode() {
        // Leaves edit mode and brings back the sort controls, but item.selected values are kept.
        // Menu handlers call this before processSelected and depend on those selections.
        editing = false;
        ((ToggleButton) findViewById(ViewIds.edit_button))
                .setChecked(false);
        findViewById(ViewIds.edit_bar)
                .setVisibility(View.GONE);
        findViewById(ViewIds.sort_area).setVisibility(View.VISIBLE);
        findViewById(ViewIds.sort_button).setVisibility(
                View.VISIBLE);
        adapter.refreshView();
    }

    /**
     * アプリ開始とソート順変更時に呼び出される。
     * 本棚データをDBから取得する。
     *
     * @param type ソートタイプ
     * @return 本棚データリスト
     * @throws SQLiteFullException SDカードの空き容量無し
     */
    protected ArrayList<ShelfItem> loadListData(int type) throws SQLiteFullException {
        // Sort types 0 to 5 each use their own query; any other type, or a query that throws,
        // leaves data null and returns an empty list. Errors go to handleError, which shows the
        // storage-full dialog for SQLiteFullException.
        Logger.logInfo(TAG, "start getListData");

        ContentItem[] data = null;
        try {
            switch (type) {
            case 0:
                data = ContentQueries.getContentsList(getApplicationContext(), -1, null);
                break;
            case 1:
                data = ContentQueries.listContentsType1(getApplicationContext(), -1, null);
                break;
            case 2:
                data = ContentQueries.listContentsType2(getApplicationContext(), -1, null);
                break;
            case 3:
                data = ContentQueries.listContentsType3(getApplicationContext(), -1, null);
                break;
            case 4:
                data = ContentQueries.listContentsType4(getApplicationContext(), -1, null);
                break;
            case 5:
                data = ContentQueries.listContentsType5(getApplicationContext(), -1, null);
                break;
            }
        } catch (Exception e) {
            progressHandler.handleError(e);
        }

        // ダウンロードの進捗状況を取得して置く。
        statusCache = downloadManager.getStatusMap();

        ArrayList<ShelfItem> result;
        // statusCache is filled just before the rows are built, so each bindData reads the
        // download state from one snapshot instead of asking the controller per row. The finally
        // block clears it, so later bindData calls, such as those from loadItemsForKey, ask the
        // controller directly.
        try {
            result = new ArrayList<ShelfItem>();
            if (data != null) {
                // This instance is only used to call createItem, which picks the row class for
                // each record.
                ShelfItem cons = new ShelfItem();
                for (int i = 0; i < data.length; i++) {
                    ShelfItem e = cons.createItem(data[i]);
                    result.add(e);
                    // Each record is released as soon as its row exists, and gc is requested after
                    // the loop.
                    data[i] = null;
                }
                System.gc();
            }
            Logger.logInfo(TAG, "sort type=" + type + ", size=" + result.size());

        } finally {
            if (statusCache != null) {
                statusCache.clear();
                statusCache = null;
            }
        }
        return result;
    }

    /**
    *
    * シリーズの場合にその下にあるものを取得する 。
    *
    * @param type ソート形式
    * @param myClip true=My抜き書き
    * @param key 検索キー（シリーズ管理ID、もしくは執筆者管理ID）
    * @return 本棚データリスト
    * @throws SQLiteFullException SDカードの空き容量無し
    */
    protected ArrayList<ShelfItem> loadItemsForKey(int type, boolean myClip, String key)
            throws SQLiteFullException {
        // Loads the children of one grouped row. key is that row's contentId, and the query
        // depends on the sort type; type 4 always passes false for myClip and type 5 uses only the
        // key. Any other type, or a query error, gives an empty list.
        ContentItem[] data = null;
        try {
            switch (type) {
            case 0:
                data = ContentQueries.findContents(getApplicationContext(), -1, key, myClip, null);
                break;
            case 1:
                data = ContentQueries.findContentsType1(
                        getApplicationContext(), -1, key, myClip, null);
                break;
            case 2:
                data = ContentQueries.queryContents(getApplicationContext(), -1, key, myClip, null);
                break;
            case 3:
                data = ContentQueries.findContentsType3(getApplicationContext(), -1, key, myClip, null);
                break;
            case 4:
                data = ContentQueries.findContentsType4(getApplicationContext(),
                		-1, key, false, null);
                break;
            case 5:
                data = ContentQueries.getContentsByKey(getApplicationContext(), key);
                break;
            }
        } catch (Exception e) {
            progressHandler.handleError(e);
        }

        // Builds rows with the same factory as loadListData, so children can themselves be plain,
        // series or author rows depending on each record.
        ArrayList<ShelfItem> result = new ArrayList<ShelfItem>();
        if (data != null) {
            ShelfItem cons = new ShelfItem();
            for (int i = 0; i < data.length; i++) {
                ShelfItem e = cons.createItem(data[i]);
                result.add(e);
                data[i] = null;
            }
            System.gc();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs that the called activity finished, and the returned title if there is one.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo(TAG, "呼び先のActivityが終了");
        if (data != null) {
            Logger.logInfo(TAG, "    pos=" + data.getStringExtra(BUNDLE_KEY_TITLE));
        }
    }

    /**
     * 縦横切り替えが行われたときに呼び出される。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An open menu is rebuilt for the new orientation, and LayoutScale is given the new screen
        // size.
        super.onConfigurationChanged(newConfig);
        Logger.logInfo(TAG,
                    "画面回転: 縦 = "
                            + (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT));

        menuListener.refreshMenu();
        Display display = getWindowManager().getDefaultDisplay();
        LayoutScale.setScreenSize(display.getWidth(), display.getHeight());
    }

    /**
     * Activity作成時に呼び出される。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            Display display = getWindowManager().getDefaultDisplay();
            Logger.logInfo(TAG, "onCreate: "
                            + "display w=" + display.getWidth() + ", h="
                            + display.getHeight());
            // Restored or opened by a link before the desk ran in this process, the shelf sets
            // up the sizes its bars read from its own display, as DeskApp and DeskGLView do.
            if (LayoutScale.getInstance().getFrameSize() == 0) {
                LayoutScale.setDisplaySize(display.getWidth(), display.getHeight());
                LayoutScale.init(this, obtainStyledAttributes(Styleable.GL_VIEW));
            }
        }

        // ユーザー設定のフォントを反映
        FontSettings settings = new FontSettings(NetBookShelfApp.this);
        // Applies the orientation from the user's font settings before the layout is inflated.
        settings.applyOrientation();

        // SDカードマウント状態の変更を受け取るレシーバの登録
        SdCardStateMonitor.registerSdCardReceiver(this);

        setContentView(LayoutIds.net_book_shelf);

        // 進捗状況表示用ハンドラ
        progressHandler = new ProgressHandler();
        // The controller reports through downloadEventHandler. setService links the two here;
        // onPause unlinks them and onResume links them again.
        downloadManager = new ContentsDownloadController(
                downloadEventHandler, getApplicationContext());
        downloadEventHandler.setService(downloadManager);

        final ContentsSortManager sortManager =
                ContentsSortManager.getInstance(getApplicationContext());
        // The starting sort type comes from ContentsSortManager.
        sortType = sortManager.getSortKey();

        ListView list = (ListView) findViewById(ViewIds.book_list);
        // リストのタップ
        ItemClickListener l = new ItemClickListener();
        // One listener handles both tap and long tap, so both share the same ItemViewHolder and
        // selection rules.
        list.setOnItemClickListener(l);
        list.setOnItemLongClickListener(l);
        list.setFastScrollEnabled(true);
        // バックボタンタップ
        findViewById(ViewIds.back_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logInfo(TAG, "バックボタン押下");
                        NetBookShelfApp.this.finish();
                        overridePendingTransition(AnimationIds.transition_enter,
                                AnimationIds.transition_exit);
                    }
                });

        setSortTitle(sortType);
        // ソートボタンタップ
        findViewById(ViewIds.sort_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortManager.showSortSelectionDialog(
                                NetBookShelfApp.this,
                                new ContentsSortManager.SortSelectionListener() {
                                    @Override
                                    public void onSortSelected(int type) {
                                        // Choosing the current sort again does nothing. For a new
                                        // type, the old adapter is emptied and dropped, so
                                        // reloadList builds a new adapter and sets it on the
                                        // ListView.
                                        if (sortType != type) {
                                            // 前回と違う場合だけ、ソート順を変更する
                                            setSortTitle(type);
                                            sortType = type;
                                            adapter.clear();
                                            adapter = null;
                                            reloadList();
                                        }
                                    }
                                });
                    }
                });

        // 編集ボタン
        findViewById(ViewIds.edit_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleButton button = (ToggleButton) v;
                        boolean edit = button.isChecked();
                        Logger.logInfo(TAG, "編集ボタン押下:" + edit);
                        editing = edit;
                        // Entering edit mode shows the edit bar, hides the sort controls with
                        // INVISIBLE so they keep their space, and clears all selections. Leaving
                        // it goes through exitEditMode.
                        if (editing) {
                            findViewById(
                                    ViewIds.edit_bar)
                                    .setVisibility(View.VISIBLE);
                            findViewById(
                                    ViewIds.sort_area)
                                    .setVisibility(View.INVISIBLE);
                            findViewById(
                                    ViewIds.sort_button)
                                    .setVisibility(
                                            View.INVISIBLE);
                            adapter.clearSelection();
                        } else {
                            exitEditMode();
                        }
                    }
                });

        // 全て選択ボタン
        findViewById(ViewIds.select_all_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setAllSelected(true);
                    }
                });
        // 全て選択解除ボタン
        findViewById(ViewIds.deselect_all_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setAllSelected(false);
                    }
                });
        // その他ボタン
        findViewById(ViewIds.other_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logInfo(TAG, "その他ボタン押下");
                        showMainMenu();
                    }
                });

        // The edit bar starts hidden; it appears only while the edit toggle is on.
        findViewById(ViewIds.edit_bar)
                .setVisibility(View.GONE);

        adjustLayoutSizes();

        // リスト更新通知を受けるリスナ
        contentObserver =
                new ContentObserver(new Handler()) {
                    // The Handler is created here in onCreate, so onChange runs on this thread.
                    // The observer is registered in onResume and unregistered in onPause.
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Logger.logDebug(TAG, "リスト更新通知");
                        reloadList();
                    }
                };

    }

    @Override
    protected void onDestroy() {
        // Visible rows release their own cover bitmaps here; default-cover bitmaps are left out
        // because onPause already deals with them.
        Logger.logInfo(TAG, "onDestroy");
        super.onDestroy();

        // SDカードマウント状態の変更を受け取るレシーバのリリース
        SdCardStateMonitor.unregisterSdCardReceiver(this);

        // ダイアログが出ていたら閉じる
        SdCardStateMonitor.dismissDialog();

        // サムネイルを解放する
        ListView list = (ListView) findViewById(ViewIds.book_list);
        int vcount = list.getChildCount();
        Logger.logInfo(TAG, "list.getChildCount=" + vcount);
        for (int i = 0; i < vcount; i++) {
            View dataView = list.getChildAt(i);
            ItemViewHolder holder = (ItemViewHolder) dataView.getTag();
            if (holder != null
                    && holder.thumbnail != null
                    && !BookshelfUtil.isDefaultCover(holder.thumbnail)) {
                holder.thumbnail.recycle();
                holder.thumbnail = null;
                holder.thumbnailView.setImageBitmap(null);
                Logger.logInfo(TAG, "    サムネイルのリサイクル: " + i + "/"
                        + vcount);
            }
        }

        // Empties the adapter so the rows and their data are released with the activity.
        if (adapter != null) {
            adapter.clear();
        }

        progressHandler = null;
    }

    /**
     * キータップ時に呼び出される。
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back leaves edit mode if it is on, and otherwise closes the screen with the same
        // animation as the back button. Both cases consume the key.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (editing) {
                exitEditMode();
            } else {
                // アプリの終了
                finish();
                overridePendingTransition(AnimationIds.transition_enter,
                        AnimationIds.transition_exit);
            }
            return true;
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pauses the controller, releases default-cover bitmaps on visible rows and clears the
        // bitmap cache, then stops change notifications and pending redraws and unlinks the
        // controller from the handler.
        Logger.logInfo(TAG, "onPause");
        super.onPause();

        if (downloadManager != null) {
            downloadManager.pause();
        }

        ListView list = (ListView) findViewById(ViewIds.book_list);
        int vcount = list.getChildCount();
        Logger.logInfo(TAG, "list.getChildCount=" + vcount);
        for (int i = 0; i < vcount; i++) {
            View dataView = list.getChildAt(i);
            ItemViewHolder holder = (ItemViewHolder) dataView.getTag();
            // getView loads a thumbnail again whenever holder.thumbnail is null or a default
            // cover, so rows cleared here get their covers back when drawn after resume.
            if (holder != null
                    && holder.thumbnail != null
                    && BookshelfUtil.isDefaultCover(holder.thumbnail)) {
                Logger.logInfo(TAG, "   NoImageのサムネイルのリサイクル: " + i
                        + "/" + vcount);
                holder.thumbnail.recycle();
                holder.thumbnailView.setImageBitmap(null);
                holder.thumbnail = null;
            }
        }
        BookshelfUtil.clearBitmapCache();

        // ContentObserverをはがす
        getContentResolver().unregisterContentObserver(contentObserver);
        if (progressHandler != null) {
            progressHandler.cancelMessages();
        }
        if (downloadEventHandler != null) {
            downloadEventHandler.setService(null);
        }
        // ダイアログが出ていたら消す
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.logInfo(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        // Resumes the controller, and if the SD card state changed, shows the dialog and returns
        // before reloading or registering the observer.
        Logger.logInfo(TAG, "onResume");
        super.onResume();

        if (downloadManager != null) {
            downloadManager.resume();
        }

        // SDカードマウント状態をチェックし、変更がある場合にダイアログで通知
        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }

        try {
            // The observer watches FORCE_REFRESH_ALL_SHELF_URI without descendant URIs; each
            // notification reloads the whole list.
            reloadList();

        // ContentObserverをセットする
        getContentResolver().registerContentObserver(
                ContentProviderUtils.FORCE_REFRESH_ALL_SHELF_URI,
                false, contentObserver);
        } finally {
            // This always runs, even if reloadList throws: lastSelected is reset and the
            // controller is linked to the handler again.
            lastSelected = null;
            if (downloadEventHandler != null) {
                downloadEventHandler.setService(downloadManager);
            }
        }

        // Before Android Q the last viewed content is reopened here; from Q on,
        // onTopResumedActivityChanged does it when this activity becomes the top resumed one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            resumeLastViewed();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logInfo(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
    	// The download service is bound only when the SD card state has not changed; onStop
    	// unbinds it.
    	Logger.logInfo(TAG, "onStart");
        super.onStart();
        if (SdCardStateMonitor.isSdCardStateChanged()) {
            SdCardStateMonitor.showSdCardDialog(this);
            return;
        }
        downloadManager.bindService();
    }

    @Override
    protected void onStop() {
    	Logger.logInfo(TAG, "onStop");
        super.onStop();
        downloadManager.unbindService();
    }

	@Override
	public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
		// Called from Android Q on; when this activity becomes the top resumed one, the last
		// viewed content is reopened.
		Logger.logDebug(TAG, "onTopResumedActivityChanged: Acitivity Top? = "
				+ isTopResumedActivity);
		if (isTopResumedActivity) {
			// 復帰時の処理
			resumeLastViewed();
		}
	}

    /**
     * プログレス表示などの更新頻度を多くしすぎないようにするためのHandlerクラス。
     */
    private class ProgressHandler extends Handler {
        /**
         * Delay before a scheduled list redraw, in milliseconds.
         */
        private static final int UPDATE_DELAY_MS = 1000;
        private static final int MSG_UPDATE = 1;
        private static final int MSG_SD_FULL = 2;
        /**
         * Set while a storage-full dialog is showing; its OK button clears it, so only one such
         * dialog appears at a time.
         */
        private boolean sdFullShown;
        /** 検索中（読み込み中）の場合はtrue */
        boolean searching;
        /**
         * Guards sdFullShown between handleError callers and the dialog's OK button.
         */
        final Object lock = new Object();

        /**
         * メッセージをキャンセルする。
         */
        public void cancelMessages() {
            removeMessages(MSG_UPDATE);
            removeMessages(MSG_SD_FULL);
        }

        /**
         * 例外処理をする。
         *
         * @param e 例外
         */
        public void handleError(Exception e) {
        	// Every error is logged, but only SQLiteFullException leads to the dialog. The flag is
        	// checked once without the lock and again inside it, so callers racing on different
        	// threads send only one message.
        	Logger.logErrorWithThrowable(TAG, e);
            if (e instanceof SQLiteFullException
                    && !hasMessages(MSG_SD_FULL)) {
                // sdfullエラー
                if (sdFullShown) {
                    return;
                }
                synchronized (lock) {
                    if (sdFullShown) {
                        return;
                    }
                    sdFullShown = true;
                }
                // The dialog is shown from handleMessage, so it runs on this handler's looper
                // whichever thread reported the error.
                sendMessage(obtainMessage(MSG_SD_FULL));
            }
        }

        /**
         * 遅延を挟んだ（直後ではない）更新処理のスケジューリングを行う。
         */
        public void scheduleUpdate() {
            // While a list load is running, requests are dropped, since the list is about to be
            // replaced.
            if (searching) {
                Logger.logDebug(TAG, "検索中なのでプログレスバーの更新はしない");
                return;
            }
            // A request is queued only if none is pending, so callbacks arriving every 100 ms
            // still cause one redraw per second.
            if (!hasMessages(MSG_UPDATE)) {
                sendMessageDelayed(obtainMessage(MSG_UPDATE), UPDATE_DELAY_MS);
            }
        }

        /**
         * メッセージをハンドルする。
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_UPDATE:
                // Checked again because a load may have begun after the redraw was scheduled.
                if (searching) {
                    Logger.logDebug(TAG, "検索中なのでプログレスバーの更新はしない２");
                    return;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case MSG_SD_FULL:
            	showDialogById(
                        StringIds.title_storage_full,
                        StringIds.msg_storage_full,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                synchronized (lock) {
                                     Logger.logDebug(TAG,
                                            "showSDFullErrorDialog#onClick");
                                    sdFullShown = false;
                                }
                            }
                        });
                break;
            default:
            }
        }
    }

    /**
     * 本棚アイテムアダプタ
     */
    private class ShelfAdapter extends ArrayAdapter<ShelfItem> {
        /**
         * The same list object passed to ArrayAdapter; the activity iterates it under its own
         * lock, and the download callbacks use it to find rows.
         */
        ArrayList<ShelfItem> items;

        ShelfAdapter(ArrayList<ShelfItem> items) {
            super(NetBookShelfApp.this,
                    LayoutIds.net_book_shelf_item,
                    ViewIds.item_title, items);
            this.items = items;
        }

        /**
         * 選択を解除する。
         */
        public void clearSelection() {
            // Unselects every row and resets the count to zero, then redraws.
            synchronized (NetBookShelfApp.this) {
                for (ShelfItem item : items) {
                    item.selected = false;
                }
            }
            selectedCount = 0;
            notifyDataSetChanged();
        }

        /**
         * 表示を更新する。
         */
        public void refreshView() {
            notifyDataSetChanged();
        }

        /**
         * クリア。
         */
        @Override
        public void clear() {
            // Empties the ArrayAdapter's data and then items; both refer to the list given to the
            // constructor.
            super.clear();
            if (items != null) {
            	Logger.logInfo(TAG, "ListArrayAdaptor#clear listData#size="
                        + items.size());
                items.clear();
            }
        }

        /**
         * 表示用のViewを取得する。
         *
         * @param pos 表示対象の位置
         * @param convertView 再利用可能な行のView
         * @param parent 親グループ
         * @return 作成・更新された行のView
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // The ArrayAdapter inflates or reuses the row and fills item_title; the code below
            // then sets every field of the row itself.
            View v = super.getView(pos, convertView, parent);

            final ShelfItem item;
            synchronized (NetBookShelfApp.this) {
                // The list can shrink between layout and drawing; an index past the end returns
                // the row as it is.
                if (items.size() <= pos) {
                    return v;
                }
                item = items.get(pos);
            }
            // Each row's bookmark, marker and unread flags are refreshed once, on first draw,
            // unless the background thread in reloadList did it first.
            if (!item.updated) {
                item.refresh();
                item.updated = true;
            }

            // The holder is created once per row view and kept in its tag, so reused rows skip the
            // view lookups.
            ItemViewHolder holder = (ItemViewHolder) v.getTag();
            if (holder == null) {
                holder = new ItemViewHolder(v);
                v.setTag(holder);
            }

            // シリーズアイコン
            holder.seriesIcon.setVisibility(item.series ? View.VISIBLE
                    : View.INVISIBLE);

            // サムネイル
            Bitmap b = holder.thumbnail;
            // The cover is reloaded when the view is reused for another content, has no bitmap, or
            // still shows a default cover.
            if (holder.contentId == null || !holder.contentId.equals(item.contentId)
                    || b == null || BookshelfUtil.isDefaultCover(b)) {
                holder.contentId = item.contentId;

                String contentPath = item.filePath;
                final File f = new File(contentPath);
                String fileName = f.getName();
                // The id used for the cover is the file name without its extension: "a.b.dat"
                // gives "a.b".
                String contentId = fileName.substring(0, fileName.lastIndexOf("."));

                ContentResolver resolver = getApplicationContext().getContentResolver();
                // The cover URL for that id is looked up in the cloud shelf data.
                String thumbnailUrl = 
                CloudShelfSyncService.getThumbnailUrlFromCloudShelf(resolver, contentId);

                final CoverThumbnailTask task = new CoverThumbnailTask();
                // The callback Handler is created on the thread running getView, so when the fetch
                // finishes and the file exists, the list redraws on that thread and this code runs
                // again to pick up the cover.
                task.queueCoverWithCallback(contentId, thumbnailUrl, new Handler(), new Runnable() {
                    @Override
                    public void run() {
                        if (f.exists()) {
                            notifyDataSetChanged();
                        }
                    }
                });
                task.execute();

                // The row's previous bitmap is recycled before being replaced, unless it is a
                // default cover.
                try {
                	if (holder.thumbnail != null && !BookshelfUtil.isDefaultCover(holder.thumbnail)) {
                        holder.thumbnail.recycle();
                	}
                    Bitmap newb = BookshelfUtil.loadThumbnail(getApplicationContext(),
                            item.filePath, true);
                    holder.thumbnailView.setImageBitmap(newb);
                    holder.thumbnail = newb;
                } catch (OutOfMemoryError e) {
                	Logger.logError(TAG, "サムネイル作成エラー: " + e.toString());
                    holder.thumbnailView.setImageBitmap(null);
                    holder.thumbnail = null;
                }
            }

            // タイトル
            holder.titleView.setText(item.title);

            // 作家名
            holder.authorView.setText(item.author);

            // サイズ
            holder.sizeView.setText(item.sizeText);

            // お気に入りアイコン
            holder.favoriteIcon.setVisibility(item.favorite ? View.VISIBLE
                    : View.INVISIBLE);

            // 未読アイコン
            holder.unreadIcon.setVisibility(item.notRead ? View.VISIBLE
                    : View.INVISIBLE);

            // ネットアイコン
            if (item.status == ContentStatus.ON_LOCAL) {
                // ON_LOCAL shows neither icon nor bar, ON_NET shows the net icon, and RUN or STOP
                // shows the bar with the drawable for that state.
                holder.netIcon.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else if (item.status == ContentStatus.ON_NET) {
                holder.netIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                holder.netIcon.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // The bar's maximum is fixed at 100 here, so progress values are read against 100.
                holder.progressBar.setMax(100);
                holder.progressBar.setProgress(item.progress);
                switch (item.status) {
                case RUN:
                    holder.applyProgressStyle(PROGRESS_RUN_DRAWABLE);
                    break;
                case STOP:
                    holder.applyProgressStyle(PROGRESS_STOP_DRAWABLE);
                    break;
                default:
                    break;
                }
            }

            // 栞・マーカーのアイコン
            if (item.hasBookmark) {
            	// 栞あり
            	holder.markerIcon.setImageResource(item.hasMarker ? MARK_BOOKMARK_AND_MARKER : MARK_BOOKMARK);
                // A row with both a bookmark and a marker gets the combined icon, one with only a
                // bookmark gets the bookmark icon, and one with only a marker gets the marker
                // icon.
                holder.markerIcon.setVisibility(View.VISIBLE);
            } else if (item.hasMarker) {
            	// 栞なし、マーカーあり
            	holder.markerIcon.setImageResource(item.hasBookmark ? MARK_BOOKMARK_AND_MARKER : MARK_MARKER);
                holder.markerIcon.setVisibility(View.VISIBLE);
            } else {
                holder.markerIcon.setVisibility(View.INVISIBLE);
            }

            if (holder.markerIcon.getVisibility() == View.VISIBLE) {
                // bindCheckBox stores the row's check box in the listener and returns the listener
                // itself, so it can be called as the listener is passed in. In edit mode a tap on
                // the icon selects the row like a row tap does.
                holder.markerIcon.setOnClickListener(new View.OnClickListener() {
                	CheckBox checkBox;
                	View.OnClickListener bindCheckBox(CheckBox cb) {
                                checkBox = cb;
                                return this;
                        }
                    @Override
                    public void onClick(final View view) {
                        if (editing) {
                            toggleSelection(checkBox, item);
                            return;
                        }
                        Logger.logInfo(TAG, "ブックマークがタップされた: " + item.title);
                        if (item.isExpired(getApplicationContext())) {
                            showExpiredDialog();
                            return;
                        }
                        // Outside edit mode the marker list opens only for downloaded content,
                        // after the expiry check; otherwise a not-downloaded notice is shown.
                        if (item.status == ContentStatus.ON_LOCAL) {
                            Intent intent = new Intent();
                            intent.putExtra("Mode", MODE_MARKER_LIST);
                            intent.putExtra("ID", item.contentId);
                            intent.putExtra("MarkerID", "");
                            intent.putExtra("FromBookShelf", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClassName(getApplicationContext(),
                                    MARKER_LIST_ACTIVITY);
                            startActivity(intent);
                            overridePendingTransition(
                                    AnimationIds.transition_enter,
                                    AnimationIds.transition_exit);
                            lastSelected = item;
                        } else {
                            showMessage(StringIds.msg_not_downloaded);
                        }
                    }
                }.bindCheckBox(holder.checkBox));
            } else {
                // Reused rows lose the listener set for whatever item they showed before.
                holder.markerIcon.setOnClickListener(null);
            }

            // Check boxes appear only in edit mode and only for ON_LOCAL and ON_NET rows;
            // toggleSelection relies on the hidden box to refuse RUN and STOP rows.
            if (editing) {
                if (item.status == ContentStatus.ON_LOCAL
                        || item.status == ContentStatus.ON_NET) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(item.selected);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * メニュー関連のリスナ
     */
    private class MenuListener implements OptionMenu.ItemSelectListener {
        /**
         * The menu last shown, or null once an entry has been chosen.
         */
        OptionMenu menu;

        /**
         * オーバレイを追加する。
         */
        private void addOverlay(View view) {
            // Shows the view, such as the book detail view, as a separate window at the bottom
            // with the overlay animation style. If the window manager refuses it, the error is
            // logged and nothing is shown.
            if (view == null) {
                return;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    -1, -1, 0, 0, 1003, 135168, -2);
            params.gravity = Gravity.BOTTOM;
            params.windowAnimations = StyleIds.overlay_animation;

            try {
                getWindowManager().addView(view, params);
            } catch (Exception e) {
            	Logger.logErrorWithThrowable(TAG, e,
                        "failed to add the book detail view");
            }
        }

        /**
         * オーバレイを削除する。
         */
        private void removeOverlay(View view) {
            if (view == null) {
                return;
            }
            // The layout is updated before the view is removed; any failure is logged, not thrown.
            try {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        -1, -2, 0, 0, 1003, 135168, -2);
                params.gravity = Gravity.BOTTOM;
                params.windowAnimations = StyleIds.overlay_animation;
                getWindowManager().updateViewLayout(view, params);
                getWindowManager().removeView(view);
            } catch (Exception e) {
                Logger.logThrowable(TAG, e,
                                "failed to remove the book detail view");
            }
        }

        /**
         * メニューアイテム選択時に呼び出される。
         */
        @Override
        public void onItemSelected(int itemId) {
            // With nothing selected, only a notice appears and the menu stays open; otherwise the
            // menu is closed before the action runs.
            if (selectedCount == 0) {
                showMessage(StringIds.msg_no_selection);
                return;
            }
            if (menu != null) {
                menu.dismiss();
                menu = null;
            }

            switch (itemId) {
            // シークレットON
            case MENU_SECRET_ON:
                // Leaving edit mode keeps the selections that processSelected reads.
                exitEditMode();
                processSelected(true, new BatchOperation() {

                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "シークレットON: " + item.contentId);
                        // Rows already secret count as success without any call. On success the
                        // row's flag changes, and the list reloads once the batch ends.
                        if (item.secret) {
                        	Logger.logInfo(TAG, "    既にシークレットON");
                            return true;
                        }
                        boolean ok = ContentQueries.deleteContentTag(
                                getApplicationContext(), item.contentId);
                        if (ok) {
                            item.secret = true;
                        }
                        return ok;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        // 処理なし
                    }
                });
                reloadList();
                break;
            // シークレットOFF
            case MENU_SECRET_OFF:
                exitEditMode();
                processSelected(true, new BatchOperation() {

                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "シークレットOFF: " + item.contentId);
                        // Rows that are not secret count as success without any call.
                        if (!item.secret) {
                        	Logger.logInfo(TAG, "    既にシークレットOFF");
                            return true;
                        }
                        boolean ok = ContentQueries.deleteTagAllNotify(
                                getApplicationContext(), item.contentId);
                        if (ok) {
                            item.secret = false;
                        }
                        return ok;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        // 処理なし
                    }
                });
                break;
            // お気に入りON
            case MENU_FAVORITE_ON:
                exitEditMode();
                processSelected(true, new BatchOperation() {

                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "お気に入りON: " + item.contentId);
                        // Rows that are already favorites count as success without any call.
                        if (item.favorite) {
                        	Logger.logInfo(TAG, "    既にお気に入りON");
                            return true;
                        }
                        boolean ok = ContentQueries.removeByKey(
                                getApplicationContext(), item.contentId);
                        if (ok) {
                            item.favorite = true;
                        }
                        return ok;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        // 処理なし
                    }
                });
                break;
            // お気に入りOFF
            case MENU_FAVORITE_OFF:
                exitEditMode();
                processSelected(true, new BatchOperation() {

                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "お気に入りOFF: " + item.contentId);
                        // Rows that are not favorites count as success without any call.
                        if (!item.favorite) {
                        	Logger.logInfo(TAG, "    既にお気に入りOFF");
                            return true;
                        }
                        boolean ok = ContentQueries.deleteTagByName(
                                getApplicationContext(), item.contentId);
                        if (ok) {
                            item.favorite = false;
                        }
                        return ok;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                    }
                });
                break;
            // 未読にする
            case MENU_MARK_UNREAD:
                exitEditMode();
                processSelected(true, new BatchOperation() {

                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "未読にする: " + item.contentId);

                        // No test of the current flag: every selected item is cleared. revert also
                        // marks a series row unread once all its children succeeded.
                        boolean ok = ContentQueries.clearReadStatus(
                                getApplicationContext(), item.contentId);
                        if (ok) {
                            item.notRead = true;
                        }
                        return ok;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        item.notRead = true;
                    }
                });
                break;
            // 削除
            case MENU_REMOVE: {
                String msg = null;
                // A single selected content is named by its title in the confirmation; otherwise
                // the message states the count.
                if (selectedCount == 1) {
                    synchronized (NetBookShelfApp.this) {
                        for (ShelfItem item : adapter.items) {
                            if (item.selected) {
                                msg = getString(StringIds.msg_remove_confirm_single,
                                        item.title);
                                break;
                            }
                        }
                    }
                } else {
                    msg = getString(StringIds.msg_remove_confirm_multi, selectedCount);
                }
                showConfirmDialog(StringIds.title_remove, msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                    int which) {
                                exitEditMode();
                                processSelected(true, new BatchOperation() {

                                    @Override
                                    public void complete() {
                                    }

                                    @Override
                                    public boolean apply(ShelfItem item) {
                                    	Logger.logInfo(TAG, "削除: " + item.contentId);
                                        // Each item is passed to clearContentTag with true, and
                                        // the list reloads after the batch.
                                        boolean ok =ContentQueries
                                                        .clearContentTag(getApplicationContext(),
                                                                item.contentId, true);
                                        return ok;
                                    }

                                    @Override
                                    public void revert(ShelfItem item) {
                                        // 処理なし
                                    }
                                });
                                reloadList();
                            }
                        });
                break;
            }
            // 書籍情報
            case MENU_BOOK_INFO:
                // Not preceded by exitEditMode. A detail overlay is opened for each selected item;
                // its back, return and desk buttons all remove that overlay.
                processSelected(true, new BatchOperation() {
                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "書籍情報: " + item.title);
                        final BookDetailView detailView = new BookDetailView(
                                NetBookShelfApp.this);
                        detailView
                                .setOnBackKeyClickListener(new BookDetailView.OnBackKeyListener() {
                                    @Override
                                    public void onBackKey() {
                                        removeOverlay(detailView);
                                    }
                                });
                        detailView
                                .setOnCommonButtonClickListener(new CommonButton.ReturnClickListener() {
                                    @Override
                                    public void onReturnClick(
                                            Bundle params) {
                                        removeOverlay(detailView);
                                    }
                                });
                        detailView
                                .setOnDeskKeyClickListener(new BookDetailView.OnDeskKeyListener() {
                                    @Override
                                    public void onDeskKey() {
                                        removeOverlay(detailView);
                                    }
                                });

                        // The detail view receives a DataItem keyed by the row's content id.
                        DataItem dataItem = new DataItem(null);
                        dataItem.bookKey = item.contentId;
                        detailView.showBookDetail(dataItem);
                        addOverlay(detailView);
                        return true;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        // 処理なし
                    }
                });
                break;
            // ストアで続きを検索
            case MENU_STORE_SEARCH:
                // Each selected item opens a store search by its content id and always counts as
                // success.
                processSelected(true, new BatchOperation() {
                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "ストアで続きを検索: " + item.title);
                        DeskAppUtil
                                .searchBookStoreById(
                                        getApplicationContext(),
                                        item.contentId);
                        return true;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        // 処理なし
                    }
                });
                break;
            // 感想をシェア
            case MENU_SHARE:
                // Each selected item starts sharing by its content id and always counts as
                // success.
                processSelected(true, new BatchOperation() {
                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                        Logger.logInfo(TAG, "感想をシェア: " + item.contentId);
                        DeskAppUtil.shareBookById(
                                NetBookShelfApp.this,
                                item.contentId);
                        return true;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        // 処理なし
                    }
                });
                break;
            // データ削除
            case MENU_DELETE: {
                // The confirmation states the count and, when any selected row or series child is
                // saved, a note followed by those titles, one per line.
                String msg = getString(StringIds.msg_delete_confirm, selectedCount);
                StringBuilder sb = new StringBuilder(msg);
                StringBuilder confirm = new StringBuilder();
                ArrayList<ShelfItem> series = new ArrayList<ShelfItem>();
                synchronized (NetBookShelfApp.this) {
                    for (ShelfItem item : adapter.items) {
                        if (item.selected) {
                            if (item.series) {
                                series.clear();
                                series = loadItemsForKey(sortType, item.myClip,
                                                item.contentId);
                                for (ShelfItem child : series) {
                                    if (child.saved) {
                                        confirm.append("\n");
                                        confirm.append(child.title);
                                    }
                                }
                            } else if (item.saved) {
                                confirm.append("\n");
                                confirm.append(item.title);
                            }
                        }
                    }
                }
                if (confirm.length() > 0) {
                    sb.append(getString(StringIds.msg_delete_saved_note));
                    sb.append(confirm);
                }
                showConfirmDialog(StringIds.title_delete, sb.toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                    int arg1) {
                                exitEditMode();
                                // singlePassed is false, so a failed item does not stop the rest
                                // of the deletion.
                                processSelected(false,
                                        new BatchOperation() {
                                            // Rows to drop from the list once the batch ends; this
                                            // object is used for one batch only and set to null in
                                            // complete.
                                            ArrayList<ShelfItem> pendingRemovals = new ArrayList<ShelfItem>();

                                            /**
                                             * リストから外すアイテムをキューに入れる。
                                             * それ以外はネット上のみの状態に戻す。
                                             *
                                             * @param c 対象アイテム
                                             */
                                            private void queueRemoval(
                                                    ShelfItem c) {
                                                // Saved and myClip rows leave the list; other rows
                                                // stay as net-only entries with progress 0.
                                                if (c.saved
                                                        || c.myClip) {
                                                    pendingRemovals
                                                            .add(c);
                                                } else {
                                                    // ローカルからの削除
                                                    c.status = ContentStatus.ON_NET;
                                                    c.progress = 0;
                                                }
                                            }

                                            @Override
                                            public void complete() {
                                                // In sort type 2 the whole list is reloaded and the
                                                // queued rows are discarded; in other sorts only the
                                                // queued rows are removed from the adapter.
                                                if (sortType == 2) {
                                                    // 一覧をリロード
                                                    reloadList();
                                                    if (pendingRemovals
                                                            .size() > 0) {
                                                        pendingRemovals
                                                                .clear();
                                                    }
                                                } else {
                                                    if (pendingRemovals
                                                            .size() > 0) {
                                                        synchronized (NetBookShelfApp.this) {
                                                            for (ShelfItem c : pendingRemovals) {
                                                            	Logger.logInfo(TAG,
                                                                                "myClip 削除: "
                                                                                        + c.title
                                                                                        + ", list size = "
                                                                                        + adapter.items
                                                                                                .size());
                                                                adapter.remove(c);
                                                            	Logger.logInfo(TAG,
                                                                                "              list size = "
                                                                                        + adapter.items
                                                                                                .size());
                                                            }
                                                        }
                                                        pendingRemovals
                                                                .clear();
                                                    }
                                                }
                                                pendingRemovals = null;
                                            }

                                            @Override
                                            public boolean apply(ShelfItem item) {
                                            	Logger.logInfo(TAG, "  データ削除 : " + item.title);
                                                boolean ok = false;
                                                // Saved contents go through delete and others
                                                // through deleteAndBackup; only a successful call
                                                // updates the row.
                                                if (item.saved) {
                                                    ok = ContentQueries
                                                                    .delete(getApplicationContext(),
                                                                            item.contentId);
                                                } else {
                                                    ok = ContentQueries.deleteAndBackup(
                                                            getApplicationContext(),
                                                            item.contentId, null);
                                                }
                                                if (ok) {
                                                    queueRemoval(item);
                                                }
                                                return ok;
                                            }

                                            /**
                                             * エラー時のメッセージをオーバーライド
                                             * 
                                             * @return メッセージのリソースID
                                             */
                                            @Override
                                            int getTitleResId() {
                                                // A failed deletion shows the delete error message
                                                // instead of the general one.
                                                return StringIds.msg_delete_error;
                                            }

                                            @Override
                                            public void revert(ShelfItem item) {
                                                // Once all children of a series row succeeded, the
                                                // series row is handled like a child: removed or
                                                // reset to net-only.
                                                queueRemoval(item);
                                            }
                                        });
                            }
                        });
                break;
            }
            // 再取得する
            case MENU_REDOWNLOAD:
                // Only ON_NET items are requested. result keeps the code of the latest request, so
                // later items that are not requested report success only while it is 0.
                if (selectedCount == 0) {
                    showMessage(StringIds.msg_no_selection);
                    return;
                }
                String msgf;
                msgf = getString(StringIds.msg_redownload_confirm,
                                Integer.valueOf(selectedCount));
                showConfirmDialog(StringIds.title_redownload,
                        msgf,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whitch) {
                                Logger.logInfo(TAG,
                                                "onOkClick whitch="
                                                        + whitch);
                                exitEditMode();
                                processSelected(false,
                                        new BatchOperation() {
                                            private int result = 0;

                                            @Override
                                            public void complete() {
                                            }

                                            @Override
                                            public boolean apply(ShelfItem item) {
                                                if (item.status == ContentStatus.ON_NET) {
                                                	Logger.logInfo(TAG, "  取り出し : "
                                                            + item.title);
                                                    result = downloadManager
                                                            .requestDownload(item.contentId);
                                                    Logger.logInfo(TAG, "          結果"
                                                                    + " code:"
                                                                    + result);
                                                }

                                                return result == 0;
                                            }

                                            @Override
                                            int getTitleResId() {
                                                // Mapped after the batch from the last code: -1, -2
                                                // and -3 each have their own message, and any other
                                                // failure uses the general download failure message.
                                                switch (result) {
                                                case -1:
                                                    return StringIds.msg_download_rejected;
                                                case -2:
                                                    return StringIds.msg_download_unavailable;
                                                case -3:
                                                    return StringIds.msg_download_notice;
                                                default:
                                                    return StringIds.msg_download_failed;
                                                }
                                            }

                                            @Override
                                            public void revert(ShelfItem item) {
                                                // 処理なし
                                            }
                                        });
                            }
                        });

                break;
            // 既読にする
            case MENU_MARK_READ:
                exitEditMode();
                processSelected(true, new BatchOperation() {

                    @Override
                    public void complete() {
                    }

                    @Override
                    public boolean apply(ShelfItem item) {
                    	Logger.logInfo(TAG, "既読にする: " + item.contentId);
                        // Uses markContentDeleted to mark the item read; revert clears the unread
                        // flag on a series row once all its children succeeded.
                        boolean ok = ContentQueries.markContentDeleted(
                                getApplicationContext(), item.contentId);
                        if (ok) {
                            item.notRead = false;
                        }
                        return ok;
                    }

                    @Override
                    public void revert(ShelfItem item) {
                        item.notRead = false;
                    }
                });
                break;
            default:
                break;
            }
        }

        /**
         * Rebuilds an open menu, for example after rotation.
         */
        public void refreshMenu() {
            if (menu != null) {
                menu.rebuild();
            }
        }
    }


    /**
     * リストの各アイテムがタップされた時のリスナクラス
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

        /**
         * 行がタップされた時に呼び出される。
         */
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                int pos, long id) {
            // In edit mode a tap only toggles that row's selection.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            Logger.logInfo(TAG, "タップ = " + holder.titleView.getText()
                    + ", pos=" + pos);

            ShelfItem item;
            synchronized (NetBookShelfApp.this) {
                // A position past the end of the list, possible while the list is being replaced,
                // is ignored.
                if (adapter.items.size() <= pos) {
                    return;
                }
                if (editing) {
                    toggleSelection(holder.checkBox, adapter.items.get(pos));
                    item = null;
                } else {
                    item = (ShelfItem) ((ListView) parent)
                            .getItemAtPosition(pos);
                }
            }

            if (item != null) {
                // A grouped row opens NetBookShelfApp2 for its children, passing the row's id,
                // title and myClip flag.
                if (item.series) {
                    // シリーズ一覧画面に遷移
                    Intent intent =
                            new Intent(getApplicationContext(),
                                    NetBookShelfApp2.class);
                    intent.putExtra(BUNDLE_KEY_CONTENTS_ID,
                            item.contentId);
                    intent.putExtra(BUNDLE_KEY_TITLE, item.title);
                    intent.putExtra(BUNDLE_KEY_MYCLIP,
                            item.myClip);
                    startActivity(intent);
                    overridePendingTransition(
                            AnimationIds.transition_enter,
                            AnimationIds.transition_exit);
                    lastSelected = item;
                } else {
                    // Content with a news title is opened by an external app instead of the
                    // viewer. The error code changes once the intent has been built, so the code
                    // shown tells whether building it or starting it failed; on success the
                    // content is marked read.
                    String errorCode = String.valueOf(75001);
                    String newsTitle = ContentQueries
                                    .findNewsTitle(getApplicationContext(),
                                            item.contentId);
                    if (newsTitle != null) {
                        Intent intent = null;
                        String title = newsTitle;
                        try {
                            intent = DeskAppUtil.createNikkeiIntent(title);
                            errorCode = String.valueOf(75002);
                            startActivity(intent);
                            // コンテンツを既読にする
                            ContentQueries.markContentDeleted(
                                    getApplicationContext(), item.contentId);
                        } catch (ActivityNotFoundException e) {
                            // If no activity handles the intent, the matching URL is offered
                            // through a chooser; failures here are ignored.
                            try {
                                String newsUrl = DeskAppUtil.getNikkeiUrl(title);
                                DeskAppUtil.openWithChooser(activityContext, newsUrl);
                            } catch (Exception ex) {
                            }
                        } catch (Exception e) {
                            // The message joins the launch-error text, the prefix, "1", the error
                            // code and the suffix.
                            String errorPrefix = NetBookShelfApp.this.getApplicationContext()
                                            .getString(
                                                    StringIds.error_code_prefix);
                            String errorSuffix = NetBookShelfApp.this.getApplicationContext()
                                            .getString(
                                                    StringIds.error_code_suffix);
                            String result = getApplicationContext()
                                    .getString(
                                            StringIds.msg_launch_error)
                                    + errorPrefix
                                    + "1"
                                    + errorCode + errorSuffix;

                            showDialog(
                                    StringIds.title_launch_error, result,
                                    null);
                        }
                        return;
                    }

                    // 自分の状態に合わせて表示処理
                    switch (item.status) {
                    // A tap on a running row cancels its download, and one on a stopped row
                    // restarts it. The bar's drawable switches at once, before any callback
                    // arrives.
                    case RUN:
                        Logger.logInfo(TAG, "DLストップ");
                        downloadManager.cancelDownload(item.contentId);
                        holder.applyProgressStyle(PROGRESS_STOP_DRAWABLE);
                        break;
                    case STOP:
                        Logger.logInfo(TAG, "DL再開");
                        downloadManager.restartDownload(item.contentId);
                        holder.applyProgressStyle(PROGRESS_RUN_DRAWABLE);
                        break;
                    case ON_NET:
                        Logger.logInfo(TAG, "DLキューに入れる");
                        // Result 0 means the request was queued and shows nothing; -1, -2 and -3
                        // each show their own message.
                        int ret = downloadManager
                                .requestDownload(item.contentId);
                        switch (ret) {
                        case -1:
                            showMessage(
                                    StringIds.msg_download_rejected);
                            break;
                        case -2:
                            showMessage(
                                    StringIds.msg_download_unavailable);
                            break;
                        case -3:
                            showInfoDialog(
                                    StringIds.msg_download_notice);
                            break;
                        }
                        break;
                    case ON_LOCAL:
                        // Viewerに遷移
                        Logger.logInfo(TAG, "表示処理へ");
                        // A local row opens the viewer only while it has not expired; otherwise
                        // the expiry dialog offers to delete expired data.
                        if (item.isExpired(getApplicationContext())) {
                            showExpiredDialog();
                            return;
                        }
                        Intent intent =
                                new Intent(Intent.ACTION_MAIN);
                        intent.putExtra("ContentID",
                                item.contentId);
                        intent.putExtra("MarkerID", "");
                        intent.putExtra("Mode", "back");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClassName(
                                getApplicationContext(),
                                VIEWER_ACTIVITY);
                        startActivity(intent);
                        overridePendingTransition(
                                AnimationIds.transition_enter,
                                AnimationIds.transition_exit);
                        lastSelected = item;
                        break;
                    }
                }
            }
            return;
        }

        /**
         * アイテムにロングタップしたときに呼び出される。
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Returning true consumes the long tap, so onItemClick does not also run.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            Logger.logInfo(TAG, "ロングタップ = " + holder.titleView.getText()
                    + ", pos=" + position);
            if (editing) {
                Logger.logInfo(TAG, "  編集中なので何もしない");
                return true;
            }

            ShelfItem item;
            synchronized (NetBookShelfApp.this) {
                if (adapter.items.size() <= position) {
                    return true;
                }
                item = (ShelfItem) ((ListView) parent)
                        .getItemAtPosition(position);
            }

            if (item == null) {
            	Logger.logInfo(TAG, "  getItemAtPosition(position) == null");
                return true;
            }

            // Grouped rows and rows with a download in progress get no menu.
            if (item.series) {
                Logger.logInfo(TAG, "  シリーズものなので何もしない");
                return true;
            }

            if (item.status == ContentStatus.RUN
                    || item.status == ContentStatus.STOP) {
                Logger.logInfo(TAG, "  DL中なので何もしない");
                return true;
            }

            // ローカルあるいはネットのステータスの場合はメニューを表示する
            synchronized (NetBookShelfApp.this) {
                // The long-tapped row becomes the only selection, with a count of 1, so the item
                // menu's batch acts on it alone.
                for (ShelfItem i : adapter.items) {
                    i.selected = false;
                }
            }
            selectedCount = 1;
            item.selected = true;
            showItemMenu(item);
            return true;
        }
    }

    /**
     * リストの行のViewをまとめる情報クラス。
     */
    private class ItemViewHolder {
        /** コンテンツID */
        String contentId;

        /** シリーズアイコン */
        ImageView seriesIcon;
        /** サムネイル */
        ImageView thumbnailView;
        /**
         * The bitmap currently in thumbnailView, kept so it can be recycled and so getView can
         * tell whether a default cover is showing.
         */
        Bitmap thumbnail;

        /** タイトル */
        TextView titleView;
        /** 作家名 */
        TextView authorView;
        /** サイズ表示 */
        TextView sizeView;

        /** お気に入りアイコン */
        ImageView favoriteIcon;
        /** 未読アイコン */
        ImageView unreadIcon;
        /** DLアイコン */
        ImageView netIcon;
        /** プログレスバー */
        ProgressBar progressBar;
        /** マークアイコン */
        ImageView markerIcon;
        /** チェックボックス */
        CheckBox checkBox;

        /**
         * リストViewをまとめるクラスを構築する。
         *
         * @param v タグをセットする先のView
         */
        ItemViewHolder(View v) {
            seriesIcon = (ImageView) v.findViewById(ViewIds.item_series_icon);
            thumbnailView = (ImageView) v.findViewById(ViewIds.item_thumbnail);
            titleView = (TextView) v.findViewById(ViewIds.item_title);
            authorView = (TextView) v.findViewById(ViewIds.item_author);
            sizeView = (TextView) v.findViewById(ViewIds.item_size);
            favoriteIcon = (ImageView) v.findViewById(ViewIds.item_favorite_icon);
            unreadIcon = (ImageView) v.findViewById(ViewIds.item_unread_icon);
            netIcon = (ImageView) v.findViewById(ViewIds.item_net_icon);
            progressBar = (ProgressBar) v.findViewById(ViewIds.item_progress);
            markerIcon = (ImageView) v.findViewById(ViewIds.item_marker_icon);
            checkBox = (CheckBox) v.findViewById(ViewIds.item_check_box);
        }

        /**
         * プログレスバーの画像設定を行う。
         */
        void applyProgressStyle(int rid) {
            // Swaps the bar's drawable while keeping the old bounds; setting 0 and then the old
            // value again makes the bar redraw with the new drawable.
            if (progressBar == null) {
                return;
            }
            Drawable oldProgDraw = progressBar.getProgressDrawable();
            Rect r = oldProgDraw.getBounds();
            progressBar.setProgressDrawable(getResources()
                    .getDrawable(rid));
            progressBar.getProgressDrawable().setBounds(r);
            int p = progressBar.getProgress();
            progressBar.setProgress(0);
            progressBar.setProgress(p);
        }

    }

    /**
     * 本棚のアイテムアダプタが持つアイテムクラスのもと
     */
    protected class ShelfItem {
        String title;
        String author;
        String contentId;
        String filePath;
        /** ファイルサイズなどの表示用文字列 */
        String sizeText;
        /**
         * Set by bindData for plain rows and by refresh for series rows, then changed by download
         * callbacks.
         */
        ContentStatus status;
        boolean favorite;

        /**
         * Download progress drawn against a bar maximum of 100.
         */
        int progress;

        /**
         * 1 for a plain row; for a series row, refresh sets the child count from countContents.
         * Selection limits add these counts.
         */
        int contentCount;

        /** 有効期限 */
        String expireDate;

        /** true=未読あり */
        boolean notRead;
        /** 栞あり */
        boolean hasBookmark;
        /** マーカーあり */
        boolean hasMarker;

        /**
         * True when the record's secret flag is nonzero; the secret menu actions change it.
         */
        boolean secret;

        /** 選択中ならtrue */
        boolean selected;
        /** シリーズものの場合true */
        boolean series;
        /**
         * Decides the deletion path and whether the row leaves the list after data deletion.
         */
        boolean saved;
        /**
         * True once refresh has run for this row, through getView or the background thread in
         * reloadList.
         */
        boolean updated;
        boolean myClip = false;

        ShelfItem() {
        }

        /**
         * List type 6 gives a plain row; any other record becomes an author row in sort type 4 and
         * a series row otherwise. The ShelfItem constructor calls bindData, so a subclass's
         * bindData runs during the base constructor.
         */
        final ShelfItem createItem(ContentItem item) {
            if (item.getListType() == 6) {
                return new ShelfItem(item);
            } else if (sortType == 4) {
                return new AuthorSeriesItem(item);
            }

            return new SeriesItem(item);
        }

        /**
         * Plain rows match a download event by content id only.
         */
        boolean matches(String dContentId, String dSeriesId, String dAuthorId) {
            return contentId.equals(dContentId);
        }

        /**
         * コンテンツ数をカウントする
         *
         * @return コンテンツ数
         */
        protected int countContents() {
            // Counts a series' contents for this key and myClip flag; a query error goes to
            // handleError and gives 0.
            try {
                return ContentQueries.countSeriesContents(
                		getApplicationContext(), contentId, myClip,
                                null);
            } catch (Exception e) {
                progressHandler.handleError(e);
            }
            return 0;
        }

        /**
         * データをバインドする。
         */
        protected void bindData(ContentItem data) {
            // A plain row counts as one content. Its status starts from the database as ON_NET or
            // ON_LOCAL.
            series = false;
            contentId = data.getContentId();
            favorite = data.isFavorite();
            contentCount = 1;
            saved = data.isSaved();
            notRead = data.hasSubscript();
            status = data.isOnNet() ?
            		ContentStatus.ON_NET : ContentStatus.ON_LOCAL;
            if (status == ContentStatus.ON_NET) {
                // cacheに該当エントリ有った場合は更新
                Integer stat;
                // During loadListData the download state comes from the statusCache snapshot; at
                // other times it comes from the controller.
                if (NetBookShelfApp.this.statusCache != null) {
                    stat = statusCache.get(contentId);
                } else {
                    ContentInfo2 info =downloadManager
                            .getDownloadItemByContentId(contentId);
                    if (info != null) {
                        stat = info.status;
                    } else {
                        stat = null;
                    }
                }
                if (stat != null) {
                    Logger.logInfo(TAG, "DL途中だった: " + title + ", status=" + stat);
                    // Codes 2 and 3 mean STOP and 0 and 4 mean RUN; progress is read only while
                    // the service is connected and stays 0 otherwise. Other codes keep ON_NET.
                    switch (stat) {
                    case 2:
                    case 3:
                        status = ContentStatus.STOP;
                        if (serviceConnected) {
                            progress =downloadManager
                                .getProgress(contentId);
                        }
                        Logger.logInfo(TAG, "    DL中断中: " + stat + ", progress="
                                        + progress);
                        break;
                    case 0:
                    case 4:
                        status = ContentStatus.RUN;
                        if (serviceConnected) {
                            progress =downloadManager
                                    .getProgress(contentId);
                        }
                        Logger.logInfo(TAG, "    DLの途中: " + stat + ", progress="
                                        + progress);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * 有効期限を過ぎているかチェックする
         *
         * @return true=有効期限が過ぎている
         */
        boolean isExpired(Context context) {
            // Only items whose constructor stored an expiry date can expire; the date check itself
            // is done by DeskAppUtil.
            if (expireDate == null) {
                return false;
            }
            if (DeskAppUtil.isDateExpired(context, expireDate)) {
                Logger.logDebug(TAG, "有効期限切れ: " + title + ", " + expireDate);
                return true;
            }
            return false;
        }

        /**
         * サイズ文字列をセットする
         * @param size ファイルサイズ
         */
        void setSizeText(long size) {
            // A size of 0 is shown as an empty string rather than a formatted zero.
            if (size == 0) {
                sizeText = "";
            } else {
                sizeText = DeskUtil.formatFileSize(getApplicationContext(), size);
            }
        }

        /**
         * 情報の更新を行う。
         *
         * @return 何か内部状態が変わった場合に true
         */
        boolean refresh() {
            // Reads marker and bookmark presence and the unread flag again from the database, and
            // returns true only if one of the three changed. An exception goes to handleError and
            // reports no change.
            Logger.logInfo(TAG, "ListData#update: " + title);
            boolean oldb = hasBookmark;
            boolean oldm = hasMarker;
            boolean oldu = notRead;
            boolean changed = false;
            try {
                InfoEntry[] markers = BookmarkDao.listByContentsKind(
                		getApplicationContext(), contentId, 1);
                InfoEntry[] bookmarks =
                        BookmarkDao.listByContentsId(getApplicationContext(),
                                contentId, 1);
                hasMarker = markers != null && markers.length != 0;
                hasBookmark = bookmarks != null && bookmarks.length != 0;
                ContentItem item =ContentQueries.findContentByKey(
                                getApplicationContext(), contentId, null);
                notRead = item.hasSubscript();

                if (oldb != hasBookmark || oldm != hasMarker || oldu != notRead) {
                    changed = true;
                }
                if (changed) {
                    Logger.logInfo(TAG, "コンテンツの内部状態が変わった"
                                    + "    hasBookmark:" + oldb + "->" + hasBookmark
                                    + ", hasMarker:" + oldm + "->" + hasMarker
                                    + ", isNotRead:" + oldu + "->" + notRead
                                    );
                } else {
                    Logger.logInfo(TAG, "コンテンツの内部状態が変わっていない");
                }
            } catch (Exception e) {
                progressHandler.handleError(e);
            }
            return changed;
        }

        /**
         * データ情報をバインドするコンストラクタ。
         *
         * @param item 該当アイテム
         */
        ShelfItem(ContentItem item) {
            // Title, author, size, path, mark flags and secret flag are taken for every row type
            // before bindData runs; the expiry date is kept only for the DRM flag and type
            // combination tested below.
            title = item.getTitle();
            author = item.getAuthor();
            setSizeText(item.getFileSize());
            myClip = item.isMyClip();
            filePath = item.getDecodedPath();
            hasBookmark =(item.getBookmarkCount() > 0);
            hasMarker = (item.getLinemarkCount() > 0);
            secret = (item.getSecretFlag() != 0);
            if (item.getDrmFlag() == 0 && item.getDrmType() == 4) {
                expireDate = item.getExpireDate();
            }
            bindData(item);
        }
    }

    /**
     * 本棚アイテムアダプタが持つアイテムステータス
     */
    enum ContentStatus {
        /**
         * ON_NET shows the net icon, RUN and STOP show the progress bar in its two styles, and
         * ON_LOCAL allows opening in the viewer.
         */
        ON_NET, RUN, STOP, ON_LOCAL
    }

    /**
     * シリーズものを表すアイテムクラス。
     */
    protected class SeriesItem extends ShelfItem {
        /**
         * Scratch values that refresh uses while walking the children.
         */
        private boolean hasStopped;
        private int stopProgress;

        /**
         * データ情報をバインドするコンストラクタ。
         *
         * @param item 該当アイテム
         */
        SeriesItem(ContentItem item) {
            super(item);
        }

        @Override
        boolean matches(String dContentId, String dSeriesId, String dAuthorId) {
            // Series rows match a download event by its series id.
            return contentId.equals(dSeriesId);
        }

        /**
         * データをバインドする。
         */
        @Override
        protected void bindData(ContentItem data) {
            // Does not call the base bindData: a series row is never a favorite, and outside
            // myClip its contentId becomes the group key that later child lookups and matching
            // use.
            series = true;
            if (!myClip) {
                contentId = data.getGroupKey();
            }
            favorite = false;
        }

        /**
         * 情報の更新を行う。
         *
         * @return 何か内部状態が変わった場合に true
         */
        @Override
        synchronized boolean refresh() {
        	// Synchronized on the row, so the background refresh and getView do not sum the
        	// children at the same time.
        	Logger.logInfo(TAG, "ListDataForSeries#update: "
                    + title);

            ContentStatus os = status;
            status = ContentStatus.ON_NET;

            contentCount = countContents();
            Logger.logInfo(TAG, "    シリーズものの数: " + contentCount);

            // With fewer than two contents outside sort type 4, the row stays ON_NET and reports a
            // change without loading children.
            if (contentCount < 2 &&
                    sortType != 4) {
            	Logger.logInfo(TAG, "コンテンツ数が１以下: " + contentCount);
                return true;
            }

            boolean on = notRead;
            notRead = false;
            hasStopped = false;
            stopProgress = 0;
            ArrayList<ShelfItem> items =loadItemsForKey(
                            sortType, myClip, contentId);
            // Any running child makes the row RUN; otherwise any stopped child makes it STOP;
            // otherwise any local child makes it ON_LOCAL; else it stays ON_NET. Any unread child
            // marks the row unread.
            for (ShelfItem child : items) {
                if (child.notRead) {
                    notRead = true;
                }
                switch (child.status) {
                case RUN:
                    status = ContentStatus.RUN;
                    break;
                case STOP:
                    if (stopProgress == 0) {
                        // The first stopped child with nonzero progress sets the progress shown on
                        // the row.
                        stopProgress =downloadManager
                                .getProgress(child.contentId);
                    }
                    hasStopped = true;
                    break;
                case ON_LOCAL:
                    if (status != ContentStatus.RUN) {
                        status = ContentStatus.ON_LOCAL;
                    }
                    break;
                default:
                    break;
                }
            }

            // Example: children ON_LOCAL, STOP at 40 and ON_NET give ON_LOCAL during the loop,
            // then STOP with progress 40 here.
            if (status != ContentStatus.RUN){
                if (hasStopped) {
                    status = ContentStatus.STOP;
                    progress = stopProgress;
                }
            }
            boolean newOn = notRead;
            boolean changeStatus = (os != status);

            // Reports a change when the unread flag or the summed status differs from before the
            // call.
            if (on != newOn
                    || changeStatus
                    ) {
                Logger.logInfo(TAG, "シリーズの内部状態が変わった"
                                + "    isNotRead:" + on + "->" + newOn
                                + ", dataStatus:" + os + "->" + status
                                );
                return true;
            }
            Logger.logInfo(TAG, "シリーズの内部状態が変わっていない");
            return false;
        }
    }

    /**
     * 執筆者別の場合のアイテムクラス（一致判定とカウント方法だけが異なる）
     */
    private class AuthorSeriesItem extends SeriesItem {

        AuthorSeriesItem(ContentItem data) {
            super(data);
        }

        @Override
        boolean matches(String dContentId, String dSeriesId, String dAuthorId) {
            // Author rows match a download event by its author id.
            return contentId.equals(dAuthorId);
        }

        @Override
        protected int countContents() {
            // Counts all of this author's contents instead of a series' contents; errors give 0.
            try {
                return ContentQueries.countAuthorContents(
                		getApplicationContext(), contentId, null);
            } catch (Exception e) {
                progressHandler.handleError(e);
            }
            return 0;
        }
    }

    /**
     * 一括処理を操作するための内部クラス
     */
    private abstract class BatchOperation {
        /**
         * アイテム１件を処理する。
         *
         * @param item 該当アイテム
         * @return true=成功
         */
        abstract boolean apply(ShelfItem item);

        /**
         * シリーズ全体の処理が成功した時に呼び出される。
         *
         * @param item 該当シリーズのアイテム
         */
        abstract void revert(ShelfItem item);

        /**
         * 一括処理完了時に呼び出される。
         */
        abstract void complete();

        /**
         * エラー時に表示するメッセージのリソースIDを返す。
         *
         * @return リソースID
         */
        int getTitleResId() {
            // Message shown after a batch with a failure, unless an operation overrides it.
            return StringIds.msg_process_error;
        }
    }

}
