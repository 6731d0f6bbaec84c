/*
 * Exercises the FINA provider end to end: the command line and the library client send UBL
 * invoices to a stub process, and the signing and field-extraction rules they depend on are
 * checked directly. setUp starts the stub, creates a fresh PKCS12 key with keytool and writes a
 * FINA configuration into a shared home directory before any test runs. Every test except the
 * extraction test reads that shared keystore or configuration, and several write invoices into the
 * same home. Each test uses its own invoice number, because sending the same invoice again is
 * expected to be rejected as a duplicate.
 */
package hr.cydalin.eracun.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.cydalin.eracun.client.TestSupport.Result;
import hr.cydalin.eracun.client.config.FinaConfig;
import hr.cydalin.eracun.client.security.XMLSigner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.time.Year;
import java.util.Base64;
import java.util.Properties;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FINA jobs through the command line and the library against stubs/FinaStub.java, plus the
 * signing and UBL extraction rules they rest on.
 */
class FinaJobsTest {

    /**
     * Stub process started once for the class and destroyed in tearDown.
     */
    private static Process stub;
    /**
     * Shared home directory, used as user.home and working directory by runCli; the debug and log
     * files the tests inspect appear under it.
     */
    private static File home;
    private static File keystore;
    /**
     * FINA settings pointing at the stub; other tests copy or store this object rather than
     * rebuilding it.
     */
    private static Properties config;

    @BeforeAll
    static void setUp() throws Exception {
        // The port is passed to the stub as its first argument, and startStub blocks until that
        // port accepts connections.
        int port = TestSupport.freePort();
        stub = TestSupport.startStub("FinaStub.java", String.valueOf(port), "500");
        home = TestSupport.newHome("fina");
        keystore = new File(home, "company.p12");
        // Uses the keytool of the JDK running the tests to create a 2048-bit RSA key under alias
        // company, with one password for both store and key, matching the certificate.* keys in
        // finaConfig.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret1", "-alias", "company",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Dobavljac d.o.o., C=HR", "-validity", "30")
                .redirectErrorStream(true).start();
        // A non-zero exit would leave no keystore, so setup fails here instead of in every test.
        assertEquals(0, keytool.waitFor());
        // The demo URL targets the stub's /fina path on localhost.
        config = finaConfig("http://127.0.0.1:" + port + "/fina");
        TestSupport.writeConfig(home, config);
    }

    @AfterAll
    static void tearDown() {
        // Without this the stub process would outlive the test run and keep its port.
        stub.destroy();
    }

    /** The keys the setup dialog writes for FINA. */
    private static Properties finaConfig(String url) {
        // Truststore path and password are set to empty strings, so no custom truststore file is
        // configured.
        Properties p = new Properties();
        p.setProperty("provider", "FINA");
        p.setProperty("environment.demo", "true");
        p.setProperty("certificate.keystore.path", keystore.getAbsolutePath());
        p.setProperty("certificate.keystore.password", "secret1");
        p.setProperty("certificate.key.alias", "company");
        p.setProperty("certificate.key.password", "secret1");
        p.setProperty("supplier.oib", TestSupport.VALID_OIB_2);
        p.setProperty("supplier.erp.id", "ERP-1");
        p.setProperty("supplier.additional.id", "");
        p.setProperty("certificate.truststore.path", "");
        p.setProperty("certificate.truststore.password", "");
        p.setProperty("fina.demo.url", url);
        return p;
    }

