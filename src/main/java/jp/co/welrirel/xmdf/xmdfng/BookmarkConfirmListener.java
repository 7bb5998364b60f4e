/*
 * Saves the current reading position as a bookmark into the slot that the owning
 * BookmarkMenuHandler picked, once the user confirms the overwrite in an alert dialog. The handler
 * supplies the activity, the slot key it stored in bookmarkId before showing the dialog, and the
 * listener passed along with general error reports.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;

import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;

import app.viewer.error.ViewerException;

class BookmarkConfirmListener implements DialogInterface.OnClickListener {
    final BookmarkMenuHandler handler;

    BookmarkConfirmListener(BookmarkMenuHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BookmarkInfo bookmarkInfo;
        try {
            // Only the first dialog button saves; any other button skips straight to closing the
            // palette.
            if (which == DialogInterface.BUTTON1) {
                if (handler.activity.mContentView != null) {
                    bookmarkInfo = this.handler.activity.mContentView.getBookMarkInfo();

                    if (bookmarkInfo != null) {
                        bookmarkInfo.setKind(3);
                        this.handler.activity.mBookMarkManager.saveBookmark(
                                this.handler.activity, bookmarkInfo, this.handler.bookmarkId);
                    } else {
                        // Thrown here so the general catch below reports it with the error code
                        // and the dismiss listener.
                        throw new Exception("BookMarkInfo is null.");
                    }
                }
            }
            // Runs for every button, so the palette closes whether or not the overwrite happened.
            if (this.handler.activity.mContentView != null) {
                this.handler.activity.mContentView.onEndPalet(true);
            }
        } catch (SQLiteFullException e) {
            ViewerException vException = new ViewerException(79006, e);
            this.handler.activity.onViewerException(vException);
        } catch (Exception e) {
            ViewerException vException = new ViewerException(
                    76001, e, this.handler.dismissListener);
            this.handler.activity.onViewerException(vException);
        }
    }
}
