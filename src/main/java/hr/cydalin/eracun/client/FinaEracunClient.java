/*
 * Runs a command-line tool that reads a UBL invoice XML file, submits it to one of three e-invoice
 * providers (FINA, Posta or MER), and reports the outcome as plain text or JSON together with a
 * process exit code. main parses the options into CommandLineArgs and validates the input. It then
 * chooses the provider from -config, -provider or the stored ConfigManager settings and hands off
 * to a per-provider run method. The FINA path uses an instance of this class: initialize() must
 * run first to build the XMLSigner and FinaSoapClient, after which each invoice is signed, dumped
 * to the debug directory and sent with a buyer id read from the XML by string searches. The Posta
 * and MER paths delegate sending and polling to their own clients and map poll results to exit
 * codes 0 to 3.
 */
package hr.cydalin.eracun.client;

import hr.cydalin.eracun.client.api.MojEracunClient;
import hr.cydalin.eracun.client.api.SveRacunClient;
import hr.cydalin.eracun.client.config.ConfigManager;
import hr.cydalin.eracun.client.config.FinaConfig;
import hr.cydalin.eracun.client.config.InvoiceProvider;
import hr.cydalin.eracun.client.config.MojEracunConfig;
import hr.cydalin.eracun.client.config.SveRacunConfig;
import hr.cydalin.eracun.client.logging.AppLogger;
import hr.cydalin.eracun.client.security.XMLSigner;
import hr.cydalin.eracun.client.soap.FinaSoapClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Multi-Provider E-Racun Client Application
 *
 * This application allows you to:
 * 1. Send invoices (with XMLDSig signing)
 * 2. Send credit notes
 * 3. Check invoice status
 * 4. Test connection with Echo message
 *
 * This implementation supports multiple providers:
 * - FINA
 * - Posta (SveRacun)
 * - Moj e-račun (MER)
 */
public class FinaEracunClient {

    /**
     * Shared by the static CLI helpers and the instance methods, so every message goes through
     * AppLogger and carries whatever trace, provider and operation context has been set.
     */
    private static final Logger logger = AppLogger.getLogger(FinaEracunClient.class);

    /**
     * Set only by the constructor and read by initialize() for the keystore, key alias, key
     * password and SOAP settings.
     */
    private FinaConfig config;
    /**
     * Stays null until initialize() runs. Every send and status method calls it directly, so using
     * them on an uninitialized instance fails with a NullPointerException.
     */
    private FinaSoapClient soapClient;
    /**
     * Also null until initialize(). Both send methods pass the raw XML through it before anything
     * goes to the SOAP client.
     */
    private XMLSigner xmlSigner;

    /**
     * Only stores the config. The keystore and network setup are deferred to initialize(), so
     * constructing an instance cannot fail on a bad certificate.
     */
    public FinaEracunClient(FinaConfig config) {
        this.config = config;
    }

    /**
     * Initialize the client - load certificate and setup SOAP client
     */
    public void initialize() throws Exception {
        // The steps run in order: keystore, then signer, then SOAP client. An exception at any
        // step propagates to the caller and leaves the later fields null.
        logger.info("Initializing FINA e-Racun client...");

        // Load certificate keystore
        KeyStore keyStore = config.getKeyStore();

        // Initialize XML signer
        xmlSigner = new XMLSigner(
                keyStore,
                config.getKeyAlias(),
                config.getKeyPassword()
        );

        // Initialize SOAP client
        soapClient = new FinaSoapClient(config);
        // The SOAP client needs its own initialize() call after construction before sendEcho,
        // sendInvoice or getInvoiceStatus can be used.
        soapClient.initialize();

        logger.info("Client initialized successfully");
    }

    /**
     * Test connection with Echo message
     */
    public boolean testConnection() {
        // Any exception, whether from the network, SOAP or an uninitialized client, is logged and
        // turned into false, so callers only ever see a boolean.
        try {
            logger.info("Testing connection with Echo message...");
            FinaSoapClient.EchoResponse response = soapClient.sendEcho("Test connection");
            logger.info("Echo response: {} - {}", response.getStatus(), response.getEchoText());
            // Only an exact "ACCEPTED" status counts. Because the literal is the receiver of
            // equals, a null status gives false rather than an exception.
            return "ACCEPTED".equals(response.getStatus());
        } catch (Exception e) {
            logger.error("Connection test failed", e);
            return false;
        }
    }

    /**
     * Send invoice from XML file
     *
     * @param xmlFilePath Path to the UBL XML file
     * @param invoiceNumber Invoice number for tracking
     * @param buyerOIB Buyer's OIB (will be prefixed with 9934:)
     * @param isCreditNote True if it's a credit note
     * @return Invoice reference ID from FINA
     */
    public String sendInvoiceFromFile(String xmlFilePath, String invoiceNumber, String buyerOIB, boolean isCreditNote)
            throws Exception {
        // Reads the file, derives a base name for debug files, and delegates to the five-argument
        // sendInvoiceFromXML, so acceptance rules and exceptions are the same as there.
        logger.info("Reading invoice from file: {}", xmlFilePath);

        // Read invoice XML
        File xmlFile = new File(xmlFilePath);
        // A missing path is reported as a plain Exception before any read is attempted; other read
        // failures surface as IOException from Files.readAllBytes.
        if (!xmlFile.exists()) {
            throw new Exception("XML file not found: " + xmlFilePath);
        }

        // The bytes are always decoded as UTF-8, whatever encoding the XML declaration names.
        String invoiceXml = new String(Files.readAllBytes(xmlFile.toPath()), "UTF-8");
        String baseFilename = xmlFile.getName();
        // The ".xml" check is case-insensitive but the cut keeps the original case: "Invoice.XML"
        // becomes "Invoice", while "invoice.txt" is left unchanged.
        if (baseFilename.toLowerCase().endsWith(".xml")) {
            baseFilename = baseFilename.substring(0, baseFilename.length() - 4);
        }
        return sendInvoiceFromXML(invoiceXml, invoiceNumber, buyerOIB, isCreditNote, baseFilename);
    }

    /**
     * Send invoice from XML string
     *
     * @param invoiceXml UBL XML string
     * @param invoiceNumber Invoice number for tracking
     * @param buyerOIB Buyer's OIB (will be prefixed with 9934:)
     * @param isCreditNote True if it's a credit note
     * @return Invoice reference ID from FINA
     */
    public String sendInvoiceFromXML(String invoiceXml, String invoiceNumber, String buyerOIB, boolean isCreditNote)
            throws Exception {
        // Uses the fixed base name "invoice", so repeated calls within one trace write the same
        // debug file path and Files.write replaces the earlier file.
        return sendInvoiceFromXML(invoiceXml, invoiceNumber, buyerOIB, isCreditNote, "invoice");
    }

    /**
     * Signs the XML, saves a debug copy, prefixes the buyer OIB (for example 12345678901 becomes
     * 9934:12345678901), sends it, and returns only the invoice id. A response whose status is not
     * "ACCEPTED" is turned into an exception.
     */
    public String sendInvoiceFromXML(String invoiceXml, String invoiceNumber, String buyerOIB, boolean isCreditNote, String baseFilename)
            throws Exception {
        // Logging the invoice number and XML length first means a failure in signing can still be
        // tied to the input in the logs.
        logger.info("Sending invoice: {}", invoiceNumber);
        logger.info("Invoice XML length: {} characters", invoiceXml.length());

        // Ensure debug directory exists
        File debugDir = new File("debug");
        // The mkdirs result is not checked. If the directory cannot be created, the only sign is
        // the warning logged when the debug write below fails.
        if (!debugDir.exists()) {
            debugDir.mkdirs();
        }

        // Sign the invoice XML using XMLDSig
        String signedInvoiceXml = xmlSigner.signUBLInvoice(invoiceXml);
        logger.info("Invoice XML signed");

        // Save debug file
        try {
            // With trace id "abc" and base name "inv1" the path becomes
            // debug/debug_abc_inv1_signed_invoice.xml. Without a trace id the "abc_" part is
            // dropped.
            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            String debugFile = "debug/debug_" + tracePrefix + baseFilename + "_signed_invoice.xml";
            // Errors here are caught and only logged, so a read-only working directory never stops
            // the invoice from being sent.
            Files.write(Paths.get(debugFile), signedInvoiceXml.getBytes("UTF-8"));
            logger.debug("Saved signed XML to {}", debugFile);
        } catch (Exception e) {
            logger.warn("Could not save debug file", e);
        }

        // Prefix buyer OIB with 9934: (FINA format)
        String buyerId = "9934:" + buyerOIB;

        // Send to FINA
        FinaSoapClient.InvoiceResponse response = soapClient.sendInvoice(
                invoiceNumber,
                buyerId,
                signedInvoiceXml,
                isCreditNote,
                baseFilename
        );

        // Reaching this line only means the SOAP call returned. Whether the invoice was accepted
        // is decided by the status check below.
        logger.info("Invoice sent successfully");
        logger.info("Status: {}", response.getStatus());
        logger.info("FINA Invoice ID: {}", response.getInvoiceId());

        // On rejection the provider's error text is both logged and carried in the exception
        // message, so callers receive an id only when the status is "ACCEPTED".
        if (!"ACCEPTED".equals(response.getStatus())) {
            logger.error("Invoice rejected: {}", response.getErrorMessage());
            throw new Exception("Invoice rejected: " + response.getErrorMessage());
        }

        return response.getInvoiceId();
    }

