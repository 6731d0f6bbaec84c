/*
 * Builds configuration errors that all carry the code CONFIG_ERROR, so callers tell them apart
 * only by message text or the attached cause.
 */
package hr.cydalin.eracun.client.exception;

/**
 * Exception for configuration errors.
 * Thrown when configuration is missing, invalid, or provider setup fails.
 */
public class ConfigurationException extends EracunException {

    public ConfigurationException(String message) {
        super("CONFIG_ERROR", message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super("CONFIG_ERROR", message, cause);
    }

    // === Static factory methods ===

    public static ConfigurationException missingField(String fieldName) {
        // For example, missingField("timeout") gives the message "Missing required configuration:
        // timeout".
        return new ConfigurationException("Missing required configuration: " + fieldName);
    }

    public static ConfigurationException invalidField(String fieldName, String reason) {
        return new ConfigurationException(
                "Invalid configuration for " + fieldName + ": " + reason);
    }

    /**
     * Unlike the two field factories, this one keeps the underlying cause, for example a failed
     * certificate load.
     */
    public static ConfigurationException certificateError(String details, Throwable cause) {
        return new ConfigurationException("Certificate error: " + details, cause);
    }
}
