/*
 * Wraps a JSON-over-POST e-invoicing API. Each public operation builds a body with buildAuthBody,
 * adds its own fields, posts it through sendPostRequest to a fixed path, and turns the reply into
 * one of the nested response classes. The constructor only stores the config; initialize must run
 * first, because it validates the config and creates the shared httpClient that every request
 * uses. pollForFinalStatus runs after sendInvoice and repeatedly reads the outbox and
 * fiscalization status until it can give the document an exit code in a PollResult. Requests,
 * replies and poll snapshots are written as sanitized debug files, and failures there are only
 * logged.
 */
package hr.cydalin.eracun.client.api;

import hr.cydalin.eracun.client.config.MojEracunConfig;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Client for moj-eRacun API.
 * Supports sending invoices, querying status, receiving documents, and fiscalization status.
 */
public class MojEracunClient {
    
    private static final Logger logger = AppLogger.getLogger(MojEracunClient.class);
    
    /**
     * Read on every request for credentials, endpoint URLs and polling limits. The client keeps a
     * reference to this object, not a copy of its values.
     */
    private MojEracunConfig config;
    /**
     * Null until initialize succeeds. Every request goes through it, so initialize must be called
     * before any other public method.
     */
    private HttpClientUtil httpClient;
    
    // API endpoints
    private static final String ENDPOINT_PING = "/apis/v2/Ping";
    /**
     * These paths are relative; sendPostRequest turns them into full URLs with config.getEndpoint.
     * The two fiscalization paths use a different prefix from the v2 document paths.
     */
    private static final String ENDPOINT_SEND = "/apis/v2/send";
    private static final String ENDPOINT_QUERY_OUTBOX = "/apis/v2/queryOutbox";
    private static final String ENDPOINT_QUERY_INBOX = "/apis/v2/queryInbox";
    private static final String ENDPOINT_RECEIVE = "/apis/v2/receive";
    private static final String ENDPOINT_FISCALIZATION_STATUS_OUTBOX = "/api/fiscalization/statusOutbox";
    private static final String ENDPOINT_FISCALIZATION_STATUS_INBOX = "/api/fiscalization/statusInbox";
    
    // Exit codes for status polling
    public static final int EXIT_SUCCESS = 0;      // statusId=40 (Delivered) or statusId=70 (E-reporting)
    /**
     * Set only by pollForFinalStatus and read back through PollResult.isSuccess, isPending and
     * isRejected. EXIT_PENDING also covers polling that stopped because of an interrupt, not only
     * polling that ran out of attempts.
     */
    public static final int EXIT_ERROR = 1;
    public static final int EXIT_PENDING = 2;      // no final status after max attempts
    public static final int EXIT_REJECTED = 3;     // statusId=50 (Failed) or fiscalization rejected
    
    // Status IDs
    public static final int STATUS_PROCESSING = 20;
    /**
     * Only 40, 50 and 70 end polling on the outbox side. A document still at 20, 30 or any other
     * id keeps pollForFinalStatus looping. The parsers store 0 when StatusId is absent.
     */
    public static final int STATUS_SENT = 30;
    public static final int STATUS_DELIVERED = 40;
    public static final int STATUS_FAILED = 50;
    public static final int STATUS_EREPORTING = 70;
    
    /**
     * Stores the config without checking it; validation and HTTP setup wait for initialize.
     */
    public MojEracunClient(MojEracunConfig config) {
        this.config = config;
    }
    
    /**
     * Initialize the client by creating HTTP client from config
     * @throws ConfigurationException if the configuration is invalid
     */
    public void initialize() throws ConfigurationException {
        // Validation runs before the HTTP client is built, so an invalid config throws and leaves
        // httpClient unset. Calling initialize again replaces httpClient with a new instance built
        // from the current config.
        logger.info("Initializing moj-eRacun client...");
        
        if (!config.isValid()) {
            throw new ConfigurationException("Invalid moj-eRacun configuration. Username, password, companyId and softwareId are required.");
        }
        
        HttpClientUtil.HttpConfig httpConfig = HttpClientUtil.HttpConfig.fromMojEracunConfig(config);
        httpClient = new HttpClientUtil(httpConfig);
        
        logger.info("moj-eRacun client initialized for company: {}", config.getCompanyId());
        logger.info("Environment: {}", config.isDemoEnvironment() ? "DEMO" : "PRODUCTION");
        logger.info("Base URL: {}", config.getBaseUrl());
    }
    
