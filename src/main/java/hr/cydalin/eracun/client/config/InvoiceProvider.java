package hr.cydalin.eracun.client.config;

/**
 * Enumeration of available invoice reception providers.
 *
 * - FINA: SOAP/WS-Security with certificates (FINA e-Račun)
 * - POSTA: REST API with API key (SveRačun)
 * - MER: REST API with username/password (moj-eRacun)
 */
public enum InvoiceProvider {
    /**
     * FINA e-Račun - SOAP/WS-Security with certificates.
     */
    FINA("FINA e-Račun", "Certificate-based authentication (SOAP/WS-Security)"),

    /**
     * Pošta (SveRačun) - REST API with API key.
     */
    POSTA("Pošta (SveRacun)", "API key authentication (REST)"),

    /**
     * moj-eRacun - REST API with username/password.
     */
    MER("moj-eRacun", "Username/password authentication (REST)");

    private final String displayName;
    private final String description;

    InvoiceProvider(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Get provider from string (case-insensitive).
     */
    public static InvoiceProvider fromString(String value) {
        if (value == null || value.isEmpty()) {
            return FINA; // Default
        }
        for (InvoiceProvider provider : values()) {
            if (provider.name().equalsIgnoreCase(value) ||
                provider.displayName.equalsIgnoreCase(value)) {
                return provider;
            }
        }
        return FINA; // Default fallback
    }
}
