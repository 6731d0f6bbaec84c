/*
 * Wraps a remote e-invoice HTTP API. An invoice is posted as raw XML bytes, and its processing
 * state is then read back through JSON status endpoints whose replies are parsed into the nested
 * response classes. Callers must construct the client and call initialize to build the HTTP helper
 * before they send or query anything. A typical flow calls sendInvoice to get a document ID, then
 * either pollForFinalStatus, which maps fixed external status strings to process exit codes, or
 * checkStatusWithFallback, which merges two status sources into a CombinedStatusResponse. Nearly
 * every call also writes its request or response into a relative "debug" directory, prefixing the
 * file name with the logging trace ID when one is set.
 */
package hr.cydalin.eracun.client.api;

import hr.cydalin.eracun.client.config.SveRacunConfig;
import hr.cydalin.eracun.client.exception.ApiException;
import hr.cydalin.eracun.client.exception.ConfigurationException;
import hr.cydalin.eracun.client.exception.ConnectionException;
import hr.cydalin.eracun.client.http.HttpClientUtil;
import hr.cydalin.eracun.client.logging.AppLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Client for interacting with SveRacun API.
 * Handles sending invoices and checking status with fallback logic.
 */
public class SveRacunClient {

    /**
     * Shared by all instances, so every message goes through AppLogger and uses that helper's
     * setup.
     */
    private static final Logger logger = AppLogger.getLogger(SveRacunClient.class);

    /**
     * Every request builder reads this for the API key, VAT number, endpoints and polling limits;
     * the constructor stores it without checking it.
     */
    private SveRacunConfig config;
    /**
     * Stays null until initialize runs, so any send or status call made before initialize fails
     * with a NullPointerException inside sendPostRequest or sendBinaryRequest.
     */
    private HttpClientUtil httpClient;

    // API endpoints
    private static final String ENDPOINT_SEND = "/documents/send";
    /**
     * Paths are relative to the configured base URL, and config.getEndpoint turns each into a full
     * URL. All of them are called with POST, including the status reads.
     */
    private static final String ENDPOINT_GET_STATUS = "/documents/getStatus";
    private static final String ENDPOINT_GET_ALL_FISCALIZATION = "/documents/getAllFiscalizationStatuses";
    private static final String ENDPOINT_GET_LATEST_FISCALIZATION = "/documents/getLatestFiscalizationStatus";
    /**
     * Used only by testConnection, where any reply without an exception counts as success and the
     * body is ignored.
     */
    private static final String ENDPOINT_INBOX = "/documents/inbox";

    // Exit codes
    public static final int EXIT_SUCCESS = 0;       // Final OK
    /**
     * Declared for callers, but the polling code in this class never assigns it, so a network
     * failure on every attempt ends as EXIT_PENDING rather than EXIT_ERROR.
     */
    public static final int EXIT_ERROR = 1;         // Error (network/auth/...)
    /**
     * Also the starting exit code of every PollResult, so a result that never reaches a final
     * status reports pending.
     */
    public static final int EXIT_PENDING = 2;       // Not final yet
    public static final int EXIT_REJECTED = 3;      // Final REJECTED

    // Final success statuses - when reached, stop polling
    private static final Set<String> FINAL_SUCCESS_STATUSES = new HashSet<>();
    // Final error/rejected statuses - when reached, stop polling
    private static final Set<String> FINAL_ERROR_STATUSES = new HashSet<>();

    static {
        // Status strings take the form "TYPE:RESULT" and must match exactly, case included; a null
        // or unlisted external status is in neither set and keeps the poll going.
        FINAL_SUCCESS_STATUSES.add("FISCALIZATION:OK");
        FINAL_SUCCESS_STATUSES.add("FISCALIZATION_NOT_DELIVERED_REPORT:OK");
        FINAL_SUCCESS_STATUSES.add("FISCALIZATION_PAYMENT_REPORT:OK");
        FINAL_SUCCESS_STATUSES.add("FISCALIZATION_REJECTION_REPORT:OK");

        // Any of these ends polling with EXIT_REJECTED; a status that is neither OK nor ERROR
        // counts as not final.
        FINAL_ERROR_STATUSES.add("FISCALIZATION:ERROR");
        FINAL_ERROR_STATUSES.add("FISCALIZATION_NOT_DELIVERED_REPORT:ERROR");
        FINAL_ERROR_STATUSES.add("FISCALIZATION_PAYMENT_REPORT:ERROR");
        FINAL_ERROR_STATUSES.add("FISCALIZATION_REJECTION_REPORT:ERROR");
    }

    /**
     * Create a new SveRacun client.
     *
     * @param config The SveRacun configuration
     */
    public SveRacunClient(SveRacunConfig config) {
        // Nothing is validated and nothing goes over the network here; initialize must be called
        // next.
        this.config = config;
    }

    /**
     * Initialize the client.
     *
     * @throws ConfigurationException if configuration is invalid
     */
    public void initialize() throws ConfigurationException {
        logger.info("Initializing SveRacun client...");

        // Fails before the HTTP helper is built, so a rejected configuration leaves httpClient
        // null.
        if (!config.isValid()) {
            throw new ConfigurationException("Invalid SveRacun configuration. API key and VAT number are required.");
        }

        // Transport settings are taken from the config once at this point, so later changes to the
        // config do not reach the helper that was already built.
        HttpClientUtil.HttpConfig httpConfig = HttpClientUtil.HttpConfig.fromSveRacunConfig(config);
        this.httpClient = new HttpClientUtil(httpConfig);

        logger.info("SveRacun client initialized for: {}", config.getCompanyVatNumberWithPrefix());
        // Used only for the log line; the URL actually used comes from config.getBaseUrl and
        // getEndpoint.
        logger.info("Environment: {}", config.isDemoEnvironment() ? "DEMO" : "PRODUCTION");
        logger.info("Base URL: {}", config.getBaseUrl());
    }

