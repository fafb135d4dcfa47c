package it.zalderix.applet.firma;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Signer contract: call init first, then sign, then read the signed document.
 */
public interface Isign {

	/**
	 * Certificato di firma: presente e con key usage nonRepudiation
	 */
	static boolean nonRepudiation(X509Certificate cert) {
		// Key usage bit 1 is nonRepudiation in the X.509 ordering. A certificate with no key usage
		// extension is rejected.
		return cert != null && cert.getKeyUsage() != null && cert.getKeyUsage()[1];
	}
	
	 /**
	 * Method to initialize the signer
	 * 
	 * @param username
	 * @param password
	 * @throws Exception
	 */
	 public void init(String username, String password)  throws Exception;
	void init(String provider, String pin, String params) throws Exception;
	 /**
	 * Method to make sign of document
	 * 
	 * @param document
	 * @throws Exception 
	 */
	void sign(byte[] bytes) throws Exception;
	Object getCertificatesInfo(String provider, String pin) throws Exception;
	 /**
	 * Method for returns the signed Object with type Byte[]
	 * 
	 * @return
	 */
	byte[] getSignedDocument();
	 /**
	 * Method that return the Sign document in Base64
	 * 
	 * @return
	 * @throws Exception
	 */
	String getBase64SignedDocument() throws Exception;
	String getCertificateDNinfo(ASN1ObjectIdentifier id);
}
