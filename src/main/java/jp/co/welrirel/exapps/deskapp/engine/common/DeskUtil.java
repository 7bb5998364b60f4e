/*
 * Gathers the app's dialogs, date and duration formatting, file-size text and a few data helpers.
 * Every dialog method shares the static currentDialog: a new dialog is built and shown only when
 * none is showing, so a request made while one is up is dropped. dismissDialog cancels the showing
 * dialog and clears the reference. The button handlers of the timeout and reload dialogs cast the
 * context to DeskApp, so those dialogs need a DeskApp context. formatFileSize picks a unit and
 * number of decimals by magnitude, and the date helpers use fixed "yyyy/MM/dd" patterns, with the
 * UTC zone where named.
 */
package jp.co.welrirel.exapps.deskapp.engine.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.lib.display.texture.TextTexture;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds.StringIds;
import app.log.Logger;

/**
 * DeskApp 内で利用するダイアログや時間のフォーマットなど、共通して使う処理をまとめたクラス.
 *
 */
public class DeskUtil {
    /** タグ名. */
    private static final String TAG = "DeskUtil";

    /** 秒単位 Date format. */
    public static final String DATE_FORMAT_SECONDS = "yyyy/MM/dd HH:mm:ss";

    /** 分単位 date format. */
    public static final String DATE_FORMAT_MINUTES = "yyyy/MM/dd HH:mm";

    /** MIME Typeはapplication/pdf. */
    public static final String MIME_PDF = "application/pdf";
    /** アイテムタイプ：図書データ. */
    public static final int TYPE_BOOK = 4;
    /** アイテムタイプ：見本データ. */
    public static final int TYPE_SAMPLE = 8;

    /** レベル 0. */
    public static final int LEVEL_NONE = 0;
    /** レベル 1. */
    public static final int LEVEL_ONE = 1;
    /** レベル 2. */
    public static final int LEVEL_TWO = 2;

    /** 日付形式変換：P_DT_H_M (n日m時間o分). */
    public static final String DURATION_FORMAT = "P_DT_H_M";
    /** パラメータ区切り文字. */
    public static final String SEPARATOR = "_";
    /**
     * 1日の時間数を指す.
     */
    public static final int HOURS_PER_DAY = 24;
    /**
     * 1時間の分数を指す.
     */
    public static final int MINUTES_PER_HOUR = 60;
    /**
     * 1分の秒数を指す.
     */
    public static final int SECONDS_PER_MINUTE = 60;
    /**
     * 1分のミリ秒数を指す.
     */
    public static final int MILLIS_PER_MINUTE = 60000;
    /** ダイアログ. */
    private static AlertDialog currentDialog;

    /**
     * 定数1024を指す.
     */
    private static final int BYTES_PER_KB = 1024;

    /** 定数：10. */
    private static final int TEN = 10;

    /** 整数表示に切り替える表示サイズ. */
    private static final int MAX_PERCENT = 100;

    /** 小数点以下2桁表示の場合の補正値. */
    private static final float ROUND_OFFSET_SMALL = 0.005f;

    /** 小数点以下1桁表示の場合の補正値. */
    private static final float ROUND_OFFSET_LARGE = 0.05f;

    /** UTCタイムゾーンID. */
    public static final String TIME_ZONE_ID = "Etc/GMT";

    /** 上限値. */
    public static final int SIZE_LIMIT = 4;

