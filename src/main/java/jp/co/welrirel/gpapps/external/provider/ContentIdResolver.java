package jp.co.welrirel.gpapps.external.provider;

import android.content.Context;

import app.lea.ProviderException;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;

public class ContentIdResolver {
    public static final String CONTENT_ID = "CONTENTID";
    /**
     * An unknown content id, or one whose file was deleted (its row stays), fails with
     * 71108/92009. Otherwise the content's file path is returned.
     */
    public static String getFilePath(Context context, String contentId) throws ProviderException {
        ContentItem content = ContentQueries.getContent(context, contentId);

        if (content == null || content.getFilePath() == null) {
            throw CursorErrors.providerErrorWithCode(context, 71108, 92009);
        }
        return content.getFilePath();
    }
}
