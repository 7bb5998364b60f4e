/*
 * Hosts four tab sprites in a fixed order in the inherited items list: shelf tabs at 0 and 1, the
 * book table at 2 and the magazine tab at 3. It forwards their events to a TabCallback listener
 * and to the DeskApp activity. The constructor first builds one controller per tab over the shared
 * DataLoader, then wraps each controller in a sprite with its layouts and event listener. Menu and
 * key actions on the selected tab branch on that sprite's getCount() state, and most of them end
 * in updateCurrentTab. Dialogs, toasts, paging and sort saving are posted to a main-looper
 * Handler, while shelf data replacement runs on its own thread that checks a shared CancelSignal.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.tab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.cmc.dbaccess.CancelSignal;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite2;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder.FolderEntrySprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid.DeskListViewLayout;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite2;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewLayout;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.MagazineTitleGridSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.BookTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.BookTableSprite2;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.app.view.OverlayView;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.ValueListener;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import app.log.Logger;

/** 本棚・テーブル・雑誌の各タブを持つスプライト。 */
public class DeskTabSprite extends TabSprite {

    /** ログタグ。 */
    private static final String TAG = "DeskTabSprite";

    /** デフォルトのタブ。 */
    public static final int DEFAULT_TAB_INDEX = 1;

    /** 第1の本棚スプライト。 */
    FolderTableSprite2       shelfSprite;
    /** テーブルスプライト。 */
    DeskTableSprite          tableSprite;
    /** テーブルレイアウト。 */
    GridTableSprite          tableLayout;
    /** 雑誌のリストビューレイアウト。 */
    MagazineListViewLayout   listViewLayout;
    /** 雑誌のタイトルグリッドレイアウト。 */
    MagazineTitleGridSprite  titleGridLayout;
    
    /** 第1の本棚コントローラ。 */
    private FolderTableSprite    firstShelfController;
    /** 第2の本棚コントローラ。 */
    private FolderTableSprite    secondShelfController;
    /** テーブルコントローラ。 */
    private BookTableSprite      tableController;
    /** テーブルヘルパー。 */
    private BookTableSprite2      tableHelper;
    /** 雑誌コントローラ。 */
    private MagazineSprite       magazineController;

    /** 設定ストア。 */
    private FontSettings         settingsStore;

    /** ページ送りの最小間隔。 */
    private final int            animationDelay = 1000; // milliseconds

    /** 最後のページ送り時刻。 */
    private static long          lastActionTime;
    /** 保存スクロール位置。 */
    private static float         savedScrollPos;

    /** 詳細ダイアログを表示します。 */
    private static final int     MSG_SHOW_DETAIL   = 0;
    /** 進捗ダイアログを表示します。 */
    private static final int     MSG_SHOW_PROGRESS = 1;
    /** 進捗ダイアログを閉じます。 */
    private static final int     MSG_HIDE_PROGRESS = 2;
    /** ソート順を保存するタスクを開始します。 */
    private static final int     MSG_START_TASK    = 3;
    /** 選択中の本を共有します。 */
    private static final int     MSG_SHARE_BOOK    = 4;
    /** 選択中の本をストアで検索します。 */
    private static final int     MSG_SEND_BOOK     = 5;
    /** 次のページを読み込みます。 */
    private static final int     MSG_NEXT_PAGE     = 6;
    /** 前のページを読み込みます。 */
    private static final int     MSG_PREV_PAGE     = 7;

    /** ページングメッセージ表示フラグ。 */
    private static boolean       showPageMessage;
    /** 先頭到達メッセージ表示フラグ。 */
    private static boolean       showEdgeMessage;

