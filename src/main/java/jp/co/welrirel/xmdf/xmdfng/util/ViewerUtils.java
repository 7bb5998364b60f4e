/*
 * Static helpers for the viewer, in groups that share no data flow. Error texts are read from
 * resources once per code and cached. Link helpers parse query parameters with Uri and classify a
 * link by its scheme prefix. Orientation helpers store a locked rotation in shared preferences and
 * time-stamp each request, so that allowRotate can ignore the touches that follow it. Display
 * helpers derive shapes and sizes from display metrics.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.util.R;

/**
 * Helpers of the viewer: error messages by code, the viewer's links, orientation and display
 * geometry.
 * <p>
 * Links: {@code gpbook://open?content_id=C&view_id=V&bookmark=B&link=L} opens a book,
 * {@code jump://kjviewer?view_id=V&bookmark=B[&volume=N]} moves inside the open book (or to
 * volume N of its series), {@code jump://storeapp?url=U} goes to the store,
 * {@code jump://browser?url=U} and plain http(s) links go to the web browser.
 */
public class ViewerUtils {

    /** A flag another thread sets to stop a running task. */
    public static class CancelFlag {
        /**
         * volatile makes a value set on one thread visible, without locking, to the thread that
         * polls isCancelled.
         */
        private volatile boolean cancelled;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Results of getUrlType.
     */
    public static final int URL_TYPE_NONE = 0;
    public static final int URL_TYPE_BROWSER = 1;
    public static final int URL_TYPE_STORE = 2;
    public static final int URL_TYPE_VIEW = 3;
    public static final int URL_TYPE_TEL = 4;
    public static final int URL_TYPE_MAILTO = 5;
    public static final int URL_TYPE_LOCAL = 6;
    public static final int URL_TYPE_INTENT = 7;
    public static final int URL_TYPE_VOLUME = 8;

    private static final String VIEWER_LINK = "jump://kjviewer";
    private static final String STORE_LINK = "jump://storeapp";
    private static final String BROWSER_LINK = "jump://browser";
    private static final String PREFS_NAME = "viewer_orientation";
    private static final String PREF_ROTATION = "rotation";
    /** Touches that start this soon after an orientation request are not taken. */
    private static final long ROTATE_GUARD_MS = 500L;

    /**
     * Holds the title and bare message per code; the code suffix is added on each call, so one
     * entry serves every detail. Guarded by synchronizing on the map itself.
     */
    private static final Map<Integer, String[]> errorMessages = new HashMap<Integer, String[]>();
    /**
     * Uptime in ms of the last setViewOrientation or getRotationFor call; 0 until then.
     */
    private static long lastOrientationRequest;

    private ViewerUtils() {
    }

    // ---- error messages ----

