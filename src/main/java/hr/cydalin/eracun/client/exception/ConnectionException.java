package hr.cydalin.eracun.client.exception;

/**
 * Exception for network/connection errors.
 * Thrown when temporary connection issues occur (timeout, refused, etc.).
 */
public class ConnectionException extends EracunException {

    private final int httpStatusCode;
    private final boolean retryable;

    public ConnectionException(String message) {
        super("CONNECTION_ERROR", message);
        this.httpStatusCode = -1;
        this.retryable = true;
    }

    public ConnectionException(String message, Throwable cause) {
        super("CONNECTION_ERROR", message, cause);
        this.httpStatusCode = -1;
        this.retryable = true;
    }

    public ConnectionException(int httpStatusCode, String message) {
        super("HTTP_" + httpStatusCode, message);
        this.httpStatusCode = httpStatusCode;
        this.retryable = isRetryableStatus(httpStatusCode);
    }

    public ConnectionException(int httpStatusCode, String message, boolean retryable) {
        super("HTTP_" + httpStatusCode, message);
        this.httpStatusCode = httpStatusCode;
        this.retryable = retryable;
    }

    /**
     * Get the HTTP status code if available.
     *
     * @return HTTP status code, or -1 if not applicable
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Check if this error is potentially retryable.
     *
     * @return true if retry might succeed
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Check if this exception has an HTTP status code.
     *
     * @return true if HTTP status code is available
     */
    public boolean hasHttpStatus() {
        return httpStatusCode > 0;
    }

    // === Static factory methods ===

    public static ConnectionException timeout(String details, Throwable cause) {
        return new ConnectionException("Connection timeout: " + details, cause);
    }

    public static ConnectionException refused(String details, Throwable cause) {
        return new ConnectionException("Connection refused: " + details, cause);
    }

    public static ConnectionException sslError(String details, Throwable cause) {
        return new ConnectionException("SSL/TLS error: " + details, cause);
    }

    public static ConnectionException retriesExhausted(int attempts, Throwable lastError) {
        return new ConnectionException(
                "Failed after " + attempts + " attempts: "
                        + (lastError != null ? lastError.getMessage() : "Unknown error"),
                lastError);
    }

    // === Helper methods ===

    private static boolean isRetryableStatus(int statusCode) {
        // 429 Too Many Requests, 502 Bad Gateway, 503 Service Unavailable, 504 Gateway
        // Timeout
        return statusCode == 429 ||
                statusCode == 502 ||
                statusCode == 503 ||
                statusCode == 504;
    }
}
