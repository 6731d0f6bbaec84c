/*
 * Drives the First Time Setup and Settings dialogs through their real Swing components from the
 * JUnit thread, then reads the saved values back with a fresh ConfigManager. Every widget access
 * runs on the event dispatch thread through edt. Clicks are queued with invokeLater so that a
 * modal message box they open cannot block the test thread; answer then waits for that box,
 * records its message and closes it. Components are found by walking the container tree
 * depth-first, and a text field or combo box is taken as the sibling right after its JLabel. The
 * config file is deleted before and after each test, so a test sees only what it saved itself.
 */
package hr.cydalin.eracun.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport;
import hr.cydalin.eracun.client.config.ConfigManager;
import hr.cydalin.eracun.client.config.InvoiceProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The First Time Setup and Settings dialogs driven in-process as a user drives them: fields filled,
 * buttons clicked, message boxes answered. They need a display (xvfb-run). The in-process
 * ConfigManager uses surefire's user.home (target/test-home).
 */
class ConfigurationDialogsTest {

    /**
     * Button captions come from UIManager so they match what JOptionPane shows in the current look
     * and feel; answer matches buttons by exact text, so a hard-coded caption would miss under
     * another locale.
     */
    static final String OK = UIManager.getString("OptionPane.okButtonText");
    static final String YES = UIManager.getString("OptionPane.yesButtonText");
    static final String NO = UIManager.getString("OptionPane.noButtonText");

    /**
     * The path is taken from a ConfigManager once per test instance, so it follows whatever
     * user.home the test JVM runs with.
     */
    private final File configFile = new File(new ConfigManager().getConfigFilePath());

    @BeforeEach
    void noConfiguration() {
        // Deleting first stops a file left by an earlier test or run from pre-filling the dialogs;
        // delete simply returns false when there is no file.
        configFile.delete();
    }

    @AfterEach
    void leaveNoConfiguration() {
        configFile.delete();
    }

    @Test
    void setupSavesFinaWithBrowsedCertificateAndLoadedAlias() throws Exception {
        // The keystore holds one key under alias "firma", and the store and key share the password
        // "tajna123".
        File p12 = keystore(TestSupport.newHome("gui-fina"), "firma", "tajna123");
        JDialog dialog = open(new FirstTimeSetupDialog(new JFrame(), new ConfigManager()));

        click(dialog, "Browse...");
        // Browse opens a file chooser; polling until a JFileChooser is showing replaces waiting
        // for a fixed time.
        JFileChooser chooser = waitFor(() -> showing(JFileChooser.class));
        // Selecting the file and approving it on the event thread stands in for the user picking
        // the file and pressing the approve button.
        edt(() -> {
            chooser.setSelectedFile(p12);
            chooser.approveSelection();
            return null;
        });
        assertEquals(p12.getAbsolutePath(), edt(() -> field(dialog, "Certificate (.p12):").getText()));
        type(dialog, "Certificate Password:", "tajna123");
        click(dialog, "Load Certificate Aliases");
        // The keystore was made with exactly one key, so the dialog reports one alias.
        assertEquals("Found 1 alias(es)", answer(OK));
        assertEquals("firma", edt(() -> combo(dialog, "Certificate Alias:").getSelectedItem()));
        // After the aliases load, the key password field is expected to hold the store password,
        // because keystore gave both the same value.
        assertEquals("tajna123", edt(() -> field(dialog, "Key Password:").getText()));

        type(dialog, "Supplier OIB:", TestSupport.VALID_OIB);
        type(dialog, "ERP Provider ID:", "ERP-7");
        click(dialog, "Save & Continue");
        assertEquals("FINA configuration saved successfully!", answer(OK));
        // waitFor stops only on a non-null value, so the check yields null while the dialog is
        // still displayable and true once it has been disposed.
        waitFor(() -> dialog.isDisplayable() ? null : true);

        // A new ConfigManager is used instead of the dialog's own instance, so the checks below
        // see what was written to the file.
        ConfigManager saved = new ConfigManager();
        assertTrue(saved.isConfigured());
        assertEquals(InvoiceProvider.FINA, saved.getProvider());
        assertEquals(p12.getAbsolutePath(), saved.getCertificatePath());
        assertEquals("firma", saved.getCertificateAlias());
        assertEquals("tajna123", saved.getKeyPassword());
        assertEquals(TestSupport.VALID_OIB, saved.getSupplierOIB());
        assertEquals("ERP-7", saved.getErpID());
    }