    /**
     * Check invoice status
     *
     * @param invoiceNumber Invoice number to check
     * @param year Invoice year
     */
    public void checkInvoiceStatus(String invoiceNumber, int year) throws Exception {
        // Log-only variant: nothing is returned, and exceptions from the SOAP call propagate
        // unchanged.
        logger.info("Checking status for invoice: {}", invoiceNumber);

        // The year is passed straight through, so the caller must supply the year the provider
        // needs to locate the invoice by number.
        FinaSoapClient.StatusResponse response = soapClient.getInvoiceStatus(invoiceNumber, year);

        logger.info("Invoice status: {}", response.getDocumentStatus());
        // The note is optional in the response and is printed only when present.
        if (response.getNote() != null) {
            logger.info("Note: {}", response.getNote());
        }
    }

    /**
     * Get invoice status and return full response
     *
     * @param invoiceNumber Invoice number to check
     * @param year Invoice year
     * @return Status response from FINA
     */
    public FinaSoapClient.StatusResponse getInvoiceStatus(String invoiceNumber, int year) throws Exception {
        // Same SOAP call as checkInvoiceStatus, but the full response is returned. runFinaClient
        // uses it to read the document status after a send.
        logger.info("Checking status for invoice: {}", invoiceNumber);

        return soapClient.getInvoiceStatus(invoiceNumber, year);
    }

    /**
     * Send invoice and return full response with IDs
     *
     * @param invoiceXml UBL XML string
     * @param invoiceNumber Invoice number for tracking
     * @param buyerOIB Buyer's OIB (will be prefixed with 9934: for FINA)
     * @param isCreditNote True if it's a credit note
     * @param baseFilename Base filename for debug output
     * @return Full invoice response from FINA
     */
    public FinaSoapClient.InvoiceResponse sendInvoiceWithResponse(String invoiceXml, String invoiceNumber,
                                                                    String buyerOIB, boolean isCreditNote, String baseFilename) throws Exception {
        // Performs the same sign, debug-dump, prefix and send steps as sendInvoiceFromXML, but
        // never throws on rejection. The caller must inspect the returned status, as runFinaClient
        // does.
        logger.info("Sending invoice: {}", invoiceNumber);
        logger.info("Invoice XML length: {} characters", invoiceXml.length());

        // Ensure debug directory exists
        File debugDir = new File("debug");
        if (!debugDir.exists()) {
            debugDir.mkdirs();
        }

        // Sign the invoice XML using XMLDSig
        String signedInvoiceXml = xmlSigner.signUBLInvoice(invoiceXml);
        logger.info("Invoice XML signed");

        // Save debug file
        try {
            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            String debugFile = "debug/debug_" + tracePrefix + baseFilename + "_signed_invoice.xml";
            Files.write(Paths.get(debugFile), signedInvoiceXml.getBytes("UTF-8"));
            logger.debug("Saved signed XML to {}", debugFile);
        } catch (Exception e) {
            logger.warn("Could not save debug file", e);
        }

        // Prefix buyer OIB with 9934: (FINA format)
        String buyerId = "9934:" + buyerOIB;

        // Send to FINA
        FinaSoapClient.InvoiceResponse response = soapClient.sendInvoice(
                invoiceNumber,
                buyerId,
                signedInvoiceXml,
                isCreditNote,
                baseFilename
        );

        // Unlike sendInvoiceFromXML, the outcome is only logged here, with the invoice id on
        // acceptance and the error message otherwise.
        logger.info("Invoice sent");
        logger.info("Status: {}", response.getStatus());
        if ("ACCEPTED".equals(response.getStatus())) {
            logger.info("FINA Invoice ID: {}", response.getInvoiceId());
        } else {
            logger.error("Invoice rejected: {}", response.getErrorMessage());
        }

        // The full response is returned so callers can read the status, invoice id, message id and
        // error message together.
        return response;
    }

    /**
     * Extract invoice number from UBL XML
     * Looks for the document-level <cbc:ID> element
     */
    private String extractInvoiceNumber(String xml) {
        // Tries four plain string strategies in order and returns the first non-empty hit,
        // trimmed. Any runtime exception, such as a bad substring range, yields "UNKNOWN" instead
        // of failing the send.
        try {
            // Look for cbc:ID after cbc:ProfileID
            // This is the invoice ID, not a signature ID
            int profileIdEnd = xml.indexOf("</cbc:ProfileID>");
            // Starting the search at the closing ProfileID tag means only cbc:ID elements after
            // that tag are considered.
            if (profileIdEnd != -1) {
                String afterProfileId = xml.substring(profileIdEnd);
                // If no <cbc:ID> follows, indexOf gives -1 and adding 8 gives 7, which the "> 8"
                // test below rejects.
                int idStart = afterProfileId.indexOf("<cbc:ID>") + 8;
                int idEnd = afterProfileId.indexOf("</cbc:ID>");

                // For "</cbc:ProfileID><cbc:ID>R-1/1/1</cbc:ID>" the open tag sits at 16, so
                // idStart is 24 and idEnd is 31, and the result is "R-1/1/1".
                if (idStart > 8 && idEnd > idStart) {
                    return afterProfileId.substring(idStart, idEnd).trim();
                }
            }

            // Fallback: look for a cbc:ID containing a slash (invoice number format)
            Pattern invoicePattern = Pattern.compile("<cbc:ID>([^<]*?/[^<]*?)</cbc:ID>");
            Matcher matcher = invoicePattern.matcher(xml);
            if (matcher.find()) {
                return matcher.group(1).trim();
            }

            // Next: find first cbc:ID after the UBL extensions (outside the signature)
            int extensionsEnd = xml.indexOf("</ext:UBLExtensions>");
            if (extensionsEnd != -1) {
                String afterExtensions = xml.substring(extensionsEnd);
                int idStart = afterExtensions.indexOf("<cbc:ID>") + 8;
                int idEnd = afterExtensions.indexOf("</cbc:ID>");

                if (idStart > 8 && idEnd > idStart) {
                    return afterExtensions.substring(idStart, idEnd).trim();
                }
            }

            // If all else fails, return the first cbc:ID we find
            int start = xml.indexOf("<cbc:ID>") + 8;
            int end = xml.indexOf("</cbc:ID>");
            if (start > 8 && end > start) {
                return xml.substring(start, end).trim();
            }

            // "UNKNOWN" is also returned when the document has no cbc:ID at all. runFinaClient
            // does not check for it and sends the invoice under that number.
            return "UNKNOWN";
        } catch (Exception e) {
            logger.warn("Could not extract invoice number from XML", e);
            return "UNKNOWN";
        }
    }

