/*
 * Runs the POSTA provider jobs as a user would, mostly through the command line and sometimes
 * through SveRacunClient. They run against a SveRacun stub process started once for the class with
 * a 300 ms delay. Each test builds its own home directories from the keys in gui. It runs its
 * command-line jobs concurrently through parallel and reads the results in submission order.
 * Besides stdout, stderr and exit codes, the tests check debug files the jobs leave under
 * home/debug, found by a name fragment that must match exactly one file. Exit codes are 0 for
 * success, 1 for errors, 2 for pending and 3 for rejected documents.
 */
package hr.cydalin.eracun.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport;
import hr.cydalin.eracun.client.TestSupport.Result;
import hr.cydalin.eracun.client.config.SveRacunConfig;
import hr.cydalin.eracun.client.logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The POSTA jobs as a user runs them: the command line (and the library call) against the
 * SveRacun stand-in, with a configuration written the way the GUI's POSTA save writes it.
 */
class SveRacunJobsTest {

    /**
     * The only key the stub accepts; homes built with any other key get HTTP 401.
     */
    private static final String API_KEY = "posta-key-1";
    private static final String COMPANY_VAT = "HR" + TestSupport.VALID_OIB_2;
    /**
     * Document ids are matched as any run of non-whitespace because they are not plain numbers.
     */
    private static final Pattern DOCUMENT_ID = Pattern.compile("DOCUMENT_ID=(\\S+)");

    /**
     * Shared by all tests and set once in startStub.
     */
    private static Process stub;
    private static String baseUrl;