    /**
     * Category of a message code: 1 for notices whose text takes values (78xxx), 2 for alerts
     * (79xxx), 0 for the rest.
     */
    public static int getErrorCategory(int code) {
        // Integer division picks the thousands: 78012 gives 78 (category 1), 79003 gives 79
        // (category 2), and 5001 gives 5 (category 0).
        switch (code / 1000) {
            case 78:
                return 1;
            case 79:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Title [0] and message [1] of a code. The message is the string viewer_error_CODE, else the
     * generic one; the code and the detail follow it in brackets.
     */
    public static String[] getErrorMessages(Context context, int code, String detail) {
        String[] base;
        synchronized (errorMessages) {
            base = errorMessages.get(code);
            if (base == null) {
                Resources res = context.getResources();
                // Only category 1 gets the notice title; alerts and all other codes share the
                // error title.
                int titleId = getErrorCategory(code) == 1 ? R.string.viewer_notice_title
                        : R.string.viewer_error_title;
                // getIdentifier answers 0 when no string has that name, such as
                // viewer_error_79003, and then the default message is used.
                int messageId = res.getIdentifier("viewer_error_" + code, "string",
                        context.getPackageName());
                base = new String[] { res.getString(titleId),
                        res.getString(messageId != 0 ? messageId : R.string.viewer_error_default) };
                errorMessages.put(code, base);
            }
        }
        // Code 79003 with detail 12 gives (79003-12); a null or empty detail gives (79003).
        String suffix = detail == null || detail.length() == 0 ? "(" + code + ")"
                : "(" + code + "-" + detail + ")";
        // A new array is returned on each call, so a caller that changes it leaves the cached
        // entry intact.
        return new String[] { base[0], base[1] + "\n" + suffix };
    }

    public static void clearErrorMessages() {
        synchronized (errorMessages) {
            // The next getErrorMessages call reads titles and messages from the resources again.
            errorMessages.clear();
        }
    }

    /** Fills the values into the message; without values it stays as it is. */
    public static String formatErrorMessage(int code, String message, Object[] values) {
        if (message == null || values == null || values.length == 0) {
            return message;
        }
        try {
            // Uses the default locale; a mismatch such as %d with a string argument throws
            // IllegalFormatException, and the unfilled text comes back.
            return String.format(message, values);
        } catch (java.util.IllegalFormatException e) {
            DebugLog.logWarn("message " + code + ": " + e.getMessage());
            return message;
        }
    }

    // ---- links ----

    private static String param(String url, String name) {
        try {
            // Uri.getQueryParameter decodes the value and throws UnsupportedOperationException on
            // an opaque URI such as mailto:x, which becomes null here.
            return Uri.parse(url).getQueryParameter(name);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    private static int intParam(String url, String name, int defaultValue) {
        // Missing and non-numeric values both give the default.
        String value = param(url, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The content id of a gpbook link, or null. */
    public static String parseContentId(String url) {
        return url == null ? null : param(url, "content_id");
    }

    /** Content id, view id and position of a gpbook link; null when it names no content. */
    public static BookmarkInfo parseGpBookLink(String url) {
        String contentId = parseContentId(url);
        if (contentId == null) {
            return null;
        }
        BookmarkInfo info = new BookmarkInfo();
        info.setContentId(contentId);
        // A missing or non-numeric view_id becomes 0.
        info.setViewId(intParam(url, "view_id", 0));
        String position = param(url, "bookmark");
        // A missing bookmark becomes an empty position; parseMovieInfo runs only after the
        // position is set.
        info.setCurrentPosition(position == null ? "" : position);
        info.parseMovieInfo();
        return info;
    }

    public static String buildKjViewerUrl(int viewId, String bookmark) {
        return VIEWER_LINK + "?view_id=" + viewId + "&bookmark=" + Uri.encode(bookmark == null ? "" : bookmark);
    }

    /** View id and position of a viewer link; null when it is none or has no view id. */
    public static BookmarkInfo parseViewLink(String url) {
        if (url == null || !url.startsWith(VIEWER_LINK)) {
            return null;
        }
        // Integer.MIN_VALUE marks a missing or non-numeric view_id, unlike parseGpBookLink, which
        // falls back to 0.
        int viewId = intParam(url, "view_id", Integer.MIN_VALUE);
        if (viewId == Integer.MIN_VALUE) {
            return null;
        }
        BookmarkInfo info = new BookmarkInfo();
        info.setViewId(viewId);
        String position = param(url, "bookmark");
        info.setCurrentPosition(position == null ? "" : position);
        return info;
    }

    /** The volume of a viewer link, or -1. */
    public static int parseVolume(String url) {
        return url == null ? -1 : intParam(url, "volume", -1);
    }

    /** The url parameter of a link, or the link itself when it has none. */
    public static String extractUrlParam(String url) {
        String value = url == null ? null : param(url, "url");
        return value != null ? value : url;
    }

    public static int getUrlType(String url) {
        if (url == null) {
            return URL_TYPE_NONE;
        }
        String lower = url.toLowerCase(java.util.Locale.US);
        if (lower.startsWith(VIEWER_LINK)) {
            // A viewer link with a numeric volume parameter is a volume jump; without one it stays
            // inside the open book.
            return parseVolume(url) != -1 ? URL_TYPE_VOLUME : URL_TYPE_VIEW;
        }
        if (lower.startsWith(STORE_LINK)) {
            return URL_TYPE_STORE;
        }
        if (lower.startsWith(BROWSER_LINK) || lower.startsWith("http://") || lower.startsWith("https://")) {
            return URL_TYPE_BROWSER;
        }
        if (lower.startsWith("tel:")) {
            return URL_TYPE_TEL;
        }
        if (lower.startsWith("mailto:")) {
            return URL_TYPE_MAILTO;
        }
        if (lower.startsWith("jump://")) {
            return URL_TYPE_INTENT;
        }
        if (lower.startsWith("file://") || lower.startsWith("xmdf://") || lower.startsWith("about:")
                || lower.startsWith("javascript:")) {
            return URL_TYPE_LOCAL;
        }
        return URL_TYPE_NONE;
    }

    /** True when the content's character set is one of those in UtilConstants.CHARSET_NAME. */
    public static boolean checkCharset(String charset) {
        // Null or empty counts as supported. Each comma-separated name, trimmed, must exactly
        // equal one of the comma-separated entries of CHARSET_NAME, case included; one unknown
        // name fails the whole list.
        if (charset == null || charset.length() == 0) {
            return true;
        }
        List<String> known = Arrays.asList(UtilConstants.CHARSET_NAME.split(","));
        for (String name : charset.split(",")) {
            if (!known.contains(name.trim())) {
                return false;
            }
        }
        return true;
    }

    /** The requested-orientation value that a bookmark keeps for the current screen. */
    public static int getBookmarkParam(Context context) {
        // Only landscape maps to the landscape value; any other configuration, including
        // undefined, gives portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** A user id goes with the viewer's start on the same devices where the viewer uses it. */
    public static boolean isUserIdRequired() {
        return isHighDensity();
    }

    // ---- orientation ----

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void ensureOrientationInitialized(Context context) {
        SharedPreferences prefs = prefs(context);
        // Writes ROTATION_0 only when nothing is stored, so an earlier choice survives.
        if (!prefs.contains(PREF_ROTATION)) {
            prefs.edit().putInt(PREF_ROTATION, Surface.ROTATION_0).apply();
        }
    }

    /** Stores the display rotation that a locked viewer keeps. */
    public static void setViewOrientation(Context context, int rotation) {
        // The & 3 keeps the Surface rotation range 0 to 3, so 5 becomes 1 (ROTATION_90); the time
        // stamp starts the touch guard of allowRotate.
        prefs(context).edit().putInt(PREF_ROTATION, rotation & 3).apply();
        lastOrientationRequest = SystemClock.uptimeMillis();
    }

    /** Stores the given display rotation as the locked one and returns it. */
    public static int getTargetRotation(Context context, int rotation) {
        setViewOrientation(context, rotation);
        // Returns the same masked value that was stored.
        return rotation & 3;
    }

    /** The requested orientation for a display rotation. */
    public static int getRotationFor(Context context, int rotation) {
        // Stamps the time as setViewOrientation does, so reading the locked orientation also
        // starts the touch guard.
        lastOrientationRequest = SystemClock.uptimeMillis();
        switch (rotation & 3) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /** Unlocked (0) follows the user; a lock keeps the stored rotation. */
    public static int getOrientationKey(Context context, int lockMode) {
        // Any nonzero lockMode locks; with nothing stored, the rotation is ROTATION_0, which gives
        // portrait.
        if (lockMode == 0) {
            return ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        return getRotationFor(context, prefs(context).getInt(PREF_ROTATION, Surface.ROTATION_0));
    }

    public static boolean isAutoRotateEnabled(ContentResolver resolver) {
        // 1 means auto-rotate is on; a missing setting reads as 0.
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /** False for a touch that began right after an orientation request. */
    public static boolean allowRotate(long downTime) {
        // With a request at uptime 10000, a touch down at 10300 is refused and one at 10500 is
        // allowed; before any request the stamp is 0. downTime must use the uptimeMillis base, as
        // MotionEvent.getDownTime does.
        return downTime - lastOrientationRequest >= ROTATE_GUARD_MS;
    }

    // ---- display ----

    public static Display getDefaultDisplay2(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    /** The screen in portrait (true) or landscape (false) shape. */
    public static Rect getDisplayRect(Context context, boolean portrait) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 screen gives (0,0,1080,1920) for portrait and (0,0,1920,1080) for
        // landscape, whatever the current rotation.
        int small = Math.min(metrics.widthPixels, metrics.heightPixels);
        int large = Math.max(metrics.widthPixels, metrics.heightPixels);
        return portrait ? new Rect(0, 0, small, large) : new Rect(0, 0, large, small);
    }

    /** True when the rect is laid out in the screen's present shape. */
    public static boolean isSameOrientationAsDisplay(Context context, Rect rect) {
        // An empty rect never matches; a square rect or a square display counts as portrait.
        if (rect == null || rect.isEmpty()) {
            return false;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean displayLandscape = metrics.widthPixels > metrics.heightPixels;
        return displayLandscape == (rect.width() > rect.height());
    }

    /** Pages shown side by side for a view type: two for the spread types in landscape. */
    public static Integer getDisplayType(Display display, int viewType) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        // View type 0 always gives 1; other types give 2 only when the display is wider than it is
        // tall.
        return Integer.valueOf(landscape && viewType != 0 ? 2 : 1);
    }

    public static boolean isHighDensity() {
        // Resources.getSystem() reads the device's own metrics, not those of an app context;
        // DENSITY_HIGH is the 240 dpi bucket.
        return Resources.getSystem().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    /** The display density against the base density (1.0 at 160 dpi). */
    public static float getScaleFactor(Context context) {
        // For example 1.5 at 240 dpi and 2.0 at 320 dpi.
        return context.getResources().getDisplayMetrics().density;
    }

    /** Scales a view's fixed size, padding and text size. */
    public static void scaleViewLayout(View view, float scale) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only fixed sizes scale; MATCH_PARENT and WRAP_CONTENT are negative and stay as they
            // are. Casting truncates, so width 33 at scale 1.5 gives 49.
            if (params.width > 0) {
                params.width = (int) (params.width * scale);
            }
            if (params.height > 0) {
                params.height = (int) (params.height * scale);
            }
            // Setting the params again makes the view request a new layout.
            view.setLayoutParams(params);
        }
        view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
                (int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize is in pixels, so setting the size back in COMPLEX_UNIT_PX scales it once
            // instead of applying the density on top.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
        }
    }

    // ---- misc ----

    /** Free space of the external storage in MB after a file of the given size; negative when short. */
    public static double getRemainingCapacity(long size) {
        long free;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            free = stat.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            // A path that StatFs cannot read counts as no free space, so the result is minus the
            // file size in MB.
            free = 0;
        }
        // Bytes become MB by dividing by 1024*1024: 104857600 free and 52428800 needed give 50.0.
        return (free - size) / (1024.0 * 1024.0);
    }

    public static double round(double value, int scale, RoundingMode mode) {
        // new BigDecimal(double) takes the exact binary value, so 2.675 is stored just under and
        // rounds HALF_UP to 2.67.
        return new BigDecimal(value).setScale(scale, mode).doubleValue();
    }

    public static String joinWithSeparator(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        // An empty list gives an empty string; null items are appended as the text null.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    /** Calls a method that the platform does not publish; null when it is not there. */
    public static Object invokePrivateMethod(Class<?> type, Object target, String name,
            Class<?>[] parameterTypes, Object[] args) {
        try {
            // getDeclaredMethod finds only methods declared on type itself, not inherited ones;
            // setAccessible lets a non-public one be called.
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            DebugLog.logWarn("invokePrivateMethod " + name + ": " + e);
            return null;
        }
    }
}
