/*
 * Extends the content manager with clean-up passes over downloads and SD card contents, deciding
 * expiry through NscUtils. Each pass fetches the full list in ascending order, logs its size and
 * acts on the matching entries. It returns how many calls reported 0, which is counted as success.
 * Each expiry check asks NscUtils for the server-checked current time, so when the time check
 * fails nothing counts as expired.
 */
package expiry;

import android.content.Context;
import android.util.Log;

import content.ContentFilter;
import content.ContentManager;
import content.DownloadItem;
import content.SdContent;
import content.SortOrder;

public class NscCleaner extends ContentManager {
    private Context context = null;

    public NscCleaner(Context context) {
        super(context);
        this.context = context;
    }

    public int getRemainMinutes(String contentsName) {
        int ret;
        DownloadItem info = super.getDownloadItem(contentsName);
        if (info != null) {
            int status = info.getStatus();
            // These status values use the download's remaining minutes, and any other status uses
            // the SD content's. An unknown name returns 0.
            if (2 == status || 6 == status || 8 == status || 9 == status || 10 == status) {
                ret = super.getDownloadRemainMinutes(contentsName);
            } else {
                ret = super.getSdRemainMinutes(contentsName);
            }
        } else {
            ret = 0;
        }

        return ret;
    }

    public int cancelExpiredDownloads() {
        int ret = 0;
        DownloadItem[] list = super.getDownloadItems(null, SortOrder.ASC);
        Log.d("[NSC]DlForceFinishExpired()", list.length + " items in DL list.");

        for (int i = 0; i < list.length; i++) {
            if (NscUtils.isDownloadExpired(list[i], context)) {
                // Only a result of 0 is counted, so the return is the number of successful
                // cancellations, not the number of expired items.
                int result = super.cancelDownload(list[i].getId());
                Log.d("[NSC]DlForceFinishExpired()", "cancel item(" + i + "). (result=" + result + ")");
                if (0 == result) {
                    ret++;
                }
            }
        }

        return ret;
    }

    public int deleteExpiredSdContents() {
        int ret = 0;
        SdContent[] list = super.getSdContents(null, SortOrder.ASC, ContentFilter.ALL);
        Log.d("[NSC]SdDeleteExpired()", list.length + " contents in SD card.");

        for (int i = 0; i < list.length; i++) {
            // Expired content is checked first, and the else branch means each item is deleted at
            // most once per pass. Each branch passes its own code to deleteContent.
            if (NscUtils.isSdContentExpired(list[i], context)) {
                int result = super.deleteContent(list[i].getId(), 9);
                Log.d("[NSC]SdDeleteExpired()", "delete content(" + i + "). (result=" + result + ")");
                if (0 == result) {
                    ret++;
                }
            } else if (NscUtils.isSdContentToDelete(list[i], context)) {
                int result = super.deleteContent(list[i].getId(), 10);
                Log.d("[NSC]SdDeleteExpired()", "delete content(" + i + "). (result=" + result + ")");
                if (0 == result) {
                    ret++;
                }
            }
        }

        return ret;
    }

    public int deleteSdContentsPreview() {
        int ret = 0;
        SdContent[] list = super.getSdContents(null, SortOrder.ASC, ContentFilter.ALL);
        Log.d("[NSC]SdDeletePreview()", list.length + " contents in SD card.");

        for (int i = 0; i < list.length; i++) {
            // Preview content is picked by name alone, with no time check.
            if (NscUtils.isPreviewContent(list[i])) {
                int result = super.deleteContent(list[i].getId(), 12);
                Log.d("[NSC]SdDeletePreview()", "delete content(" + i + "). (result=" + result + ")");
                if (0 == result) {
                    ret++;
                }
            }
        }

        return ret;
    }
}
