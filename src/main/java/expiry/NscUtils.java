/*
 * Static helpers that decide whether downloads and SD card contents are ready, active, flagged,
 * expired or due for deletion, all working in whole minutes. The current time comes from
 * getCurrentMinutes. It reports UTC minutes since the epoch only after a server time check passes,
 * and a negative error value otherwise. Every expiry test treats a negative current time as not
 * expired. The count helpers return -1 for a null list and otherwise the number of items their
 * predicate accepts.
 */
package expiry;

import android.content.Context;
import android.util.Log;

import content.DownloadItem;
import content.SdContent;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;

public class NscUtils {

    /**
     * Reads day, hour and minute as two-digit numbers at offsets 1, 5 and 8 of firstuse, then adds
     * period. For example, day 2, hour 5, minute 30 and period 60 give (48 + 5) * 60 + 30 + 60 =
     * 3270. A negative period is returned unchanged without reading firstuse. A non-negative
     * period with a string shorter than 10 characters, or with non-digits at those offsets,
     * throws.
     */
    public static int calcExpireMinutes(String firstuse, int period) {
        int minutes = period;

        if (period >= 0) {
            Integer day = Integer.valueOf(firstuse.substring(1, 3));
            Integer hour = Integer.valueOf(firstuse.substring(5, 7));
            Integer min = Integer.valueOf(firstuse.substring(8, 10));
            minutes = (24 * day + hour) * 60 + min + period;
        } else {
            Log.d("[NSC]CalcExpireDate", "Never seen content.");
        }

        return minutes;
    }


    /**
     * Returns expiry minus current minutes, so a positive result is time left. If the time check
     * fails, the negative error value from getCurrentMinutes is returned as is. A negative result
     * can therefore come either from a failed time check or from an expiry already past.
     */
    public static int calcRemainMinutes(String firstuse, int period, Context context) {
        int minutes = -1;

        int currentminutes = getCurrentMinutes(context);
        if (currentminutes >= 0) {
            minutes = calcExpireMinutes(firstuse, period) - currentminutes;
        } else {
            Log.e("[NSC]CalcRemainMinutes", "First use time error(" + currentminutes + ").");
            minutes = currentminutes;
        }

        return minutes;
    }

    public static int getCurrentMinutes(Context context) {
        int minutes = -1;

        ServerTimeChecker timeCheck = new ServerTimeChecker(context);
        if (timeCheck.checkTime() == 0) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Epoch milliseconds do not depend on the calendar's time zone. Dividing by 60000
            // turns 120000 ms into 2 minutes, and the int cast keeps whole minutes.
            minutes = (int) (utc.getTimeInMillis() / (1000 * 60));
        } else {
            // error code returned when the time check fails
            minutes = -16;
        }

        Log.d("[NSC]CurrentTimeInMinutes", "minutes = " + minutes);

