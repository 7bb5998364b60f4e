/*
 * Keeps an in-memory list of kind-3 bookmarks for ViewerContext's current path, alongside
 * BookmarkDao records and the BookmarkControl icon view. The constructor loads and sorts the
 * stored records, hands the kind-3 ones to BookmarkControl and wires the icon's click handler. A
 * tap, unless locked through setClickLocked, asks the listener for a confirmation dialog whose
 * positive button pops the icon's color and drops the matching item. saveBookmark pushes kind-3
 * entries to the control, replaces a same-colored item and upserts the record. Taps do nothing
 * until setListener supplies a listener, and the manager is unusable after release.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import app.viewer.callback.MediaCallback;
import app.viewer.error.ViewerException;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.Convert;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;

/**
 * ブックマークデータの、アクセスクラス
 *
 */
public class BookmarkManager implements MediaCallback {
    /**
     * ブックマークリスト
     */
    private ArrayList<BookmarkItem> bookmarkList;
    /**
     * コンテキスト
     */
    private Context context;
    /**
     * リスナー
     */
    private XmdfUIActivity.ShowDialogListener listener;
    /**
     * クリック抑止
     */
    private boolean clickLocked = false;

    /**
     * 初期化を行う。
     *
     * @param context コンテキストを設定する
     */
    public BookmarkManager(Context context) {
        // Field initializers such as iconClickListener run before this body, so the listener
        // attached at the end is already built.
        this.context = context;
        // The icon view is detached before it is fetched and wired to this manager.
        BookmarkControl.getInstance(context).detachIconView();
        /*
         * ブックマークアイコンのビューを取得する
         */
        BookmarkControl.BookMarkIconView bivBookmarkIcon = BookmarkControl.getInstance(this.context).getIconView();

        // The list is loaded before the click listener is attached, so bookmarkList is set by the
        // time a tap can lead to removeBookmark.
        loadBookmarks();

        bivBookmarkIcon.setOnClickListener(iconClickListener);
    }

    /**
     * ブックマーク情報からデータベースレコードオブジェクトを生成する。
     * @param bookmarkInfo ブックマーク情報
     * @return データベースレコードオブジェクト
     */
    public static InfoEntry toDbRecord(BookmarkInfo bookmarkInfo) {

        // The record is keyed by the currently open path, not by the BookmarkInfo's contentId.
        InfoEntry entry = new InfoEntry(
                ViewerContext.getInstance().getCurrentPath(),
                bookmarkInfo.getKind(),
                bookmarkInfo.getViewId(),
                bookmarkInfo.getPosition(),
                bookmarkInfo.getFlowIndex(),
                bookmarkInfo.getStartOffset(),
                bookmarkInfo.getEndOffset(),
                bookmarkInfo.getColor(),
                bookmarkInfo.getCurrentPosition(),
                bookmarkInfo.getMarkString(),
                bookmarkInfo.getPageNumber());

        return entry;
    }

