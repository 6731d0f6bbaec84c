/*
 * Stand-in for the moj-eRacun (MER) REST server, for local runs and tests of the client.
 * It is written from what api/MojEracunClient sends and reads, not from the provider's own API.
 *
 * Start: java -cp target/fina-eracun-client.jar stubs/MojEracunStub.java PORT USERNAME PASSWORD [DELAY_MS]
 * and point the client at it with environment.demo=true and mer.demo.url=http://127.0.0.1:PORT
 *
 * Every request is a POST with a JSON body carrying Username, Password, CompanyId, SoftwareId
 * (and optionally CompanyBU). Wrong username or password, or a missing CompanyId or SoftwareId,
 * gives HTTP 401 with a JSON error body. Several companies may use the one accepted
 * username/password with their own CompanyId; each sees only its own outbox and inbox.
 *
 * /apis/v2/send stores the UBL document in File and gives it the next ElectronicId. A File that
 * is not a UBL Invoice or CreditNote gets a Message and no ElectronicId (HTTP 200, so that the
 * client's send parser reads the Message). The status of a stored
 * document is derived from the document and the time since it was sent:
 *   30 Sent          until DELAY_MS (default 1000) has passed;
 *   50 Failed        buyer OIB fails the ISO 7064 MOD 11,10 check (fiscalization error);
 *   70 E-reporting   buyer has no cbc:EndpointID (cannot be delivered);
 *   40 Delivered     otherwise; the document then shows in the buyer company's inbox.
 * The buyer OIB is the cbc:EndpointID with schemeID 9934 of cac:AccountingCustomerParty, else
 * its PartyTaxScheme cbc:CompanyID without the HR prefix.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class MojEracunStub {

    private static final String NS_CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";
    private static final String NS_CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    private static final String NS_INVOICE = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2";
    private static final String NS_CREDIT_NOTE = "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2";

    /** A stored document; its status is computed on every request. */
    private record StoredDocument(long electronicId, String documentNr, String senderCompanyId,
                                  String receiverCompanyId, boolean buyerHasEndpoint, String xml,
                                  long sentAtMs, String sentAt) {
    }

    private final String username;
    private final String password;
    private final long delayMs;
    private final AtomicLong nextElectronicId = new AtomicLong(100001);
    private final Map<Long, StoredDocument> documents = new ConcurrentHashMap<>();

    private MojEracunStub(String username, String password, long delayMs) {
        this.username = username;
        this.password = password;
        this.delayMs = delayMs;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: java -cp target/fina-eracun-client.jar stubs/MojEracunStub.java PORT USERNAME PASSWORD [DELAY_MS]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        long delay = args.length > 3 ? Long.parseLong(args[3]) : 1000;
        MojEracunStub stub = new MojEracunStub(args[1], args[2], delay);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("moj-eRacun stand-in on http://127.0.0.1:" + port + " (processing delay " + delay + " ms)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String body;
        String contentType = "application/json";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = error("Only POST is supported").toString();
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request;
                try {
                    request = new JSONObject(text);
                } catch (JSONException e) {
                    request = null;
                }
                String authError = request == null ? "Request body is not a JSON object" : checkAuth(request);
                if (authError != null) {
                    status = request == null ? 400 : 401;
                    body = error(authError).toString();
                } else {
                    String company = oibOf(request.getString("CompanyId"));
                    Object[] answer = route(path, company, request);
                    status = (Integer) answer[0];
                    body = (String) answer[1];
                    if (answer.length > 2) {
                        contentType = (String) answer[2];
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            body = error("Internal error: " + e).toString();
        }
        System.out.println(Instant.now() + " POST " + path + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns an error text, or null when the credentials and identifiers are acceptable. */
    private String checkAuth(JSONObject request) {
        if (!username.equals(request.optString("Username")) || !password.equals(request.optString("Password"))) {
            return "Invalid username or password";
        }
        if (request.optString("CompanyId").isBlank()) {
            return "CompanyId is required";
        }
        if (request.optString("SoftwareId").isBlank()) {
            return "SoftwareId is required";
        }
        return null;
    }

    /** Returns {httpStatus, body[, contentType]}. */
    private Object[] route(String path, String company, JSONObject request) {
        switch (path) {
            case "/apis/v2/Ping":
                return ok(new JSONObject().put("Status", "ok").put("CompanyId", company)
                        .put("ServerTime", Instant.now().toString()));
            case "/apis/v2/send":
                return send(company, request);
            case "/apis/v2/queryOutbox":
                return query(company, request, true);
            case "/apis/v2/queryInbox":
                return query(company, request, false);
            case "/apis/v2/receive": {
                StoredDocument doc = find(request, company, false);
                if (doc == null) {
                    return notFound(request);
                }
                return new Object[] {200, doc.xml(), "application/xml"};
            }
            case "/api/fiscalization/statusOutbox":
            case "/api/fiscalization/statusInbox": {
                StoredDocument doc = find(request, company, path.endsWith("Outbox"));
                if (doc == null) {
                    return notFound(request);
                }
                return ok(fiscalizationStatus(doc));
            }
            default:
                return new Object[] {404, error("Unknown endpoint: " + path).toString()};
        }
    }

    private Object[] send(String company, JSONObject request) {
        String xml = request.optString("File", "");
        Element root;
        try {
            root = parseUbl(xml);
        } catch (Exception e) {
            return ok(error("File is not a UBL invoice: " + e.getMessage()));
        }
        String documentNr = childText(root, NS_CBC, "ID");
        if (documentNr == null) {
            return ok(error("File is not a UBL invoice: cbc:ID is missing"));
        }
        Element buyer = firstElement(root, NS_CAC, "AccountingCustomerParty");
        String buyerOib = buyer == null ? "" : buyerOib(buyer);
        boolean hasEndpoint = buyer != null && firstElement(buyer, NS_CBC, "EndpointID") != null;

        long id = nextElectronicId.getAndIncrement();
        StoredDocument doc = new StoredDocument(id, documentNr, company, buyerOib, hasEndpoint, xml,
                System.currentTimeMillis(), Instant.now().toString());
        documents.put(id, doc);
        return ok(documentJson(doc));
    }

    private Object[] query(String company, JSONObject request, boolean outbox) {
        JSONArray list = new JSONArray();
        long filter = request.optLong("ElectronicId", 0);
        documents.values().stream()
                .filter(d -> filter == 0 || d.electronicId() == filter)
                .filter(d -> outbox ? d.senderCompanyId().equals(company) : inInbox(d, company))
                .sorted((a, b) -> Long.compare(a.electronicId(), b.electronicId()))
                .forEach(d -> list.put(documentJson(d)));
        return ok(new JSONObject().put("Documents", list));
    }

    /** The document with the request's ElectronicId in the caller's outbox or inbox, or null. */
    private StoredDocument find(JSONObject request, String company, boolean outbox) {
        StoredDocument doc = documents.get(request.optLong("ElectronicId", 0));
        if (doc == null) {
            return null;
        }
        return (outbox ? doc.senderCompanyId().equals(company) : inInbox(doc, company)) ? doc : null;
    }

    /** Only a delivered document reaches the buyer company's inbox. */
    private boolean inInbox(StoredDocument doc, String company) {
        return doc.receiverCompanyId().equals(company) && statusId(doc) == 40;
    }

    private int statusId(StoredDocument doc) {
        if (System.currentTimeMillis() - doc.sentAtMs() < delayMs) {
            return 30;
        }
        if (!isValidOib(doc.receiverCompanyId())) {
            return 50;
        }
        return doc.buyerHasEndpoint() ? 40 : 70;
    }

    private static String statusName(int statusId) {
        switch (statusId) {
            case 30: return "Sent";
            case 40: return "Delivered";
            case 50: return "Failed";
            case 70: return "E-reporting";
            default: return "Unknown";
        }
    }

    private JSONObject documentJson(StoredDocument doc) {
        int statusId = statusId(doc);
        return new JSONObject()
                .put("ElectronicId", doc.electronicId())
                .put("DocumentNr", doc.documentNr())
                .put("StatusId", statusId)
                .put("StatusName", statusName(statusId))
                .put("SenderCompanyId", doc.senderCompanyId())
                .put("ReceiverCompanyId", doc.receiverCompanyId())
                .put("Sent", doc.sentAt());
    }

    private JSONObject fiscalizationStatus(StoredDocument doc) {
        int statusId = statusId(doc);
        String oib = doc.receiverCompanyId();
        JSONObject json = new JSONObject()
                .put("ElectronicId", doc.electronicId())
                .put("StatusId", statusId)
                .put("StatusName", statusName(statusId));
        JSONArray messages = new JSONArray();
        if (statusId == 30) {
            json.put("Successful", false).put("ShouldRetry", true);
            messages.put("Fiscalization of document " + doc.documentNr() + " is in progress");
        } else if (statusId == 50) {
            json.put("Successful", false).put("ShouldRetry", false)
                    .put("ErrorCode", "INVALID_BUYER_OIB")
                    .put("ErrorMessage", oib.isEmpty() ? "Buyer OIB is missing"
                            : "Buyer OIB " + oib + " is not valid (check digit)");
        } else {
            json.put("Successful", true).put("ShouldRetry", false);
            messages.put("Document " + doc.documentNr() + " fiscalized for buyer OIB " + oib);
            messages.put(statusId == 40 ? "Delivered to " + oib
                    : "Buyer has no electronic address: reported to the tax authority (e-reporting)");
        }
        json.put("Messages", messages);
        return json;
    }

    /** ISO 7064 MOD 11,10 check of an 11-digit OIB. */
    private static boolean isValidOib(String oib) {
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
        if (check == 10) {
            check = 0;
        }
        return check == oib.charAt(10) - '0';
    }

    private static String buyerOib(Element buyer) {
        NodeList endpoints = buyer.getElementsByTagNameNS(NS_CBC, "EndpointID");
        for (int i = 0; i < endpoints.getLength(); i++) {
            Element endpoint = (Element) endpoints.item(i);
            if ("9934".equals(endpoint.getAttribute("schemeID"))) {
                return endpoint.getTextContent().trim();
            }
        }
        Element taxScheme = firstElement(buyer, NS_CAC, "PartyTaxScheme");
        Element companyId = taxScheme == null ? null : firstElement(taxScheme, NS_CBC, "CompanyID");
        return companyId == null ? "" : oibOf(companyId.getTextContent().trim());
    }

    private static String oibOf(String companyId) {
        return companyId.toUpperCase().startsWith("HR") ? companyId.substring(2) : companyId;
    }

    private static Element parseUbl(String xml) throws Exception {
        if (xml.isBlank()) {
            throw new IllegalArgumentException("File is empty");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Document document = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = document.getDocumentElement();
        boolean invoice = "Invoice".equals(root.getLocalName()) && NS_INVOICE.equals(root.getNamespaceURI());
        boolean creditNote = "CreditNote".equals(root.getLocalName()) && NS_CREDIT_NOTE.equals(root.getNamespaceURI());
        if (!invoice && !creditNote) {
            throw new IllegalArgumentException("root element is {" + root.getNamespaceURI() + "}" + root.getLocalName());
        }
        return root;
    }

    private static Element firstElement(Element parent, String ns, String name) {
        NodeList list = parent.getElementsByTagNameNS(ns, name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** Text of a direct child element, or null. */
    private static String childText(Element parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                String text = n.getTextContent().trim();
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }

    private static Object[] ok(JSONObject json) {
        return new Object[] {200, json.toString()};
    }

    private static Object[] notFound(JSONObject request) {
        return new Object[] {404, error("No document with ElectronicId " + request.opt("ElectronicId")
                + " for this company").toString()};
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("Message", message);
    }
}
