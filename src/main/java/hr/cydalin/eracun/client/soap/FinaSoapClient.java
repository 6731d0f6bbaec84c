package hr.cydalin.eracun.client.soap;

import hr.cydalin.eracun.client.config.FinaConfig;
import hr.cydalin.eracun.client.exception.ApiException;
import hr.cydalin.eracun.client.exception.ConfigurationException;
import hr.cydalin.eracun.client.exception.ConnectionException;
import hr.cydalin.eracun.client.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP client for the FINA B2B e-invoice web service.
 *
 * Every request carries the supplier's IDs and a WS-Security header (timestamp,
 * BinarySecurityToken with the company certificate, XML signature over body and timestamp).
 * The connection uses the company certificate as TLS client certificate.
 */
public class FinaSoapClient {

    private static final Logger logger = AppLogger.getLogger(FinaSoapClient.class);

    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String B2B_NS = "http://fina.hr/eracun/b2b/invoice/v1";
    private static final String X509_TOKEN_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    private static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    // Message types
    private static final String MESSAGE_TYPE_ECHO = "ECHO";
    private static final String MESSAGE_TYPE_SEND = "SEND_INVOICE";
    private static final String MESSAGE_TYPE_STATUS = "INVOICE_STATUS";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(60);

    private final FinaConfig config;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private HttpClient httpClient;

    public FinaSoapClient(FinaConfig config) {
        this.config = config;
    }

    /**
     * Loads the certificate and builds the HTTPS client (client certificate, truststore).
     */
    public void initialize() throws Exception {
        KeyStore keyStore = config.getKeyStore();
        char[] keyPassword = config.getKeyPassword() != null ? config.getKeyPassword().toCharArray() : new char[0];
        privateKey = (PrivateKey) keyStore.getKey(config.getKeyAlias(), keyPassword);
        certificate = (X509Certificate) keyStore.getCertificate(config.getKeyAlias());
        if (privateKey == null || certificate == null) {
            throw ConfigurationException.certificateError("no private key under alias " + config.getKeyAlias(), null);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keyPassword);

        // Custom truststore if configured, otherwise the JVM's default trust
        TrustManagerFactory tmf = null;
        String truststorePath = config.getTruststorePath();
        if (truststorePath != null && !truststorePath.isEmpty()) {
            String truststorePassword = config.getTruststorePassword() != null ? config.getTruststorePassword() : "";
            KeyStore trustStore = KeyStore.getInstance(new File(truststorePath), truststorePassword.toCharArray());
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            logger.info("Using custom truststore: {}", truststorePath);
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf != null ? tmf.getTrustManagers() : null, null);

        httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .sslContext(sslContext)
                .build();

        logger.info("FINA SOAP client initialized, service URL: {}", config.getBaseUrl());
        logger.info("Environment: {}", config.isDemoEnvironment() ? "DEMO" : "PRODUCTION");
    }

    /**
     * Sends an Echo message.
     */
    public EchoResponse sendEcho(String text) throws Exception {
        Document doc = newDocument();
        Element data = createMessage(doc, "EchoMsg", MESSAGE_TYPE_ECHO);
        Element echoData = appendElement(doc, data, "EchoData", null);
        appendElement(doc, echoData, "Echo", text);

        Document reply = call(doc, "echo");

        EchoResponse response = new EchoResponse();
        response.status = text(reply, "AckStatus");
        response.echoText = text(reply, "Echo");
        return response;
    }

    /**
     * Sends a signed UBL invoice or credit note.
     *
     * @param invoiceNumber supplier's invoice number
     * @param buyerId buyer ID in FINA format (9934:OIB)
     * @param signedXml signed UBL document
     * @param isCreditNote true for a credit note
     * @param baseFilename base name for debug files
     */
    public InvoiceResponse sendInvoice(String invoiceNumber, String buyerId, String signedXml,
                                       boolean isCreditNote, String baseFilename) throws Exception {
        Document doc = newDocument();
        Element data = createMessage(doc, "SendB2BOutgoingInvoiceMsg", MESSAGE_TYPE_SEND);
        Element envelope = appendElement(doc, data, "B2BOutgoingInvoiceEnvelope", null);
        appendElement(doc, envelope, "XMLStandard", "UBL");
        appendElement(doc, envelope, "DocumentType", isCreditNote ? "CREDIT_NOTE" : "INVOICE");
        appendElement(doc, envelope, "SupplierInvoiceID", invoiceNumber);
        appendElement(doc, envelope, "BuyerID", buyerId);
        appendElement(doc, envelope, "InvoiceEnvelope",
                Base64.getEncoder().encodeToString(signedXml.getBytes(StandardCharsets.UTF_8)));

        Document reply = call(doc, baseFilename);

        InvoiceResponse response = new InvoiceResponse();
        response.status = text(reply, "AckStatus");
        response.messageId = text(reply, "MessageID");
        response.invoiceId = text(reply, "InvoiceID");
        if (!"ACCEPTED".equals(response.status)) {
            response.errorMessage = text(reply, "AckStatusText");
        }
        return response;
    }

