package hr.cydalin.eracun.client.logging;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Centralized logging utility providing:
 * <ul>
 *   <li>MDC-based correlation IDs for tracing requests</li>
 *   <li>Automatic sanitization of sensitive data (passwords, tokens, OIBs)</li>
 * </ul>
 * 
 * <p>Usage:
 * <pre>
 * // Get logger
 * private static final Logger log = AppLogger.getLogger(MyClass.class);
 * 
 * // Log with trace ID
 * AppLogger.startTrace();
 * log.info("Operation started");
 * // ... do work ...
 * log.info("Operation completed");
 * AppLogger.endTrace();
 * 
 * // Sanitize sensitive data
 * String safe = AppLogger.sanitize(rawString);
 * </pre>
 * 
 * <p><strong>Sensitive Data Handling:</strong>
 * <ul>
 *   <li>Passwords and secrets are masked with ***</li>
 *   <li>API keys are masked with ***</li>
 *   <li>Full OIBs are masked: 12345678901 → 123*****01</li>
 * </ul>
 * 
 * <p><strong>Never log:</strong>
 * <ul>
 *   <li>Certificate passwords or private key passwords</li>
 *   <li>API keys or authentication tokens</li>
 *   <li>Full request/response bodies containing sensitive data</li>
 *   <li>Certificate content (only log file paths)</li>
 * </ul>
 */
public final class AppLogger {

    private AppLogger() {
        // Static utility class - no instantiation
    }

    // =========================================================================
    // MDC Keys
    // =========================================================================

    /** MDC key for trace/correlation ID */
    public static final String TRACE_ID_KEY = "traceId";
    
    /** MDC key for operation name */
    public static final String OPERATION_KEY = "operation";
    
    /** MDC key for invoice number */
    public static final String INVOICE_KEY = "invoiceNumber";
    
    /** MDC key for e-invoice provider */
    public static final String PROVIDER_KEY = "provider";

    // =========================================================================
    // Logger Factory
    // =========================================================================

    /**
     * Gets a logger for the specified class.
     * 
     * @param clazz the class requesting the logger
     * @return Slf4j Logger instance
     */
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    /**
     * Gets a logger with the specified name.
     * 
     * @param name the logger name
     * @return Slf4j Logger instance
     */
    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    // =========================================================================
    // Trace Management
    // =========================================================================

    /**
     * Starts a new trace with a generated ID (first 8 characters of a UUID).
     * The trace ID is stored in MDC until {@link #endTrace()} is called.
     * 
     * @return the generated trace ID
     */
    public static String startTrace() {
        String traceId = generateTraceId();
        MDC.put(TRACE_ID_KEY, traceId);
        return traceId;
    }

    /**
     * Starts a new trace with the specified ID.
     * Falls back to a generated ID if the given one is null or empty.
     * 
     * @param traceId the trace ID to use
     * @return the trace ID
     */
    public static String startTrace(String traceId) {
        if (traceId == null || traceId.isEmpty()) {
            return startTrace();
        }
        MDC.put(TRACE_ID_KEY, traceId);
        return traceId;
    }

    /**
     * Ends the current trace and clears all MDC values.
     * Should be called in a finally block.
     */
    public static void endTrace() {
        MDC.clear();
    }

    /**
     * Gets the current trace ID.
     * 
     * @return the trace ID, or null if no trace is active
     */
    public static String getTraceId() {
        return MDC.get(TRACE_ID_KEY);
    }

    /**
     * Checks if a trace is currently active.
     * 
     * @return true if a trace is active
     */
    public static boolean hasActiveTrace() {
        return getTraceId() != null;
    }

    // =========================================================================
    // Context Management
    // =========================================================================

    /**
     * Sets the current operation name in MDC.
     * 
     * @param operation the operation name
     */
    public static void setOperation(String operation) {
        if (operation != null) {
            MDC.put(OPERATION_KEY, operation);
        }
    }

    /**
     * Clears the operation name from MDC.
     */
    public static void clearOperation() {
        MDC.remove(OPERATION_KEY);
    }

    /**
     * Sets the current invoice number in MDC.
     * 
     * @param invoiceNumber the invoice number
     */
    public static void setInvoiceNumber(String invoiceNumber) {
        if (invoiceNumber != null) {
            MDC.put(INVOICE_KEY, invoiceNumber);
        }
    }

    /**
     * Clears the invoice number from MDC.
     */
    public static void clearInvoiceNumber() {
        MDC.remove(INVOICE_KEY);
    }

    /**
     * Sets the current provider in MDC.
     * 
     * @param provider the e-invoice provider
     */
    public static void setProvider(String provider) {
        if (provider != null) {
            MDC.put(PROVIDER_KEY, provider);
        }
    }

