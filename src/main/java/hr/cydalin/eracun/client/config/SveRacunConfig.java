package hr.cydalin.eracun.client.config;

/**
 * Configuration for Pošta (SveRačun) REST API client.
 *
 * Supports:
 * - API key authentication
 * - Demo and production environments
 */
public class SveRacunConfig {

    // API Endpoints - Demo and Production
    public static final String DEFAULT_DEMO_URL = "https://test.sveracun.hr/api/rest/v1";
    public static final String DEFAULT_PROD_URL = "https://hr.sveracun.hr/api/rest/v1";

    // Environment
    private boolean isDemoEnvironment = false;

    // API URLs (configurable)
    private String demoUrl = DEFAULT_DEMO_URL;
    private String prodUrl = DEFAULT_PROD_URL;

    // Authentication - API Key
    private String apiKey;

    // Company VAT Number
    private String companyVatNumber;

    // Fiscalization settings
    private boolean fiscalizationEnabled = true;

    // Software identifier
    private String softwareId;

    // HTTP client settings
    private int connectTimeout = 30000;  // 30 seconds
    private int readTimeout = 60000;     // 60 seconds
    private int maxRetries = 3;
    private long initialBackoffMs = 1000;
    private double backoffMultiplier = 2.0;

    // Polling settings
    private int pollMaxAttempts = 3;
    private long pollIntervalMs = 3000;
    private long pollInitialDelayMs = 2000;

    // ==================== Constructor ====================

    public SveRacunConfig() {
    }

    // ==================== Getters and Setters ====================

    /**
     * Gets the base URL for API calls based on environment.
     */
    public String getBaseUrl() {
        return isDemoEnvironment ? demoUrl : prodUrl;
    }

    public String getDemoUrl() {
        return demoUrl;
    }

    public void setDemoUrl(String demoUrl) {
        this.demoUrl = (demoUrl != null && !demoUrl.trim().isEmpty()) ? demoUrl : DEFAULT_DEMO_URL;
    }

    public String getProdUrl() {
        return prodUrl;
    }

    public void setProdUrl(String prodUrl) {
        this.prodUrl = (prodUrl != null && !prodUrl.trim().isEmpty()) ? prodUrl : DEFAULT_PROD_URL;
    }

    /**
     * Gets an endpoint URL by appending a path to the base URL.
     *
     * @param path the endpoint path
     * @return full endpoint URL
     */
    public String getEndpoint(String path) {
        return getBaseUrl() + path;
    }

    public boolean isDemoEnvironment() {
        return isDemoEnvironment;
    }

    public void setDemoEnvironment(boolean demoEnvironment) {
        this.isDemoEnvironment = demoEnvironment;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Gets the company VAT number as stored (with or without HR prefix).
     */
    public String getCompanyVatNumber() {
        return companyVatNumber;
    }

    public void setCompanyVatNumber(String companyVatNumber) {
        this.companyVatNumber = companyVatNumber;
    }

    /**
     * Gets the company VAT number with HR prefix guaranteed.
     * If the stored value already has HR prefix, returns it as-is.
     * Otherwise prepends HR prefix.
     *
     * @return VAT number with HR prefix
     */
    public String getCompanyVatNumberWithPrefix() {
        if (companyVatNumber == null) {
            return null;
        }
        if (companyVatNumber.toUpperCase().startsWith("HR")) {
            return companyVatNumber;
        }
        return "HR" + companyVatNumber;
    }

    /**
     * Gets the company OIB (without HR prefix).
     */
    public String getCompanyOIB() {
        if (companyVatNumber == null) {
            return null;
        }
        if (companyVatNumber.toUpperCase().startsWith("HR")) {
            return companyVatNumber.substring(2);
        }
        return companyVatNumber;
    }

    public boolean isFiscalizationEnabled() {
        return fiscalizationEnabled;
    }

    public void setFiscalizationEnabled(boolean fiscalizationEnabled) {
        this.fiscalizationEnabled = fiscalizationEnabled;
    }

    public String getSoftwareId() {
        return softwareId;
    }

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    /**
     * Checks if the configuration is valid for API calls.
     */
    public boolean isValid() {
        return apiKey != null && !apiKey.trim().isEmpty() &&
               companyVatNumber != null && !companyVatNumber.trim().isEmpty();
    }

    // HTTP client settings

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public long getInitialBackoffMs() {
        return initialBackoffMs;
    }

    public void setInitialBackoffMs(long initialBackoffMs) {
        this.initialBackoffMs = initialBackoffMs;
    }

    public double getBackoffMultiplier() {
        return backoffMultiplier;
    }

    public void setBackoffMultiplier(double backoffMultiplier) {
        this.backoffMultiplier = backoffMultiplier;
    }

    // Polling settings

    public int getPollMaxAttempts() {
        return pollMaxAttempts;
    }

    public void setPollMaxAttempts(int pollMaxAttempts) {
        this.pollMaxAttempts = pollMaxAttempts;
    }

    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    public void setPollIntervalMs(long pollIntervalMs) {
        this.pollIntervalMs = pollIntervalMs;
    }

    public long getPollInitialDelayMs() {
        return pollInitialDelayMs;
    }

    public void setPollInitialDelayMs(long pollInitialDelayMs) {
        this.pollInitialDelayMs = pollInitialDelayMs;
    }
}