    /**
     * Asks the status of a sent invoice.
     *
     * @param invoiceNumber supplier's invoice number
     * @param year invoice year
     */
    public StatusResponse getInvoiceStatus(String invoiceNumber, int year) throws Exception {
        Document doc = newDocument();
        Element data = createMessage(doc, "GetB2BOutgoingInvoiceStatusMsg", MESSAGE_TYPE_STATUS);
        Element statusData = appendElement(doc, data, "B2BOutgoingInvoiceStatusData", null);
        appendElement(doc, statusData, "SupplierInvoiceID", invoiceNumber);
        appendElement(doc, statusData, "InvoiceYear", String.valueOf(year));

        Document reply = call(doc, "status_" + invoiceNumber);

        StatusResponse response = new StatusResponse();
        response.status = text(reply, "AckStatus");
        response.documentStatus = text(reply, "StatusCode");
        response.note = text(reply, "Note");
        if (response.note == null && !"ACCEPTED".equals(response.status)) {
            response.note = text(reply, "AckStatusText");
        }
        return response;
    }

    // =========================================================================
    // Message building
    // =========================================================================

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().newDocument();
    }

    /**
     * Creates the SOAP envelope with the message element and supplier header.
     *
     * @return the message's Data element
     */
    private Element createMessage(Document doc, String messageName, String messageType) {
        Element envelope = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
        // Explicit declarations, so the canonical form signed here matches the one the receiver parses
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soapenv", SOAP_NS);
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", WSSE_NS);
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSU_NS);
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:b2b", B2B_NS);
        doc.appendChild(envelope);
        envelope.appendChild(doc.createElementNS(SOAP_NS, "soapenv:Header"));
        Element body = doc.createElementNS(SOAP_NS, "soapenv:Body");
        envelope.appendChild(body);

        Element message = appendElement(doc, body, messageName, null);
        Element header = appendElement(doc, message, "HeaderSupplier", null);
        appendElement(doc, header, "MessageID", UUID.randomUUID().toString());
        appendElement(doc, header, "SupplierID", config.getSupplierID());
        if (config.getAdditionalSupplierID() != null && !config.getAdditionalSupplierID().isEmpty()) {
            appendElement(doc, header, "AdditionalSupplierID", config.getAdditionalSupplierID());
        }
        appendElement(doc, header, "ERPID", config.getErpID());
        appendElement(doc, header, "MessageType", messageType);
        return appendElement(doc, message, "Data", null);
    }

    private static Element appendElement(Document doc, Element parent, String name, String text) {
        Element element = doc.createElementNS(B2B_NS, "b2b:" + name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /**
     * Adds the WS-Security header: timestamp, certificate token and a signature
     * over the body and the timestamp.
     */
    private void addWsSecurity(Document doc) throws Exception {
        Element envelope = doc.getDocumentElement();
        Element header = (Element) envelope.getElementsByTagNameNS(SOAP_NS, "Header").item(0);
        Element body = (Element) envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0);

        Element security = doc.createElementNS(WSSE_NS, "wsse:Security");
        security.setAttributeNS(SOAP_NS, "soapenv:mustUnderstand", "1");
        header.appendChild(security);

        String suffix = UUID.randomUUID().toString();
        String timestampId = "TS-" + suffix;
        String tokenId = "X509-" + suffix;
        String bodyId = "id-" + suffix;

        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Element timestamp = doc.createElementNS(WSU_NS, "wsu:Timestamp");
        timestamp.setAttributeNS(WSU_NS, "wsu:Id", timestampId);
        timestamp.setIdAttributeNS(WSU_NS, "Id", true);
        Element created = doc.createElementNS(WSU_NS, "wsu:Created");
        created.setTextContent(now.toString());
        Element expires = doc.createElementNS(WSU_NS, "wsu:Expires");
        expires.setTextContent(now.plus(5, ChronoUnit.MINUTES).toString());
        timestamp.appendChild(created);
        timestamp.appendChild(expires);
        security.appendChild(timestamp);

        Element token = doc.createElementNS(WSSE_NS, "wsse:BinarySecurityToken");
        token.setAttribute("EncodingType", BASE64_ENCODING);
        token.setAttribute("ValueType", X509_TOKEN_TYPE);
        token.setAttributeNS(WSU_NS, "wsu:Id", tokenId);
        token.setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));
        security.appendChild(token);

        body.setAttributeNS(WSU_NS, "wsu:Id", bodyId);
        body.setIdAttributeNS(WSU_NS, "Id", true);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        List<Reference> references = new ArrayList<>();
        for (String id : new String[] {bodyId, timestampId}) {
            references.add(fac.newReference("#" + id,
                    fac.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null));
        }
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                references);

        // KeyInfo points at the BinarySecurityToken
        Element tokenReference = doc.createElementNS(WSSE_NS, "wsse:SecurityTokenReference");
        Element reference = doc.createElementNS(WSSE_NS, "wsse:Reference");
        reference.setAttribute("URI", "#" + tokenId);
        reference.setAttribute("ValueType", X509_TOKEN_TYPE);
        tokenReference.appendChild(reference);
        KeyInfoFactory kif = fac.getKeyInfoFactory();

        DOMSignContext signContext = new DOMSignContext(privateKey, security);
        signContext.setDefaultNamespacePrefix("ds");
        fac.newXMLSignature(signedInfo,
                kif.newKeyInfo(Collections.singletonList(new DOMStructure(tokenReference)))).sign(signContext);
    }

    // =========================================================================
    // Transport
    // =========================================================================

    /**
     * Signs and sends a message, saves request and reply debug files, and parses the reply.
     */
    private Document call(Document request, String baseFilename) throws Exception {
        addWsSecurity(request);
        String requestXml = toXml(request);
        saveDebugFile(baseFilename + "_fina_request.xml", requestXml);

        String url = config.getBaseUrl();
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url))
                .timeout(READ_TIMEOUT)
                .header("Content-Type", "text/xml; charset=UTF-8")
                .header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(requestXml, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> httpResponse;
        try {
            httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            throw ConnectionException.timeout(url, e);
        } catch (ConnectException e) {
            throw ConnectionException.refused(url, e);
        } catch (SSLException e) {
            throw ConnectionException.sslError(e.getMessage(), e);
        } catch (IOException e) {
            throw new ConnectionException("Connection error: " + e.getMessage(), e);
        }

        String responseXml = httpResponse.body();
        logger.info("FINA HTTP status: {}", httpResponse.statusCode());
        saveDebugFile(baseFilename + "_fina_response.xml", responseXml);

        Document reply;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reply = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(responseXml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            if (httpResponse.statusCode() != 200) {
                throw ApiException.httpError(httpResponse.statusCode(), responseXml);
            }
            throw ApiException.parseError(e.getMessage(), e);
        }

        NodeList faults = reply.getElementsByTagNameNS(SOAP_NS, "Fault");
        if (faults.getLength() > 0) {
            String faultString = ((Element) faults.item(0)).getElementsByTagName("faultstring").getLength() > 0
                    ? ((Element) faults.item(0)).getElementsByTagName("faultstring").item(0).getTextContent()
                    : "unknown";
            throw new ApiException("SOAP_FAULT", "SOAP Fault: " + faultString, responseXml);
        }
        if (httpResponse.statusCode() != 200) {
            throw ApiException.httpError(httpResponse.statusCode(), responseXml);
        }
        return reply;
    }

    private static String toXml(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    private static String text(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS(B2B_NS, localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    /**
     * Save sanitized debug file with trace ID prefix.
     */
    private void saveDebugFile(String suffix, String content) {
        try {
            File debugDir = new File("debug");
            if (!debugDir.exists()) {
                debugDir.mkdirs();
            }
            String traceId = AppLogger.getTraceId();
            String tracePrefix = traceId != null ? traceId + "_" : "";
            String debugFile = "debug/debug_" + tracePrefix + suffix.replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(Paths.get(debugFile), AppLogger.sanitizeXml(content).getBytes(StandardCharsets.UTF_8));
            logger.debug("Saved debug file: {}", debugFile);
        } catch (Exception e) {
            logger.warn("Could not save debug file", e);
        }
    }

    // =========================================================================
    // RESPONSE CLASSES
    // =========================================================================

    /**
     * Reply to an Echo message.
     */
    public static class EchoResponse {
        private String status;
        private String echoText;

        public String getStatus() { return status; }
        public String getEchoText() { return echoText; }
    }

    /**
     * Reply to a sent invoice.
     */
    public static class InvoiceResponse {
        private String status;
        private String invoiceId;
        private String messageId;
        private String errorMessage;

        public String getStatus() { return status; }
        public String getInvoiceId() { return invoiceId; }
        public String getMessageId() { return messageId; }
        public String getErrorMessage() { return errorMessage; }
    }

    /**
     * Reply to an invoice status request.
     */
    public static class StatusResponse {
        private String status;
        private String documentStatus;
        private String note;

        public String getDocumentStatus() { return documentStatus; }
        public String getNote() { return note; }
    }
}