    /**
     * 取得有効期限文字列から期限の分数を取得する.
     *
     * @param sDuration DURATION_FORMATに従ったフォーマットの文字列
     *
     * @return 有効期限の分数、取得不可の場合は-1を返す
     *
     */
    public static int parseDurationMinutes(final String sDuration) {
        // Stays -1 for any text that does not split into exactly three parts or whose parts are
        // not integers; the catches below leave it unchanged.
        int minutes = -1;
        String dd = null;
        String hh = null;
        String mm = null;

        String d =  sDuration.trim();


        try {
            // The format "P_DT_H_M" splits into the tokens "P", "DT", "H" and "M", which are
            // applied in that order.
            String separator = SEPARATOR;
            // "P_DT_H_M" を"_"で分割した文字列を取得
            String df[] = DeskUtil.DURATION_FORMAT.split(separator);

            // 書式の各部分を取り除くか区切り文字に置き換える
            for (int i = 0; i < df.length; i++) {
                // A token is stripped if it starts the text, otherwise its first occurrence
                // becomes "_". Example: "P1DT2H30M" becomes "1DT2H30M", then "1_2H30M", "1_2_30M"
                // and "1_2_30_". replaceFirst treats each token as a regular expression, which
                // behaves literally here because the tokens are plain letters.
                if (d.startsWith(df[i])) {
                    d = d.substring(df[i].length());
                } else {
                    d = d.replaceFirst(df[i], separator);

                }
            }

            // 渡ってきたデータを同様に文字列配列に格納
            String parts[] = d.split(separator);

            // 日・時間・分の3つに分かれたものだけ対応
            if (parts.length == 3) {

                // split drops trailing empty strings, so "1_2_30_" gives three parts, while
                // "P2H30M" ends as "2_30_" with only two parts and returns -1.
                dd = d.split(separator)[0];
                hh = d.split(separator)[1];
                mm = d.split(separator)[2];
                // Example: 1 day, 2 hours and 30 minutes give 1×24×60 + 2×60 + 30 = 1590.
                // Integer.valueOf throws NumberFormatException for non-numeric parts, which yields
                // -1.
                minutes = Integer.valueOf(dd) * HOURS_PER_DAY * MINUTES_PER_HOUR
                + Integer.valueOf(hh) * MINUTES_PER_HOUR
                + Integer.valueOf(mm);

            }
        } catch (NullPointerException n) {
            // minutes   を定義した値（-1）にしかならないのでこのまま返す
        } catch (IndexOutOfBoundsException i) {
            // minutes   を定義した値（-1）にしかならないのでこのまま返す
        } catch (NumberFormatException r) {
            // minutes   を定義した値（-1）にしかならないのでこのまま返す
        }

        return minutes;
    }

    /**
     * 図書の期限切れを判断し、期限切れの場合はダイアログを表示する.
     *
     * @param context コンテキスト
     * @param item コンテントアイテム
     * @return true:期限切れ, false:期限内
     */
    public static boolean showBookAlertIfNeeded(final Context context,
            final ContentItem item) {
        // The expiry string read from the content database is judged by DeskAppUtil.isDateExpired.
        // The timeout dialog is requested only when the item has expired, and even then it does
        // not appear if another dialog is already showing.
        String complDate = item.getExpirationDate();
        // コンテントのDBから読出した期限切れかの判定を行う。
        boolean isTimeOut = DeskAppUtil.isDateExpired(context, complDate);
        if (isTimeOut) {
            showTimeoutDialog(context, item);
        }
        return isTimeOut;
    }

    /**
     * ダイアログを非表示にする.
     *
     */
    public static void dismissDialog() {
        // A dialog that is no longer showing keeps its reference here; the show methods still
        // replace it because they also test isShowing.
        if (null != currentDialog && currentDialog.isShowing()) {
            currentDialog.cancel();
            currentDialog = null;
        }
    }

    /**
     * ２つのnullが許容される文字列を比較する.
     *
     * @param s1 比較文字列1
     * @param s2 比較文字列2
     * @return 戻り値<br>両方とも同じの場合：0<br>戻り値 < 0 : s1 < s2<br>
     *          戻り値 > 0 : s1 > s2
     */
    public static int compareStringsNullSafe(final String s1, final String s2) {
        // Null sorts before any non-null string and two nulls are equal; for example, ("a", null)
        // gives 1, and two non-null strings use String.compareTo.
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        return s1.compareTo(s2);
    }

    /**
     * アラートダイアログを表示する.
     *
     * @param context コンテキスト
     * @param listener ボタンクリックリスナー
     */
    public static void showAlertDialog(final Context context,
            final DialogInterface.OnClickListener listener) {
        // Built as non-cancelable, so the back key does not close it. The new dialog replaces the
        // stored reference, so dismissDialog can reach it.
        if (currentDialog == null || !currentDialog.isShowing()) {
            AlertDialog.Builder adb = new CommonDialogBuilder(context);
            adb.setTitle(StringIds.alert_title);
            adb.setMessage(StringIds.alert_message);
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.setPositiveButton(StringIds.button_positive, listener);
            adb.setCancelable(false);

            currentDialog = adb.create();
            currentDialog.show();
        }
    }

