/*
 * Builds and runs a modal Swing dialog that edits the settings a ConfigManager holds for one of
 * three invoice providers. The constructor builds every widget, then copies the manager's current
 * values into them. A combo box of InvoiceProvider values picks which card (FINA, POSTA or MER) a
 * CardLayout shows, and a shared demo checkbox sits below the cards. Save checks only the selected
 * provider's fields, writes them with the provider choice and demo flag back to the manager,
 * persists them with saveProperties and closes the dialog. A failed check shows an error box and
 * leaves the dialog open, and callers read isConfigChanged after it closes.
 */
package hr.cydalin.eracun.client.gui;

import hr.cydalin.eracun.client.config.ConfigManager;
import hr.cydalin.eracun.client.config.InvoiceProvider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Settings dialog for configuring the application.
 * Supports configuration for all invoice providers (FINA, Pošta, MER).
 */
public class SettingsDialog extends JDialog {
    
    /**
     * Shared settings store: read in loadCurrentSettings to fill the fields, asked for certificate
     * aliases and validation, and written only by the three save methods.
     */
    private ConfigManager configManager;
    /**
     * Becomes true only after saveProperties returns without throwing; Cancel, the window close
     * button and every failed check leave it false.
     */
    private boolean configChanged = false;
    
    // Provider selection
    private JComboBox<InvoiceProvider> providerComboBox;
    
    // FINA panel
    private JPanel finaPanel;
    private JTextField certPathField;
    private JPasswordField certPasswordField;
    /**
     * Editable, so an alias can be typed by hand when none have been loaded from the certificate;
     * its selected item may therefore be a typed string not in the list, or null when nothing is
     * chosen.
     */
    private JComboBox<String> aliasComboBox;
    private JPasswordField keyPasswordField;
    private JTextField finaOibField;
    private JTextField erpIdField;
    private JTextField additionalIdField;
    private JButton browseButton;
    private JButton loadAliasesButton;
    private JTextField truststorePathField;
    private JPasswordField truststorePasswordField;
    private JButton browseTruststoreButton;
    
    // Pošta panel
    private JPanel postaPanel;
    private JTextField apiKeyField;
    private JTextField postaVatField;
    private JCheckBox fiscalizationCheckBox;
    
    // MER panel
    private JPanel merPanel;
    private JTextField merUsernameField;
    private JPasswordField merPasswordField;
    private JTextField merCompanyIdField;
    private JTextField merCompanyBUField;
    private JTextField merSoftwareIdField;
    
    // Common
    private JCheckBox demoCheckBox;
    private JButton saveButton;
    private JButton cancelButton;
    
    // Card layout for provider panels
    private CardLayout cardLayout;
    private JPanel cardPanel;
    
    /**
     * Passing true makes the dialog modal, so a caller's setVisible(true) blocks until Cancel or a
     * successful save disposes it; isConfigChanged can then be read.
     */
    public SettingsDialog(Frame parent, ConfigManager configManager) {
        super(parent, "Settings", true);
        this.configManager = configManager;
        
        // The widgets must exist before loadCurrentSettings writes into them, so these two calls
        // cannot swap places.
        initializeUI();
        loadCurrentSettings();
        
        setLocationRelativeTo(parent);
    }
    
