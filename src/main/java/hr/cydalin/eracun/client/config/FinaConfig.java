package hr.cydalin.eracun.client.config;

import hr.cydalin.eracun.client.exception.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

/**
 * Configuration for FINA e-Racun SOAP client.
 *
 * Supports:
 * - Certificate (PKCS12) based authentication and signing
 * - Supplier identification (OIB, additional ID, ERP ID)
 * - Demo and production environments
 */
public class FinaConfig {

    // Service Endpoints - Demo and Production
    public static final String DEFAULT_DEMO_URL = "https://prez.fina.hr/B2BFinaInvoiceWebService/services/B2BFinaInvoiceWebService";
    public static final String DEFAULT_PROD_URL = "https://b2b.fina.hr/B2BFinaInvoiceWebService/services/B2BFinaInvoiceWebService";

    // Environment
    private boolean isDemoEnvironment = false;

    // Service URLs (configurable)
    private String demoUrl = DEFAULT_DEMO_URL;
    private String prodUrl = DEFAULT_PROD_URL;

    // Certificate
    private String keystorePath;
    private String keystorePassword;
    private String keyAlias;
    private String keyPassword;

    // TLS truststore (optional)
    private String truststorePath;
    private String truststorePassword;

    // Supplier identification
    private String supplierOIB;
    private String supplierID;
    private String additionalSupplierID;
    private String erpID;

    // ==================== Constructor ====================

    public FinaConfig() {
    }

    /**
     * Creates FinaConfig from a properties file with the same keys as ConfigManager.
     *
     * @param path path to the properties file
     * @return FINA configuration
     * @throws IOException if the file cannot be read
     */
    public static FinaConfig fromProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(path)) {
            properties.load(fis);
        }

        FinaConfig config = new FinaConfig();
        config.setDemoEnvironment(Boolean.parseBoolean(properties.getProperty("environment.demo", "false")));
        config.setDemoUrl(properties.getProperty("fina.demo.url"));
        config.setProdUrl(properties.getProperty("fina.prod.url"));
        config.setKeystorePath(properties.getProperty("certificate.keystore.path", ""));
        config.setKeystorePassword(properties.getProperty("certificate.keystore.password", ""));
        config.setKeyAlias(properties.getProperty("certificate.key.alias", ""));
        config.setKeyPassword(properties.getProperty("certificate.key.password", ""));
        config.setSupplierOIB(properties.getProperty("supplier.oib", ""));
        config.setSupplierID("9934:" + config.getSupplierOIB());
        config.setAdditionalSupplierID(properties.getProperty("supplier.additional.id", ""));
        config.setErpID(properties.getProperty("supplier.erp.id", ""));
        config.setTruststorePath(properties.getProperty("certificate.truststore.path", ""));
        config.setTruststorePassword(properties.getProperty("certificate.truststore.password", ""));

        return config;
    }

    /**
     * Loads the PKCS12 keystore holding the company certificate and private key.
     *
     * @return loaded keystore
     * @throws ConfigurationException if the keystore cannot be loaded
     */
    public KeyStore getKeyStore() throws ConfigurationException {
        if (keystorePath == null || keystorePath.isEmpty()) {
            throw ConfigurationException.missingField("certificate.keystore.path");
        }
        File keystoreFile = new File(keystorePath);
        try (FileInputStream fis = new FileInputStream(keystoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(fis, keystorePassword != null ? keystorePassword.toCharArray() : new char[0]);
            return keyStore;
        } catch (Exception e) {
            throw ConfigurationException.certificateError("Cannot load keystore " + keystorePath + ": " + e.getMessage(), e);
        }
    }

    // ==================== Getters and Setters ====================

    /**
     * Gets the service URL based on environment.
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

    public boolean isDemoEnvironment() {
        return isDemoEnvironment;
    }

    public void setDemoEnvironment(boolean demoEnvironment) {
        this.isDemoEnvironment = demoEnvironment;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getTruststorePath() {
        return truststorePath;
    }

    public void setTruststorePath(String truststorePath) {
        this.truststorePath = truststorePath;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public String getSupplierOIB() {
        return supplierOIB;
    }

    public void setSupplierOIB(String supplierOIB) {
        this.supplierOIB = supplierOIB;
    }

    /**
     * Gets the supplier ID in FINA format (9934:OIB).
     */
    public String getSupplierID() {
        return supplierID;
    }

    public void setSupplierID(String supplierID) {
        this.supplierID = supplierID;
    }

    public String getAdditionalSupplierID() {
        return additionalSupplierID;
    }

    public void setAdditionalSupplierID(String additionalSupplierID) {
        this.additionalSupplierID = additionalSupplierID;
    }

    public String getErpID() {
        return erpID;
    }

    public void setErpID(String erpID) {
        this.erpID = erpID;
    }
}