    /**
     * 図書詳細情報を取得する.
     *
     * @param context コンテキスト
     * @param id ID
     * @return 図書情報、取得失敗の場合はnull
     */
    public static ContentItem getBookInfo(final Context context,
            final String id) {
        // Any exception from the query is logged and turned into a null result, so callers must
        // handle null.
        ContentItem item = null;
        try {
            item = ContentQueries.findContent(context, id);
        } catch (Exception e) {
            Logger.logError(TAG, "get book detail info error", e);
        }
        return item;
    }

    /**
     * ファイルサイズを表す文字列をフォーマットします。
     *
     * @param context
     *            アプリケーションのコンテキストです。
     * @param fsize
     *            操作対象となるファイルのサイズです。
     * @return フォーマットされたファイルサイズを表す文字列です。
     */
    public static String formatFileSize(final Context context,
        final long fsize) {
        // フォーマットされたファイルサイズ文字列
        StringBuffer size = new StringBuffer("");
        // 1K未満の場合
        if (fsize < BYTES_PER_KB) {
            // Below 1024, including zero and negative sizes, the raw count is shown with the
            // localized byte unit, e.g. 512 followed by that unit.
            size.append(fsize);
            size.append(context.getString(StringIds.unit_byte));
        // 1K以上1M未満の場合
        } else if (fsize >= BYTES_PER_KB && fsize < BYTES_PER_KB * (double) BYTES_PER_KB) {
            double displaySize = fsize / (double) BYTES_PER_KB;
            size = formatSizeWithUnit(displaySize, "KB");
        // 1M以上1G未満の場合
        } else if (fsize >= BYTES_PER_KB * (double) BYTES_PER_KB && fsize < BYTES_PER_KB
            * (double) BYTES_PER_KB * (double) BYTES_PER_KB) {
            // Sizes from 1048576 up to but not including 1073741824 are divided by 1048576 and
            // shown in MB.
            double displaySize = fsize / ((double) BYTES_PER_KB * (double) BYTES_PER_KB);
            size = formatSizeWithUnit(displaySize, "MB");
        // 1G以上の場合
        } else {
            // Every size from 1073741824 bytes up is shown in GB; there is no larger unit.
            double displaySize = fsize / ((double) BYTES_PER_KB * (double) BYTES_PER_KB
            * (double) BYTES_PER_KB);
            size = formatSizeWithUnit(displaySize, "GB");
        }

        return size.toString();
    }

    /**
     * 単位を付加して、サイズを表す文字列をフォーマットします。
     * @param displaySize 単位を除いたサイズ
     * @param unit 単位<br>KB,MB等
     * @return フォーマットしたサイズ文字配列オブジェクト
     */
    private static StringBuffer formatSizeWithUnit(
            final double displaySize, final String unit) {
        StringBuffer size = new StringBuffer("");
        double result;
        // 表示サイズが1～10未満（小数点以下2桁まで）の場合
        if (displaySize >= 1 && displaySize < TEN) {
             // 1.234 ～ 1.235 の場合、表示サイズ "1.23KB" になる
             result = (displaySize - ROUND_OFFSET_SMALL);

             // Subtracting 0.005 before rounding up to two places brings the result near ordinary
             // rounding instead of always rounding up; BigDecimal.valueOf works from the double's
             // string form. Example: 1.5 becomes about 1.495 and shows "1.50", and 1.236 becomes
             // about 1.231 and shows "1.24".
             size.append(BigDecimal.valueOf(result).setScale(2,
                BigDecimal.ROUND_UP).toString());
             size.append(unit);
         // 表示サイズが10～100未満（小数点以下1桁まで）の場合
         } else if (displaySize >= TEN && displaySize < MAX_PERCENT) {
             // 12.35 ～ 12.349, 14.45 ～ 14.449, 16.55 ～ 16.549 の場合、表示サイズ
             // "12.3KB", "14.4KB", "16.5KB"になる
             result = (displaySize - ROUND_OFFSET_LARGE);

             // Uses the same scheme with 0.05 and one decimal place, e.g. 15.37 becomes about
             // 15.32 and shows "15.4".
             size.append(BigDecimal.valueOf(result).setScale(1,
                BigDecimal.ROUND_UP).toString());
             size.append(unit);
         // 表示サイズが100以上（整数のみ）の場合
         } else {
             // From 100 up, the cast drops the fraction, e.g. 250.9 shows "250" followed by the
             // unit.
             size.append((long) displaySize);
             size.append(unit);
         }
         return size;
    }