    @BeforeAll
    static void startStub() throws Exception {
        int port = TestSupport.freePort();
        stub = TestSupport.startStub("SveRacunStub.java", String.valueOf(port), API_KEY, "300");
        // Unlike the MER tests, the base URL includes the REST path prefix the client appends its
        // endpoints to.
        baseUrl = "http://127.0.0.1:" + port + "/api/rest/v1";
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void quickSendPrintsDocumentIdAndKeepsDebugFiles() throws Exception {
        // Two homes, because the runs are concurrent and each must leave exactly one debug file of
        // each kind for debugFile to find.
        File home = home("quick", API_KEY, true, "inv.xml", TestSupport.VALID_OIB, true);
        File jsonHome = home("quick-json", API_KEY, true, "inv.xml", TestSupport.VALID_OIB, true);
        List<Result> results = parallel(
                () -> TestSupport.runCli(home, "-xml", "inv.xml"),
                () -> TestSupport.runCli(jsonHome, "-xml", "inv.xml", "--json"));

        Result text = results.get(0);
        assertEquals(0, text.exitCode(), text.stderr());
        String documentId = documentId(text.stdout());
        // Without --json the whole of stdout is that one DOCUMENT_ID line.
        assertEquals("DOCUMENT_ID=" + documentId, text.stdout().trim());
        // The saved request holds the invoice XML with its number, and the saved response holds
        // the id returned.
        assertTrue(read(debugFile(home, "_inv_sveracun_request.xml")).contains("R-1/2026"));
        assertTrue(read(debugFile(home, "_inv_sveracun_response.json")).contains(documentId));

        Result json = results.get(1);
        assertEquals(0, json.exitCode(), json.stderr());
        JSONObject answer = new JSONObject(json.stdout());
        assertTrue(answer.getBoolean("success"));
        // Without --wait the job ends right after sending, so the status is SENT and still
        // pending.
        assertEquals("SENT", answer.getString("status"));
        assertTrue(answer.getBoolean("pending"));
        assertFalse(answer.getString("documentId").isEmpty());
    }

    @Test
    void sendAndWaitEndsWithTheFinalStatus() throws Exception {
        // Four homes: a valid invoice, an invalid buyer OIB, a buyer without an endpoint, and a
        // configuration with fiscalization switched off.
        File ok = home("wait-ok", API_KEY, true, "ok.xml", TestSupport.VALID_OIB, true);
        File bad = home("wait-bad", API_KEY, true, "bad.xml", TestSupport.INVALID_OIB, true);
        File noAddress = home("wait-noaddr", API_KEY, true, "noaddr.xml", TestSupport.VALID_OIB, false);
        File noFiscalization = home("wait-nofisc", API_KEY, false, "ok.xml", TestSupport.VALID_OIB, true);
        List<Result> results = parallel(
                () -> TestSupport.runCli(ok, "-xml", "ok.xml", "--wait", "--json"),
                () -> TestSupport.runCli(bad, "-xml", "bad.xml", "--wait"),
                () -> TestSupport.runCli(noAddress, "-xml", "noaddr.xml", "--wait"),
                () -> TestSupport.runCli(noFiscalization, "-xml", "ok.xml", "--wait", "--polls", "1"));

        // The waited valid invoice ends fiscalized and delivered, and its status debug file
        // records the invoice number.
        assertEquals(0, results.get(0).exitCode(), results.get(0).stderr());
        JSONObject fiscalized = new JSONObject(results.get(0).stdout());
        assertTrue(fiscalized.getBoolean("fiscalized"));
        assertEquals("FISCALIZATION:OK", fiscalized.getString("externalStatus"));
        assertEquals("DELIVERED", fiscalized.getString("internalStatus"));
        String okId = fiscalized.getString("documentId");
        assertEquals("R-1/2026", new JSONObject(read(debugFile(ok, "_status_" + okId + "_"))).getString("documentNumber"));

        Result rejected = results.get(1);
        // An invalid buyer OIB ends rejected with exit 3; the message joins the external status
        // and the check-digit error.
        assertEquals(3, rejected.exitCode(), rejected.stderr());
        assertTrue(rejected.stdout().contains("FISCALIZATION_STATUS=Fiscalization rejected: FISCALIZATION:ERROR - Buyer OIB "
                + TestSupport.INVALID_OIB + " has an invalid check digit"), rejected.stdout());

        // A buyer without an endpoint cannot be reached, yet the not-delivered report succeeds, so
        // the job still exits 0 and adds a note.
        Result undeliverable = results.get(2);
        assertEquals(0, undeliverable.exitCode(), undeliverable.stderr());
        assertTrue(undeliverable.stdout().contains("FISCALIZATION_NOT_DELIVERED_REPORT:OK"), undeliverable.stdout());
        assertTrue(undeliverable.stdout().contains("NOTE=Recipient not on AMS"), undeliverable.stdout());

        // With fiscalization off the document is delivered but never fiscalized. After the single
        // poll allowed by --polls 1 the job exits 2 and suggests a later -status.
        Result pending = results.get(3);
        assertEquals(2, pending.exitCode(), pending.stderr());
        String documentId = documentId(pending.stdout());
        assertTrue(pending.stdout().contains("Timeout: status still pending after 1 attempts"), pending.stdout());
        assertTrue(pending.stdout().contains("NOTE=Use -status " + documentId + " to check again later"));
        // The saved combined status shows why: getStatus reports DELIVERED, but the effective
        // status is not fiscalized.
        JSONObject saved = new JSONObject(read(debugFile(noFiscalization, "_ok_response_status.json")));
        assertEquals("DELIVERED", saved.getJSONObject("getStatus").getString("internalStatus"));
        assertFalse(saved.getJSONObject("effectiveStatus").getBoolean("fiscalized"));
    }

    @Test
    void statusOfASentDocument() throws Exception {
        // Both documents are sent through the library before the command-line status jobs start,
        // so their ids exist when queried.
        SveRacunClient sender = client(API_KEY);
        String okId = sender.sendInvoice(TestSupport.invoice("R-5/2026", TestSupport.VALID_OIB, true),
                "ok.xml", "ok").getDocumentId();
        String badId = sender.sendInvoice(TestSupport.invoice("R-6/2026", TestSupport.INVALID_OIB, true),
                "bad.xml", "bad").getDocumentId();
        // Status-only homes need no invoice file, so invoiceFile is null.
        File home = home("status", API_KEY, true, null, null, false);
        File jsonHome = home("status-json", API_KEY, true, null, null, false);
        List<Result> results = parallel(
                () -> TestSupport.runCli(home, "-status", okId),
                () -> TestSupport.runCli(jsonHome, "-status", badId, "--json"));

        Result ok = results.get(0);
        assertEquals(0, ok.exitCode(), ok.stderr());
        assertTrue(ok.stdout().contains("Document ID: " + okId));
        assertTrue(ok.stdout().contains("Internal Status: DELIVERED"), ok.stdout());
        assertTrue(ok.stdout().contains("External Status: FISCALIZATION:OK"), ok.stdout());

        Result bad = results.get(1);
        // The rejected document makes the status job exit 3, and its JSON status text carries the
        // check-digit error.
        assertEquals(3, bad.exitCode(), bad.stderr());
        JSONObject answer = new JSONObject(bad.stdout());
        assertEquals("FISCALIZATION:ERROR", answer.getString("externalStatus"));
        assertTrue(answer.getString("status").contains("invalid check digit"), answer.getString("status"));
    }

    @Test
    void connectionTestAndAWrongApiKey() throws Exception {
        // A good key plus two homes with a wrong key: one for the connection test and one for a
        // real send.
        File home = home("test", API_KEY, true, "ok.xml", TestSupport.VALID_OIB, true);
        File wrongKey = home("wrongkey", "not-the-key", true, "ok.xml", TestSupport.VALID_OIB, true);
        File wrongKeySend = home("wrongkey-send", "not-the-key", true, "ok.xml", TestSupport.VALID_OIB, true);
        List<Result> results = parallel(
                () -> TestSupport.runCli(home, "-test", "-xml", "ok.xml"),
                () -> TestSupport.runCli(wrongKey, "-test", "-xml", "ok.xml"),
                () -> TestSupport.runCli(wrongKeySend, "-xml", "ok.xml"));

        assertEquals(0, results.get(0).exitCode(), results.get(0).stderr());
        documentId(results.get(0).stdout());

        Result failedTest = results.get(1);
        assertEquals(1, failedTest.exitCode());
        assertTrue(failedTest.stderr().contains("ERROR: Connection test failed"), failedTest.stderr());

        Result failedSend = results.get(2);
        assertEquals(1, failedSend.exitCode());
        assertTrue(failedSend.stderr().contains("ERROR: HTTP Error 401"), failedSend.stderr());
        // A refused send prints nothing to stdout, so no DOCUMENT_ID can be picked up by mistake.
        assertEquals("", failedSend.stdout());
    }

    @Test
    void providerOverrideAndANonUblBody() throws Exception {
        // The home first gets POSTA settings and is then overwritten with provider MER and an
        // unreachable MER URL. Success with -provider POSTA shows the override chose POSTA.
        File home = home("override", API_KEY, true, "ok.xml", TestSupport.VALID_OIB, true);
        Properties config = gui(API_KEY, true);
        config.setProperty("provider", "MER");
        config.setProperty("mer.username", "user");
        config.setProperty("mer.password", "secret");
        config.setProperty("mer.company.id", TestSupport.VALID_OIB_2);
        config.setProperty("mer.software.id", "sw-1");
        config.setProperty("mer.demo.url", "http://127.0.0.1:1/unused");
        TestSupport.writeConfig(home, config);
        File page = home("page", API_KEY, true, null, null, false);
        // An HTML page parses as XML but is no UBL Invoice or CreditNote, so the job refuses it
        // with exit 1.
        Files.writeString(new File(page, "page.xml").toPath(), "<html><body>not an invoice</body></html>");
        List<Result> results = parallel(
                () -> TestSupport.runCli(home, "-xml", "ok.xml", "-provider", "POSTA"),
                () -> TestSupport.runCli(page, "-xml", "page.xml"));

        assertEquals(0, results.get(0).exitCode(), results.get(0).stderr());
        documentId(results.get(0).stdout());

        Result refused = results.get(1);
        assertEquals(1, refused.exitCode());
        assertTrue(refused.stderr().contains("ERROR: Invoice rejected: Document is not a UBL Invoice or CreditNote"),
                refused.stderr());
    }

    @Test
    void checkStatusWithFallbackCombinesBothSources() throws Exception {
        SveRacunClient client = client(API_KEY);
        // A trace id made unique with nanoTime; files written during the trace carry it in their
        // names, so the assertions below find this run's files only.
        String trace = AppLogger.startTrace("lib" + System.nanoTime());
        try {
            String documentId = client.sendInvoice(TestSupport.invoice("R-9/2026", TestSupport.VALID_OIB, false),
                    "lib.xml", "lib").getDocumentId();
            // 400 ms outlasts the stub's 300 ms delay, so the status read next is final.
            Thread.sleep(400);

            // The buyer has no endpoint, so the effective status comes from the not-delivered
            // report, which the stub lists as a second fiscalization attempt.
            SveRacunClient.CombinedStatusResponse combined = client.checkStatusWithFallback(documentId, "lib");
            assertTrue(combined.isEffectivelyFiscalized());
            assertEquals("FISCALIZATION_NOT_DELIVERED_REPORT:OK", combined.getEffectiveStatusText());
            String summary = combined.getSummary();
            assertTrue(summary.contains("Note: Recipient not on AMS"), summary);
            assertTrue(summary.contains("Found 2 fiscalization attempt(s)"), summary);

            // Library calls write debug files under "debug/" relative to the working directory,
            // not under a home.
            File saved = new File("debug/" + trace + "_lib_response_status.json");
            JSONObject json = new JSONObject(read(saved));
            assertEquals("R-9/2026", json.getJSONObject("getStatus").getString("documentNumber"));
            // The saved file records both attempts, with the not-delivered report first in the
            // list.
            assertEquals(2, json.getJSONObject("getAllFiscalizationStatuses").getInt("count"));
            assertEquals("FISCALIZATION_NOT_DELIVERED_REPORT", json.getJSONObject("getAllFiscalizationStatuses")
                    .getJSONArray("statuses").getJSONObject(0).getString("fiscalizationType"));
            assertTrue(json.getJSONObject("effectiveStatus").getBoolean("fiscalized"));
            assertTrue(new File("debug/debug_" + trace + "_lib_all_fiscalization_" + documentId + ".json").isFile());
        } finally {
            // Ended in finally so the trace id doesn't carry over into later calls on this thread.
            AppLogger.endTrace();
        }
    }

    // ==================== helpers ====================

    /** The keys the GUI's POSTA save writes, plus the stand-in's URL. */
    private static Properties gui(String apiKey, boolean fiscalization) {
        // fiscalization is written as "true" or "false" under sveracun.fiscalization.enabled; the
        // demo URL always points at this class's stub.
        Properties config = new Properties();
        config.setProperty("provider", "POSTA");
        config.setProperty("environment.demo", "true");
        config.setProperty("sveracun.api.key", apiKey);
        config.setProperty("sveracun.company.vat", COMPANY_VAT);
        config.setProperty("sveracun.fiscalization.enabled", String.valueOf(fiscalization));
        config.setProperty("sveracun.demo.url", baseUrl);
        return config;
    }

    /** A home with that configuration and, when invoiceFile is given, an invoice R-1/2026 in it. */
    private static File home(String name, String apiKey, boolean fiscalization, String invoiceFile,
                             String buyerOib, boolean buyerEndpoint) throws IOException {
        // Home names get a "posta-" prefix. The invoice always has number R-1/2026; only the buyer
        // OIB and whether the buyer has an endpoint vary.
        File home = TestSupport.newHome("posta-" + name);
        TestSupport.writeConfig(home, gui(apiKey, fiscalization));
        if (invoiceFile != null) {
            TestSupport.writeInvoice(home, invoiceFile, "R-1/2026", buyerOib, buyerEndpoint);
        }
        return home;
    }

    /**
     * A library client with default polling settings; initialize runs before it is returned.
     */
    private static SveRacunClient client(String apiKey) throws Exception {
        SveRacunConfig config = new SveRacunConfig();
        config.setDemoEnvironment(true);
        config.setDemoUrl(baseUrl);
        config.setApiKey(apiKey);
        config.setCompanyVatNumber(COMPANY_VAT);
        SveRacunClient client = new SveRacunClient(config);
        client.initialize();
        return client;
    }

    /**
     * Returns the first DOCUMENT_ID value; output without one fails the test with that output as
     * the message.
     */
    private static String documentId(String stdout) {
        Matcher matcher = DOCUMENT_ID.matcher(stdout);
        assertTrue(matcher.find(), "no DOCUMENT_ID in: " + stdout);
        return matcher.group(1);
    }

    /** The one file in home/debug whose name contains the given part. */
    private static File debugFile(File home, String part) {
        // listFiles returns null when the debug directory is missing, so the assertion covers both
        // no directory and a number of matches other than one.
        File[] files = new File(home, "debug").listFiles((dir, name) -> name.contains(part));
        assertTrue(files != null && files.length == 1, "debug files with " + part + ": "
                + Arrays.toString(new File(home, "debug").list()));
        return files[0];
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    @SafeVarargs
    private static List<Result> parallel(Callable<Result>... runs) throws Exception {
        // One thread per job so all of them run at once. invokeAll waits for every job and returns
        // futures in the order given, so results.get(i) belongs to the i-th job. A job that threw
        // makes future.get throw, failing the test.
        ExecutorService pool = Executors.newFixedThreadPool(runs.length);
        try {
            List<Result> results = new ArrayList<>();
            for (Future<Result> future : pool.invokeAll(List.of(runs))) {
                results.add(future.get());
            }
            return results;
        } finally {
            // The pool is shut down even when a job failed, so no threads are left behind.
            pool.shutdown();
        }
    }
}