    /**
     * Test the connection to SveRacun API.
     *
     * @return true if connection is successful
     */
    public boolean testConnection() {
        // Every exception is swallowed, including the NullPointerException raised when initialize
        // has not run, so false covers configuration, network, authentication and server errors
        // alike.
        try {
            logger.info("Testing SveRacun connection...");
            // Try to call inbox endpoint
            String requestBody = String.format(
                    "{\"companyVatNumber\": \"%s\"}",
                    config.getCompanyVatNumberWithPrefix()
            );
            // The reply is thrown away; reaching the next line without an exception is the whole
            // test.
            sendPostRequest(ENDPOINT_INBOX, requestBody);
            logger.info("Connection test successful");
            return true;
        } catch (Exception e) {
            logger.error("Connection test failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Send an invoice to SveRacun.
     *
     * @param invoiceXml The invoice XML content
     * @param fileName The file name for x-fileName header
     * @param baseFilename The original filename without extension (for debug files)
     * @return SendResponse containing document ID if successful
     * @throws ConnectionException on connection error
     * @throws ApiException on API error
     */
    public SendResponse sendInvoice(String invoiceXml, String fileName, String baseFilename)
            throws ConnectionException, ApiException {

        // The same UTF-8 bytes of invoiceXml are written to the request debug file and sent, so
        // the saved file matches what went over the wire. The response file is written before
        // parsing, so it exists even when the body is not valid JSON.
        logger.info("Sending invoice to SveRacun...");

        // Ensure debug directory exists
        File debugDir = new File("debug");
        // The path is relative to the process working directory. The result of mkdirs is not
        // checked; if the directory is missing, the writes below fail and land in their catch
        // blocks.
        if (!debugDir.exists()) {
            debugDir.mkdirs();
        }

        // Save request for debugging - always
        try {
            String traceId = AppLogger.getTraceId();
            // A null trace ID gives an empty prefix, not the text "null_".
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            // For trace ID "t1" and baseFilename "inv" this is
            // debug/debug_t1_inv_sveracun_request.xml; without a trace ID it is
            // debug/debug_inv_sveracun_request.xml.
            String debugFile = "debug/debug_" + tracePrefix + baseFilename + "_sveracun_request.xml";
            // Files.write with no options creates or truncates, so sending the same invoice again
            // under the same trace ID replaces the earlier copy.
            Files.write(Paths.get(debugFile), invoiceXml.getBytes(StandardCharsets.UTF_8));
            logger.debug("Saved request XML to {}", debugFile);
        } catch (Exception e) {
            // Debug output is best effort; any failure here is logged and the invoice is still
            // sent.
            logger.warn("Could not save debug file", e);
        }

        // Send as binary
        String response = sendBinaryRequest(
                invoiceXml.getBytes(StandardCharsets.UTF_8),
                fileName
        );

        // Save response for debugging - always
        try {
            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            String debugFile = "debug/debug_" + tracePrefix + baseFilename + "_sveracun_response.json";
            // Uses the same naming pattern with a .json suffix and replaces any earlier response
            // saved for the same trace ID and base name.
            Files.write(Paths.get(debugFile), response.getBytes(StandardCharsets.UTF_8));
            logger.debug("Saved response to {}", debugFile);
        } catch (Exception e) {
            logger.warn("Could not save debug file", e);
        }

        // A body that is not a JSON object makes org.json throw an unchecked JSONException, which
        // is not one of the declared exceptions; a well-formed body without documentId gives
        // success false instead.
        return parseSendResponse(response);
    }

    /**
     * Get the status of a sent document.
     *
     * @param documentId The document ID returned from send
     * @return StatusResponse with document status
     * @throws ConnectionException on connection error
     * @throws ApiException on API error
     */
    public StatusResponse getDocumentStatus(String documentId) throws ConnectionException, ApiException {
        // Each call writes a new timestamped debug file, so repeated polling leaves one file per
        // call.
        logger.info("Getting status for document: {}", documentId);

        // Unlike the fiscalization endpoints, getStatus also carries the company VAT number with
        // its prefix, taken from config.
        String requestBody = String.format(
                "{\"documentId\": \"%s\", \"companyVatNumber\": \"%s\"}",
                documentId,
                config.getCompanyVatNumberWithPrefix()
        );

        // Connection and API failures propagate from here unchanged, and no debug file is written
        // for a failed call.
        String response = sendPostRequest(ENDPOINT_GET_STATUS, requestBody);

        // Save response for debugging
        try {
            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            // The timestamp has second resolution, so two calls for the same document within one
            // second write the same file name and the later one replaces the earlier.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // For trace ID "t1" and document "d7" the name is debug/debug_t1_status_d7_ followed
            // by the yyyyMMdd_HHmmss stamp and .json; unlike sendInvoice, no base filename is
            // included.
            String debugFile = "debug/debug_" + tracePrefix + "status_" + documentId + "_" + timestamp + ".json";
            Files.write(Paths.get(debugFile), response.getBytes(StandardCharsets.UTF_8));
            logger.debug("Saved status response to {}", debugFile);
        } catch (Exception e) {
            logger.warn("Could not save debug file", e);
        }

        // Missing fields never make parsing throw: absent strings become null and absent booleans
        // become false.
        return parseStatusResponse(response);
    }

    /**
     * Get all fiscalization statuses for a document (fallback method).
     *
     * @param documentId The document ID
     * @return List of fiscalization statuses
     * @throws ConnectionException on connection error
     * @throws ApiException on API error
     */
    public AllFiscalizationStatusesResponse getAllFiscalizationStatuses(String documentId)
            throws ConnectionException, ApiException {
        // Passing null leaves the base-name segment out of the debug file name.
        return getAllFiscalizationStatuses(documentId, null);
    }

    /**
     * Get all fiscalization statuses for a document (fallback method) with filename.
     *
     * @param documentId The document ID
     * @param baseFilename The original filename without extension (for debug files)
     * @return List of fiscalization statuses
     * @throws ConnectionException on connection error
     * @throws ApiException on API error
     */
    public AllFiscalizationStatusesResponse getAllFiscalizationStatuses(String documentId, String baseFilename)
            throws ConnectionException, ApiException {
        logger.info("Getting all fiscalization statuses for document: {}", documentId);

        // Only the document ID goes in the body, and buildHeaders adds just the authorization and
        // optional software ID, so this call does not send the company VAT number.
        String requestBody = String.format(
                "{\"documentId\": \"%s\"}",
                documentId
        );

        String response = sendPostRequest(ENDPOINT_GET_ALL_FISCALIZATION, requestBody);

        // Save response for debugging
        try {
            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            // Null and empty both collapse to no segment. "inv" gives
            // debug/debug_<trace>_inv_all_fiscalization_<id>.json, and null drops the inv_ part.
            // There is no timestamp, so each call replaces the last file for that document.
            String billName = (baseFilename != null && !baseFilename.isEmpty()) ? baseFilename + "_" : "";
            String debugFile = "debug/debug_" + tracePrefix + billName + "all_fiscalization_" + documentId + ".json";
            Files.write(Paths.get(debugFile), response.getBytes(StandardCharsets.UTF_8));
            logger.debug("Saved all fiscalization statuses to {}", debugFile);
        } catch (Exception e) {
            logger.warn("Could not save debug file", e);
        }

        // An empty or blank body is accepted and becomes an empty list, which stands for a
        // document with no fiscalization attempts yet.
        return parseAllFiscalizationStatusesResponse(response);
    }

    /**
     * Get the latest fiscalization status for a document.
     *
     * @param documentId The document ID
     * @return Latest fiscalization status
     * @throws ConnectionException on connection error
     * @throws ApiException on API error
     */
    public FiscalizationStatusResponse getLatestFiscalizationStatus(String documentId)
            throws ConnectionException, ApiException {
        // pollForFinalStatus uses this as its fallback when getStatus fails; nothing is written to
        // the debug directory.
        logger.info("Getting latest fiscalization status for document: {}", documentId);

        String requestBody = String.format(
                "{\"documentId\": \"%s\"}",
                documentId
        );

        String response = sendPostRequest(ENDPOINT_GET_LATEST_FISCALIZATION, requestBody);

        // Expects a single JSON object, not the array that getAllFiscalizationStatuses returns; a
        // body that is not an object throws an unchecked JSONException.
        return parseFiscalizationStatusResponse(response);
    }

    // =========================================================================
    // POLL FOR FINAL STATUS
    // =========================================================================

    /**
     * Poll for final status with configured number of attempts.
     * Stops immediately when FINAL_OK or FINAL_REJECTED is reached.
     * Returns pending (exit code 2) when max attempts reached.
     *
     * @param documentId The document ID to poll
     * @param baseFilename The original filename for saving status
     * @return PollResult with status and exit code
     */
    public PollResult pollForFinalStatus(String documentId, String baseFilename) {
        // With zero or a negative value the loop body never runs, and the method returns pending
        // at once without writing a status file.
        int maxAttempts = config.getPollMaxAttempts();
        // Sleeps happen only between attempts, so 3 attempts at 5000 ms wait about 10 s in total,
        // plus request time.
        long intervalMs = config.getPollIntervalMs();

        logger.info("Polling for final status (max {} attempts, {} ms interval)", maxAttempts, intervalMs);

        // One result object is reused across attempts, so fields set by an earlier attempt stay
        // unless a later one overwrites them.
        PollResult result = new PollResult();
        result.setDocumentId(documentId);

        // Each attempt tries getStatus first and tries the latest-fiscalization fallback only when
        // that throws. An attempt that throws in both simply counts as used.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            logger.info("Poll attempt {}/{}", attempt, maxAttempts);

            try {
                // Get current status
                StatusResponse status = getDocumentStatus(documentId);
                // Overwritten on every successful getStatus, so after the loop it holds the most
                // recent successful reply, or null if every getStatus call failed.
                result.setStatusResponse(status);

                // A null external status, or any intermediate value, is in neither final set and
                // falls through to another attempt.
                String externalStatus = status.getExternalStatus();
                logger.info("External status: {}", externalStatus);

                // Check if final success
                if (FINAL_SUCCESS_STATUSES.contains(externalStatus)) {
                    result.setExitCode(EXIT_SUCCESS);
                    result.setFinal(true);
                    result.setMessage("Fiscalization successful: " + externalStatus);
                    logger.info("Final status reached: SUCCESS ({})", externalStatus);
                    return result;
                }

                // Check if final error/rejected
                if (FINAL_ERROR_STATUSES.contains(externalStatus)) {
                    result.setExitCode(EXIT_REJECTED);
                    result.setFinal(true);
                    result.setMessage("Fiscalization rejected: " + externalStatus);
                    // Appends the detail, giving for example "Fiscalization rejected:
                    // FISCALIZATION:ERROR - <error text>"; with no fiscalization details the
                    // message has no suffix.
                    if (status.getFiscalizationErrorMessage() != null) {
                        result.setMessage(result.getMessage() + " - " + status.getFiscalizationErrorMessage());
                    }
                    logger.warn("Final status reached: REJECTED ({})", externalStatus);
                    return result;
                }

                logger.info("Status not final ({}), continuing to poll...", externalStatus);

            } catch (Exception e) {
                // Catches every exception, so an unchecked JSONException from a malformed status
                // body also triggers the fallback.
                logger.warn("getStatus failed on attempt {}: {}", attempt, e.getMessage());

                // Try fallback
                try {
                    // Reached only after getStatus failed on this attempt; the fallback reply is
                    // stored on the result even when polling goes on.
                    FiscalizationStatusResponse latestStatus = getLatestFiscalizationStatus(documentId);
                    result.setLatestFiscalizationStatus(latestStatus);

                    // A successful latest fiscalization ends the poll as success without any
                    // external status string.
                    if (latestStatus.isSuccessful()) {
                        result.setExitCode(EXIT_SUCCESS);
                        result.setFinal(true);
                        result.setMessage("Fiscalization successful (from latest status)");
                        logger.info("Final status reached via fallback: SUCCESS");
                        return result;
                    }

                    // shouldRetry defaults to false when the field is absent. A reply of
                    // {"successful": false} with no shouldRetry therefore ends the poll as
                    // rejected, while {"successful": false, "shouldRetry": true} keeps polling.
                    if (!latestStatus.isShouldRetry()) {
                        result.setExitCode(EXIT_REJECTED);
                        result.setFinal(true);
                        result.setMessage("Fiscalization rejected: " + latestStatus.getErrorMessage());
                        logger.warn("Final status reached via fallback: REJECTED");
                        return result;
                    }

                    logger.info("Fallback indicates retry needed, continuing to poll...");
                } catch (Exception fallbackEx) {
                    // Both calls failing does not end the loop; the attempt is used up and polling
                    // continues until maxAttempts.
                    logger.warn("Fallback also failed on attempt {}: {}", attempt, fallbackEx.getMessage());
                }
            }

            // Wait before next attempt (but not after last attempt)
            if (attempt < maxAttempts) {
                // Skipped after the last attempt so the method returns without a trailing wait.
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and leaves the loop; the method
                    // still returns the pending result below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Max attempts reached - return pending
        result.setExitCode(EXIT_PENDING);
        // Reached when the attempts run out or the sleep is interrupted; the success and rejection
        // outcomes return earlier.
        result.setFinal(false);
        result.setMessage("Timeout: status still pending after " + maxAttempts + " attempts");
        logger.warn("Max poll attempts reached, status still pending");

        // Save final status to file
        if (result.getStatusResponse() != null) {
            // Only the pending outcome writes response_status.json, and only when at least one
            // getStatus call succeeded; fallback replies are not included in that file.
            CombinedStatusResponse combined = new CombinedStatusResponse();
            combined.setDocumentId(documentId);
            combined.setStatusResponse(result.getStatusResponse());
            // Must run before saving, because saveStatusToFile reads the effective fields that
            // only this call fills in.
            combined.determineEffectiveStatus();
            saveStatusToFile(combined, documentId, baseFilename);
        }

        return result;
    }

    /**
     * Result of polling for final status.
     */
    public static class PollResult {
        /**
         * Copied from the argument before the first attempt, so it is set even when every call
         * fails.
         */
        private String documentId;
        /**
         * Starts as pending, so an unfinished poll needs no assignment, although
         * pollForFinalStatus sets it anyway.
         */
        private int exitCode = EXIT_PENDING;
        /**
         * True only for the success and rejection outcomes; a pending result keeps false.
         */
        private boolean isFinal = false;
        /**
         * Human-readable outcome, for example "Timeout: status still pending after 5 attempts".
         */
        private String message;
        private StatusResponse statusResponse;
        /**
         * Set only on attempts where getStatus failed and the fallback succeeded; otherwise it
         * stays null.
         */
        private FiscalizationStatusResponse latestFiscalizationStatus;

        public String getDocumentId() { return documentId; }
        public void setDocumentId(String documentId) { this.documentId = documentId; }

        public int getExitCode() { return exitCode; }
        public void setExitCode(int exitCode) { this.exitCode = exitCode; }

        public boolean isFinal() { return isFinal; }
        public void setFinal(boolean isFinal) { this.isFinal = isFinal; }

        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }

        public StatusResponse getStatusResponse() { return statusResponse; }
        public void setStatusResponse(StatusResponse statusResponse) { this.statusResponse = statusResponse; }

        public FiscalizationStatusResponse getLatestFiscalizationStatus() { return latestFiscalizationStatus; }
        public void setLatestFiscalizationStatus(FiscalizationStatusResponse latestFiscalizationStatus) {
            this.latestFiscalizationStatus = latestFiscalizationStatus;
        }

        /**
         * All three checks compare exitCode alone, so a result holding EXIT_ERROR answers false to
         * each of them.
         */
        public boolean isSuccess() { return exitCode == EXIT_SUCCESS; }
        public boolean isPending() { return exitCode == EXIT_PENDING; }
        public boolean isRejected() { return exitCode == EXIT_REJECTED; }
    }

    /**
     * Check document status with fallback logic.
     * First tries getStatus, then getAllFiscalizationStatuses.
     *
     * @param documentId The document ID
     * @return Combined status result
     * @throws ApiException if both methods fail
     */
    public CombinedStatusResponse checkStatusWithFallback(String documentId)
            throws ConnectionException, ApiException {
        // Delegates with a null base name, so the debug and status files are named without it.
        return checkStatusWithFallback(documentId, null);
    }

    /**
     * Check document status with fallback logic.
     * First tries getStatus, then getAllFiscalizationStatuses.
     *
     * @param documentId The document ID
     * @param baseFilename The original filename for debug files
     * @return Combined status result
     * @throws ApiException if both methods fail
     */
    public CombinedStatusResponse checkStatusWithFallback(String documentId, String baseFilename)
            throws ConnectionException, ApiException {
        // Both status sources are queried on every call, even when getStatus succeeds, so the
        // combined result also carries the detailed list of attempts.
        logger.info("Checking status with fallback for document: {}", documentId);

        CombinedStatusResponse combinedResponse = new CombinedStatusResponse();
        combinedResponse.setDocumentId(documentId);

        StatusResponse statusResponse = null;
        // Remembered so that a second failure can report both error messages.
        boolean getStatusFailed = false;
        String getStatusError = null;

        // Try getStatus first
        try {
            // Only ConnectionException and ApiException are caught; an unchecked parse error from
            // getDocumentStatus leaves the method at once.
            statusResponse = getDocumentStatus(documentId);
            combinedResponse.setStatusResponse(statusResponse);

            logger.info("getStatus succeeded: Internal={}, External={}",
                    statusResponse.getInternalStatus(), statusResponse.getExternalStatus());
        } catch (ConnectionException | ApiException e) {
            getStatusFailed = true;
            getStatusError = e.getMessage();
            logger.warn("getStatus failed for document {}: {}", documentId, e.getMessage());
        }

        // Try getAllFiscalizationStatuses (fallback or for detailed info)
        AllFiscalizationStatusesResponse allFiscStatuses = null;
        try {
            // A failure here is tolerated when getStatus succeeded; the combined result then has a
            // null list, and determineEffectiveStatus relies on getStatus alone.
            allFiscStatuses = getAllFiscalizationStatuses(documentId, baseFilename);
            combinedResponse.setAllFiscalizationStatuses(allFiscStatuses);

            // An empty body yields an empty list, so the logged count is 0 and the call does not
            // fail.
            logger.info("getAllFiscalizationStatuses succeeded: {} statuses found",
                    allFiscStatuses.hasStatuses() ? allFiscStatuses.getStatuses().size() : 0);

        } catch (ConnectionException | ApiException e) {
            logger.error("getAllFiscalizationStatuses failed for document {}: {}", documentId, e.getMessage());

            // If both failed, throw exception
            if (getStatusFailed) {
                // Thrown only when both calls failed, so no status file is written in that case;
                // the message joins both error texts.
                throw new ApiException("BOTH_STATUS_CHECKS_FAILED",
                        "Both status checks failed. getStatus: " + getStatusError +
                                ", getAllFiscalizationStatuses: " + e.getMessage());
            }
        }

        // Determine effective status
        combinedResponse.determineEffectiveStatus();

        // Save combined status to file
        saveStatusToFile(combinedResponse, documentId, baseFilename);

        // When only getStatus failed, the effective status comes solely from the latest entry of
        // the fiscalization list, or is "UNKNOWN" if that list is empty.
        return combinedResponse;
    }

    /**
     * Save combined status response to response_status.json file.
     */
    private void saveStatusToFile(CombinedStatusResponse response, String documentId, String baseFilename) {
        // Every failure here, from creating the directory to writing the file, is logged and
        // swallowed, so a status check never fails because of this file.
        try {
            File debugDir = new File("debug");
            if (!debugDir.exists()) {
                debugDir.mkdirs();
            }

            // Built by hand with fixed indentation so key order and layout stay stable. String
            // values pass through formatJsonValue, while booleans and counts are appended bare.
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"documentId\": \"").append(documentId).append("\",\n");
            // Local time with no zone offset, at second precision.
            json.append("  \"timestamp\": \"").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())).append("\",\n");

            // getStatus response
            json.append("  \"getStatus\": ");
            // The "success" flag is a literal true; a failed getStatus appears as null, not as an
            // entry with success false.
            if (response.getStatusResponse() != null) {
                StatusResponse sr = response.getStatusResponse();
                json.append("{\n");
                json.append("    \"success\": true,\n");
                json.append("    \"documentId\": ").append(formatJsonValue(sr.getDocumentId())).append(",\n");
                json.append("    \"documentNumber\": ").append(formatJsonValue(sr.getDocumentNumber())).append(",\n");
                json.append("    \"documentSenderName\": ").append(formatJsonValue(sr.getDocumentSenderName())).append(",\n");
                json.append("    \"documentReceiverName\": ").append(formatJsonValue(sr.getDocumentReceiverName())).append(",\n");
                json.append("    \"internalStatus\": ").append(formatJsonValue(sr.getInternalStatus())).append(",\n");
                json.append("    \"externalStatus\": ").append(formatJsonValue(sr.getExternalStatus())).append(",\n");
                json.append("    \"fiscalizationSuccessful\": ").append(sr.isFiscalizationSuccessful()).append(",\n");
                json.append("    \"fiscalizationErrorMessage\": ").append(formatJsonValue(sr.getFiscalizationErrorMessage())).append(",\n");
                json.append("    \"fiscalizationTimestamp\": ").append(formatJsonValue(sr.getFiscalizationTimestamp())).append("\n");
                json.append("  }");
            } else {
                json.append("null");
            }
            json.append(",\n");

            // getAllFiscalizationStatuses response
            json.append("  \"getAllFiscalizationStatuses\": ");
            // There are three shapes: a missing list prints null, an empty list prints count 0
            // with an empty array, and a non-empty list prints each entry in server order.
            if (response.getAllFiscalizationStatuses() != null && response.getAllFiscalizationStatuses().hasStatuses()) {
                AllFiscalizationStatusesResponse afs = response.getAllFiscalizationStatuses();
                json.append("{\n");
                json.append("    \"success\": true,\n");
                json.append("    \"count\": ").append(afs.getStatuses().size()).append(",\n");
                json.append("    \"statuses\": [\n");
                List<FiscalizationStatusResponse> statuses = afs.getStatuses();
                for (int i = 0; i < statuses.size(); i++) {
                    FiscalizationStatusResponse fs = statuses.get(i);
                    json.append("      {\n");
                    json.append("        \"successful\": ").append(fs.isSuccessful()).append(",\n");
                    json.append("        \"errorMessage\": ").append(formatJsonValue(fs.getErrorMessage())).append(",\n");
                    json.append("        \"errorCode\": ").append(formatJsonValue(fs.getErrorCode())).append(",\n");
                    json.append("        \"shouldRetry\": ").append(fs.isShouldRetry()).append(",\n");
                    json.append("        \"timestamp\": ").append(formatJsonValue(fs.getTimestamp())).append(",\n");
                    json.append("        \"fiscalizationType\": ").append(formatJsonValue(fs.getFiscalizationType())).append("\n");
                    json.append("      }");
                    // Commas separate entries and none follows the last one, so three entries get
                    // commas after only the first and second.
                    if (i < statuses.size() - 1) {
                        json.append(",");
                    }
                    json.append("\n");
                }
                json.append("    ]\n");
                json.append("  }");
            } else if (response.getAllFiscalizationStatuses() != null) {
                json.append("{\n");
                json.append("    \"success\": true,\n");
                json.append("    \"count\": 0,\n");
                json.append("    \"statuses\": []\n");
                json.append("  }");
            } else {
                json.append("null");
            }
            json.append(",\n");

            // Effective status
            json.append("  \"effectiveStatus\": {\n");
            // These values mean something only after determineEffectiveStatus has run; before that
            // they are false and null.
            json.append("    \"fiscalized\": ").append(response.isEffectivelyFiscalized()).append(",\n");
            json.append("    \"status\": ").append(formatJsonValue(response.getEffectiveStatusText())).append(",\n");
            json.append("    \"errorMessage\": ").append(formatJsonValue(response.getEffectiveErrorMessage())).append("\n");
            json.append("  }\n");

            json.append("}\n");

            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            String billName = (baseFilename != null && !baseFilename.isEmpty()) ? baseFilename + "_" : "";
            // Unlike the other debug files, this name has no "debug_" prefix. Trace "t1" and base
            // "inv" give debug/t1_inv_response_status.json, and with neither it is
            // debug/response_status.json. Each call replaces the earlier file of the same name.
            String statusFile = "debug/" + tracePrefix + billName + "response_status.json";
            Files.write(Paths.get(statusFile), json.toString().getBytes(StandardCharsets.UTF_8));

            logger.info("Saved combined status to {}", statusFile);

        } catch (Exception e) {
            logger.warn("Could not save status file: {}", e.getMessage());
        }
    }

