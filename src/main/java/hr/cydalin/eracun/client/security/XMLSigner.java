package hr.cydalin.eracun.client.security;

import hr.cydalin.eracun.client.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signs UBL invoices and credit notes with an enveloped XML signature (XMLDSig).
 *
 * The signature (RSA-SHA256, certificate in KeyInfo) is placed in
 * ext:UBLExtensions/ext:UBLExtension/ext:ExtensionContent at the start of the document.
 */
public class XMLSigner {

    private static final Logger logger = AppLogger.getLogger(XMLSigner.class);

    public static final String EXT_NS =
            "urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2";

    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public XMLSigner(KeyStore keyStore, String alias, String keyPassword) throws Exception {
        this.privateKey = (PrivateKey) keyStore.getKey(alias,
                keyPassword != null ? keyPassword.toCharArray() : new char[0]);
        this.certificate = (X509Certificate) keyStore.getCertificate(alias);
        if (privateKey == null || certificate == null) {
            throw new Exception("No private key and certificate under alias: " + alias);
        }
        logger.info("XML signer ready, certificate: {}", certificate.getSubjectX500Principal().getName());
    }

    /**
     * Signs a UBL Invoice or CreditNote.
     *
     * @param xml the unsigned UBL document
     * @return the document with an enveloped signature in its UBL extensions
     */
    public String signUBLInvoice(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();

        // Find or create ext:UBLExtensions as the first element of the document
        Element extensions = null;
        Node first = root.getFirstChild();
        while (first != null && first.getNodeType() != Node.ELEMENT_NODE) {
            first = first.getNextSibling();
        }
        if (first != null && EXT_NS.equals(first.getNamespaceURI()) && "UBLExtensions".equals(first.getLocalName())) {
            extensions = (Element) first;
        } else {
            // Explicit declaration, so the canonical form signed here matches the parsed one
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ext", EXT_NS);
            extensions = doc.createElementNS(EXT_NS, "ext:UBLExtensions");
            root.insertBefore(extensions, root.getFirstChild());
        }
        Element extension = doc.createElementNS(EXT_NS, "ext:UBLExtension");
        Element content = doc.createElementNS(EXT_NS, "ext:ExtensionContent");
        extension.appendChild(content);
        extensions.appendChild(extension);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        Reference ref = fac.newReference("",
                fac.newDigestMethod(DigestMethod.SHA256, null),
                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(ref));

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        X509Data x509Data = kif.newX509Data(List.of(certificate));
        KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(x509Data));

        DOMSignContext signContext = new DOMSignContext(privateKey, content);
        signContext.setDefaultNamespacePrefix("ds");
        fac.newXMLSignature(signedInfo, keyInfo).sign(signContext);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