    /**
     * Returns the formatted date string in UTC timezone.
     * @param date SimpleDateFormat
     * @param millis Date
     * @return date string
     */
    public static String formatDateUtc(
            final DateFormat date, final long millis) {

        Date d = new Date(millis);

        // The zone is set on the caller's formatter, so the formatter stays in UTC after this call
        // returns.
        date.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
        return date.format(d);
    }

    /**
     * Returns the formatted localized date string.
     * @param date SimpleDateFormat
     * @param s Date string
     * @return formatted date string
     */
    public static String reformatDate(final DateFormat date, final String s) {
        String rformat = s;
        try {
            // The input is read as "yyyy/MM/dd HH:mm:ss" in UTC and written out again with the
            // given format. If parsing fails, the error is logged and the input string is returned
            // unchanged.
            SimpleDateFormat localeFormat =
                new SimpleDateFormat(DeskUtil.DATE_FORMAT_SECONDS);
            localeFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
            Date d = localeFormat.parse(rformat);
            rformat = date.format(d);
        } catch (ParseException e) {
            Logger.logError(TAG, "date formate error", e);
        }
        return rformat;
    }

    /**
     * Returns the formatted UTC date minutes.
     * @param date java.util.Date class
     * @return Date string
     */
    public static String formatDateMinutesUtc(
            final Date date) {

        // A new formatter is built on each call, so no formatter state carries over between calls.
        SimpleDateFormat format =  new SimpleDateFormat(DeskUtil.DATE_FORMAT_MINUTES);
        format.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
        return format.format(date);
    }

    /**
     * Returns the formatted local date minutes.
     * @param date java.util.Date class
     * @return Date string
     */
    public static String formatDateMinutesLocal(
            final Date date) {

        // Uses the device's default time zone, unlike formatDateMinutesUtc, so the same Date can
        // give different text.
        SimpleDateFormat format =  new SimpleDateFormat(DeskUtil.DATE_FORMAT_MINUTES);
        return format.format(date);
    }

