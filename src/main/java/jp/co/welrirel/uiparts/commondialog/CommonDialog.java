/*
 * A ProgressDialog subclass that only forwards its context and optional theme to the platform
 * constructors; all spinner and bar behavior is the platform's own.
 */
package jp.co.welrirel.uiparts.commondialog;

import android.app.ProgressDialog;
import android.content.Context;

/** The app's common progress dialog (spinner or bar) shown while a screen works. */
public class CommonDialog extends ProgressDialog {

    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }
}