    @Test
    void setupSavesPostaWithHrAddedToVatNumber() throws Exception {
        JDialog dialog = open(new FirstTimeSetupDialog(new JFrame(), new ConfigManager()));
        select(dialog, InvoiceProvider.POSTA);
        type(dialog, "API Key:", "key-123");
        // The VAT number is typed without a prefix; the assertion below expects it to be saved as
        // "HR" followed by the 11 digits.
        type(dialog, "Company VAT Number:", TestSupport.VALID_OIB);
        // One click toggles the check box; the saved fiscalization flag is expected to be false
        // afterwards.
        click(dialog, "Enable fiscalization");
        click(dialog, "Demo Environment (Test Mode)");
        click(dialog, "Save & Continue");
        assertEquals("SveRacun configuration saved successfully!", answer(OK));
        waitFor(() -> dialog.isDisplayable() ? null : true);

        ConfigManager saved = new ConfigManager();
        assertEquals(InvoiceProvider.POSTA, saved.getProvider());
        assertEquals("key-123", saved.getSveRacunApiKey());
        assertEquals("HR" + TestSupport.VALID_OIB, saved.getSveRacunCompanyVat());
        assertFalse(saved.isSveRacunFiscalizationEnabled());
        assertTrue(saved.isDemoEnvironment());
    }

    @Test
    void setupSavesMerKeepingHrPrefix() throws Exception {
        JDialog dialog = open(new FirstTimeSetupDialog(new JFrame(), new ConfigManager()));
        select(dialog, InvoiceProvider.MER);
        type(dialog, "Username:", "korisnik");
        type(dialog, "Password:", "lozinka");
        // Here the prefix is typed by the user, and the saved company ID is expected to be exactly
        // the typed value, not prefixed a second time.
        type(dialog, "Company ID (OIB):", "HR" + TestSupport.VALID_OIB);
        type(dialog, "Business Unit (optional):", "PJ1");
        type(dialog, "Software ID:", "SW-1");
        click(dialog, "Save & Continue");
        assertEquals("moj-eRacun configuration saved successfully!", answer(OK));
        waitFor(() -> dialog.isDisplayable() ? null : true);

        ConfigManager saved = new ConfigManager();
        assertTrue(saved.isConfigured());
        assertEquals(InvoiceProvider.MER, saved.getProvider());
        assertEquals("korisnik", saved.getMerUsername());
        assertEquals("lozinka", saved.getMerPassword());
        assertEquals("HR" + TestSupport.VALID_OIB, saved.getMerCompanyId());
        assertEquals("PJ1", saved.getMerCompanyBU());
        assertEquals("SW-1", saved.getMerSoftwareId());
    }

    @Test
    void setupFieldChecksShowTheirMessagesAndSaveNothing() throws Exception {
        File p12 = keystore(TestSupport.newHome("gui-checks"), "firma", "tajna123");
        JDialog dialog = open(new FirstTimeSetupDialog(new JFrame(), new ConfigManager()));

        // The path is typed straight into the field, without browsing, because only its text is
        // used when the aliases load.
        type(dialog, "Certificate (.p12):", p12.getAbsolutePath());
        type(dialog, "Certificate Password:", "kriva");
        click(dialog, "Load Certificate Aliases");
        // "kriva" is not the keystore password, so loading the aliases fails with this message.
        assertEquals("No aliases found or invalid password", answer(OK));

        // A key that is not in the keystore fails the certificate check
        type(dialog, "Certificate Password:", "tajna123");
        edt(() -> {
            combo(dialog, "Certificate Alias:").setSelectedItem("drugi");
            return null;
        });
        type(dialog, "Key Password:", "tajna123");
        type(dialog, "Supplier OIB:", TestSupport.VALID_OIB);
        click(dialog, "Save & Continue");
        assertEquals("Certificate validation failed", answer(OK));

        // Switching the provider in the same dialog checks that the POSTA panel has its own
        // validation after the FINA failure.
        select(dialog, InvoiceProvider.POSTA);
        type(dialog, "API Key:", "key-123");
        // "HR1234567890" has only 10 digits after the prefix, one short of the 11 that are
        // required, so saving is refused.
        type(dialog, "Company VAT Number:", "HR1234567890");
        click(dialog, "Save & Continue");
        assertEquals("VAT number must contain exactly 11 digits", answer(OK));

        // Neither failed save may close the dialog or write the config file.
        assertTrue(edt(dialog::isShowing));
        assertFalse(configFile.exists());
        // No save succeeded, so the dialog is still open and has to be disposed here.
        edt(() -> {
            dialog.dispose();
            return null;
        });
    }

