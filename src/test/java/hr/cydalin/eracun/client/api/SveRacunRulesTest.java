/*
 * Checks the POSTA client's status rules at two levels. Before any test, five invoices are sent to
 * a stub process with a 200 ms delay, and the class waits 400 ms so the stub's delay has passed.
 * The five cover success, invalid buyer OIB, missing buyer endpoint, both faults together, and
 * fiscalization switched off. Two tests poll those documents through pollForFinalStatus, allowing
 * two attempts 50 ms apart: once as the sending company and once as an unrelated company whose
 * getStatus calls fail. The third test fills CombinedStatusResponse objects by hand and calls
 * determineEffectiveStatus directly, with no server.
 */
package hr.cydalin.eracun.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport;
import hr.cydalin.eracun.client.api.SveRacunClient.AllFiscalizationStatusesResponse;
import hr.cydalin.eracun.client.api.SveRacunClient.CombinedStatusResponse;
import hr.cydalin.eracun.client.api.SveRacunClient.FiscalizationStatusResponse;
import hr.cydalin.eracun.client.api.SveRacunClient.PollResult;
import hr.cydalin.eracun.client.api.SveRacunClient.StatusResponse;
import hr.cydalin.eracun.client.config.SveRacunConfig;
import hr.cydalin.eracun.client.exception.ApiException;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the POSTA jobs rest on: which statuses end polling, the fallback when getStatus fails,
 * and how the effective status is decided for undeliverable documents.
 */
class SveRacunRulesTest {

    private static final String API_KEY = "posta-key-2";
    private static final String COMPANY_VAT = "HR" + TestSupport.VALID_OIB_2;
    /**
     * External status texts the stub reports for the not-delivered report, a successful and a
     * failed one.
     */
    private static final String REPORT_OK = "FISCALIZATION_NOT_DELIVERED_REPORT:OK";
    private static final String REPORT_ERROR = "FISCALIZATION_NOT_DELIVERED_REPORT:ERROR";
    /**
     * The stub's error text for the invalid buyer OIB; expected messages are checked by prefix
     * against it.
     */
    private static final String OIB_ERROR = "Buyer OIB " + TestSupport.INVALID_OIB + " has an invalid check digit";

    private static Process stub;
    private static String baseUrl;
    /**
     * Document ids sent once in sendDocuments and read by every test.
     */
    private static String fiscalized;
    private static String rejected;
    private static String undeliverable;
    private static String undeliverableRejected;
    private static String notFiscalized;