    /**
     * Format a value for JSON output.
     */
    private String formatJsonValue(String value) {
        // Null becomes the bare JSON literal null rather than a quoted string. Otherwise
        // backslashes are doubled first, then quotes and newlines are escaped, so the backslashes
        // added for those are not doubled again: a"b\c comes out as "a\"b\\c".
        if (value == null) {
            return "null";
        }
        // Escape special characters
        return "\"" + value.replace("\\", "\\\\")
                           .replace("\"", "\\\"")
                           .replace("\n", "\\n") + "\"";
    }

    /**
     * Build headers for API requests.
     *
     * @return Map of headers
     */
    private Map<String, String> buildHeaders() {
        // A fresh mutable map is built on each call because sendBinaryRequest adds its own entries
        // to it.
        Map<String, String> headers = new HashMap<>();
        // The API key is sent as the whole Authorization value, with no scheme word added.
        headers.put("Authorization", config.getApiKey());

        // x-software-id header
        String softwareId = config.getSoftwareId();
        // A null or empty software ID leaves the header out entirely rather than sending an empty
        // value.
        if (softwareId != null && !softwareId.isEmpty()) {
            headers.put("x-software-id", softwareId);
        }

        return headers;
    }

    /**
     * Send binary request to SveRacun.
     */
    private String sendBinaryRequest(byte[] data, String fileName)
            throws ConnectionException, ApiException {

        // The binary body holds only the invoice XML, so the company VAT number, fiscalization
        // flag and file name all travel as headers.
        Map<String, String> headers = buildHeaders();
        headers.put("companyVatNumber", config.getCompanyVatNumberWithPrefix());

        // Add fiscalization header if enabled
        if (config.isFiscalizationEnabled()) {
            // When fiscalization is disabled, the header is left out rather than sent as false.
            headers.put("fiscalization", "true");
        }

        // Add x-fileName header
        if (fileName != null && !fileName.isEmpty()) {
            // A null or empty name leaves the header out.
            headers.put("x-fileName", fileName);
        }

        String url = config.getEndpoint(ENDPOINT_SEND);
        // The reply body comes back as text for parseSendResponse, and transport or HTTP failures
        // surface as the declared exceptions from the helper.
        return httpClient.postBinary(url, data, "application/octet-stream", headers);
    }

