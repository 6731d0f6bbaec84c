package hr.cydalin.eracun.client.exception;

/**
 * Exception for API/server errors.
 * Thrown when the server returns an error response or the response
 * cannot be parsed.
 */
public class ApiException extends EracunException {

    private final int httpStatusCode;
    private final String rawResponse;

    public ApiException(String message) {
        super("API_ERROR", message);
        this.httpStatusCode = -1;
        this.rawResponse = null;
    }

    public ApiException(String errorCode, String message) {
        super(errorCode, message);
        this.httpStatusCode = -1;
        this.rawResponse = null;
    }

    public ApiException(int httpStatusCode, String message, String rawResponse) {

        super("HTTP_" + httpStatusCode, message);
        this.httpStatusCode = httpStatusCode;
        this.rawResponse = rawResponse;
    }

    public ApiException(String errorCode, String message, String rawResponse) {
        super(errorCode, message);
        this.httpStatusCode = -1;
        this.rawResponse = rawResponse;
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
     * Get the raw server response for debugging.
     *
     * @return raw response body, or null if not available
     */
    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * Check if this exception has a raw response for debugging.
     *
     * @return true if raw response is available
     */
    public boolean hasRawResponse() {
        return rawResponse != null && !rawResponse.isEmpty();
    }

    // === Static factory methods ===

    public static ApiException httpError(int statusCode, String responseBody) {
        return new ApiException(statusCode,
                "HTTP Error " + statusCode, responseBody);
    }

    public static ApiException emptyResponse() {
        return new ApiException("EMPTY_RESPONSE", "Empty response from server");
    }

    public static ApiException parseError(String details, Throwable cause) {
        ApiException ex = new ApiException("PARSE_ERROR",
                "Failed to parse response: " + details);
        ex.initCause(cause);
        return ex;
    }

    public static ApiException rejected(String errorCode, String message) {
        return new ApiException(errorCode, message);
    }
}