    @BeforeAll
    static void sendDocuments() throws Exception {
        int port = TestSupport.freePort();
        stub = TestSupport.startStub("SveRacunStub.java", String.valueOf(port), API_KEY, "200");
        baseUrl = "http://127.0.0.1:" + port + "/api/rest/v1";

        SveRacunClient sender = client(COMPANY_VAT, API_KEY, true);
        fiscalized = send(sender, "R-1", TestSupport.VALID_OIB, true);
        rejected = send(sender, "R-2", TestSupport.INVALID_OIB, true);
        undeliverable = send(sender, "R-3", TestSupport.VALID_OIB, false);
        undeliverableRejected = send(sender, "R-4", TestSupport.INVALID_OIB, false);
        // Sent through a second client with fiscalization off, so this document is delivered but
        // never fiscalized.
        notFiscalized = send(client(COMPANY_VAT, API_KEY, false), "R-5", TestSupport.VALID_OIB, true);
        Thread.sleep(400);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void pollingStopsOnlyOnAFinalStatus() {
        SveRacunClient client = client(COMPANY_VAT, API_KEY, true);
        // Both fiscalized documents end with exit 0, the undeliverable one through its successful
        // not-delivered report; both failures end with exit 3 and name the external status and the
        // error.
        assertPoll(client, fiscalized, 0, "Fiscalization successful: FISCALIZATION:OK");
        assertPoll(client, undeliverable, 0, "Fiscalization successful: " + REPORT_OK);
        assertPoll(client, rejected, 3, "Fiscalization rejected: FISCALIZATION:ERROR - " + OIB_ERROR);
        assertPoll(client, undeliverableRejected, 3, "Fiscalization rejected: " + REPORT_ERROR + " - " + OIB_ERROR);

        // The unfiscalized document never reaches a final status, so both configured attempts pass
        // and the message counts 2. getStatus answered, with DELIVERED and no external status.
        PollResult pending = assertPoll(client, notFiscalized, 2, "Timeout: status still pending after 2 attempts");
        assertFalse(pending.isFinal());
        assertEquals("DELIVERED", pending.getStatusResponse().getInternalStatus());
        assertNull(pending.getStatusResponse().getExternalStatus());
    }

    @Test
    void aFailedGetStatusFallsBackToTheFiscalizationEndpoints() throws Exception {
        // A company that neither sent nor receives the documents is refused getStatus; the
        // fiscalization endpoints take the document ID alone.
        SveRacunClient stranger = client("HR11111111111", API_KEY, true);

        // getStatus fails for this company, so the result comes from the latest fiscalization
        // status alone and carries no StatusResponse.
        PollResult ok = assertPoll(stranger, fiscalized, 0, "Fiscalization successful (from latest status)");
        assertNull(ok.getStatusResponse());
        assertTrue(ok.getLatestFiscalizationStatus().isSuccessful());
        assertPoll(stranger, rejected, 3, "Fiscalization rejected: " + OIB_ERROR);
        // Without getStatus and without any fiscalization record, nothing can be final, so polling
        // ends pending with both parts null.
        PollResult none = assertPoll(stranger, notFiscalized, 2, "Timeout: status still pending after 2 attempts");
        assertNull(none.getStatusResponse());
        assertNull(none.getLatestFiscalizationStatus());

        CombinedStatusResponse combined = stranger.checkStatusWithFallback(undeliverableRejected);
        assertNull(combined.getStatusResponse());
        assertFalse(combined.isEffectivelyFiscalized());
        // From the fiscalization list alone, the effective text is "FISCALIZATION:ERROR:" followed
        // by the error code.
        assertEquals("FISCALIZATION:ERROR:INVALID_BUYER_OIB", combined.getEffectiveStatusText());
        assertTrue(combined.getEffectiveErrorMessage().startsWith(OIB_ERROR));
        assertTrue(combined.getSummary().contains("getStatus: FAILED"), combined.getSummary());

        // A wrong API key makes getStatus and the fiscalization endpoints fail together, which
        // surfaces as an ApiException with its own error code.
        ApiException both = assertThrows(ApiException.class,
                () -> client(COMPANY_VAT, "wrong-key", true).checkStatusWithFallback(fiscalized));
        assertEquals("BOTH_STATUS_CHECKS_FAILED", both.getErrorCode());
    }

    @Test
    void undeliverableDocumentsFollowTheNotDeliveredReport() {
        // For an undeliverable document a successful report counts as fiscalized even though the
        // fiscalization flag is false.
        CombinedStatusResponse reportOk = effective(status("UNDELIVERABLE", REPORT_OK, false, null), null);
        assertTrue(reportOk.isEffectivelyFiscalized());
        assertEquals(REPORT_OK, reportOk.getEffectiveStatusText());

        // A failed report outweighs the successful fiscalization flag.
        CombinedStatusResponse reportFailed = effective(status("UNDELIVERABLE", REPORT_ERROR, true, null), null);
        assertFalse(reportFailed.isEffectivelyFiscalized());
        assertEquals(REPORT_ERROR, reportFailed.getEffectiveStatusText());
        // With no error text of its own, a failed report gets a fixed message; a text that is
        // given is passed on unchanged, as the next check shows.
        assertEquals("Not-delivered report to tax authority failed", reportFailed.getEffectiveErrorMessage());
        assertEquals("Report refused",
                effective(status("UNDELIVERABLE", REPORT_ERROR, false, "Report refused"), null).getEffectiveErrorMessage());

        // Only an undeliverable document is judged by its report.
        CombinedStatusResponse delivered = effective(status("DELIVERED", REPORT_ERROR, true, null), null);
        // A delivered document ignores the report text and follows its successful flag, leaving no
        // error message.
        assertTrue(delivered.isEffectivelyFiscalized());
        assertNull(delivered.getEffectiveErrorMessage());

        // Not fiscalized by getStatus: the newest attempt of the list decides.
        FiscalizationStatusResponse failed = new FiscalizationStatusResponse();
        // The list is ordered newest first, so this failed attempt at index 0 wins over the older
        // successful one.
        failed.setErrorCode("E1");
        failed.setErrorMessage("wrong OIB");
        FiscalizationStatusResponse older = new FiscalizationStatusResponse();
        older.setSuccessful(true);
        CombinedStatusResponse fromList = effective(status("UNDELIVERABLE", REPORT_ERROR, false, null),
                List.of(failed, older));
        assertFalse(fromList.isEffectivelyFiscalized());
        assertEquals("FISCALIZATION:ERROR:E1", fromList.getEffectiveStatusText());
        assertEquals("wrong OIB", fromList.getEffectiveErrorMessage());

        // No StatusResponse and an empty attempt list give the text UNKNOWN and no fiscalization.
        CombinedStatusResponse unknown = effective(null, List.of());
        assertFalse(unknown.isEffectivelyFiscalized());
        assertEquals("UNKNOWN", unknown.getEffectiveStatusText());
    }

    // ==================== helpers ====================

    private static SveRacunClient client(String vat, String apiKey, boolean fiscalization) {
        // Every client allows two polls 50 ms apart. A failure in initialize is rethrown as
        // IllegalStateException so callers need not declare checked exceptions.
        SveRacunConfig config = new SveRacunConfig();
        config.setDemoEnvironment(true);
        config.setDemoUrl(baseUrl);
        config.setApiKey(apiKey);
        config.setCompanyVatNumber(vat);
        config.setFiscalizationEnabled(fiscalization);
        config.setPollMaxAttempts(2);
        config.setPollIntervalMs(50);
        SveRacunClient client = new SveRacunClient(config);
        try {
            client.initialize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return client;
    }

    /**
     * Sends one invoice, failing the test with the raw answer unless the send succeeded, and
     * returns the document id.
     */
    private static String send(SveRacunClient client, String number, String buyerOib, boolean endpoint) throws Exception {
        SveRacunClient.SendResponse response = client.sendInvoice(TestSupport.invoice(number, buyerOib, endpoint),
                "rules.xml", "rules");
        assertTrue(response.isSuccess(), response.getRawResponse());
        return response.getDocumentId();
    }

    /**
     * Checks the exit code exactly and the message by prefix, so trailing details may vary; the
     * message is used as the failure text.
     */
    private static PollResult assertPoll(SveRacunClient client, String documentId, int exitCode, String message) {
        PollResult result = client.pollForFinalStatus(documentId, "rules");
        assertEquals(exitCode, result.getExitCode(), result.getMessage());
        assertTrue(result.getMessage().startsWith(message), result.getMessage());
        return result;
    }

    /**
     * Fills only the four fields that determineEffectiveStatus reads in these tests.
     */
    private static StatusResponse status(String internal, String external, boolean successful, String error) {
        StatusResponse status = new StatusResponse();
        status.setInternalStatus(internal);
        status.setExternalStatus(external);
        status.setFiscalizationSuccessful(successful);
        status.setFiscalizationErrorMessage(error);
        return status;
    }

    /**
     * A null list leaves the fiscalization list unset, which differs from an empty one.
     * determineEffectiveStatus runs only after both inputs are in place.
     */
    private static CombinedStatusResponse effective(StatusResponse status, List<FiscalizationStatusResponse> attempts) {
        CombinedStatusResponse combined = new CombinedStatusResponse();
        combined.setStatusResponse(status);
        if (attempts != null) {
            AllFiscalizationStatusesResponse all = new AllFiscalizationStatusesResponse();
            all.setStatuses(attempts);
            combined.setAllFiscalizationStatuses(all);
        }
        combined.determineEffectiveStatus();
        return combined;
    }
}