    /**
     * Send POST request to SveRacun.
     */
    private String sendPostRequest(String endpoint, String jsonBody)
            throws ConnectionException, ApiException {

        // Shared by all JSON endpoints; only the authorization and optional software ID headers
        // are added here.
        Map<String, String> headers = buildHeaders();
        String url = config.getEndpoint(endpoint);
        return httpClient.postJson(url, jsonBody, headers);
    }

    /**
     * Parse send response.
     */
    private SendResponse parseSendResponse(String jsonString) {
        // Throws an unchecked JSONException if the body is not a JSON object.
        JSONObject json = new JSONObject(jsonString);

        SendResponse response = new SendResponse();

        // Successful when a documentId is returned
        String documentId = json.optString("documentId", null);
        response.setDocumentId(documentId);
        // Success depends only on a non-empty documentId, so {"documentId": ""} counts as a
        // failure.
        response.setSuccess(documentId != null && !documentId.isEmpty());

        // Store raw response
        response.setRawResponse(jsonString);

        // Check for error
        if (!response.isSuccess()) {
            // Error text comes from "message", else "error", else the whole raw body, so it is
            // never null on failure; for example {"error":"bad"} gives "bad".
            String error = json.optString("message", null);
            if (error == null) {
                error = json.optString("error", null);
            }
            response.setErrorMessage(error != null ? error : jsonString);
        }

        return response;
    }