        return minutes;
    }


    public static int countActiveDownloads(DownloadItem[] list) {
        int ret = -1;

        // A null list gives -1, which callers can tell apart from an empty list, which gives 0.
        if (list != null) {
            ret = 0;
            for (int i = 0; i < list.length; i++) {
                if (isDownloadActive(list[i])) {
                    ret++;
                }
            }
        }

        return ret;
    }


    public static int countExpiredDownloads(DownloadItem[] list, Context context) {
        int ret = -1;

        if (list != null) {
            ret = 0;
            for (int i = 0; i < list.length; i++) {
                if (isDownloadExpired(list[i], context)) {
                    ret++;
                }
            }
        }

        return ret;
    }

    public static boolean isDownloadReady(DownloadItem item) {
        boolean ret = true;

        if (item != null) {
            int status = item.getStatus();
            // A null item counts as ready; otherwise only statuses 1, 3 and 4 do.
            ret = (1 == status || 3 == status || 4 == status);
        }

        return ret;
    }

    public static boolean isDownloadActive(DownloadItem item) {
        boolean ret = false;

        if (item != null) {
            int port = item.getPort();
            // True whenever the port is not 0.
            if (port != 0 && port != 0 && port != 0) {
                ret = true;
            }
        }

        return ret;
    }


    public static boolean isDownloadFlagSet(DownloadItem item) {
        boolean ret = false;

        if (item != null) {
            int flag = item.getFlag();
            if (flag != 0) {
                ret = true;
            }
        } else {
            // A null item counts as flagged.
            ret = true;
        }

        return ret;
    }

    public static boolean isDownloadExpired(DownloadItem item, Context context) {
        boolean ret = false;

        if (item != null) {
            int currentminutes = getCurrentMinutes(context);
            if (currentminutes >= 0) {
                // The test is strictly greater, so an item whose expiry minute equals the current
                // minute is not yet expired.
                if (currentminutes > item.getExpireMinutes()) {
                    ret = true;
                }
            }
        }

        return ret;
    }


    public static void setCalendarMinutes(int minutes, Calendar time) {
        if (time != null && minutes >= 0) {
            // Clearing first resets every field, so the lenient calendar carries overflowing
            // minutes into hours and days from its base time. For example, 90 gives one hour and
            // 30 minutes past that base.
            time.clear();
            time.set(Calendar.MINUTE, minutes);
        } else {
            Log.e("[NSC]Minutes2Date", "Illegal parameter.");
        }
    }


    public static int countSdContentsToDelete(SdContent[] list, Context context) {
        int ret = -1;

        if (list != null) {
            ret = 0;
            for (int i = 0; i < list.length; i++) {
                if (isSdContentToDelete(list[i], context)) {
                    ret++;
                }
            }
        }

        return ret;
    }


    public static int countSdContentsExpired(SdContent[] list, Context context) {
        int ret = -1;

        if (list != null) {
            ret = 0;
            for (int i = 0; i < list.length; i++) {
                if (isSdContentExpired(list[i], context)) {
                    ret++;
                }
            }
        }

        return ret;
    }


    public static int countPreviewContents(SdContent[] list) {
        int ret = -1;

        if (list != null) {
            ret = 0;
            for (int i = 0; i < list.length; i++) {
                if (isPreviewContent(list[i])) {
                    ret++;
                }
            }
        }

        return ret;
    }


    public static boolean isContentReady(SdContent content) {
        boolean ret = true;

        if (content != null) {
            int status = content.getStatus();
            // Same status rule as isDownloadReady, including true for a null content.
            ret = (1 == status || 3 == status || 4 == status);
        }

        return ret;
    }


    public static boolean isSdContentToDelete(SdContent content, Context context) {
        boolean ret = false;

        if (content != null) {
            int firstuseminutes = calcExpireMinutes(content.getFirstUseTime(), content.getPeriod());
            int currentminutes = getCurrentMinutes(context);

            // Both values must be non-negative, so a never-used content with a negative period, or
            // a failed time check, never makes content due for deletion.
            if (firstuseminutes >= 0 && currentminutes >= 0) {
                if (currentminutes > firstuseminutes) {
                    ret = true;
                }
            }
        }

        return ret;
    }


    public static boolean isContentFlagSet(SdContent content) {
        boolean ret = false;

        if (content != null) {
            int flag = content.getFlag();
            if (flag != 0) {
                ret = true;
            }
        } else {
            ret = true;
        }

        return ret;
    }


    public static boolean isSdContentExpired(SdContent content, Context context) {
        boolean ret = false;

        if (content != null) {
            int currentminutes = getCurrentMinutes(context);
            if (currentminutes >= 0) {
                if (currentminutes > content.getExpireMinutes()) {
                    ret = true;
                }
            }
        }

        return ret;
    }


    public static boolean isPreviewContent(SdContent content) {
        boolean ret = false;

        if (content != null) {
            String name = content.getName();
            // A preview is any content whose name ends with the letter A.
            if (name != null && name.endsWith("A")) {
                ret = true;
            }
        }

        return ret;
    }
}
