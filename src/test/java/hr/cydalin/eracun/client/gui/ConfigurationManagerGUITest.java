/*
 * Runs the configuration tool as a separate JVM per test, with a fresh temporary home as user.home
 * and working directory, and checks its exit code, stdout, stderr and the written properties file.
 * Where a dialog is expected, the child's main class is User: it calls the tool's main in the same
 * JVM, then plays the part named by its first argument using ConfigurationDialogsTest's helpers.
 * The child's output goes to files under the home, which are read once it ends.
 */
package hr.cydalin.eracun.client.gui;

import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.NO;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.OK;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.YES;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.answer;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.click;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.edt;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.type;
import static hr.cydalin.eracun.client.gui.ConfigurationDialogsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * The configuration tool run as users run it: its own JVM with a temporary user.home. Where a
 * dialog opens, {@link User} starts the tool's main and answers the dialog on the display.
 */
class ConfigurationManagerGUITest {

    @Test
    void configuredToolPrintsOkAndExitsZero() throws Exception {
        File home = TestSupport.newHome("gui-configured");
        TestSupport.writeConfig(home, mer());

        // With a valid MER configuration no dialog is expected, so the tool's own main runs with
        // no arguments.
        TestSupport.Result result = run(home, ConfigurationManagerGUI.class.getName());

        assertEquals(0, result.exitCode(), result.stderr());
        assertEquals("OK: Configuration valid (moj-eRacun)", result.stdout().trim());
    }

    @Test
    void setupCancelledAsksFirstThenExitsOne() throws Exception {
        File home = TestSupport.newHome("gui-cancel");

        // "cancel" presses Cancel and answers No, checks the dialog, then presses Cancel again and
        // answers Yes.
        TestSupport.Result result = run(home, User.class.getName(), "cancel");

        assertEquals(1, result.exitCode(), result.stdout() + result.stderr());
        // User prints this line only if the setup dialog was still showing after No was answered.
        assertTrue(result.stdout().contains("still open after No"), result.stdout());
        assertTrue(result.stderr().contains("ERROR: Configuration not completed"), result.stderr());
        assertFalse(new File(home, ".fina-eracun/config.properties").exists());
    }

    @Test
    void settingsStartSavesAnEditAndExitsZero() throws Exception {
        File home = TestSupport.newHome("gui-settings");
        TestSupport.writeConfig(home, mer());

        // Only the arguments after the role name reach the tool, here "-settings".
        TestSupport.Result result = run(home, User.class.getName(), "settings-save", "-settings");

        assertEquals(0, result.exitCode(), result.stdout() + result.stderr());
        assertEquals("OK: Configuration saved", result.stdout().trim());
        Properties saved = new Properties();
        // The file is read as raw properties to check the key that the Settings dialog wrote.
        try (FileInputStream in = new FileInputStream(new File(home, ".fina-eracun/config.properties"))) {
            saved.load(in);
        }
        assertEquals("SW-2", saved.getProperty("mer.software.id"));
    }

    @Test
    void settingsStartClosedUnsavedExitsByTheConfiguration() throws Exception {
        File configured = TestSupport.newHome("gui-settings-valid");
        TestSupport.writeConfig(configured, mer());
        // Closing Settings without saving leaves the exit code to the stored configuration: 0 with
        // a valid one, and 1 with none.
        TestSupport.Result valid = run(configured, User.class.getName(), "settings-cancel", "-settings");
        assertEquals(0, valid.exitCode(), valid.stdout() + valid.stderr());
        assertEquals("OK: Configuration valid (moj-eRacun)", valid.stdout().trim());

        File empty = TestSupport.newHome("gui-settings-empty");
        TestSupport.Result none = run(empty, User.class.getName(), "settings-cancel", "-settings");
        assertEquals(1, none.exitCode(), none.stdout() + none.stderr());
        assertTrue(none.stderr().contains("ERROR: Configuration not completed"), none.stderr());
    }

    private static Properties mer() {
        // These five properties are enough for the tool to report a valid moj-eRacun
        // configuration.
        Properties props = new Properties();
        props.setProperty("provider", "MER");
        props.setProperty("mer.username", "korisnik");
        props.setProperty("mer.password", "lozinka");
        props.setProperty("mer.company.id", "HR" + TestSupport.VALID_OIB);
        props.setProperty("mer.software.id", "SW-1");
        return props;
    }

    /** Runs a main class in its own JVM with the home as user.home and working directory. */
    private static TestSupport.Result run(File home, String mainClass, String... args) throws Exception {
        // The child uses the same java binary and classpath as the test JVM, so it sees the same
        // compiled classes.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        File out = new File(home, "gui-stdout.txt");
        File err = new File(home, "gui-stderr.txt");
        // Output is redirected to files rather than pipes, so the child cannot block on unread
        // output while the test waits.
        Process process = new ProcessBuilder(command).directory(home).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            // A hung child is killed after 90 s, and its stderr is put into the failure message.
            throw new IllegalStateException("GUI did not finish: " + Files.readString(err.toPath()));
        }
        return new TestSupport.Result(process.exitValue(),
                Files.readString(out.toPath(), StandardCharsets.UTF_8),
                Files.readString(err.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Starts ConfigurationManagerGUI.main with the remaining arguments and then acts as the user
     * named by the first argument. The tool itself ends the JVM when its dialog closes.
     */
    public static class User {
        public static void main(String[] args) throws Exception {
            // The watchdog halts the child with status 3 if it is still alive after 60 s. It is a
            // daemon so that it never keeps the JVM running, and halt skips shutdown hooks.
            Thread watchdog = new Thread(() -> {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    return;
                }
                System.err.println("User: the tool did not exit");
                Runtime.getRuntime().halt(3);
            });
            watchdog.setDaemon(true);
            watchdog.start();
            try {
                // The tool's main returns while its dialog stays open, which lets this thread go
                // on to drive the dialog.
                ConfigurationManagerGUI.main(java.util.Arrays.copyOfRange(args, 1, args.length));
                switch (args[0]) {
                    case "cancel": {
                        JDialog dialog = dialog("First Time Setup");
                        click(dialog, "Cancel");
                        answer(NO);
                        if (edt(dialog::isShowing)) {
                            System.out.println("still open after No");
                        }
                        click(dialog, "Cancel");
                        answer(YES);
                        break;
                    }
                    case "settings-save": {
                        JDialog dialog = dialog("Settings");
                        type(dialog, "Software ID:", "SW-2");
                        click(dialog, "Save");
                        answer(OK);
                        break;
                    }
                    // "settings-cancel" and any other unknown role close the Settings dialog with
                    // Cancel.
                    default:
                        click(dialog("Settings"), "Cancel");
                }
                // Sleeping keeps this thread from finishing, so the exit status comes from the
                // tool or, failing that, from the watchdog.
                Thread.sleep(60000);
            } catch (Throwable e) {
                e.printStackTrace();
                // Any failure, including a failed assertion, prints its stack trace and halts with
                // status 2, which tells it apart from the tool's own 0 and 1.
                Runtime.getRuntime().halt(2);
            }
        }

        private static JDialog dialog(String title) throws Exception {
            // Polls until a showing JDialog has exactly this title.
            return waitFor(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                        return (JDialog) window;
                    }
                }
                return null;
            });
        }
    }
}