    @Test
    void settingsShowEveryProvidersSavedValuesAndSaveAnEdit() throws Exception {
        // A single file holds values for all three providers, so each provider's panel can be
        // checked against one saved configuration.
        Properties props = new Properties();
        props.setProperty("provider", "POSTA");
        props.setProperty("environment.demo", "true");
        props.setProperty("certificate.keystore.path", "certs/firma.p12");
        props.setProperty("certificate.keystore.password", "tajna123");
        props.setProperty("certificate.key.alias", "firma");
        props.setProperty("supplier.oib", TestSupport.VALID_OIB);
        props.setProperty("sveracun.api.key", "key-123");
        props.setProperty("sveracun.company.vat", "HR" + TestSupport.VALID_OIB);
        props.setProperty("mer.username", "korisnik");
        props.setProperty("mer.password", "lozinka");
        props.setProperty("mer.company.id", "HR" + TestSupport.VALID_OIB_2);
        props.setProperty("mer.software.id", "SW-1");
        TestSupport.writeConfig(new File(System.getProperty("user.home")), props);

        SettingsDialog dialog = open(new SettingsDialog(new JFrame(), new ConfigManager()));
        assertEquals(InvoiceProvider.POSTA, edt(() -> combo(dialog, "Select Provider:").getSelectedItem()));
        assertEquals("key-123", edt(() -> field(dialog, "API Key:").getText()));
        assertEquals("HR" + TestSupport.VALID_OIB, edt(() -> field(dialog, "Company VAT Number:").getText()));
        // The demo option is found by its caption prefix, and its saved "true" must show as
        // selected.
        assertTrue(edt(() -> find(dialog, AbstractButton.class, b -> b.getText().startsWith("Demo")).isSelected()));
        // Switching provider shows the FINA panel, whose fields must also be filled from the file.
        select(dialog, InvoiceProvider.FINA);
        assertEquals("certs/firma.p12", edt(() -> field(dialog, "Certificate (.p12):").getText()));
        assertEquals("firma", edt(() -> combo(dialog, "Certificate Alias:").getSelectedItem()));
        assertEquals(TestSupport.VALID_OIB, edt(() -> field(dialog, "Supplier OIB:").getText()));
        select(dialog, InvoiceProvider.MER);
        assertEquals("korisnik", edt(() -> field(dialog, "Username:").getText()));
        assertEquals("HR" + TestSupport.VALID_OIB_2, edt(() -> field(dialog, "Company ID (OIB):").getText()));

        type(dialog, "Software ID:", "SW-2");
        click(dialog, "Save");
        assertEquals("Settings saved successfully!", answer(OK));
        waitFor(() -> dialog.isDisplayable() ? null : true);
        // Saving must mark the configuration as changed for the dialog's caller.
        assertTrue(dialog.isConfigChanged());

        ConfigManager saved = new ConfigManager();
        // The saved provider becomes MER while other providers' values are kept, so a save does
        // not clear panels that were not shown.
        assertEquals(InvoiceProvider.MER, saved.getProvider());
        assertEquals("SW-2", saved.getMerSoftwareId());
        assertEquals("key-123", saved.getSveRacunApiKey());
        assertEquals("firma", saved.getCertificateAlias());
    }

    // ---- driving Swing from the test thread (also used by the subprocess driver) ----

    /** Makes a PKCS12 keystore with one RSA key under the alias, store and key sharing the password. */
    static File keystore(File dir, String alias, String password) throws Exception {
        File p12 = new File(dir, alias + ".p12");
        // keytool is run from the JDK that runs the tests, so no PATH lookup is needed.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-storetype", "PKCS12",
                "-keystore", p12.getAbsolutePath(), "-storepass", password, "-keypass", password,
                "-alias", alias, "-dname", "CN=Firma Test, O=Firma, C=HR", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30").redirectErrorStream(true).start();
        // stderr is merged into stdout, and the output is read to its end so that keytool cannot
        // stall on a full pipe before waitFor.
        process.getInputStream().readAllBytes();
        // Because of the short-circuit, exitValue is read only after waitFor has confirmed the
        // process ended within 60 s; otherwise it would throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, "keytool failed");
        return p12;
    }

