/*
 * Exercises the MER provider end to end, through the command line and through MojEracunClient
 * directly. A stub server runs as a separate process for the whole class. Command-line tests each
 * get a fresh home directory whose configuration points at that stub. The stub moves a document to
 * its final status only after DELAY_MS, so tests that read a final status sleep just past that
 * delay before polling. The exit codes asserted are 0 for success, 1 for errors, 2 for still
 * pending and 3 for a rejected document. One test swaps the stub for an in-process HttpServer so
 * it can dictate the fiscalization reply.
 */
package hr.cydalin.eracun.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport;
import hr.cydalin.eracun.client.TestSupport.Result;
import hr.cydalin.eracun.client.config.MojEracunConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The moj-eRacun (MER) jobs: the command line and MojEracunClient against stubs/MojEracunStub.java.
 */
class MojEracunJobsTest {

    /**
     * Credentials handed to the stub at start-up; a configuration with any other password is
     * answered with HTTP 401, as the credential test checks.
     */
    private static final String USER = "merdemo";
    private static final String PASSWORD = "tajna123";
    /**
     * Delay the stub waits before a sent document reaches its final status; tests sleep DELAY_MS +
     * 100 = 400 ms so a single poll sees that status.
     */
    private static final long DELAY_MS = 300;
    /**
     * COMPANY_A is the sending company for every send; COMPANY_B only reads its inbox. Both are
     * "HR" followed by an OIB.
     */
    private static final String COMPANY_A = "HR" + TestSupport.VALID_OIB_2;
    private static final String COMPANY_B = "HR" + TestSupport.VALID_OIB;

    /**
     * Shared by all tests; started once in startStub and destroyed once in stopStub.
     */
    private static Process stub;
    private static String url;

