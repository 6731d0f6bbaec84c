/*
 * Modal Swing dialog that collects one invoicing provider's credentials and writes them into the
 * shared ConfigManager. The constructor builds three provider cards in a CardLayout, keyed by
 * InvoiceProvider constant names. The provider combo box swaps the visible card. Save dispatches
 * to the save method for the selected provider, which validates its own fields, pushes values
 * through ConfigManager setters, calls saveProperties and disposes only on success. The window
 * close button is disabled, so the dialog closes only after a successful save or a confirmed
 * Cancel.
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
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Dialog for first-time application setup.
 * Allows user to select provider and configure credentials.
 */
public class FirstTimeSetupDialog extends JDialog {

    /**
     * Supplied once by the constructor and never replaced; used to list certificate aliases,
     * validate the FINA certificate and receive every saved setting.
     */
    private ConfigManager configManager;

    // Provider selection
    private JComboBox<InvoiceProvider> providerComboBox;

    // Card panel for provider-specific configuration
    private JPanel finaPanel;

    // Common FINA fields
    private JTextField certPathField;
    /**
     * Read by both loadAliases and saveFinaConfig; loadAliases also copies its value into
     * keyPasswordField when that field is still empty.
     */
    private JPasswordField certPasswordField;
    /**
     * Editable so an alias can be typed by hand without loading; loadAliases replaces its items,
     * and getSelectedItem returns null when nothing is chosen or typed.
     */
    private JComboBox<String> aliasComboBox;
    private JPasswordField keyPasswordField;
    private JTextField finaOibField;
    private JTextField erpIdField;
    private JTextField additionalIdField;

    private JButton browseButton;
    private JButton loadAliasesButton;

    // TLS Truststore fields (optional)
    private JTextField truststorePathField;
    private JPasswordField truststorePasswordField;
    private JButton browseTruststoreButton;
    private JPanel postaPanel;
    private JPanel merPanel;

    // Posta/SveRacun fields
    private JTextField apiKeyField;
    /**
     * Accepted with or without an HR prefix; savePostaConfig normalizes it to the prefixed form
     * before storing.
     */
    private JTextField postaVatField;
    /**
     * Starts selected; its state is stored only when the POSTA provider is saved.
     */
    private JCheckBox fiscalizationCheckBox;

    // moj-eRacun fields
    private JTextField merUsernameField;
    private JPasswordField merPasswordField;
    private JTextField merCompanyIdField;
    private JTextField merCompanyBUField;
    private JTextField merSoftwareIdField;

    // Environment
    private JCheckBox demoCheckBox;

    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Cards are registered under InvoiceProvider.name() strings, and switchProviderPanel looks
     * them up by the same strings, so card keys and enum names must stay in step.
     */
    private CardLayout cardLayout;
    private JPanel cardPanel;

    /**
     * Creates the first-time setup dialog.
     *
     * @param parent        parent frame
     * @param configManager configuration manager
     */
    public FirstTimeSetupDialog(Frame parent, ConfigManager configManager) {
        // The true flag makes the dialog modal, so a caller's setVisible(true) blocks until one of
        // the dispose calls below runs.
        super(parent, "First Time Setup", true);
        this.configManager = configManager;

        // Runs before positioning because setLocationRelativeTo centers using the size that
        // initializeUI sets.
        initializeUI();

        setLocationRelativeTo(parent);
    }

