/*
 * Groups the MIME types that the XMDF viewer opens and builds an explicit intent for its activity
 * in a given package.
 */
package jp.co.welrirel.exapps.view.wrapper;

import android.content.Intent;

import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;

/**
 * Decides which contents the XMDF viewer opens, and points an intent at it.
 */
final class XmdfIntentHelper {
    private static final String MIME_XMDF = "application/x-sharp-xmdf";
    private static final String MIME_XMDF_DICT = "application/x-sharp-xmdf-dict";
    private static final String MIME_LITERA_DICT = "application/x-sharp-xmdf-litera-dict";
    private static final String MIME_NEO_XMDF = "application/x-sharp-neo-xmdf";
    private static final String MIME_NEO_XMDF_DICT = "application/x-sharp-neo-xmdf-dict";
    private static final String MIME_TEXT = "text/plain";
    private static final String MIME_ZBK = "application/x-zaurus-zbk";

    private XmdfIntentHelper() {
    }

    /** Whether the XMDF viewer opens contents of mimeType (XMDF, dictionaries, text and zbk). */
    static boolean isXmdfMimeType(String mimeType) {
        // Exact, case-sensitive matches against the seven types; null gives false.
        return MIME_XMDF.equals(mimeType) || MIME_XMDF_DICT.equals(mimeType)
                || MIME_LITERA_DICT.equals(mimeType) || MIME_NEO_XMDF.equals(mimeType)
                || MIME_NEO_XMDF_DICT.equals(mimeType) || MIME_TEXT.equals(mimeType)
                || MIME_ZBK.equals(mimeType);
    }

    /** True unless mimeType is plain text or zbk, which carry no usage limit. */
    static boolean isNotPlainOrZbk(String mimeType) {
        // Null is neither type, so it gives true.
        return !MIME_TEXT.equals(mimeType) && !MIME_ZBK.equals(mimeType);
    }

    /**
     * Copies intent (its action, data and extras such as ContentID and MarkerID) and addresses the
     * copy to the XMDF viewer of packageName.
     */
    static Intent setXmdfComponent(Intent intent, String packageName) {
        // The copy leaves the caller's intent untouched. setClassName makes the copy explicit, so
        // only XmdfUIActivity in packageName receives it, not any other handler of the action.
        Intent viewer = new Intent(intent);
        viewer.setClassName(packageName, XmdfUIActivity.class.getName());
        return viewer;
    }
}