    /**
     * Parse status response.
     */
    private StatusResponse parseStatusResponse(String jsonString) {
        // Throws an unchecked JSONException on a body that is not an object; missing fields do not
        // throw.
        JSONObject json = new JSONObject(jsonString);

        StatusResponse response = new StatusResponse();

        // Store raw response always
        response.setRawResponse(jsonString);

        // Top-level fields
        response.setDocumentId(json.optString("documentId", null));
        response.setDocumentNumber(json.optString("documentNumber", null));
        response.setDocumentSenderName(json.optString("documentSenderName", null));
        response.setDocumentReceiverName(json.optString("documentReceiverName", null));
        response.setDocumentSenderVatNumber(json.optString("documentSenderVatNumber", null));
        response.setDocumentReceiverVatNumber(json.optString("documentReceiverVatNumber", null));
        response.setInternalStatus(json.optString("internalStatus", null));
        // This value drives pollForFinalStatus and the effective status. Absent or JSON-null
        // values become null through the optString default.
        response.setExternalStatus(json.optString("externalStatus", null));

        // Fiscalization details
        // The key may be absent or hold a JSON null before fiscalization; both are skipped.
        if (json.optJSONObject("fiscalizationDetails") != null) {
            // When the block is present, each field is read with a default, so a missing
            // successful field reads as false.
            JSONObject fd = json.optJSONObject("fiscalizationDetails");
            response.setFiscalizationSuccessful(fd.optBoolean("successful", false));
            response.setFiscalizationErrorMessage(fd.optString("errorMessage", null));
            response.setFiscalizationErrorCode(fd.optString("errorCode", null));
            response.setFiscalizationShouldRetry(fd.optBoolean("shouldRetry", false));
            response.setFiscalizationTimestamp(fd.optString("timestamp", null));
            response.setFiscalizationRequestId(fd.optString("fiscalizationRequestId", null));
            response.setFiscalizationResponseId(fd.optString("fiscalizationResponseId", null));
            response.setFiscalizationType(fd.optString("fiscalizationType", null));
        }

        // Reporting details
        if (json.optJSONObject("reportingDetails") != null) {
            // Read the same way as the fiscalization block. These values are stored, but none of
            // the status decisions in this class read them.
            JSONObject rd = json.optJSONObject("reportingDetails");
            response.setReportingSuccessful(rd.optBoolean("successful", false));
            response.setReportingErrorMessage(rd.optString("errorMessage", null));
            response.setReportingErrorCode(rd.optString("errorCode", null));
            response.setReportingShouldRetry(rd.optBoolean("shouldRetry", false));
            response.setReportingTimestamp(rd.optString("timestamp", null));
            response.setReportingRequestId(rd.optString("reportingRequestId", null));
            response.setReportingResponseId(rd.optString("reportingResponseId", null));
            response.setReportingFiscalizationType(rd.optString("fiscalizationType", null));
        }

        return response;
    }