    /**
     * Extract buyer OIB from UBL XML
     */
    private String extractBuyerOIB(String xml) {
        // Restricts every search to the AccountingCustomerParty block and tries five forms in a
        // fixed order, returning the first value that cleanOib accepts. A null result makes
        // runFinaClient abort before sending.
        try {
            // Look for AccountingCustomerParty (buyer information)
            int customerStart = xml.indexOf("<cac:AccountingCustomerParty>");
            if (customerStart == -1) {
                logger.warn("AccountingCustomerParty not found in XML");
                return null;
            }

            // Searching from customerStart makes sure the closing tag belongs to this block and
            // not to an earlier element.
            int customerEnd = xml.indexOf("</cac:AccountingCustomerParty>", customerStart);
            // An unclosed customer element extends the block to the end of the document instead of
            // failing.
            if (customerEnd == -1) customerEnd = xml.length();

            String customerBlock = xml.substring(customerStart, customerEnd);

            // Look for a value with schemeID="9934" (Croatian OIB scheme in UBL)
            String oib = extractOibFromScheme(customerBlock, "schemeID=\"9934\">");
            // This matches only an element whose schemeID attribute is last and directly followed
            // by ">", and only its first occurrence. A null return can mean either absent or
            // invalid.
            if (oib != null) return oib;

            // Also try the HR:VAT scheme
            oib = extractOibFromScheme(customerBlock, "schemeID=\"HR:VAT\">");
            if (oib != null) return oib;

            // Look for EndpointID pattern with 9934
            Pattern pattern9934 = Pattern.compile("EndpointID[^>]*schemeID=\"9934\"[^>]*>([^<]+)</");
            // The regex allows other attributes before and after schemeID, so it catches
            // EndpointID forms that the exact-string search above misses.
            Matcher matcher9934 = pattern9934.matcher(customerBlock);
            if (matcher9934.find()) {
                oib = cleanOib(matcher9934.group(1));
                if (oib != null) return oib;
            }

            // Look for PartyIdentification/ID
            Pattern patternPartyId = Pattern.compile("<cac:PartyIdentification>\\s*<cbc:ID[^>]*>([^<]+)</cbc:ID>");
            // The \s* allows line breaks between the two tags. The cbc:ID may carry attributes,
            // but cac:PartyIdentification must appear without any.
            Matcher matcherPartyId = patternPartyId.matcher(customerBlock);
            if (matcherPartyId.find()) {
                oib = cleanOib(matcherPartyId.group(1));
                if (oib != null) return oib;
            }

            // Look for CompanyID as last resort
            Pattern patternCompanyId = Pattern.compile("<cbc:CompanyID[^>]*>([^<]+)</cbc:CompanyID>");
            // CompanyID values such as "HR12345678901" are reduced to the 11 digits by cleanOib.
            Matcher matcherCompanyId = patternCompanyId.matcher(customerBlock);
            if (matcherCompanyId.find()) {
                oib = cleanOib(matcherCompanyId.group(1));
                if (oib != null) return oib;
            }

            logger.warn("Could not find buyer OIB in any known format");
            // Every strategy either found nothing or found a value without exactly 11 digits.
            return null;
        } catch (Exception e) {
            logger.warn("Could not extract buyer OIB from XML", e);
            return null;
        }
    }

    /**
     * Extract OIB from a schemeID pattern in XML
     */
    private String extractOibFromScheme(String block, String schemePattern) {
        // For `<cbc:EndpointID schemeID="9934">12345678901</cbc:EndpointID>` idStart moves past
        // the pattern, idEnd is the next "<", and the 11-digit text between them goes to cleanOib.
        // An empty value gives idEnd equal to idStart and returns null.
        int idStart = block.indexOf(schemePattern);
        if (idStart != -1) {
            idStart += schemePattern.length();
            int idEnd = block.indexOf("<", idStart);
            if (idEnd > idStart) {
                return cleanOib(block.substring(idStart, idEnd));
            }
        }
        return null;
    }

    /**
     * Clean and validate OIB - removes country code prefix if present
     *
     * @param rawOib Raw OIB string that may contain prefix like "HR12345678901"
     * @return Clean 11-digit OIB or null if invalid
     */
    private String cleanOib(String rawOib) {
        // Returns either exactly 11 ASCII digits or null, so callers can test the result with a
        // null check alone.
        if (rawOib == null) return null;

        // Trimming happens before the prefix check, so leading whitespace does not hide an "HR"
        // prefix.
        String oib = rawOib.trim();

        // Handle format like "HR12345678901" - extract the numeric part after country code
        if (oib.toUpperCase().startsWith("HR")) {
            // The first two characters are dropped whatever their case, so "hr12345678901" is
            // handled too.
            oib = oib.substring(2);
        }

        // Validate it's 11 digits
        if (oib.matches("\\d{11}")) {
            return oib;
        }

        // If not exactly 11 digits, try extracting just the digits
        String digitsOnly = oib.replaceAll("[^0-9]", "");
        // This rescues formatted values: "HR 12345678901" becomes " 12345678901", which fails the
        // strict test, but its digits number exactly 11. "123-456-789 01" is accepted the same
        // way.
        if (digitsOnly.length() == 11) {
            return digitsOnly;
        }

        // Values with 10 or 12 digits after stripping are rejected rather than truncated or
        // padded.
        return null;
    }

    /**
     * Extract supplier OIB from UBL XML
     */
    private String extractSupplierOIB(String xml) {
        // Works like extractBuyerOIB on the AccountingSupplierParty block, but with three
        // strategies only and no logging when the block is absent.
        try {
            // Look for the AccountingSupplierParty element
            int supplierStart = xml.indexOf("<cac:AccountingSupplierParty>");
            if (supplierStart == -1) {
                return null;
            }

            // A missing closing tag again extends the block to the end of the document.
            int supplierEnd = xml.indexOf("</cac:AccountingSupplierParty>", supplierStart);
            if (supplierEnd == -1) supplierEnd = xml.length();

            String supplierBlock = xml.substring(supplierStart, supplierEnd);

            // Try the 9934 and HR:VAT schemes first
            String oib = extractOibFromScheme(supplierBlock, "schemeID=\"9934\">");
            if (oib != null) return oib;

            oib = extractOibFromScheme(supplierBlock, "schemeID=\"HR:VAT\">");
            if (oib != null) return oib;

            // Try PartyIdentification/ID
            // Format: <cac:PartyIdentification><cbc:ID>OIB</cbc:ID></cac:PartyIdentification>
            Pattern pattern = Pattern.compile("<cac:PartyIdentification>\\s*<cbc:ID[^>]*>([^<]+)</cbc:ID>");
            Matcher matcher = pattern.matcher(supplierBlock);
            if (matcher.find()) {
                // The cleanOib result is returned directly, so an invalid PartyIdentification
                // value gives null without trying any further form.
                return cleanOib(matcher.group(1));
            }

            return null;
        } catch (Exception e) {
            logger.warn("Could not extract supplier OIB from XML", e);
            return null;
        }
    }

    /**
     * Print usage information
     */
    private static void printUsage() {
        // Builds the default path from user.home with the platform separator so the help text
        // shows the real location on each OS.
        String defaultConfigPath = System.getProperty("user.home") + File.separator + ".fina-eracun" + File.separator + "config.properties";
        // Help goes to stderr, keeping stdout free for the JSON or KEY=VALUE output that scripts
        // read.
        System.err.println("Usage: fina-eracun-client [OPTIONS]");
        System.err.println();
        System.err.println("Send invoice:");
        System.err.println("  -xml <path>        Path to UBL XML invoice file");
        System.err.println();
        System.err.println("Check status (Posta/MER only):");
        System.err.println("  -status <id>       Check status of a previously sent document by ID");
        System.err.println();
        System.err.println("Options:");
        System.err.println("  -config <path>     Path to configuration file (optional)");
        System.err.println("                     Default: " + defaultConfigPath);
        System.err.println("  -provider <name>   Override provider: FINA, POSTA, or MER");
        System.err.println("  -creditnote        Mark as credit note (default: invoice)");
        System.err.println("  -test              Test connection before sending");
        System.err.println("  --wait             Wait for final fiscalization status (Posta/MER)");
        System.err.println("                     Without this flag, returns immediately after send");
        System.err.println("  --polls <n>        Number of poll attempts (1-10, default 3) (Posta/MER)");
        System.err.println("  --extended         With -status (MER): full poll with fiscalization check");
        System.err.println("  --json             Output results in JSON format (for automation)");
        System.err.println("  -help              Show this help message");
        System.err.println();
        System.err.println("Exit codes:");
        System.err.println("  0 - Success (invoice sent, or fiscalized if --wait)");
        System.err.println("  1 - Error (configuration, network, or send failed)");
        System.err.println("  2 - Pending (--wait timeout, status not final yet)");
        System.err.println("  3 - Rejected (fiscalization explicitly failed)");
        System.err.println();
        System.err.println("Examples:");
        System.err.println("  # Send invoice using default config");
        System.err.println("  fina-eracun-client -xml invoice.xml");
        System.err.println();
        System.err.println("  # Send and wait for fiscalization confirmation");
        System.err.println("  fina-eracun-client -xml invoice.xml --wait");
        System.err.println();
        System.err.println("  # Check status of previously sent document");
        System.err.println("  fina-eracun-client -status abc123-document-id");
        System.err.println();
        System.err.println("  # Send via Posta provider");
        System.err.println("  fina-eracun-client -xml invoice.xml -provider POSTA");
        System.err.println();
        System.err.println("  # Use custom config file");
        System.err.println("  fina-eracun-client -config /path/to/config.properties -xml invoice.xml");
        System.err.println();
    }

