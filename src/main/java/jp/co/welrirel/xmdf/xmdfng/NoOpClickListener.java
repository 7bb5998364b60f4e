/*
 * Dialog click listener that ignores every click; BookmarkMenuHandler passes it with error
 * reports, so dismissing the error dialog triggers nothing. The handler reference it keeps is not
 * read here.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final BookmarkMenuHandler handler;

    NoOpClickListener(BookmarkMenuHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
