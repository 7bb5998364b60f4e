package jp.co.welrirel.gpapps.external.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.lea.ProviderException;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class CursorErrors {

    /** Creates an error cursor using current context. */
    public static Cursor createErrorCursor(Context context, String[] projection) {
        // The type code selects the message text while the specific code is what the cursor
        // reports, so the two numbers are independent.
        final ProviderException error
                = providerErrorWithCode(
                        context,
                        71108,
                        92009);
        // The result is a single-row cursor whose first column is the error code and second is
        // "detail:::message".
        final MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(
                new Object[] {
                        error.getErrorCode(),
                        String.format(
                                "%s%s%s", error.getErrorDetail(), ":::", error.getMessage()) });

        return cursor;
    }

    /**
     * @brief Build a cursor from an error.
     */
    public static Cursor errorCursorOf(String[] projection, ProviderException ex) {

        final MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(
                new Object[] {
                        ex.getErrorCode(),
                        String.format("%s%s%s", ex.getErrorDetail(), ":::", ex.getMessage()) });

        return cursor;
    }

    /**
     * The status row of 0 and an empty string marks success with no payload rows.
     */
    public static Cursor emptyCursor(String[] projection) {

        final MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(new Object[] { 0, "" });
        return cursor;
    }

    /**
     * @brief Creates a provider exception.
     *
     * The message and details are looked up by the error code.
     */
    public static ProviderException providerError(Context context, int type) {

        // Element 0 becomes the exception message and element 1 its detail, so the lookup must
        // return at least two entries.
        final String[] details = ViewerUtils.getErrorMessages(context, type, null);

        final ProviderException providerException
                = new ProviderException(details[0], details[1], type);

        return providerException;
    }

    /**
     * @brief Creates a provider exception.
     *
     * The message and details are looked up by the error type; the exception carries the
     * specific code.
     */
    public static ProviderException providerErrorWithCode(Context context, int type, int specificCode) {

        final String[] details = ViewerUtils.getErrorMessages(context, type, null);

        final ProviderException providerException
                = new ProviderException(details[0], details[1], specificCode);

        return providerException;
    }

    /**
     * @brief Check the result status of the last api call.
     *
     * If the result is invalid throw a ProviderException, or nothing otherwise.
     *
     * @param context the context needed to build exception.
     * @param archive the resource to check the result.
     * @throws ProviderException if the result is invalid.
     */
    public static void checkResult(Context context, BvaArchive archive)
            throws ProviderException {
        // A missing archive is reported with the same codes as createErrorCursor.
        if (archive == null) {
            throw providerErrorWithCode(
                    context, 71108,
                    92009);
        }

        // The archive flags hold the status of the last call, so this must run before another
        // archive call overwrites them.
        throwForCode(context, archive.getFlags());
    }

    /**
     * Zero returns normally; every other value throws, and codes without their own case fall back
     * to the default pair.
     */
    public static void
            throwForCode(Context context, int result) throws ProviderException {

        ProviderException ex;

        switch (result) {
            case 0:
                return;

            case -21:
                ex = providerErrorWithCode(context,
                        79012,
                        90104);
                break;

            case -20:
                ex = providerErrorWithCode(context,
                        71004,
                        90103);
                break;

            case -19:
                ex = providerErrorWithCode(context,
                        71004,
                        90102);
                break;

            case -1:
                ex = providerErrorWithCode(context,
                        71004,
                        90101);
                break;

            case -22:
                ex = providerErrorWithCode(context,
                        79016,
                        92008);
                break;

            default:
                ex = providerErrorWithCode(context,
                        71004,
                        90001);
                break;
        }

        throw ex;
    }

}
