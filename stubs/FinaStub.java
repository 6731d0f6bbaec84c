/*
 * Stand-in for FINA's B2B e-invoice SOAP service, for development and tests only: FINA's
 * service cannot be reached from here. It is written from the messages that FinaSoapClient
 * sends and parses, and does the work from its input: checks the WS-Security signature of
 * every request against the certificate in its BinarySecurityToken, checks the enveloped
 * signature of each UBL document, stores accepted invoices with new IDs and derives their
 * status from the stored document and the time since it was sent.
 *
 * Start: java -cp target/fina-eracun-client.jar stubs/FinaStub.java PORT [DELAY_MS]
 * Plain HTTP on 127.0.0.1:PORT, any path (point fina.demo.url / fina.prod.url at it).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.Year;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FinaStub {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String DS_NS = XMLSignature.XMLNS;
    static final String B2B_NS = "http://fina.hr/eracun/b2b/invoice/v1";
    static final String CAC_NS = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";
    static final String CBC_NS = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";

    /** A stored invoice. */
    record Stored(String invoiceId, String supplierId, String number, int year, String buyerOib,
                  boolean buyerEndpoint, boolean creditNote, long sentAt) {
    }

    static final Map<String, Stored> invoices = new ConcurrentHashMap<>();
    static final AtomicLong nextId = new AtomicLong(100001);
    static long delayMs = 1000;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            delayMs = Long.parseLong(args[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FinaStub::handle);
        server.start();
        System.out.println("FINA stand-in on http://127.0.0.1:" + port + "/ (processing delay " + delayMs + " ms)");
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        int status = 200;
        try {
            Document request = parse(body);
            Element secured = verifyWsSecurity(request);
            Element message = firstElement((Element) request.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            if (message == null || !B2B_NS.equals(message.getNamespaceURI())) {
                throw new IllegalArgumentException("Unknown message");
            }
            String supplierId = text(message, "SupplierID");
            String requestMessageId = text(message, "MessageID");
            System.out.println(message.getLocalName() + " from " + supplierId + " (signed by " + secured.getAttribute("subject") + ")");
            switch (message.getLocalName()) {
                case "EchoMsg":
                    reply = ack("EchoAckMsg", requestMessageId, "ACCEPTED", "1000", "Echo",
                            "<b2b:EchoData><b2b:Echo>" + esc(text(message, "Echo")) + "</b2b:Echo></b2b:EchoData>");
                    break;
                case "SendB2BOutgoingInvoiceMsg":
                    reply = send(message, supplierId, requestMessageId);
                    break;
                case "GetB2BOutgoingInvoiceStatusMsg":
                    reply = status(message, supplierId, requestMessageId);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown message " + message.getLocalName());
            }
        } catch (Exception e) {
            status = 500;
            reply = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body><soapenv:Fault>"
                    + "<faultcode>soapenv:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
            System.out.println("Fault: " + e.getMessage());
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Checks the WS-Security header: a timestamp still valid, and a signature over body and
     * timestamp made with the key of the certificate in the BinarySecurityToken.
     */
    static Element verifyWsSecurity(Document request) throws Exception {
        NodeList securities = request.getElementsByTagNameNS(WSSE_NS, "Security");
        if (securities.getLength() == 0) {
            throw new SecurityException("WS-Security header missing");
        }
        Element security = (Element) securities.item(0);
        Element token = (Element) security.getElementsByTagNameNS(WSSE_NS, "BinarySecurityToken").item(0);
        Element signature = (Element) security.getElementsByTagNameNS(DS_NS, "Signature").item(0);
        Element timestamp = (Element) security.getElementsByTagNameNS(WSU_NS, "Timestamp").item(0);
        if (token == null || signature == null || timestamp == null) {
            throw new SecurityException("WS-Security header incomplete (token, signature and timestamp required)");
        }
        Element body = (Element) request.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        for (Element e : new Element[] {token, timestamp, body}) {
            if (e.hasAttributeNS(WSU_NS, "Id")) {
                e.setIdAttributeNS(WSU_NS, "Id", true);
            }
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent().trim())));
        cert.checkValidity();

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
        XMLSignature xmlSignature = fac.unmarshalXMLSignature(context);
        if (!xmlSignature.validate(context)) {
            throw new SecurityException("WS-Security signature does not verify");
        }
        List<String> signed = new ArrayList<>();
        for (Object ref : xmlSignature.getSignedInfo().getReferences()) {
            signed.add(((Reference) ref).getURI());
        }
        if (!signed.contains("#" + body.getAttributeNS(WSU_NS, "Id"))
                || !signed.contains("#" + timestamp.getAttributeNS(WSU_NS, "Id"))) {
            throw new SecurityException("WS-Security signature must cover body and timestamp");
        }
        Instant expires = Instant.parse(text(timestamp, WSU_NS, "Expires"));
        if (Instant.now().isAfter(expires)) {
            throw new SecurityException("WS-Security timestamp expired");
        }
        security.setAttribute("subject", cert.getSubjectX500Principal().getName());
        return security;
    }

    static String send(Element message, String supplierId, String requestMessageId) throws Exception {
        String number = text(message, "SupplierInvoiceID");
        String buyerId = text(message, "BuyerID");
        boolean creditNote = "CREDIT_NOTE".equals(text(message, "DocumentType"));
        String reject = null;
        Document ubl = null;
        try {
            ubl = parse(Base64.getMimeDecoder().decode(text(message, "InvoiceEnvelope")));
        } catch (Exception e) {
            reject = "Invoice envelope is not XML: " + e.getMessage();
        }
        if (reject == null) {
            String root = ubl.getDocumentElement().getLocalName();
            if (!root.equals(creditNote ? "CreditNote" : "Invoice")) {
                reject = "Document type " + (creditNote ? "CREDIT_NOTE" : "INVOICE") + " does not match UBL root element " + root;
            } else if (!verifyEnveloped(ubl)) {
                reject = "Invoice signature missing or invalid";
            } else if (supplierId == null || !supplierId.matches("9934:\\d{11}")) {
                reject = "Invalid SupplierID: " + supplierId;
            } else if (buyerId == null || !buyerId.matches("9934:\\d{11}")) {
                reject = "Invalid BuyerID (expected 9934: and 11 digits): " + buyerId;
            }
        }
        int year = Year.now().getValue();
        if (reject == null) {
            String issueDate = text(ubl.getDocumentElement(), CBC_NS, "IssueDate");
            if (issueDate != null && issueDate.length() >= 4) {
                year = Integer.parseInt(issueDate.substring(0, 4));
            }
            if (invoices.containsKey(key(supplierId, number, year))) {
                reject = "Duplicate invoice: " + number + " (" + year + ") was already sent";
            }
        }
        if (reject != null) {
            return ack("SendB2BOutgoingInvoiceAckMsg", requestMessageId, "REJECTED", "4000", reject, "");
        }
        Element customer = (Element) ubl.getElementsByTagNameNS(CAC_NS, "AccountingCustomerParty").item(0);
        boolean endpoint = customer != null && customer.getElementsByTagNameNS(CBC_NS, "EndpointID").getLength() > 0;
        Stored stored = new Stored(String.valueOf(nextId.getAndIncrement()), supplierId, number, year,
                buyerId.substring(5), endpoint, creditNote, System.currentTimeMillis());
        invoices.put(key(supplierId, number, year), stored);
        System.out.println("Accepted " + (creditNote ? "credit note " : "invoice ") + number + " as " + stored.invoiceId());
        return ack("SendB2BOutgoingInvoiceAckMsg", requestMessageId, "ACCEPTED", "1000", "Invoice accepted",
                "<b2b:B2BOutgoingInvoiceStatus><b2b:InvoiceID>" + stored.invoiceId() + "</b2b:InvoiceID></b2b:B2BOutgoingInvoiceStatus>");
    }

    static String status(Element message, String supplierId, String requestMessageId) {
        String number = text(message, "SupplierInvoiceID");
        int year = Integer.parseInt(text(message, "InvoiceYear"));
        Stored stored = invoices.get(key(supplierId, number, year));
        if (stored == null) {
            return ack("GetB2BOutgoingInvoiceStatusAckMsg", requestMessageId, "REJECTED", "4004",
                    "Invoice " + number + " (" + year + ") not found", "");
        }
        String code;
        String note;
        if (System.currentTimeMillis() - stored.sentAt() < delayMs) {
            code = "RECEIVED";
            note = "Invoice received, processing";
        } else if (!validOib(stored.buyerOib())) {
            code = "FISCALIZATION_ERROR";
            note = "Fiscalization failed [S006]: invalid buyer OIB " + stored.buyerOib();
        } else if (!stored.buyerEndpoint()) {
            code = "UNDELIVERABLE";
            note = "Fiscalized; buyer has no electronic address, not delivered";
        } else {
            code = "DELIVERED";
            note = "Fiscalized and delivered to buyer";
        }
        return ack("GetB2BOutgoingInvoiceStatusAckMsg", requestMessageId, "ACCEPTED", "1000", "Status",
                "<b2b:B2BOutgoingInvoiceStatus><b2b:InvoiceID>" + stored.invoiceId() + "</b2b:InvoiceID>"
                        + "<b2b:StatusCode>" + code + "</b2b:StatusCode><b2b:Note>" + esc(note) + "</b2b:Note>"
                        + "</b2b:B2BOutgoingInvoiceStatus>");
    }

    /** Verifies the enveloped signature of a UBL document with the certificate in its KeyInfo. */
    static boolean verifyEnveloped(Document ubl) {
        try {
            Element signature = (Element) ubl.getElementsByTagNameNS(DS_NS, "Signature").item(0);
            if (signature == null) {
                return false;
            }
            Element certElement = (Element) signature.getElementsByTagNameNS(DS_NS, "X509Certificate").item(0);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(certElement.getTextContent().trim())));
            DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), signature);
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (Exception e) {
            System.out.println("Enveloped signature check failed: " + e);
            return false;
        }
    }

    /** ISO 7064 MOD 11,10 check digit of an OIB. */
    static boolean validOib(String oib) {
        if (oib == null || !oib.matches("\\d{11}")) {
            return false;
        }
        int a = 10;
        for (int i = 0; i < 10; i++) {
            a = (a + (oib.charAt(i) - '0')) % 10;
            if (a == 0) {
                a = 10;
            }
            a = (a * 2) % 11;
        }
        int check = 11 - a;
        return (check == 10 ? 0 : check) == oib.charAt(10) - '0';
    }

    static String ack(String name, String requestMessageId, String status, String code, String text, String data) {
        return "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\" xmlns:b2b=\"" + B2B_NS + "\"><soapenv:Body>"
                + "<b2b:" + name + "><b2b:HeaderFina><b2b:MessageID>" + UUID.randomUUID() + "</b2b:MessageID></b2b:HeaderFina>"
                + "<b2b:Data><b2b:MessageAck><b2b:MessageID>" + esc(String.valueOf(requestMessageId)) + "</b2b:MessageID>"
                + "<b2b:AckStatus>" + status + "</b2b:AckStatus><b2b:AckStatusCode>" + code + "</b2b:AckStatusCode>"
                + "<b2b:AckStatusText>" + esc(text) + "</b2b:AckStatusText></b2b:MessageAck>" + data + "</b2b:Data>"
                + "</b2b:" + name + "></soapenv:Body></soapenv:Envelope>";
    }

    static String key(String supplierId, String number, int year) {
        return supplierId + "|" + number + "|" + year;
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element scope, String localName) {
        return text(scope, B2B_NS, localName);
    }

    static String text(Element scope, String ns, String localName) {
        NodeList nodes = scope.getElementsByTagNameNS(ns, localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
