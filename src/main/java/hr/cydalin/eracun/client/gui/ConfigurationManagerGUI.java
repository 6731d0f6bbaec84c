package hr.cydalin.eracun.client.gui;

import hr.cydalin.eracun.client.config.ConfigManager;
import hr.cydalin.eracun.client.logging.AppLogger;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;

/**
 * GUI tool for configuring e-invoice provider credentials.
 * Exits with 0 when a valid configuration exists or was saved, 1 otherwise.
 * With the argument -settings it opens the settings dialog over the current configuration.
 */
public class ConfigurationManagerGUI {
    private static final Logger logger = AppLogger.getLogger(ConfigurationManagerGUI.class);

    public static void main(String[] args) {
        // Generate trace ID for this session
        String traceId = AppLogger.startTrace();
        logger.info("Configuration Manager started (TraceID: {})", traceId);

        try {
            // Set system look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // Use default
        }

        // 1. Check if configuration exists and is valid
        ConfigManager configManager = new ConfigManager();

        // -settings: edit the current configuration in the settings dialog
        if (args.length > 0 && "-settings".equals(args[0])) {
            logger.info("Settings requested, opening settings dialog");
            SwingUtilities.invokeLater(() -> showSettings(configManager));
            return;
        }

        if (configManager.isConfigured()) {
            logger.info("Configuration is valid for provider: {}", configManager.getProvider().getDisplayName());
            System.out.println("OK: Configuration valid (" + configManager.getProvider().getDisplayName() + ")");
            System.exit(0);
        }

        // 2. If not configured, show setup wizard
        logger.info("No valid configuration found, starting setup wizard");

        SwingUtilities.invokeLater(() -> {
            // Create a minimal hidden frame as parent
            JFrame hiddenFrame = new JFrame();
            hiddenFrame.setUndecorated(true);
            hiddenFrame.setLocationRelativeTo(null);

            FirstTimeSetupDialog dialog = new FirstTimeSetupDialog(hiddenFrame, configManager);
            dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            // Add window listener to handle close without save
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    hiddenFrame.dispose();
                    // If user closed without configuring, exit with error
                    if (configManager.isConfigured()) {
                        logger.info("Configuration saved successfully");
                        System.out.println("OK: Configuration saved");
                        System.exit(0);
                    } else {
                        logger.warn("Configuration wizard closed without saving");
                        System.err.println("ERROR: Configuration not completed");
                        System.exit(1);
                    }
                }
            });

            dialog.setVisible(true);
        });

        // Note: The JVM will exit when the dialog closes (via the window listener)
    }

    /**
     * Opens the settings dialog over the current configuration.
     * Exits with 0 when a valid configuration exists after it closes, 1 otherwise.
     */
    private static void showSettings(ConfigManager configManager) {
        // Create a minimal hidden frame as parent
        JFrame hiddenFrame = new JFrame();
        hiddenFrame.setUndecorated(true);
        hiddenFrame.setLocationRelativeTo(null);

        SettingsDialog dialog = new SettingsDialog(hiddenFrame, configManager);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                hiddenFrame.dispose();
                if (configManager.isConfigured()) {
                    logger.info("Settings closed (saved: {}), configuration valid for provider: {}",
                            dialog.isConfigChanged(), configManager.getProvider().getDisplayName());
                    System.out.println(dialog.isConfigChanged() ? "OK: Configuration saved"
                            : "OK: Configuration valid (" + configManager.getProvider().getDisplayName() + ")");
                    System.exit(0);
                } else {
                    logger.warn("Settings closed without a valid configuration");
                    System.err.println("ERROR: Configuration not completed");
                    System.exit(1);
                }
            }
        });

        dialog.setVisible(true);
    }
}
