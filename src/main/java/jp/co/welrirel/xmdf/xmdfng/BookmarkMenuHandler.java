/*
 * Handles the user picking a bookmark icon in the bookmark menu dialog. An empty slot is filled at
 * once with the current reading position, and an occupied slot opens an overwrite confirmation
 * dialog whose BookmarkConfirmListener finishes the save. The slot key waits in bookmarkId between
 * those two steps, and both paths report failures to the activity as viewer exceptions.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;

import jp.co.welrirel.xmdf.xmdfng.menu.BookmarkMenuDialog;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

import app.viewer.error.ViewerException;

class BookmarkMenuHandler implements BookmarkMenuDialog.OnItemCheckListener {
    final XmdfUIActivity activity;

    /**
     * Slot key awaiting confirmation: set just before the alert dialog is shown and read by
     * BookmarkConfirmListener when the user answers.
     */
    int bookmarkId;
    /**
     * Passed with general error reports; its onClick does nothing.
     */
    DialogInterface.OnClickListener dismissListener;
    private DialogInterface.OnClickListener confirmListener;

    BookmarkMenuHandler(XmdfUIActivity activity) {
        this.activity = activity;
        confirmListener = new BookmarkConfirmListener(this);
        dismissListener = new NoOpClickListener(this);
    }

    @Override
    public boolean onItemCheck(int selectedIconId, boolean notSelected) {
        BookmarkInfo bookmarkInfo;
        try {
            // The selected icon id is mapped to the key that identifies the bookmark slot.
            int iconKey = BookmarkControl.getIconInfo(selectedIconId).getKey();

            if (!activity.mBookMarkManager.hasBookmark(iconKey)) {
                if (activity.mContentView != null) {
                    bookmarkInfo = activity.mContentView.getBookMarkInfo();

                    if (bookmarkInfo != null) {
                        bookmarkInfo.setKind(3);
                        activity.mBookMarkManager.saveBookmark(
                                activity.getApplicationContext(), bookmarkInfo, iconKey);
                    } else {
                        throw new Exception("BookMarkInfo is null.");
                    }

                    activity.mContentView.onEndPalet(true);
                    // true only after a new bookmark was saved and the palette closed.
                    return true;
                } else {
                    // Without a content view nothing is saved and the palette is left as it is.
                    return false;
                }
            } else {
                // 既に登録済みなら上書き確認ダイアログを表示する
                bookmarkId = iconKey;
                activity.onShowAlertDialog(
                        78013, confirmListener,
                        2
                );
            }

            // The overwrite path also ends here with false, because the save happens later in the
            // dialog's listener.
            return false;
        } catch (SQLiteFullException e) {
            ViewerException vException = new ViewerException(79006, e);
            activity.onViewerException(vException);
            return false;
        } catch (Exception e) {
            ViewerException vException = new ViewerException(
                    76001, e, dismissListener);
            activity.onViewerException(vException);
            return false;
        }
    }
}