    /**
     * Lays out the title at the top, the provider selector, card area and demo checkbox in the
     * middle, and Cancel and Save at the bottom; the three create methods also assign the field
     * references that the load and save methods use.
     */
    private void initializeUI() {
        setSize(700, 800);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        
        // Title
        JPanel titlePanel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("<html><h2>Application Settings</h2></html>");
        titlePanel.add(titleLabel, BorderLayout.CENTER);
        mainPanel.add(titlePanel, BorderLayout.NORTH);
        
        // Center panel with provider selection and card layout
        JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
        
        // Provider selection panel
        JPanel providerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        providerPanel.setBorder(BorderFactory.createTitledBorder("Fiscalization Provider"));
        providerPanel.add(new JLabel("Select Provider:"));
        providerComboBox = new JComboBox<>(InvoiceProvider.values());
        // Every selection change, including the one made in code by loadCurrentSettings, swaps the
        // visible card.
        providerComboBox.addActionListener(e -> switchProviderPanel());
        providerPanel.add(providerComboBox);
        centerPanel.add(providerPanel, BorderLayout.NORTH);
        
        // Card panel for different providers
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        
        // Create provider panels
        finaPanel = createFinaPanel();
        // Each card is registered under its enum constant's name(), the same key
        // switchProviderPanel passes to show, so the two must stay in step; a constant added to
        // InvoiceProvider without a card here and a case in handleSave would show no panel and
        // save nothing.
        cardPanel.add(finaPanel, InvoiceProvider.FINA.name());
        
        postaPanel = createPostaPanel();
        cardPanel.add(postaPanel, InvoiceProvider.POSTA.name());
        
        merPanel = createMerPanel();
        cardPanel.add(merPanel, InvoiceProvider.MER.name());
        
        centerPanel.add(cardPanel, BorderLayout.CENTER);
        
        // Common settings at the bottom
        JPanel envPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        envPanel.setBorder(BorderFactory.createTitledBorder("Environment"));
        // Shared by all providers: every save method writes this checkbox's state, whichever card
        // is shown.
        demoCheckBox = new JCheckBox("Demo Environment (Test Mode)");
        envPanel.add(demoCheckBox);
        centerPanel.add(envPanel, BorderLayout.SOUTH);
        
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        
        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveButton = new JButton("Save");
        saveButton.addActionListener(e -> handleSave());
        cancelButton = new JButton("Cancel");
        // Closes without writing to the manager, so configChanged stays false.
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
    }
    