    /**
     * Initializes the UI components.
     */
    private void initializeUI() {
        setSize(700, 800);
        // Ignoring the window close button forces the user through handleCancel's confirmation or
        // a successful save.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Main panel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        // Welcome message
        JPanel welcomePanel = new JPanel(new BorderLayout());
        JLabel welcomeLabel = new JLabel(
                "<html><h2>Welcome to e-Racun Client</h2>" +
                        "<p>Please select your fiscalization provider and configure your credentials.</p></html>"
        );
        welcomePanel.add(welcomeLabel, BorderLayout.CENTER);
        mainPanel.add(welcomePanel, BorderLayout.NORTH);

        // Center panel with provider selection and configuration
        JPanel centerPanel = new JPanel(new BorderLayout(10, 10));

        // Provider selection at top of center panel
        JPanel providerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        providerPanel.setBorder(BorderFactory.createTitledBorder("Fiscalization Provider"));
        providerPanel.add(new JLabel("Select Provider:"));
        // The combo starts on the first enum constant, while CardLayout initially shows the first
        // card added (FINA); the action listener fires only on later changes, so the two agree at
        // start only while FINA is the first constant.
        providerComboBox = new JComboBox<>(InvoiceProvider.values());
        providerComboBox.addActionListener(e -> switchProviderPanel());
        providerPanel.add(providerComboBox);
        centerPanel.add(providerPanel, BorderLayout.NORTH);

        // Card panel for provider-specific fields
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // Create FINA panel
        finaPanel = createFinaPanel();
        // Card key is the enum constant's name, matching the lookup in switchProviderPanel.
        cardPanel.add(finaPanel, InvoiceProvider.FINA.name());

        // Create Posta panel
        postaPanel = createPostaPanel();
        cardPanel.add(postaPanel, InvoiceProvider.POSTA.name());

        // Create moj-eRacun panel
        merPanel = createMerPanel();
        cardPanel.add(merPanel, InvoiceProvider.MER.name());

        centerPanel.add(cardPanel, BorderLayout.CENTER);

        // Environment at bottom of center panel
        JPanel envPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        envPanel.setBorder(BorderFactory.createTitledBorder("Environment"));
        // One environment flag is shared by all three providers; each save method writes it along
        // with its own settings.
        demoCheckBox = new JCheckBox("Demo Environment (Test Mode)");
        demoCheckBox.setSelected(false);
        envPanel.add(demoCheckBox);
        centerPanel.add(envPanel, BorderLayout.SOUTH);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cancelButton = new JButton("Cancel");
        // Cancel asks for confirmation instead of closing immediately.
        cancelButton.addActionListener(e -> handleCancel());

        saveButton = new JButton("Save & Continue");
        // Save validates only the fields of the currently selected provider; the other cards'
        // contents are ignored.
        saveButton.addActionListener(e -> handleSave());

        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(mainPanel);
    }