    /**
     * データベースレコードオブジェクトからブックマーク情報を生成する。
     * @param entry データベースレコードオブジェクト
     * @return ブックマーク情報
     */
    public static BookmarkInfo toBookmarkInfo(InfoEntry entry) {

        BookmarkInfo bookmarkInfo = new BookmarkInfo();

        // Reverse mapping: version, group, category, status, rank, order, comment, url, limit and
        // extra fill kind, view id, flow index, start, end, position, page number, current
        // position, bookmark color and color; markString, contentId and lastOpen keep their
        // defaults.
        bookmarkInfo.setKind(entry.getVersion()); /* BOOKMARKの種類 */
        bookmarkInfo.setViewId(entry.getGroup()); /* 画面ID */
        bookmarkInfo.setFlowIndex(entry.getCategory()); /* フローインデックス */
        bookmarkInfo.setStartOffset(entry.getStatus()); /* 開始オフセット */
        bookmarkInfo.setEndOffset(entry.getRank()); /* 終了オフセット */
        bookmarkInfo.setPosition(entry.getOrder()); /* ブックマークの位置 */
        bookmarkInfo.setPageNumber(entry.getComment()); /* ページ番号 */
        bookmarkInfo.setCurrentPosition(entry.getUrl()); /* 現在位置 */
        bookmarkInfo.setBookmarkColor(entry.getLimit()); /* ブックマーク色 */
        bookmarkInfo.setColor(entry.getExtra()); /* 色 */

        return bookmarkInfo;

    }
    /**
     * ブックマークを削除する
     *
     * @return true:削除された、false:削除されなかった
     */
    private boolean removeBookmark() throws Exception {
        // popIcon supplies the color to remove; only the first item with that color is dropped,
        // and it leaves bookmarkList before the database check, so the list shrinks even when
        // false is returned.
        int color = BookmarkControl.getInstance(this.context).popIcon();
        for(int cnt=0; cnt<bookmarkList.size(); cnt++){
            if(bookmarkList.get(cnt).getColor() == color){
                InfoEntry entry = bookmarkList.remove(cnt).getRecord();
                // 削除用のキーを作成
                InfoEntry keyEntry = new InfoEntry(
                        ViewerContext.getInstance().getCurrentPath(),
                        3,
                        entry.getGroup(),
                        entry.getOrder(),
                        entry.getCategory(),
                        entry.getStatus(),
                        entry.getRank(),
                        entry.getLimit(),
                        entry.getUrl(),
                        entry.getAlias(),
                        entry.getComment()
                        );
                // The key mirrors the removed record with kind 3 and the current path; whether
                // BookmarkDao still has such an entry decides the result, and a miss is logged
                // with the key's limit, title and url.
                boolean ret = BookmarkDao.hasEntry(this.context, keyEntry);
                if (ret == false) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("remove bookmark2: ").append("color=").append(keyEntry.getLimit())
                            .append(", date=").append(keyEntry.getTitle())
                            .append(", pos=").append(keyEntry.getUrl());
                    DebugLog.logError(builder.toString());
                    return false;
                }
                return true;
            }
        }
        // No list item had the popped color.
        DebugLog.logError("not found in mBookmarkAllData: color=" + color);
        return false;
    }
    /***
     * ブックマーク情報取得
     */
    private void loadBookmarks() {

      // Records are fetched for the current path with 1 as the last argument; only those whose
      // version is 3 become items.
      InfoEntry[] bookmarkArray = BookmarkDao.listByContentsId(context,
              ViewerContext.getInstance().getCurrentPath(),
              1);

      // On null the method returns early, leaving bookmarkList and the control's bookmarks as they
      // were.
      if (bookmarkArray == null) {
          DebugLog.logVerbose("BookMarkManager bookmarkDataGet:TBLItem is null");
          return;
      } else if (bookmarkArray.length > 1) {
          // Items keep the title order produced by sort.
          sort(bookmarkArray);
      }

      /*
       * ブックマーク情報からBookmarkItemを生成し、BookmarkControlに設定
       */
      ArrayList<BookmarkItem> bkList = new ArrayList<BookmarkItem>(bookmarkArray.length);
      for (int cnt = 0; cnt < bookmarkArray.length; cnt++) {
          if (bookmarkArray[cnt].getVersion() == 3) {
              bkList.add(new BookmarkItem(bookmarkArray[cnt]));
          }
      }
      // The control gets the new list before the old one is cleared; callers still holding the old
      // list from getBookmarks then see it empty.
      BookmarkControl.getInstance(this.context).setBookmarks(bkList);

      if (bookmarkList != null) {
          bookmarkList.clear();
      }

      bookmarkList = bkList;
    }
    /***
     * ブックマーク情報をソート
     */
    private static void sort(InfoEntry[] entries) {

        // Zero or one entry is already in order.
        if (entries.length <= 1) {
            return;
        }

        // Ascending String order of getTitle; entries with equal titles keep their relative order
        // because Arrays.sort on objects is stable.
        Comparator<InfoEntry> comparator = new Comparator<InfoEntry>() {

            @Override
            public int compare(InfoEntry lhs, InfoEntry rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        };

        Arrays.sort(entries, comparator);

    }

    /**
     * ブックマークアイコンのクリック操作処理
     *
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // clickLocked is set from outside through setClickLocked; while it is true, taps on
            // the icon are ignored.
            if (clickLocked) {
                return;
            }

            // Without a listener a tap does nothing; the dialog's positive button reaches
            // dialogClickListener.
            if (listener != null) {
                listener.showAlertDialog(78017, dialogClickListener, 2);
            }

        }

    };

    /**
     * クリックロックする。
     *
     * @see app.viewer.callback.MediaCallback#setClickLocked(boolean)
     */
    @Override
    public void setClickLocked(boolean lock) {
        clickLocked = lock;
    }

    /**
     * ブックマークを追加する
     *
     * @param bookmarkInfo ブックマークのデータ
     * @return true:追加された、false:追加されなかった
     */
    public boolean saveBookmark(Context context, BookmarkInfo bookmarkInfo, int color)
            throws Exception {

        // データベース用オブジェクトを生成
        InfoEntry newEntry = new InfoEntry(
                ViewerContext.getInstance().getCurrentPath(),
                bookmarkInfo.getKind(),
                bookmarkInfo.getViewId(),
                bookmarkInfo.getPosition(),
                bookmarkInfo.getFlowIndex(),
                bookmarkInfo.getStartOffset(),
                bookmarkInfo.getEndOffset(),
                color,
                bookmarkInfo.getCurrentPosition(),
                bookmarkInfo.getMarkString(),
                bookmarkInfo.getPageNumber());

        // The color argument, not bookmarkInfo's color, is stored and later matched by
        // BookmarkItem.getColor. Only kind 3 entries enter the control and the list; other kinds
        // go straight to the database.
        if (bookmarkInfo.getKind() == 3) {
            // If the control rejects the entry, true is returned without touching the list or the
            // database.
            if (BookmarkControl.getInstance(this.context).pushBookmark(newEntry)) {
                /*
                 * 同じ色の既存ブックマークを置き換える
                 */
                for (int cnt = 0; cnt < bookmarkList.size(); cnt++) {
                    // The first item with the same color is removed so the new item takes its
                    // place at the end of the list.
                    if (bookmarkList.get(cnt).getColor() == color) {
                        bookmarkList.remove(cnt);
                        break;
                    }
                }
                bookmarkList.add(new BookmarkItem(newEntry));
            } else {
                return true;
            }
        }

        // エントリーを追加
        if(!BookmarkDao.upsert(context, newEntry)) {
            // upsert uses the context parameter, while the control uses the manager's own context.
            // The list and control already hold the new item here, so a failed upsert leaves them
            // ahead of the database and throws a plain Exception.
            throw new Exception();
        }

        return true;

    }

    /**
     * @return bookmarkList リターンする bookmarkList
     */
    public ArrayList<BookmarkItem> getBookmarks() {
        // Returns the live list, not a copy; it is null after release.
        return bookmarkList;
    }

    /**
     * 指定された色のブックマークがあるかどうかを返す。
     *
     * @param color
     *            ブックマークの色
     * @return true:ブックマークされている、false:ブックマークされていない
     */
    public boolean hasBookmark(int color) {

        // Linear scan comparing each item's record limit, the same value BookmarkItem.getColor
        // returns.
        Iterator<BookmarkItem> iterator = bookmarkList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getColor() == color) {
                return true;
            }
        }

        return false;
    }


    /**
     * 指定位置のレコードからブックマーク情報を生成する。
     *
     * @param infoArray データベースレコードの配列
     */
    public void convertEntryAt(int index, InfoEntry[] infoArray) {

        BookmarkInfo bookmarkInfo = new BookmarkInfo();

        bookmarkInfo.setKind(infoArray[index].getVersion()); /* BOOKMARKの種類 */
        bookmarkInfo.setViewId(infoArray[index].getGroup()); /* 画面ID */
        bookmarkInfo.setFlowIndex(infoArray[index].getCategory()); /* フローインデックス */
        bookmarkInfo.setStartOffset(infoArray[index].getStatus()); /* 開始オフセット */
        bookmarkInfo.setEndOffset(infoArray[index].getRank()); /* 終了オフセット */
        bookmarkInfo.setPosition(infoArray[index].getOrder()); /* ブックマークの位置 */
        bookmarkInfo.setPageNumber(infoArray[index].getComment()); /* ページ番号 */
        bookmarkInfo.setCurrentPosition(infoArray[index].getUrl()); /* 現在位置 */
        bookmarkInfo.setBookmarkColor(infoArray[index].getLimit()); /* ブックマーク色 */
        bookmarkInfo.setColor(infoArray[index].getExtra()); /* 色 */
    }

    /**
     * 指定位置のレコードからブックマーク情報を生成する。
     *
     * @param infoArray データベースレコードの配列
     */
    public void readEntryAt(int index, InfoEntry[] infoArray) {

        BookmarkInfo bookmarkInfo = new BookmarkInfo();

        bookmarkInfo.setKind(infoArray[index].getVersion()); /* BOOKMARKの種類 */
        bookmarkInfo.setViewId(infoArray[index].getGroup()); /* 画面ID */
        bookmarkInfo.setFlowIndex(infoArray[index].getCategory()); /* フローインデックス */
        bookmarkInfo.setStartOffset(infoArray[index].getStatus()); /* 開始オフセット */
        bookmarkInfo.setEndOffset(infoArray[index].getRank()); /* 終了オフセット */
        bookmarkInfo.setPosition(infoArray[index].getOrder()); /* ブックマークの位置 */
        bookmarkInfo.setPageNumber(infoArray[index].getComment()); /* ページ番号 */
        bookmarkInfo.setCurrentPosition(infoArray[index].getUrl()); /* 現在位置 */
        bookmarkInfo.setBookmarkColor(infoArray[index].getLimit()); /* ブックマーク色 */
        bookmarkInfo.setColor(infoArray[index].getExtra()); /* 色 */

    }

    /**
     * リリースする
     */
    public void release() {
        // Afterwards context and bookmarkList are null, so getBookmarks returns null and
        // hasBookmark, saveBookmark or removeBookmark would throw NullPointerException.
        BookmarkControl.getInstance(context).release();
        context = null;
        bookmarkList.clear();
        bookmarkList = null;
    }

    /**
     * リスナーを設定する
     *
     * @param listener
     */
    public void setListener(XmdfUIActivity.ShowDialogListener listener) {
        this.listener = listener;
    }

    /**
     * 指定位置のレコードからブックマーク情報を生成する。
     *
     * @param infoArray データベースレコードの配列
     */
    public void extractEntryAt(int index, InfoEntry[] infoArray) {

        BookmarkInfo bookmarkInfo = new BookmarkInfo();

        bookmarkInfo.setKind(infoArray[index].getVersion()); /* BOOKMARKの種類 */
        bookmarkInfo.setViewId(infoArray[index].getGroup()); /* 画面ID */
        bookmarkInfo.setFlowIndex(infoArray[index].getCategory()); /* フローインデックス */
        bookmarkInfo.setStartOffset(infoArray[index].getStatus()); /* 開始オフセット */
        bookmarkInfo.setEndOffset(infoArray[index].getRank()); /* 終了オフセット */
        bookmarkInfo.setPosition(infoArray[index].getOrder()); /* ブックマークの位置 */
        bookmarkInfo.setPageNumber(infoArray[index].getComment()); /* ページ番号 */
        bookmarkInfo.setCurrentPosition(infoArray[index].getUrl()); /* 現在位置 */
        bookmarkInfo.setBookmarkColor(infoArray[index].getLimit()); /* ブックマーク色 */
        bookmarkInfo.setColor(infoArray[index].getExtra()); /* 色 */
    }

    /**
     * ブックマーク削除時に表示するダイアログのクリックリスナー
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button deletes; other buttons just close the dialog.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                // ブックマーク削除
                try {
                    // The boolean result is not used; failures reach the user only through
                    // listener.reportException.
                    removeBookmark();
                } catch (SQLiteFullException e) {
                    // SQLiteFullException is caught before Exception because it is a subclass; it
                    // is wrapped in a ViewerException with code 79006 before reporting.
                    listener.reportException(new ViewerException(79006, e));
                } catch (Exception e) {
                    listener.reportException(e);
                }
            }
        }
    };


    /**
     * ブックマークアイテム
     *
     */
    public class BookmarkItem
            implements Comparable<BookmarkItem> {
        /**
         * 日付
         */
        private String dateText;
        /**
         * ブックマーク情報
         */
        private BookMark bookMark;
        /**
         * データベースオブジェクト。
         */
        private InfoEntry record;

        /**
         * コンストラクタ。
         *
         * @param record
         *            データベースオブジェクト
         */
        public BookmarkItem(InfoEntry record) {
            // Inner, non-static class, so each item is tied to an enclosing manager.
            this.record = record;
            // A record without a title gets the creation time as its date text; with a title,
            // dateText stays null and getDate falls back to the title, so getDate never returns
            // null.
            if (record.getTitle() == null) {
                // The pattern is fixed-width and zero-padded, so String order matches time order,
                // e.g. "09:05:00" sorts before "10:00:00".
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                dateText = formatter.format(new Date());
            }
        }

        /**
         * 各インスタンスの大小を比較する。
         *
         * @param another
         *            比較対象のインスタンス
         */
        @Override
        public int compareTo(BookmarkItem another) {
            // String comparison of getDate, which works chronologically for texts in the
            // fixed-width pattern above.
            return getDate().compareTo(another.getDate());
        }

        /**
         * ブックマーク情報を取得する。
         *
         * @return ブックマーク情報
         */
        public BookMark getBookMark() {

            // Converted once and cached; if Convert returns null, the conversion is retried on the
            // next call.
            if (bookMark == null) {
                bookMark = Convert.stringToBookMark(record.getUrl());
            }

            return bookMark;
        }

        /**
         * 色を返す。
         *
         * @return color
         */
        public int getColor() {
            // The record's limit field serves as the color that removeBookmark, saveBookmark and
            // hasBookmark match on.
            return record.getLimit();
        }

        /**
         * 日付文字列を返す。
         *
         * @return dateText またはレコードのタイトル
         */
        public String getDate() {
            if(dateText != null) {
                return dateText;
            } else {
                return record.getTitle();
            }
        }

        /**
         * ブックマークポジションを格納した 文字列を返す<br>
         *
         * @return bookPos
         */
        public String getBookmarkString() {
            return record.getUrl();
        }

        /**
         * データベースオブジェクトを返す。
         *
         * @return データベースオブジェクト
         */
        public InfoEntry getRecord() {
            return record;
        }

        /**
         * BOOKMARKの種類を返す。
         *
         * @return BOOKMARKの種類
         */
        public int getKind() {
            return record.getVersion();
        }

        /**
         * view_idを返す。
         *
         * @return view_id
         */
        public int getViewId() {
            return record.getGroup();
        }

    }

}
