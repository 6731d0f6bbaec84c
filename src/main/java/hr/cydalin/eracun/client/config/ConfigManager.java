/*
 * Keeps the client's settings as one flat map of string keys, read from a properties file under
 * the user's home directory when the object is built, and written back to the file only when
 * saveProperties is called, so setters change memory alone. The stored provider decides which
 * completeness check isConfigured runs and where getCurrentOIB takes its value from. Three builder
 * methods copy the current values into FinaConfig, SveRacunConfig or MojEracunConfig, and all
 * three share one demo flag. Two helpers open a PKCS12 keystore to check its password and alias or
 * to list its aliases.
 */
package hr.cydalin.eracun.client.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Configuration manager for FINA e-Invoice client.
 *
 * Stores configuration in ~/.fina-eracun/config.properties
 * Handles certificate paths, passwords, and environment settings.
 */
public class ConfigManager {

    /**
     * Built once, when the class loads, from the user.home system property, so every instance
     * reads and writes the same file.
     */
    private static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + ".fina-eracun";
    private static final String CONFIG_FILE = CONFIG_DIR + File.separator + "config.properties";

    /**
     * Holds every setting as a string. Getters read from this map and setters write into it, and
     * nothing reaches disk until saveProperties runs.
     */
    private Properties properties;

    /**
     * The directory is created before loading so that a later saveProperties call has a parent
     * directory to write into.
     */
    public ConfigManager() {
        this.properties = new Properties();
        ensureConfigDirectory();
        loadProperties();
    }