    @Test
    void sendSignsAndReportsStatusThenDuplicateIsRejected() throws Exception {
        // The buyer gets an EndpointID, and the assertions below expect DELIVERED status.
        TestSupport.writeInvoice(home, "inv-a.xml", "A-1/1/1", TestSupport.VALID_OIB, true);

        Result sent = TestSupport.runCli(home, "-xml", "inv-a.xml");
        assertEquals(0, sent.exitCode(), sent.stderr());
        assertTrue(sent.stdout().contains("Invoice sent successfully!"));
        // (?s) lets .* span line breaks; the ID must be digits and must appear before the
        // DELIVERED status.
        assertTrue(sent.stdout().matches("(?s).*FINA Invoice ID: \\d+.*Document Status: DELIVERED.*"), sent.stdout());

        // Debug files: the signed invoice verifies, the SOAP request is sanitized; the log has the trace ID
        File[] signed = new File(home, "debug").listFiles((d, n) -> n.endsWith("inv-a_signed_invoice.xml"));
        // The trace ID is the second underscore-separated part of the signed file name, and it is
        // then used to find the request file from the same send.
        assertTrue(verifies(Files.readString(signed[0].toPath())));
        String traceId = signed[0].getName().split("_")[1];
        File[] request = new File(home, "debug").listFiles((d, n) -> n.endsWith(traceId + "_inv-a_fina_request.xml"));
        // Checks that the BinarySecurityToken content in the saved request is replaced by three
        // asterisks.
        assertTrue(Files.readString(request[0].toPath()).matches("(?s).*BinarySecurityToken[^>]*>\\*\\*\\*<.*"));
        String log = Files.readString(new File(home, "logs/fina-eracun-client.log").toPath());
        // Log entries carry the trace ID, provider, operation and invoice number in brackets.
        assertTrue(log.contains("[" + traceId + "] [FINA] [SEND_INVOICE] [A-1/1/1]"));

        // Sending the unchanged file again must fail with exit code 1. With --json the rejection
        // is printed as JSON on stdout; without it, a plain message goes to stderr.
        Result again = TestSupport.runCli(home, "-xml", "inv-a.xml", "--json");
        assertEquals(1, again.exitCode());
        JSONObject json = new JSONObject(again.stdout());
        assertEquals("REJECTED", json.getString("status"));
        assertTrue(json.getString("error").contains("Duplicate"));
        assertTrue(TestSupport.runCli(home, "-xml", "inv-a.xml").stderr().contains("Invoice rejected: Duplicate"));
    }

    @Test
    void creditNoteIsSentAsCreditNote() throws Exception {
        // The blanket replace also renames the root namespace and InvoiceTypeCode, producing a
        // CreditNote document whose buyer OIB has a bad check digit.
        String xml = TestSupport.invoice("CN-1", TestSupport.INVALID_OIB, true)
                .replace("Invoice", "CreditNote");
        Files.writeString(new File(home, "cn.xml").toPath(), xml);

        // Without -creditnote the CLI refuses the document because its type does not match.
        Result wrongType = TestSupport.runCli(home, "-xml", "cn.xml");
        assertEquals(1, wrongType.exitCode());
        assertTrue(wrongType.stderr().contains("does not match"), wrongType.stderr());

        Result sent = TestSupport.runCli(home, "-xml", "cn.xml", "-creditnote");
        assertEquals(0, sent.exitCode(), sent.stderr());
        // Sending succeeds (exit 0) even though the reported document status is
        // FISCALIZATION_ERROR.
        assertTrue(sent.stdout().contains("Document Status: FISCALIZATION_ERROR"), sent.stdout());
    }

    @Test
    void testConnectionSendsEchoFirst() throws Exception {
        TestSupport.writeInvoice(home, "inv-t.xml", "T-1", TestSupport.VALID_OIB, true);
        // -test runs a connection check; with --json the result is a JSON object with a success
        // flag.
        Result ok = TestSupport.runCli(home, "-xml", "inv-t.xml", "-test", "--json");
        assertEquals(0, ok.exitCode(), ok.stderr());
        assertTrue(new JSONObject(ok.stdout()).getBoolean("success"));

        // A separate home whose URL points at a freshly freed port with nothing listening, so the
        // connection test must fail.
        File down = TestSupport.newHome("fina-down");
        TestSupport.writeConfig(down, finaConfig("http://127.0.0.1:" + TestSupport.freePort() + "/fina"));
        TestSupport.writeInvoice(down, "inv-t.xml", "T-2", TestSupport.VALID_OIB, true);
        Result failed = TestSupport.runCli(down, "-xml", "inv-t.xml", "-test");
        assertEquals(1, failed.exitCode());
        assertTrue(failed.stderr().contains("Connection test failed"), failed.stderr());
    }