    /**
     * Creates the FINA-specific configuration panel.
     */
    private JPanel createFinaPanel() {
        // Builds the FINA card: certificate file, passwords, alias and supplier IDs, then an
        // optional truststore section, with the row counter advanced before each new row.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("FINA e-Racun Configuration (Certificate)"));
        
        // One constraints object is reused for every cell; GridBagLayout keeps its own copy on
        // each add, so each row only resets gridx, gridy and gridwidth. Labels sit in column 0,
        // and inputs span columns 1 and 2 unless a Browse button takes column 2.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(4, 5, 4, 5);
        
        // Certificate file
        int row = 0;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Certificate (.p12):"), gbc);
        gbc.gridx = 1;
        certPathField = new JTextField(22);
        panel.add(certPathField, gbc);
        gbc.gridx = 2;
        browseButton = new JButton("Browse...");
        browseButton.addActionListener(e -> browseCertificate());
        panel.add(browseButton, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Certificate Password:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        certPasswordField = new JPasswordField();
        panel.add(certPasswordField, gbc);
        
        row++;
        // Column 0 is left empty so the button sits under the input column, just below the
        // password it needs.
        gbc.gridx = 1; gbc.gridy = row; gbc.gridwidth = 2;
        loadAliasesButton = new JButton("Load Certificate Aliases");
        loadAliasesButton.addActionListener(e -> loadAliases());
        panel.add(loadAliasesButton, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Certificate Alias:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        aliasComboBox = new JComboBox<>();
        aliasComboBox.setEditable(true);
        panel.add(aliasComboBox, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Key Password:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        keyPasswordField = new JPasswordField();
        panel.add(keyPasswordField, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Supplier OIB:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        finaOibField = new JTextField();
        panel.add(finaOibField, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("ERP Provider ID:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        erpIdField = new JTextField();
        panel.add(erpIdField, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Additional ID (optional):"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        additionalIdField = new JTextField();
        panel.add(additionalIdField, gbc);
        
        // Optional: Custom SSL Truststore Section
        row++;
        row++;
        // A gridwidth of 3 lets the heading span the label, field and button columns.
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 3;
        panel.add(new JLabel("<html><b>SSL/TLS Settings</b> <i>(Optional - uses bundled FINA certificates by default)</i></html>"), 
            gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Custom Truststore (.jks):"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 1;
        truststorePathField = new JTextField(22);
        panel.add(truststorePathField, gbc);
        gbc.gridx = 2;
        browseTruststoreButton = new JButton("Browse...");
        browseTruststoreButton.addActionListener(e -> browseTruststore());
        panel.add(browseTruststoreButton, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Truststore Password:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        truststorePasswordField = new JPasswordField();
        panel.add(truststorePasswordField, gbc);
        
        row++;
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 3;
        panel.add(new JLabel("<html><small><i>Leave empty to use bundled FINA production certificates</i></small></html>"), 
            gbc);
        
        return panel;
    }
    
    /**
     * Browse for custom truststore file
     */
    private void browseTruststore() {
        // Opens a chooser filtered to .jks files and puts the chosen absolute path into the
        // truststore field; cancelling leaves the field unchanged.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                // Directories must pass the filter or the user could not move into folders; the
                // name is lower-cased first, so "TRUST.JKS" is listed too.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".jks");
            }
            public String getDescription() {
                return "Java KeyStore Files (*.jks)";
            }
        });
        
        // The chooser opens in the folder of the current path only when that file exists; an empty
        // or stale path falls back to the chooser's default directory.
        String currentPath = truststorePathField.getText();
        if (!currentPath.isEmpty()) {
            File currentFile = new File(currentPath);
            if (currentFile.exists()) {
                fileChooser.setCurrentDirectory(currentFile.getParentFile());
            }
        }
        
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            truststorePathField.setText(selectedFile.getAbsolutePath());
        }
    }
    
    /**
     * Creates the Pošta-specific configuration panel.
     */
    private JPanel createPostaPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Pošta / SveRacun Configuration (API Key)"));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(8, 5, 8, 5);
        
        int row = 0;
        
        // API Key
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("API Key:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        apiKeyField = new JTextField(30);
        panel.add(apiKeyField, gbc);
        
        row++;
        
        // Company VAT Number
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Company VAT Number:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        postaVatField = new JTextField();
        panel.add(postaVatField, gbc);
        
        row++;
        
        gbc.gridx = 1; gbc.gridy = row; gbc.gridwidth = 2;
        panel.add(new JLabel("<html><i><small>Enter with or without HR prefix</small></i></html>"), gbc);
        
        row++;
        
        // Fiscalization enabled
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Fiscalization:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        fiscalizationCheckBox = new JCheckBox("Enable fiscalization");
        // This only sets the default for the new widget; loadCurrentSettings then overwrites it
        // with the stored value.
        fiscalizationCheckBox.setSelected(true);
        panel.add(fiscalizationCheckBox, gbc);
        
        return panel;
    }
    
    /**
     * Creates the MER-specific configuration panel.
     */
    private JPanel createMerPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("moj-eRacun Configuration (Username/Password)"));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(8, 5, 8, 5);
        
        int row = 0;
        
        // Username
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Username:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        merUsernameField = new JTextField(30);
        panel.add(merUsernameField, gbc);
        
        row++;
        
        // Password
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Password:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        merPasswordField = new JPasswordField();
        panel.add(merPasswordField, gbc);
        
        row++;
        
        // Company ID
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Company ID (OIB):"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        merCompanyIdField = new JTextField();
        panel.add(merCompanyIdField, gbc);
        
        row++;
        
        // A hint row under the input column only, like the VAT hint on the POSTA card.
        gbc.gridx = 1; gbc.gridy = row; gbc.gridwidth = 2;
        panel.add(new JLabel("<html><i><small>Enter with or without HR prefix (e.g., HR12345678901)</small></i></html>"), gbc);
        
        row++;
        
        // Business Unit (optional)
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Business Unit (optional):"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        merCompanyBUField = new JTextField();
        panel.add(merCompanyBUField, gbc);
        
        row++;
        
        // Software ID
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1;
        panel.add(new JLabel("Software ID:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2;
        merSoftwareIdField = new JTextField();
        panel.add(merSoftwareIdField, gbc);
        
        row++;
        
        // Help text
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 3;
        // The info panel spans all three columns.
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
        infoPanel.add(new JLabel("<html><p>moj-eRacun uses REST API with username/password authentication.</p><p>Demo URL: https://demo.moj-eracun.hr</p></html>"));
        panel.add(infoPanel, gbc);
        
        return panel;
    }
    
    /**
     * Copies the stored values into the widgets of all three cards, not just the selected one, so
     * switching provider in the dialog shows that provider's saved values.
     */
    private void loadCurrentSettings() {
        // Selected provider
        providerComboBox.setSelectedItem(configManager.getProvider());
        // Called directly so the shown card matches the stored provider without relying on the
        // combo's listener firing.
        switchProviderPanel();
        
        // Demo mode
        demoCheckBox.setSelected(configManager.isDemoEnvironment());
        
        // FINA settings
        certPathField.setText(configManager.getCertificatePath());
        certPasswordField.setText(configManager.getCertificatePassword());
        // Only a non-empty stored alias is put into the otherwise empty combo; with none stored
        // the combo starts blank and the user must load or type one.
        String alias = configManager.getCertificateAlias();
        if (alias != null && !alias.isEmpty()) {
            aliasComboBox.addItem(alias);
            aliasComboBox.setSelectedItem(alias);
        }
        keyPasswordField.setText(configManager.getKeyPassword());
        finaOibField.setText(configManager.getSupplierOIB());
        erpIdField.setText(configManager.getErpID());
        additionalIdField.setText(configManager.getAdditionalSupplierID());
        
        // Truststore settings
        truststorePathField.setText(configManager.getTruststorePath());
        truststorePasswordField.setText(configManager.getTruststorePassword());
        
        // SveRacun settings
        apiKeyField.setText(configManager.getSveRacunApiKey());
        postaVatField.setText(configManager.getSveRacunCompanyVat());
        fiscalizationCheckBox.setSelected(configManager.isSveRacunFiscalizationEnabled());
        
        // MER settings
        merUsernameField.setText(configManager.getMerUsername());
        merPasswordField.setText(configManager.getMerPassword());
        merCompanyIdField.setText(configManager.getMerCompanyId());
        merCompanyBUField.setText(configManager.getMerCompanyBU());
        merSoftwareIdField.setText(configManager.getMerSoftwareId());
    }
    
    /**
     * Switch the displayed provider panel based on selection.
     */
    private void switchProviderPanel() {
        // Looks up the card by the selected constant's name(), matching the keys used in
        // initializeUI.
        InvoiceProvider selected = (InvoiceProvider) providerComboBox.getSelectedItem();
        cardLayout.show(cardPanel, selected.name());
    }
    
    /**
     * Works like browseTruststore but for .p12 and .pfx certificate files, and writes into the
     * certificate path field.
     */
    private void browseCertificate() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                // Either extension is accepted, compared in lower case, and directories stay
                // visible for navigation.
                return f.isDirectory() || 
                       f.getName().toLowerCase().endsWith(".p12") ||
                       f.getName().toLowerCase().endsWith(".pfx");
            }
            public String getDescription() {
                return "Certificate Files (*.p12, *.pfx)";
            }
        });
        
        String currentPath = certPathField.getText();
        if (!currentPath.isEmpty()) {
            File currentFile = new File(currentPath);
            if (currentFile.exists()) {
                fileChooser.setCurrentDirectory(currentFile.getParentFile());
            }
        }
        
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            certPathField.setText(selectedFile.getAbsolutePath());
        }
    }
    