    /** メインスレッドで処理するハンドラ。 */
    Handler                      handler           = new Handler(Looper.getMainLooper()) {
                                                       /*
                                                        * (非 Javadoc)
                                                        * 
                                                        * @see
                                                        * android.os.Handler#handleMessage(android.os.Message)
                                                        */
                                                       @Override
                                                       public void handleMessage(
                                                               Message msg) {
                                                           // Every case runs on the main thread because the
                                                           // handler is bound to the main looper. The message
                                                           // codes are posted by the public request methods, by
                                                           // applyTabMode, by waitForTask and by the shelf and
                                                           // table listeners' paging events.
                                                           switch (msg.what) {
                                                           case MSG_SHOW_DETAIL:
                                                               // The selected tab is cast to this package's
                                                               // TabSprite to reach its data, which must be a
                                                               // DataItem. The context must be a DeskApp for the
                                                               // detail dialog call.
                                                               DataItem item = (DataItem) ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem())
                                                                       .getData();
                                                               ((DeskApp) context)
                                                                       .showBookDetalDialog(item);
                                                               break;
                                                           case MSG_SHOW_PROGRESS:
                                                               // Loads the loading text from resources and shows it
                                                               // in DeskApp's progress dialog. waitForTask posts
                                                               // this once per wait and closes the dialog later
                                                               // with MSG_HIDE_PROGRESS.
                                                               String msgtxt = context
                                                                       .getResources()
                                                                       .getString(
                                                                               ResourceIds.StringIds.loadingMessage);
                                                               ((DeskApp) context)
                                                                       .showProgressDialog(msgtxt);
                                                               break;
                                                           case MSG_HIDE_PROGRESS:
                                                               ((DeskApp) context)
                                                                       .dismissProgressDialog();
                                                               break;
                                                           case MSG_START_TASK:
                                                               // Saves sortOrder off the main thread. applyTabMode
                                                               // assigns the field before it posts this message, so
                                                               // the task reads the updated value.
                                                               new ReplaceDataTask()
                                                                       .execute((Object[]) null);
                                                               break;
                                                           case MSG_SHARE_BOOK:
                                                               // The book is read from the selected tab before
                                                               // updateCurrentTab returns that tab to its normal
                                                               // state. The content id passed to the share call is
                                                               // therefore the one for the book that was selected
                                                               // when the message was handled.
                                                               DataItem citem = (DataItem) ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem())
                                                                       .getData();
                                                               updateCurrentTab();
                                                               DeskAppUtil.shareBookById(
                                                                       getContext(),
                                                                       citem.getRecord()
                                                                               .getContentId());
                                                               break;
                                                           case MSG_SEND_BOOK:
                                                               // Same order as the share case: the content id is
                                                               // read first, the tab is reset, and then the store
                                                               // search runs with that id.
                                                               DataItem bitem = (DataItem) ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem())
                                                                       .getData();
                                                               updateCurrentTab();
                                                               DeskAppUtil.searchBookStoreById(
                                                                       getContext(),
                                                                       bitem.getRecord()
                                                                               .getContentId());
                                                               break;
                                                           case MSG_NEXT_PAGE:
                                                               // lastActionTime is static, so forward and backward
                                                               // paging share one throttle across all instances. It
                                                               // starts at 0, so the first request passes because
                                                               // its interval equals the current time.
                                                               long now = System
                                                                       .currentTimeMillis();
                                                               // 前回からの経過時間 (値の折り返しを考慮)
                                                               long lastInterval = (lastActionTime < now) ? now
                                                                       - lastActionTime
                                                                       : 16777215L
                                                                               - lastActionTime
                                                                               + now;
                                                               // Paging is throttled. A request that comes within
                                                               // animationDelay (1000 ms) of the last accepted one
                                                               // is dropped without any message. Example:
                                                               // lastActionTime 5000 and now 5800 give 800, which
                                                               // is not above 1000, so nothing happens. At now 6200
                                                               // the interval is 1200 and paging goes ahead. When
                                                               // now is not above lastActionTime, the interval
                                                               // becomes 16777215 - lastActionTime + now.
                                                               if (lastInterval > animationDelay) {
                                                                   // The time is recorded only when a request is
                                                                   // accepted, so rejected presses do not push back the
                                                                   // next allowed moment.
                                                                   lastActionTime = now;

                                                                   // Final because the refresh callback below captures
                                                                   // it. It is the tab nearest the front of the ring,
                                                                   // which can differ from selectedIndex while the ring
                                                                   // is turning.
                                                                   final int currentPage = getSnapIndex();
                                                                   int currentSet = currentPage;
                                                                   // Chooses the offset slot in ContentQueries.limits.
                                                                   // It is the snap index, except on tab 1 while that
                                                                   // sprite reports count 2, where slot 4 is used.
                                                                   // Example: snap index 1 with count 3 pages
                                                                   // limits[1], and snap index 1 with count 2 pages
                                                                   // limits[4].
                                                                   if (1 == currentPage
                                                                           && 2 == items
                                                                                   .get(currentPage)
                                                                                   .getCount()) {
                                                                       currentSet = 4;
                                                                   }
                                                                   Logger.logInfo(
                                                                           TAG,
                                                                           "OFFSET["
                                                                                   + currentSet
                                                                                   + "] = "
                                                                                   + ContentQueries.limits[currentSet]
                                                                                   + " -> +"
                                                                                   + ContentQueries.RETENTION_LIMIT
                                                                                   + " ... 1:all, 2:favalite, 4:folder");
                                                                   // Refuses to page when one more step would reach the
                                                                   // cap. With an offset of 400, a step of 100 and a
                                                                   // cap of 500, 400 + 100 >= 500, so the limit toast
                                                                   // may show and the offset is left unchanged.
                                                                   if ((ContentQueries.limits[currentSet] + ContentQueries.RETENTION_LIMIT) >= ContentQueries.TIMEOUT_MS) {
                                                                       if (showPageMessage) {
                                                                           String message = context
                                                                                   .getResources()
                                                                                   .getString(
                                                                                           ResourceIds.StringIds.pageLimitMessage);
                                                                           // The literal "100" in the limit message is replaced
                                                                           // with the cap value, so the text follows
                                                                           // ContentQueries.TIMEOUT_MS.
                                                                           DialogUtil
                                                                                   .showToast(
                                                                                           context,
                                                                                           0,
                                                                                           message
                                                                                                   .replace(
                                                                                                           "100",
                                                                                                           String.valueOf(ContentQueries.TIMEOUT_MS)));
                                                                       }
                                                                       // Leaves the switch without refreshing the set or
                                                                       // moving the scroll position.
                                                                       break;
                                                                   }

                                                                   // Advances the window by one step. The check below
                                                                   // keeps offset + step under the cap.
                                                                   ContentQueries.limits[currentSet] += ContentQueries.RETENTION_LIMIT;
                                                                   // Clamps after the step. Example with a step of 100
                                                                   // and a cap of 500: 350 passes the check above and
                                                                   // becomes 450. Since 450 + 100 >= 500, the offset is
                                                                   // set back to 400, and the next request is then
                                                                   // refused by the check above.
                                                                   if ((ContentQueries.limits[currentSet] + ContentQueries.RETENTION_LIMIT) >= ContentQueries.TIMEOUT_MS) {
                                                                       ContentQueries.limits[currentSet] = ContentQueries.TIMEOUT_MS
                                                                               - ContentQueries.RETENTION_LIMIT;
                                                                   }
                                                                   // The toast is shown only when the static
                                                                   // showPageMessage flag is set. The "100" in the text
                                                                   // is replaced with the step size.
                                                                   if (showPageMessage) {
                                                                       String message = context
                                                                               .getResources()
                                                                               .getString(
                                                                                       ResourceIds.StringIds.nextPageMessage);
                                                                       DialogUtil
                                                                               .showToast(
                                                                                       context,
                                                                                       0,
                                                                                       message
                                                                                               .replace(
                                                                                                       "100",
                                                                                                       String.valueOf(ContentQueries.RETENTION_LIMIT)));
                                                                   }
                                                                   // Reloads only the set for the chosen slot. The
                                                                   // runnable is passed as the follow-up to that
                                                                   // refresh and scrolls the current tab to the top for
                                                                   // the new page.
                                                                   if (DeskTabSprite.this.bookData != null) {
                                                                       bookData.forceRefreshSetThen(
                                                                               new Runnable() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       // Level 0.0 puts the newly loaded page at its start.
                                                                                       items.get(
                                                                                               currentPage)
                                                                                               .onLevelChanged(
                                                                                                       0.0F);
                                                                                   }
                                                                               },
                                                                               currentSet);
                                                                   }
                                                               }
                                                               break;
                                                           case MSG_PREV_PAGE:
                                                               // Mirrors the forward case and uses the same static
                                                               // lastActionTime, so a backward request right after
                                                               // a forward one is also throttled.
                                                               long now2 = System
                                                                       .currentTimeMillis();
                                                               long lastInterval2 = (lastActionTime < now2) ? now2
                                                                       - lastActionTime
                                                                       : 16777215L
                                                                               - lastActionTime
                                                                               + now2;
                                                               // Same 1000 ms throttle as forward paging, using the
                                                               // same interval formula and wrap branch.
                                                               if (lastInterval2 > animationDelay) {
                                                                   lastActionTime = now2;

                                                                   // Same slot choice as forward paging: the snap
                                                                   // index, or 4 on tab 1 while its sprite reports
                                                                   // count 2.
                                                                   final int currentPage = getSnapIndex();
                                                                   int currentSet = currentPage;
                                                                   if (1 == currentPage
                                                                           && 2 == items
                                                                                   .get(currentPage)
                                                                                   .getCount()) {
                                                                       currentSet = 4;
                                                                   }
                                                                   Logger.logInfo(
                                                                           TAG,
                                                                           "OFFSET["
                                                                                   + currentSet
                                                                                   + "] = "
                                                                                   + ContentQueries.limits[currentSet]
                                                                                   + " -> -"
                                                                                   + ContentQueries.RETENTION_LIMIT
                                                                                   + " ... 1:all, 2:favalite, 4:folder");
                                                                   // An offset of 0 is the start of the list. Going
                                                                   // back from there is refused, and the fixed "cannot
                                                                   // go back" toast appears only when showEdgeMessage
                                                                   // is set.
                                                                   if ((ContentQueries.limits[currentSet] == 0)) {
                                                                       if (showEdgeMessage) {
                                                                           DialogUtil
                                                                                   .showToast(
                                                                                           context,
                                                                                           0,
                                                                                           "これ以上戻れません。");
                                                                       }
                                                                       break;
                                                                   }
                                                                   // Steps back one window, then clamps at zero.
                                                                   // Example with a step of 100: an offset of 150
                                                                   // becomes 50 and stays there. The next request
                                                                   // passes the zero check, goes to -50 and is clamped
                                                                   // to 0.
                                                                   ContentQueries.limits[currentSet] -= ContentQueries.RETENTION_LIMIT;
                                                                   if (ContentQueries.limits[currentSet] <= 0) {
                                                                       ContentQueries.limits[currentSet] = 0;
                                                                   }
                                                                   if (showPageMessage) {
                                                                       String message = context
                                                                               .getResources()
                                                                               .getString(
                                                                                       ResourceIds.StringIds.nextPageMessage);
                                                                       // Reuses the next-page text. The substring "次の100"
                                                                       // is replaced with "前の" plus the step size, which
                                                                       // turns it into a previous-page message.
                                                                       DialogUtil
                                                                               .showToast(
                                                                                       context,
                                                                                       0,
                                                                                       message
                                                                                               .replace(
                                                                                                       "次の100",
                                                                                                       "前の"
                                                                                                               + String.valueOf(ContentQueries.RETENTION_LIMIT)));
                                                                   }
                                                                   if (DeskTabSprite.this.bookData != null) {
                                                                       bookData.forceRefreshSetThen(
                                                                               new Runnable() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       // Unlike forward paging, the current level is read
                                                                                       // after the refresh and applied again, so the tab
                                                                                       // keeps its scroll position instead of jumping to
                                                                                       // the top. The value is also kept in the static
                                                                                       // savedScrollPos.
                                                                                       savedScrollPos = items
                                                                                               .get(currentPage)
                                                                                               .getLevelValue();
                                                                                       items.get(
                                                                                               currentPage)
                                                                                               .onLevelChanged(
                                                                                                       savedScrollPos);
                                                                                   }
                                                                               },
                                                                               currentSet);
                                                                   }
                                                               }
                                                               break;
                                                           default:
                                                               break;
                                                           }
                                                       }
                                                   };

    /** ソート順。 */
    private int                  sortOrder         = 0;

    /** 初回実行フラグ。 */
    private boolean              isFirstRun        = true;

    /** タブリスナー。 */
    private TabCallback          tabListener       = null;

    /** スプライトコールバック。 */
    private BasicSprite.SpriteStateListener spriteCallback = new BasicSprite.SpriteStateListener() {

                                                       @Override
                                                       public void onSelected(
                                                               boolean flag) {
                                                           // A sprite reports true to move the ring back one
                                                           // tab and false to move it forward.
                                                           if (flag) {
                                                               selectPrevious();
                                                           } else {
                                                               selectNext();
                                                           }
                                                       }

                                                       @Override
                                                       public void onLevelChanged(
                                                               float level) {
                                                           // Applies one scroll level to every tab with
                                                           // setLevel(level, false), so the tabs scroll
                                                           // together.
                                                           Iterator<BasicSprite> iter = items
                                                                   .iterator();
                                                           while (iter
                                                                   .hasNext()) {
                                                               BasicSprite sprite = iter
                                                                       .next();
                                                               sprite.setLevel(
                                                                       level,
                                                                       false);
                                                           }
                                                       }
                                                   };

    /** 戻る処理の保留フラグ。 */
    private boolean              pendingBack       = false;

    /** DB処理のキャンセルフラグ。 */
    private CancelSignal         dbCancelFlag      = new CancelSignal(
                                                           SdCardStateMonitor
                                                                   .isUnmounting());

    /** 本棚データ入れ替え時の引数。 */
    private boolean              shelfReplaceFlag  = false;

    /** 共通描画情報。 */
    private DeskDrawResources    commonInfo;

    /** オーバーレイビュー。 */
    OverlayView                  viewController;

    /** タブのリスナー。 */
    public interface TabCallback {

        /** なし。 */
        int NONE = -1;

        /**
         * Called when a shelf or table event carries a TabState whose tabIndex is 0, with that
         * state's selected flag.
         */
        void onToggle(boolean selected);

        /**
         * Receives the online flag from magazine event type 5, whichever tab is shown.
         */
        void onBoolean(Boolean online);

        /**
         * Sent true after a tab returns to its normal state and false when an item is held, paired
         * with onLevel(0) and onLevel(2).
         */
        void onFlag(boolean flag);

        /**
         * Called by switchTab before the ring animates, with the target index and whether the
         * switch animates.
         */
        void onIndexFlag(int index, boolean animated);

        /**
         * Called at the end of reloadItems, after each tab has been attached to the newly loaded
         * selection.
         */
        void onReset();

        /**
         * Read by updateTabState in mode 0. Any non-zero state stops the back key from being
         * passed on.
         */
        int getState();

        void onEnabled(boolean enable);

        /**
         * Drives updateTabState and isTabStateSet. Those methods use NONE (-1) when no listener is
         * set, which matches no case.
         */
        int getMode();

        /**
         * Receives the table's layout info from table event type 5, but only while this sprite is
         * visible.
         */
        void onItemSelected(DeskTableSprite.LayoutInfo itemState);

        /**
         * Receives the Integer payload of table event type 6.
         */
        void onInteger(Integer slot);

        /**
         * Receives the index carried by event type 4 from a shelf or the table.
         */
        void onIndex(int index);

        /**
         * Receives 0 when a tab returns to normal and 2 when an item is held.
         */
        void onLevel(int level);

        /**
         * Receives the new ring position on a selection change, -1 for event type 24 and
         * selectedIndex for event type 25.
         */
        void onCount(int count);

        /**
         * Turned on by reloadAllItems and by visible loading events, and turned off by
         * finishReload and by events 22 and 7.
         */
        void onLoading(boolean loading);

        void onClickable(boolean clickable);

        /**
         * The codes used here are 0 after resets, 1 with a TabState whose tabIndex is stamped when
         * an item is held, and 4 from initialize and event type 7.
         */
        void onMessage(int code, Object state);

        /**
         * Called from table event type 1 when the state's tabIndex is 2.
         */
        void onVisible(boolean selected);

    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onSelectionChanged(int, int)
     */
    @Override
    protected void onSelectionChanged(int oldPosition, int newPosition) {
        // Does nothing until setTabListener has been called.
        if (null != tabListener) {
            tabListener.onCount(newPosition);
        }
    }

    /** ソート順を保存するタスク。 */
    private class ReplaceDataTask extends AsyncTask<Object, Object, Object> {

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Object... params) {

            // ソート順の永続化
            if (settingsStore != null) {
                // settingsStore stays null until onSizeChanged creates it. A save requested before
                // then is skipped, and sortOrder is still saved again by onStop.
                settingsStore
                        .setValueFifteen(DeskTabSprite.this.sortOrder);
            }

            // No result is used, because the task exists only for its side effect.
            return null;
        }

    }

    /**
     * <em>DeskTabSprite</em>のコンストラクタです。
     *
     * @param context the context
     * @param rt the rt
     * @param displayFrame the display frame
     * @param commonDrawInfo the common draw info
     * @param dataLoader データローダー
     * @param controller the controller
     */
    public DeskTabSprite(final Context context, RenderTarget rt,
            final DisplayFrame displayFrame,
            final DeskDrawResources commonDrawInfo,
            final DataLoader dataLoader,
            OverlayView controller) {

        // The base constructor must run first because items, engine and context come from it and
        // are used by everything below.
        super(context, rt, displayFrame);
        // 共通情報、Data、ViewControllerを保持します
        this.commonInfo = commonDrawInfo;
        // bookData is an inherited field. It is assigned before initControllers because each
        // controller is built over it.
        bookData = dataLoader;
        dataLoader.setShelfView(displayFrame);
        // Controllers must exist before initSprites, which passes them into the sprite
        // constructors. Reversing the two calls would hand the sprites null controllers.
        initControllers();
        // Kept for updateTabView and the shelf listener, which set arrow icons and menu visibility
        // on it. initSprites receives the same view as an argument.
        viewController = controller;
        initSprites(controller);

        // Lets setState(1, ...) from the back-key path reach updateTabState.
        addListener(new ReloadListener());

        /* 各タブを無効化 */
        for (BasicSprite tabSp : items) {
            // Every tab starts disabled. In updateTabState mode 0, an enabled tab means the back
            // key is not taken over.
            tabSp.setEnabled(false);
        }
    }

    /**
     * スプライトのジェスチャーリスナーを作成します。
     *
     * @return 生成したリスナー
     */
    private BasicSprite.PressListener createSpriteCallback() {
        // One instance is shared by all four sprites. A press calls finishOrientation and a
        // release calls applyOrientationSetting, the same pair that table event type 3 uses.
        return new BasicSprite.PressListener() {

            @Override
            public void onPress() {
                finishOrientation();
            }

            @Override
            public void onRelease() {
                applyOrientationSetting();
            }
        };
    }

    /**
     * ソート順を適用します。
     *
     * @param sortOrder ソート順
     */
    private void applyOrder(int sortOrder) {
        // applyTabMode stores the order and posts the save task. Every tab then gets
        // onStateChanged with the order. The table layout's scale sets the ring's depth offset, so
        // tableLayout must already exist from initSprites.
        applyTabMode(sortOrder);

        for (int i = 0; i < items.size(); i++) {
            items.get(i).onStateChanged(sortOrder);
        }

        setDepthOffset(tableLayout.getScale3());
        // -1 means no tab is selected. In that case snapping is not stopped and the ring is not
        // re-arranged.
        if (selectedIndex != -1) {
            finishSnap();
            arrangeItems(selectedIndex);
        }
    }

    /**
     * 戻る処理の保留フラグを設定します。
     *
     * @param pendingBack 保留する場合は true
     */
    private void setPendingBack(boolean pendingBack) {
        this.pendingBack = pendingBack;
    }

    /**
     * 引数のソート順でタブの表示を更新します.
     * 
     * @param tabMode
     *            ソート順
     */
    private void refreshTabs(int tabMode) {
        // Unlike applyOrder, the magazine tab is passed the new mode only while it is not ready.
        // The shelves and the table are always updated.
        applyTabMode(tabMode);
        for (int i = 0; i < items.size(); i++) {
            final BasicSprite sprite = items.get(i);
            if (!(sprite instanceof MagazineSprite2)) {
                sprite.onStateChanged(tabMode);
            } else if (!sprite.isReady()) {
                // 雑誌は準備できていない場合のみ更新する
                sprite.onStateChanged(tabMode);
            }
        }
    }

    /**
     * すべてのタブに通知します。
     */
    private void refreshAllSprites() {
        // Sends onTouchDown to every tab. onSizeChanged calls this after applying the saved sort
        // order.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).onTouchDown();
        }
    }

    /**
     * 準備できていない本棚・テーブル・雑誌を更新します
     */
    private void refreshFolderAndTables() {
        // Only tabs that are not ready are touched: shelves stop scrolling, while the table and
        // the magazine get onTouchDown. The null checks cover an empty items list, the only case
        // where the getters return null.
        final FolderTableSprite2 firstShelf = getFirstShelfSprite();
        if (null != firstShelf && !firstShelf.isReady()) {
            firstShelf.stopScroll();
        }
        final FolderTableSprite2 secondShelf = getSecondShelfSprite();
        if (null != secondShelf && !secondShelf.isReady()) {
            secondShelf.stopScroll();
        }
        final DeskTableSprite bookTable = getTableSprite();
        if (null != bookTable && !bookTable.isReady()) {
            bookTable.onTouchDown();
        }
        final MagazineSprite2 magazineTable = getMagazineSprite();
        if (null != magazineTable && !magazineTable.isReady()) {
            magazineTable.onTouchDown();
        }
    }

    /**
     * タブに応じてオーバーレイビューを更新します。
     *
     * @param index タブのインデックス
     */
    private void updateTabView(int index) {
        // Tab 1 (a shelf) handles back, and tab 2 (the table) refreshes its camera limits. Every
        // other index, including shelf tab 0 and the magazine at 3, clears the overlay arrows with
        // (0, 0).
        switch (index) {
        case 1:
            FolderTableSprite2 shelf = (FolderTableSprite2) items.get(index);
            shelf.handleBack();
            break;
        case 2:
            DeskTableSprite table2 = (DeskTableSprite) items.get(index);
            table2.refreshCameraLimits();
            break;
        default:
            viewController.setArrowIcons(0, 0);
            break;
        }
    }

    /**
     * 雑誌スプライトを取得します。
     *
     * @return 雑誌スプライト
     */
    private MagazineSprite2 getMagazineSprite() {
        // Uses the fixed slot 3 set by initSprites. It returns null only when items is empty, and
        // the cast depends on that add order.
        if (items.size() > 0) {
            return (MagazineSprite2) items.get(3);
        }
        return null;
    }

    /**
     * 第1の本棚スプライトを取得します。
     *
     * @return 第1の本棚スプライト
     */
    private FolderTableSprite2 getFirstShelfSprite() {
        // Fixed slot 0, the first shelf added in initSprites.
        if (items.size() > 0) {
            return (FolderTableSprite2) items.get(0);
        }
        return null;
    }

    /**
     * 第2の本棚スプライトを取得します。
     *
     * @return 第2の本棚スプライト
     */
    private FolderTableSprite2 getSecondShelfSprite() {
        // Fixed slot 1, the second shelf added in initSprites.
        if (items.size() > 0) {
            return (FolderTableSprite2) items.get(1);
        }
        return null;
    }

    /**
     * 各タブのコントローラを生成します。
     */
    private void initControllers() {
        (firstShelfController = new FolderTableSprite(bookData, 0)).nextPage();
        (secondShelfController = new FolderTableSprite(bookData, 1)).nextPage();
        // Each controller is built over the shared loader with its tab index, 0 to 3, matching the
        // sprite slots. The shelves and the magazine get nextPage right after creation.
        tableController = new BookTableSprite(bookData, 2);
        // The helper wraps the table controller before its first nextPage, and the same helper is
        // later passed to the table sprite.
        tableHelper = new BookTableSprite2(tableController);
        tableController.nextPage();
        (magazineController = new MagazineSprite(bookData, 3)).nextPage();
    }

    /**
     * 各タブのスプライトを初期化します。
     *
     * @param overlay the overlay
     */
    private void initSprites(OverlayView overlay) {
        // All layouts take the screen size from the LayoutScale singleton at construction time.
        final float width = LayoutScale.getInstance().getScreenWidth();
        final float height = LayoutScale.getInstance().getScreenHeight();
        // A single press listener is shared by all four sprites.
        final BasicSprite.PressListener callback = createSpriteCallback();
        // 第1の本棚
        DeskListViewLayout shelfLayout1 = new DeskListViewLayout(width, height);
        // Field initializers have run by this point, so sortOrder is still 0 for every layout. The
        // saved order is applied later by onSizeChanged.
        shelfLayout1.setSelectedIndex(sortOrder);
        FolderEntrySprite shelfItemLayout1 = new FolderEntrySprite(width,
                height);
        shelfItemLayout1.setSelectedIndex(sortOrder);
        // engine comes from the base class. The first shelf is also kept in shelfSprite.
        shelfSprite = new FolderTableSprite2(context, engine, this,
                firstShelfController, commonInfo, overlay, shelfLayout1,
                shelfItemLayout1);
        shelfSprite.setListener(spriteCallback);
        shelfSprite.addListener(new ShelfEventListener());
        shelfSprite.setGestureListener(callback);
        shelfSprite.setName("Tab1");
        // isFirstRun is true at construction, so dragging starts off here, the table starts
        // unlocked and the magazine grids start off.
        shelfSprite.setDragEnabled(!isFirstRun);
        // The order of the four adds defines tab indexes 0 to 3. The getters, the casts and the
        // index checks across this class all rely on it.
        items.add(shelfSprite);
        // 第2の本棚
        DeskListViewLayout shelfLayout2 = new DeskListViewLayout(width, height);
        shelfLayout2.setSelectedIndex(sortOrder);
        FolderEntrySprite shelfItemLayout2 = new FolderEntrySprite(width,
                height);
        shelfItemLayout2.setSelectedIndex(sortOrder);
        FolderTableSprite2 shelfSprite2 = new FolderTableSprite2(context,
                engine, this, secondShelfController, commonInfo, overlay,
                shelfLayout2, shelfItemLayout2);
        shelfSprite2.setListener(spriteCallback);
        shelfSprite2.addListener(new ShelfEventListener());
        shelfSprite2.setGestureListener(callback);
        shelfSprite2.setName("Tab2");
        shelfSprite2.setDragEnabled(!isFirstRun);
        // Second shelf, tab 1. Its event listener is a separate ShelfEventListener that routes by
        // selectedIndex rather than by which shelf sent the event.
        items.add(shelfSprite2);
        /**
         * テーブル
         */
        tableLayout = new GridTableSprite(width, height);
        // Table, tab 2. tableLayout is kept as a field because applyOrder reads its scale.
        tableLayout.setSelectedIndex(sortOrder);
        tableSprite = new DeskTableSprite(context, engine, this,
                tableController, commonInfo, overlay, tableLayout, tableHelper);
        tableSprite.setListener(spriteCallback);
        tableSprite.addListener(new TableEventListener());
        tableSprite.setGestureListener(callback);
        tableSprite.setName("Tab3");
        tableSprite.setLocked(!isFirstRun);
        // The table is added at index 2, between the shelves and the magazine.
        items.add(tableSprite);

        /**
         * 雑誌
         */
        listViewLayout = new MagazineListViewLayout(width, height);
        // The magazine's list and title grid layouts are kept as fields and both get the current
        // sortOrder.
        listViewLayout.setSelectedIndex(sortOrder);
        titleGridLayout = new MagazineTitleGridSprite(width, height);
        titleGridLayout.setSelectedIndex(sortOrder);
        MagazineSprite2 magazineSprite = new MagazineSprite2(context, engine, this,
                magazineController, commonInfo, overlay, listViewLayout,
                titleGridLayout);
        magazineSprite.setListener(spriteCallback);
        magazineSprite.addListener(new MagazineEventListener());
        magazineSprite.setGestureListener(callback);
        magazineSprite.setName("Tab4");
        magazineSprite.setGridsEnabled(!isFirstRun);
        // Magazine, tab 3. Several methods skip or treat index 3 specially because of this slot.
        items.add(magazineSprite);
    }

    /**
     * 戻る処理が保留中かどうかを返します。
     *
     * @return 保留中の場合は true
     */
    private boolean isPendingBack() {
        return pendingBack;
    }

    /**
     * データ取得スレッドを止めます.
     */
    public void flushBookData() {
        // No-op when no loader is set.
        if (bookData != null) {
            bookData.stopDataSourceThread();
        }
    }

    /**
     * タブ状態を更新します.
     */
    public void checkTabState() {
        updateTabState();
    }

    /**
     * 各タブのスクロール位置を返します。
     *
     * @return スクロール位置
     */
    public float[] getScrollPositions() {
        // One entry per tab in items order, so index 3 is the magazine. Returns null only when
        // items is null.
        List<BasicSprite> list = items;
        if (null != list) {
            int size = list.size();
            float[] poss = new float[size];
            for (int i = 0; i < size; i++) {
                poss[i] = items.get(i).getProgress();
            }
            return poss;
        }
        return null;
    }

    /**
     * 各タブのスクロール位置を復元します。
     *
     * @param positionsFlag スクロール位置
     * @param bookId 本のID
     */
    public void restoreScrollPositions(float[] positionsFlag, String bookId) {
        // Pairs values by index up to the shorter of the two lengths. The magazine entry is
        // applied only when bookId is null or empty, so with a pending book id its saved position
        // is skipped.
        if (null != positionsFlag && null != items) {
            for (int i = 0; i < positionsFlag.length && i < items.size(); i++) {
                // 雑誌は本のIDが無い場合のみ復元します
                if (3 != i) {
                    items.get(i).onLevelChanged(positionsFlag[i]);
                } else {
                    if (null == bookId || bookId.equals("")) {
                        items.get(i).onLevelChanged(positionsFlag[i]);
                    }
                }
            }
        }
    }

    /**
     * タブを選択します。
     *
     * @param index 選択するタブ
     */
    public void selectTab(int index) {
        // Always animates. switchTab has the full sequence.
        switchTab(index, true);
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onItemSelected(int)
     */
    @Override
    public void onItemSelected(int index) {
        // Starts loading data for the tab. onSnapFinished and reloadItems both pass the chosen
        // index here.
        if (bookData != null) {
            bookData.startReplaceData(index);
        }
    }

    /**
     * タブを切り替えます。
     *
     * @param index 選択するタブ
     * @param isAni アニメーションする場合は true
     */
    public void switchTab(int index, boolean isAni) {
        // The ring is arranged around the target before the listener is told and the animation
        // starts. tabListener is used here without a null check, so it must be set before any
        // switch, including the one from onLayout.
        arrangeItems(index);
        tabListener.onIndexFlag(index, isAni);
        animateToIndex(index, 0, null);

        List<BasicSprite> list = items;
        // An index at or beyond the list size still arranges and animates the ring but skips
        // attaching the tabs to a selection.
        if (list != null && index < list.size()) {
            BasicSprite selected = items.get(index);
            for (BasicSprite sp : items) {
                // Every child that is this package's TabSprite is attached to the newly selected
                // tab, including the selected tab itself.
                if (sp instanceof jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) {
                    ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) sp).attach(selected);
                }
            }
        }
    }

    /**
     * 基本セットを再読み込みします.
     */
    public void applyBookOrderD() {
        // Each applyBookOrder variant reloads one or more sets and then calls finishRefresh to
        // complete the refresh. All of them run on the caller's thread and do nothing without a
        // loader.
        if (bookData != null) {
            bookData.refreshBaseSet();
            bookData.finishRefresh();
        }
    }

    /**
     * 全件セットを再読み込みします.
     */
    public void applyBookOrderF() {
        if (bookData != null) {
            // Full set only, followed by finishRefresh.
            bookData.refreshFullSet();
            bookData.finishRefresh();
        }
    }

    /**
     * 第3のセットを再読み込みします.
     * 
     * @param isAscending
     *            フラグ更新の引数
     */
    public void applyBookOrderL(boolean isAscending) {
        if (bookData != null) {
            // The third set is reloaded first, then the flags are updated with isAscending, then
            // the refresh is finished.
            bookData.refreshSet3();
            bookData.updateAllFlags(isAscending);
            bookData.finishRefresh();
        }
    }

    /**
     * 第1・第2のセットを再読み込みします.
     */
    public void applyBookOrderH() {
        if (null != bookData) {
            // Sets 1 and 2 are reloaded in that order before finishing.
            bookData.refreshSet1();
            bookData.refreshSet2();
            bookData.finishRefresh();
        }
    }

    /**
     * 統合セットを再読み込みします.
     */
    public void applyBookOrderJ() {
        if (bookData != null) {
            // Merged set only, followed by finishRefresh.
            bookData.refreshMergedSet();
            bookData.finishRefresh();
        }
    }

    /**
     * 別スレッドで本棚データを入れ替えます.
     * 
     * @param isAscending
     *            フラグ更新の引数
     */
    public void replaceShelfDataAsync(final boolean isAscending) {
        // Stored in a field that the worker thread reads when it starts.
        shelfReplaceFlag = isAscending;
        // The loads run in a fixed order: base, merged, set 1, set 2, set 3, then flags. Before
        // each step the cancel signal is checked, and it is also passed into each load. Once
        // cancelDbProcess sets it, the remaining steps are skipped.
        final Thread dbThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    boolean ascending = shelfReplaceFlag;
                    if (bookData != null) {
                        // キャンセルされていない間だけ順に読み込む
                        if (dbCancelFlag != null && !dbCancelFlag.isCancelled()) {
                            bookData.refreshBaseSetWith(dbCancelFlag);
                        }
                        if (dbCancelFlag != null && !dbCancelFlag.isCancelled()) {
                            bookData.refreshMergedSetWith(dbCancelFlag);
                        }
                        if (dbCancelFlag != null && !dbCancelFlag.isCancelled()) {
                            bookData.refreshSet1With(dbCancelFlag);
                        }
                        if (dbCancelFlag != null && !dbCancelFlag.isCancelled()) {
                            bookData.refreshSet2With(dbCancelFlag);
                        }
                        if (dbCancelFlag != null && !dbCancelFlag.isCancelled()) {
                            bookData.refreshSet3With(dbCancelFlag);
                        }
                        if (dbCancelFlag != null && !dbCancelFlag.isCancelled()) {
                            bookData.updateAllFlags(ascending);
                        }
                        // finishRefresh runs even after a cancellation, so a cancelled replacement
                        // is still completed.
                        if (bookData != null) {
                            bookData.finishRefresh();
                        }
                    }
                } catch (Exception e1) {
                    // Any failure in a load step is logged and the remaining steps are dropped.
                    Logger.logError(TAG,
                            "exception replaceShelfData thread : ", e1);
                }
            }
        });

        // Starting the thread is guarded separately. A start failure is logged and no replacement
        // runs.
        try {
            dbThread.setName("replaceShelfData");
            dbThread.start();
        } catch (Exception e2) {
            Logger.logError(TAG,
                    "security exception or the thread has been started before : ",
                    e2);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The table helper's sprites are released before the base teardown, and the field is
        // cleared. onDispose goes through this same path.
        tableHelper.releaseSprites();
        tableHelper = null;
        super.onDestroy();
    }

    /**
     * DBアクセスのキャンセルを解除します。
     */
    public void cancelDbAccess() {
        // Reverses cancelDbProcess: the loader filter is turned off and the signal is cleared, so
        // the next replaceShelfDataAsync runs all of its steps.
        bookData.disableFilter();
        dbCancelFlag.setCancelled(false);
    }

    /**
     * ソート順を設定し、保存タスクを開始します。
     *
     * @param mode ソート順
     */
    public void applyTabMode(int mode) {
        // Only 0, 1 and 2 change sortOrder, and any other value keeps the previous order. The save
        // task is posted in every case, so it saves whatever sortOrder holds at that moment.
        switch (mode) {
        case 0:
            sortOrder = 0;
            break;
        case 1:
            sortOrder = 1;
            break;
        case 2:
            sortOrder = 2;
            break;
        default:
            break;
        }
        handler.sendEmptyMessage(MSG_START_TASK);
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first, tracked and uncancelled back event. pendingBack is cleared and a
        // type 1 state change is sent. ReloadListener turns that into updateTabState, which sets
        // pendingBack in mode 0 when DeskApp's home-activity check fails. In that case the key is
        // passed to the base class, and otherwise it is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled() && event.getRepeatCount() == 0) {
            setPendingBack(false);
            setState(1, null);
            // 状態変更の通知で戻る処理が保留された場合のみ親へ渡す
            if (isPendingBack()) {
                setPendingBack(false);
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 選択中の本をストアで検索します。
     */
    public void requestRefreshNext() {
        // Posts MSG_SEND_BOOK, which runs the store search for the selected book on the main
        // thread.
        handler.sendEmptyMessage(MSG_SEND_BOOK);
    }

    /**
     * 選択中の項目を上に移動します。
     */
    public void moveItemUp() {
        BasicSprite sprite = getSelectedItem();
        // Mode 1 is set for the action. updateCurrentTab at the end puts the mode back to 0 and
        // resets the tab.
        setMode(1, null);
        if (sprite instanceof DeskTableSprite) {
            DeskTableSprite table = (DeskTableSprite) sprite;
            table.onPageTurnStart();
            // The table path calls onPageTurnStart and then sends event 3, whatever the table's
            // state.
            sprite.onEvent(3, null);
        } else if (sprite instanceof MagazineSprite2) {
            // The magazine acts on states 1, 3 and 4. State 1 sends event 0, and states 3 and 4
            // send event 2. Any other state sends no event.
            int count = sprite.getCount();

            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            if (count == 1) {
                magazine.cancelListFling();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                magazine.cancelTitleGridSelection();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                magazine.cancelListFling();
                sprite.onEvent(2, null);
            }
        } else if (sprite instanceof FolderTableSprite2) {
            // Shelves follow the same state split as the magazine. States 1 and 3 show grid
            // loading, and state 4 prepares the folder.
            int count = sprite.getCount();

            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            if (count == 1) {
                shelf.showGridLoading();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                shelf.prepareFolder();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                shelf.showGridLoading();
                sprite.onEvent(2, null);
            }
        }
        // Returns the tab to its normal state and tells the listener: message 0, level 0, flag
        // true.
        updateCurrentTab();
    }

    /**
     * 選択中の項目を下に移動します。
     */
    public void moveItemDown() {
        // Same structure as moveItemUp. The table calls onPageTurnEnd, and the magazine and
        // shelves use their refresh actions for states 1 and 3 and their folder or title-grid
        // actions for state 4.
        BasicSprite sprite = getSelectedItem();
        setMode(1, null);
        if (sprite instanceof DeskTableSprite) {
            DeskTableSprite table = (DeskTableSprite) sprite;
            table.onPageTurnEnd();
            sprite.onEvent(3, null);
        } else if (sprite instanceof MagazineSprite2) {
            int count = sprite.getCount();

            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            if (count == 1) {
                magazine.refreshAfterSecretCheck();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                magazine.resetTitleGridSelection();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                magazine.refreshAfterSecretCheck();
                sprite.onEvent(2, null);
            }
        } else if (sprite instanceof FolderTableSprite2) {
            int count = sprite.getCount();

            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            if (count == 1) {
                shelf.onSecretRefresh();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                shelf.onSecretModeChanged();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                shelf.onSecretRefresh();
                sprite.onEvent(2, null);
            }
        }
        updateCurrentTab();
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#restoreData()
     */
    @Override
    public void restoreData() {
        // No-op without a loader.
        if (null != bookData) {
            bookData.restoreData();
        }
    }

    /**
     * ソート順を設定します。
     *
     * @param order ソート順
     */
    public void setSortOrder(int order) {
        // Values 0 to 2 go through applyOrder, which re-lays out every tab. The field is then set
        // to the raw argument, so an out-of-range value is stored without any layout change.
        // Example: order 5 skips applyOrder and sets sortOrder to 5, which onStop then saves.
        switch (order) {
        case 0:
            applyOrder(0);
            break;
        case 1:
            applyOrder(1);
            break;
        case 2:
            applyOrder(2);
            break;
        default:
            break;
        }
        sortOrder = order;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onResume()
     */
    @Override
    public void onResume() {
        // Downloads resume first. Each table view is then reset, and the magazine slot is skipped
        // by index.
        if (bookData != null) {
            bookData.resumeDownloads();
        }
        for (int i = 0; i < items.size(); i++) {
            // 雑誌タブは対象外
            if (3 == i) {
                continue;
            }
            BasicSprite sprite = items.get(i);
            // Among the slots visited, only the table at index 2 is a DeskTableSprite, so the
            // shelves are left as they are.
            if (sprite instanceof DeskTableSprite) {
                DeskTableSprite table = (DeskTableSprite) sprite;
                table.resetTableView();
            }
        }
        // Set on every resume.
        syncProgress = true;
    }

    /** Set once resetTabs has reset every table after a sync. */
    private boolean syncProgress;

    /** After a drag snaps to a tab, that tab is selected and its data is loaded. */
    @Override
    public void onSnapFinished() {
        onItemSelected(getSnapIndex());
    }

    /** Disposing the tab sprite releases what onDestroy releases. */
    @Override
    public void onDispose() {
        onDestroy();
    }

    /**
     * タブリスナーをセットします。
     *
     * @param listener セットするリスナ
     */
    public void setTabListener(TabCallback listener) {
        // Must be called before any tab switch, because switchTab uses the listener without
        // checking it.
        tabListener = listener;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#initialize()
     */
    @Override
    public void initialize() {
        // Sends message 4. beginDrag and table event type 3 (true) call this.
        if (tabListener != null) {
            tabListener.onMessage(4, null);
        }
    }

    /**
     * 現在のタブを再表示します.
     */
    public void refreshCurrentTab() {
        // The tab is first returned to normal, then given its own refresh: 3 redraws both magazine
        // views, 2 clears the table selection, and any other index is treated as a shelf.
        updateCurrentTab();
        if (null != items) {
            int currentTab = getCurrentTab();
            if (3 == currentTab) {
                ((MagazineSprite2) items.get(currentTab)).refreshBothViews();
            } else if (2 == currentTab) {
                ((DeskTableSprite) items.get(currentTab)).clearSelection();
            } else {
                ((FolderTableSprite2) items.get(currentTab)).refreshSprites();
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onStop()
     */
    @Override
    public void onStop() {
        // The base stop runs first. The order is then saved on the calling thread, not through
        // ReplaceDataTask.
        super.onStop();
        // ソート順の永続化
        if (null != settingsStore) {
            settingsStore.setValueFifteen(sortOrder);
        }
    }

    /**
     * 雑誌タブに本のIDをセットします。
     *
     * @param title 本のID
     */
    public void setMagazineTitle(String title) {
        // Null or empty titles are ignored. Otherwise the id is handed to the magazine slot as a
        // pending book.
        if (title != null && !title.equals("")) {
            if (null != items) {
                ((MagazineSprite2) items.get(3)).setPendingBookId(title);
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onSizeChanged(jp.co.welrirel.lib.display.RenderTarget, int, int)
     */
    @Override
    public void onSizeChanged(RenderTarget rt, int w, int h) {
        // Draw resources are reloaded for the new render target. A new FontSettings is created
        // before setSortOrder, so the save task posted through applyTabMode has a store to write
        // to. The stored order is then applied, every tab gets a touch-down, and the base size
        // change runs last.
        commonInfo.reload(rt, rt.getGL11());
        settingsStore = null;
        settingsStore = new FontSettings(getContext());
        setSortOrder(settingsStore.getValueFifteen());
        refreshAllSprites();
        super.onSizeChanged(rt, w, h);
    }

    /**
     * 現在のタブのオフセットを初期値に戻します.
     * 
     * @param sortOrder
     *            ソート順
     */
    public void resetOffset(int sortOrder) {
        // The offset slot is the snap index itself, without the mapping to slot 4 used by paging.
        // It is set to FLAG_ACTIVE, tab 1's scroll is reset to 0, and the loader gets the new sort
        // order.
        final int sortedIndex = getSnapIndex();
        ContentQueries.limits[sortedIndex] = ContentQueries.FLAG_ACTIVE;
        items.get(1).onLevelChanged(0.0F);
        if (bookData != null) {
            bookData.setSortOrder(sortOrder);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onDrawFrame(jp.co.welrirel.lib.display.RenderTarget, GL11)
     */
    @Override
    public void onDrawFrame(RenderTarget rt, GL11 gl) {
        // Drawing is left entirely to the base class.
        super.onDrawFrame(rt, gl);
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onLayout()
     */
    @Override
    public void onLayout() {
        // After the base layout, the current tab is re-selected without animation, but only when
        // selectedIndex is a valid slot.
        super.onLayout();
        if (selectedIndex >= 0) {
            if (selectedIndex < items.size()) {
                switchTab(selectedIndex, false);
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#beginDrag()
     */
    @Override
    protected void beginDrag() {
        
        // Before a drag starts, pending magazine list changes are flushed and both shelves finish
        // any folder edit. The listener then gets message 4 through initialize, and only after
        // that does the base drag begin.
        MagazineSprite2 magazineSprite2 = getMagazineSprite();
        if (null != magazineSprite2) {
            magazineSprite2.flushListChanges();
        }
        FolderTableSprite2 shelfSprite1 = getFirstShelfSprite();
        if (null != shelfSprite1) {
            shelfSprite1.finishFolderEdit();
        }
        FolderTableSprite2 shelfSprite2 = getSecondShelfSprite();
        if (null != shelfSprite2) {
            shelfSprite2.finishFolderEdit();
        }
        initialize();
        super.beginDrag();
    }

    /**
     * 選択中の本を共有します.
     */
    public void requestRefreshPrev() {
        // Posts MSG_SHARE_BOOK, which shares the selected book on the main thread.
        handler.sendEmptyMessage(MSG_SHARE_BOOK);
    }

    /**
     * 選択中の項目を開きます。
     */
    public void openSelectedItem() {
        BasicSprite sprite = getSelectedItem();
        setMode(1, null);
        ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem()).openSelectedItem();
        if (sprite instanceof DeskTableSprite) {
            // The table only gets event 3. The magazine and the shelves reset their list or grid
            // focus to index 0 according to their state.
            sprite.onEvent(3, null);
        } else if (sprite instanceof MagazineSprite2) {
            int count = sprite.getCount();

            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            if ((count == 1) || (count == 3)) {
                magazine.clearListSelection();
                magazine.getListView().scrollToItem(0);
            } else if (count == 4) {
                magazine.refreshTitleGrid();
                magazine.getTitleGridSprite().collapseTabs();
            }
        } else if (sprite instanceof FolderTableSprite2) {
            int count = sprite.getCount();

            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            if ((count == 1) || (count == 3)) {
                shelf.updateGridLayout();
                shelf.getGridSprite().setFocusIndex(0);
            } else if (count == 4) {
                shelf.closeFolderGrid();
                shelf.getFolderSprite().setFocusIndex(0);
            }
        }
        updateCurrentTab();
    }

    /**
     * 選択中の本の詳細を表示します.
     */
    public void requestLoadBooks() {
        // Posts MSG_SHOW_DETAIL, which opens the detail dialog for the selected book.
        handler.sendEmptyMessage(MSG_SHOW_DETAIL);
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#onItemSelected(int)
     */

    /**
     * 選択中のタブの処理が終わるまで待ちます。
     */
    public void waitForTask() {
        // Blocks the calling thread, polling every 100 ms until the selected tab reports it is no
        // longer selected. The progress dialog is posted once, on the first pass that finds the
        // tab still selected. If the tab is already unselected, only the hide message is sent.
        boolean showProgress = false;
        while (true) {
            if (!((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem()).isSelected()) {
                handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                break;
            }
            if (!showProgress) {
                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                showProgress = true;
            }
            try {
                // An interrupt ends the wait early and still posts the hide message, so the dialog
                // does not stay open.
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
                Logger.logError(TAG, "thread had been interrupted", e2);
                handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                break;
            }
        }
        // After the wait, the tab is returned to its normal state.
        updateCurrentTab();
    }

    /**
     * 読み込みを再開します.
     */
    public void restartLoading() {
        if (bookData != null) {
            bookData.restartLoading();
        }
    }

    /**
     * すべてのデータを再読み込みします.
     */
    public void refreshAllData() {
        if (bookData != null) {
            bookData.refreshAllData();
        }
    }

    /**
     * 選択をキャンセルします。
     */
    public void cancelSelection() {
        // Cancels the current action with event 2, then sets mode 1. Unlike the move actions, this
        // does not call updateCurrentTab.
        getSelectedItem().onEvent(2, null);
        setMode(1, null);
    }

    /**
     * すべてのタブをリセットします。
     */
    public void resetTabs() {
        // Mode 0 is set and message 0 is sent first. Each table then gets event 0, and each shelf
        // in STATE_SELECTED closes its grid. The magazine tab is left unchanged.
        setMode(0, null);

        if (null != tabListener) {
            tabListener.onMessage(0, null);
        }

        final int len = items.size();
        for (int i = 0; i < len; i++) {
            BasicSprite sprite = items.get(i);
            if (sprite instanceof DeskTableSprite) {
                sprite.onEvent(0, null);
            } else if (!(sprite instanceof MagazineSprite2)
                    && sprite instanceof FolderTableSprite2) {
                FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
                if (shelf.getCount() == FolderTableSprite2.STATE_SELECTED) {
                    shelf.requestGridClose();
                }
            }
        }

        // The listener gets level 0 and flag true, the same end state that updateCurrentTab
        // produces.
        if (null != tabListener) {
            tabListener.onLevel(0);
            tabListener.onFlag(true);
        }
        requestRedraw();
    }

    /**
     * 現在のタブを通常状態に戻します。
     */
    public void updateCurrentTab() {
        // Only the selected tab is reset. The table gets event 0 and onReset. The magazine handles
        // back and the shelves commit folder changes, but only in states 1, 3 and 4.
        setMode(0, null);
        BasicSprite sprite = getSelectedItem();
        if (sprite instanceof DeskTableSprite) {
            DeskTableSprite table = (DeskTableSprite) sprite;
            sprite.onEvent(0, null);
            table.onReset();
        } else if (sprite instanceof MagazineSprite2) {
            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            int count = sprite.getCount();
            if (count == 1) {
                magazine.handleBackAction();
            } else if (count == 4 || count == 3) {
                magazine.handleBackAction();
            }
        } else if (sprite instanceof FolderTableSprite2) {
            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            int count = sprite.getCount();
            if (count == 1) {
                shelf.handleFolderCommit();
            } else if (count == 4 || count == 3) {
                shelf.handleFolderCommit();
            }
        }

        // Tells the listener that the normal state is back: message 0, level 0, flag true.
        if (null != tabListener) {
            tabListener.onMessage(0, null);
            tabListener.onLevel(0);
            tabListener.onFlag(true);
        }
        requestRedraw();
    }

    /**
     * DB処理をキャンセルします。
     */
    public void cancelDbProcess() {
        // The loader filter is turned on and the shared signal is set. The replace thread checks
        // the signal before each step and skips the steps that remain.
        if (bookData != null) {
            Logger.logDebug(TAG, "cancelDBProcess!");
            bookData.enableFilter();
        }
        Logger.logDebug(TAG, "mDBCancelFlag -> true!");
        dbCancelFlag.setCancelled(true);
    }

    /**
     * リスナーのモードが 2 または 3 かどうかを返します。
     * 
     * @return 2 または 3 の場合は true
     */
    public boolean isTabStateSet() {
        // Without a listener the mode is NONE (-1), so the result is false.
        int mode;
        if (tabListener != null) {
            mode = tabListener.getMode();
        } else {
            mode = TabCallback.NONE;
        }
        return (mode == 2 || mode == 3);
    }

    /**
     * すべてのセットを消去します。
     */
    public void releaseBookData() {
        // No-op without a loader.
        if (bookData != null) {
            bookData.clearAllSets();
        }
    }

    /**
     * 雑誌タブの選択をすべて解除します。
     */
    public void refreshMagazineSprite() {
        // Clears every selection in the magazine slot.
        if (null != items) {
            ((MagazineSprite2) items.get(3)).resetAllSelections();
        }
    }

    /**
     * 選択中の項目を左に移動します。
     */
    public void moveItemLeft() {
        BasicSprite sprite = getSelectedItem();
        setMode(1, null);
        // The table is recycled and then sent event 3. The magazine and the shelves use their own
        // state-based actions with events 0 or 2.
        if (sprite instanceof DeskTableSprite) {
            sprite.onRecycle();
            sprite.onEvent(3, null);
        } else if (sprite instanceof MagazineSprite2) {
            int count = sprite.getCount();
            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            if (count == 1) {
                magazine.moveLeft();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                magazine.requestTitleGridRefresh();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                magazine.moveLeft();
                sprite.onEvent(2, null);
            }
        } else if (sprite instanceof FolderTableSprite2) {
            int count = sprite.getCount();
            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            if (count == 1) {
                shelf.requestDataRefresh();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                shelf.requestFolderReload();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                shelf.requestDataRefresh();
                sprite.onEvent(2, null);
            }
        }
        updateCurrentTab();
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#setMode(int, Object)
     */
    @Override
    public void setMode(int mode, Object rectFlag) {
        // Delegates to the base class. The move actions use mode 1 while they run and mode 0 once
        // the tab is reset.
        super.setMode(mode, rectFlag);
    }

    /**
     * 選択中の項目を右に移動します。
     */
    public void moveItemRight() {
        BasicSprite sprite = getSelectedItem();
        setMode(1, null);
        ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem()).update();
        if (sprite instanceof DeskTableSprite) {
            sprite.onEvent(3, null);
        } else if (sprite instanceof MagazineSprite2) {
            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            int count = sprite.getCount();
            if ((count == 1) || (count == 3)) {
                magazine.dismissListPopup();
            } else if (count == 4) {
                magazine.resetTitleGridLayout();
                sprite.onEvent(2, null);
            }
        } else if (sprite instanceof FolderTableSprite2) {
            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            int count = sprite.getCount();
            if ((count == 1) || (count == 3)) {
                shelf.layoutGrid();
            } else if (count == 4) {
                shelf.clearFolderSelection();
                sprite.onEvent(2, null);
            }
        }
        updateCurrentTab();
    }

    /**
     * 選択中の項目を後ろに移動します.
     */
    public void moveItemBack() {
        BasicSprite sprite = getSelectedItem();
        setMode(1, null);
        ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) getSelectedItem()).onResume();
        if (sprite instanceof DeskTableSprite) {
            // The table's onResume is its sprite resume only; its menu entry 4 is saveCurrentIndex.
            ((DeskTableSprite) sprite).saveCurrentIndex();
            sprite.onEvent(3, null);
        } else if (sprite instanceof FolderTableSprite2) {
            int count = sprite.getCount();
            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            if ((count == 1) || (count == 3)) {
                shelf.requestSelectedPage();
                shelf.getGridSprite().setFocusIndex(1);
            } else if (count == 4) {
                shelf.openSelectedFolder();
                shelf.getFolderSprite().setFocusIndex(1);
            }

        } else if (sprite instanceof MagazineSprite2) {
            int count = sprite.getCount();
            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            if ((count == 1) || (count == 3)) {
                magazine.removeSelectedBook();
                magazine.getListView().setFocusIndex(1);
            } else if (count == 4) {
                magazine.openSelectedTitle();
                magazine.getTitleGridSprite().setFocusIndex(1);
            }
        }
        updateCurrentTab();
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#registerDrawables(jp
     * .co.sharp.lib.display.RenderTarget,
     * jp.co.welrirel.lib.display.RenderTarget.DisplayEvent)
     */
    @Override
    public void registerDrawables(RenderTarget rt, RenderTarget.DisplayEvent event) {
        // This sprite registers itself in both lists before its tabs. All drawables are added
        // before any touchable.
        event.drawables.add(this);
        event.touchables.add(this);
        for (BasicSprite sprite : items) {
            event.drawables.add(sprite);
        }
        for (BasicSprite sprite : items) {
            event.touchables.add(sprite);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#finishReload()
     */
    @Override
    protected void finishReload() {
        // After the base reload finishes, the listener's loading indicator is turned off.
        super.finishReload();
        if (tabListener != null) {
            tabListener.onLoading(false);
        }
    }

    /**
     * リスナーにロード状態を通知します。
     * 
     * @param selected
     *            ロード中の場合は true
     */
    public void setShelfVisible(boolean selected) {
        // Only forwards the flag to onLoading and does nothing else.
        if (tabListener != null) {
            tabListener.onLoading(selected);
        }
    }

    /**
     * 各タブのスクロール位置を返します。
     * 
     * @return テーブルスプライト
     */
    public DeskTableSprite getTableSprite() {
        // Fixed slot 2. Returns null only when items is empty.
        if (items.size() > 0) {
            return (DeskTableSprite) items.get(2);
        } else {
            return null;
        }
    }

    /**
     * 雑誌タブで選択中のタイトルを取得します。
     * 
     * @return 雑誌タイトル
     */
    public String getMagazineTitle() {
        if (null != items) {
            // Returns the name of the item selected in the magazine slot. It returns null only
            // when items is null.
            return ((MagazineSprite2) items.get(3)).getSelectedItemName();
        } else {
            return null;
        }
    }

    /**
     * 現在のタブを取得します。
     * 
     * @return 現在のタブ。未選択の場合は 0
     */
    public int getCurrentTab() {
        // Any negative selection, such as -1 for no selection, is reported as tab 0.
        if (selectedIndex >= 0) {
            return selectedIndex;
        }
        return 0;
    }

    /**
     * 各タブに通知します。
     */
    public void onRefresh() {
        // Sends onTouch to every child that is this package's TabSprite.
        for (BasicSprite sp : items) {
            if (sp instanceof jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) {
                ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) sp).onTouch();
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#clearOverlay()
     */
    @Override
    public void clearOverlay() {
        // Sends message 0 to clear the overlay. Table event type 3 (false) calls this.
        if (null != tabListener) {
            tabListener.onMessage(0, null);
        }
    }

    /**
     * リスナーのモードに応じてタブの状態を更新します。
     */
    public void updateTabState() {
        // Mode 0 decides whether the back key is taken over. Modes 1 and 4 reset the current tab,
        // mode 2 backs out of a shelf or magazine action, and mode 3 waits for the selected tab's
        // task. The mode is NONE when no listener is set, which falls through to default.
        BasicSprite sprite = getSelectedItem();
        int mode;
        if (tabListener != null) {
            mode = tabListener.getMode();
        } else {
            mode = TabCallback.NONE;
        }
        switch (mode) {
        case 0:
            boolean enabled = sprite.isEnabled();
            int state;
            if (tabListener != null) {
                state = tabListener.getState();
            } else {
                state = TabCallback.NONE;
            }
            // Does nothing while the selected tab is enabled or the listener reports a non-zero
            // state. Otherwise pendingBack is set when DeskApp's home-activity check fails, and
            // onKeyDown then passes the key to the base class.
            if (enabled || (state != 0)) {
                return;
            }
            if (!((DeskApp) context).checkHomePreActivities()) {
                setPendingBack(true);
            }
            break;
        case 1:
            updateCurrentTab();
            break;
        case 2:
            // Only the shelves and the magazine take the lighter path below. The table, or no
            // selection, gets the full updateCurrentTab.
            if ((selectedIndex != 3) && (selectedIndex != 0)
                    && (selectedIndex != 1)) {
                updateCurrentTab();
                break;
            }
            // Mode 0 is set and the listener gets message 0. The shelf or magazine then commits or
            // handles back, and the listener ends with level 0 and flag true.
            setMode(0, null);
            if (tabListener != null) {
                tabListener.onMessage(0, null);
            }
            BasicSprite sp = getSelectedItem();
            if (sp instanceof MagazineSprite2) {
                ((MagazineSprite2) getSelectedItem()).handleBackAction();
            } else if (sp instanceof FolderTableSprite2) {
                ((FolderTableSprite2) getSelectedItem()).handleFolderCommit();
            }
            if (tabListener != null) {
                tabListener.onLevel(0);
                tabListener.onFlag(true);
            }
            break;
        case 3:
            // This blocks until the selected tab finishes, so a mode 3 update does not return
            // until then.
            waitForTask();
            break;
        case 4:
            updateCurrentTab();
            break;
        default:
            break;
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#reloadItems(int)
     */
    @Override
    protected void reloadItems(int selectedIndex) {
        // A reload with no selection is ignored. Otherwise the base reload runs, data loading
        // starts for the tab, and every tab is attached to it. The listener is reset and the
        // overlay is updated for that index.
        if (selectedIndex == -1) {
            return;
        }
        super.reloadItems(selectedIndex);
        onItemSelected(selectedIndex);
        final BasicSprite sprite = items.get(selectedIndex);
        for (BasicSprite sp : items) {
            if (sp instanceof jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) {
                ((jp.co.welrirel.exapps.deskapp.app.sprite.tab.TabSprite) sp).attach(sprite);
            }
        }
        if (null != tabListener) {
            tabListener.onReset();
        }
        updateTabView(selectedIndex);
    }

    /**
     * 選択中の項目を前に移動します.
     */
    public void moveItemForward() {
        BasicSprite sprite = getSelectedItem();
        setMode(1, null);
        if (sprite instanceof DeskTableSprite) {
            DeskTableSprite table = (DeskTableSprite) sprite;
            // The table saves its current page and then gets event 3. The magazine and the shelves
            // act on states 1, 3 and 4 as the other move actions do.
            table.saveCurrentPage();
            sprite.onEvent(3, null);
        } else if (sprite instanceof MagazineSprite2) {
            int count = sprite.getCount();
            MagazineSprite2 magazine = (MagazineSprite2) sprite;
            if (count == 1) {
                magazine.moveForward();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                magazine.requestGridClose();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                magazine.moveForward();
                sprite.onEvent(2, null);
            }
        } else if (sprite instanceof FolderTableSprite2) {
            int count = sprite.getCount();
            FolderTableSprite2 shelf = (FolderTableSprite2) sprite;
            if (count == 1) {
                shelf.requestGridReload();
                sprite.onEvent(0, null);
            } else if (count == 4) {
                shelf.reloadFolder();
                sprite.onEvent(2, null);
            } else if (count == 3) {
                shelf.requestGridReload();
                sprite.onEvent(2, null);
            }
        }
        updateCurrentTab();

    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite#reloadAllItems()
     */
    @Override
    protected void reloadAllItems() {
        // 雑誌タブは状態が 0 の場合のみロード中にする
        if (getSnapIndex() == 3) {
            // On the magazine slot, loading is shown only while that tab reports state 0. Every
            // other tab always shows loading.
            if (getSelectedItem().getCount() == 0) {
                if (tabListener != null) {
                    tabListener.onLoading(true);
                }
            }
        } else {
            if (tabListener != null) {
                tabListener.onLoading(true);
            }
        }
    }

    /**
     * 読み込みを開始します.
     */
    public void flushBookDataAsync() {
        // No-op without a loader.
        if (bookData != null) {
            bookData.startLoading();
        }
    }

    /** 状態変更を受けてタブ状態を更新するリスナー。 */
    private class ReloadListener implements ValueListener {
        @Override
        public void onValueChanged(int type, Object obj) {
            // Only type 1, sent through setState, triggers a tab-state update. Other types are
            // ignored.
            if (type == 1) {
                updateTabState();
            }
        }
    }

    /** 本棚タブのイベントリスナー。 */
    private class ShelfEventListener implements ValueListener {
        @Override
        public void onValueChanged(int type, Object obj) {
            // Shelf events are handled only while a shelf tab (0 or 1) is selected. shelfIndex
            // follows selectedIndex rather than the shelf that raised the event.
            if (selectedIndex > 1) {
                return;
            }
            int shelfIndex;
            if (selectedIndex == 1) {
                shelfIndex = 1;
            } else {
                shelfIndex = 0;
            }
            FolderTableSprite2 shelf = (FolderTableSprite2) getSelectedItem();
            // processMsg is used only by the progress dialogs in cases 20 and 23.
            String processMsg = context.getResources().getString(
                    ResourceIds.StringIds.processingMessage);
            switch (type) {
            case 4: {
                // The menu is made visible, the index goes to the listener, and the overlay
                // follows the tab at the front of the ring.
                Integer index = (Integer) obj;
                viewController.setMenuVisible(true);
                if (tabListener != null) {
                    tabListener.onIndex(index);
                }
                updateTabView(getTargetIndex());
                break;
            }
            case 5: {
                // Forwarded only when the state is for tab 0.
                TabState state = (TabState) obj;
                if (state != null && state.tabIndex == 0 && tabListener != null) {
                    tabListener.onToggle(state.selected);
                }
                break;
            }
            case 7:
                if (tabListener != null) {
                    tabListener.onMessage(4, null);
                }
                break;
            case 8:
                if (tabListener != null) {
                    tabListener.onMessage(0, null);
                }
                break;
            case 9: {
                // Handles an item tap. If a title is found for the book's label id, an intent
                // built from that title is launched, the content is marked deleted, and the method
                // returns. A missing activity falls back to a chooser for a URL built from the
                // same title. Any other failure shows an error dialog whose code is "1" plus
                // nNewsId. For example, it reads 175001 when building the intent throws and 175002
                // when starting it throws.
                TabItem item = (TabItem) obj;
                String appName = ContentQueries.findNewsTitle(context, item.book.getLabelBookId());
                String nNewsId = String.valueOf(75001);
                if (appName != null) {
                    try {
                        Intent intent = DeskAppUtil.createNikkeiIntent(appName);
                        nNewsId = String.valueOf(75002);
                        context.startActivity(intent);
                        ContentQueries.markContentDeleted(context, item.book.getLabelBookId());
                        // Returns without the final requestRedraw, unlike the magazine version,
                        // which breaks out of the switch.
                        return;
                    } catch (ActivityNotFoundException e) {
                        // アプリが無い場合はURLで開く
                        try {
                            String webUrl = DeskAppUtil.getNikkeiUrl(appName);
                            DeskAppUtil.openWithChooser(getContext(), webUrl);
                        } catch (Exception e2) {
                            ((DeskApp) context).setAllDisable(false);
                            refreshCurrentTab();
                        }
                        return;
                    } catch (Exception e) {
                        ((DeskApp) context).setAllDisable(false);
                        refreshCurrentTab();
                        String errHead = context.getString(ResourceIds.StringIds.errorDialogTitle);
                        String errMsg1 = context.getString(ResourceIds.StringIds.errorCodePrefix);
                        String errMsg2 = context.getString(ResourceIds.StringIds.errorCodeSuffix);
                        String errMsg = context.getString(ResourceIds.StringIds.errorDialogMessage)
                                + errMsg1 + "1" + nNewsId + errMsg2;
                        ((DeskApp) context).showDialog(errHead, errMsg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, null, null);
                        break;
                    }
                }
                // When the item asks for a periodical check and DeskApp reports a change, the
                // magazine store view is refreshed and the UI re-enabled, and the book is not
                // opened.
                if (item.checkPeriodical && ((DeskApp) context).isPeriodicalChanged()) {
                    magazineController.getStore().refreshView();
                    ((DeskApp) context).setAllDisable(false);
                    break;
                }
                // A non-zero action on a book still to download means download control. -1 shows
                // any error status, 2 cancels and 1 starts. Other non-zero values only refresh the
                // tab.
                if (item.book.isDownloadable() && item.action != 0) {
                    ((DeskApp) context).setAllDisable(false);
                    // Download status and download control go through the magazine controller's
                    // store, even for shelf items.
                    refreshCurrentTab();
                    int action = item.action;
                    // For action -1, a status of 0 shows nothing. Otherwise -1 and -2 each select
                    // their own message, and any other non-zero status keeps the generic download
                    // error message. Example: status -2 shows downloadErrorTitle with
                    // downloadStatusFailureMessage.
                    if (action == -1) {
                        int errorStatus = magazineController.getStore().getDownloadStatus(item.book.getLabelBookId());
                        if (errorStatus != 0) {
                            String titleText = context.getString(ResourceIds.StringIds.downloadErrorTitle);
                            String messageText = context.getString(ResourceIds.StringIds.downloadErrorMessage);
                            if (errorStatus == -1) {
                                messageText = context.getString(ResourceIds.StringIds.downloadStatusErrorMessage);
                            } else if (errorStatus == -2) {
                                messageText = context.getString(ResourceIds.StringIds.downloadStatusFailureMessage);
                            } else {
                                titleText = context.getString(ResourceIds.StringIds.downloadErrorTitle);
                            }
                            ((DeskApp) context).showDialog(titleText, messageText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, null, null);
                        }
                        break;
                    }
                    if (action == 2) {
                        magazineController.getStore().restartDownload(item.book.getLabelBookId());
                        break;
                    }
                    if (action == 1) {
                        magazineController.getStore().startDownloadFor(item.book.getLabelBookId());
                    }
                    break;
                }
                ((DeskApp) context).openBook(item.book);
                // Reached only when the book had no launch title, no periodical change and no
                // download action, and it has just been opened.
                Logger.logInfo(TAG, "One item ", -1, " is clicked.");
                break;
            }
            case 10: {
                // An item was held. The state is stamped with the shelf index before the listener
                // gets message 1. Mode 1, level 2 and flag false are the opposite of the reset
                // that updateCurrentTab performs.
                TabState state = (TabState) obj;
                state.tabIndex = shelfIndex;
                if (tabListener != null) {
                    tabListener.onMessage(1, state);
                }
                setMode(1, null);
                if (tabListener != null) {
                    tabListener.onLevel(2);
                    tabListener.onFlag(false);
                }
                break;
            }
            case 11: {
                // Opens DeskApp's out-of-time dialog for the held book.
                TabBookHolder holder = (TabBookHolder) obj;
                ((DeskApp) context).openOutTimeDialog(holder.book);
                break;
            }
            case 12: {
                // Gesture events 12, 13, 19, 20, 21 and 23 follow one pattern: the gesture goes to
                // the controller for shelfIndex, and then the selected shelf commits folder
                // changes.
                TabState state = (TabState) obj;
                if (shelfIndex == 0) {
                    firstShelfController.notifyTap(state.selectedIndex, state.status);
                } else {
                    secondShelfController.notifyTap(state.selectedIndex, state.status);
                }
                shelf.handleFolderCommit();
                break;
            }
            case 13: {
                TabState state = (TabState) obj;
                if (shelfIndex == 0) {
                    firstShelfController.notifyFlick(state.selectedIndex, state.status);
                } else {
                    secondShelfController.notifyFlick(state.selectedIndex, state.status);
                }
                shelf.handleFolderCommit();
                break;
            }
            case 16:
                // Loading is shown only while this sprite is visible. The overlay then follows the
                // tab at the front of the ring.
                if (tabListener != null && visible) {
                    tabListener.onLoading(true);
                }
                updateTabView(getTargetIndex());
                break;
            case 17:
                // A null level is ignored. Otherwise the tabs get the level as a mode, and any
                // shelf, table or magazine that is not ready is nudged.
                if (obj != null) {
                    Integer level = (Integer) obj;
                    refreshTabs(level);
                    refreshFolderAndTables();
                }
                break;
            case 18: {
                // The second shelf's store is used only when tab 1 is selected, and the view is
                // refreshed only when DeskApp reports a periodical change.
                if (((DeskApp) getContext()).isPeriodicalChanged()) {
                    DataLoader store = firstShelfController.getStore();
                    if (shelfIndex == 1) {
                        store = secondShelfController.getStore();
                    }
                    store.refreshView();
                }
                updateTabView(getTargetIndex());
                break;
            }
            case 19: {
                TabState state = (TabState) obj;
                if (shelfIndex == 0) {
                    firstShelfController.notifyPress(state.selectedIndex, state.status);
                } else {
                    secondShelfController.notifyPress(state.selectedIndex, state.status);
                }
                shelf.handleFolderCommit();
                break;
            }
            case 20: {
                TabState state = (TabState) obj;
                // The progress dialog opens only when the shelf is editing or active and secret
                // mode is on. The drop case below opens it without checking secret mode.
                boolean secretModeOn = ((DeskApp) context).isSecretModeOn();
                if ((shelf.getCount() == FolderTableSprite2.STATE_EDITING || shelf.getCount() == FolderTableSprite2.STATE_ACTIVE) && secretModeOn) {
                    ((DeskApp) context).openProgressDialog(processMsg);
                }
                if (shelfIndex == 0) {
                    firstShelfController.notifyLongPress(state.selectedIndex, state.status);
                } else {
                    secondShelfController.notifyLongPress(state.selectedIndex, state.status);
                }
                shelf.handleFolderCommit();
                break;
            }
            case 21: {
                TabState state = (TabState) obj;
                if (shelfIndex == 0) {
                    firstShelfController.notifyMove(state.selectedIndex, state.status);
                } else {
                    secondShelfController.notifyMove(state.selectedIndex, state.status);
                }
                shelf.handleFolderCommit();
                break;
            }
            case 22:
                if (tabListener != null) {
                    tabListener.onLoading(false);
                }
                updateTabView(getTargetIndex());
                break;
            case 23: {
                TabState state = (TabState) obj;
                // A drop opens the progress dialog whenever the shelf is editing or active.
                if (shelf.getCount() == FolderTableSprite2.STATE_EDITING || shelf.getCount() == FolderTableSprite2.STATE_ACTIVE) {
                    ((DeskApp) context).openProgressDialog(processMsg);
                }
                if (shelfIndex == 0) {
                    firstShelfController.notifyDrop(state.selectedIndex, state.status);
                } else {
                    secondShelfController.notifyDrop(state.selectedIndex, state.status);
                }
                shelf.handleFolderCommit();
                break;
            }
            case 24:
                if (tabListener != null) {
                    // Event 24 sends onCount(-1), and event 25 sends the current selection.
                    tabListener.onCount(-1);
                }
                break;
            case 25:
                if (tabListener != null) {
                    tabListener.onCount(selectedIndex);
                }
                break;
            case 26:
            case 28:
                // Forward paging from a shelf runs only on tab 1 and only when the magazine
                // store's recently set reports a next item. Backward paging below has no such
                // check, because the handler stops at offset 0.
                if (selectedIndex == 1 && magazineController.getStore().getDataSet(DataLoader.SET_RECENTLY).hasNext()) {
                    handler.sendEmptyMessage(MSG_NEXT_PAGE);
                }
                break;
            case 27:
            case 29:
                if (selectedIndex == 1) {
                    handler.sendEmptyMessage(MSG_PREV_PAGE);
                }
                break;
            default:
                break;
            }
            // Every handled shelf event ends with a redraw, except the early returns in the tap
            // case.
            requestRedraw();
        }
    }

    /** テーブルタブのイベントリスナー。 */
    private class TableEventListener implements ValueListener {
        @Override
        public void onValueChanged(int type, Object obj) {
            switch (type) {
            case 0: {
                // An item was held on the table. The state is stamped with the selected index, but
                // only for tabs 0 to 2; the magazine or no selection returns at once. The table
                // then gets event 1 and onItemHeld, between the listener's mode and level updates.
                TabState state = (TabState) obj;
                int tabIndex;
                switch (selectedIndex) {
                case 0:
                    tabIndex = 0;
                    break;
                case 1:
                    tabIndex = 1;
                    break;
                case 2:
                    tabIndex = 2;
                    break;
                default:
                    return;
                }
                if (tabIndex == -1) {
                    Logger.logInfo(TAG, "Data's flag is error. ", state.toString(),
                            " Current sprite = ", selectedIndex);
                    return;
                }
                state.tabIndex = tabIndex;
                if (tabListener != null) {
                    tabListener.onMessage(1, state);
                }
                BasicSprite sprite = getSelectedItem();
                sprite.onEvent(1, null);
                setMode(1, null);
                if (tabListener != null) {
                    tabListener.onLevel(2);
                    tabListener.onFlag(false);
                }
                ((DeskTableSprite) sprite).onItemHeld();
                break;
            }
            case 1: {
                TabState state = (TabState) obj;
                // tabIndex 0 forwards a toggle and tabIndex 2 forwards a visibility change, both
                // with the state's selected flag.
                if (state != null && state.tabIndex == 0 && tabListener != null) {
                    tabListener.onToggle(state.selected);
                }
                if (state != null && state.tabIndex == 2 && tabListener != null) {
                    tabListener.onVisible(state.selected);
                }
                break;
            }
            case 3:
                // True applies the orientation setting and sends message 4 through initialize.
                // False finishes the orientation and clears the overlay with message 0.
                if ((Boolean) obj) {
                    applyOrientationSetting();
                    initialize();
                    break;
                }
                finishOrientation();
                clearOverlay();
                break;
            case 4: {
                // The listener gets the index, and the overlay follows the tab at the front of the
                // ring.
                Integer index = (Integer) obj;
                if (tabListener != null) {
                    tabListener.onIndex(index);
                }
                updateTabView(getTargetIndex());
                break;
            }
            case 5:
                // The layout info is forwarded only while this sprite is visible.
                if (tabListener != null && visible) {
                    tabListener.onItemSelected((DeskTableSprite.LayoutInfo) obj);
                }
                break;
            case 6: {
                Integer value = (Integer) obj;
                if (tabListener != null) {
                    tabListener.onInteger(value);
                }
                break;
            }
            case 7: {
                Boolean flag = (Boolean) obj;
                // A false value is always forwarded. A true value is forwarded only while visible.
                // Example: true while hidden leaves the indicator unchanged, and false while
                // hidden turns it off.
                if (tabListener != null && (!flag || flag && visible)) {
                    tabListener.onLoading(flag);
                }
                break;
            }
            case 8:
                // Same handling as shelf event 17: the level is applied as a mode to the tabs, and
                // tabs that are not ready are nudged.
                if (obj != null) {
                    Integer level = (Integer) obj;
                    refreshTabs(level);
                    refreshFolderAndTables();
                }
                break;
            case 26:
                // Table paging runs only on tab 2. Forward paging also needs the magazine store's
                // favorite set to report a next item.
                if (selectedIndex == 2 && magazineController.getStore().getDataSet(DataLoader.SET_FAVORITE).hasNext()) {
                    handler.sendEmptyMessage(MSG_NEXT_PAGE);
                }
                break;
            case 27:
                // Backward table paging is bounded in the handler by offset 0, not here.
                if (selectedIndex == 2) {
                    handler.sendEmptyMessage(MSG_PREV_PAGE);
                }
                break;
            default:
                break;
            }
            requestRedraw();
        }
    }

    /** 雑誌タブのイベントリスナー。 */
    private class MagazineEventListener implements ValueListener {
        @Override
        public void onValueChanged(int type, Object obj) {
            // The online flag is forwarded whichever tab is shown, before the tab check below.
            if (type == 5) {
                Boolean online = (Boolean) obj;
                if (tabListener != null) {
                    tabListener.onBoolean(online);
                }
            }
            // 以降は雑誌タブ表示中のみ処理する
            if (selectedIndex != 3) {
                return;
            }
            // The cast holds because every later case runs only while the magazine slot, index 3,
            // is selected.
            MagazineSprite2 sprite = (MagazineSprite2) getSelectedItem();
            String processMsg = context.getResources().getString(
                    ResourceIds.StringIds.processingMessage);
            switch (type) {
            case 7:
                if (tabListener != null) {
                    tabListener.onMessage(4, null);
                }
                break;
            case 8:
                if (tabListener != null) {
                    tabListener.onMessage(0, null);
                }
                break;
            // Same tap flow as the shelf version. Here a successful launch breaks out of the
            // switch, so requestRedraw still runs.
            case 9: {
                TabItem item = (TabItem) obj;
                String appName = ContentQueries.findNewsTitle(context, item.book.getLabelBookId());
                String nNewsId = String.valueOf(75001);
                if (appName != null) {
                    try {
                        Intent intent = DeskAppUtil.createNikkeiIntent(appName);
                        nNewsId = String.valueOf(75002);
                        context.startActivity(intent);
                        ContentQueries.markContentDeleted(context, item.book.getLabelBookId());
                        break;
                    } catch (ActivityNotFoundException e) {
                        // アプリが無い場合はURLで開く
                        try {
                            String webUrl = DeskAppUtil.getNikkeiUrl(appName);
                            DeskAppUtil.openWithChooser(getContext(), webUrl);
                        } catch (Exception e2) {
                            ((DeskApp) context).setAllDisable(false);
                            refreshCurrentTab();
                        }
                        break;
                    } catch (Exception e) {
                        ((DeskApp) context).setAllDisable(false);
                        refreshCurrentTab();
                        String errHead = context.getString(ResourceIds.StringIds.errorDialogTitle);
                        String errMsg1 = context.getString(ResourceIds.StringIds.errorCodePrefix);
                        String errMsg2 = context.getString(ResourceIds.StringIds.errorCodeSuffix);
                        String errMsg = context.getString(ResourceIds.StringIds.errorDialogMessage)
                                + errMsg1 + "1" + nNewsId + errMsg2;
                        ((DeskApp) context).showDialog(errHead, errMsg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, null, null);
                        break;
                    }
                }
                if (item.checkPeriodical && ((DeskApp) context).isPeriodicalChanged()) {
                    magazineController.getStore().refreshView();
                    ((DeskApp) context).setAllDisable(false);
                    break;
                }
                // A downloadable book with a non-zero action is routed to download control,
                // exactly as in the shelf listener, and is not opened.
                if (item.book.isDownloadable() && item.action != 0) {
                    ((DeskApp) context).setAllDisable(false);
                    refreshCurrentTab();
                    int action = item.action;
                    if (action == -1) {
                        int errorStatus = magazineController.getStore().getDownloadStatus(item.book.getLabelBookId());
                        if (errorStatus != 0) {
                            String titleText = context.getString(ResourceIds.StringIds.downloadErrorTitle);
                            String messageText = context.getString(ResourceIds.StringIds.downloadErrorMessage);
                            if (errorStatus == -1) {
                                messageText = context.getString(ResourceIds.StringIds.downloadStatusErrorMessage);
                            } else if (errorStatus == -2) {
                                messageText = context.getString(ResourceIds.StringIds.downloadStatusFailureMessage);
                            } else {
                                titleText = context.getString(ResourceIds.StringIds.downloadErrorTitle);
                            }
                            ((DeskApp) context).showDialog(titleText, messageText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, null, null);
                        }
                        break;
                    }
                    if (action == 2) {
                        magazineController.getStore().restartDownload(item.book.getLabelBookId());
                        break;
                    }
                    if (action == 1) {
                        magazineController.getStore().startDownloadFor(item.book.getLabelBookId());
                    }
                    break;
                }
                ((DeskApp) context).openBook(item.book);
                Logger.logInfo(TAG, "One item ", -1, " is clicked.");
                break;
            }
            case 10: {
                TabState state = (TabState) obj;
                // The magazine always stamps tab index 3 before notifying the listener of the held
                // item.
                state.tabIndex = 3;
                if (tabListener != null) {
                    tabListener.onMessage(1, state);
                }
                setMode(1, null);
                if (tabListener != null) {
                    tabListener.onLevel(2);
                    tabListener.onFlag(false);
                }
                break;
            }
            case 11: {
                TabBookHolder holder = (TabBookHolder) obj;
                ((DeskApp) context).openOutTimeDialog(holder.book);
                break;
            }
            case 12: {
                TabState state = (TabState) obj;
                // Magazine gestures all go to the single magazine controller, followed by
                // handleBackAction on the tab.
                magazineController.notifyTap(state.selectedIndex, state.status);
                sprite.handleBackAction();
                break;
            }
            case 13: {
                TabState state = (TabState) obj;
                magazineController.notifyFlick(state.selectedIndex, state.status);
                sprite.handleBackAction();
                break;
            }
            case 16:
                if (tabListener != null && visible) {
                    tabListener.onLoading(true);
                }
                break;
            case 17:
                if (null != obj) {
                    Integer level = (Integer) obj;
                    refreshTabs(level);
                    refreshFolderAndTables();
                }
                break;
            case 18:
                if (((DeskApp) getContext()).isPeriodicalChanged()) {
                    magazineController.getStore().refreshView();
                }
                break;
            case 19: {
                TabState state = (TabState) obj;
                // A press opens the progress dialog in MODE_BOTH or MODE_LIST_ONLY. A long press
                // below also needs secret mode, and a drop does not.
                if (sprite.getCount() == MagazineSprite2.MODE_BOTH || sprite.getCount() == MagazineSprite2.MODE_LIST_ONLY) {
                    ((DeskApp) context).openProgressDialog(processMsg);
                }
                magazineController.notifyPress(state.selectedIndex, state.status);
                sprite.handleBackAction();
                break;
            }
            case 20: {
                TabState state = (TabState) obj;
                boolean secretModeOn = ((DeskApp) context).isSecretModeOn();
                if ((sprite.getCount() == MagazineSprite2.MODE_BOTH || sprite.getCount() == MagazineSprite2.MODE_LIST_ONLY) && secretModeOn) {
                    ((DeskApp) context).openProgressDialog(processMsg);
                }
                magazineController.notifyLongPress(state.selectedIndex, state.status);
                sprite.handleBackAction();
                break;
            }
            case 21: {
                TabState state = (TabState) obj;
                magazineController.notifyMove(state.selectedIndex, state.status);
                sprite.handleBackAction();
                break;
            }
            case 22:
                if (tabListener != null) {
                    tabListener.onLoading(false);
                }
                break;
            case 23: {
                TabState state = (TabState) obj;
                if (sprite.getCount() == MagazineSprite2.MODE_BOTH || sprite.getCount() == MagazineSprite2.MODE_LIST_ONLY) {
                    ((DeskApp) context).openProgressDialog(processMsg);
                }
                magazineController.notifyDrop(state.selectedIndex, state.status);
                sprite.handleBackAction();
                break;
            }
            case 24:
                if (tabListener != null) {
                    tabListener.onCount(-1);
                }
                break;
            case 25:
                if (tabListener != null) {
                    tabListener.onCount(selectedIndex);
                }
                break;
            default:
                break;
            }
            // Every magazine event handled while tab 3 is selected ends with a redraw.
            requestRedraw();
        }
    }
    /** The tab the ring is turning to, the one nearest the front; it may differ from selectedIndex. */
    private int getTargetIndex() { return getSnapIndex(); }

    /** The tool view's name for selectTab. */
    public void selectTabIndex(int index) { selectTab(index); }

    /** The tool view's name for onRefresh. */
    public void refreshInfo() { onRefresh(); }

    /** The group's name for onStop. */
    public void onStop2() { onStop(); }

    /** Tells the listeners of a state change; ReloadListener updates the tab state on type 1. */
    public void setState(int type, Object param) { notifyListeners(type, param); }

    /** True until the first run is over; MagazineSprite2 reads it. */
    public boolean isFirstRun() { return isFirstRun; }

    /** Hook for the group's onDetach; the tab sprite keeps nothing attached. */
    public void onDetach() { }

    /** Hook for the group's onAttach; the tab sprite keeps nothing attached. */
    public void onAttach() { }

    /** The tab shown now; the book table (tab 2, set slot 2) notifies only while it is shown. */
    public int getDisplayMode() { return selectedIndex; }

    /** No job calls DeskTabGroup.syncTabs, the only caller; it is kept so that the group compiles. */
    public void syncState() { }
}