    /**
     * Build auth body with Username, Password, CompanyId, SoftwareId, and optional CompanyBU
     */
    private JSONObject buildAuthBody() {
        // Each call returns a new object, so callers can add their own fields without affecting
        // other requests. Credentials travel in the body of every request, and sendPostRequest
        // adds no extra headers.
        JSONObject json = new JSONObject();
        json.put("Username", config.getUsername());
        json.put("Password", config.getPassword());
        json.put("CompanyId", config.getCompanyOIB());
        json.put("SoftwareId", config.getSoftwareId());
        // CompanyBU is left out of the body entirely when it is null or empty, so an empty
        // business-unit value is never sent.
        if (config.getCompanyBU() != null && !config.getCompanyBU().isEmpty()) {
            json.put("CompanyBU", config.getCompanyBU());
        }
        return json;
    }
    
    /**
     * Test connection to moj-eRacun by pinging the API
     * @return true if connection is successful
     */
    public boolean testConnection() {
        // Success means only that sendPostRequest returned without throwing; the reply is logged
        // through sanitizeJson but never inspected. Catching Exception also turns unchecked
        // errors, such as an unset httpClient, into false.
        try {
            logger.info("Testing moj-eRacun connection (Ping)...");
            
            JSONObject body = buildAuthBody();
            String response = sendPostRequest(ENDPOINT_PING, body.toString());
            logger.info("Ping response: {}", AppLogger.sanitizeJson(response));
            return true;
        } catch (Exception e) {
            logger.error("Connection test failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Send invoice to moj-eRacun
     * @param invoiceXml the XML invoice as string
     * @param fileName custom filename for the invoice
     * @param baseFilename base filename for debug file naming
     * @return SendResponse with ElectronicId
     * @throws ConnectionException if connection fails
     * @throws ApiException if API returns error
     */
    public SendResponse sendInvoice(String invoiceXml, String fileName, String baseFilename) 
            throws ConnectionException, ApiException {
        
        // The request XML is saved before sending and the reply after. If the send throws, only
        // the request file exists. baseFilename only names the debug files and is never sent.
        logger.info("Sending invoice to moj-eRacun...");
        
        // Save debug request
        saveDebugFile(baseFilename + "_mer_request.xml", invoiceXml);
        
        // Build JSON body
        JSONObject body = buildAuthBody();
        // The XML is stored as a plain JSON string, and org.json escapes it when the body is
        // serialized. FileName is added only when it is non-null and non-empty.
        body.put("File", invoiceXml);
        if (fileName != null && !fileName.isEmpty()) {
            body.put("FileName", fileName);
        }
        
        String response = sendPostRequest(ENDPOINT_SEND, body.toString());
        
        // Save debug response
        saveDebugFile(baseFilename + "_mer_response.json", response);
        
        // parseSendResponse judges success by ElectronicId alone. A reply that is not a JSON
        // object makes its JSONObject constructor throw an unchecked JSONException out of this
        // method.
        return parseSendResponse(response);
    }
    
    /**
     * Query outbox for document status
     * @param electronicId the ElectronicId returned from send
     * @return QueryResponse with document status
     * @throws ConnectionException if connection fails
     * @throws ApiException if API returns error
     */
    public QueryResponse queryOutbox(Long electronicId) 
            throws ConnectionException, ApiException {
        
        // A null electronicId leaves ElectronicId out of the body, so the request carries no id
        // filter. The boxed Long parameter is what allows this, unlike the long parameters of the
        // other operations.
        logger.info("Querying outbox{}", electronicId != null ? " for ElectronicId: " + electronicId : "");
        
        JSONObject body = buildAuthBody();
        if (electronicId != null) {
            body.put("ElectronicId", electronicId);
        }
        
        String response = sendPostRequest(ENDPOINT_QUERY_OUTBOX, body.toString());
        return parseQueryResponse(response);
    }
    
    /**
     * Query inbox for incoming documents
     * @return QueryResponse with documents
     * @throws ConnectionException if connection fails
     * @throws ApiException if API returns error
     */
    public QueryResponse queryInbox() 
            throws ConnectionException, ApiException {
        
        // Sends only the credential fields, with no filter, and parses the reply with the same
        // parser as queryOutbox.
        logger.info("Querying inbox...");
        
        JSONObject body = buildAuthBody();
        
        String response = sendPostRequest(ENDPOINT_QUERY_INBOX, body.toString());
        return parseQueryResponse(response);
    }
    
    /**
     * Receive a document from inbox
     * @param electronicId the document ElectronicId
     * @return the raw API response
     * @throws ConnectionException if connection fails
     * @throws ApiException if API returns error
     */
    public String receiveDocument(long electronicId) 
            throws ConnectionException, ApiException {
        
        // Unlike the other operations, the reply is returned unparsed and no debug file is
        // written, so the caller handles the payload itself.
        logger.info("Receiving document with ElectronicId: {}", electronicId);
        
        JSONObject body = buildAuthBody();
        body.put("ElectronicId", electronicId);
        
        return sendPostRequest(ENDPOINT_RECEIVE, body.toString());
    }
    
    /**
     * Get fiscalization status for outbox document
     * @param electronicId the document ElectronicId
     * @return FiscalizationStatusResponse
     * @throws ConnectionException if connection fails
     * @throws ApiException if API returns error
     */
    public FiscalizationStatusResponse getFiscalizationStatusOutbox(long electronicId) 
            throws ConnectionException, ApiException {
        
        // The inbox variant below differs only in its endpoint path. Both share
        // parseFiscalizationStatusResponse.
        logger.info("Getting fiscalization status (outbox) for ElectronicId: {}", electronicId);
        
        JSONObject body = buildAuthBody();
        body.put("ElectronicId", electronicId);
        
        String response = sendPostRequest(ENDPOINT_FISCALIZATION_STATUS_OUTBOX, body.toString());
        return parseFiscalizationStatusResponse(response);
    }
    
    /**
     * Get fiscalization status for inbox document
     * @param electronicId the document ElectronicId
     * @return FiscalizationStatusResponse
     * @throws ConnectionException if connection fails
     * @throws ApiException if API returns error
     */
    public FiscalizationStatusResponse getFiscalizationStatusInbox(long electronicId) 
            throws ConnectionException, ApiException {
        
        logger.info("Getting fiscalization status (inbox) for ElectronicId: {}", electronicId);
        
        JSONObject body = buildAuthBody();
        body.put("ElectronicId", electronicId);
        
        String response = sendPostRequest(ENDPOINT_FISCALIZATION_STATUS_INBOX, body.toString());
        return parseFiscalizationStatusResponse(response);
    }
    
    /**
     * Poll for final status after sending invoice.
     * This method polls the queryOutbox endpoint until a final status is reached:
     * - Success: statusId=40 (Delivered) or statusId=70 (E-reporting)
     * - Failed: statusId=50 (Failed)
     * - Pending: no final status after max attempts
     * 
     * @param electronicId the ElectronicId from send response
     * @param baseFilename base filename for debug files
     * @return PollResult with exit code and final status
     */
    public PollResult pollForFinalStatus(long electronicId, String baseFilename) {
        // Each attempt checks the outbox status first and the fiscalization status second, and the
        // first final answer from either returns at once. With maxAttempts 5 and intervalMs 3000
        // there are at most five attempts and four sleeps, 12 seconds of waiting, because no sleep
        // follows the last attempt. A maxAttempts of 0 or less skips the loop and returns
        // EXIT_PENDING immediately.
        int maxAttempts = config.getPollMaxAttempts();
        long intervalMs = config.getPollIntervalMs();
        
        logger.info("Polling for final status (max {} attempts, {} ms interval)", maxAttempts, intervalMs);
        
        // The same result object is updated across attempts, so the last seen status and
        // fiscalization reply are still there in a pending result.
        PollResult result = new PollResult();
        result.setElectronicId(electronicId);
        
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            logger.info("Poll attempt {}/{}", attempt, maxAttempts);
            
            // The outer catch covers the outbox query and everything after it. A failed query
            // therefore also skips that attempt's fiscalization check and moves on to the next
            // attempt instead of ending polling.
            try {
                // Query outbox for document status
                QueryResponse queryResponse = queryOutbox(electronicId);
                
                // Save debug response for each attempt
                saveDebugFile(baseFilename + "_mer_queryOutbox_" + attempt + ".json", queryResponse.getRawResponse());
                
                // Only the first document in the reply is used. An empty or missing list skips
                // straight to the fiscalization check.
                if (queryResponse.hasDocuments()) {
                    QueryDocument doc = queryResponse.getDocuments().get(0);
                    result.setLastStatusId(doc.getStatusId());
                    result.setLastStatusName(doc.getStatusName());
                    result.setLastDocumentNr(doc.getDocumentNr());
                    
                    // Status 40 or 70 ends polling as success and 50 as rejection. Any other id
                    // falls through to the fiscalization check below.
                    logger.info("StatusId: {} ({})", doc.getStatusId(), doc.getStatusName());
                    
                    // Check for success (Delivered or E-reporting)
                    if (doc.getStatusId() == STATUS_DELIVERED || doc.getStatusId() == STATUS_EREPORTING) {
                        // Fiscalization details are fetched once more before returning so the
                        // saved poll result includes them. A failure while fetching them does not
                        // change the success code.
                        result.setExitCode(EXIT_SUCCESS);
                        result.setFinal(true);
                        result.setMessage("Delivered: " + doc.getStatusName());
                        logger.info("Final status reached: SUCCESS ({})", doc.getStatusName());
                        
                        // Save fiscalization status on success
                        fetchAndSaveFiscalizationStatus(electronicId, baseFilename, result);
                        savePollResultDebug(baseFilename, result);
                        return result;
                    }
                    
                    // Check for failure
                    if (doc.getStatusId() == STATUS_FAILED) {
                        // This branch also fetches fiscalization details, so the poll result file
                        // can include whatever error fields the fiscalization reply holds.
                        result.setExitCode(EXIT_REJECTED);
                        result.setFinal(true);
                        result.setMessage("Failed: " + doc.getStatusName());
                        logger.warn("Final status reached: FAILED ({})", doc.getStatusName());
                        
                        // Get detailed rejection info from fiscalization status
                        fetchAndSaveFiscalizationStatus(electronicId, baseFilename, result);
                        savePollResultDebug(baseFilename, result);
                        return result;
                    }
                }
                
                // Also check fiscalization status if available
                try {
                    // Runs on every attempt that did not end on an outbox status, even when no
                    // document was listed. Its own catch keeps a fiscalization error from skipping
                    // the sleep, and logs it only at debug level.
                    FiscalizationStatusResponse fiscStatus = getFiscalizationStatusOutbox(electronicId);
                    saveDebugFile(baseFilename + "_mer_fiscStatus_" + attempt + ".json", fiscStatus.getRawResponse());
                    // Stored before the checks, so a later pending result still carries the last
                    // fiscalization reply.
                    result.setFiscalizationStatus(fiscStatus);
                    
                    // A true Successful flag ends polling with EXIT_SUCCESS even while the outbox
                    // status is still, for example, 30.
                    if (fiscStatus.isSuccessful()) {
                        result.setExitCode(EXIT_SUCCESS);
                        result.setFinal(true);
                        result.setMessage("Fiscalization successful");
                        logger.info("Final status reached via fiscalization: SUCCESS");
                        savePollResultDebug(baseFilename, result);
                        return result;
                    }
                    
                    // An error with ShouldRetry true is not final, and polling continues. A
                    // non-empty ErrorCode with no ShouldRetry field parses shouldRetry as false
                    // and ends as rejected.
                    if (fiscStatus.hasError() && !fiscStatus.isShouldRetry()) {
                        result.setExitCode(EXIT_REJECTED);
                        result.setFinal(true);
                        result.setMessage("Fiscalization rejected: " + fiscStatus.getErrorMessage());
                        logger.warn("Final status reached via fiscalization: REJECTED");
                        savePollResultDebug(baseFilename, result);
                        return result;
                    }
                } catch (Exception e) {
                    logger.debug("Fiscalization status not available yet: {}", e.getMessage());
                }
                
            } catch (Exception e) {
                logger.warn("Query failed on attempt {}: {}", attempt, e.getMessage());
            }
            
            // Wait before next attempt (except on last attempt)
            if (attempt < maxAttempts) {
                // No sleep follows the last attempt. An interrupt restores the thread's interrupt
                // flag and stops polling, which then reports EXIT_PENDING with the same timeout
                // message used when attempts run out.
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        // Max attempts reached, still pending
        result.setExitCode(EXIT_PENDING);
        // Reached when the loop runs out or is interrupted. The message always quotes maxAttempts,
        // even when fewer attempts ran.
        result.setFinal(false);
        result.setMessage("Timeout: status still pending after " + maxAttempts + " attempts");
        logger.warn("Max poll attempts reached, status still pending");
        
        savePollResultDebug(baseFilename, result);
        return result;
    }
    
    /**
     * Fetch and save fiscalization status for final result
     */
    private void fetchAndSaveFiscalizationStatus(long electronicId, String baseFilename, PollResult result) {
        // Errors are only logged at debug level, so a final outbox status is returned even when
        // fiscalization details cannot be fetched. The debug file uses a fixed _final suffix
        // instead of an attempt number.
        try {
            FiscalizationStatusResponse fiscStatus = getFiscalizationStatusOutbox(electronicId);
            saveDebugFile(baseFilename + "_mer_fiscStatus_final.json", fiscStatus.getRawResponse());
            result.setFiscalizationStatus(fiscStatus);
        } catch (Exception e) {
            logger.debug("Could not fetch fiscalization details: {}", e.getMessage());
        }
    }
    
    /**
     * Save poll result to debug file
     */
    private void savePollResultDebug(String baseFilename, PollResult result) {
        // Builds the JSON by hand with a fixed field order. Strings go through formatJsonValue for
        // quoting and escaping, while numbers and booleans are appended as they are.
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"electronicId\": ").append(result.getElectronicId()).append(",\n");
        // A new SimpleDateFormat is created on each call and formats in the JVM's default time
        // zone, with no offset in the output.
        json.append("  \"timestamp\": \"").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())).append("\",\n");
        json.append("  \"exitCode\": ").append(result.getExitCode()).append(",\n");
        json.append("  \"isFinal\": ").append(result.isFinal()).append(",\n");
        json.append("  \"message\": ").append(formatJsonValue(result.getMessage())).append(",\n");
        // statusId is 0 and the string fields are null when no outbox document was ever seen.
        json.append("  \"statusId\": ").append(result.getLastStatusId()).append(",\n");
        json.append("  \"statusName\": ").append(formatJsonValue(result.getLastStatusName())).append(",\n");
        json.append("  \"documentNr\": ").append(formatJsonValue(result.getLastDocumentNr())).append(",\n");
        
        // Fiscalization status if available
        json.append("  \"fiscalizationStatus\": ");
        FiscalizationStatusResponse fisc = result.getFiscalizationStatus();
        if (fisc != null) {
            json.append("{\n");
            json.append("    \"successful\": ").append(fisc.isSuccessful()).append(",\n");
            json.append("    \"statusId\": ").append(fisc.getStatusId()).append(",\n");
            json.append("    \"statusName\": ").append(formatJsonValue(fisc.getStatusName())).append(",\n");
            json.append("    \"errorMessage\": ").append(formatJsonValue(fisc.getErrorMessage())).append(",\n");
            json.append("    \"errorCode\": ").append(formatJsonValue(fisc.getErrorCode())).append(",\n");
            json.append("    \"shouldRetry\": ").append(fisc.isShouldRetry()).append(",\n");
            json.append("    \"messages\": ");
            // A null message list and an empty one both come out as []. Each message is quoted
            // separately, so two messages a and b give ["a", "b"].
            if (fisc.getMessages() != null && !fisc.getMessages().isEmpty()) {
                json.append("[");
                for (int i = 0; i < fisc.getMessages().size(); i++) {
                    if (i > 0) json.append(", ");
                    json.append(formatJsonValue(fisc.getMessages().get(i)));
                }
                json.append("]");
            } else {
                json.append("[]");
            }
            json.append("\n  }");
        } else {
            // Written as a bare JSON null when no fiscalization reply was ever stored.
            json.append("null");
        }
        
        json.append("\n}\n");
        
        // The suffix has no attempt number, so a second poll under the same trace id and
        // baseFilename overwrites this file.
        saveDebugFile(baseFilename + "_mer_poll_result.json", json.toString());
    }
    
    /**
     * Format value as JSON string
     */
    private String formatJsonValue(String value) {
        // Returns the bare token null for a null value so the output stays valid JSON. Backslashes
        // are escaped first so the ones added for quotes are not doubled: a"b\c becomes "a\"b\\c".
        // Escaping the quotes first would turn the quote into \\\".
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
    
    /**
     * Send POST request and return response
     */
    private String sendPostRequest(String endpoint, String jsonBody) 
            throws ConnectionException, ApiException {
        
        // Every operation goes through here, so connection and API failures surface as the
        // ConnectionException or ApiException declared by postJson. The header map is always
        // empty.
        Map<String, String> headers = new HashMap<>();
        String url = config.getEndpoint(endpoint);
        return httpClient.postJson(url, jsonBody, headers);
    }
    
    /**
     * Save debug file with trace ID
     */
    private void saveDebugFile(String suffix, String content) {
        try {
            // The debug directory is resolved against the working directory. A failed mkdirs is
            // not checked here; it shows up as a write error, which the catch below handles.
            File debugDir = new File("debug");
            if (!debugDir.exists()) {
                debugDir.mkdirs();
            }
            
            // With trace id t and suffix s the path is debug/debug_t_s; with no trace id it is
            // debug/debug_s. Repeated calls with the same name overwrite one file, because
            // Files.write truncates by default.
            String traceId = AppLogger.getTraceId();
            String tracePrefix = traceId != null ? traceId + "_" : "";
            String debugFile = "debug/debug_" + tracePrefix + suffix;
            
            // Sanitize sensitive data before saving
            String sanitized = AppLogger.sanitizeJson(content);
            // Everything passes through sanitizeJson before it is written, including the request
            // XML, not only JSON replies.
            Files.write(Paths.get(debugFile), sanitized.getBytes(StandardCharsets.UTF_8));
            logger.debug("Saved debug file: {}", debugFile);
            
        } catch (Exception e) {
            // Any exception, including an I/O error, is only logged, so debug output never stops a
            // send or a poll.
            logger.warn("Could not save debug file", e);
        }
    }
    
    /**
     * Parse send response JSON
     */
    private SendResponse parseSendResponse(String jsonString) {
        // A reply that is not a JSON object throws an unchecked JSONException from here.
        JSONObject json = new JSONObject(jsonString);
        
        SendResponse response = new SendResponse();
        response.setRawResponse(jsonString);
        
        // Extract ElectronicId
        response.setElectronicId(json.optLong("ElectronicId", 0));
        
        // Extract DocumentNr if present
        response.setDocumentNr(json.optString("DocumentNr", null));
        
        // Extract StatusId and StatusName if present
        response.setStatusId(json.optInt("StatusId", 0));
        response.setStatusName(json.optString("StatusName", null));
        
        // Check for success indicators
        response.setSuccess(response.getElectronicId() > 0);
        
        // Success depends only on ElectronicId > 0, so a missing or zero id fails even when
        // StatusId is present. The error text falls back through Message, message and error, then
        // to the whole raw reply: {"error":"x"} gives x, and {} gives {}. On success errorMessage
        // stays null.
        if (!response.isSuccess()) {
            // Try to extract error message
            String error = json.optString("Message", null);
            if (error == null) error = json.optString("message", null);
            if (error == null) error = json.optString("error", null);
            response.setErrorMessage(error != null ? error : jsonString);
        }
        
        return response;
    }
    
    /**
     * Parse query response JSON
     */
    private QueryResponse parseQueryResponse(String jsonString) {
        // A missing Documents key gives an empty list, never null, so hasDocuments returns false
        // instead of failing. A Documents value that is not an array, or an element that is not an
        // object, throws JSONException. Fields missing from a document default to 0 or null.
        QueryResponse response = new QueryResponse();
        response.setRawResponse(jsonString);
        
        List<QueryDocument> documents = new ArrayList<>();
        JSONObject json = new JSONObject(jsonString);
        if (json.has("Documents")) {
            JSONArray docs = json.getJSONArray("Documents");
            for (int i = 0; i < docs.length(); i++) {
                JSONObject docJson = docs.getJSONObject(i);
                QueryDocument doc = new QueryDocument();
                doc.setElectronicId(docJson.optLong("ElectronicId", 0));
                doc.setDocumentNr(docJson.optString("DocumentNr", null));
                doc.setStatusId(docJson.optInt("StatusId", 0));
                doc.setStatusName(docJson.optString("StatusName", null));
                doc.setSenderCompanyId(docJson.optString("SenderCompanyId", null));
                doc.setReceiverCompanyId(docJson.optString("ReceiverCompanyId", null));
                documents.add(doc);
            }
        }
        
        response.setDocuments(documents);
        return response;
    }
    
    /**
     * Parse fiscalization status response JSON
     */
    private FiscalizationStatusResponse parseFiscalizationStatusResponse(String jsonString) {
        // Missing fields default to false, 0 or null, so a reply of {} is neither successful nor
        // an error, and pollForFinalStatus keeps polling. messages stays null when the Messages
        // key is absent.
        JSONObject json = new JSONObject(jsonString);
        
        FiscalizationStatusResponse response = new FiscalizationStatusResponse();
        response.setRawResponse(jsonString);
        response.setSuccessful(json.optBoolean("Successful", false));
        response.setStatusId(json.optInt("StatusId", 0));
        response.setStatusName(json.optString("StatusName", null));
        response.setErrorMessage(json.optString("ErrorMessage", null));
        response.setErrorCode(json.optString("ErrorCode", null));
        response.setShouldRetry(json.optBoolean("ShouldRetry", false));
        
        if (json.has("Messages")) {
            JSONArray msgs = json.getJSONArray("Messages");
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < msgs.length(); i++) {
                messages.add(msgs.getString(i));
            }
            response.setMessages(messages);
        }
        
        return response;
    }
    
    /**
     * Response from send operation
     */
    public static class SendResponse {
        /**
         * Plain holder filled by parseSendResponse. success mirrors electronicId > 0, errorMessage
         * is set only when success is false, and rawResponse keeps the reply text as received.
         */
        private boolean success;
        private long electronicId;
        private String documentNr;
        private int statusId;
        private String statusName;
        private String errorMessage;
        private String rawResponse;
        
        public boolean isSuccess() {
            return success;
        }
        
        public void setSuccess(boolean success) {
            this.success = success;
        }
        
        public long getElectronicId() {
            return electronicId;
        }
        
        public void setElectronicId(long electronicId) {
            this.electronicId = electronicId;
        }
        
        public String getDocumentNr() {
            return documentNr;
        }
        
        public void setDocumentNr(String documentNr) {
            this.documentNr = documentNr;
        }
        
        public int getStatusId() {
            return statusId;
        }
        
        public void setStatusId(int statusId) {
            this.statusId = statusId;
        }
        
        public String getStatusName() {
            return statusName;
        }
        
        public void setStatusName(String statusName) {
            this.statusName = statusName;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
        
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
        
        public String getRawResponse() {
            return rawResponse;
        }
        
        public void setRawResponse(String rawResponse) {
            this.rawResponse = rawResponse;
        }
    }
    
    /**
     * Response from query operation
     */
    public static class QueryResponse {
        /**
         * parseQueryResponse never leaves documents null, but hasDocuments also checks for null on
         * instances built any other way.
         */
        private List<QueryDocument> documents;
        private String rawResponse;
        
        public List<QueryDocument> getDocuments() {
            return documents;
        }
        
        public void setDocuments(List<QueryDocument> documents) {
            this.documents = documents;
        }
        
        public String getRawResponse() {
            return rawResponse;
        }
        
        public void setRawResponse(String rawResponse) {
            this.rawResponse = rawResponse;
        }
        
        public boolean hasDocuments() {
            return documents != null && !documents.isEmpty();
        }
    }
    
    /**
     * Document info from query response
     */
    public static class QueryDocument {
        /**
         * One entry of the Documents array. Numeric fields default to 0 and strings to null when
         * the reply omits them.
         */
        private long electronicId;
        private String documentNr;
        private int statusId;
        private String statusName;
        private String senderCompanyId;
        private String receiverCompanyId;
        
        public long getElectronicId() {
            return electronicId;
        }
        
        public void setElectronicId(long electronicId) {
            this.electronicId = electronicId;
        }
        
        public String getDocumentNr() {
            return documentNr;
        }
        
        public void setDocumentNr(String documentNr) {
            this.documentNr = documentNr;
        }
        
        public int getStatusId() {
            return statusId;
        }
        
        public void setStatusId(int statusId) {
            this.statusId = statusId;
        }
        
        public String getStatusName() {
            return statusName;
        }
        
        public void setStatusName(String statusName) {
            this.statusName = statusName;
        }
        
        public String getSenderCompanyId() {
            return senderCompanyId;
        }
        
        public void setSenderCompanyId(String senderCompanyId) {
            this.senderCompanyId = senderCompanyId;
        }
        
        public String getReceiverCompanyId() {
            return receiverCompanyId;
        }
        
        public void setReceiverCompanyId(String receiverCompanyId) {
            this.receiverCompanyId = receiverCompanyId;
        }
    }
    
    /**
     * Response for fiscalization status
     */
    public static class FiscalizationStatusResponse {
        /**
         * Filled by parseFiscalizationStatusResponse. pollForFinalStatus reads successful first,
         * then hasError together with shouldRetry. messages is null when the reply had no Messages
         * key.
         */
        private boolean successful;
        private int statusId;
        private String statusName;
        private String errorMessage;
        private String errorCode;
        private boolean shouldRetry;
        private List<String> messages;
        private String rawResponse;
        
        public boolean isSuccessful() {
            return successful;
        }
        
        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }
        
        public int getStatusId() {
            return statusId;
        }
        
        public void setStatusId(int statusId) {
            this.statusId = statusId;
        }
        
        public String getStatusName() {
            return statusName;
        }
        
        public void setStatusName(String statusName) {
            this.statusName = statusName;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
        
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
        
        public String getErrorCode() {
            return errorCode;
        }
        
        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }
        
        public boolean isShouldRetry() {
            return shouldRetry;
        }
        
        public void setShouldRetry(boolean shouldRetry) {
            this.shouldRetry = shouldRetry;
        }
        
        public List<String> getMessages() {
            return messages;
        }
        
        public void setMessages(List<String> messages) {
            this.messages = messages;
        }
        
        public String getRawResponse() {
            return rawResponse;
        }
        
        public void setRawResponse(String rawResponse) {
            this.rawResponse = rawResponse;
        }
        
        /**
         * Check if status indicates an error (rejection)
         */
        public boolean hasError() {
            // Either a non-empty message or a non-empty code counts as an error. Whitespace-only
            // text also counts, because isEmpty does not trim.
            return (errorMessage != null && !errorMessage.isEmpty()) || 
                   (errorCode != null && !errorCode.isEmpty());
        }
    }
    
    /**
     * Result from pollForFinalStatus - contains exit code and final status
     */
    public static class PollResult {
        /**
         * One instance is shared across all attempts of a poll. exitCode starts as EXIT_PENDING
         * and isFinal as false, and lastStatusId stays 0 until a document is seen.
         */
        private long electronicId;
        private int exitCode = EXIT_PENDING;  // Default to pending
        private boolean isFinal = false;
        private String message;
        private int lastStatusId;
        private String lastStatusName;
        private String lastDocumentNr;
        private FiscalizationStatusResponse fiscalizationStatus;
        
        public long getElectronicId() {
            return electronicId;
        }
        
        public void setElectronicId(long electronicId) {
            this.electronicId = electronicId;
        }
        
        public int getExitCode() {
            return exitCode;
        }
        
        public void setExitCode(int exitCode) {
            this.exitCode = exitCode;
        }
        
        public boolean isFinal() {
            return isFinal;
        }
        
        public void setFinal(boolean aFinal) {
            isFinal = aFinal;
        }
        
        public String getMessage() {
            return message;
        }
        
        public void setMessage(String message) {
            this.message = message;
        }
        
        public int getLastStatusId() {
            return lastStatusId;
        }
        
        public void setLastStatusId(int lastStatusId) {
            this.lastStatusId = lastStatusId;
        }
        
        public String getLastStatusName() {
            return lastStatusName;
        }
        
        public void setLastStatusName(String lastStatusName) {
            this.lastStatusName = lastStatusName;
        }
        
        public String getLastDocumentNr() {
            return lastDocumentNr;
        }
        
        public void setLastDocumentNr(String lastDocumentNr) {
            this.lastDocumentNr = lastDocumentNr;
        }
        
        public FiscalizationStatusResponse getFiscalizationStatus() {
            return fiscalizationStatus;
        }
        
        public void setFiscalizationStatus(FiscalizationStatusResponse fiscalizationStatus) {
            this.fiscalizationStatus = fiscalizationStatus;
        }
        
        /**
         * Check if the result indicates success
         */
        public boolean isSuccess() {
            // These three checks compare exitCode only and never consult isFinal. Pending is the
            // only non-final result pollForFinalStatus produces.
            return exitCode == EXIT_SUCCESS;
        }
        
        /**
         * Check if still pending (timeout)
         */
        public boolean isPending() {
            return exitCode == EXIT_PENDING;
        }
        
        /**
         * Check if rejected
         */
        public boolean isRejected() {
            return exitCode == EXIT_REJECTED;
        }
    }
}