    /**
     * Clears the provider from MDC.
     */
    public static void clearProvider() {
        MDC.remove(PROVIDER_KEY);
    }

    /**
     * Sets all context values at once.
     * 
     * @param operation the operation name (may be null)
     * @param invoiceNumber the invoice number (may be null)
     * @param provider the provider (may be null)
     */
    public static void setContext(String operation, String invoiceNumber, String provider) {
        setOperation(operation);
        setInvoiceNumber(invoiceNumber);
        setProvider(provider);
    }

    /**
     * Executes a Runnable with a trace context.
     * Starts a trace, runs the task, and ends the trace.
     * 
     * @param task the task to execute
     * @return the trace ID used
     */
    public static String withTrace(Runnable task) {
        String traceId = startTrace();
        try {
            task.run();
        } finally {
            endTrace();
        }
        return traceId;
    }

    /**
     * Executes a Callable with a trace context.
     * Starts a trace, runs the task, and ends the trace.
     * 
     * @param task the task to execute
     * @param <T> the return type
     * @return the result of the task
     * @throws Exception if the task throws
     */
    public static <T> T withTrace(Callable<T> task) throws Exception {
        startTrace();
        try {
            return task.call();
        } finally {
            endTrace();
        }
    }

    private static String generateTraceId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    // =========================================================================
    // MDC Utilities
    // =========================================================================

    /**
     * Puts a key-value pair in MDC.
     * 
     * @param key the MDC key
     * @param value the value
     */
    public static void put(String key, String value) {
        if (key != null && value != null) {
            MDC.put(key, value);
        }
    }

    /**
     * Removes a key from MDC.
     * 
     * @param key the MDC key to remove
     */
    public static void remove(String key) {
        if (key != null) {
            MDC.remove(key);
        }
    }

    /**
     * Gets a value from MDC.
     * 
     * @param key the MDC key
     * @return the value, or null if not present
     */
    public static String get(String key) {
        return MDC.get(key);
    }

    // =========================================================================
    // Sanitization
    // =========================================================================

    // Patterns for sensitive data detection
    private static final Pattern OIB_PATTERN = Pattern.compile("\\b\\d{11}\\b");
    private static final Pattern API_KEY_PATTERN = Pattern.compile(
            "(?i)(api[_-]?key|apikey|authorization|bearer|token)[\"']?\\s*[:=]\\s*[\"']?((?:bearer\\s+|basic\\s+)?[^\"'\\s,}{\\]]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
            "(?i)(password|passwd|pwd|secret|credential)[\"']?\\s*[:=]\\s*[\"']?([^\"'\\s,}{\\]]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CERT_PASSWORD_PATTERN = Pattern.compile(
            "(?i)(keystore[_-]?password|truststore[_-]?password|key[_-]?password|storepass|keypass)[\"']?\\s*[:=]\\s*[\"']?([^\"'\\s,}{\\]]+)",
            Pattern.CASE_INSENSITIVE);

    private static final String MASK = "***";

    /**
     * Sanitizes a string by masking sensitive data.
     * 
     * <p>Masks:
     * <ul>
     *   <li>Passwords: password=***</li>
     *   <li>API keys: apikey=***</li>
     *   <li>OIBs: 12345678901 → 123*****01</li>
     *   <li>Bearer tokens</li>
     * </ul>
     * 
     * @param input the input string
     * @return sanitized string
     */
    public static String sanitize(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        String result = input;

        // Mask passwords
        result = PASSWORD_PATTERN.matcher(result).replaceAll("$1=" + MASK);
        
        // Mask API keys and tokens
        result = API_KEY_PATTERN.matcher(result).replaceAll("$1=" + MASK);
        
        // Mask certificate passwords
        result = CERT_PASSWORD_PATTERN.matcher(result).replaceAll("$1=" + MASK);
        
        // Mask OIBs (show first 3 and last 2 digits)
        result = maskOibs(result);

        return result;
    }

    /**
     * Sanitizes XML content by masking sensitive elements.
     * 
     * @param xml the XML string
     * @return sanitized XML
     */
    public static String sanitizeXml(String xml) {
        if (xml == null || xml.isEmpty()) {
            return xml;
        }

        String result = xml;

        // Mask security tokens
        result = result.replaceAll(
                "(<[^>]*BinarySecurityToken[^>]*>)[^<]*(</[^>]*BinarySecurityToken>)", 
                "$1" + MASK + "$2");
        
        // Mask signatures
        result = result.replaceAll(
                "(<[^>]*SignatureValue[^>]*>)[^<]*(</[^>]*SignatureValue>)", 
                "$1" + MASK + "$2");
        
        // Mask digest values
        result = result.replaceAll(
                "(<[^>]*DigestValue[^>]*>)[^<]*(</[^>]*DigestValue>)", 
                "$1" + MASK + "$2");
        
        // Mask X509Certificate content
        result = result.replaceAll(
                "(<[^>]*X509Certificate[^>]*>)[^<]*(</[^>]*X509Certificate>)", 
                "$1" + MASK + "$2");
        
        // Mask KeyInfo content
        result = result.replaceAll(
                "(<[^>]*KeyInfo[^>]*>)[\\s\\S]*?(</[^>]*KeyInfo>)", 
                "$1" + MASK + "$2");
        
        // Mask Password elements
        result = result.replaceAll(
                "(<[^>]*Password[^>]*>)[^<]*(</[^>]*Password>)", 
                "$1" + MASK + "$2");

        // Also apply general string sanitization
        result = sanitize(result);

        return result;
    }

