/*
 * Signs PDF bytes with a key held on a PKCS#11 device and keeps the signed PDF for later
 * retrieval. init loads the device keystore with the PIN, chooses a signing certificate, and
 * stores its private key and chain; sign then uses them to add a visible CMS signature. PROVIDER,
 * PIN, privateKey and certificateChain are static, so every instance shares the values set by the
 * latest init, and sign needs an earlier init on some instance.
 */
package it.zalderix.applet.firma;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import it.zalderix.applet.base.Base64;
import it.zalderix.applet.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class signPDF implements Isign {

	private static String PROVIDER = null;
	private static char[] PIN = null;
	private byte[] signedDocument = null;

	private static PrivateKey privateKey;
	private BouncyCastleProvider bcprov;
	private X509Certificate cert = null;
	private SunPKCS11 prov = null;

	/**
	 * Each rectangle is lower-left x, lower-left y, upper-right x, upper-right y, so both boxes
	 * are 180 by 50 and the later one sits 100 units further right.
	 */
	private Rectangle rectSign1 = new Rectangle(200, 30, 380, 80);
	private Rectangle rectSign2 = new Rectangle(300, 30, 480, 80);

	// Signature text template
	private String signText = "Documento firmato digitalmente dal Dott. %s %s il %s";

	private static Certificate[] certificateChain;

	@Override
	public void init(String provider, String pin) throws Exception {
		// Passing null params keeps the default rectangles and signature text.
		init(provider, pin, null);
	}

	@Override
	public void init(String provider, String pin, String params) throws Exception {

		setProvider(provider);
		setPin(pin);
		setParams(params);
		
		bcprov = new BouncyCastleProvider();
		Security.addProvider(bcprov);
		Logger.writeDebug("added BouncyCastle Provider");

		prov = (SunPKCS11) Security.getProvider("SunPKCS11").configure(PROVIDER);
		Security.addProvider(prov); 
		Logger.writeDebug("added PKCS11 Provider");
		
		KeyStore keystore = null;
		try{
			keystore = KeyStore.getInstance("pkcs11");
			keystore.load(null, PIN);
			Logger.writeDebug("keyStore loaded");
		}
        catch (IOException ex) {
        	// Walks the cause chain of the load failure and reports the first PKCS11Exception
        	// message found, falling back to the outer message if there is none.
        	String errorMessage = null;
            Throwable cause = ex;
            do {
                if (cause instanceof PKCS11Exception) {
                	errorMessage = cause.getMessage();
                }
            } while (errorMessage == null && (cause = cause.getCause()) != null);
            
            throw new ElcoSignException(errorMessage != null ? errorMessage : ex.getMessage());
        }
        
		// The loop stops at the first certificate with nonRepudiation that is valid today; if none
		// is, signAlias keeps the last one with nonRepudiation, and checkValidity below rejects
		// it.
		String alias = null;
		String signAlias = null; // ultimo certificato di firma (nonRepudiation) trovato
		Date today = new Date();
		Enumeration<String> e = keystore.aliases();
		while (e.hasMoreElements()){
			
			alias = e.nextElement();
			cert = (X509Certificate)keystore.getCertificate(alias);
            if (!Isign.nonRepudiation(cert)) 
            	continue;
			signAlias = alias;
			
			Logger.writeDebug("Found certificate SN: " + cert.getSerialNumber());
			
			if (cert.getNotAfter().after(today) && cert.getNotBefore().before(today)){
				break;
			}
			else Logger.writeDebug("certificate SN: " + cert.getSerialNumber() + " not valid");
		}
		if (signAlias == null) {
			prov.logout();
			throw new ElcoSignException("Nessun certificato di firma sulla smart card");
		}
		alias = signAlias;
		// The certificate is read again because the loop sets cert before its nonRepudiation
		// check, so cert may belong to a later alias than signAlias.
		cert = (X509Certificate) keystore.getCertificate(alias);
		
		try {
			Logger.writeDebug("check certificate validity");
			cert.checkValidity();
		}
		catch (CertificateExpiredException cee) {
			prov.logout();
			throw cee;
		}
		catch (CertificateNotYetValidException cnvee) {
			prov.logout();
			throw cnvee;
		}
		
		// The key is cast to PrivateKey, so the chosen alias must hold a private key.
		privateKey = (PrivateKey) keystore.getKey(alias, PIN);
		certificateChain = keystore.getCertificateChain(alias);
	}

	@Override
	public Object getCertificatesInfo(String provider, String pin) throws Exception {
		return null;
	}

	@Override
	public void sign(byte[] bytes) throws Exception {
		PdfStamper stp = null;
		PdfReader reader = null;
		PdfSignatureAppearance sap = null;
		reader = new PdfReader(bytes);
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ");
		ByteArrayOutputStream os = new ByteArrayOutputStream(); 
		
		// If the PDF has no signature, it is rewritten with the first box on the last page.
		// Otherwise it is opened in append mode so earlier signed revisions stay unchanged, and
		// the field is numbered from the count: two existing signatures give Signature3.
		if(reader.getAcroFields().getSignatureNames().size()==0){
			stp = PdfStamper.createSignature(reader, os, '\0');
			sap = stp.getSignatureAppearance();
			sap.setVisibleSignature(rectSign1, reader.getNumberOfPages(),"Signature1");
			Logger.writeDebug("put Signature1");
		}else{

			stp = PdfStamper.createSignature(reader, os, '\0', null, true);
			sap = stp.getSignatureAppearance();
			sap.setVisibleSignature(rectSign2, reader.getNumberOfPages(),"Signature" + (reader.getAcroFields().getSignatureNames().size() + 1));
			Logger.writeDebug("put Signature2");
		}

		// The template takes surname, given name and signing time in that order. A subject without
		// one of these attributes puts an empty string in its place.
		sap.setLayer2Text(String.format(signText,
				getCertificateDNinfo(BCStyle.SURNAME), getCertificateDNinfo(BCStyle.GIVENNAME),
				fmt.format(sap.getSignDate().getTime())));

		// The key is used through the PKCS#11 provider chosen in init, found by its name.
		ExternalSignature pks = new PrivateKeySignature(privateKey, "SHA-256", prov.getName());
		// Writes a detached CMS signature with no CRL, OCSP or timestamp data and lets the library
		// choose the reserved size.
		MakeSignature.signDetached(sap, new BouncyCastleDigest(), pks, certificateChain,null, null, null, 0,MakeSignature.CryptoStandard.CMS);
		
		// The output bytes are read only after the stamper and stream are closed, so the finished
		// file is captured.
		stp.close();
		os.close();
		this.signedDocument = os.toByteArray();
	}

	private void setPin(String pin) {
		PIN = pin.toCharArray();
	}

	private void setProvider(String prov) {
		PROVIDER = prov;
	}

	/**
	 * With params given, the Signature1 and Signature2 arrays must both exist with four integers
	 * each; any JSON error is rethrown as ElcoSignException.
	 */
	private void setParams(String params) throws ElcoSignException {
		if (params != null && !params.equals("")) {

			try {
				JSONObject jo = new JSONObject(params);

				// rettangolo della prima firma
				JSONArray jo1 = jo.getJSONArray("Signature1");
				rectSign1 = new Rectangle(jo1.getInt(0), jo1.getInt(1),
						jo1.getInt(2), jo1.getInt(3));

				// rettangolo delle firme successive
				jo1 = jo.getJSONArray("Signature2");
				rectSign2 = new Rectangle(jo1.getInt(0), jo1.getInt(1),
						jo1.getInt(2), jo1.getInt(3));

				// text della firma
				if (jo.has("SignatureText")) {
					signText = jo.getString("SignatureText");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				throw new ElcoSignException("Parametri di firma non validi: " + e.getMessage());
			}
		}
	}

	@Override
	public byte[] getSignedDocument() {
		return this.signedDocument;
	}

	@Override
	public String getBase64SignedDocument() throws Exception {
		if (signedDocument != null)
			return Base64.Encode(signedDocument);
		else
			return null;
	}

	@Override
	public String getCertificateDNinfo(ASN1ObjectIdentifier id) {
		X500Name x500name = null;
		try {
			x500name = new JcaX509CertificateHolder(cert).getSubject();
			// A subject without the attribute makes index 0 fail; the exception is caught and an
			// empty string is returned.
			RDN sn_RDN = x500name.getRDNs(id)[0];
			return IETFUtils.valueToString(sn_RDN.getFirst().getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