    /**
     * Parse fiscalization status response.
     */
    private FiscalizationStatusResponse parseFiscalizationStatusResponse(JSONObject json) {
        // Shared by the single latest-status reply and by each element of the all-statuses array.
        FiscalizationStatusResponse response = new FiscalizationStatusResponse();
        // Re-serialized from the parsed object, so for an array element it holds only that
        // element, and its key order may differ from the text received.
        response.setRawResponse(json.toString());
        response.setSuccessful(json.optBoolean("successful", false));
        response.setErrorMessage(json.optString("errorMessage", null));
        response.setErrorCode(json.optString("errorCode", null));
        // A missing shouldRetry reads as false, which pollForFinalStatus treats as a final
        // rejection.
        response.setShouldRetry(json.optBoolean("shouldRetry", false));
        response.setTimestamp(json.optString("timestamp", null));
        response.setFiscalizationType(json.optString("fiscalizationType", null));
        return response;
    }

    /**
     * Parse fiscalization status response.
     */
    private FiscalizationStatusResponse parseFiscalizationStatusResponse(String jsonString) {
        // Used for the getLatestFiscalizationStatus reply, which is a single object.
        return parseFiscalizationStatusResponse(new JSONObject(jsonString));
    }

    /**
     * Parse all fiscalization statuses response.
     */
    private AllFiscalizationStatusesResponse parseAllFiscalizationStatusesResponse(String jsonString) {
        // The raw text is stored before any parsing, so it is kept even for an empty body.
        AllFiscalizationStatusesResponse response = new AllFiscalizationStatusesResponse();
        response.setRawResponse(jsonString);

        List<FiscalizationStatusResponse> statuses = new ArrayList<>();

        // Handle empty response - no statuses available yet
        if (jsonString == null || jsonString.trim().isEmpty()) {
            // Null, empty or whitespace-only bodies give an empty list instead of a parse error.
            logger.debug("Empty response from getAllFiscalizationStatuses - no statuses available yet");
            response.setStatuses(statuses);
            return response;
        }

        // The body must be a top-level JSON array; an object body, or an element that is not an
        // object, throws an unchecked JSONException.
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Entries keep the order in which they were received, which getLatest relies on.
            statuses.add(parseFiscalizationStatusResponse(item));
        }