    /**
     * Sanitizes JSON content by masking sensitive fields.
     * 
     * @param json the JSON string
     * @return sanitized JSON
     */
    public static String sanitizeJson(String json) {
        if (json == null || json.isEmpty()) {
            return json;
        }

        String result = json;

        // Mask common sensitive field patterns
        result = result.replaceAll("(?i)(\"(?:password|passwd|pwd|secret|apiKey|api_key|token|authorization|bearer|credential|oib)\"\\s*:\\s*)\"[^\"]*\"", 
                "$1\"" + MASK + "\"");
        
        // Handle non-quoted values
        result = result.replaceAll("(?i)(\"(?:password|passwd|pwd|secret|apiKey|api_key|token|authorization|bearer|credential)\"\\s*:\\s*)([^,}\\]\"\\s]+)", 
                "$1" + MASK);

        // Also apply general string sanitization
        result = sanitize(result);

        return result;
    }

    /**
     * Masks OIB numbers in the string.
     * Shows first 3 and last 2 digits: 12345678901 → 123*****01
     */
    private static String maskOibs(String input) {
        Matcher matcher = OIB_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            String oib = matcher.group();
            // Show first 3 and last 2 digits
            String masked = oib.substring(0, 3) + "*****" + oib.substring(9);
            matcher.appendReplacement(sb, masked);
        }
        matcher.appendTail(sb);
        
        return sb.toString();
    }

    // =========================================================================
    // Safe Logging Helpers
    // =========================================================================

    /**
     * Logs a debug message after sanitizing sensitive data.
     * 
     * @param logger the logger to use
     * @param message the message (will be sanitized)
     */
    public static void debugSafe(Logger logger, String message) {
        if (logger.isDebugEnabled()) {
            logger.debug(sanitize(message));
        }
    }

    /**
     * Logs a debug message with format after sanitizing.
     * 
     * @param logger the logger to use
     * @param format the format string
     * @param args the arguments (will be sanitized if strings)
     */
    public static void debugSafe(Logger logger, String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(sanitize(format), sanitizeArgs(args));
        }
    }

    /**
     * Logs an info message after sanitizing sensitive data.
     * 
     * @param logger the logger to use
     * @param message the message (will be sanitized)
     */
    public static void infoSafe(Logger logger, String message) {
        if (logger.isInfoEnabled()) {
            logger.info(sanitize(message));
        }
    }

    /**
     * Logs an info message with format after sanitizing.
     * 
     * @param logger the logger to use
     * @param format the format string
     * @param args the arguments (will be sanitized if strings)
     */
    public static void infoSafe(Logger logger, String format, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(sanitize(format), sanitizeArgs(args));
        }
    }

    /**
     * Logs a warning message after sanitizing sensitive data.
     * 
     * @param logger the logger to use
     * @param message the message (will be sanitized)
     */
    public static void warnSafe(Logger logger, String message) {
        logger.warn(sanitize(message));
    }

    /**
     * Logs a warning message with format after sanitizing.
     * 
     * @param logger the logger to use
     * @param format the format string
     * @param args the arguments (will be sanitized if strings)
     */
    public static void warnSafe(Logger logger, String format, Object... args) {
        logger.warn(sanitize(format), sanitizeArgs(args));
    }

    /**
     * Logs an error message after sanitizing sensitive data.
     * 
     * @param logger the logger to use
     * @param message the message (will be sanitized)
     */
    public static void errorSafe(Logger logger, String message) {
        logger.error(sanitize(message));
    }

    /**
     * Logs an error message with format after sanitizing.
     * 
     * @param logger the logger to use
     * @param format the format string
     * @param args the arguments (will be sanitized if strings)
     */
    public static void errorSafe(Logger logger, String format, Object... args) {
        logger.error(sanitize(format), sanitizeArgs(args));
    }

    /**
     * Sanitizes string arguments in a varargs array.
     */
    private static Object[] sanitizeArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        Object[] sanitized = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                sanitized[i] = sanitize((String) args[i]);
            } else {
                sanitized[i] = args[i];
            }
        }
        return sanitized;
    }
}
