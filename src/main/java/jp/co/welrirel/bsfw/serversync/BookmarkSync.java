/*
 * Keeps a bit set of flags and runs a two-step bookmark sync. downloadBookmarks opens a
 * BookmarkDownloader session and removes the request's target. updateBookmarks then runs syncAll
 * on that same session and drops it. Both steps turn the integer result into a ProgressState by
 * the same mapping.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import app.log.Logger;
import jp.co.welrirel.exapps.cloudshelf.BookmarkDownloader;

/**
 * ブックマークの同期処理と機能フラグの管理
 */
public class BookmarkSync
{
    public static final int FLAG_NONE = 0;
    public static final int FLAG_BOOKMARKS = 1;
    public static final int FLAG_ACTIVE = 1;
    
    private int flags = FLAG_NONE;
    private BookmarkDownloader session = null;

    int getFlags() {
        return flags;
    }

    boolean isBookmarkFlagSet() {
        // Both constants are 1, so this is true exactly when bit 0 is set; for example flags 3
        // gives true and flags 2 gives false.
        return (flags & FLAG_BOOKMARKS) == FLAG_ACTIVE;
    }

    void addFlags(int flag) {
        flags |= flag;
    }

    ProgressState downloadBookmarks(Context context, DownloadRequest request) {
        // Replaces any earlier session without checking it, and must run before updateBookmarks.
        session = new BookmarkDownloader(context);
        int result = session.removeContent(request.target);
        if (result == 0) {
            return new ProgressState(0);
        } 
        if (result == -1303) {
            Logger.appendToLogFile("FuncFlag.java:downloadBookmarks:auth error");
            return new ProgressState(111, 10001, 40301);
        }
        // Negative codes become 30000 minus the code, so -5 gives 30005; positive codes have 32000
        // added, so 7 gives 32007.
        if (result < 0) return new ProgressState(230, 30000 - result);
        return new ProgressState(230, result + 32000);
    }

    ProgressState updateBookmarks() {
        if (session != null) {
            int result = session.syncAll();
            // Cleared before the result is mapped, so a second call without a new download returns
            // ProgressState(270, 70032).
            session = null;
            if (result == 0) {
                return new ProgressState(0);
            }
            if (result == -1303) {
                Logger.appendToLogFile("FuncFlag.java:updateBookmarks:auth error");
                return new ProgressState(111, 10001, 40301);
            }
            if (result < 0) return new ProgressState(230, 30000 - result);
            return new ProgressState(230, result + 32000);
        }
        return new ProgressState(270, 70032);
    }
    
}
