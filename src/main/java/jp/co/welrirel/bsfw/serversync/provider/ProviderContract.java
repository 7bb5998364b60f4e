/*
 * Public constants that clients use to address the provider: the authority, the base content URI,
 * and three path segments. When one of these segments is the last segment of an insert URI, insert
 * treats it as transaction begin, commit or rollback rather than as a table path.
 */
package jp.co.welrirel.bsfw.serversync.provider;

import android.net.Uri;

/**
 * Contract of SCProvider
 *
 */
public final class ProviderContract {
    private static final String TAG = "d";

    /** Authority of content provider*/
    public static final String AUTHORITY
            = "jp.co.welrirel.bsfw.serversync.provider.scprovider";

    /**
     * Transaction start.
     */
    public static final String PATH_TRANSACTION = "transaction";

    /**
     * Transaction commit.
     */
    public static final String PATH_COMMIT      = "commit";

    /**
     * Transaction rollback.
     */
    public static final String PATH_ROLLBACK    = "rollback";



    /**
     * URI for ContentProvider.
     *
     * <p>
     * ex) { content://"AUTHORITY" }
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
                                                    +ProviderContract.AUTHORITY+"/");
}
