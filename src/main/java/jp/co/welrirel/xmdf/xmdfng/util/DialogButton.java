/*
 * Immutable holder of a label id, a click listener and a which value. All three are fixed by the
 * constructor and returned unchanged by the getters; nothing here checks or interprets them.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.DialogInterface;

/** A message dialog to show: its message code, the buttons' listener and the number of buttons. */
public class DialogButton {

    private final int labelId;
    private final DialogInterface.OnClickListener listener;
    private final int which;

    public DialogButton(int labelId, DialogInterface.OnClickListener listener, int which) {
        this.labelId = labelId;
        this.listener = listener;
        this.which = which;
    }

    public int getLabelId() {
        return labelId;
    }

    public DialogInterface.OnClickListener getListener() {
        return listener;
    }

    public int getWhich() {
        return which;
    }
}
