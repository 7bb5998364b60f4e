package jp.co.welrirel.uiparts.a;

import android.content.Context;

import jp.co.welrirel.uiparts.commondialog.CommonDialogs;

/**
 * Short name of the app's dialog builder, {@link CommonDialogs.CommonDialogBuilder}.
 */
public class c extends CommonDialogs.CommonDialogBuilder {

    public c(Context context) {
        super(context);
    }
}
