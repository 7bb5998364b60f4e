/*
 * Adds nothing to CommonDialogs but its two constructors, which pass the context and the optional
 * theme resource id straight to the parent.
 */
package jp.co.welrirel.uiparts.commondialog;

import android.content.Context;

/** The common alert dialog of the desk and shelf screens; built through its inherited builders. */
public class CommonAlertDialog extends CommonDialogs {

    public CommonAlertDialog(Context context) {
        super(context);
    }

    public CommonAlertDialog(Context context, int theme) {
        super(context, theme);
    }
}
