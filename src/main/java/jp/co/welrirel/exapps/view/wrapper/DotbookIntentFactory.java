/*
 * Recognises the dotbook MIME type and builds an implicit view intent for it, carrying the content
 * id and the bookmark as string extras.
 */
package jp.co.welrirel.exapps.view.wrapper;

import android.content.Intent;

/**
 * Builds the intent that hands a dotbook content to the dotbook viewer app.
 */
final class DotbookIntentFactory {
    private static final String MIME_DOTBOOK = "application/x-sharp-dotbook";
    private static final String EXTRA_CONTENT_ID = "ContentID";
    private static final String EXTRA_BOOKMARK = "Bookmark";

    private DotbookIntentFactory() {
    }

    static boolean isDotbookMimeType(String mimeType) {
        // Null gives false.
        return MIME_DOTBOOK.equals(mimeType);
    }

    /**
     * An ACTION_VIEW intent of mimeType carrying the content id and the bookmark position to open
     * at (empty for the start).
     */
    static Intent newViewerIntent(String mimeType, String contentId, String bookmark) {
        // No component is set, so the system chooses an activity that handles mimeType in the
        // default category.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mimeType);
        intent.putExtra(EXTRA_CONTENT_ID, contentId);
        intent.putExtra(EXTRA_BOOKMARK, bookmark);
        return intent;
    }
}