        response.setStatuses(statuses);
        return response;
    }

    // =========================================================================
    // RESPONSE DTO CLASSES
    // =========================================================================

    /**
     * Response from send endpoint.
     */
    public static class SendResponse {
        /**
         * True only when the reply carried a non-empty documentId.
         */
        private boolean success;
        /**
         * The ID that every later status call needs.
         */
        private String documentId;
        /**
         * Null on success; on failure it holds the message, the error or the raw body.
         */
        private String errorMessage;
        /**
         * The exact body text, kept for diagnostics.
         */
        private String rawResponse;

        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }

        public String getDocumentId() { return documentId; }
        public void setDocumentId(String documentId) { this.documentId = documentId; }

        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

        public String getRawResponse() { return rawResponse; }
        public void setRawResponse(String rawResponse) { this.rawResponse = rawResponse; }
    }

    /**
     * Response from getStatus endpoint.
     */
    public static class StatusResponse {
        // Document info
        private String documentId;
        private String documentNumber;
        private String documentSenderName;
        private String documentReceiverName;
        private String documentSenderVatNumber;
        private String documentReceiverVatNumber;

        // Status
        private String internalStatus;
        /**
         * Compared against the fixed "TYPE:RESULT" strings in the final status sets and in
         * isFiscalized.
         */
        private String externalStatus;

        // Fiscalization details
        private boolean fiscalizationSuccessful;
        private String fiscalizationErrorMessage;
        private String fiscalizationErrorCode;
        /**
         * Stored from fiscalizationDetails; the polling code reads shouldRetry only from the
         * latest-status fallback, never from this field.
         */
        private boolean fiscalizationShouldRetry;
        private String fiscalizationTimestamp;
        private String fiscalizationRequestId;
        private String fiscalizationResponseId;
        private String fiscalizationType;

        // Reporting details
        private boolean reportingSuccessful;
        private String reportingErrorMessage;
        private String reportingErrorCode;
        private boolean reportingShouldRetry;
        private String reportingTimestamp;
        private String reportingRequestId;
        private String reportingResponseId;
        /**
         * Filled from the fiscalizationType key inside reportingDetails and kept apart from the
         * value of the same key in fiscalizationDetails.
         */
        private String reportingFiscalizationType;

        // Raw response
        private String rawResponse;

        // Getters and setters
        public String getDocumentId() { return documentId; }
        public void setDocumentId(String documentId) { this.documentId = documentId; }

        public String getDocumentNumber() { return documentNumber; }
        public void setDocumentNumber(String documentNumber) { this.documentNumber = documentNumber; }

        public String getDocumentSenderName() { return documentSenderName; }
        public void setDocumentSenderName(String documentSenderName) { this.documentSenderName = documentSenderName; }

        public String getDocumentReceiverName() { return documentReceiverName; }
        public void setDocumentReceiverName(String documentReceiverName) { this.documentReceiverName = documentReceiverName; }

        public String getDocumentSenderVatNumber() { return documentSenderVatNumber; }
        public void setDocumentSenderVatNumber(String documentSenderVatNumber) { this.documentSenderVatNumber = documentSenderVatNumber; }

        public String getDocumentReceiverVatNumber() { return documentReceiverVatNumber; }
        public void setDocumentReceiverVatNumber(String documentReceiverVatNumber) { this.documentReceiverVatNumber = documentReceiverVatNumber; }

        public String getInternalStatus() { return internalStatus; }
        public void setInternalStatus(String internalStatus) { this.internalStatus = internalStatus; }

        public String getExternalStatus() { return externalStatus; }
        public void setExternalStatus(String externalStatus) { this.externalStatus = externalStatus; }

        public boolean isFiscalizationSuccessful() { return fiscalizationSuccessful; }
        public void setFiscalizationSuccessful(boolean fiscalizationSuccessful) { this.fiscalizationSuccessful = fiscalizationSuccessful; }

        public String getFiscalizationErrorMessage() { return fiscalizationErrorMessage; }
        public void setFiscalizationErrorMessage(String fiscalizationErrorMessage) { this.fiscalizationErrorMessage = fiscalizationErrorMessage; }

        public String getFiscalizationErrorCode() { return fiscalizationErrorCode; }
        public void setFiscalizationErrorCode(String fiscalizationErrorCode) { this.fiscalizationErrorCode = fiscalizationErrorCode; }

        public boolean isFiscalizationShouldRetry() { return fiscalizationShouldRetry; }
        public void setFiscalizationShouldRetry(boolean fiscalizationShouldRetry) { this.fiscalizationShouldRetry = fiscalizationShouldRetry; }

        public String getFiscalizationTimestamp() { return fiscalizationTimestamp; }
        public void setFiscalizationTimestamp(String fiscalizationTimestamp) { this.fiscalizationTimestamp = fiscalizationTimestamp; }

        public String getFiscalizationRequestId() { return fiscalizationRequestId; }
        public void setFiscalizationRequestId(String fiscalizationRequestId) { this.fiscalizationRequestId = fiscalizationRequestId; }

        public String getFiscalizationResponseId() { return fiscalizationResponseId; }
        public void setFiscalizationResponseId(String fiscalizationResponseId) { this.fiscalizationResponseId = fiscalizationResponseId; }

        public String getFiscalizationType() { return fiscalizationType; }
        public void setFiscalizationType(String fiscalizationType) { this.fiscalizationType = fiscalizationType; }

        public boolean isReportingSuccessful() { return reportingSuccessful; }
        public void setReportingSuccessful(boolean reportingSuccessful) { this.reportingSuccessful = reportingSuccessful; }

        public String getReportingErrorMessage() { return reportingErrorMessage; }
        public void setReportingErrorMessage(String reportingErrorMessage) { this.reportingErrorMessage = reportingErrorMessage; }

        public String getReportingErrorCode() { return reportingErrorCode; }
        public void setReportingErrorCode(String reportingErrorCode) { this.reportingErrorCode = reportingErrorCode; }

        public boolean isReportingShouldRetry() { return reportingShouldRetry; }
        public void setReportingShouldRetry(boolean reportingShouldRetry) { this.reportingShouldRetry = reportingShouldRetry; }

        public String getReportingTimestamp() { return reportingTimestamp; }
        public void setReportingTimestamp(String reportingTimestamp) { this.reportingTimestamp = reportingTimestamp; }

        public String getReportingRequestId() { return reportingRequestId; }
        public void setReportingRequestId(String reportingRequestId) { this.reportingRequestId = reportingRequestId; }

        public String getReportingResponseId() { return reportingResponseId; }
        public void setReportingResponseId(String reportingResponseId) { this.reportingResponseId = reportingResponseId; }

        public String getReportingFiscalizationType() { return reportingFiscalizationType; }
        public void setReportingFiscalizationType(String reportingFiscalizationType) { this.reportingFiscalizationType = reportingFiscalizationType; }

        public String getRawResponse() { return rawResponse; }
        public void setRawResponse(String rawResponse) { this.rawResponse = rawResponse; }

        /**
         * Check if the document is fiscalized.
         */
        public boolean isFiscalized() {
            // Check if fiscalization was successful by external status or details
            return "FISCALIZATION:OK".equals(externalStatus) ||
                   "FISCALIZATION_NOT_DELIVERED_REPORT:OK".equals(externalStatus) ||
                   fiscalizationSuccessful;
        }

        /**
         * Check if the recipient is not on AMS (invoice fiscalized but not delivered).
         */
        public boolean isUndeliverable() {
            // Uses the internal status, not the external one; determineEffectiveStatus resolves
            // this case using the not-delivered report result.
            return "UNDELIVERABLE".equals(internalStatus);
        }

        /**
         * Check if not-delivered report was successfully delivered to Tax Authority.
         */
        public boolean isNotDeliveredReportOk() {
            // Exact match on the external status; isFiscalized also counts this value as
            // fiscalized.
            return "FISCALIZATION_NOT_DELIVERED_REPORT:OK".equals(externalStatus);
        }

        /**
         * Check if not-delivered report delivery to Tax Authority failed.
         */
        public boolean isNotDeliveredReportError() {
            // isFiscalized does not list this value, so with it an undeliverable document counts
            // as fiscalized only if fiscalizationSuccessful is true, and determineEffectiveStatus
            // then forces it to false.
            return "FISCALIZATION_NOT_DELIVERED_REPORT:ERROR".equals(externalStatus);
        }
    }

    /**
     * Fiscalization status response from getAllFiscalizationStatuses or getLatestFiscalizationStatus.
     */
    public static class FiscalizationStatusResponse {
        /**
         * False when the field is absent from the reply.
         */
        private boolean successful;
        private String errorMessage;
        private String errorCode;
        /**
         * False when absent, which the polling fallback treats as a final rejection.
         */
        private boolean shouldRetry;
        private String timestamp;
        private String fiscalizationType;
        private String rawResponse;

        public boolean isSuccessful() { return successful; }
        public void setSuccessful(boolean successful) { this.successful = successful; }

        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

        public String getErrorCode() { return errorCode; }
        public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

        public boolean isShouldRetry() { return shouldRetry; }
        public void setShouldRetry(boolean shouldRetry) { this.shouldRetry = shouldRetry; }

        public String getTimestamp() { return timestamp; }
        public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

        public String getFiscalizationType() { return fiscalizationType; }
        public void setFiscalizationType(String fiscalizationType) { this.fiscalizationType = fiscalizationType; }

        public String getRawResponse() { return rawResponse; }
        public void setRawResponse(String rawResponse) { this.rawResponse = rawResponse; }
    }

    /**
     * Response from getAllFiscalizationStatuses endpoint.
     */
    public static class AllFiscalizationStatusesResponse {
        /**
         * Null until setStatuses is called; the parser always sets a list, possibly an empty one.
         */
        private List<FiscalizationStatusResponse> statuses;
        private String rawResponse;

        public List<FiscalizationStatusResponse> getStatuses() { return statuses; }
        public void setStatuses(List<FiscalizationStatusResponse> statuses) { this.statuses = statuses; }

        public String getRawResponse() { return rawResponse; }
        public void setRawResponse(String rawResponse) { this.rawResponse = rawResponse; }

        /**
         * getLatest, getSummary and the status file writer all treat a null list and an empty list
         * alike.
         */
        public boolean hasStatuses() {
            return statuses != null && !statuses.isEmpty();
        }

        public FiscalizationStatusResponse getLatest() {
            // Returns null for a missing or empty list, so callers must check before use.
            if (!hasStatuses()) return null;
            return statuses.get(0); // First is latest
        }

        /**
         * Produces lines such as "  1. FAILED [E1]: text (ts) [RETRY RECOMMENDED]" or "  2.
         * SUCCESS (ts)", numbered from 1 in list order under a "Found N fiscalization attempt(s):"
         * header.
         */
        public String getSummary() {
            if (!hasStatuses()) {
                return "No fiscalization attempts found";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Found ").append(statuses.size()).append(" fiscalization attempt(s):\n");
            for (int i = 0; i < statuses.size(); i++) {
                FiscalizationStatusResponse s = statuses.get(i);
                sb.append("  ").append(i + 1).append(". ");
                if (s.isSuccessful()) {
                    sb.append("SUCCESS");
                } else {
                    sb.append("FAILED");
                    if (s.getErrorCode() != null) {
                        sb.append(" [").append(s.getErrorCode()).append("]");
                    }
                    if (s.getErrorMessage() != null) {
                        sb.append(": ").append(s.getErrorMessage());
                    }
                }
                if (s.getTimestamp() != null) {
                    sb.append(" (").append(s.getTimestamp()).append(")");
                }
                // Printed for any entry whose flag is set, including a successful one.
                if (s.isShouldRetry()) {
                    sb.append(" [RETRY RECOMMENDED]");
                }
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Combined response from checkStatusWithFallback.
     */
    public static class CombinedStatusResponse {
        private String documentId;
        private StatusResponse statusResponse;
        private AllFiscalizationStatusesResponse allFiscalizationStatuses;
        /**
         * Filled only by determineEffectiveStatus, and there are no setters, so a new instance
         * reports false and null until that method runs.
         */
        private boolean effectivelyFiscalized;
        private String effectiveStatusText;
        private String effectiveErrorMessage;

        public String getDocumentId() { return documentId; }
        public void setDocumentId(String documentId) { this.documentId = documentId; }

        public StatusResponse getStatusResponse() { return statusResponse; }
        public void setStatusResponse(StatusResponse statusResponse) { this.statusResponse = statusResponse; }

        public AllFiscalizationStatusesResponse getAllFiscalizationStatuses() { return allFiscalizationStatuses; }
        public void setAllFiscalizationStatuses(AllFiscalizationStatusesResponse allFiscalizationStatuses) {
            this.allFiscalizationStatuses = allFiscalizationStatuses;
        }

        public boolean isEffectivelyFiscalized() { return effectivelyFiscalized; }
        public String getEffectiveStatusText() { return effectiveStatusText; }
        public String getEffectiveErrorMessage() { return effectiveErrorMessage; }

        /**
         * Determine the effective status from all responses.
         */
        public void determineEffectiveStatus() {
            // Priority: getStatus external status > getAllFiscalizationStatuses latest

            // First check getStatus
            if (statusResponse != null) {
                // isFiscalized counts FISCALIZATION:OK, the not-delivered report OK status, or the
                // successful flag from fiscalizationDetails.
                effectivelyFiscalized = statusResponse.isFiscalized();
                effectiveStatusText = statusResponse.getExternalStatus();
                effectiveErrorMessage = statusResponse.getFiscalizationErrorMessage();

                // Special handling for UNDELIVERABLE - check not-delivered report status
                if (statusResponse.isUndeliverable()) {
                    // For an undeliverable document the not-delivered report decides the result:
                    // OK forces true, ERROR forces false, and any other external status keeps the
                    // answer from isFiscalized.
                    if (statusResponse.isNotDeliveredReportOk()) {
                        // Report was successfully delivered to Tax Authority - all OK
                        effectivelyFiscalized = true;
                    } else if (statusResponse.isNotDeliveredReportError()) {
                        // Report delivery failed - not fully fiscalized
                        effectivelyFiscalized = false;
                        // A server-supplied error message is kept; the default text is used only
                        // when there is none.
                        if (effectiveErrorMessage == null) {
                            effectiveErrorMessage = "Not-delivered report to tax authority failed";
                        }
                    }
                }

                // If fiscalized, return
                if (effectivelyFiscalized) {
                    // A fiscalized getStatus result wins outright, and the list of attempts is not
                    // consulted.
                    return;
                }
            }

            // Check getAllFiscalizationStatuses
            if (allFiscalizationStatuses != null && allFiscalizationStatuses.hasStatuses()) {
                // Reached when getStatus is missing or did not show fiscalization; the first list
                // entry then decides the status text.
                FiscalizationStatusResponse latest = allFiscalizationStatuses.getLatest();
                if (latest != null) {
                    // Only update if statusResponse didn't find fiscalization
                    if (statusResponse == null || !effectivelyFiscalized) {
                        // A successful latest attempt turns a not-fiscalized getStatus into
                        // fiscalized, and the status text becomes FISCALIZATION:OK whatever the
                        // external status said.
                        effectivelyFiscalized = latest.isSuccessful();
                        if (latest.isSuccessful()) {
                            effectiveStatusText = "FISCALIZATION:OK";
                        } else {
                            // An error code "X1" gives "FISCALIZATION:ERROR:X1", and no code gives
                            // plain "FISCALIZATION:ERROR"; the error message below is replaced
                            // even when the new one is null.
                            effectiveStatusText = latest.getErrorCode() != null ?
                                "FISCALIZATION:ERROR:" + latest.getErrorCode() : "FISCALIZATION:ERROR";
                            effectiveErrorMessage = latest.getErrorMessage();
                        }
                    }
                }
            }

            // Default status text
            if (effectiveStatusText == null) {
                // Happens only when getStatus was missing or had no external status and the list
                // was missing or empty. For example, a failed getStatus with an empty list gives
                // UNKNOWN and not fiscalized.
                effectiveStatusText = "UNKNOWN";
            }
        }

        /**
         * Reads the effective fields, so it belongs after determineEffectiveStatus, which
         * checkStatusWithFallback already calls before returning.
         */
        public String getSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== STATUS CHECK RESULTS ===\n");
            sb.append("Document ID: ").append(documentId).append("\n\n");

            // getStatus results
            if (statusResponse != null) {
                sb.append("getStatus: SUCCESS\n");
                sb.append("  Internal: ").append(statusResponse.getInternalStatus()).append("\n");
                sb.append("  External: ").append(statusResponse.getExternalStatus()).append("\n");
                // Uses getStatus's own isFiscalized, which can differ from the effective verdict
                // printed below after the undeliverable or list-based adjustments.
                if (statusResponse.isFiscalized()) {
                    sb.append("  Fiscalized: YES\n");
                    // Shown only for fiscalized undeliverable documents; the not-fiscalized branch
                    // warns about a failed not-delivered report instead.
                    if (statusResponse.isUndeliverable()) {
                        sb.append("  Note: Recipient not on AMS - invoice fiscalized but not delivered electronically\n");
                    }
                } else {
                    sb.append("  Fiscalized: NO\n");
                    if (statusResponse.getFiscalizationErrorMessage() != null) {
                        sb.append("  Error: ").append(statusResponse.getFiscalizationErrorMessage()).append("\n");
                    }
                    if (statusResponse.isNotDeliveredReportError()) {
                        sb.append("  Warning: Not-delivered report to tax authority failed\n");
                    }
                }
            } else {
                // A null getStatus reply is shown as FAILED; the exception text was only logged by
                // checkStatusWithFallback and is not kept here.
                sb.append("getStatus: FAILED (see logs)\n");
            }

            sb.append("\n");

            // getAllFiscalizationStatuses results
            if (allFiscalizationStatuses != null) {
                sb.append("getAllFiscalizationStatuses:\n");
                sb.append(allFiscalizationStatuses.getSummary());
            } else {
                // A null list prints FAILED, while an empty list prints "No fiscalization attempts
                // found" through its own summary.
                sb.append("getAllFiscalizationStatuses: FAILED\n");
            }

            sb.append("\n=== EFFECTIVE STATUS ===\n");
            sb.append("Fiscalized: ").append(effectivelyFiscalized ? "YES" : "NO").append("\n");
            sb.append("Status: ").append(effectiveStatusText).append("\n");
            // Omitted when there is no error text, which is always the case once getStatus shows
            // fiscalization without a message.
            if (effectiveErrorMessage != null) {
                sb.append("Error: ").append(effectiveErrorMessage).append("\n");
            }

            return sb.toString();
        }
    }
}