    /** Shows the dialog as its start does; all of it, buttons included, must lie on the screen. */
    static <T extends JDialog> T open(T dialog) throws Exception {
        // setVisible is queued rather than awaited, since on a modal dialog it returns only when
        // the dialog closes.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        waitFor(() -> dialog.isShowing() ? true : null);
        // The dialog's bounds must lie inside the bounds of the screen it is on, so buttons near
        // its bottom edge stay reachable.
        assertTrue(edt(() -> dialog.getGraphicsConfiguration().getBounds().contains(dialog.getBounds())),
                "dialog does not fit on the screen");
        return dialog;
    }

    /**
     * Runs the action on the event thread and waits for it. The lists carry the result or the
     * exception out of the lambda, and a null result is allowed. It must not be called from the
     * event thread itself, because invokeAndWait rejects that.
     */
    static <T> T edt(Callable<T> action) throws Exception {
        List<T> result = new ArrayList<>();
        List<Exception> failure = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(action.call());
            } catch (Exception e) {
                failure.add(e);
            }
        });
        if (!failure.isEmpty()) {
            // An exception thrown by the action is rethrown on the calling thread, so a failing
            // lookup fails the test directly.
            throw failure.get(0);
        }
        return result.get(0);
    }

    /** Polls on the event thread until the lookup gives a value (at most 20 s). */
    static <T> T waitFor(Callable<T> lookup) throws Exception {
        // Each check runs on the event thread, 50 ms apart, until the 20 000 ms deadline passes.
        // Null means "not yet", which is why boolean waits are written as cond ? true : null. An
        // exception from the lookup ends the wait at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            T value = edt(lookup);
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the GUI");
            }
            Thread.sleep(50);
        }
    }

    /** The first component of the type in a showing window, or null. */
    static <T extends Component> T showing(Class<T> type) {
        // Window.getWindows also lists hidden and disposed windows, so only showing ones are
        // searched; the first match in their order wins.
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                T found = find(window, type, c -> true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a message box, clicks the named button and returns the message. */
    static String answer(String button) throws Exception {
        // Any showing JOptionPane is taken, whichever window holds it.
        JOptionPane pane = waitFor(() -> showing(JOptionPane.class));
        String message = edt(() -> String.valueOf(pane.getMessage()));
        click(pane, button);
        // Waiting until the box has gone keeps the next answer call from finding the same pane
        // again.
        waitFor(() -> pane.isShowing() ? null : true);
        return message;
    }

    /** Clicks a button or check box later on the event thread: the click may open a modal box. */
    static void click(Container root, String text) throws Exception {
        // The button is found by exact text in depth-first order. The click is queued and not
        // awaited, so callers wait for its effect with answer or waitFor. A missing button gives
        // null here, and the method reference then throws NullPointerException on the test thread.
        AbstractButton button = edt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        SwingUtilities.invokeLater(button::doClick);
    }

    static void type(Container root, String label, String text) throws Exception {
        edt(() -> {
            // setText replaces the whole content, so a second type on the same field overwrites
            // the first value.
            field(root, label).setText(text);
            return null;
        });
    }

    static void select(Container root, InvoiceProvider provider) throws Exception {
        edt(() -> {
            // Items of the provider combo are InvoiceProvider values, so the enum constant itself
            // is selected.
            combo(root, "Select Provider:").setSelectedItem(provider);
            return null;
        });
    }

    /** The component that follows the label in its panel. */
    static Component afterLabel(Container root, String label) {
        // The first JLabel whose text matches exactly is used, so labels must be unique across
        // every panel in the dialog.
        JLabel found = find(root, JLabel.class, l -> label.equals(l.getText()));
        if (found == null) {
            throw new AssertionError("No label " + label);
        }
        List<Component> siblings = Arrays.asList(found.getParent().getComponents());
        // This relies on each field being added to its panel directly after its label. A label
        // that is the panel's last child makes get throw IndexOutOfBoundsException.
        return siblings.get(siblings.indexOf(found) + 1);
    }

    static JTextComponent field(Container root, String label) {
        // The cast throws ClassCastException if the component after the label is not a text
        // component.
        return (JTextComponent) afterLabel(root, label);
    }

    static JComboBox<?> combo(Container root, String label) {
        // The cast throws ClassCastException if the component after the label is not a combo box.
        return (JComboBox<?>) afterLabel(root, label);
    }

    /**
     * Depth-first pre-order search: the component is tested before its children, and the first
     * match is returned, or null if there is none. Visibility is not checked, so components on
     * hidden panels can match too.
     */
    static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
        if (type.isInstance(component) && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
