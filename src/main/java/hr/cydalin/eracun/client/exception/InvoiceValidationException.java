package hr.cydalin.eracun.client.exception;

/**
 * Exception for invoice data validation errors.
 * Thrown when invoice data is invalid or incomplete before sending to server.
 */
public class InvoiceValidationException extends EracunException {

    private final String fieldName;

    public InvoiceValidationException(String message) {
        super("VALIDATION_ERROR", message);
        this.fieldName = null;
    }

    public InvoiceValidationException(String fieldName, String message) {
        super("VALIDATION_ERROR", message);
        this.fieldName = fieldName;
    }

    /**
     * Get the name of the field that failed validation.
     *
     * @return field name, or null if not a field-specific error
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Check if this exception relates to a specific field.
     *
     * @return true if field name is available
     */
    public boolean hasFieldName() {
        return fieldName != null && !fieldName.isEmpty();
    }

    // === Static factory methods ===

    public static InvoiceValidationException missingField(String fieldName) {
        return new InvoiceValidationException(fieldName,
                "Missing required field: " + fieldName);
    }

    public static InvoiceValidationException invalidFormat(String fieldName, String expected) {
        return new InvoiceValidationException(fieldName,
                "Invalid format for " + fieldName + ": " + expected);
    }

    public static InvoiceValidationException invalidOib(String oib) {
        return new InvoiceValidationException("OIB",
                "Invalid OIB format: " + oib + " (must be 11 digits)");
    }

    public static InvoiceValidationException invalidXml(String details) {
        return new InvoiceValidationException("XML structure invalid: " + details);
    }

    public static InvoiceValidationException invalidXml(String details, Throwable cause) {
        InvoiceValidationException ex = new InvoiceValidationException(
                "XML structure invalid: " + details);
        ex.initCause(cause);
        return ex;
    }
}