    @BeforeAll
    static void startStub() throws Exception {
        // A free port is picked first so the stub process and the URL below agree on it; the URL
        // has no path, unlike the POSTA tests.
        int port = TestSupport.freePort();
        stub = TestSupport.startStub("MojEracunStub.java", String.valueOf(port), USER, PASSWORD, String.valueOf(DELAY_MS));
        url = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /** The properties the GUI's MER save writes, plus the demo URL of the stand-in. */
    private static Properties merConfig(String baseUrl, String password) {
        // The password is a parameter so the credential test can write a wrong one while every
        // other key stays valid; the business unit is deliberately empty.
        Properties p = new Properties();
        p.setProperty("provider", "MER");
        p.setProperty("environment.demo", "true");
        p.setProperty("mer.username", USER);
        p.setProperty("mer.password", password);
        p.setProperty("mer.company.id", COMPANY_A);
        p.setProperty("mer.company.bu", "");
        p.setProperty("mer.software.id", "Cydalin-1.0");
        p.setProperty("mer.demo.url", baseUrl);
        return p;
    }

    /**
     * Each test names its own home so command-line runs don't share configuration or debug files.
     */
    private static File home(String name, Properties config) throws Exception {
        File home = TestSupport.newHome(name);
        TestSupport.writeConfig(home, config);
        return home;
    }

    /**
     * Builds a library client for a given company. pollMaxAttempts is 1, so pollForFinalStatus
     * checks once and returns pending unless the stub has already finished; that is why callers
     * sleep before polling. initialize is called before the client is returned.
     */
    private static MojEracunClient client(String baseUrl, String companyId) throws Exception {
        MojEracunConfig config = new MojEracunConfig();
        config.setDemoEnvironment(true);
        config.setDemoUrl(baseUrl);
        config.setUsername(USER);
        config.setPassword(PASSWORD);
        config.setCompanyId(companyId);
        config.setSoftwareId("Cydalin-1.0");
        config.setPollMaxAttempts(1);
        MojEracunClient client = new MojEracunClient(config);
        client.initialize();
        return client;
    }

    /**
     * Sends one generated invoice and fails the test, showing the raw answer, unless the send
     * succeeded; returns the numeric ElectronicId the server assigned.
     */
    private static long send(MojEracunClient client, String number, String buyerOib, boolean endpoint) throws Exception {
        MojEracunClient.SendResponse response = client.sendInvoice(
                TestSupport.invoice(number, buyerOib, endpoint), number + ".xml", "mer-test");
        assertTrue(response.isSuccess(), response.getRawResponse());
        return response.getElectronicId();
    }

    /**
     * Pulls the first ELECTRONIC_ID=<digits> out of command-line output; a missing id fails the
     * test with the whole output as its message.
     */
    private static long electronicId(String stdout) {
        Matcher m = Pattern.compile("ELECTRONIC_ID=(\\d+)").matcher(stdout);
        assertTrue(m.find(), stdout);
        return Long.parseLong(m.group(1));
    }

    /**
     * Sends the same file twice, once plain and once with --json, to compare both output forms and
     * the ids they carry.
     */
    @Test
    void quickSendPrintsElectronicIdOrJson() throws Exception {
        File home = home("mer-send", merConfig(url, PASSWORD));
        TestSupport.writeInvoice(home, "inv.xml", "MER-1", TestSupport.VALID_OIB, true);

        Result plain = TestSupport.runCli(home, "-xml", "inv.xml");
        assertEquals(0, plain.exitCode(), plain.stderr());
        assertTrue(electronicId(plain.stdout()) > 0);

        Result json = TestSupport.runCli(home, "-xml", "inv.xml", "--json");
        assertEquals(0, json.exitCode(), json.stderr());
        JSONObject out = new JSONObject(json.stdout());
        // Without --wait the job ends right after sending, so the answer is successful but still
        // pending, with the sent status id.
        assertTrue(out.getBoolean("success") && out.getBoolean("pending"));
        assertEquals("MER-1", out.getString("documentNr"));
        assertEquals(MojEracunClient.STATUS_SENT, out.getInt("statusId"));
        // Ids grow with each send, so the second send's id must exceed the first one's.
        assertTrue(out.getLong("electronicId") > electronicId(plain.stdout()));
    }

    @Test
    void waitEndsDeliveredOrRejectedWithFiscalizationDetails() throws Exception {
        File home = home("mer-wait", merConfig(url, PASSWORD));
        TestSupport.writeInvoice(home, "ok.xml", "MER-W1", TestSupport.VALID_OIB, true);
        TestSupport.writeInvoice(home, "bad.xml", "MER-W2", TestSupport.INVALID_OIB, true);

        // With --wait the job polls until the stub finishes: a valid buyer OIB ends Delivered with
        // exit 0.
        Result ok = TestSupport.runCli(home, "-xml", "ok.xml", "--wait");
        assertEquals(0, ok.exitCode(), ok.stdout() + ok.stderr());
        assertTrue(ok.stdout().contains("FISCALIZATION_STATUS=Delivered"), ok.stdout());
        assertTrue(ok.stdout().contains("Fiscalization Successful: true"), ok.stdout());

        // An invalid buyer OIB ends Failed with exit 3, and the output carries the fiscalization
        // error text and an error code.
        Result bad = TestSupport.runCli(home, "-xml", "bad.xml", "--wait");
        assertEquals(3, bad.exitCode(), bad.stdout() + bad.stderr());
        assertTrue(bad.stdout().contains("FISCALIZATION_STATUS=Failed"), bad.stdout());
        assertTrue(bad.stdout().contains("Fiscalization Error: Buyer OIB " + TestSupport.INVALID_OIB), bad.stdout());
        assertTrue(bad.stdout().contains("Fiscalization Error Code: "), bad.stdout());
    }

    @Test
    void notFinalWithinPollsIsPendingWithStatusHint() throws Exception {
        int port = TestSupport.freePort();
        // A second stub with a 60000 ms delay keeps the document at status 30 (sent) far longer
        // than one poll lasts.
        Process slow = TestSupport.startStub("MojEracunStub.java", String.valueOf(port), USER, PASSWORD, "60000");
        try {
            File home = home("mer-pending", merConfig("http://127.0.0.1:" + port, PASSWORD));
            TestSupport.writeInvoice(home, "inv.xml", "MER-P1", TestSupport.VALID_OIB, true);

            // --polls 1 stops after one check, so the job exits 2 (pending) and prints a hint with
            // the id to query later.
            Result wait = TestSupport.runCli(home, "-xml", "inv.xml", "--wait", "--polls", "1");
            assertEquals(2, wait.exitCode(), wait.stdout() + wait.stderr());
            long id = electronicId(wait.stdout());
            assertTrue(wait.stdout().contains("NOTE=Use -status " + id + " to check again later"), wait.stdout());

            // The status job sees the same unfinished status 30 and also exits 2.
            Result status = TestSupport.runCli(home, "-status", String.valueOf(id));
            assertEquals(2, status.exitCode(), status.stdout() + status.stderr());
            assertTrue(status.stdout().contains("StatusId: 30"), status.stdout());
        } finally {
            // Destroyed in finally so the slow stub process never outlives a failed assertion.
            slow.destroy();
        }
    }

    @Test
    void statusQuickWritesDebugFileExtendedPollsAndNonNumericIdIsRefused() throws Exception {
        File home = home("mer-status", merConfig(url, PASSWORD));
        // The document is sent through the library, and the command line, configured with the same
        // user and company, then reads its status.
        long id = send(client(url, COMPANY_A), "MER-S1", TestSupport.VALID_OIB, true);
        Thread.sleep(DELAY_MS + 100);

        Result quick = TestSupport.runCli(home, "-status", String.valueOf(id), "--json");
        assertEquals(0, quick.exitCode(), quick.stdout() + quick.stderr());
        JSONObject out = new JSONObject(quick.stdout());
        assertEquals(MojEracunClient.STATUS_DELIVERED, out.getInt("statusId"));
        // The JSON answer names the debug file relative to the home directory; that file must hold
        // the raw reply with this ElectronicId.
        String debug = Files.readString(new File(home, out.getString("debugFile")).toPath());
        assertTrue(debug.contains("\"ElectronicId\":" + id), debug);

        Result extended = TestSupport.runCli(home, "-status", String.valueOf(id), "--extended");
        assertEquals(0, extended.exitCode(), extended.stdout() + extended.stderr());
        assertTrue(extended.stdout().contains("Status: Delivered: Delivered"), extended.stdout());
        assertTrue(extended.stdout().contains("Fiscalization Successful: true"), extended.stdout());

        // A non-numeric id is refused with exit 1 and a clear message.
        Result abc = TestSupport.runCli(home, "-status", "abc");
        assertEquals(1, abc.exitCode());
        assertTrue(abc.stderr().contains("ERROR: Invalid ElectronicId (must be a number): abc"), abc.stderr());
    }

    @Test
    void statusIdsMapToExitCodes() throws Exception {
        MojEracunClient a = client(url, COMPANY_A);
        long delivered = send(a, "MER-E1", TestSupport.VALID_OIB, true);
        long failed = send(a, "MER-E2", TestSupport.INVALID_OIB, true);
        // A buyer without an endpoint gives eReporting rather than Delivered; the test expects it
        // to count as success too.
        long eReporting = send(a, "MER-E3", TestSupport.VALID_OIB, false);
        Thread.sleep(DELAY_MS + 100);

        // Each poll makes the single attempt allowed by client(), which suffices because the sleep
        // above outlasted the stub's delay.
        MojEracunClient.PollResult ok = a.pollForFinalStatus(delivered, "mer-test");
        assertEquals(MojEracunClient.EXIT_SUCCESS, ok.getExitCode());
        assertEquals(MojEracunClient.STATUS_DELIVERED, ok.getLastStatusId());
        MojEracunClient.PollResult report = a.pollForFinalStatus(eReporting, "mer-test");
        assertEquals(MojEracunClient.EXIT_SUCCESS, report.getExitCode());
        assertEquals(MojEracunClient.STATUS_EREPORTING, report.getLastStatusId());
        MojEracunClient.PollResult rejected = a.pollForFinalStatus(failed, "mer-test");
        assertEquals(MojEracunClient.EXIT_REJECTED, rejected.getExitCode());
        assertEquals(MojEracunClient.STATUS_FAILED, rejected.getLastStatusId());
        assertTrue(rejected.getFiscalizationStatus().hasError());

        // The quick -status path has its own mapping.
        File home = home("mer-exit", merConfig(url, PASSWORD));
        // The quick status job maps Failed to 3 and eReporting to 0 on its own, so it is checked
        // apart from pollForFinalStatus.
        assertEquals(3, TestSupport.runCli(home, "-status", String.valueOf(failed)).exitCode());
        assertEquals(0, TestSupport.runCli(home, "-status", String.valueOf(eReporting)).exitCode());
    }

    @Test
    void fiscalizationErrorIsFinalOnlyWithoutShouldRetry() throws Exception {
        // The outbox keeps saying 30 (sent), so only the fiscalization reply can end the poll.
        String[] fiscalization = new String[1];
        // Binds to loopback on port 0 so the system picks a free port. The single-element array
        // above lets the handler lambda read a reply the test changes between polls.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before the reply is written.
            exchange.getRequestBody().readAllBytes();
            // queryOutbox always reports document 7 at status 30; every other path gets whatever
            // fiscalization reply the test has set last.
            String body = exchange.getRequestURI().getPath().endsWith("queryOutbox")
                    ? "{\"Documents\":[{\"ElectronicId\":7,\"StatusId\":30,\"StatusName\":\"Sent\"}]}"
                    : fiscalization[0];
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is declared so the client reads a complete body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            MojEracunClient client = client("http://127.0.0.1:" + server.getAddress().getPort(), COMPANY_A);

            // A failed fiscalization with ShouldRetry true must not end polling, so one attempt
            // ends pending.
            fiscalization[0] = "{\"Successful\":false,\"ErrorMessage\":\"Service busy\",\"ErrorCode\":\"E1\",\"ShouldRetry\":true}";
            assertEquals(MojEracunClient.EXIT_PENDING, client.pollForFinalStatus(7, "mer-test").getExitCode());

            // Without ShouldRetry the failure is final: the exit is rejected, and the message is
            // "Fiscalization rejected: " followed by ErrorMessage.
            fiscalization[0] = "{\"Successful\":false,\"ErrorMessage\":\"OIB unknown\"}";
            MojEracunClient.PollResult rejected = client.pollForFinalStatus(7, "mer-test");
            assertEquals(MojEracunClient.EXIT_REJECTED, rejected.getExitCode());
            assertEquals("Fiscalization rejected: OIB unknown", rejected.getMessage());

            fiscalization[0] = "{\"Successful\":true}";
            assertEquals(MojEracunClient.EXIT_SUCCESS, client.pollForFinalStatus(7, "mer-test").getExitCode());
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void testConnectionAndCredentialErrors() throws Exception {
        File home = home("mer-test", merConfig(url, PASSWORD));
        TestSupport.writeInvoice(home, "inv.xml", "MER-T1", TestSupport.VALID_OIB, true);
        // -test with -xml also sends the invoice, so an ElectronicId must appear in the output.
        Result ok = TestSupport.runCli(home, "-test", "-xml", "inv.xml");
        assertEquals(0, ok.exitCode(), ok.stderr());
        electronicId(ok.stdout());

        // Same stub, but the configuration carries a wrong password.
        File wrong = home("mer-wrong", merConfig(url, "wrong"));
        TestSupport.writeInvoice(wrong, "inv.xml", "MER-T2", TestSupport.VALID_OIB, true);
        Result test = TestSupport.runCli(wrong, "-test", "-xml", "inv.xml");
        assertEquals(1, test.exitCode());
        assertTrue(test.stderr().contains("ERROR: Connection test failed"), test.stderr());
        // A real send with the wrong password fails with HTTP 401 and prints no id.
        Result send = TestSupport.runCli(wrong, "-xml", "inv.xml");
        assertEquals(1, send.exitCode());
        assertTrue(send.stderr().contains("HTTP Error 401"), send.stderr());
        assertFalse(send.stdout().contains("ELECTRONIC_ID"), send.stdout());

        // A file that is XML but no UBL invoice: the send answer carries a message and no id.
        Files.writeString(new File(home, "note.xml").toPath(), "<note>not an invoice</note>");
        // An XML file that is not a UBL invoice is accepted by the parser but refused by the
        // server, giving exit 1.
        Result note = TestSupport.runCli(home, "-xml", "note.xml");
        assertEquals(1, note.exitCode());
        assertTrue(note.stderr().contains("ERROR: Invoice rejected: "), note.stderr());
    }

    @Test
    void providerOverrideSelectsMer() throws Exception {
        // The saved provider is POSTA with a demo URL on port 9, where nothing is expected to
        // answer. Success with -provider MER therefore shows the override chose MER.
        Properties config = merConfig(url, PASSWORD);
        config.setProperty("provider", "POSTA");
        config.setProperty("sveracun.api.key", "posta-key");
        config.setProperty("sveracun.company.vat", COMPANY_A);
        config.setProperty("sveracun.demo.url", "http://127.0.0.1:9");
        File home = home("mer-override", config);
        TestSupport.writeInvoice(home, "inv.xml", "MER-O1", TestSupport.VALID_OIB, true);

        Result result = TestSupport.runCli(home, "-xml", "inv.xml", "-provider", "MER");
        assertEquals(0, result.exitCode(), result.stderr());
        electronicId(result.stdout());
    }

    @Test
    void documentSentByCompanyAReachesCompanyBInbox() throws Exception {
        // Two clients share the same credentials but speak for different companies, so one can
        // send and the other receive.
        MojEracunClient a = client(url, COMPANY_A);
        MojEracunClient b = client(url, COMPANY_B);
        long id = send(a, "MER-IN1", TestSupport.VALID_OIB, true);
        Thread.sleep(DELAY_MS + 100);

        // The receiver's inbox lists the document with its number, and the sender's id appears
        // without the "HR" prefix.
        assertTrue(b.queryInbox().getDocuments().stream()
                .anyMatch(d -> d.getElectronicId() == id && "MER-IN1".equals(d.getDocumentNr())
                        && TestSupport.VALID_OIB_2.equals(d.getSenderCompanyId())));
        // A sent document must not show up in the sender's own inbox.
        assertTrue(a.queryInbox().getDocuments().stream().noneMatch(d -> d.getElectronicId() == id));
        // The received UBL carries the invoice number, and the receiver's fiscalization view
        // reports success with Delivered.
        assertTrue(b.receiveDocument(id).contains("<cbc:ID>MER-IN1</cbc:ID>"));
        MojEracunClient.FiscalizationStatusResponse status = b.getFiscalizationStatusInbox(id);
        assertTrue(status.isSuccessful());
        assertEquals(MojEracunClient.STATUS_DELIVERED, status.getStatusId());
    }
}
