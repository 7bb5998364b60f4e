/*
 * Checked exception carrying an error code and a detail string; the constructor takes detail first
 * and hands the second string to getMessage().
 */
package app.lea;

public class ProviderException extends Exception {

    private int errorCode;
    private String errorDetail;

    public ProviderException(String errorDetail, String errorString, int errorCode) {
        super(errorString);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return this.errorDetail;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
