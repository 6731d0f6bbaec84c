package hr.cydalin.eracun.client.exception;

/**
 * Base exception for all e-Racun client errors.
 * Carries an error code next to the message so callers can tell error kinds apart.
 */
public class EracunException extends Exception {

    private final String errorCode;

    public EracunException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public EracunException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Get the error code, e.g. "CONFIG_ERROR" or "HTTP_401".
     *
     * @return error code
     */
    public String getErrorCode() {
        return errorCode;
    }
}