    /**
     * Returns the boolean value if the objects are equal or not.
     * @param s1 object1
     * @param s2 object2
     * @return boolean
     */
    public static boolean equalsNullSafe(final String s1, final String s2) {
        // Two nulls are equal, and a null compared with a non-null is not; otherwise String.equals
        // decides.
        if (s1 == null) {
            return s1 == s2 ? true : false;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Draws text Textures into the Bitmap.
     * @param textures text Texture
     * @param width bitmap width
     * @param height bitmap height
     * @return Bitmap
     */
    public static Bitmap drawTexturesToBitmap(
            final ArrayList<TextTexture> textures, final int width,
            final int height) {

        // A null list or a negative size returns null before any bitmap is allocated.
        if (textures == null || width < 0 || height < 0) {
            return null;
        }

        // ARGB_4444 keeps an alpha channel, so areas not covered by text stay transparent.
        Bitmap b = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(b);
        canvas.drawARGB(0x00, 0xFF, 0xFF, 0xFF);

        // Each texture draws at the current origin before the shift, so the first texture is at
        // the top and each later one starts below it. Example: textSize 20, lineSpacing 4 and
        // maxLines 2 move the next texture down 48 pixels.
        for (TextTexture texture : textures) {
            texture.draw(canvas);
            TextTexture.TextStyle style = texture.getStyle();
            // The per-texture offset is applied as a vertical translate, and it builds up over the
            // loop because the canvas is never restored.
            canvas.translate(0.0f,
                    (style.textSize + style.lineSpacing) * style.maxLines);
        }
        return b;
    }

    /**
     * メッセージダイアログを表示する.
     *
     * @param context コンテキスト
     * @param msgRes メッセージリソースID
     * @param listener ボタンクリックリスナー
     */
    public static void showMessageDialog(final Context context, final int msgRes,
            final DialogInterface.OnClickListener listener) {

        // Title, icon and button are fixed; only the message resource and listener vary. The
        // storage-full and error wrappers pass a null listener, which gives a button that only
        // closes the dialog.
        if (null == currentDialog || !currentDialog.isShowing()) {
            currentDialog = new CommonDialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(StringIds.message_dialog_title)
                    .setMessage(msgRes)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(StringIds.button_confirm, listener).create();
            currentDialog.show();
        }
    }

    /**
     * ストレージ不足ダイアログを表示する.
     *
     * @param context コンテキスト
     */
    public static void showSdcardFullDialog(final Context context) {
        showMessageDialog(context, StringIds.msg_storage_full, null);
    }

    /**
     * エラーダイアログを表示する.
     *
     * @param context コンテキスト
     */
    public static void showErrorDialog(final Context context) {
        showMessageDialog(context, StringIds.general_error_message, null);
    }

    /**
     * 通信エラーダイアログを表示する.
     *
     * @param context コンテキスト
     * @param listener ボタンクリックリスナー
     */
    public static void showNetworkErrorDialog(final Context context,
            final DialogInterface.OnClickListener listener) {
        // The listener lets the caller react when the user confirms the network error.
        showMessageDialog(context, StringIds.noNetworkMessage, listener);
    }

    /**
     * 期限切れダイアログを表示する.
     *
     * @param context コンテキスト
     * @param bookdata 図書情報
     */
    public static void showTimeoutDialog(final Context context,
            final ContentItem bookdata) {
        // Sample items (type 8) get their own expired message; any other type uses the book
        // message.
        int strID = StringIds.book_expired_message;
        if (bookdata.getType() == TYPE_SAMPLE) {
            strID = StringIds.sample_expired_message;
        }

        if (null == currentDialog || !currentDialog.isShowing()) {
            currentDialog = new CommonDialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(StringIds.message_dialog_title)
                    .setMessage(strID)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(StringIds.button_confirm,
                    new DialogInterface.OnClickListener() {
                    // The flag ignores repeated taps before the dialog closes, so clearOutTimeData
                    // runs at most once per dialog; the cast throws unless the context is a
                    // DeskApp.
                    private boolean firstClick = true;
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        if (firstClick) {
                            firstClick = false;
                            ((DeskApp) context).clearOutTimeData();
                            DeskUtil.dismissDialog();
                            }
                        }
                    }).create();

            currentDialog.show();
        }
    }

    /**
     * View付きのダイアログを表示.
     *
     * @param context コンテキスト
     * @param title タイトル
     * @param view アタッチするView
     * @param listener ボタンリスナー
     * @param listener2 非表示リスナー
     */
    public static void showViewDialog(final Context context,
            final String title,
            final View view,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnDismissListener listener2) {
        // The positive button is added only when a listener is given. Without one, the
        // non-cancelable dialog has no button and closes only when dismissed from code, e.g. by
        // dismissDialog.
        if (currentDialog == null || !currentDialog.isShowing()) {
            AlertDialog.Builder adb = new CommonDialogBuilder(context);
            adb.setView(view);
            adb.setTitle(title);
            if (listener != null) {
                adb.setPositiveButton(StringIds.button_positive, listener);
            }

            adb.setCancelable(false);

            currentDialog = adb.create();
            if (listener2 != null) {
                currentDialog.setOnDismissListener(listener2);
            }
            currentDialog.show();
        }
    }

    /**
     * 確認ダイアログを表示する.
     *
     * @param context コンテキスト
     * @param title タイトル
     * @param message メッセージ
     * @param listener ボタンリスナー
     * @param listener2 キャンセルリスナー
     * @param listener3 非表示リスナー
     */
    public static void showConfirmDialog(final Context context,
            final String title, final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnClickListener listener2,
            final DialogInterface.OnDismissListener listener3) {
        // Each button is added only when its listener is given; with neither, the non-cancelable
        // dialog closes only when dismissed from code.
        if (currentDialog == null || !currentDialog.isShowing()) {
            AlertDialog.Builder adb = new CommonDialogBuilder(context);
            adb.setMessage(message);
            adb.setTitle(title);
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            if (listener != null) {
                adb.setPositiveButton(StringIds.button_positive, listener);
            }
            if (listener2 != null) {
                adb.setNegativeButton(StringIds.button_negative, listener2);
            }
            adb.setCancelable(false);

            currentDialog = adb.create();
            if (listener3 != null) {
                currentDialog.setOnDismissListener(listener3);
            }
            currentDialog.show();
        }
    }

    /**
     * リロードダイアログを表示する.
     *
     * @param context コンテキスト
     */
    public static void showReloadDialog(final Context context) {
        if (currentDialog == null || !currentDialog.isShowing()) {
            currentDialog = new CommonDialogBuilder(context)
                    .setTitle(StringIds.reload_dialog_title)
                    .setMessage(StringIds.reload_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(StringIds.button_confirm,
                    new DialogInterface.OnClickListener() {
                    private boolean firstClick = true;
                    public void onClick(
                            final DialogInterface dialog, final int whichButton) {
                        if (firstClick) {
                            firstClick = false;
                            // The dialog is dismissed first; DeskApp is then asked to refresh its
                            // data and re-enable its controls, once per dialog because of the
                            // flag.
                            DeskUtil.dismissDialog();
                            ((DeskApp) context).refreshDataAndReturnNormal();
                            ((DeskApp) context).setAllDisable(false);
                            }
                        }
                    }).setCancelable(false).create();
            currentDialog.show();
        }
    }

    /**
     * リロードエラーダイアログを表示する.
     *
     * @param context コンテキスト
     */
    public static void showReloadErrorDialog(final Context context) {
        if (currentDialog == null || !currentDialog.isShowing()) {
            // Follows the same flow as showReloadDialog, with the reload error message.
            currentDialog = new CommonDialogBuilder(context)
                    .setTitle(StringIds.reload_dialog_title)
                    .setMessage(StringIds.reload_error_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(StringIds.button_confirm,
                    new DialogInterface.OnClickListener() {
                    private boolean firstClick = true;
                    public void onClick(
                            final DialogInterface dialog, final int whichButton) {
                        if (firstClick) {
                            firstClick = false;
                            DeskUtil.dismissDialog();
                            ((DeskApp) context).refreshDataAndReturnNormal();
                            ((DeskApp) context).setAllDisable(false);
                            }
                        }
                    }).setCancelable(false).create();

            currentDialog.show();
        }
    }

    /**
     * 図書データの最終副表示日時を更新する.
     * <br>
     * 更新に失敗した場合、１回のみリトライを行う。
     * <br>
     * 例外の場合、エラーを返す。
     * <br>
     *
     * @param context コンテキスト
     * @param testitem 図書情報{@link ContentItem}
     *
     * @return エラーコード(0:正常,2:エラー,1:ストレージ不足)
     */
    public static int updateLastSubDate(final Context context,
            final ContentItem testitem) {
        int i = 0;
        boolean doneUpdate = false;
        int result = 0;
        // At most two attempts are made: a false return or any exception triggers one retry, and
        // the result reflects only the last attempt. Example: a SQLiteFullException (1) followed
        // by a successful call gives 0. The call made is ContentQueries.markContentDeleted on the
        // item's content ID.
        while ((i < 2) && (doneUpdate == false)) {
            i++;
            try {
                // 図書データ更新
                doneUpdate = ContentQueries.markContentDeleted(context, testitem.getContentId());
                if (doneUpdate == true) {
                    result = 0;
                } else {
                    result = 2;
                }
            } catch (SQLiteFullException e) {
                // Because SQLiteFullException is a subclass of Exception, it must be caught first
                // so that storage-full failures report 1 and not 2.
                Logger.logError(TAG, "failed to update data's lastsub_date", e);
                result = 1;
                doneUpdate = false;
            } catch (Exception e) {
                Logger.logError(TAG, "failed to update data's lastsub_date", e);
                doneUpdate = false;
                result = 2;
            }
        }
        return result;
    }
}
