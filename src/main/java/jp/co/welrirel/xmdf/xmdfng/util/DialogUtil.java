/*
 * Builds the viewer's dialogs without showing them, and shows toasts and the soft keyboard. The
 * message dialogs share builder for title, message and buttons and create for the dismiss
 * listener, adding only an icon or non-cancelability on top. All toasts funnel into the
 * synchronized three-argument showToast. It keeps the one shown toast in currentToast, so a new
 * one cancels the old and release can take it away.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Dialogs, toasts and the soft keyboard of the viewer and the screens around it.
 * <p>
 * The message dialogs take (context, message, title, listener, buttons, dismissListener): with
 * buttons 1 they show one OK button, with 2 an OK and a Cancel button, both handed to the
 * listener. Only one toast is shown at a time; a new one replaces the last.
 */
public class DialogUtil {

    /** How long a toast stays. */
    public enum Duration {
        LENGTH_SHORT(Toast.LENGTH_SHORT), LENGTH_LONG(Toast.LENGTH_LONG);

        /**
         * The Toast length constant passed on to Toast.makeText.
         */
        private final int toastLength;

        Duration(int toastLength) {
            this.toastLength = toastLength;
        }
    }

    private static Toast currentToast;

    private DialogUtil() {
    }

    /**
     * Any buttons value below 2, including 0 or a negative number, still gives the OK button; 2 or
     * more adds Cancel.
     */
    private static AlertDialog.Builder builder(Context context, String message, String title,
            DialogInterface.OnClickListener listener, int buttons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        if (buttons >= 2) {
            // Both buttons share the listener, which tells them apart by its which argument:
            // DialogInterface.BUTTON_POSITIVE for OK, BUTTON_NEGATIVE for Cancel.
            builder.setNegativeButton(android.R.string.cancel, listener);
        }
        return builder;
    }

    private static Dialog create(AlertDialog.Builder builder,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog = builder.create();
        // A null listener is skipped, leaving the dialog with none.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        return dialog;
    }

    /** A plain message dialog. */
    public static Dialog createDialog(Context context, String message, String title,
            DialogInterface.OnClickListener listener, int buttons,
            DialogInterface.OnDismissListener dismissListener) {
        return create(builder(context, message, title, listener, buttons), dismissListener);
    }

    /** A message dialog with the information icon. */
    public static Dialog createInfoDialog(Context context, String message, String title,
            DialogInterface.OnClickListener listener, int buttons,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = builder(context, message, title, listener, buttons);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        return create(builder, dismissListener);
    }

    /** A message dialog with the alert icon. */
    public static Dialog createAlertDialog(Context context, String message, String title,
            DialogInterface.OnClickListener listener, int buttons,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = builder(context, message, title, listener, buttons);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        return create(builder, dismissListener);
    }

    /** A dialog with one OK button that cannot be cancelled with the back key. */
    public static Dialog createSingleButtonDialog(Context context, String message, String title,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = builder(context, message, title, listener, 1);
        // Not cancelable, so neither the back key nor a touch outside closes it; only the OK
        // button does.
        builder.setCancelable(false);
        return create(builder, dismissListener);
    }

    /** A list of items; a tap hands the item's index to the listener. */
    public static Dialog createListDialog(Context context, String title, CharSequence[] items,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The list has no buttons; a tap calls the listener with the item's index as which and
        // then closes the dialog.
        builder.setItems(items, listener);
        builder.setOnCancelListener(cancelListener);
        return create(builder, dismissListener);
    }

    /** A spinner with a message, cancelled by the back key when a cancel listener is given. */
    public static ProgressDialog createProgressDialog(Context context, String message,
            DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Without a cancel listener the back key cannot close it, so the caller must dismiss it.
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /** A spinner with a Cancel button; the button goes to buttonListener, the back key to keyListener. */
    public static ProgressDialog createProgressDialogWithCancel(Context context, String message,
            DialogInterface.OnKeyListener keyListener, DialogInterface.OnCancelListener cancelListener,
            DialogInterface.OnClickListener buttonListener) {
        ProgressDialog dialog = createProgressDialog(context, message, cancelListener);
        // Cancelable even when cancelListener is null, overriding what createProgressDialog
        // decided.
        dialog.setCancelable(true);
        // Keeps a stray touch from closing the spinner; only the back key or the Cancel button
        // can.
        dialog.setCanceledOnTouchOutside(false);
        // The key listener sees the back key first; if it returns true the dialog is not
        // cancelled.
        dialog.setOnKeyListener(keyListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                buttonListener);
        return dialog;
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), Duration.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, Duration duration) {
        showToast(context, context.getString(resId), duration);
    }

    /** length: Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void showToast(Context context, int length, String text) {
        // Any value other than Toast.LENGTH_LONG, including an arbitrary int, gives the short
        // duration.
        showToast(context, text, length == Toast.LENGTH_LONG ? Duration.LENGTH_LONG : Duration.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Duration.LENGTH_SHORT);
    }

    /**
     * Synchronized with release, so the cancel and the swap of currentToast cannot interleave
     * between threads.
     */
    public static synchronized void showToast(Context context, String text, Duration duration) {
        if (currentToast != null) {
            // Cancelling the old toast makes the new one appear at once instead of queuing behind
            // it.
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context, text, duration.toastLength);
        currentToast.show();
    }

    public static void showTextToast(Context context, String text) {
        showToast(context, text, Duration.LENGTH_LONG);
    }

    public static void showResourceToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, int resId) {
        // Same as showToast with a resource id, but the toast stays for the long duration.
        showToast(context, resId, Duration.LENGTH_LONG);
    }

    /** Takes away the toast still on screen. */
    public static synchronized void release() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method shows the keyboard only for the focused view, so focus is taken first;
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        view.requestFocus();
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view in the window will do; flags 0 hide the
        // keyboard however it was shown.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
