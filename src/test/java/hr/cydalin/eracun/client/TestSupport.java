/*
 * Helpers shared by the provider tests: they pick free ports, start a stub from stubs/ as a child
 * JVM, run FinaEracunClient as a separate process, write configuration files, and build UBL
 * invoice text. runCli gives each run an isolated home by setting user.home and the working
 * directory to it, so the config.properties written by writeConfig and any relative file arguments
 * resolve there. Child processes use the running JDK's java binary and the test classpath.
 */
package hr.cydalin.eracun.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Shared test helpers: start a stand-in from stubs/, run the command line as a user runs it,
 * write a configuration the way the GUI writes it, and build UBL test invoices.
 */
public final class TestSupport {

    /** OIBs whose check digit (ISO 7064 MOD 11,10) is valid. */
    public static final String VALID_OIB = "52601815906";
    /**
     * Supplier OIB in every generated invoice; FinaJobsTest also uses it as supplier.oib in its
     * configuration.
     */
    public static final String VALID_OIB_2 = "83016613185";
    /** An 11-digit OIB with a wrong check digit. */
    public static final String INVALID_OIB = "12345678901";

    private TestSupport() {
    }

    /**
     * Exit code plus the full stdout and stderr text of one CLI run.
     */
    public record Result(int exitCode, String stdout, String stderr) {
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; the socket is closed before returning, so
        // the caller binds the number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A fresh directory under target/ used as user.home and working directory. */
    public static File newHome(String name) {
        // The nanoTime suffix gives a new directory on each call, even for the same name; the
        // absolute path is needed for the user.home property and as a working directory.
        File dir = new File("target/homes/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        dir.mkdirs();
        return dir;
    }

    /** Writes ~/.fina-eracun/config.properties under the given home. */
    public static void writeConfig(File home, Properties properties) throws IOException {
        File dir = new File(home, ".fina-eracun");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config.properties"))) {
            properties.store(out, "test");
        }
    }

    /**
     * Starts stubs/{stubFile} with the project's classpath; waits until its port (first argument)
     * accepts connections.
     */
    public static Process startStub(String stubFile, String... args) throws Exception {
        // The java launcher runs the .java source file directly, so the stub needs no separate
        // compile step.
        List<String> command = new ArrayList<>(List.of(javaBin(), "-cp", System.getProperty("java.class.path"),
                "stubs/" + stubFile));
        command.addAll(List.of(args));
        // Stub output goes to a log under target named by stub file and port; on early exit its
        // content is put in the exception.
        File log = new File("target/stub-" + stubFile + "-" + args[0] + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log).start();
        int port = Integer.parseInt(args[0]);
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 200 ms for up to 60 s; the first successful connect returns the process.
        while (System.currentTimeMillis() < deadline) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("Stub exited: " + Files.readString(log.toPath()));
                }
                Thread.sleep(200);
            }
        }
        // On timeout the stub is killed before failing, so no orphan process holds the port.
        process.destroy();
        throw new IllegalStateException("Stub did not start on port " + port);
    }

    /** Runs FinaEracunClient in its own JVM with the given home as user.home and working directory. */
    public static Result runCli(File home, String... args) throws Exception {
        // Setting user.home points the client's ~/.fina-eracun lookup at the given home.
        List<String> command = new ArrayList<>(List.of(javaBin(), "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), FinaEracunClient.class.getName()));
        command.addAll(List.of(args));
        File out = new File(home, "cli-stdout.txt");
        File err = new File(home, "cli-stderr.txt");
        // Output goes to files in the home, overwritten on each run, so large output cannot block
        // the child on a full pipe.
        Process process = new ProcessBuilder(command).directory(home)
                .redirectOutput(out).redirectError(err).start();
        // A run longer than 180 s is killed forcibly and reported as a failure.
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("CLI did not finish");
        }
        return new Result(process.exitValue(),
                Files.readString(out.toPath(), StandardCharsets.UTF_8),
                Files.readString(err.toPath(), StandardCharsets.UTF_8));
    }

    /** Writes a UBL invoice; a buyer without endpoint has no cbc:EndpointID (cannot be delivered). */
    public static File writeInvoice(File dir, String fileName, String number, String buyerOib,
                                    boolean buyerEndpoint) throws IOException {
        File file = new File(dir, fileName);
        Files.writeString(file.toPath(), invoice(number, buyerOib, buyerEndpoint), StandardCharsets.UTF_8);
        return file;
    }

    public static String invoice(String number, String buyerOib, boolean buyerEndpoint) {
        // The fixed PayableAmount 125.00 is what the signature tamper test edits, and the number
        // is inserted as given, without escaping.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\"\n"
                + "         xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\"\n"
                + "         xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">\n"
                + "  <cbc:CustomizationID>urn:cen.eu:en16931:2017</cbc:CustomizationID>\n"
                + "  <cbc:ProfileID>P1</cbc:ProfileID>\n"
                + "  <cbc:ID>" + number + "</cbc:ID>\n"
                + "  <cbc:IssueDate>2026-12-18</cbc:IssueDate>\n"
                + "  <cbc:InvoiceTypeCode>380</cbc:InvoiceTypeCode>\n"
                + "  <cbc:DocumentCurrencyCode>EUR</cbc:DocumentCurrencyCode>\n"
                + party("AccountingSupplierParty", VALID_OIB_2, "Dobavljac d.o.o.", true)
                + party("AccountingCustomerParty", buyerOib, "Kupac d.o.o.", buyerEndpoint)
                + "  <cac:LegalMonetaryTotal>\n"
                + "    <cbc:PayableAmount currencyID=\"EUR\">125.00</cbc:PayableAmount>\n"
                + "  </cac:LegalMonetaryTotal>\n"
                + "</Invoice>\n";
    }

    private static String party(String role, String oib, String name, boolean endpoint) {
        return "  <cac:" + role + ">\n"
                + "    <cac:Party>\n"
                + (endpoint ? "      <cbc:EndpointID schemeID=\"9934\">" + oib + "</cbc:EndpointID>\n" : "")
                + "      <cac:PartyName><cbc:Name>" + name + "</cbc:Name></cac:PartyName>\n"
                + "      <cac:PartyTaxScheme>\n"
                + "        <cbc:CompanyID>HR" + oib + "</cbc:CompanyID>\n"
                + "        <cac:TaxScheme><cbc:ID>VAT</cbc:ID></cac:TaxScheme>\n"
                + "      </cac:PartyTaxScheme>\n"
                + "    </cac:Party>\n"
                + "  </cac:" + role + ">\n";
    }

    private static String javaBin() {
        // Child JVMs use the same JDK as the tests.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
}