    /**
     * Ensures config directory exists.
     */
    private void ensureConfigDirectory() {
        File dir = new File(CONFIG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Loads properties from config file.
     */
    private void loadProperties() {
        File configFile = new File(CONFIG_FILE);
        // On first run the file is absent, so the map stays empty and every getter returns its
        // default value.
        if (configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                properties.load(fis);
            } catch (IOException e) {
                // A read error is printed, not thrown, so the constructor still finishes with
                // whatever was loaded up to that point.
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves properties to config file.
     */
    public void saveProperties() throws IOException {
        // Replaces the whole file with the current map. Changes made through setters are lost
        // unless this is called, and write errors go to the caller.
        try (FileOutputStream fos = new FileOutputStream(CONFIG_FILE)) {
            properties.store(fos, "FINA e-Racun / SveRacun Client Configuration");
        }
    }

    // ==================== Provider Selection ====================

    /**
     * Gets the selected invoice provider.
     */
    public InvoiceProvider getProvider() {
        // A missing key means FINA. fromString matches either the name or the display name,
        // ignoring case, and sends anything unknown to FINA, so "posta" gives POSTA while "xyz"
        // gives FINA.
        String providerStr = properties.getProperty("provider", "FINA");
        return InvoiceProvider.fromString(providerStr);
    }

    /**
     * Sets the invoice provider.
     */
    public void setProvider(InvoiceProvider provider) {
        // Stores the enum name, for example "MER", rather than the display name, and fromString
        // reads it back.
        properties.setProperty("provider", provider.name());
    }

    /**
     * Checks if FINA provider is selected.
     */
    public boolean isFinaProvider() {
        return getProvider() == InvoiceProvider.FINA;
    }

    /**
     * Checks if POSTA provider is selected.
     */
    public boolean isPostaProvider() {
        return getProvider() == InvoiceProvider.POSTA;
    }

    /**
     * Checks if MER provider is selected.
     */
    public boolean isMerProvider() {
        return getProvider() == InvoiceProvider.MER;
    }

    // ==================== General ====================

    /**
     * Checks if configuration is complete for the selected provider.
     */
    public boolean isConfigured() {
        // The default branch returns false for any constant not listed and gives the method a
        // return on every path.
        switch (getProvider()) {
            case FINA:
                return isFinaConfigured();
            case POSTA:
                return isPostaConfigured();
            case MER:
                return isMerConfigured();
            default:
                return false;
        }
    }

    /**
     * Checks if FINA configuration is complete.
     */
    public boolean isFinaConfigured() {
        // Only checks that the keys exist, so a key stored as an empty string still counts as
        // configured. The key password and the truststore settings are not required.
        return properties.containsKey("certificate.keystore.path") &&
               properties.containsKey("certificate.keystore.password") &&
               properties.containsKey("certificate.key.alias") &&
               properties.containsKey("supplier.oib");
    }

    /**
     * Checks if POSTA configuration is complete.
     */
    public boolean isPostaConfigured() {
        // The fiscalization flag and the software ID are optional for this check.
        return properties.containsKey("sveracun.api.key") &&
               properties.containsKey("sveracun.company.vat");
    }

    /**
     * Checks if MER configuration is complete.
     */
    public boolean isMerConfigured() {
        return properties.containsKey("mer.username") &&
               properties.containsKey("mer.password") &&
               properties.containsKey("mer.company.id") &&
               properties.containsKey("mer.software.id");
    }

    // ==================== SOAP Configuration (FINA) ====================

    public String getCertificatePath() {
        // These getters fall back to an empty string, so callers get "" rather than null for keys
        // that were never set.
        return properties.getProperty("certificate.keystore.path", "");
    }

    public void setCertificatePath(String path) {
        properties.setProperty("certificate.keystore.path", path);
    }

    public String getCertificatePassword() {
        return properties.getProperty("certificate.keystore.password", "");
    }

    public void setCertificatePassword(String password) {
        properties.setProperty("certificate.keystore.password", password);
    }

    public String getCertificateAlias() {
        return properties.getProperty("certificate.key.alias", "");
    }

    public void setCertificateAlias(String alias) {
        properties.setProperty("certificate.key.alias", alias);
    }

    public String getKeyPassword() {
        return properties.getProperty("certificate.key.password", "");
    }

    public void setKeyPassword(String password) {
        properties.setProperty("certificate.key.password", password);
    }

    public String getSupplierOIB() {
        return properties.getProperty("supplier.oib", "");
    }

    public void setSupplierOIB(String oib) {
        properties.setProperty("supplier.oib", oib);
    }

    public String getErpID() {
        return properties.getProperty("supplier.erp.id", "");
    }

    public void setErpID(String erpId) {
        properties.setProperty("supplier.erp.id", erpId);
    }

    public String getAdditionalSupplierID() {
        return properties.getProperty("supplier.additional.id", "");
    }

    public void setAdditionalSupplierID(String id) {
        properties.setProperty("supplier.additional.id", id);
    }

    public String getTruststorePath() {
        return properties.getProperty("certificate.truststore.path", "");
    }

    public void setTruststorePath(String path) {
        properties.setProperty("certificate.truststore.path", path);
    }

    public String getTruststorePassword() {
        return properties.getProperty("certificate.truststore.password", "");
    }

    public void setTruststorePassword(String password) {
        properties.setProperty("certificate.truststore.password", password);
    }

    /**
     * With no override key in the file, the URL comes from the constant in the matching config
     * class. This class has no setters for the FINA or MER URLs.
     */
    public String getFinaDemoUrl() {
        return properties.getProperty("fina.demo.url", FinaConfig.DEFAULT_DEMO_URL);
    }

    public String getFinaProdUrl() {
        return properties.getProperty("fina.prod.url", FinaConfig.DEFAULT_PROD_URL);
    }

    // ==================== SveRačun Configuration (POSTA) ====================

    public String getSveRacunApiKey() {
        return properties.getProperty("sveracun.api.key", "");
    }

    public void setSveRacunApiKey(String apiKey) {
        properties.setProperty("sveracun.api.key", apiKey);
    }

    public String getSveRacunCompanyVat() {
        return properties.getProperty("sveracun.company.vat", "");
    }

    public void setSveRacunCompanyVat(String vatNumber) {
        properties.setProperty("sveracun.company.vat", vatNumber);
    }

    public boolean isSveRacunFiscalizationEnabled() {
        // Defaults to "true". parseBoolean returns true only for "true" in any case, so a stored
        // value such as "yes" reads as false.
        return Boolean.parseBoolean(properties.getProperty("sveracun.fiscalization.enabled", "true"));
    }

    public void setSveRacunFiscalizationEnabled(boolean enabled) {
        properties.setProperty("sveracun.fiscalization.enabled", String.valueOf(enabled));
    }

    public String getSveRacunSoftwareId() {
        return properties.getProperty("sveracun.software.id", "");
    }

    public void setSveRacunSoftwareId(String softwareId) {
        properties.setProperty("sveracun.software.id", softwareId);
    }

    public String getSveRacunDemoUrl() {
        // Even if a blank value is stored here, SveRacunConfig.setDemoUrl swaps it for the default
        // when the config object is built.
        return properties.getProperty("sveracun.demo.url", SveRacunConfig.DEFAULT_DEMO_URL);
    }

    public void setSveRacunDemoUrl(String url) {
        properties.setProperty("sveracun.demo.url", url);
    }

    public String getSveRacunProdUrl() {
        return properties.getProperty("sveracun.prod.url", SveRacunConfig.DEFAULT_PROD_URL);
    }

    public void setSveRacunProdUrl(String url) {
        properties.setProperty("sveracun.prod.url", url);
    }

    // ==================== moj-eRacun Configuration (MER) ====================

    public String getMerUsername() {
        return properties.getProperty("mer.username", "");
    }

    public void setMerUsername(String username) {
        properties.setProperty("mer.username", username);
    }

    public String getMerPassword() {
        return properties.getProperty("mer.password", "");
    }

    public void setMerPassword(String password) {
        properties.setProperty("mer.password", password);
    }

    public String getMerCompanyId() {
        return properties.getProperty("mer.company.id", "");
    }

    public void setMerCompanyId(String companyId) {
        properties.setProperty("mer.company.id", companyId);
    }

    public String getMerCompanyBU() {
        return properties.getProperty("mer.company.bu", "");
    }

    public void setMerCompanyBU(String companyBU) {
        properties.setProperty("mer.company.bu", companyBU);
    }

    public String getMerSoftwareId() {
        return properties.getProperty("mer.software.id", "");
    }

    public void setMerSoftwareId(String softwareId) {
        properties.setProperty("mer.software.id", softwareId);
    }

    public String getMerDemoUrl() {
        return properties.getProperty("mer.demo.url", MojEracunConfig.DEFAULT_DEMO_URL);
    }

    public String getMerProdUrl() {
        return properties.getProperty("mer.prod.url", MojEracunConfig.DEFAULT_PROD_URL);
    }

    // ==================== Shared Environment Setting ====================

    public boolean isDemoEnvironment() {
        // Defaults to false, which means production. All three builders copy this one flag.
        return Boolean.parseBoolean(properties.getProperty("environment.demo", "false"));
    }

    public void setDemoEnvironment(boolean demo) {
        properties.setProperty("environment.demo", String.valueOf(demo));
    }

    // ==================== Configuration Object Builders ====================

    /**
     * Creates FinaConfig from current configuration.
     */
    public FinaConfig loadFinaConfig() throws IOException {
        // Returns a snapshot: settings changed on this manager afterwards do not reach a config
        // object that was already built.
        FinaConfig config = new FinaConfig();
        config.setDemoEnvironment(isDemoEnvironment());
        config.setKeystorePath(getCertificatePath());
        config.setKeystorePassword(getCertificatePassword());
        config.setKeyAlias(getCertificateAlias());
        config.setKeyPassword(getKeyPassword());
        config.setSupplierOIB(getSupplierOIB());
        // The supplier ID is the OIB with "9934:" in front, so OIB "12345678901" gives
        // "9934:12345678901" and an empty OIB gives "9934:".
        config.setSupplierID("9934:" + getSupplierOIB());
        config.setAdditionalSupplierID(getAdditionalSupplierID());
        config.setErpID(getErpID());
        config.setTruststorePath(getTruststorePath());
        config.setTruststorePassword(getTruststorePassword());
        config.setDemoUrl(getFinaDemoUrl());
        config.setProdUrl(getFinaProdUrl());

        return config;
    }

    /**
     * Creates SveRacunConfig from current configuration.
     */
    public SveRacunConfig loadSveRacunConfig() {
        SveRacunConfig config = new SveRacunConfig();
        // This flag chooses whether getBaseUrl returns demoUrl or prodUrl. It is read at call
        // time, so the order of these setters does not matter.
        config.setDemoEnvironment(isDemoEnvironment());
        config.setApiKey(getSveRacunApiKey());
        config.setCompanyVatNumber(getSveRacunCompanyVat());
        config.setFiscalizationEnabled(isSveRacunFiscalizationEnabled());
        config.setSoftwareId(getSveRacunSoftwareId());
        // A blank URL becomes DEFAULT_DEMO_URL inside the setter.
        config.setDemoUrl(getSveRacunDemoUrl());
        config.setProdUrl(getSveRacunProdUrl());

        return config;
    }

    /**
     * Creates MojEracunConfig from current configuration.
     */
    public MojEracunConfig loadMojEracunConfig() {
        MojEracunConfig config = new MojEracunConfig();
        config.setDemoEnvironment(isDemoEnvironment());
        config.setUsername(getMerUsername());
        config.setPassword(getMerPassword());
        config.setCompanyId(getMerCompanyId());
        config.setCompanyBU(getMerCompanyBU());
        config.setSoftwareId(getMerSoftwareId());
        config.setDemoUrl(getMerDemoUrl());
        config.setProdUrl(getMerProdUrl());

        return config;
    }

    /**
     * Validates certificate file exists and password is correct.
     */
    public boolean validateCertificate(String path, String password, String alias) {
        // Every failure is caught and turned into false, including a missing file, a wrong
        // password, an unreadable format or a null path.
        try {
            File certFile = new File(path);
            if (!certFile.exists()) {
                return false;
            }

            // Only the PKCS12 format is tried, so a keystore in any other format fails to load and
            // the method returns false.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(certFile)) {
                keyStore.load(fis, password.toCharArray());
            }

            // Check if a key can be read under the alias
            if (alias != null && !alias.isEmpty()) {
                // The keystore password is also used as the key password here, not the separately
                // stored key password. An alias that is absent gives null, so the result is false,
                // and a wrong key password throws, which also gives false.
                Key key = keyStore.getKey(alias, password.toCharArray());
                return key != null;
            }

            // With a null or empty alias, only the file and the keystore password have been
            // checked.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets list of aliases in PKCS12 keystore.
     */
    public List<String> getCertificateAliases(String path, String password) {
        // An empty list is returned when the file is missing or on any error, which is printed. An
        // empty result therefore cannot tell failure apart from a keystore with no entries.
        List<String> aliases = new ArrayList<>();
        try {
            File certFile = new File(path);
            if (!certFile.exists()) {
                return aliases;
            }

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(certFile)) {
                keyStore.load(fis, password.toCharArray());
            }

            Enumeration<String> aliasEnum = keyStore.aliases();
            while (aliasEnum.hasMoreElements()) {
                aliases.add(aliasEnum.nextElement());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aliases;
    }

    /**
     * Gets config file path for display.
     */
    public String getConfigFilePath() {
        // Returns the fixed path that saveProperties writes to, even before the file exists.
        return CONFIG_FILE;
    }

    /**
     * Gets the current OIB for the selected provider.
     * For FINA: property supplier.oib
     * For MER: mer.company.id with an optional "HR" prefix stripped
     * For POSTA: sveracun.company.vat with an optional "HR" prefix stripped
     */
    public String getCurrentOIB() {
        // The HR prefix is matched in either case: "hr12345678901" and "HR12345678901" both give
        // "12345678901", a value without the prefix comes back unchanged, and an unset ID gives
        // "".
        switch (getProvider()) {
            case FINA:
                return getSupplierOIB();
            case MER:
                String merId = getMerCompanyId();
                if (merId != null && merId.toUpperCase().startsWith("HR")) {
                    return merId.substring(2);
                }
                return merId;
            case POSTA:
            // POSTA and any provider not listed above share this branch, which reads the SveRačun
            // VAT number.
            default:
                String vat = getSveRacunCompanyVat();
                if (vat != null && vat.toUpperCase().startsWith("HR")) {
                    return vat.substring(2);
                }
                return vat;
        }
    }
}
