/*
 * Alert dialog and builder subclasses of the platform's AlertDialog that add no behavior: each
 * constructor passes its context and optional theme resource id on unchanged, so screens get the
 * platform's dialog and builder under the app's own types.
 */
package jp.co.welrirel.uiparts.commondialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's common alert dialog. Screens build their dialogs through {@link CommonDialogBuilder}
 * (or the inherited {@code Builder}); dialogs with their own content extend this class.
 */
public class CommonDialogs extends AlertDialog {

    public CommonDialogs(Context context) {
        super(context);
    }

    public CommonDialogs(Context context, int theme) {
        super(context, theme);
    }

    /** Builder of the app's alert dialogs. */
    public static class CommonDialogBuilder extends AlertDialog.Builder {

        public CommonDialogBuilder(Context context) {
            super(context);
        }

        public CommonDialogBuilder(Context context, int theme) {
            super(context, theme);
        }
    }
}