    /**
     * Creates the FINA configuration panel.
     */
    private JPanel createFinaPanel() {
        // Three-column grid: labels in column 0, inputs in column 1, and Browse buttons in column
        // 2, with inputs that have no button spanning columns 1 and 2.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("FINA e-Racun Configuration (Certificate)"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(4, 5, 4, 5);

        // Advanced after each logical row; the single GridBagConstraints object is reused, so
        // every row resets gridx, gridy and gridwidth before adding.
        int row = 0;

        // Certificate path
        gbc.gridx = 0;
        gbc.gridy = row;
        // Reset to 1 because earlier rows leave gridwidth at 2 or 3 on the shared constraints
        // object.
        gbc.gridwidth = 1;
        panel.add(new JLabel("Certificate (.p12):"), gbc);
        gbc.gridx = 1;
        certPathField = new JTextField(22);
        panel.add(certPathField, gbc);
        gbc.gridx = 2;
        browseButton = new JButton("Browse...");
        browseButton.addActionListener(e -> browseCertificate());
        panel.add(browseButton, gbc);
        row++;

        // Certificate password
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Certificate Password:"), gbc);
        gbc.gridx = 1;
        // Span two columns to line up with the path field plus the Browse button above.
        gbc.gridwidth = 2;
        certPasswordField = new JPasswordField();
        panel.add(certPasswordField, gbc);
        row++;

        // Load aliases button
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        loadAliasesButton = new JButton("Load Certificate Aliases");
        loadAliasesButton.addActionListener(e -> loadAliases());
        panel.add(loadAliasesButton, gbc);
        row++;

        // Certificate alias
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Certificate Alias:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        aliasComboBox = new JComboBox<>();
        aliasComboBox.setEditable(true);
        panel.add(aliasComboBox, gbc);
        row++;

        // Key password
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Key Password:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        keyPasswordField = new JPasswordField();
        panel.add(keyPasswordField, gbc);
        row++;

        // OIB
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Supplier OIB:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        finaOibField = new JTextField();
        panel.add(finaOibField, gbc);
        row++;

        // ERP Provider ID
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("ERP Provider ID:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        erpIdField = new JTextField();
        panel.add(erpIdField, gbc);
        row++;

        // Additional ID
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Additional ID (optional):"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        additionalIdField = new JTextField();
        panel.add(additionalIdField, gbc);
        row++;

        // TLS Truststore section (optional)
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        // Header label spans all three columns.
        gbc.gridwidth = 3;
        panel.add(new JLabel("<html><b>SSL/TLS Settings</b> <i>(Optional - uses bundled FINA certificates by default)</i></html>"), gbc);
        row++;

        // Truststore path
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Custom Truststore (.jks):"), gbc);
        gbc.gridx = 1;
        truststorePathField = new JTextField(22);
        panel.add(truststorePathField, gbc);
        gbc.gridx = 2;
        browseTruststoreButton = new JButton("Browse...");
        // The truststore chooser, unlike the certificate chooser, opens in the folder of an
        // already-entered path.
        browseTruststoreButton.addActionListener(e -> browseTruststore());
        panel.add(browseTruststoreButton, gbc);
        row++;

        // Truststore password
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Truststore Password:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        truststorePasswordField = new JPasswordField();
        panel.add(truststorePasswordField, gbc);
        row++;

        // Info label
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 3;
        // Last row of the panel, so the row counter is not advanced afterwards.
        panel.add(new JLabel("<html><small><i>Leave empty to use bundled FINA production certificates</i></small></html>"), gbc);

        return panel;
    }

    /**
     * Opens file chooser to select truststore file.
     */
    private void browseTruststore() {
        // Lets the user pick a truststore file and writes its absolute path into
        // truststorePathField; the field itself is also free-text, so the filter only shapes the
        // chooser.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories must pass so the user can navigate; the extension test is
                // case-insensitive, so "TRUST.JKS" is listed too.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".jks");
            }

            @Override
            public String getDescription() {
                return "Java KeyStore Files (*.jks)";
            }
        });

        // Set initial directory if current path is set
        String currentPath = truststorePathField.getText();
        if (!currentPath.isEmpty()) {
            File currentFile = new File(currentPath);
            // A typed path that does not exist is ignored and the chooser keeps its default
            // folder; a bare file name such as "trust.jks" has a null parent, which JFileChooser
            // treats as its default directory.
            if (currentFile.exists()) {
                fileChooser.setCurrentDirectory(currentFile.getParentFile());
            }
        }

        // Only an approved selection overwrites the field; cancelling the chooser leaves any
        // earlier text intact.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            truststorePathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Creates the Posta/SveRacun configuration panel.
     */
    private JPanel createPostaPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Pošta / SveRacun Configuration (API Key)"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Wider vertical insets than the FINA card because this card has fewer rows.
        gbc.insets = new Insets(8, 5, 8, 5);
        int row = 0;

        // API Key
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("API Key:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        apiKeyField = new JTextField(30);
        panel.add(apiKeyField, gbc);
        row++;

        // VAT Number
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Company VAT Number:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        postaVatField = new JTextField();
        panel.add(postaVatField, gbc);
        row++;

        // VAT hint
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        // Placed in column 1 so the hint sits directly under the VAT input rather than under its
        // label.
        panel.add(new JLabel("<html><i><small>Enter with or without HR prefix (e.g., HR12345678901)</small></i></html>"), gbc);
        row++;

        // Fiscalization toggle
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Fiscalization:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        fiscalizationCheckBox = new JCheckBox("Enable fiscalization");
        // Defaults to enabled for new configurations.
        fiscalizationCheckBox.setSelected(true);
        panel.add(fiscalizationCheckBox, gbc);
        row++;

        // Info
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 3;
        // Default FlowLayout panel spanning all three grid columns to hold a single informational
        // label.
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
        infoPanel.add(new JLabel("<html><p>SveRacun uses REST API with API key authentication.</p>" +
                "<p>Test URL: https://test.sveracun.hr</p></html>"));
        panel.add(infoPanel, gbc);

        return panel;
    }

    /**
     * Creates the moj-eRacun (MER) configuration panel.
     */
    private JPanel createMerPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("moj-eRacun Configuration (Username/Password)"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Same spacing as the Posta card.
        gbc.insets = new Insets(8, 5, 8, 5);
        int row = 0;

        // Username
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Username:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        merUsernameField = new JTextField(30);
        panel.add(merUsernameField, gbc);
        row++;

        // Password
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Password:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        merPasswordField = new JPasswordField();
        panel.add(merPasswordField, gbc);
        row++;

        // Company ID (OIB)
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Company ID (OIB):"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        merCompanyIdField = new JTextField();
        panel.add(merCompanyIdField, gbc);
        row++;

        // OIB hint
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        // Same hint as the Posta card; saveMerConfig applies the same HR prefix normalization.
        panel.add(new JLabel("<html><i><small>Enter with or without HR prefix (e.g., HR12345678901)</small></i></html>"), gbc);
        row++;

        // Company BU (optional)
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Business Unit (optional):"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        // Optional: saveMerConfig stores its trimmed text without validating it.
        merCompanyBUField = new JTextField();
        panel.add(merCompanyBUField, gbc);
        row++;

        // Software ID
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        panel.add(new JLabel("Software ID:"), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        merSoftwareIdField = new JTextField();
        panel.add(merSoftwareIdField, gbc);
        row++;

        // Info
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 3;
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
        infoPanel.add(new JLabel("<html><p>moj-eRacun uses REST API with username/password authentication.</p>" +
                "<p>Demo URL: https://demo.moj-eracun.hr</p></html>"));
        panel.add(infoPanel, gbc);

        return panel;
    }

    /**
     * Switches between provider panels.
     */
    private void switchProviderPanel() {
        // The combo is not editable and is filled from values(), so the selection is always an
        // enum constant whose name matches a card key.
        InvoiceProvider selected = (InvoiceProvider) providerComboBox.getSelectedItem();
        cardLayout.show(cardPanel, selected.name());
    }

    /**
     * Opens file chooser to select certificate.
     */
    private void browseCertificate() {
        // Same pattern as browseTruststore but accepts .p12 and .pfx (case-insensitive) and always
        // opens in the chooser's default folder.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() ||
                        f.getName().toLowerCase().endsWith(".p12") ||
                        f.getName().toLowerCase().endsWith(".pfx");
            }

            @Override
            public String getDescription() {
                return "Certificate Files (*.p12, *.pfx)";
            }
        });

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            certPathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Loads certificate aliases from the selected certificate.
     */
    private void loadAliases() {
        // The path is trimmed but the password is taken exactly as typed, since spaces may be part
        // of it.
        String certPath = certPathField.getText().trim();
        String certPassword = new String(certPasswordField.getPassword());

        if (certPath.isEmpty()) {
            showError("Please select a certificate file first");
            return;
        }

        if (certPassword.isEmpty()) {
            showError("Please enter the certificate password");
            return;
        }

        // The lookup runs on the event thread, so the dialog is unresponsive until it returns; the
        // wait cursor signals this and the finally block restores the cursor even if the lookup
        // throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            List<String> aliases = configManager.getCertificateAliases(certPath, certPassword);

            // An empty result is reported as an error and leaves the existing alias items
            // untouched.
            if (aliases.isEmpty()) {
                showError("No aliases found or invalid password");
            } else {
                // Clearing first avoids mixing aliases from a previously loaded file; once
                // cleared, the first alias added becomes the selection.
                aliasComboBox.removeAllItems();
                for (String alias : aliases) {
                    aliasComboBox.addItem(alias);
                }

                // Auto-fill key password same as cert password
                if (keyPasswordField.getPassword().length == 0) {
                    keyPasswordField.setText(certPassword);
                }

                JOptionPane.showMessageDialog(this,
                        "Found " + aliases.size() + " alias(es)",
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file, is shown instead of propagating; a null
            // exception message is shown as the text "null".
            showError("Error loading aliases: " + e.getMessage());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Handles save button click.
     */
    private void handleSave() {
        // Each save method reports the first failing check and returns, leaving the dialog open so
        // the user can correct and retry.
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
     * Saves FINA configuration.
     */
    private void saveFinaConfig() {
        String certPath = certPathField.getText().trim();
        String certPassword = new String(certPasswordField.getPassword());
        // May be null when the editable combo has no items and nothing was typed; the check below
        // handles that case.
        String alias = (String) aliasComboBox.getSelectedItem();
        String keyPassword = new String(keyPasswordField.getPassword());
        String oib = finaOibField.getText().trim();
        // The ERP ID is stored as typed, including when empty; it is not validated.
        String erpId = erpIdField.getText().trim();

        // Validate inputs
        if (certPath.isEmpty()) {
            showError("Please select a certificate file");
            return;
        }

        // Checked after the emptiness test so a blank path gets the more specific "select a file"
        // message.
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

        // Whole-string match of exactly 11 digits with no prefix handling, so "12345678901" passes
        // but "HR12345678901" or a 10-digit value fails here, unlike the Posta and MER cards.
        if (!oib.matches("\\d{11}")) {
            showError("OIB must be exactly 11 digits");
            return;
        }

        // Validate certificate
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The alias is trimmed here and again when stored, so the validated alias and the saved
        // alias match.
        boolean valid = configManager.validateCertificate(certPath, certPassword, alias.trim());
        setCursor(Cursor.getDefaultCursor());

        if (!valid) {
            showError("Certificate validation failed");
            return;
        }

        // Save configuration
        try {
            // Settings are pushed first and persisted with saveProperties; dispose is reached only
            // if no exception is thrown, otherwise the error is shown and the dialog stays open.
            configManager.setProvider(InvoiceProvider.FINA);
            configManager.setDemoEnvironment(demoCheckBox.isSelected());
            configManager.setCertificatePath(certPath);
            configManager.setCertificatePassword(certPassword);
            configManager.setCertificateAlias(alias.trim());
            configManager.setKeyPassword(keyPassword);
            configManager.setSupplierOIB(oib);
            configManager.setErpID(erpId);
            configManager.setAdditionalSupplierID(additionalIdField.getText().trim());
            // Truststore path and password are stored as entered, even when empty, and the path is
            // not checked for existence.
            configManager.setTruststorePath(truststorePathField.getText().trim());
            configManager.setTruststorePassword(new String(truststorePasswordField.getPassword()));
            configManager.saveProperties();

            JOptionPane.showMessageDialog(this,
                    "FINA configuration saved successfully!",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);

            dispose();
        } catch (Exception e) {
            showError("Failed to save: " + e.getMessage());
        }
    }

    /**
     * Saves Posta/SveRacun configuration.
     */
    private void savePostaConfig() {
        // The API key is trimmed, so leading or trailing spaces pasted with it are not stored.
        String apiKey = apiKeyField.getText().trim();
        String vatNumber = postaVatField.getText().trim();

        // Validate inputs
        if (apiKey.isEmpty()) {
            showError("Please enter your API key");
            return;
        }

        if (vatNumber.isEmpty()) {
            showError("Please enter your company VAT number");
            return;
        }

        // Normalize VAT number
        String normalizedVat = vatNumber.toUpperCase().startsWith("HR")
                ? vatNumber.toUpperCase() : "HR" + vatNumber;

        // Validate OIB portion
        String oibPart = normalizedVat.substring(2);
        // The remainder after the prefix must be exactly 11 digits, e.g. "HR 12345678901" leaves "
        // 12345678901" and is rejected, as is a bare "HR", which leaves an empty string.
        if (!oibPart.matches("\\d{11}")) {
            showError("VAT number must contain exactly 11 digits");
            return;
        }

        // Save configuration
        try {
            configManager.setProvider(InvoiceProvider.POSTA);
            configManager.setDemoEnvironment(demoCheckBox.isSelected());
            configManager.setSveRacunApiKey(apiKey);
            // The stored VAT number always carries the HR prefix.
            configManager.setSveRacunCompanyVat(normalizedVat);
            configManager.setSveRacunFiscalizationEnabled(fiscalizationCheckBox.isSelected());
            configManager.saveProperties();

            JOptionPane.showMessageDialog(this,
                    "SveRacun configuration saved successfully!",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);

            dispose();
        } catch (Exception e) {
            showError("Failed to save: " + e.getMessage());
        }
    }

    /**
     * Saves moj-eRacun configuration.
     */
    private void saveMerConfig() {
        String username = merUsernameField.getText().trim();
        String password = new String(merPasswordField.getPassword());
        String companyId = merCompanyIdField.getText().trim();
        // The business unit is not read here; it is optional and taken straight from its field
        // when saving.
        String softwareId = merSoftwareIdField.getText().trim();

        // Validate inputs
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
        String normalizedId = companyId.toUpperCase().startsWith("HR")
                ? companyId.toUpperCase() : "HR" + companyId;

        // Validate OIB portion
        String oibPart = normalizedId.substring(2);
        // The 11-digit check runs after normalization, so both "HR12345678901" and "12345678901"
        // pass.
        if (!oibPart.matches("\\d{11}")) {
            showError("Company ID must contain exactly 11 digits");
            return;
        }

        // Save configuration
        try {
            configManager.setProvider(InvoiceProvider.MER);
            configManager.setDemoEnvironment(demoCheckBox.isSelected());
            configManager.setMerUsername(username);
            configManager.setMerPassword(password);
            // Stored in the prefixed form, e.g. "12345678901" is saved as "HR12345678901".
            configManager.setMerCompanyId(normalizedId);
            configManager.setMerCompanyBU(merCompanyBUField.getText().trim());
            configManager.setMerSoftwareId(softwareId);
            // As with the other providers, the dialog closes only after saveProperties returns
            // without throwing.
            configManager.saveProperties();

            JOptionPane.showMessageDialog(this,
                    "moj-eRacun configuration saved successfully!",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);

            dispose();
        } catch (Exception e) {
            showError("Failed to save: " + e.getMessage());
        }
    }

    /**
     * Handles cancel button click.
     */
    private void handleCancel() {
        int response = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to cancel?\n" +
                        "The application cannot start without configuration.",
                "Confirm Cancel",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        // Yes closes the dialog without writing any settings; No or dismissing the confirmation
        // keeps the dialog open.
        if (response == JOptionPane.YES_OPTION) {
            dispose();
        }
    }

    /**
     * Shows an error message dialog.
     *
     * @param message error message
     */
    private void showError(String message) {
        // Owned by this dialog so the message box centers over it and blocks until acknowledged.
        JOptionPane.showMessageDialog(this,
                message,
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}