    /**
     * Asks the manager for the aliases in the chosen certificate file and refills the alias combo
     * with them. Path and password must both be non-empty before the file is read. A failed
     * precondition, an empty alias list or a thrown exception each shows an error and leaves the
     * combo as it was.
     */
    private void loadAliases() {
        String certPath = certPathField.getText().trim();
        // getPassword returns a char array, which is turned into a String here for the manager
        // call.
        String certPassword = new String(certPasswordField.getPassword());
        
        if (certPath.isEmpty()) {
            showError("Please select a certificate file first");
            return;
        }
        
        if (certPassword.isEmpty()) {
            showError("Please enter the certificate password");
            return;
        }
        
        // The wait cursor stays up while the certificate is read; the finally block puts it back
        // whether the lookup succeeds, finds nothing or throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<String> aliases = configManager.getCertificateAliases(certPath, certPassword);
            
            // An empty result is reported as either no aliases or a wrong password, since both
            // cases end up here.
            if (aliases.isEmpty()) {
                showError("No aliases found or invalid password");
            } else {
                // The current choice is read before removeAllItems clears it and is then selected
                // again. Because the combo is editable, an alias that is not among the loaded ones
                // stays selected: with "mykey" typed and a file holding "a" and "b", the list
                // becomes a and b with "mykey" still selected.
                String currentSelection = (String) aliasComboBox.getSelectedItem();
                aliasComboBox.removeAllItems();
                for (String alias : aliases) {
                    aliasComboBox.addItem(alias);
                }
                if (currentSelection != null && !currentSelection.isEmpty()) {
                    aliasComboBox.setSelectedItem(currentSelection);
                }
                
                // A blank key password is filled with the certificate password, so the user need
                // not type it twice when the two are the same; a key password already entered is
                // left alone.
                if (keyPasswordField.getPassword().length == 0) {
                    keyPasswordField.setText(certPassword);
                }
                
                JOptionPane.showMessageDialog(this,
                    "Found " + aliases.size() + " alias(es)",
                    "Success", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            // Any exception from the lookup, checked or not, is shown with its message instead of
            // escaping the button handler.
            showError("Error loading aliases: " + e.getMessage());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Dispatches on the selected provider, so only that card's fields are checked and written; the
     * other two providers' values stay as the manager holds them.
     */
    private void handleSave() {
        InvoiceProvider provider = (InvoiceProvider) providerComboBox.getSelectedItem();
        
        switch (provider) {
            case FINA:
                saveFinaConfig();
                break;
            case POSTA:
                savePostaConfig();
                break;
            case MER:
                saveMerConfig();
                break;
        }
    }
    
    /**
     * Save FINA configuration.
     */
    private void saveFinaConfig() {
        // Fields are read first: path, OIB and ERP ID are trimmed, the passwords are not, and the
        // alias is trimmed later when it is checked and stored.
        String certPath = certPathField.getText().trim();
        String certPassword = new String(certPasswordField.getPassword());
        String alias = (String) aliasComboBox.getSelectedItem();
        String keyPassword = new String(keyPasswordField.getPassword());
        String oib = finaOibField.getText().trim();
        String erpId = erpIdField.getText().trim();
        
        if (certPath.isEmpty()) {
            showError("Please select a certificate file");
            return;
        }
        
        // The checks run in this order and stop at the first failure with its own message, so the
        // user hears of one problem at a time; validateCertificate runs only after every field
        // check has passed.
        if (!new File(certPath).exists()) {
            showError("Certificate file does not exist");
            return;
        }
        
        if (certPassword.isEmpty()) {
            showError("Please enter certificate password");
            return;
        }
        
        if (alias == null || alias.trim().isEmpty()) {
            showError("Please select or enter a certificate alias");
            return;
        }
        
        if (keyPassword.isEmpty()) {
            showError("Please enter key password");
            return;
        }
        
        if (oib.isEmpty()) {
            showError("Please enter your OIB");
            return;
        }
        
        // The whole trimmed string must be exactly 11 digits. "12345678901" passes, while
        // "HR12345678901" and "1234567890" fail, because unlike the other two cards this one
        // strips no HR prefix.
        if (!oib.matches("\\d{11}")) {
            showError("OIB must be exactly 11 digits");
            return;
        }
        
        // The cursor is set back by hand on both branches: before the error box on failure, and
        // before saving on success.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (!configManager.validateCertificate(certPath, certPassword, alias.trim())) {
            setCursor(Cursor.getDefaultCursor());
            showError("Certificate validation failed");
            return;
        }
        setCursor(Cursor.getDefaultCursor());
        
        try {
            // Save provider
            configManager.setProvider(InvoiceProvider.FINA);
            // The provider and demo flag are written first, then the FINA fields; nothing is
            // persisted until saveProperties.
            configManager.setDemoEnvironment(demoCheckBox.isSelected());
            
            // Save FINA settings
            configManager.setCertificatePath(certPath);
            configManager.setCertificatePassword(certPassword);
            configManager.setCertificateAlias(alias.trim());
            configManager.setKeyPassword(keyPassword);
            configManager.setSupplierOIB(oib);
            configManager.setErpID(erpId);
            // ERP ID and the additional ID are stored trimmed, even when empty.
            configManager.setAdditionalSupplierID(additionalIdField.getText().trim());
            
            // Save truststore settings
            configManager.setTruststorePath(truststorePathField.getText().trim());
            // The truststore path and password are optional and are saved even when empty, with no
            // checks.
            configManager.setTruststorePassword(new String(truststorePasswordField.getPassword()));
            
            // Persists the values; if it throws, the catch shows the message, configChanged stays
            // false and the dialog stays open for another try.
            configManager.saveProperties();
            configChanged = true;
            
            JOptionPane.showMessageDialog(this,
                "Settings saved successfully!",
                "Success", JOptionPane.INFORMATION_MESSAGE);
            // Closing here returns control to the caller waiting on the modal dialog.
            dispose();
        } catch (Exception e) {
            showError("Failed to save: " + e.getMessage());
        }
    }
    
    /**
     * Save Pošta/SveRacun configuration.
     */
    private void savePostaConfig() {
        // Both values are trimmed, and the API key is only checked for being non-empty.
        String apiKey = apiKeyField.getText().trim();
        String vatNumber = postaVatField.getText().trim();
        
        if (apiKey.isEmpty()) {
            showError("Please enter your API key");
            return;
        }
        
        if (vatNumber.isEmpty()) {
            showError("Please enter your company VAT number");
            return;
        }
        
        // Normalize VAT number
        String normalizedVat = vatNumber.toUpperCase().startsWith("HR") ? vatNumber.toUpperCase() : "HR" + vatNumber;
        // Input starting with HR in any letter case is upper-cased, and anything else gets HR put
        // in front; "hr12345678901" and "12345678901" both give "HR12345678901". substring(2) then
        // drops the prefix so only the rest is checked.
        String oibPart = normalizedVat.substring(2);
        // The rest must be exactly 11 digits, so "HR123" and "HR 12345678901" are refused; the
        // form with the HR prefix is the one saved.
        if (!oibPart.matches("\\d{11}")) {
            showError("VAT number must contain exactly 11 digits");
            return;
        }
        
        // Follows the FINA save order: provider, demo flag, card fields, then saveProperties.
        try {
            // Save provider
            configManager.setProvider(InvoiceProvider.POSTA);
            configManager.setDemoEnvironment(demoCheckBox.isSelected());
            
            // Save SveRacun settings
            configManager.setSveRacunApiKey(apiKey);
            configManager.setSveRacunCompanyVat(normalizedVat);
            // Written from the checkbox every time, whether or not the other fields changed.
            configManager.setSveRacunFiscalizationEnabled(fiscalizationCheckBox.isSelected());
            
            configManager.saveProperties();
            configChanged = true;
            
            JOptionPane.showMessageDialog(this,
                "Settings saved successfully!",
                "Success", JOptionPane.INFORMATION_MESSAGE);
            dispose();
        } catch (Exception e) {
            showError("Failed to save: " + e.getMessage());
        }
    }
    
    /**
     * Save MER configuration.
     */
    private void saveMerConfig() {
        // Username, company ID and software ID are trimmed, and the password is kept as typed; the
        // optional business unit is read only when saving.
        String username = merUsernameField.getText().trim();
        String password = new String(merPasswordField.getPassword());
        String companyId = merCompanyIdField.getText().trim();
        String softwareId = merSoftwareIdField.getText().trim();
        
        if (username.isEmpty()) {
            showError("Please enter your username");
            return;
        }
        
        if (password.isEmpty()) {
            showError("Please enter your password");
            return;
        }
        
        if (companyId.isEmpty()) {
            showError("Please enter your Company ID (OIB)");
            return;
        }
        
        if (softwareId.isEmpty()) {
            showError("Please enter your Software ID");
            return;
        }
        
        // Normalize company ID
        String normalizedId = companyId.toUpperCase().startsWith("HR") ? companyId.toUpperCase() : "HR" + companyId;
        // Uses the same HR normalization as the POSTA card: "hr12345678901" and "12345678901" both
        // become "HR12345678901", and only the part after the prefix is checked for 11 digits.
        String oibPart = normalizedId.substring(2);
        if (!oibPart.matches("\\d{11}")) {
            showError("Company ID must contain exactly 11 digits");
            return;
        }
        
        try {
            // Save provider
            configManager.setProvider(InvoiceProvider.MER);
            configManager.setDemoEnvironment(demoCheckBox.isSelected());
            
            // Save MER settings
            configManager.setMerUsername(username);
            configManager.setMerPassword(password);
            // The company ID is stored with the HR prefix, while the FINA card stores its OIB as
            // bare digits.
            configManager.setMerCompanyId(normalizedId);
            // The optional business unit is saved trimmed, even when empty.
            configManager.setMerCompanyBU(merCompanyBUField.getText().trim());
            configManager.setMerSoftwareId(softwareId);
            
            configManager.saveProperties();
            configChanged = true;
            
            JOptionPane.showMessageDialog(this,
                "Settings saved successfully!",
                "Success", JOptionPane.INFORMATION_MESSAGE);
            dispose();
        } catch (Exception e) {
            showError("Failed to save: " + e.getMessage());
        }
    }
    
    /**
     * Meant to be read after the modal dialog has closed; it is true only when a save got past
     * saveProperties.
     */
    public boolean isConfigChanged() {
        return configChanged;
    }
    
    /**
     * Shows a modal error box over this dialog; every caller returns right after it, leaving the
     * fields as entered.
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
