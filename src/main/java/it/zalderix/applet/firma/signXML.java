/*
 * Signs an XML document with XMLDSig using a private key held on a PKCS#11 token. init must run
 * first: it configures and registers the SunPKCS11 provider, logs in with the PIN, and picks the
 * signing certificate and key. sign then parses the bytes, appends an enveloped RSA-SHA256
 * signature to the root element and keeps the serialized result. The getters return that result
 * raw or Base64-encoded, and getCertificateDNinfo reads a subject attribute from the chosen
 * certificate.
 */
package it.zalderix.applet.firma;

import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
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

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.w3c.dom.Document;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Firma XML enveloped (XMLDSig, RSA-SHA256) del documento corrente con la chiave della smart card
 */
public class signXML implements Isign {
	/**
	 * Provider configured in init; sign logs out of it when signing ends.
	 */
	private SunPKCS11 prov;
	/**
	 * Key and certificate come from the first keystore entry accepted as a non-repudiation
	 * certificate.
	 */
	private PrivateKey privateKey;
	private X509Certificate cert;
	/**
	 * Null until sign completes; each successful sign replaces it.
	 */
	private byte[] signedDocument = null;

	@Override
	public void init(String provider, String pin) throws Exception {
		init(provider, pin, null);
	}

	@Override
	public void init(String provider, String pin, String params) throws Exception {
		Logger.writeDebug("signXML - init");
		// The provider argument is the SunPKCS11 configuration handed to configure, which returns
		// a provider instance bound to that token.
		prov = (SunPKCS11) Security.getProvider("SunPKCS11").configure(provider);
		// Removing by name first lets the newly configured instance take the slot, since
		// addProvider ignores a provider whose name is already installed.
		Security.removeProvider(prov.getName());
		Security.addProvider(prov);
		KeyStore keystore = KeyStore.getInstance("PKCS11", prov);
		try {
			// A PKCS#11 keystore takes no stream; the PIN logs in to the token.
			keystore.load(null, pin.toCharArray());
		} catch (IOException ex) {
			Throwable cause = ex;
			// Walks the cause chain so the token's own PKCS11Exception message is reported instead
			// of the generic IOException text; if none is found, the IOException message is used.
			while (cause != null && !(cause instanceof PKCS11Exception))
				cause = cause.getCause();
			throw new ElcoSignException(cause != null ? cause.getMessage() : ex.getMessage());
		}
		for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			X509Certificate c = (X509Certificate) keystore.getCertificate(alias);
			// Only the first certificate passing Isign.nonRepudiation is used; checkValidity
			// throws if it is expired or not yet valid, ending init without trying later aliases.
			if (Isign.nonRepudiation(c)) {
				c.checkValidity();
				cert = c;
				// The keystore is already logged in with the PIN, so no key password is passed.
				privateKey = (PrivateKey) keystore.getKey(alias, null);
				break;
			}
		}
		// Stops here when no alias passed the check, leaving cert and privateKey unset.
		if (cert == null)
			throw new ElcoSignException("Nessun certificato di firma sulla smart card");
	}

	@Override
	public void sign(byte[] bytes) throws Exception {
		try {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XMLDSig DOM API needs a namespace-aware document.
		dbf.setNamespaceAware(true);
		// nessuna entita' o DTD esterna: si firma solo il documento ricevuto
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// An empty URI references the whole document; the enveloped transform drops the Signature
		// element itself from what is digested, so appending it does not change the SHA-256
		// digest.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// SignedInfo is canonicalized inclusively, then signed with RSA-SHA256 using the card's
		// key.
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// KeyInfo embeds the signer certificate; the root element is the DOMSignContext parent, so
		// the Signature is appended as its last child.
		fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))))
				.sign(new DOMSignContext(privateKey, doc.getDocumentElement()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transformer serializes the modified DOM back to bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		signedDocument = out.toByteArray();
		} finally {
			// Logs out of the token whether signing succeeded or threw.
			prov.logout();
		}
	}

	@Override
	public Object getCertificatesInfo(String provider, String pin) throws Exception {
		return null;
	}

	@Override
	public byte[] getSignedDocument() {
		return signedDocument;
	}

	@Override
	public String getBase64SignedDocument() throws Exception {
		// Null when nothing has been signed yet.
		return signedDocument != null ? Base64.Encode(signedDocument) : null;
	}

	@Override
	public String getCertificateDNinfo(ASN1ObjectIdentifier id) {
		try {
			X500Name name = new JcaX509CertificateHolder(cert).getSubject();
			// Takes the first RDN with the given attribute type and its first value, for example
			// the common name for the CN identifier; a missing attribute, no certificate or any
			// other error yields an empty string.
			return IETFUtils.valueToString(name.getRDNs(id)[0].getFirst().getValue());
		} catch (Exception e) {
			return "";
		}
	}
}
