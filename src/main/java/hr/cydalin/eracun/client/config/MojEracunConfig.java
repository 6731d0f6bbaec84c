package hr.cydalin.eracun.client.config;

/**
 * Configuration for moj-eRacun (MER) REST API client.
 *
 * Supports:
 * - Username/password authentication (sent in every request body)
 * - Demo and production environments
 */
public class MojEracunConfig {

    // API Endpoints - Demo and Production
    public static final String DEFAULT_DEMO_URL = "https://demo.moj-eracun.hr";
    public static final String DEFAULT_PROD_URL = "https://www.moj-eracun.hr";

    // Environment
    private boolean isDemoEnvironment = false;

    // API URLs (configurable)
    private String demoUrl = DEFAULT_DEMO_URL;
    private String prodUrl = DEFAULT_PROD_URL;

    // Authentication - Username/Password
    private String username;
    private String password;

    // Company identification
    private String companyId;
    private String companyBU;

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

    public MojEracunConfig() {
    }

    // ==================== Getters and Setters ====================

    /**
     * Gets the base URL for API calls based on environment.
     */
    public String getBaseUrl() {
        return isDemoEnvironment ? demoUrl : prodUrl;
    }

    public void setDemoUrl(String demoUrl) {
        this.demoUrl = (demoUrl != null && !demoUrl.trim().isEmpty()) ? demoUrl : DEFAULT_DEMO_URL;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the company ID as stored (with or without HR prefix).
     */
    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    /**
     * Gets the company OIB (company ID without HR prefix).
     */
    public String getCompanyOIB() {
        if (companyId == null) {
            return null;
        }
        if (companyId.toUpperCase().startsWith("HR")) {
            return companyId.substring(2);
        }
        return companyId;
    }

    public String getCompanyBU() {
        return companyBU;
    }

    public void setCompanyBU(String companyBU) {
        this.companyBU = companyBU;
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
        return username != null && !username.trim().isEmpty() &&
               password != null && !password.isEmpty() &&
               companyId != null && !companyId.trim().isEmpty() &&
               softwareId != null && !softwareId.trim().isEmpty();
    }

    // HTTP client settings

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getInitialBackoffMs() {
        return initialBackoffMs;
    }

    public double getBackoffMultiplier() {
        return backoffMultiplier;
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

    public long getPollInitialDelayMs() {
        return pollInitialDelayMs;
    }
}
