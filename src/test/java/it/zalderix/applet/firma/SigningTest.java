/*
 * Exercises the applet's signing entry points against a PKCS#11 token opened once in setUp: CAdES
 * p7m envelopes, PDF signatures, XML enveloped signatures, the list of card certificates and
 * saving the current document. The certificate loaded from the token is the only key verifies()
 * trusts when it checks the first signer of a CMS structure. Most tests load a document into the
 * shared applet with setMQPdf or setDocument, call a signing method with the PIN, and check the
 * JSON answer and then the bytes from getByteArray_Documento. The revocation test builds its own
 * CA, signer and CRL and serves the list from an in-memory LDAP directory.
 */
package it.zalderix.applet.firma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.zalderix.applet.TestProgram;
import it.zalderix.applet.base.MD5;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.swing.JFileChooser;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Signing the applet's current document with the key of the SoftHSM token, as ElcoWebStart does. */
public class SigningTest extends TestProgram {
	/**
	 * Input document shared by every test; firmaPdfAddsOneValidSignature expects the signed result
	 * to still have two pages.
	 */
	static byte[] pdf;
	/**
	 * Certificate of the first alias on the token, used by verifies() and compared with the
	 * certificate embedded in XML signatures.
	 */
	static X509Certificate tokenCert;
	/**
	 * Page fixture whose script() output the wrong-PIN test compares with the logger call.
	 */
	static Page page;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		pdf = twoPages();
		// configure returns a provider bound to the PKCS#11 configuration at PROVIDER_PATH, and
		// the keystore must come from that instance, not from the unconfigured provider.
		KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure(PROVIDER_PATH));
		// For a PKCS#11 keystore, load with a null stream logs in with the PIN, so a wrong PIN
		// fails the whole class here.
		token.load(null, PIN.toCharArray());
		// Only the first alias is read, so the tests assume the applet signs with that same key.
		tokenCert = (X509Certificate) token.getCertificate(token.aliases().nextElement());
		page = new Page();
	}

	/**
	 * Checks only the first signer; an empty signer set makes next() throw NoSuchElementException.
	 * The result is true only when the signature was made by the token key over unchanged content.
	 */
	static boolean verifies(CMSSignedData cms) throws Exception {
		SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(tokenCert));
	}

	@Test
	public void firmaP7mMakesACadesEnvelopeOfTheDocument() throws Exception {
		applet.setMQPdf(pdf);
		// The second argument is a JSON string of signing parameters; an empty string is accepted,
		// while the truncated JSON in a later test is refused.
		JSONObject r = applet.FirmaP7m(PIN, "");
		assertEquals("OK", r.getString("status"));
		byte[] p7m = applet.getByteArray_Documento();
		CMSSignedData cms = new CMSSignedData(p7m);
		// getSignedContent is present only when the content is encapsulated, so this proves the
		// envelope carries the PDF byte for byte.
		assertArrayEquals(pdf, (byte[]) cms.getSignedContent().getContent());
		assertTrue(verifies(cms));
		// The Base64 and MD5 getters must describe the signed envelope, not the PDF that went in.
		assertEquals(Base64.getEncoder().encodeToString(p7m), applet.getBase64_Documento());
		assertEquals(MD5.getMD5(p7m), applet.getMD5_Documento());

		JSONObject info = applet.getInfoPdfFirmato();
		assertEquals("TINIT-RSSMRA80A01H501U", info.getString("signer_codFisc"));
		assertEquals("ROSSI MARIO", info.getString("signer_commonName"));
		assertEquals("ASL Test", info.getString("signer_organization"));
		assertEquals("IT", info.getString("CA_countrycode"));
		assertTrue(info.getBoolean("signer_nonRepudiation"));
		assertEquals(SignInfo.VALID_SIGN, info.getInt("status"));
	}

	@Test
	public void wrongPinAnswersKoAndTellsThePageLogger() throws Exception {
		applet.setMQPdf(pdf);
		// A wrong PIN gives KO, with the PKCS#11 error code as the message.
		JSONObject r = applet.FirmaP7m("0000", "");
		assertEquals("KO", r.getString("status"));
		assertEquals("CKR_PIN_INCORRECT", r.getString("message"));
		assertEquals("NS_FENIX_TOP.APPLET_LOGGER.error('Errore firma - CKR_PIN_INCORRECT');", page.script("NS_FENIX_TOP"));
		// A failed signature leaves the current document as the unsigned input.
		assertArrayEquals(pdf, applet.getByteArray_Documento());
	}

	@Test
	public void revocationListOfTheSignersCaDecidesTheStatus() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair(), signer = kpg.generateKeyPair(), other = kpg.generateKeyPair();
		X500Name caName = new X500Name("CN=ElcoCA,O=ASL Test,C=IT");
		// Validity runs from one day ago (86400000 ms) to 365 days ahead, so the certificates and
		// the CRL are current while the test runs.
		Date from = new Date(System.currentTimeMillis() - 86400000L), to = new Date(System.currentTimeMillis() + 86400000L * 365);
		JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
		X509Certificate caCert = conv.getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName, ca.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		String dn = "cn=ElcoCA,dc=test";
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(dn);
		// With no schema the directory accepts an entry that has only objectClass top and a
		// certificateRevocationList attribute.
		config.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		// The server listens on a port chosen at start, which getListenPort reads back for the
		// distribution point URL.
		ldap.startListening();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, BigInteger.TEN, from, to,
				new X500Name("CN=ROSSI MARIO,SERIALNUMBER=TINIT-RSSMRA80A01H501U,C=IT"), signer.getPublic());
		// The critical nonRepudiation key usage is what getInfoPdfFirmato reports as
		// signer_nonRepudiation.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		// The distribution point is an LDAP URL naming the directory entry, so the status depends
		// on fetching the list from this server.
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "ldap://localhost:" + ldap.getListenPort() + "/" + dn))), null, null) }));
		X509Certificate signerCert = conv.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate()), signerCert));
		// Both the signer and the CA certificate go into the envelope, so the issuer can be found
		// there.
		gen.addCertificates(new JcaCertStore(java.util.Arrays.asList(signerCert, caCert)));
		// An empty list, with no revoked serials, valid from the same dates; the builder is signed
		// twice, first with the unrelated key and then with the CA key.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(caName, from);
		crl.setNextUpdate(to);
		ldap.add(new Entry(dn, new Attribute("objectClass", "top"), new Attribute("cn", "ElcoCA"),
				new Attribute("certificateRevocationList", crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(other.getPrivate())).getEncoded())));
		// true encapsulates the PDF inside the structure.
		applet.setDocument(gen.generate(new CMSProcessableByteArray(pdf), true).getEncoded());
		assertEquals(SignInfo.WARNING_CANT_VALIDATE_CERT_TO_CA, applet.getInfoPdfFirmato().getInt("status")); // a list the CA did not sign
		// Replacing the list with one the CA did sign is the only change, so the next status shows
		// that the list's signature decides validity.
		ldap.modify(dn, new Modification(ModificationType.REPLACE, "certificateRevocationList",
				crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded()));
		JSONObject info = applet.getInfoPdfFirmato();
		// The error field, if any, becomes the assertion message when the status is not
		// VALID_SIGN.
		assertEquals(info.optString("error"), SignInfo.VALID_SIGN, info.getInt("status"));
		// true also closes open connections, so the next lookup cannot reach the directory.
		ldap.shutDown(true);
		assertEquals(SignInfo.WARNING_CANT_VALIDATE_CERT_TO_CA, applet.getInfoPdfFirmato().getInt("status")); // the list cannot be fetched
		// With false the content is detached, and getOriginalByte is expected to return such input
		// unchanged.
		byte[] detached = gen.generate(new CMSProcessableByteArray(pdf), false).getEncoded();
		assertArrayEquals(detached, new RetrieveSignInfo().getOriginalByte(detached));
	}

	@Test
	public void unsignedDocumentHasNoSignInfo() throws Exception {
		applet.setMQPdf(pdf);
		// length() counts keys, so an unsigned PDF yields an empty object.
		assertEquals(0, applet.getInfoPdfFirmato().length());
	}

	@Test
	public void firmaPdfAddsOneValidSignature() throws Exception {
		applet.setMQPdf(pdf);
		assertEquals("OK", applet.FirmaPdf(PIN, "").getString("status"));
		byte[] signed = applet.getByteArray_Documento();
		try (PDDocument doc = PDDocument.load(signed)) {
			assertEquals(1, doc.getSignatureDictionaries().size());
			PDSignature sig = doc.getSignatureDictionaries().get(0);
			// getContents gives the CMS bytes stored in the signature dictionary and
			// getSignedContent the byte ranges it covers, so this checks the embedded signature
			// against the token key.
			assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)), sig.getContents(signed))));
			assertEquals(2, doc.getNumberOfPages());
		}
	}

	@Test
	public void everyFurtherSignerAddsItsOwnSignatureAndBadParametersAreRefused() throws Exception {
		applet.setMQPdf(pdf);
		// Each call signs the current document, which is the previous result, so three calls leave
		// three signature dictionaries.
		for (int i = 0; i < 3; i++)
			assertEquals("OK", applet.FirmaPdf(PIN, "").getString("status"));
		try (PDDocument doc = PDDocument.load(applet.getByteArray_Documento())) {
			assertEquals(3, doc.getSignatureDictionaries().size());
		}
		applet.setMQPdf(pdf);
		// Truncated JSON parameters are refused before any signing, and the document stays the
		// input.
		JSONObject r = applet.FirmaP7m(PIN, "{\"SerialNumber\":");
		assertEquals("KO", r.getString("status"));
		assertTrue(r.getString("message").startsWith("Parametri di firma non validi"));
		assertArrayEquals(pdf, applet.getByteArray_Documento());
	}

	@Test
	public void firmaXmlMakesAnEnvelopedSignatureTheJdkValidates() throws Exception {
		applet.setDocument("<?xml version=\"1.0\"?><ricetta><farmaco>Aspirina</farmaco></ricetta>".getBytes("UTF-8"));
		assertEquals("OK", applet.FirmaXml(PIN).getString("status"));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getElementsByTagNameNS to find the XML-DSig
		// elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(applet.getByteArray_Documento()));
		Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// The MIME decoder tolerates the line breaks that Base64 text inside KeyInfo may contain.
		String pem = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pem)));
		assertEquals(tokenCert, cert);
		XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMValidateContext(cert.getPublicKey(), sig));
		// validate checks the SignatureValue and the digest of each reference against the embedded
		// certificate's public key.
		assertTrue(xs.validate(new DOMValidateContext(cert.getPublicKey(), sig)));
		assertEquals("Aspirina", doc.getElementsByTagName("farmaco").item(0).getTextContent());

		// a document that declares an external entity: only the document itself is signed
		File nota = File.createTempFile("nota", ".txt");
		Files.write(nota.toPath(), "testo del file locale".getBytes());
		// The DOCTYPE declares an external entity pointing at the temporary file; the signed
		// output must not contain the file's text.
		applet.setDocument(("<?xml version=\"1.0\"?><!DOCTYPE ricetta [<!ENTITY nota SYSTEM \"" + nota.toURI() + "\">]><ricetta><nota>&nota;</nota></ricetta>").getBytes("UTF-8"));
		assertEquals("OK", applet.FirmaXml(PIN).getString("status"));
		assertFalse(new String(applet.getByteArray_Documento(), "UTF-8").contains("testo del file locale"));
	}

	@Test
	public void certificatesOfTheCard() throws Exception {
		// This method answers a JSON string, not a JSONObject.
		JSONObject ok = new JSONObject(applet.getSmartCardCertificatesInfo(PIN));
		assertEquals("OK", ok.getString("status"));
		JSONObject cert = ok.getJSONObject("message").getJSONArray("certificates").getJSONObject(0);
		assertEquals(tokenCert.getSerialNumber(), cert.getBigInteger("SN"));
		assertTrue(cert.getString("SubjectDN").contains("SERIALNUMBER=TINIT-RSSMRA80A01H501U"));
		assertEquals("SHA256withRSA", cert.getString("SigAlgName"));
		JSONObject ko = new JSONObject(applet.getSmartCardCertificatesInfo("0000"));
		assertEquals("KO", ko.getString("status"));
		assertEquals("CKR_PIN_INCORRECT", ko.getString("message"));
	}

	@Test
	public void salvaSuFileSavesWhereTheUserChoosesOrIsCancelled() throws Exception {
		applet.setMQPdf(pdf);
		// nanoTime makes the file name unique across runs.
		File target = new File(System.getProperty("java.io.tmpdir"), "salvato-" + System.nanoTime() + ".pdf");
		// A one-element array lets the lambda hand its result back from the other thread.
		JSONObject[] saved = new JSONObject[1];
		// salvaSuFile waits for the file chooser, so it runs on its own thread while the test
		// drives the dialog.
		Thread t = new Thread(() -> saved[0] = applet.salvaSuFile("documento.pdf"));
		t.start();
		JFileChooser chooser = chooser();
		// The chooser opens preselecting the name given to salvaSuFile.
		assertEquals("documento.pdf", chooser.getSelectedFile().getName());
		// Swing components are changed on the event thread, and invokeAndWait returns only after
		// approval.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		// If the join times out, saved[0] may still be null and the next line fails with
		// NullPointerException.
		t.join(10000);
		assertEquals("OK", saved[0].getString("status"));
		assertEquals(target.getAbsolutePath(), saved[0].getString("message"));
		assertArrayEquals(pdf, Files.readAllBytes(target.toPath()));

		t = new Thread(() -> saved[0] = applet.salvaSuFile("altro.pdf"));
		t.start();
		JFileChooser cancelled = chooser();
		javax.swing.SwingUtilities.invokeAndWait(cancelled::cancelSelection);
		t.join(10000);
		// Cancelling the dialog gives status FF instead of OK or KO.
		assertEquals("FF", saved[0].getString("status"));
	}
}