    @Test
    void configFileAndProviderOverride() throws Exception {
        File other = TestSupport.newHome("fina-config");
        // -config is resolved against the working directory, which runCli sets to this home.
        try (FileOutputStream out = new FileOutputStream(new File(other, "fina.properties"))) {
            config.store(out, null);
        }
        TestSupport.writeInvoice(other, "inv-c.xml", "C-1", TestSupport.VALID_OIB, true);
        Result fromFile = TestSupport.runCli(other, "-config", "fina.properties", "-xml", "inv-c.xml");
        assertEquals(0, fromFile.exitCode(), fromFile.stderr());
        assertTrue(fromFile.stdout().contains("FINA Invoice ID: "));

        Properties posta = new Properties();
        // Keeps every FINA key while switching the saved provider to POSTA.
        posta.putAll(config);
        posta.setProperty("provider", "POSTA");
        posta.setProperty("sveracun.api.key", "unused");
        posta.setProperty("sveracun.company.vat", "HR" + TestSupport.VALID_OIB_2);
        TestSupport.writeConfig(other, posta);
        TestSupport.writeInvoice(other, "inv-p.xml", "P-1", TestSupport.VALID_OIB, true);
        // -provider FINA overrides the saved POSTA provider, so the invoice still goes to the
        // stub.
        Result override = TestSupport.runCli(other, "-provider", "FINA", "-xml", "inv-p.xml");
        assertEquals(0, override.exitCode(), override.stderr());
        assertTrue(override.stdout().contains("FINA Invoice ID: "));
    }

    @Test
    void libraryCalls() throws Exception {
        File props = new File(home, "lib.properties");
        try (FileOutputStream out = new FileOutputStream(props)) {
            config.store(out, null);
        }
        // Runs in the test JVM rather than a child process; the keystore path in config is
        // absolute, so the working directory does not matter.
        FinaEracunClient client = new FinaEracunClient(FinaConfig.fromProperties(props.getPath()));
        // initialize is called before any send.
        client.initialize();
        // This buyer has no EndpointID, and the status query below expects UNDELIVERABLE.
        File xml = TestSupport.writeInvoice(home, "inv-l.xml", "L-1", TestSupport.VALID_OIB, false);

        // Returns the FINA invoice ID as a string of digits.
        String invoiceId = client.sendInvoiceFromFile(xml.getPath(), "L-1", TestSupport.VALID_OIB, false);
        assertTrue(invoiceId.matches("\\d+"));
        // Waits 700 ms before querying status.
        Thread.sleep(700);
        assertEquals("UNDELIVERABLE", client.getInvoiceStatus("L-1", Year.now().getValue()).getDocumentStatus());
        // An unknown number and year returns a status object with a null document status instead
        // of throwing.
        assertNull(client.getInvoiceStatus("NOPE", 2001).getDocumentStatus());

        // The library reports a duplicate by throwing, with a message starting "Invoice rejected:
        // Duplicate".
        Exception rejected = assertThrows(Exception.class, () -> client.sendInvoiceFromXML(
                Files.readString(xml.toPath()), "L-1", TestSupport.VALID_OIB, false));
        assertTrue(rejected.getMessage().startsWith("Invoice rejected: Duplicate"));
    }