    /**
     * Holds parsed command line arguments
     */
    private static class CommandLineArgs {
        /**
         * These defaults apply when an option is absent. Only -help, an unknown option or a
         * missing value stops parsing early.
         */
        String configPath = null;
        String xmlPath = null;
        String providerOverride = null;
        boolean isCreditNote = false;
        boolean testConnection = false;
        boolean showHelp = false;
        /**
         * Used only by the Posta and MER send paths. The FINA path always does one status check
         * after an accepted send.
         */
        boolean waitForStatus = false;  // If true, poll for final fiscalization status
        String statusDocumentId = null;  // If set, check status of this document instead of sending
        boolean jsonOutput = false;  // If true, output results in JSON format
        /**
         * The -1 sentinel is never applied, because the run methods only override the configured
         * attempt count when this value is above 0.
         */
        int pollCount = -1;  // Number of poll attempts (-1 = use config default)
        /**
         * Read only by runMerStatusCheck. Posta status checks always poll fully.
         */
        boolean extendedStatus = false;  // MER-specific: if true, use full poll with fiscalization check

        /**
         * Parse command line arguments
         *
         * @param args Command line arguments
         * @return Parsed arguments
         * @throws IllegalArgumentException if required argument value is missing
         */
        static CommandLineArgs parse(String[] args) {
            // Options may appear in any order, and a repeated option simply overwrites the earlier
            // value.
            CommandLineArgs result = new CommandLineArgs();

            // Options that take a value advance i with ++i, so the value is consumed and not
            // parsed as an option on the next pass.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];

                if ("-help".equals(arg) || "--help".equals(arg) || "-h".equals(arg)) {
                    result.showHelp = true;
                } else if ("-xml".equals(arg)) {
                    // Only the end of the array is checked, so in "-xml -test" the string "-test"
                    // becomes the XML path.
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException("Missing value for -xml option");
                    }
                    // The path is stored as given. Existence and content are checked later by
                    // validateXmlFile.
                    result.xmlPath = args[++i];
                } else if ("-config".equals(arg)) {
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException("Missing value for -config option");
                    }
                    result.configPath = args[++i];
                } else if ("-provider".equals(arg)) {
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException("Missing value for -provider option");
                    }
                    // Uppercasing lets "posta" or "mer" work. The value is not checked here but
                    // later by InvoiceProvider.fromString.
                    result.providerOverride = args[++i].toUpperCase();
                } else if ("-creditnote".equals(arg)) {
                    result.isCreditNote = true;
                } else if ("-test".equals(arg)) {
                    result.testConnection = true;
                } else if ("--wait".equals(arg) || "-wait".equals(arg)) {
                    result.waitForStatus = true;
                } else if ("--json".equals(arg) || "-json".equals(arg)) {
                    result.jsonOutput = true;
                } else if ("-status".equals(arg)) {
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException("Missing document ID for -status option");
                    }
                    result.statusDocumentId = args[++i];
                } else if ("--extended".equals(arg)) {
                    result.extendedStatus = true;
                } else if ("--polls".equals(arg) || "-polls".equals(arg)) {
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException("Missing value for --polls option");
                    }
                    // A non-numeric value throws NumberFormatException, which is a subclass of
                    // IllegalArgumentException, so main reports it like any other parse error.
                    int n = Integer.parseInt(args[++i]);
                    // Out-of-range values are clamped rather than rejected: 0 becomes 1 and 25
                    // becomes 10.
                    if (n < 1) n = 1;
                    if (n > 10) n = 10;
                    result.pollCount = n;
                } else {
                    // Anything unrecognised, including stray positional arguments, aborts parsing.
                    // main then prints the message and the usage text and exits with 1.
                    throw new IllegalArgumentException("Unknown option: " + arg);
                }
            }

            return result;
        }

        /**
         * Check if running in status check mode
         */
        boolean isStatusCheckMode() {
            // main checks this first, so when -status is given any -xml value is neither validated
            // nor used.
            return statusDocumentId != null;
        }
    }

    /**
     * Validate XML file for sending invoice
     * Checks: file exists, is not directory, can be read, has .xml extension, contains XML content
     *
     * @param xmlPath Path to XML file
     * @throws Exception if validation fails with specific error message
     */
    private static void validateXmlFile(String xmlPath) throws Exception {
        // Checks run from cheapest to most expensive, and the first failure throws with a message
        // that already starts with "ERROR:".
        if (xmlPath == null || xmlPath.isEmpty()) {
            throw new Exception("ERROR: No XML file specified. Use -xml option to specify the invoice file.");
        }

        File xmlFile = new File(xmlPath);

        // Check if file exists
        if (!xmlFile.exists()) {
            throw new Exception("ERROR: XML file not found: " + xmlPath);
        }

        // Check if it's a directory
        if (!xmlFile.isFile()) {
            throw new Exception("ERROR: Path is not a file: " + xmlPath);
        }

        // Check if file is readable
        if (!xmlFile.canRead()) {
            throw new Exception("ERROR: Cannot read XML file: " + xmlPath);
        }

        // Check file extension
        String fileName = xmlFile.getName().toLowerCase();
        // Lower-casing the name makes ".XML" pass as well.
        if (!fileName.endsWith(".xml")) {
            throw new Exception("ERROR: File does not appear to be an XML file: " + xmlPath +
                    "\nExpected file extension: .xml");
        }

        // Check if file content starts with XML declaration or root element
        try {
            // The whole file is read to inspect its start, and the later send step reads it again.
            String content = new String(Files.readAllBytes(xmlFile.toPath()), "UTF-8");
            content = content.trim();

            // Any content whose first non-whitespace character is "<" passes, so this only catches
            // files that plainly are not markup, not malformed XML.
            if (!content.startsWith("<?xml") && !content.startsWith("<")) {
                throw new Exception("ERROR: File does not contain valid XML content: " + xmlPath);
            }
        } catch (IOException e) {
            // Only IOException is wrapped here. The Exception thrown above is not an IOException,
            // so it passes through with its own message.
            throw new Exception("ERROR: Failed to read XML file: " + xmlPath + "\n" + e.getMessage());
        }
    }

    /**
     * Main entry point
     *
     * Usage: fina-eracun-client [options] -xml <path>
     *
     * Options:
     *   -help              Show help message
     *   -config <path>     Path to configuration file (optional, uses default if not specified)
     *   -xml <path>        Path to the UBL XML invoice file
     *   -creditnote        Send as credit note (default: invoice)
     *   -test              Test connection before sending
     *   -provider <name>   Override provider (FINA, POSTA, MER)
     *
     * Default config location:
     *   Windows: %USERPROFILE%\.fina-eracun\config.properties
     *   Linux/Mac: ~/.fina-eracun/config.properties
     */
    public static void main(String[] args) {
        // Start new trace for this run
        String traceId = AppLogger.startTrace();
        // The trace is started before parsing so that even argument errors and the final error
        // report share one trace id.
        logger.info("=== FINA e-Racun Client Started === (TraceID: {})", traceId);
        CommandLineArgs cmdArgs = null;

        // Parse command line arguments
        try {
            // On a parse error the message and usage are printed and the process exits with 1, so
            // cmdArgs is not null after this block.
            cmdArgs = CommandLineArgs.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println("ERROR: " + e.getMessage());
            System.err.println();
            printUsage();
            System.exit(1);
            return;
        }

        // Show usage if help requested or no arguments provided
        if (cmdArgs.showHelp || args.length == 0) {
            printUsage();
            // Running with no arguments is treated as an error and exits with 1, while an explicit
            // help request exits with 0.
            System.exit(args.length == 0 ? 1 : 0);
            return;
        }

        try {
            // Status check mode - validate different inputs
            if (cmdArgs.isStatusCheckMode()) {
                // Status mode needs no file, so validation is skipped. Whether the provider
                // supports -status is checked later per provider.
                logger.info("Status check mode for document: {}", cmdArgs.statusDocumentId);
            } else {
                // Validate XML file before proceeding with send invoice operation
                if (cmdArgs.xmlPath == null) {
                    // Caught by the outer handler, which prints it and exits with 1.
                    throw new Exception("XML invoice file not specified. Use -xml option.");
                }
                validateXmlFile(cmdArgs.xmlPath);
            }

            // Initialize ConfigManager
            ConfigManager configManager = null;

            // If custom config path specified, load directly from file
            if (cmdArgs.configPath != null) {
                // With -config the run is always FINA: -provider is not consulted on this branch,
                // and status mode is refused.
                logger.info("Loading configuration from file: {}", cmdArgs.configPath);
                if (cmdArgs.isStatusCheckMode()) {
                    System.err.println("ERROR: -status option is only available for Posta/MER providers");
                    System.exit(1);
                    return;
                }
                FinaConfig config = FinaConfig.fromProperties(cmdArgs.configPath);
                AppLogger.setProvider(InvoiceProvider.FINA.name());
                // A non-zero code ends the process at once. A zero code falls through to the
                // success log, and main returns normally with exit status 0.
                int finaExitCode = runFinaClient(config, cmdArgs);
                if (finaExitCode != 0) {
                    System.exit(finaExitCode);
                    return;
                }
            } else {
                // Load from default config location
                configManager = new ConfigManager();

                // Check if configured
                if (!configManager.isConfigured()) {
                    // The configuration must already exist, either from the GUI or from -config.
                    // Nothing here creates one.
                    System.err.println("ERROR: No configuration found.");
                    System.err.println("Please configure the application using the GUI first, or specify -config option.");
                    System.err.println("Configuration location: " + configManager.getConfigFilePath());
                    System.exit(1);
                    return;
                }

                // Determine which provider to use
                InvoiceProvider provider;
                if (cmdArgs.providerOverride != null) {
                    // The override takes precedence over the provider stored in the configuration.
                    provider = InvoiceProvider.fromString(cmdArgs.providerOverride);
                    logger.info("Using provider override: {}", provider);
                } else {
                    provider = configManager.getProvider();
                }

                // Recorded in the logging context before any provider-specific work, so every
                // later log line carries the provider name.
                AppLogger.setProvider(provider.name());
                logger.info("Using provider: {}", provider.getDisplayName());
                // Logged for diagnosis only. Environment selection is left to the provider configs
                // loaded below.
                logger.info("Environment: {}", configManager.isDemoEnvironment() ? "DEMO" : "PRODUCTION");

                int exitCode = 0;

                // Run the appropriate client based on provider
                switch (provider) {
                    case FINA:
                        // FINA has no status-check path here, so -status with this provider exits
                        // with 1 before any connection is made.
                        if (cmdArgs.isStatusCheckMode()) {
                            System.err.println("ERROR: -status option is only available for Posta/MER providers");
                            System.exit(1);
                            return;
                        }
                        FinaConfig finaConfig = configManager.loadFinaConfig();
                        exitCode = runFinaClient(finaConfig, cmdArgs);
                        if (exitCode != 0) {
                            System.exit(exitCode);
                            return;
                        }
                        break;
                    case POSTA:
                        // Only codes 1, 2 and 3 end the process here. Code 0 breaks out to the
                        // success log.
                        SveRacunConfig sveRacunConfig = configManager.loadSveRacunConfig();
                        exitCode = runSveRacunClient(sveRacunConfig, cmdArgs);
                        if (exitCode != 0) {
                            System.exit(exitCode);
                            return;
                        }
                        break;
                    case MER:
                        // The MER config object is handed to runMojEracunClient, which may change
                        // its poll attempt count before using it.
                        MojEracunConfig merConfig = configManager.loadMojEracunConfig();
                        exitCode = runMojEracunClient(merConfig, cmdArgs);
                        if (exitCode != 0) {
                            System.exit(exitCode);
                            return;
                        }
                        break;
                    default:
                        // Reached only if InvoiceProvider has a value without a case above. It
                        // lands in the catch block and exits with 1.
                        throw new Exception("Unknown provider: " + provider);
                }
            }

            // Logged only when the chosen run method returned 0.
            logger.info("=== All operations completed successfully! === (TraceID: {})", traceId);

        } catch (Exception e) {
            // Failures from validation, config loading, initialization or sending all end here
            // with exit code 1. The pending and rejected codes come only from the run methods'
            // return values.
            logger.error("ERROR: Application failed (TraceID: {})", traceId, e);

            // Output error in JSON format if requested
            if (cmdArgs != null && cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("error", e.getMessage());
                json.put("traceId", traceId);
                json.put("exitCode", 1);
                System.out.println(json.toString(2));
            } else {
                System.err.println();
                System.err.println("ERROR: " + e.getMessage());
                System.err.println("TraceID: " + traceId + " (check logs for details)");
            }

            // Any exception always ends with exit code 1, even when the JSON above was printed.
            System.exit(1);
        } finally {
            // Always clean up trace context
            AppLogger.endTrace();
        }
    }

    /**
     * Run FINA client with given configuration
     * @return 0 on success, 1 on failure
     */
    private static int runFinaClient(FinaConfig config, CommandLineArgs cmdArgs) throws Exception {
        // Initializes the client, optionally tests the connection, extracts the invoice number and
        // buyer OIB from the file, sends, then runs one status check if the send was accepted. It
        // returns 0 when accepted and 1 otherwise.
        AppLogger.setOperation("INIT_FINA");

        // Initialize client
        logger.info("Initializing FINA e-Racun client...");
        FinaEracunClient client = new FinaEracunClient(config);
        // Certificate and SOAP setup failures propagate to main and give exit code 1.
        client.initialize();

        // Test connection if requested
        if (cmdArgs.testConnection) {
            AppLogger.setOperation("TEST_CONNECTION");
            logger.info("Testing connection...");
            // A failed test stops the run before any invoice is sent.
            if (!client.testConnection()) {
                throw new Exception("Connection test failed. Please check your configuration.");
            }
            logger.info("Connection test successful!");
        }

        // Read and parse the XML to extract invoice info
        File xmlFile = new File(cmdArgs.xmlPath);
        // The file was already validated in main. It is read again here, as UTF-8, for extraction
        // and sending.
        String xmlContent = new String(Files.readAllBytes(xmlFile.toPath()), "UTF-8");

        // Extract invoice number and buyer OIB from the XML
        String invoiceNumber = client.extractInvoiceNumber(xmlContent);
        // Both values come from plain text searches of the raw XML, not from an XML parser.
        String buyerOIB = client.extractBuyerOIB(xmlContent);

        // Tags later log lines with the extracted number, which may be "UNKNOWN".
        AppLogger.setInvoiceNumber(invoiceNumber);
        logger.info("Extracted invoice number: {}", invoiceNumber);
        logger.info("Extracted buyer OIB: {}", buyerOIB);

        // A missing buyer OIB aborts the run, while an "UNKNOWN" invoice number is allowed
        // through.
        if (buyerOIB == null) {
            throw new Exception("Could not extract buyer OIB from XML. Please check XML format.");
        }

        // Send the invoice
        AppLogger.setOperation("SEND_INVOICE");
        logger.info("Sending {} to FINA...", cmdArgs.isCreditNote ? "credit note" : "invoice");
        // The same case-insensitive ".xml" stripping as elsewhere, so debug files are named after
        // the input file.
        String baseFilename = xmlFile.getName();
        if (baseFilename.toLowerCase().endsWith(".xml")) {
            baseFilename = baseFilename.substring(0, baseFilename.length() - 4);
        }
        FinaSoapClient.InvoiceResponse response = client.sendInvoiceWithResponse(
                xmlContent,
                invoiceNumber,
                buyerOIB,
                cmdArgs.isCreditNote,
                baseFilename
        );

        // Check status immediately after sending (if accepted)
        FinaSoapClient.StatusResponse statusResponse = null;
        // The status check runs only for accepted sends. A rejected send skips it and goes
        // straight to output.
        if ("ACCEPTED".equals(response.getStatus())) {
            logger.info("Invoice sent successfully!");
            logger.info("FINA Invoice ID: {}", response.getInvoiceId());

            // Wait a moment for FINA to process
            AppLogger.setOperation("CHECK_STATUS");
            // A fixed two-second pause before the status query. It is not configurable and has no
            // retry.
            Thread.sleep(2000);

            // Check status
            statusResponse = client.getInvoiceStatus(
                    invoiceNumber,
                    Year.now().getValue()
            );
            // The status query uses the current calendar year, and an exception from it propagates
            // to main as exit code 1.
            logger.info("Document status: {}", statusResponse.getDocumentStatus());
        }

        // Output results
        if (cmdArgs.jsonOutput) {
            JSONObject json = new JSONObject();
            // success mirrors the send status only. The document status is reported but does not
            // change success or the exit code.
            json.put("success", "ACCEPTED".equals(response.getStatus()));
            json.put("provider", "FINA");
            json.put("invoiceNumber", invoiceNumber);
            json.put("buyerOIB", buyerOIB);
            json.put("status", response.getStatus());
            json.put("traceId", AppLogger.getTraceId());

            // The provider ids and the document status are added only on acceptance, and the error
            // message only on rejection.
            if ("ACCEPTED".equals(response.getStatus())) {
                json.put("finaInvoiceId", response.getInvoiceId());
                json.put("messageId", response.getMessageId());
                json.put("exitCode", 0);

                if (statusResponse != null) {
                    json.put("documentStatus", statusResponse.getDocumentStatus());
                    if (statusResponse.getNote() != null) {
                        json.put("note", statusResponse.getNote());
                    }
                }
            } else {
                json.put("error", response.getErrorMessage());
                json.put("exitCode", 1);
            }

            // Pretty-printed with an indent of 2 on stdout, as in every other JSON output of this
            // tool.
            System.out.println(json.toString(2));
        } else {
            // In text mode, success goes to stdout and the rejection message to stderr.
            if ("ACCEPTED".equals(response.getStatus())) {
                System.out.println("Invoice sent successfully!");
                System.out.println("FINA Invoice ID: " + response.getInvoiceId());
                if (statusResponse != null) {
                    System.out.println("Document Status: " + statusResponse.getDocumentStatus());
                }
            } else {
                System.err.println("ERROR: Invoice rejected: " + response.getErrorMessage());
            }
        }

        // This is the same status test used for the JSON success field, so the exit code and the
        // JSON always agree.
        return "ACCEPTED".equals(response.getStatus()) ? 0 : 1;
    }

    /**
     * Run SveRacun (Posta) client with given configuration
     * @return Exit code: 0=success, 1=error, 2=pending, 3=rejected
     */
    private static int runSveRacunClient(SveRacunConfig config, CommandLineArgs cmdArgs) throws Exception {
        // Applies the optional --polls override, initializes the Posta client, optionally tests
        // the connection, then either checks an existing document or sends the file.
        AppLogger.setOperation("INIT_SVERACUN");

        // Apply -polls CLI override
        if (cmdArgs.pollCount > 0) {
            // This changes the config object in place, so later poll calls use the CLI attempt
            // count.
            config.setPollMaxAttempts(cmdArgs.pollCount);
        }

        // Initialize client
        logger.info("Initializing SveRacun client...");
        SveRacunClient client = new SveRacunClient(config);
        // Failures propagate to main and give exit code 1.
        client.initialize();

        // Test connection if requested
        if (cmdArgs.testConnection) {
            AppLogger.setOperation("TEST_CONNECTION");
            logger.info("Testing connection...");
            if (!client.testConnection()) {
                throw new Exception("Connection test failed. Please check your configuration.");
            }
            logger.info("Connection test successful!");
        }

        // Status check mode - check status of existing document
        if (cmdArgs.isStatusCheckMode()) {
            // A status check still goes through initialization and any requested connection test
            // first.
            return runStatusCheck(client, cmdArgs.statusDocumentId, config, cmdArgs);
        }

        // Send invoice mode
        return runSendInvoice(client, cmdArgs, config);
    }

    /**
     * Run status check for an existing document
     * @return Exit code based on fiscalization status
     */
    private static int runStatusCheck(SveRacunClient client, String documentId, SveRacunConfig config, CommandLineArgs cmdArgs) {
        // Always runs a full poll through pollForFinalStatus. The result's exit code becomes the
        // process exit code.
        AppLogger.setOperation("CHECK_STATUS");
        logger.info("Checking status for document: {}", documentId);

        // Use pollForFinalStatus which handles the full flow
        SveRacunClient.PollResult result = client.pollForFinalStatus(documentId, "status_check");

        // fiscalized and success both come from isSuccess(), so the two fields always have the
        // same value.
        if (cmdArgs.jsonOutput) {
            JSONObject json = new JSONObject();
            json.put("success", result.isSuccess());
            json.put("documentId", documentId);
            json.put("status", result.getMessage());
            json.put("fiscalized", result.isSuccess());
            json.put("pending", result.isPending());
            json.put("exitCode", result.getExitCode());
            json.put("provider", "POSTA");
            json.put("traceId", AppLogger.getTraceId());

            // Internal and external status details are added only when the poll obtained a status
            // response.
            if (result.getStatusResponse() != null) {
                SveRacunClient.StatusResponse statusResponse = result.getStatusResponse();
                json.put("internalStatus", statusResponse.getInternalStatus());
                json.put("externalStatus", statusResponse.getExternalStatus());
                if (statusResponse.isUndeliverable()) {
                    json.put("undeliverable", true);
                    // Marks the case where the poll succeeded but the recipient could not be
                    // reached electronically.
                    json.put("note", "Recipient not on AMS - invoice fiscalized but not delivered electronically");
                }
            }

            System.out.println(json.toString(2));
        } else {
            // Text-mode output goes to stdout, including the exit code line, so a caller can read
            // it without parsing logs.
            System.out.println("Document ID: " + documentId);
            System.out.println("Status: " + result.getMessage());

            if (result.getStatusResponse() != null) {
                SveRacunClient.StatusResponse statusResponse = result.getStatusResponse();
                System.out.println("Internal Status: " + statusResponse.getInternalStatus());
                System.out.println("External Status: " + statusResponse.getExternalStatus());

                if (statusResponse.isUndeliverable()) {
                    System.out.println("Note: Recipient not on AMS - invoice fiscalized but not delivered electronically");
                }
            }

            System.out.println("Exit Code: " + result.getExitCode());
        }

        // The exit code comes from the poll result: 0 for success, 2 for pending, 3 for rejected,
        // as described in the usage text.
        return result.getExitCode();
    }

    /**
     * Run invoice send operation
     * @return Exit code based on fiscalization status (0=success/fiscalized, 1=error, 2=pending, 3=rejected)
     */
    private static int runSendInvoice(SveRacunClient client, CommandLineArgs cmdArgs, SveRacunConfig config) throws Exception {
        // Read the XML file
        File xmlFile = new File(cmdArgs.xmlPath);
        // Posta receives the raw file content unsigned. Only the FINA path signs the XML.
        String xmlContent = new String(Files.readAllBytes(xmlFile.toPath()), "UTF-8");

        String baseFilename = xmlFile.getName();
        if (baseFilename.toLowerCase().endsWith(".xml")) {
            baseFilename = baseFilename.substring(0, baseFilename.length() - 4);
        }
        // Posta does not parse the XML, so the file base name stands in as the invoice number in
        // the log context.
        AppLogger.setInvoiceNumber(baseFilename);

        // Send the invoice
        AppLogger.setOperation("SEND_INVOICE");
        logger.info("Sending invoice to SveRacun...");
        // The original file name is passed along with the base name used for debug output.
        SveRacunClient.SendResponse response = client.sendInvoice(xmlContent, xmlFile.getName(), baseFilename);

        // In JSON mode a failed send returns 1 after printing. Otherwise it throws, and main
        // prints the error and exits with 1.
        if (!response.isSuccess()) {
            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("error", response.getErrorMessage());
                json.put("provider", "POSTA");
                json.put("traceId", AppLogger.getTraceId());
                json.put("exitCode", 1);
                System.out.println(json.toString(2));
                return 1;
            }
            throw new Exception("Invoice rejected: " + response.getErrorMessage());
        }

        logger.info("Invoice sent successfully!");
        logger.info("Document ID: {}", response.getDocumentId());

        // Quick mode (default) - return immediately after send
        if (!cmdArgs.waitForStatus) {
            // Exit code 0 here means only that the send succeeded. Fiscalization is left to --wait
            // or a later -status call.
            logger.info("Quick mode: returning immediately (use --wait to poll for final status)");

            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("documentId", response.getDocumentId());
                json.put("status", "SENT");
                json.put("fiscalized", false);
                json.put("pending", true);
                json.put("provider", "POSTA");
                json.put("traceId", AppLogger.getTraceId());
                json.put("exitCode", 0);
                json.put("note", "Use --wait to poll for final status or -status to check later");
                System.out.println(json.toString(2));
            } else {
                // A KEY=VALUE line for scripts. The id can be passed to -status later.
                System.out.println("DOCUMENT_ID=" + response.getDocumentId());
            }

            return 0; // Success - invoice was sent
        }

        // Wait mode - poll for final fiscalization status
        AppLogger.setOperation("POLL_STATUS");
        // Sleeps for the configured initial delay before the first poll. The attempt count comes
        // from the config, possibly overridden by --polls.
        logger.info("Wait mode: polling for final fiscalization status...");

        // Initial delay before first poll (configurable)
        Thread.sleep(config.getPollInitialDelayMs());

        // Poll with configured number of attempts
        SveRacunClient.PollResult pollResult = client.pollForFinalStatus(response.getDocumentId(), baseFilename);

        // Posta responses use the key documentId, while the MER paths use electronicId.
        if (cmdArgs.jsonOutput) {
            JSONObject json = new JSONObject();
            json.put("success", pollResult.isSuccess());
            json.put("documentId", response.getDocumentId());
            json.put("status", pollResult.getMessage());
            json.put("fiscalized", pollResult.isSuccess());
            json.put("pending", pollResult.isPending());
            json.put("provider", "POSTA");
            json.put("traceId", AppLogger.getTraceId());
            json.put("exitCode", pollResult.getExitCode());

            if (pollResult.getStatusResponse() != null) {
                SveRacunClient.StatusResponse statusResponse = pollResult.getStatusResponse();
                json.put("internalStatus", statusResponse.getInternalStatus());
                json.put("externalStatus", statusResponse.getExternalStatus());
                if (statusResponse.isUndeliverable()) {
                    json.put("undeliverable", true);
                    json.put("note", "Recipient not on AMS - invoice fiscalized but not delivered electronically");
                }
            }

            // JSONObject.put replaces an existing key, so for a pending result this note replaces
            // the undeliverable note set above.
            if (pollResult.isPending()) {
                json.put("note", "Use -status " + response.getDocumentId() + " to check again later");
            }

            System.out.println(json.toString(2));
        } else {
            // The text mode prints KEY=VALUE lines on stdout and leaves the outcome word to the
            // log.
            System.out.println("DOCUMENT_ID=" + response.getDocumentId());
            System.out.println("FISCALIZATION_STATUS=" + pollResult.getMessage());

            if (pollResult.isSuccess()) {
                logger.info("Fiscalization: SUCCESS");
                if (pollResult.getStatusResponse() != null && pollResult.getStatusResponse().isUndeliverable()) {
                    System.out.println("NOTE=Recipient not on AMS - invoice fiscalized but not delivered electronically");
                }
            } else if (pollResult.isPending()) {
                logger.warn("Fiscalization: PENDING (timeout reached, status not final)");
                System.out.println("NOTE=Use -status " + response.getDocumentId() + " to check again later");
            } else {
                logger.warn("Fiscalization: REJECTED - {}", pollResult.getMessage());
            }
        }

        // The poll result's exit code is returned unchanged, so 2 (pending) and 3 (rejected) reach
        // main, which exits with them.
        return pollResult.getExitCode();
    }

    /**
     * Run moj-eRacun (MER) client with given configuration.
     * @return Exit code: 0=success, 1=error, 2=pending, 3=rejected
     */
    private static int runMojEracunClient(MojEracunConfig config, CommandLineArgs cmdArgs) throws Exception {
        // Has the same structure as runSveRacunClient, but uses the MER client and its
        // status-check and send paths.
        AppLogger.setOperation("INIT_MER");

        // Apply -polls CLI override
        if (cmdArgs.pollCount > 0) {
            // As on the Posta path, this overrides the attempt count on the shared config object
            // before the client is built.
            config.setPollMaxAttempts(cmdArgs.pollCount);
        }

        // Initialize client
        logger.info("Initializing moj-eRacun client...");
        MojEracunClient client = new MojEracunClient(config);
        client.initialize();

        // Test connection if requested
        if (cmdArgs.testConnection) {
            AppLogger.setOperation("TEST_CONNECTION");
            logger.info("Testing connection...");
            if (!client.testConnection()) {
                throw new Exception("Connection test failed. Please check your configuration.");
            }
            logger.info("Connection test successful!");
        }

        // Status check mode - check status of existing document
        if (cmdArgs.isStatusCheckMode()) {
            // The MER status check supports both a quick single query and a full poll, chosen by
            // --extended.
            return runMerStatusCheck(client, cmdArgs.statusDocumentId, config, cmdArgs);
        }

        // Send invoice mode
        return runMerSendInvoice(client, cmdArgs, config);
    }

    /**
     * Run moj-eRacun status check for an existing document.
     * With --extended: uses full pollForFinalStatus.
     * Without --extended: single QueryOutbox call.
     * @return Exit code: 0=success, 1=error, 2=pending, 3=rejected
     */
    private static int runMerStatusCheck(MojEracunClient client, String electronicIdStr, MojEracunConfig config, CommandLineArgs cmdArgs) {
        // The id given on the command line must parse as a long. Otherwise an error is printed and
        // 1 is returned without contacting the service.
        AppLogger.setOperation("CHECK_STATUS");

        long electronicId;
        try {
            // Leading spaces, decimals or values beyond the long range all fail here and follow
            // the error path.
            electronicId = Long.parseLong(electronicIdStr);
        } catch (NumberFormatException e) {
            logger.error("Invalid ElectronicId (must be a number): {}", electronicIdStr);
            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("error", "Invalid ElectronicId (must be a number): " + electronicIdStr);
                json.put("provider", "MER");
                json.put("traceId", AppLogger.getTraceId());
                json.put("exitCode", 1);
                System.out.println(json.toString(2));
            } else {
                System.err.println("ERROR: Invalid ElectronicId (must be a number): " + electronicIdStr);
            }
            return 1;
        }

        logger.info("Checking status for ElectronicId: {}", electronicId);

        // Extended mode: full poll with fiscalization check
        if (cmdArgs.extendedStatus) {
            // The full poll goes through the client's own retry and fiscalization logic. Its
            // result drives both the output and the exit code.
            MojEracunClient.PollResult result = client.pollForFinalStatus(electronicId, "status_check");

            if (cmdArgs.jsonOutput) {
                JSONObject json = buildMerPollResultJson(result, electronicId);
                System.out.println(json.toString(2));
            } else {
                // Text mode prints the poll details line by line, ending with the exit code.
                System.out.println("ElectronicId: " + electronicId);
                System.out.println("Status: " + result.getMessage());
                System.out.println("StatusId: " + result.getLastStatusId());
                System.out.println("StatusName: " + result.getLastStatusName());
                printMerFiscalizationDetails(result);
                System.out.println("Exit Code: " + result.getExitCode());
            }
            return result.getExitCode();
        }

        // Quick mode: single QueryOutbox call
        try {
            // A single query with no retries. Any exception in this block, including a failed
            // debug write, ends in the catch and returns 1.
            MojEracunClient.QueryResponse queryResponse = client.queryOutbox(electronicId);

            // Save response to debug directory
            String traceId = AppLogger.getTraceId();
            String tracePrefix = (traceId != null) ? traceId + "_" : "";
            // The time and date stamp makes repeated checks of the same id write separate debug
            // files instead of overwriting one.
            String datetime = new SimpleDateFormat("HHmm_ddMMyy").format(new Date());
            String debugFilePath = "debug/debug_" + tracePrefix + electronicId +
                    "_mer_response_" + datetime + ".json";
            File debugDir = new File("debug");
            if (!debugDir.exists()) {
                debugDir.mkdirs();
            }
            // The raw response goes through AppLogger.sanitizeJson before it is written, and is
            // stored as UTF-8.
            Files.write(Paths.get(debugFilePath),
                    AppLogger.sanitizeJson(queryResponse.getRawResponse()).getBytes(StandardCharsets.UTF_8));
            logger.info("Saved status response to: {}", debugFilePath);

            int statusId = 0;
            String statusName = null;
            // Starts as pending, so an empty query result or any status that is neither final nor
            // failed maps to exit code 2.
            int exitCode = MojEracunClient.EXIT_PENDING; // Default to PENDING

            // Only the first returned document is examined. If there are none, statusId stays 0
            // and statusName stays null.
            if (queryResponse.hasDocuments()) {
                MojEracunClient.QueryDocument doc = queryResponse.getDocuments().get(0);
                statusId = doc.getStatusId();
                statusName = doc.getStatusName();
                // Either a delivered or an e-reporting status counts as final and gives exit code
                // 0. A failed status gives 3.
                boolean isFinal = (statusId == MojEracunClient.STATUS_DELIVERED || statusId == MojEracunClient.STATUS_EREPORTING);
                if (isFinal) {
                    exitCode = MojEracunClient.EXIT_SUCCESS;
                } else if (statusId == MojEracunClient.STATUS_FAILED) {
                    exitCode = MojEracunClient.EXIT_REJECTED;
                }
            }

            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                // success is true only for exit code 0, so both a pending and a rejected status
                // report false.
                json.put("success", exitCode == MojEracunClient.EXIT_SUCCESS);
                json.put("electronicId", electronicId);
                json.put("statusId", statusId);
                if (statusName != null) {
                    json.put("statusName", statusName);
                }
                json.put("exitCode", exitCode);
                json.put("provider", "MER");
                json.put("traceId", AppLogger.getTraceId());
                // The debug file path is included so automation can find the saved raw response.
                json.put("debugFile", debugFilePath);
                System.out.println(json.toString(2));
            } else {
                System.out.println("ElectronicId: " + electronicId);
                System.out.println("StatusId: " + statusId);
                if (statusName != null) {
                    System.out.println("StatusName: " + statusName);
                }
                System.out.println("Exit Code: " + exitCode);
            }

            // Returns 0, 2 or 3 in the normal case. Errors are mapped to 1 in the catch below.
            return exitCode;
        } catch (Exception e) {
            // Only the exception message is logged here, without the stack trace.
            logger.error("Status check failed: {}", e.getMessage());
            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("error", e.getMessage());
                json.put("provider", "MER");
                json.put("traceId", AppLogger.getTraceId());
                json.put("exitCode", 1);
                System.out.println(json.toString(2));
            } else {
                System.err.println("ERROR: " + e.getMessage());
            }
            return 1;
        }
    }

    /**
     * Run moj-eRacun invoice send operation.
     * @return Exit code based on fiscalization status (0=success/fiscalized, 1=error, 2=pending, 3=rejected)
     */
    private static int runMerSendInvoice(MojEracunClient client, CommandLineArgs cmdArgs, MojEracunConfig config) throws Exception {
        // Read the XML file
        File xmlFile = new File(cmdArgs.xmlPath);
        // The raw XML is sent unsigned, as on the Posta path.
        String xmlContent = new String(Files.readAllBytes(xmlFile.toPath()), "UTF-8");

        String baseFilename = xmlFile.getName();
        if (baseFilename.toLowerCase().endsWith(".xml")) {
            baseFilename = baseFilename.substring(0, baseFilename.length() - 4);
        }
        // MER does not parse the XML either, so the base file name is used as the invoice number
        // in the log context.
        AppLogger.setInvoiceNumber(baseFilename);

        // Send the invoice
        AppLogger.setOperation("SEND_INVOICE");
        logger.info("Sending invoice to moj-eRacun...");
        // MER replies with a numeric electronic id, which is what -status expects in a later run.
        MojEracunClient.SendResponse response = client.sendInvoice(xmlContent, xmlFile.getName(), baseFilename);

        // In JSON mode a failed send prints an error object and returns 1. In text mode the
        // exception leads main to exit with 1.
        if (!response.isSuccess()) {
            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", false);
                json.put("error", response.getErrorMessage());
                json.put("provider", "MER");
                json.put("traceId", AppLogger.getTraceId());
                json.put("exitCode", 1);
                System.out.println(json.toString(2));
                return 1;
            }
            throw new Exception("Invoice rejected: " + response.getErrorMessage());
        }

        logger.info("Invoice sent successfully!");
        // The electronic id is logged at once so it can be recovered from the logs even if the
        // output is lost.
        logger.info("ElectronicId: {}", response.getElectronicId());

        // Quick mode (default) - return immediately after send
        if (!cmdArgs.waitForStatus) {
            logger.info("Quick mode: returning immediately (use --wait to poll for final status)");

            // Quick-mode JSON includes the initial status from the send response, but still
            // reports pending true.
            if (cmdArgs.jsonOutput) {
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("electronicId", response.getElectronicId());
                json.put("documentNr", response.getDocumentNr());
                json.put("statusId", response.getStatusId());
                json.put("statusName", response.getStatusName());
                json.put("status", "SENT");
                json.put("pending", true);
                json.put("provider", "MER");
                json.put("traceId", AppLogger.getTraceId());
                json.put("exitCode", 0);
                json.put("note", "Use --wait to poll for final status or -status to check later");
                System.out.println(json.toString(2));
            } else {
                // A KEY=VALUE line for scripts. The value can be passed to -status.
                System.out.println("ELECTRONIC_ID=" + response.getElectronicId());
            }

            return 0; // Success - invoice was sent
        }

        // Wait mode - poll for final fiscalization status
        AppLogger.setOperation("POLL_STATUS");
        // The configured initial delay runs first, then pollForFinalStatus handles the attempts
        // and pauses between them.
        logger.info("Wait mode: polling for final status...");

        // Initial delay before first poll
        Thread.sleep(config.getPollInitialDelayMs());

        MojEracunClient.PollResult pollResult = client.pollForFinalStatus(response.getElectronicId(), baseFilename);

        if (cmdArgs.jsonOutput) {
            // The shared builder fills in the common fields. The hint to check again later is
            // added only for a pending result.
            JSONObject json = buildMerPollResultJson(pollResult, response.getElectronicId());
            if (pollResult.isPending()) {
                json.put("note", "Use -status " + response.getElectronicId() + " to check again later");
            }
            System.out.println(json.toString(2));
        } else {
            System.out.println("ELECTRONIC_ID=" + response.getElectronicId());
            System.out.println("FISCALIZATION_STATUS=" + pollResult.getMessage());
            // Printed only when the poll returned fiscalization details.
            printMerFiscalizationDetails(pollResult);

            if (pollResult.isSuccess()) {
                logger.info("Fiscalization: SUCCESS");
            } else if (pollResult.isPending()) {
                logger.warn("Fiscalization: PENDING (timeout reached)");
                System.out.println("NOTE=Use -status " + response.getElectronicId() + " to check again later");
            } else {
                logger.warn("Fiscalization: REJECTED - {}", pollResult.getMessage());
            }
        }

        // As on the Posta path, pending (2) and rejected (3) pass through to main as the process
        // exit code.
        return pollResult.getExitCode();
    }

    /**
     * Build JSON output from MER PollResult
     */
    private static JSONObject buildMerPollResultJson(MojEracunClient.PollResult result, long electronicId) {
        // Used by both the extended status check and wait-mode send, so their JSON shapes match.
        JSONObject json = new JSONObject();
        json.put("success", result.isSuccess());
        json.put("electronicId", electronicId);
        json.put("status", result.getMessage());
        json.put("fiscalized", result.isSuccess());
        json.put("pending", result.isPending());
        json.put("exitCode", result.getExitCode());
        json.put("provider", "MER");
        json.put("traceId", AppLogger.getTraceId());
        // statusId and statusName are always written. documentNr and the fiscalization block
        // appear only when present.
        json.put("statusId", result.getLastStatusId());
        json.put("statusName", result.getLastStatusName());
        if (result.getLastDocumentNr() != null) {
            json.put("documentNr", result.getLastDocumentNr());
        }

        // The fiscalization details are nested under their own key, so their statusId does not
        // clash with the top-level outbox statusId.
        MojEracunClient.FiscalizationStatusResponse fisc = result.getFiscalizationStatus();
        if (fisc != null) {
            JSONObject fiscJson = new JSONObject();
            fiscJson.put("successful", fisc.isSuccessful());
            fiscJson.put("statusId", fisc.getStatusId());
            if (fisc.getStatusName() != null) fiscJson.put("statusName", fisc.getStatusName());
            if (fisc.getErrorMessage() != null) fiscJson.put("errorMessage", fisc.getErrorMessage());
            if (fisc.getErrorCode() != null) fiscJson.put("errorCode", fisc.getErrorCode());
            fiscJson.put("shouldRetry", fisc.isShouldRetry());
            // An empty message list is left out, so the key appears only when there is at least
            // one message.
            if (fisc.getMessages() != null && !fisc.getMessages().isEmpty()) {
                fiscJson.put("messages", fisc.getMessages());
            }
            json.put("fiscalizationDetails", fiscJson);
        }

        return json;
    }

    /**
     * Print MER fiscalization details
     */
    private static void printMerFiscalizationDetails(MojEracunClient.PollResult result) {
        // Prints nothing when the poll returned no fiscalization details. Each optional field gets
        // its own line only when it is set.
        MojEracunClient.FiscalizationStatusResponse fisc = result.getFiscalizationStatus();
        if (fisc != null) {
            System.out.println("Fiscalization Successful: " + fisc.isSuccessful());
            if (fisc.getErrorMessage() != null) {
                System.out.println("Fiscalization Error: " + fisc.getErrorMessage());
            }
            if (fisc.getErrorCode() != null) {
                System.out.println("Fiscalization Error Code: " + fisc.getErrorCode());
            }
            if (fisc.getMessages() != null && !fisc.getMessages().isEmpty()) {
                for (String msg : fisc.getMessages()) {
                    System.out.println("Fiscalization Message: " + msg);
                }
            }
        }
    }
}