    @Test
    void signatureIsEnvelopedInUblExtensionsAndCoversTheDocument() throws Exception {
        // Only the keystore path and password are set; alias and key password go straight to
        // XMLSigner.
        FinaConfig finaConfig = new FinaConfig();
        finaConfig.setKeystorePath(keystore.getPath());
        finaConfig.setKeystorePassword("secret1");
        XMLSigner signer = new XMLSigner(finaConfig.getKeyStore(), "company", "secret1");

        String signed = signer.signUBLInvoice(TestSupport.invoice("S-1", TestSupport.VALID_OIB, true));
        // The signature must sit in ext:UBLExtensions/UBLExtension/ExtensionContent as the first
        // child of the root element.
        assertTrue(signed.matches("(?s).*<Invoice[^>]*><ext:UBLExtensions><ext:UBLExtension><ext:ExtensionContent><ds:Signature.*"));
        assertTrue(signed.indexOf("</ext:UBLExtensions>") < signed.indexOf("<cbc:ID>S-1</cbc:ID>"));
        assertTrue(verifies(signed));
        // 125.00 appears only in PayableAmount, so changing it must break validation; this shows
        // the signature covers the document body.
        assertFalse(verifies(signed.replace("125.00", "1.00")));
    }

    @Test
    void invoiceNumberAndBuyerOibExtraction() throws Exception {
        // A null configuration is enough here, since only the two private extractors are called
        // through reflection.
        FinaEracunClient client = new FinaEracunClient(null);
        Method number = FinaEracunClient.class.getDeclaredMethod("extractInvoiceNumber", String.class);
        Method buyer = FinaEracunClient.class.getDeclaredMethod("extractBuyerOIB", String.class);
        number.setAccessible(true);
        buyer.setAccessible(true);

        String full = TestSupport.invoice("7/P1/1", TestSupport.VALID_OIB, true);
        assertEquals("7/P1/1", number.invoke(client, full));
        String noProfile = full.replace("<cbc:ProfileID>P1</cbc:ProfileID>", "");
        assertEquals("7/P1/1", number.invoke(client, noProfile));
        // A cbc:ID nested inside UBLExtensions must be skipped in favour of the document-level
        // one.
        String afterExtensions = "<Invoice><ext:UBLExtensions><cbc:ID>sig</cbc:ID></ext:UBLExtensions><cbc:ID>42</cbc:ID></Invoice>";
        assertEquals("42", number.invoke(client, afterExtensions));
        // With no ID at all the number falls back to "UNKNOWN".
        assertEquals("UNKNOWN", number.invoke(client, "<Invoice/>"));

        assertEquals(TestSupport.VALID_OIB, buyer.invoke(client, full));
        // Without EndpointID the PartyTaxScheme CompanyID (HR prefix) is used
        assertEquals(TestSupport.VALID_OIB, buyer.invoke(client, TestSupport.invoice("1", TestSupport.VALID_OIB, false)));
        String hrVat = "<cac:AccountingCustomerParty><cbc:ID schemeID=\"HR:VAT\">HR" + TestSupport.VALID_OIB
                + "</cbc:ID></cac:AccountingCustomerParty>";
        // An ID with schemeID HR:VAT yields the OIB with the HR prefix removed.
        assertEquals(TestSupport.VALID_OIB, buyer.invoke(client, hrVat));
        String partyId = "<cac:AccountingCustomerParty><cac:PartyIdentification><cbc:ID>" + TestSupport.VALID_OIB
                + "</cbc:ID></cac:PartyIdentification></cac:AccountingCustomerParty>";
        assertEquals(TestSupport.VALID_OIB, buyer.invoke(client, partyId));
        // A customer party with no identifier, or no customer party at all, gives null.
        assertNull(buyer.invoke(client, "<cac:AccountingCustomerParty><cbc:Name>x</cbc:Name></cac:AccountingCustomerParty>"));
        assertNull(buyer.invoke(client, "<Invoice/>"));
    }

    /** Validates the enveloped signature with the JDK's validator and the certificate in KeyInfo. */
    private static boolean verifies(String xml) throws Exception {
        // Namespace awareness is required for the getElementsByTagNameNS lookups below.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // Reads the signer certificate from KeyInfo inside the document; the MIME decoder accepts
        // line breaks in the Base64 text.
        String cert = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                        Base64.getMimeDecoder().decode(cert))).getPublicKey()), signature);
        // validate checks both the signature value and the digests of the referenced content, so
        // any change to signed data returns false.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }
}
